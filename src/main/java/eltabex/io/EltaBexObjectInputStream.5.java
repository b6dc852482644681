package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.renderers.CorrRenderer;
import eltabex.io.fds.v6.renderers.DoorRenderer;
import eltabex.io.fds.v6.renderers.EntrRenderer;
import eltabex.io.fds.v6.renderers.EvacRenderer;
import eltabex.io.fds.v6.renderers.EvhoRenderer;
import eltabex.io.fds.v6.renderers.EvssRenderer;
import eltabex.io.fds.v6.renderers.ExitRenderer;
import eltabex.io.fds.v6.renderers.PersRenderer;
import eltabex.io.fds.v6.renderers.SingletonRecords;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;

public class EltaBexObjectInputStream extends ObjectInputStream {

    public static void fixPre84Evac(Serialized ser, WarningReport<Warning> warns) {
        boolean evacEnabled = ser.enableFdsEvac;
        if (!evacEnabled) {
            if (!ser.perss.isEmpty() || !ser.exits.isEmpty() || !ser.evacs.isEmpty() || !ser.entrs.isEmpty() || !ser.evhos.isEmpty() || !ser.corrs.isEmpty() || !ser.evsss.isEmpty() || !ser.doors.isEmpty()) {
                warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), Intl.intl("Unreferenced evacuation data will be removed from the model.")));
            }
            return;
        }
        boolean evacNamelistMoved = false;
        // convert all pers, exit, etc namelists in model to string records
        if (!ser.perss.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            PersRenderer persRend = new PersRenderer(ser.perss);
            persRend.render(stringRenderer, ser.perss.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.exits.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            ExitRenderer exitRend = new ExitRenderer();
            exitRend.render(stringRenderer, ser.exits.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.evacs.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EvacRenderer evacRenderer = new EvacRenderer();
            evacRenderer.render(stringRenderer, ser.evacs.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.entrs.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EntrRenderer entrRenderer = new EntrRenderer();
            entrRenderer.render(stringRenderer, ser.entrs.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.evhos.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EvhoRenderer evhoRenderer = new EvhoRenderer();
            evhoRenderer.render(stringRenderer, ser.evhos.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.corrs.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            CorrRenderer corrRenderer = new CorrRenderer();
            corrRenderer.render(stringRenderer, ser.corrs.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.evsss.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EvssRenderer evssRenderer = new EvssRenderer();
            evssRenderer.render(stringRenderer, ser.evsss.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.doors.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            DoorRenderer doorRenderer = new DoorRenderer();
            doorRenderer.render(stringRenderer, ser.doors.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        ser.perss.clear();
        ser.exits.clear();
        ser.evacs.clear();
        ser.entrs.clear();
        ser.evhos.clear();
        ser.corrs.clear();
        ser.evsss.clear();
        ser.doors.clear();

        if (evacNamelistMoved) {
            // warn about evac moved to unprocessed records, but only once
            warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), Intl.intl("Evacuation namelists moved to the additional records section.")));
        }

        // convert all grid variables to custom FDS props
        for (Grid grid : ser.grids.flatten(Grid.class)) {
            // convert grid properties to custom fds props
            boolean showWarn = false;
            Map<String, String> newGridCustoms = new HashMap<>();
            if (grid.getEvacuation()) {
                newGridCustoms.put("EVACUATION", ".TRUE.");
                grid.setEvacuation(false);
                showWarn = true;
            }
            if (grid.getEvacHumans()) {
                newGridCustoms.put("EVAC_HUMANS", ".TRUE.");
                grid.setEvacHumans(false);
                showWarn = true;
            }
            // the evac flags were cleared above, so showWarn tells whether either was set
            if (showWarn) {
                FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
                FDSRecordSpec meshSpec = FDS6Const.getRecordSpecs().get("MESH");
                Pair<String, String> evacSpec = meshSpec.renderField(renderProps, "EVAC_Z_OFFSET", grid.getEvacZOffset());
                newGridCustoms.put(evacSpec.v1, evacSpec.v2);
                grid.setEvacZOffset(new UnitDouble(1, SI.METER)); // restore default value
            }
            if (showWarn) {
                grid.setCustomFDSProps(CustomFDSProps.union(grid.getCustomFDSProps(), CustomFDSProps.get(newGridCustoms)));
                warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."), grid.getName())));
            }
        }

        // convert evac props of obstructions to custom fds props
        for (IModelObj obst : ser.obstructions.flatten()) {
            if (!(obst instanceof FDSObject)) {
                continue;
            }
            FDSObject fdsObj = (FDSObject) obst;
            EvacProps evac = fdsObj.getEvac();
            boolean showWarn = false;
            Map<String, String> newObstCustoms = new HashMap<>();
            if (evac.evacuation == 2) {
                newObstCustoms.put("EVACUATION", ".TRUE.");
                showWarn = true;
            }
            if (evac.mesh != null) {
                showWarn = true;
                FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
                FDSRecordSpec obstSpec = FDS6Const.getRecordSpecs().get("OBST");
                Pair<String, String> obstMesh = obstSpec.renderField(renderProps, "MESH_ID", evac.mesh.getName());
                newObstCustoms.put(obstMesh.v1, obstMesh.v2);
            }
            if (showWarn) {
                fdsObj.setCustomFDSProps(CustomFDSProps.union(fdsObj.getCustomFDSProps(), CustomFDSProps.get(newObstCustoms)));
                warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."), obst.getName())));
            }
            fdsObj.setEvac(EvacProps.DEFAULT);
        }

        // apply all evac props from misc and time to custom props
        Map<String, String> customMISC = new HashMap<>();
        Map<String, String> customTIME = new HashMap<>();
        FDSRecordSpec miscSpec = FDS6Const.getRecordSpecs().get("MISC");
        FDSRecordSpec timeSpec = FDS6Const.getRecordSpecs().get("TIME");
        FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
        {
            Pair<String, String> mcMode = miscSpec.renderField(renderProps, "EVACUATION_MC_MODE", ser.simParams.getMisc().getEvacProp("EVACUATION_MC_MODE"));
            customMISC.put(mcMode.v1, mcMode.v2);
        }
        {
            Pair<String, String> pressIt = miscSpec.renderField(renderProps, "EVAC_PRESSURE_ITERATIONS", ser.simParams.getMisc().getEvacProp("PRESSURE_ITERATIONS"));
            customMISC.put(pressIt.v1, pressIt.v2);
        }
        {
            Pair<String, String> timeIt = miscSpec.renderField(renderProps, "EVAC_TIME_ITERATIONS", ser.simParams.getMisc().getEvacProp("TIME_ITERATIONS"));
            customMISC.put(timeIt.v1, timeIt.v2);
        }
        {
            Pair<String, String> dtSS = timeSpec.renderField(renderProps, "EVAC_DT_STEADY_STATE", ser.simParams.getTime().getEvacProp("EVAC_DT_STEADY_STATE"));
            customTIME.put(dtSS.v1, dtSS.v2);
        }
        {
            Pair<String, String> dtFlow = timeSpec.renderField(renderProps, "EVAC_DT_FLOWFIELD", ser.simParams.getTime().getEvacProp("EVAC_DT_FLOWFIELD"));
            customTIME.put(dtFlow.v1, dtFlow.v2);
        }
        ser.simParams.setCustomFDSProps("MISC", CustomFDSProps.union(ser.simParams.getCustomFDSProps("MISC"), CustomFDSProps.get(customMISC)));
        ser.simParams.setCustomFDSProps("TIME", CustomFDSProps.union(ser.simParams.getCustomFDSProps("TIME"), CustomFDSProps.get(customTIME)));
        // convert evac_surf_default of defaultEvacSurface to custom
        Object surfOb = ser.simParams.getMisc().getEvacProp("EVAC_SURF_DEFAULT");
        if (surfOb != null) {
            Surface defEvacSurf = (Surface) surfOb;
            Map<String, String> newProps = new HashMap<>();
            newProps.put("EVAC_SURF_DEFAULT", ".TRUE.");
            defEvacSurf.setCustomFDSProps(CustomFDSProps.union(defEvacSurf.getCustomFDSProps(), CustomFDSProps.get(newProps)));
        }
        // reset evac props of MISC and TIME
        ser.simParams.getMisc().initEvacProps(ser.surfmgr);
        ser.simParams.getTime().setEvacProps(SimParams.Time.initEvacProps());

        // write global pers settings as a record if they differ from the defaults
        Pers p = ser.simParams.getPersGlobals();
        Pers defaults = new Pers(p.getName());
        if (evacEnabled && (!Pers.diff(PersRenderer.GLOBAL_PROPS, p, defaults).isEmpty() || !Pers.diff(PersRenderer.GLOBAL_PROPS_SPECIAL, p, defaults).isEmpty())) {
            // generated string record from pers manager
            SingletonRecords sr = new SingletonRecords();
            sr.persRec.setValue("ID", p.getName());
            for (String prop : PersRenderer.GLOBAL_PROPS) {
                sr.persRec.setValue(prop, p.getProp(prop), false);
            }
            FDSRenderRecord persRec = sr.persRec;
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            stringRenderer.render(persRec, null);
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
        }
        ser.simParams.clearPers();
        warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), Intl.intl("Evacuation parameters for TIME and MISC namelists moved Simulation Parameters - Advanced.")));
    }

    public static void fds_6_3_update(Serialized ser, WarningReport<Warning> warns) {
        boolean warnSynch = false;
        for (Grid grid : ser.grids.flatten(Grid.class)) {
            if (!grid.syncTimeStep()) {
                warnSynch = true;
                break;
            }
        }
        if (warnSynch) {
            warns.addWarning(new Warning(Intl.intl("As of FDS 6.3, SYNCHRONIZATION is no longer defined."), Intl.intl("Removing variable Synchronize Meshes from affected Meshes.")));
        }
        UnitDouble frac = null;
        double radiativeFrac = ser.simParams.getRadiTransport().getRadiativeLossFraction();
        if (radiativeFrac != 0.35) {
            frac = SIUS.newud(radiativeFrac, 28);
            String actionMsg;
            if (!ser.reactions.isEmpty()) {
                actionMsg = Intl.intl("Radiative Loss Fraction applied to all Reactions.");
            } else {
                actionMsg = Intl.intl("Radiative Loss Fraction removed from Simulation Parameters.");
            }
            warns.addWarning(new Warning(Intl.intl("FDS variable RADIATIVE_FRACTION moved from &RADI to &REAC namelist."), actionMsg));
        }
        boolean warnHRRPUA = false;
        boolean warnHRRPUV = false;
        for (Reaction reac : ser.reactions.flatten()) {
            reac.setRadiativeFraction(frac);
            if (!reac.getHrrpuaSheet().equals(new UnitDouble(200, SI.KILO(SI.WATT).divide(SI.METER.pow(2))))) {
                warnHRRPUA = true;
            }
            if (!reac.getHrrpuvAvg().equals(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER.pow(3))))) {
                warnHRRPUV = true;
            }
        }
        if (warnHRRPUA) {
            warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUA_SHEET dropped from &REAC namelist."), Intl.intl("Maximum heat release rate per unit area removed from Reactions.")));
        }
        if (warnHRRPUV) {
            warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUV_AVERAGE dropped from &REAC namelist."), Intl.intl("Maximum heat release rate per unit volume removed from Reactions.")));
        }
        List<IDevice> devicesToRemove = new ArrayList<>(ser.devices.flatten().size());
        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof GaugeHeatFluxMeasurer) {
                ((GaugeHeatFluxMeasurer) devc).setGaugeEmissivity(0.9);
            } else if (devc instanceof GasPointMeasurer) {
                GasPointMeasurer gpm = (GasPointMeasurer) devc;
                if (gpm.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) {
                    warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), String.format(Intl.intl("Solid-phase device %s removed from model."), devc.getName())));
                    devicesToRemove.add(devc);
                }
            }
        }
        ser.devices.removeAll(devicesToRemove);
        List<Slice> slicesToRemove = new ArrayList<>(ser.devices.flatten().size());
        for (Slice slc : ser.slices.flatten()) {
            if (slc.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) {
                slicesToRemove.add(slc);
            }
        }
        if (!slicesToRemove.isEmpty()) {
            warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), Intl.intl("TURBULENCE RESOLUTION slices removed from model.")));
            ser.slices.removeAll(slicesToRemove);
        }
    }

    public static void manuallyConvertPre86AtmGradUnits(Serialized ser, WarningReport<Warning> warns) {
        UnitDouble lapseRate = ser.simParams.getWind().get(SimParams.Wind.LAPSE_RATE);
        UnitDouble converted = lapseRate.convert(SIUS.unit(5));
        ser.simParams.getWind().setNoCheck(SimParams.Wind.LAPSE_RATE, converted);
    }

    public static boolean generatePre87Elements(Serialized ser, WarningReport<Warning> warns) {
        Collection<IPyroGeomSrc> importedGeom = new ArrayList<>();
        importedGeom.addAll(ser.obstructions.flatten(IObstruction.class));
        importedGeom.addAll(ser.obstructions.flatten(IHole.class));
        importedGeom.addAll(ser.obstructions.flatten(GenericGeomSrc.class));
        if (importedGeom.isEmpty()) {
            return false;
        }
        System.out.println("Generating creases for legacy objects...");
        theTimer timer = new theTimer();
        boolean modified = false;
        // creases are shared between nodes with the same local geometry
        Map<IGeom, IElemSource<Boolean>> creases = new LinkedHashMap<>();
        for (IPyroGeomSrc ig : importedGeom) {
            IGeomNode node = ig.getGeom();
            IElemSource<Boolean> creaseSrc;
            if (node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf()) {
                creaseSrc = creases.computeIfAbsent(node.getLocalGeom(), g -> Elements.generateCreasesFromFacets(g, node.getLocalElements().get(Elements.ORIENT)));
            } else {
                IGeomNode fnode = node.flatten(2);
                creaseSrc = Elements.generateCreasesFromFacets(fnode.getLocalGeom(), fnode.getLocalElements().get(Elements.ORIENT));
            }
            if (creaseSrc != Elements.ALL_CREASE) {
                IGeomNode newNode = node.applyElements(Elements.CREASE, (pix, oldCrease) -> creaseSrc.getPrimSource(pix));
                modified |= newNode != node;
                ig.setGeom(newNode);
            }
        }
        System.out.printf("Creases complete (%g s)%n", timer.curr());
        return modified;
    }

}
