/*
 * Lets a measuring device report its output pins by gathering them from each indexed measurement
 * info.
 */
package eltabex.domain.devices.measurers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.ISourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;

/**
 * Measures and outputs output quantities
 * so the value can be used by other devices.
 */
public interface IMeasurer
	extends ISourceDevice, ILatchable, ISignalSink, IFreezable
{
	int getNumMeasurements();
	IQuantity getQuantity(int ix);
	IMeasureOutInfo getMsrInfo(int ix);
	
	@Override
	default List<? extends IOutPin> getOutputPins() {
		List<IOutPin> result=new ArrayList<>();
		getOutputPins(result::add);
		return result;
	}

	/**
	 * Visits indices 0 to getNumMeasurements()-1. With the default getPins, a disabled info adds
	 * nothing, and an enabled one adds its value pin plus its alarm pin if alarm info is set.
	 */
	default void getOutputPins(Consumer<? super IOutPin> pins) {
		int nmsr=getNumMeasurements();
		for(int m=0;m<nmsr;m++)
			getMsrInfo(m).getPins(pins);
	}

}
