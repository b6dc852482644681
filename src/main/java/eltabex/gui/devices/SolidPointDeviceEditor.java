/*
 * Builds the editing panel for solid-phase point devices, turning a chosen measured quantity into
 * the matching SolidPointMeasurer subtype and copying field values between the panel and one or
 * more existing devices. SolidPointDeviceEditor owns one SolidPointDeviceDataPanel and hands
 * create, load, save and alarm-panel decisions to it. The data panel holds a quantity combo box
 * and three property panels. Each change of the combo's item makes updateCardSelect show only the
 * panel that fits the chosen quantity. load fills the fields from a collection of devices and
 * blanks any field whose value differs between them, and save writes back only fields that hold a
 * value, so blank fields leave each device's own value alone.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.AttachedPointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Sets;

/**
 * Device editor whose work is done by a single data panel built for the given mode; most editor
 * methods below forward to it, and the alarm panel and validation read that panel's combo box
 * directly.
 */
public class SolidPointDeviceEditor extends ADevcEditor<SolidPointMeasurer> {

    /**
     * Fields for a gauge heat flux device: gauge temperature, emissivity, and an optional heat
     * transfer coefficient that only counts while its check box is ticked.
     */
    public static class GuageHeatFluxProps extends guiPanel {

        private static final long serialVersionUID = -6098232058307237925L;

        private ValueField<UnitDouble> d_temp;
        private ValueField<Double> d_emiss;

        private guiCheckBox d_enableCoeff;
        private ValueField<UnitDouble> d_coeff;

        public GuageHeatFluxProps() {

            guiLabel tempLab = new guiLabel(Intl.intl("Gauge Temperature:"));
            d_temp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
            d_temp.setNullAllowed(true);
            // an empty temperature is shown as TMPA
            ValueFields.getFormat(d_temp).alias(null, new String[] { "TMPA" });
            // Starting at null means a new gauge shows the alias rather than a number until a
            // temperature is typed.
            d_temp.setValue(null);
            guiLabel emissLab = new guiLabel(Intl.intl("Gauge Emissivity:"));
            // Emissivity starts at 1.0 and is kept within 0 to 1 by the validator; null is also
            // accepted so load can leave the field blank when devices disagree.
            d_emiss = ValueFields.doubleFld(1.0, DoubleVR.between(0.0, 1.0, false, true));
            d_emiss.setNullAllowed(true);

            d_enableCoeff = new guiCheckBox(Intl.intl("Enable Heat Transfer Coefficient:"));
            d_coeff = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONVECTION));
            d_coeff.setNullAllowed(true);
            // The coefficient field starts disabled, and the listener keeps its enabled state in
            // step with the check box; the value itself is ignored by getCoeff while the box is
            // unticked.
            d_coeff.setEnabled(false);
            d_enableCoeff.addChangeListener((evt) -> d_coeff.setEnabled(d_enableCoeff.isSelected()));

