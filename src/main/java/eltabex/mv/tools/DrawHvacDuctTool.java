/*
 * Draws an HVAC duct between two HvacNode objects, picked either with the mouse or by typing node
 * names into the value editor. A snap filter limits picks to nodes that pass HvacDuct's node
 * filter and differ from the last committed node. getNode recovers the node from a point's snap
 * hits. pointAdded previews either a marker and rubber-band line from one node or a DuctGeom once
 * two nodes are present, and it finishes when the second node is committed. Typed choices are
 * wrapped as snap points so they follow the same click-history path as mouse picks.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.gui.NamedObjFormat;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.RayPointProx;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.MouseHistory;

public class DrawHvacDuctTool extends ADrawTool {
  /**
   * Keys for the editor's two node choices; updateEditorState selects between them.
   */
  private static final String VALTYPE_NODE1 = "NODE1";
  private static final String VALTYPE_NODE2 = "NODE2";

  private HvacDuct.DuctGeom d_geom;

  public DrawHvacDuctTool(IToolController mv, DrawProps toolProps) {
    super(mv, toolProps, DrawProps.GeomSpace.S1D);
    Predicate<HvacNode> nodeFilter = HvacDuct.getNodeFilter();
    // With FILTERED_ONE_PASS and this filter, only HvacNode objects are snapped to.
    setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(new Class[] { HvacNode.class }) {
      @Override
      public boolean acceptPickObject(Object obj) {
        if (!(obj instanceof HvacNode node)) {
          return false;
        }
        // Rejecting the last committed node keeps a duct from starting and ending at the same
        // node.
        MouseHistory.Point lastPoint = getClickHistory().getLastCommittedPoint();
        HvacNode lastNode = getNode(lastPoint);
        return lastNode != node && nodeFilter.test(node);
      }
    });
  }

  @Override
  protected void initValueEditor(ValueEditor editor) {
    // Both choices share one format that resolves names among the mediator's obstructions of class
    // HvacNode.
    NamedObjFormat<HvacNode> format = new NamedObjFormat<>(
        EltaBex.getApp().getMediator(), EltaBex.getApp().getMediator().getObstructions(),
        HvacNode.class);
    editor.addChoice(VALTYPE_NODE1, new ValueEditor.Choice(Intl.intl("Node A"), new guiFormattedFld(
        format, null)));
    editor.addChoice(VALTYPE_NODE2, new ValueEditor.Choice(Intl.intl("Node B"), new guiFormattedFld(
        format, null)));
  }

  @Override
  public void valueEditorChanged(ValueEditor editor, boolean commit) {
    HvacNode node = (HvacNode) editor.getValue();
    if (node != null) {
      Point3d p = node.getLocation();
      // Without a view the screen position falls back to the origin, and only the world point
      // carries meaning.
      Point3d sc = getView() != null ? getView().worldToScreen(p) : new Point3d();
      Point2d p2d = new Point2d(sc.x, sc.y);
      // A single vertex hit on the node is wrapped so that getNode finds it in p.snap.snaps
      // exactly as it would for a mouse snap.
      Collection<IsectInfo> ii = Collections.singleton(new IsectInfo(
          GeomType.VERTEX, node, p, () -> new Point(p), null, IPrimElements.NONE,
          IPrimProps.DEF, new RayPointProx(sc.z, 0)));
      SnapInfo si = new SnapInfo(System.currentTimeMillis(), p2d, p, ii,
          new Collection[] { ii });
      getClickHistory().addPoint(si, commit);
      // After a typed node is committed, the current mouse location from getP1 is added back as an
      // uncommitted point so the rubber-band line follows the pointer again.
      if (commit) {
        SnapInfo currLoc = getP1();
        if (currLoc != null) {
          getClickHistory().addPoint(currLoc, false);
        }
      }
    }
    updateEditorState(false);
  }

  protected void updateEditorState(boolean fromMouseEvent) {
    ValueEditor editor = getValueEditor();
    // The editor asks for node A until a committed node exists, and for node B after that.
    String valType = getNodes(true).isEmpty() ? VALTYPE_NODE1 : VALTYPE_NODE2;
    editor.setValueType(valType);

    // Only mouse-driven updates copy the node under the last history point into the editor.
    if (fromMouseEvent) {
      MouseHistory history = getClickHistory();
      HvacNode currNode = null;
      if (!history.getHistory().isEmpty()) {
        MouseHistory.Point p = getClickHistory().getHistory().getLast();
        currNode = getNode(p);
      }
      editor.setValue(currNode);
    }
  }

  @Override
  public Class<? extends IGeom> getGeomType() {
    return HvacDuct.DuctGeom.class;
  }

  @Override
  public Point3d getAngledSnapBasis() {
    return null;
  }

  protected boolean getSnapToWorkingPlane() {
    return false;
  }

  @Override
  public void finish() {
    // d_geom is set only once two nodes are found, so finish reports success only for a complete
    // duct.
    fireFinish(d_geom != null);
    super.finish();
  }

  @Override
  public void reset() {
    fireRemove(0);
    fireRemove(1);
    d_geom = null;
    super.reset();
  }

  public void pointAdded(MouseHistory history, MouseHistory.Point p) {
    // Uncommitted points are included, so the node currently picked counts as the second end in
    // the preview.
    List<HvacNode> nodes = getNodes(false);
    if (nodes.size() >= 2) {
      // Only the first two nodes found are used.
      d_geom = new HvacDuct.DuctGeom(nodes.get(0), nodes.get(1));
      fireUpdate(0, GeomNodeUtil.newNode(d_geom), null);
      fireUpdate(1, IDimensionLabelSrc.getLabelTextSrc(
          List.of(Util3D.getMidpointAndDist(d_geom.p1, d_geom.p2)),
          getModelView().getLengthUnits()[1],
          Color.GREEN));

      // Committing the second node ends the tool at once.
      if (p.committed) {
        finish();
      }
    } else if (nodes.size() == 1) {
      // With one node, the preview is a size-10 green vertex at the node and a stippled line to
      // the current point p, labelled with its length.
      List<IGeom> geoms = new ArrayList<IGeom>(2);
      PropsBuilder props = new PropsBuilder();
      geoms.add(new Point(nodes.get(0).getLocation()));
      props.add(new IPrimProps.Vertex(Color.GREEN, 10));

      geoms.add(new LineSeg(nodes.get(0).getLocation(), p.p));
      props.add(new IPrimProps.Edge(Color.GREEN, 3, IPrimProps.DEF_STIPPLE, 0));

      fireUpdate(0, GeomNodeUtil.newNode(GeomUtil.group(geoms)), props.finalizeProps());
      fireUpdate(
          1,
          IDimensionLabelSrc.getLabelTextSrc(
              List.of(Util3D.getMidpointAndDist(nodes.get(0).getLocation(), p.p)),
              getModelView().getLengthUnits()[1],
              Color.GREEN));
    } else if (nodes.isEmpty()) {
      // With no nodes, slot 0 is replaced by empty display geometry.
      fireUpdate(0, DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
    }
    repaintSurface();
  }

  /**
   * Points that did not snap to a node are skipped, so the list can be shorter than the history.
   */
  protected List<HvacNode> getNodes(boolean committedOnly) {
    List<HvacNode> nodes = new ArrayList<>();
    for (MouseHistory.Point prevp : getClickHistory().getHistory()) {
      if (committedOnly && !prevp.committed) {
        continue;
      }
      HvacNode node = getNode(prevp);
      if (node != null) {
        nodes.add(node);
      }
    }

    return nodes;
  }

  private static HvacNode getNode(MouseHistory.Point p) {
    if (p != null && p.snap != null) {
      // Returns the first HvacNode among the snap hits, or null when the point or its snap is null
      // or no hit is a node.
      for (IsectInfo ii : p.snap.snaps) {
        if (ii.obj instanceof HvacNode) {
          return (HvacNode) ii.obj;
        }
      }
    }
    return null;
  }
}
