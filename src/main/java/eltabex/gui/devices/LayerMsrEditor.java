/*
 * Edits layer zoning measurers, each of which has three outputs: layer height, lower temperature
 * and upper temperature. Each output gets its own sub-panel with a three-state checkbox and an
 * alarm panel. load gives each sub-panel the matching output of every measurer and sets the
 * checkbox to on, off or mixed. save writes back only the outputs whose checkbox is not mixed, so
 * settings that differ across the edited measurers survive an edit that does not touch them.
 */
package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.geom.IGeomEditor;
import eltabex.gui.geom.LineSegEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;

public class LayerMsrEditor extends ADevcEditor<LayerMeasurer> {
    private final LayerInfoDataPanel d_dataPanel;

    /**
     * The panel must exist before load is called. Loading one default measurer sets the checkboxes
     * and alarm panels from its defaults before any real devices are loaded.
     */
    public LayerMsrEditor() {
        d_dataPanel = new LayerInfoDataPanel();

        load(Arrays.asList(new LayerMeasurer(Intl.intl("LAYER"))));
    }

    @Override
    public String getDesc() {
        return Intl.intl("Layer Zoning Device");
    }

    @Override
    public String getDefName() {
        return Intl.intl("LAYER");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new LineSegEditor();
    }

    @Override
    public AlarmInfoPanel createAlarmPanel() {
        return null;
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    @Override
    public Collection<LayerMeasurer> create() {
        return Arrays.asList(new LayerMeasurer(""));
    }

    @Override
    public void load(Collection<LayerMeasurer> lm) {
        // Each sub-panel receives the matching output of every measurer in order; an empty
        // collection fails in OutputInfo.load.
        d_dataPanel.d_heightInfo   .load(lm.stream().map(m->m.getHeightInfo  ()).toList());
        d_dataPanel.d_lowerTempInfo.load(lm.stream().map(m->m.getLowerTempInfo()).toList());
        d_dataPanel.d_upperTempInfo.load(lm.stream().map(m->m.getUpperTempInfo()).toList());
    }

    @Override
    public void save(Collection<LayerMeasurer> msr) {
        d_dataPanel.save(msr);
    }

    public class LayerInfoDataPanel extends guiPanel {
        private static final long serialVersionUID = -7337015475435543635L;
        private final OutputInfo d_heightInfo;
        private final OutputInfo d_lowerTempInfo;
        private final OutputInfo d_upperTempInfo;

          public LayerInfoDataPanel(){
            setLayout(new GridBagLayout());

            // Upper temperature is laid out above lower temperature, in rows 2 and 3.
            d_heightInfo    = new OutputInfo(Intl.intl("Measure Layer Height"),     Quantity.LAYER_HEIGHT   .create());
            d_upperTempInfo = new OutputInfo(Intl.intl("Measure Upper Temperature"),Quantity.UPPER_TEMPERATURE.create());
            d_lowerTempInfo = new OutputInfo(Intl.intl("Measure Lower Temperature"),Quantity.LOWER_TEMPERATURE.create());

            GridBagUtil.add(this, d_heightInfo, 0, 1, 2, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_upperTempInfo, 0, 2, 2, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_lowerTempInfo, 0, 3, 2, 1, 0, 0, 0, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);
        }

        // Checkbox states: 0 unselected, 1 selected, 2 mixed.
        private void save(Collection<LayerMeasurer> msr) {
            int heightState  = d_heightInfo  .d_checkbox.getState();
            int lowState     = d_lowerTempInfo.d_checkbox.getState();
            int upState      = d_upperTempInfo.d_checkbox.getState();
            Optional<AlarmInfo> ht_alarm = d_heightInfo  .d_alarmPanel.save();
            Optional<AlarmInfo> lt_alarm = d_lowerTempInfo.d_alarmPanel.save();
            Optional<AlarmInfo> ut_alarm = d_upperTempInfo.d_alarmPanel.save();

            final boolean heightSel = heightState == 1;
            final boolean lowSel    = lowState    == 1;
            final boolean upSel     = upState     == 1;

            // A mixed checkbox leaves that output untouched on every measurer. Otherwise each
            // measurer gets the checkbox state and the alarm, or null when the alarm panel returns
            // none. Example: two measurers with height on in one and off in the other load as
            // state 2 and keep their own height settings on save.
            if(heightState != 2) {
                AlarmInfo heightAI = null;
                if(ht_alarm.isPresent()) { heightAI = ht_alarm.get(); }
                for(LayerMeasurer lm : msr) {
                    lm.getHeightInfo().setAlarmInfo(heightAI);
                    lm.setHeight(heightSel);
                }
            }
            if(lowState != 2) {
                AlarmInfo lowAI = null;
                if(lt_alarm.isPresent()) { lowAI = lt_alarm.get(); }
                for(LayerMeasurer lm : msr) {
                    lm.getLowerTempInfo().setAlarmInfo(lowAI);
                    lm.setLowerTemp(lowSel);
                }
            }
            if(upState != 2) {
                AlarmInfo upAI = null;
                if(ut_alarm.isPresent()) { upAI = ut_alarm.get(); }
                for(LayerMeasurer lm : msr) {
                    lm.getUpperTempInfo().setAlarmInfo(upAI);
                    lm.setUpperTemp(upSel);
                }
            }
        }

        private class OutputInfo extends guiPanel {
            private static final long serialVersionUID = 3381193455926002286L;
            private final guiMultiStateCheckBox d_checkbox;
            private final AlarmInfoPanel d_alarmPanel;
            private final IQuantity d_msr;

            public OutputInfo(String name, IQuantity msr) {
                super(new GridBagLayout());
                d_msr = msr;

                d_checkbox = new guiMultiStateCheckBox(name, 1);
                d_alarmPanel = new AlarmInfoPanel(msr, 1);
                // Hidden until the checkbox is selected; the listener then shows it and calls
                // PyroGuiUtil.pack on this panel so the layout follows the change in visibility.
                d_alarmPanel.setVisible(false);

                d_checkbox.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        d_alarmPanel.setVisible(d_checkbox.isSelected());
                        PyroGuiUtil.pack(OutputInfo.this);
                    }
                });
                LinkStatus.link(d_checkbox, d_alarmPanel);

                GridBagUtil.add(this, d_checkbox, 0, 1, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_alarmPanel, 0, 2, 1, 1, 0, 18, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

                GridBagUtil.addGlue(this);
            }

            /**
             * Requires a non-empty collection, since the first element is the reference every
             * other one is compared with.
             */
            private void load(Collection<MeasureOutInfo> lm) {
                int state = 0;
                MeasureOutInfo first = lm.iterator().next();
                if(lm.size() == 1) {
                    if(first.isEnabled()) {
                        state = 1;
                    } else {
                        state = 0;
                    }
                } else {
                    // With several outputs the state is 1 or 0 when every enabled flag matches the
                    // first one, and 2 (mixed) otherwise.
                    if(DeviceEditorUtil.testIfAllElementsAreEqual(lm.stream().map(e->e.isEnabled()), first.isEnabled())) {
                        if(first.isEnabled()) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                    } else {
                        state = 2;
                    }
                }
                // An enabled output also needs one shared alarm to be shown; differing alarms turn
                // it mixed, so save leaves those alarms alone. Disabled or mixed outputs never
                // load their alarm into the panel.
                if(state == 1) {
                    if(DeviceEditorUtil.testIfAllElementsAreEqual(lm.stream().map(e->e.getAlarmInfo()).toList(), first.getAlarmInfo())) {
                        d_alarmPanel.load(d_msr, first.getAlarmInfo());
                    } else {
                        state = 2;
                    }
                }
                d_checkbox.setState(state);
                // Visibility follows the final state, the same rule the item listener applies.
                d_alarmPanel.setVisible(d_checkbox.isSelected());
            }
        }
    }
}
