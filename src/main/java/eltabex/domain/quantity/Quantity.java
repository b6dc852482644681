/*
 * Defines the catalogue of output quantities as enum constants. Each constant carries a localized
 * label, an external name (fdsName), an integer unit type, a QuantityType, an output-type bitmask,
 * a set of allowed statistics, and an optional list of parameter object types with matching
 * filters. Four constructors chain into one full constructor. That constructor splits the varargs
 * into the parallel requiredTypes and typeFilters arrays and, when assertions are enabled, checks
 * that every spatial/temporal statistic pairing resolves to a unit. The create overloads build a
 * StaticQuantity or an ObjectQuantity, and checkArgs validates parameters against requiredTypes
 * and typeFilters. The private static helpers build each statistic set by filtering
 * QuantityStat.nonDeprecated() on quantity type and integral kind.
 */
package eltabex.domain.quantity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.QuantityStat.Integral;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.theUtil;

/** The available output quantities. */
public enum Quantity
{
  //region Gas

  ABSORPTION_COEFFICIENT(  Intl.intl("Absorption Coefficient"), "ABSORPTION COEFFICIENT", 13,  QuantityType.GAS, 0xE1, gasNonIntegratedStats()),
  /**
   * Six arguments select the shortest constructor, so mixFracOnly is false, category is null and
   * requiredTypes is empty. For such constants only the no-argument create() is valid, and it
   * returns a StaticQuantity.
   */
  ADIABATIC_SURFACE_TEMPERATURE_GAS(  Intl.intl("Adiabatic Surface Temperature Gas"), "ADIABATIC SURFACE TEMPERATURE GAS", 1,  QuantityType.GAS, 0x01, gasNonIntegratedStats()),
  /**
   * The trailing boolean selects the constructor that stores mixFracOnly as true. It still passes
   * a null category and no object types.
   */
  ASPIRATION(  Intl.intl("Aspiration"), "ASPIRATION", 57,  QuantityType.GAS, 0x00, gasNonIntegratedStats(),  true),
  /**
   * The FDSDeprecated annotation on a constant is what isDeprecated() finds by reflection.
   * gasStats(Integral.MASS) keeps the non-deprecated gas statistics whose integral is MASS or
   * NONE.
   */
  @FDSDeprecated( vFDS = "6.6.0", vPyro = 121) AVERAGE_SPECIFIC_HEAT(  Intl.intl("Average Specific Heat"), "AVERAGE SPECIFIC HEAT", 11,  QuantityType.GAS, 0xE1, gasStats( Integral.MASS)),
  @FDSDeprecated( vFDS = "6.0.1", vPyro = 83) CABLE_TEMPERATURE(  Intl.intl("Cable Temperature"), "CABLE TEMPERATURE", 1,  QuantityType.GAS, 0x00, gasNonIntegratedStats()),
  CONDUCTIVITY(  Intl.intl("Conductivity"), "CONDUCTIVITY", 19,  QuantityType.GAS, 0xE1, gasNonIntegratedStats()),
  /**
   * gasStats(Integral.VOLUME) admits statistics whose integral is VOLUME or NONE, because stats()
   * always adds NONE to the requested integrals.
   */
  DENSITY(  Intl.intl("Density"), "DENSITY", 4,  QuantityType.GAS, 0x1E1, gasStats( Integral.VOLUME)),
  DIVERGENCE(  Intl.intl("Divergence"), "DIVERGENCE", 35,  QuantityType.GAS, 0xE1, gasStats( Integral.TIME)),
  ENTHALPY(  Intl.intl("Enthalpy"), "ENTHALPY", 62,  QuantityType.GAS, 0xE1, gasStats( Integral.VOLUME)),
  /**
   * The label and fdsName differ from ENTHALPY, but the unit type, output mask and statistic set
   * are the same. Lookups that need to tell the two apart must use the constant or the name, not
   * the unit type.
   */
  SENSIBLE_ENTHALPY(  Intl.intl("Sensible Enthalpy"), "SENSIBLE ENTHALPY", 62,  QuantityType.GAS, 0xE1, gasStats( Integral.VOLUME)),
  EXTINCTION(  Intl.intl("Extinction"), "EXTINCTION", 28,  QuantityType.GAS, 0x81, gasNonIntegratedStats()),
  EXTINCTION_COEFFICIENT(  Intl.intl("Extinction Coefficient"), "EXTINCTION COEFFICIENT", 51,  QuantityType.GAS, 0xE1, gasNonIntegratedStats(),  true),
  EFFECTIVE_FLAME_TEMP(  Intl.intl("Effective Flame Temperature"), "EFFECTIVE FLAME TEMPERATURE", 1,  QuantityType.GAS, 0xE1, gasNonIntegratedStats()),
  FED(  Intl.intl("Fractional Effective Dose (FED)"), "FED", 28,  QuantityType.GAS, 0x21, gasNonIntegratedStats(),  true),
  FIC(  Intl.intl("Fractional Irritant Concentration (FIC)"), "FIC", 28,  QuantityType.GAS, 0x81, gasNonIntegratedStats(),  true),
  H(  Intl.intl("H"), "H", 36,  QuantityType.GAS, 0xE1, gasStats( Integral.TIME)),
  HRRPUL(  Intl.intl("Heat Release Rate per Unit Length"), "HRRPUL", 88,  QuantityType.GAS, 0x01, gasNonIntegratedStats()),
  HRRPUV(  Intl.intl("Heat Release Rate per Unit Volume"), "HRRPUV", 25,  QuantityType.GAS, 0xE1, gasStats( Integral.VOLUME)),
  MIXTURE_FRACTION(  Intl.intl("Mixture Fraction"), "MIXTURE FRACTION", 26,  QuantityType.GAS, 0xE1, gasStats( Integral.MASS)),
  OPTICAL_DENSITY(  Intl.intl("Optical Density"), "OPTICAL DENSITY", 63,  QuantityType.GAS, 0xE1, gasNonIntegratedStats(),  true),
  PRESSURE(  Intl.intl("Pressure"), "PRESSURE", 39,  QuantityType.GAS, 0xE1, gasStats( Integral.AREA)),
  BACKGROUND_PRESSURE(  Intl.intl("Background Pressure"), "BACKGROUND PRESSURE", 39,  QuantityType.GAS, 0xE1, gasStats( Integral.AREA)),
  /**
   * noStats() gives an empty set, so isCompatible accepts only a null statistic.
   * testValidStatUnits then has just the (null, null) pairing, which it skips.
   */
  RADIATIVE_HEAT_FLUX_GAS(  Intl.intl("Radiative Heat Flux Gas"), "RADIATIVE HEAT FLUX GAS", 33,  QuantityType.GAS, 0x01, noStats()),
  GAUGE_HEAT_FLUX_GAS(  Intl.intl("Gauge Heat Flux Gas"), "GAUGE HEAT FLUX GAS", 33,  QuantityType.GAS, 0x11, gasNonIntegratedStats()),
  RELATIVE_HUMIDITY(  Intl.intl("Relative Humidity"), "RELATIVE HUMIDITY", 64,  QuantityType.GAS, 0xE1, gasNonIntegratedStats()),
  SPECIFIC_ENTHALPY(  Intl.intl("Specific Enthalpy"), "SPECIFIC ENTHALPY", 65,  QuantityType.GAS, 0xE1, gasStats( Integral.MASS)),
  SPECIFIC_SENSIBLE_ENTHALPY(  Intl.intl("Specific Sensible Enthalpy"), "SPECIFIC SENSIBLE ENTHALPY", 65,  QuantityType.GAS, 0xE1, gasStats( Integral.MASS)),
  SPECIFIC_HEAT(  Intl.intl("Specific Heat"), "SPECIFIC HEAT", 11,  QuantityType.GAS, 0xE1, gasNonIntegratedStats()),
  /**
   * The integer unit type becomes the base that testValidStatUnits hands to
   * QuantityStat.tryToStatUnit for each allowed statistic. Changing it can make an assertion fail
   * during enum initialization.
   */
  TEMPERATURE(  Intl.intl("Temperature"), "TEMPERATURE", 1,  QuantityType.GAS, 0x1E1, gasNonIntegratedStats()),
  THERMOCOUPLE(  Intl.intl("Thermocouple"), "THERMOCOUPLE", 1,  QuantityType.GAS, 0x01, gasNonIntegratedStats()),
  U_VELOCITY(  Intl.intl("U-Velocity"), "U-VELOCITY", 8,  QuantityType.GAS, 0xE1, gasStats( Integral.TIME)),
  V_VELOCITY(  Intl.intl("V-Velocity"), "V-VELOCITY", 8,  QuantityType.GAS, 0xE1, gasStats( Integral.TIME)),
  W_VELOCITY(  Intl.intl("W-Velocity"), "W-VELOCITY", 8,  QuantityType.GAS, 0xE1, gasStats( Integral.TIME)),
  VELOCITY(  Intl.intl("Velocity"), "VELOCITY", 8,  QuantityType.GAS, 0xE1, gasStats( Integral.TIME)),
  VISCOSITY(  Intl.intl("Viscosity"), "VISCOSITY", 41,  QuantityType.GAS, 0xE1, gasNonIntegratedStats()),
  VISIBILITY(  Intl.intl("Visibility"), "VISIBILITY", 16,  QuantityType.GAS, 0xE1, gasNonIntegratedStats(),  true),

