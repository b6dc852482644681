package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.devices.IAARectDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.Predicates;

/**
 * Measures flow through a rectangle.
 */
public class FlowMeasurer extends AMeasuringDevc
	implements IAARectDevice
{
	static final long serialVersionUID=1L;

	/**
	 * Direction codes stored in d_flowDir. FLOWDIR_BOTH has no single axis vector, so toFlowVec
	 * returns null for it.
	 */
	public static final int FLOWDIR_POS=0, FLOWDIR_NEG=1, FLOWDIR_BOTH=2;
	
	private AARectangle d_rect;

	/**
	 * Flow direction.<br>
	 * Either FLOWDIR_POS, FLOWDIR_NEG or FLOWDIR_BOTH
	 */
	private int d_flowDir; 
	
	public FlowMeasurer(String name, IQuantity measurment, AARectangle rect, int flowDir) {
		super(name,measurment);
		d_rect=rect;
		d_flowDir=flowDir;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FlowMeasurer flow)) return false; //includes check for null
		return super.equals(obj)
			&& d_flowDir==flow.d_flowDir
			&& d_rect.equals(flow.d_rect); 
	}
	
	/**
	 * Maps a transformed axis vector back to a direction code. Only vectors within 1e-9 of a
	 * negative axis give FLOWDIR_NEG; anything else, including an off-axis vector, gives
	 * FLOWDIR_POS.
	 */
	private static int toFlowDir(Vector3d vec) {
		if (vec.epsilonEquals(GeomConstants.VEC3D_XNEG,1e-9)
				|| vec.epsilonEquals(GeomConstants.VEC3D_YNEG,1e-9)
				|| vec.epsilonEquals(GeomConstants.VEC3D_ZNEG,1e-9))
			return FLOWDIR_NEG;
		return FLOWDIR_POS;
	}
	
	/**
	 * d_plane 0, 1 and 2 select the x, y and z normals. Returns null for FLOWDIR_BOTH or for any
	 * other plane or direction value.
	 */
	private static Vector3d toFlowVec(AARectangle rect, int dir) {
		switch(rect.d_plane) {
			case 0:
				switch(dir) {
					case FLOWDIR_POS: return GeomConstants.VEC3D_XPOS;
					case FLOWDIR_NEG: return GeomConstants.VEC3D_XNEG;
					default: return null;
				}

			case 1:
				switch(dir) {
					case FLOWDIR_POS: return GeomConstants.VEC3D_YPOS;
					case FLOWDIR_NEG: return GeomConstants.VEC3D_YNEG;
					default: return null;
				}
				
			case 2:
				switch(dir) {
					case FLOWDIR_POS: return GeomConstants.VEC3D_ZPOS;
					case FLOWDIR_NEG: return GeomConstants.VEC3D_ZNEG;
					default: return null;
				}
		}
		return null;
	}

	/**
	 * Volume/mass flow geom;<br>
	 * an <code>AARectangle</code> carrying a flow direction
	 * with a better <code>transform</code> method.
	 */
	private static class FlowMsrGeom
		extends AARectangle
	{
		private static final long serialVersionUID=2650183771693314825L;
	
		public final int flowDir;
		
		/**
		 * Construct from given parts.
		 */
		public FlowMsrGeom(AARectangle baseRect, int flowDir) {
			// The flipped flag is carried over unchanged so that setGeom can rebuild the same
			// rectangle from this geom.
			super(	baseRect.d_plane,
					baseRect.d_planeVal,
					baseRect.d_minx,
					baseRect.d_miny,
					baseRect.d_maxx,
					baseRect.d_maxy,
					baseRect.flipped );
			this.flowDir=flowDir;
		}

		public FlowMsrGeom optimize(HashPool<Point3d> pool) {
			return this; //no points in optimizing to maintain flip
		}

		public IDOF getDOF() { return IDOF.ALIGNED; } //must stay parallel to plane/normal
		
		@Override
		public IPolygon transform(TransformInfo ti, int options) {
			if (ti.isIdentity())
				return this;
			else {
				Matrix4d xform=ti.getMatrix();
			
				// Only the two bounding-box corners are transformed, and construct rebuilds an
				// axis-aligned rectangle from them. This fits the ALIGNED degree of freedom. For
				// example, a 90 degree turn about z makes an x-normal rectangle y-normal and turns
				// +x flow into +y (still FLOWDIR_POS), while a mirror in x turns +x into -x
				// (FLOWDIR_NEG).
				AABox bb=new AABox();
				getBoundingBox(bb);

				Point3d p1=Util3D.xform(xform,bb.getMin());
				Point3d p2=Util3D.xform(xform,bb.getMax());
				AARectangle newRect=AARectangle.construct(p1, p2, 1e-9,false);

				//update flow direction as necessary
				//assumes flipped flag isn't flipping anything
				int newFlowDir=flowDir;
				if (flowDir!=FLOWDIR_BOTH) { //not isotropic...

					Vector3d flowVec=toFlowVec(this,flowDir);
					
					flowVec.normalize();
					flowVec=Util3D.xform(xform,flowVec);
					newFlowDir=toFlowDir(flowVec);
				}
				
				return new FlowMsrGeom(newRect,newFlowDir);
			}
		}
		
	} //end class FlowMsrGeom

	/**
	 * Retrieves <code>AARectangle</code>
	 * defining region over which to measure flow.
	 */
	@Override public AARectangle getRect() { return d_rect; }
	
	/**
	 * The quantity is updated before changedEvt so that listeners see a flow quantity matching the
	 * new plane.
	 */
	public void setRect(AARectangle rect) {
		d_rect=rect; 
		updateQuantity(); //essential since may need to relect different quantity if change from x normal to y normal or such
		changedEvt();
	}

	/**
	 * Returns direction of flow through rectangle.<br>
	 * <br>
	 * Can be <code>FLOWDIR_POS</code> for positive direction,<br>
	 * <code>FLOWDIR_NEG</code> for negative direction,
	 * or <code>FLOWDIR_BOTH</code> to measure in both directions.
	 */
	public int getFlowDir() { return d_flowDir; }
	
	/**
	 * Sets direction of flow through rectangle.<br>
	 * <br>
	 * Can be <code>FLOWDIR_POS</code> for positive direction,<br>
	 * <code>FLOWDIR_NEG</code> for negative direction, or<br>
	 * <code>FLOWDIR_BOTH</code> to measure in both directions.
	 */
	public void setFlowDir(int dir) {
		d_flowDir=dir;
		changedEvt();
	}
	
	/**
	 * Retrieves possible types of quantities this device device can measure.
	 */
	public static QuantityType[] getQuantityTypes() {
		return new QuantityType[] { QuantityType.GAS, QuantityType.SOLID }; //	MIXTURE - don't count mixture...covers both types of flow...pain
	}
	
	/**
	 * Returns whether this device outputs a continuous value or logic output.
	 */
	public static long getOutputType() { return 2L; }
	
	/**
	 * Accepts only quantities with a blank fdsName that also pass the type and output-type filter.
	 */
	public static Predicate<Quantity> getQuantityFilter() {
		return Predicates.and(
			q -> q.fdsName.isBlank(),
			new QuantityUtil.TypeFilter(getOutputType(),getQuantityTypes())
		);
	}

	/**
	 * Translucent yellow face with alpha 0.5.
	 */
	private static final IPrimProps s_primProps=new IPrimProps.Face(new Color(1.0f,1.0f,0.0f,0.5f),null,0);

	/**
	 * Retrieves geometry for drawing.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		return new DisplayGeom(getGeom(),s_primProps);
	}

	/**
	 * Retrieves geometry as simple tree of <code>IGeomNode</code>s.
	 */
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getFlowGeom());
	}
	
	/**
	 * Retrieves underlying <code>IGeom</code>
	 * for <code>FlowMeasurer</code>'s rectangle and flow direction.
	 */
	public IGeom getFlowGeom() {
		// Builds a new geom on each call, carrying the current flow direction.
		return new FlowMsrGeom(d_rect,d_flowDir);
	}
	
	/**
	 * Changes geometry of <code>FlowMeasurer</code>
	 * to eponomous flattened <code>IGeomNode</code>.
	 */
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	
	/**
	 * Changes geometry for FlowMeasurer to eponomous <code>IGeom</code>.
	 * @param geom either a <code>AARectangle</code> or <code>FlowMsrGeom</code>.
	 */
	public void setGeom(IGeom geom) {
		// Updates are paused so the rectangle and direction changes are grouped into one update.
		// The rectangle is copied as a plain AARectangle, so d_rect never holds a FlowMsrGeom. A
		// plain AARectangle keeps the current direction, and other geometry is ignored.
		if (geom instanceof FlowMsrGeom f) {
			pauseUpdates();
			setRect(new AARectangle(f.d_plane,f.d_planeVal,f.d_minx,f.d_miny,f.d_maxx,f.d_maxy,f.flipped));
			setFlowDir(f.flowDir);
			resumeUpdates();
		} else if (geom instanceof AARectangle)
			setRect((AARectangle)geom);
	}

	/**
	 * Updates device's <code>IQuantity</code> 
	 * to match current <code>AARectangle</code>'s plane.
	 */
	public void updateQuantity() {
		// Only an axis-specific mass or volume flow quantity is remapped; any other quantity is
		// left as is. For example, VOLUME_FLOW_X with the rectangle moved to plane 1 becomes
		// VOLUME_FLOW_Y, in the unit the application's unit system gives for that unit type.
		byte plane=getRect().d_plane;
		Quantity quant=null;
		Set<Quantity> massFlowQuants=Set.of(Quantity.NOSPEC_MASS_FLOW_X,Quantity.NOSPEC_MASS_FLOW_Y,Quantity.NOSPEC_MASS_FLOW_Z);
		Set<Quantity> volumeFlowQuants=Set.of(Quantity.VOLUME_FLOW_X,Quantity.VOLUME_FLOW_Y,Quantity.VOLUME_FLOW_Z);
		if (massFlowQuants.contains(getQuantity().get()))
			switch (plane) {
				case 0: quant=Quantity.NOSPEC_MASS_FLOW_X; break;
				case 1: quant=Quantity.NOSPEC_MASS_FLOW_Y; break;
				case 2: quant=Quantity.NOSPEC_MASS_FLOW_Z; break;
			}
		else if (volumeFlowQuants.contains(getQuantity().get()))
			switch (plane) {
				case 0: quant=Quantity.VOLUME_FLOW_X; break;
				case 1: quant=Quantity.VOLUME_FLOW_Y; break;
				case 2: quant=Quantity.VOLUME_FLOW_Z; break;
			}
		// Skips setQuantity when the quantity already matches the plane.
		if (quant!=null && !quant.equals(getQuantity().get())) {
			IQuantity msr=quant.create();
			Unit unit=EltaBex.getApp().getUnitSystem().getUnit(msr.get().unitType);
			setQuantity(msr,unit);
		} //end if
	}
	
} //end class FlowMeasurer
