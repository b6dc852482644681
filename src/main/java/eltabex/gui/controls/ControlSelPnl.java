package eltabex.gui.controls;

import java.awt.Component;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.Util;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.comboboxes.PyroComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Picks the control (a {@link ControlBridge} with a logic output) that drives the logic input pins of
 * the edited objects, or none. Nothing picked means the pins differ and are kept as they are.
 */
public class ControlSelPnl implements IGridBagAdder {

    /** Gives the name of the edited object while it is being edited. */
    public interface INameSource {
        String getName();
    }

    private final guiLabel d_label;
    private final PyroComboBox<ControlBridge> d_combo;
    private INameSource d_nameSrc;

    public ControlSelPnl(ControlMgr mgr) {
        this(mgr, null, null);
    }

    /**
     * @param lbl the label, or null for "Activation:"
     * @param tt the tool tip, or null for the default
     */
    public ControlSelPnl(ControlMgr mgr, String lbl, String tt) {
        d_label = new guiLabel(lbl != null ? lbl : Intl.intl("Activation:"));
        d_combo = new PyroComboBox<>(mgr, Intl.intl("<None>"), ControlBridge.class);
        d_combo.setFilter(cb -> getLogicOut(cb) != null);
        d_combo.setSelectedIndex(0);
        d_combo.setToolTipText(tt != null ? tt : Intl.intl("The control that activates the object."));
    }

    /** The name field of a single edited object names it in messages; with several, their own names do. */
    public void setNameSrc(guiTextField nameFld, Collection<?> objs) {
        d_nameSrc = objs.size() == 1 ? new TextFldNameSource(nameFld) : null;
    }

    static ILogicOutPin getLogicOut(ISignalSource src) {
        for (IOutPin pin : src.getOutputPins())
            if (pin instanceof ILogicOutPin logic)
                return logic;
        return null;
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(d_label, d_combo);
    }

    /** Adds the label and the box in a row of a GridBagLayout panel. @return the next row */
    public int addToGridBag(guiPanel panel, int x, int row, int top, int left, int bottom, int right) {
        GridBagUtil.add(panel, d_label, x, row, 1, 1, top, left, bottom, right, 0, 0.0, 0.0, 17);
        GridBagUtil.add(panel, d_combo, x + 1, row, 1, 1, top, left, bottom, right, 2, 1.0, 0.0, 17);
        return row + 1;
    }

    /** Adds the label and the box in a row of a MigLayout panel of two columns. */
    public void addToMig(guiPanel panel) {
        panel.add(d_label, "grow");
        panel.add(d_combo, "span, grow");
    }

    /** Shows the control the pins are connected to; nothing if they differ. */
    public void load(Collection<OneLogicInPin> pins) {
        Set<Object> sources = new HashSet<>();
        for (OneLogicInPin pin : pins)
            sources.add(pin.getConnections().isEmpty() ? null : pin.getConnectedSources().iterator().next());
        Object src = sources.size() == 1 ? sources.iterator().next() : this;
        if (src == null)
            d_combo.setSelectedIndex(0);
        else if (src instanceof ControlBridge cb && d_combo.contains(cb))
            d_combo.setSelectedItem(cb);
        else
            d_combo.setSelectedIndex(-1);
        d_combo.setModified(false);
    }

    /** Connects the pins to the picked control, or disconnects them for none; nothing picked keeps them. */
    public void save(Collection<OneLogicInPin> pins) {
        if (d_combo.getSelectedIndex() < 0)
            return;
        ControlBridge cb = d_combo.getSelectedItem();
        ILogicOutPin out = cb == null ? null : getLogicOut(cb);
        for (OneLogicInPin pin : pins) {
            if (out != null && pin.getConnections().contains(out))
                continue;
            pin.disconnectAll();
            if (out != null)
                pin.connect(out);
        }
    }

    /** Refuses a control that depends on one of the edited objects. */
    public boolean validateData(Component parent, Collection<?> objs, boolean showWarn, boolean allowModify) {
        ControlBridge cb = d_combo.getSelectedIndex() < 0 ? null : d_combo.getSelectedItem();
        if (cb == null || objs == null)
            return true;
        for (Object obj : objs) {
            if (obj instanceof ISignalSink sink && Util.containsCycle(sink, cb)) {
                String name = d_nameSrc != null ? d_nameSrc.getName() : obj instanceof INamed n ? n.getName() : "";
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(parent, String.format(
                            Intl.intl("The control %s depends on %s, so it can't activate it."), cb.getName(), name));
                if (allowModify)
                    d_combo.requestFocus();
                return false;
            }
        }
        return true;
    }
}
