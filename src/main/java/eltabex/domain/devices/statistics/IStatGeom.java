/*
 * Defines the sealed family of shapes a statistics device can measure over: a single point, an
 * axis-aligned rectangle, an axis-aligned box, a whole grid, and a straight line of evenly spaced
 * points or boxes. Each shape reports its Type, point count and array profile, and together these
 * decide how many output columns a device gets through getNumDevcOutputs and
 * getNumEnabledDevcOutputs. Type.toStatGeom turns a plain drawn geometry into the matching
 * statistics shape, and getDisplayGeom turns a shape back into drawable geometry with colour
 * props. Of the shapes here, only GridGeom reports a dependency, on its Grid; replacing or
 * removing that grid yields a new GridGeom or a fallback Box.
 */
package eltabex.domain.devices.statistics;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.geom.Geometry;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

/**
 * This interface defines the geometry used by {@link StatisticsDevc
 * statistics devices}.
 * 
 */
public sealed interface IStatGeom extends IGeom, Serializable permits IStatGeom.Point, IStatGeom.Rectangle, IStatGeom.Box, IStatGeom.GridGeom, IStatGeom.LinearArray {
    /**
     * Fixed column count shared by both array profiles as numOutputs, and also the cap on enabled
     * outputs for TIME_VARYING; changing it changes the column count of every array device
     * whatever its numPoints.
     */
    static final int NUM_ARRAY_OUTPUTS = 100;

    /**
     * Denotes the specific type of geometry
     */
    public enum Type {
        /**
         * Each toStatGeom converter returns null when the given geometry is not the matching
         * library shape, so callers must handle null; the Point conversion wraps the library
         * point's location.
         */
        POINT(Intl.intl("Point"), "", null, false, geom -> (geom instanceof thunderheadeng.geometry.objs.Point p) ? new Point(p.loc) : null),
        RECTANGLE(Intl.intl("Plane"), "", SpatialType.AREA, false, geom -> (geom instanceof AARectangle r ? new Rectangle(r) : null)),
        /**
         * The box conversion carries the source box's swizzle and winding flag across, so the new
         * Box keeps the same orientation data as the drawn one.
         */
        BOX(Intl.intl("Volume"), "", SpatialType.VOLUME, false, geom -> (geom instanceof AABoxGeom box ? new Box(box.min, box.max, box.swizzle, box.cw) : null)),
        /**
         * GRID has no drawable source shape here, so its converter returns null for every input;
         * BOX_ARRAY below does the same.
         */
        GRID(Intl.intl("Mesh"), "", SpatialType.VOLUME, false, geom -> null),
        /**
         * A drawn line segment becomes a time-varying point array with only its two end points and
         * a zero delta, which is what makes LinearArray.getType report POINT_ARRAY for it.
         */
        POINT_ARRAY(Intl.intl("Point Array"), Intl.intl("A line of devices that each measure a Point."), null, true, geom -> (geom instanceof LineSeg ls ? new LinearArray(ArrayProfile.TIME_VARYING, ls.p1, ls.p2, GeomConstants.PNT3D_ORIGIN, 2) : null)),
        BOX_ARRAY(Intl.intl("Box Array"), Intl.intl("A line of devices that each measure a Volume"), SpatialType.VOLUME, true, geom-> null);
        
        public final String name;
        public final String tooltip;
        /**
         * Null for non-spatial types; isSpatial tests exactly this, so a new spatial type must
         * supply a SpatialType or it will be treated as non-spatial.
         */
        public final SpatialType spatial;
        public final boolean array;
        /**
         * Converter from a generic drawn geometry to this type's statistics shape, null when the
         * input does not fit.
         */
        public final Function<? super IGeom, ? extends IStatGeom> toStatGeom;
        Type(String n, String tooltip, SpatialType spatial, boolean array, Function<? super IGeom, ? extends IStatGeom> toStatGeom) {
            this.name = n;
            this.tooltip = tooltip;
            this.spatial = spatial;
            this.array = array;
            this.toStatGeom = toStatGeom;
        }
        
        public boolean isSpatial() { return spatial != null; }
    }
    
    public enum SpatialType {
        VOLUME,
        AREA
    }

    /**
     * Spatial-ness comes solely from the Type, so a LinearArray is spatial exactly when its delta
     * is not the origin.
     */
    public default boolean isSpatial() {
        return getType().isSpatial();
    }

    /**
     * Array-ness likewise comes from the Type; only POINT_ARRAY and BOX_ARRAY set the flag.
     */
    public default boolean isArray() {
        return getType().array;
    }

