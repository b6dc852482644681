package eltabex.domain.devices.hvac;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

/**
 * A device for measuring the HVAC flow throught a node in an HVAC model.
 *
 */
public abstract class HvacDevice extends ASourceDevice implements IDirectDependent, IMeasurer {

    /**
     * Pins and measurement info keep a reference back to this device, so a copy must rebind them
     * rather than share them.
     */
    static final long serialVersionUID = 1L;

    private IQuantity d_msr;
    private QuantityStat d_temporalStat = null;

    private OneLogicInPin d_freezePin;
    private MeasureOutInfo d_outPin;

    /**
     * Constructor.
     *
     * @param name The name of the device. Must not be null.
     * @param msr The quantity being measured. Must not be null.
     */
    public HvacDevice(String name, IQuantity msr) {
        super(name);

        d_msr = msr;

        // The output info is built with this device as its source before the freeze pin exists, so
        // it must not rely on the freeze pin.
        d_outPin = createOutInfo(this);

        d_freezePin = new OneLogicInPin(this);
    }

    /**
     * Get the quantity being measured.
     *
     * @return A quantity.
     */
    public IQuantity getQuantity() {
        return d_msr;
    }

    /**
     * Set the quantity being measured.
     *
     * @param msr A quantity object.
     */
    public void setQuantity(IQuantity msr) {
        assert (msr != null);

        // Nothing happens when the new quantity equals the current one, so no unit update or
        // change event is fired.
        if (!Objects.equals(d_msr, msr)) {
            d_msr = msr;

            // The unit update and the change event run between pauseUpdates and resumeUpdates, so
            // both happen inside one paused span.
            pauseUpdates();
            updateInputUnits();
            changedEvt();
            resumeUpdates();
        }
    }

    /**
     * Get the temporal stat associated with the quantity.
     *
     * @return The stat. Will be null if no stat is applied.
     */
    public QuantityStat getTemporalStat() {
        return d_temporalStat;
    }

    /**
     * Set the temporal stat associated with the quantity.
     *
     * @param stat The stat. Must be a temporal stat. Can be null.
     */
    public void setTemporalStat(QuantityStat stat) {
        assert (stat == null || stat.type == QuantityStat.Type.TEMPORAL);

        // This compares references, so an equal but distinct stat object still triggers a unit
        // update and a change event.
        if (d_temporalStat != stat) {
            pauseUpdates();
            d_temporalStat = stat;
            updateInputUnits();
            changedEvt();
            resumeUpdates();
        }
    }

    /**
     * Get the unit type of the measured quantity, taking the temporal stat into account.
     *
     * @return The unit system unit type.
     */
    public int getUnitType() {
        // A device with no quantity reports UNITLESS rather than failing.
        if (d_msr == null) {
            return UnitSystem.UNITLESS;
        }

        // work out the underlying unit
        return StatisticsDevc.getUnitType(d_msr.get(), null, d_temporalStat);
    }

    protected void updateInputUnits() {
        // A device not yet in a domain has no dependents to update.
        if (getDomain() == null) {
            return;
        }

        int newUnitType = getUnitType();
        // The running application's unit system is used when there is one; otherwise the SI unit
        // for the same type is used.
        Unit newUnit = EltaBex.getAppOpt().map(app -> app.getUnitSystem().getUnit(newUnitType)).orElse(SIUS.unit(newUnitType));

        DepSnapshot ds = ((PyroMod)getDomain()).getDependencies(this);
        Set<Dependency> deps = ds.getDependents(this);

        for (Dependency dep : deps) {
            // Only dependents whose source is a double input pin carry a unit, so other dependents
            // are skipped.
            if (dep.source instanceof IDoubleInPin) {
                IDoubleInPin pin = (IDoubleInPin)dep.source;
                pin.updateInputUnit(newUnit);
            }
        }
    }

    /**
     * Geometry is always derived from the device's own properties, so any geometry set here is
     * ignored.
     */
    @Override
    public void setGeom(IGeomNode geom) {
        // devcs don't use the geom property, it's deducted from location
    }

    /**
     * Get the geometry object attached to this device based on parameters of the
     * device.
     *
     * @return A geometry object. Will not be null.
     */
    @Override
    public IGeomNode getGeom() {
        // A new node is built on every call, so changes to the returned node do not affect the
        // device.
        return GeomNodeUtil.newNode(getDevcGeom());
    }

