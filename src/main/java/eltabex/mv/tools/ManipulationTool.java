package eltabex.mv.tools;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.MultiFunc;

/**
 * Simple tool combining a 3D manipulator tool with support functions like
 * moving the camera.
 */
public class ManipulationTool extends CursorTool {

	/** Whether this is a 3D manipulation. */
	public final boolean threeDim;

	/**
	 * Creates a manipulation tool.
	 *
	 * @param mv the controller
	 * @param function the tool function
	 * @param threeDim whether this is a 3D manipulation
	 */
	public ManipulationTool(IToolController mv, MultiFunc function, boolean threeDim) {
		// The base tool takes an IToolFunction, so the multi-function is passed as one.
		super(mv, (IToolFunction) function);

		// Fixed at construction and read directly by callers through the public field.
		this.threeDim = threeDim;
	}
}
