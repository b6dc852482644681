/*
 * Converts device objects and device models into FDS DEVC, PROP and CTRL records, along with the
 * RAMP and TABLE data those records refer to. The collection-level render first maps aspirator
 * sampler lines to their samplers, renders aspirators and samplers, and builds one dry-pipe
 * control chain per DryPipe. The per-object render override then sends each grid, model or device
 * to a type-specific builder. Records are queued rather than written at once, and PROP records are
 * shared between devices through the PropHasher-keyed map. doneRendering then writes the
 * synthesized controls, PROPs, ramps, tables, samplers, aspirators and other devices, in that
 * order.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.AdiabaticSurfTempGasMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ISimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.ISprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class DeviceRenderer extends AFDS6UniqueRenderer {
    
    /**
     * Gas-phase quantities for which renderGasPointMeasurer stores ORIENTATION a second time, with
     * the flag set to true. The test is List.contains on the Quantity returned by quant.get().
     */
    private static final List<Quantity> GAS_PHASE_QUANTITIES_THAT_REQUIRE_ORIENTATION = List.of(
            Quantity.RADIATIVE_HEAT_FLUX_GAS,
            Quantity.GAUGE_HEAT_FLUX_GAS,
            Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS
    );
    
    /* components */
    private final ControlRenderer d_ctrlRenderer;
    private final PinConnectionRenderer d_pinConnections;
    private final FDS6QuantityMap d_quantityMap;
    /**
     * Shared PROP records keyed by model objects plus the device's custom PROP properties, so
     * devices with the same key reuse one PROP. Insertion order is kept, so PROPs are written in
     * the order they were first requested.
     */
    private final Map<PropHasher, FDSRenderRecord> d_propMap;
    /**
     * Reverse lookup from a PROP record to its key, used by renderPropRef to drop a PROP that
     * holds nothing but its ID. Lookup is by record identity, so two PROPs with equal contents
     * keep separate entries.
     */
    private final Map<FDSRenderRecord, PropHasher> d_revPropMap;
    /**
     * Queued DEVC records, each paired with the object it is attributed to. For nested expansions
     * this is the outermost device on d_devcStack, not the synthesized link or nozzle.
     */
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_devices;
    /**
     * Sampler and aspirator records are kept apart from d_devices so that doneRendering writes
     * samplers first, then aspirators, then all other devices.
     */
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_aspSamplers;
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_asps;
    /**
     * For each sampler, every aspirator line that draws from it. render fills this map before any
     * sampler is rendered. An identity map keeps distinct sampler objects apart even if they
     * compare equal.
     */
    private final Map<AspiratorSampler, List<ReverseSamplerLine>> d_aspSampAspMap;
    /**
     * Ramps and tables keyed by generated IDs. Spray and flow builders fill them while
     * initializing PROP records, and doneRendering writes them only if they are non-empty.
     */
    private final Map<String, Ramp> d_ramps;
    private final Map<String, List<List<Double>>> d_tables;
    /**
     * One control chain per dry pipe, created in render before the per-object pass, so that
     * renderSprinklerPreAct can find its pipe's chain by identity.
     */
    private final Map<DryPipe, DryPipeCtrl> d_dryPipeCtrlMap;
    /**
     * Controls created by this renderer (dry-pipe OR and delay, pre-action AND) that the control
     * renderer writes in doneRendering ahead of the PROPs.
     */
    private final List<IControl> d_addedControls;
    /* the grid list is used to figure out the location of TIME devices. */
    private final List<Grid> d_grids;
    /**
     * Devices currently being expanded into several records. addDevice attributes every record
     * made while the stack is non-empty to its first (outermost) entry.
     */
    private final Deque<IDevice> d_devcStack;
    
    public DeviceRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns, 
            FDS6QuantityMap quantityMap, ControlRenderer ctrlRenderer) {
        super(nameMap);
        d_pinConnections = pinConns;
        d_ctrlRenderer = ctrlRenderer;
        d_propMap = new LinkedHashMap<>();
        d_revPropMap = new LinkedIdentityHashMap();
        d_quantityMap = quantityMap;
        d_devices = new ArrayList<>();
        d_aspSamplers = new ArrayList<>();
        d_asps = new ArrayList<>();
        d_aspSampAspMap = new IdentityHashMap<>();
        d_ramps = new LinkedHashMap<>();
        d_tables = new LinkedHashMap<>();
        d_dryPipeCtrlMap = new IdentityHashMap<>();
        d_addedControls = new ArrayList<>();
        d_grids = new ArrayList<>();
        d_devcStack = new ArrayDeque<>();
    }
    

    /**
     * Declares what this renderer handles: devices and device models, plus grids, which are
     * collected only so that TIME-based devices get a location.
     */
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(IDevice.class);
        types.add(IDeviceModel.class);
        types.add(Grid.class);
    }
    
    
    /**
     * Pairs an aspirator with one of its sampler lines, so that a sampler can find the aspirator
     * it feeds and the line's flowrate and delay.
     */
    private static class ReverseSamplerLine {
        public final Aspirator d_aspirator;
        public final Aspirator.SamplerLine d_line;

        public ReverseSamplerLine(final Aspirator asp, final Aspirator.SamplerLine line) {
            d_line = line;
            d_aspirator = asp;
        }
    }

    /**
     * With explicit rendering every object is marked. Otherwise device models return false and
     * every other object returns true, so models reach the output only through the devices that
     * use them.
     */
    @Override
    public boolean markDependency(DepSnapshot deps, final IPyroObject obj, boolean renderExplicit) {
        if (renderExplicit) return true;
        if (obj instanceof IDeviceModel) return false;
        return true;
    }


    /**
     * Pre-pass over the whole collection before the base-class render. Its result is true if the
     * base render returns true or if any aspirator or sampler record was queued.
     */
    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        /* map aspirator sample lines to sampler devices */
        for (Aspirator asp : theUtil.filter(objs, Aspirator.class)) {
            for (Aspirator.SamplerLine line : asp.getSamplerLines()) {
                List<ReverseSamplerLine> asps = d_aspSampAspMap.get(line.d_sampler);
                if (asps == null) {
                    asps = new ArrayList<>();
                    d_aspSampAspMap.put(line.d_sampler, asps);
                }
                asps.add(new ReverseSamplerLine(asp, line));
            }
            renderAspirator(asp);
        }
        // Samplers are rendered after every aspirator, so each aspirator's first output pin
        // already has an ID when the sampler's DEVC_ID is looked up.
        for (AspiratorSampler aspSamp : theUtil.filter(objs, AspiratorSampler.class)) {
            renderAspiratorSampler(aspSamp);
        }
        // Building a DryPipeCtrl also appends its OR and time-delay controls to d_addedControls,
        // so every pipe in the collection produces two controls even if no sprinkler uses it.
        for (DryPipe pipe : theUtil.filter(objs, DryPipe.class)) {
            d_dryPipeCtrlMap.put(pipe, new DryPipeCtrl(pipe));
        }
        return super.render(props, objs) || !d_asps.isEmpty() || !d_aspSamplers.isEmpty();
    }
    
    
    @Override
    protected void doneRendering(final IFDSRecordRenderer props) {
        // Writes the synthesized controls first, including those added while devices were
        // rendered, since pre-action sprinklers append their AND ops during the per-object pass.
        d_ctrlRenderer.render(props, d_addedControls);
        /* render props */
        props.props().pushProps();
        // Each PROP is written multi-line when it has more than three properties. For example, ID,
        // QUANTITY, RTI and ACTIVATION_TEMPERATURE is four properties, so that PROP is multi-line.
        // The setting sits between pushProps and popProps.
        for (FDSRenderRecord rec : d_propMap.values()) {
            props.props().setRenderMultiLine(rec.getProperties().size() > 3);
            props.render(rec, null);
        }
        props.props().popProps();
        if (!d_ramps.isEmpty()) RampRenderer.render(props, d_ramps, d_pinConnections);
        if (!d_tables.isEmpty()) TableRenderer.render(props, d_tables);
        // A freezable device's record is not written here. It is passed to the pin-connection
        // renderer together with its freeze pin and the NO_UPDATE_CTRL_ID / NO_UPDATE_DEVC_ID
        // keys. Every other record is written with its source object.
        final Consumer<Pair<IPyroObject, FDSRenderRecord>> renderRecord = rec -> {
            if (rec.v1 instanceof IFreezable) {
                d_pinConnections.markForInputRetrieval(((IFreezable)rec.v1).getFreezePin(), rec.v2, "NO_UPDATE_CTRL_ID", "NO_UPDATE_DEVC_ID");
            } else {
                props.render(rec.v2, rec.v1);
            }
        };
        /* render devices */
        d_aspSamplers.forEach(renderRecord);
        d_asps.forEach(renderRecord);
        d_devices.forEach(renderRecord);
    }


    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject o) {
        // Grids produce no record. They are kept so that getTimeLoc can place clocks and timers at
        // the first grid collected so far.
        if (o instanceof Grid) {
            d_grids.add((Grid)o);
            return false;
        }
        // Models are rendered with a null device, so their shared PROP carries no device-specific
        // custom properties. Only models return true; every device path returns false.
        if (o instanceof IDeviceModel) {
            if (o instanceof SmokeLinkModel) {
                renderSmokeLinkModel(null, (SmokeLinkModel)o);
            } else if (o instanceof SprinklerLinkModel) {
                renderSprinklerLinkModel(null, (SprinklerLinkModel)o);
            } else if (o instanceof HeatLinkModel) {
                renderHeatLinkModel(null, (HeatLinkModel)o);
            } else if (o instanceof SprayModel) {
                renderSprayModel(null, (SprayModel)o);
            }
            return true;
        }
        // Anything that is neither a grid nor a model is cast to IDevice, so getPyroTypes and this
        // cast have to agree.
        IDevice obj = (IDevice)o;
        if (obj instanceof LayerMeasurer) {
            renderLayerMsr((LayerMeasurer)obj);
        } else if (obj instanceof ISimCtrlDevice) {
            FDSRenderRecord rec = FDS6Const.newRenderRecord("CTRL");
            String id = getNameMap().mapToName("CTRL", obj);
            rec.setValue("ID", id);
            rec.setValue("LATCH", false, false);
            d_pinConnections.markForInputRetrieval(((ISimCtrlDevice)obj).getInputPin(), 
                    rec, "INPUT_ID", "INPUT_ID");
            renderCustomFDSProps(rec, obj);
            if (obj instanceof KillDevice) {
                renderKillDevice(rec, (KillDevice)obj);
            } else if (obj instanceof RestartFileDevc) {
                renderRestartFileDevice(rec, (RestartFileDevc)obj);
            } else {
                return false;
            }
        } else if (obj instanceof ISprayer) {
            // Sprayers and detectors write into the shared d_ramps and d_tables, which
            // doneRendering emits later.
            if (obj instanceof Nozzle) {
                renderNozzle(d_ramps, d_tables, (Nozzle)obj);
            } else if (obj instanceof Sprinkler) {
                renderSprinkler(d_ramps, d_tables, (Sprinkler)obj);
            } else {
                return false;
            }
        } else if (obj instanceof IDetector) {
            if (obj instanceof SprinklerLink) {
                renderSprinklerLink(d_ramps, d_tables, (SprinklerLink)obj);
            } else if (obj instanceof HeatDetector) {
                renderHeatDetector(d_ramps, d_tables, (HeatDetector)obj);
            } else if (obj instanceof SmokeDetector) {
                renderSmokeDetector(d_ramps, d_tables, (SmokeDetector)obj);
            } else if (obj instanceof Timer) {
                renderTimer((Timer)obj);
            } else {
                return false;
            }
        } else if (obj instanceof GasPointMeasurer) {
            // Subclasses are tested before the generic gas point path, since each adds its own
            // PROP fields. Any other GasPointMeasurer gets the default PROP.
            if (obj instanceof Clock) {
                renderClock((Clock)obj);
            } else if (obj instanceof Thermocouple) {
                renderThermocouple((Thermocouple)obj);
            } else if (obj instanceof GaugeHeatFluxGasMeasurer) {
                renderGaugeHeatFluxGasMeasurer((GaugeHeatFluxGasMeasurer)obj);
            } else if (obj instanceof AdiabaticSurfTempGasMeasurer) {
                renderAdiabaticSurfTempGasMeasurer((AdiabaticSurfTempGasMeasurer)obj);
            } else if (obj instanceof FEDMeasurer) {
                renderFEDMeasurer((FEDMeasurer)obj);
            } else {
                renderGasPointMeasurer((GasPointMeasurer)obj);
            }
        } else if (obj instanceof SolidPointMeasurer) {
            if (obj instanceof PressureCoeffMeasurer) {
                renderPressCoeffMsr((PressureCoeffMeasurer)obj);
            } else if (obj instanceof InnerTempMeasurer) {
                renderInnerTempMsr((InnerTempMeasurer)obj); 
            } else if (obj instanceof GaugeHeatFluxMeasurer) {
                renderGaugeHeatFluxMsr((GaugeHeatFluxMeasurer)obj);
            } else if (obj instanceof SolidDensityMeasurer) {
                renderSolidDensityMsr((SolidDensityMeasurer)obj);
            } else {
                // A plain SolidPointMeasurer builds its record here and passes renderProps=true,
                // so only the default PROP is attached.
                SolidPointMeasurer msr = (SolidPointMeasurer)obj;
                FDSRenderRecord rec = newDevcRecord(msr.getOutputPins());
                renderSolidPointMeasurer(rec, (SolidPointMeasurer)obj, true);
                addDevice(msr, rec);
            }
        } else if (obj instanceof PathObscurationMeasurer) {
            renderPathObscurationMsr((PathObscurationMeasurer)obj);
        } else if (obj instanceof FlowMeasurer) {
            renderFlowMeasurer((FlowMeasurer)obj);
        } else if (obj instanceof AABoxMeasurer) {
            renderAABoxMeasurer((AABoxMeasurer)obj);
        } else if (obj instanceof HvacDevice) {
            renderHvacDevice((HvacDevice)obj);
        } else {
            // Devices that match no branch, including non-statistics ones, produce no record.
            if (!(obj instanceof StatisticsDevc)) return false;
            StatisticsDevc statDevc = (StatisticsDevc)obj;
            renderStatDevc(statDevc);
        }
        return false;
    }


    //HELPERS
    
    private FDSRenderRecord newDevcRecord(Collection<? extends IOutPin> pins) {
        return newDevcRecord(pins, false);
    }
    
    
    /**
     * Asks the pin-connection renderer for a DEVC whose ID goes under "ID" and whose output pins
     * map to it. Only the record is used; the Boolean half of the pair is ignored here.
     */
    private FDSRenderRecord newDevcRecord(Collection<? extends IOutPin> pins, boolean forcePinNames) {
        return d_pinConnections.generateRecord("DEVC", 
                "ID", 
                forcePinNames,
                pins.toArray(new IOutPin[pins.size()])).v1;
    }
    
    
    /**
     * Single-pin variant that returns null when generateRecord reports false in v2. renderTimer
     * checks for this null and skips the timer.
     */
    private FDSRenderRecord newDevcRecord(IOutPin pin) {
        Pair<FDSRenderRecord,Boolean> result = d_pinConnections.generateRecord("DEVC", 
                "ID", 
                pin);
        return result.v2 ? result.v1 : null;
    }
    
    
    /*
     * create a new device but don't generate output pins. 
     */
    private FDSRenderRecord newDevcRecord(IDevice devc) {
        FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
        String id = getNameMap().generateName("DEVC", devc.getName());
        rec.setValue("ID", id);
        return rec;
    }
    
    
    /**
     * Hands the quantity map the record keys for the quantity and its companion IDs (particle,
     * species, material, duct, node) to fill from the quantity.
     */
    private void renderQuantity(FDSRenderRecord rec, IQuantity m) {
        d_quantityMap.renderQuantity(rec, 
                "QUANTITY", "PART_ID", 
                "SPEC_ID", "MATL_ID", 
                "DUCT_ID", "NODE_ID", m);
    }
    
    
    /**
     * Pushes a device whose expansion is about to create several records. It must be paired with
     * popNestedDevc.
     */
    private void pushNestedDevc(IDevice devc) {
        d_devcStack.addLast(devc);
    }
    
    
    /**
     * Removes the most recently pushed entry, so calls must nest in last-in-first-out order.
     */
    private void popNestedDevc(IDevice devc) {
        d_devcStack.removeLast();
    }
    
    
    /*
     * Queues the record for rendering; nested records are attributed to the outermost device.
     */
    private void addDevice(final IPyroObject devc, FDSRenderRecord rec) {
        // Device custom properties are written into the record before it is queued, so they sit
        // alongside the fields the builder already set.
        if (devc instanceof ICustomFDSPropsContainer) {
            renderCustomFDSProps(rec, (ICustomFDSPropsContainer)devc);
        }
        // While a pre-action sprinkler is being expanded, the link and nozzle records both pair
        // with the sprinkler here, not with the synthesized link or nozzle objects.
        IPyroObject src = !d_devcStack.isEmpty() ? d_devcStack.getFirst() : devc;
        d_devices.add(new Pair<>(src, rec));
    }
    
    
    
    /**
     * One DEVC per enabled layer quantity. For example, with height and upper temperature enabled
     * there are two records, each with its own pins, alarm and PROP.
     */
    private void renderLayerMsr(LayerMeasurer measurer) {
        if (measurer.measureHeight()) addLayerRec(measurer, Quantity.LAYER_HEIGHT, measurer.getHeightInfo());
        if (measurer.measureLowerTemp()) addLayerRec(measurer, Quantity.LOWER_TEMPERATURE, measurer.getLowerTempInfo());
        if (measurer.measureUpperTemp()) addLayerRec(measurer, Quantity.UPPER_TEMPERATURE, measurer.getUpperTempInfo());
    }
    
    
    /**
     * The record spans the beam from P1 to P2 as XB, and the alarm setpoint is converted using the
     * unit type of the pin that carries this quantity.
     */
    private void addLayerRec(IBeamDevice measurer, Quantity msr, MeasureOutInfo pinInfo) {
        FDSRenderRecord rec = newDevcRecord(pinInfo.getPins());
        renderQuantity(rec, msr.create());
        renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
        renderAlarm(rec, pinInfo.getPin().getUnitType(), pinInfo.getAlarmInfo());
        renderPropsDefault(rec, measurer);
        addDevice(measurer, rec);
    }
    

    /**
     * Line-of-sight measurement written as an XB between the beam endpoints, with the alarm in the
     * quantity's own units.
     */
    private void renderPathObscurationMsr(PathObscurationMeasurer measurer) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        renderPropsDefault(rec, measurer);
        addDevice(measurer, rec);
    }


    private void renderFlowMeasurer(FlowMeasurer measurer) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        // The QUANTITY value is read back here and set again after the spatial statistic, so it
        // remains the name the quantity map chose.
        String quantName = rec.getString("QUANTITY");
        // Gas quantities are integrated over the area; all others use the surface integral.
        if (measurer.getQuantity().get().quantityType == QuantityType.GAS) {
            rec.setValue("SPATIAL_STATISTIC", QuantityStat.STAT_AREA_INTEGRAL.fdsName);
        } else {
            rec.setValue("SPATIAL_STATISTIC", QuantityStat.STAT_SURFACE_INTEGRAL.fdsName);
        }
        rec.setValue("QUANTITY", quantName);
        // QUANTITY_RANGE starts from the default bounds [lo, hi]. Direction 0 gives [0, hi],
        // direction 1 gives [lo, 0], and any other value keeps both bounds.
        FDSArray<Double> quantityRange = new FDSArray<>(new Double[] {
            FDS6Const.DEVC_QUANTITY_RANGE_BOUNDS[0],
            FDS6Const.DEVC_QUANTITY_RANGE_BOUNDS[1]
        });
        switch (measurer.getFlowDir()) {
            case 0: quantityRange.set(0, 0.0); break;
            case 1: quantityRange.set(1, 0.0); break;
        }
        rec.setValue("QUANTITY_RANGE", quantityRange, false);
        // The measured rectangle is written as an XB.
        renderAARectangle(rec, "XB", measurer.getRect());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        renderPropsDefault(rec, measurer);
        addDevice(measurer, rec);
    }


    private void renderAABoxMeasurer(AABoxMeasurer measurer) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        renderAABox(rec, "XB", measurer.getBox());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        renderPropsDefault(rec, measurer);
        addDevice(measurer, rec);
    }


    /**
     * HVAC devices get no location keys. TEMPORAL_STATISTIC is written only when a temporal
     * statistic is set.
     */
    private void renderHvacDevice(HvacDevice devc) {
        FDSRenderRecord rec = newDevcRecord(devc.getOutputPins());
        renderQuantity(rec, devc.getQuantity());
        renderAlarm(rec, devc.getUnitType(), devc.getMsrInfo().getAlarmInfo());
        if (devc.getTemporalStat() != null) {
            rec.setValue("TEMPORAL_STATISTIC", devc.getTemporalStat().fdsName);
        }
        renderPropsDefault(rec, devc);
        addDevice(devc, rec);
    }


    /**
     * Chooses how the statistics record is created from its output pins. With no pins it gets a
     * plain DEVC with a unique ID. A time-varying array gets one record whose pins are named
     * "<ID>-n". Otherwise it is the usual pin-based record.
     */
    private void renderStatDevc(StatisticsDevc devc) {
        List<? extends StatisticsDevc.IStatOutPin> outPins = devc.getOutputPins();
        FDSRenderRecord record;
        switch (outPins.size()) {
            case 0: {
                String id = d_pinConnections.generateUniqueId("DEVC", devc.getName());
                FDSRenderRecord result = FDS6Const.newRenderRecord("DEVC");
                result.setValue("ID", id);
                record = result;
                break;
            }
            default: {
                if (devc.getStatGeom().getArrayProfile() == IStatGeom.ArrayProfile.TIME_VARYING) {
                    // Supplies the ID generator, the record factory and getTimeVaryingPinName, so
                    // each array point's pin gets its own indexed name derived from the device ID.
                    Pair<FDSRenderRecord,Boolean> result = d_pinConnections.generateRecord("DEVC", 
                            "ID", recType -> d_pinConnections.generateUniqueId(recType, devc.getName()),
                            recType -> FDS6Const.newRenderRecord(recType),
                            (deviceId, pin) -> getTimeVaryingPinName(deviceId, pin), outPins);
                    record =  result.v1;
                } else {
                   record = newDevcRecord(outPins);
                }
                break;
            }
        }
        FDSRenderRecord rec = record;
        renderQuantity(rec, devc.getQuantity());
        // Writes a statistic key only when that statistic is non-null, so a device with only a
        // spatial statistic gets no TEMPORAL_STATISTIC.
        BiConsumer<String, QuantityStat> renderStat = (key, stat) -> {
            if (stat != null) {
                rec.setValue(key, stat.fdsName);
            }
        };
        renderStat.accept("SPATIAL_STATISTIC", devc.getSpatialStat());
        renderStat.accept("TEMPORAL_STATISTIC", devc.getTemporalStat());
        renderStatGeom(rec, devc.getStatGeom());
        renderAlarm(rec, devc.getUnitType(), devc.getAlarmInfo());
        renderPropsDefault(rec, devc);
        addDevice(devc, rec);
    }


    /**
     * With an empty initializer the PROP holds only its ID plus any custom PROP properties of the
     * device. If there are none, renderPropRef drops it and no PROP_ID is set.
     */
    private void renderPropsDefault(FDSRenderRecord devcRenderRec, IDevice devc) {
        renderProps(devcRenderRec, renderRec -> {}, devc);
    }
    
    
    /**
     * The PROP is named "<device> props" (localized) and keyed by the device itself, so each
     * device gets at most one such PROP.
     */
    private void renderProps(FDSRenderRecord devcRenderRec, Consumer<FDSRenderRecord> initFunc, IDevice devc) {
        FDSRenderRecord propRecord = getPropRecord(initFunc, devc, 
                String.format(Intl.intl("%s props"), devc.getName()), devc);
        renderPropRef(devcRenderRec, propRecord);
    }


    /**
     * Builds the pin name from a 1-based index. For example, device "T1" with pin index 0 gives
     * "T1-1".
     */
    public static String getTimeVaryingPinName(String deviceId, StatisticsDevc.IStatOutPin pin) {
        return String.format("%s-%d", deviceId, pin.getIndex()+1);
    }


    /**
     * A point writes XYZ. A rectangle, box or grid writes an XB from its min and max corners. A
     * linear array writes XBP endpoints and POINTS, and TIME_HISTORY true only when time-varying.
     */
    private void renderStatGeom(FDSRenderRecord rec, IStatGeom sgeom) {
        switch (sgeom) {
            case IStatGeom.Point point -> renderLoc(rec, "XYZ", new UnitPoint3D(point.loc, Geometry.LU));
            case IStatGeom.Rectangle rect -> {
                AABox box = rect.getBoundingBox(new AABox());
                renderXB(rec, "XB", box.getMin(), box.getMax());
            }
            case IStatGeom.Box box -> renderXB(rec, "XB", box.min, box.max);
            case IStatGeom.GridGeom grid -> renderXB(rec, "XB", 
                    grid.grid.getMinPoint().getPoint3dValue(Geometry.LU), 
                    grid.grid.getMaxPoint().getPoint3dValue(Geometry.LU));
            case IStatGeom.LinearArray linArray -> {
                switch (linArray.profile) {
                    case TIME_VARYING -> rec.setValue("TIME_HISTORY", true);
                    default -> {/* do nothing */}
                }
                renderXB(rec, "XBP", linArray.p1, linArray.p2);
                rec.setValue("POINTS", linArray.numPoints);
                // DX/DY/DZ, in metres, are written only when the delta differs from
                // IStatGeom.POINT_ARRAY.
                if (!linArray.delta.equals(IStatGeom.POINT_ARRAY)) {
                    Tuple3d delta = linArray.delta;
                    rec.setValue("DX", new UnitDouble(delta.x, SI.METER));
                    rec.setValue("DY", new UnitDouble(delta.y, SI.METER));
                    rec.setValue("DZ", new UnitDouble(delta.z, SI.METER));
                }
            }
        }
    }
    
    
    private void renderRestartFileDevice(FDSRenderRecord rec, RestartFileDevc devc) {
        rec.setValue("FUNCTION_TYPE", "RESTART");
    }
    
    
    private void renderKillDevice(FDSRenderRecord rec, KillDevice device) {
        rec.setValue("FUNCTION_TYPE", "KILL");
    }
    
    
    /**
     * TRIP_DIRECTION is -1 when the flags say descending and +1 otherwise. INITIAL_STATE and LATCH
     * come straight from the flags.
     */
    private void renderTripFlags(FDSRenderRecord rec, int tripFlags) {
        rec.setValue("INITIAL_STATE", TripFlags.initiallyOn(tripFlags), false);
        rec.setValue("LATCH", TripFlags.latch(tripFlags), false);
        int tripDirection = TripFlags.tripDirDescending(tripFlags) ? -1 : +1;
        rec.setValue("TRIP_DIRECTION", tripDirection, false);
    }
    
    
    private void renderAlarm(FDSRenderRecord rec, IQuantity msr, AlarmInfo ai) {
        renderAlarm(rec, msr.get().unitType, ai);
    }
    
    
    /**
     * With an alarm, SETPOINT is converted to the SI unit for the unit type and the trip flags are
     * written. Without one, only INITIAL_STATE=false is set.
     */
    private void renderAlarm(FDSRenderRecord rec, int unitType, AlarmInfo ai) {
        if (ai != null) {
            rec.setValue("SETPOINT", ai.setpoint.getValue(SIUS.unit(unitType)), true);
            renderTripFlags(rec, ai.tripFlags);
        } else {
            renderDefDeviceProps(rec);
        }
    }
    
    
    /**
     * The aspirator's custom properties are written after the record is queued in d_asps. That
     * works because the list holds the record itself, and doneRendering reads it later. addDevice
     * is not used, so the nested-device stack has no effect.
     */
    private void renderAspirator(Aspirator aspirator) {
        FDSRenderRecord rec = newDevcRecord(aspirator.getOutputPins());
        rec.setValue("QUANTITY", Quantity.ASPIRATION.fdsName);
        renderFreePointLoc(rec, aspirator.getLocation());
        rec.setValue("BYPASS_FLOWRATE", aspirator.getBypassFlowrate(), true);
        renderAlarm(rec, aspirator.getQuantity(), aspirator.getMsrInfo().getAlarmInfo());
        d_asps.add(new Pair<>(aspirator, rec));
        renderCustomFDSProps(rec, aspirator);
    }
    
    
    private void renderAspiratorSampler(AspiratorSampler sampler) {
        // Every sampler measures soot density, whatever the model's quantity settings.
        ObjectQuantity msr = Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT"));
        FDSRenderRecord rec = newDevcRecord(sampler.getOutputPins());
        renderQuantity(rec, msr);
        renderFreePointLoc(rec, sampler.getLocation());
        renderAlarm(rec, msr, sampler.getMsrInfo().getAlarmInfo());
        d_aspSamplers.add(new Pair<>(sampler, rec));
        renderCustomFDSProps(rec, sampler);
        // The first aspirator line fills the sampler's own record, and each further line gets a
        // clone with a freshly generated ID. For example, a sampler fed by three aspirators yields
        // three records, all queued in d_aspSamplers.
        List<ReverseSamplerLine> asps = d_aspSampAspMap.get(sampler);
        if (asps != null) {
            // Lists are created only when an entry is added, so a present list always has at least
            // one line.
            assert !asps.isEmpty();
            ReverseSamplerLine revLine = asps.get(0);
            // DEVC_ID points at the ID of the aspirator's first output pin, which exists because
            // aspirators are rendered before samplers.
            rec.setValue("DEVC_ID", d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
            rec.setValue("FLOWRATE", revLine.d_line.d_flowrate, true);
            rec.setValue("DELAY", revLine.d_line.d_delay, true);
            for (int m = 1; m < asps.size(); ++m) {
                FDSRenderRecord recDup = (FDSRenderRecord)rec.clone();
                String newID = getNameMap().generateName("DEVC", sampler.getName());
                recDup.setValue("ID", newID);
                revLine = asps.get(m);
                recDup.setValue("DEVC_ID", d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
                recDup.setValue("FLOWRATE", revLine.d_line.d_flowrate, true);
                recDup.setValue("DELAY", revLine.d_line.d_delay, true);
                d_aspSamplers.add(new Pair<>(sampler, recDup));
            }
        }
    }



    private void renderThermocouple(Thermocouple thermocouple) {
        // Bead diameter, emissivity, density and specific heat go on the thermocouple's PROP, not
        // on the DEVC.
        Consumer<FDSRenderRecord> init = propRec -> {
            propRec.setValue("DIAMETER", thermocouple.getBeadDiameter(), false);
            propRec.setValue("EMISSIVITY", thermocouple.getEmissivity(), false);
            propRec.setValue("DENSITY", thermocouple.getBeadDensity(), false);
            propRec.setValue("SPECIFIC_HEAT", thermocouple.getBeadSpecHeat(), false);
        };
        FDSRenderRecord rec = newDevcRecord(thermocouple.getOutputPins());
        renderProps(rec, init, thermocouple);
        // renderProps is false because a PROP with bead data was already attached above. A second
        // PROP would replace PROP_ID.
        renderGasPointMeasurer(rec, thermocouple, false);
        addDevice(thermocouple, rec);
    }
    
    
    private void renderClock(Clock clock) {
        FDSRenderRecord rec = newDevcRecord(clock.getOutputPins());
        renderQuantity(rec, clock.getQuantity());
        // Clocks are placed at the TIME location, not at a user location.
        renderFreePointLoc(rec, getTimeLoc());
        renderAlarm(rec, clock.getQuantity(), clock.getMsrInfo().getAlarmInfo());
        renderPropsDefault(rec, clock);
        addDevice(clock, rec);
    }
    
    
    private void renderGaugeHeatFluxGasMeasurer(GaugeHeatFluxGasMeasurer measurer) {
        Consumer<FDSRenderRecord> init = propRec -> {
            propRec.setValue("GAUGE_TEMPERATURE", measurer.getGaugeTemperature(), false);
            propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoefficient(), false);
        };
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderProps(rec, init, measurer);
        // This overload fills the record and also queues it through addDevice, so no separate
        // addDevice call follows.
        renderGasPointMeasurer(measurer, rec, false);
    }
    
    
    private void renderAdiabaticSurfTempGasMeasurer(AdiabaticSurfTempGasMeasurer measurer) {
        Consumer<FDSRenderRecord> init = propRec -> {
            // EMISSIVITY is written with the flag true while HEAT_TRANSFER_COEFFICIENT uses false.
            propRec.setValue("EMISSIVITY", measurer.getEmissivity(), true);
            propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoeff(), false);
        };
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderProps(rec, init, measurer);
        renderGasPointMeasurer(measurer, rec, false);
    }
    
    
    private void renderFEDMeasurer(FEDMeasurer fedm) {
        Consumer<FDSRenderRecord> init = propRec -> {
            propRec.setValue("FED_ACTIVITY", fedm.getActivityLevel(), false);
        };
        // The PROP is keyed by the FED measurer itself and named from the localized "Activity
        // Level" text passed through String.format.
        FDSRenderRecord propRec = this.getPropRecord(init, fedm, 
                String.format(Intl.intl("Activity Level"), fedm.getName()), fedm);
        FDSRenderRecord rec = newDevcRecord(fedm.getOutputPins());
        renderPropRef(rec, propRec);
        renderGasPointMeasurer(rec, fedm, false);
        addDevice(fedm, rec);
    }
    
    
    /**
     * Of the three overloads, this one creates the record and uses the default PROP. The
     * (measurer, rec, flag) form fills the record and queues it. The (rec, measurer, flag) form
     * only fills it.
     */
    private void renderGasPointMeasurer(GasPointMeasurer measurer) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderGasPointMeasurer(measurer, rec, true);
    }
    
    
    private void renderGasPointMeasurer(GasPointMeasurer measurer, FDSRenderRecord rec, boolean renderProps) {
        renderGasPointMeasurer(rec, measurer, renderProps);
        addDevice(measurer, rec);
    }
    
    
    private void renderGasPointMeasurer(FDSRenderRecord rec, GasPointMeasurer measurer, boolean renderProps) {
        renderQuantity(rec, measurer.getQuantity());
        renderFreePointLoc(rec, measurer.getLocation());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        IQuantity quant = measurer.getQuantity();
        // The quantity is checked for null before the orientation list is tested.
        if (quant != null) {
            if (GAS_PHASE_QUANTITIES_THAT_REQUIRE_ORIENTATION.contains(quant.get())) {
                // For the quantities in GAS_PHASE_QUANTITIES_THAT_REQUIRE_ORIENTATION, the
                // ORIENTATION already written by renderFreePointLoc is stored again with the flag
                // true.
                final Object val = rec.get("ORIENTATION", true);
                rec.setValue("ORIENTATION", val, true);
            }
        }
        renderPropsDefault(rec, measurer);
    }
    
    
    private void renderGaugeHeatFluxMsr(GaugeHeatFluxMeasurer measurer) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        // Gauge temperature, gauge emissivity and the heat transfer coefficient go on the PROP,
        // and the solid-point fill then runs without its default PROP.
        Consumer<FDSRenderRecord> propInit = propRec -> {
            propRec.setValue("GAUGE_TEMPERATURE", measurer.getGaugeTemperature(), false);
            propRec.setValue("GAUGE_EMISSIVITY", measurer.getGaugeEmissivity(), false);
            propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoefficient(), false);
        };
        this.renderProps(rec, propInit, measurer);
        renderSolidPointMeasurer(rec, measurer, false);
        addDevice(measurer, rec);
    }
    
    
    private void renderInnerTempMsr(InnerTempMeasurer measurer) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        // DEPTH goes on the DEVC record itself, and the default PROP is still attached.
        rec.setValue("DEPTH", measurer.getDepth(), false);
        renderSolidPointMeasurer(rec, measurer, true);
        addDevice(measurer, rec);
    }
    
    
    private void renderSolidDensityMsr(SolidDensityMeasurer measurer) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        rec.setValue("DEPTH", measurer.getDepth(), false);
        renderSolidPointMeasurer(rec, measurer, true);
        addDevice(measurer, rec);
    }
    

    private void renderPressCoeffMsr(PressureCoeffMeasurer measurer) {
        // The characteristic velocity is the only PROP field for a pressure coefficient
        // measurement.
        Consumer<FDSRenderRecord> propInit = propRec -> propRec.setValue(
                "CHARACTERISTIC_VELOCITY", measurer.getCharacteristicVel(), false
        );
        FDSRenderRecord propRec = this.getPropRecord(propInit, measurer, 
                String.format(Intl.intl("%s props"), measurer.getName()), measurer);
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderPropRef(rec, propRec);
        renderSolidPointMeasurer(rec, measurer, false);
        addDevice(measurer, rec);
    }
    
    
    /**
     * Quantity, attached location and alarm are always written. The default PROP is added only
     * when the caller has not already attached its own.
     */
    private void renderSolidPointMeasurer(FDSRenderRecord rec, SolidPointMeasurer measurer, boolean renderProps) {
        renderQuantity(rec, measurer.getQuantity());
        renderAttachedPointLoc(rec, measurer.getAttachedLocation());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        if (renderProps) {
            renderPropsDefault(rec, measurer);
        }
    }
    
    
    /**
     * Uses the min corner of the first grid collected so far. If no grid has been seen yet, a
     * default FreePointLoc is used, so the result depends on whether a grid was rendered before
     * the clock or timer.
     */
    private FreePointLoc getTimeLoc() {
        if (d_grids.isEmpty()) return new FreePointLoc();
        Grid g = d_grids.get(0);
        UnitPoint3D min = g.getMinPoint();
        return new FreePointLoc(new Point(min.getPoint3dValue(Geometry.LU)));
    }
    
    
    private void renderTimer(Timer timer) {
        // Only the first output pin is used. A null record (generateRecord reported false) means
        // the timer produces nothing.
        FDSRenderRecord rec = newDevcRecord(timer.getOutputPins().get(0));
        if (rec == null) return;
        renderQuantity(rec, Quantity.TIME.create());
        FreePointLoc loc = this.getTimeLoc();
        renderFreePointLoc(rec, loc);
        renderAlarm(rec, Quantity.TIME.create(), timer.getAlarmInfo());
        addDevice(timer, rec);
    }
    
    
    /**
     * The detector's PROP comes from its model, keyed by the model plus the detector's custom PROP
     * properties. Two detectors that share a model and have the same custom properties therefore
     * share one PROP.
     */
    private void renderSmokeDetector(Map<String,Ramp> ramps, Map<String,List<List<Double>>> tables, SmokeDetector obj) {
        FDSRenderRecord propRec = renderSmokeLinkModel(obj, obj.getModel());
        FDSRenderRecord rec = newDevcRecord(obj.getOutputPins());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, obj.getLocation());
        renderTripFlags(rec, obj.getTripFlags());
        addDevice(obj, rec);
    }
    
    
    private FDSRenderRecord renderSmokeLinkModel(IDevice devc, SmokeLinkModel model) {
        Consumer<FDSRenderRecord> propInit = propRec -> {
            // The PROP carries the quantity for smoke detectors, so the DEVC record needs only
            // location, trip flags and PROP_ID.
            propRec.setValue("QUANTITY", Quantity.CHAMBER_OBSCURATION.fdsName);
            renderSmokeLinkModel(propRec, d_ramps, d_tables, model);
        };
        return this.getPropRecord(propInit, devc, model);
    }
    
    
   private void renderSmokeLinkModel(FDSRenderRecord rec, Map<String,Ramp> ramps,
           Map<String,List<List<Double>>> tables, SmokeLinkModel obj) {
       rec.setValue("ACTIVATION_OBSCURATION", obj.getActivationObscuration(), false);
       // SPEC_ID is written only when a smoke species is set.
       if (obj.getSmokeSpecies() != null) {
           rec.setValue("SPEC_ID", obj.getSmokeSpecies().getName());
       }
       SmokeLinkModel.ISpec spec = obj.getSpec();
       // Cleary specs write the four alpha/beta coefficients, Heskestad specs write LENGTH, and
       // any other spec adds nothing here.
       if (spec instanceof SmokeLinkModel.Cleary) {
           SmokeLinkModel.Cleary cspec = (SmokeLinkModel.Cleary)spec;
           rec.setValue("ALPHA_E", cspec.d_eAlpha, true);
           rec.setValue("BETA_E", cspec.d_eBeta, true);
           rec.setValue("ALPHA_C", cspec.d_cAlpha, true);
           rec.setValue("BETA_C", cspec.d_cBeta, true);
       } else if (spec instanceof SmokeLinkModel.Heskestad) {
           SmokeLinkModel.Heskestad hspec = (SmokeLinkModel.Heskestad)spec;
           rec.setValue("LENGTH", hspec.d_length, true);
       }
       renderCustomFDSProps(rec, obj);
    }
   
   
    private void renderHeatDetector(Map<String,Ramp> ramps, Map<String,List<List<Double>>> tables, HeatDetector obj) {
        // As with smoke detectors, the PROP is shared per heat link model and set of custom
        // properties.
        FDSRenderRecord propRec = renderHeatLinkModel(obj, obj.getModel());
        FDSRenderRecord rec = newDevcRecord(obj.getOutputPins());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, obj.getLocation());
        renderTripFlags(rec, obj.getTripFlags());
        addDevice(obj, rec);
    }
    
    
    private FDSRenderRecord renderHeatLinkModel(IDevice devc, HeatLinkModel model) {
        Consumer<FDSRenderRecord> propInit = propRec -> {
            propRec.setValue("QUANTITY", Quantity.LINK_TEMPERATURE.fdsName);
            renderHeatLinkModel(propRec, d_ramps, d_tables, model);
        };
        FDSRenderRecord propRec = this.getPropRecord(propInit, devc, model);
        return propRec;
    }
    
    
   private void renderHeatLinkModel(FDSRenderRecord rec, Map<String,Ramp> ramps,
           Map<String,List<List<Double>>> tables, HeatLinkModel obj) {
       // INITIAL_TEMPERATURE is optional. Activation temperature and RTI are always written.
       if (obj.getInitialTemp() != null) {
           rec.setValue("INITIAL_TEMPERATURE", obj.getInitialTemp(), false);
       }
       rec.setValue("ACTIVATION_TEMPERATURE", obj.getActivationTemp(), true);
       rec.setValue("RTI", obj.getRti(), false);
       renderCustomFDSProps(rec, obj);
    }
   
   
    private void renderSprinklerLink(Map<String,Ramp> ramps, Map<String,List<List<Double>>> tables, SprinklerLink link) {
        FDSRenderRecord rec = newDevcRecord(link.getOutputPins());
        this.renderSprinklerLink(ramps, tables, link, rec);
    }
    
    
    /**
     * This form takes a ready-made record, so renderSprinklerLinkModel's pre-action path can
     * supply a record tied to the sprinkler's pins.
     */
    private void renderSprinklerLink(Map<String,Ramp> ramps, Map<String,List<List<Double>>> tables, SprinklerLink link, FDSRenderRecord rec) {
        FDSRenderRecord propRec = renderSprinklerLinkModel(link, link.getModel());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, link.getLocation());
        renderTripFlags(rec, link.getTripFlags());
        addDevice(link, rec);
    }
    
    
    /**
     * A sprinkler on a dry pipe is split into a separate link detector and nozzle. Otherwise it
     * becomes a single DEVC.
     */
    private void renderSprinkler(Map<String,Ramp> ramps, Map<String,List<List<Double>>> tables, Sprinkler sprk) {
        if (sprk.getDryPipe() != null) {
            renderSprinklerPreAct(ramps, tables, sprk);
        } else {
            renderSprinklerSimple(ramps, tables, sprk);
        }
    }
    
    
    private void renderSprinklerSimple(Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, Sprinkler sprk) {
        Sprinkler.LinkModel linkModel = sprk.getLinkModel();
        SprayModel sprayModel = sprk.getSprayModel();
        FDSRenderRecord propRec;
        // A traditional link gets one combined PROP holding both link and spray fields. The
        // sub-calls skip their own custom properties, and the union of both models' PROP custom
        // properties is written once instead.
        if (linkModel instanceof Sprinkler.TraditionalModel) {
            Sprinkler.TraditionalModel tradLink = (Sprinkler.TraditionalModel)linkModel;
            Consumer<FDSRenderRecord> propInit = rec -> {
                rec.setValue("QUANTITY", Quantity.SPRINKLER_LINK_TEMPERATURE.fdsName);
                this.renderSprinklerLinkModel(rec, ramps, tables, tradLink.d_link, false);
                this.renderSprayModel(rec, ramps, tables, sprayModel, false);
                //use custom elements from both link and spray model
                CustomFDSProps cprops = CustomFDSProps.union(
                        tradLink.d_link.getCustomFDSProps("PROP"), 
                        sprayModel.getCustomFDSProps("PROP"));
                this.renderCustomFDSProps(rec, cprops);
            };
            // The shared name is used only when link and spray names match. Otherwise null makes
            // getPropRecord join the names, e.g. "Link68" and "Spray1" become "Link68_Spray1".
            String name = tradLink.d_link.getName().equals(sprayModel.getName()) ?
                    sprayModel.getName() :
                    null;
            propRec = this.getPropRecord(propInit, sprk, name, tradLink.d_link, sprayModel);
        } else {
            // Quantity-triggered sprinklers use the spray model's PROP alone. The trigger quantity
            // and setpoint go on the DEVC below.
            propRec = renderSprayModel(sprk, sprayModel);
        }
        FDSRenderRecord devcRec = newDevcRecord(sprk.getOutputPins());
        renderPropRef(devcRec, propRec);
        renderFreePointLoc(devcRec, sprk.getLocation());
        devcRec.setValue("INITIAL_STATE", linkModel.d_initState, false);
        devcRec.setValue("LATCH", linkModel.d_latch, false);
        if (linkModel instanceof Sprinkler.QuantityModel) {
            Sprinkler.QuantityModel quanModel = (Sprinkler.QuantityModel)linkModel;
            renderQuantity(devcRec, quanModel.d_quantity);
            // The setpoint is converted to the SI unit for the quantity's unit type before it is
            // written.
            Unit u = SIUS.unit(quanModel.d_quantity.get().unitType);
            double setPoint = quanModel.d_setPoint.getValue(u);
            devcRec.setValue("SETPOINT", setPoint, false);
        }
        addDevice(sprk, devcRec);
    }
    
    
    /**
     * Copies only the custom record types the destination already declares. Types unknown to the
     * destination are skipped.
     */
    private void copyCustomRecords(ICustomFDSPropsContainer src, ICustomFDSPropsContainer dest) {
        Set<String> dtypes = new HashSet<>(dest.getCustomFDSTypes());
        for (String type : src.getCustomFDSTypes()) {
            if (!dtypes.contains(type)) continue;
            dest.setCustomFDSProps(type, src.getCustomFDSProps(type));
        }
    }
    
    
    /**
     * Splits a pre-action sprinkler into a link device and a nozzle. The link alarm feeds the dry
     * pipe's OR, and an AND of the pipe's delayed output and the link alarm drives the nozzle. For
     * example, sprinkler "S1" with alarm pin "Alarm" gives link "S1_Alarm", nozzle "S1_NOZZLE" and
     * AND "S1_NOZZLE_input".
     */
    private void renderSprinklerPreAct(Map<String,Ramp> ramps, 
            Map<String,List<List<Double>>> tables, Sprinkler sprk) {
        Nozzle nozzle = new Nozzle(
                String.format(Intl.intl("%s_NOZZLE"), sprk.getName()), 
                sprk.getSprayModel(), 
                sprk.getLocation()
        );
        Sprinkler.LinkModel linkModel = sprk.getLinkModel();
        String linkName = String.format("%s_%s", sprk.getName(), sprk.getLinkAlarmPin().getName());
        IOutPin linkOutPin = sprk.getLinkAlarmPin();
        IDevice link;
        if (linkModel instanceof Sprinkler.TraditionalModel) {
            SprinklerLinkModel model = ((Sprinkler.TraditionalModel)linkModel).d_link;
            SprinklerLink sprkLink = new SprinklerLink(linkName, model, sprk.getLocation());
            link = sprkLink;
        } else {
            // Any non-traditional link model is treated as a quantity model and becomes a gas
            // point measurer that alarms at the model's setpoint.
            Sprinkler.QuantityModel model = (Sprinkler.QuantityModel)linkModel;
            GasPointMeasurer msr = new GasPointMeasurer(linkName, model.d_quantity, sprk.getLocation());
            msr.getMsrInfo().setAlarmInfo(new AlarmInfo(model.d_setPoint));
            link = msr;
        }
        //connect freeze pins
        if (link instanceof IFreezable) {
            IFreezable flink = (IFreezable)link;
            for (IOutPin out : sprk.getFreezePin().getConnections()) {
                assert flink.getInputPin().canConnect(out);
                flink.getInputPin().connect(out);
            }
        }
        copyCustomRecords(sprk, link);
        //feed the link alarm into the dry-pipe control
        assert sprk.getDryPipe() != null;
        // The pipe must have been among the objects passed to render, because this map is filled
        // only there.
        DryPipeCtrl ctrl = d_dryPipeCtrlMap.get(sprk.getDryPipe());
        ctrl.getInputPin().connect(linkOutPin);
        //and the control to merge the dry pipe and alarm control
        AndOp op = new AndOp();
        op.setName(String.format(Intl.intl("%s_input"), nozzle.getName()));
        op.getInputPin().connect(ctrl.getOutputPins().get(0));
        op.getInputPin().connect(linkOutPin);
        //connect the control to the nozzle
        nozzle.getInputPin().connect(op.getOutputPins().get(0));
        // The AND op is added to d_addedControls so the control renderer writes it in
        // doneRendering.
        d_addedControls.add(op);
        //create the link/nozzle rendering
        this.pushNestedDevc(sprk);
        // The link record is built on the sprinkler's own alarm and quantity pins, so connections
        // made to the sprinkler resolve to this record.
        FDSRenderRecord linkRec = this.newDevcRecord(Arrays.asList(sprk.getLinkAlarmPin(), sprk.getLinkQuantityPin()), false);
        if (link instanceof SprinklerLink) {
            renderSprinklerLink(ramps, tables, (SprinklerLink)link, linkRec);
        } else {
            renderGasPointMeasurer((GasPointMeasurer)link, linkRec, false);
        }
        // The nozzle record uses the sprinkler's nozzle alarm pin, for the same reason.
        FDSRenderRecord nozzleRec = this.newDevcRecord(Collections.singletonList(sprk.getNozzleAlarmPin()), false);
        renderNozzle(ramps, tables, nozzle, nozzleRec);
        this.popNestedDevc(sprk);
    }
    
    
    private void renderNozzle(Map<String, Ramp> ramps, Map<String, List<List<Double>>> tables, Nozzle nozzle) {
        FDSRenderRecord rec = newDevcRecord(nozzle.getOutputPins());
        renderNozzle(ramps, tables, nozzle, rec);
    }
    
    
    private void renderNozzle(Map<String, Ramp> ramps, Map<String, List<List<Double>>> tables, 
            Nozzle nozzle, FDSRenderRecord rec) {
        FDSRenderRecord propRec = renderSprayModel(nozzle, nozzle.getSprayModel());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, nozzle.getLocation());
        // Only one element of the finalized input set is examined. What the nozzle records depends
        // on what that pin is attached to.
        Set<IOutPin> inputs = PinConnectionRenderer.finalizeInputs(nozzle.getInputPin());
        if (!inputs.isEmpty()) {
            renderDefDeviceProps(rec);
            IOutPin outPin = inputs.iterator().next();
            // A Timer source is folded into the nozzle. QUANTITY becomes TIME, the setpoint is the
            // timer's in seconds, and its trip flags are copied, so no separate control is needed.
            if (outPin.getAttachedSource() instanceof Timer) {
                Timer timer = (Timer)outPin.getAttachedSource();
                rec.setValue("QUANTITY", Quantity.TIME.fdsName);
                rec.setValue("SETPOINT", timer.getAlarmInfo().setpoint.getValue(SI.SECOND));
                renderTripFlags(rec, timer.getTripFlags());
                addDevice(nozzle, rec);
            } else {
                rec.setValue("LATCH", false, false);
                //the nozzle is driven by a control; a device input gets an intermediate control
                rec.setValue("QUANTITY", "CONTROL");
                // A device source gets an intermediate ALL control with LATCH and INITIAL_STATE
                // false, and the nozzle's CTRL_ID names that control. CTRL_ID is set only when
                // generateRecord reports true in v2.
                if (outPin.getAttachedSource() instanceof IDevice) {
                    AControl intCtrl = new AndOp();
                    intCtrl.getInputPin().connect(outPin);
                    Pair<FDSRenderRecord,Boolean> intRes = d_pinConnections.generateRecord(
                            "CTRL", "ID", (IOutPin)intCtrl.getOutputPins().get(0));
                    if (intRes.v2) {
                        intRes.v1.setValue("FUNCTION_TYPE", "ALL");
                        intRes.v1.setValue("LATCH", false, false);
                        intRes.v1.setValue("INITIAL_STATE", false, false);
                        rec.setValue("CTRL_ID", intRes.v1.getString("ID"));
                    }
                    d_pinConnections.markForInputRetrieval(intCtrl.getInputPin(),
                            intRes.v1, "INPUT_ID", "INPUT_ID");
                    addDevice(nozzle, rec);
                } else {
                    // Any other source is left to the pin-connection renderer, which fills CTRL_ID
                    // or DEVC_ID from the input pin.
                    d_pinConnections.markForInputRetrieval(nozzle.getInputPin(), 
                            rec, "CTRL_ID", "DEVC_ID");
                    renderCustomFDSProps(rec, nozzle);
                }
            }
        } else {
            // With no input, the nozzle is a TIME device with SETPOINT 0.0.
            rec.setValue("QUANTITY", Quantity.TIME.fdsName);
            rec.setValue("SETPOINT", 0.0);
            addDevice(nozzle, rec);
        }
    }
    
    
    private FDSRenderRecord renderSprinklerLinkModel(IDevice devc, SprinklerLinkModel model) {
        Consumer<FDSRenderRecord> propInit = propRec -> {
            // The link PROP holds the sprinkler link temperature quantity along with the link's
            // thermal parameters.
            propRec.setValue("QUANTITY", Quantity.SPRINKLER_LINK_TEMPERATURE.fdsName);
            renderSprinklerLinkModel(propRec, d_ramps, d_tables, model, true);
        };
        FDSRenderRecord propRec = this.getPropRecord(propInit, devc, model);
        return propRec;
    }
    
    
   private void renderSprinklerLinkModel(FDSRenderRecord rec, Map<String,Ramp> ramps,
           Map<String,List<List<Double>>> tables, SprinklerLinkModel obj, boolean renderCustom) {
       if (obj.getInitialTemp() != null) {
           rec.setValue("INITIAL_TEMPERATURE", obj.getInitialTemp(), false);
       }
       rec.setValue("ACTIVATION_TEMPERATURE", obj.getActivationTemp(), true);
       rec.setValue("RTI", obj.getRti(), false);
       rec.setValue("C_FACTOR", obj.getCFactor(), false);
       // renderCustom is false when the caller writes a union of custom properties itself, as in
       // the combined sprinkler PROP.
       if (renderCustom) renderCustomFDSProps(rec, obj);
    }
   
   
   private FDSRenderRecord renderSprayModel(IDevice devc, SprayModel model) {
       Consumer<FDSRenderRecord> propInit = propRec -> {
           renderSprayModel(propRec, d_ramps, d_tables, model, true);
       };
       FDSRenderRecord propRec = getPropRecord(propInit, devc, model);
       return propRec;
   }
   
   
   private void renderSprayModel(FDSRenderRecord rec, Map<String, Ramp> ramps, 
           Map<String, List<List<Double>>> tables, SprayModel obj, boolean renderCustom) {
       // The PROP's ID, already set by getPropRecord, becomes the prefix for any ramp or table
       // names generated below.
       String id = (String)rec.get("ID");
       rec.setValue("PART_ID", getNameMap().getName(obj.getParticle()));
       rec.setValue("OFFSET", obj.getSprayOffset(), false);
       rec.setValue("PARTICLES_PER_SECOND", obj.getDropsPerSecond(), false);
       this.renderFlowRate(rec, id, ramps, obj.getFlowRate());
       this.renderJets(rec, id, tables, obj.getJets());
       if (renderCustom) {
           this.renderCustomFDSProps(rec, obj);
       }
   }
   
   
   private void renderFlowRate(FDSRenderRecord rec, String id, Map<String,Ramp> ramps, SprayModel.FlowRate rate) {
       // An explicit rate writes FLOW_RATE. A pressurized rate writes K_FACTOR and
       // OPERATING_PRESSURE. A varying rate registers its pressure ramp under a generated name and
       // writes only the optional fields that are non-null.
       if (rate instanceof SprayModel.ExplicitFlowRate) {
           SprayModel.ExplicitFlowRate efr = (SprayModel.ExplicitFlowRate)rate;
           rec.setValue("FLOW_RATE", efr.d_rate);
       } else if (rate instanceof SprayModel.PressurizedFlowRate) {
           SprayModel.PressurizedFlowRate pfr = (SprayModel.PressurizedFlowRate)rate;
           rec.setValue("K_FACTOR", pfr.d_kFactor, true);
           rec.setValue("OPERATING_PRESSURE", pfr.d_opPressure, true);
       } else if (rate instanceof SprayModel.VaryingFlowRate) {
           SprayModel.VaryingFlowRate vfr = (SprayModel.VaryingFlowRate)rate;
           String rName = RampRenderer.createID(getNameMap(), id, "PRESSURE_RAMP");
           ramps.put(rName, vfr.d_pressureRamp);
           rec.setValue("PRESSURE_RAMP", rName, false);
           if (vfr.d_kFactor != null) rec.setValue("K_FACTOR", vfr.d_kFactor, true);
           if (vfr.d_opPressure != null) rec.setValue("OPERATING_PRESSURE", vfr.d_opPressure, true);
           if (vfr.d_rate != null) rec.setValue("FLOW_RATE", vfr.d_rate, true);
       }
       // Every flow-rate kind then gets its FLOW_RAMP/FLOW_TAU time function from the rate's ramp.
       renderTimeFunc(rec, getNameMap(), ramps, id, rate.d_ramp, "FLOW_RAMP", "FLOW_TAU");
   }
   
   
   private void renderJets(FDSRenderRecord rec, String id, Map<String, List<List<Double>>> tables, List<SprayModel.Jet> jets) {
       // A single jet uses either PARTICLE_VELOCITY or ORIFICE_DIAMETER, never both. SPRAY_ANGLE
       // holds two latitudes for a conical spray, or those plus two longitudes otherwise.
       if (jets.size() == 1) {
           SprayModel.Jet jet = jets.get(0);
           if (jet.d_velocity != null) {
               assert jet.d_orificeDiam == null;
               rec.setValue("PARTICLE_VELOCITY", jet.d_velocity, true);
           } else {
               assert jet.d_orificeDiam != null;
               rec.setValue("ORIFICE_DIAMETER", jet.d_orificeDiam, true);
           }
           FDSArray<UnitDouble> angles = new FDSArray<>(FDS6Const.PROP_SPRAY_ANGLE_DIMENSIONS);
           if (jet.isConicalSpray()) {
               angles.set(0, new UnitDouble[] {jet.d_lat1, jet.d_lat2});
           } else {
               angles.set(0, new UnitDouble[] {jet.d_lat1, jet.d_lat2, jet.d_long1, jet.d_long2});
           }
           rec.setValue("SPRAY_ANGLE", angles);
       } else if (!jets.isEmpty()) {
           String tableName = TableRenderer.createID(getNameMap(), id, "SPRAY_PATTERN_TABLE");
           List<List<Double>> table = new ArrayList<>(jets.size());
           for (SprayModel.Jet jet : jets) {
               List<Double> jetData = Arrays.asList(
                       jet.d_lat1.getValue(NonSI.DEGREE_ANGLE),
                       jet.d_lat2.getValue(NonSI.DEGREE_ANGLE),
                       jet.d_long1.getValue(NonSI.DEGREE_ANGLE),
                       jet.d_long2.getValue(NonSI.DEGREE_ANGLE),
                       jet.d_velocity.getValue(SIUS.unit(UnitSystem.VELOCITY)), // velocity unit type
                       jet.d_flowFrac);
               table.add(jetData);
           }
           tables.put(tableName, table);
           rec.setValue("SPRAY_PATTERN_TABLE", tableName);
       }
   }
   
   
   /**
    * Used when no alarm is given: the device starts in the off state and nothing else is set.
    */
   private void renderDefDeviceProps(FDSRenderRecord rec) {
       rec.setValue("INITIAL_STATE", false, false);
   }
   
   
   /**
    * The location geometry must be a Point. Its coordinates are written in length units as XYZ,
    * the orientation vector as a three-element array, and then the rotation.
    */
   private void renderFreePointLoc(FDSRenderRecord rec, FreePointLoc loc) {
       IGeom pointGeom = loc.d_geom;
       assert pointGeom instanceof Point;
       renderLoc(rec, "XYZ", new UnitPoint3D(((Point)pointGeom).loc, Geometry.LU));
       Vector3d orient = loc.d_orientation;
       FDSArray<Double> orientArr = new FDSArray<>(new Double [] {orient.x, orient.y, orient.z});
       rec.setValue("ORIENTATION", orientArr, false);
       rec.setValue("ROTATION", loc.d_rotation, false);
   }
   
   
   private void renderAttachedPointLoc(FDSRenderRecord rec, AttachedPointLoc loc) {
       renderLoc(rec, "XYZ", loc.d_location);
       // The face normal is reduced to the FDS integer IOR code by GeomUtil.
       int ior = GeomUtil.toFDSVec(loc.d_faceNormal);
       rec.setValue("IOR", ior, false);
       rec.setValue("ROTATION", loc.d_rotation, false);
   }
   
   
   /**
    * Varargs overload with no override name, so the ID is built by joining the objects' names.
    */
   private <T extends INamed> FDSRenderRecord getPropRecord(Consumer<FDSRenderRecord> initFunc, IDevice devc, T... objs) {
       return getPropRecord(initFunc, devc, null, objs);
   }
   
   
   private <T extends INamed> FDSRenderRecord getPropRecord(Consumer<FDSRenderRecord> initFunc, 
           IDevice devc, String overrideName, T... objs) {
       // The key combines the device's custom PROP properties (an empty map when there are none or
       // when devc is null) with the model objects, so differing custom properties force separate
       // PROPs.
       Map<String,String> cprops = Collections.emptyMap();
       if (devc != null && devc.getCustomFDSTypes().contains("PROP")) {
           cprops = devc.getCustomFDSProps("PROP").getProps();
       }
       PropHasher<T> hasher = new PropHasher<>(cprops, objs);
       // computeIfAbsent runs the initializer only for a new key. A later device with the same key
       // gets the first record, whose custom properties are equal by the key's definition.
       return d_propMap.computeIfAbsent(hasher, h -> {
           FDSRenderRecord rec = FDS6Const.newRenderRecord("PROP");
           String baseID;
           if (overrideName != null) {
               baseID = overrideName;
           } else {
               baseID = "";
               for (T obj : objs) {
                   if (baseID.length() != 0) {
                       baseID += "_";
                   }
                   baseID += obj.getName();
               }
           }
           // The base ID, either the override or the names joined by "_", is made unique by the
           // name map.
           String id = getNameMap().generateName("PROP", baseID);
           rec.setValue("ID", id);
           initFunc.accept(rec);
           if (devc != null) {
               renderCustomFDSProps(rec, devc);
           }
           d_revPropMap.put(rec, hasher);
           return rec;
       });
   }
   
   
   /**
    * A record counts as empty when it has no unknown properties and either no properties or only
    * ID. For example, {ID} is empty, while {ID, RTI} is set.
    */
   private boolean arePropsSet(FDSRenderRecord rec) {
       Map<String,Object> props = rec.getProperties();
       List<FDSRecord.UnknownProp> custom = rec.getUnknownProps();
       boolean notSet = custom.isEmpty() && (props.size() == 0 || 
               (props.size() == 1 && props.keySet().iterator().next().equals("ID")));
       return !notSet;
   }
   
   
    private void renderPropRef(FDSRenderRecord devcRec, FDSRenderRecord propRec) {
        if (arePropsSet(propRec)) {
            devcRec.setValue("PROP_ID", propRec.get("ID"));
        } else {
            //getting rid of the record is as easy as removing it from the
            //tracking maps
            PropHasher hasher = d_revPropMap.remove(propRec);
            d_propMap.remove(hasher);
        }
    }
    
    
    /**
     * Key for PROP sharing. The custom property maps are compared with equals, and the objects by
     * reference and in order. The hash adds the map's hash to each object's hash, so keys that are
     * equal always hash equally.
     */
    private static class PropHasher<T> {
        private final Map<String,String> d_customProps;
        private final T [] d_objs;
        
        
        public PropHasher(Map<String,String> customProps, final T... objs) {
            // At least one model object is required, since the objects are what identify the PROP.
            assert objs.length > 0;
            d_customProps = customProps;
            d_objs = objs;
        }
        
        
        @Override
        public int hashCode() {
            int code = d_customProps.hashCode();
            for (T o : d_objs) {
                code += o.hashCode();
            }
            return code;
        }
        
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PropHasher<?>)) return false;
            PropHasher<?> hasher = (PropHasher<?>)obj;
            if (!d_customProps.equals(hasher.d_customProps)) return false;
            if (d_objs.length != hasher.d_objs.length) return false;
            for (int m = 0; m < d_objs.length; ++m) {
                if (d_objs[m] != hasher.d_objs[m]) return false;
            }
            return true;
        }
    }
    
    
    /**
     * Per-pipe chain: an OR of every link alarm wired to the pipe, feeding a time delay of the
     * pipe's delay, whose output is the chain's output. It is an inner class so the constructor
     * can register both controls in d_addedControls.
     */
    private class DryPipeCtrl {
        private final OrOp or;
        private final TimeDelayCtrl timeDelay;
        private final IOutPin d_outPin;
        private final IInPin d_inPin;
        
        
        public DryPipeCtrl(DryPipe dryPipe) {
            this.or = new OrOp();
            // The controls are named "<pipe>_inputs" and "<pipe>_delay" (localized).
            this.or.setName(String.format(Intl.intl("%s_inputs"), dryPipe.getName()));
            this.d_inPin = this.or.getInputPin();
            this.timeDelay = new TimeDelayCtrl(dryPipe.getDelay());
            this.timeDelay.setName(String.format(Intl.intl("%s_delay"), dryPipe.getName()));
            this.timeDelay.getInputPin().connect(this.or.getOutputPins().get(0));
            this.d_outPin = this.timeDelay.getOutputPins().get(0);
            d_addedControls.add(this.or);
            d_addedControls.add(this.timeDelay);
        }
        
        
        /**
         * Returns a single-element list holding the delay control's output pin.
         */
        public List<? extends IOutPin> getOutputPins() {
            return Arrays.asList(this.d_outPin);
        }
        
        
        /**
         * The OR op's input pin. Each pre-action sprinkler on this pipe connects its link alarm
         * here.
         */
        public IInPin getInputPin() {
            return this.d_inPin;
        }
    }
}
