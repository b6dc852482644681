/*
 * Gas measuring device placed at one free point. The location is held as a FreePointLoc and handed
 * out wrapped in a FreePointGeom inside a geometry node for drawing and editing. Edited geometry
 * is read back through setGeom, which updates the location and fires a change event. Static
 * helpers tell which quantities the device accepts and which FDS record types a chosen quantity
 * needs.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Collection;
import java.util.function.Predicate;

import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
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

public class GasPointMeasurer extends AMeasuringDevc
	implements IFreePointDevice
{
	static final long serialVersionUID=1L;

	private FreePointLoc d_location;

	public GasPointMeasurer(String name, IQuantity measurement, FreePointLoc loc) {
		super(name,measurement);
		d_location=loc;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only to another GasPointMeasurer whose inherited state and location both match;
		// instanceof also rejects null.
		return (obj instanceof GasPointMeasurer)
			&& super.equals(obj)
			&& d_location.equals(((GasPointMeasurer)obj).d_location); 
	}
	
	@Override
	public FreePointLoc getLocation() { return d_location; }

	@Override
	public void setLocation(FreePointLoc loc) {
		d_location=loc;
		changedEvt();
	}

	public static QuantityType getQuantityType() {
		return QuantityType.GAS;
	}
	
	/**
	 * Output type passed together with the GAS type into the quantity filter below.
	 */
	public static long getOutputType() { return 1L; }
	
	public static Predicate<Quantity> getQuantityFilter() {
		return new QuantityUtil.TypeFilter(getOutputType(),getQuantityType());
	}

	/**
	 * Always adds DEVC, even for a null quantity. Thermocouple, adiabatic surface temperature, FED
	 * and gauge heat flux quantities also add PROP, so for example THERMOCOUPLE yields DEVC and
	 * PROP.
	 */
	public static void getCustomFDSTypes(IQuantity quantity, Collection<String> recTypes) {
		recTypes.add("DEVC");
		if (quantity==null) return;
		switch(quantity.get()) {
			case THERMOCOUPLE:
			case ADIABATIC_SURFACE_TEMPERATURE_GAS:			
			case FED:
			case GAUGE_HEAT_FLUX_GAS:
				recTypes.add("PROP"); break;
		}
	}
	
	private static final IPrimProps s_primProps=new IPrimProps.Vertex(new Color(0.7f,0.7f,0.0f),10.0);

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
		return GeomNodeUtil.newNode(getPointGeom());
	}
	
	/**
	 * Retrieves underlying <code>IGeom</code>
	 * for <code>GasPointMeasurer</code>'s <code>FreePointLoc</code>.
	 */
	public IGeom getPointGeom() { return new FreePointGeom(d_location); }
	
	/**
	 * Changes geometry of <code>GasPointMeasurer</code>
	 * to eponomous flattened <code>IGeomNode</code>.
	 */
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	
	/**
	 * Changes geometry for GasPointMeasurer to eponomous <code>IGeom</code>.
	 * @param geom either a <code>FreePointGeom</code> or <code>Point</code>.
	 */
	public void setGeom(IGeom geom) {
		// A FreePointGeom replaces the location outright, while a bare Point is applied through
		// the current location's setGeom so the result is built from it; any other geometry is
		// ignored.
		if (geom instanceof FreePointGeom p)
			setLocation(p.loc);
		else if (geom instanceof Point)
			setLocation(d_location.setGeom(geom));
	}
	
} //end class GasPointMeasurer
