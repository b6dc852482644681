/*
 * Edits a statistics device in two panels. A data panel picks a quantity and optional spatial and
 * temporal statistics, and a geometry panel picks a geometry type, each type with its own card
 * editor. The outer editor links them: changing any of the three data combos refreshes the warning
 * icons on the geometry types and the alarm panel's unit type. create and save write the data
 * selections into a device, while the geometry editor's save writes the geometry and, when
 * creating, converts the device's array type. validateData asks the user to confirm questionable
 * combinations and, when editing, changes that shrink arrays or leave the time-varying profile.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.IStatGeom.ArrayProfile;
import eltabex.domain.devices.statistics.IStatGeom.Box;
import eltabex.domain.devices.statistics.IStatGeom.GridGeom;
import eltabex.domain.devices.statistics.IStatGeom.LinearArray;
import eltabex.domain.devices.statistics.IStatGeom.Point;
import eltabex.domain.devices.statistics.IStatGeom.Rectangle;
import eltabex.domain.devices.statistics.IStatGeom.Type;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.devices.AlarmInfoPanel.AlarmInfoPanelModel;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.Point3DPanel;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;

/**
 * Implements the device editor contract for statistics devices by passing data fields to
 * StatisticsDataPanel and geometry to StatGeomEditor; each panel is created once per editor and
 * the same instance is returned every time the host asks for it.
 */
public class StatisticsDevcEditor implements IDevcEditor<StatisticsDevc> {

    /**
     * Holds the quantity and statistic selections; the geometry panel and the alarm panel read
     * them through listeners and suppliers.
     */
    private final StatisticsDataPanel d_dataPanel;
    /**
     * Returned by createGeomEditor, so the host edits the same instance that validateData asks for
     * the selected type and candidate geometry.
     */
    private final StatGeomEditor d_geomPanel;
    /** quantity fixed by the caller, or null if the user selects one */
    private final IQuantity d_fixedQuant;

    /**
     * Passes a null quantity, so the user chooses the quantity in the data panel's combo.
     */
    public StatisticsDevcEditor(final PyroMod pyMod, final Mode mode) {
        this(pyMod, null, mode);
    }

    /**
     * The data panel is built first because, when quant is null, the geometry panel's starting
     * quantity comes from that panel's quantity combo. The warning listener is added only after
     * both panels exist, since it reads one and updates the other.
     */
    public StatisticsDevcEditor(final PyroMod pyMod, final IQuantity quant, final Mode mode) {
        d_dataPanel = new StatisticsDataPanel(quant);
        d_geomPanel = new StatGeomEditor(pyMod, mode,
                quant != null ? quant.get() : d_dataPanel.d_quantCombo.getSelectedItem().get());
        d_fixedQuant = quant;

        // refresh the geometry type warnings in response to combobox selections
        d_dataPanel.addStatComboListener(e -> d_geomPanel.updateGeomWarnings(d_dataPanel.d_quantCombo.getSelectedItem().get(), d_dataPanel.d_temporalStatCombo.getSelectedItem(), d_dataPanel.d_spatialStatCombo.getSelectedItem()));
        // Runs once at construction so the statistic combos are reconciled with the starting
        // quantity; the listeners handle every later change.
        d_dataPanel.updateValidStatsForQuantity();
    }

