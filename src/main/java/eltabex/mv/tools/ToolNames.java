/*
 * Supplies the display names of the editor's creation, editing and view tools as shared string
 * constants, each built by passing its English label through Intl.intl once when the class is
 * initialized.
 */
package eltabex.mv.tools;

import eltabex.Intl;

/**
 * Each value comes from a method call, so none is a compile-time constant: other classes read it
 * at run time instead of inlining it, and a changed label takes effect without recompiling them.
 */
public class ToolNames
{
	// meshing
	public final static String NEW_MESH = Intl.intl("New Mesh");
	public final static String NEW_MESH_REFINEMENT = Intl.intl("New Mesh Refinement Zone");

	// geometry
	public final static String NEW_WALL = Intl.intl("New Wall");
	public final static String NEW_WALL_HOLE = Intl.intl("New Wall Hole");
	public final static String NEW_BLOCK = Intl.intl("New Block");
	public final static String NEW_BLOCK_HOLE = Intl.intl("New Block Hole");
	/**
	 * The label reads "New Slab Obstruction" though the constant says only slab, so search by
	 * constant name rather than by label text.
	 */
	public final static String NEW_SLAB = Intl.intl("New Slab Obstruction");
	public final static String NEW_SLAB_HOLE = Intl.intl("New Slab Hole");

	// rooms and zone
	public final static String NEW_ROOM = Intl.intl("New Room");
	public final static String NEW_ZONE = Intl.intl("New Zone");
	public final static String NEW_VENT = Intl.intl("New Vent");

	// particle stuff
	public final static String NEW_PARTICLE_CLOUD = Intl.intl("New Particle Cloud");
	public final static String NEW_PARTICLE_LOCATION = Intl.intl("New Particle Location");

	// slices and init regions
	public final static String NEW_PLANAR_SLICE = Intl.intl("New Planar Slice");
	public final static String NEW_3D_SLICE = Intl.intl("New 3D Slice");
	public final static String NEW_INIT = Intl.intl("New Init Region");

	// devices
	public final static String NEW_DEVICE = Intl.intl("New Device");

	// hvac
	public final static String NEW_HVAC_NODE = Intl.intl("New HVAC Node");
	public final static String NEW_HVAC_DUCT = Intl.intl("New HVAC Duct");

	// special tools
	public final static String SPLIT_MESH = Intl.intl("Split Meshes");
	public final static String MEASURE = Intl.intl("Measure");
	public final static String SURFACE_PAINTER = Intl.intl("Surface Painter");
	public final static String SURFACE_PICKER = Intl.intl("Surface Picker");
	public final static String MOVE = Intl.intl("Move");
	public final static String ROTATE = Intl.intl("Rotate");
	public final static String MIRROR = Intl.intl("Mirror");
	/**
	 * The select tool's label names both selecting and manipulating, joined by a slash.
	 */
	public final static String SELECT = Intl.intl("Select/Manipulate");

	// view operation names
	public final static String ROAM = Intl.intl("Roam");
	public final static String PAN = Intl.intl("Pan View");
	public final static String ZOOM = Intl.intl("Zoom");
	public final static String ZOOM_BOX = Intl.intl("Zoom Box");
	/**
	 * The orbit label carries a "3D" prefix that the constant name lacks.
	 */
	public final static String ORBIT = Intl.intl("3D Orbit Navigation");
}
