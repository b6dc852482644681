/*
 * Models an HVAC fan whose settings are named properties (fan model, maximum flow and pressure,
 * loss, ramp reference). A tau time function, a pressure-flow Variant and an input pin are kept as
 * fields outside the property map. clone deep-copies those three fields. imprint assigns them by
 * reference from another fan and fires a change event. getRestoreObject builds a fresh fan with
 * the same name and imprints this one onto it.
 */
package eltabex.domain.hvac;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IImprintable;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class HvacFan extends HvacComponent implements IHvacObject, ISignalSink, IImprintable<HvacFan> {

	private static final long serialVersionUID = 5609437954326712322L;
	
	/**
	 * OPT_FAN_MODEL holds one of the three Integer codes below; setDefaults picks
	 * FAN_MODEL_QUADRATIC.
	 */
	public static final String	OPT_FAN_MODEL		= "opt_fan_model";
	
	public static final Integer	FAN_MODEL_VOLFLOW	= Integer.valueOf( 0 );
	public static final Integer	FAN_MODEL_PRESDROP	= Integer.valueOf( 1 );
	public static final Integer	FAN_MODEL_QUADRATIC	= Integer.valueOf( 2 );
	
	//
	//	public constants
	//
	
	public static final VariantProfile PRESSUREFLOW_PROFILE =
		new VariantProfile( new DefRampProfile(
			Intl.intl( "Custom" ),
			39,
			new DefRampProfile.Input[] {
				DefRampProfile.Input.FLOW 
			})); 

	//
	//	private fields
	//
	
	private TimeFunction d_tauFunc;
	private Variant d_pressureFlowRamp;

	/**
	 * Although deprecated, the pin is still created, cloned, compared, restored by imprint, and
	 * rebuilt by readObject.
	 */
	@Deprecated
	private IInPin d_inPin;
	
	//
	//	Public Interface
	//
	
	public HvacFan( final String id ) {
		super( id );
		setDefaults( this );
		
		d_tauFunc = TimeFunction.newDefault();

		d_pressureFlowRamp  = PRESSUREFLOW_PROFILE.getDefault();
		d_inPin        = new OneLogicInPin(this);
	}
	
	/**
	 * Streams that lack a pin get a fresh one bound to this fan.
	 */
	private void readObject( final ObjectInputStream in ) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		if( d_inPin == null ) d_inPin = new OneLogicInPin(this);
	}
	
	/**
	 * Equality covers the superclass state, the tau function and the pin; the pressure-flow
	 * variant is not compared.
	 */
	@Override public boolean equals(Object obj) {
		return  (obj == this) ||
		    ((obj instanceof HvacFan) &&
	  		super.equals(obj) &&
	  		theUtil.equal( ((HvacFan)obj).d_tauFunc, d_tauFunc ) &&
	  		d_inPin.equals(((HvacFan)obj).d_inPin));
	}
	
	@Override public Object clone() {
		HvacFan clone = (HvacFan)super.clone();
		clone.d_pressureFlowRamp = d_pressureFlowRamp.clone();
		clone.d_tauFunc = (TimeFunction)d_tauFunc.clone();
		clone.d_inPin = (IInPin)d_inPin.clone(clone);
		
		return clone;
	}
	
	public IInPin getInputPin() {
		return d_inPin;
	}

	@Override public void takeDepSnapshot( final DepList deps ) {
		super.takeDepSnapshot( deps );
		addDep( deps, "RAMP_ID");
	}
	
	/**
	 * Sets every default property, including VOLUME_FLOW, which is stored here as a plain property
	 * at zero cubic metres per second.
	 */
	public static void setDefaults( final HvacFan obj ) {
		obj.setProp( "TYPE_ID", "FAN" );
		obj.setProp( "TAU_FAN", null );
		obj.setProp( "LOSS", java.util.Arrays.asList( new UnitDouble[] {
							new UnitDouble( 0.0, Unit.ONE ) }));
		obj.setProp( OPT_FAN_MODEL, FAN_MODEL_QUADRATIC );
		obj.setProp( "MAX_FLOW", new UnitDouble( 0.0, SI.METER.pow( 3 ).divide( SI.SECOND )));
		obj.setProp( "MAX_PRESSURE", new UnitDouble( 0.0, SI.PASCAL ));
		obj.setProp( "RAMP_ID", null );
		obj.setProp( "VOLUME_FLOW", new UnitDouble( 0.0, SI.METER.pow( 3 ).divide( SI.SECOND )));
	}
		
	public Variant getPressureFlow() {
		return d_pressureFlowRamp;
	}

	/**
	 * Fires no event when theUtil.equal finds the value unchanged.
	 */
	public void setPressureFlow( final Variant flow ) {
		if( theUtil.equal( d_pressureFlowRamp, flow )) return;
		d_pressureFlowRamp = flow;
		changedEvt();
	}

	public TimeFunction getTauFunc() {
		return d_tauFunc;
	}
	
	public void setTauFunc( TimeFunction func ) {
		if( theUtil.equal( d_tauFunc, func ) ) return;
		d_tauFunc = func;
		changedEvt();
	}
		
	
	/* IImprintable methods */
	public HvacFan getRestoreObject() {
		// The new fan starts from constructor defaults, and then this fan's state is imprinted
		// onto it.
		return IImprintable.imprintOn( new HvacFan( getName()), this );
	}

	/**
	 * The three fields are taken by reference, not cloned, so both fans share them afterwards;
	 * changedEvt fires even when nothing changed.
	 */
	public void imprint( final HvacFan refObject ) {
		pauseUpdates();

		super.imprint( refObject );
		
		d_tauFunc	= refObject.d_tauFunc;
		d_pressureFlowRamp	= refObject.d_pressureFlowRamp;
		d_inPin	= refObject.getInputPin();
		
		changedEvt();
		
		resumeUpdates();
	}
}
