package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.RampRenderer;
import eltabex.io.fds.v6.renderers.SurfaceRenderer;
import eltabex.util.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream
{
    private final WarningReport<Warning> d_warnings = new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

    @SuppressWarnings("deprecation")
    private static SpecInjList fixBadSpecInj(SpecInjList oldInj)
    {
        return new SpecInjList(oldInj.injType, new ArrayList(oldInj.getInjections()));
    }

    @SuppressWarnings("deprecation")
    private static AirFlow fixBadSpecInj(AirFlow oldFlow)
    {
        AirFlow newFlow = null;
        if (oldFlow.d_rate instanceof AirFlow.NormalVel) {
            AirFlow.NormalVel oldRate = (AirFlow.NormalVel)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.NormalVel(
                    oldRate.val,
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else if (oldFlow.d_rate instanceof AirFlow.VolumeFlux) {
            AirFlow.VolumeFlux oldRate = (AirFlow.VolumeFlux)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.VolumeFlux(
                    oldRate.val,
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else if (oldFlow.d_rate instanceof AirFlow.TotalMassFlux) {
            AirFlow.TotalMassFlux oldRate = (AirFlow.TotalMassFlux)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.TotalMassFlux(
                    oldRate.val,
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else if (oldFlow.d_rate instanceof AirFlow.ExSpecMassFlux) {
            AirFlow.ExSpecMassFlux oldRate = (AirFlow.ExSpecMassFlux)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.ExSpecMassFlux(
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else {
            assert false;
            newFlow = oldFlow;
        }
        return newFlow;
    }


    public static void fixBadDeviceRefs(Serialized ser)
    {
        Map<Pair<ISignalSink, ISignalSource>, Pair<ControlBridge, ISignalSource>> controlMap =
            new LinkedHashMap<Pair<ISignalSink, ISignalSource>, Pair<ControlBridge, ISignalSource>>();

        //  Map each (sink, leaf source) pair of the control chains to the top-level control
        //  and the source it was originally connected through.
        for (ControlBridge ctrlBridge : ser.controls.flatten()) {
            getOriginalControl(ctrlBridge, controlMap);
        }

        //  Devices referenced by controls but missing from the model's devices are removed.
        for (Map.Entry<Pair<ISignalSink, ISignalSource>, Pair<ControlBridge, ISignalSource>> entr : controlMap.entrySet()) {
            if (!ser.devices.containsDeep((IPyroObject)entr.getKey().v2)
                && entr.getKey().v2 instanceof IDevice
                && !(entr.getKey().v2 instanceof Timer)
                && !(entr.getKey().v2 instanceof Clock)
            ) {
                ser.devices.remove((IPyroObject)entr.getKey().v2);
                //Disconnect the removed device's outputs from the sink
                for (IOutPin out : entr.getKey().v2.getOutputPins()) {
                    entr.getKey().v1.getInputPin().disconnect(out);
                }
            }
        }
    }


    private static void getOriginalControl(
        ControlBridge bridge,
        Map baseMap
    )
    {
        for (ISignalSource src : bridge.getInputPin().getConnectedSources()) {
            getOriginalControl(new Pair<ControlBridge, ISignalSource>(bridge, src), bridge, src, baseMap);
        }
    }


    private static void getOriginalControl(
        Pair root,
        ISignalSink parent,
        ISignalSource src,
        Map baseMap
    )
    {
        if (src instanceof ISignalSink) {
            if (((ISignalSink)src).getInputPin().getConnectedSources().isEmpty()) {
                baseMap.put(new Pair<ISignalSink, ISignalSource>(parent, src), root);
            }
            else {
                for (ISignalSource nextSrc : ((ISignalSink)src).getInputPin().getConnectedSources()) {
                    getOriginalControl(root, (ISignalSink)src, nextSrc, baseMap);
                }
            }
        }
        else {
            baseMap.put(new Pair<ISignalSink, ISignalSource>(parent, src), root);
        }
    }


    public static String migrateBurnerTempRegToAdvanced(
        Collection<Surface> surfs,
        WarningReport<Warning> warnings
    )
    {
        final FDSNameMap nameMap = new FDSNameMap();
        final PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
        final Map<String, Ramp> ramps = new HashMap<String, Ramp>();
        final FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
        for (Surface surf : surfs) {
            if (!surf.isPredefined() && surf.getSurfDesc() instanceof BurnerSurfDesc) {
                final BurnerSurfDesc burnerData = (BurnerSurfDesc)surf.getSurfDesc();
                final TempRegulation defaultTempReg = TempRegulation.newDefault();
                final TempRegulation tempReg = burnerData.getVestigialTempRegData();
                if (!defaultTempReg.equals(tempReg)) {
                    final FDSRenderRecord rec = FDS6Const.newRenderRecord("SURF");
                    SurfaceRenderer.renderTempRegulation(rec, nameMap, ramps, surf, tempReg, false);

                    // drop the temperature ramp-up when it conflicts with the heat flux
                    if (rec.contains("CONVECTIVE_HEAT_FLUX")
                        && (rec.contains("TAU_Q") || rec.contains("RAMP_Q"))
                    ) {
                        rec.setValue("TAU_Q", null);
                        if (rec.contains("RAMP_Q")) {
                            String rampName = (String)rec.get("RAMP_Q");
                            ramps.remove(rampName);
                            rec.setValue("RAMP_Q", null);
                        }
                        if (warnings != null) {
                            warnings.addWarning(
                                new Warning(
                                    String.format(Intl.intl("[%s] Ambiguous ramp-up."), surf.getName()),
                                    Intl.intl("Using heat release ramp-up; temperature ramp-up removed.")
                                )
                            );
                        }
                    }
                }
            }
        }
        if (!ramps.isEmpty()) {
            final FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
            if (warnings != null) {
                for (String rampName : ramps.keySet()) {
                    warnings.addWarning(
                        new Warning(
                            Intl.intl(
                                "Surface boundary conditions are no longer "
                                + "supported on burner surfaces."
                            ),
                            String.format(
                                Intl.intl("Ramp %s moved to the Additional Records."),
                                rampName
                            )
                        )
                    );
                }
            }
            return stringRenderer.toString();
        }
        else {
            return "";
        }
    }


    public WarningReport<Warning> getWarnings()
    {
        return d_warnings;
    }


    private void sortManagers(Serialized ser)
    {
        List<Composite> allGroups = new ArrayList<Composite>(Hierarchy.flatten(PyroMod.getMembers(ser, true), Composite.class));
        for (Composite group : allGroups) {
            Class type = group.getType();
            if (!type.isAssignableFrom(FDSObject.class)
                && !type.isAssignableFrom(Grid.class)
                && INamed.class.isAssignableFrom(type)
            ) {
                List<IPyroObject> members = Util.sort(group.getMembers());
                group.reorder(members);
            }
        }
        return;
    }


    private static class PinReplacement extends Pair<IOutPin, IInPin>
    {
        private static final long serialVersionUID = -5478775037381610444L;

        public PinReplacement(IOutPin outPin, IInPin inPin)
        {
            super(outPin, inPin);
        }
    }


    private static void disconnectControls(
        Collection<? extends ISignalSink> objs,
        Map<IOutPin, List<IInPin>> map
    )
    {
        for (ISignalSink sink : objs) {
            for (IOutPin outPin : sink.getInputPin().getConnections()) {
                List<IInPin> inPins = map.get(outPin);
                if (inPins == null) {
                    inPins = new ArrayList<IInPin>(1);
                    map.put(outPin, inPins);
                }
                inPins.add(sink.getInputPin());
            }
            sink.getInputPin().disconnectAll();
        }
        return;
    }


    private void fixSurfRefs(Serialized ser)
    {
        List<Surface> addedSurfs = new ArrayList<Surface>();
        int numBad = 0;
        for (FDSObject obj : ser.obstructions.flatten(FDSObject.class)) {
            if (obj instanceof IObstruction) {
                int bad = 0;
                final IObstruction obst = (IObstruction)obj;
                final Surface[] surfs = obst.getSurfaces();
                for (int m = 0; m < surfs.length; ++m) {
                    final Surface surf = surfs[m];
                    if (surf instanceof DefaultSurface) continue;
                    final Surface inModel = ser.surfmgr.get(surf.getName());
                    if (surf.equals(ser.surfmgr.getDefaultSurfaceObj())) continue;
                    if (inModel == null) {
                        ser.surfmgr.add(surf);
                        addedSurfs.add(surf);
                    }
                    else if (surf != inModel) {
                        surfs[m] = inModel;
                        ++bad;
                    }
                }
                if (bad > 0) obst.setSurfaces(surfs);
                numBad += bad;
            }
            else if (obj instanceof Vent) {
                final Vent vent = (Vent)obj;
                final Surface surf = vent.getSurface();
                if (surf instanceof DefaultSurface) continue;
                final Surface inModel = ser.surfmgr.get(surf.getName());
                if (inModel == null) {
                    ser.surfmgr.add(surf);
                    addedSurfs.add(surf);
                }
                else if (surf != inModel) {
                    vent.setSurface(inModel);
                    ++numBad;
                }
            }
        }
        if (numBad > 0) System.err.println("Fixed " + numBad + " invalid surface references.");
        if (!addedSurfs.isEmpty()) {
            String surfsStr = "";
            for (int m = 0; m < addedSurfs.size(); ++m) {
                if (m > 0) {
                    surfsStr += ", ";
                }
                surfsStr += addedSurfs.get(m).getName();
            }
            final String msg = String.format(
                Intl.intl("Found %d surface(s) missing from the model: %s"),
                addedSurfs.size(),
                surfsStr
            );
            final String action = Intl.intl("Added extra surfaces to the model.");
            d_warnings.addWarning(new Warning(msg, action));
        }
    }


    public static void fixMissingJets(Serialized ser, WarningReport<Warning> warnings)
    {
        for (SprayModel spray : ser.sprayModels.flatten()) {
            if (spray.getJets().isEmpty()) {
                final String msg = String.format(
                    Intl.intl("Invalid spray model \"%s\". Jet stream data missing."),
                    spray.getName()
                );
                final String action = Intl.intl("Default jet stream data added.");
                warnings.addWarning(new Warning(msg, action));

                spray.setJets(Arrays.asList(new SprayModel.Jet[]{new SprayModel.Jet()}));
            }
        }
    }


    private void fixPre82FanCurves(Serialized ser)
    {
        fixPre82FanCurves(ser, d_warnings);
    }


    public static void fixPre82FanCurves(Serialized ser, WarningReport<Warning> warnings)
    {
        for (IHvacObject hvac : ser.hvacSystem.flatten()) {
            if (hvac instanceof HvacFan) {
                final HvacFan fan = (HvacFan)hvac;
                if (fan.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
                    @SuppressWarnings("deprecation") Variant fanCurve = fan.getPressureFlow();
                    Ramp ramp = (Ramp)fanCurve.val;
                    if (ramp.getTUnitType() == 39) {
                        // swap the two columns of the fan curve table
                        final List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ramp.getRecords().size());
                        for (Ramp.Entry oldEntr : ramp.getRecords()) {
                            entries.add(new Ramp.Entry(oldEntr.f, oldEntr.t));
                        }
                        fan.setPressureFlow(
                            Variant.ramp(new Ramp(entries, RampInputs.FLOW, RampInputs.FLOW, 39))
                        );
                        warnings.addWarning(
                            new Warning(
                                Intl.intl("HVAC fans previously reversed values for fan curve tables."),
                                String.format(Intl.intl("Fan curve entries for fan %s have been reversed."), fan.getName())
                            )
                        );
                    }
                    else {
                        // any other curve is replaced by a zero volume flow rate
                        final Variant newPresFlow = Variant.constant(new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
                        fan.setPressureFlow(newPresFlow);
                        warnings.addWarning(new Warning(
                                Intl.intl("HVAC fans cannot be controlled by signal inputs."),
                                String.format(Intl.intl("Volume Flow Rate set to 0.0 for fan %s"), fan.getName())
                                )
                            );
                    }
                }
            }
        }
    }


    private void fixPre83CableFailDetector(Serialized ser, WarningReport<Warning> warnings)
    {
        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof CableFailDetector) {
                warnings.addWarning(
                    new Warning(
                        Intl.intl("Cable failure detectors are no longer supported by FDS. "),
                        String.format(Intl.intl("Device %s is removed. Please check section 15.3.8 of FDS version 6 user's guide."),((CableFailDetector)devc).getName())
                    )
                );

            }
        }
        // Remove detectors
        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof CableFailDetector) {
                ser.devices.remove(devc);
            }
        }
    }


}
