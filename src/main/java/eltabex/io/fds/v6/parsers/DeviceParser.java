package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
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
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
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
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.ASprayer;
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
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.Util;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.io.fds.v6.renderers.DeviceRenderer;
import eltabex.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;

/**
 * Concrete parser for device related records
 *
 *
 */
public class DeviceParser extends AFDS6Parser {
	private final PinConnParser d_pinConns;
	private final PropParser d_propParser;
	private final List<FDSParseRecord> d_aspSamplerRecs = new ArrayList<>();
	private final Map<FDSParseRecord, Set<IDevice>> d_parsedDevices = new LinkedHashMap<>();

	public DeviceParser(FDS6ParsingInfo data, PinConnParser pinConns, PropParser propParser) {
		super(data);
		d_pinConns = pinConns;
		d_propParser = propParser;
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("DEVC");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		getUnsupported(type, unsupportedFields);
	}

	/**
	 * Each listed DEVC field is reported as unsupported instead of being parsed.
	 */
	public static void getUnsupported(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("CONVERSION_FACTOR", "UNSUPPORTED");
		unsupportedFields.put("COORD_FACTOR", "UNSUPPORTED");
		unsupportedFields.put("DRY", "UNSUPPORTED");
		unsupportedFields.put("EVACUATION", "UNSUPPORTED");
		unsupportedFields.put("HIDE_COORDINATES", "UNSUPPORTED");
		unsupportedFields.put("INIT_ID", "UNSUPPORTED");

		unsupportedFields.put("OUTPUT", "UNSUPPORTED");

		unsupportedFields.put("PIPE_INDEX", "UNSUPPORTED");
		unsupportedFields.put("QUANTITY2", "UNSUPPORTED");

		unsupportedFields.put("SMOOTHING_FACTOR", "UNSUPPORTED");
		unsupportedFields.put("STATISTICS_START", "UNSUPPORTED");
		unsupportedFields.put("TIME_AVERAGED", "UNSUPPORTED");
		unsupportedFields.put("UNITS", "UNSUPPORTED");
		unsupportedFields.put("VELO_INDEX", "UNSUPPORTED");
		unsupportedFields.put("X_ID", "UNSUPPORTED");
		unsupportedFields.put("Y_ID", "UNSUPPORTED");
		unsupportedFields.put("Z_ID", "UNSUPPORTED");

		unsupportedFields.put("CABLE_MASS_PER_LENGTH", "UNSUPPORTED");
		unsupportedFields.put("CABLE_DIAMETER", "UNSUPPORTED");
		unsupportedFields.put("CABLE_FAILURE_TEMPERATURE", "UNSUPPORTED");
		unsupportedFields.put("CABLE_JACKET_THICKNESS", "UNSUPPORTED");

		// Not implemented
		unsupportedFields.put("MOVE_ID", "UNSUPPORTED");
		unsupportedFields.put("SURF_ID", "UNSUPPORTED");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		return processDevc(rec);
	}

	@Override
	protected void done() throws FDSRecordFormatException {
		// Sampler lines are resolved only after every DEVC has been parsed, so the referenced
		// aspirator may appear later in the file than the sampler. Samplers queued without DEVC_ID
		// get no sampler line.
		for (FDSParseRecord rec : d_aspSamplerRecs) {
			String aspID = rec.get("DEVC_ID");
			if (aspID == null)
				continue;
			String samplerID = rec.get("ID");
			UnitDouble flowrate = rec.get("FLOWRATE", true);
			UnitDouble delay = rec.get("DELAY", true);

			AspiratorSampler sampler = (AspiratorSampler) getContainer().getDevices().get(samplerID);
			Aspirator asp = (Aspirator) getContainer().getDevices().get(aspID);
			if (asp == null) {
				// A sampler that names an aspirator not found in the container fails the whole
				// parse here, not just this record.
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find aspirator: %s"), aspID));
			}
			asp.setSamplerLine(new Aspirator.SamplerLine(sampler, flowrate, delay));
		}
	}

	/**
	 * Parse a DEVC recrod's quantity to an IQuantity object.
	 * 
	 * @param devcRec     Parse record containing a QUANTITY field. Will default to
	 *                    propRec if absent.
	 * @param propRec     Parse record
	 * @param failAction  String describing the outcome of not being able to parse
	 *                    the quantity. eg "This device will not be parsed."
	 * @param throwError  Flag whether a FDSRecordFormatException should be thrown
	 *                    in case of parse failure. If true, a warning is not added
	 *                    to the parse result and the error should be handled by the
	 *                    caller
	 * @return IQuantity containing the specified quantity and any parameters that
	 *         correspond to it.
	 * @throws FDSRecordFormatException
	 */
	private IQuantity parseQuantity(FDSParseRecord devcRec, FDSParseRecord propRec, String failAction,
			boolean quantityRequired, boolean throwError) throws FDSRecordFormatException {
		// Find where the quantity is
		FDSParseRecord quantitySource = devcRec;
		// QUANTITY on the DEVC takes precedence; the PROP's QUANTITY is used only when the DEVC
		// has none.
		String deviceType = devcRec.get("QUANTITY", false);
		if (deviceType == null) {
			quantitySource = propRec;
			deviceType = propRec.get("QUANTITY", false);
			if (deviceType == null)
				return null;
		}

		String quantKey;
		String partIdKey;
		String specIdKey;
		String matlIdKey;
		String ductIdKey;
		String nodeIdKey;
		if (quantitySource.getType().equals("DEVC")) {
			quantKey = "QUANTITY";
			partIdKey = "PART_ID";
			specIdKey = "SPEC_ID";
			matlIdKey = "MATL_ID";
			ductIdKey = "DUCT_ID";
			nodeIdKey = "NODE_ID";
		} else {
			quantKey = "QUANTITY";
			partIdKey = "PART_ID";
			specIdKey = "SPEC_ID";
			matlIdKey = null;
			ductIdKey = null;
			nodeIdKey = null;
		}

		return parseQuantity(quantitySource, quantKey, partIdKey, specIdKey, matlIdKey, ductIdKey, nodeIdKey, 0L,
				failAction, quantityRequired, throwError, true);
	}

	/**
	 * Helper method used to parse and validate a DEVC's statistics settings
	 * 
	 * @param rec           The DEVC to parse
	 * @param advancedProps Map that receives an unrecognized statistic as an
	 *                      advanced property.
	 * @param types         The list of statistics types to check. Each is tried
	 *                      independently.
	 * @param statKey       The relevant key for doing the type's lookup. The key is
	 *                      also consumed when the statistics type is successfully
	 *                      parsed.
	 * @param legacyStat    Statistic to fall back on if the key is absent and its
	 *                      type is one of the given types (may be null).
	 * @return The generate statistics type's corresponding stat, or null if this
	 *         stat was not found.
	 */
	private QuantityStat getStat(FDSParseRecord rec, Map<String, String> advancedProps, Set<QuantityStat.Type> types,
			String statKey, QuantityStat legacyStat) {
		final String statStr = rec.get(statKey, false);
		if (statStr == null) {
			if (legacyStat != null && types.contains(legacyStat.type))
				return legacyStat;
			else
				return null;
		}

		// Try creating a type (eg. SPATIAL, TEMPORAL)
		Optional<QuantityStat> stat = types.stream().map(type -> QuantityStat.fromFds(type, statStr))
				.filter(s -> s != null).findFirst();
		if (stat.isEmpty()) {
			// Could not find a valid statistic. Add it as an advanced property
			addWarning(rec, String.format(Intl.intl("Unknown statistic assigned to '%1$s': '%2$s'"), statKey, statStr),
					Intl.intl("Adding to advanced records."));
			// Stored quoted so it is written back to the output as a string value.
			advancedProps.put(statKey, "'" + statStr + "'");
			return null;
		}
		return stat.get();
	}

