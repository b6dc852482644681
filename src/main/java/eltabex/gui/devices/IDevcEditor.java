package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;

/**
 * Contract for a device editor dialog over devices of type T. The same methods are used for a
 * single device and for a multi-device edit.
 */
public interface IDevcEditor<T extends IDevice> {
    public enum Mode { CREATE, EDIT };

    // Returns the display name of the object in the tree (e.g.  Thermocouple, Set Point)
    String getDesc();

    // Returns the default name for a device (e.g. THERMO_, SETP_)
    String getDefName();

    // Creates new objects with default values.
    Collection<T> create();

    // Saves the dialog values to the objects.
    void save(Collection<T> objs);

    // Load the devices into the dialog.
    void load(Collection<T> objs);

    /**
     * By default only DEVC records are previewed.
     */
    default public Set<String> getFDSPreviewTypes() {
        return Sets.fromArrayHS("DEVC");
    }

    default public boolean getPreviewEnabled() {
        return true;
    }

    default public boolean getCustomEnabled() {
        return true;
    }

    default public Collection<String> getCustomTypes() {
        // Relies on the first element of create(). An editor using this default must return at
        // least one object, or this call throws.
        return create().iterator().next().getCustomFDSTypes();
    }

    guiPanel getDataPanel();

    AlarmInfoPanel createAlarmPanel();

    TripFlagsPanel createTripPanel();

    ControlSelPnl createCtrlInputPanel(PyroMod pyMod, NamePnl namePnl);

    IGeomEditor<? extends IGeom> createGeomEditor();

    boolean validateData(Component parent,
                         Collection<T> loadedObjs,
                         boolean showWarn,
                         boolean allowModify);

    boolean enableAlarmPanel();
}
