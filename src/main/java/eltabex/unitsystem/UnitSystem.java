package eltabex.unitsystem;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import eltabex.domain.signals.Util;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Pair;

/**
 * Base for unit systems. Each public int constant is a unit type id, and subclasses map those ids
 * to concrete units. The ids are fixed numbers rather than declaration order: ANGLE is 29 and
 * UNITLESS is 28. The values 14, 49 and 91 are unused, and -1 means undefined.
 */
public abstract class UnitSystem {

  /** length */
  public static final int LENGTH = 0;
  /** Temperature */
  public static final int TEMP = 1;
  /** Time */
  public static final int TIME = 2;
  /** Response time index */
  public static final int RTI = 3;
  /** density */
  public static final int DENSITY = 4;
  /** Atmospheric temperature gradient */
  public static final int LAPSE_RATE = 5;
  /** Acceleration due to gravity */
  public static final int ACCEL = 6;
  /** Ambient pressure */
  public static final int AMBIENT_PRESSURE = 7;
  /** Velocity */
  public static final int VELOCITY = 8;
  /** Small distance */
  public static final int SMALL_LENGTH = 9;
  /** Specific energy */
  public static final int SPEC_ENERGY = 10;
  /** Specific heat */
  public static final int SPEC_HEAT = 11;
  /** Pipe Pressure */
  public static final int PIPE_PRESSURE = 12;
  /** absorption coefficient */
  public static final int ABSORPTION_COEFFICIENT = 13;
  /** Energy per mole */
  public static final int ENERGY_PER_MOL = 15;
  /** Visibility */
  public static final int VISIBILITY = 16;
  /** molecular weight */
  public static final int MOLECULAR_WEIGHT = 17;
  /** mass fraction */
  public static final int MASS_FRACTION = 18;
  /** Radiative gas conductivity */
  public static final int CONDUCTIVITY = 19;
  public static final int BURNING_RATE = 20;
  /** Extinguishing coefficient */
  public static final int EXTINGUISHING_COEFFICIENT = 21;
  /** Heat release rate per unit area */
  public static final int HRRPUA = 22;
  public static final int SURFACE_DENSITY = 23;
  public static final int VOLUME_FLUX = 24;
  /** Heat release rate per unit volume */
  public static final int HRRPUV = 25;
  /** mixture fraction */
  public static final int MIXTURE_FRACTION = 26;
  /** Diffusion coefficient */
  public static final int DIFFUSION = 27;
  /** Angle */
  public static final int ANGLE = 29;
  /** Unitless */
  public static final int UNITLESS = 28;
  /** volumetric flow rate */
  public static final int VOLUME_FLOW_RATE = 30;
  /** obscuration */
  public static final int OBSCURATION = 31;
  /** concentration */
  public static final int CONCENTRATION = 32;
  public static final int HEAT_FLUX = 33;
  public static final int KAPPA0 = 34;
  public static final int DIVERGENCE = 35;
  public static final int H = 36;
  public static final int HEAT = 37;
  public static final int MASS_FLOW_RATE = 38;
  public static final int PRESSURE = 39;
  public static final int SOOT_DENSITY = 40;
  /** Viscosity */
  public static final int VISCOSITY = 41;
  /** Å */
  public static final int LJ_SIGMA = 42;
  /** K */
  public static final int LJ_EPSILONK = 43;
  /** Mass loss rate per unit area */
  public static final int MLRPUA = 44;
  public static final int MASS_FLUX = 45;
  /** J/kg */
  public static final int HEAT_OF_VAPORIZATION = 46;
  /** J/kg */
  public static final int HEAT_OF_REACTION = 47;
  /** J/kg */
  public static final int HEAT_OF_COMBUSTION = 48;
  /** 1/s */
  public static final int REAC_PRE_EXP_FACTOR = 50;
  /** 1/m */
  public static final int EXTINCTION_COEFFICIENT = 51;
  /** m²/kg */
  public static final int MASS_EXTINCTION_COEFFICIENT = 52;
  /** 1/s */
  public static final int REAC_REF_RATE = 53;
  /** J/mol */
  public static final int ACTIVATION_ENERGY = 54;
  /** 1/m³ */
  public static final int DROPLET_DENSITY = 55;
  public static final int VOLUME = 56;
  /** %/m */
  public static final int ASPIRATION = 57;
  /** L/min/sqrt(ATM) */
  public static final int K_FACTOR = 58;
  /** Pa */
  public static final int OPERATING_PRESSURE = 59;
  /** m/s^1/2 */
  public static final int C_FACTOR = 60;
  /** µm */
  public static final int PART_DIAM_UNIT = 61;
  public static final int ENTHALPY = 62;
  public static final int OPTICAL_DENSITY = 63;
  public static final int RELATIVE_HUMIDITY = 64;
  /** J/kg */
  public static final int SPECIFIC_ENTHALPY = 65;
  /** kg*m^2 */
  public static final int MOMENT_OF_INERTIA = 66;
  /** N */
  public static final int FORCE = 67;
  /** cm^2 */
  public static final int SMALL_AREA = 68;
  /** N/(m/s) */
  public static final int RADIAL_DAMPING_FORCE_COEFFICIENT = 69;
  /** rps */
  public static final int ROTATIONS_PER_SECOND = 70;
  /** personsPerSquareMeter */
  public static final int AGENT_DENSITY = 71;
  /** personsPerSecond */
  public static final int AGENT_INSERT_RATE = 72;
  /** m^2/(s m^2) */
  public static final int VAPOR_FLUX = 73;
  /** K/min */
  public static final int HEATING_RATE = 74;
  /** kg/m */
  public static final int MASS_PER_LENGTH = 75;
  /** kg/s */
  public static final int MASS_PER_TIME = 76;
  /** kg */
  public static final int MASS = 77;
  /** J/s (also watts) */
  public static final int HEAT_EXCHANGE_RATE = 78;
  /** m^2 */
  public static final int AREA = 79;
  /** % */
  public static final int TOTAL_OBSCURATION = 80;
  /** W/(m^2*K) */
  public static final int CONVECTION = 81;
  public static final int PARTS_PER_MILLION = 82;
  /** kg/m^2 */
  public static final int SURFACE_DEPOSITION = 83;
  /** % */
  public static final int PERCENT = 84;
  /** % */
  public static final int HVAC_LOSS = 85;
  /** J/mol */
  public static final int ENTHALPY_OF_FORMATION = 86;
  /** m^3/m^3 */
  public static final int VOLUME_FRACTION = 87;
  /** W/m */
  public static final int HRRPUL = 88;
  /** W/g */
  public static final int NORMALIZED_HEATING_RATE = 89;
  /** m */
  public static final int MICRO_LENGTH = 90;
  /**
   * The value 91 has no constant, so ids jump from 90 to 92.
   */
  public static final int PRESSURE_DROP = 92;
  public static final int ABSOLUTE_TEMPERATURE = 93;
  public static final int ENTHALPY_FLOW = 94;
  public static final int ENTROPY = 95;
  public static final int ENERGY = 96;
  public static final int ENTHALPY_FLUX = 97;
  public static final int ENERGY_FLUX = 98;

