/*
 * Decides whether measuring devices may switch to a new quantity. It compares the unit type of the
 * current quantity with that of the new one. When they differ, it asks the user to confirm for
 * each device that other objects depend on. It returns true to go ahead and false when the user
 * declines.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.Optional;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.quantity.IQuantity;

public class MsrDeviceEditorUtil {
    public static <T extends IMeasurer> boolean validateData(Component                  parent,
                                                             Collection<T>              loadedObj,
                                                             IQuantity                  newMsr,
                                                             boolean                    showWarn,
                                                             boolean                    allowModify) {
        // A null collection, a null quantity or a null device means there is nothing to check, so
        // the change is allowed without a prompt.
        if(loadedObj == null || newMsr == null ||
           loadedObj.stream().anyMatch(obj1->obj1 == null)
           || loadedObj.stream().allMatch(obj1->newMsr.equals(obj1))) { return true; }

        Optional<T> opt = loadedObj.stream().findFirst();
        // The old unit type comes only from quantity 0 of the first device; without it there is
        // nothing to compare and the change is allowed.
        if(opt.isPresent() && opt.get().getQuantity(0) != null) {
            int oldUnitType = opt.get().getQuantity(0).get().unitType;
            int newUnitType;
            if(newMsr == null) {
                newUnitType = 28;
            } else {
                newUnitType = newMsr.get().unitType;
            }
            if(oldUnitType != newUnitType) {
                // One dependency snapshot covers all devices. Each device with dependents raises
                // its own confirmation, and any answer other than Yes, including closing the
                // dialog, cancels at once.
                final DepSnapshot ds = EltaBex.getApp().getMediator().getDependencies(loadedObj);
                for(T obj : loadedObj) {
                    if(!ds.getDependents(obj).isEmpty()) {
                        int option =
                        JOptionPane.showConfirmDialog(parent,
                                                      Intl.intl("Changing the quantity type will cause the objects using this device to\nreinterpret their units.  Would you like to continue?"),
                                                      Intl.intl("Change Quantity Type?"),
                                                      JOptionPane.YES_NO_OPTION);
                        if(option != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }
}
