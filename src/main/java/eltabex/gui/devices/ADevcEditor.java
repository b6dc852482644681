/*
 * Gives device editors shared defaults. The alarm and control-input panels are chosen by looking
 * at the sample devices returned by the subclass's create(). The trip panel is always a new
 * TripFlagsPanel. The alarm panel is enabled and validation always passes unless a subclass
 * overrides these.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.gui.controls.ControlSelPnl;

/**
 * Base class for device editors.
 *
 */
public abstract class ADevcEditor<T extends IDevice> implements IDevcEditor<T>
{

	public ADevcEditor()
	{ }

	@Override
	public AlarmInfoPanel createAlarmPanel()
	{
		// create() is called only to get sample devices for type checks, and the first one decides
		// the branch, so create() must return at least one device or next() throws.
		Collection<T> tempObj = create();

		T first = tempObj.iterator().next();

		if (first instanceof IMeasurer)
		{
			ArrayList<IMeasurer> measurements = new ArrayList<IMeasurer>();

			for (T t : tempObj)
				measurements.add((IMeasurer) t);

			// A panel is built only when every measurer equals the first and it has exactly one
			// measurement; that quantity sets the setpoint units, and every other case returns
			// null.
			if (DeviceEditorUtil.testIfAllElementsAreEqual(measurements.stream(), measurements.get(0))
					&& measurements.get(0).getNumMeasurements() == 1)
				return new AlarmInfoPanel(measurements.get(0).getQuantity(0), AlarmInfoPanel.LAYOUT_VERTICAL); //TODO support multiple measurements
			else
				return null;
		}
		else
		{
			return null;
		}

	}

	@Override
	public TripFlagsPanel createTripPanel()
	{
		return new TripFlagsPanel();
	}

	@Override
	public ControlSelPnl createCtrlInputPanel(PyroMod domain, NamePnl namePnl)
	{
		Collection<T> tempDevices = create();

		T first = tempDevices.iterator().next();

		// A control-input panel is offered only to signal sinks whose input pin is a single logic
		// pin; all other devices get null.
		if (first instanceof ISignalSink && ((ISignalSink)first).getInputPin() instanceof OneLogicInPin)
		{

			String lbl = null;
			String tt = null;

			// Freezable devices get freeze wording; for the rest, null label and tooltip go to
			// ControlSelPnl.
			if (first instanceof IFreezable)
			{
				lbl = Intl.intl("Freeze Output:");
				tt = Intl.intl("Freezes the output of the device when a control activates.");
			}

			ControlSelPnl eventPanel = new ControlSelPnl(domain.getControls(), lbl, tt);

			// The sample devices are renamed from the name panel first, so the control panel gets
			// devices that already carry the entered name as its name source.
			if (namePnl != null && namePnl.save().isPresent())
			{
				String name = namePnl.save().get();
				for (T temp : tempDevices)
				{
					temp.setName(name);
				}
				eventPanel.setNameSrc(namePnl.getNameField(), tempDevices);
			}

			return eventPanel;
		}
		else
			return null;
	}

	@Override
	public boolean enableAlarmPanel()
	{
		return true;
	}

	@Override
	public boolean validateData(Component parent, Collection<T> loadedObj, boolean showWarn, boolean allowModify)
	{
		return true;
	}

}