	/**
	 * Parse a DEVC
	 * 
	 * @param devcRec          Record to parse
	 * @return True if a device was parsed (successfully or unsuccessfully), false
	 *         if it did not apply to this parser.
	 * @throws FDSRecordFormatException Thrown if the device was invalid
	 */
	protected boolean processDevc(FDSParseRecord devcRec) throws FDSRecordFormatException {
		// Pre-parsing
		// ~~~ Statistics Parsing
		Map<String, String> aprops = new HashMap<>();
		// The legacy STATISTICS key is tried as either spatial or temporal. The specific
		// SPATIAL_STATISTIC/TEMPORAL_STATISTIC keys fall back to it only when its type matches
		// their own.
		final QuantityStat legacyStat = getStat(devcRec, aprops,
				Set.of(QuantityStat.Type.SPATIAL, QuantityStat.Type.TEMPORAL), "STATISTICS", null);
		final QuantityStat spatialStat = getStat(devcRec, aprops, Set.of(QuantityStat.Type.SPATIAL), "SPATIAL_STATISTIC",
				legacyStat);
		final QuantityStat temporalStat = getStat(devcRec, aprops, Set.of(QuantityStat.Type.TEMPORAL),
				"TEMPORAL_STATISTIC", legacyStat);

		// ~~~ Name Parsing
		boolean idFab = false;
		// A missing or blank ID is replaced by a generated name, and idFab records this so the
		// device is not exposed as a signal source later.
		String id = devcRec.get("ID");
		if (id == null || id.trim().equals("")) {
			id = getNames(IDevice.class).generateName();
			idFab = true;
		}

		// ~~~ Prop Parsing
		FDSParseRecord propRec;
		final String propID = devcRec.get("PROP_ID");
		if (propID == null)
			propRec = PropParser.getDefaultProp();
		else {
			propRec = d_propParser.getProp(propID);
			// An unresolvable PROP_ID aborts the record with an exception instead of a warning.
			if (propRec == null) {
				throw new FDSRecordFormatException(devcRec,
						String.format(Intl.intl("PROP record, %s, could not be found."), propID));
			}
		}

		// ~~~ Device Type Parsing
		String deviceType = devcRec.get("QUANTITY", false);
		if (deviceType == null) {
			deviceType = propRec.get("QUANTITY", false);
			if (deviceType == null) {
				addWarning(devcRec, Intl.intl("The device type could not be determined from the DEVC or PROP record."),
						Intl.intl("Adding device to additional records section."));
				return false;
			}
		}

		ParsedDevc<? extends IDevice> parsedDevice = null;
		SoftException exception = null;
		try {
			// Branch order matters. Any PROP with PART_ID makes a sprayer, even when the quantity
			// is a link temperature that would otherwise be a SprinklerLink or heat detector.
			if (propRec.contains("PART_ID")) {
				// IsSprayer?
				parsedDevice = parseSprayer(devcRec, propRec, id, deviceType);
			} else if (deviceType.equals(Quantity.SPRINKLER_LINK_TEMPERATURE.fdsName)) {
				// Ff the link temperature is given, then assume that it is a SprinklerLink
				// In this case, do no parsing. Quantity, Units, Measured Object are locked in,
				// as they are hardcoded in linked objects.
				parsedDevice = parseSprinklerLink(devcRec, propRec, id);
			} else if (deviceType.equals(Quantity.LINK_TEMPERATURE.fdsName)) {
				// Heat Detector
				parsedDevice = parseHeatDetector(devcRec, propRec, id);
			} else if (deviceType.equals("spot obscuration") || deviceType.equals(Quantity.CHAMBER_OBSCURATION.fdsName)) {
				// Smoke Detector or Beam Detector
				parsedDevice = parseSmokeDetector(devcRec, propRec, id);
			} else if (deviceType.equalsIgnoreCase(Quantity.ASPIRATION.fdsName)) {
				parsedDevice = parseAspirator(devcRec, propRec, id);
			} else if (deviceType.equals(Quantity.CABLE_TEMPERATURE.fdsName)) {
				// TODO: Add cable support
				throw new SoftException(Intl.intl("%s is not supported."), deviceType);
			} else if (FDS6QuantityMap.isLegacyFlowQuantity(deviceType)) {
				// Legacy flow measurements use the inappropriate
				// Quantity DENSITY, with (+) or (-) appended
				// TODO: Parse to HVAC
				parsedDevice = parseLegacyFlowMeasurer(devcRec, propRec, id, deviceType);
			} else if (isFlowMeasurer(devcRec, spatialStat, temporalStat)) {
				parsedDevice = parseFlowMeasurer(devcRec, propRec, id, deviceType);
			} else if (isStatisticsDevc(devcRec, spatialStat, temporalStat)) {
				parsedDevice = parseStatisticsDevc(devcRec, propRec, aprops, id, deviceType, spatialStat, temporalStat);
			} else {
				// For the devices remaining, a variable number of quantities can be supported,
				// making this section a mess
				// parseQuantity() function automatically removes the consumed properties
				final IQuantity msr = parseQuantity(devcRec, propRec,
						Intl.intl("Adding to additional records section."), true, false);
				// No quantity on either DEVC or PROP leaves the record unparsed with no further
				// warning from this method.
				if (msr == null)
					return false;
				final Quantity quant = msr.get();
				// Soot density is checked before the generic measurer filters, because with
				// FLOWRATE, DELAY or DEVC_ID it becomes an aspirator sampler instead.
				if (msr.equals(Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")))) {
					// Either an aspirator sampler or a gas point measurer
					parsedDevice = parseSootDensityDevice(devcRec, propRec, id);
				} else if (quant.equals(Quantity.PATH_OBSCURATION)) {
					parsedDevice = parsePathObscurationMeasurer(devcRec, propRec, id);
				} else if (quant.equals(Quantity.LAYER_HEIGHT)) {
					parsedDevice = parseLayerInfoMeasurer(devcRec, propRec, id, true, false, false);
				} else if (quant.equals(Quantity.UPPER_TEMPERATURE)) {
					parsedDevice = parseLayerInfoMeasurer(devcRec, propRec, id, false, true, false);
				} else if (quant.equals(Quantity.LOWER_TEMPERATURE)) {
					parsedDevice = parseLayerInfoMeasurer(devcRec, propRec, id, false, false, true);
				} else if (quant.equals(Quantity.TIME)) {
					// Either the clock, a timer, or a gas point measurer
					parsedDevice = parseClock(devcRec, propRec, id);
				} else if (GasPointMeasurer.getQuantityFilter().test(msr.get())) {
					parsedDevice = parseGasPointMeasurer(devcRec, propRec, id, msr);
				} else if (SolidPointMeasurer.getQuantityFilter().test(msr.get())) {
					parsedDevice = parseSolidPointMeasurer(devcRec, propRec, id, msr);
				} else if (AABoxMeasurer.getQuantityFilter().test(msr.get())) {
					parsedDevice = parseAABoxMeasurer(devcRec, propRec, id, msr);
				} else if (HvacDevice.isValidQuantity(msr)) {
					parsedDevice = parseHvacDevc(deviceType, devcRec, propRec, msr, id, temporalStat);
				}
			}
		} catch (SoftException e) {
			// SoftException marks a recoverable problem. Its message becomes the warning and the
			// record goes to the additional records instead of failing the parse.
			exception = e;
		}

		// For now, we skip the following device types:
		// - Cable Temperature (TODO: Implement)
		if (parsedDevice == null) {
			// A branch that returns null also lands here, with the generic unknown-type message.
			addWarning(devcRec,
					exception != null ? exception.getLocalizedMessage()
							: Intl.intl("Unknown device type encountered."),
					Intl.intl("Adding device to additional records section."));
			return false;
		}

		// ~~~ Post-parsing

		final IDevice device = parsedDevice.devc;
		// Only devices with a non-generated name are registered as signal sources
		boolean addSourceConnections = false;
		// A generated ID is never registered as an output name, because no other record can refer
		// to it.
		if (!idFab && device instanceof ISignalSource)
			addSourceConnections = true;

		boolean addSinkConnections = false;
		// Clock timekeeping is special-cased in the simulation
		if (device == Clock.INSTANCE) {
			d_pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), id);
		} else {
			// Timers need to be discovered in simulation, so they skip saving pin
			// connections
			if (!(device instanceof Timer) && device instanceof ISignalSink)
				addSinkConnections = true;

			addUnsupportedCustomFDSProps(device, devcRec);

			// Consume PROP if it is given, is not empty, and is unparsed
			if (propID != null && !propRec.empty() && getResult().unparsedRecords.contains(propRec))
				if (!d_propParser.addUnsupportedCustomFDSProps(device, propRec))
					aprops.put("PROP_ID", "'" + propID + "'");

			// Add all unsupported properties to the advanced properties
			Map<String, String> advancedProps = new HashMap<>(device.getCustomFDSProps("DEVC").getProps());
			// Statistics keys that failed to parse are put in aprops and override same-named
			// custom props the device already held.
			advancedProps.putAll(aprops);
			device.setCustomFDSProps("DEVC", CustomFDSProps.get(advancedProps));

			// Check if this object has already been parsed
			int exists = existsStatus(devcRec, device, IDevice.class);
			// The existence check runs before pin names are registered. A duplicate device
			// therefore adds no output or input mappings to the pin-connection parser.
			if (exists != 0)
				return convertToReturn(exists);

			if (addSourceConnections) {
				// The raw BiFunction cast is needed because the wildcard ParsedDevc type cannot be
				// captured to match markSignalSource's parameter.
				markSignalSource(device, d_pinConns, (BiFunction) parsedDevice.getFdsPinId);
			}

			if (addSinkConnections) {
				markSignalSink(devcRec, device, d_pinConns);
			}

			//
			// Finally, we can add the object.
			//
			getContainer().getDevices().add(device);
			flagObjectAdded(device);
			// One record can be passed here more than once. The device set is accumulated per
			// record rather than replaced.
			Set<IDevice> devcContainer = d_parsedDevices.getOrDefault(devcRec, new HashSet<>());
			devcContainer.add(device);
			d_parsedDevices.put(devcRec, devcContainer);
		}