    @Override
    public String getDesc() {
        return Intl.intl("Statistics Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("STAT");
    }

    @Override
    public Collection<StatisticsDevc> create() {
        // Produces exactly one device with an empty name, the current combo selections and a point
        // at the origin as placeholder geometry; StatGeomEditor.save later replaces that geometry.
        return Arrays.asList(d_dataPanel.create(""));
    }

    @Override
    public void save(final Collection<StatisticsDevc> obj) {
        // Only the first device of the collection is written; any others are left untouched.
        d_dataPanel.save(obj.stream().findFirst().orElse(null));
    }

    @Override
    public void load(final Collection<StatisticsDevc> obj) {
        assert obj.size() == 1;
        // Exactly one device is expected; its quantity and statistics are copied into the combos.
        d_dataPanel.load(obj.stream().findFirst().orElse(null));
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    @Override
    public Set<String> getFDSPreviewTypes() {
        // Names the record types shown in the text preview for this device.
        return Sets.fromArrayHS("PROP", "DEVC");
    }

    /*
     * @see eltabex.gui.devices.IDevcEditor#createAlarmPanel()
     */
    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The model gets the unit type for the current selection plus method references, so each
        // later load reads the statistic combos as they are at that moment, not as they were when
        // the panel was built.
        final AlarmInfoPanelModel alarmPanelModel = new StatisticSensitiveAlarmPanelModel(d_dataPanel.getSelectedUnits(),
                d_dataPanel::getSelectedSpatialStatistic, d_dataPanel::getSelectedTemporalStatistic);
        final AlarmInfoPanel alarmInfoPanel = new AlarmInfoPanel(0, alarmPanelModel);

        // Keeps the alarm panel's unit type in step whenever the quantity or either statistic
        // changes.
        d_dataPanel.addStatComboListener(e -> alarmInfoPanel.setCurrentUnitType(d_dataPanel.getSelectedUnits()));
        // a fixed quantity determines the measurement up front
        if (d_fixedQuant != null) {
            alarmInfoPanel.setCurrentMsr(d_fixedQuant);
        }
        return alarmInfoPanel;
    }

    /**
     * Alarm model whose unit type is computed from the measured quantity together with both
     * selected statistics through StatisticsDevc.getUnitType, instead of from the quantity alone.
     */
    public static class StatisticSensitiveAlarmPanelModel extends AlarmInfoPanelModel {
        private Supplier<QuantityStat> temporalStatSupplier;
        private Supplier<QuantityStat> spatialStatSupplier;

        /**
         * The spatial supplier comes before the temporal one, matching the order of the method
         * references passed in createAlarmPanel.
         */
        public StatisticSensitiveAlarmPanelModel(final int unitType, final Supplier<QuantityStat> spatialStat,
                final Supplier<QuantityStat> temporalStat) {
            super(unitType);
            temporalStatSupplier = temporalStat;
            spatialStatSupplier = spatialStat;
        }

        @Override
        public void load(final IQuantity msr, final AlarmInfo ai) {
            // With no measurement the fixed default unit type written here is kept; otherwise the
            // unit type is recomputed from the quantity and the statistics the suppliers return
            // right now.
            int unitType = 28;
            if (msr != null) {
                unitType = StatisticsDevc.getUnitType(msr.get(), spatialStatSupplier.get(), temporalStatSupplier.get());
            }
            super.load(unitType, ai);
        }
    }

    /*
     * @see eltabex.gui.devices.IDevcEditor#createTripPanel()
     */
    @Override
    public TripFlagsPanel createTripPanel() {
        return new TripFlagsPanel();
    }

    /*
     * @see eltabex.gui.devices.IDevcEditor#createCtrlInputPanel(eltabex.PyroMod, eltabex.gui.devices.NamePnl)
     */
    @Override
    public ControlSelPnl createCtrlInputPanel(final PyroMod domain, final NamePnl namePnl) {
        // A throwaway device built from the current selections decides whether the device can take
        // a control input; it is never stored in the model.
        final StatisticsDevc tempDevc = this.create().iterator().next();
        // no pin defined, so cannot be an input
        if (tempDevc == null || !(((ISignalSink) tempDevc).getInputPin() instanceof OneLogicInPin)) {
            // Reached when the device's input pin is not a single logic input pin; the caller then
            // gets no control input panel.
            return null;
        } else {
            // freeze option only for freezable devices
            final String lbl = tempDevc instanceof IFreezable ? Intl.intl("Freeze Output:") : null;
            final String tt = tempDevc instanceof IFreezable ? Intl.intl("Freezes the output of the device when a control activates.") : null;
            // The label and tooltip are null when the device cannot freeze its output, so no
            // freeze option is offered.
            final ControlSelPnl eventPanel = new ControlSelPnl(domain.getControls(), lbl, tt);
            // The temporary device takes the name typed in the name panel so the preview shows
            // records under that name; without a name no name source is set.
            if (namePnl != null && namePnl.save().isPresent()) { // need to use temp device for preview panel
                tempDevc.setName(namePnl.save().get());
                eventPanel.setNameSrc(namePnl.getNameField(), Arrays.asList(tempDevc));
            }
            return eventPanel;
        }
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return d_geomPanel;
    }

    private static boolean promptUserToContinue(final Component parent, final String message) {
        // Shows a yes/no dialog and treats only the yes answer as consent, since JOptionPane's
        // OK_OPTION and YES_OPTION share one value; No or closing the dialog yields false.
        final int choice = JOptionPane.showConfirmDialog(parent, message, Intl.intl("Warning"), JOptionPane.YES_NO_OPTION);
        return choice == JOptionPane.OK_OPTION;
    }

    @Override
    public boolean validateData(final Component parent, final Collection<StatisticsDevc> loadedObjs,
            final boolean showWarn, final boolean allowModify) {
        // All selections are read up front; the checks below run in a fixed order, and the first
        // warning the user declines ends validation with false.
        final Quantity selectedQuant = d_dataPanel.getSelectedQuantity().get();
        final QuantityStat selectedSpatial = d_dataPanel.getSelectedSpatialStatistic();
        final QuantityStat selectedTemporal = d_dataPanel.getSelectedTemporalStatistic();
        final IStatGeom.Type selectedGeom = d_geomPanel.getSelectedGeomType();
        // not comparable
        if (!selectedQuant.isCompatible(selectedSpatial) && showWarn) {
            // Every compatibility prompt also needs showWarn, and so do the edit checks further
            // down; with showWarn false nothing here can fail and the method returns true.
            if (!promptUserToContinue(parent, String.format(Intl.intl("The quantity '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedQuant.name, selectedSpatial.displayName))) {
                return false;
            }
        }

        // Same check as above, this time between the quantity and the temporal statistic.
        if (!selectedQuant.isCompatible(selectedTemporal) && showWarn) {
            if (!promptUserToContinue(parent, String.format(Intl.intl("The quantity '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedQuant.name, selectedTemporal.displayName))) {
                return false;
            }
        }
        // two statistics not comparable
        if (!QuantityStat.isCompatible(selectedSpatial, selectedTemporal) && showWarn) {
            // Checks the spatial and temporal statistics against each other, regardless of the
            // quantity.
            if (!promptUserToContinue(parent, String.format(Intl.intl("The statistic '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedSpatial.displayName, selectedTemporal.displayName))) {
                return false;
            }
        }

        // The geometry check includes the spatial statistic; with no spatial statistic the message
        // names the quantity, otherwise it names the statistic.
        if (!StatisticsDevc.isCompatible(selectedQuant, selectedSpatial, selectedGeom) && showWarn) {
            if (selectedSpatial == null) {
                if (!promptUserToContinue(parent, String.format(Intl.intl("The quantity '%1$s' and the geometry type '%2$s' may not be compatible. Would you like to proceed?"), selectedQuant.name, selectedGeom.name))) {
                    return false;
                }
            } else {
                final String statName = selectedSpatial.displayName;
                if (!promptUserToContinue(parent, String.format(Intl.intl("The geometry type '%1$s' and the statistic '%2$s' may not be compatible. Would you like to proceed?"), selectedGeom.name, statName))) {
                    return false;
                }
            }
        }

        // if this is an edit case, warn if there are connected inputs
        if (showWarn && loadedObjs != null) {
            // Reached only when editing existing devices; the candidate geometry is built from the
            // active geometry card and the loaded devices are not changed.
            final IStatGeom editorGeom = d_geomPanel.createGeom();
            // Example: a loaded array with 10 points and an editor geometry with 4 points triggers
            // the prompt, while 10 or more points does not; devices whose geometry is not an array
            // are skipped.
            final boolean promptReduceDevices = loadedObjs.stream()
                    // only arrays
                    .filter(obj -> obj.getStatGeom().isArray())
                    // array will be reduced
                    .anyMatch(obj -> editorGeom.getNumPoints() < obj.getStatGeom().getNumPoints());

            if (promptReduceDevices && !promptUserToContinue(parent, Intl.intl("Reducing the number of devices in the array may cause those inputs to be disconnected from other devices or controls. Do you want to proceed?"))) {
                return false;
            }

            // Prompts only for a change away from the time-varying profile; a steady-state array
            // edited to time-varying passes without a question.
            final boolean promptChangeArrayProfile = loadedObjs.stream()
                    // only arrays
                    .filter(obj -> obj.getStatGeom().isArray())
                    // only care about changes from time varying to steady
                    .anyMatch(obj -> obj.getStatGeom().getArrayProfile().equals(ArrayProfile.TIME_VARYING)
                            && !obj.getStatGeom().getArrayProfile().equals(editorGeom.getArrayProfile()));

            if (promptChangeArrayProfile && !promptUserToContinue(parent, Intl.intl("Changing the Array Profile to 'Steady-State' may cause inputs to other devices or controls to be disconnected. Do you want to proceed?"))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Panel with three combos for quantity, spatial statistic and temporal statistic; the outer
     * editor reads its selections and adds its own listeners to all three.
     */
    private static class StatisticsDataPanel extends guiPanel {
        private static final long serialVersionUID = 1L;

        private final QuantityComboBox d_quantCombo;
        private final StatisticsComboBox d_spatialStatCombo;
        private final StatisticsComboBox d_temporalStatCombo;

        public StatisticsDataPanel(final IQuantity defType) {
            super();
            // use combo box that only shows statistics-compatible inputs
            d_quantCombo = new QuantityComboBox(p -> !p.statistics.isEmpty());

            // Pinning the minimum size at the preferred size stops the layout from squeezing the
            // combo narrower than its content.
            d_quantCombo.setMinimumSize(d_quantCombo.getPreferredSize());

            // A null default leaves the combo on whatever it selects initially.
            if (defType != null) {
                d_quantCombo.setSelectedItem(defType);
            }

            final List<QuantityStat> spatialStatOptions = QuantityStat.getSupportedSpatialList();
            // The returned list must accept this insertion; the leading null entry lets the user
            // pick no spatial statistic, so getSelectedSpatialStatistic can return null.
            spatialStatOptions.add(0, null);// null option for "No spatial statistic"
            d_spatialStatCombo = new StatisticsComboBox(spatialStatOptions);

            final List<QuantityStat> temporalStatOptions = QuantityStat.getSupportedTemporalList();
            // Same leading null entry for the temporal list, so getSelectedTemporalStatistic can
            // also return null.
            temporalStatOptions.add(0, null);// null option for "No temporal statistic"
            d_temporalStatCombo = new StatisticsComboBox(temporalStatOptions);

            // update compatible stats whenever a selection changes
            d_quantCombo.addItemListener(e -> updateValidStatsForQuantity());
            d_temporalStatCombo.addItemListener(e -> updateValidStatsForQuantity());
            d_spatialStatCombo.addItemListener(e -> updateValidStatsForQuantity());

            // Two-column layout: each label sits left of its combo and "wrap" starts the next row.
            setLayout(new MigLayout("insets 0"));
            add(new guiLabel(Intl.intl("Quantity:")));
            add(d_quantCombo, "grow, wrap");

            add(new guiLabel(Intl.intl("Spatial Statistic:")));
            add(d_spatialStatCombo, "grow, wrap");

            add(new guiLabel(Intl.intl("Temporal Statistic:")));
            add(d_temporalStatCombo, "grow, wrap");
        }

        /**
         * Adds item listeners to all 3 combo boxes - Used to alert other panels of changes in quantity selection and influence their
         * behavior
         */
        public void addStatComboListener(final ItemListener e) {
            // These listeners run alongside the reconciliation listeners added in the constructor;
            // the geometry warnings and the alarm unit type are both driven this way.
            d_quantCombo.addItemListener(e);
            d_temporalStatCombo.addItemListener(e);
            d_spatialStatCombo.addItemListener(e);
        }

        /**
         * Function to be called when the inputted quantity changes, allows the statistics comboboxes to reconcile incompatible
         * selections by selecting option
         */
        private void updateValidStatsForQuantity() {
            // The spatial combo is reconciled first and the temporal combo second, both against
            // the quantity selected now.
            d_spatialStatCombo.updateSelectedObjs(d_quantCombo.getSelectedItem().get(), d_spatialStatCombo.getSelectedItem());
            d_temporalStatCombo.updateSelectedObjs(d_quantCombo.getSelectedItem().get(), d_spatialStatCombo.getSelectedItem());
        }

        public void load(final StatisticsDevc devc) {
            // The quantity is set before the statistics, so any reconciliation its change triggers
            // happens before the saved statistics are applied.
            d_quantCombo.setSelectedItem(devc.getQuantity());
            d_spatialStatCombo.setSelectedItem(devc.getSpatialStat());
            d_temporalStatCombo.setSelectedItem(devc.getTemporalStat());
        }

        public StatisticsDevc create(final String name) {
            // The new device takes the caller's name and a point at the origin as its first
            // geometry.
            return new StatisticsDevc(name, d_quantCombo.getSelectedItem(),
                    d_spatialStatCombo.getSelectedItem(),
                    d_temporalStatCombo.getSelectedItem(),
                    new Point(new Point3d()));
        }

        public void save(final StatisticsDevc devc) {
            // Writes the quantity and both statistics, including null for no statistic, onto the
            // given device; the geometry is left to the geometry editor.
            final IQuantity quant = d_quantCombo.getSelectedItem();
            devc.setQuantity(quant);
            devc.setSpatialStat(d_spatialStatCombo.getSelectedItem());
            devc.setTemporalStat(d_temporalStatCombo.getSelectedItem());
        }

        public int getSelectedUnits() {
            final IQuantity baseQuant = d_quantCombo.getSelectedItem();
            final QuantityStat spatialStat = d_spatialStatCombo.getSelectedItem();
            final QuantityStat temporalStat = d_temporalStatCombo.getSelectedItem();
            // The unit type comes from the quantity combined with both statistics, either of which
            // may be null.
            return StatisticsDevc.getUnitType(baseQuant.get(), spatialStat, temporalStat);
        }

        public QuantityStat getSelectedSpatialStatistic() {
            return d_spatialStatCombo.getSelectedItem();
        }

        public QuantityStat getSelectedTemporalStatistic() {
            return d_temporalStatCombo.getSelectedItem();
        }

        public IQuantity getSelectedQuantity() {
            return d_quantCombo.getSelectedItem();
        }
    }

    /**
     * Card-based geometry editor: a combo picks the geometry type and a CardLayout shows the
     * matching sub-editor, found in d_editors by the type's name.
     */
    private static class StatGeomEditor extends guiPanel implements IGeomEditor<IStatGeom> {
        private static final long serialVersionUID = 1L;

        private final Mode d_mode;
        /**
         * Both flags start true and change only in load, where edit mode narrows the combo to
         * either array types or single types.
         */
        private boolean d_allowArray = true;
        private boolean d_allowSingle = true;

        private final StatGeomCombo d_typeCombo;
        private final CardLayout d_cardManager;
        private final guiPanel d_cardPanel;
        /**
         * Maps a type name to its sub-editor; the BOX and GRID names share one volume editor.
         */
        private final Map<String, IStatGeomEditor> d_editors;

        public StatGeomEditor(final PyroMod pymod, final Mode mode, final Quantity initQuantity) {
            super();
            d_mode = mode;
            d_typeCombo = new StatGeomCombo(StatGeomCombo.getOptions());
            d_typeCombo.addItemListener(e -> updateLayout());

            d_cardPanel = new guiPanel();

            d_cardManager = new CardLayout();
            d_cardPanel.setLayout(d_cardManager);

            d_editors = new HashMap<>();

            // One volume editor serves both BOX and GRID, since it switches between a volume and
            // an entire mesh with its radio buttons.
            final VolumeStatGeomEditor volumeEditor = new VolumeStatGeomEditor(pymod);
            d_editors.put(Type.POINT.name, new PointStatGeomEditor());
            d_editors.put(Type.RECTANGLE.name, new PlaneStatGeomEditor());
            d_editors.put(Type.BOX.name, volumeEditor);
            d_editors.put(Type.POINT_ARRAY.name, new LinearArrayGeomEditor(Type.POINT_ARRAY, mode));
            d_editors.put(Type.BOX_ARRAY.name, new LinearArrayGeomEditor(Type.BOX_ARRAY, mode));
            // add editor panels to card editor
            for (final Map.Entry<String, IStatGeomEditor> kvPair : d_editors.entrySet()) {
                // HashMap order makes the card order arbitrary, which is why init shows the POINT
                // card explicitly instead of relying on whichever card was added first.
                d_cardPanel.add(kvPair.getValue().getEditorPanel(), kvPair.getKey());
            }
            // GRID is mapped after the card loop, so the shared volume editor enters the card
            // panel once, under the BOX name; GRID is not a combo option, so no card by that name
            // is needed.
            d_editors.put(Type.GRID.name, volumeEditor);
            // init runs after every editor exists so each one can be reset to its defaults.
            init(initQuantity);

            setLayout(new MigLayout());
            add(new guiLabel(Intl.intl("Geometry Type:")));
            add(d_typeCombo, "wrap");
            add(d_cardPanel, "span 2, wrap");
        }

        @Override
        public String getGeomName() {
            return Intl.intl("Statistics Geometry");
        }

        @Override
        public guiPanel getPanel() {
            return this;
        }

        private void updateLayout() {
            // Each combo selection shows the card registered under the selected type's name.
            d_cardManager.show(d_cardPanel, d_typeCombo.getSelectedItem().name);
        }

        // Initializes the geometry editor with the selected quantity and statistics from StatisticsDevcEditor, allowing it to display
        // appropriate options based on the selected inputs
        private void init(final Quantity initQuantity) {
            // Selecting POINT and showing its card puts the combo and the visible card into the
            // same state before defaults are loaded.
            d_typeCombo.setSelectedItem(Type.POINT);
            d_cardManager.show(d_cardPanel, Type.POINT.name);
            for (final IStatGeomEditor geomEditor : d_editors.values()) {
                // The shared volume editor appears twice among the map values, so its init runs
                // twice and loads the same default box both times.
                geomEditor.init();
            }
            // no statistics selected yet, updated when the selection changes
            d_typeCombo.updateSelectedStats(initQuantity, null, null);
        }

        @Override
        public void load(final Collection<? extends IPyroGeomSrc> geoms) {
            assert geoms.size() == 1;
            final IPyroGeomSrc geomSrc = geoms.iterator().next();
            // The local geometry of the source is used; anything that is not a statistics geometry
            // leaves the editor unchanged.
            final IGeom probablyStatGeom = geomSrc.getGeom().getLocalGeom();
            if (probablyStatGeom instanceof IStatGeom) {
                final IStatGeom statGeom = (IStatGeom) probablyStatGeom;
                // in edit mode restrict user to selecting things like the current settings
                if (d_mode == Mode.EDIT) {
                    // Example: editing a point array leaves only array types in the combo, so it
                    // cannot become a single point or box; editing a single type removes both
                    // array types.
                    if (statGeom.isArray()) {
                        d_allowArray = true;
                        d_allowSingle = false;
                    } else {
                        d_allowArray = false;
                        d_allowSingle = true;
                    }
                } else {
                    // When creating we allow anything selected
                    d_allowArray = true;
                    d_allowSingle = true;
                }
                // turn off the options the user doesn't have
                reduceAllowedItemsForMode();

                // The combo was filtered just above, before this selection, so the type picked
                // here is still among the filtered items.
                Type type = statGeom.getType();
                // The combo has no GRID entry, so a mesh geometry is shown under BOX, whose card
                // is the shared volume editor.
                if (type.equals(Type.GRID)) {
                    type = Type.BOX;
                }
                d_typeCombo.setSelectedItem(type);
                // The editor is looked up by the real type, so a GRID geometry still reaches the
                // volume editor, which then selects its mesh radio button.
                final IStatGeomEditor activeEditor = d_editors.get(statGeom.getType().name);
                activeEditor.load(statGeom); // load geometry from type
            }
        }

        @Override
        public void save(final Collection<? extends IPyroGeomSrc> geoms) {
            assert geoms.size() == 1;
            // The geometry comes from the card that is selected, not from any other card.
            final IStatGeom geom = createGeom();

            final IPyroGeomSrc geomSrc = geoms.iterator().next();
            // In create mode the device may convert its array type to fit the new geometry before
            // the geometry is set; edits replace the geometry node directly.
            if (d_mode.equals(Mode.CREATE)) {
                if (geomSrc instanceof StatisticsDevc) {
                    final StatisticsDevc statDevc = (StatisticsDevc) geomSrc;
                    statDevc.forceArrayTypeConversion(geom);
                    statDevc.setGeom(GeomNodeUtil.newNode(geom));
                } else {
                    assert (false);
                }
            } else {
                geomSrc.setGeom(GeomNodeUtil.newNode(geom));
            }
        }

        public IStatGeom createGeom() {
            // Each call builds a new geometry from the active card's current fields.
            return getActiveEditor().save();
        }

        public Type getSelectedGeomType() {
            return d_typeCombo.getSelectedItem();
        }

        public IStatGeomEditor getActiveEditor() {
            // The lookup uses the type name, the same key the card panel uses.
            return d_editors.get(getSelectedGeomType().name);
        }

        @Override
        public boolean validateData(final Collection<? extends IPyroGeomSrc> geoms, final boolean showWarn,
                final boolean allowModify) {
            // Delegates to the validation this panel inherits from guiPanel; the geometry sources
            // are not inspected.
            return validateData(showWarn, allowModify);
        }

        @Override
        public int getNumFaces() {
            // Statistics geometry has no faces, so the count is zero and the names and order are
            // empty.
            return 0;
        }

        @Override
        public String[] getFaceNames() {
            return new String[0];
        }

        @Override
        public int[] getFaceOrder(final IGeomNode geom) {
            return new int[0];
        }

        public void updateGeomWarnings(final Quantity selectedQuantity, final QuantityStat selectedTemporal,
                final QuantityStat selectedSpatial) {
            // The temporal statistic is the second parameter but is forwarded after the spatial
            // one; the outer editor's listener passes temporal before spatial to match this order.
            d_typeCombo.updateSelectedStats(selectedQuantity, selectedSpatial, selectedTemporal);
        }

        private void reduceAllowedItemsForMode() {
            // Example: after a point array is loaded in edit mode, the default POINT selection is
            // filtered out, so the first remaining type is selected and its card shown.
            final Type initialType = d_typeCombo.getSelectedItem();
            final Collection<Type> initialTypes = d_typeCombo.getAllItems();
            // filter for mode
            d_typeCombo.setItems(initialTypes.stream()
                    .filter(getModeFilter())
                    .collect(Collectors.toList()));
            // ensure we can still represent type
            if (!d_typeCombo.contains(initialType)) {
                d_typeCombo.setSelectedIndex(0);
            }
            // Showing the card here keeps the visible card matched to the final selection whether
            // or not filtering changed it.
            d_cardManager.show(d_cardPanel, d_typeCombo.getSelectedItem().name);
        }

        private Predicate<Type> getModeFilter() {
            // load never sets both flags false; with both true every type passes.
            if (!d_allowSingle) {
                return type -> type.array;
            } else if (!d_allowArray) {
                return type -> !type.array;
            } else {
                return Predicates.alwaysTrue();
            }
        }

        /**
         * Type combo that marks each entry with a warning icon when that type is incompatible with
         * the current quantity and spatial statistic.
         */
        private static class StatGeomCombo extends guiComboBox<Type> {
            private static final long serialVersionUID = 1L;
            private Quantity selectedQuantity;
            private QuantityStat selectedSpatial = null;

            private static List<Type> getOptions() {
                // Five types are offered; GRID is absent and is reached through the BOX card.
                return Arrays.asList(Type.POINT, Type.RECTANGLE, Type.BOX, Type.POINT_ARRAY, Type.BOX_ARRAY);
            }

            public StatGeomCombo(final Collection<Type> options) {
                super(options);
                // the renderer marks geometry types incompatible with the current selection
                setRenderer(new StatisticsGeomTypeRenderer());
            }

            public void updateSelectedStats(final Quantity quantity, final QuantityStat spatialStat,
                    final QuantityStat temporalStat) {
                // The renderer reads only the quantity and the spatial statistic; repaint redraws
                // the icons with the new values.
                selectedQuantity = quantity;
                selectedSpatial = spatialStat;
                repaint();
            }

            /**
             * Not static, so it can read the enclosing combo's current quantity and spatial
             * statistic every time a cell is painted.
             */
            private class StatisticsGeomTypeRenderer extends DefaultListCellRenderer {

                private static final long serialVersionUID = 1L;

                /**
                 * Loaded once and shared by every renderer instance.
                 */
                private static final ImageIcon s_warningIcon = PyroGuiUtil.loadEltaBexIcon("bad.png");

                @Override
                public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                        final boolean isSelected, final boolean cellHasFocus) {
                    // The super call sets colours for selection and focus; the text, tooltip and
                    // icon are then replaced.
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    decorateCells(value);

                    return this;
                }

                private void decorateCells(final Object value) {
                    if (value instanceof Type) {
                        final Type type = (Type) value;
                        setText(type.name);
                        setToolTipText(type.tooltip);
                        // The icon is cleared explicitly because the renderer label is reused for
                        // every cell and would otherwise keep the icon from the cell drawn before.
                        if (StatisticsDevc.isCompatible(selectedQuantity, selectedSpatial, type)) {
                            setIcon(null);
                        } else {
                            setIcon(s_warningIcon);
                        }
                    }
                }
            }
        }

        /**
         * Interface for the editing panels that each relate to a specific statistics geometry type
         *
         */
        private static interface IStatGeomEditor {
            /**
             * Resets the fields to the editor's default geometry; StatGeomEditor.init calls it
             * once for each map entry.
             */
            void init();

            /**
             * Receives only geometries of the type the editor is registered under, since
             * implementations cast without checking.
             */
            void load(IStatGeom geom);

            /**
             * Returns a new geometry on each call, built from the current field values.
             */
            IStatGeom save();

            guiPanel getEditorPanel();
        }

        private static class PointStatGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;

            private Point3DPanel d_location;

            public PointStatGeomEditor() {
                super();
                setLayout(new MigLayout());

                d_location = new Point3DPanel(Intl.intl("Location"));
                add(d_location, "span, wrap");
            }

            @Override
            public void init() {
                // The default is a point at the origin.
                load(new Point(new Point3d()));
            }

            @Override
            public void load(final IStatGeom geom) {
                // The point's coordinates are wrapped with Geometry.LU for the panel and converted
                // back the same way in save.
                final Point3d loc = ((Point) geom).loc;
                d_location.load(new UnitPoint3D(loc, Geometry.LU));
            }

            @Override
            public Point save() {
                final UnitPoint3D nonStatLoc = d_location.save();
                return new Point(nonStatLoc.getPoint3dValue(Geometry.LU));
            }

            @Override
            public guiPanel getEditorPanel() {
                return this;
            }
        }

        // Used for both point arrays and box arrays
        private static class LinearArrayGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;
            private final Mode d_mode;
            private final Type d_type;
            private final ValueField<Integer> d_numPoints;
            private final Point3DPanel d_p1;
            private final Point3DPanel d_p2;
            private final Point3DPanel d_delta; // may be null
            private final guiComboBox<ArrayProfile> d_arrayOptionCombo;

            public LinearArrayGeomEditor(final Type type, final Mode mode) {
                super();
                setLayout(new MigLayout());

                d_mode = mode;
                d_type = type;
                // The point count is limited to the range from 2 to 100.
                d_numPoints = ValueFields.intFld(IntVR.between(2, 100, true, true));
                d_p1 = new Point3DPanel(Intl.intl("Point 1:"), false, 0, true, false);
                d_p2 = new Point3DPanel(Intl.intl("Point 2:"), false, 0, true, false);
                d_arrayOptionCombo = new ArrayTypeComboBox();

                add(new guiLabel(Intl.intl("Profile:")), "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
                add(d_arrayOptionCombo, "grow, gaptop 0, gapleft 0, gapbottom 3, gapright 6, span 2, wrap");

                add(new guiLabel(Intl.intl("Num Points:")), "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
                add(d_numPoints, "grow, gaptop 0, gapleft 0, gapbottom 3, gapright 6, span 2, wrap");

                d_p1.addToPanel(this, 0, 0);
                d_p2.addToPanel(this, 0, 0);
                // Only box arrays get a delta panel; for point arrays d_delta stays null, and both
                // save and load check the type before touching it.
                if (isBoxArrayType()) {
                    d_delta = new Point3DPanel(Intl.intl("Delta:"), false, 0, true, false);
                    d_delta.addToPanel(this, 0, 0);
                } else {
                    d_delta = null;
                }
            }

            private boolean isBoxArrayType() {
                return d_type.equals(Type.BOX_ARRAY);
            }

            @Override
            public IStatGeom save() {
                final int numPoints = d_numPoints.getValue();
                final UnitPoint3D up1 = d_p1.save();
                final UnitPoint3D up2 = d_p2.save();
                // Point arrays store a zero delta.
                final Point3d delta = isBoxArrayType() ? d_delta.save().getPoint3dValue(Geometry.LU) : new Point3d();
                return new LinearArray(d_arrayOptionCombo.getSelectedItem(), up1.getPoint3dValue(Geometry.LU), up2.getPoint3dValue(Geometry.LU), delta, numPoints);
            }

            @Override
            public void init() {
                // Defaults: steady-state profile, two points from (0,0,0) to (1,1,1) and a zero
                // delta.
                load(new LinearArray(ArrayProfile.STEADY_STATE, new Point3d(0, 0, 0), new Point3d(1, 1, 1), new Point3d(0, 0, 0), 2));
            }

            @Override
            public void load(final IStatGeom geom) {
                final LinearArray arrayGeom = (LinearArray) geom;
                d_numPoints.setValue(arrayGeom.numPoints);
                d_p1.load(new UnitPoint3D(arrayGeom.p1, Geometry.LU));
                d_p2.load(new UnitPoint3D(arrayGeom.p2, Geometry.LU));
                // The delta is read only for box array geometries, the type whose editor owns a
                // delta panel.
                if (geom.getType().equals(Type.BOX_ARRAY)) {
                    d_delta.load(new UnitPoint3D(arrayGeom.delta.x, arrayGeom.delta.y, arrayGeom.delta.z, Geometry.LU));
                }
                d_arrayOptionCombo.setSelectedItem(arrayGeom.profile);
            }

            @Override
            public guiPanel getEditorPanel() {
                return this;
            }

            @Override
            public boolean validateData(final boolean showWarn, final boolean allowModify) {
                // The inherited checks run first; if they fail, no dialog is shown.
                if (!super.validateData(showWarn, allowModify)) {
                    return false;
                }
                // Asks only in create mode, only for the steady-state profile and only with
                // showWarn; unlike promptUserToContinue, only an explicit No rejects, so closing
                // the dialog proceeds.
                if (d_mode.equals(Mode.CREATE) && d_arrayOptionCombo.getSelectedItem().equals(ArrayProfile.STEADY_STATE) && showWarn) {
                    final int userChoice = JOptionPane.showConfirmDialog(getParent(), Intl.intl("Devices with `Profile` set to `Steady-State` cannot be used as inputs to controls or other devices. Do you want to proceed?"), Intl.intl("Warning"), JOptionPane.YES_NO_OPTION);
                    if (userChoice == JOptionPane.NO_OPTION) {
                        return false;
                    }
                }
                return true;
            }

        }

        private static class PlaneStatGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;

            private AARectangleEditor d_planeEditor;

            public PlaneStatGeomEditor() {
                super();
                setLayout(new MigLayout());

                d_planeEditor = new AARectangleEditor(false);
                add(d_planeEditor, "span, wrap");
            }

            @Override
            public void init() {
                // The default is an AARectangle from its no-argument constructor.
                load(new Rectangle(new AARectangle()));
            }

            @Override
            public void load(final IStatGeom geom) {
                final Rectangle rect = (Rectangle) geom;
                // Each field of the statistics rectangle is copied into an AARectangle for the
                // shared rectangle editor.
                d_planeEditor.load(new AARectangle(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny, rect.d_maxx, rect.d_maxy, rect.flipped));
            }

            @Override
            public IStatGeom save() {
                // The rectangle editor's data is wrapped in a new statistics rectangle.
                return new Rectangle(d_planeEditor.saveData());
            }

            @Override
            public guiPanel getEditorPanel() {
                return this;
            }

        }

        private static class VolumeStatGeomEditor extends guiPanel implements IStatGeomEditor {
            private static final long serialVersionUID = 1L;

            private final AABoxGeomEditor d_editor;
            // These components are disabled if there are no grid geometries
            private final GridComboBox d_gridCombo;
            private final guiRadioButton d_gridRb;
            private final guiRadioButton d_boxRb;

            private final boolean d_gridGeomAllowed; // no grid if no grid geoms

            public VolumeStatGeomEditor(final PyroMod pymod) {
                super();
                setLayout(new MigLayout());

                d_editor = new AABoxGeomEditor(false, false);

                // Computed once when the editor is built, so meshes added later do not enable the
                // mesh option for this editor.
                d_gridGeomAllowed = pymod.getGridManager().flatten(Grid.class).size() > 0;
                d_gridCombo = new GridComboBox(pymod.getGridManager());
                d_gridRb = new guiRadioButton(Intl.intl("Record in an entire mesh:"));
                d_boxRb = new guiRadioButton(Intl.intl("Record in a volume:"));
                // Grouping makes the two radio buttons mutually exclusive, so at most one
                // recording mode is selected.
                new guiButtonGroup(new AbstractButton[] { d_boxRb, d_gridRb });

                // Each radio button is linked to the control it governs.
                LinkStatus.link(d_gridRb, d_gridCombo);
                LinkStatus.link(d_boxRb, d_editor);

                add(d_boxRb, "wrap");
                add(d_editor, "span, wrap");

                add(d_gridRb);
                add(d_gridCombo, "span, wrap");
            }

            @Override
            public void init() {
                // Loading the default box from (0,0,0) to (1,1,1) also selects the volume radio
                // button.
                load(new Box(new Point3d(0, 0, 0), new Point3d(1, 1, 1)));
                // Without any mesh the mesh choice is disabled, leaving the volume as the only
                // option.
                if (!d_gridGeomAllowed) {
                    d_gridRb.setEnabled(false);
                    d_gridCombo.setEnabled(false);
                }
            }

            @Override
            public void load(final IStatGeom geom) {
                // Geometries of any other type leave the fields unchanged.
                if (geom.getType().equals(Type.BOX)) {
                    d_boxRb.setSelected(true);
                    d_editor.load((Box) geom);
                } else if (geom.getType().equals(Type.GRID)) {
                    d_gridRb.setSelected(true);
                    d_gridCombo.setSelectedItem(((GridGeom) geom).grid);
                }
            }

            @Override
            public IStatGeom save() {
                // One radio button is expected to be selected; if neither is, the fallback returns
                // a box with both corners at the origin.
                if (d_boxRb.isSelected()) {
                    final AABoxGeom tempGeom = d_editor.save();
                    // Only the min and max corners of the edited box are kept.
                    return new Box(tempGeom.min, tempGeom.max);
                } else if (d_gridRb.isSelected()) {
                    return new GridGeom(d_gridCombo.getSelectedItem());
                } else {
                    assert (false);
                    return new Box(new Point3d(), new Point3d());
                }
            }

            @Override
            public guiPanel getEditorPanel() {
                return this;
            }
        }
    }

    /**
     * Combo listing every ArrayProfile value, shown by name with its description as the tooltip.
     */
    public static class ArrayTypeComboBox extends guiComboBox<ArrayProfile> {
        private static final long serialVersionUID = 1L;

        public ArrayTypeComboBox() {
            super(ArrayProfile.values());
            setRenderer(new ArrayTypeListCellRenderer());
        }

        private static class ArrayTypeListCellRenderer extends DefaultListCellRenderer {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                    final boolean isSelected, final boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // The cast assumes every list value is an ArrayProfile.
                final ArrayProfile profile = (ArrayProfile) value;
                setText(profile.name);
                setToolTipText(profile.description);

                return this;
            }
        }
    }

    /*
     * @see eltabex.gui.devices.IDevcEditor#enableAlarmPanel()
     */
    @Override
    public boolean enableAlarmPanel() {
        // Statistics devices always offer an alarm panel.
        return true;
    }
}
