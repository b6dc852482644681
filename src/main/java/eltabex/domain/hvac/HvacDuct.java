/*
 * Models one duct in an HVAC network that joins two HvacNode objects. Its settings are named
 * properties (shape, diameter, losses, friction type, airflow object, node pair), and a time-based
 * volume flow is held outside the property map. Geometry comes from the "NODE_ID" property:
 * getDuctGeom builds a DuctGeom segment between the two node locations, and setGeom reads the
 * nodes back from such a segment, so dragging an end handle rebinds it to the nearest node.
 * Dependency hooks rebuild the geometry when a node, fan or aircoil changes, and swap the
 * reference when one is replaced. getDisplayGeom adds a flow-direction arrow when the duct carries
 * a fan or a fixed volume flow.
 */
package eltabex.domain.hvac;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * 
 * component of a HVAC network - represents an airflow duct between two nodes, 
 * with <i>Diameter</i> and  <i>Roughness</i>. 
 * The parameter <i>Loss</i>  
 * holds the loss values of the duct. 
 * A fixed <i>Length</i> can also be assigned to the duct. 
 * 
 */
public class HvacDuct extends AHvacGeomComponent implements ISignalSink, IImplicitGeomSrc {

	private static final long serialVersionUID = -4887397052092333390L;
	

	// constants
	
	private static final UnitDouble ZERO_VF	= SIUS.newud( 0.0, UnitSystem.VOLUME_FLUX );

	// property keys
	public static final String OPT_SHAPE = "opt_shape";
	/**
	 * Holds an AirflowObj value; setFan and setAircoil keep it in step with the FAN_ID and
	 * AIRCOIL_ID references.
	 */
	public static final String OPT_AIRFLOW = "opt_none_damper_fan";
	/**
	 * Holds a FrictionType; readObject derives it when a stream lacks it.
	 */
	public static final String OPT_FRICTION_TYPE = "opt_friction_type";
	
	//
	//	public fields
	//
	
	/**
	 * Name of pressure zone at Node 1.
	 */
	public transient String d_n1;
	
	/**
	 * Name of pressure zone at Node 2.
	 */
	public transient String d_n2;

	//
	//	private fields
	//

	private TimeBasedValue<UnitDouble> d_volflow;

	/**
	 * Created with this duct as owner; clone rebinds a copy to the new duct, and equals compares
	 * it.
	 */
	private IInPin d_inPin;
	
	//
	//	Public Interface
	//

	static {
		TVEntryPoint.registerReferencedUpdateTypes( HvacNode.class, HvacAircoil.class, HvacFan.class );
	}
	
	/**
	 * setDefaults fills every property before the pin and flow exist; the volume flow starts at
	 * zero with the default time function.
	 */
	public HvacDuct( final String id ) {
		super(id);
		setDefaults(this);
		d_inPin = new OneLogicInPin(this);

		d_volflow = new TimeBasedValue<UnitDouble>( SIUS.newud( 0.0, UnitSystem.VOLUME_FLUX ), TimeFunction.newDefault());
	}

	/**
	 * After default deserialization, properties that the stream lacks are filled in. The friction
	 * type is derived from ROUGHNESS: null gives NO_FRICTION, a zero value gives
	 * COMPUTED_FRICTION, and any other value gives EXPLICIT. For example, the default 0.001 m
	 * gives EXPLICIT, matching setDefaults.
	 */
	private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		if( !isPropDefined(OPT_FRICTION_TYPE) ) {
			final UnitDouble roughness	= (UnitDouble)getProp("ROUGHNESS");
			if( roughness == null ) setProp( OPT_FRICTION_TYPE, FrictionType.NO_FRICTION );
			else if( roughness.getValueNoUnit() == 0.0 ) setProp( OPT_FRICTION_TYPE, FrictionType.COMPUTED_FRICTION );
			else setProp( OPT_FRICTION_TYPE, FrictionType.EXPLICIT );
		}
		
