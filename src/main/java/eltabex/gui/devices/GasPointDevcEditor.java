/*
 * Edits gas-phase point measuring devices in a dialog, for one device or several at once. The data
 * panel holds a quantity combo box and four property sub-panels, and it shows only the sub-panel
 * that matches the selected quantity. Loading fills each field with the value all devices share,
 * or leaves it blank when they differ. Saving writes back only the fields that are not blank, so
 * values that differ between devices survive a group edit. Each sub-panel's load and save cast
 * every element, so they need a non-empty collection made only of their own measurer subclass.
 */
package eltabex.gui.devices;

import static eltabex.Intl.intl;
import static eltabex.gui.devices.DeviceEditorUtil.testIfAllElementsAreEqual;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.measurers.AdiabaticSurfTempGasMeasurer;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

/**
 * Adapts the generic device editor hooks to one GasPointDeviceDataPanel. d_fixedMsr, when it is
 * not null, pins the quantity the alarm panel works with.
 */
public class GasPointDevcEditor extends ADevcEditor<GasPointMeasurer> {

	
	private final String d_desc;
	private final String d_defName;
	private final GasPointDeviceDataPanel d_dataPanel;
	/**
	 * Holds the type given to the constructor. The two-argument constructor leaves it null, so the
	 * alarm panel then follows the combo box alone.
	 */
	private final IQuantity d_fixedMsr;
	
	public GasPointDevcEditor(PyroMod pyMod, IDevcEditor.Mode mode) {
		// A null type means the data panel starts with no quantity preselected.
		this(pyMod, intl("Gas-phase Device"), intl("GAS"), null, mode);
	}
	
	public GasPointDevcEditor(PyroMod pyMod, String desc, String defName, IQuantity type, IDevcEditor.Mode mode) {
		d_desc = desc;
		d_defName = defName;
		// The data panel gets the same type and selects it in the quantity combo when it is not
		// null.
		d_dataPanel = new GasPointDeviceDataPanel(pyMod, type, mode);
		d_fixedMsr = type;
	}
	

	@Override
	public String getDefName() { return d_defName; }


	@Override
	public String getDesc() { return d_desc; }


	@Override
	public Set<String> getFDSPreviewTypes() { return Sets.fromArrayHS("PROP", "DEVC"); }


	@Override
	public AlarmInfoPanel createAlarmPanel() {

		AlarmInfoPanel alarmPanel;

		// Reads the quantity combo's current selection as an Optional, so a blank selection can be
		// handled without a null check here.
		Optional<IQuantity> q = DeviceEditorUtil.getSelectedItemOrEmpty(d_dataPanel.d_measCombo);
		if ( q.isPresent() ) {
			//	ALARM:	initialize with a default alarm type
			alarmPanel = new AlarmInfoPanel(q.get());
		} else {
			//	ALARM:	something came up blank, cannot initialize alarm type
			alarmPanel = new AlarmInfoPanel(28, 0);
		}

		//	ALARM:	let the alarm panel know when new measurement types are selected
		d_dataPanel.d_measCombo.addItemListener((ItemEvent e) -> {
			// Only SELECTED events are passed on. The DESELECTED event fired for the previous item
			// is ignored, so the alarm panel is never handed the quantity being left.
			if ( e.getStateChange() == ItemEvent.SELECTED ) {
				alarmPanel.setCurrentMsr((IQuantity)d_dataPanel.d_measCombo.getSelectedItem());
			}
		});

		// This runs after the listener is registered and after the initial setup, so a fixed
		// quantity overrides whatever the combo showed at that moment.
		if ( d_fixedMsr != null ) {
			//	ALARM:	if the quantity is fixed, use it
			alarmPanel.setCurrentMsr(d_fixedMsr);
		}

		// The returned panel keeps listening to the combo for as long as the combo exists.
		return alarmPanel;
	}




	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() { return new FreePointGeomEditor(); }
	
	@Override
	public void load(Collection<GasPointMeasurer> gpm) {
		d_dataPanel.load(gpm);
	}
	
