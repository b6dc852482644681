package eltabex.domain.devices.measurers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

/**
 * Information for a single measurable quantity.<br>
 * <br>
 * Maintains Output pins for measured quantity
 * and an optional alarm;
 * it also keeps track of whether such outputs <emph>should</emph> be active.
 */
public interface IMeasureOutInfo {
	
	IDoubleOutPin getPin();
	LogicOutPin getAlarmPin();
	
	void setAlarmInfo(AlarmInfo info);
	AlarmInfo getAlarmInfo();
	
	/**
	 * Returns if this alarm latches.
	 */
	default boolean latches() {
		// Without alarm info the alarm never latches.
		return (getAlarmInfo()!=null) ? TripFlags.latch(getAlarmInfo().tripFlags) : false;
	}
	
	boolean isEnabled();

	/**
	 * Retrieves pins based on active state of this quantity.
	 */
	default List<IOutPin> getPins() {
		List<IOutPin> pins=new ArrayList<>(2);
		getPins(pins);
		return pins;
	}

	/**
	 * Adds measured pins to given list based on active state.
	 */
	default void getPins(List<IOutPin> pins) { getPins(pins::add); }
	
	/**
	 * Gives measured pins to given consumer based on active state.
	 */
	default void getPins(Consumer<? super IOutPin> pins) {
		// A disabled measurement contributes no pins. The value pin always comes first, and the
		// alarm pin is added only when alarm info is set.
		if (isEnabled()) {
			pins.accept(getPin());
			if (getAlarmInfo()!=null)
				pins.accept(getAlarmPin());
		}
	}
	
	/**
	 * Disconnects signal sinks from given pins
	 * which may currently be connected.<br>
	 * <br>
	 * Possible source of signal connections:
	 * -- Another device which has pins of this device as inputs
	 * -- A ramp which has one of the pins as its input
	 *
	 * Whenever source is changed/disabled
	 * we want to remove the signal dependencies.<br>
	 * <br>
	 * The default/optimized case is to only do the lookup/post-processing
	 * when there is actually some pins to disconnect,
	 * that is, when we disconnect the pins of a pin source.
	 * 
	 * @param domain domain to disconnect signal connections in
	 * @param source source of disconnected pins
	 * @param disabledPins source's pins which have now become disabled
	 */
	static void disconnectDisabledPins(PyroMod domain, IPyroObject source, Set<? extends IOutPin> disabledPins) {
		// Returning early on an empty set avoids the dependency lookup and the pause/resume pair.
		if (disabledPins.isEmpty()) return;
		
		domain.pauseUpdates(); //start pausing updates right away
		DepSnapshot dss=domain.getDependencies(source);
		Set<Dependency> deps=dss.getDependents(source);
		for(Dependency dep:deps) {
			// An input pin that depends on the source is disconnected from every disabled pin. A
			// ramp fed by a disabled pin is reset to its default input, and the source's ancestors
			// are notified. The cast assumes the ramp's input is a SignalInput.
			if (dep.source instanceof IInPin inPin)
				disabledPins.forEach(pin -> inPin.disconnect(pin));
			else if (dep.source instanceof Ramp r) {
				if (disabledPins.contains(((SignalInput)r.getInput()).input)) {
					r.taskSetInput(r.getDefaultInput()).run();
					for(IPyroObject pobj:dss.getAncestors(IPyroObject.class,source))
						pobj.changedEvt();
				}
			}
		}
		domain.resumeUpdates();
	}

}
