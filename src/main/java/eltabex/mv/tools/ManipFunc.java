/*
 * Builds the library manipulator function with a fixed value of 10.0 and the application's length
 * unit source, and adds the IPyroFunc type.
 */
package eltabex.mv.tools;

import eltabex.unitsystem.UnitSystem;

import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.picking.GeomPicker;

/**
 * Manipulator function variant for EltaBex tools.
 */
public class ManipFunc extends thunderheadeng.scene3d.navtools.ManipFunc implements IPyroFunc {

	public ManipFunc(IToolController mv, HandleMgr handleMgr, GeomPicker picker, ModelScene toolScene) {
		super(mv, handleMgr, picker, 10.0, UnitSystem.getSource(UnitSystem.LENGTH));
	}
}
