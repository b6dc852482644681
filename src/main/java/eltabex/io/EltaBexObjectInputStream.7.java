package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.hvac.AHvacGeomComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Leak;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream {

    /**
     * This fixup will remove any devices whose free point location is a line segment.
     *
     * @param ser            model being fixed
     * @param warningAccumul object to receive all warnings.
     */
    public static void purgeMutantDevices(Serialized ser, WarningReport<Warning> warningAccumul) {
        Set<IDevice> toDelete = new HashSet<IDevice>();

        for (IDevice devc : ser.devices.flatten()) {
            IGeom geom = devc.getGeom().getLocalGeom();
            if (geom instanceof FreePointGeom) {
                FreePointLoc fpl = ((FreePointGeom) geom).loc;
                if (fpl.d_geom instanceof LineSeg) {
                    toDelete.add(devc);
                }
            }
        }

        ser.devices.removeAll(toDelete);
    }

    public static void fixPre106CyclicControls(Serialized ser, WarningReport<Warning> warnAccumul) {
        // check each device's input pin, looking for cycles
        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof ISignalSink && eltabex.domain.signals.Util.isCycle(((ISignalSink) devc))) {
                warnAccumul.addWarning(new Warning(String.format(Intl.intl(
                        "Device %s has a cyclic definition."), devc.getName()),
                        String.format(Intl.intl("Device %s has been disconnected from " +
                                "input controls."), devc.getName())));
                ((ISignalSink) devc).getInputPin().disconnectAll();
            }
        }

    }

    /**
     * Replaces gaseous point devices that measure surface deposition with solid point devices.
     *
     * @param ser            model being updated
     * @param warnAccumulate warning collector (not used)
     */
    public static void fixPre107SurfDepDevcs(Serialized ser, WarningReport<Warning> warnAccumulate) {
        Map<IDevice, IDevice> changeList = new HashMap<IDevice, IDevice>();

        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof AMeasuringDevc) {
                AMeasuringDevc measurer = (AMeasuringDevc) devc;

                if (measurer.getQuantity().get().equals(Quantity.SPEC_SURFACE_DEPOSITION)) {
                    // measures surface deposition!
                    if (measurer instanceof GasPointMeasurer) { // MUST BE A POINT DEVICE!
                        GasPointMeasurer gMsr = (GasPointMeasurer) measurer;
                        FreePointLoc fpl = gMsr.getLocation();
                        UnitPoint3D newLoc = new UnitPoint3D(0.0, 0.0, 0.0, Geometry.LU);
                        if (fpl.d_geom instanceof Point) {
                            Point pt = (Point) fpl.d_geom;
                            newLoc = new UnitPoint3D(pt.loc, Geometry.LU);
                        }
                        SolidPointMeasurer sMsr = new SolidPointMeasurer(gMsr.getName(),
                                gMsr.getQuantity(), new AttachedPointLoc(newLoc,
                                fpl.d_orientation,
                                fpl.d_rotation));
                        // old gas device must be deleted and replaced with the solid device
                        changeList.put(gMsr, sMsr);
                    }
                }
            }
        }

        if (!changeList.isEmpty()) {
            // there is at least one device that needs to be changed:
            // TODO Fix mutant quantities in quants.
            // FIX the relationships.


            PyroMod tempMod = new PyroMod(ser, false, false);
            DepSnapshot deps = tempMod.getDependencies();

            // introduce NEW POINT DEVICE
            ser.devices.addAll(changeList.values());

            // fix references
            for (Map.Entry<IDevice, IDevice> kvPair : changeList.entrySet()) {
                replaceRefs(deps, kvPair.getKey(), kvPair.getValue());
            }

            // remove the old gas devices
            ser.devices.removeAll(changeList.keySet());
        }
    }

    private static int checkHvac(AHvacGeomComponent geomComp, String key,
                                 Serialized ser, List<IHvacObject> addedHvacs,
                                 List<IHvacObject> renamedHvacs,
                                 Set<String> generatedNames,
                                 int numBads) {
        Object object = geomComp.getProp(key);
        if (object == null) return numBads;
        if (!(object instanceof IHvacObject)) return numBads;
        IHvacObject hvac = (IHvacObject) object;

        IHvacObject inModel = ser.hvacSystem.get(hvac.getName());
        if (inModel == null) {
            ser.hvacSystem.add(hvac);
            addedHvacs.add(hvac);
        } else if (hvac != inModel && inModel.equals(hvac)) {
            // have encountered a copy of the original.

            geomComp.setProp(key, inModel);

            numBads++;
        } else if (hvac != inModel) {

            // two distinct IHvacObj objs with same name. NOT EQUAL. SO RENAME
            // one so there is no conflict

            NameGenerator ng = null;
            switch (key) {
                case "AIRCOIL_ID":
                    ng = ser.hvacAircoilNames;
                    break;
                case "FAN_ID":
                    ng = ser.hvacFanNames;
                    break;
                case "FILTER_ID":
                    ng = ser.hvacFilterNames;
                    break;
                default:
                    break;
            }
            assert ng != null;

            List<String> names = ng.generateValidNames(1, hvac.getName(),
                    Predicates.<String>alwaysFalse(),
                    Filters.<String>reject(generatedNames));

            String newName = names.get(0);

            hvac.setName(newName);
            generatedNames.add(newName);

            ser.hvacSystem.add(hvac);

            renamedHvacs.add(hvac);
        }

        return numBads;
    }

    /**
     * Repairs the HVAC component references held by HvacNode and HvacDuct
     * objects: components missing from the model are added, copies are
     * replaced by the model's instance and distinct components sharing a name
     * are renamed.
     *
     * @param ser            model whose HVAC components refs need to be made up to date.
     * @param warnAccumulate collector of warnings incurred as things are being fixed up
     */
    private static void fixPre111HvacRefs(Serialized ser,
                                          WarningReport<Warning> warnAccumulate) {
        new PyroMod(ser, false, false);

        Set<String> generatedNames = new HashSet<>();

        List<IHvacObject> addedHvacs = new ArrayList<IHvacObject>();
        List<IHvacObject> renamedHvacs = new ArrayList<IHvacObject>();

        Integer numBads = 0;
        // find bad copies
        for (HvacNode node : ser.obstructions.flatten(HvacNode.class)) {
            numBads = checkHvac(node, "FILTER_ID", ser,
                    addedHvacs, renamedHvacs,
                    generatedNames, numBads);
        }
        for (HvacDuct duct : ser.obstructions.flatten(HvacDuct.class)) {
            numBads = checkHvac(duct, "AIRCOIL_ID", ser,
                    addedHvacs, renamedHvacs,
                    generatedNames, numBads);
            numBads = checkHvac(duct, "FAN_ID", ser,
                    addedHvacs, renamedHvacs,
                    generatedNames, numBads);
        }

        if (numBads > 0) {
            // fixed up some internal references
            System.err.println("Fixed " + numBads + " invalid HVAC component(s)" +
                    " references.");
        }

        if (!addedHvacs.isEmpty()) {
            // found at least one referenced but not in the model....
            String hvacs = "";
            for (int m = 0; m < addedHvacs.size(); ++m) {
                if (m > 0) hvacs += ", ";
                hvacs += addedHvacs.get(m).getName();
            }
            String msg = String.format(Intl.intl("Found %d HVAC component(s)" +
                    " missing from the model: %s"), addedHvacs.size(), hvacs);
            String action = Intl.intl("Added extra HVAC component(s) to the" +
                    " model.");
            warnAccumulate.addWarning(new Warning(msg, action));
        }

        if (!renamedHvacs.isEmpty()) {
            String str = "";
            for (int i = 0; i < renamedHvacs.size(); ++i) {
                if (i > 0) str += ", ";
                str += renamedHvacs.get(i).getName();
            }
            String msg = String.format(Intl.intl("Renamed %d HVAC component(s)" +
                    " that contains duplicated names in the model: %s"),
                    renamedHvacs.size(), str);
            String action = Intl.intl("Renamed HVAC component(s) in the model");
            warnAccumulate.addWarning(new Warning(msg, action));
        }

        ser.setDomain(null);
    }

    /**
     * HVAC devices could reference HVAC components that are no longer in the model.
     *
     * @param ser            model in question
     * @param warnAccumulate failure reporter.
     */
    private static void fixPre112HvacDevices(Serialized ser,
                                             WarningReport<Warning> warnAccumulate) {
        List<HvacDevice> toDelete = new ArrayList<>();

        for (HvacDevice devc : ser.devices.flatten(HvacDevice.class)) {
            ObjectQuantity quant = (ObjectQuantity) devc.getQuantity();

            List<IHvacGeomComp> validRefs = new ArrayList<>();
            List<IHvacGeomComp> invalidRefs = new ArrayList<>();

            for (IPyroObject obj : quant.objects) {
                if (obj instanceof IHvacGeomComp) {
                    if (ser.obstructions.containsDeep(obj)) {
                        validRefs.add((IHvacGeomComp) obj);
                    } else {
                        invalidRefs.add((IHvacGeomComp) obj);
                    }
                }
            }

            if (validRefs.isEmpty() && !invalidRefs.isEmpty()) {
                // a device without any refs is left alone; a device whose
                // refs are all missing is defective and gets deleted
                warnAccumulate.addWarning(new Warning(String.format(Intl.intl(
                        "The device %s contains references to HVAC components no" +
                                " longer defined in the model."), devc.getName()),
                        Intl.intl("Deleting device.")));

                toDelete.add(devc);
            } else if (!validRefs.isEmpty() && !invalidRefs.isEmpty()) {
                // deleted some refs
                warnAccumulate.addWarning(new Warning(String.format(Intl.intl(
                        "The device %s contains references to HVAC components no" +
                                " longer defined in the model."), devc.getName()),
                        Intl.intl("Removing references to missing components.")));

                ObjectQuantity referenceQuant = (ObjectQuantity)
                        devc.getQuantity();
                ObjectQuantity newQuant = referenceQuant.quantity.create(validRefs.stream().toArray(IPyroObject[]::new));
                devc.setQuantity(newQuant);
            }
        }

        for (HvacDevice devc : toDelete) {
            ser.devices.remove(devc);
        }
    }

    private static void fixPre114SprayAndSprinklerLinkModels(Serialized ser,
                                                             WarningReport<Warning> warnAccumulate) {
        ser.sprayModels.addDefaults(ser.particles);
        ser.sprkLinkModels.addDefaults();
    }

    /**
     * Reports that the intermediate WIND record is invalid and replaced with a new default.
     *
     * @param ser            model in question
     * @param warnAccumulate repository for warnings generated during the process of invalidating WIND records.
     */
    private static void warnPre116WindRecords(Serialized ser,
                                              WarningReport<Warning> warnAccumulate) {
        String problem = "Intermediate WIND record invalid.";
        String action = "WIND record replaced with new default.";
        warnAccumulate.addWarning(new Warning(problem, action));
    }

    private static void fixPre117PredefLumped(Serialized ser,
                                              WarningReport<Warning> warnAccumulate) {
        // predefined AIR and PRODUCTS of type 0 become type 5
        for (ExSpec spec : ser.exSpecs.flatten()) {
            if (spec.getType() == 0 &&
                    (spec.getName().equals("AIR") ||
                            spec.getName().equals("PRODUCTS"))) {
                spec.setType(5);
            }
        }
    }

    private static void updatePre119BackgroundSpecies(Serialized ser,
                                                      WarningReport<Warning> warnAccum) {
        for (ExSpec spec : ser.exSpecs.flatten()) {
            spec.setIsBackgroundSpec(false);
        }
    }

    private static void updatePre120PredefSoot(Serialized ser,
                                               WarningReport<Warning> warnAccum) {
        for (ExSpec spec : ser.exSpecs.flatten()) {
            if (spec.getName().equals(ExSpecList.Predefined.SOOT.getName()) &&
                    spec.isPredefined()) {

                // matched PREDEF SOOT name

                ExSpec predefSoot = ExSpecList.Predefined.SOOT.spec;
                spec.setChemFormula(predefSoot.getChemFormula());
                spec.setMolecularWeight(predefSoot.getMolecularWeight());
            }
        }
    }

    private static void updatePre121ProductsSpec(Serialized ser,
                                                 WarningReport<Warning> warnAccum) {
        for (ExSpec spec : ser.exSpecs.flatten()) {
            if (spec.getName().equals(ExSpecList.Predefined.PRODUCTS.getName()) &&
                    spec.isPredefined()) {

                // matched PREDEF PRODUCTS name

                ExSpec predefProds = ExSpecList.Predefined.PRODUCTS.spec;
                spec.setChemFormula(predefProds.getChemFormula());
                spec.setMolecularWeight(predefProds.getMolecularWeight());
            }
        }
    }

    public static void removePre122deprecatedQuants(Serialized ser,
                                                    WarningReport<Warning> warnAccumulate) {
        PyroMod tempMod = new PyroMod(ser, false, false);

        Set<IQuantity> averageSpecificHeat = new LinkedHashSet<>();
        averageSpecificHeat.add(Quantity.AVERAGE_SPECIFIC_HEAT.create());

        List<IPyroObject> toRemove = new ArrayList<IPyroObject>();

        for (IMeasurer devc : ser.devices.flatten(IMeasurer.class)) {
            for (int m = 0; m < devc.getNumMeasurements(); ++m) {
                if (averageSpecificHeat.contains(devc.getQuantity(m))) {
                    toRemove.add(devc);
                    break;
                }
            }
        }

        for (Slice slice : ser.slices.flatten()) {
            if (averageSpecificHeat.contains(slice.getQuantity())) {
                toRemove.add(slice);
            }
        }

        for (Isosurface isof : ser.isosurfaces.flatten()) {
            if (averageSpecificHeat.contains(isof.getQuantity())) {
                toRemove.add(isof);
            }
        }

        Set<IQuantity> pl3dQuants = new LinkedHashSet<>(ser.plot3d.getQuantities());

        if (pl3dQuants.removeAll(averageSpecificHeat)) {
            ser.plot3d.setQuantities(pl3dQuants);
        }

        boolean quantityReferenced = !toRemove.isEmpty();

        if (quantityReferenced) {
            warnAccumulate.addWarning(new Warning(Intl.intl("Quantity " +
                    "AVERAGE_SPECIFIC_HEAT is no longer supported."),
                    Intl.intl("All references to AVERAGE_SPECIFIC_HEAT have been" +
                            " removed.")));
        }

        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warnAccumulate);
        ser.setDomain(null); // invalid
    }

    public static void warnPre125deprecatedField(Serialized ser,
                                                 WarningReport<Warning> warnAccumulate) {
        SimParams.Time timeData = ser.simParams.getTime();

        UnitDouble hvacTimeStep = timeData.getHvacTimeStep();

        if (hvacTimeStep != null) {
            timeData.setHvacTimeStep(null);
            warnAccumulate.addWarning(new Warning(Intl.intl("FDS field HVAC_DT has" +
                    " been deprecated by FDS."), Intl.intl("Field for HVAC" +
                    " Initial Time Step has been dropped.")));
        }
    }

    public static void updatePre126Surfs(Serialized ser,
                                          WarningReport<Warning> warnAccumulate) {
        for (Surface surf : ser.surfmgr.flatten()) {
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) continue;

            LayeredSurfDesc oldLayerProps = (LayeredSurfDesc) surf.getSurfDesc();
            if (!oldLayerProps.d_temperature.isCalcTempTR()) {
                double emissivity = TempRegulation.getDefaultEmissivity();
                UnitDouble htCoef = TempRegulation.getDefaultHtCoef_legacy();
                boolean log = TempRegulation.getDefaultLog();

                TempRegulation.ThermalBCs bcs =
                        oldLayerProps.d_temperature.d_thermalBCs;

                if (bcs.d_emissivity != emissivity) {
                    emissivity = bcs.d_emissivity;
                }

                if ((oldLayerProps.d_temperature.d_htCoef != null) &&
                        (oldLayerProps.d_temperature.d_htCoef != htCoef)) {
                    htCoef = oldLayerProps.d_temperature.d_htCoef;
                }

                if (oldLayerProps.d_temperature.d_logarithmic != log) {
                    log = oldLayerProps.d_temperature.d_logarithmic;
                }

                TempRegulation newReg = TempRegulation.newCalcTempTR(emissivity,
                        Variant.constOrDefault(htCoef), log);

                // Apply changes
                ISurfDesc newDesc = new LayeredSurfDesc(oldLayerProps.d_geometry,
                        oldLayerProps.d_slip, oldLayerProps.d_iReac,
                        oldLayerProps.d_surfComp, oldLayerProps.d_specInj,
                        oldLayerProps.d_partInj, oldLayerProps.d_burnAway,
                        oldLayerProps.d_leakPath, newReg);
                surf.setSurfDesc(newDesc);

                warnAccumulate.addWarning(new Warning(Intl.intl("Layered " +
                        "surfaces must use the Temperature Calculated " +
                        "boundary condition."), String.format(Intl.intl("Surface %s " +
                        "now uses a Temperature Calculated boundary " +
                        "condition."), surf.getName())));
            }
        }
    }

    public static void fixPre128Leaks(Serialized ser,
                                      WarningReport<Warning> warnAccumulate) {
        List<Leak> toPurge = new ArrayList<>();
        for (IBridgeObj b : ser.bridges.flatten()) {
            if (!(b instanceof Leak)) continue;
            Leak l = (Leak) b;

            if (l.containsZone(null)) {
                toPurge.add(l);
            }
        }

        ser.bridges.removeAll(toPurge);
    }

    public static void fixPre131AspiratorUnits(Serialized ser,
                                               WarningReport<Warning> warnAccumulate) {
        for (Aspirator asp : ser.devices.flatten(Aspirator.class)) {
            AlarmInfo alarm = asp.getMsrInfo().getAlarmInfo();

            if (alarm == null) continue;

            UnitDouble oldSetpoint = alarm.setpoint;
            int tripFlags = alarm.tripFlags;

            UnitDouble newSetpoint = SIUS.newud(oldSetpoint.getRawValue(),
                    57);

            asp.getMsrInfo().setAlarmInfo(new AlarmInfo(newSetpoint, tripFlags));
        }
    }


    public static void fixPre133ThermalBCs(Serialized ser,
                                           WarningReport<Warning> warnAccumulate) {
        for (Surface surf : ser.surfmgr.flatten()) {
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) continue;

            LayeredSurfDesc lsd = (LayeredSurfDesc) surf.getSurfDesc();

            TempRegulation legacyTR = lsd.d_temperature;

            TempRegulation newTR = TempRegulation.newCalcTempTR(
                    legacyTR.d_thermalBCs.d_emissivity,
                    Variant.constOrDefault(legacyTR.d_htCoef),
                    legacyTR.d_logarithmic);

            surf.setSurfDesc(new LayeredSurfDesc(lsd.d_geometry, lsd.d_slip,
                    lsd.d_iReac, lsd.d_surfComp, lsd.d_specInj, lsd.d_partInj,
                    lsd.d_burnAway, lsd.d_leakPath, newTR));
        }
    }

    public static void fixPre134SurfaceProps(Serialized ser,
                                             WarningReport<Warning> warnAccumulate) {
        // fix invalid default temp ramp and default inner temp in Surface Props:
        for (Surface surf : ser.surfmgr.flatten()) {
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) continue;

            LayeredSurfDesc lsdOld = (LayeredSurfDesc) surf.getSurfDesc();

            SurfComposition temp = lsdOld.d_surfComp;

            TimeFunction defFunc = TimeFunction.newDefault();

            if (!defFunc.equals(temp.d_tempRamp)) {
                warnAccumulate.addWarning(new Warning(String.format(Intl.intl("Invalid " +
                        "Temperature Ramp applied in Surface Props to Surface %s."),
                        surf.getName()),
                        Intl.intl("Invalid Temperature Ramp will be removed.")));
            }

            Variant newInnerTemp = temp.d_initInnerTemp != null ?
                    Variant.constant(temp.d_initInnerTemp) :
                    Variant.constant(new UnitDouble(20.0, SI.CELSIUS));

            SurfComposition newComp = new SurfComposition(newInnerTemp,
                    temp.d_backing, temp.d_layerDivide, temp.d_layers);

            surf.setSurfDesc(new LayeredSurfDesc(lsdOld.d_geometry, lsdOld.d_iReac,
                    newComp, lsdOld.d_specInj, lsdOld.d_partInj,
                    lsdOld.d_burnAway, lsdOld.d_leakPath, lsdOld.d_temperature));
        }
    }

    public static void fixPre135ScenarioData(Serialized ser,
                                             WarningReport<Warning> warnAccumulate) {
        // record the status of every object in the active scenario
        for (IPyroObject obj : PyroMod.getMembers(ser, false)) {
            ser.scenarios.getActive().recordStatus(obj);
        }
    }

}