    /**
     * Return a geometry object based on the properties of the device.
     *
     * @return A geometry object. Can be null (for example, no geometry).
     */
    protected abstract IGeom getDevcGeom();

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return DisplayGeom.EMPTY;
    }

    /**
     * Extract the location attribute from an HVAC node. This is mostly useful for device
     * locations.
     *
     * @param n An HVAC node.
     * @return A point objecet. Will be null if no valid location attribute exists.
     */
    public static Point3d getPointForNode(HvacNode n) {
        // A node without an XYZ property gives null, not an error.
        if (n == null || n.getProp("XYZ") == null) {
            return null;
        }

        // The XYZ property must hold a UnitPoint3D; its value is returned in meters.
        return ((UnitPoint3D)n.getProp("XYZ")).getPoint3dValue(SI.METER);
    }

    /**
     * Check whether a quantity is a valid HVAC quantity.
     *
     * @param quantity A quantity object.
     * @return True or false.
     */
    public static boolean isValidQuantity(IQuantity quantity) {
        // The quantity and its underlying value must be non-null.
        return quantity.get().quantityType.hvac;
    }

    @Override
    public int getNumMeasurements() {
        return 1;
    }

    @Override
    public IQuantity getQuantity(int index) {
        // This device has exactly one measurement, so the index is ignored.
        return getQuantity();
    }

    @Override
    public MeasureOutInfo getMsrInfo(int index) {
        return this.getMsrInfo();
    }

    public MeasureOutInfo getMsrInfo() {
        return d_outPin;
    }

    @Override
    public boolean latches(ILogicOutPin pin) {
        // Latching is a property of the single output, so the pin argument is not used.
        return this.getMsrInfo().latches();
    }

    @Override
    public OneLogicInPin getFreezePin() {
        return d_freezePin;
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);

        // The measured quantity is a strong dependency, so it must be non-null when the snapshot
        // is taken.
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        super.removeInvalidReplacements(old, objs);

        // Only quantity replacements are filtered against the measured quantity.
        if (old instanceof IQuantity) {
            QuantReplacer replacer = new QuantReplacer();
            replacer.removeInvalidReplacements(old, objs, d_msr);
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        Task tagReplace = super.taskReplaceDep(old, replacement);
        // A non-empty task from the superclass takes precedence, and the quantity is not examined.
        if (tagReplace != EmptyTask.INSTANCE) {
            return tagReplace;
        }

        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, d_msr);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return super.taskUpdateDep(dep, changes);
    }

    private class QuantReplacer extends QuantityReplacer {
        // not static, so the replacement task can update the enclosing device

        public QuantReplacer() {
            // The replacer works against the device's domain at the moment it is created.
            super((PyroMod)HvacDevice.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
            assert(newMsr != null);

            return (new AReplaceRefTask<IQuantity>(oldMsr,newMsr) {
                @Override
                protected void set(IQuantity obj) {
                    // The field is assigned directly rather than through setQuantity, so only a
                    // change event is fired here.
                    d_msr = obj;
                    changedEvt();
                }
            });
        }
    }

    /**
     * Default implementation of output pin for the quantity
     * measuring device.
     */
    private static class OutPin extends APyroObject implements IDoubleOutPin {
        private static final long serialVersionUID = 1L;

        @SkipDep
        private HvacDevice d_source = null;

        /**
         * Constructor.
         *
         * @param src The source object attached to this pin. Must not be null.
         */
        public OutPin(HvacDevice src) {
            d_source = src;
        }

        @Override
        public ISignalSource getAttachedSource() {
            return d_source;
        }

        @Override
        public void setSource(ISignalSource source) {
            assert (source instanceof HvacDevice);

            d_source = (HvacDevice)source;
        }

        @Override
        public String getName() {
            return Intl.intl("OUT");
        }

        @Override
        public void setName(String id) {}

        @Override
        public int getUnitType() {
            return d_source.getUnitType();
        }

        @Override
        public boolean equals(Object obj) {
            // Two pins are equal when they are attached to equal devices.
            return (obj instanceof OutPin) && getAttachedSource().equals(((OutPin)obj).getAttachedSource());
        }

        @Override
        public Object clone(ISignalSource newSource) {
            HvacDevice.OutPin pin = (HvacDevice.OutPin)super.clone();
            assert (newSource instanceof HvacDevice);
            // The copy is rebound to the new device so it does not keep pointing at the original.
            pin.d_source = (HvacDevice)newSource;

            return pin;
        }

        @Override
        public int hashCode() {
            // The hash is this constant plus the source's hash, consistent with equals; for a
            // source hash of 10 the result is 76557886, and larger sums wrap around as int
            // arithmetic.
            final int PRIME = 76557876;

            int result = PRIME;
            result += getAttachedSource().hashCode();
            return result;
        }

        @Override
        public boolean isEquiv(Object obj) {
            return this.equals(obj);
        }
    }

    // Create the measurement output info for a device
    private static MeasureOutInfo createOutInfo(HvacDevice devc) {
        // The output info is created with its pin already attached to the device.
        OutPin pin = new OutPin(devc);

        return new MeasureOutInfo(devc, true, pin, Intl.intl("ALARM"));
    }
}
