/*
 * A control that reads one logic input and drives one logic output, and reports through latches
 * that every output pin latches. isWire decides whether the control can act as a plain wire. It
 * can only when exactly one connection exists and the upstream source already holds its state: a
 * Timer, another LatchCtrl, or a CustomCtrl with a single trip value whose own input is connected
 * to the Clock. Clone rebinds both pins to the copy, and equality looks at the input pin only.
 */
package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;

@Deprecated
public class LatchCtrl extends AControl implements ILatchable {
	static final long serialVersionUID = (long)1; 
	
	private IInPin d_inPin = new OneLogicInPin(this);
	private LogicOutPin d_outPin = new LogicOutPin(this);

	@Override
	protected String getDefaultName() { return Intl.intl("latch");
	}
	@Override
	public boolean latches(ILogicOutPin outPin) { return true; }
	
	@Override
	public boolean isWire() {
		// Zero connections, or more than one, never count as a wire.
		if (getInputPin().getConnections().size() != 1)
			return false;
		
		// With exactly one connection present, the single connected source is taken.
		ISignalSource src = getInputPin().getConnectedSources().iterator().next();
		if (src instanceof Timer)
			return true;
		else if (src instanceof CustomCtrl) {
			CustomCtrl custom = (CustomCtrl)src;
			// A CustomCtrl qualifies only with exactly one trip value and a single input
			// connection that is the Clock. Any other CustomCtrl falls through to false.
			if (custom.getTripValues().size() == 1 && custom.getInputPin().getConnections().size() == 1 &&
					custom.getInputPin().getConnections().iterator().next() instanceof Clock)
				return true;
		} else if (src instanceof LatchCtrl)
			return true;
		return false;
	}

	@Override
	public Object clone() {
		LatchCtrl clone = (LatchCtrl)super.clone();
		// Both pins are cloned with the new control passed in, so each copy gets its own pin
		// objects.
		clone.d_inPin = (IInPin)d_inPin.clone(clone);
		clone.d_outPin = (LogicOutPin)d_outPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LatchCtrl))
			return false;
		LatchCtrl op = (LatchCtrl)obj;
		// The output pin is not part of equality, and hashCode matches by hashing only the input
		// pin beyond the superclass.
		return super.equals(obj) && d_inPin.equals(op.d_inPin);
	}

	@Override
	public int hashCode() { return super.hashCode() + 210174 + d_inPin.hashCode(); }
	@Override
	public boolean isEquiv(Object obj) { return equals(obj); }
	
	@Override
	public IInPin getInputPin() { return d_inPin; }

	@Override
	public List<? extends IOutPin> getOutputPins() { return Arrays.asList(d_outPin); }
}