            this.setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);

            gbh.addRow(tempLab, d_temp, 0);
            gbh.addRow(emissLab, d_emiss, 0);

            gbh.addRow(d_enableCoeff, d_coeff, 0);

            gbh.finalizeRows();
        }

        public Optional<UnitDouble> getTemp() {
            return Optional.ofNullable(d_temp.getValue());
        }

        public void setTemp(UnitDouble temp) {
            d_temp.setValue(temp);
        }

        public Optional<Double> getEmiss() {
            return Optional.ofNullable(d_emiss.getValue());
        }

        public void setEmiss(Double emiss) {
            d_emiss.setValue(emiss);
        }

        /**
         * An unticked box yields empty even when the field still shows a number, so save treats
         * that as no coefficient.
         */
        public Optional<UnitDouble> getCoeff() {

            if (d_enableCoeff.isSelected()) {
                return Optional.ofNullable(d_coeff.getValue());
            }
            return Optional.empty();
        }

        /**
         * A null coefficient unticks the box and resets the field to 0 in the SI convection unit;
         * a non-null one ticks the box and shows the value. For example, setCoeff(null) followed
         * by getCoeff() returns empty.
         */
        public void setCoeff(UnitDouble coeff) {
            d_enableCoeff.setSelected(coeff != null);
            d_coeff.setValue(d_enableCoeff.isSelected() ? coeff
                    : new UnitDouble(0.0, SIUS.unit(UnitSystem.CONVECTION)));
        }
    }

    /**
     * Single velocity field whose initial value is read from a newly built PressureCoeffMeasurer,
     * so the panel starts with that class's default characteristic velocity.
     */
    public static class PressureCoeffProps extends guiPanel {

        private static final long serialVersionUID = 9038362831755486092L;

        private ValueField<UnitDouble> d_vel;

        public PressureCoeffProps() {

            guiLabel velLab = new guiLabel(Intl.intl("Characteristic Velocity") + ":");
            d_vel = ValueFields.udFld(new PressureCoeffMeasurer("", null).getCharacteristicVel(),
                    UnitSystem.getSource(UnitSystem.VELOCITY));
            d_vel.setNullAllowed(true);

            this.setLayout(new GridBagLayout());
            GridBagHelper gbh = new GridBagHelper(this);

            gbh.addRow(velLab, d_vel, 0);

            gbh.finalizeRows();
        }

        public Optional<UnitDouble> getVel() {
            return Optional.ofNullable(d_vel.getValue());
        }

        public void setVel(UnitDouble vel) {
            d_vel.setValue(vel);
        }
    }

    /**
     * Depth field used by both the inside wall temperature and the solid density quantities; the
     * caller supplies its starting value.
     */
    public static class DepthProps extends guiPanel {

        private static final long serialVersionUID = -2411132089444480219L;

        private ValueField<UnitDouble> d_depth;

        public DepthProps(UnitDouble defValue) {
            this.setLayout(new GridBagLayout());
            guiLabel depthLab = new guiLabel(Intl.intl("Surface Depth") + ":");
            d_depth = ValueFields.udFld(defValue, UnitSystem.getSource(UnitSystem.LENGTH));
            d_depth.setNullAllowed(true);
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(depthLab, d_depth, 0);
            gbh.finalizeRows();
        }

        public Optional<UnitDouble> getDepth() {
            return Optional.ofNullable(d_depth.getValue());
        }

        public void setDepth(UnitDouble depth) {
            d_depth.setValue(depth);
        }
    }

    /**
     * Inner panel holding the quantity combo box and the three property panels; the enclosing
     * editor reads its combo box directly.
     */
    public class SolidPointDeviceDataPanel extends guiPanel {

        private static final long serialVersionUID = 1726105864786556448L;

        /**
         * Fixed at construction; CREATE leaves the quantity free to choose, while EDIT locks or
         * narrows the combo box in load.
         */
        private final IDevcEditor.Mode d_mode;

        private final QuantityComboBox d_measCombo;

        private final GuageHeatFluxProps d_heatFluxPanel;
        private final PressureCoeffProps d_pressCoeffPanel;
        private final DepthProps d_surfDepthPanel;

        public SolidPointDeviceDataPanel(IDevcEditor.Mode mode) {
            d_mode = mode;

            this.setLayout(new GridBagLayout());

            String nullName = "";
            if (mode == IDevcEditor.Mode.CREATE) {
                nullName = null;
            }

            d_measCombo = new QuantityComboBox(nullName, SolidPointMeasurer.getOutputType(),
                    new QuantityType[] { SolidPointMeasurer.getQuantityType() });

            d_heatFluxPanel = new GuageHeatFluxProps();

            d_pressCoeffPanel = new PressureCoeffProps();

            d_surfDepthPanel = new DepthProps(new UnitDouble(0.0, SI.METER));

            // Pinning the minimum size to the preferred size keeps the combo box from being
            // squeezed when the grid-bag panel is repacked as property panels show and hide.
            d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());

            // Every item event, selection or deselection, re-runs updateCardSelect so the visible
            // property panel follows the quantity.
            d_measCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    updateCardSelect();
                }
            });

            // In EDIT mode the quantity starts locked; load may unlock it again for plain devices
            // that all share one quantity.
            if (mode == IDevcEditor.Mode.EDIT) {
                d_measCombo.setEnabled(false);
            }

            GridBagHelper gb = new GridBagHelper(this);

            gb.addRow(Intl.intl("Quantity:"), d_measCombo, 0);
            gb.addRow(d_heatFluxPanel, 0);
            gb.addRow(d_pressCoeffPanel, 0);
            gb.addRow(d_surfDepthPanel, 0);

            gb.finalizeRows();

            // Run once here so the initial visibility matches the initial, possibly empty,
            // selection.
            updateCardSelect();
        }

        /**
         * Shows at most one property panel: gauge heat flux, pressure coefficient, or the depth
         * panel, which serves both inside wall temperature and solid density. With nothing
         * selected all three are hidden, and the panel is packed afterwards so its size follows
         * the visible rows.
         */
        private void updateCardSelect() {

            if (d_measCombo.getSelectedItem() != null) {

                IQuantity sel = (IQuantity) d_measCombo.getSelectedItem();

                d_heatFluxPanel.setVisible(sel.get().equals(Quantity.GAUGE_HEAT_FLUX));
                d_pressCoeffPanel.setVisible(sel.get().equals(Quantity.PRESSURE_COEFFICIENT));
                d_surfDepthPanel
                        .setVisible(sel.get().equals(Quantity.INSIDE_WALL_TEMPERATURE)
                                || sel.get().equals(Quantity.MATL_SOLID_DENSITY));

            } else {

                d_heatFluxPanel.setVisible(false);
                d_pressCoeffPanel.setVisible(false);
                d_surfDepthPanel.setVisible(false);
            }

            PyroGuiUtil.pack(this);
        }

        /**
         * In EDIT mode load leaves the combo box disabled for gauge heat flux, pressure
         * coefficient and inside wall temperature devices, so those quantities are listed here to
         * keep the alarm panel on. Every other case, solid density included, follows the combo
         * box's enabled state.
         */
        private boolean enableAlarmPanel() {

            Optional<IQuantity> opt = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);

            if (opt.isPresent() && d_mode == IDevcEditor.Mode.EDIT && (Objects.equals(opt.get().get(), Quantity.GAUGE_HEAT_FLUX)
                    || Objects.equals(opt.get().get(), Quantity.PRESSURE_COEFFICIENT) || Objects.equals(opt.get().get(),
                            Quantity.INSIDE_WALL_TEMPERATURE))) {

                return true;
            }

            return d_measCombo.isEnabled();
        }

        /**
         * Expects a non-empty collection, since the first element is read with iterator().next().
         * The per-type branches run only when every device has the same class, and each field gets
         * the shared value or null when the devices disagree. For example, two gauges with
         * emissivities 0.9 and 0.8 leave the emissivity field blank, and save then keeps both
         * values.
         */
        public void load(Collection<SolidPointMeasurer> spm) {

            boolean enableCombo = d_mode == IDevcEditor.Mode.CREATE;
            // The filter starts from the combo box's current filter, is narrowed by the branches
            // below, and is installed only after the selection is set.
            Predicate<Quantity> msrFilter = d_measCombo.getFilter();

            SolidPointMeasurer first = spm.iterator().next();
            // Counts distinct concrete classes; a gauge heat flux device loaded together with a
            // plain device gives true and drops to the EDIT fallback branch.
            boolean multiDevcTypes = spm.stream().map(s -> s.getClass()).distinct().toList().size() > 1;

            d_measCombo.setSelectedItem(null);

            if (!multiDevcTypes && first instanceof GaugeHeatFluxMeasurer) {

                UnitDouble gaugeTemp = ((GaugeHeatFluxMeasurer) first).getGaugeTemperature();
                if (DeviceEditorUtil.testIfAllElementsAreEqual(spm.stream().map(m -> ((GaugeHeatFluxMeasurer) m).getGaugeTemperature()),
                        gaugeTemp)) {

                    d_heatFluxPanel.setTemp(gaugeTemp);

                } else {

                    d_heatFluxPanel.setTemp(null);
                }

                double gaugeEmiss = ((GaugeHeatFluxMeasurer) first).getGaugeEmissivity();
                if (DeviceEditorUtil.testIfAllElementsAreEqual(spm.stream().map(s -> ((GaugeHeatFluxMeasurer) s).getGaugeEmissivity()),
                        gaugeEmiss)) {

                    d_heatFluxPanel.setEmiss(gaugeEmiss);

                } else {

                    d_heatFluxPanel.setEmiss(null);
                }

                UnitDouble htCoeff = ((GaugeHeatFluxMeasurer) first).getHeatTransferCoefficient();

                if (DeviceEditorUtil.testIfAllElementsAreEqual(spm.stream().map(s -> ((GaugeHeatFluxMeasurer) s).getHeatTransferCoefficient()),
                        htCoeff)) {

                    d_heatFluxPanel.setCoeff(htCoeff);

                } else {

                    // Differing coefficients untick the box; save then clears coefficients only if
                    // testIfAllElementsAreEqual accepts them, so differing values are kept.
                    d_heatFluxPanel.setCoeff(null);
                }

                // save never changes the quantity of these special types, so the combo box is only
                // left enabled in CREATE mode.
                d_measCombo.setEnabled(enableCombo);
            } else if (!multiDevcTypes && first instanceof PressureCoeffMeasurer) {

                UnitDouble charVel = ((PressureCoeffMeasurer) first).getCharacteristicVel();

                if (DeviceEditorUtil.testIfAllElementsAreEqual(spm.stream().map(s -> ((PressureCoeffMeasurer) s).getCharacteristicVel()),
                        charVel)) {

                    d_pressCoeffPanel.setVel(charVel);

                } else {

                    d_pressCoeffPanel.setVel(null);
                }

                d_measCombo.setEnabled(enableCombo);
            } else if (!multiDevcTypes && first instanceof InnerTempMeasurer) {

                UnitDouble depth = ((InnerTempMeasurer) first).getDepth();

                if (DeviceEditorUtil.testIfAllElementsAreEqual(spm.stream().map(s -> ((InnerTempMeasurer) s).getDepth()),
                        depth)) {

                    d_surfDepthPanel.setDepth(depth);

                } else {

                    d_surfDepthPanel.setDepth(null);
                }
                d_measCombo.setEnabled(enableCombo);
            } else if (!multiDevcTypes && first instanceof SolidDensityMeasurer) {

                UnitDouble depth = ((SolidDensityMeasurer) first).getDepth();

                if (DeviceEditorUtil.testIfAllElementsAreEqual(spm.stream().map(s -> ((SolidDensityMeasurer) s).getDepth()),
                        depth)) {

                    d_surfDepthPanel.setDepth(depth);

                } else {

                    d_surfDepthPanel.setDepth(null);
                }

                // Solid density keeps the combo box's enabled state as it is; in EDIT mode the
                // choices are narrowed to the quantities SolidDensityMeasurer's filter accepts,
                // and saveMsr can then switch among them.
                if (d_mode == IDevcEditor.Mode.EDIT) {
                    msrFilter = msrFilter.and(SolidDensityMeasurer.getQuantityFilter());
                }

            } else if (d_mode == IDevcEditor.Mode.EDIT) {
                // Mixed classes or plain devices in EDIT mode: the special quantities and the
                // solid density ones are filtered out, because saveMsr only sets the quantity and
                // cannot change a device's class. The combo box is unlocked only when all devices
                // measure one quantity; two plain devices measuring different quantities leave it
                // disabled.
                Set<Quantity> invalidMsrs = EnumSet.of(Quantity.GAUGE_HEAT_FLUX, Quantity.PRESSURE_COEFFICIENT,
                        Quantity.INSIDE_WALL_TEMPERATURE);

                msrFilter = msrFilter.and(Filters.reject(invalidMsrs));
                msrFilter = msrFilter.and(SolidDensityMeasurer.getQuantityFilter().negate());

                d_measCombo.setEnabled(spm.stream().map(s -> s.getQuantity().get()).distinct().count() == 1L);

            }

            // The selection is derived from all devices' quantities before the narrowed filter is
            // installed.
            DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_measCombo, spm.stream().map(e -> e.getQuantity()).toList());

            d_measCombo.setFilter(msrFilter);

            // Refreshes panel visibility for the selection just set.
            updateCardSelect();
        }

        /**
         * Starts from a plain SolidPointMeasurer holding the selected quantity, which may be null,
         * and replaces it with a subtype when the quantity needs extra properties. Blank fields
         * fall back to defaults: emissivity 1.0, velocity 1.0 in the SI velocity unit, depth 0 m,
         * while a blank gauge temperature or coefficient stays null. Every device gets an empty
         * name and a new AttachedPointLoc.
         */
        public SolidPointMeasurer create() {

            SolidPointMeasurer spm = new SolidPointMeasurer("", (IQuantity) d_measCombo.getSelectedItem(), new AttachedPointLoc());

            Optional<IQuantity> msrt = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);

            if (msrt.isPresent()) {

                if (Objects.equals(msrt.get().get(), Quantity.GAUGE_HEAT_FLUX)) {

                    spm = new GaugeHeatFluxMeasurer("", d_heatFluxPanel.getTemp().orElse(null),
                            d_heatFluxPanel.getEmiss().orElse(1.0), d_heatFluxPanel.getCoeff().orElse(null),
                            new AttachedPointLoc());

                } else if (Objects.equals(msrt.get().get(), Quantity.PRESSURE_COEFFICIENT)) {

                    spm = new PressureCoeffMeasurer("", d_pressCoeffPanel.getVel().orElse(SIUS.newud(1.0,
                            UnitSystem.VELOCITY)), new AttachedPointLoc());

                } else if (Objects.equals(msrt.get().get(), Quantity.INSIDE_WALL_TEMPERATURE)) {

                    spm = new InnerTempMeasurer("", d_surfDepthPanel.getDepth().orElse(new UnitDouble(0.0, SI.METER)),
                            new AttachedPointLoc());
                } else if (Objects.equals(msrt.get().get(), Quantity.MATL_SOLID_DENSITY)) {

                    spm = new SolidDensityMeasurer("", (ObjectQuantity) msrt.get(), d_surfDepthPanel.getDepth().orElse(new UnitDouble(0.0, SI.METER)),
                            new AttachedPointLoc());
                }
            }

            return spm;
        }

        /**
         * Expects a non-empty collection whose members all share the class of the first, as each
         * branch casts every element. Only fields that hold a value are written, so a field that
         * load blanked because the devices disagreed keeps each device's own value.
         */
        public void save(Collection<SolidPointMeasurer> msr) {

            SolidPointMeasurer first = msr.iterator().next();

            if (first instanceof GaugeHeatFluxMeasurer) {

                if (d_heatFluxPanel.getTemp().isPresent()) {

                    for (SolidPointMeasurer m : msr) {
                        ((GaugeHeatFluxMeasurer) m).setGaugeTemperature(d_heatFluxPanel.getTemp().get());
                    }
                }

                if (d_heatFluxPanel.getEmiss().isPresent()) {

                    for (SolidPointMeasurer m : msr) {
                        ((GaugeHeatFluxMeasurer) m).setGaugeEmissivity(d_heatFluxPanel.getEmiss().get());
                    }
                }

                // A ticked box with a value sets every coefficient; an unticked box clears them
                // only when testIfAllElementsAreEqual accepts the current coefficients, which
                // keeps differing coefficients that load showed as unticked.
                if (d_heatFluxPanel.getCoeff().isPresent()) {

                    for (SolidPointMeasurer m : msr) {
                        ((GaugeHeatFluxMeasurer) m).setHeatTransferCoefficient(d_heatFluxPanel.getCoeff().get());
                    }
                } else if (!d_heatFluxPanel.d_enableCoeff.isSelected() && DeviceEditorUtil.testIfAllElementsAreEqual(
                        msr.stream().map(m -> ((GaugeHeatFluxMeasurer) m).getHeatTransferCoefficient()).toList())) {

                    for (SolidPointMeasurer m : msr) {
                        ((GaugeHeatFluxMeasurer) m).setHeatTransferCoefficient(null);
                    }
                }

            } else if (first instanceof PressureCoeffMeasurer) {
                if (d_pressCoeffPanel.getVel().isPresent()) {
                    for (SolidPointMeasurer m : msr) {
                        ((PressureCoeffMeasurer) m).setCharacteristicVel(d_pressCoeffPanel.getVel().get());
                    }
                }
            } else if (first instanceof InnerTempMeasurer) {
                if (d_surfDepthPanel.getDepth().isPresent()) {
                    for (SolidPointMeasurer m : msr) {
                        ((InnerTempMeasurer) m).setDepth(d_surfDepthPanel.getDepth().get());
                    }
                }
            } else if (first instanceof SolidDensityMeasurer) {
                // Solid density devices may change quantity within the filter set by load, and
                // they also take the depth.
                saveMsr(msr);

                if (d_surfDepthPanel.getDepth().isPresent()) {
                    for (SolidPointMeasurer m : msr) {
                        ((SolidDensityMeasurer) m).setDepth(d_surfDepthPanel.getDepth().get());
                    }
                }

            } else {
                // Plain devices carry only a quantity, so that is all that is written.
                saveMsr(msr);
            }
        }

        /**
         * Gives each device the selected quantity together with the unit that the application's
         * current unit system maps to that quantity's unit type; with no selection the devices are
         * left unchanged.
         */
        private void saveMsr(Collection<SolidPointMeasurer> devc) {

            Optional<IQuantity> opt = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);

            if (opt.isPresent()) {

                IQuantity newMsr = opt.get();
                Unit newUnit = EltaBex.getApp().getUnitSystem().getUnit(newMsr.get().unitType);

                for (AMeasuringDevc d : devc) {
                    d.setQuantity(newMsr, newUnit);
                }
            }

        }
    }

    private final SolidPointDeviceDataPanel d_dataPanel;

    public SolidPointDeviceEditor(IDevcEditor.Mode mode) {

        d_dataPanel = new SolidPointDeviceDataPanel(mode);
    }

    @Override
    public String getDesc() {
        return Intl.intl("Solid-phase Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("SOLID");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new AttachedPointGeomEditor();
    }

    /**
     * Seeds the panel with the selected quantity, or with the fixed constructor arguments when
     * none is selected. Each call adds another item listener to the combo box, which pushes later
     * selections into the returned panel; a cleared selection leaves the panel's quantity as it
     * was.
     */
    @Override
    public AlarmInfoPanel createAlarmPanel() {

        AlarmInfoPanel alarmPanel;

        Optional<IQuantity> q = DeviceEditorUtil.getSelectedItemOrEmpty(d_dataPanel.d_measCombo);

        if (q.isPresent()) {
            alarmPanel = new AlarmInfoPanel(q.get());
        } else {
            alarmPanel = new AlarmInfoPanel(28, 0);
        }

        d_dataPanel.d_measCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                Optional<IQuantity> msr = DeviceEditorUtil.getSelectedItemOrEmpty(d_dataPanel.d_measCombo);

                if (msr.isPresent()) {
                    alarmPanel.setCurrentMsr(msr.get());
                }

            }
        });

        return alarmPanel;
    }

    @Override
    public Set<String> getFDSPreviewTypes() {
        return Sets.fromArrayHS("PROP", "DEVC");
    }

    /**
     * Wraps the single device built by the data panel in a fixed-size list.
     */
    @Override
    public Collection<SolidPointMeasurer> create() {
        return Arrays.asList(d_dataPanel.create());
    }

    @Override
    public void load(Collection<SolidPointMeasurer> spm) {
        d_dataPanel.load(spm);
    }

    @Override
    public void save(Collection<SolidPointMeasurer> msr) {
        d_dataPanel.save(msr);
    }

    @Override
    public boolean enableAlarmPanel() {
        return d_dataPanel.enableAlarmPanel();
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    /**
     * A null collection counts as valid, and so does an empty one, since allMatch is true on an
     * empty stream. Otherwise the result comes from MsrDeviceEditorUtil.validateData, given the
     * whole collection and the currently selected quantity.
     */
    @Override
    public boolean validateData(Component parent, Collection<SolidPointMeasurer> loadedObjs, boolean showWarn, boolean allowModify) {
        return loadedObjs == null ? true
                : loadedObjs.stream().allMatch((loadedObj) -> MsrDeviceEditorUtil.validateData(parent, loadedObjs,
                        (IQuantity) d_dataPanel.d_measCombo.getSelectedItem(), showWarn, allowModify));
    }
}
