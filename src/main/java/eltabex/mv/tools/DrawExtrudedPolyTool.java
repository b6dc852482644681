/*
 * Lets the user click out a polygon on the working plane and previews it extruded along the plane
 * normal by the signed thickness setting. The preview geometry goes to listener slot 0 and
 * dimension labels to slot 1. Each mouse point reaches pointAdded, which calls update; update
 * rebuilds the shape from the click history through construct and the edge lengths through
 * getDimensions. While drawing, the preview is a green open curve with side quads, and a two-point
 * drag gives an axis-aligned box instead. On finish, with three or more points, the result is an
 * ExtrudedPoly. The thickness sign is kept in the shared props and is flipped by the toggle and
 * the menu actions; finish finalizes the points before its last update so that the final shape is
 * built.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * An interactive tool for drawing extruded 3D polygons.
 * <p/>
 * Control for this tool is mouse-driven; the <code>Enter</code> key finishes the polygon.
 */
public class DrawExtrudedPolyTool extends ADrawTool implements MouseHistory.IListener, ValueEditor.IListener {
    // constructor
    /**
     * Constructs a <code>DrawExtrudedPolyTool</code> instance.
     *
     * @param mv         The 3D model view controller.
     * @param toolProps  The drawing settings for this tool.
     */
    public DrawExtrudedPolyTool(IToolController mv, DrawProps toolProps) {
        super(mv, toolProps, DrawProps.GeomSpace.S3D);
        addToggleListener(new IToggleListener() {
            public void toolToggled(IAdvancedTool tool) {
                // Toggling negates the stored thickness, which moves the extrusion to the other
                // side of the working plane; setExtrusion also refreshes the preview.
                setExtrusion(getProps().get(DrawProps.THICKNESS).negate());
            }
        });
        setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool, builder) -> {
            // The finish entry is offered only once three points are committed, the fewest that
            // can enclose an area.
            if (canComplete()) {
                builder.add(new FinishAction());
                builder.addSeparator();
            }

            // Two mutually exclusive direction entries; each starts selected or not according to
            // the current thickness sign.
            builder.addMutuallyExclusive(new SelectableAction[] {new ChangeExtrusion(true), new ChangeExtrusion(false)});
        });
    }

    @Override
    public Class getGeomType() {
        return ExtrudedPoly.class;
    }
    // PRIVATE INSTANCE VARIABLES
    private IGeom d_geom;
    // INNER CLASS DEFINITIONS
    protected class FinishAction extends guiAction {
        private static final long serialVersionUID = -2300000097007388501L;

        public FinishAction() {
            super(Intl.intl("Close"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            finish();
        }
    }

    protected class ChangeExtrusion extends BooleanAction {
        private static final long serialVersionUID = 8878100424558803667L;
        private boolean d_positive;

        public ChangeExtrusion(boolean positive) {
            // Relational >= binds tighter than ==, so the initial state is positive == (sign >=
            // 0). With thickness -0.5 the positive entry starts unselected and the negative one
            // selected; a thickness of zero counts as positive.
            super(positive ? Intl.intl("Use positive extrusion") : Intl.intl("Use negative extrusion"),
                    positive == Math.signum(getProps().get(DrawProps.THICKNESS).getValueNoUnit()) >= 0.);
            d_positive = positive;
        }

        protected void stateChanged() {
            // Only the entry that becomes selected acts; deselection does nothing.
            if (isSelected()) {
                // The magnitude is taken first so the chosen sign applies whatever the current one
                // is: for the negative entry, 2 becomes -2 and -2 stays -2.
                UnitDouble val = getProps().get(DrawProps.THICKNESS).abs();
                if (!d_positive) {
                    val = val.negate();
                }
                setExtrusion(val);
            }
        }
    }
    // HELPER METHODS
    protected boolean canComplete() {
        return getClickHistory().committedSize() >= 3;
    }

    private void finishIfClosed() {
        Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
        // When the first and last points are equal, as when the start point is clicked again, the
        // loop is closed and the tool finishes; construct later drops the repeated last point.
        if (refPoints.size() >= 3 && refPoints.peekFirst().equals(refPoints.peekLast())) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Finalizing the history and then building with finalVersion true makes construct skip the
        // preview branch and produce the real ExtrudedPoly or box. As a result, fireFinish reports
        // whether an actual result exists.
        getClickHistory().finalizePoints();
        update(true);
        fireFinish(d_geom != null);
        super.finish();
    }

    @Override
    public void reset() {
        // Clears both preview slots, the geometry in 0 and the dimension labels in 1.
        fireRemove(0);
        fireRemove(1);
        d_geom = null;
        super.reset();
    }

    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        // The preview is rebuilt for every point, committed or not, before deciding whether to
        // finish.
        update(false);
        // A committed drag that produced a box finishes at once, since the two corners fully
        // define it.
        if (p.dragged && p.committed && d_geom instanceof AABoxGeom) {
            finish();
        } else if (p.committed) {
            finishIfClosed();
        }
    }

    // KEY INPUT
    @Override
    public void keyPressed(KeyEvent e) {
        // Repainting is paused so that the key handling and a possible finish are drawn once, on
        // resume.
        pauseRepaint();
        super.keyPressed(e);
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                finish();
                break;
        }
        resumeRepaint(true);
    }

    // PROTECTED METHODS
    /**
     * Sets the current extrusion for the polygon generated by this tool.
     *
     * @param newVal The new extrusion thickness.
     */
    protected void setExtrusion(final UnitDouble newVal) {
        // Storing the thickness in the props keeps it for later constructs and for the initial
        // state of the ChangeExtrusion entries.
        getProps().set(DrawProps.THICKNESS, newVal);
        update(false);
    }

    private void update(boolean finalVersion) {
        // v1 is the geometry or null, and v2 is optional display properties, where null leaves the
        // default styling.
        Pair<IGeom, IPropsSrc> geom = construct(finalVersion);
        d_geom = geom.v1;

        if (d_geom != null) {
            fireUpdate(0, GeomNodeUtil.newNode(d_geom), geom.v2);
            fireUpdate(1,
                    IDimensionLabelSrc.getLabelTextSrc(getDimensions(), getModelView().getLengthUnits()[1], Color.GREEN)
            );
        } else {
            fireRemove(0);
        }
        updateStatusMessage();
        repaintSurface();
    }

    private Pair<IGeom, IPropsSrc> construct(boolean finalVersion) {
        DrawProps props = getProps();

        // With fewer than two points there is nothing to draw.
        if (getClickHistory().size() <= 1) {
            return new Pair(null, null);
        }

        Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
        List<Point3d> points = new ArrayList<Point3d>(refPoints.size());
        for (MouseHistory.Point p : refPoints) {
            points.add(p.p);
        }

        // create the geometry object defined by the history, or null
        // if too short.
        Vector3d dir = getWorkingPlane().getNormal();
        // dir is the plane normal scaled by the signed thickness in geometry length units, so a
        // negative thickness extrudes the other way; a normal of (0,0,1) with thickness -3 gives
        // (0,0,-3).
        dir.scale(props.get(DrawProps.THICKNESS).getValue(Geometry.LU));

        // Two points with the last one dragged span a box between opposite corners, and the first
        // corner shifted by dir supplies the height.
        if (points.size() == 2 && refPoints.peekLast().dragged) {
            AABox box = new AABox();
            box.add(new Point3d[] {points.get(0), points.get(1), Util3D.add(points.get(0), dir)});
            return new Pair(new AABoxGeom(box), null);
        } else if (points.size() > 1 && !finalVersion) {
            ILinearCurve curve = null;
            if (points.size() == 2) {
                // creating a line segment
                curve = new LineSeg(points.get(0), points.get(1));
            } else {
                // creating a polyline
                curve = new PolyLine(theUtil.toArray(points, Point3d.class));
            }

            List<IGeom> geoms = new ArrayList<IGeom>();
            geoms.add(curve);

            // A curve with n vertices gets n-1 quads, each joining a segment to its copy shifted
            // by dir.
            for (int m = 0; m < curve.getNumVerts() - 1; m++) {
                Point3d p1 = curve.getVert(m);
                Point3d p2 = curve.getVert(m + 1);
                Point3d p1a = Util3D.add(p1, dir);
                Point3d p2a = Util3D.add(p2, dir);
                geoms.add(new Quad(p1, p2, p2a, p1a));
            }

            // create properties for the faces
            PropsBuilder pbuilder = new PropsBuilder();
            pbuilder.add(new IPrimProps.Edge(Color.GREEN, 3, IPrimProps.DEF_STIPPLE, 0));
            // Faces are translucent green with alpha 100; the count passed, geoms.size() - 1,
            // equals the number of quads that follow the curve in the group.
            pbuilder.add(new IPrimProps.Face(new Color(0, 255, 0, 100), null, 0), geoms.size() - 1);

            IGeom geom = new GeomGroup(geoms);
            return new Pair(geom, pbuilder.finalizeProps());
        } else if (points.size() >= 3) {
            // A closing click repeats the first point, so it is removed to avoid a zero-length
            // edge. The count is then checked again, because the removal may leave only two
            // points.
            if (points.get(points.size() - 1).equals(points.get(0))) {
                points.remove(points.size() - 1);
            }
            if (points.size() >= 3) {
                IPolygon poly = PolyUtil.newPoly(theUtil.toArray(points, Point3d.class));
                ExtrudedPoly geom = new ExtrudedPoly(poly, dir);
                return new Pair(geom, null);
            }
        }
        return new Pair(null, null);
    }

    /**
     * Produces (label position, length) pairs for slot 1, following the same cases as construct.
     */
    private List<Pair<Point3d, Double>> getDimensions() {
        if (getClickHistory().size() <= 1) {
            return Collections.emptyList();
        }

        Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
        List<Point3d> points = new ArrayList<Point3d>(refPoints.size());
        for (MouseHistory.Point p : refPoints) {
            points.add(p.p);
        }

        // For a dragged box the labels sit on the four sides in x and y: with corners (0,0) and
        // (4,2), depth 2 appears at x=0 and x=4, and width 4 at y=0 and y=2.
        if (points.size() == 2 && refPoints.peekLast().dragged) {
            Point3d min = points.get(0);
            Point3d max = points.get(1);
            Point3d center = Util3D.getMidPoint(min, max);

            double width = Math.abs(max.x - min.x);
            double depth = Math.abs(max.y - min.y);
            return List.of(new Pair(new Point3d(min.x, center.y, min.z), depth),
                           new Pair(new Point3d(max.x, center.y, max.z), depth),
                           new Pair(new Point3d(center.x, min.y, min.z), width),
                           new Pair(new Point3d(center.x, max.y, max.z), width));
        } else {
            if (points.size() > 1) {
                List<Pair<Point3d, Double>> dims = new ArrayList<>(points.size() - 1);

                // Each consecutive pair of points gives one label at the segment midpoint,
                // carrying its length. The edge back to the first point is labelled only if the
                // history repeats that point.
                for (int i = 0; i < points.size() - 1; i++) {
                    Point3d p1 = points.get(i);
                    Point3d p2 = points.get(i + 1);
                    Point3d midpoint = Util3D.getMidPoint(p1, p2);
                    double dist = p1.distance(p2);
                    dims.add(new Pair(midpoint, dist));
                }
                return dims;
            }
        }
        return Collections.emptyList();
    }
}
