package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Logger;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A generic implementation of a measuring device. Can be subclassed to
 * produce specific measuring devices.
 *
 */
public abstract class AMeasuringDevc extends ASourceDevice implements IDirectDependent, IMeasurer {
    static final long serialVersionUID = 1L;

    /**
     * Declared as Object because older files stored the bare output pin here; readObject turns it
     * into a MeasureOutInfo.
     */
    private Object d_outPin;
    private IQuantity d_measurement;

    private OneLogicInPin d_freezePin;

    private static final Logger LOGGER = Logger.getLogger(AMeasuringDevc.class.getName());

    /**
     * Constructor.
     *
     * @param name          The name for the device.
     * @param measurment    The measurement being calculated by this device.
     */
    public AMeasuringDevc(String name, IQuantity measurment) {
        super(name);

        d_measurement = measurment;
        d_outPin = createOutInfo(new QuantOutPin(this));

        d_freezePin = new OneLogicInPin(this);
    }

    @Override
    public boolean latches(ILogicOutPin pin) {
        return getMsrInfo().latches();
    }

    private MeasureOutInfo createOutInfo(QuantOutPin outPin) {
        return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
    }

    /**
     * After this runs, d_outPin always holds a MeasureOutInfo and the freeze pin is non-null.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        // older files stored the bare pin instead of the output info
        if (d_outPin instanceof QuantOutPin) {
            // The stored pin is kept and wrapped, so it stays the device's output.
            d_outPin = createOutInfo((QuantOutPin)d_outPin);
        }

        ((MeasureOutInfo)d_outPin).legacySetSource(this);

        // Files saved before the freeze pin existed leave this field null.
        if (d_freezePin == null) {
            d_freezePin = new OneLogicInPin(this);
        }
    }

    @Override
    public OneLogicInPin getFreezePin() {
        return d_freezePin;
    }

    /**
     * Extended clone. Clones pin refs.
     *
     * @return The copy.
     */
    @Override
    public Object clone() {
        AMeasuringDevc clone = (AMeasuringDevc)super.clone();

        // The output info and freeze pin are cloned against the new device so the copy does not
        // drive the original's pins.
        clone.d_outPin = ((MeasureOutInfo)d_outPin).clone(clone);
        clone.d_freezePin = (OneLogicInPin)d_freezePin.clone(clone);

        return clone;
    }

    /**
     * Extended equals method.
     *
     * @return True if the devices are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof AMeasuringDevc)) {
            return false;
        }

        AMeasuringDevc devc = (AMeasuringDevc)obj;

        // The measurement must be non-null for this comparison to succeed.
        return super.equals(devc) && d_measurement.equals(devc.d_measurement) && d_outPin.equals(devc.d_outPin) &&
                d_freezePin.equals(devc.d_freezePin);
    }

    @Override
    public int getNumMeasurements() {
        return 1;
    }

    /**
     * Get the quantity being measured by this device. Note that the quantity should
     * include the stats this device has as well as the base quantity.
     *
     * @return A quantity reference.
     */
    public IQuantity getQuantity() {
        return d_measurement;
    }

    @Override
    public IQuantity getQuantity(int index) {
        return getQuantity();
    }

    /**
     * Set the quantity being measured by this device.
     *
     * @param m A reference to a quantity object. NOT NULL.
     * @param newUnit The base unit attached to the quantity being measured. This is used to update
     * units attached to inputs that are driven by this measuring device.
     */
    public void setQuantity(IQuantity m, Unit newUnit) {
        assert (m != null);

        // d_measurement must already be non-null, since equals is called on it.
        if (!d_measurement.equals(m)) {
            // Dependent input pins are switched to the caller's unit before the measurement
            // changes, and this is skipped outside a domain.
            if (getDomain() != null) {
                DepSnapshot ds = ((PyroMod)getDomain()).getDependencies(this);
                Set<Dependency> deps = ds.getDependents(this);

                for (Dependency dep : deps) {
                    if (dep.source instanceof IDoubleInPin) {
                        IDoubleInPin pin = (IDoubleInPin)dep.source;
                        pin.updateInputUnit(newUnit);
                    }
                }
            }

            d_measurement = m;
            changedEvt();
        }
    }