    public Type getType();

    /**
     * Gets the number of points used to represent this geometry.
     * 
     * @return the number of points used to represent this geometry
     */
    public int getNumPoints();

    /**
     * Gets the array profile of this geometry.
     * @return the array profile, or {@code null} if this is not an array
     */
    public ArrayProfile getArrayProfile();

    /**
     * Gets the number of devc output columns given an ArrayProfile.
     * Non-array geometries have a single output column.
     * 
     * @param arrayProfile the array profile
     * @return the number of output columns
     */
    public static int getNumDevcOutputs(final ArrayProfile arrayProfile) {
        // A null profile marks a non-array geometry, which always gets one column; an array gets
        // its profile's column count, 100 for both profiles here, regardless of its numPoints.
        if (arrayProfile == null) {
            return 1;
        } else {
            return arrayProfile.numOutputs;
        }
    }

    /**
     * Gets the number of devc output columns for this geometry
     * based on its ArrayProfile.
     * 
     * @return the number of output columns for this geometry
     */
    public default int getNumDevcOutputs() {
        return getNumDevcOutputs(getArrayProfile());
    }

    /**
     * Gets the number of devc output columns, as limited by the
     * array profile's maximum number of enabled outputs.
     * Non-array sensors return their number of points.
     * 
     * @return the number of enabled devc output columns
     */
    public default int getNumEnabledDevcOutputs() {
        // Example: a time-varying array of 150 points gives min(150, 100) = 100 enabled columns,
        // one of 30 points gives 30, and any steady-state array gives 0 because its
        // maxEnabledOutputs is 0.
        final ArrayProfile profile = getArrayProfile();
        // Non-array shapes return getNumPoints, which each of Point, Rectangle, Box and GridGeom
        // fixes at 1.
        if ( profile == null )
            return getNumPoints();

        return Math.min( getNumPoints(), profile.maxEnabledOutputs );
    }

    public DisplayGeom getDisplayGeom(IDisplayProps drawProps, Color color);

    /**
     * Bundles what a device needs to track one kind of dependency: the dependency's class, a
     * callback that records links into a DepList snapshot, a callback given the old object and a
     * set of candidate replacements, and a function that builds the geometry to use after a
     * replacement; in GridGeom that function returns null when the old object is not its grid.
     */
    public static record DependencyInfo<T extends IPyroObject> (Class<T> type, BiConsumer<StatisticsDevc, DepList> takeSnapshot, TriConsumer<StatisticsDevc, T, Set<T>> removeInvalidRepl, TriFunction<StatisticsDevc, T, T, IStatGeom> replaceDep) {}

    /**
     * Gives the device dependency info for the geometry.
     * 
     * @return the IStatGeom's device dependencies
     */
    public Stream<DependencyInfo<? extends IPyroObject>> streamDependencies();

    @Override
    public boolean equals(Object obj);

    /**
     * This method is used when detecting whether or not a geometry is "equivalent"
     * to another without considering the specific 'version' of the object.
     * 
     * @param geom The object to be compared.
     * @return {@code true} if objects are "equivalent", {@code false} otherwise.
     */
    public boolean surrogateEquals(IStatGeom geom);

    /**
     * Wraps a library point as a statistics geometry; equals is inherited from the library point,
     * so surrogateEquals gives exactly the same answer as equals.
     */
    public static final class Point extends thunderheadeng.geometry.objs.Point implements IStatGeom {
        static final long serialVersionUID = 1L;

        public Point(Point3d location) {
            super(location);
        }

        @Override
        public boolean surrogateEquals( final IStatGeom geom ) {
            return equals( geom );
        }//============================================================= surrogateEquals ==

        @Override
        public int getNumPoints() {
            return 1;
        }//===================================================== getNumPoints ==

        @Override
        public ArrayProfile getArrayProfile() {
            return null;
        }//========================================= getArrayProfile ==

        @Override
        public Type getType() {
            return Type.POINT;
        }//========================================= getType ==

        @Override
        public Stream<DependencyInfo<? extends IPyroObject>> streamDependencies() {
            // Point doesn't belong to anything.
            return Stream.empty();
        }//======================================== streamDependencies ==