	@Override
	public Collection<GasPointMeasurer> create() {
		// Builds exactly one device with an empty name. Its kind follows the combo's quantity, and
		// it gets a fresh FreePointLoc from the data panel.
		return Arrays.asList(d_dataPanel.create(""));
	}


	@Override
	public void save(Collection<GasPointMeasurer> msr) {
		d_dataPanel.save(msr);
	}


	@Override
	public boolean enableAlarmPanel() {
		// The alarm panel is usable exactly when the quantity combo is enabled, which load sets
		// from the mode, the device count and the device classes.
		return d_dataPanel.enableAlarmPanel();
	}


	@Override
	public boolean validateData(Component parent, Collection<GasPointMeasurer> loadedObjs, boolean showWarn, boolean allowModify) {
		// A null collection passes validation without checking anything.
		if (loadedObjs == null) {
			return true;
		}
		
		// Every element is checked against the quantity currently in the combo, not against its
		// own quantity. An empty collection passes, because allMatch returns true on an empty
		// stream.
		return loadedObjs.stream().allMatch(loadedObj ->
			MsrDeviceEditorUtil.validateData(parent, loadedObjs, (IQuantity) d_dataPanel.d_measCombo.getSelectedItem(), showWarn, allowModify)
			);
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	
	public static class AdiabaticSurfTempGasProps extends guiPanel {

		private static final long serialVersionUID = 6L;
		private ValueField<Double> d_emissivity;
		private ValueField<UnitDouble> d_heatTransferCoeff;
		
		public AdiabaticSurfTempGasProps () {
			d_emissivity = ValueFields.doubleFld();
			// The coefficient field takes its unit from the current unit system's convection unit
			// source.
			d_heatTransferCoeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONVECTION));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {intl("Emissivity:"), d_emissivity});
			gb.addRow(new Object[] {intl("Heat Transfer Coefficient"), d_heatTransferCoeff});
			gb.finalizeRows();
			
