/*
 * Draws a wall preview from the click history. Each new point rebuilds a WallGeom along a line
 * segment for two points or a polyline for more, sized from the tool's thickness and height props.
 * The wall is published as feedback id 0 and the segment length labels as id 1. Finishing
 * finalizes the points, rebuilds once more and reports whether a wall exists. A closed shape, a
 * two-point drag, Enter or the Finish menu item all lead there. Alignment cycles left, right,
 * center through the tool toggle or is picked from the menu, and every change rebuilds the
 * preview.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

/**
 * Draws a wall along a line or polyline through the clicked points. The
 * wall can be aligned to the left, right or center of the drawn curve.
 */
public class DrawWallGeomTool extends ADrawTool implements MouseHistory.IListener {

    /**
     * The current preview wall, or null while fewer than two points exist. finish reports a commit
     * only when it is non-null.
     */
    private WallGeom d_wall;

    private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;

    public DrawWallGeomTool(IToolController mv, DrawProps toolProps) {
        super(mv, toolProps, DrawProps.GeomSpace.S3D);

        // Each toggle of the tool moves to the next alignment and redraws the preview.
        addToggleListener(new IToggleListener() {
            @Override
            public void toolToggled(IAdvancedTool tool) {
                incrementAlignment();
            }
        });

        setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool, builder) -> {
            // Finish is offered once a segment exists (two committed points). Close is offered
            // from three, the least a closed outline needs.
            if (getClickHistory().committedSize() >= 2) {
                builder.add(new FinishAction());
            }
            if (getClickHistory().committedSize() >= 3) {
                builder.add(new CloseAction());
            }

            builder.addSeparator();

            builder.addMutuallyExclusive(new SelectableAction[] {
                    new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
                    new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
                    new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER)
            });
        });
    }

    @Override
    public Class getGeomType() {
        return WallGeom.class;
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        update();

        // A drag that commits while the history holds exactly two points, press and release,
        // finishes a single-segment wall at once. Other committed points finish only if they close
        // the outline.
        if ((p.committed) && p.dragged && (history.getHistory().size() == 2) && (d_wall != null)) {
            finish();
        } else if (p.committed) {
            finishIfClosed();
        }
    }

    protected class CloseAction extends guiAction {
        private static final long serialVersionUID = -1783748032522181284L;

        public CloseAction() {
            super(Intl.intl("&Close"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Appends the first point's snapped position as a committed point. pointAdded then
            // sees first equal to last and finishes the closed wall.
            getClickHistory().addPoint(getClickHistory().getHistory().getFirst().snap, true);
        }
    }

    protected class AlignmentAction extends BooleanAction {
        private static final long serialVersionUID = 1071723952695168321L;

        private final WallGeom.Alignment d_alignment;

        public AlignmentAction(String desc, WallGeom.Alignment alignment) {
            // The item starts selected when it matches the tool's alignment. The outer field is
            // qualified because this class's own field has the same name.
            super(desc, alignment == DrawWallGeomTool.this.d_alignment);
            d_alignment = alignment;
        }

        @Override
        protected void stateChanged() {
            // Only the item that becomes selected acts. The others in the exclusive group do
            // nothing when they are deselected.
            if (isSelected()) {
                setAlignment(d_alignment);
            }
        }
    }

    protected class FinishAction extends guiAction {
        private static final long serialVersionUID = -7182806987253734853L;

        public FinishAction() {
            super(Intl.intl("&Finish"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            finish();
        }
    }

    private void finishIfClosed() {
        Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();

        // The outline counts as closed when the last point equals the first. For example, clicks
        // A, B, C, A close a triangle, while two clicks on one spot do not.
        if ((refPoints.size() >= 3) && refPoints.peekFirst().equals(refPoints.peekLast())) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Points are finalized before the rebuild so the reported wall is built from the final
        // points.
        getClickHistory().finalizePoints();
        update();
        fireFinish(d_wall != null);
        super.finish();
    }

    @Override
    public void reset() {
        // Both feedback ids, wall and labels, are withdrawn before the base state is reset.
        fireRemove(0);
        fireRemove(1);
        d_wall = null;
        super.reset();
    }

    @Override
    protected boolean getSnapToWorkingPlane() {
        return false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Repainting is paused so that key handling and a possible finish produce a single repaint
        // at the end.
        pauseRepaint();

        super.keyPressed(e);

        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            finish();
            break;
        }

        resumeRepaint(true);
    }

    protected void incrementAlignment() {
        WallGeom.Alignment newAlign;

        // Cycles LEFT, then RIGHT, then CENTER, then back to LEFT; any other value also falls to
        // LEFT.
        switch (d_alignment) {
        case LEFT:
            newAlign = WallGeom.Alignment.RIGHT;
            break;
        case RIGHT:
            newAlign = WallGeom.Alignment.CENTER;
            break;
        case CENTER:
        default:
            newAlign = WallGeom.Alignment.LEFT;
            break;
        }

        setAlignment(newAlign);
    }

    protected void setAlignment(WallGeom.Alignment alignment) {
        d_alignment = alignment;
        update();
    }

    private void update() {
        // The old preview is always withdrawn first, so with fewer than two points the display
        // ends up empty.
        if (d_wall != null) {
            fireRemove(0);
            fireRemove(1);
            d_wall = null;
        }

        if (getClickHistory().size() >= 2) {
            WallGeom geom = newWall(getClickHistory().getAllPoints());

            d_wall = geom;

            fireUpdate(0, GeomNodeUtil.newNode(geom), null);
            // Labels are drawn in green using index 1 of the model view's length units.
            fireUpdate(1, IDimensionLabelSrc.getLabelTextSrc(getDimensions(getClickHistory().getAllPoints()), getModelView().getLengthUnits()[1], Color.GREEN));
        }

        updateStatusMessage();
        repaintSurface();
    }

    private WallGeom newWall(Collection<Point3d> points) {
        DrawProps props = getProps();

        Iterator<Point3d> pit = points.iterator();

        ICurve curve;

        // Exactly two points make a straight segment, and three or more make a polyline through
        // them in click order.
        if (points.size() == 2) {
            curve = new LineSeg(pit.next(), pit.next());
        } else {
            curve = new PolyLine(points.toArray(new Point3d[points.size()]));
        }

        WallGeom geom = new WallGeom(curve,
                d_alignment,
                Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
                props.get(DrawProps.HEIGHT).getValue(Geometry.LU),
                0);

        return geom;
    }

    private static List<Pair<Point3d, Double>> getDimensions(List<Point3d> points) {
        // One midpoint-and-length pair per segment, so n points give n-1 labels; for example, four
        // points give three.
        List<Pair<Point3d, Double>> dims = new ArrayList<Pair<Point3d, Double>>(points.size() - 1);
        for (int i = 0; i < points.size() - 1; i++) {
            dims.add(Util3D.getMidpointAndDist(points.get(i), points.get(i+1)));
        }
        return dims;
    }
}
