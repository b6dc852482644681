package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.RampRenderer;
import eltabex.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream
{
	private final WarningReport<Warning> d_warnings =
		new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
			Warning.getWarningInfoDescriptions(), 0);

	/**
	 * Remove slices, isosurfaces and boundary/Plot3D output quantities that refer to HRRPUA.
	 *
	 * This method will also modify the serialized domain object, so it should be used with
	 * care.
	 */
	public static void removePre54HRRPUA(Serialized ser, WarningReport<Warning> warns)
	{
		PyroMod tempMod = new PyroMod(ser, false, false);

		Set<IQuantity> hrrpua = new LinkedHashSet<>();
		hrrpua.add(Quantity.HRRPUA.create());

		List<IPyroObject> toRemove = new ArrayList<>();

		for( Slice slice : ser.slices.flatten() ) {
			if( hrrpua.contains(slice.getQuantity()) ) {
				toRemove.add(slice);
			}
		}

		for( Isosurface isof : ser.isosurfaces.flatten() ) {
			if( hrrpua.contains(isof.getQuantity()) ) {
				toRemove.add(isof);
			}
		}

		boolean quantityReferenced = !toRemove.isEmpty();

		Set<IQuantity> bndfQuants = new LinkedHashSet<>(ser.boundaryOutput.getQuantities());

		if( bndfQuants.removeAll(hrrpua) ) {
			quantityReferenced = true;
			ser.boundaryOutput.setQuantities(bndfQuants);
		}

		Set<IQuantity> pl3dQuants = new LinkedHashSet<>(ser.plot3d.getQuantities());

		if( pl3dQuants.removeAll(hrrpua) ) {
			quantityReferenced = true;
			ser.plot3d.setQuantities(pl3dQuants);
		}

		if( quantityReferenced ) {
			warns.addWarning(new Warning(Intl.intl("Quantity HRRPUA is only supported as a device."),
				Intl.intl("All invalid references to HRRPUA have been removed.")));
		}

		removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);

		// Reset the domain so that it will not be used any further.
		ser.setDomain(null);
	}

	private void fixPre54OperatingPressure(Serialized ser)
	{
		for( SprayModel spMdl : ser.sprayModels.flatten() ) {
			SprayModel.FlowRate flowRate = spMdl.getFlowRate();
			if( flowRate instanceof SprayModel.PressurizedFlowRate pflowRateOld ) {
				// Keep the stored number but give it the operating pressure unit
				spMdl.setFlowRate(
						new SprayModel.PressurizedFlowRate(

								SIUS.newud(
										pflowRateOld.d_opPressure
												.getValueNoUnit(),
										12), // For attr: Operating Pressure of Pipe
								pflowRateOld.d_kFactor, // For attr: Nozzle K-Factor
								pflowRateOld.d_ramp)); // For attr: Pressure Ramp
				d_warnings.addWarning(new Warning(
						String.format(
							Intl.intl("Spray Model %s used an Operating Pressure of the wrong unit."),
							spMdl.getName()),
						String.format(
							Intl.intl("Please verify values for %s are correct."),
							spMdl.getName())));
			} else if( flowRate instanceof SprayModel.VaryingFlowRate vflowRateOld ) {
				Ramp oldRamp = vflowRateOld.d_pressureRamp;
				List<Ramp.Entry> oldRecs = oldRamp.getRecords();
				List<Ramp.Entry> newRecs = new ArrayList<>();

				boolean convertedUnit = false;
				for( Ramp.Entry entry : oldRecs ) {
					UnitDouble pressure = entry.f;
					if( entry.f.getUnit().equals(SI.PASCAL) ) {
						pressure = new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE);
						convertedUnit = true;
					} else if( entry.f.getUnit().equals(NonSI.BAR) ) {
						double fval = entry.f.getValue(SI.PASCAL);
						pressure = new UnitDouble(fval, NonSI.ATMOSPHERE);
						convertedUnit = true;
					}
					newRecs.add(new Ramp.Entry(entry.t, pressure));
				}
				if( convertedUnit ) {
					d_warnings.addWarning(new Warning(
							String.format(
								Intl.intl("Spray Model, %s, contained incorrectly stored units for Pipe Pressure Ramp."),
								spMdl.getName()),
							String.format(
								Intl.intl("Attempted to auto-correct. Verify values for %s are correct."),
								spMdl.getName())));
				}
				Ramp newRamp = new Ramp(newRecs, oldRamp.getDefaultInput(), oldRamp.getInput(),
						12);

				spMdl.setFlowRate(new SprayModel.VaryingFlowRate(newRamp,
						vflowRateOld.d_opPressure, vflowRateOld.d_kFactor, vflowRateOld.d_rate,
						vflowRateOld.d_ramp));
			}
		}
	}

	private void fixPre54DefaultSurfs(Serialized ser)
	{
		fixPre54DefaultSurfs(ser, d_warnings);
	}

	public static void fixPre54DefaultSurfs(Serialized ser, WarningReport<Warning> warns)
	{
		SimParams.Misc miscData = ser.simParams.getMisc();
		Surface defSurf = miscData.getSurfDefault();

		if( defSurf.isPredefined() ) {
			if( defSurf.equals(ser.surfmgr.get("INERT")) ) {
				// Normal predefined surf that can be a default. No change needed.
			} else {
				// All other predefs must be changed.
				miscData.setSurfDefault(ser.surfmgr.get("INERT"));
				warns.addWarning(new Warning(
						Intl.intl("The following surfaces cannot be set as default: OPEN, MIRROR, HVAC."),
						Intl.intl("Default Surface set as INERT")));
			}
		}
	}

	private void migratePre56TempRegToAdvanced(Serialized ser)
	{
		String addRecs = migrateBurnerTempRegToAdvanced(ser.surfmgr.flatten(), d_warnings);
		ser.unprocessedRecords += addRecs;
	}

	private void fixPre57Species(Serialized ser)
	{
		Map<String, Ramp> ramps = new HashMap<>();
		FDSNameMap nameMap = new FDSNameMap();

		for( ExSpec spec : ser.exSpecs.flatten() ) {

			if( ExSpecList.isPredefinedSpecies(spec.getName()) ) {

				if( !ExSpecList.equalsPredefinedSpecies(spec) ) {

					d_warnings.addWarning(new Warning(
							Intl.intl("EltaBex no longer supports modifying predefined species."),
							String.format(
								Intl.intl("Non-default fields for Species %s moved to Advanced Parameters."),
								spec.getName())));

					Map<String, String> newCustomProps = new HashMap<>();
					ExSpec oneTrue = ExSpecList.getPredefinedSpecies(spec.getName());

					if( !spec.getMolecularWeight().equals(oneTrue.getMolecularWeight()) ) {
						newCustomProps.put("MW", Double.toString(spec.getMolecularWeight().getValue(SI.GRAM.divide(SI.MOLE))));
						spec.setMolecularWeight(oneTrue.getMolecularWeight());
					}
					if( !spec.getChemFormula().equals(oneTrue.getChemFormula()) ) {
						newCustomProps.put("FORMULA", "'"+spec.getChemFormula()+"'");
						spec.setChemFormula(oneTrue.getChemFormula());
					}

					ExSpec.PrimitiveParams specParams = spec.getPrimParams();
					ExSpec.PrimitiveParams trueParams = oneTrue.getPrimParams();
					if( !specParams.getDiffusivity().isDefault() ) {
						if( specParams.getDiffusivity().isRamp() ) {
							String rampName = RampRenderer.createID(nameMap,
									spec.getName(), "RAMP_D");
							ramps.put(rampName, (Ramp)specParams.getDiffusivity().val);
							newCustomProps.put("RAMP_D", "'"+rampName+"'");
						} else {
							newCustomProps.put("DIFFUSIVITY",
									Double.toString(((UnitDouble)specParams.getDiffusivity()
													 .val).getValue(SI.METER.pow(2).divide(SI.SECOND))));
						}
						specParams.setDiffusivity(Variant.def());
					}
					if( !specParams.getViscosity().isDefault() ) {
						if( specParams.getViscosity().isRamp() ) {
							String rampName = RampRenderer.createID(nameMap,
									spec.getName(), "RAMP_MU");
							ramps.put(rampName, (Ramp)specParams.getViscosity().val);
							newCustomProps.put("RAMP_MU", "'"+rampName+"'");
						} else {
							newCustomProps.put("VISCOSITY",
									Double.toString(((UnitDouble)specParams.getViscosity()
													 .val).getValue(SI.KILOGRAM.divide(
															 SI.METER.multiply(SI.SECOND)))));
						}
						specParams.setViscosity(Variant.def());
					}
					if( specParams.isSigmaLJSet() ) {
						newCustomProps.put("SIGMALJ", Double.toString(specParams.getSigmaLJ()));
						specParams.setSigmaLJ(0.0, false);
					}
					if( specParams.isEpsilonKLJSet() ) {
						newCustomProps.put("EPSILONKLJ", Double.toString(specParams.getEpsilonKLJ()));
						specParams.setEpsilonKLJ(0.0, false);
					}
					if( !specParams.getRadCalSurrogate().equals(trueParams.getRadCalSurrogate()) ) {
						newCustomProps.put("RADCAL_ID", "'"+specParams.getRadCalSurrogate()+"'");
						specParams.setRadCalSurrogate(trueParams.getRadCalSurrogate());
					}
					if( specParams.isAerosol() ) {
						newCustomProps.put("AEROSOL", ".TRUE."); // If they set this, they must want it to be true
						if( !specParams.getDensitySolid().equals(trueParams.getDensitySolid()) ) {
							newCustomProps.put("DENSITY_SOLID", Double.toString(specParams.getDensitySolid().getValue(
									SI.KILOGRAM.divide(SI.METER.pow(3)))));
							specParams.setDensitySolid(trueParams.getDensitySolid());
						}
						if( !specParams.getConductivitySolid().equals(trueParams.getConductivitySolid()) ) {
							newCustomProps.put("CONDUCTIVITY_SOLID", Double.toString(specParams.getConductivitySolid().getValue(
									SI.WATT.divide(SI.KELVIN.multiply(SI.METER)))));
							specParams.setConductivitySolid(trueParams.getConductivitySolid());
						}
						if( !specParams.getMeanDiameter().equals(trueParams.getMeanDiameter()) ) {
							newCustomProps.put("MEAN_DIAMETER", Double.toString(specParams.getMeanDiameter().getValue(SI.METER)));
							specParams.setMeanDiameter(trueParams.getMeanDiameter());
						}
					}
					if( !specParams.getSpecHeat().isDefault() ) {
						if( specParams.getSpecHeat().isRamp() ) {
							String rampName = RampRenderer.createID(nameMap,
									spec.getName(), "RAMP_CP");
							ramps.put(rampName, (Ramp)specParams.getSpecHeat().val);
							newCustomProps.put("RAMP_CP", "'"+rampName+"'");
						} else {
							newCustomProps.put("SPECIFIC_HEAT",
									Double.toString(((UnitDouble)specParams.getSpecHeat()
													 .val).getValue(SI.KILO(SI.JOULE).divide(
															 SI.KILOGRAM.multiply(SI.KELVIN)))));
						}
						specParams.setSpecHeat(Variant.def());
					}
					if( specParams.isRefTempSet() ) {
						newCustomProps.put("REFERENCE_TEMPERATURE",
								Double.toString(specParams.getRefTemp().getValue(SI.CELSIUS)));
						specParams.setRefTemp(trueParams.getRefTemp(), false);
					}
					if( specParams.isRefEnthalpySet() &&
							specParams.getRefEnthalpy().isConstant() ) {
						newCustomProps.put("REFERENCE_ENTHALPY",
								Double.toString(((UnitDouble)specParams.getRefEnthalpy().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
									specParams.setRefEnthalpy(null);
					}
					if( !specParams.getSpecHeatLiquid().isDefault() ) {
						if( specParams.getSpecHeatLiquid().isRamp() ) {
							String rampName = RampRenderer.createID(nameMap,
									spec.getName(), "RAMP_CP_L");
							ramps.put(rampName, (Ramp)specParams.getSpecHeatLiquid().val);
							newCustomProps.put("RAMP_CP_L", "'"+rampName+"'");
						} else {
							newCustomProps.put("SPECIFIC_HEAT_LIQUID",
									Double.toString(((UnitDouble)specParams.getSpecHeatLiquid()
													 .val).getValue(SI.KILO(SI.JOULE).divide(
															 SI.KILOGRAM.multiply(SI.KELVIN)))));
						}
						specParams.setViscosity(Variant.def());
					}
					if( specParams.isDensityLiquidSet() ) {
						newCustomProps.put("DENSITY_LIQUID",
								Double.toString(((UnitDouble)specParams.getDensityLiquid()
												 .val).getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
						specParams.setDensityLiquid(null);
					}
					if( specParams.isVapTempSet() ) {
						newCustomProps.put("VAPORIZATION_TEMPERATURE",
								Double.toString(((UnitDouble)specParams.getVapTemp().val).getValue(SI.CELSIUS)));
						specParams.setVapTemp(null);
					}
					if( specParams.isMeltingTempSet() ) {
						newCustomProps.put("MELTING_TEMPERATURE",
								Double.toString(((UnitDouble)specParams.getMeltTemp().val).getValue(SI.CELSIUS)));
						specParams.setMeltingTemp(null);
					}
					if( specParams.isHoVaporizationSet() ) {
						newCustomProps.put("HEAT_OF_VAPORIZATION",
								Double.toString(((UnitDouble)specParams.getHoVaporization()
												 .val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						specParams.setHoVaporization(null);
					}
					if( specParams.isEoFormationSet() ) {
						newCustomProps.put("ENTHALPY_OF_FORMATION",
								Double.toString(((UnitDouble)specParams.getEoFormation()
												 .val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						specParams.setEoFormation(null);
					}
					if( specParams.isHVRefTempSet() ) {
						newCustomProps.put("H_V_REFERENCE_TEMPERATURE",
								Double.toString(((UnitDouble)specParams.getHVRefTemp().val).getValue(SI.CELSIUS)));
						specParams.setHVRefTemp(null);
					}
					if( spec.getComposition().size() > 0 ) {
						fixAirReferences(ser.exSpecs.get("AIR"), spec, d_warnings);
						int i = 1;
						for( Map.Entry<ExSpec, Double> compEntry : spec.getComposition().entrySet() ) {
							newCustomProps.put(String.format("%s(%d)",
									"SPEC_ID", i),
									"'"+compEntry.getKey().getName()+"'");
							if( spec.getType() == 2 ) {
								newCustomProps.put(String.format("%s(%d)",
										"MASS_FRACTION", i),
										compEntry.getValue().toString());
							} else if( spec.getType() == 3 ) {
								newCustomProps.put(String.format("%s(%d)",
										"VOLUME_FRACTION", i),
										compEntry.getValue().toString());
							}
							++i;
						}
						spec.setComposition(0, new LinkedHashMap<>());
					}
					CustomFDSProps newProps = CustomFDSProps.get(newCustomProps);
					// Merge with the custom properties the species already has.
					spec.setCustomFDSProps(CustomFDSProps.union(newProps,
							spec.getCustomFDSProps()));
				}
				spec.setType(0);
			}
			fixAirReferences(ser.exSpecs.get("AIR"), spec, d_warnings);
			fixEnthalpyOfFormation(spec);
		}

		if( !ramps.isEmpty() ) {
			d_warnings.addWarning(new Warning(
					Intl.intl("EltaBex no longer supports modifying predefined species."),
					Intl.intl("Unsupported ramps moved to Additional Records.")));

			FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
			@SuppressWarnings("deprecation")
			PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
			FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
			ser.unprocessedRecords += stringRenderer.toString();
		}

		ser.exSpecs.addDefaults();
	}

	private void fixAirReferences(ExSpec airSpec, ExSpec lumpedSpec, WarningReport<Warning> warns)
	{
		if( lumpedSpec.getType() != 2
				&& lumpedSpec.getType() != 3 ) {
			return;
		}
		if( airSpec == null ) {
			// Nothing can be checked.
			return;
		}

		Map<ExSpec, Double> compositionMap = lumpedSpec.getComposition();
		if( compositionMap.containsKey(airSpec) ) {
			warns.addWarning(new Warning(
					Intl.intl("The lumped species AIR can not be used as a component of another lumped species."),
					String.format(Intl.intl("AIR removed from the composition of species %s."), lumpedSpec.getName())));
			compositionMap.remove(airSpec);
		}
	}

	private void fixEnthalpyOfFormation(ExSpec spec)
	{
		if( spec.getType() == 1 ) {
			Variant eoFormation = spec.getPrimParams().getEoFormation();
			if( eoFormation.isConstant() ) {
				double val = ((UnitDouble)eoFormation.val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
				spec.getPrimParams().setEoFormation(new UnitDouble(
						val, SI.KILO(SI.JOULE).divide(SI.MOLE)));
			}
		}
	}

	private void fixPre59Species(Serialized ser)
	{
		fixPre59Species(ser, d_warnings);
	}

	private static void fixPre59Species(Serialized ser, WarningReport<Warning> warns)
	{
		List<ExSpec> toBeRemoved = new ArrayList<>();
		for( ExSpec spec : ser.exSpecs.flatten() ) {
			if( ExSpecList.equalsPredefinedSpecies(spec) ) {
				toBeRemoved.add(spec);
			}
		}
	}

	private void removePre60InitVaporFlux(Serialized ser)
	{
		for( Material mat : ser.matmgr.flatten() ) {
			if( mat.getPyrolysis() instanceof LiquidPyrolysis ) {
				Map<String, String> newAdvanced = new HashMap<>();
				newAdvanced.put("INITIAL_VAPOR_FLUX", Double.toString(
						((LiquidPyrolysis)mat.getPyrolysis()).d_iniVaporFlux.
						getValue(SIUS.unit(73))));
				CustomFDSProps newProps = CustomFDSProps.get(newAdvanced);
				mat.setCustomFDSProps(CustomFDSProps.union(newProps, mat.getCustomFDSProps()));
				d_warnings.addWarning(new Warning("The variable Initial Vapor Flux is no longer supported.",
						String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."), mat.getName())));
			}
		}
	}

}
