/*
 * Turns control objects into FDS CTRL records. It picks the function type and its fields from the
 * concrete control class. Each record is created through the shared PinConnectionRenderer and is
 * keyed on the control's first output pin; when the flag returned with it is false, the control is
 * skipped. Input IDs are not written here: markInputs registers each record so the pin-connection
 * renderer can fill INPUT_ID later. Custom and double-comparison controls also get step ramps,
 * which are collected in a map and emitted through RampRenderer once the control record has been
 * built.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.LogicOps.ADblCompareOp;
import eltabex.domain.controls.LogicOps.AIntCompareOp;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.DblGreaterThanOp;
import eltabex.domain.controls.LogicOps.DblLessThanOp;
import eltabex.domain.controls.LogicOps.IntEqualOp;
import eltabex.domain.controls.LogicOps.IntGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntLessThanOp;
import eltabex.domain.controls.LogicOps.IntNotEqualOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.controls.ManualCtrl;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.MathOps.ArcCosOp;
import eltabex.domain.controls.MathOps.ArcSinOp;
import eltabex.domain.controls.MathOps.ArcTanOp;
import eltabex.domain.controls.MathOps.ConstantMathSource;
import eltabex.domain.controls.MathOps.CosOp;
import eltabex.domain.controls.MathOps.CountOp;
import eltabex.domain.controls.MathOps.DivideOp;
import eltabex.domain.controls.MathOps.ExpOp;
import eltabex.domain.controls.MathOps.LogOp;
import eltabex.domain.controls.MathOps.MaxOp;
import eltabex.domain.controls.MathOps.MinOp;
import eltabex.domain.controls.MathOps.MultiplyOp;
import eltabex.domain.controls.MathOps.PIDControllerOp;
import eltabex.domain.controls.MathOps.PercentileOp;
import eltabex.domain.controls.MathOps.PowerOp;
import eltabex.domain.controls.MathOps.SinOp;
import eltabex.domain.controls.MathOps.SubtractOp;
import eltabex.domain.controls.MathOps.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ControlRenderer extends AFDS6UniqueRenderer {

	/**
	 * Shared with the renderers for ramps and constants. It creates records and unique IDs and
	 * resolves input connections later, so all CTRL, CONSTANT and RAMP records must go through
	 * this same instance.
	 */
	private final PinConnectionRenderer d_pinConnections;

	public ControlRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
		super(nameMap);
		d_pinConnections = pinConns;
	}
	
	/**
	 * Registering IControl makes this renderer responsible for every control type, including wires
	 * and count operations, which render then filters out.
	 */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(IControl.class);
	}

	/**
	 * Returns false on every path. Wires get no record. A CountOp is skipped because its inputs
	 * are folded into the integer comparison record that reads it. A ManualCtrl is handed directly
	 * to props.render. Other controls are processed only when they have a name, and only their
	 * ramps are rendered here.
	 */
	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject c) {
		IControl obj = (IControl) c;
		if (obj.isWire() || obj instanceof CountOp) 
			return false;
		
		
		switch (obj) {
		case ManualCtrl manual -> renderManualCtrl(props, manual);
		default -> {
				String id = obj.getName();
				if (id != null) {
					// A LinkedHashMap keeps ramps in insertion order, so ramp records come out in
					// the order their controls created them.
					Map<String, Ramp> ramps = new LinkedHashMap<>();
					render(obj, ramps);
					
					// This must run after the control has been processed, because
					// renderCustomRecord is what fills the map and assigns each RAMP_ID.
					RampRenderer.render(props, ramps, d_pinConnections);

				}
			}
		}
		return false;
	}
	
	/**
	 * Renders any object extending IControl that is not a ManualCtrl, collecting the ramps it might need
	 */
	private boolean render(IControl obj, Map<String, Ramp> ramps) {

		// The boolean passed to renderDblCompareOp decides the ramp's starting state. For
		// greater-than, false gives initiallyOff true, so the ramp reads -1 below N and +1 above
		// it; less-than gives the reverse.
		switch (obj) {
			// Kept empty so a CountOp reaching this switch does not fall into the asserting
			// default.
			case CountOp count -> {
			}
			case IntGreaterThanOp gt -> renderIntGreaterThanOp(gt);
			case IntLessThanOp lt -> renderIntLessThanOp(lt);
			case IntEqualOp eq -> renderIntEqualOp(eq);
			case IntNotEqualOp neq -> renderIntNotEqualOp(neq);
			case DblGreaterThanOp dgt -> renderDblCompareOp(ramps, dgt, false);
			case DblLessThanOp dlt -> renderDblCompareOp(ramps, dlt, true);
			case AndOp and -> renderAndOp(and);
			case OrOp or -> renderOrOp(or);
			case NotOp not -> renderNotOp(not, ramps);
			case LatchCtrl latch -> renderLatchCtrl(latch, ramps);
			case CustomCtrl custom -> renderCustomCtrl(ramps, custom);
			case TimeDelayCtrl tdelay -> renderTimeDelayCtrl(tdelay);
			case DeadbandCtrl db -> renderDeadbandCtrl(db);
			case SumOp sum -> renderAMathOp(sum, "SUM");
			case MaxOp max -> renderAMathOp(max, "MAX");
			case MinOp min -> renderAMathOp(min, "MIN");
			case SubtractOp sub ->  renderAMathOp(sub, "SUBTRACT");
			case MultiplyOp mul ->  renderAMathOp(mul, "MULTIPLY");
			case DivideOp div ->  renderAMathOp(div, "DIVIDE");
			case PowerOp pow ->  renderAMathOp(pow, "POWER");
			case ExpOp ext ->  renderAMathOp(ext, "EXP");
			case LogOp log ->  renderAMathOp(log, "LOG");
			case CosOp cos ->  renderAMathOp(cos, "COS");
			case ArcCosOp acos ->  renderAMathOp(acos, "ACOS");
			case SinOp sin ->  renderAMathOp(sin, "SIN");
			case ArcSinOp asin ->  renderAMathOp(asin, "ASIN");
			case ArcTanOp atan ->  renderAMathOp(atan, "ATAN");
			case PercentileOp per ->  renderPercentileOp(per);
			case PIDControllerOp pid ->  renderPIDController(pid);
			default -> {
				// An unhandled control type trips this when assertions are enabled; otherwise it
				// silently produces no record.
				assert false;
			}
		}
		return false;
	}
	
	/**
	 * The user's FDS text becomes the record's custom text. When generateRecord declines, the
	 * method returns null and props.render is not called.
	 */
	public FDSRenderRecord renderManualCtrl(IFDSRecordRenderer props, ManualCtrl ctrl) {

		FDSRenderRecord rec = newControlRec(ctrl);
		if (rec != null) {
			rec.setCustomText(ctrl.getFDSText());
			
			props.render(rec, ctrl);
		}
		return rec;
	}
	
	/**
	 * Writes a DEADBAND record. SETPOINT is a two-element list, lower bound then upper, both
	 * converted to the SI unit of the input's unit type. It is left out unless exactly one double
	 * pin feeds the control.
	 */
	public FDSRenderRecord renderDeadbandCtrl(DeadbandCtrl ctrl) {

		FDSRenderRecord rec = newControlRec(ctrl);
		if (rec == null) return rec;
		
		rec.setValue("FUNCTION_TYPE", "DEADBAND");
		
		// set the setpoint
		IDoubleOutPin outPin = getDoubleInput(ctrl);
		if (outPin != null) {
			// get the units
			Unit unit = SIUS.unit(outPin.getUnitType());
			
			List<Double> bounds = new ArrayList<>(2);
			bounds.add(ctrl.getLowerBound().getValue(unit));
			bounds.add(ctrl.getUpperBound().getValue(unit));
			
			rec.setValue("SETPOINT", bounds, false);
		}
		
		// Trip direction 0 maps to LOWER; any other value maps to UPPER.
		String onBoundVal = (ctrl.getTripDirection() == 0 ?
				"LOWER" : "UPPER");
		rec.setValue("ON_BOUND", onBoundVal);
		
		// set default values
		rec.setValue("INITIAL_STATE", false, false);
		rec.setValue("LATCH", false, false);
		
		markInputs(rec, ctrl);
					
		return rec;
	}
	
	/**
	 * Writes a TIME_DELAY record with the control's delay and latch setting, and INITIAL_STATE
	 * fixed to false.
	 */
	public FDSRenderRecord renderTimeDelayCtrl(TimeDelayCtrl ctrl) {
		
		FDSRenderRecord rec = newControlRec(ctrl);
		if (rec == null) return rec;

		rec.setValue("FUNCTION_TYPE", "TIME_DELAY");
		
		rec.setValue("DELAY", ctrl.getTimeDelay());
		
		rec.setValue("LATCH", ctrl.latches(null), false);
		
		rec.setValue("INITIAL_STATE", false, false);

		markInputs(rec, ctrl);
		return rec;
	}

	/**
	 * The ramp's pre-crossing state is set to the control's initial state. With initial state
	 * true, the ramp reads +1 below the first trip value and -1 just above it.
	 */
	public FDSRenderRecord renderCustomCtrl(Map<String, Ramp> ramps, CustomCtrl ctrl) {
		FDSRenderRecord rec = newControlRec(ctrl);
		if (rec == null) return rec;

		// custom controls always use inverse of initial state
		Ramp ramp = newCustomRamp(ctrl, !ctrl.getInitialState(), ctrl.getTripValues());
		renderCustomRecord(rec, ctrl, ramp, ramps);		
		return rec;
	}
	
	/**
	 * A double comparison becomes a CUSTOM record whose ramp has a single crossing at N.
	 */
	public FDSRenderRecord renderDblCompareOp(Map<String, Ramp> ramps, ADblCompareOp op, boolean lessThan) {
		FDSRenderRecord rec = newControlRec(op);
		if (rec != null) {
			Ramp ramp = newCustomRamp(op, !lessThan, Arrays.asList(op.getN()));
			renderCustomRecord(rec, op, ramp, ramps);
		}
		return rec;
	}
	
	/**
	 * Shared tail for CUSTOM records. LATCH and INITIAL_STATE are always false here because the
	 * ramp alone carries the on/off shape.
	 */
	private FDSRenderRecord renderCustomRecord(FDSRenderRecord rec, IControl ctrl, Ramp ramp, Map<String, Ramp> ramps) {
		rec.setValue("FUNCTION_TYPE", "CUSTOM");
				
		// it's totally possible that there's no ramp
		if (ramp != null) {
			// ramps get their own id
			String rampID = RampRenderer.createID(getNameMap(), (String) rec.get("ID"), "RAMP");
			ramps.put(rampID, ramp);
			rec.setValue("RAMP_ID", rampID);
		}
		
		rec.setValue("LATCH", false, false);
		rec.setValue("INITIAL_STATE", false, false);
		
		markInputs(rec, ctrl);
		
		return rec;
	}
	
	// util function for getting the IDoubleOutPin connected to the input of a control
	private IDoubleOutPin getDoubleInput(IControl ctrl) {
		// Exactly one connection is required. Zero or several connections, or a single non-double
		// pin, give null, which drops the deadband setpoint or the custom ramp.
		Set<? extends IOutPin> outPins = ctrl.getInputPin().getConnections();
		if (outPins.size() != 1) return null;
		else if (!(outPins.iterator().next() instanceof IDoubleOutPin)) return null;
		else return (IDoubleOutPin) outPins.iterator().next();
	}
	
	/**
	 * Builds a step ramp that switches state around each cross value, or null if there are
	 * no cross values or no double input.
	 */
	private Ramp newCustomRamp(IControl ctrl, boolean initiallyOff, Collection<UnitDouble> crossVals) {
		// Checked first because iterator().next() below would throw on an empty collection.
		if (crossVals.isEmpty()) {
			return null;
		}
		
		IDoubleOutPin outPin = getDoubleInput(ctrl);
		if (outPin == null) return null;
		
		// determine the units of the the cross point(s)
		final int unitType = outPin.getUnitType();
		final Unit unit = SIUS.unit(unitType);
		
		// create a new ramp input
		IRampInput rampInput = new IRampInput() {
			private static final long serialVersionUID = 2846399992315901851L;

			@Override
			public String getName() {
				return "";
			}

			@Override
			public int getUnitType() {
				return unitType;
			}

			@Override
			public String getTVar() {
				return "T";
			}};
		
		// determine the increment
		double inc = 0.25;
		// With one crossing the default 0.25 is kept unless the float resolution at that value is
		// larger. For example, if floatResolution returned 0.5, inc would become 2.0.
		if (crossVals.size() == 1) {
			// use four times the float resolution if it exceeds the default increment
			double crossVal = crossVals.iterator().next().getValue(unit);
			float smallestInc = theUtil.floatResolution((float) crossVal);
			
			if (smallestInc > (float) inc) {
				inc = smallestInc * 4;
			}
		} else {
			// use 1/4 of the smallest difference between numbers
			double smallestDiff = 1;
			Iterator<UnitDouble> crossit = crossVals.iterator();
			double lastCross = crossit.next().getValue(unit);
			while (crossit.hasNext()) {
				double currCross = crossit.next().getValue(unit);
				double diff = currCross - lastCross;
				// Cross values must be strictly increasing; otherwise the ramp's points would be
				// out of order.
				assert diff > 0;
				
				if (diff < smallestDiff)
					smallestDiff = diff;
				lastCross = currCross;
			}
			
			inc = smallestDiff * 0.25; // 1/4 of the smallest difference
		}
		
		// This is the state below the first crossing, and it flips at each crossing.
		boolean lastState = !initiallyOff;
		
		// create the entries by going through the cross values
		List<Ramp.Entry> entries = new ArrayList<>(crossVals.size() * 2);
		
		// Each crossing adds two points, at val-inc and val+inc. For example, one crossing at 300
		// with initiallyOff true yields (299.75, -1) and (300.25, +1).
		for (UnitDouble crossVal : crossVals) {
			double val = crossVal.getValue(unit);

			// states are encoded as +1 / -1
			UnitDouble stateBefore = customStateToRampVal(lastState);
			entries.add(new Ramp.Entry(new UnitDouble(val-inc, unit), stateBefore));
			lastState = !lastState;
			
			UnitDouble stateAfter = customStateToRampVal(lastState);
			entries.add(new Ramp.Entry(new UnitDouble(val+inc, unit), stateAfter));
		}
				
		return new Ramp(entries, rampInput, 28);
	}
	
	/**
	 * Maps true to +1 and false to -1, both dimensionless.
	 */
	private UnitDouble customStateToRampVal(boolean state) {
		return state ? new UnitDouble(1, Unit.ONE) : new UnitDouble(-1, Unit.ONE);
	}
	
	public FDSRenderRecord renderIntGreaterThanOp(IntGreaterThanOp op) {
		
		// Integers make "greater than N" equal to "at least N+1"; for example, N=2 is written as
		// AT_LEAST with N=3.
		return renderIntCompareOp(op, "AT_LEAST", op.getN() + 1, false);
	}
	
	public FDSRenderRecord renderIntLessThanOp(IntLessThanOp op) {
		// "Less than N" is the inverse of "at least N", so it is written as AT_LEAST N with
		// INITIAL_STATE true.
		return renderIntCompareOp(op, "AT_LEAST", op.getN(), true);
	}
	
	public FDSRenderRecord renderIntEqualOp(IntEqualOp op) {
		return renderIntCompareOp(op, "ONLY", op.getN(), false);
	}
	
	public FDSRenderRecord renderIntNotEqualOp(IntNotEqualOp op) {
		// "Not equal" is ONLY N inverted through INITIAL_STATE true.
		return renderIntCompareOp(op, "ONLY", op.getN(), true);
	}

	/**
	 * "invert" is needed to deal with the fact that FDS uses an "initial state" parameter rather
	 * than having the option for output signal inversion.
	 */
	private FDSRenderRecord renderIntCompareOp(AIntCompareOp op, String controlType, int value, boolean invert) {
		FDSRenderRecord rec = newControlRec(op);
		if (rec == null) 
			return rec;
	
		rec.setValue("FUNCTION_TYPE", controlType);
		rec.setValue("N", value, true);
		rec.setValue("LATCH", op.latches(null), false);
		rec.setValue("INITIAL_STATE", invert, false);
		
		// this should always deal with a summer connected to it; ensure that's the case and
		// extract the needed pins
		Set<ISignalSource> sources = op.getInputPin().getConnectedSources();
		if (sources.size() == 1) {
			ISignalSource source = sources.iterator().next();
			assert source instanceof CountOp;
			
			CountOp summer = (CountOp) source;
			markInputs(rec, summer);
		}
		
		return rec;
	}
	
	public FDSRenderRecord renderAndOp(AndOp op) {
		return renderLogicRecord(op, "ALL", op.latches(null));
	}
	
	public FDSRenderRecord renderOrOp(OrOp op) {
		return renderLogicRecord(op, "ANY", op.latches(null));
	}
	
	/**
	 * Rendered as ALL with INITIAL_STATE true, which inverts the result; this overrides the false
	 * written in renderLogicRecord.
	 */
	public FDSRenderRecord renderNotOp(NotOp ctrl, Map<String, Ramp> ramps) {
		FDSRenderRecord rec = renderLogicRecord(ctrl, "ALL", ctrl.latches(null));
		if (rec == null)
			return null;
		
		rec.setValue("INITIAL_STATE", true);
		
		return rec;
	}
	
	/**
	 * Rendered as ALL with LATCH forced to true, regardless of the value passed to
	 * renderLogicRecord.
	 */
	public FDSRenderRecord renderLatchCtrl(LatchCtrl ctrl, Map<String, Ramp> ramps) {
		assert false : "LatchCtrls should no longer be present in EltaBex models";
		
		FDSRenderRecord rec = renderLogicRecord(ctrl, "ALL", ctrl.latches(null));
		if (rec == null)
			return null;
		
		rec.setValue("LATCH", true);		
		return rec;
	}
	
	
	/**
	 * Shared builder for ALL/ANY logic records. Callers change INITIAL_STATE or LATCH after it
	 * returns.
	 */
	private FDSRenderRecord renderLogicRecord(IControl ctrl, String controlType, boolean latches) {
		FDSRenderRecord rec = newControlRec(ctrl);
		if (rec == null)
			return rec;
		
		rec.setValue("FUNCTION_TYPE", controlType);
		rec.setValue("INITIAL_STATE", false, false);
		rec.setValue("LATCH", latches, false);
		markInputs(rec, ctrl);
		
		return rec;
	}

	
	/**
	 * Reuses the math record and adds the percentile value.
	 */
	private FDSRenderRecord renderPercentileOp(PercentileOp op) {
		FDSRenderRecord rec = renderAMathOp(op, "PERCENTILE");
		if (rec == null)
			return rec;
		
		rec.setValue("PERCENTILE", op.getPercentile());
		return rec;
	}
	
	
	/**
	 * The derivative gain is written under the DIFFERENTIAL_GAIN key.
	 */
	private FDSRenderRecord renderPIDController(PIDControllerOp op) {
		FDSRenderRecord rec = renderAMathOp(op, "PID");
		if (rec == null)
			return rec;
		
		rec.setValue("PROPORTIONAL_GAIN", op.getProportionalGain());
		rec.setValue("INTEGRAL_GAIN", op.getIntegralGain());
		rec.setValue("DIFFERENTIAL_GAIN", op.getDerivativeGain());
		rec.setValue("TARGET_VALUE", op.getTargetValue());
		
		return rec;
	}
	
	/**
	 * Unlike newControlRec, this variant derives a unique ID from the control's name and builds
	 * the record with FDS6Const. Only the first output pin is used.
	 */
	private FDSRenderRecord renderAMathOp(AMathOp ctrl, String controlType) {
		IOutPin outPin = ctrl.getOutputPins().get(0);
        final Pair<FDSRenderRecord, Boolean> res = d_pinConnections.generateRecord("CTRL", "ID", 
        		recType -> d_pinConnections.generateUniqueId(recType, ctrl.getName()),
        		recType -> FDS6Const.newRenderRecord(recType),
        		(outName, pin) -> outName,
        		List.of(outPin));
        
        if (!res.v2)
        	return null;
        
		FDSRenderRecord rec = res.v1;
		rec.setValue("FUNCTION_TYPE", controlType);
		// Written before renderAlarm on purpose: when alarm info is present, renderAlarm
		// overwrites INITIAL_STATE.
		rec.setValue("INITIAL_STATE", false, false);
		
		// If there's a constant source, set constant.
		ConstantMathSource constPin = getConstInputPin(ctrl);
		if (constPin != null) {
			rec.setValue("CONSTANT", constPin.getConstInput());
		}
		
		// set the setpoint
		renderAlarm(rec, ctrl.getMeasureInfo().getAlarmInfo());
		
		markInputs(rec, ctrl);
		
		return rec;
	}
	
	private void renderAlarm(FDSRenderRecord rec, AlarmInfo ai) {
		if (ai != null) {	
			// The setpoint is read in the unitless SI unit and written as a one-element list.
			final Double setpoint = ai.setpoint.getValue(SIUS.unit(UnitSystem.UNITLESS));
			rec.setValue("SETPOINT", Arrays.asList(setpoint), true);
			renderTripFlags(rec, ai.tripFlags);
		}
	}
	
	private void renderTripFlags(FDSRenderRecord rec, int tripFlags) {	
		rec.setValue("INITIAL_STATE", TripFlags.initiallyOn(tripFlags));
		rec.setValue("LATCH", TripFlags.latch(tripFlags));
		
		// A descending trip maps to -1; anything else maps to 1.
		final int tripDirection = TripFlags.tripDirDescending(tripFlags) ? -1 : 1;
		rec.setValue("TRIP_DIRECTION", tripDirection, false);
	}

	/**
	 * Returns the constant source connected to the input of a math operation, if any,
	 * registering a record for its output pin.
	 */
    private ConstantMathSource getConstInputPin(AMathOp mathOp) {		
		// The first ConstantMathSource found wins. It also registers a CONSTANT record for that
		// source's first output pin, while the caller copies the constant value into the math
		// record.
		Set<ISignalSource> sources = mathOp.getInputPin().getConnectedSources();
		for (ISignalSource source : sources) {
			if (source instanceof ConstantMathSource cms) {
                d_pinConnections.generateRecord("CONSTANT", "", recType -> "CONSTANT", recType -> null,
						(outName, pin) -> outName, List.of((IOutPin) source.getOutputPins().getFirst()));
				return cms;
			}
		}
		
		return null;
	}
    
	/**
	 * INPUT_ID is filled later by the pin-connection renderer from whatever is connected to the
	 * sink's input pin.
	 */
	private void markInputs(FDSRenderRecord rec, ISignalSink sink) {
		d_pinConnections.markForInputRetrieval(sink.getInputPin(), rec, "INPUT_ID", "INPUT_ID");
	}

	/**
	 * Keyed on the first output pin. Null means generateRecord declined, and every caller treats
	 * that as "skip this control".
	 */
	private FDSRenderRecord newControlRec(ISignalSource ctrl) {
		IOutPin outPin = ctrl.getOutputPins().get(0);
        final Pair<FDSRenderRecord, Boolean> res = d_pinConnections.generateRecord("CTRL", "ID", outPin);
		
		if (!res.v2)
			return null;
		
		return res.v1;
	}

}