  /**
   * Set once in the constructor and never changed.
   */
  private final String d_name;

  /**
   * @param name Name of the unit system
   */
  public UnitSystem(final String name) {
    // No null check; whatever name is passed is returned by getSystemName.
    d_name = name;
  }

  /**
   * @return the name of the unit system
   */
  public String getSystemName() {
    return d_name;
  }

  /**
   * @param inputNum unit number
   * @return The associated units for the integer unit identifier
   */
  public abstract Unit getUnit(final int inputNum);

  /**
   * @return a stream of all units supported by this
   */
  protected abstract Stream<Pair<Integer, ? extends Unit>> streamUnits();

  /**
   * @param u a unit
   * @return the type from this system of the provided unit, or the undefined
   *         unit number if the unit is not defined in this system
   */
  public int getType(final Unit u) {
    // Exact match only. A unit that is merely compatible, such as millimetres when metres are
    // mapped, yields -1.
    return getType(u, false);
  }

  /**
   * @param u A unit
   * @param findCompatible true to try finding with compatible units rather than just equal units
   * @return the type from this system of the provided unit, or the undefined
   *         unit number if the unit is not defined in this system
   */
  public int getType(final Unit u, final boolean findCompatible) {
    // Exact equality is tried first, so a compatible unit cannot shadow an exact one. For example,
    // getType(SI.METER, true) never returns SMALL_LENGTH (mm), because the exact pass already
    // finds a metre entry. When several ids share an equal unit, findFirst takes whichever comes
    // first in the subclass's stream order.
    Optional<Pair<Integer, ? extends Unit>> result = streamUnits()
        .filter(pair -> Objects.equals(u, pair.v2))
        .findFirst();
    if (result.isPresent()) {
      return result.get().v1;
    } else if (findCompatible) {
      // The first stream is consumed, and streams cannot be reused, so streamUnits is called
      // again. The compatible pass also stops at the first match in stream order, which may be any
      // id with a compatible unit.
      result = streamUnits()
          .filter(pair -> Util.areCompatible(u, pair.v2))
          .findFirst();
      if (result.isPresent()) {
        return result.get().v1;
      }
    }
    // Reached when there is no exact match, or no compatible match either when findCompatible is
    // true.
    return getUndefinedUnit();
  }

