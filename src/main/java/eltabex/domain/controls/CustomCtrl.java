/*
 * A control with one numeric input pin and one logic output pin, configured by an initial boolean
 * state and a sorted set of unit-carrying trip values. The input pin is an anonymous subclass with
 * three extra behaviours: it picks a compatible source pin when no name match exists, falls back
 * to the Clock when its source is removed, and rebuilds the trip set when the input unit changes.
 * With no trip values the control reports itself as a wire. Setters and unit changes call
 * changedEvt so that listeners see the edit.
 */
package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class CustomCtrl extends AControl {
	private static final long serialVersionUID = 1L;

	private IInPin d_inPin;
	private IOutPin d_outPin;
	private boolean d_initState;
	/**
	 * Kept sorted, so equal values collapse and iteration follows UnitDouble ordering. Callers
	 * only get a read-only view. Edits go through setTripValues or the unit hooks, and each of
	 * those swaps in a new set rather than mutating this one.
	 */
	private SortedSet<UnitDouble> d_tripValues;

	public CustomCtrl() { this(false, new ArrayList<>()); }

	public CustomCtrl(boolean initState, Collection<UnitDouble> tripValues) {
		// Copying into a TreeSet sorts and deduplicates the caller's values. The caller's
		// collection is not held.
		this(initState, new TreeSet<>(tripValues));
	}

	public CustomCtrl(boolean initState, SortedSet<UnitDouble> tripValues) {
		d_initState = initState;
		// This overload keeps the given set itself without copying, so the caller still holds a
		// live reference to it.
		d_tripValues = tripValues;
		d_inPin = new AOneDoubleInPin(this) {
			private static final long serialVersionUID = 7930361730409851012L;

			@Override
			public IOutPin getMatchedOutPin(ISignalSource source, IOutPin pin) {
				// A name match wins. Otherwise the first output pin of the source that
				// isCompatible accepts is used, or null when no pin qualifies.
				IOutPin nameMatchedPin = super.getMatchedOutPin(source, pin);
				if (nameMatchedPin != null)
					return nameMatchedPin;
				else
					return source.getOutputPins().stream().filter(testPin -> isCompatible(testPin)).findFirst().orElse(null);
			}

			@Override
			public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
				// A removed source is replaced by the Clock singleton rather than left
				// unconnected.
				if (replacement == null)
					replacement = Clock.INSTANCE;
				return super.taskReplaceDep(old, replacement);
			}

			@Override
			public void updateInputUnit(Unit newUnit) {
				// A fresh set is built and swapped in, so a read-only view handed out earlier
				// keeps showing the old values.
				SortedSet<UnitDouble> newTripValues = new TreeSet<>();
				for (UnitDouble oldTrip : d_tripValues)
					newTripValues.add(oldTrip.reinterpret(newUnit));
				d_tripValues = newTripValues;
				CustomCtrl.this.changedEvt();
			}

			@Override
			protected void changeInputUnit(Unit unit) {
				SortedSet<UnitDouble> newTripValues = new TreeSet<>();
				for (UnitDouble oldTrip : d_tripValues)
					newTripValues.add(new UnitDouble(oldTrip.getValueNoUnit(), unit));
				d_tripValues = newTripValues;
				CustomCtrl.this.changedEvt();
			}
		};
		d_outPin = new LogicOutPin(this);
	}

	@Override
	protected String getDefaultName() {
		return Intl.intl("custom");
	}
	@Override
	public boolean isWire() {
		// An empty trip set means the control passes its input straight through as a wire.
		return d_tripValues.isEmpty();
	}

	@Override
	public Object clone() {
		CustomCtrl clone = (CustomCtrl)super.clone();
		// Pins are cloned with the new control passed in, and the trip set is copied, so edits to
		// the clone's trips do not reach this control.
		clone.d_inPin = (IInPin)d_inPin.clone(clone);
		clone.d_outPin = (IOutPin)d_outPin.clone(clone);
		clone.d_tripValues = new TreeSet<>(d_tripValues);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CustomCtrl))
			return false;
		CustomCtrl ctrl = (CustomCtrl)obj;
		// The output pin is not compared, and hashCode uses the same fields that equals does.
		return super.equals(obj) && d_inPin.equals(ctrl.d_inPin) && d_initState == ctrl.d_initState &&
				d_tripValues.equals(ctrl.d_tripValues);
	}
	@Override
	public int hashCode() {
		return super.hashCode() + 53803487 + d_inPin.hashCode() + theUtil.hashCode(d_initState) + d_tripValues.hashCode();
	}
	@Override
	public boolean isEquiv(Object obj) { return equals(obj); }


	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}
	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Arrays.asList(d_outPin);
	}

	public boolean getInitialState() { return d_initState; }
	public void setInitialState(boolean initState) {
		d_initState = initState;
		changedEvt();
	}

	/**
	 * The view wraps the current set. A later setTripValues replaces that set, so an older view
	 * will not reflect the change.
	 */
	public SortedSet<UnitDouble> getTripValues() { return Collections.unmodifiableSortedSet(d_tripValues); }
	public void setTripValues(Collection<UnitDouble> tripValues) {
		d_tripValues = new TreeSet<>(tripValues);
		changedEvt();
	}
}
