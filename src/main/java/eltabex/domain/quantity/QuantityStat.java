package eltabex.domain.quantity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Every constant registers itself in the static lookups as it is constructed. Each statistic maps
 * one quantity unit type to the unit type of its result.
 */
public enum QuantityStat
{
	/**
	 * Temporal statistics accept every quantity type, only non-spatial geometry types, and no
	 * temporal partner.
	 */
	STAT_TIME_AVERAGE(Intl.intl("Time Average"), "TIME AVERAGE", Integral.NONE, u -> u, 2147483648L, 4398046511104L),
	STAT_RUNNING_AVERAGE(Intl.intl("Running Average"), "RUNNING AVERAGE", Integral.NONE, u -> u, 4294967296L, 8796093022208L),
	STAT_INSTANT_VALUE(Intl.intl("Instant Value"), "INSTANT VALUE", Integral.NONE, u -> u, 8589934592L, 17592186044416L),
	STAT_TIME_INTEGRAL(Intl.intl("Time Integral"), "TIME INTEGRAL", Integral.TIME, integrateTime(), 16777216L, 35184372088832L),
	STAT_TEMPORAL_MIN(Intl.intl("Minimum"), "MIN", Integral.NONE, u -> u, 17179869184L, 70368744177664L),
	STAT_TEMPORAL_MAX(Intl.intl("Maximum"), "MAX", Integral.NONE, u -> u, 34359738368L, 140737488355328L),
	STAT_RMS(Intl.intl("RMS"), "RMS", Integral.NONE, u -> u, 134217728L, 1073741824L),
	/**
	 * The result unit ignores the quantity unit and is always the same fixed unit type.
	 */
	STAT_COVARIANCE(Intl.intl("Covariance"), "COV", Integral.NONE, u -> 28, 268435456L, 562949953421312L),
	STAT_CORR_COEFFICIENT(Intl.intl("Correlation Coefficient"), "CORRCOEF", Integral.NONE, u -> 28, 536870912L, 281474976710656L),
	STAT_FAVRE_AVERAGE(Intl.intl("Favre Average"), "FAVRE AVERAGE", Integral.NONE, u -> u, 36028797018963968L, 144115188075855872L),
	STAT_FAVRE_RMS(Intl.intl("Favre RMS"), "FAVRE RMS", Integral.NONE, u -> u, 72057594037927936L, 288230376151711744L),
	/**
	 * An empty legacy ID list means fromLegacy can never return this statistic.
	 */
	STAT_MIN_TIME(Intl.intl("Min Time"), "MIN TIME", Integral.NONE, u -> 2, new long[0]),
	STAT_MAX_TIME(Intl.intl("Max Time"), "MAX TIME", Integral.NONE, u -> 2, new long[0]),
	/**
	 * STAT_MIN shares the key "MIN" with STAT_TEMPORAL_MIN. Their types differ, so the two (type,
	 * fdsName) lookup keys stay distinct.
	 */
	STAT_MIN(Intl.intl("Minimum"), "MIN", allQuantTypes(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> u, acceptAll(), 65536L),
	STAT_MAX(Intl.intl("Maximum"), "MAX", allQuantTypes(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> u, acceptAll(), 131072L),
	STAT_MEAN(Intl.intl("Mean"), "MEAN", allQuantTypes(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> u, acceptAll(), 262144L),
	STAT_VOLUME_MEAN(Intl.intl("Volume Mean"), "VOLUME MEAN", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> u, acceptAll(), 524288L),
	STAT_MASS_MEAN(Intl.intl("Mass Mean"), "MASS MEAN", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> u, acceptAll(), 1048576L),
	STAT_VOLUME_INTEGRAL(Intl.intl("Volume Integral"), "VOLUME INTEGRAL", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.VOLUME, integrateVolume(), acceptAll(), 2097152L),
	STAT_MASS_INTEGRAL(Intl.intl("Mass Integral"), "MASS INTEGRAL", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.MASS, integrateMass(), acceptAll(), 67108864L),
	/**
	 * nonIntegrated() lets these pair only with temporal statistics whose integral is NONE. For
	 * example, they are compatible with a time average but not with a time integral.
	 */
	STAT_CENTROID_X(Intl.intl("Centroid X"), "CENTROID X", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 4503599627370496L),
	STAT_CENTROID_Y(Intl.intl("Centroid Y"), "CENTROID Y", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 9007199254740992L),
	STAT_CENTROID_Z(Intl.intl("Centroid Z"), "CENTROID Z", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 18014398509481984L),
	STAT_MINLOC_X(Intl.intl("Min Location X"), "MINLOC X", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 68719476736L),
	STAT_MINLOC_Y(Intl.intl("Min Location Y"), "MINLOC Y", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 137438953472L),
	STAT_MINLOC_Z(Intl.intl("Min Location Z"), "MINLOC Z", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 274877906944L),
	STAT_MAXLOC_X(Intl.intl("Max Location X"), "MAXLOC X", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 549755813888L),
	STAT_MAXLOC_Y(Intl.intl("Max Location Y"), "MAXLOC Y", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 1099511627776L),
	STAT_MAXLOC_Z(Intl.intl("Max Location Z"), "MAXLOC Z", gasOnly(), IStatGeom.SpatialType.VOLUME, Integral.NONE, u -> 0, nonIntegrated(), 2199023255552L),
	STAT_AREA_INTEGRAL(Intl.intl("Area Integral"), "AREA INTEGRAL", gasOnly(), IStatGeom.SpatialType.AREA, Integral.AREA, integrateArea(), acceptAll(), 4194304L),
	STAT_AREA(Intl.intl("Area"), "AREA", gasOnly(), IStatGeom.SpatialType.AREA, Integral.NONE, u -> 79, nonIntegrated(), 2251799813685248L),
	/**
	 * Surface statistics use the full constructor, so they cover every spatial geometry type
	 * rather than a single SpatialType.
	 */
	STAT_SURFACE_INTEGRAL(Intl.intl("Surface Integral"), "SURFACE INTEGRAL", solidOnly(), Type.SPATIAL, geomTypes(type -> type.isSpatial()), Integral.AREA, integrateArea(), acceptAll(), false, 8388608L, 1125899906842624L),
	STAT_SURFACE_AREA(Intl.intl("Surface Area"), "SURFACE AREA", solidOnly(), Type.SPATIAL, geomTypes(type -> type.isSpatial()), Integral.NONE, u -> 79, nonIntegrated(), false, new long[0]);
	
	/**
	 * Converts a quantity unit to a statistic unit.
	 */
	@FunctionalInterface
	public interface IToStatUnit
	{
		/**
		 * @param quantityUnit A quantity unit.
		 * @return The corresponding statistic unit.
		 * @throws MissingUnitTypeException If calculating the statistic unit would
		 * result in unknown unit type.
		 */
		public int convert(int quantityUnit) throws MissingUnitTypeException;
	}
	
	/**
	 * Thrown when calling {@link IToStatUnit#convert} would result in an unknown unit type.
	 */
	public static class MissingUnitTypeException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Creates a new exception.
		 * @param unit An unknown unit.
		 */
		public MissingUnitTypeException(Unit unit)
		{
			super(unit.toString());
		}		
	}
	
	/**
	 * Specifies how a quantity is integrated in space, or in the case of temporal
	 * statistics, over time.
	 */
	public enum Integral
	{
		/** No integration. */
		NONE,
		/** Integrate over surface area. */
		AREA,
		/** Integrate over volume. */
		VOLUME,
		/** Integrate over time. */
		TIME,
		/** Integrate over mass. */
		MASS;
	}
	
	/**
	 * Whether a statistic is derived from spatial or temporal values.
	 */
	public enum Type
	{
		/** A statistic computed over space. */
		SPATIAL,
		/** A statistic computed over time. */
		TEMPORAL;
	}
	
	/** The sub-type of this statistic. */
	public final Type type;
	
	/** The quantity types assigned to this statistic. */
	public final Set<QuantityType> quantityTypes;
	
	/** The full name shown to users. */
	public final String displayName;
	
	/** The key used in FDS input files. */
	public final String fdsName;
	
	/** If this is a spatial statistic, then one or more geometry type it supports,
	 * and maps to an FDS section. */
	public final Set<IStatGeom.Type> geomTypes;
	
	/**
	 * IDs used in legacy files.
	 */
	public final Set<Long> legacyIds;
	
	/**
	 * Integral type.
	 */
	public final Integral integral;
	
	/**
	 * Compatible temporal statistic types. Ignored for temporal statistics.
	 */
	public final Predicate<QuantityStat> compatibleTemporal;
	
	/**
	 * Whether this statistic is acknowledged but not officially supported.
	 */
	public final boolean deprecated;
	
	/**
	 * Neither map may get an initializer. Enum constants are constructed before the other static
	 * initializers run, so an initializer would replace the filled map with an empty one. Going
	 * through register() also avoids referring to a static field directly from an enum
	 * constructor, which is not allowed.
	 */
	private static Map<Long, QuantityStat> s_legacyLookup;
	private static Map<Pair<Type, String>, QuantityStat> s_fdsLookup;
	
	/**
	 * Callers reach this through toStatUnit(int), which hides failures, or through tryToStatUnit,
	 * which reports them.
	 */
	private final IToStatUnit toStatUnit;
	
	private static void register(QuantityStat stat)
	{
		// Initialize
		if(s_legacyLookup == null)
			s_legacyLookup = new HashMap<>();
		// Created lazily because register() first runs during enum constant construction.
		if(s_fdsLookup == null)
			s_fdsLookup = new HashMap<>();
		
		// Store global lookups
		stat.legacyIds.forEach(id -> s_legacyLookup.put(id, stat));
		// The (type, fdsName) pair must be unique. A duplicate is caught only when assertions are
		// enabled; otherwise the later constant wins.
		assert(!s_fdsLookup.containsKey(new Pair<>(stat.type, stat.fdsName)));
		s_fdsLookup.put(new Pair<>(stat.type, stat.fdsName), stat);
	}
	
	/**
	 * Creates a new temporal statistic.
	 * @param displayName Full name shown to users.
	 * @param fdsName The name used in FDS files.
	 * @param integral Integration type.
	 * @param toStatUnit Converts a quantity unit to a statistic unit.
	 * @param legacyIds Legacy IDs.
	 */
	private QuantityStat(
		final String displayName,
		final String fdsName,
		final Integral integral,
		final IToStatUnit toStatUnit,
		final long...legacyIds)
	{
		// alwaysFalse makes isCompatibleWith false for every temporal statistic used as the left
		// side.
		this(displayName, fdsName, allQuantTypes(), Type.TEMPORAL, geomTypes(type -> !type.isSpatial()),
			integral, toStatUnit, Predicates.alwaysFalse(), false, legacyIds);
	}
	
	/**
	 * Creates a spatial statistic that may only be used on {@link IStatGeom.SpatialType} devices.
	 * @param displayName Full name shown to the user.
	 * @param fdsName The name used in the FDS file.
	 * @param quantTypes Supported quantity types.
	 * @param spatialType Supported device sub-type.
	 * @param spaceIntegral Integration type.
	 * @param toStatUnit Converts a quantity unit to a statistic unit.
	 * @param compatibleTemporal Compatible temporal statistic types.
	 * @param legacyIds Legacy IDs.
	 */
	private QuantityStat(
		final String displayName,
		final String fdsName,
		final Set<QuantityType> quantTypes,
		final IStatGeom.SpatialType spatialType,
		final Integral spaceIntegral,
		final IToStatUnit toStatUnit,
		final Predicate<QuantityStat> compatibleTemporal,
		final long...legacyIds)
	{
		// Geometry types are limited to those whose spatial sub-type equals spatialType.
		this(displayName, fdsName, quantTypes, Type.SPATIAL, geomTypes(type -> type.spatial == spatialType),
			spaceIntegral, toStatUnit, compatibleTemporal, false, legacyIds);
	}
	
	/**
	 * Creates a deprecated statistic with no geometry types.
	 * @param displayName Full name shown to the user.
	 * @param fdsName The name used in the FDS file.
	 * @param quantTypes Supported quantity types.
	 * @param statType Supported device types.
	 * @param spaceIntegral Integration type.
	 * @param legacyIds Legacy IDs.
	 */
	private QuantityStat(
		final String displayName,
		final String fdsName,
		final Set<QuantityType> quantTypes,
		final Type statType,
		final Integral spaceIntegral,
		final long...legacyIds)
	{
		this(displayName, fdsName, quantTypes, statType, Set.of(), spaceIntegral, u -> u,
			acceptAll(), true, legacyIds);
	}
	
	/**
	 * Creates a new statistic.
	 * @param displayName Full name shown to the user.
	 * @param fdsName The name used in the FDS file.
	 * @param quantTypes Supported quantity types.
	 * @param statType Supported device types.
	 * @param geomTypes If a {@link Type#SPATIAL} statistic, one or more statistic geometry type the statistic supports.
	 * @param integral Integration type.
	 * @param toStatUnit Converts a quantity unit to a statistic unit.
	 * @param compatibleTemporal Compatible temporal statistic types.
	 * @param deprecated If true, then these statistics are acknowledged but not officially supported.
	 * @param legacyIds Legacy IDs.
	 */
	private QuantityStat(
		final String displayName,
		final String fdsName,
		final Set<QuantityType> quantTypes,
		final Type statType,
		final Set<IStatGeom.Type> geomTypes,
		final Integral integral,
		final IToStatUnit toStatUnit,
		final Predicate<QuantityStat> compatibleTemporal,
		final boolean deprecated,
		final long...legacyIds)
	{
		this.quantityTypes = quantTypes;
		this.type = statType;
		this.fdsName = fdsName;
		this.displayName = displayName;
		this.geomTypes = geomTypes;
		// Duplicate IDs in the varargs collapse into one set entry.
		this.legacyIds = LongStream.of(legacyIds).boxed().collect(Collectors.toSet());
		this.integral = integral;
		this.deprecated = deprecated;
		this.toStatUnit = toStatUnit;
		this.compatibleTemporal = compatibleTemporal;
		
		// This must be the last step, because register() reads legacyIds, type and fdsName.
		register(this);
	}
	
	/**
	 * @return True if this is a spatial statistic.
	 */
	public boolean isSpatial()
	{
		switch(type)
		{
		case SPATIAL: return true;
		case TEMPORAL: return false;
		}
		// A switch statement does not prove it covers every case, so this line is needed to
		// compile. It is reached only if Type gains a constant that is not handled above.
		throw new MatchException(null, null);
	}
	
	/**
	 * @return True if this is a temporal statistic.
	 */
	public boolean isTemporal()
	{
		switch(type)
		{
		case SPATIAL: return false;
		case TEMPORAL: return true;
		}
		throw new MatchException(null, null);
	}
	
	/**
	 * Tests whether this statistic is compatible with a given temporal statistic.
	 * @param temporalStat A temporal statistic.
	 * @return True if this spatial statistic is compatible with {@code temporalStat}.
	 */
	public boolean isCompatibleWith(QuantityStat temporalStat)
	{
		// The argument order matters. The receiver must be spatial, and the assert checks this
		// only when assertions are enabled.
		assert(isSpatial() && temporalStat.isTemporal());
		return compatibleTemporal.test(temporalStat);
	}
	
	/**
	 * Converts a quantity unit to a statistic unit.
	 * @param quantityUnit A quantity unit.
	 * @return The corresponding statistic unit. If the conversion fails,
	 * a fallback unit type is returned.
	 */
	public int toStatUnit(int quantityUnit)
	{
		// Any exception, not only MissingUnitTypeException, falls back to UNITLESS, so this method
		// never throws from the conversion.
		try
		{
			return toStatUnit.convert(quantityUnit);
		}
		catch(Exception e)
		{
			return UnitSystem.UNITLESS;
		}
	}
	
	/**
	 * Converts a quantity unit to a statistic unit.
	 * @param quantityUnit A quantity unit.
	 * @return The corresponding statistic unit.
	 * @throws MissingUnitTypeException If a statistic unit cannot be made from {@code quantityUnit}.
	 */
	protected int tryToStatUnit(int quantityUnit) throws MissingUnitTypeException
	{
		return toStatUnit.convert(quantityUnit);
	}
	
	/**
	 * Gets a statistic from a legacy statistic ID.
	 * @param id A legacy statistic ID.
	 * @return The corresponding statistic.
	 * @throws IllegalArgumentException If there is no statistic for the given {@code id}.
	 */
	public static QuantityStat fromLegacy(long id)
	{
		// Calling this static method initializes the enum first, so the map is already filled. An
		// unknown ID raises AssertionError when assertions are enabled, and
		// IllegalArgumentException otherwise.
		QuantityStat result = s_legacyLookup.get(id);
		if(result == null)
		{
			assert(false);
			throw new IllegalArgumentException(String.format(
				"Missing statistic entry in %s for legacy statistic ID, %d.",
				QuantityStat.class.getSimpleName(), id));
		}
		return result;
	}
	
	/**
	 * Gets a statistic from an FDS statistic name.
	 * @param type The statistic type.
	 * @param fdsName An FDS statistic name.
	 * @return The corresponding statistic, or {@code null} if one is not found.
	 */
	public static QuantityStat fromFds(Type type, String fdsName)
	{
		// The type is part of the key, so "MIN" resolves to a different constant for SPATIAL than
		// for TEMPORAL. An unknown name returns null.
		return s_fdsLookup.get(new Pair<>(type, fdsName));
	}
	
	/**
	 * Gets all non-deprecated statistics.
	 * @return A stream of only non-deprecated statistics.
	 */
	public static Stream<QuantityStat> nonDeprecated()
	{
		// values() follows declaration order.
		return nonDeprecated(Stream.of(values()));
	}
	
	/**
	 * Filters a stream of statistics such that only non-deprecated statistics are included.
	 * @return A stream of only non-deprecated statistics.
	 */
	public static Stream<QuantityStat> nonDeprecated(Stream<QuantityStat> statStream)
	{
		return statStream.filter(stat -> !stat.deprecated);
	}
	
	/**
	 * Keeps only statistics of the given type, preserving stream order.
	 */
	public static Stream<QuantityStat> getAllOfType(Stream<QuantityStat> statStream, Type type)
	{
		return statStream.filter(stat -> stat.type == type);
	}

	/**
	 * Gets a sorted list of supported spatial quantity statistics.
	 * @return All spatial statistics, sorted by {@link #displayName}.
	 */
	public static List<QuantityStat> getSupportedSpatialList()
	{
		// Deprecated statistics are removed before sorting by display name.
		return getAllOfType(nonDeprecated(), Type.SPATIAL)
			.sorted(Comparator.comparing(stat -> stat.displayName))
			.collect(Collectors.toList());
	}
	
	/**
	 * Gets a sorted list of supported temporal quantity statistics.
	 * @return All temporal statistics, sorted by {@link #displayName}.
	 */
	public static List<QuantityStat> getSupportedTemporalList()
	{
		return getAllOfType(nonDeprecated(), Type.TEMPORAL)
			.sorted(Comparator.comparing(stat -> stat.displayName))
			.collect(Collectors.toList());
	}
	
	@Override
	public String toString()
	{
		return displayName;
	}
	
	/**
	 * Helper that creates a set of accepted quantity types.
	 * @param types Quantity types.
	 * @return An enumerated set of {@code types}.
	 */
	private static Set<QuantityType> accept(QuantityType...types)
	{
		return theUtil.toEnumSet(QuantityType.class, types);
	}
	
	/**
	 * @return A set of gas-only quantity types.
	 */
	private static Set<QuantityType> gasOnly()
	{
		return accept(QuantityType.GAS);
	}
	
	/**
	 * @return A set of solid-only quantity types.
	 */
	private static Set<QuantityType> solidOnly()
	{
		return accept(QuantityType.SOLID);
	}
	
	/**
	 * @return A set of all quantity types.
	 */
	private static Set<QuantityType> allQuantTypes()
	{
		return accept(QuantityType.values());
	}
	
	/**
	 * Gets a predicate that always accepts its input.
	 * @return A predicate that always accepts its input.
	 */
	private static <T> Predicate<T> acceptAll()
	{
		return Predicates.<T>alwaysTrue();
	}
	
	/**
	 * @param exceptions Integration types that are not considered integrations.
	 * @return A predicate that accepts non-integrated statistics.
	 */
	private static Predicate<QuantityStat> nonIntegrated(Integral...exceptions)
	{
		// NONE is always added, so calling this with no exceptions accepts exactly the temporal
		// statistics that are not integrated.
		EnumSet<Integral> intSet = theUtil.toEnumSet(Integral.class, exceptions);
		intSet.add(Integral.NONE);
		return stat -> intSet.contains(stat.integral);
	}
	
	/**
	 * Filters possible statistics geometry types.
	 * @param filter A filter for statistic geometry type enumerants.
	 * @return A set of statistic geometry types based on {@code filter}.
	 */
	private static Set<IStatGeom.Type> geomTypes(Predicate<? super IStatGeom.Type> filter)
	{
		return theUtil.filterEnum(IStatGeom.Type.class, filter);		
	}
	
	/**
	 * @return A mass integration conversion.
	 */
	private static IToStatUnit integrateMass()
	{
		return integrate(SI.KILOGRAM);
	}
	
	/**
	 * @return An area integration conversion.
	 */
	private static IToStatUnit integrateArea()
	{
		return integrate(SI.METER.pow(2));
	}
	
	/**
	 * @return A volume integration conversion.
	 */
	private static IToStatUnit integrateVolume()
	{
		return integrate(SI.METER.pow(3));
	}
	
	/**
	 * @return A time integration conversion.
	 */
	private static IToStatUnit integrateTime()
	{
		return integrate(SI.SECOND);
	}
	
	/**
	 * Creates an integration conversion.
	 * @param siDelta The integration base unit.
	 * @return A unit system integration conversion using the given base unit.
	 */
	private static IToStatUnit integrate(Unit siDelta)
	{
		// Builds the result unit as the quantity unit times siDelta. For example, W multiplied by
		// s gives J. The product must map to a known unit type, or MissingUnitTypeException is
		// thrown.
		return quantityUnit -> {
			Unit testUnit = SIUS.unit(quantityUnit);
			
			// Dimensionless quantities are integrated as unitless.
			if(testUnit.isCompatible(Unit.ONE))
				testUnit = Unit.ONE;
			
			// Handle compound units
			Unit integratedUnit = testUnit.multiply(siDelta);
			int result = SIUS.getInstance().getType(integratedUnit, true);
			if(!UnitSystem.isValidUnit(result))
				throw new MissingUnitTypeException(integratedUnit);
			return result;
		};
	}
	
	/**
	 * Tests whether two statistics have compatible spatial/temporal components.
	 * @param spatial A spatial statistic. May be {@code null}.
	 * @param temporal A temporal statistic. May be {@code null}.
	 * @return True if the given statistics are compatible with each other.
	 */
	public static boolean isCompatible(QuantityStat spatial, QuantityStat temporal)
	{
		// A null on either side counts as compatible. The predicate is consulted only when both
		// are present, and then the first argument must be spatial.
		return (temporal == null) || (spatial == null) || spatial.isCompatibleWith(temporal);
	}
}
