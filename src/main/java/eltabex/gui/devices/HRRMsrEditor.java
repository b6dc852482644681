/*
 * Edits heat release rate measurers over an axis-aligned box. It has no data fields, so load and
 * save do nothing, validation always passes and getDataPanel returns null, leaving DevicePnl only
 * its generic sections. New devices get an empty name, a fresh HRR quantity and a default
 * UnitAABox, edited through an AABoxGeomEditor.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;

public class HRRMsrEditor extends ADevcEditor<AABoxMeasurer> {

	@Override
	public String getDesc() {
		return Intl.intl("Heat Release Rate Device");
	}

	@Override
	public String getDefName() {
		return Intl.intl("HRR");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new AABoxGeomEditor(false, false);
	}

	@Override
	public Collection<AABoxMeasurer> create() {
		return Arrays.asList(new AABoxMeasurer("", Quantity.HRR.create(), new UnitAABox()));
	}

	@Override
	public void load(Collection<AABoxMeasurer> box) {
		// nothing to load
	}

	@Override
	public void save(Collection<AABoxMeasurer> msr) {
		// nothing to save
	}

	@Override
	public guiPanel getDataPanel() {
		// nothing here
		return null;
	}

	@Override
	public boolean validateData(Component parent, Collection<AABoxMeasurer> loadedObj, boolean showWarn,
			boolean allowModify) {
		// nothing is ever invalid here.
		return true;
	}

}
