/*
 * Beam device that measures layer height and lower and upper layer temperatures along a line
 * segment. Each of the three measurements is a MeasureOutInfo owning a LayerPin for the value and
 * an alarm. Switching one on or off decides whether its pins appear among the device's output
 * pins. Indexes 0, 1 and 2 map to height, lower and upper temperature in both getQuantity and
 * getMsrInfo. A logic freeze pin is kept alongside, and the beam is exchanged with the geometry
 * system as a LineSeg.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;

/**
 * Measures layer height and upper and lower layer temperatures
 * along a beam.
 */
public class LayerMeasurer
	extends ASourceDevice
	implements IBeamDevice, IMeasurer
{
	static final long serialVersionUID=1L;

	public static final String HEIGHT_ID=Intl.intl("HEIGHT");
	public static final String LOWERTEMP_ID=Intl.intl("LTEMP");
	public static final String UPPERTEMP_ID=Intl.intl("UTEMP");
	
	private UnitLineSeg3D d_beam;
	private MeasureOutInfo d_height, d_upperTemp, d_lowerTemp;
	private OneLogicInPin d_freezePin;
	
	/**
	 * Default device measures only layer height, along a beam from (0,0,0) to (0,0,3) in metres.
	 */
	public LayerMeasurer(String name) {
		this(
			name,
			true, false, false,
			new UnitLineSeg3D(0,0,0,0,0,3.0,SI.METER)
		);
	}

	public LayerMeasurer(String name, boolean measureHeight, boolean measureUpperTemp, boolean measureLowerTemp, UnitLineSeg3D beam) {
		super(name);
		d_beam=beam;
		// Each info gets this device as source, its enabled flag, a LayerPin named by the matching
		// ID, and a translated alarm name.
		d_height=new MeasureOutInfo(this,measureHeight,new LayerPin(this,HEIGHT_ID,Quantity.LAYER_HEIGHT.create()),Intl.intl("HT_ALARM"));
		d_upperTemp=new MeasureOutInfo(this,measureUpperTemp,new LayerPin(this,UPPERTEMP_ID,Quantity.UPPER_TEMPERATURE.create()),Intl.intl("UT_ALARM"));
		d_lowerTemp=new MeasureOutInfo(this,measureLowerTemp, new LayerPin(this,LOWERTEMP_ID,Quantity.LOWER_TEMPERATURE.create()),Intl.intl("LT_ALARM"));

		d_freezePin=new OneLogicInPin(this);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		//serialized data may lack a freeze pin
		in.defaultReadObject();
		// Runs after defaultReadObject, since only then is it known whether the field was
		// restored; the new pin is created with this device.
		if (d_freezePin==null)
			d_freezePin=new OneLogicInPin(this);
	}
	
	@Override
	public Object clone() {
		// Each output info and the freeze pin is cloned with the new device passed in, so the
		// copy's pins are tied to the copy rather than to this device.
		LayerMeasurer clone=(LayerMeasurer) super.clone();
		clone.d_height=(MeasureOutInfo)d_height.clone(clone);
		clone.d_upperTemp=(MeasureOutInfo)d_upperTemp.clone(clone);
		clone.d_lowerTemp=(MeasureOutInfo)d_lowerTemp.clone(clone);
		clone.d_freezePin=(OneLogicInPin)d_freezePin.clone(clone);
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LayerMeasurer layer)) return false; //includes null test
		return super.equals(obj)
			&& d_height.equals(layer.d_height)
			&& d_lowerTemp.equals(layer.d_lowerTemp)
			&& d_upperTemp.equals(layer.d_upperTemp)
			&& d_beam.equals(layer.d_beam)
			&& d_freezePin.equals(layer.d_freezePin)
			;
	}

	/**
	 * Retrieves whether the given output pin latches or not.
	 */
	@Override
	public boolean latches(ILogicOutPin pin) {
		// Matches by identity against the three alarm pins and defers to that info's latch flag;
		// any other pin, including the value pins, does not latch.
		if (pin==d_height.getAlarmPin())
			return d_height.latches();
		else if (pin==d_upperTemp.getAlarmPin())
			return d_upperTemp.latches();
		else if (pin==d_lowerTemp.getAlarmPin())
			return d_lowerTemp.latches();
		else return false;
	}

	@Override
	public OneLogicInPin getFreezePin() {
		return d_freezePin;
	}
	
	/**
	 * Count is fixed at three whatever is enabled; getOutputPins relies on each info to skip
	 * disabled ones.
	 */
	@Override
	public int getNumMeasurements() { return 3; }

	@Override
	public IQuantity getQuantity(int ix) {
		// Returns a new quantity instance on each call, ordered height, lower, upper; indexes
		// outside 0 to 2 give null.
		switch(ix) {
			case 0: return Quantity.LAYER_HEIGHT.create();
			case 1: return Quantity.LOWER_TEMPERATURE.create();
			case 2: return Quantity.UPPER_TEMPERATURE.create();
			default: return null;
		}
	}

	@Override
	public MeasureOutInfo getMsrInfo(int ix) {
		switch(ix) {
			case 0: return d_height;
			case 1: return d_lowerTemp;
			case 2: return d_upperTemp;
			default: return null;
		}
	}
	
	public MeasureOutInfo getHeightInfo() { return d_height; }
	public MeasureOutInfo getLowerTempInfo() { return d_lowerTemp; }
	public MeasureOutInfo getUpperTempInfo() { return d_upperTemp; }
	
	/**
	 * Turning a measurement off removes its value and alarm pins from getOutputPins; the change
	 * runs between this device's pauseUpdates and resumeUpdates.
	 */
	public void setHeight(boolean height) {
		pauseUpdates();
		d_height.setEnabled(height);
		resumeUpdates();
	}
	
	public void setLowerTemp(boolean lowerTemp) {
		pauseUpdates();
		d_lowerTemp.setEnabled(lowerTemp);
		resumeUpdates();
	}
	
	public void setUpperTemp(boolean upperTemp) {
		pauseUpdates();
		d_upperTemp.setEnabled(upperTemp);
		resumeUpdates();
	}
	
	public boolean measureHeight() { return d_height.isEnabled(); }
	public boolean measureLowerTemp() { return d_lowerTemp.isEnabled(); }
	public boolean measureUpperTemp() { return d_upperTemp.isEnabled(); }
	
	/**
	 * Specifies line segment along which to measure layer height/temperatures.
	 */
	public void setBeam(UnitLineSeg3D beam) { d_beam=beam; changedEvt(); }

	/**
	 * Retrieves beam along which to measure layer height/temperatures.
	 */
	@Override public UnitLineSeg3D getBeam() { return d_beam; }
	
	/**
	 * Stippled edge style of width 1 used to draw the beam.
	 */
	private static final IPrimProps s_primProps=new IPrimProps.Edge(new Color(0.7f,0.7f,0.0f),1.0,IPrimProps.DEF_STIPPLE,0);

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
		return GeomNodeUtil.newNode(getLayerGeom());
	}
	
	/**
	 * Retrieves underlying <code>IGeom</code>
	 * for <code>LayerMeasurer</code>'s <code>UnitLineSeg3D</code>.
	 */
	public IGeom getLayerGeom() { return new LineSeg(d_beam.getP1(Geometry.LU),d_beam.getP2(Geometry.LU)); }
	
	/**
	 * Changes geometry of <code>LayerMeasurer</code>
	 * to eponomous flattened <code>IGeomNode</code>.
	 */
	@Override
	public void setGeom(IGeomNode geom) { setGeom(geom.flatten().getLocalGeom()); }
	
	/**
	 * Changes geometry for LayerMeasurer to eponomous <code>IGeom</code>.
	 * @param geom a <code>LineSeg</code>.
	 */
	public void setGeom(IGeom geom) {
		// Only a LineSeg is accepted: its end points become the new beam in Geometry.LU units and
		// setBeam fires changedEvt. Any other geometry is ignored.
		if (geom instanceof LineSeg ls)
			setBeam(new UnitLineSeg3D(ls.p1,ls.p2,Geometry.LU));
	}
	
	
	public static class LayerPin extends DoubleOutPin {
		static final long serialVersionUID=5796923347439345807L;
		
		public final IQuantity d_measurement; //to help know basic props of output pin like units

		/**
		 * Construct from given parts.
		 * @param src source of signal
		 * @param name name for pin
		 * @param msr quantity being measured
		 */
		public LayerPin(ISignalSource src, String name, IQuantity msr) {
			// Pin units come from the quantity's unit type, so each measured quantity gives the
			// pin its own units.
			super(src,name,msr.get().unitType);
			d_measurement=msr;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LayerPin)) return false;
			return super.equals(obj)
					&& d_measurement.equals(((LayerPin)obj).d_measurement);
		}

		@Override
		public int hashCode() {
			// Adds the measurement's hash to the inherited one, in step with equals, which
			// compares both.
			return super.hashCode()-1719520006+d_measurement.hashCode();
		}

	} //end class LayerPin
	

} //end class LayerMeasurer
