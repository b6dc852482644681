package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.IOutPin;
import eltabex.legacy.v142.domain.controls.MathOps.MultiplyOp;
import eltabex.util.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class EltaBexObjectInputStream extends ObjectInputStream 
{

    // Handle changes to V138 including the removal of YPLUS viscous wall unit quantity.
    // Devices measuring this value need to be removed.
    public static void fixPre138ViscousWallUnitsQuantity(Serialized ser, WarningReport<Warning> warns) 
    {

        // Search for devices

        Set<IDevice> toDelete = new HashSet<>();
        for (IDevice dev : ser.devices.flatten()) {
            if (dev instanceof GasPointMeasurer && ((GasPointMeasurer) dev).getQuantity().get() == Quantity.YPLUS) {
                toDelete.add(dev);
            }
        }

        if (!toDelete.isEmpty() ) {
            // Create a new mod oject
            PyroMod tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(), toDelete, warns);
        }
    }

    // The Quantity CPU_TIME_PER_STEP was removed.
    // The solution is to simply remove all devices referncing the quantity.
    public static void fixPre139CpuPerTimeStepQuantity(Serialized ser, WarningReport<Warning> warns) 
    {
        // Search for devices

        Set<IDevice> toDelete = new HashSet<>();
        for (IDevice dev : ser.devices.flatten()) {
            if (dev instanceof GasPointMeasurer && ((GasPointMeasurer) dev).getQuantity().get() == Quantity.CPU_TIME_PER_STEP) {
                toDelete.add(dev);
            }
        }

        if (!toDelete.isEmpty() ) {
            // Create a new mod oject
            PyroMod tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(), toDelete, warns);
        }
    }

    // Remove the deprecated WIND prop from the custom props of vents and change their surface
    // to PERIODIC_FLOW_ONLY.
    public static void warnPre140PeriodicWindVent(Serialized ser, WarningReport<Warning> warns)
    {

        for (IModelObj obj : ser.obstructions.flatten()) {
            if (obj instanceof Vent v) {
                var propMap = new LinkedHashMap<>(v.getCustomFDSProps().getProps());
                if (propMap.containsKey("WIND") ) {
                    // Old layout with WIND
                    propMap.remove("WIND");

                    v.setSurface(ser.surfmgr.get(PredefSurf.PERIODIC_FLOW_ONLY));
                    v.setCustomFDSProps(CustomFDSProps.get(propMap));

                    warns.addWarning(new Warning(
                            String.format(Intl.intl("%s is using a deprecated property WIND."), v.getName() ),
                            String.format(Intl.intl("The WIND property was removed and the SURF_ID was changed to PERIODIC_FLOW_ONLY."), v.getName())
                    ));
                }
            }
        }
    }

    // Remove ControlValueDevices - they're no longer a valid selection
    public static void prunePre142ControlValueDevices(Serialized ser, WarningReport<Warning> warns)
    {
        List<IDevice> toRemove = new ArrayList<>();

        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof ControlValueDevice)
                toRemove.add(devc);
        }
        ser.devices.removeAll(toRemove);
    }

    // In 143, I change how MultiplyOps behave: we now allow multiple inputs whereas before, we only allowed for a single
    // pair of inputs. We therefore have to make sure we change the nodes/links of these objects.
    public static void reinterpretPre143MultiplyOps(Serialized ser) 
    {
        // First, update all the MultiplyOps.
        List<MultiplyOp> toReinterpret = new ArrayList<>();

        for (ControlBridge cb : ser.controls.flatten()) {

            if (!cb.isMathControl()) {
                // the rule is obviously out
                continue;
            }
            var mathOp = (AMathOp) cb.getInputPin().getConnectedSources().iterator().next();
            if (mathOp instanceof MultiplyOp) {
                toReinterpret.add((MultiplyOp) mathOp);
            }
        }

        // Create my dependency snapshot
        var tempMod = new PyroMod(ser, false, false);
        var dss = tempMod.getDependencies(toReinterpret);

        // Swap the nodes now
        for (var legMult: toReinterpret) {

            var manyInputMult = new eltabex.domain.controls.MathOps.MultiplyOp();
            var newInfo = manyInputMult.getMeasureInfo();
            var legInfo = legMult.getMeasureInfo();

            // Preserve the measure info
            newInfo.setAlarmInfo(legInfo.getAlarmInfo());
            newInfo.setEnabled(legInfo.isEnabled());

            // Move the sources
            var sourcePins = legMult.getInputPin().getConnections();
            for (var srcPin : new ArrayList<>(sourcePins)) {
                legMult.getInputPin().disconnect(srcPin);
                manyInputMult.getInputPin().connect(srcPin);
            }

            // Move the targets

            var deps = dss.getDependents(legMult);
            for (var dep : deps) {

                assert dep.source instanceof ControlBridge.ControlBridgeAdapterInPin;

                if (dep.source instanceof ControlBridge.ControlBridgeAdapterInPin) {

                    var bridgeInPin = (ControlBridge.ControlBridgeAdapterInPin) dep.source;

                    // Now disconnect and rewrite
                    bridgeInPin.disconnect(legMult.getLogicOut());
                    bridgeInPin.disconnect(legMult.getDoubleOut());
                    for (var out : manyInputMult.getOutputPins()) {
                        bridgeInPin.connect(out);
                    }
                }
            }
        }
    }

    // The HRRPUA quantity is no longer supported as a gas/wall measurer

    public static void removePre144HRRPUAQuantFromDevice(Serialized ser, WarningReport<Warning> warns) 
    {
        // Create the token mod
        var tempMod = new PyroMod(ser, false, false);

        Set<IQuantity> hrrpua = new LinkedHashSet<>();
        hrrpua.add(Quantity.HRRPUA.create());

        List<IPyroObject> toRemove = new ArrayList<>();
        for (var devc : ser.devices.flatten(IMeasurer.class, msr -> !(msr instanceof StatisticsDevc))) {
            for (var m = 0; m < devc.getNumMeasurements(); m++) {
                if (hrrpua.contains(devc.getQuantity(m))) {
                    toRemove.add(devc);
                    break ;
                }
            }
        }

        boolean quantityReferenced = !toRemove.isEmpty();

        if (quantityReferenced) {
            warns.addWarning(new Warning(
                    Intl.intl("Quantity HRRPUA is only supported as a solid-phase device."),
                    Intl.intl("All invalid references to HRRPUA have been removed.")));
        }
            
        var ss = tempMod.getDependencies();
        removeObjs(tempMod, ss, toRemove, warns);

        ser.setDomain(null);
    }

    // Sometimes we have null quantites on devices (gas/wall problem), so remove them all

    public static void removeBadQuantityRefs(Serialized ser, WarningReport<Warning> warns) {
        var tempMod = new PyroMod(ser, false, false);

        List<IPyroObject> toRemove = new ArrayList<>();

        for (var devc : ser.devices.flatten(AMeasuringDevc.class)) {
            for (int m = 0; m < devc.getNumMeasurements(); m++) {
                if (devc.getQuantity(m) == null) {
                    toRemove.add(devc);
                    break;
                }
            }
        }

        if (!toRemove.isEmpty()) {
            warns.addWarning(new Warning(
                    Intl.intl("Some devices are referencing non-existent quantities."),
                    Intl.intl("Invalid devices will be removed.")
            ));
        }

        var ss = tempMod.getDependencies();
        removeObjs(tempMod, ss, toRemove, warns);

        ser.setDomain(null);
    }

    /**
     * The default surface needs to be refreshed
     */

    private static void fixPre149DefaultSurfs(Serialized ser, WarningReport<Warning> warns) {
        var tempMod = new PyroMod(ser, false, false);
        tempMod.refreshDefaultSurface();

        ser.setDomain(null);
    }

    /**
     * Flow quantity changes on a few quantities. We need to adjust if present, possibly be substituting in whne they've
     * changed.
     */
    
    private static void fixPre150FlowMeasurers(Serialized ser, WarningReport<Warning> warns)
    {
        for (var devc : ser.devices.flatten(FlowMeasurer.class)) {
            var plane = devc.getRect().d_plane;

            Quantity newQuant = null;
            if (devc.getQuantity().get().equals(Quantity.HEAT_FLOW)) {
                switch (plane) {
                    case 0: newQuant = Quantity.ENTHALPY_FLOW_X; break;
                    case 1: newQuant = Quantity.ENTHALPY_FLOW_Y; break;
                    case 2: newQuant = Quantity.ENTHALPY_FLOW_Z; break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.HEAT_FLOW_WALL)) {
                newQuant = Quantity.ENTHALPY_FLOW_WALL;
            }
            else if (devc.getQuantity().get().equals(Quantity.MASS_FLOW)) {
                switch (plane) {
                    case 0: newQuant = Quantity.NOSPEC_MASS_FLOW_X; break;
                    case 1: newQuant = Quantity.NOSPEC_MASS_FLOW_Y; break;
                    case 2: newQuant = Quantity.NOSPEC_MASS_FLOW_Z; break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.MASS_FLOW_WALL)) {
                newQuant = Quantity.NOSPEC_MASS_FLOW;
            }
            else if (devc.getQuantity().get().equals(Quantity.VOLUME_FLOW)) {
                switch (plane) {
                    case 0: newQuant = Quantity.VOLUME_FLOW_X; break;
                    case 1: newQuant = Quantity.VOLUME_FLOW_Y; break;
                    case 2: newQuant = Quantity.VOLUME_FLOW_Z; break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.VOLUME_FLOW_WALL)) {
                newQuant = Quantity.VOLUME_FLOW_BOUNDARY;
            }

            // Quantities that did not change are left as they are
            if (newQuant == null) {
                continue;
            }

            IQuantity newMsr = newQuant.create();
            Unit newUnit = EltaBex.getApp().getUnitSystem().getUnit(newMsr.get().unitType);
            devc.setQuantity(newMsr, newUnit);
        }
    }

    /**
     * Obstructions may not use the PERIODIC_FLOW_ONLY surface, so it is replaced with the default surface.
     */
    
    private static void fixPre151SurfaceReferences(Serialized ser, WarningReport<Warning> warns) 
    {
        for (var obst : ser.obstructions.flatten(Obstruction.class)) {

            var obstName = obst.getName();
            var surfs = obst.getSurfaces();

            var surfChanged = false;
            for (int i = 0; i < surfs.length; i++) {

                var surf = surfs[i];
                if (surf.isPredefined(PredefSurf.PERIODIC_FLOW_ONLY)) {
                    surfs[i] = ser.surfmgr.getDefaultSurfaceObj();
                    surfChanged = true;
                }
            }

            if (surfChanged) {
                obst.setSurfaces(surfs);
                String msg = Intl.intl("PERIODIC_FLOW_ONLY Surface is invalid for Obstructions.");
                String action = String.format(Intl.intl("Replaced PERIODIC_FLOW_ONLY Surface(s) with Default Surface on Obstruction \"%s\""), obstName);

                warns.addWarning(new Warning(msg, action));
            }
        }
    }

    private static void fixPre152SliceNames(Serialized ser, WarningReport<Warning> warns) 
    {
        for (var slice : ser.slices.flatten()) {
            var ng = ser.sliceNames;
            slice.setName(ng.generateValidName(Intl.intl("Slice")));
            ng.registerName(slice.getName());
        }

        for (var slice : ser.slices3d.flatten()) {
            var ng = ser.slice3dNames;
            slice.setName(ng.generateValidName(slice.getName()));
            ng.registerName(slice.getName());
        }
    }

    private static void prunePre153LatchControls(Serialized ser, WarningReport warns) {
        for (ControlBridge cb : ser.controls.flatten()) {
            eltabex.domain.controls.Util.removeLinks(cb, LatchCtrl.class);
        }
    }

    private static void updatePre154HvacLeakDefaultLossValue(Serialized ser, WarningReport warns) {
        for (var hvac : ser.hvacSystem.flatten()) {
            if (!(hvac instanceof HvacLeak leak)) {
                continue;
            }

            UnitDouble loss = leak.getLoss();
            if (loss.getValueNoUnit() == 0.d) {
                leak.setLoss(new UnitDouble(1.d, Unit.ONE));

                final String msg = String.format(Intl.intl("Incorrect default LOSS value on HVAC Leak %s"), leak.getName());
                final String act = String.format(Intl.intl("HVAC Leak %s updated to corrected default of 1.0"), leak.getName());
                warns.addWarning(new Warning(msg, act));
            }
        }
    }

    private static void updateVolumeSliceNamesPre156(Serialized ser, WarningReport<Warning> warns) {
        for (var slice : ser.slices3d.flatten()) {
            var ng = ser.slice3dNames;
            slice.setName(ng.generateValidName(slice.getPre152Name()));
            ng.registerName(slice.getName());
        }
    }

    private static void updatePre158SimpleChemistry(Serialized ser, WarningReport warnings) {
        ExSpec sharedLegacyFuel = ser.exSpecs.flatten(spec -> spec.isReacFuel()).stream().findFirst().orElse(null);
        final boolean hasLegacyReacFuel = sharedLegacyFuel != null;
        if (!hasLegacyReacFuel) {
            return;
        }

        int numReacs = 0;
        boolean hasActiveReac = false;
        for (Reaction r : ser.reactions.flatten(r -> r.getFuel().isReacFuel())) {
            ++numReacs;
            if (r.isActive()) {
                // Active simple combustion reaction, hook up the new fuel
                r.getFuel().setReactionForFuel(r);
                hasActiveReac = true;
            } else {
                ser.exSpecs.generateFuelForReaction(r, true);
            }
        }

        final boolean isMultiReac = numReacs > 1;

        if (hasLegacyReacFuel && !hasActiveReac) {
            // We tracked the fuel, but have no active reaction, remove
            final var tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(),
                    Arrays.asList(sharedLegacyFuel), warnings);

            ser.setDomain(null);
        } else if (isMultiReac && hasLegacyReacFuel) {
            // Multiple reactions and shared reacFuel, new behavior is to give each fuel a unique name
            warnings.addWarning(new Warning(
                Intl.intl("Simple chemistry Reactions no longer use a shared fuel Species."),
                Intl.intl("Inactive simple chemistry Reactions now reference a uniquely named fuel Species.")
            ));
        }
    }

    public static void updatePre159SimpleChemistry(Serialized ser, WarningReport warns) {
        ExSpec sharedLegacyFuel = ser.exSpecs.flatten(spec -> spec.isReacFuel()).stream().findFirst().orElse(null);
        final boolean hasLegacyReacFuel = sharedLegacyFuel != null;
        if (!hasLegacyReacFuel) {
            return;
        }

        // legacy fuel is stored. Different stragies needed depending on if there is an active reaction or not

        // find active reaction
        Reaction activeSimpleChem = ser.reactions.flatten(r -> r.getFuel().isReacFuel() && r.isActive())
            .stream().findFirst().orElse(null);

        if (activeSimpleChem != null) {
            // found the active simple chem reaction. Create new spec and add to model
            ExSpec newSpec = generateExSpecForReaction(activeSimpleChem);

            ser.exSpecs.add(newSpec);
            replaceRefs(ser, sharedLegacyFuel, newSpec);
            ser.exSpecs.remove(sharedLegacyFuel);
            warns.addWarning(new Warning(
                Intl.intl("Reactions may no longer reference a Fuel that is not explicitly defined as a Species."),
                String.format(Intl.intl("Fuel Species %s converted to a traditional Species."), newSpec.getName())
            ));
        } else {
            List<Reaction> simpleChemReacts = ser.reactions.flatten(r -> r.getFuel().isReacFuel())
                    .stream().collect(Collectors.toList());

            if (simpleChemReacts.size() == 1) {
                // no active reaction, but there is a single simple chemistry reaction. Do our best. Slight possibility is
                // that it's actually FDS6F, which won't show up as active, but is not really reacFuel, (but it is "legacy")
                ExSpec newSpec = generateExSpecForReaction(simpleChemReacts.get(0));

                ser.exSpecs.add(newSpec);
                replaceRefs(ser, sharedLegacyFuel, newSpec);
                ser.exSpecs.remove(sharedLegacyFuel);
                warns.addWarning(new Warning(
                    Intl.intl("Reactions may no longer reference a Fuel that is not explicitly defined as a Species."),
                    String.format(Intl.intl("Fuel Species %s converted to a traditional Species."), newSpec.getName())
                ));
            } else {
                // Dont even know if reacFuel is being used, because our global reacFuel can be used multiple times, but
                // we can tell this by looking at the dependencies on it.
                PyroMod tempMod = new PyroMod(ser, false, false);

                // Create new unique specs for each reaction and swap in refs. Original reacFuel gets discarded.
                for (Reaction r : simpleChemReacts) {
                    ExSpec newSpec = generateExSpecForReaction(r);

                    ser.exSpecs.add(newSpec);
                    r.setFuel(newSpec);
                }

                removeObjs(tempMod, tempMod.getDependencies(sharedLegacyFuel),
                    Arrays.asList(sharedLegacyFuel), warns);
            }
        }
    }

    private static ExSpec generateExSpecForReaction(Reaction r) {
        ExSpec newSpec = new ExSpec(r.getName(), 1);
        String comp = "C" + r.getC() + "H" + r.getH() + "O" + r.getO() + "N" + r.getN();
        newSpec.setChemFormula(comp);
        return newSpec;
    }

    public static void warnPre160SootHFraction(Serialized ser, WarningReport warns) {
        // Find all simple chemistry reactions with non-default soot h fractions

        Collection<Reaction> reacsToWarn = new ArrayList<>();
        final double defaultSootFracValue = 0.1;
        for (Reaction reac : ser.reactions.flatten(r -> r.isSimpleChemReaction())) {
            if (!theUtil.eq(reac.getSootHFraction(), defaultSootFracValue, 1e-6)) {
                reacsToWarn.add(reac);
            }
        }

        if (!reacsToWarn.isEmpty()) {
            warns.addWarning(new Warning(
                String.format(Intl.intl("The parameter %s is no longer supported as of FDS 6.8.0."), "SOOT_H_FRACTION"),
                String.format(Intl.intl("%s removed from all simple chemistry reactions."), "SOOT_H_FRACTION")
            ));
        }
    }

    public static void fixPre162SolidParticles(Serialized ser, WarningReport warns) {
        Surface defSurf = ser.surfmgr.getDefaultSurfaceObj();

        for (Particle part : ser.particles.flatten(p -> p.isSolidPart())) {
            if (part.getSurface() == null) {
                part.setSurface(defSurf);
            }
        }
    }
    
    

    public static void removePre163HvacQuant(Serialized ser, WarningReport warns) {
        // Create the token mod
        var tempMod = new PyroMod(ser, false, false);

        List<IPyroObject> toRemove = new ArrayList<>();
        for (var devc : ser.devices.flatten(HvacDevice.class)) {
            if (Quantity.HVAC_DUCT_ENERGY_FLOW.equals(devc.getQuantity().get())) {
                toRemove.add(devc);
            }
        }

        boolean quantityReferenced = !toRemove.isEmpty();
        if (quantityReferenced) {
            warns.addWarning(new Warning(
                    Intl.intl("Quantity HVAC_DUCT_ENERGY_FLOW is no longer supported."),
                    Intl.intl("All references to HVAC_DUCT_ENERGY_FLOW have been removed.")));
        }

        var ss = tempMod.getDependencies();
        removeObjs(tempMod, ss, toRemove, warns);

        ser.setDomain(null);
    }
}