  //endregion

  //region Solid

  ADIABATIC_SURFACE_TEMPERATURE(  Intl.intl("Adiabatic Surface Temperature"), "ADIABATIC SURFACE TEMPERATURE", 1,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  BACK_WALL_TEMPERATURE(  Intl.intl("Back Wall Temperature"), "BACK WALL TEMPERATURE", 1,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  /**
   * solidStats(AREA, TIME) builds the integral set {AREA, TIME, NONE} and keeps every
   * non-deprecated statistic for SOLID whose integral falls in that set.
   */
  BURNING_RATE(  Intl.intl("Burning Rate"), "BURNING RATE", 20,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA,  Integral.TIME)),
  CONVECTIVE_FLUX(  Intl.intl("Convective Heat Flux"), "CONVECTIVE HEAT FLUX", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  FRICTION_VELOCITY(  Intl.intl("Friction Velocity"), "FRICTION VELOCITY", 28,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  GAS_TEMPERATURE(  Intl.intl("Gas Temperature"), "GAS TEMPERATURE", 1,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  GAUGE_HEAT_FLUX(  Intl.intl("Gauge Heat Flux"), "GAUGE HEAT FLUX", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  HEAT_FLUX(  Intl.intl("Net Heat Flux"), "NET HEAT FLUX", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  HEAT_TRANSFER_COEFFICIENT(  Intl.intl("Heat Transfer Coefficient"), "HEAT TRANSFER COEFFICIENT", 22,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  HRRPUA(  Intl.intl("Heat Release Rate per Unit Area"), "HRRPUA", 22,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  INCIDENT_HEAT_FLUX(  Intl.intl("Incident Heat Flux"), "INCIDENT HEAT FLUX", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  INSIDE_WALL_TEMPERATURE(  Intl.intl("Inside Wall Temperature"), "INSIDE WALL TEMPERATURE", 1,  QuantityType.SOLID, 0x01, solidNonIntegratedStats()),
  NORMAL_VELOCITY(  Intl.intl("Normal Velocity"), "NORMAL VELOCITY", 8,  QuantityType.SOLID, 0x11, solidStats( Integral.TIME)),
  PRESSURE_COEFFICIENT(  Intl.intl("Pressure Coefficient"), "PRESSURE COEFFICIENT", 28,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  RADIATIVE_FLUX(  Intl.intl("Radiative Heat Flux"), "RADIATIVE HEAT FLUX", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  RADIOMETER(  Intl.intl("Radiometer"), "RADIOMETER", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  SOLID_CONDUCTIVITY(  Intl.intl("Solid Conductivity"), "SOLID CONDUCTIVITY", 19,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  SOLID_SPECIFIC_HEAT(  Intl.intl("Solid Specific Heat"), "SOLID SPECIFIC HEAT", 11,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  SOLID_ENTHALPY(  Intl.intl("Solid Enthalpy"), "SOLID ENTHALPY", 62,  QuantityType.SOLID, 0x11, solidStats( Integral.VOLUME)),
  /**
   * This constant shares its label, fdsName and unit type with SOLID_CONDUCTIVITY, so fdsName is
   * not unique across constants. The trailing Material.class makes requiredTypes {Material}, so
   * create must be given exactly one Material.
   */
  SOLID_CONDUCTIVITY_MAT(  Intl.intl("Solid Conductivity"), "SOLID CONDUCTIVITY", 19,  QuantityType.SOLID, 0x11, solidNonIntegratedStats(),  QuantityCategory.MATERIAL,  Material.class),
  SOLID_ENTHALPY_MAT(  Intl.intl("Solid Enthalpy"), "SOLID ENTHALPY", 62,  QuantityType.SOLID, 0x11, solidStats( Integral.VOLUME),  QuantityCategory.MATERIAL,  Material.class),
  /**
   * solidStats(Integral.MASS) with the MATERIAL category. The single Material.class argument gets
   * the default always-true filter.
   */
  SOLID_MASS_FRACTION_MAT(  Intl.intl("Solid Mass Fraction"), "SOLID MASS FRACTION", 18,  QuantityType.SOLID, 0x11, solidStats( Integral.MASS),  QuantityCategory.MATERIAL,  Material.class),
  SOLID_SPECIFIC_HEAT_MAT(  Intl.intl("Solid Specific Heat"), "SOLID SPECIFIC HEAT", 11,  QuantityType.SOLID, 0x11, solidNonIntegratedStats(),  QuantityCategory.MATERIAL,  Material.class),
  SURFACE_DENSITY(  Intl.intl("Surface Density"), "SURFACE DENSITY", 23,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  WALL_TEMPERATURE(  Intl.intl("Wall Temperature"), "WALL TEMPERATURE", 1,  QuantityType.SOLID, 0x11, solidNonIntegratedStats()),
  /**
   * Unit type 0 is stored and used as the base unit like any other value.
   */
  WALL_THICKNESS(  Intl.intl("Wall Thickness"), "WALL THICKNESS", 0,  QuantityType.SOLID, 0x01, solidNonIntegratedStats()),

  //endregion

  //region Miscellaneous

  NORMALIZED_HEATING_RATE(  Intl.intl("Normalized Heating Rate"), "NORMALIZED HEATING RATE", 89,  QuantityType.SOLID, 0x01, noStats()),
  /**
   * The constant sits in the Miscellaneous region but is typed SOLID. With noStats() it offers no
   * statistics.
   */
  NORMALIZED_HEAT_RELEASE_RATE(  Intl.intl("Normalized Heat Release Rate"), "NORMALIZED HEAT RELEASE RATE", 89,  QuantityType.SOLID, 0x01, noStats()),
  /**
   * Carries both FDSDeprecated and a solid area-integral statistic set. Deprecation only affects
   * isDeprecated(), not the statistics or the factories.
   */
  @FDSDeprecated( vFDS = "6.0.1", vPyro = 52) MASS_LOSS(  Intl.intl("Mass Loss"), "MASS LOSS", 23,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA)),
  /**
   * A GAS quantity with non-integrated gas statistics. Its unit type is shared with the HEAT_FLOW
   * entries below.
   */
  HRR(  Intl.intl("Heat Release Rate"), "HRR", 37,  QuantityType.GAS, 0x04, gasNonIntegratedStats()),

  /**
   * Each of the annotated flow entries in this group uses noStats(), so no statistic other than
   * null is compatible with them.
   */
  @FDSDeprecated( vFDS = "6.7.8", vPyro = 150) HEAT_FLOW(  Intl.intl("Heat Flow"), "HEAT FLOW", 37,  QuantityType.GAS, 0x02, noStats()),
  @FDSDeprecated( vFDS = "6.7.8", vPyro = 150) HEAT_FLOW_WALL(  Intl.intl("Heat Flow Wall"), "HEAT FLOW WALL", 37,  QuantityType.SOLID, 0x02, noStats()),
  @FDSDeprecated( vFDS = "6.7.8", vPyro = 150) MASS_FLOW(  Intl.intl("Mass Flow"), "MASS FLOW", 38,  QuantityType.GAS, 0x02, noStats()),
  @FDSDeprecated( vFDS = "6.7.8", vPyro = 150) MASS_FLOW_WALL(  Intl.intl("Mass Flow Wall"), "MASS FLOW WALL", 38,  QuantityType.SOLID, 0x02, noStats()),
  @FDSDeprecated( vFDS = "6.7.8", vPyro = 150) VOLUME_FLOW(  Intl.intl("Volume Flow"), "VOLUME FLOW", 24,  QuantityType.GAS, 0x02, noStats()),
  @FDSDeprecated( vFDS = "6.7.8", vPyro = 150) VOLUME_FLOW_WALL(  Intl.intl("Volume Flow Wall"), "VOLUME FLOW WALL", 24,  QuantityType.SOLID, 0x02, noStats()),

  //endregion

  //region Advanced

  ENTHALPY_FLUX_X(  Intl.intl("Enthalpy Flux in X Direction"), "ENTHALPY FLUX X", 97,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  ENTHALPY_FLUX_Y(  Intl.intl("Enthalpy Flux in Y Direction"), "ENTHALPY FLUX Y", 97,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  ENTHALPY_FLUX_Z(  Intl.intl("Enthalpy Flux in Z Direction"), "ENTHALPY FLUX Z", 97,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  /**
   * The wall variant is typed SOLID, so solidStats is used and SOLID-capable statistics are picked
   * instead of GAS ones.
   */
  ENTHALPY_FLUX_WALL(  Intl.intl("Enthalpy Flux Wall"), "ENTHALPY FLUX WALL", 97,  QuantityType.SOLID, 0xE2, solidStats( Integral.AREA,  Integral.TIME)),

  /**
   * Typed SOLID though the X/Y/Z variants below are GAS, so its statistic set comes from
   * solidStats.
   */
  NOSPEC_MASS_FLUX(  Intl.intl("Mass Flux"), "MASS FLUX", 45,  QuantityType.SOLID, 0xE2, solidStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_WALL(  Intl.intl("Mass Flux Wall"), "MASS FLUX WALL", 45,  QuantityType.SOLID, 0xE2, solidStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_TOTAL_MASS_FLUX_WALL(  Intl.intl("Total Mass Flux Wall"), "TOTAL MASS FLUX WALL", 45,  QuantityType.SOLID, 0xE2, solidStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_X(  Intl.intl("Mass Flux in X Direction"), "MASS FLUX X", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Y(  Intl.intl("Mass Flux in Y Direction"), "MASS FLUX Y", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Z(  Intl.intl("Mass Flux in Z Direction"), "MASS FLUX Z", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_X_TOTAL(  Intl.intl("Total Mass Flux in X Direction"), "TOTAL MASS FLUX X", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Y_TOTAL(  Intl.intl("Total Mass Flux in Y Direction"), "TOTAL MASS FLUX Y", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Z_TOTAL(  Intl.intl("Total Mass Flux in Z Direction"), "TOTAL MASS FLUX Z", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_X_ADVECTIVE(  Intl.intl("Advective Mass Flux in X Direction"), "ADVECTIVE MASS FLUX X", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Y_ADVECTIVE(  Intl.intl("Advective Mass Flux in Y Direction"), "ADVECTIVE MASS FLUX Y", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Z_ADVECTIVE(  Intl.intl("Advective Mass Flux in Z Direction"), "ADVECTIVE MASS FLUX Z", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_X_DIFFUSIVE(  Intl.intl("Diffusive Mass Flux in X Direction"), "DIFFUSIVE MASS FLUX X", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Y_DIFFUSIVE(  Intl.intl("Diffusive Mass Flux in Y Direction"), "DIFFUSIVE MASS FLUX Y", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),
  NOSPEC_MASS_FLUX_Z_DIFFUSIVE(  Intl.intl("Diffusive Mass Flux in Z Direction"), "DIFFUSIVE MASS FLUX Z", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME)),

  /**
   * fdsName is blank here. Because noStats() is empty, the constructor's blank-name warning is not
   * logged. A blank name combined with any statistic would log it.
   */
  VOLUME_FLOW_X(  Intl.intl("Volume Flow in X Direction"), "", 24,  QuantityType.GAS, 0x02, noStats()),
  VOLUME_FLOW_Y(  Intl.intl("Volume Flow in Y Direction"), "", 24,  QuantityType.GAS, 0x02, noStats()),
  VOLUME_FLOW_Z(  Intl.intl("Volume Flow in Z Direction"), "", 24,  QuantityType.GAS, 0x02, noStats()),
  /**
   * Typed SOLID with a blank fdsName and no statistics, so it is created through the no-argument
   * create().
   */
  VOLUME_FLOW_BOUNDARY(  Intl.intl("Volume Flow in X Direction"), "", 24,  QuantityType.SOLID, 0x02, noStats()),
  ENTHALPY_FLOW_X(  Intl.intl("Enthalpy Flow in X Direction"), "", 94,  QuantityType.GAS, 0x02, noStats()),
  ENTHALPY_FLOW_Y(  Intl.intl("Enthalpy Flow in Y Direction"), "", 94,  QuantityType.GAS, 0x02, noStats()),
  ENTHALPY_FLOW_Z(  Intl.intl("Enthalpy Flow in Z Direction"), "", 94,  QuantityType.GAS, 0x02, noStats()),
  ENTHALPY_FLOW_WALL(  Intl.intl("Enthalpy Wall"), "", 94,  QuantityType.SOLID, 0x02, noStats()),
  /**
   * Typed SOLID with a blank fdsName. Together with the wall variants below it covers the
   * non-directional flows.
   */
  NOSPEC_MASS_FLOW(  Intl.intl("Mass Flow"), "", 38,  QuantityType.SOLID, 0x02, noStats()),
  NOSPEC_MASS_FLOW_WALL(  Intl.intl("Mass Flow Wall"), "", 38,  QuantityType.SOLID, 0x02, noStats()),
  NOSPEC_TOTAL_MASS_FLOW_WALL(  Intl.intl("Total Mass Flow Wall"), "", 38,  QuantityType.SOLID, 0x02, noStats()),
  NOSPEC_MASS_FLOW_X(  Intl.intl("Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Y(  Intl.intl("Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Z(  Intl.intl("Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_X_TOTAL(  Intl.intl("Total Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Y_TOTAL(  Intl.intl("Total Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Z_TOTAL(  Intl.intl("Total Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_X_ADVECTIVE(  Intl.intl("Advective Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Y_ADVECTIVE(  Intl.intl("Advective Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Z_ADVECTIVE(  Intl.intl("Advective Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_X_DIFFUSIVE(  Intl.intl("Diffusive Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Y_DIFFUSIVE(  Intl.intl("Diffusive Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),
  NOSPEC_MASS_FLOW_Z_DIFFUSIVE(  Intl.intl("Diffusive Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats()),

  //endregion

  //region Devices

  LAYER_HEIGHT(  Intl.intl("Layer Height"), "LAYER HEIGHT", 0,  QuantityType.GAS, 0x08, gasNonIntegratedStats()),
  /**
   * Device-region constants use the regular gas statistic sets. The region comment groups them but
   * does not change how they are built.
   */
  LOWER_TEMPERATURE(  Intl.intl("Lower Temperature"), "LOWER TEMPERATURE", 1,  QuantityType.GAS, 0x08, gasNonIntegratedStats()),
  /**
   * Passes mixFracOnly as true, and like every six- or seven-argument constant it has no required
   * object types.
   */
  PATH_OBSCURATION(  Intl.intl("Path Obscuration"), "PATH OBSCURATION", 80,  QuantityType.GAS, 0x08, gasNonIntegratedStats(),  true),
  TRANSMISSION(  Intl.intl("Transmission"), "TRANSMISSION", 31,  QuantityType.GAS, 0x08, gasNonIntegratedStats()),
  UPPER_TEMPERATURE(  Intl.intl("Upper Temperature"), "UPPER TEMPERATURE", 1,  QuantityType.GAS, 0x08, gasNonIntegratedStats()),
  /**
   * Output mask 0x00 is stored unchanged. Statistics still come from gasNonIntegratedStats().
   */
  CHAMBER_OBSCURATION(  Intl.intl("Chamber Obscuration"), "CHAMBER OBSCURATION", 31,  QuantityType.GAS, 0x00, gasNonIntegratedStats()),
  LINK_TEMPERATURE(  Intl.intl("Link Temperature"), "LINK TEMPERATURE", 1,  QuantityType.GAS, 0x00, gasNonIntegratedStats()),
  SPRINKLER_LINK_TEMPERATURE(  Intl.intl("Sprinkler Link Temperature"), "SPRINKLER LINK TEMPERATURE", 1,  QuantityType.GAS, 0x00, gasNonIntegratedStats()),

  /**
   * Blank fdsName with noStats(), so no warning is logged. create() without arguments is the only
   * valid factory.
   */
  CONTROL_VALUE(  Intl.intl("Control Value"), "", 28,  QuantityType.GAS, 0x00, noStats()),

  //endregion

  //region Misc. Output Entries

  ACTUATED_SPRINKLERS(  Intl.intl("Actuated Sprinklers"), "ACTUATED SPRINKLERS", 28,  QuantityType.GAS, 0x01, noStats()),
  /**
   * Statistic-free scalar output, typed GAS.
   */
  CPU_TIME(  Intl.intl("CPU Time"), "CPU TIME", 2,  QuantityType.GAS, 0x01, noStats()),
  /**
   * Deprecated entry kept as a constant. isDeprecated() returns true for it, while create() and
   * checkArgs treat it like any other.
   */
  @FDSDeprecated( vFDS = "6.7.6", vPyro = 139) CPU_TIME_PER_STEP(  Intl.intl("CPU Time per Step"), "CPU TIME PER STEP", 2,  QuantityType.GAS, 0x01, noStats()),
  /**
   * Typed GAS with time-integrated gas statistics, although its output mask value matches several
   * SOLID entries.
   */
  DEPOSITION_VELOCITY(  Intl.intl("Deposition Velocity"), "DEPOSITION VELOCITY", 8,  QuantityType.GAS, 0x11, gasStats( Integral.TIME)),
  ITERATION(  Intl.intl("Iteration"), "ITERATION", 28,  QuantityType.GAS, 0x01, noStats()),
  NUMBER_OF_PARTICLES(  Intl.intl("Number of Particles"), "NUMBER OF PARTICLES", 28,  QuantityType.GAS, 0x01, noStats()),
  OPEN_NOZZLES(  Intl.intl("Open Nozzles"), "OPEN NOZZLES", 28,  QuantityType.GAS, 0x01, gasNonIntegratedStats()),
  /**
   * noStats() with a non-blank fdsName, so no warning is logged and isCompatible accepts only
   * null.
   */
  PRESSURE_ZONE(  Intl.intl("Pressure Zone"), "PRESSURE ZONE", 28,  QuantityType.GAS, 0x81, noStats()),
  TIME(  Intl.intl("Time"), "TIME", 2,  QuantityType.GAS, 0xE1, gasNonIntegratedStats()),
  TIME_STEP(  Intl.intl("Time Step"), "TIME STEP", 2,  QuantityType.GAS, 0x01, noStats()),
  @FDSDeprecated( vFDS = "6.3", vPyro = 85) TURBULENCE_RESOLUTION(  Intl.intl("Turbulence Resolution"), "TURBULENCE RESOLUTION", 28,  QuantityType.GAS, 0x81, noStats()),
  WALL_CLOCK_TIME(  Intl.intl("Wall Clock Time"), "WALL CLOCK TIME", 2,  QuantityType.GAS, 0x01, noStats()),
  WALL_CLOCK_TIME_ITERATIONS(  Intl.intl("Wall Clock Time Iterations"), "WALL CLOCK TIME ITERATIONS", 2,  QuantityType.GAS, 0x01, noStats()),

  //endregion

  //region Species Quantities

  AERO_VOLUME_FRACTION(  Intl.intl("Aerosol Volume Fraction"), "AEROSOL VOLUME FRACTION", 32,  QuantityType.GAS, 0xE1, gasNonIntegratedStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  /**
   * The trailing ExSpec.class is split by the constructor loop into requiredTypes {ExSpec} and
   * typeFilters {always-true}. A valid call is create(oneSpecies).
   */
  SPEC_MASS_FRACTION(  Intl.intl("Mass Fraction"), "MASS FRACTION", 18,  QuantityType.GAS, 0xE1, gasStats( Integral.MASS),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_VOLUME_FRACTION(  Intl.intl("Volume Fraction"), "VOLUME FRACTION", 32,  QuantityType.GAS, 0xE1, gasNonIntegratedStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_X(  Intl.intl("Mass Flux in X Direction"), "MASS FLUX X", 45,  QuantityType.GAS, 0xE1, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Y(  Intl.intl("Mass Flux in Y Direction"), "MASS FLUX Y", 45,  QuantityType.GAS, 0xE1, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Z(  Intl.intl("Mass Flux in Z Direction"), "MASS FLUX Z", 45,  QuantityType.GAS, 0xE1, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  /**
   * Unlike the X/Y/Z flux constants above, this one is SOLID. Its statistics therefore come from
   * solidStats(AREA, TIME), while the directional ones use gasStats.
   */
  SPEC_MASS_FLUX(  Intl.intl("Mass Flux"), "MASS FLUX", 45,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  /**
   * Same label, fdsName and unit type as DENSITY. The only difference is the required ExSpec
   * parameter and the SPECIES category.
   */
  SPEC_DENSITY(  Intl.intl("Density"), "DENSITY", 4,  QuantityType.GAS, 0xE1, gasStats( Integral.VOLUME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_VISIBILITY(  Intl.intl("Visibility"), "VISIBILITY", 16,  QuantityType.GAS, 0xE1, gasNonIntegratedStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_OPTICAL_DENSITY(  Intl.intl("Optical Density"), "OPTICAL DENSITY", 63,  QuantityType.GAS, 0xE1, gasNonIntegratedStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_SURFACE_DEPOSITION(  Intl.intl("Surface Deposition"), "SURFACE DEPOSITION", 83,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA),  QuantityCategory.SPECIES,  ExSpec.class),
  /**
   * The species variant uses fdsName "AMPUA_Z", while the particle variant PART_ACMPUA uses
   * "AMPUA". They share label and unit type but require different parameter classes.
   */
  SPEC_AMPUA(  Intl.intl("Accumulated Mass Per Unit Area"), "AMPUA_Z", 23,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_CPUA(  Intl.intl("Cooling Per Unit Area"), "CPUA_Z", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MPUA(  Intl.intl("Mass Per Unit Area"), "MPUA_Z", 23,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA),  QuantityCategory.SPECIES,  ExSpec.class),
  /**
   * Gas volume-integrated statistics with the species category. The output mask is passed as
   * given.
   */
  SPEC_MPUV(  Intl.intl("Mass Per Unit Volume"), "MPUV_Z", 4,  QuantityType.GAS, 0xC1, gasStats( Integral.VOLUME),  QuantityCategory.SPECIES,  ExSpec.class),

  /**
   * One required ExSpec parameter with area-and-time integrated solid statistics.
   */
  SPEC_MASS_FLUX_WALL(  Intl.intl("Mass Flux Wall"), "MASS FLUX WALL", 45,  QuantityType.SOLID, 0xE2, solidStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_TOTAL_MASS_FLUX_WALL(  Intl.intl("Total Mass Flux Wall"), "TOTAL MASS FLUX WALL", 45,  QuantityType.SOLID, 0xE2, solidStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_X_TOTAL(  Intl.intl("Total Mass Flux in X Direction"), "TOTAL MASS FLUX X", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Y_TOTAL(  Intl.intl("Total Mass Flux in Y Direction"), "TOTAL MASS FLUX Y", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Z_TOTAL(  Intl.intl("Total Mass Flux in Z Direction"), "TOTAL MASS FLUX Z", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_X_ADVECTIVE(  Intl.intl("Advective Mass Flux in X Direction"), "ADVECTIVE MASS FLUX X", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Y_ADVECTIVE(  Intl.intl("Advective Mass Flux in Y Direction"), "ADVECTIVE MASS FLUX Y", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Z_ADVECTIVE(  Intl.intl("Advective Mass Flux in Z Direction"), "ADVECTIVE MASS FLUX Z", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_X_DIFFUSIVE(  Intl.intl("Diffusive Mass Flux in X Direction"), "DIFFUSIVE MASS FLUX X", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Y_DIFFUSIVE(  Intl.intl("Diffusive Mass Flux in Y Direction"), "DIFFUSIVE MASS FLUX Y", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLUX_Z_DIFFUSIVE(  Intl.intl("Diffusive Mass Flux in Z Direction"), "DIFFUSIVE MASS FLUX Z", 45,  QuantityType.GAS, 0xE2, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.SPECIES,  ExSpec.class),

  /**
   * Blank fdsName with an empty statistic set and one ExSpec parameter. The constructor logs
   * nothing and builds a one-element requiredTypes.
   */
  SPEC_MASS_FLOW(  Intl.intl("Mass Flow"), "", 38,  QuantityType.SOLID, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_WALL(  Intl.intl("Mass Flow Wall"), "", 38,  QuantityType.SOLID, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_TOTAL_MASS_FLOW_WALL(  Intl.intl("Total Mass Flow Wall"), "", 38,  QuantityType.SOLID, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  /**
   * Same pattern as the other species mass-flow entries: a blank fdsName, noStats() and one ExSpec
   * parameter.
   */
  SPEC_MASS_FLOW_X(  Intl.intl("Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Y(  Intl.intl("Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Z(  Intl.intl("Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_X_TOTAL(  Intl.intl("Total Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Y_TOTAL(  Intl.intl("Total Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Z_TOTAL(  Intl.intl("Total Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_X_ADVECTIVE(  Intl.intl("Advective Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Y_ADVECTIVE(  Intl.intl("Advective Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Z_ADVECTIVE(  Intl.intl("Advective Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_X_DIFFUSIVE(  Intl.intl("Diffusive Mass Flow in X Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Y_DIFFUSIVE(  Intl.intl("Diffusive Mass Flow in Y Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),
  SPEC_MASS_FLOW_Z_DIFFUSIVE(  Intl.intl("Diffusive Mass Flow in Z Direction"), "", 38,  QuantityType.GAS, 0x02, noStats(),  QuantityCategory.SPECIES,  ExSpec.class),

  //endregion

  //region Material Quantities

  MATL_DENSITY(  Intl.intl("Density"), "", 4,  QuantityType.GAS, 0x100, gasStats( Integral.VOLUME),  QuantityCategory.MATERIAL,  Material.class),
  /**
   * Material-category solid quantity with volume-integrated solid statistics and one Material
   * parameter.
   */
  MATL_SOLID_DENSITY(  Intl.intl("Solid Density"), "SOLID DENSITY", 4,  QuantityType.SOLID, 0x01, solidStats( Integral.VOLUME),  QuantityCategory.MATERIAL,  Material.class),

  //endregion

  //region Particle Quantities

  PART_ACMPUA(  Intl.intl("Accumulated Mass Per Unit Area"), "AMPUA", 23,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA),  QuantityCategory.PARTICLE,  Particle.class, new MasslessPartFilter()),
  /**
   * The args pair Particle.class with a MasslessPartFilter. In the constructor loop i=0 reads
   * Particle.class, then args[1] is a Predicate, so it becomes the filter and i jumps to 2. The
   * result is requiredTypes {Particle} and typeFilters {MasslessPartFilter}, so tracer particles
   * fail checkArgs.
   */
  PART_CPUA(  Intl.intl("Cooling Per Unit Area"), "CPUA", 33,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA),  QuantityCategory.PARTICLE,  Particle.class, new MasslessPartFilter()),
  /**
   * Same Particle-plus-filter pairing, with gas area-and-time statistics.
   */
  PART_MASS_FLUX_X(  Intl.intl("Mass Flux of Particles in X Direction"), "PARTICLE FLUX X", 45,  QuantityType.GAS, 0xC0, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.PARTICLE,  Particle.class, new MasslessPartFilter()),
  PART_MASS_FLUX_Y(  Intl.intl("Mass Flux of Particles in Y Direction"), "PARTICLE FLUX Y", 45,  QuantityType.GAS, 0xC0, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.PARTICLE,  Particle.class, new MasslessPartFilter()),
  PART_MASS_FLUX_Z(  Intl.intl("Mass Flux of Particles in Z Direction"), "PARTICLE FLUX Z", 45,  QuantityType.GAS, 0xC0, gasStats( Integral.AREA,  Integral.TIME),  QuantityCategory.PARTICLE,  Particle.class, new MasslessPartFilter()),
  PART_MPUA(  Intl.intl("Mass Per Unit Area"), "MPUA", 23,  QuantityType.SOLID, 0x11, solidStats( Integral.AREA),  QuantityCategory.PARTICLE,  Particle.class, new MasslessPartFilter()),
  PART_MPUV(  Intl.intl("Mass Per Unit Volume"), "MPUV", 4,  QuantityType.GAS, 0xC1, gasStats( Integral.VOLUME),  QuantityCategory.PARTICLE,  Particle.class, new MasslessPartFilter()),

  //endregion

  //region HVAC

  HVAC_AIRCOIL_HEAT_EXCHANGE(  Intl.intl("Heat Exchange Rate for an Aircoil"), "AIRCOIL HEAT EXCHANGE", 37,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  /**
   * HVAC duct quantity with one HvacDuct parameter and no statistics. Its non-blank fdsName with
   * empty stats does not trigger the warning.
   */
  HVAC_DUCT_DENSITY(  Intl.intl("Density of the Flow in a Duct"), "DUCT DENSITY", 4,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_CELL_DENSITY(  Intl.intl("Gas density in a Duct cell"), "DUCT CELL DENSITY", 4,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  /**
   * Two classes with no predicate between them. In the loop i=0 takes HvacDuct.class, and args[1]
   * is a Class, not a Predicate, so the duct gets the always-true filter. i=1 then takes
   * ExSpec.class. checkArgs needs exactly two objects, duct first and species second.
   */
  HVAC_DUCT_CELL_MASS_FRACTION(  Intl.intl("Mass fraction of a species in a Duct cell"), "DUCT CELL MASS FRACTION", 18,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class,  ExSpec.class),
  HVAC_DUCT_CELL_TEMPERATURE(  Intl.intl("Gas temperature in a Duct cell"), "DUCT CELL TEMPERATURE", 1,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_DUCT_CELL_VOLUME_FRACTION(  Intl.intl("Volume fraction of a species in a Duct cell"), "DUCT CELL VOLUME FRACTION", 32,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class,  ExSpec.class),
  HVAC_DUCT_ENTHALPY_FLOW(  Intl.intl("Enthalpy flow in a Duct"), "DUCT ENTHALPY FLOW", 62,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_DUCT_LOSS(  Intl.intl("Total flow loss coefficient for a Duct"), "DUCT LOSS", 28,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_DUCT_MASS_FLOW(  Intl.intl("Mass Flow in a Duct"), "DUCT MASS FLOW", 38,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_DUCT_MASS_FRACTION(  Intl.intl("Mass Fraction of a Species in a Duct"), "DUCT MASS FRACTION", 18,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class,  ExSpec.class),
  HVAC_DUCT_TEMPERATURE(  Intl.intl("Temperature of the Flow in a Duct"), "DUCT TEMPERATURE", 1,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_DUCT_VELOCITY(  Intl.intl("Velocity of a Duct"), "DUCT VELOCITY", 8,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_DUCT_VOLUME_FLOW(  Intl.intl("Volumetric Flow in a Duct"), "DUCT VOLUME FLOW", 24,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_DUCT_VOLUME_FRACTION(  Intl.intl("Volume Fraction of a Species in a Duct"), "DUCT VOLUME FRACTION", 32,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class,  ExSpec.class),
  /**
   * Deprecated HVAC entry. Its construction is identical to the undeprecated duct quantities.
   */
  @FDSDeprecated( vFDS = "6.8.0", vPyro = 162) HVAC_DUCT_ENERGY_FLOW(  Intl.intl("Energy Flow in a Duct"), "DUCT ENERGY FLOW", 37,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  HVAC_FAN_PRESSURE(  Intl.intl("Pressure output of a Fan in a Duct"), "FAN PRESSURE", 39,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  HvacDuct.class),
  /**
   * Typed HVAC_NODE and needs an HvacNode followed by an ExSpec, in that order.
   */
  HVAC_FILTER_LOADING(  Intl.intl("Loading of a Species in a Filter"), "FILTER LOADING", 77,  QuantityType.HVAC_NODE, 0x00, noStats(),  QuantityCategory.HVAC,  HvacNode.class,  ExSpec.class),
  HVAC_FILTER_LOSS(  Intl.intl("Flow Loss through a Filter"), "FILTER LOSS", 28,  QuantityType.HVAC_NODE, 0x00, noStats(),  QuantityCategory.HVAC,  HvacNode.class),
  HVAC_NODE_DENSITY(  Intl.intl("Density of the Flow through a Node"), "NODE DENSITY", 4,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class),
  HVAC_NODE_ENTHALPY(  Intl.intl("Enthalpy of the Flow through a Node"), "NODE ENTHALPY", 62,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class),
  HVAC_NODE_SENSIBLE_ENTHALPY(  Intl.intl("Sensible Enthalpy of the Flow through a Node"), "NODE SENSIBLE ENTHALPY", 62,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class),
  HVAC_NODE_MASS_FRACTION(  Intl.intl("Mass Fraction of a Species in a Node"), "NODE MASS FRACTION", 18,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class,  ExSpec.class),
  HVAC_NODE_PRESSURE(  Intl.intl("Pressure of a Node"), "NODE PRESSURE", 39,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class),
  /**
   * Lists HvacNode.class twice, so requiredTypes has length two and both positions accept any
   * HvacNode. Order is kept as given.
   */
  HVAC_NODE_PRESSURE_DIFFERENCE(  Intl.intl("Pressure Difference between Two Nodes"), "NODE PRESSURE DIFFERENCE", 39,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class,  HvacNode.class),
  HVAC_NODE_TEMPERATURE(  Intl.intl("Temperature of the Flow through a Node"), "NODE TEMPERATURE", 1,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class),
  HVAC_NODE_VOLUME_FRACTION(  Intl.intl("Volume Fraction of a Species in a Node"), "NODE VOLUME FRACTION", 32,  QuantityType.HVAC_NODE, 0x0, noStats(),  QuantityCategory.HVAC,  HvacNode.class,  ExSpec.class),

  /**
   * OUT_ entries pass a category but no object types, so requiredTypes is empty and only create()
   * without arguments applies. This differs from the matching HVAC_ constant, which needs an
   * HvacDuct.
   */
  OUT_HVAC_AIRCOIL_HEAT_EXCHANGE(  Intl.intl("Heat Exchange Rate for an Aircoil"), "AIRCOIL HEAT EXCHANGE", 37,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC),
  /**
   * Same label and fdsName as HVAC_DUCT_DENSITY, with no required objects and a different output
   * mask.
   */
  OUT_HVAC_DUCT_DENSITY(  Intl.intl("Density of the Flow in a Duct"), "DUCT DENSITY", 4,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_CELL_DENSITY(  Intl.intl("Gas density in a Duct cell"), "DUCT CELL DENSITY", 4,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC),
  /**
   * The only argument is ExSpec.class, so this OUT_ variant still needs one species object but no
   * duct.
   */
  OUT_HVAC_DUCT_CELL_MASS_FRACTION(  Intl.intl("Mass fraction of a species in a Duct cell"), "DUCT CELL MASS FRACTION", 18,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  ExSpec.class),
  OUT_HVAC_DUCT_CELL_TEMPERATURE(  Intl.intl("Gas temperature in a Duct cell"), "DUCT CELL TEMPERATURE", 1,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_DUCT_CELL_VOLUME_FRACTION(  Intl.intl("Volume fraction of a species in a Duct cell"), "DUCT CELL VOLUME FRACTION", 32,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC,  ExSpec.class),
  OUT_HVAC_DUCT_ENTHALPY_FLOW(  Intl.intl("Enthalpy flow in a Duct"), "DUCT ENTHALPY FLOW", 62,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_DUCT_LOSS(  Intl.intl("Total flow loss coefficient for a Duct"), "DUCT LOSS", 28,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_DUCT_MASS_FLOW(  Intl.intl("Mass Flow in a Duct"), "DUCT MASS FLOW", 38,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_DUCT_MASS_FRACTION(  Intl.intl("Mass Fraction of a Species in a Duct"), "DUCT MASS FRACTION", 18,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC,  ExSpec.class),
  OUT_HVAC_DUCT_TEMPERATURE(  Intl.intl("Temperature of the Flow in a Duct"), "DUCT TEMPERATURE", 1,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_DUCT_VELOCITY(  Intl.intl("Velocity of a Duct"), "DUCT VELOCITY", 8,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_DUCT_VOLUME_FLOW(  Intl.intl("Volumetric Flow in a Duct"), "DUCT VOLUME FLOW", 24,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_DUCT_VOLUME_FRACTION(  Intl.intl("Volume Fraction of a Species in a Duct"), "DUCT VOLUME FRACTION", 32,  QuantityType.HVAC_DUCT, 0x200, noStats(),  QuantityCategory.HVAC,  ExSpec.class),
  OUT_HVAC_FAN_PRESSURE(  Intl.intl("Pressure output of a fan in a Duct"), "FAN PRESSURE", 39,  QuantityType.HVAC_DUCT, 0x00, noStats(),  QuantityCategory.HVAC),
  /**
   * Typed HVAC_NODE with one required ExSpec and no node parameter.
   */
  OUT_HVAC_FILTER_LOADING(  Intl.intl("Loading of a Species in a Filter"), "FILTER LOADING", 77,  QuantityType.HVAC_NODE, 0x00, noStats(),  QuantityCategory.HVAC,  ExSpec.class),
  OUT_HVAC_FILTER_LOSS(  Intl.intl("Flow Loss through a Filter"), "FILTER LOSS", 28,  QuantityType.HVAC_NODE, 0x00, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_NODE_DENSITY(  Intl.intl("Density of the Flow through a Node"), "NODE DENSITY", 4,  QuantityType.HVAC_NODE, 0x400, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_NODE_ENTHALPY(  Intl.intl("Enthalpy of the Flow through a Node"), "NODE ENTHALPY", 62,  QuantityType.HVAC_NODE, 0x400, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_NODE_SENSIBLE_ENTHALPY(  Intl.intl("Sensible Enthalpy of the Flow through a Node"), "NODE SENSIBLE ENTHALPY", 62,  QuantityType.HVAC_NODE, 0x400, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_NODE_MASS_FRACTION(  Intl.intl("Mass Fraction of a Species in a Node"), "NODE MASS FRACTION", 18,  QuantityType.HVAC_NODE, 0x400, noStats(),  QuantityCategory.HVAC,  ExSpec.class),
  OUT_HVAC_NODE_PRESSURE(  Intl.intl("Pressure of a Node"), "NODE PRESSURE", 39,  QuantityType.HVAC_NODE, 0x400, noStats(),  QuantityCategory.HVAC),
  /**
   * Unlike the other OUT_ node entries, this one passes output mask 0x00. It has no required
   * objects.
   */
  OUT_HVAC_NODE_PRESSURE_DIFFERENCE(  Intl.intl("Pressure Difference between Two Nodes"), "NODE PRESSURE DIFFERENCE", 39,  QuantityType.HVAC_NODE, 0x00, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_NODE_TEMPERATURE(  Intl.intl("Temperature of the Flow through a Node"), "NODE TEMPERATURE", 1,  QuantityType.HVAC_NODE, 0x400, noStats(),  QuantityCategory.HVAC),
  OUT_HVAC_NODE_VOLUME_FRACTION(  Intl.intl("Volume Fraction of a Species in a Node"), "NODE VOLUME FRACTION", 32,  QuantityType.HVAC_NODE, 0x400, noStats(),  QuantityCategory.HVAC,  ExSpec.class),

  //endregion

  //region Experimental

  CELL_U(  Intl.intl("Cell U"), "CELL U", 8,  QuantityType.GAS, 0xA1, gasStats( Integral.TIME)),
  /**
   * Experimental gas entries use time-integrated gas statistics like the velocity components.
   */
  CELL_V(  Intl.intl("Cell V"), "CELL V", 8,  QuantityType.GAS, 0xA1, gasStats( Integral.TIME)),
  CELL_W(  Intl.intl("Cell W"), "CELL W", 8,  QuantityType.GAS, 0xA1, gasStats( Integral.TIME)),
  /**
   * Typed SOLID with no statistics. Only a null statistic is compatible.
   */
  YPLUS(  Intl.intl("Viscous Wall Units"), "VISCOUS WALL UNITS", 28,  QuantityType.SOLID, 0x11, noStats()),
  /**
   * Typed GAS with no statistics and no required objects.
   */
  PDPA(  Intl.intl("Particle Diagnostics"), "PDPA", 28,  QuantityType.GAS, 0x01, noStats()),

  //endregion

  //region Significance Free

  INTEGRATED_INTENSITY(  Intl.intl("Integrated Intensity"), "INTEGRATED INTENSITY", 22,  QuantityType.GAS, 0xE1, gasStats( Integral.AREA)),
  /**
   * Volume-integrated gas statistics.
   */
  RADIATION_LOSS(  Intl.intl("Radiation Loss"), "RADIATION LOSS", 25,  QuantityType.GAS, 0xE1, gasStats( Integral.VOLUME)),
  /**
   * Gas non-integrated statistics with output mask 0x80.
   */
  CHEMISTRY_ITER(  Intl.intl("Chemical Subiterations"), "CHEMICAL SUBITERATIONS", 28,  QuantityType.GAS, 0x80, gasNonIntegratedStats()),

  //endregion
  ;

  /**
   * Holds the localized label passed first to each constructor. It does not replace the enum's
   * name() method: isDeprecated() calls name() to get the constant's identifier, not this label.
   */
  public final String name;
  /**
   * May be blank, and several constants share the same value, so it does not identify a single
   * constant.
   */
  public final String fdsName;
  /**
   * Base unit type. testValidStatUnits passes it to QuantityStat.tryToStatUnit to derive units for
   * spatial and temporal statistics.
   */
  public final int unitType;
  public final QuantityType quantityType;     // Categorizes an output quantity by the entity that contains it
  public final long outputTypes;  // Bitmask of the output types for this quantity.
  /**
   * True only when the seven-argument boolean constructor is called with true. The category
   * constructor always passes false.
   */
  public final boolean mixFracOnly;
  /**
   * Either an immutable empty Set.of() from noStats() or an EnumSet built by stats(). isCompatible
   * and testValidStatUnits both read it.
   */
  public final Set<QuantityStat> statistics;
  /**
   * The category's string form, or null when no QuantityCategory was given (the six-argument and
   * boolean constructors).
   */
  public final String category;
  /** This is how many objects can be parameters for the quantity. All of the indices of the array should be non-{@code null}. */
  public final Class<? extends IPyroObject>[] requiredTypes;
  /** Allows to filter-out, or to filter-in objects to be used as parameters for the quantity. This
   * accepts parameter objects up to that of {@link #requiredTypes}. */
  public final Predicate[] typeFilters;

  /**
   * Delegates with mixFracOnly false, which in turn passes a null category and an empty args list.
   */
  Quantity(String name, String fdsName, int unitType, QuantityType quantityType, long outputTypes, Set<QuantityStat> stats)
  {
    this(name, fdsName, unitType, quantityType, outputTypes, stats, false);
  }

  /**
   * Note that stats comes before category here but after it in the full constructor. The
   * delegation reorders them and fixes mixFracOnly at false.
   */
  Quantity(String name, String fdsName, int unitType, QuantityType quantityType,
      long outputTypes, Set<QuantityStat> stats, QuantityCategory category, Object... args)
  {
    this(name, fdsName, unitType, quantityType, outputTypes, false, category, stats, args);
  }

  /**
   * Passes a null category and no varargs, so requiredTypes and typeFilters end up as empty
   * arrays.
   */
  Quantity(String name, String fdsName, int unitType, QuantityType quantityType,
      long outputTypes, Set<QuantityStat> stats, boolean mixFracOnly)
  {
    this(name, fdsName, unitType, quantityType, outputTypes, mixFracOnly, null, stats);
  }

  /** {@code args} lists the required object types, each optionally followed by a filter predicate. */
  Quantity(String name, String fdsName, int unitType, QuantityType quantityType,
      long outputTypes, boolean mixFracOnly, QuantityCategory category,
      Set<QuantityStat> stats, Object... args)
  {
    // The assignments must come before testValidStatUnits at the end, because that method reads
    // name, unitType and statistics.
    this.name = name;
    this.fdsName = fdsName;
    this.unitType = unitType;
    this.quantityType = quantityType;
    this.outputTypes = outputTypes;
    this.mixFracOnly = mixFracOnly;
    this.statistics = stats;
    // Guards against the null category passed by the boolean constructor.
    this.category = category == null ? null : category.category;

    // Only logged, since some quantities have statistics without an FDS name.
    if (fdsName.isBlank() && !stats.isEmpty())
      TeciLogging.log(TeciLogging.getEnumLogger(), Level.WARNING, "[Quantity:%s] fdsName is blank, but statistics are supported. If this is an actual FDS quantity, make sure there is special handling for this quantity in %s.renderQuantity() and parseQuantity(). Otherwise, remove the statistics.", new Object[]{name, FDS6QuantityMap.class.getSimpleName()});

    // Raw Class is used because an array of the generic type Class<? extends IPyroObject> cannot
    // be created directly. The raw array from toArray is assigned to the field unchecked.
    final var types = new ArrayList<Class>();
    final var filters = new ArrayList<Predicate<? extends IPyroObject>>();
    // The index advances inside the body. Each pass consumes one Class and, when present, the
    // Predicate right after it. For (Particle.class, filter) i goes 0, 1, 2; for (HvacDuct.class,
    // ExSpec.class) each class gets its own pass.
    for (int i = 0; i < args.length;)
    {
      // Every position reached here must hold a Class. A Predicate in first place, or two
      // Predicates in a row, fails this cast with a ClassCastException during enum initialization.
      var type = (Class)args[i];
      // The always-true default keeps every typeFilters slot non-null and paired with its type, so
      // checkArgs can test each index without a null check.
      var filter = (Predicate)Predicates.alwaysTrue();
      // The pre-increment moves past the type first. The bounds check prevents reading past the
      // end when a type is the last argument.
      if (++i < args.length && args[i] instanceof Predicate)
      {
        filter = (Predicate)args[i]; i++;
      }
      types.add(type);
      filters.add(filter);
    }

    // The two arrays are built in the same loop and therefore have equal length. typeFilters[i]
    // always belongs to requiredTypes[i], which checkArgs relies on.
    this.requiredTypes = types.toArray(new Class[types.size()]);
    this.typeFilters = filters.toArray(new Predicate[filters.size()]);

    // Runs only when assertions are enabled for this class. testValidStatUnits always returns true
    // and reports a missing unit through its own assert false. An AssertionError thrown from an
    // enum constructor fails class initialization.
    assert testValidStatUnits();
  }

  /** Tests that this quantity, for all valid statistic combinations, has a unit-type either
   *  passed or when applied can be accessed by name from the {@link UnitSystem} {@code .class}. */
  private boolean testValidStatUnits()
  {
    // Each dimension's list starts with null, meaning "no statistic" in that dimension.
    final Function<QuantityStat.Type,List<QuantityStat>> getStats = (temporalOrSpatial) ->
      Stream.concat(Stream.of((QuantityStat)null),
          statistics.stream().filter(stat -> stat.type == temporalOrSpatial))
        .toList();
    // With an empty statistics set, both lists are just [null], so the only pairing is (null,
    // null), which is skipped below.
    final var spatialStats = getStats.apply(QuantityStat.Type.SPATIAL);
    final var temporalStats = getStats.apply(QuantityStat.Type.TEMPORAL);

    // Now test all of the combinations for valid units...
    final var tryStat =
      (QuadFunction<QuantityStat,QuantityStat,Integer,QuantityStat,Integer>)
      (spatial, temporal, baseUnitType, stat) -> {
        // The lambda turns a base unit and one statistic into the derived unit. The spatial and
        // temporal arguments are used only in the failure message.
        try
        {
          // A null statistic means that dimension adds nothing, so the base unit passes through
          // unchanged.
          if (stat == null)
            return (Integer)baseUnitType;

          // May throw MissingUnitTypeException when no unit type exists for the derived
          // combination.
          return (Integer)stat.tryToStatUnit(baseUnitType);
        }
        catch (QuantityStat.MissingUnitTypeException e)
        {
          // Carries the constant name, both statistic display names (or "[none]") and the missing
          // unit name from the exception message. The failure therefore points at the exact
          // pairing.
          assert false :
            String.format("[Quantity=%s] Statistic combo, '%s':'%s', " +
                "requires a unit type for '%s' in %s.class.",
              name, spatial!=null?spatial.displayName:"[none]",
              temporal!=null?temporal.displayName:"[none]", e.getMessage(),
              UnitSystem.class.getSimpleName());
        }
        // The compiler does not treat assert false as terminating, so a return is still required.
        // Within this assertion-only check the value is not used for a failing pairing.
        return -1;
      };

    // The spatial unit is derived first and then used as the base for each temporal statistic. For
    // a pair (S, T) the checked unit is T.tryToStatUnit(S.tryToStatUnit(unitType)); with spatial
    // null, spatialUnit is just unitType.
    for (var spatial : spatialStats)
    {
      var spatialUnit = tryStat.apply(spatial, null, unitType, spatial);

      for (var temporal : temporalStats)
      {
        // The all-null pairing has nothing to check, and incompatible spatial/temporal pairs are
        // not valid output combinations, so both are skipped. A non-null spatial with null
        // temporal still passes and simply returns spatialUnit.
        if ((spatial == null && temporal == null) ||
            (spatial != null && temporal != null &&
             !spatial.isCompatibleWith(temporal)))
          continue;

        // The derived unit is discarded. Only the exception path inside tryStat matters.
        tryStat.apply(spatial, temporal, spatialUnit, temporal);
      }
    }

    return true;
  }

  /** Returns {@code true} if this quantity is marked as deprecated. */
  public boolean isDeprecated()
  {
    try
    {
      // Every enum constant is a public static field named by name(), so the lookup resolves for
      // each constant. The check works because FDSDeprecated has runtime retention.
      return Quantity.class.getField(name())
          .isAnnotationPresent(FDSDeprecated.class);
    }
    catch (final NoSuchFieldException e)
    {
      // Not reachable for any declared constant, since each has a matching field. The assert flags
      // it if reflection ever fails.
      assert false;
      return false;
    }
  }

  //--

  /** Creates a 'non-object' quantity. */
  public StaticQuantity create()
  {
    // Checked only with assertions on. Overload resolution picks this method for a call with no
    // arguments, ahead of the varargs create.
    assert requiredTypes.length == 0;
    return new StaticQuantity(this);
  }

  /** Creates a quantity that references setting object(s). The {@code args} must match the required
   * types of the quantity (see {@link #requiredTypes}). */
  public ObjectQuantity create(IPyroObject... args)
  {
    // Rejects an empty argument list and any args that fail checkArgs. Quantities with no required
    // types are expected to use create() instead.
    assert args.length > 0 && isValidArgs(args);
    return new ObjectQuantity<>(this, args);
  }

  /** Creates a quantity from parameters passed in a collection. */
  public IQuantity create(Collection<? extends IPyroObject> args)
  {
    // The collection is copied into an array so the varargs checks in isValidArgs can run on it.
    final var vargs = args.toArray(new IPyroObject[args.size()]);
    assert isValidArgs(vargs);
    // The result type depends on requiredTypes, not on the collection's size. A quantity with no
    // required types always yields a StaticQuantity.
    if (requiredTypes.length > 0)
      return new ObjectQuantity<>(this, vargs);
    else
      return new StaticQuantity(this);
  }

  //--

  /** Returns {@code true} if {@code args} are accepted by the quantity. */
  public boolean isValidArgs(final IPyroObject... args)
  {
    // Any exception from checkArgs, including a wrong count, wrong class or rejected filter, maps
    // to false. The message is dropped.
    try { checkArgs(args); return true; }
    catch (final Exception e) { return false; }
  }

  /** Throws an exception if {@code args} are not accepted by the quantity. */
  public void checkArgs(final IPyroObject... args)
  throws Exception
  {
    // Checking the count first keeps the index loop within both parallel arrays. For a two-type
    // HVAC quantity, passing one object fails here with "2 objects must be specified."
    if (args.length != requiredTypes.length)
    {
      final String msg =
          String.format(Intl.intl("%d objects must be specified."), requiredTypes.length);
      throw new Exception(msg);
    }

    for (int i = 0; i < args.length; i++)
    {
      final var type = requiredTypes[i];
      // Class.isInstance returns false for null, so a null argument is reported as a type mismatch
      // at its zero-based position.
      if (!type.isInstance(args[i]))
      {
        final String msg =
            String.format(Intl.intl("Object %1$d must be a %2$s."),
                i, TVEntryPoints.ep(type).getCategoryName(args[i]));
        throw new Exception(msg);
      }
      // The filter runs only after the type check passes, so the cast cannot fail. For the default
      // always-true filter this test never rejects.
      if (!typeFilters[i].test((Object)type.cast(args[i])))
      {
        // The filter's toString becomes the error message. For MasslessPartFilter that is the
        // localized "Particle must have mass."
        final String msg = typeFilters[i].toString();
        throw new Exception(msg);
      }
    }
  }

  /**
   * Equals the number of Class entries given to the constructor. It is 0 for constants created
   * without object types and 2 for the HVAC pair quantities.
   */
  public int getNumArgs()
  {
    return requiredTypes.length;
  }

  //--

  public boolean isCompatible(final QuantityStat stat)
  {
    // A null statistic means no statistic was chosen and is always accepted. Otherwise the
    // statistic must be in the set built at construction.
    return stat == null || statistics.contains(stat);
  }


  //region Private Quantity Statistics Accessors

  private static Set<QuantityStat> noStats()
  {
    // Shared immutable empty set. The blank-fdsName warning is skipped for these quantities.
    return Set.of();
  }

  private static final Set<QuantityStat> gasNonIntegratedStats()
  {
    // With no integrals, stats() keeps only statistics whose integral is NONE.
    return gasStats();
  }

  private static final Set<QuantityStat> gasStats(final Integral... integrals)
  {
    // Statistics must list GAS among their quantityTypes to be kept.
    return stats(QuantityType.GAS, integrals);
  }

  private static final Set<QuantityStat> solidNonIntegratedStats()
  {
    return solidStats();
  }

  private static final Set<QuantityStat> solidStats(final Integral... integrals)
  {
    // Statistics must list SOLID among their quantityTypes to be kept.
    return stats(QuantityType.SOLID, integrals);
  }

  private static final Set<QuantityStat> stats(
      final QuantityType type, final Integral... integralTypes)
  {
    // integrals is added to on the next line, so the set built here must be a mutable EnumSet.
    final var integrals = theUtil.toEnumSet(Integral.class, integralTypes);
    // Adding NONE means every non-empty statistic set includes the non-integrated statistics for
    // its type. For example, gasStats(Integral.MASS) filters on {MASS, NONE}.
    integrals.add(Integral.NONE); // Add the non-integral.

    // Only non-deprecated statistics are candidates. Collecting into an EnumSet keeps them in
    // QuantityStat declaration order and gives fast contains checks.
    return QuantityStat.nonDeprecated()
        .filter(stat -> stat.quantityTypes.contains(type))
        .filter(stat -> integrals.contains(stat.integral))
        .collect(Collectors.toCollection(() -> EnumSet.noneOf(QuantityStat.class)));
  }

  //endregion

  //region Object-Quantity Type Filters

  private static class MasslessPartFilter implements Predicate<Particle>
  {
    @Override
    public boolean test(final Particle o)
    {
      // Rejects particles of type TRACER and accepts all other types. checkArgs applies it only
      // after confirming the argument is a Particle.
      return !o.isType(Particle.Type.TRACER);
    }

    @Override
    public String toString()
    {
      // checkArgs uses this text as the exception message when test returns false.
      return Intl.intl("Particle must have mass.");
    }
  }

  //endregion

  /** Marks an output quantity as deprecated by FDS since version {@code vFDS}. */
  @Retention(RetentionPolicy.RUNTIME)
  public @interface FDSDeprecated
  {
    /** The version of FDS that deprecated this quantity. */
    String vFDS();
    /** The version number of this class when the deprecation was added. */
    int vPyro();
  }
}
