package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Objects;
import java.util.function.Predicate;

import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A point measuring device at an attached location.
 */
public class SolidPointMeasurer extends AMeasuringDevc implements IAttachedPointDevice {
	
    static final long serialVersionUID = 1L;

    
    /** Constructor
     */
    public SolidPointMeasurer(String name, IQuantity measurement,
    		                    AttachedPointLoc loc) {
    		
			// The location is stored only after the super constructor returns.
			super(name, measurement);
        d_loc = loc;

    } //end of ctor

    
    @Override
    public boolean equals(Object obj)
    {
		// A subclass instance can equal a SolidPointMeasurer. The location is compared only after
		// the device-level fields match.
		return
			obj instanceof SolidPointMeasurer &&
			super.equals(obj) &&
			Objects.equals(d_loc, ((SolidPointMeasurer)obj).d_loc);
    }

    
    private AttachedPointLoc d_loc;
    
    /**
     * @return the location
     */
    @Override
    public FreePointLoc getLocation() {
        // Callers get the location converted to a free point, not the stored attached location.
        // Use getAttachedLocation for that.
        return d_loc.toFreePoint();
    }
    

    @Override
	public AttachedPointLoc getAttachedLocation() {
		return d_loc;
	}


	@Override
	public void setLocation(AttachedPointLoc loc) {
		// Every location change fires a change event, including the ones made by setGeom.
		d_loc = loc;
		changedEvt();
	}

	
	
    /////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// RECORD-CREATION METHODS ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return See {@link QuantityType#SOLID}
	 */
    public static QuantityType getQuantityType() { return QuantityType.SOLID; }
	/**
	 * @return the output type flag used by the quantity filter
	 */
    public static long getOutputType() { return 1L; }
	/**
	 * @return filter for quantities of this output and quantity type
	 */
    public static Predicate<Quantity> getQuantityFilter() { return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType()); }
    
    
	////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////// GEOMETRIC (DISPLAY) METHODS ///////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////

	private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0.7f, 0.7f, 0.f), 10);
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        // All instances share one static vertex style, size 10, in a yellow-olive colour.
        return new DisplayGeom(getGeom(), s_primProps);
    }


	//IGeomNode

	/** {@inheritDoc} */
    @Override
    public IGeomNode getGeom() {
        // A new point geometry is built from the current location on every call, so it never goes
        // stale after setLocation.
        return GeomNodeUtil.newNode(getPointGeom());
    }

    /** Returns as a point geom at location (untransformed) */
    public IGeom getPointGeom() { return new AttachedPointGeom(d_loc); }
    
    /** {@inheritDoc} */
    @Override
    public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
    
    /** Takes the location from an attached point or a plain point; other geometry is ignored */
    public void setGeom(IGeom geom) { 
    		// An attached point replaces the whole location.
    		if (geom instanceof AttachedPointGeom)  {
			AttachedPointGeom p = (AttachedPointGeom) geom;
			setLocation(p.loc);
    		}
    		else if (geom instanceof Point) {
    			// A plain point goes through d_loc.setLoc, and the result becomes the new
    			// location. Any other geometry type is ignored and fires no event.
    			setLocation(d_loc.setLoc(((Point)geom).loc));
    		}
    } 
    
} // end of class SolidPointMeasurer
