package eltabex.io;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.LogicOps.ADblCompareOp;
import eltabex.domain.controls.LogicOps.AIntCompareOp;
import eltabex.domain.controls.LogicOps.ALogicOp;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.DblGreaterThanOp;
import eltabex.domain.controls.LogicOps.DblLessThanOp;
import eltabex.domain.controls.LogicOps.IntEqualOp;
import eltabex.domain.controls.LogicOps.IntGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntLessThanOp;
import eltabex.domain.controls.LogicOps.IntNotEqualOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.legacy.v126.domain.output.GasMsrStat;
import eltabex.legacy.v126.domain.output.SolidMsrStat;
import eltabex.legacy.v141.domain.controls.SumOp;
import eltabex.legacy.v142.domain.controls.MathOps.MultiplyOp;
import eltabex.legacy.v154.mv.ModelView;
import eltabex.legacy.v160.domain.boundcond.surf.HeatTransfer3DSurfDesc;
import eltabex.legacy.v172.domain.output.AMsrStat;
import eltabex.legacy.v172.domain.output.IMeasurementStat;
import eltabex.legacy.v172.domain.output.StatGeom;
import eltabex.legacy.v172.domain.output.StatisticMgr;
import eltabex.legacy.v173.domain.devices.hvac.DuctDevice;
import eltabex.legacy.v173.domain.devices.hvac.NodeDevice;
import eltabex.legacy.v76.domain.geom.FireSpread;
import eltabex.legacy.v86.geom.TexCoordGenerator;
import eltabex.legacy.v96.domain.NamesDB;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.TeciIO;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Object input stream that applies upgrade fixes to serialized models, maps
 * legacy class names and units to their current versions, and resolves and
 * replaces objects while reading.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
    private final int d_version;
    private final TeciIO d_teciio;

    private Set<Unit> d_obscurationUnits;
    private final NavigableMap<Integer, List<Pair<Unit, Unit>>> d_unitReplacements;
    private final NavigableMap<Integer, Map<String, Class>> d_classLookup;

    /**
     * removes HVAC devices that measure duct cell mass or volume fractions
     */
    public static void fixPre175HvacQuantities(final Serialized ser, final WarningReport<Warning> warns) {
        final List<IDevice> toRemove = new ArrayList<>();
        for (final HvacDevice hvac : ser.devices.flatten(HvacDevice.class)) {
            if (hvac.getQuantity().get().equals(Quantity.HVAC_DUCT_CELL_MASS_FRACTION)
                    || hvac.getQuantity().get().equals(Quantity.HVAC_DUCT_CELL_VOLUME_FRACTION)) {
                toRemove.add(hvac);
            }
        }
        final PyroMod tempMod = new PyroMod(ser, false, false);
        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        ser.setDomain(null);
    }

    private static boolean isCustomControlBridge(final ControlBridge cb) {
        if (cb.getInputPin().getConnections().size() > 0) {
            final ISignalSource src = (ISignalSource) cb.getInputPin().getConnectedSources().iterator().next();
            return src instanceof CustomCtrl;
        }
        return false;
    }

    /**
     * connects custom controls that have no inputs to the clock
     */
    public static void purgePre176DanglingControlInputs(final Serialized ser, final WarningReport<Warning> warns) {
        for (final ControlBridge bridge : ser.controls.flatten()) {
            if (isCustomControlBridge(bridge)) {
                final CustomCtrl ctrl = (CustomCtrl) bridge.getInputPin().getConnectedSources().iterator().next();
                if (ctrl.getInputPin().getConnectedSources().isEmpty()) {
                    ctrl.getInputPin().connect(Clock.INSTANCE_PIN);
                }
            }
        }
    }

    public static void fixPre177SimpleReactionActivations(final Serialized ser, final WarningReport<Warning> warns) {
        for (final Reaction reaction : ser.reactions.flatten()) {
            reaction.setActive(reaction.d_active);
        }
    }

    private static void removeObjs(final PyroMod domain, final DepSnapshot ss,
            final Collection<? extends IPyroObject> objs, final WarningReport<Warning> warns) {
        final Set<IPyroObject> allToRemove = new LinkedIdentityHashSet();
        for (Set<IPyroObject> toRemove = new LinkedIdentityHashSet(objs); !toRemove.isEmpty();) {
            allToRemove.addAll(toRemove);
            final Set<IPyroObject> incidentalDeletes = new LinkedIdentityHashSet();
            for (final IPyroObject remObj : toRemove) {
                final Set<Dependency> deps = ss.getDependents(remObj);
                for (final Dependency dep : deps) {
                    assert dep.link != DLink.REQUIRED;
                    // deletable strong dependents are removed as well; the others lose their reference
                    if (dep.link == DLink.STRONG && (dep.source instanceof IPyroObject)
                            && !allToRemove.contains(dep.source) && Util.canDelete(domain, dep.source)) {
                        incidentalDeletes.add((IPyroObject) dep.source);
                    } else {
                        dep.source.taskReplaceDep(remObj, null).run();
                    }
                }
            }
            toRemove = incidentalDeletes;
        }

        for (final IPyroObject obj: allToRemove) {
            final IPyroObject parent = obj.getParent();
            if (parent instanceof Composite) {
                if (warns != null) {
                    final String catName = Util.getCatName(obj);
                    final String msg = String.format(Intl.intl("The %s, %s, is no longer valid."), catName,
                            Util.getName(obj));
                    final String action = String.format(Intl.intl("Removed %s from the model."), catName);
                    warns.addWarning(new Warning(msg, action));
                }
                ((Composite) parent).remove(obj);
            }
        }
    }

    private static void replaceRefs(final Serialized ser, final IPyroObject toReplace,
            final IPyroObject replacement) {
        final PyroMod tempMod = new PyroMod(ser, false, false);
        final DepSnapshot depSnap = tempMod.getDependencies(toReplace);
        replaceRefs(depSnap, toReplace, replacement);
    }

    private static void replaceRefs(final DepSnapshot depSnap, final IPyroObject toReplace,
            final IPyroObject replacement) {
        final Set<? extends Dependency> deps = depSnap.getDependents(toReplace);
        for (final Dependency dep : deps) {
            dep.source.taskReplaceDep(toReplace, replacement).run();
        }
    }

    private void initUnitReplacements() {
        addUnitReplacement(141, SI.METER.pow(2).multiply(SI.SECOND).divide(SI.KILOGRAM), SIUS.unit(21));
        addUnitReplacement(141, NonSI.FOOT.pow(2).multiply(SI.SECOND).divide(NonSI.POUND), EnglishUS.unit(21));
    }

    /**
     * maps legacy class names to the classes used to read them; each entry
     * applies to streams whose version is below the given one
     */
    private void initLegClasses() {
        addLegClass(50, "eltabex.domain.Variant", eltabex.legacy.v49.domain.Variant.class);
        addLegClass(50, "eltabex.domain.Variant$UnitDoubleVar", eltabex.legacy.v49.domain.Variant.UnitDoubleVar.class);
        addLegClass(50, "eltabex.domain.Variant$RampVar", eltabex.legacy.v49.domain.Variant.RampVar.class);
        addLegClass(77, "eltabex.domain.geom.Vent", eltabex.legacy.v76.domain.geom.Vent.class);
        addLegClass(77, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v76.domain.geom.Vent.VentGeom.class);
        addLegClass(77, "eltabex.domain.geom.FireSpread", FireSpread.class);
        addLegClass(79, "eltabex.domain.geom.Vent", eltabex.legacy.v78.domain.geom.Vent.class);
        addLegClass(79, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v78.domain.geom.Vent.VentGeom.class);
        addLegClass(79, "eltabex.domain.geom.FireSpread", eltabex.legacy.v78.domain.geom.FireSpread.class);
        addLegClass(87, "eltabex.geom.TexCoordGenerator", TexCoordGenerator.class);
        addLegClass(87, "eltabex.geom.TexCoordGenerator$1", TexCoordGenerator.DEFAULT_PRIM.getClass());
        addLegClass(87, "eltabex.geom.TexCoordGenerator$2", TexCoordGenerator.DEFAULT_OBJ.getClass());
        addLegClass(97, "eltabex.domain.NameGenerator", eltabex.legacy.v96.domain.NameGenerator.class);
        addLegClass(97, "eltabex.domain.NamesDB", NamesDB.class);
        addLegClass(100, "eltabex.domain.geom.FreePointLoc", eltabex.legacy.v100.domain.geom.FreePointLoc.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$DuctDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.DuctDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$NodeDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.NodeDevice.class);
        addLegClass(127, "eltabex.domain.output.AMsrStat", eltabex.legacy.v126.domain.output.AMsrStat.class);
        addLegClass(127, "eltabex.domain.output.GasMsrStat", GasMsrStat.class);
        addLegClass(127, "eltabex.domain.output.SolidMsrStat", SolidMsrStat.class);
        addLegClass(132, "eltabex.domain.boundcond.surf.TempRegulation",
                eltabex.legacy.v131.domain.boundcond.surf.TempRegulation.class);
        addLegClass(132, "eltabex.domain.boundcond.surf.TempRegulation$ThermalBCs",
                eltabex.legacy.v131.domain.boundcond.surf.TempRegulation.ThermalBCs.class);
        addLegClass(142, "eltabex.domain.controls.ADblCompareOp", ADblCompareOp.class);
        addLegClass(142, "eltabex.domain.controls.AIntCompareOp", AIntCompareOp.class);
        addLegClass(142, "eltabex.domain.controls.ALogicOp", ALogicOp.class);
        addLegClass(142, "eltabex.domain.controls.AndOp", AndOp.class);
        addLegClass(142, "eltabex.domain.controls.DblGreaterThanOp", DblGreaterThanOp.class);
        addLegClass(142, "eltabex.domain.controls.DblLessThanOp", DblLessThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntEqualOp", IntEqualOp.class);
        addLegClass(142, "eltabex.domain.controls.IntGreaterThanOp", IntGreaterThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntLessThanOp", IntLessThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntNotEqualOp", IntNotEqualOp.class);
        addLegClass(142, "eltabex.domain.controls.NotOp", NotOp.class);
        addLegClass(142, "eltabex.domain.controls.OrOp", OrOp.class);
        addLegClass(142, "eltabex.domain.controls.SumOp", SumOp.class);
        addLegClass(143, "eltabex.domain.controls.MathOps.MultiplyOp", MultiplyOp.class);
        addLegClass(155, "eltabex.mv.ModelView$ModelViewFilterProps", ModelView.ModelViewFilterProps.class);
        addLegClass(161, "eltabex.domain.boundcond.surf.HeatTransfer3DSurfDesc", HeatTransfer3DSurfDesc.class);
        addLegClass(173, "eltabex.domain.output.IMeasurementStat", IMeasurementStat.class);
        addLegClass(173, "eltabex.domain.output.StatisticMgr", StatisticMgr.class);
        addLegClass(173, "eltabex.domain.output.AMsrStat", AMsrStat.class);
        addLegClass(173, "eltabex.domain.output.AMsrStat$RestrictedRect", AMsrStat.RestrictedRect.class);
        addLegClass(173, "eltabex.domain.output.GasMsrStat", eltabex.legacy.v172.domain.output.GasMsrStat.class);
        addLegClass(173, "eltabex.domain.output.SolidMsrStat", eltabex.legacy.v172.domain.output.SolidMsrStat.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$GridGeom", StatGeom.GridGeom.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$LinearArrayGeom", StatGeom.LinearArrayGeom.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$LinearPointArrayGeom", StatGeom.LinearPointArrayGeom.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$LinearVolumeArrayGeom", StatGeom.LinearVolumeArrayGeom.class);
        addLegClass(174, "eltabex.domain.devices.hvac.HvacDevice",
                eltabex.legacy.v173.domain.devices.hvac.HvacDevice.class);
        addLegClass(174, "eltabex.domain.devices.hvac.DuctDevice", DuctDevice.class);
        addLegClass(174, "eltabex.domain.devices.hvac.NodeDevice", NodeDevice.class);
    }

    private void addLegClass(final int version, final String legName, final Class newClass) {
        Map<String, Class> versionMap = d_classLookup.get(version);
        if (versionMap == null) {
            versionMap = new HashMap<>();
            d_classLookup.put(version, versionMap);
        }
        versionMap.put(legName, newClass);
    }

    private void addUnitReplacement(final int version, final Unit oldUnit, final Unit newUnit) {
        d_unitReplacements.computeIfAbsent(version, v -> new ArrayList<>()).add(new Pair<Unit, Unit>(oldUnit, newUnit));
    }

    @Override
    protected Class resolveClass(final ObjectStreamClass osc) throws IOException, ClassNotFoundException {
        final String name = osc.getName();
        final Collection<Map<String, Class>> lookups = d_classLookup.tailMap(d_version, false).values();
        for (final Map<String, Class> lookup : lookups) {
            final Class clazz = lookup.get(name);
            if (clazz != null) {
                System.out.printf("Resolving %s -> %s%n", name, clazz.getName());
                return clazz;
            }
        }

        Class clazz = d_teciio.resolveClass(osc);
        if (clazz == null)
            clazz = super.resolveClass(osc);

        return clazz;
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (d_version < 90 && obj instanceof DoubleOutPin
                && ((DoubleOutPin) obj).getAttachedSource() instanceof Sprinkler)
            return new Sprinkler.LinkQuantOutPin((Sprinkler) ((DoubleOutPin) obj).getAttachedSource());
        if (d_version < 90 && obj instanceof IMeasurer
                && ((IMeasurer) obj).getQuantity(0).get() == Quantity.TIME)
            return Clock.INSTANCE;
        Object newObj = d_teciio.resolveObject(obj);

        return newObj;
    }

    private boolean isObscurationUnit(final Unit u) {
        if (d_obscurationUnits == null) {
            // percent per length, for every known length unit
            d_obscurationUnits = new HashSet<>();
            for (final Object ounit : Unit.getInstances()) {
                final Unit unit = (Unit) ounit;
                if (unit.isCompatible(SI.METER)) {
                    d_obscurationUnits.add(NonSI.PERCENT.divide(unit));
                }
            }
        }
        return d_obscurationUnits.contains(u);
    }

}