    /**
     * Get the MeasureInfo object associated with the device.
     *
     * @return A MeasureOutInfo object, or null.
     */
    public MeasureOutInfo getMsrInfo() {
        return (MeasureOutInfo)d_outPin;
    }

    @Override
    public MeasureOutInfo getMsrInfo(int index) {
        return getMsrInfo();
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);

        // A null measurement adds no dependency and only logs a warning.
        if (d_measurement != null) {
            QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_measurement);
        } else {
            LOGGER.warning("Null quantity found while taking dependency snapshot.");
        }
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        super.removeInvalidReplacements(old, objs);

        // Unlike the check in the HVAC device, this runs for every kind of replaced object.
        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, d_measurement);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // A non-empty task from the superclass takes precedence over replacing the measurement.
        Task tagReplace = super.taskReplaceDep(old, replacement);
        if (tagReplace != EmptyTask.INSTANCE) {
            return tagReplace;
        }

        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, d_measurement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return super.taskUpdateDep(dep, changes);
    }

    private class QuantReplacer extends QuantityReplacer {
        // not static, so the replacement task can update the enclosing device

        public QuantReplacer() {
            super((PyroMod)AMeasuringDevc.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
            assert (newMsr != null);

            return (new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
                @Override
                protected void set(IQuantity obj) {
                    // The field is assigned directly, bypassing setQuantity and its input unit
                    // update.
                    d_measurement = obj;
                    changedEvt();
                }
            });
        }
    }

    /**
     * Default implementation of output pin for the measuring device.
     */
    private static class QuantOutPin extends APyroObject implements IDoubleOutPin {
        static final long serialVersionUID = 1L;

        @SkipDep
        private ISignalSource d_source = null;

        /**
         * Constructor.
         *
         * @param source The source object attached to this pin. Must not be null.
         */
        public QuantOutPin(AMeasuringDevc source) {
            d_source = source;
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            stream.defaultReadObject();
        }

        @Override
        public ISignalSource getAttachedSource() {
            return d_source;
        }

        @Override
        public void setSource(ISignalSource source) {
            assert (source instanceof AMeasuringDevc);
            d_source = source;
        }

        @Override
        public String getName() {
            return Intl.intl("OUT");
        }

        @Override
        public void setName(String id) {}

        @Override
        public int getUnitType() {
            // This is the raw unit type of the measurement, and the source must be an
            // AMeasuringDevc.
            return ((AMeasuringDevc)d_source).d_measurement.get().unitType;
        }

        @Override
        public boolean equals(Object obj) {
            // Two pins are equal when they are attached to equal sources.
            return (obj instanceof QuantOutPin) && getAttachedSource().equals(((QuantOutPin)obj).getAttachedSource());
        }

        @Override
        public Object clone(ISignalSource newSource) {
            QuantOutPin pin = (QuantOutPin)super.clone();
            assert (newSource instanceof AMeasuringDevc);
            pin.d_source = newSource;

            return pin;
        }

        @Override
        public int hashCode() {
            // The hash is this constant plus the source's hash, matching equals.
            final int PRIME = 160596815;

            int result = PRIME;
            result += getAttachedSource().hashCode();
            return result;
        }

        @Override
        public boolean isEquiv(Object obj) {
            return this.equals(obj);
        }

        private Object readResolve() throws ObjectStreamException {
            // A clock signal pin is replaced by the shared clock pin, so reading it back yields
            // that one instance.
            if (Clock.isClockSignal(this)) {
                return Clock.INSTANCE_PIN;
            }

            return this;
        }
    }
}
