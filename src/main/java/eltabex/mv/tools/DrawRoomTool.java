/*
 * Draws a closed rectangle of walls from two opposite corners, lying at the height of the first
 * corner. Each mouse point triggers updateRoom, which builds a WallGeom along the outline using
 * the thickness, height and current alignment. updateRoom publishes the wall in slot 0 and the
 * side lengths in slot 1. The alignment is shared state, cycled by the toggle or set by the
 * exclusive menu actions, and either change rebuilds the preview. The tool finishes once two
 * points are committed.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

/**
 * An interactive tool for drawing a rectangular room of walls.
 * <p/>
 * Control for this tool is mouse-driven.
 */
public class DrawRoomTool extends ADrawTool {
  // PRIVATE INSTANCE VARIABLES
  private WallGeom d_wall = null;
  /**
   * Passed to every WallGeom built; it starts at LEFT, and AlignmentAction reads it to set its
   * initial selection.
   */
  private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;

  // constructor
  /**
   * Constructs a <code>DrawRoomTool</code> instance.
   *
   * @param mv         The 3D model view controller.
   * @param toolProps  The persistent settings for this tool.
   */
  public DrawRoomTool(IToolController mv, DrawProps toolProps) {
    super(mv, toolProps, DrawProps.GeomSpace.S3D);
    addToggleListener(new IToggleListener() {
      public void toolToggled(IAdvancedTool tool) {
        // Each toggle advances the alignment one step in its cycle and redraws.
        incrementAlignment();
        repaintSurface();
      }
    });
    // Each entry's initial selection is taken from d_alignment at the moment the menu is built.
    setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key,
        (tool, builder) -> builder.addMutuallyExclusive(new SelectableAction[] {
            new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
            new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
            new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER)}));
  }

  @Override
  public Class getGeomType() {
    return WallGeom.class;
  }

  @Override
  protected void initValueEditor(ValueEditor editor) {
    // The first corner is entered as a location, and the second either as an offset (L,W,H) or as
    // a point.
    ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
    ValueEditorUtil.configureOffset(editor, null, Intl.intl("Dimensions (L,W,H)"),
        Intl.intl("Second Point (x,y,z)"));
  }

  // INNER CLASS DEFINITIONS
  protected class AlignmentAction extends BooleanAction {
    private static final long serialVersionUID = 2354631256275798741L;
    /**
     * Shadows the outer field, which is reached as DrawRoomTool.this.d_alignment.
     */
    private final WallGeom.Alignment d_alignment;

    public AlignmentAction(String desc, WallGeom.Alignment alignment) {
      super(desc, alignment == DrawRoomTool.this.d_alignment);
      d_alignment = alignment;
    }

    protected void stateChanged() {
      if (isSelected()) {
        setAlignment(d_alignment);
      }
    }
  }
  // HELPER METHODS

  /**
   * Switches to the next alignment.
   */
  protected void incrementAlignment() {
    WallGeom.Alignment newAlign;
    // Cycles LEFT to RIGHT to CENTER and back to LEFT; CENTER takes the default branch.
    switch (d_alignment) {
      case LEFT -> newAlign = WallGeom.Alignment.RIGHT;
      case RIGHT -> newAlign = WallGeom.Alignment.CENTER;
      default -> newAlign = WallGeom.Alignment.LEFT;
    }
    setAlignment(newAlign);
  }

  /**
   * Switches to the specified alignment.
   */
  protected void setAlignment(WallGeom.Alignment alignment) {
    d_alignment = alignment;
    updateRoom();
  }

  public void pointAdded(MouseHistory history, MouseHistory.Point p) {
    updateRoom();
    // Two committed corners fully define the room, so the tool ends.
    if (history.committedSize() >= 2) {
      finish();
    }
    repaintSurface();
  }

  /**
   * Updates the room preview from the current {@link #getClickHistory() history}.
   */
  private void updateRoom() {
    // Only the first two points are used; any further points are ignored.
    List<Point3d> points = getClickHistory().getAllPoints();

    d_wall = (points.size() < 2) ? null : constructGeom(points.get(0), points.get(1));

    if (d_wall != null) {
      fireUpdate(0, GeomNodeUtil.newNode(d_wall), null);
      fireUpdate(1, IDimensionLabelSrc.getLabelTextSrc(
          getDimensions(points.get(0), points.get(1)),
          getModelView().getLengthUnits()[1],
          Color.GREEN));
    } else {
      fireRemove(0);
      fireRemove(1);
    }
  }

  private WallGeom constructGeom(Point3d p1, Point3d p2) {
    // Corners that share x or y would give a flat rectangle, so no wall is built. The second
    // point's z is ignored.
    if (p1.x != p2.x && p1.y != p2.y) {
      DrawProps props = getProps();

      double z = p1.z;
      // Five vertices, the last repeating the first, close the outline: corners (0,0) and (3,2)
      // give (0,0), (3,0), (3,2), (0,2), (0,0).
      Point3d[] points = new Point3d[] {new Point3d(p1.x, p1.y, z),
          new Point3d(p2.x, p1.y, z),
          new Point3d(p2.x, p2.y, z),
          new Point3d(p1.x, p2.y, z),
          new Point3d(p1.x, p1.y, z)};

      ICurve curve = newCurve(points);
      // abs makes a negative thickness setting give the same wall; the last argument is passed as
      // 0.
      return new WallGeom(curve,
          d_alignment,
          Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
          props.get(DrawProps.HEIGHT).getValue(Geometry.LU),
          0);
    }
    return null;
  }

  private static ICurve newCurve(Point3d... verts) {
    // drop duplicate vertices before building the curve
    verts = Util3D.deleteDupPoints(0, false, verts);
    // A two-vertex result becomes a single segment, and anything else becomes a polyline.
    return (verts.length == 2) ? new LineSeg(verts[0], verts[1]) : new PolyLine(verts);
  }

  private List<Pair<Point3d, Double>> getDimensions(Point3d p1, Point3d p2) {
    // This uses the same corner test as constructGeom, so whenever a wall exists this method
    // returns a list rather than null.
    if (p1.x != p2.x && p1.y != p2.y) {
      double z = p1.z;
      Point3d[] points = new Point3d[] {new Point3d(p1.x, p1.y, z),
          new Point3d(p2.x, p1.y, z),
          new Point3d(p2.x, p2.y, z),
          new Point3d(p1.x, p2.y, z)};

      // One label per side: corners (0,0) and (3,2) give lengths 3, 2, 3, 2.
      return List.of(Util3D.getMidpointAndDist(points[0], points[1]),
          Util3D.getMidpointAndDist(points[1], points[2]),
          Util3D.getMidpointAndDist(points[2], points[3]),
          Util3D.getMidpointAndDist(points[3], points[0]));
    }
    return null;
  }

  @Override
  public void finish() {
    // Success is reported only if the latest update built a wall.
    fireFinish(d_wall != null);
    super.finish();
  }

  @Override
  public void reset() {
    // Clears both the wall preview and its labels before the base reset.
    fireRemove(0);
    fireRemove(1);
    d_wall = null;
    super.reset();
  }
}
