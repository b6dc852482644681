/*
 * Edits dry-pipe sprayers, whose only data is a depressurize delay entered in one value field on
 * the data panel. For several pipes the field is blank unless all delays match, and saving a blank
 * field leaves every delay as it was. It offers no geometry editor, custom or preview option.
 */
package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class DryPipeEditor extends ADevcEditor<DryPipe> {

	/**
	 * Accepts only values above zero, stored in SI seconds, with the display unit taken from
	 * UnitSystem's TIME setting.
	 */
	private final ValueField<UnitDouble> d_delayFld;

	public DryPipeEditor() {

		d_delayFld = ValueFields.udFld(DoubleVR.above(0.0, false), SI.SECOND, UnitSystem.getSource(UnitSystem.TIME));

		// Null is allowed so load can show a blank when delays differ.
		d_delayFld.setNullAllowed(true);

		DryPipe defaultPipe = new DryPipe("");
		// Starts at the delay of a freshly built pipe, so a new device shows the model's default.
		d_delayFld.setValue(defaultPipe.getDelay());
	}

	@Override
	public String getDesc() {
		return Intl.intl("Dry Pipe");
	}

	@Override
	public String getDefName() {
		return Intl.intl("DRYPIPE");
	}

	@Override
	public boolean getCustomEnabled() {
		return false;
	}

	@Override
	public boolean getPreviewEnabled() {
		return false;
	}

	@Override
	public Collection<DryPipe> create() {
		return Arrays.asList(new DryPipe(""));
	}

	@Override
	public void load(Collection<DryPipe> pipe) {

		DryPipe first = pipe.iterator().next();

		if (DeviceEditorUtil.testIfAllElementsAreEqual(pipe.stream().map(e -> e.getDelay()), first.getDelay())) {
			d_delayFld.setValue(first.getDelay());
		} else {
			d_delayFld.setValue(null);
		}
	}

	@Override
	public void save(Collection<DryPipe> pipe) {

		if (!d_delayFld.isEmpty()) {
			for (DryPipe p : pipe) {
				p.setDelay(d_delayFld.getValue());
			}
		}
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		// Returning null means DevicePnl builds no geometry section even when OPT_GEOM is
		// requested.
		return null;
	}

	@Override
	public guiPanel getDataPanel() {

		guiPanel pnl = new guiPanel();

		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(Intl.intl("Depressurize delay:"), d_delayFld, 0);

		gb.finalizeRows();

		return pnl;
	}
}
