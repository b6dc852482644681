/*
 * SIUS maps the integer quantity ids declared in UnitSystem to JScience units for the SI system. A
 * static initializer fills one shared map once, when the class loads. getUnit, the static unit
 * helper, streamUnits and newud all read that map, so every instance sees the same table. The
 * inherited getType scans streamUnits for an equal unit first, and for a compatible one only when
 * asked to. An id without an entry yields null from every lookup.
 */
package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class SIUS extends UnitSystem {
  /**
   * Keyed by the UnitSystem type constants, and written only in the static block below. A repeated
   * put for the same key would silently replace the earlier unit.
   */
  private static final Map<Integer, Unit> s_unitMap = new HashMap<>();
  static {
    // Not every entry is a coherent SI unit. PIPE_PRESSURE uses bar, ANGLE uses degrees, and
    // VOLUME_FLOW_RATE uses litres per minute.
    s_unitMap.put(LENGTH, SI.METER);
    s_unitMap.put(TEMP, SI.CELSIUS);
    s_unitMap.put(TIME, SI.SECOND);
    s_unitMap.put(AMBIENT_PRESSURE, SI.PASCAL);
    s_unitMap.put(PIPE_PRESSURE, NonSI.BAR);
    s_unitMap.put(ANGLE, NonSI.DEGREE_ANGLE);

    // label changes only the symbol shown for the unit, here to an HTML string. The quantity is
    // still the square root of metre times second.
    s_unitMap.put(RTI, SI.METER.multiply(SI.SECOND).root(2).label("<html>&#8730(m&#183s)</html>"));
    s_unitMap.put(DENSITY, SI.KILOGRAM.divide(SI.METER.pow(3)));
    s_unitMap.put(LAPSE_RATE, SI.KELVIN.divide(SI.METER));
    s_unitMap.put(ACCEL, SI.METER.divide(SI.SECOND.pow(2)));
    s_unitMap.put(VELOCITY, SI.METER.divide(SI.SECOND));
    s_unitMap.put(SMALL_LENGTH, SI.MILLI(SI.METER));
    s_unitMap.put(SPEC_ENERGY, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
    s_unitMap.put(SPEC_HEAT, SI.KILO(SI.JOULE).divide(SI.KILOGRAM).divide(SI.KELVIN));
    s_unitMap.put(ABSORPTION_COEFFICIENT, SI.METER.pow(-1));
    s_unitMap.put(ENERGY_PER_MOL, SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE)));
    // VISIBILITY holds the same unit as LENGTH, and several other pairs share one unit. getType on
    // such a unit returns whichever id the HashMap iterates first, which depends on hash order,
    // not on insertion order.
    s_unitMap.put(VISIBILITY, SI.METER);
    s_unitMap.put(MOLECULAR_WEIGHT, SI.GRAM.divide(SI.MOLE));
    // alternate gives a dimensionless unit with its own symbol, so mass fractions display as kg/kg
    // rather than as a bare number.
    s_unitMap.put(MASS_FRACTION, Unit.ONE.alternate("kg/kg"));
    s_unitMap.put(DIFFUSION, SI.METER.pow(2).divide(SI.SECOND));
    s_unitMap.put(CONDUCTIVITY, SI.WATT.divide(SI.METER).divide(SI.KELVIN));
    s_unitMap.put(CONVECTION, SI.WATT.divide(SI.METER.pow(2)).divide(SI.KELVIN));
    s_unitMap.put(BURNING_RATE, SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND));

    s_unitMap.put(EXTINGUISHING_COEFFICIENT, SI.METER.pow(2).divide(SI.KILOGRAM.multiply(SI.SECOND)));
    s_unitMap.put(HRRPUL, SI.KILO(SI.WATT).divide(SI.METER));
    s_unitMap.put(HRRPUA, SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
    s_unitMap.put(HRRPUV, SI.KILO(SI.WATT).divide(SI.METER.pow(3)));
    s_unitMap.put(SURFACE_DENSITY, SI.KILOGRAM.divide(SI.METER.pow(2)));
    s_unitMap.put(VOLUME_FLUX, SI.METER.pow(3).divide(SI.SECOND));
    s_unitMap.put(MIXTURE_FRACTION, Unit.ONE.alternate("kg/kg"));
    s_unitMap.put(UNITLESS, Unit.ONE);

    s_unitMap.put(OBSCURATION, NonSI.PERCENT.divide(SI.METER));
    s_unitMap.put(KAPPA0, Unit.ONE.divide(SI.METER).label("1/m"));
    s_unitMap.put(VOLUME_FLOW_RATE, NonSI.LITER.divide(NonSI.MINUTE));
    s_unitMap.put(CONCENTRATION, Unit.ONE.alternate("mol/mol"));
    s_unitMap.put(HEAT_FLUX, SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
    s_unitMap.put(DIVERGENCE, SI.SECOND.pow(-1));
    s_unitMap.put(H, SI.METER.divide(SI.SECOND).pow(2));
    s_unitMap.put(HEAT, SI.KILO(SI.WATT));
    s_unitMap.put(MASS_FLOW_RATE, SI.KILOGRAM.divide(SI.SECOND));
    s_unitMap.put(PRESSURE, SI.PASCAL);

    s_unitMap.put(SOOT_DENSITY, SI.MILLI(SI.GRAM).divide(SI.METER.pow(3)));
    s_unitMap.put(VISCOSITY, SI.KILOGRAM.divide(SI.METER).divide(SI.SECOND));
    s_unitMap.put(LJ_SIGMA, NonSI.ANGSTROM);
    s_unitMap.put(LJ_EPSILONK, SI.KELVIN);
    s_unitMap.put(MLRPUA, SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND));
    s_unitMap.put(MASS_FLUX, SI.KILOGRAM.divide(SI.METER.pow(2)).divide(SI.SECOND));
    s_unitMap.put(HEAT_OF_VAPORIZATION, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
    s_unitMap.put(HEAT_OF_REACTION, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
    s_unitMap.put(HEAT_OF_COMBUSTION, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));

    s_unitMap.put(REAC_PRE_EXP_FACTOR, SI.SECOND.pow(-1).label("1/s"));
    s_unitMap.put(EXTINCTION_COEFFICIENT, SI.METER.pow(-1).label("1/m"));
    s_unitMap.put(MASS_EXTINCTION_COEFFICIENT, SI.METER.pow(2).divide(SI.KILOGRAM));
    s_unitMap.put(REAC_REF_RATE, Unit.ONE.divide(SI.SECOND));
    s_unitMap.put(ACTIVATION_ENERGY, SI.KILO(SI.JOULE).divide(SI.KILO(SI.MOLE)));
    // The displayed symbol for the particle count comes from Intl, so it follows the localized
    // text rather than a fixed string.
    s_unitMap.put(DROPLET_DENSITY, Unit.ONE.alternate(Intl.intl("Particles")).divide(SI.METER.pow(3)));
    s_unitMap.put(VOLUME, SI.METER.pow(3));
    s_unitMap.put(ASPIRATION, NonSI.PERCENT.divide(SI.METER));
    s_unitMap.put(K_FACTOR, NonSI.LITER.divide(NonSI.MINUTE).divide(NonSI.ATMOSPHERE.root(2)));
    s_unitMap.put(OPERATING_PRESSURE, NonSI.ATMOSPHERE);

    s_unitMap.put(C_FACTOR, SI.METER.divide(SI.SECOND).root(2).label("<html>&#8730(m/s)</html>"));
    s_unitMap.put(PART_DIAM_UNIT, SI.MICRO(SI.METER));
    s_unitMap.put(ENTHALPY, SI.KILO(SI.JOULE).divide(SI.METER.pow(3)));
    s_unitMap.put(OPTICAL_DENSITY, Unit.ONE.divide(SI.METER));
    s_unitMap.put(RELATIVE_HUMIDITY, NonSI.PERCENT);
    s_unitMap.put(SPECIFIC_ENTHALPY, SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
    s_unitMap.put(MOMENT_OF_INERTIA, SI.KILOGRAM.multiply(SI.METER.pow(2)));
    s_unitMap.put(FORCE, SI.NEWTON);
    s_unitMap.put(SMALL_AREA, SI.CENTI(SI.METER).pow(2));
    s_unitMap.put(RADIAL_DAMPING_FORCE_COEFFICIENT, SI.NEWTON.divide(SI.METER.divide(SI.SECOND)));

    s_unitMap.put(ROTATIONS_PER_SECOND, Unit.ONE.alternate("rps"));
    s_unitMap.put(AGENT_DENSITY, Unit.ONE.alternate("pers").divide(SI.METER.pow(2)));
    s_unitMap.put(AGENT_INSERT_RATE, Unit.ONE.alternate("pers").divide(SI.SECOND));
    // Dimensionally this is one over seconds. alternate only attaches the HTML symbol for display.
    s_unitMap.put(VAPOR_FLUX, Unit.ONE.divide(SI.SECOND).alternate("<html>m<sup>2</sup>/(sm<sup>2</sup>)</html>"));
    s_unitMap.put(HEATING_RATE, SI.KELVIN.divide(NonSI.MINUTE));
    s_unitMap.put(MASS_PER_LENGTH, SI.KILOGRAM.divide(SI.METER));
    s_unitMap.put(MASS_PER_TIME, SI.KILOGRAM.divide(SI.SECOND));
    s_unitMap.put(MASS, SI.KILOGRAM);
    s_unitMap.put(HEAT_EXCHANGE_RATE, SI.KILO(SI.JOULE).divide(SI.SECOND));
    s_unitMap.put(AREA, SI.METER.pow(2));

    s_unitMap.put(TOTAL_OBSCURATION, NonSI.PERCENT);
    s_unitMap.put(PARTS_PER_MILLION, Unit.ONE.alternate("ppm"));
    s_unitMap.put(SURFACE_DEPOSITION, SI.KILOGRAM.divide(SI.METER.pow(2)));
    s_unitMap.put(PERCENT, NonSI.PERCENT);
    s_unitMap.put(HVAC_LOSS, Unit.ONE);
    s_unitMap.put(ENTHALPY_OF_FORMATION, SI.KILO(SI.JOULE).divide(SI.MOLE));
    s_unitMap.put(VOLUME_FRACTION, Unit.ONE.alias("<html>m<sup>3</sup>/m<sup>3</sup></html>"));
    s_unitMap.put(NORMALIZED_HEATING_RATE, SI.WATT.divide(SI.GRAM));
    s_unitMap.put(MICRO_LENGTH, SI.MICRO(SI.METER));

    s_unitMap.put(PRESSURE_DROP, SI.PASCAL.divide(SI.METER));
    s_unitMap.put(ABSOLUTE_TEMPERATURE, SI.KELVIN);
    s_unitMap.put(ENTHALPY_FLOW, SI.KILO(SI.WATT));
    s_unitMap.put(ENTROPY, SI.KILO(SI.JOULE).divide(SI.KELVIN));
    s_unitMap.put(ENERGY, SI.KILO(SI.JOULE));
    s_unitMap.put(ENTHALPY_FLUX, SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
    s_unitMap.put(ENERGY_FLUX, SI.KILO(SI.JOULE).divide(SI.METER.pow(2)));
  }

  /**
   * Static initializers run in textual order, so the map is already full when this instance is
   * built. The constructor stays public, so other instances can exist, and they share the same
   * map.
   */
  private static final SIUS s_fdsSystem = new SIUS();

  public SIUS() {
    // The system name is localized through Intl, so getSystemName may differ by language.
    super(Intl.intl("SI"));
  }

  public static SIUS getInstance() {
    return s_fdsSystem;
  }

  @Override
  public Unit getUnit(final int type) {
    // Returns null for any id with no entry, such as the undefined id -1 or the unused ids 14, 49
    // and 91.
    return s_unitMap.get(type);
  }

  /**
   * Static twin of getUnit for callers that have no instance. It returns null in the same cases.
   */
  public static Unit unit(final int type) {
    return s_unitMap.get(type);
  }

  @Override
  protected Stream<Pair<Integer, ? extends Unit>> streamUnits() {
    // Builds a new Pair for each entry on every call, in HashMap iteration order. That order
    // decides which id getType returns when several ids share one unit.
    return s_unitMap.entrySet().stream().map(e -> new Pair<>(e.getKey(), e.getValue()));
  }

  /**
   * The value is taken to be already in this system's unit for the id, with no conversion. For
   * example, newud(2.5, LENGTH) means 2.5 metres, and newud(2.5, PIPE_PRESSURE) means 2.5 bar.
   */
  public static UnitDouble newud(final double val, final int id) {
    return new UnitDouble(val, unit(id));
  }
}
