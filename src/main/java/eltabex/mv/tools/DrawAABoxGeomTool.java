/*
 * Draws an axis-aligned box from two points, previewing the box in slot 0 and twelve edge-length
 * labels in slot 1 each time a point is added. Only the first two points of the history are used,
 * and the box is extruded by the HEIGHT prop whenever getBoxExtrusion returns a direction. A
 * committed second point ends the tool. finish reports whether a box was built, and reset clears
 * both slots and the stored box.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class DrawAABoxGeomTool extends ADrawTool {

    /**
     * Box from the latest pointAdded; null until two points exist and again after reset, which
     * makes finish report no commit.
     */
    private AABoxGeom d_block = null;

    public DrawAABoxGeomTool(IToolController mv,
                             DrawProps toolProps) {

        super(mv, toolProps, DrawProps.GeomSpace.S3D);
    }

    @Override
    public Class<? extends IGeom> getGeomType() { return AABoxGeom.class; }

    protected boolean getSnapToWorkingPlane() {

        return false;
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {

        ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
        ValueEditorUtil.configureOffset(editor, null, Intl.intl("Dimensions (L,W,H)"),
                                        Intl.intl("Second Point (x,y,z)"));
    }

    public void pointAdded(MouseHistory mouseHistory,
                           MouseHistory.Point p) {

        // With fewer than two points there is nothing to preview, so any earlier box and labels
        // are withdrawn.
        if (mouseHistory.size() < 2) {
            d_block = null;
            fireRemove(0);
            fireRemove(1);
        } else {
            // Points beyond the first two are ignored.
            List<Point3d> points = mouseHistory.getAllPoints();
            Point3d p1 = points.get(0);
            Point3d p2 = points.get(1);

            AABox box = new AABox();
            // The two points give the diagonal. Example: p1 (0,0,0) and p2 (4,3,0) give a flat
            // box; an extrusion of (0,0,2.5) adds (0,0,2.5), so max becomes (4,3,2.5).
            box.add(p1, p2);
            Vector3d extrudeDir = getBoxExtrusion(p1, p2);
            if (extrudeDir != null) {
                box.add(Util3D.add(p1, extrudeDir));
            }
            d_block = new AABoxGeom(box.getMin(), box.getMax());
            fireUpdate(0, GeomNodeUtil.newNode(d_block), null);

            Point3d min = box.getMin();
            Point3d max = box.getMax();
            Point3d center = box.getCenter();
            double width = box.getWidth();
            double depth = box.getDepth();
            double height = box.getHeight();
            List<Pair<Point3d, Double>> dims = new ArrayList<Pair<Point3d, Double>>(12);
            // Four edges run along z at x/y corners and are labelled at mid-height with the
            // height; the next four run along x and carry getWidth; the last four run along y and
            // carry getDepth.
            dims.add(new Pair(new Point3d(min.x, min.y, center.z), height));
            dims.add(new Pair(new Point3d(min.x, max.y, center.z), height));
            dims.add(new Pair(new Point3d(max.x, min.y, center.z), height));
            dims.add(new Pair(new Point3d(max.x, max.y, center.z), height));

            dims.add(new Pair(new Point3d(center.x, min.y, min.z), width));
            dims.add(new Pair(new Point3d(center.x, min.y, max.z), width));
            dims.add(new Pair(new Point3d(center.x, max.y, min.z), width));
            dims.add(new Pair(new Point3d(center.x, max.y, max.z), width));

            dims.add(new Pair(new Point3d(min.x, center.y, min.z), depth));
            dims.add(new Pair(new Point3d(min.x, center.y, max.z), depth));
            dims.add(new Pair(new Point3d(max.x, center.y, min.z), depth));
            dims.add(new Pair(new Point3d(max.x, center.y, max.z), depth));
            fireUpdate(1, IDimensionLabelSrc.getLabelTextSrc(dims, getModelView().getLengthUnits()[1], Color.GREEN));

            // finish is called only after the preview has been updated, so d_block is already
            // non-null and the commit is reported.
            if (p.committed) {
                finish();
            }
            repaintSurface();
        }
    }

    /**
     * In an orthographic view the box always grows toward the viewer, opposite the view vector, by
     * HEIGHT in Geometry.LU. Otherwise pDir is not normalized, so the test is whether the raw z
     * difference is within 1e-9 of zero: p1 (0,0,0) and p2 (4,3,0) give (0,0,HEIGHT), while p2
     * (4,3,2) gives null and the box is 4 by 3 by 2 from the two points alone.
     */
    protected Vector3d getBoxExtrusion(Point3d p1, Point3d p2) {

        double height = getProps().get(DrawProps.HEIGHT).getValue(Geometry.LU);
        if (getView().getCamera() instanceof OrthoCamera) {
            Vector3d extrudeDir = new Vector3d(getView().getCamera().getViewVector()); // X -> point goes in; backwards.
            extrudeDir.normalize();
            extrudeDir.negate();
            extrudeDir.scale(height);
            return extrudeDir;
        } else {
            Vector3d pDir = Util3D.vector(p1, p2);
            double dot = pDir.dot(GeomConstants.VEC3D_ZPOS);
            if (theUtil.eq0(dot, 1e-9)) {
                return new Vector3d(0, 0, height);
            } else {
                return null;
            }
        }
    }


    @Override
    public void finish() {

        // Commit is true only when a box was built.
        fireFinish(d_block != null);
        super.finish();
    }

    @Override
    public void reset() {

        // Slots are removed before the superclass reset, and the cleared d_block makes a later
        // finish report no commit.
        fireRemove(0);
        fireRemove(1);
        d_block = null;
        super.reset();
    }
}
