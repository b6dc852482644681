/*
 * Measures a quantity over a statistics geometry, optionally reduced by a spatial and a temporal
 * statistic, and exposes one numeric output pin and one alarm pin per output of that geometry. The
 * geometry fixes how many outputs exist and whether they are an array. initOutputPins builds the
 * pins from it. setGeom accepts only geometries with the same output count and disconnects pins
 * beyond the new enabled count. The quantity and the two statistics decide the output unit type,
 * and changing any of them pushes the new unit to dependent numeric input pins in the owning
 * model. Dependency snapshots, validation and replacement go first to the geometry's dependency
 * callbacks and then to a quantity replacer.
 */
package eltabex.domain.devices.statistics;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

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
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.measurers.IMeasureOutInfo;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;

/**
 * Device whose outputs are indexed by the geometry's device outputs; only the leading enabled
 * outputs are reported as enabled measurements.
 */
public class StatisticsDevc extends ASourceDevice
        implements IDirectDependent, IMeasurer {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER =
            Logger.getLogger(StatisticsDevc.class.getSimpleName());

    /**
     * Loaded once per class; getIcons pairs it with a null second entry.
     */
    public static final ImageIcon ICON =
            PyroGuiUtil.loadEltaBexIcon("stat16.png");

    /**
     * Must be non-null from construction on, since pin creation, compatibility checks and display
     * all read it.
     */
    private IStatGeom d_geom;
    private IQuantity d_measurement;
    private OneLogicInPin d_freezePin;
    /**
     * Built by toList, so the lists cannot be modified; they are replaced as a whole on clone or
     * rebuild.
     */
    private List<OutPin> d_outPins;
    private List<StatLogicOutPin> d_alarmPins;
    /**
     * Shared by every output index; null means no alarm, and latches then returns false.
     */
    private AlarmInfo d_alarmInfo;

    /**
     * Null means the statistic is not applied; constructor and setters assert that a non-null
     * value has the matching type.
     */
    private QuantityStat d_spatialStat = null;
    private QuantityStat d_temporalStat = null;

    public StatisticsDevc(String name, IQuantity measurment,
            QuantityStat spatialStat, QuantityStat temporalStat,
            IStatGeom statGeom) {
        super(name);
        assert spatialStat == null
                || spatialStat.type == QuantityStat.Type.SPATIAL;
        assert temporalStat == null
                || temporalStat.type == QuantityStat.Type.TEMPORAL;

        d_measurement = measurment;
        d_spatialStat = spatialStat;
        d_temporalStat = temporalStat;
        d_geom = statGeom;
        d_freezePin = new OneLogicInPin(this);
        // Runs after d_geom is assigned, because the pin count, the indices and the alarm pin
        // names all read the geometry.
        initOutputPins();
    }

    private void initOutputPins() {
        // Example: an array geometry with three outputs gives pins with indices 0, 1 and 2; a
        // non-array geometry with one output gives one pin with index -1.
        d_outPins = IntStream.range(0, d_geom.getNumDevcOutputs())
                .mapToObj(i -> new OutPin(this,
                        d_geom.isArray()
                        ? i
                        : -1)).toList();

        // Same sizing and indexing as the numeric pins, so the pins at position i in both lists
        // belong to the same output.
        d_alarmPins = IntStream.range(0, d_geom.getNumDevcOutputs())
                .mapToObj(i -> new StatLogicOutPin(this,
                        d_geom.isArray()
                        ? i
                        : -1)).toList();
    }

    @Override
    public Icon[] getIcons() {
        return new Icon[]{ICON, null};
    }

    /**
     * Requires the exact same class, then equal properties, then geometry equality judged by
     * surrogateEquals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null
                || !obj.getClass().equals(this.getClass())) {
            return false;
        }
        StatisticsDevc devc = (StatisticsDevc) obj;
        return propsEquals(devc)
                && d_geom.surrogateEquals(devc.d_geom);
    }

    /**
     * Statistics are compared by identity, the measurement and freeze pin with equals, and the
     * alarm info null-safely; geometry is left to equals.
     */
    public boolean propsEquals(StatisticsDevc devc) {
        return super.equals(devc)
                && d_spatialStat == devc.d_spatialStat
                && d_temporalStat == devc.d_temporalStat
                && d_measurement.equals(devc.d_measurement)
                && d_freezePin.equals(devc.d_freezePin)
                && Objects.equals(devc.d_alarmInfo, d_alarmInfo);
    }

    /**
     * super.clone leaves the clone holding the original's pin lists, so each pin is re-cloned
     * bound to the clone and the clone's pins report the clone as their source.
     */
    @Override
    public StatisticsDevc clone() {
        StatisticsDevc clone = (StatisticsDevc) super.clone();
        clone.d_outPins = d_outPins.stream()
                .map(pin -> pin.clone(clone))
                .toList();
        clone.d_alarmPins = d_alarmPins.stream()
                .map(pin -> pin.clone(clone))
                .toList();
        clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
        return clone;
    }

    public QuantityStat getSpatialStat() {
        return d_spatialStat;
    }

    /**
     * Same instance is a no-op; otherwise the unit refresh and change event run between
     * pauseUpdates and resumeUpdates.
     */
    public void setSpatialStat(QuantityStat spatialStat) {
        assert spatialStat == null
                || spatialStat.type == QuantityStat.Type.SPATIAL;
        if (d_spatialStat == spatialStat) {
            return;
        }
        pauseUpdates();
        d_spatialStat = spatialStat;
        updateInputUnits();
        changedEvt();
        resumeUpdates();
    }

    public QuantityStat getTemporalStat() {
        return d_temporalStat;
    }

    public void setTemporalStat(QuantityStat temporalStat) {
        assert temporalStat == null
                || temporalStat.type == QuantityStat.Type.TEMPORAL;
        if (d_temporalStat == temporalStat) {
            return;
        }
        pauseUpdates();
        d_temporalStat = temporalStat;
        updateInputUnits();
        changedEvt();
        resumeUpdates();
    }

    /**
     * Counts every output, disabled ones included; MeasureInfo.isEnabled separates them.
     */
    @Override
    public int getNumMeasurements() {
        return d_geom.getNumDevcOutputs();
    }

    /**
     * A new wrapper on each call; the index is not checked until a pin is fetched, where a bad
     * index throws from List.get.
     */
    @Override
    public IMeasureOutInfo getMsrInfo(int index) {
        return new MeasureInfo(index);
    }

    //implements IMeasureOutInfo
    public class MeasureInfo implements IMeasureOutInfo {

        public final int index;

        public MeasureInfo(int index) {
            this.index = index;
        }

        /**
         * Enabled outputs are the leading indices: with four outputs and two enabled, indices 0
         * and 1 are enabled and 2 and 3 are not.
         */
        @Override
        public boolean isEnabled() {
            return index < d_geom.getNumEnabledDevcOutputs();
        }

        @Override
        public IDoubleOutPin getPin() {
            return d_outPins.get(index);
        }

        @Override
        public LogicOutPin getAlarmPin() {
            return d_alarmPins.get(index);
        }

        /**
         * Delegates to the device, so setting alarm info through any index changes it for every
         * index.
         */
        @Override
        public void setAlarmInfo(AlarmInfo ai) {
            StatisticsDevc.this.setAlarmInfo(ai);
        }

        @Override
        public AlarmInfo getAlarmInfo() {
            return StatisticsDevc.this.getAlarmInfo();
        }
    }

    /**
     * The change is stored and announced only when checkAlarmChange returns true for the old and
     * new info and the alarm pins.
     */
    public void setAlarmInfo(AlarmInfo ai) {
        if (AlarmInfo.checkAlarmChange(this, d_alarmInfo, ai, d_alarmPins)) {
            d_alarmInfo = ai;
            changedEvt();
        }
    }

    public AlarmInfo getAlarmInfo() {
        return d_alarmInfo;
    }

    /**
     * The pin argument is not consulted, so every alarm pin latches or none does.
     */
    @Override
    public boolean latches(ILogicOutPin pin) {
        return d_alarmInfo != null && TripFlags.latch(d_alarmInfo.tripFlags);
    }

    @Override
    public OneLogicInPin getFreezePin() {
        return d_freezePin;
    }

    public IQuantity getQuantity() {
        return d_measurement;
    }

    /**
     * Every index measures the same quantity.
     */
    @Override
    public IQuantity getQuantity(int index) {
        return getQuantity();
    }

    /**
     * Equal quantities are a no-op; the field is assigned before updates are paused, and the unit
     * refresh runs with the new value.
     */
    public void setQuantity(IQuantity m) {
        assert m != null;
        if (!d_measurement.equals(m)) {
            d_measurement = m;
            pauseUpdates();
            updateInputUnits();
            changedEvt();
            resumeUpdates();
        }
    }

    /**
     * Starts from the quantity's unit type, maps it through the spatial statistic, then through
     * the temporal one; a null statistic skips its step, and with both null the quantity's own
     * unit type is returned.
     */
    public static int getUnitType(Quantity q,
            QuantityStat spatialStat, QuantityStat temporalStat) {
        int unit = q.unitType;
        if (spatialStat != null) {
            unit = spatialStat.toStatUnit(unit);
        }
        if (temporalStat != null) {
            unit = temporalStat.toStatUnit(unit);
        }
        return unit;
    }

    public int getUnitType() {
        return getUnitType(d_measurement.get(),
                d_spatialStat, d_temporalStat);
    }

    /**
     * Does nothing outside a domain. The unit comes from the running application's unit system, or
     * from SIUS when no application is present.
     */
    protected void updateInputUnits() {
        if (getDomain() == null) {
            return;
        }
        int newUnitType = getUnitType();
        Unit newUnit = EltaBex.getAppOpt()
                .map(app -> app.getUnitSystem().getUnit(newUnitType))
                .orElse(SIUS.unit(newUnitType));

        DepSnapshot ds = ((PyroMod) getDomain()).getDependencies(this);
        Set<Dependency> deps = ds.getDependents(this);
        // Only dependencies whose source is a numeric input pin are told the new unit; other
        // dependents are left alone.
        for (Dependency dep : deps) {
            if (dep.source instanceof IDoubleInPin) {
                IDoubleInPin pin = (IDoubleInPin) dep.source;
                pin.updateInputUnit(newUnit);
            }
        }
    }

    public boolean isArray() {
        return d_geom.isArray();
    }

    /**
     * Flattens the node and passes its local geometry on; the boolean result of the overload is
     * dropped here.
     */
    @Override
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }

    public boolean isCompatible(IStatGeom statGeom) {
        return isCompatible(statGeom.getArrayProfile());
    }

    /**
     * Compatible only when the profile yields the same output count, e.g. a device with three
     * outputs accepts only profiles giving three.
     */
    public boolean isCompatible(IStatGeom.ArrayProfile arrayProfile) {
        return IStatGeom.getNumDevcOutputs(arrayProfile) == getNumMeasurements();
    }

    /**
     * With a spatial statistic, only the statistic's allowed geometry types pass. Otherwise the
     * quantity's output type bits are tested against the masks 1, 2 and 12 in that order, the
     * first nonzero match decides, and no match allows any geometry.
     */
    public static boolean isCompatible(Quantity quantity,
            QuantityStat spatialStat, IStatGeom.Type geomType) {
        if (spatialStat != null) {
            return spatialStat.geomTypes.contains(geomType);
        }

        LongPredicate testOutput = outputs ->
                ((quantity.outputTypes & outputs) != 0);

        if (testOutput.test(1L)) {
            return !geomType.isSpatial();
        }

        if (testOutput.test(2L)) {
            return geomType.isSpatial();
        }

        // For this mask only a VOLUME spatial type passes; AREA and a null spatial type both fail.
        if (testOutput.test(12L)) {
            return switch (geomType.spatial) {
                case null ->
                    false;
                case VOLUME ->
                    true;
                case AREA ->
                    false;
            };
        }

        return true;
    }

    /**
     * An IStatGeom is used as is; any other geometry is offered to each IStatGeom.Type converter
     * in declared order, and the first non-null result wins. Returns false and changes nothing
     * when no conversion exists or the output count differs, and true when the geometry is equal
     * or replaced.
     */
    public boolean setGeom(IGeom geom) {
        final IStatGeom statGeom;

        if (geom instanceof IStatGeom) {
            statGeom = (IStatGeom) geom;
        } else {
            statGeom = Stream.of(IStatGeom.Type.values())
                    .map(t -> (IStatGeom) t.toStatGeom.apply(geom))
                    .filter(candidate -> candidate != null)
                    .findFirst()
                    .orElse(null);
        }

        if (statGeom == null || !isCompatible(statGeom)) {
            return false;
        }

        if (d_geom.equals(statGeom)) {
            return true;
        }
        // Model updates are paused around the swap so the geometry change and pin cleanup are
        // processed together.
        if (getDomain() != null) {
            ((PyroMod) getDomain()).pauseUpdates();
        }
        // Example: going from five enabled outputs to two selects indices 2 to 4 in both pin
        // lists, and those six pins are disconnected from the model.
        int numEnabledPre = d_geom.getNumEnabledDevcOutputs();
        d_geom = statGeom;
        int numEnabledPost = d_geom.getNumEnabledDevcOutputs();
        //clean up disabled pins
        if (numEnabledPre > numEnabledPost && getDomain() != null) {
            IMeasureOutInfo.disconnectDisabledPins(
                    ((PyroMod) getDomain()), this, Stream.concat(
                            d_outPins.subList(numEnabledPost, numEnabledPre).stream(),
                            d_alarmPins.subList(numEnabledPost, numEnabledPre).stream())
                            .collect(Collectors.toCollection(
                                    () -> new LinkedIdentityHashSet<>())));
        }
        // Fired whether or not the device belongs to a domain.
        changedEvt();
        if (getDomain() != null) {
            ((PyroMod) getDomain()).resumeUpdates();
        }
        return true;
    }

    /**
     * Asserts the device has no parent. When the output count differs, the geometry is replaced
     * and both pin lists are rebuilt from it.
     */
    public void forceArrayTypeConversion(IStatGeom geom) {
        assert getParent() == null;
        if (d_geom.equals(geom)) {
            return;
        }
        if (!isCompatible(geom)) {
            d_geom = geom;
            initOutputPins();
        }
        changedEvt();
    }

    /**
     * Wraps the current geometry in a new node on each call.
     */
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(d_geom);
    }

    public IStatGeom getStatGeom() {
        return d_geom;
    }

    /**
     * Same blue for both; spatial geometry is drawn with alpha 0.3 and other geometry opaque.
     */
    private static final Color s_spatialColor =
            new Color(0.2f, 0.2f, 1.0f, 0.3f);
    private static final Color s_nonSpatialColor =
            new Color(0.2f, 0.2f, 1.0f, 1.0f);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return d_geom.getDisplayGeom(
                drawProps,
                d_geom.getType().isSpatial()
                ? s_spatialColor
                : s_nonSpatialColor);
    }

    /**
     * Each pin delivered by the IMeasurer default method is cast to IStatOutPin and collected in
     * delivery order.
     */
    @Override
    public List<? extends IStatOutPin> getOutputPins() {
        List<IStatOutPin> pins = new ArrayList<>();
        IMeasurer.super.getOutputPins(pin -> pins.add((IStatOutPin) pin));
        return pins;
    }

    /**
     * The index is -1 for a non-array geometry and the output position otherwise.
     */
    public static interface IStatOutPin extends IOutPin {

        public int getIndex();
    }

    /**
     * Numeric output for one device output; its unit type follows the device's current unit type.
     */
    private static class OutPin
            extends APyroObject
            implements IDoubleOutPin, IStatOutPin {

        static final long serialVersionUID = 1L;

        @SkipDep
        private StatisticsDevc d_source;
        public final int index;

        public OutPin(StatisticsDevc source, int index) {
            d_source = source;
            this.index = index;
        }

        //<editor-fold defaultstate="collapsed" desc="Serialization">
        private void readObject(ObjectInputStream stream)
                throws IOException, ClassNotFoundException {
            // Default deserialization only; no fields are rebuilt here.
            stream.defaultReadObject();
        }
        //</editor-fold>

        @Override
        public StatisticsDevc getAttachedSource() {
            return d_source;
        }

        /**
         * Any other source fails the assertion, or the cast when assertions are off.
         */
        @Override
        public void setSource(ISignalSource source) {
            assert source instanceof StatisticsDevc;
            d_source = (StatisticsDevc) source;
        }

        @Override
        public int getIndex() {
            return index;
        }

        /**
         * Index -1 gives the plain name; otherwise the index is shown one-based, so index 0 uses 1
         * in the OUT-%d pattern.
         */
        @Override
        public String getName() {
            return index == -1
                    ? Intl.intl("OUT")
                    : String.format(Intl.intl("OUT-%d"), index + 1);
        }

        /**
         * The argument is ignored, because getName derives the name from the index.
         */
        @Override
        public void setName(String id) {
            // name is derived from the index
        }

        @Override
        public int getUnitType() {
            return d_source.getUnitType();
        }

        /**
         * Equal when attached to equal devices, by the device's own equals, and at the same index.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null
                    || !obj.getClass().equals(this.getClass())) {
                return false;
            }
            OutPin pin = (OutPin) obj;
            return this.getAttachedSource().equals(pin.getAttachedSource())
                    && this.index == pin.index;
        }

        /**
         * Shallow clone with the source rebound to the new device; the index is kept.
         */
        @Override
        public OutPin clone(ISignalSource newSource) {
            OutPin pin = (OutPin) super.clone();
            assert newSource instanceof StatisticsDevc;
            pin.d_source = (StatisticsDevc) newSource;
            return pin;
        }

        /**
         * Built from the same source and index that equals compares, so equal pins hash alike.
         */
        @Override
        public int hashCode() {
            return 160596815 + this.getAttachedSource().hashCode() + this.index;
        }

        @Override
        public boolean isEquiv(Object obj) {
            return equals(obj);
        }
    }

    /**
     * Alarm output for one device output; its name is fixed at construction from the geometry's
     * array flag at that time, e.g. index 1 in an array gives the ALARM-%d pattern with 2.
     */
    private static class StatLogicOutPin extends LogicOutPin
        implements IStatOutPin {

        static final long serialVersionUID = 1L;
        public final int index;

        public StatLogicOutPin(StatisticsDevc source, int index) {
            super(source, source.d_geom.isArray()
                    ? String.format(Intl.intl("ALARM-%d"), index + 1)
                    : Intl.intl("ALARM"));
            this.index = index;
        }

        /**
         * Narrow the return type of the inherited clones.
         */
        @Override
        public StatLogicOutPin clone() {
            return (StatLogicOutPin) super.clone();
        }

        @Override
        public StatLogicOutPin clone(ISignalSource newSource) {
            return (StatLogicOutPin) super.clone(newSource);
        }

        @Override
        public int getIndex() {
            return index;
        }

        /**
         * Adds the index to the inherited comparison, so alarm pins at different outputs of one
         * device differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null
                    || !obj.getClass().equals(this.getClass())) {
                return false;
            }
            StatLogicOutPin pin = (StatLogicOutPin) obj;
            return super.equals(pin)
                    && this.index == pin.index;
        }

        /**
         * Adds the index to the inherited hash, matching equals.
         */
        @Override
        public int hashCode() {
            return super.hashCode() + this.index;
        }

        @Override
        public boolean isEquiv(Object obj) {
            return equals(obj);
        }
    }

    /**
     * Records the inherited links, then lets each geometry dependency callback record its own,
     * then records the measured quantity as a STRONG link.
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        super.takeDepSnapshot(deps);
        d_geom.streamDependencies().forEach(callback ->
                callback.takeSnapshot().accept(this, deps));
        QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_measurement);
    }

    /**
     * Callbacks whose type matches the old object prune the candidate set, and then the quantity
     * replacer prunes it for the measurement.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
            T old, Set<T> objs) {
        super.removeInvalidReplacements(old, objs);

        d_geom.streamDependencies()
                .filter(callback -> callback.type().isInstance(old))
                .forEach(callback ->
                        removeInvalidReplacements((IStatGeom.DependencyInfo<T>)callback, old, objs));

        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, d_measurement);
    }

    /**
     * Binds the callback's type parameter so the cast made by the caller type-checks.
     */
    private <T extends IPyroObject> void removeInvalidReplacements(
            IStatGeom.DependencyInfo<T> callback, T old, Set<T> objs) {
        callback.removeInvalidRepl().accept(this, old, objs);
    }

    /**
     * Tried in order: inherited replacement, then the first geometry callback that yields a task,
     * then the measurement; the first one that applies is returned.
     */
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        Task tagReplace = super.taskReplaceDep(old, replacement);
        if (tagReplace != EmptyTask.INSTANCE) {
            return tagReplace;
        }
        Optional<Task> optGeomDep = d_geom.streamDependencies()
                .filter(callback -> callback.type().isInstance(old))
                .map(callback -> taskReplaceDep((IStatGeom.DependencyInfo<IPyroObject>)callback, old, replacement))
                .filter(task -> task != null)
                .findFirst();
        if (optGeomDep.isPresent()) {
            return optGeomDep.get();
        }

        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, d_measurement);
    }

    /**
     * A null geometry from the callback means it does not apply; otherwise the task swaps the
     * geometry through setGeom.
     */
    private <T extends IPyroObject> Task taskReplaceDep(
            IStatGeom.DependencyInfo<T> callback, T old, T repl) {
        IStatGeom replacedGeom = (IStatGeom) callback.replaceDep()
                .apply(this, old, repl);

        if (replacedGeom == null) {
            return null;
        }

        return new AReplaceRefTask<IStatGeom>(getStatGeom(), replacedGeom) {
            @Override
            protected void set(IStatGeom geom) {
                StatisticsDevc.this.setGeom(geom);
            }
        };
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return super.taskUpdateDep(dep, changes);
    }

    /**
     * Bound to this device's domain at construction; a new one is made for each call.
     */
    private class QuantReplacer extends QuantityReplacer {
        public QuantReplacer() {
            super((PyroMod) StatisticsDevc.this.getDomain());
        }

        /**
         * The task writes the field directly and fires a change event.
         */
        @Override
        protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
                @Override
                protected void set(IQuantity obj) {
                    StatisticsDevc.this.d_measurement = obj;
                    StatisticsDevc.this.changedEvt();
                }
            };
        }
    }
}
