/*
 * Draws an axis-aligned rectangle from two clicks, previewing it in slot 0 and four side-length
 * labels in slot 1 after each added point, and ends once two points are committed. With a
 * perspective camera the second point is projected onto an axis-aligned plane through the first
 * point. That plane is chosen from the face planes the two clicks' snaps share, or otherwise from
 * the axis along which the points differ least. With any other camera both points go straight to
 * AARectangle.construct. finish reports whether a rectangle exists, and reset clears both slots.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.util.Pair;

public class DrawAARectangleTool extends ADrawTool {

    /**
     * Rectangle from the latest updateRect; null with fewer than two points, when construct yields
     * null, or after reset.
     */
    private AARectangle d_rect = null;

    public DrawAARectangleTool(IToolController mv, DrawProps toolProps) {

        super(mv, toolProps, DrawProps.GeomSpace.S2D);
    }

    @Override
    public Class<? extends IGeom> getGeomType() { return AARectangle.class; }

    @Override
    protected void initValueEditor(ValueEditor editor) {

        ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
        ValueEditorUtil.configureOffset(editor, null, Intl.intl("Dimensions (L,W,H)"),
                                        Intl.intl("Second Point (x,y,z)"));
    }

    protected boolean getSnapToWorkingPlane() {

        return false;
    }

    public void pointAdded(MouseHistory mouseHistory, MouseHistory.Point p) {

        updateRect();
        // Only committed points count here, so hover points refresh the preview without ending the
        // tool.
        if (mouseHistory.committedSize() == 2) {
            finish();
        }
        repaintSurface();
    }

    @Override
    public void finish() {

        fireFinish(d_rect != null);
        super.finish();
    }

    @Override
    public void reset() {

        fireRemove(0);
        fireRemove(1);
        d_rect = null;
        super.reset();
    }

    @Override
    protected SnapInfo nextEditorPoint(Point3d p) {

        // Delegates unchanged to the superclass.
        SnapInfo si = super.nextEditorPoint(p);
        return si;
    }

    private void updateRect() {

        // A null result withdraws both preview slots instead of leaving a stale rectangle on
        // screen.
        d_rect = construct();
        if (d_rect != null) {
            fireUpdate(0, GeomNodeUtil.newNode(d_rect), null);
            fireUpdate(1, IDimensionLabelSrc.getLabelTextSrc(getDimensions(d_rect),
                                                              getModelView().getLengthUnits()[1],
                                                              Color.GREEN));
        } else {
            fireRemove(0);
            fireRemove(1);
        }
    }

    private List<Pair<Point3d, Double>> getDimensions(AARectangle rect) {

        // The four corners of loop 0 in order; each consecutive pair gives one side's midpoint and
        // length, four labels in all.
        Point3d p1 = rect.getPoint(0, 0);
        Point3d p2 = rect.getPoint(0, 1);
        Point3d p3 = rect.getPoint(0, 2);
        Point3d p4 = rect.getPoint(0, 3);
        return List.of(Util3D.getMidpointAndDist(p1, p2),
                              Util3D.getMidpointAndDist(p2, p3),
                              Util3D.getMidpointAndDist(p3, p4),
                              Util3D.getMidpointAndDist(p4, p1));
    }

    /** Build the rectangle from the first and last clicked points; null with fewer than two points. */
    private AARectangle construct() {

        // Reads the tool's click history rather than the history passed to pointAdded.
        if (getClickHistory().size() < 2) {
            return null;
        } else {
            Deque<MouseHistory.Point> history = getClickHistory().getHistory();
            // First and last entries; any points in between are ignored.
            MouseHistory.Point p1 = history.getFirst();
            MouseHistory.Point p2 = history.getLast();
            if (getView().getCamera() instanceof PerspectiveCamera) {
                Pair<Vector3d, Point3d> planeInfo = getDrawingPlane(p1, p2);
                // The plane normal is snapped to the nearest world axis so the rectangle stays
                // axis aligned; for example a normal of (0.1, 0.2, 0.97) becomes +Z.
                Plane3d rectPlane = alignToAxis(planeInfo.v1, planeInfo.v2);
                Point3d ptA = p1.p;
                // Only the second point is projected, because the plane already passes through the
                // first.
                Point3d ptB = rectPlane.projectOntoPlane(p2.p);
                return AARectangle.construct(ptA, ptB, 1e-9, false);
            } else {
                return AARectangle.construct(p1.p, p2.p, 1e-9, false);
            }
        }
    }

    private static Plane3d alignToAxis(Vector3d normal, Point3d p) {

        // Any result other than 0 or 1 falls through to the Z axis.
        switch (Util3D.getClosestAxis(normal)) {
            case 0:
                normal = new Vector3d(1, 0, 0);
                break;
            case 1:
                normal = new Vector3d(0, 1, 0);
                break;
            default:
                normal = new Vector3d(0, 0, 1);
                break;
        }
        return new Plane3d(normal, p);
    }

    private Pair<Vector3d, Point3d> getDrawingPlane(MouseHistory.Point hp1, MouseHistory.Point hp2) {

        Collection<IsectInfo> p1Isects = hp1.snap.snaps;
        Collection<IsectInfo> p2Isects = hp2.snap.snaps;

        List<Plane3d> p1Planes = getFacePlanes(p1Isects);
        List<Plane3d> p2Planes = getFacePlanes(p2Isects);

        Point3d p0 = hp1.p;
        Point3d p1 = hp2.p;

        // Face matching needs polygon hits at both clicks; otherwise the coordinate-difference
        // fallback below is used.
        if (!p1Planes.isEmpty() && !p2Planes.isEmpty()) {
            List<Plane3d> sharedPlanes = new ArrayList<>();
            for (Plane3d plane1 : p1Planes) {
                for (Plane3d plane2 : p2Planes) {
                    // A flipped match counts too, so opposite sides of one face agree. A plane is
                    // added once per matching pair, so sharedPlanes can hold repeats.
                    if (plane1.epsilonEquals(plane2, 1e-6) || plane1.epsilonEquals(plane2.negate(), 1e-6)) {
                        sharedPlanes.add(plane1);
                    }
                }
            }
            // Several shared planes, for example both clicks on an edge between two faces: the
            // plane whose normal is most closely aligned with any world axis wins, and on a tie
            // the first one found is kept. bestPlane stays null only if every normal gives a zero
            // dot.
            if (sharedPlanes.size() > 1) {
                // Handle corners better.
                double maxDot = 0;
                Plane3d bestPlane = null;
                Vector3d[] dirs = { GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS };
                for (Plane3d plane : sharedPlanes) {
                    for (Vector3d dir : dirs) {
                        double dot = Math.abs(dir.dot(plane.getNormal()));
                        if (dot > maxDot) {
                            maxDot = dot;
                            bestPlane = plane;
                        }
                    }
                }
                if (bestPlane != null) {
                    // The returned point is the first click, not a point on the face, so the
                    // rectangle lies in a plane parallel to the face through p0.
                    return new Pair(bestPlane.getNormal(), p0);
                }
            }
            if (!sharedPlanes.isEmpty()) {
                Plane3d plane = sharedPlanes.get(0);
                return new Pair(plane.getNormal(), p0);
            }
        }
        // If not planes, get closest
        // Compute the axis along which the change is the smallest
        double dx = Math.abs(p0.x - p1.x);
        double dy = Math.abs(p0.y - p1.y);
        double dz = Math.abs(p0.z - p1.z);
        Vector3d axis;
        // Example: p0 (0,0,0) and p1 (5,0.2,3) give dy smallest, so the normal is Y and the
        // rectangle lies in an XZ plane. Ties favour x, then y.
        if (dx <= dy && dx <= dz) {
            axis = new Vector3d(1, 0, 0);
        } else if (dy <= dx && dy <= dz) {
            axis = new Vector3d(0, 1, 0);
        } else {
            axis = new Vector3d(0, 0, 1);
        }
        return new Pair<>(axis, p0);
    }

    /**
     * Collects a plane through the hit point for each polygon hit. Non-polygon hits and hits
     * without a primitive supplier are skipped without updating prevIsect. Collection stops at the
     * first polygon hit whose prox compares greater than the previous kept hit, so only a leading
     * run of equally near or nearer hits contributes.
     */
    private List<Plane3d> getFacePlanes(Collection<IsectInfo> isects) {

        List<Plane3d> planes = new ArrayList<>();
        IsectInfo prevIsect = null;
        for (IsectInfo isect : isects) {
            if (isect.getPrim == null) {
                continue;
            }
            IPrimitive prim = isect.getPrim.get();
            if (!(prim instanceof IPolygon)) {
                continue;
            }
            if (prevIsect != null && isect.prox.compareTo(prevIsect.prox) > 0) {
                break;
            }
            Vector3d normal = ((IPolygon) prim).getNormal(true);
            planes.add(new Plane3d(normal, isect.isectPoint));
            prevIsect = isect;
        }
        return planes;
    }
}