		// Missing waypoints become an empty list and a missing network id is set to null, so both
		// keys are defined afterwards.
		if( !isPropDefined("WAYPOINTS") ) setProp( "WAYPOINTS", Collections.emptyList());
		if( !isPropDefined("NETWORK_ID") ) setProp( "NETWORK_ID", null );		
	}
		
	public TimeBasedValue<UnitDouble> getVolflow() {
		return d_volflow;
	}
	
	/**
	 * Fires no event when theUtil.equal finds the value unchanged; otherwise the given reference
	 * is stored as is and changedEvt fires.
	 */
	public void setVolflow( final TimeBasedValue<UnitDouble> func ) {
		if( theUtil.equal( d_volflow, func )) return;
		d_volflow = func;
		changedEvt();
	}

	public enum Shape {
		CIRCULAR, NON_CIRCULAR
	}
	public enum AirflowObj {
		NONE, DAMPER, FAN, AIRCOIL, VOLFLOW
	}
	/**
	 * Each constant carries a label localized through Intl.intl for display.
	 */
	public enum FrictionType {
		NO_FRICTION			( Intl.intl( "No Friction" ) ),
		COMPUTED_FRICTION	( Intl.intl( "Minimum Friction" ) ),
		EXPLICIT			( Intl.intl( "Explicit" ) );

		public final String displayName;
		private FrictionType( final String displayName ) {
			this.displayName = displayName;
		}
	}
	
	/**
	 * Diameter defaults to one foot while area and perimeter start at zero; LOSS holds two
	 * dimensionless values. NODE_ID starts as a fixed-size list of two nulls, so getDuctGeom
	 * returns empty geometry until both nodes are set.
	 */
	private static void setDefaults( final HvacDuct obj ) {
		obj.setProp( "TYPE_ID", "DUCT");
		obj.setProp( OPT_SHAPE, Shape.CIRCULAR );
		obj.setProp( "DIAMETER",  new UnitDouble( 1.0, NonSI.FOOT ));
		obj.setProp( "AREA", new UnitDouble( 0.0, SI.METER.pow( 2 )));
		obj.setProp( "PERIMETER", new UnitDouble( 0.0, SI.METER ));

		obj.setProp( HvacDuct.OPT_AIRFLOW, AirflowObj.NONE );
		obj.setProp( "FAN_ID", null );
		obj.setProp( "AIRCOIL_ID", null );
		obj.setProp( "LENGTH", null );
		obj.setProp( "LOSS", java.util.Arrays.asList( new UnitDouble[] {
						new UnitDouble( 0.0, Unit.ONE ),
						new UnitDouble( 0.0, Unit.ONE ) }));
		obj.setProp( "NODE_ID", Arrays.asList( new HvacNode[] { null, null }) );  // default node
		obj.setProp( "REVERSE", false );
		obj.setProp( "ROUGHNESS", new UnitDouble( 0.001, SI.METER ));
		obj.setProp( OPT_FRICTION_TYPE, FrictionType.EXPLICIT );
		obj.setProp( "WAYPOINTS", Collections.emptyList());
		obj.setProp( "NETWORK_ID", null );
	}



	/**
	 * A null LENGTH, the default, means the length is not fixed.
	 */
	public boolean isFixedLength() {
		return getProp("LENGTH") != null;
	}
	
	/**
	 * Get the distance between two nodes.
	 */
	public static UnitDouble getDistance( final HvacNode node1, final HvacNode node2 ) {
		// Straight-line distance between the node locations, in Geometry.LU units; waypoints play
		// no part.
		final double dist = node1.getLocation().distance( node2.getLocation());
		return new UnitDouble( dist, Geometry.LU );
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void takeDepSnapshot( final DepList deps ) {
		// Adds the three reference-holding properties to the dependencies recorded by the
		// superclass.
		super.takeDepSnapshot( deps );
		addDep( deps, "AIRCOIL_ID");
		addDep( deps, "FAN_ID" );
		addDep( deps, "NODE_ID" );
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements( final T old, final Set<T> objs ) {
		super.removeInvalidReplacements( old, objs );
		// For a node replacement, candidates are narrowed with Util.keepIfNullOr to the node type,
		// and then the duct's other node is removed. For example, with nodes [A, B] and A being
		// replaced, B is dropped, so both ends cannot become B.
		if( old instanceof HvacNode ) {
			Util.keepIfNullOr( objs, HvacNode.class );

			final List<HvacNode> nodeIds = (List<HvacNode>)getProp("NODE_ID");
			for( final HvacNode n : nodeIds ) {
				if( n == null || n == old ) continue;
				objs.remove( n );
			}
		} else if( old instanceof HvacAircoil ) {
			Util.keepIfNullOr( objs, HvacAircoil.class );
		} else if( old instanceof HvacFan ) {
			Util.keepIfNullOr( objs, HvacFan.class );
		}  
	}

	@Override
	public Task taskUpdateDep( final IPyroObject dep, final Collection<Object> changes ) {
		// Geometry and the flow arrow both depend on these objects, so any change to them returns
		// a geometry-changed task for this duct.
		if((dep instanceof HvacNode) || (dep instanceof HvacAircoil) || (dep instanceof HvacFan)) {
			return GeomUtil.taskChanged( this );
		}
		return super.taskUpdateDep( dep, changes );
	}
	
	@Override
	public Task taskReplaceDep( final IPyroObject old, final IPyroObject replacement ) {
		// Every slot holding the old node is recorded now, so the task writes the replacement into
		// each of them, including both slots if the duct joins a node to itself.
		if( old instanceof HvacNode ) {
			final List<HvacNode> nodes = getNodes();
			final List<Integer> ixList = new ArrayList<Integer>();
			for( int m = 0; m < nodes.size(); ++m ) {
				if( nodes.get( m ) == old ) ixList.add( Integer.valueOf( m ));
			}

			final int[] ixes = theUtil.toIntArray( ixList );
			return new AReplaceRefTask<HvacNode>( old, replacement ) {
				@Override protected void set( final HvacNode obj ) {
					// Works on a copy rather than mutating the stored list, so setNodes stores a
					// new list object.
					final List<HvacNode> nodes = new ArrayList<HvacNode>( getNodes());
					for( final int ix : ixes ) nodes.set( ix, obj );
					setNodes( nodes.get( 0 ), nodes.get( 1 ));
				}
			};
		} else if( old instanceof HvacAircoil ) {
			// Goes through setAircoil so the airflow option follows the new reference.
			return new AReplaceRefTask<HvacAircoil>( old, replacement ) {
				@Override protected void set( final HvacAircoil obj ) {
					setAircoil( obj );
				}
			};
		} else if( old instanceof HvacFan ) {
			// Goes through setFan so the airflow option follows the new reference.
			return new AReplaceRefTask<HvacFan>( old, replacement ) {
				@Override protected void set( final HvacFan obj ) {
					setFan( obj );
				}
			};
		}
		return super.taskReplaceDep( old, replacement );
	}
	
	/**
	 * Updates are paused so the reference and OPT_AIRFLOW change as one step; a null aircoil
	 * resets the option to NONE.
	 */
	private void setAircoil( final HvacAircoil obj ) {
		pauseUpdates();
		setProp( "AIRCOIL_ID", obj );
		final AirflowObj airflowOpt	= (obj == null)? AirflowObj.NONE : AirflowObj.AIRCOIL;
		setProp( OPT_AIRFLOW, airflowOpt );
		resumeUpdates();
	}
	
	/**
	 * Same pattern as setAircoil: a null fan sets the option to NONE, and any other fan sets it to
	 * FAN.
	 */
	private void setFan( final HvacFan obj ) {
		pauseUpdates();
		setProp( "FAN_ID", obj );
		final AirflowObj airflowOpt	= (obj == null)? AirflowObj.NONE : AirflowObj.FAN;
		setProp( OPT_AIRFLOW, airflowOpt );
		resumeUpdates();
	}

	@Override
	public Collection<IPyroGeomSrc> getDefiningObjs(final Collection<IPyroGeomSrc> objs) {
		// Adds both NODE_ID entries, including any null entry while a node is unset.
		objs.addAll(getNodes());
		return objs;
	}

	public List<HvacNode> getNodes() {
		return (List<HvacNode>)getProp("NODE_ID");
	}
	
	public void setNodes( final HvacNode node1, final HvacNode node2 ) {
		setNodes( Arrays.asList( new HvacNode[] { node1, node2 }));
	}

	/**
	 * Requires exactly two entries, checked only when assertions are enabled; the list is stored
	 * as given.
	 */
	public void setNodes( final List<HvacNode> nodes ) {
		assert( nodes.size() == 2 );
		setProp( "NODE_ID", nodes );
	}

	@Override
	public void setProp(String key, Object value) {
		// VOLUME_FLOW is refused as a key under assertions because the duct keeps its flow in
		// d_volflow.
		assert( ! key.equals( "VOLUME_FLOW" )) : "Use HvacDuct.setVolflow() instead.";
		super.setProp(key, value);
	}
	
	public OneLogicInPin getInputPin() {
		return (OneLogicInPin)d_inPin;
	}	
	
	@Override
	public Object clone() {
		// The pin is cloned against the new owner and the flow is cloned, so the copy shares
		// neither with this duct.
		HvacDuct clone = (HvacDuct)super.clone();
		clone.d_inPin = (IInPin)d_inPin.clone(clone);
		clone.d_volflow = d_volflow.clone();
		
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
        return  (obj instanceof HvacDuct) &&
                super.equals(obj) &&
                d_inPin.equals(((HvacDuct)obj).d_inPin);
	}

	/**
	 * Compares with equals against both slots; an empty node list gives false.
	 */
	public boolean isNodeAttached(final HvacNode node) {
		final List<HvacNode> nodes = (List<HvacNode>)getProp("NODE_ID");
		if (!nodes.isEmpty()) {
			return node.equals(nodes.get( 0 )) || node.equals(nodes.get( 1 ));
		} else {
			return false;
		}
	}
	
	
	/* IImprintable methods */
	public IModelObj getRestoreObject() {
		return (HvacDuct)clone();
	}

	/**
	 * Copies the properties, the volume flow and the input pin state in one paused-update block.
	 * Anything other than an HvacDuct fails the assertion and is otherwise ignored.
	 */
	public void imprint( final IModelObj obj ) {
		if( obj instanceof HvacDuct ) {
			final HvacDuct duct = (HvacDuct)obj;

			pauseUpdates();

			super.imprint( duct );
			setVolflow( duct.getVolflow());
			eltabex.domain.signals.Util.restoreInPin( this, getInputPin(), duct.getInputPin() );

			resumeUpdates();
		} else {
			assert( false );
		}
	}
	
	
	/* IDisplayableGeomSrc methods */
	
	private static final Color 		DUCT_COLOR	= new Color( 0xFFA500 );  // orange
	/**
	 * Two edge layers: a wide orange line with a thin darker line.
	 */
	private static final IPropsSrc	DISPLAY_GEOM_STYLE	= new FlattenedProps(
			new IPrimProps.Edge( DUCT_COLOR, 3.0, IPrimProps.DEF_STIPPLE, 0 ),
			new IPrimProps.Edge( DUCT_COLOR.darker(), 1.0, IPrimProps.DEF_STIPPLE, 0 ));

	@Override
	public DisplayGeom getDisplayGeom( final IDisplayProps props ) {
		IGeomNode geom	= getGeom();
		if( geom == GeomNodeUtil.EMPTY_NODE ) return DisplayGeom.EMPTY;

		final Object airflow	= getProp( HvacDuct.OPT_AIRFLOW );
		final boolean isFan	= AirflowObj.FAN.equals( airflow ) || AirflowObj.VOLFLOW.equals( airflow );
		// The arrow is drawn only when the airflow option is FAN or VOLFLOW, a flow value exists,
		// and both nodes are set, so the geometry is a DuctGeom.
		if( isFan && (getVolflow() != null) && (getVolflow().val != null) &&
				(getDuctGeom() instanceof DuctGeom) ) {
			final DuctGeom ductGeom	= (DuctGeom)getDuctGeom();
			Point3d a	= ductGeom.p1;
			Point3d b	= ductGeom.p2;

			// negative flow points the arrow the other way
			if( getVolflow().val.lt( ZERO_VF, 0.0 )) {
				a	= ductGeom.p2;
				b	= ductGeom.p1;
			}

			// arrow length is at most 0.3 units and at most 30% of the duct length
			final double ductLen	= a.distance( b );
			// szt is a fraction of the segment. For a 10-unit duct, szt is 0.03: the tip sits at
			// 0.515 (5.15 units) and the base at 0.485 (4.85 units), giving an arrow 0.3 units
			// long centred on the midpoint. For a 0.5-unit duct, szt is 0.3, which is 0.15 units.
			final double szt		= Math.min( 0.300, 0.300 / ductLen );

			// tip of the arrow
			final Point3d headPt	=
				Util3D.linesegPoint( a, b, 0.5 + 0.5 * szt  );

			// now get ear points
			final Point3d baseOnDuct	=
				Util3D.linesegPoint( a, b, 0.5 - 0.5 * szt );
			// The ears come from rotating the tip-to-base vector by plus and minus 15 degrees
			// about +Z, giving a triangle with a 30-degree apex.
			final Point3d b1			= Util3D.add( headPt,
				Util3D.rotate( Util3D.vector( headPt, baseOnDuct ),
						Util3D.VEC3D_ZPOS, Math.toRadians( 15.0 )));
			final Point3d b2			= Util3D.add( headPt,
					Util3D.rotate( Util3D.vector( headPt, baseOnDuct ),
							Util3D.VEC3D_ZPOS, Math.toRadians( -15.0 )));

			// The arrow triangle is grouped with the duct line, so both are drawn with the same
			// style.
			final IGeomNode extra	= GeomNodeUtil.newNode( new Triangle( b1, b2, headPt ));
			geom	=
				GeomNodeUtil.newNode( java.util.Arrays.asList( geom, extra ));
		}

		return new DisplayGeom( geom, DISPLAY_GEOM_STYLE );
	}

	
	/* IGeomSrc methods */
	
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode( getDuctGeom());
	}

	public IGeom getDuctGeom() {
		final List<HvacNode> nodes	= getNodes();
		// Empty when the list has fewer than two entries or either node is unset.
		if(( nodes.size() < 2 ) || (nodes.get( 0 ) == null) || (nodes.get( 1 ) == null) ) {
			return EmptyGeom.INSTANCE;
		}
		return new DuctGeom( nodes.get( 0 ), nodes.get( 1 ));
	}
	
	/**
	 * Takes the two HvacNode references from the geometry if it is a
	 * DuctGeom.
	 */
	@Override
	public void setGeom(final IGeomNode gn) {
		// Only a DuctGeom, after flattening, changes the nodes; any other geometry leaves NODE_ID
		// untouched.
		setGeom( gn.flatten().getLocalGeom());
	}

	public void setGeom(final IGeom g) {
		if (g instanceof DuctGeom) {
			final DuctGeom dg	= (DuctGeom)g;
			final List<HvacNode> nodes	= new ArrayList<HvacNode>( 2 );
			nodes.add( dg.node1 );
			nodes.add( dg.node2 );
			setProp("NODE_ID", nodes);
		}
	}

	/* DuctGeom inner class */
	
	public static class DuctGeom extends LineSeg {
		private static final long serialVersionUID = -6451536396755602607L;

		//
		// Public Interface
		//
		
		public final HvacNode node1;
		/**
		 * The ends are node references; the segment coordinates are the node locations read once
		 * in the constructor.
		 */
		public final HvacNode node2;

		public DuctGeom( final HvacNode node1, final HvacNode node2 ) {
			super( node1.getLocation(), node2.getLocation());
			
			this.node1 = node1;
			this.node2 = node2;
		}
		
		/**
		 * newCurve, optimize and transform ignore their arguments and return this segment, so its
		 * ends stay tied to the nodes rather than to free points.
		 */
		public DuctGeom newCurve( final Point3d... pts ) {
			return this;
		}
		
		@Override public LineSeg optimize( final IPointOptimizer pool ) {
			return this;
		}
		
		@Override public LineSeg transform( final TransformInfo ti, final int options ) {
			return this;
		}
		
		@Override
		public boolean equals( final Object obj ) {
			// Equality is by node identity and order, not by coordinates.
			return (obj == this) ||
			  (obj instanceof DuctGeom) && 
			  ((DuctGeom)obj).node1 == node1 && 
			  ((DuctGeom)obj).node2 == node2;
		}
		
	    /**
	     * Reversing swaps the nodes, so the reversed segment stays bound to the same two nodes.
	     */
	    public LineSeg negate() {
	       return new DuctGeom( node2, node1 );
	     }
		
		/* IManipHandleGen methods */
		
		public void generateManipHandles( final Consumer<? super IHandle> handles ) {
			// One handle per end, with index 0 for node1 and index 1 for node2.
			handles.accept( new Handle( this, 0 ));
			handles.accept( new Handle( this, 1 ));
		}

		/* Handle inner class */
		
		protected static class Handle extends ILinearCurve.Handle {
			//
			// Public Interface
			//
			
			public Handle( final DuctGeom geom, final int ix ) {
				super( geom, ix );
			}
			
			@Override public boolean equals( final Object obj ) {
				return (obj == this) || (obj instanceof DuctGeom.Handle) && super.equals( obj );
			}
			
			/**
			 * Picking accepts only HvacNode objects that pass getNodeFilter.
			 */
			public Pair<SnapMode,IIsectFilter> getPickFilter() {
				return new Pair<SnapMode,IIsectFilter>(
					SnapMode.FILTERED_ONE_PASS,
					new DefaultFilter( HvacNode.class ) {
						@Override public boolean acceptPickObject( final Object obj ) {
							return (obj instanceof HvacNode) && getNodeFilter().test(( HvacNode )obj );
						}
					});
			}
			
			//
			// Overrides
			//
			
			@Override protected LineSeg newGeom( final LineSeg g, final int ix, final Point3d p1, final Point3d p2 ) 
					throws Exception {
				// The dragged end (ix) selects p1 or p2 as the search point. Nodes whose bounds
				// meet a sphere of radius 1e-6 there are collected, and the nearest node location
				// wins. When none is found, an exception rejects the move. The other end keeps its
				// node.
				final DuctGeom dgeom	= (DuctGeom)g;
				final HvacNode[] nodes	= { dgeom.node1, dgeom.node2 };
				
				final Point3d searchPoint	= (ix == 0)? p1: p2;
				final ITest<AABox> tester	= new BoundingSphere( searchPoint, 1.0E-6 );
				final CollResult<IDisplayableGeomSrc,HvacNode> result =
					new CollResult<IDisplayableGeomSrc,HvacNode>( HvacNode.class );
				EltaBex.getApp().getMediator().getGeomLocator().find( tester, result, false, true );

				HvacNode closest		= null;
				double closestDist		= Double.POSITIVE_INFINITY;
				for( final HvacNode node : result.coll ) {
					final Point3d loc	= node.getLocation();
					double dist			= searchPoint.distance( loc );
					if( dist < closestDist ) {
						closestDist	= dist;
						closest		= node;
					}
				}
				
				if( closest == null ) throw new Exception();
				nodes[ix]	= closest;
				return new DuctGeom( nodes[0], nodes[1] );
			}
		}
	}

	/**
	 * A node without a PyroMod domain is rejected. Otherwise its connected ducts are counted among
	 * the domain's obstructions, and the node is accepted only when getOpenDuctCount gives a
	 * positive count.
	 */
	private static final Predicate<HvacNode> s_nodeFilter = new Predicate<HvacNode>() {
		@Override public boolean test( final HvacNode o ) {
			final PyroMod domain	= (PyroMod)o.getDomain();
			if( domain == null ) return false;
			
			int numDucts	= HvacUtil.getConnectedDucts( domain.getObstructions(), o ).size();
			int remaining	= o.getOpenDuctCount( numDucts );
			return 0 < remaining;
		}
	};
	
	public static Predicate<HvacNode> getNodeFilter() { return s_nodeFilter; }
}