		return true;
	}

	/**
	 * Helper object used to store a parsed device and a method for extracting the
	 * pin ID from the device.
	 * 
	 *
	 * @param <T> The type of device that was parsed
	 */
	private record ParsedDevc<T extends IDevice>(T devc, BiFunction<? super T, ? super IOutPin, String> getFdsPinId) {
	}

	private static <T extends IDevice> void markSignalSource(T devc, PinConnParser pinConns,
			BiFunction<? super T, ? super IOutPin, String> getFdsPinId) {
		ISignalSource source = (ISignalSource) devc;
		for (IOutPin pin : source.getOutputPins()) {
			// Add backwards-compatible mapping.
			final IOutPin finalPin = pin;
			pinConns.addOutputName(finalPin, getFdsPinId.apply(devc, pin));
		}

		// Timers need to be linked to clock gas
		if (devc instanceof Timer)
			pinConns.addOutputName(Clock.INSTANCE.getMsrInfo().getPin(), devc.getName());
	}

	private static void markSignalSink(FDSParseRecord devcRec, IDevice devc, PinConnParser pinConns) {
		// This device may need its device_id saved
		String did;
		String cid;
		// Freezable devices read their inputs from the NO_UPDATE_* keys instead of
		// DEVC_ID/CTRL_ID.
		if (devc instanceof IFreezable) {
			did = "NO_UPDATE_DEVC_ID";
			cid = "NO_UPDATE_CTRL_ID";
		} else {
			did = "DEVC_ID";
			cid = "CTRL_ID";
		}
		markSingleInputForRetrieval(devcRec, (ISignalSink) devc, pinConns, did, cid);
	}

	private ParsedDevc<IDevice> parseAABoxMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
			IQuantity msr) throws FDSRecordFormatException {
		final UnitAABox box = parseAABox(devcRec, "DEVC", "XB", true);
		final AABoxMeasurer msrr = new AABoxMeasurer(id, msr, box);
		msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
		consumeProps(msrr, propRec);
		return new ParsedDevc<>(msrr, (devc, pin) -> devc.getName());
	}

	private boolean isFlowMeasurer(FDSParseRecord rec, QuantityStat spatialStat, QuantityStat temporalStat) {
		// Must have spatial statistics, no temporal
		if (spatialStat == null)
			return false;
		if (temporalStat != null)
			return false;

		// Needs XB
		if (!rec.contains("XB"))
			return false;

		// Spatial stat must be surface or area integral
		if (spatialStat != QuantityStat.STAT_SURFACE_INTEGRAL && spatialStat != QuantityStat.STAT_AREA_INTEGRAL)
			return false;

		// Quantity must be a flow measurement
		String deviceType = rec.getString("QUANTITY");
		if (deviceType == null)
			return false;
		return getQuantityMap().isFlowMeasureQuantity(deviceType);
	}

	private ParsedDevc<FlowMeasurer> parseFlowMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
			String deviceType) throws FDSRecordFormatException {
		int flowDir = 2;
		// QUANTITY_RANGE gives the flow direction
		FDSArray<Double> parseBounds = devcRec.getArray("QUANTITY_RANGE", true);
		// flowDir is 0 for positive only, 1 for negative only and 2 for both. QUANTITY_RANGE (-1,
		// 1) gives 2, (0, 1) gives 0 and (-1, 0) gives 1. (0, 0) counts neither way, so it warns
		// and keeps 2.
		boolean countNegative = parseBounds.get(0) < 0;
		boolean countPositive = parseBounds.get(1) > 0;
		if (countNegative && !countPositive)
			flowDir = 1;
		else if (!countNegative && countPositive)
			flowDir = 0;
		else if (!countNegative && !countPositive)
			addWarning(new FDSParseWarning(devcRec, Intl.intl("Unable to interpret flow direction."),
					String.format(Intl.intl("Parameter %s ignored."), "QUANTITY_RANGE")));

		IQuantity quant = getQuantityMap().parseFlowQuantity(getParsingInfo(), devcRec, "QUANTITY", null, "SPEC_ID",
				null, null, null, true);
		// Solid quantities take their direction from IOR
		if (quant.get().quantityType == QuantityType.SOLID) {
			Integer ior = devcRec.get("IOR");
			if (ior != null) {
				switch (ior) {
				case -3:
				case -2:
				case -1:
					flowDir = 1;
					break;
				case 0:
					flowDir = 2;
					break;
				case 1:
				case 2:
				case 3:
					flowDir = 0;
				}
			}
			// TODO: Parse tolerance
			// TODO: Parse delta temperature
		}

		AARectangle rect = parseAARectangle(devcRec);

		FlowMeasurer msrr = new FlowMeasurer(id, quant, rect, flowDir);
		msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
		return new ParsedDevc<>(msrr, (devc, pin) -> devc.getName());
	}

	private ParsedDevc<FlowMeasurer> parseLegacyFlowMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
			String deviceType) throws FDSRecordFormatException {
		int flowDir;
		String quantity;
		String trimmed = deviceType.trim();
		// A trailing sign selects the direction: "DENSITY +" becomes quantity "DENSITY" with
		// flowDir 0, "DENSITY-" gives flowDir 1, and no sign gives 2.
		final char lastChar = trimmed.charAt(trimmed.length() - 1);
		switch (lastChar) {
		case '+':
			flowDir = 0;
			quantity = trimmed.substring(0, trimmed.length() - 1).trim();
			break;
		case '-':
			flowDir = 1;
			quantity = trimmed.substring(0, trimmed.length() - 1).trim();
			break;
		default:
			flowDir = 2;
			quantity = trimmed;
		}

		Stream<Quantity> legQuants = getQuantityMap().getQuantity(quantity);
		Optional<Quantity> foundLegQuant = legQuants.filter(q -> FlowMeasurer.getQuantityFilter().test(q)).findFirst();
		if (foundLegQuant.isEmpty())
			throw new FDSRecordFormatException(devcRec, Intl.intl("Invalid flow direction specified."));
		Quantity legQuant = foundLegQuant.get();

		// Now check for imposed direction
		if (legQuant.quantityType == QuantityType.SOLID) {
			Integer ior = devcRec.get("IOR");
			if (ior != null) {
				switch (ior) {
				case -3:
				case -2:
				case -1:
					flowDir = 1;
					break;
				case 0:
					flowDir = 2;
					break;
				case 1:
				case 2:
				case 3:
					flowDir = 0;
				}
			}
			// TODO: Parse tolerance
			// TODO: Parse delta temperature
		}

		AARectangle rect = parseAARectangle(devcRec);
		// The rectangle is parsed before the quantity conversion because the converted quantity
		// depends on the plane's axis.
		Quantity quant = getQuantityMap().convertLegacyFlowQuantity(legQuant, rect.d_plane);

		FlowMeasurer msrr = new FlowMeasurer(id, quant.create(), rect, flowDir);
		msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
		return new ParsedDevc<>(msrr, (devc, pin) -> devc.getName());
	}

	/**
	 * Checks if a device will be parsed as a StatisticsDevc.
	 * 
	 * @param devcRec      Device record to check
	 * @param spatialStat  Spatial statistics setting to check
	 * @param temporalStat Temporal statistics setting to check
	 * @return True if the device will be parsed as a statistics devc. False
	 *         otherwise.
	 */
	private boolean isStatisticsDevc(FDSParseRecord devcRec, QuantityStat spatialStat, QuantityStat temporalStat) {
		// HVAC devices (DUCT_ID or NODE_ID) are never statistics devices. Otherwise any statistic,
		// or more than one POINT over XB/XBP, qualifies; the default POINTS is used when the key
		// is absent.
		return !isHvacDevice(devcRec) && (spatialStat != null || temporalStat != null
				|| devcRec.getInteger("POINTS", true) > 1 && (devcRec.contains("XBP") || devcRec.contains("XB")));
	}

	private boolean isHvacDevice(FDSParseRecord rec) {
		return rec.contains("DUCT_ID") || rec.contains("NODE_ID");
	}

	/**
	 * Parse a StatisticsDevc from a DEVC.
	 * 
	 * @param devcRec            The DEVC to parse
	 * @param propRec
	 * @param advancedDevcProps
	 * @param id                 The ID to give to the parsed StatisticsDevc
	 * @param quantityStr        The quantity string to get a quantity from
	 * @param spatialStat        The spatial statistic to assign to the statistics
	 *                           device (may be null)
	 * @param temporalStat       The temporal statistic to assign to the statistics
	 *                           device (may be null).
	 * @return The parsed StatisticsDevc or null if a device could not be parsed
	 * @throws FDSRecordFormatException Thrown if the DEVC's geometry could not be
	 *                                  parsed or is invalid.
	 * @throws SoftException            Thrown if the DEVC specifies no geometry
	 */
	private ParsedDevc<StatisticsDevc> parseStatisticsDevc(FDSParseRecord devcRec, FDSParseRecord propRec,
			Map<String, String> advancedDevcProps, String id, String quantityStr, QuantityStat spatialStat,
			QuantityStat temporalStat) throws FDSRecordFormatException, SoftException {

		// ~~~ Geometry Parsing
		IStatGeom statGeom;
		final String statDevcType = Intl.intl("Statistics Device");

		// Builds a linear point array from two end points, DX/DY/DZ deltas and a point count. With
		// XB and no POINTS it returns null so the XB is treated as a box. With XBP, POINTS falls
		// back to its default with a warning.
		BiFunction<UnitPoint3D[], Boolean, IStatGeom> parseAsArray = (xbp, required) -> {
			Integer numPoints = devcRec.getInteger("POINTS", false);
			if (numPoints == null) {
				if (!required)
					return null;

				// Use the default POINTS if it's not given
				// If the item was required (XBP instead of XB)
				// then it's an obvious conversion from 2D -> 3D,
				// so we toggle the point default on
				numPoints = devcRec.getInteger("POINTS", true);
				addWarning(devcRec, String.format(Intl.intl("Use of %1$s also requires %2$s."), "XBP", "POINTS"),
						String.format(Intl.intl("Assuming %s is %d."), "POINTS", numPoints));
			}

			// Determine the array's profiles
			boolean isTimeHistory = (Boolean) devcRec.getOptional("TIME_HISTORY").orElse(false);
			IStatGeom.ArrayProfile profile = isTimeHistory ? IStatGeom.ArrayProfile.TIME_VARYING
					: IStatGeom.ArrayProfile.STEADY_STATE;

			// Parse the DX, DY, DZ deltas
			UnitDouble dx = devcRec.getUnitDouble("DX", true);
			UnitDouble dy = devcRec.getUnitDouble("DY", true);
			UnitDouble dz = devcRec.getUnitDouble("DZ", true);
			return new IStatGeom.LinearArray(profile, xbp[0].getPoint3dValue(Geometry.LU),
					xbp[1].getPoint3dValue(Geometry.LU),
					new Point3d(dx.get(Geometry.LU), dy.get(Geometry.LU), dz.get(Geometry.LU)), numPoints);
		};
		// Geometry precedence is XBP, then XB, then XYZ.
		if (devcRec.contains("XBP")) {
			// Point Array:
			UnitPoint3D[] xbp = parseXBP(devcRec, Intl.intl("Array Device"), "XBP", true);
			statGeom = parseAsArray.apply(xbp, true);
		} else if (devcRec.contains("XB")) {
			// Can be AABox, AARectangle, or PointArray
			// Point Array has precedence
			UnitPoint3D[] xb = parseXB(devcRec, statDevcType, "XB", true);
			IStatGeom asArray = parseAsArray.apply(xb, false);
			statGeom = asArray != null ? asArray
					: new IStatGeom.Box(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU));
		} else if (devcRec.contains("XYZ")) {
			// Point
			UnitPoint3D xyz = parseLoc(devcRec, statDevcType, "XYZ", true);
			statGeom = new IStatGeom.Point(xyz.getPoint3dValue(Geometry.LU));
		} else {
			throw new SoftException(Intl.intl("Statistics device must specify geometry with %1$s, %2$s, or %3$s."),
					"XBP", "XB", "XYZ");
		}

		// ~~~
		// For now, do not parse the statistics devices with advanced quantities
		// TODO: Allow parsing advanced quantities into StatisticsDevcs in some way
		IQuantity quantity = parseQuantity(devcRec, propRec, "", false, false);
		if (quantity == null)
			return null;

		// Check if the quantity complies with the shape:
		BiFunction<String, Set<IStatGeom.Type>, IStatGeom> makeGeomCompatible = (statType, types) -> {
			// Try using the supplied model if possible
			if (types.contains(statGeom.getType()))
				return statGeom;

			Supplier<String> getGeomTypesMsg = () -> {
				String typesStr = types.stream().map(type -> type.name).collect(Collectors.joining(Intl.intl(", ")));
				return String.format(
						Intl.intl("%1$s statistics require one of the following types of geometry: %2$s"), statType,
						typesStr);
			};
			Supplier<IStatGeom> getIncompatibleGeom = () -> {
				// The supplied geometry type was not acceptable and could not be converted
				addWarning(devcRec, getGeomTypesMsg.get(), String
						.format(Intl.intl("Using supplied geometry that may be incompatible with the specified %s statistic."), statType));
				return statGeom;
			};
			IStatGeom geom;
			switch (statGeom) {
			case IStatGeom.Box box -> {
				// Box
				// 1) Can be converted into a rectangle if it is flat
				// 2) Can be converted into a point in the centroid
				if (types.contains(IStatGeom.Type.RECTANGLE)) {
					// A box becomes a rectangle only when one extent is flat within 1e-09;
					// otherwise it falls back to a point at its centre.
					AARectangle asRect = AARectangle.construct(box.min, box.max, 1e-09, false);
					if (asRect != null) {
						geom = new IStatGeom.Rectangle(asRect);
						break;
					}
				}

				// Try using a Point at the center
				geom = types.contains(IStatGeom.Type.POINT)
						? new IStatGeom.Point(box.getBoundingBox(new AABox()).getCenter())
						: getIncompatibleGeom.get();
			}
			case IStatGeom.Point point -> {
				// See if the point is in the solid mesh
				if (types.contains(IStatGeom.Type.GRID)) {
					Grid grid = getGridForPoint(point.loc);
					if (grid != null) {
						addWarning(devcRec, getGeomTypesMsg.get(),
								String.format(Intl.intl("Using the Mesh:'%s' as the geometry."), grid.getName()));
						geom = new IStatGeom.GridGeom(grid);
						break;
					}
				}

				// Nothing worked.
				geom = getIncompatibleGeom.get();
			}
			case IStatGeom.LinearArray array -> {
				// Point array:
				// Can be made into a point array
				geom = types.contains(IStatGeom.Type.POINT_ARRAY)
						? new IStatGeom.LinearArray(array.profile, array.p1, array.p2, IStatGeom.POINT_ARRAY,
								array.numPoints)
						: getIncompatibleGeom.get();
			}
			default -> {
				geom = getIncompatibleGeom.get();
			}
			}
			return geom;
		};

		// Modify the geomtry to suit the spatial/temporal types
		IStatGeom finalGeom = spatialStat != null ? makeGeomCompatible.apply(Intl.intl("Spatial"), spatialStat.geomTypes)
				: temporalStat != null ? makeGeomCompatible.apply(Intl.intl("Temporal"), temporalStat.geomTypes)
						: statGeom;

		// Create the statistics DEVC
		StatisticsDevc devc = new StatisticsDevc(id, quantity, spatialStat, temporalStat, finalGeom);
		devc.setAlarmInfo(parseAlarm(devcRec, devc.getUnitType()));

		if (!PropParser.isDefaultProp(propRec)) {
			boolean supported = d_propParser.addCustomFDSProps(devc, propRec, Filters.reject("ID"), true);
			assert supported; // This should always be true
			getResult().unparsedRecords.remove(propRec);
		}

		BiFunction<StatisticsDevc, IOutPin, String> getPinId = (device, pin) -> devc.getName();
		// Time-varying arrays name each output pin per statistic through DeviceRenderer, so the
		// connection names match what is written back out.
		if (devc.getStatGeom().getArrayProfile() == IStatGeom.ArrayProfile.TIME_VARYING) {
			// Alter the output pins for time-varying array profiles
			getPinId = (device, pin) -> {
				if (pin instanceof StatisticsDevc.IStatOutPin statPin)
					return DeviceRenderer.getTimeVaryingPinName(device.getName(), statPin);
				assert false;
				return device.getName();
			};
		}
		return new ParsedDevc<>(devc, getPinId);
	}

	/**
	 * Try to get a Grid for a point that exists in the solid mesh.
	 * 
	 * @param loc3d
	 * @return A grid that the specified location exists in. Null if no grid was
	 *         found.
	 */
	private Grid getGridForPoint(Point3d loc3d) {
		for (PyroMod mod : getParsingInfo().getSourceContainers())
			for (Grid grid : mod.getGridManager().flatten(Grid.class)) {
				// Check if the grid contains the point.
				// Boundaries are inclusive
				Point3d min = grid.getMinPoint().getValue(SI.METER);
				Point3d max = grid.getMaxPoint().getValue(SI.METER);
				if (loc3d.x >= min.x && loc3d.x <= max.x && loc3d.y >= min.y && loc3d.y <= max.y && loc3d.z >= min.z
						&& loc3d.z <= max.z)
					return grid;
			}
		return null;
	}

	/**
	 * Thrown for records that cannot be represented but should not stop the parse; processDevc
	 * turns it into a warning.
	 */
	private static class SoftException extends Exception {
		private static final long serialVersionUID = 1L;

		private SoftException(String msg) {
			super(msg);
		}

		private SoftException(String format, Object... args) {
			this(String.format(format, args));
		}
	}

	/**
	 * Parse a line layer measurer (ie layer height, upper temp, lower temp) from a
	 * DEVC
	 * 
	 * @param devcRec    Record to parse
	 * @param propRec
	 * @param id         ID to assign to parsed measurer
	 * @param height     Flag indicating if Layer Height should be tracked
	 * @param upperTemp  Flag indicating if Upper Temperature should be tracked
	 * @param lowerTemp  Flag indicating if Lower Temperature should be tracked
	 * @return Parsed LayerMeasurer object
	 * @throws FDSRecordFormatException Thrown if the DEVC could not be parsed
	 */
	private ParsedDevc<IDevice> parseLayerInfoMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
			boolean height, boolean upperTemp, boolean lowerTemp) throws FDSRecordFormatException {
		UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
		LayerMeasurer msrr = new LayerMeasurer(id, height, upperTemp, lowerTemp, beam);
		// Each enabled output gets its alarm from the same SETPOINT. The callers only ever enable
		// one output.
		if (height)
			msrr.getHeightInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getHeightInfo().getPin()));
		if (upperTemp)
			msrr.getUpperTempInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getUpperTempInfo().getPin()));
		if (lowerTemp)
			msrr.getLowerTempInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getLowerTempInfo().getPin()));
		consumeProps(msrr, propRec);
		return new ParsedDevc<>(msrr, (devc, pin) -> devc.getName());
	}

	/**
	 * Parse a Path Obscuration measurer
	 * 
	 * @param devcRec    Record to parse
	 * @param id         ID to give to the new measurer
	 * @return A PathObscurationMeasurer object that was parsed from the specified
	 *         record
	 * @throws FDSRecordFormatException
	 */
	private ParsedDevc<PathObscurationMeasurer> parsePathObscurationMeasurer(FDSParseRecord devcRec,
			FDSParseRecord propRec, String id) throws FDSRecordFormatException {
		UnitLineSeg3D beam = parseLineSeg3D(devcRec, "DEVC", "XB", true);
		PathObscurationMeasurer obj = new PathObscurationMeasurer(id, beam);
		obj.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, obj.getQuantity().get()));
		consumeProps(obj, propRec);
		return new ParsedDevc<>(obj, (devc, pin) -> devc.getName());
	}

	private static AlarmInfo parseAlarm(FDSParseRecord devcRec, IDoubleOutPin pin) {
		return parseAlarm(devcRec, pin.getUnitType());
	}

	private static AlarmInfo parseAlarm(FDSParseRecord devcRec, Quantity msr) {
		return parseAlarm(devcRec, msr.unitType);
	}

	/**
	 * Without a SETPOINT there is no alarm. The setpoint is read in the SI unit of the quantity's
	 * unit type.
	 */
	private static AlarmInfo parseAlarm(FDSParseRecord devcRec, int unitType) {
		Double val = devcRec.getDouble("SETPOINT", false);
		if (val == null)
			return null;

		// Get the value
		Unit unit = SIUS.unit(unitType);
		UnitDouble setpoint = new UnitDouble(val, unit);
		return new AlarmInfo(setpoint, parseTripFlags(devcRec));
	}

	/**
	 * Bit 1 is latch, bit 2 is initial state, and bit 4 is trip below (TRIP_DIRECTION <= 0).
	 * INITIAL_STATE=T, LATCH=T, TRIP_DIRECTION=-1 gives 7; LATCH=T and TRIP_DIRECTION=1 alone
	 * gives 1.
	 */
	private static int parseTripFlags(FDSParseRecord devcRec) {
		// Process the FDS flags: initially on, latch, trip below
		int tripFlags = 0;
		if (devcRec.getBoolean("INITIAL_STATE", true))
			tripFlags |= 2;
		if (devcRec.getBoolean("LATCH", true))
			tripFlags |= 1;
		if (devcRec.getInteger("TRIP_DIRECTION", true) <= 0)
			tripFlags |= 4;

		return tripFlags;
	}

	/**
	 * Parse an Aspirator from a DEVC
	 * 
	 * @param devcRec    DEVC to parse
	 * @param id         ID to give to the parsed Aspirator
	 * @return Parsed aspirator object
	 * @throws FDSRecordFormatException Thrown if the DEVC was invalid
	 */
	private ParsedDevc<Aspirator> parseAspirator(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		UnitDouble bypassFlowrate = devcRec.get("BYPASS_FLOWRATE", true);
		FreePointLoc loc = parseFreePointLoc(devcRec);

		Aspirator asp = new Aspirator(id, bypassFlowrate, loc);
		asp.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, asp.getQuantity().get()));
		return new ParsedDevc<>(asp, (devc, pin) -> devc.getName());
	}

	/**
	 * Parse an aspirator sampler from a DEVC.
	 * 
	 * @param devcRec    DEVC to parse
	 * @param id         ID to give to the parsed sampler
	 * @return Parsed AspiratorSampler object
	 * @throws FDSRecordFormatException Thrown if the DEVC was invalid.
	 */
	private ParsedDevc<AspiratorSampler> parseAspiratorSampler(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		FreePointLoc loc = parseFreePointLoc(devcRec);
		AspiratorSampler sampler = new AspiratorSampler(id, loc);
		sampler.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, sampler.getQuantity().get()));
		// Queued so done() can attach the sampler line once its aspirator exists.
		d_aspSamplerRecs.add(devcRec);

		return new ParsedDevc<>(sampler, (devc, pin) -> devc.getName());
	}

	private ParsedDevc<? extends IDevice> parseSootDensityDevice(FDSParseRecord devcRec, FDSParseRecord propRec,
			String id) throws FDSRecordFormatException {
		ParsedDevc<? extends IDevice> parsedDevice;
		// Any sampler-line key makes this a sampler, but done() only links samplers that have
		// DEVC_ID.
		if (devcRec.contains("FLOWRATE") || devcRec.contains("DELAY") || devcRec.contains("DEVC_ID"))
			parsedDevice = parseAspiratorSampler(devcRec, propRec, id);
		else
			parsedDevice = parseGasPointMeasurer(devcRec, propRec, id,
					Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT")));
		return parsedDevice;
	}

	/**
	 * Parse a clock-time measurer from a DEVC. Without a setpoint it is the Clock
	 * singleton, with one it is a Timer. If custom parameters, a PROP, or freeze
	 * inputs are given, it is parsed as a gas point measurer instead.
	 * 
	 * @param devcRec
	 * @param propRec
	 * @param id
	 * @return
	 * @throws FDSRecordFormatException
	 */
	private ParsedDevc<? extends IDevice> parseClock(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// Pre-parse for a trigger
		AlarmInfo ai = parseAlarm(devcRec, Quantity.TIME);

		// Check for invalid custom parameters
		CustomFDSProps cprops = getUnsupportedCustomVals(devcRec);

		// Clock and Timer cannot hold custom fields, a PROP or freeze inputs. Any of these makes
		// the record a plain TIME gas point measurer instead.
		if (cprops != CustomFDSProps.EMPTY || !PropParser.isDefaultProp(propRec)
				|| devcRec.getString("NO_UPDATE_CTRL_ID") != null || devcRec.getString("NO_UPDATE_DEVC_ID") != null)
			// TODO Should this be a warning? Treat the device result as an error before the
			// parser collapses it?
			return parseGasPointMeasurer(devcRec, propRec, id, Quantity.TIME.create());

		IDevice devc;
		// The Clock ignores the record ID; processDevc maps that ID to the clock's pin instead.
		if (ai == null)
			devc = Clock.INSTANCE;
		else
			devc = new Timer(id, ai.setpoint, TripFlags.initiallyOn(ai.tripFlags));
		return new ParsedDevc<>(devc, (d, pin) -> d.getName());
	}

	/**
	 * Consume all processed prop records.
	 * 
	 * @param devc  Device that was parsed
	 * @param propRec
	 * @param preConsumed
	 */
	private void consumeProps(IDevice devc, FDSParseRecord propRec, String... preConsumed) {
		// Copies the varargs into a HashSet because the Collection overload adds "ID" to it. A
		// fixed-size Arrays.asList list would throw on that add.
		consumeProps(devc, propRec, new HashSet<>(Arrays.asList(preConsumed)));
	}

	/**
	 * Consume all processed props as well as properties specified in the
	 * consumptions list.
	 * 
	 * @param devc   Device that was parsed
	 * @param propRec
	 * @param preConsumed
	 */
	private void consumeProps(IDevice devc, FDSParseRecord propRec, Collection<String> preConsumed) {
		// The default PROP is never consumed, so nothing is copied from it and nothing is removed
		// from the unparsed records.
		if (!PropParser.isDefaultProp(propRec)) {
			// Add the ID to the consumed list, but disallow it.
			preConsumed.add("ID");

			// Don't throw duplicate property warnings.
			boolean supported = d_propParser.addCustomFDSProps(devc, propRec, Filters.reject(preConsumed), true);
			assert supported; // This should always be true
			getResult().unparsedRecords.remove(propRec);
		}
	}

	/**
	 * Generically parse a gas-point-location measurer from a DEVC.
	 * 
	 * @param devcRec    DEVC to parse
	 * @param id         ID to give any measuring devices that are parsed
	 * @param msr        The quantity/units to assign the the measurer
	 * @return The parsed measurer, should be the same as the quantity
	 * @throws FDSRecordFormatException Thrown if the DEVC was invalid
	 */
	private ParsedDevc<IDevice> parseGasPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
			IQuantity msr) throws FDSRecordFormatException {
		// IOR is only warned about here, and the device is still parsed at its free location.
		if (devcRec.get("IOR") != null) {
			addWarning(
					new FDSParseWarning(devcRec,
							String.format(
									Intl.intl("IOR is only used with devices attached to a solid surface. DEVC ID: %s"),
									id),
							Intl.intl("Ignoring IOR for Gas Point Measurer")));
		}

		FreePointLoc loc = parseFreePointLoc(devcRec);
		final GasPointMeasurer measurer;
		switch (msr.get()) {
		case THERMOCOUPLE:
			// Thermocouple requires properties, and consumes them itself
			Thermocouple msrr = new Thermocouple(id, propRec.getUnitDouble("DIAMETER", true),
					propRec.getDouble("EMISSIVITY", true), propRec.getUnitDouble("DENSITY", true),
					propRec.getUnitDouble("SPECIFIC_HEAT", true), loc);
			msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));
			consumeProps(msrr, propRec, "DIAMETER", "EMISSIVITY", "DENSITY", "SPECIFIC_HEAT");
			measurer = msrr;
			break;
		case GAUGE_HEAT_FLUX_GAS:
			// Requires two properties:
			GaugeHeatFluxGasMeasurer msrr2 = new GaugeHeatFluxGasMeasurer(id,
					propRec.getUnitDouble("GAUGE_TEMPERATURE", true),
					propRec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true), loc);
			msrr2.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr2.getQuantity().get()));
			consumeProps(msrr2, propRec, "GAUGE_TEMPERATURE", "HEAT_TRANSFER_COEFFICIENT");
			measurer = msrr2;
			break;
		case FED:
			// Requires the FED activity level
			FEDMeasurer msrr3 = new FEDMeasurer(id, propRec.getInteger("FED_ACTIVITY", true), loc);
			msrr3.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr3.getQuantity().get()));
			consumeProps(msrr3, propRec, "FED_ACTIVITY");
			measurer = msrr3;
			break;
		case ADIABATIC_SURFACE_TEMPERATURE_GAS:
			// Requires emissivity and heat transfer coefficient
			AdiabaticSurfTempGasMeasurer msrr4 = new AdiabaticSurfTempGasMeasurer(id,
					propRec.getDouble("EMISSIVITY", true), propRec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true),
					loc);
			msrr4.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr4.getQuantity().get()));
			consumeProps(msrr4, propRec, "EMISSIVITY", "HEAT_TRANSFER_COEFFICIENT");
			measurer = msrr4;
			break;
		default:
			GasPointMeasurer msrr5 = new GasPointMeasurer(id, msr, loc);
			msrr5.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr5.getQuantity().get()));
			consumeProps(msrr5, propRec);
			measurer = msrr5;
		}

		IDevice devc = measurer;
		return new ParsedDevc<>(devc, (d, pin) -> d.getName());
	}

	/**
	 * Generically parse a solid-point-location measurer from a DEVC. System should
	 * have verified the type and units are okay.
	 * 
	 * @param devcRec  DEVC record to parse
	 * @param id       ID to give to the parsed measurer
	 * @param msr      The type of measurer and units (as found from FDS)
	 * @return The parsed measurer
	 * @throws FDSRecordFormatException Thrown if the DEVC was invalid.
	 */
	private ParsedDevc<IDevice> parseSolidPointMeasurer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
			IQuantity msr) throws FDSRecordFormatException {
		AttachedPointLoc loc = parseAttachedPointLoc(devcRec);
		final SolidPointMeasurer measurer;
		switch (msr.get()) {
		case INSIDE_WALL_TEMPERATURE: {
			// Requires a depth
			InnerTempMeasurer result = new InnerTempMeasurer(id, devcRec.getUnitDouble("DEPTH", true), loc);
			consumeProps(result, propRec);
			measurer = result;
			break;
		}
		case PRESSURE_COEFFICIENT: {
			// Requires a characteristic velocity (Uinf)
			PressureCoeffMeasurer result = new PressureCoeffMeasurer(id,
					propRec.getUnitDouble("CHARACTERISTIC_VELOCITY", true), loc);
			consumeProps(result, propRec, "CHARACTERISTIC_VELOCITY");
			measurer = result;
			break;
		}
		case GAUGE_HEAT_FLUX: {
			// Requires three parameters
			GaugeHeatFluxMeasurer result = new GaugeHeatFluxMeasurer(id,
					propRec.getUnitDouble("GAUGE_TEMPERATURE", true), propRec.getDouble("GAUGE_EMISSIVITY", true),
					propRec.getUnitDouble("HEAT_TRANSFER_COEFFICIENT", true), loc);
			consumeProps(result, propRec, "GAUGE_TEMPERATURE", "GAUGE_EMISSIVITY", "HEAT_TRANSFER_COEFFICIENT");
			measurer = result;
			break;
		}
		// This guarded case must stay after the specific constants, so those quantities are not
		// caught by the solid-density filter. The filter is what makes the ObjectQuantity cast
		// hold.
		case Quantity q when SolidDensityMeasurer.getQuantityFilter().test(msr.get()): {
			SolidDensityMeasurer result = new SolidDensityMeasurer(id, (ObjectQuantity) msr,
					devcRec.getUnitDouble("DEPTH", true), loc);
			consumeProps(result, propRec);
			measurer = result;
			break;
		}
		default: {
			SolidPointMeasurer result = new SolidPointMeasurer(id, msr, loc);
			consumeProps(result, propRec);
			measurer = result;
		}
		}
		final SolidPointMeasurer msrr = measurer;
		// The alarm is set once for every branch, after the switch.
		msrr.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, msrr.getQuantity().get()));

		return new ParsedDevc<>(msrr, (devc, pin) -> devc.getName());
	}

	/**
	 * Parse a sprayer from the DEVC.
	 * 
	 * @param devcRec    DEVC record
	 * @param propRec    PROP record
	 * @param id         ID to give to the sprinkler that is parsed
	 * @param quantity   Quantity for the record
	 * @return ASprayer: Sprinkler, Nozzle
	 * @throws FDSRecordFormatException If the object failed to parse.
	 */
	private ParsedDevc<? extends ASprayer> parseSprayer(FDSParseRecord devcRec, FDSParseRecord propRec, String id,
			String quantity) throws FDSRecordFormatException {
		if (quantity.equals(Quantity.SPRINKLER_LINK_TEMPERATURE.fdsName)) {
			return parseSprinkler(devcRec, propRec, id);
		} else if (quantity.equals("CONTROL")) {
			return parseGenericNozzle(devcRec, propRec, id);
		} else {
			return parseMeasuringNozzle(devcRec, propRec, id);
		}
	}

	/**
	 * Parse a physical sprinkler from a DEVC
	 * 
	 * @param devcRec
	 * @param propRec
	 * @param id
	 * @return
	 * @throws FDSRecordFormatException Thrown if the object could not be parsed
	 *                                  from the record
	 */
	private ParsedDevc<Sprinkler> parseSprinkler(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// Parse details about the link model
		SprinklerLinkModel linkModel = d_propParser.parseSprinklerLinkModel(propRec);
		SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);
		// INITIAL_STATE and LATCH feed the link model directly; TRIP_DIRECTION is not read for
		// sprinklers.
		Sprinkler.LinkModel linkMod = new Sprinkler.TraditionalModel(linkModel,
				devcRec.getBoolean("INITIAL_STATE", true), devcRec.getBoolean("LATCH", true));

		Sprinkler sprinkler = new Sprinkler(id, sprayModel, linkMod, loc);
		return new ParsedDevc<>(sprinkler, (devc, pin) -> devc.getName());
	}

	private ParsedDevc<Nozzle> parseGenericNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);

		Nozzle nozzle = new Nozzle(id, sprayModel, loc);
		return new ParsedDevc<>(nozzle, (devc, pin) -> devc.getName());
	}

	private ParsedDevc<ASprayer> parseMeasuringNozzle(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// Check if this part has a spray and quantity parameters
		SprayModel sprayModel = d_propParser.parseSprayModel(propRec);
		IQuantity msr = parseQuantity(devcRec, propRec, "", false, false);
		// A null return here ends as an unknown-type warning in processDevc. It happens when the
		// quantity is missing or not a QuantityModel quantity, or when SETPOINT is absent.
		if (msr == null || !Sprinkler.QuantityModel.getQuantityFilter().test(msr.get()))
			return null;

		// We're parsing a QuantityModel sprinkler.
		// A setpoint is needed.
		Double setPoint = devcRec.get("SETPOINT", true);
		if (setPoint == null)
			return null; // Sprayer requires a setpoint

		// Parse details about the sprinkler model
		UnitDouble setPointU = new UnitDouble(setPoint, SIUS.unit(msr.get().unitType));
		FreePointLoc loc = parseFreePointLoc(devcRec);
		Sprinkler.LinkModel linkMod = new Sprinkler.QuantityModel(msr, setPointU,
				devcRec.getBoolean("INITIAL_STATE", true), devcRec.getBoolean("LATCH", true));

		Sprinkler sprk = new Sprinkler(id, sprayModel, linkMod, loc);
		return new ParsedDevc<>(sprk, (devc, pin) -> devc.getName());
	}

	/**
	 * Parse a sprinkler link measurer from a DEVC. To do this, it must parse the
	 * details of the link model from the PROP record.
	 * 
	 * @param devcRec    DEVC record
	 * @param propRec    PROP record
	 * @param id         ID to give to the sprinkler link
	 * @return SprinklerLink object
	 * @throws FDSRecordFormatException Thrown if the DEVC or PROP were invalid
	 */
	private ParsedDevc<SprinklerLink> parseSprinklerLink(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// Parse details about the link model
		SprinklerLinkModel model = d_propParser.parseSprinklerLinkModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);

		SprinklerLink link = new SprinklerLink(id, model, loc);
		link.setTripFlags(parseTripFlags(devcRec));
		return new ParsedDevc<>(link, (devc, pin) -> devc.getName());
	}

	/**
	 * Parse an fds smoke detector from a DEVC.
	 * 
	 * @param devcRec    DEVC to parse
	 * @param id         ID to give to the parsed detector
	 * @return Parsed DetectorMeasurer object
	 * @throws FDSRecordFormatException Thrown if the device was invalid
	 */
	private ParsedDevc<IDetector> parseSmokeDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// Parse the optical properties
		SmokeLinkModel model = d_propParser.parseSmokeLinkModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);

		IDetector det = new SmokeDetector(id, model, loc);
		det.setTripFlags(parseTripFlags(devcRec));
		return new ParsedDevc<>(det, (devc, pin) -> devc.getName());
	}

	/**
	 * Parse an fds heat detector from a DEVC.
	 * 
	 * @param devcRec    DEVC to parse
	 * @param id         ID to give to the parsed detector
	 * @return Parsed DetectorMeasurer object
	 * @throws FDSRecordFormatException Thrown if the device was invalid
	 */
	private ParsedDevc<IDetector> parseHeatDetector(FDSParseRecord devcRec, FDSParseRecord propRec, String id)
			throws FDSRecordFormatException {
		// Parse the thermal properties of the detector and attachment
		HeatLinkModel model = d_propParser.parseHeatLinkModel(propRec);
		FreePointLoc loc = parseFreePointLoc(devcRec);

		IDetector det = new HeatDetector(id, model, loc);
		det.setTripFlags(parseTripFlags(devcRec));
		return new ParsedDevc<>(det, (devc, pin) -> devc.getName());
	}

	private ParsedDevc<IDevice> parseHvacDevc(String quantity, FDSParseRecord devcRec, FDSParseRecord propRec,
			IQuantity msr, String devcId, QuantityStat temporalStat) throws FDSRecordFormatException {
		// Only duct and node quantity types become HVAC devices; any other type returns null.
		HvacDevice result = switch (msr.get().quantityType) {
		case HVAC_DUCT -> new DuctDevice(devcId, msr);
		case HVAC_NODE -> new NodeDevice(devcId, msr);
		default -> null;
		};
		if (result == null) return null;
		result.setTemporalStat(temporalStat);
		result.getMsrInfo().setAlarmInfo(parseAlarm(devcRec, result.getUnitType()));
		consumeProps(result, propRec);
		// TODO: Export statistics
		return result != null ? new ParsedDevc<>(result, (devc, pin) -> devc.getName()) : null;
	}

	/**
	 * Parse a plane from a DEVC 's XB
	 * 
	 * @param rec Record to parse in
	 * @return A plane from the DEVC XB
	 * @throws FDSRecordFormatException Thrown if the DEVC XB does not specify a
	 *                                  plane
	 */
	private AARectangle parseAARectangle(FDSParseRecord rec) throws FDSRecordFormatException {
		// XB must specify a plane
		UnitPoint3D[] xb = parseXB(rec, "DEVC", "XB", true);
		// The first axis whose two coordinates are exactly equal becomes the plane normal: 0 for
		// x, 1 for y, 2 for z. Corners (1,0,0) and (1,2,3) give plane 0 at x=1, spanning y 0..2
		// and z 0..3. No tolerance is applied, and a line with two equal axes takes the first one.
		if (xb[0].x() == xb[1].x())
			return new AARectangle((byte) 0, xb[0].x(), xb[0].y(), xb[0].z(), xb[1].y(), xb[1].z(), false);
		else if (xb[0].y() == xb[1].y())
			return new AARectangle((byte) 1, xb[0].y(), xb[0].x(), xb[0].z(), xb[1].x(), xb[1].z(), false);
		else if (xb[0].z() == xb[1].z())
			return new AARectangle((byte) 2, xb[0].z(), xb[0].x(), xb[0].y(), xb[1].x(), xb[1].y(), false);

		// Error - unable to parse rectangle
		throw new FDSRecordFormatException(rec, Intl.intl("XB must specify a plane."));
	}

	/**
	 * Parse the free point location for a measuring device in FDS v6. This is valid
	 * for locations found in a DEVC record.
	 * 
	 * @param rec Device record to parse
	 * @return The parsed free point location
	 * @throws FDSRecordFormatException Thrown if the DEVC was invalidly formatted
	 */
	private FreePointLoc parseFreePointLoc(FDSParseRecord rec) throws FDSRecordFormatException {
		// FDS allows for DEVCs to refer to their location as a line segment.
		// If the line segment is a one-sided 2D rectangle, then FDS allows
		// the object to determine its location from a nearby solid.
		// We can't support this sort of behavior because it's inaccurate,
		// and we can can't model all infinitely thin objects. Use a Point loc

		// Get the point, defaulting to the midpoint of the line segment
		UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", false, false);
		// XYZ wins when given; otherwise the XB segment's midpoint is used, so (0,0,0)-(2,4,2)
		// gives (1,2,1).
		if (loc == null) {
			UnitLineSeg3D xb = parseLineSeg3D(rec, "DEVC", "XB", true);
			loc = xb.getP1().add(xb.getP2()).scale(0.5);
		}
		IGeom geom = new Point(loc.getPoint3dValue(Geometry.LU));

		// Get the point's rotation
		UnitDouble rot = rec.get("ROTATION", true);
		FDSArray<Double> orientArr = rec.getArray("ORIENTATION", true);
		Vector3d orient = new Vector3d(orientArr.get(0), orientArr.get(1), orientArr.get(2));
		return new FreePointLoc(geom, orient, rot);
	}

	/**
	 * Parse an attached point loc from a DEVC.
	 * 
	 * @param rec Device record to parse
	 * @return Corresponding attached point location
	 * @throws FDSRecordFormatException Thrown if the location is invalid
	 */
	private AttachedPointLoc parseAttachedPointLoc(FDSParseRecord rec) throws FDSRecordFormatException {
		UnitPoint3D loc = parseLoc(rec, "DEVC", "XYZ", true);
		UnitDouble rot = rec.get("ROTATION", true);
		Integer ior = rec.get("IOR");
		Vector3d angle = null;
		// An IOR replaces ORIENTATION as the attachment direction.
		if (ior == null) {
			FDSArray<Double> orientArr = rec.getArray("ORIENTATION", true);
			angle = new Vector3d(orientArr.get(0), orientArr.get(1), orientArr.get(2));
		} else {
			angle = GeomUtil.toWorldVec(ior);
		}

		return new AttachedPointLoc(loc, angle, rot);
	}

	@Override
	public void postProcess() throws FDSRecordFormatException {
		// Check for cyclic inputs
		for (Map.Entry<FDSParseRecord, Set<IDevice>> kvPair : d_parsedDevices.entrySet()) {
			FDSParseRecord rec = kvPair.getKey();
			for (IDevice devc : kvPair.getValue()) {
				if (devc instanceof ISignalSink && Util.isCycle((ISignalSink) devc)) {
					addWarning(new FDSParseWarning(rec, Intl.intl("Device activation includes a cyclic definition."),
							String.format(Intl.intl("Activation inputs removed from device %s."), devc.getName())));

					// Disconnect the input device so the cycle is broken
					((ISignalSink) devc).getInputPin().disconnectAll();
				}
			}
		}
	}
}
