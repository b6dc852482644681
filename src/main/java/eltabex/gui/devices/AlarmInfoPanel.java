package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Optional;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.quantity.IQuantity;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Panel for IMeasurers that alarm.
 *
 */
public class AlarmInfoPanel extends guiPanel {

	private static final long serialVersionUID = -8046233980788354678L;

	/**
	 * Any layout value other than LAYOUT_VERTICAL puts all controls on one row.
	 */
	public static final int LAYOUT_VERTICAL = 0;
	public static final int LAYOUT_HORIZONTAL = 1;

	private final AlarmInfoPanelModel d_model;

	private final int d_layout;

	public AlarmInfoPanel(IQuantity msr)
	{
		this(msr, LAYOUT_VERTICAL);
	}

	public AlarmInfoPanel(IQuantity msr, int layout)
	{
		this(msr.get().unitType, layout);
	}

	public AlarmInfoPanel(int unitType, int layout)
	{
		this(layout, new AlarmInfoPanelModel(unitType));
	}

	/**
	 * The model owns the controls; this panel only lays them out and forwards calls.
	 */
	public AlarmInfoPanel(int layout, AlarmInfoPanelModel model)
	{
		super(new GridBagLayout());
		d_layout = layout;
		d_model = model;
		GridBagHelper gbh = new GridBagHelper(this);
		d_model.addComponents(gbh, this.d_layout);
		gbh.finalizeRows();

	}

	/**
	 * @param msr sets the current measurement being edited. Not necessary if
	 * this is the same as the one from construction time it controls the units used
	 * in the editor.
	 */
	public void setCurrentMsr(IQuantity msr)
	{
		if (msr != null)
			reinitSetpoint(msr.get().unitType);
	}

	/**
	 * @param unitType sets the current unit type for editing
	 */
	public void setCurrentUnitType(int unitType)
	{
		reinitSetpoint(unitType);
	}

	private void reinitSetpoint(int unitType)
	{
		d_model.reinitSetpoint(unitType);
		// Re-lays out the panel after the setpoint field's unit source changes.
		invalidate();
		validate();
	}

	/**
	 * Loads an alarm.
	 *
	 * @param msr - measurement the ai is acting on.
	 * @param ai - the ai to load. May be null to uncheck the enable checkbox.
	 * @param semichecked - true to set the checkbox semichecked
	 */
	public void load(IQuantity msr, AlarmInfo ai, boolean semichecked)
	{
		d_model.load(msr.get().unitType, ai, semichecked);
	}

	/**
	 * Loads an alarm.
	 *
	 * @param msr - measurement the ai is acting on.
	 * @param ai - the ai to load. May be null to uncheck the enable checkbox.
	 */
	public void load(IQuantity msr, AlarmInfo ai)
	{
		d_model.load(msr, ai);
	}

	public void load(int unitType, AlarmInfo ai)
	{
		d_model.load(unitType, ai);
	}

	/**
	 * Gather's the data from the panel.
	 *
	 * @return a built alarm object. Empty if the enable alarm checkbox is not checked.
	 */
	public Optional<AlarmInfo> save()
	{
		return d_model.save();
	}

	public int getEnableAlarmCBState()
	{
		// save() builds an alarm only when this state is 1; load sets 2 for semichecked.
		return d_model.d_enableAlarmCB.getState();
	}


	public static class AlarmInfoPanelModel
	{
		private final guiMultiStateCheckBox d_enableAlarmCB = new guiMultiStateCheckBox(Intl.intl("Enable Setpoint:"));
		private ValueField<UnitDouble> d_setpointFld;

		private final guiCheckBox d_initStateCB;
		private final guiCheckBox d_latchCB;
		private final guiLabel d_tripDirDesc;
		private final guiComboBox<String> d_tripDirCombo;

		private static final String TRIP_DIR_ASCENDING = Intl.intl("Ascending");
		private static final String TRIP_DIR_DESCENDING = Intl.intl("Descending");

