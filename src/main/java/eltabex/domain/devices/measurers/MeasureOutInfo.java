/*
 * Bundles one measuring output: a measurement pin, a logic alarm pin and the alarm settings, all
 * bound to a single latchable source. Changes to the alarm settings or to the enabled flag are
 * reported to that source through changedEvt. setEnabled pauses the source's domain, disconnects
 * both pins when the output is turned off, fires the change, and then resumes the domain. clone
 * and legacySetSource rebind the pins so they point at the new source.
 */
package eltabex.domain.devices.measurers;

import java.io.Serializable;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import thunderheadeng.util.theUtil;

/**
 * Output information that resides in Measuring devices.  Contains the Measurement Pin as well as an 
 * additional "Measurement over threshold" pin and the Alarm Info associated with the pin.  
 */
public class MeasureOutInfo implements Serializable, Cloneable, IMeasureOutInfo {
	
    static final long serialVersionUID = 1L;
    /**
     * Owning device; both pins are created or rebound against it.
     */
    @SkipDep
	private ILatchable d_src;
	private boolean d_enabled;
	private IDoubleOutPin d_pin;
	private LogicOutPin d_alarmPin;
	private AlarmInfo d_alarmInfo;

	public MeasureOutInfo(ILatchable src, boolean enabled, IDoubleOutPin msrPin, String logicPinName)
	{
		// The alarm pin is created here, owned by src, and no AlarmInfo is assigned yet.
		this(src, enabled, msrPin, new LogicOutPin(src, logicPinName), null);
	}
	
	public MeasureOutInfo(ILatchable src, boolean enabled, IDoubleOutPin msrPin, LogicOutPin alarmPin, AlarmInfo alarmInfo)
	{
		d_src       = src;
		d_enabled   = enabled;
		d_pin       = msrPin;
		d_alarmPin  = alarmPin;
		d_alarmInfo = alarmInfo;
	}	

	/** Associates the given Measuring device with a new AlarmInfo
	 */
	@Override
	public void setAlarmInfo(AlarmInfo ai)
	{
		// The info is stored and the change fired only when checkAlarmChange returns true;
		// otherwise the call has no effect.
		if(AlarmInfo.checkAlarmChange(d_src, d_alarmInfo, ai, d_alarmPin))
		{
			d_alarmInfo = ai;
			d_src.changedEvt();
		}
	}
	
	/**
	 * Gets the Alarm Info for the given measuring devices
	 */	
	@Override
	public AlarmInfo getAlarmInfo()
	{
		return d_alarmInfo;
	}
	
	@Override
	public IDoubleOutPin getPin() {
		return d_pin;
	}

	/**
	 * Pin containing whether or not the current measurement is above the threshold
	 */	
	@Override
	public LogicOutPin getAlarmPin() {
		return d_alarmPin;
	}
	
	public void legacySetPin(IDoubleOutPin pin) {
		// Only the measurement pin is rebound; the alarm pin keeps its current source.
		d_pin = pin;
		d_pin.setSource(d_src);
	}

	public void legacySetSource(ILatchable src) {
		d_src = src;
		d_pin.setSource(src);
		d_alarmPin.setSource(src);
	}

	public Object clone(ISignalSource srcClone)
	{
	    try {
	        // super.clone copies fields shallowly, so both pins are cloned against srcClone;
	        // otherwise the copy would share pins with the original device.
	        MeasureOutInfo pi = (MeasureOutInfo)super.clone();
	        pi.d_pin = (IDoubleOutPin)d_pin.clone(srcClone);
	        pi.d_alarmPin  = d_alarmPin.clone(srcClone);
            assert srcClone instanceof ILatchable;
	        pi.d_src = (ILatchable)srcClone;
	        return pi;
	    }
	    catch(CloneNotSupportedException e) { return null; }
	} 
	
	@Override
	public boolean equals(Object obj)
	{
		// Pins and source are ignored here; two infos are equal when their enabled flags match and
		// their alarm infos are equal under theUtil.equal.
		return
			obj == this ||
			(
				obj instanceof MeasureOutInfo &&
				((MeasureOutInfo)obj).d_enabled == d_enabled &&
				theUtil.equal(((MeasureOutInfo)obj).d_alarmInfo, d_alarmInfo)
			);
	}


	@Override
	public boolean isEnabled() {
		return d_enabled;
	}


	public void setEnabled(boolean enabled) {
		// Returning early on no change skips the pause, the disconnect and the change event.
		if(enabled==d_enabled)
			return;
		
		d_enabled = enabled;

		// The domain may be null; in that case only the flag changes and the event fires.
		PyroMod domain = (PyroMod)d_src.getDomain();
		if(domain != null)
			domain.pauseUpdates();
		
		// Only disabling disconnects pins, and it does so for both pins; enabling reconnects
		// nothing.
		if(!d_enabled && domain != null)
			IMeasureOutInfo.disconnectDisabledPins(domain, d_src, Set.of(d_pin, d_alarmPin));
		
		d_src.changedEvt();
		// The change event has already fired while updates were paused.
		if(domain != null)
			domain.resumeUpdates();
	}
	
}