  /**
   * Each convenience getter delegates to getUnit. It returns exactly what the subclass maps for
   * that id, which is null in SIUS if the id is absent.
   */
  public Unit getDiffusionUnit() {
    return getUnit(DIFFUSION);
  }

  public Unit getLengthUnit() {
    return getUnit(LENGTH);
  }

  public Unit getTempUnit() {
    return getUnit(TEMP);
  }

  public Unit getTimeUnit() {
    return getUnit(TIME);
  }

  public Unit getRtiUnit() {
    return getUnit(RTI);
  }

  public Unit getDensityUnit() {
    return getUnit(DENSITY);
  }

  /**
   * Looks up LAPSE_RATE despite the getter's name.
   */
  public Unit getAtmGradUnit() {
    return getUnit(LAPSE_RATE);
  }

  public Unit getAccelUnit() {
    return getUnit(ACCEL);
  }

  public Unit getAmbientPressureUnit() {
    return getUnit(AMBIENT_PRESSURE);
  }

  public Unit getVelocityUnit() {
    return getUnit(VELOCITY);
  }

  public Unit getSmallLengthUnit() {
    return getUnit(SMALL_LENGTH);
  }

  public Unit getSpecEnergyUnit() {
    return getUnit(SPEC_ENERGY);
  }

  public Unit getSpecHeatUnit() {
    return getUnit(SPEC_HEAT);
  }

  public Unit getPipePressureUnit() {
    return getUnit(PIPE_PRESSURE);
  }

  public Unit getAbsorptionCoefficientUnit() {
    return getUnit(ABSORPTION_COEFFICIENT);
  }

  public Unit getEnergyPerMolUnit() {
    return getUnit(ENERGY_PER_MOL);
  }

  public Unit getVisibilityUnit() {
    return getUnit(VISIBILITY);
  }

  public Unit getMolecularWeightUnit() {
    return getUnit(MOLECULAR_WEIGHT);
  }

  public Unit getMassFractionUnit() {
    return getUnit(MASS_FRACTION);
  }

  public Unit getConductivityUnit() {
    return getUnit(CONDUCTIVITY);
  }

  public Unit getAngleUnit() {
    return getUnit(ANGLE);
  }

  public Unit getBurningRateUnit() {
    return getUnit(BURNING_RATE);
  }

  public Unit getExtinguishingCoefficientUnit() {
    return getUnit(EXTINGUISHING_COEFFICIENT);
  }

  public Unit getHRRPUAUnit() {
    return getUnit(HRRPUA);
  }

  public Unit getHRRPUVUnit() {
    return getUnit(HRRPUV);
  }

  public Unit getSurfaceDensityUnit() {
    return getUnit(SURFACE_DENSITY);
  }

  public Unit getVolumeFluxUnit() {
    return getUnit(VOLUME_FLUX);
  }