        /**
         * Returns the statistics Point rather than a plain library point, so a point built through
         * this method keeps its IStatGeom type.
         */
        public thunderheadeng.geometry.objs.Point newPoint( final Point3d loc ) {
            return new Point( loc );
        }

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps drawProps, Color color) {
            // Drawn as a single vertex of size 10.0 in the given colour.
            final IPrimProps.Vertex props = new IPrimProps.Vertex( color, 10.0 );
            return new DisplayGeom( GeomNodeUtil.newNode( this ), props );
        }
    }


    /**
     * A statistical rectangle.
     * 
     * @see IStatGeom
     */
    public static final class Rectangle extends AARectangle implements IStatGeom {
        static final long serialVersionUID = 1L;

        public Rectangle(AARectangle baseRect) {
            // Copies every defining field of the base rectangle, including its flipped flag, so
            // the statistics rectangle covers exactly the same face as the source.
            super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx, baseRect.d_miny, baseRect.d_maxx, baseRect.d_maxy, baseRect.flipped);
        }

        public IDOF getDOF() {
            return IDOF.ALIGNED;
        }

        @Override
        public boolean equals(Object obj) {
            // Requires the other object to be a statistics Rectangle too, so a plain AARectangle
            // with identical bounds compares unequal to this one.
            return obj instanceof Rectangle && super.equals(obj);
        }//======================================================= equals ==

        @Override
        public boolean surrogateEquals(IStatGeom geom) {
            return equals( geom );
        }//====================================================== surrogateEquals ==

        @Override
        public Stream<DependencyInfo<? extends IPyroObject>> streamDependencies() {
            // Rectangle doesn't belong to anything.
            return Stream.empty();
        }//======================================== streamDependencies ==

        @Override
        public int getNumPoints() {
            return 1;
        }//===================================================== getNumPoints ==

        @Override
        public ArrayProfile getArrayProfile() {
            return null;
        }//========================================= getArrayProfile ==

        @Override
        public Type getType() {
            return Type.RECTANGLE;
        }//========================================= getType ==


        public AARectangle modify(final AARectangle r) {
            // Wraps the given rectangle as a statistics Rectangle, so a rectangle produced through
            // this method keeps its IStatGeom type.
            return new Rectangle(r);
        }
        
        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps drawProps, Color color) {
            final IPrimProps.Face props = new IPrimProps.Face( color, null, 0 );
            return new DisplayGeom( GeomNodeUtil.newNode( this ), props );
        }
    }//======================================================== Rectangle ==

    /**
     * A statistical box.
     */
    public static final class Box extends BlockGeom implements IStatGeom {
        private static final long serialVersionUID = 1L;

        public Box(Point3d min, Point3d max) {
            super(min, max);
        }//==================================================== constructor ==

        public Box(Point3d min, Point3d max, short swizzle, boolean cw) {
            super(min, max, swizzle, cw);
        }//==================================================== constructor ==
        

        @Override
        public boolean equals( final Object obj ) {
            // As with Rectangle, a plain block with the same corners is not equal to a statistics
            // Box.
            return obj instanceof Box && super.equals( obj );
        }//============================================================= equals ==

        @Override
        public boolean surrogateEquals( final IStatGeom geom ) {
            return equals( geom );
        }//============================================================= surrogateEquals ==

        @Override
        public Stream<DependencyInfo<? extends IPyroObject>> streamDependencies() {
            // Box doesn't belong to anything.
            return Stream.empty();
        }//======================================== streamDependencies ==

        @Override
        public int getNumPoints() {
            return 1;
        }//===================================================== getNumPoints ==

        @Override
        public ArrayProfile getArrayProfile() {
            return null;
        }//========================================= getArrayProfile ==

        @Override
        public Type getType() {
            return Type.BOX;
        }//========================================= getType ==

        

        public AABoxGeom modify(Point3d min, Point3d max, int swizzle, boolean cw) {
            // The swizzle arrives as an int and is narrowed to short to match the Box constructor;
            // the result stays a statistics Box.
            return new Box(min, max, (short) swizzle, cw);
        }//=================================================== modify ==
        
        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps drawProps, Color color) {
            final IPrimProps.Face props = new IPrimProps.Face( color, null, 2 );
            return new DisplayGeom( GeomNodeUtil.newNode( this ), props );
        }
    }//============================================ Box ==

    /**
     * A grid statistics geometry
     */
    public static final class GridGeom implements IStatGeom {
        static final long serialVersionUID = 1L;

        /**
         * The grid used for this geometry.
         */
        public final Grid grid;

        /**
         * Constructor
         * 
         * @param grid the grid used for this grid geometry
         */
        public GridGeom(final Grid grid) {
            this.grid = grid;
        }//============================================ constructor ==

        @Override
        public int hashCode() {
            // Hash follows the grid, which keeps it consistent with equals: two geometries equal
            // by grid identity hold the same grid and so the same hash.
            return grid.hashCode();
        }

        @Override
        public boolean equals( final Object obj ) {
            if (obj == this) {
                return true;
            }
            // Exact class match rather than instanceof; as GridGeom is final this rejects only
            // other types.
            if (obj == null || !obj.getClass().equals(getClass())) {
                return false;
            }
            final GridGeom g = (GridGeom) obj;
            // Equality demands the very same Grid instance, while surrogateEquals below accepts
            // any grid that equals this one, so two geometries over distinct but equal grids are
            // surrogate-equal yet not equal.
            return g.grid == this.grid;
        }//============================================================= equals ==

        @Override
        public boolean surrogateEquals( final IStatGeom obj ) {
            if (obj == this) {
                return true;
            }
            if (obj == null || !obj.getClass().equals(getClass())) {
                return false;
            }
            final GridGeom g = (GridGeom) obj;
            return g.grid.equals(grid);
        }//============================================================= surrogateEquals ==

        @Override
        public Stream<DependencyInfo<? extends IPyroObject>> streamDependencies() {
            // The single dependency links this geometry weakly to its grid whenever a snapshot is
            // taken.
            final DependencyInfo<Grid> gridDep = new DependencyInfo<>(
                Grid.class, 
                (source, deps) -> deps.add( DLink.WEAK, grid ), 
                (source, old, objs) -> Util.keepIfNullOr(objs, Grid.class),
                (source, old, repl) -> {
                    // The identity check makes the callback ignore any grid other than this one,
                    // signalled by returning null.
                    if (old!=grid) return null;
                    
                    // A replacement grid keeps this as a grid geometry.
                    if (repl!=null) return new GridGeom(repl);

                    // Otherwise fall back to a box covering the old grid's extent.
                    return new Box(old.getMinPoint().getPoint3dValue( Geometry.LU ), old.getMaxPoint().getPoint3dValue( Geometry.LU ));
                });
            // Exactly one dependency is streamed, so a device sees this geometry as depending on
            // its grid alone.
            return Stream.of( gridDep );
        }

        @Override
        public int getNumPoints() {
            return 1;
        }

        @Override
        public ArrayProfile getArrayProfile() {
            return null;
        }//========================================= getArrayProfile ==

        @Override
        public Type getType() {
            return Type.GRID;
        }//========================================= getType ==

        protected AABoxGeom toBox() {
            // Builds a fresh box on each call from the grid's bounding box; without a grid it
            // falls back to a unit box from (0,0,0) to (1,1,1).
            if ( this.grid != null )
                return new AABoxGeom(  grid.getGeom().getBoundingBox( new AABox() ) );
            else
                return new AABoxGeom( new AABox( 0, 0, 0, 1, 1, 1 ) );
        }

        @Override
        public boolean canExplode() {
            return true;
        }

        @Override
        public Collection<IGeom> explode( final Collection<IGeom> prims ) {
            // Exploding yields one box standing in for the grid, appended to the caller's
            // collection, which is returned so the call can be chained.
            prims.add( toBox() );

            return prims;
        }

        @Override
        public AABox getBoundingBox(AABox aabb) {
            return grid.getGeom().getBoundingBox( aabb );
        }//=================================================== getBoundingBox ==

        @Override
        public int getNumPrims(int types) {

            // Six is reported only when bit 0 of types is set; any mask without that bit gives 0.
            if ((types & 1) != 0) {
                return 6;
            }
            return 0;
        }//==================================================== getNumPrims ==

        public Iterator<Byte> iteratePrimTypes(int offset) {
            return theUtil.iterate( (byte) 1, 6 - offset );
        }//=================================================== iteratePrimTypes ==

        @Override
        public boolean isShell() {
            return Boolean.FALSE;
        }//==================================================== isShell ==

        @Override
        public IGeom optimize(final IPointOptimizer pool) {
            return this;
        }//===================================================== optimize ==

        public IDOF getDOF() {
            // NONE for both DOF queries, in line with transform below, which leaves the geometry
            // unchanged.
            return IDOF.NONE;
        }

        public IDOF getRetainingDOF() {
            return IDOF.NONE;
        }//=================================================== getRetainingDOF ==

        @Override
        public boolean isAxisAlignedBlock(TransformInfo parentXform) {
            // Answers true for any parent transform, since the grid is represented by an
            // axis-aligned bounding box.
            return true;
        }//============================================= isAxisAlignedBlock ==

        @Override
        public IGeom transform(final TransformInfo ti, int options) {
            // because a grid geometry is immutable
            // transformations result in no change
            return this;
        }//==================================================== transform ==

        @Override
        public void pickPoints(final IIsectCollector isects,IIsectFilter filter, final Object source, final IElemSource<Boolean> creases, Point3d orig, Vector3d dir, double rayLen, final ITest<AABox> tester) {
            // Picking, find and getAll all delegate to a box built by toBox at call time, so they
            // treat the grid as its bounding box; each call allocates a new box.
            toBox().pickPoints( isects,filter, source, creases, orig, dir, rayLen, tester );
        }//==================================================== pickPoints ==

        @Override
        public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
            toBox().pickBox( source, visFaceEdges,filter, region, isects );
        }//==================================================== pickBox ==

        @Override
        public void find( final ITest<AABox> test, final IResult<? super FoundPrimitive> result) {
            toBox().find( test, result );
        }//==================================================== find ==

        @Override
        public void getAll( final IResult<? super IPrimitive> result ) {
            toBox().getAll( result );
        }

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps drawProps, Color color) {
            final IPrimProps.Face props = new IPrimProps.Face( color, null, 2 );
            return new DisplayGeom( GeomNodeUtil.newNode( this ), props );
        }


    }//=========================================================== GridGeom ==

    /**
     * Delta value that marks a LinearArray as a point array; it is the same origin tuple getType
     * compares against.
     */
    public static final Tuple3d POINT_ARRAY = GeomConstants.PNT3D_ORIGIN;


    /**
     * Time-varying arrays expose up to 100 enabled columns; steady-state arrays still declare 100
     * columns but enable none, so getNumEnabledDevcOutputs gives 0 for them.
     */
    public static enum ArrayProfile {
        TIME_VARYING(Intl.intl("Time-Varying"), Intl.intl("Creates an array of devices that can be used as input to other devices and controls."), NUM_ARRAY_OUTPUTS, NUM_ARRAY_OUTPUTS),
        STEADY_STATE(Intl.intl("Steady-State"), Intl.intl("Creates an array of devices whose steady-state values are written to '*_line.csv'.\nCannot be used as inputs to other devices/controls."), NUM_ARRAY_OUTPUTS, 0);

        public final String name;
        public final String description;
        /**
         * Declared column count, returned by getNumDevcOutputs for any array using this profile.
         */
        public final int numOutputs;
        /**
         * Cap applied by getNumEnabledDevcOutputs against the array's point count.
         */
        public final int maxEnabledOutputs;
        private ArrayProfile(final String name, final String description, final int numOutputs, final int maxEnabledOutputs) {
            this.name = name;
            this.description = description;
            this.numOutputs = numOutputs;
            this.maxEnabledOutputs = maxEnabledOutputs;
        }
    }

    /**
     * A statistical geometry made of evenly spaced points or boxes
     * along a line segment.
     */
    public static final class LinearArray extends LineSeg implements IStatGeom {
        static final long serialVersionUID = 1L;

        public final ArrayProfile profile;
        /**
         * Count of evenly spaced samples including both end points; calcPointArray splits the
         * segment into numPoints - 1 equal steps.
         */
        public final int numPoints;
        /**
         * Half-extent of the box around each array point; the origin for a point array.
         */
        public final Tuple3d delta;
        /**
         * delta is kept as given: the origin tuple gives a point array, any other value a box
         * array with that half-extent.
         */
        public LinearArray(final ArrayProfile profile, final Point3d p1, final Point3d p2, final Tuple3d delta, final int numPoints) {
            super( p1, p2 );
            this.profile = profile;
            this.numPoints = numPoints;
            this.delta = delta;
        }

        @Override
        public Stream<DependencyInfo<? extends IPyroObject>> streamDependencies() {
            // An array doesn't belong to anything.
            return Stream.empty();
        }

        @Override
        public int getNumPoints() {
            return numPoints;
        }

        @Override
        public ArrayProfile getArrayProfile() {
            return profile;
        }

        @Override
        public Type getType() {
            // Tuple equality compares component values, so any delta of (0,0,0) makes a point
            // array, not only the shared constant instance.
            return delta.equals( GeomConstants.PNT3D_ORIGIN ) ? Type.POINT_ARRAY : Type.BOX_ARRAY;
        }

        @Override
        public boolean equals(LineSeg seg, boolean onlyAheadBehind) {
            // The ternary binds looser than &&, so the segment comparison and the type test run
            // first; only when both pass are delta, point count and profile compared, with
            // profiles compared by identity as enum constants.
            return super.equals( seg, onlyAheadBehind ) && (seg instanceof LinearArray lag) ?
                    (lag.delta.equals( delta )  &&  lag.numPoints==numPoints  &&  lag.profile==profile  )  :
                    false;
        }

        @Override
        public boolean surrogateEquals( final IStatGeom geom ) {
            return equals( geom );
        }//============================================================= surrogateEquals ==

        @Override
        public DisplayGeom getDisplayGeom(IDisplayProps drawProps, Color color) {
            final LinearArray geom = this;
            // Spatial here means a box array: draw the line as a stippled edge plus one wireframe
            // box around each sample point.
            if (isSpatial()) {
                // return a Grouped wireframe DisplayGeom
                final IPrimProps.Face props = new IPrimProps.Face( color, null, 2 );
                final List<IGeom> geoms = new ArrayList<>();
                final PropsBuilder gprops = new PropsBuilder();

                // add wire
                geoms.add( geom );
                gprops.add(new IPrimProps.Edge(color, 3.0, IPrimProps.DEF_STIPPLE, 0));
                // add outlines
                for (final Point3d p : calcPointArray( geom.p1, geom.p2, geom.numPoints )) {
                    final Tuple3d delta = geom.delta;
                    geoms.add( new AABoxGeom( new AABox( p.x-delta.x, p.y-delta.y, p.z-delta.z,  p.x+delta.x, p.y+delta.y, p.z+delta.z ) ) );
                    // Props are added in the same order as geoms: one Edge entry for the wire,
                    // then the face props added with a count of 6 for each box.
                    gprops.add(props, 6);
                }
                // Grouping lets the line and all its boxes travel as a single node with one
                // finalized props list.
                final IGeom geometry = GeomUtil.group( geoms );

                final IGeomNode node = GeomNodeUtil.newNode( geometry );
                return new DisplayGeom ( node, gprops.finalizeProps() );

            } else {
                // return the line with its points
                final List<IGeom> geoms = new ArrayList<>();
                final PropsBuilder gprops = new PropsBuilder();

                // add wire
                geoms.add( this );
                gprops.add(new IPrimProps.Edge(color, 3.0, IPrimProps.DEF_STIPPLE, 0));
                // add points
                for (final Point3d p : calcPointArray( geom.p1, geom.p2, geom.numPoints )) {
                    geoms.add( new IStatGeom.Point( p ) );
                    final IPrimProps.Vertex props = new IPrimProps.Vertex( color, 10.0 );
                    gprops.add( props );
                }
                final IGeom geometry = GeomUtil.group( geoms );

                final IGeomNode node = GeomNodeUtil.newNode( geometry );
                return new DisplayGeom ( node, gprops.finalizeProps() );
            }
        }

        /*+++++++++++++++++++++++++++++++++++++
         * HELPER METHODS
         *+++++++++++++++++++++++++++++++++++*/

        private static Point3d[] calcPointArray(final Point3d p1, final Point3d p2, final int numPoints) {
            // Each axis step is the span over numPoints - 1 intervals, e.g. p1.x=0, p2.x=10,
            // numPoints=5 gives dx=2.5 and x values 0, 2.5, 5, 7.5, 10; for numPoints = 2 the loop
            // is skipped and the result is just {p1, p2}.
            final Point3d[] r = new Point3d[numPoints];
            final double dx = (p2.x-p1.x) / (numPoints-1);
            final double dy = (p2.y-p1.y) / (numPoints-1);
            final double dz = (p2.z-p1.z) / (numPoints-1);
            // End points are stored as the given objects rather than recomputed from the step, so
            // the last sample lands exactly on p2 with no rounding drift; only interior points are
            // new objects.
            r[0] = p1;
            r[numPoints-1] = p2;
            for (int i=1; i<numPoints-1; ++i) {
                r[i] = new Point3d(p1.x+dx*i, p1.y+dy*i, p1.z+dz*i);
            }
            return r;
        }

        @Override
        public LinearArray newCurve(final Point3d ... points) {
            // Keeps this array's profile, delta and point count and swaps only the end points, so
            // reshaping the line preserves its sampling; the length check runs only when
            // assertions are enabled.
            assert points.length==2;
            return new LinearArray( profile, points[0], points[1], delta, numPoints );
        }
    }
}//================================================================ IStatGeom ==