		public AlarmInfoPanelModel(int unitType)
		{
			d_setpointFld = ValueFields.udFld(UnitSystem.getSource(unitType));
			d_initStateCB = new guiCheckBox(Intl.intl("Initially activated"));
			d_latchCB = new guiCheckBox(Intl.intl("Trigger only once"));
			d_tripDirDesc = new guiLabel(Intl.intl("Trip Direction:"));
			d_tripDirCombo = new guiComboBox<String>(new String[]  {TRIP_DIR_ASCENDING,  TRIP_DIR_DESCENDING} );

			// init controls
			loadTripFlags(1);

			// The setpoint and trip controls follow the enable checkbox through LinkStatus.
			LinkStatus.link(d_enableAlarmCB,
					new Component[] {d_setpointFld, d_initStateCB, d_latchCB, d_tripDirDesc, d_tripDirCombo});

		}

		public void addComponents(GridBagHelper panel, int layout)
		{
			if (layout == LAYOUT_VERTICAL)
			{
				panel.addRow(d_enableAlarmCB, d_setpointFld, GridBagHelper.Fill.HORIZONTAL);
				panel.addIdentRow(d_latchCB, 0);
				panel.addIdentRow(d_initStateCB, 0);
				panel.addIdentRow(d_tripDirDesc, d_tripDirCombo);
			}
			else
				panel.addRow(d_enableAlarmCB, d_setpointFld, d_latchCB, d_initStateCB, d_tripDirDesc, d_tripDirCombo);

		}

		private void reinitSetpoint(int unitType)
		{
			IUnitSrc newSrc = UnitSystem.getSource(unitType);
			ValueFields.setUnitSource(d_setpointFld, newSrc);
		}

		public void load(IQuantity msr, AlarmInfo ai)
		{
			load(msr.get().unitType, ai);
		}

		public void load(int unitType, AlarmInfo ai)
		{
			load(unitType, ai, false);
		}

		public void load(int unitType, AlarmInfo info, boolean semiChecked)
		{
			// Must come before the semichecked override, or setSelected would replace state 2.
			d_enableAlarmCB.setSelected(info != null);

			if (semiChecked)
				d_enableAlarmCB.setState(2);

			// The unit source is reset before the setpoint is written, so the value shows in the
			// new unit type.
			reinitSetpoint(unitType);

			// With a null alarm, the setpoint and trip controls keep their previous values.
			if (info != null)
			{
				d_setpointFld.setValue(info.setpoint);
				d_initStateCB.setSelected(TripFlags.initiallyOn(info.tripFlags));
				d_latchCB.setSelected(TripFlags.latch(info.tripFlags));

				boolean tripDirDescending = TripFlags.tripDirDescending(info.tripFlags);
				if(tripDirDescending)
					d_tripDirCombo.setSelectedItem(TRIP_DIR_DESCENDING);
				else
					d_tripDirCombo.setSelectedItem(TRIP_DIR_ASCENDING);
			}
		}

		public Optional<AlarmInfo> save()
		{
			// Unchecked and semichecked (state 2) both return empty.
			if (d_enableAlarmCB.getState() != 1)
				return Optional.empty();

			// Bits: 1 latch, 2 initially activated, 4 descending; e.g. latch plus descending gives
			// 5.
			int tripFlags = 0;

			if (d_initStateCB.isSelected())
				tripFlags |= 2;

			if(d_latchCB.isSelected())
				tripFlags |= 1;

			// Compares against the same translated constant placed in the combo, so translation
			// does not break the match.
			if(d_tripDirCombo.getSelectedItem().equals(TRIP_DIR_DESCENDING))
				tripFlags |= 4;

			return Optional.ofNullable(new AlarmInfo(d_setpointFld.getValue(), tripFlags));
		}

		private void loadTripFlags(int flags)
		{
			d_initStateCB.setSelected(TripFlags.initiallyOn(flags));
			d_latchCB.setSelected(TripFlags.latch(flags));

			boolean tripDirDesc = TripFlags.tripDirDescending(flags);

			if(tripDirDesc)
			{
				d_tripDirCombo.setSelectedItem(TRIP_DIR_DESCENDING);
			}
			else
			{
				d_tripDirCombo.setSelectedItem(TRIP_DIR_ASCENDING);
			}

		}

	}
}