  public Unit getMixFracUnit() {
    return getUnit(MIXTURE_FRACTION);
  }

  public Unit getKappa0Unit() {
    return getUnit(KAPPA0);
  }

  public Unit getObscurationUnit() {
    return getUnit(OBSCURATION);
  }

  public Unit getMassFlowrateUnit() {
    return getUnit(MASS_FLOW_RATE);
  }

  public Unit getVolumeFlowrateUnit() {
    return getUnit(VOLUME_FLOW_RATE);
  }

  public Unit getUnitlessUnit() {
    return getUnit(UNITLESS);
  }

  public Unit getConcentrationUnit() {
    return getUnit(CONCENTRATION);
  }

  public Unit getViscosityUnit() {
    return getUnit(VISCOSITY);
  }

  public Unit getLJSigmaUnit() {
    return getUnit(LJ_SIGMA);
  }

  public Unit getLJEpsilonKUnit() {
    return getUnit(LJ_EPSILONK);
  }

  public Unit getHeatFlux() {
    return getUnit(HEAT_FLUX);
  }

  public Unit getMLRPUA() {
    return getUnit(MLRPUA);
  }

  public Unit getHeatOfVaporization() {
    return getUnit(HEAT_OF_VAPORIZATION);
  }

  public Unit getHeatOfReaction() {
    return getUnit(HEAT_OF_REACTION);
  }

  public Unit getHeatOfCombustion() {
    return getUnit(HEAT_OF_COMBUSTION);
  }

  public Unit getActivationEnergy() {
    return getUnit(ACTIVATION_ENERGY);
  }

  /**
   * Looks up REAC_REF_RATE, not REAC_PRE_EXP_FACTOR.
   */
  public Unit getReacRate() {
    return getUnit(REAC_REF_RATE);
  }

  public Unit getMassExtinctionCoeff() {
    return getUnit(MASS_EXTINCTION_COEFFICIENT);
  }

  public Unit getDropletDensity() {
    return getUnit(DROPLET_DENSITY);
  }

  public Unit getMomentOfInertia() {
    return getUnit(MOMENT_OF_INERTIA);
  }

  public Unit getForce() {
    return getUnit(FORCE);
  }

  public Unit getAgentInsertRate() {
    return getUnit(AGENT_INSERT_RATE);
  }

  public Unit getHeatExchangeRate() {
    return getUnit(HEAT_EXCHANGE_RATE);
  }

  public Unit getMass() {
    return getUnit(MASS);
  }

  public Unit getArea() {
    return getUnit(AREA);
  }

  /**
   * @return the enthalpy unit for this
   */
  public Unit getEnthalpyUnit() {
    return getUnit(ENTHALPY);
  }

  /**
   * @return the specific enthalpy unit for this
   */
  public Unit getSpecEnthalpyUnit() {
    return getUnit(SPECIFIC_ENTHALPY);
  }

  /**
   * @return enthalpy of formation
   */
  public Unit getEnthalpyOfFormation() {
    return getUnit(ENTHALPY_OF_FORMATION);
  }

  /**
   * @return the volume fraction unit for this
   */
  public Unit getVolumeFractionUnit() {
    return getUnit(VOLUME_FRACTION);
  }

  /**
   * @param unitId unit identifier
   * @return a PyroUnitSrc referring to the provided ID
   */
  public static IUnitSrc getSource(final int unitId) {
    // Creates a new source object on every call. The id is not checked with isValidUnit first.
    return new PyroUnitSrc(unitId);
  }

  /**
   * @param unitId unit identifier
   * @return true if the identifier is greater than the undefined unit number
   */
  public static boolean isValidUnit(final int unitId) {
    // Only rejects ids of -1 or below. An id such as 14 or 1000 counts as valid even though SIUS
    // has no unit for it.
    return unitId > getUndefinedUnit();
  }

  /**
   * @return the constant used when no units are defined
   */
  public static int getUndefinedUnit() {
    // Below every defined id, which is what lets isValidUnit use a single comparison. getType also
    // returns this value when nothing matches.
    return -1;
  }
}