			//	force data properties to represent defaults
			load( Arrays.asList(new AdiabaticSurfTempGasMeasurer("", null)) );
		}
		
		
		/**
		 * The collection must be non-empty and hold only AdiabaticSurfTempGasMeasurer elements, or
		 * the cast fails. For example, emissivities 0.9 and 0.8 leave the emissivity field blank,
		 * while two values of 0.9 show 0.9.
		 */
		public void load ( Collection<GasPointMeasurer> astgm ) {
			AdiabaticSurfTempGasMeasurer first = (AdiabaticSurfTempGasMeasurer) astgm.iterator().next();
			
			if(testIfAllElementsAreEqual(astgm.stream().map(e -> ((AdiabaticSurfTempGasMeasurer) e).getEmissivity()), first.getEmissivity())) {
				d_emissivity.setValue(first.getEmissivity());
			} else {
				d_emissivity.setValue(null);
			}
			if(testIfAllElementsAreEqual(astgm.stream().map(e -> ((AdiabaticSurfTempGasMeasurer) e).getHeatTransferCoeff()), first.getHeatTransferCoeff())) {
				d_heatTransferCoeff.setValue(first.getHeatTransferCoeff());
			} else {
				d_heatTransferCoeff.setValue(null);
			}
		}
		
		/**
		 * A blank field writes nothing, so each device keeps its own value. A value the user types
		 * is copied to every device in the collection.
		 */
		public void save ( Collection<GasPointMeasurer> astgm ) {
			if(!d_emissivity.isEmpty()) {
				for(GasPointMeasurer t: astgm) {
					((AdiabaticSurfTempGasMeasurer) t).setEmissivity(d_emissivity.getValue());
				}
			}
			if(!d_heatTransferCoeff.isEmpty()) {
				for(GasPointMeasurer t: astgm) {
					((AdiabaticSurfTempGasMeasurer) t).setHeatTransferCoeff(d_heatTransferCoeff.getValue());
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Links a device to one control, which is picked from a filtered list of the model's controls.
	 */
	public static class ControlValueDeviceProps extends guiPanel {
	
		final static long serialVersionUID = 1;
		
		private final guiComboBox<ControlBridge> d_controlCombo;
		
		public ControlValueDeviceProps ( PyroMod pyMod ) {
			
			setLayout(new GridBagLayout());
			
			// The combo box lists the controls of the model's control manager, narrowed by the
			// filter in ControlBridgeComboBox.
			d_controlCombo = new ControlBridgeComboBox(pyMod.getControls());
			// Pinning the minimum size to the preferred size keeps the grid layout from shrinking
			// the combo box.
			d_controlCombo.setMinimumSize(d_controlCombo.getPreferredSize());
			
			JButton editControlsBtn = new JButton(intl("Edit..."));
			editControlsBtn.addActionListener((ActionEvent e) -> {
				// This opens the control editor on the current selection. The user may delete that
				// control there, which is why the selection is checked afterwards.
				Actions.editControls((ControlBridge) d_controlCombo.getSelectedItem());
				//	the selected control may have been deleted by the end user,
				//	in which case the first available control is selected
				if ( d_controlCombo.getSelectedItem() == null && d_controlCombo.getItemCount() > 0 ) {
					d_controlCombo.setSelectedIndex(0);
				}
			});
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.addRow(new Object[] { intl("Control:"), d_controlCombo, editControlsBtn });
			gbh.finalizeRows();
		}
		
		
		public void load ( ControlValueDevice devc ) {
			//	because this is a special filtered combo box, it is possible
			//	for the selected item to be null (if the filter
			//	has rejected all elements in the combo box for any reason)
			d_controlCombo.setSelectedItem(devc.getLinkedControl());
		}
		
		public void save ( ControlValueDevice devc ) {
			// This can store null when nothing is selected. validateData returns false in that
			// case, so null is rejected when validation runs first.
			devc.setLinkedControl((ControlBridge) d_controlCombo.getSelectedItem());
		}
		
		@Override
		public boolean validateData ( boolean showWarn, boolean allowModify ) {
			// The base panel's checks run first, and their failure ends validation before the
			// control check.
			if ( !super.validateData(showWarn, allowModify) ) {
				return false;
			}
			if ( d_controlCombo.getSelectedItem() == null ) {
				
				if ( showWarn ) {
					guiDialog.showInvalidEntryMessage(this, intl("Please choose a Control."));
				}
				// Focus moves to the combo box only when the caller allows the dialog to be
				// changed.
				if ( allowModify ) {
					d_controlCombo.requestFocus();
				}
				
				return false;
			}
			return true;
		}
		
		/**
		 * Offers only control bridges that are fed by a CustomCtrl or that report themselves as
		 * math controls.
		 */
		public static class ControlBridgeComboBox extends PyroComboBox<ControlBridge> {
		
			final static long serialVersionUID = 1;
		
			public ControlBridgeComboBox ( ControlMgr mgr ) {
				super(mgr, ControlBridge.class);
				setFilter((ControlBridge cb) -> isCustomControlBridge(cb) || isMathematicControlBridge(cb));
			}
			
			private static boolean isCustomControlBridge ( ControlBridge cb ) {
				// A bridge whose input pin has no connections fails this test. When the pin has
				// several sources, only the first one returned is checked.
				if ( cb.getInputPin().getConnections().size() > 0 ) {
					ISignalSource src = cb.getInputPin().getConnectedSources().iterator().next();
					return (src instanceof CustomCtrl);
				}
				return false;
			}
			
			private static boolean isMathematicControlBridge( ControlBridge cb ) {
				return cb.isMathControl();
			}
		}
		
	}
		
		
	/**
	 * Edits the bead and radiation properties shared by one or more thermocouples.
	 */
	private static class ThermocoupleProps extends guiPanel {
		
		private static final long serialVersionUID = 904712893678455207L;
		private ValueField<UnitDouble> d_beadDiam;
		private ValueField<Double> d_emissivity;
		private ValueField<UnitDouble> d_beadDensity;
		private ValueField<UnitDouble> d_beadSpecHeat;

		public ThermocoupleProps () {
			// Each unit field takes its unit source from the current unit system.
			d_beadDiam = ValueFields.udFld(UnitSystem.getSource(UnitSystem.SMALL_LENGTH));
			d_emissivity = ValueFields.doubleFld();
			d_beadDensity = ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
			d_beadSpecHeat = ValueFields.udFld(UnitSystem.getSource(UnitSystem.SPEC_HEAT));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { intl("Bead Diameter:"), d_beadDiam});
			gb.addRow(new Object[] { intl("Emissivity:"), d_emissivity});
			gb.addRow(new Object[] { intl("Bead Density:"), d_beadDensity});
			gb.addRow(new Object[] { intl("Bead Specific Heat:"), d_beadSpecHeat});
			gb.finalizeRows();
			// Loading a fresh Thermocouple fills the fields with that class's defaults before any
			// real device is loaded.
			load(Arrays.asList(new Thermocouple("", null)));
		}

		/**
		 * The collection must be non-empty and hold only Thermocouple elements. Each of the four
		 * fields shows the shared value, or stays blank when any two devices differ.
		 */
		public void load ( Collection<GasPointMeasurer> tc ) {
			Thermocouple first = (Thermocouple) tc.iterator().next();
			if(testIfAllElementsAreEqual(tc.stream().map(e -> ((Thermocouple) e).getBeadDiameter()), first.getBeadDiameter())) {
				d_beadDiam.setValue(first.getBeadDiameter());
			} else {
				d_beadDiam.setValue(null);
			}
			if(testIfAllElementsAreEqual(tc.stream().map(e -> ((Thermocouple) e).getEmissivity()), first.getEmissivity())) {
				d_emissivity.setValue(first.getEmissivity());
			} else {
				d_emissivity.setValue(null);
			}
			if(testIfAllElementsAreEqual(tc.stream().map(e -> ((Thermocouple) e).getBeadDensity()), first.getBeadDensity())) {
				d_beadDensity.setValue(first.getBeadDensity());
			} else {
				d_beadDensity.setValue(null);
			}
			if(testIfAllElementsAreEqual(tc.stream().map(e -> ((Thermocouple) e).getBeadSpecHeat()), first.getBeadSpecHeat())) {
				d_beadSpecHeat.setValue(first.getBeadSpecHeat());
			} else {
				d_beadSpecHeat.setValue(null);
			}
		}

		/**
		 * Only fields that are not blank are written. A blank field leaves every thermocouple's
		 * own value unchanged.
		 */
		public void save ( Collection<GasPointMeasurer> tc ) {
			if(!d_beadDiam.isEmpty()) {
				for(GasPointMeasurer t: tc) {
					((Thermocouple) t).setBeadDiameter(d_beadDiam.getValue());
				}	
			}
			if(!d_emissivity.isEmpty()) {
				for(GasPointMeasurer t: tc) {
					((Thermocouple) t).setEmissivity(d_emissivity.getValue());
				}	
			}
			if(!d_beadDensity.isEmpty()){
				for(GasPointMeasurer t: tc) {
					((Thermocouple) t).setBeadDensity(d_beadDensity.getValue());
				}	
			}
			if(!d_beadSpecHeat.isEmpty()) {
				for(GasPointMeasurer t: tc) {
					((Thermocouple) t).setBeadSpecHeat(d_beadSpecHeat.getValue());
				}	
			}
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Any entries are accepted here. There are no range checks on diameter, emissivity,
			// density or specific heat.
			return true;
		}
	}

	
	/**
	 * Edits gauge temperature and an optional heat transfer coefficient. A checkbox decides
	 * whether the coefficient applies at all.
	 */
	private static class GaugeHeatFluxGasProps extends guiPanel {

		private static final long serialVersionUID = 904712893678455209L;
		private ValueField<UnitDouble> d_gaugeTemperature;
		private ValueField<UnitDouble> d_heatTransferCoeff;
		private guiCheckBox d_enableHeatTransferCoeff =  new guiCheckBox(intl("Enable Heat Transfer Coefficient:"));

		public GaugeHeatFluxGasProps () {

			d_heatTransferCoeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONVECTION));
			d_gaugeTemperature = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
			// The gauge temperature may be null. Its format also gets the listed alias for the
			// null value, so a blank field is a valid entry.
			d_gaugeTemperature.setNullAllowed(true);
			ValueFields.getFormat(d_gaugeTemperature).alias(null, new String[] { "TMPA" });
			d_gaugeTemperature.setValue(null);

			// if not selected, do not allow user to set the value of the heat Transfer Coefficient
			d_heatTransferCoeff.setEnabled(false);
			// Every change to the checkbox state reapplies it, which keeps the field's enabled
			// state in step with the checkbox.
			d_enableHeatTransferCoeff.addChangeListener(( evt ) -> {
				d_heatTransferCoeff.setEnabled(d_enableHeatTransferCoeff.isSelected());
			});

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { intl("Gauge Temperature:"), d_gaugeTemperature, 0} );
			gb.addRow(new Object[] { d_enableHeatTransferCoeff, d_heatTransferCoeff, 0} );
			gb.finalizeRows();

			// Loading a fresh measurer sets the field and checkbox defaults, including the
			// checkbox state.
			load( Arrays.asList(new GaugeHeatFluxGasMeasurer("", null)) );
		}

		public void load ( Collection<GasPointMeasurer> ghfg ) {
			// The collection must be non-empty and hold only GaugeHeatFluxGasMeasurer elements, or
			// the cast fails.
			GaugeHeatFluxGasMeasurer first = (GaugeHeatFluxGasMeasurer)ghfg.iterator().next();
			if(first != null) {
				if(testIfAllElementsAreEqual(ghfg.stream().map(e -> ((GaugeHeatFluxGasMeasurer) e).getGaugeTemperature()), first.getGaugeTemperature())) {
					d_gaugeTemperature.setValue(first.getGaugeTemperature());
				} else {
					d_gaugeTemperature.setValue(null);
				}

				if(testIfAllElementsAreEqual(ghfg.stream().map(e -> ((GaugeHeatFluxGasMeasurer) e).getHeatTransferCoefficient()), first.getHeatTransferCoefficient())) {
					d_heatTransferCoeff.setValue(first.getHeatTransferCoefficient());
				} else {
					d_heatTransferCoeff.setValue(null);
				}

				// The coefficient is null when the devices have no coefficient or when their
				// coefficients differ. For example, two gauges at 10 and 20 leave the checkbox
				// unchecked and the field showing a placeholder of 0.0 in the SI convection unit,
				// ready if the user checks the box.
				boolean isNull = (d_heatTransferCoeff.getValue() == null);
				d_enableHeatTransferCoeff.setSelected( !isNull );
				if( isNull ) {
					d_heatTransferCoeff.setValue(new UnitDouble(0.0, SIUS.unit(UnitSystem.CONVECTION)));
				}
			}
		}

		public void save ( Collection<GasPointMeasurer> ghfg ) {
			// A blank gauge temperature writes nothing, so each device keeps its own value.
			if(!d_gaugeTemperature.isEmpty()) {
				for(GasPointMeasurer g: ghfg) {
					((GaugeHeatFluxGasMeasurer)g).setGaugeTemperature(d_gaugeTemperature.getValue());
				}
				
			}
			// When the box is checked, a coefficient that is not blank goes to every device. When
			// it is unchecked, the coefficients are set to null only if the one-argument equality
			// test on the current values passes. Otherwise they are left as they were.
			if(d_enableHeatTransferCoeff.isSelected()) {
				if(!d_heatTransferCoeff.isEmpty()) {
					for(GasPointMeasurer g: ghfg) {
						((GaugeHeatFluxGasMeasurer)g).setHeatTransferCoefficient(d_heatTransferCoeff.getValue());
					}
				}
			} else if(testIfAllElementsAreEqual(ghfg.stream().map(g -> ((GaugeHeatFluxGasMeasurer)g).getHeatTransferCoefficient()).toList())) {
				for(GasPointMeasurer g: ghfg) {
					((GaugeHeatFluxGasMeasurer)g).setHeatTransferCoefficient(null);
				}
			}
		}
	}
	
	
	/**
	 * Edits the activity level of FED measurers. Levels 1 to 3 sit at combo indices 0 to 2.
	 */
	private static class FEDMeasureProps extends guiPanel {
		private static final long serialVersionUID = 904712039286455207L;
		private final guiComboBox<Integer> d_activityCombo;

		public FEDMeasureProps () {
			// The renderer shows a label for each level. A null item shows an empty string, and
			// any other number falls back to the light activity label.
			d_activityCombo = new guiComboBox<Integer>(new Integer[] {1,2,3});
			d_activityCombo.setRenderer( new MappedListCellRenderer<Integer>( (Integer activity) -> {
				if ( activity == null )
					return "";
				switch ( activity.intValue() ) {
					case 1:
						return intl("Rest");
					case 2:
						return intl("Light Activity");
					case 3:
						return intl("Heavy Activity");
				}
				return intl("Light Activity");
			}));
			d_activityCombo.setMinimumSize(d_activityCombo.getPreferredSize());
			// Level 2 is selected first, then the load of a default FEDMeasurer sets the real
			// starting value.
			d_activityCombo.setSelectedItem(2);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {intl("Activity Level:"), d_activityCombo});
			gb.finalizeRows();
			load(Arrays.asList(new FEDMeasurer("", null)));
		}

		public void load ( Collection<GasPointMeasurer> fm ) {
			// Each level is reduced by one to give a combo index. For example, level 3 becomes
			// index 2, which shows heavy activity. The helper decides the selection when the
			// levels differ.
			DeviceEditorUtil.setComboBoxIndexForMultipleDevices(d_activityCombo, fm.stream().map(f -> ((FEDMeasurer) f).getActivityLevel() - 1).toList());
		}

		public void save ( Collection<GasPointMeasurer> fm ) {
			// An index of -1 means nothing is selected, and then no device changes. Otherwise the
			// index plus one is written back, so index 0 saves level 1.
			if(d_activityCombo.getSelectedIndex() >= 0) {
				for(GasPointMeasurer g: fm) {
					((FEDMeasurer) g).setActivityLevel(d_activityCombo.getSelectedIndex()+1);
				}
			}
		}

	}
	
	
	
	/**
	 * Combines the quantity combo with the four property sub-panels. The selected quantity decides
	 * both which sub-panel is shown and which measurer class create builds.
	 */
	public static class GasPointDeviceDataPanel extends guiPanel {

		private static final long serialVersionUID = 3844599879929888196L;

		private final IDevcEditor.Mode d_mode;

		/**
		 * The outer editor also reads this combo for the alarm panel and for validation, so its
		 * selection is shared state.
		 */
		private final QuantityComboBox d_measCombo;
		
		private final ThermocoupleProps d_thermocouplePanel;
		private final GaugeHeatFluxGasProps d_gaugeHeatFluxGasPanel;
		private final AdiabaticSurfTempGasProps d_AdiabaticSurfTempGasPanel;
		private final FEDMeasureProps d_FEDMeasurePanel;

		public GasPointDeviceDataPanel ( PyroMod pyMod, IQuantity defType, IDevcEditor.Mode mode ) {

			pyMod.getDevices();

			d_mode = mode;

			setLayout(new GridBagLayout());

			// In CREATE mode the combo's first constructor argument is null; in every other mode
			// it is an empty string.
			String nullName = "";
			if ( mode == IDevcEditor.Mode.CREATE ) {
				nullName = null;
			}
			// The offered quantities come from GasPointMeasurer's output type and its single
			// quantity type.
			d_measCombo = new QuantityComboBox(nullName, GasPointMeasurer.getOutputType(), new QuantityType[] { GasPointMeasurer.getQuantityType()});
			d_thermocouplePanel = new ThermocoupleProps();
			d_gaugeHeatFluxGasPanel = new GaugeHeatFluxGasProps();
			d_AdiabaticSurfTempGasPanel = new AdiabaticSurfTempGasProps();
			d_FEDMeasurePanel = new FEDMeasureProps();
			
			d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());
			
			// Both SELECTED and DESELECTED events rerun updateCardSelect, so the visible sub-panel
			// always follows the selection.
			d_measCombo.addItemListener((ItemEvent e) -> {
				updateCardSelect();
			});
			
			if ( defType != null ) {
				d_measCombo.setSelectedItem(defType);
			}
			
			if ( mode == IDevcEditor.Mode.EDIT ) {
				// In EDIT mode the combo starts disabled. load may enable it again, depending on
				// the devices it receives.
				d_measCombo.setEnabled(false);
			}

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { intl("Quantity:"), d_measCombo, 0 } );
			gb.addRow(new Object[] { d_thermocouplePanel , 0, 1.0});
			gb.addRow(new Object[] { d_gaugeHeatFluxGasPanel , 0, 1.0});
			gb.addRow(new Object[] { d_AdiabaticSurfTempGasPanel , 0, 1.0 });
			gb.addRow(new Object[] { d_FEDMeasurePanel , 0, 1.0});
			gb.finalizeRows();
			// This sets the initial visibility, because setting defType may not have fired an
			// event, for example when defType is null.
			updateCardSelect();
		}

		/**
		 * Shows at most one sub-panel, picked by comparing the selection's underlying Quantity,
		 * and hides all four when nothing is selected. It then repacks so the dialog resizes to
		 * the visible content.
		 */
		private void updateCardSelect() {
			IQuantity sel = (IQuantity)d_measCombo.getSelectedItem();
			if(sel == null) {
				d_thermocouplePanel.setVisible(false);
				d_gaugeHeatFluxGasPanel.setVisible(false);
				d_AdiabaticSurfTempGasPanel.setVisible(false);
				d_FEDMeasurePanel.setVisible(false);
			} else {
				d_thermocouplePanel.setVisible(sel.get().equals(Quantity.THERMOCOUPLE));
				d_gaugeHeatFluxGasPanel.setVisible(sel.get().equals(Quantity.GAUGE_HEAT_FLUX_GAS));
				d_AdiabaticSurfTempGasPanel.setVisible(sel.get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS));
				d_FEDMeasurePanel.setVisible(sel.get().equals(Quantity.FED));
			}
			PyroGuiUtil.pack(this);
		}
		
		
		public void load ( Collection<GasPointMeasurer> gpm ) {
			//	the combo box stays editable in creation mode,
			//	or when only one device is loaded
			
			boolean enableCombo = d_mode == IDevcEditor.Mode.CREATE || gpm.size() == 1;
			
			// Starts from the combo's current filter, which the EDIT branch below may narrow
			// before it is applied again.
			Predicate<Quantity> msrFilter = d_measCombo.getFilter();
			
			GasPointMeasurer first = gpm.iterator().next();

			boolean special = false;
			// Counts the distinct runtime classes among the devices. For example, a Thermocouple
			// loaded with a plain GasPointMeasurer gives 2, so neither sub-panel branch runs.
			boolean multipleDevcTypes = gpm.stream().map(g -> g.getClass()).distinct().toList().size() > 1;
			// Each special branch needs every device to share one class. The check only looks at
			// the first device because all of them share its class.
			if(!multipleDevcTypes && first instanceof Thermocouple) {
				d_thermocouplePanel.load(gpm);
				d_measCombo.setEnabled(enableCombo);
				special = true;
			} else if(!multipleDevcTypes && first instanceof GaugeHeatFluxGasMeasurer) {
				d_gaugeHeatFluxGasPanel.load(gpm);
				d_measCombo.setEnabled(enableCombo);
				special = true;
			} else if(!multipleDevcTypes && first instanceof AdiabaticSurfTempGasMeasurer) {
				d_AdiabaticSurfTempGasPanel.load(gpm);
				d_measCombo.setEnabled(enableCombo);
				special = true;
			} else if(!multipleDevcTypes && first instanceof FEDMeasurer) {
				d_FEDMeasurePanel.load(gpm);
				d_measCombo.setEnabled(enableCombo);
				special = true;
			} else {
				
				// In EDIT mode, plain or mixed devices get a filter that removes the thermocouple,
				// gauge heat flux and adiabatic surface temperature quantities from the combo.
				if ( d_mode == IDevcEditor.Mode.EDIT ) {
					
					Predicate<Quantity> reject = Filters.reject(
							Quantity.THERMOCOUPLE,
							Quantity.GAUGE_HEAT_FLUX_GAS,
							Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS
							);
					msrFilter = msrFilter.and(reject);
					
					//	enable the combo box only if all loaded
					//	devices are of one type and share the same quantity
					if ( !multipleDevcTypes && testIfAllElementsAreEqual(gpm.stream().map(e -> e.getQuantity()), first.getQuantity()) ) {
						d_measCombo.setEnabled(true);
					} else {
						d_measCombo.setEnabled(false);
					}
				}
			}
			
			// The combo selection is set from every device's quantity. The helper chooses what to
			// show when the quantities differ.
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_measCombo, gpm.stream().map(g -> g.getQuantity()).toList());
			
			// The narrowed filter is applied only after the selection has been set.
			d_measCombo.setFilter(msrFilter);
			
			// After a special branch the sub-panels are refreshed here. Other changes rely on the
			// item listener when the selection event fires.
			if(special)
				updateCardSelect();
		}

		/**
		 * Builds one device at a new FreePointLoc, using the subclass that matches the selected
		 * quantity.
		 */
		public GasPointMeasurer create ( String name ) {
			//	create the device type matching the selected quantity
			Optional<IQuantity> optItem = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);
			if ( optItem.isPresent() ) {
				IQuantity item = optItem.get();
				if(item.get().equals(Quantity.THERMOCOUPLE)) {
					return new Thermocouple(name, new FreePointLoc());
				} else if(item.get().equals(Quantity.GAUGE_HEAT_FLUX_GAS)) {
					return new GaugeHeatFluxGasMeasurer(name, new FreePointLoc());
				} else if(item.get().equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS)) {
					return new AdiabaticSurfTempGasMeasurer(name, new FreePointLoc()); 
				} else if(item.get().equals(Quantity.FED)) {
					return new FEDMeasurer(name, new FreePointLoc()); 
				} else {
					// Any other quantity gives a plain GasPointMeasurer that carries the selected
					// quantity itself.
					return new GasPointMeasurer(name, item, new FreePointLoc());
				}
			}
			// With no selection, the device is created with a null quantity.
			return new GasPointMeasurer(name, null, new FreePointLoc());
		}

		public void save ( Collection<GasPointMeasurer> msr ) {
			// With no quantity selected, nothing is saved at all.
			if(d_measCombo.getSelectedItem() != null) {
				boolean multipleDevcTypes = msr.stream().map(g -> g.getClass()).distinct().toList().size() > 1;
				GasPointMeasurer first = msr.iterator().next();
				//	quantity name in the combo box is always defined
				if(!multipleDevcTypes && first instanceof Thermocouple ) {
					// These asserts run only when assertions are enabled. They check that the
					// combo still matches the subclass being saved.
					assert Objects.equals(((IQuantity)d_measCombo.getSelectedItem()).get(), Quantity.THERMOCOUPLE);
					d_thermocouplePanel.save(msr);
				} else if(!multipleDevcTypes && first instanceof GaugeHeatFluxGasMeasurer) {
					assert Objects.equals(((IQuantity)d_measCombo.getSelectedItem()).get(), Quantity.GAUGE_HEAT_FLUX_GAS);
					d_gaugeHeatFluxGasPanel.save(msr);
				} else if(!multipleDevcTypes && first instanceof AdiabaticSurfTempGasMeasurer) {
					assert Objects.equals(((IQuantity)d_measCombo.getSelectedItem()).get(), Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS);
					d_AdiabaticSurfTempGasPanel.save(msr);
				} else if(!multipleDevcTypes && first instanceof FEDMeasurer) {
					assert Objects.equals(((IQuantity)d_measCombo.getSelectedItem()).get(), Quantity.FED);
					d_FEDMeasurePanel.save(msr);
				} else {
					// Plain or mixed devices all get the selected quantity, together with the unit
					// the application's unit system gives for that quantity's unit type.
					Optional<IQuantity> newMsr = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);					
					UnitSystem us = EltaBex.getApp().getUnitSystem();
					if ( newMsr.isPresent() ) {
						Unit newUnit = us.getUnit(newMsr.get().get().unitType);
						for(GasPointMeasurer g: msr) {
							g.setQuantity(newMsr.get(), newUnit);
						}
					}
				}
			}

		}

		/**
		 * Tied to the combo's enabled state, so the alarm panel is usable only when the quantity
		 * can be edited.
		 */
		public boolean enableAlarmPanel() {
			return d_measCombo.isEnabled();
		}

	}



}
