/*
 * Edits beam detector devices, which carry no data beyond their line segment. There is no data
 * panel, load and save do nothing, and placement uses a line-segment geometry editor.
 */
package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitLineSeg3D;

public class PathObscMsrEditor extends ADevcEditor<PathObscurationMeasurer> {
	@Override
	public String getDesc() {
		return Intl.intl("Beam Detector Device");
	}

	@Override
	public String getDefName() {
		return Intl.intl("BEAM");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new LineSegEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return null;
	}

	@Override
	public Collection<PathObscurationMeasurer> create() {
		// A new detector starts with an empty name and a zero-length segment, with both endpoints
		// at the origin and lengths in metres.
		return Arrays.asList(new PathObscurationMeasurer("", new UnitLineSeg3D(new Point3d(0d, 0d, 0d), new Point3d(0d, 0d, 0d), SI.METER)));
	}

	@Override
	public void load(Collection<PathObscurationMeasurer> pom) {
		// no data to load
	}

	@Override
	public void save(Collection<PathObscurationMeasurer> msr) {
		// do nothing
	}

}
