/*
 * Edits HVAC measuring devices of either the duct or the node kind, chosen by a type code that
 * decides both which device class create builds and which quantities the combo box offers. A
 * private data panel holds a quantity combo and a temporal statistic combo, copies their values in
 * and out of the devices, and reads the owning editor's type. While loading devices of one class
 * it may switch that type and refilter. The alarm panel takes its unit type from the two combos
 * and is refreshed whenever either changes. Validation combines the panel's own checks with a unit
 * change confirmation from MsrDeviceEditorUtil.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.hvac.AHvacGeomComponent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.IGeomEditor;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IdentityHashSet;

public class HvacDevcEditor extends ADevcEditor<HvacDevice> {
    /**
     * Type codes stored in d_type; getTypeAsQuantityType maps them to the quantity category used
     * to filter the combo box.
     */
    public final static int DUCT = 0;
    public final static int NODE = 1;

    private final String d_desc;
    private final String d_defName;

    private final HvacDevcDataPanel d_dataPanel;
    /**
     * Not final because load can switch it to match the devices being edited, and the quantity
     * filter must be rebuilt after each change.
     */
    private int d_type;

    public HvacDevcEditor(PyroMod     pymod,
                          IDevcEditor.Mode mode,
                          int         type) {
        this(pymod, Intl.intl("HVAC Device"), Intl.intl("HVAC"), mode, type);
    }

    public HvacDevcEditor(PyroMod     pyMod,
                          String      desc,
                          String      defName,
                          IDevcEditor.Mode mode,
                          int         type) {
        d_desc    = desc;
        d_defName = defName;
        d_type   = type;

        // Built after d_type is set, because the panel's constructor calls updateDlg, which reads
        // the type through getType and would otherwise see the default 0, that is DUCT.
        d_dataPanel  = new HvacDevcDataPanel(pyMod, this, mode);
    }

	@Override
	public Collection<HvacDevice> create() {
        // Both device kinds start with an empty name and the quantity now selected, which may be
        // null; any type other than DUCT or NODE yields null instead of a collection.
        IQuantity meas = (IQuantity)d_dataPanel.d_measCombo.getSelectedItem();
        if(d_type == DUCT) {
            return Arrays.asList(new DuctDevice("", meas));
        }
        if(d_type == NODE) {
            return Arrays.asList(new NodeDevice("", meas));
        }
        return null;
	}

	@Override
	public void save(Collection<HvacDevice> obj) {
        if(obj.isEmpty()) {
            create();
        } else {
            d_dataPanel.save(obj);
        }
	}

	@Override
	public void load(Collection<HvacDevice> obj) {
        d_dataPanel.load(obj);
	}

    @Override
    public boolean enableAlarmPanel() {
        // The alarm panel is offered only while the quantity combo is enabled, and load disables
        // it for several devices that end with no common selection.
        return d_dataPanel.canEditQuantity();
    }

    @Override
    public String getDesc() {
        return d_desc;
    }

    @Override
    public String getDefName() {
        return d_defName;
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    @Override
    public IGeomEditor<?> createGeomEditor() {
        return null;
    }

    @Override
    public boolean validateData(Component                 parent,
                                Collection<HvacDevice> loadedObjs,
                                boolean                   showWarn,
                                boolean                   allowModify) {
        // With nothing loaded there is nothing to compare against, so validation passes; otherwise
        // MsrDeviceEditorUtil compares against the quantity now selected and may ask the user to
        // confirm a unit type change.
        if(loadedObjs == null) { return true; }

        return loadedObjs.stream()
                         .allMatch(loadedObj -> MsrDeviceEditorUtil.validateData(parent,
                                                                                 loadedObjs,
                                                                                 (IQuantity)d_dataPanel.d_measCombo.getSelectedItem(),
                                                                                 showWarn,
                                                                                 allowModify));
    }

    public int getType() {
        return d_type;
    }
    public void setType(int type) {
        d_type = type;
    }

    /**
     * Throws for any value other than DUCT or NODE, so an editor built with another type fails as
     * soon as its data panel calls updateDlg.
     */
    public static QuantityType getTypeAsQuantityType(int type) {
        if(type == DUCT) {
            return QuantityType.HVAC_DUCT;
        } else if(type == NODE) {
            return QuantityType.HVAC_NODE;
        } else {
            throw new IllegalStateException("Unknown type: " + type);
        }
    }

    /**
     * Keeps a quantity only when it passes the duct or node type filter and at least one of its
     * requiredTypes is AHvacGeomComponent or a subclass of it; a quantity with no required types
     * is rejected. The assert checks the argument only when assertions are enabled.
     */
    public static Predicate<Quantity> getQuantityFilter(QuantityType ductOrNode) {
        assert(ductOrNode == QuantityType.HVAC_DUCT || ductOrNode == QuantityType.HVAC_NODE);
        Predicate<Quantity> hvacTypeFilter    = new QuantityUtil.TypeFilter(0L, ductOrNode);
        Predicate<Quantity> hvacObjOnlyFilter = obj -> {
                                                    final Class<? extends IPyroObject>[] types = obj.requiredTypes;
                                                    for(Class<?> clazz : types) {
                                                        if(AHvacGeomComponent.class.isAssignableFrom(clazz)) {
                                                            return true;
                                                        }
                                                    }
                                                    return false;
                                                };
        return hvacTypeFilter.and(hvacObjOnlyFilter);
    }


    private static class HvacDevcDataPanel extends guiPanel
                                          implements IGridBagAdder {
        private static final long serialVersionUID = 5620527752378853409L;

        private QuantityComboBox d_measCombo;
        private StatisticsComboBox d_timeStats;
        private HvacDevcEditor d_parent;
        /**
         * Read by validateData, where false means an empty quantity selection is rejected; load
         * sets it true only when every loaded device already has a quantity.
         */
        private boolean d_allowNullQuantity;
        private String nullName = Intl.intl("[None]");

        public HvacDevcDataPanel(PyroMod pyMod, HvacDevcEditor parent, IDevcEditor.Mode mode) {
            d_parent = parent;
            d_allowNullQuantity = false;

            setLayout(new GridBagLayout());

            d_measCombo = new QuantityComboBox("");

            // The null statistic entry reads as the none label only in CREATE mode; in EDIT mode
            // it starts out blank.
            String nullstr = "";
            if(mode == IDevcEditor.Mode.CREATE) {
                nullstr = nullName;
            }
            List<QuantityStat> temporalStatOptions = QuantityStat.getSupportedTemporalList();
            // The null at the front is the no-statistic choice, shown with the combo's null name.
            temporalStatOptions.add(0, null);
            d_timeStats = new StatisticsComboBox(nullstr, temporalStatOptions);

            // Sets the quantity filter for the current type before the rows are laid out.
            updateDlg();
            GridBagHelper gbh = new GridBagHelper(this);

            add(gbh);
        }

        private void updateDlg() {
            final QuantityType qt = getTypeAsQuantityType(d_parent.getType());
            final Predicate<Quantity> filter = HvacDevcEditor.getQuantityFilter(qt);
            d_measCombo.setFilter(filter);
        }

        /**
         * objs must not be empty, because iterator().next() throws NoSuchElementException on an
         * empty collection.
         */
        public void load(Collection<HvacDevice> objs) {
            d_allowNullQuantity = objs.stream().allMatch(e->e.getQuantity() != null);
            HvacDevice first = objs.iterator().next();

            // The type is switched only when all devices share a class, so a mix of ducts and
            // nodes keeps the current filter; each switch reruns updateDlg to refilter the
            // quantity list.
            if(DeviceEditorUtil.testIfAllElementsAreSameClass(objs)) {
                if(first instanceof DuctDevice && d_parent.getType() != DUCT) {
                    d_parent.setType(DUCT);
                    updateDlg();
                }
                if(first instanceof NodeDevice && d_parent.getType() != NODE) {
                    d_parent.setType(NODE);
                    updateDlg();
                }
            }

            DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_measCombo, objs.stream().map(e->e.getQuantity()).toList());
            // With several devices, the quantity combo is disabled when no item ends up selected.
            // That hides the alarm panel through enableAlarmPanel and leaves save with no quantity
            // to write.
            if(objs.size() > 1) {
                d_measCombo.setEnabled(d_measCombo.getSelectedItem() != null);
            }

            setSelectedTimeStat(objs.stream().map(e->e.getTemporalStat()).toList());
        }

        // Differing statistics show an empty entry; a common or single null shows the null name.
        private void setSelectedTimeStat(Collection<QuantityStat> stat) {
            if(stat.size() == 1) {
                d_timeStats.setNullName(nullName);
                d_timeStats.setSelectedItem(stat.stream().filter(Objects::nonNull).findFirst().orElse(null));
            } else if(DeviceEditorUtil.testIfAllElementsAreEqual(stat)) {
                Optional<QuantityStat> opt = stat.stream().filter(Objects::nonNull).findFirst();
                if(opt.isPresent()) {
                    d_timeStats.setSelectedItem(opt.get());
                } else {
                    d_timeStats.setNullName(nullName);
                    d_timeStats.setSelectedItem(null);
                }
            } else {
                d_timeStats.setNullName("");
                d_timeStats.setSelectedItem(null);
            }
        }

        public void save(Collection<HvacDevice> obj) {
            Optional<IQuantity> msr = DeviceEditorUtil.getSelectedItemOrEmpty(d_measCombo);
            Optional<QuantityStat> stat = DeviceEditorUtil.getSelectedItemOrEmpty(d_timeStats);

            // An empty selection leaves each device's own quantity in place.
            if(msr.isPresent()) {
                for(HvacDevice d : obj) {
                    d.setQuantity(msr.get());
                }
            }

            // For one device the statistic is always written, so choosing the null entry clears
            // it. For several devices a blank selection keeps each device's own statistic, and
            // only a chosen one is applied to all.
            if(obj.size() == 1) {
                HvacDevice devc = obj.stream().findFirst().orElse(null);
                if(devc != null) {
                    devc.setTemporalStat(stat.orElse(null));
                }
            } else {
                if(stat.isPresent()) {
                    for(HvacDevice d : obj) {
                        d.setTemporalStat(stat.get());
                    }
                }
            }
        }

        private boolean canEditQuantity() {
            return d_measCombo.isEnabled();
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if(!super.validateData(showWarn, allowModify)) {
                return false;
            }

            IQuantity selectedQuantity = (IQuantity)d_measCombo.getSelectedItem();
            // Rejects an empty quantity unless d_allowNullQuantity is set, warning only when
            // showWarn is true.
            if(!d_allowNullQuantity && selectedQuantity == null) {
                if(showWarn) {
                    JOptionPane.showMessageDialog(d_measCombo.getParent(),
                                                  Intl.intl("A quantity must be selected."),
                                                  Intl.intl("No Quantity Selected"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }

            if(selectedQuantity != null &&
               !validateRestrictedQuantObjs(selectedQuantity, showWarn, d_measCombo.getParent())) {
                return false;
            }

            return true;
        }

        // A node pressure difference must not reference the same node twice.
        private static boolean validateRestrictedQuantObjs(IQuantity quant, boolean showWarn, Component parent) {
            // Applies only to the node pressure difference quantity held as an ObjectQuantity. The
            // identity set counts distinct referenced objects, so objects [A, A] give size 1
            // against length 2 and the quantity is rejected.
            if(quant.get().equals(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE) && quant instanceof ObjectQuantity objQuant) {
                final Set<?> uniqueObjs = new IdentityHashSet<Object>(Arrays.asList(objQuant.objects));
                final boolean isValid = uniqueObjs.size() == objQuant.objects.length;
                if(!isValid && showWarn) {
                    JOptionPane.showMessageDialog(parent,
                            Intl.intl("The same HVAC Node cannot be selected twice."),
                            Intl.intl("Invalid Quantity Selected"),
                            JOptionPane.ERROR_MESSAGE);
                }
                return isValid;
            }
            return true;
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.addRow(new Object[] {Intl.intl("Quantity:"), d_measCombo, 0, 1.0});
            gb.addRow(new Object[] {Intl.intl("Time Statistic:"), d_timeStats, 0, 1.0});
        }

        public int getSelectedUnits() {
            IQuantity baseQuant = (IQuantity)d_measCombo.getSelectedItem();
            // With no quantity there is no unit, so the alarm panel works unitless; otherwise the
            // unit follows the quantity and the chosen temporal statistic, with a null middle
            // argument.
            if(baseQuant == null) { return UnitSystem.UNITLESS; }
            QuantityStat temporalStat = (QuantityStat)d_timeStats.getSelectedItem();
            return StatisticsDevc.getUnitType(baseQuant.get(), null, temporalStat);
        }

        public QuantityStat getTemporalStatistic() {
            return (QuantityStat)d_timeStats.getSelectedItem();
        }

        /**
         * One listener watches both combos, since a change to either can change the unit type.
         */
        public void addComboListener(ItemListener e) {
            d_measCombo.addItemListener(e);
            d_timeStats.addItemListener(e);
        }
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        // The model starts from the current units and reads the temporal statistic on demand
        // through a supplier; its other supplier always returns null.
        AlarmInfoPanel.AlarmInfoPanelModel alarmPanelModel = new StatisticsDevcEditor.StatisticSensitiveAlarmPanelModel(d_dataPanel.getSelectedUnits(),
                () -> null,
                () -> d_dataPanel.getTemporalStatistic());
        AlarmInfoPanel alarmInfoPanel = new AlarmInfoPanel(0, alarmPanelModel);
        // Keeps the alarm panel's unit type in step with later changes to the quantity or the
        // statistic.
        d_dataPanel.addComboListener(e -> alarmInfoPanel.setCurrentUnitType(d_dataPanel.getSelectedUnits()));
        return alarmInfoPanel;
	}

	@Override
	public TripFlagsPanel createTripPanel() {
		return new TripFlagsPanel();
	}

}
