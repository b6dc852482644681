package eltabex.io;
import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.StaticQuantity;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.scenario.Scenario;
import eltabex.legacy.v172.domain.output.AMsrStat;
import eltabex.legacy.v172.domain.output.IMeasurementStat;
import eltabex.legacy.v172.domain.output.StatGeom;
import eltabex.legacy.v172.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream {

	public static void updatePre164FEDDevices(Serialized ser, WarningReport warns) {
		Map<IDevice,IDevice> changeList = new HashMap<>();
		for(GasPointMeasurer dev : ser.devices.flatten(GasPointMeasurer.class)) {
			if(dev.getQuantity().get() == Quantity.FED) {
				GasPointMeasurer fm = new FEDMeasurer(dev.getName(),2,dev.getLocation());
				List<String> recType = new ArrayList<>(1);
				dev.getCustomFDSTypes(recType);
				CustomFDSProps props = dev.getCustomFDSProps(recType.get(0));
				fm.setCustomFDSProps(recType.get(0), props);
                fm.getMsrInfo().setAlarmInfo(dev.getMsrInfo().getAlarmInfo());
				changeList.put(dev, fm);
			}
		}
		if(!changeList.isEmpty()) {
			PyroMod tempMod = new PyroMod(ser,false,false);
			DepSnapshot deps = tempMod.getDependencies();
			ser.devices.addAll(changeList.values());
			for(Map.Entry<IDevice,IDevice> kvPair : changeList.entrySet()) {
				replaceRefs(deps,kvPair.getKey(),kvPair.getValue());
				warns.addWarning(new Warning(String.format(Intl.intl("'%s' uses old FED Device."),
																kvPair.getKey().getName()),
											Intl.intl("Unspecified 'Activity Level' set to 'Light Activity' (default).")));
			}
			ser.devices.removeAll(changeList.keySet());
		}
	}

	public static void notifyPre166Wind(Serialized ser, WarningReport warns) {
		SimParams.Wind wind = ser.simParams.getWind();
		String baseWarnString = Intl.intl("Wind ramp %s is deprecated as of FDS 6.7.8.");
		String actionString = Intl.intl("Out of date Wind inputs removed.");
		if(!wind.get(SimParams.Wind.U0Z).isDefault()) {
			warns.addWarning(new Warning(String.format(baseWarnString,"RAMP_U0_Z"),actionString));
		}
		if(!wind.get(SimParams.Wind.V0Z).isDefault()) {
			warns.addWarning(new Warning(String.format(baseWarnString,"RAMP_V0_Z"),actionString));
		}
		if(!wind.get(SimParams.Wind.W0Z).isDefault()) {
			warns.addWarning(new Warning(String.format(baseWarnString,"RAMP_W0_Z"),actionString));
		}
		if(!wind.get(SimParams.Wind.U0T).isDefault()) {
			warns.addWarning(new Warning(String.format(baseWarnString,"RAMP_U0_T"),actionString));
		}
		if(!wind.get(SimParams.Wind.V0T).isDefault()) {
			warns.addWarning(new Warning(String.format(baseWarnString,"RAMP_V0_T"),actionString));
		}
		if(!wind.get(SimParams.Wind.W0T).isDefault()) {
			warns.addWarning(new Warning(String.format(baseWarnString,"RAMP_W0_T"),actionString));
		}
	}

	public static void fixPre169DanglingSpecRef(Serialized ser, WarningReport warns) {
	    Set<ExSpec> purgedSpecs = new HashSet<>();
	    for(Reaction r : ser.reactions.flatten(r -> r.getFuel().isReacFuel())) {
	        ExSpec newSpec = generateExSpecForReaction(r);
	        ser.exSpecs.add(newSpec);
	        purgedSpecs.add(r.getFuel());
	        r.setFuel(newSpec);
	    }
	    PyroMod tempMod = new PyroMod(ser,false,false);
	    removeObjs(tempMod,tempMod.getDependencies(purgedSpecs),purgedSpecs,warns);
	}

	public static void fixPre170FEDPlot3DQuants(Serialized ser, WarningReport<Warning> warns) {
		PyroMod tempMod = new PyroMod(ser,false,false);
		Set<IQuantity> FEDQuant = new LinkedHashSet<>();
		FEDQuant.add(Quantity.FED.create());
		List<IPyroObject> toRemove = new ArrayList<>();
		for (Slice slice : ser.slices.flatten()) {
			if(FEDQuant.contains(slice.getQuantity())) {
				toRemove.add(slice);
			}
		}
		boolean quantityReferenced = !toRemove.isEmpty();
		Set<IQuantity> pl3dQuants = new LinkedHashSet<> (ser.plot3d.getQuantities());
		if(pl3dQuants.removeAll(FEDQuant)) {
			quantityReferenced = true;
			ser.plot3d.setQuantities(pl3dQuants);
		}
		if(quantityReferenced) {
			warns.addWarning(new Warning(Intl.intl("Quantity Fractional Effective Dose (FED) is not supported in Plot3D or Slice output."),
							Intl.intl ("All invalid references to Fractional Effective Dose (FED) have been removed.")));
		}
		removeObjs(tempMod,tempMod.getDependencies(),toRemove,warns);
		ser.setDomain(null);
	}

	public static void fixPre171FlowMeasurerQuants(Serialized ser, WarningReport<Warning> warns) {
		for(FlowMeasurer devc : ser.devices.flatten(FlowMeasurer.class)) {
			devc.updateQuantity();
		}
	}

	public static void fixPre172SurfLayeredHt3d(Serialized ser, WarningReport<Warning> warns) {
		for(Surface surf : ser.surfmgr.flatten(Surface.class)) {
			if(surf.getSurfDesc() instanceof LayeredSurfDesc oldSurfDesc &&
				oldSurfDesc.d_ht3d != null && oldSurfDesc.d_ht3d.d_normalDirectionOnly) {
				LayeredSurfDesc updatedSurfDesc = new LayeredSurfDesc(oldSurfDesc.d_geometry,
																	  oldSurfDesc.d_iReac,
																	  oldSurfDesc.d_surfComp,
																	  oldSurfDesc.d_specInj,
																	  oldSurfDesc.d_partInj,
																	  oldSurfDesc.d_burnAway,
																	  oldSurfDesc.d_leakPath,
																	  oldSurfDesc.d_temperature,
																	  new HeatTransfer3D(oldSurfDesc.d_ht3d.d_cellSize));
				surf.setSurfDesc(updatedSurfDesc);
				String problem = String.format(Intl.intl("Surface %s uses obsolete model 1D-to-3D.") ,
												surf.getName());
				String action = String.format(Intl.intl("Heat transfer model updated, please review."));
				warns.addWarning(new Warning(problem, action));
			}
		}
	}

	public static void fixPre174GlobalHvacQuants(Serialized ser, WarningReport<Warning> warns) {
		int globalDuctQuants = ser.hvacDuctOut.getQuantities().size();
		int globalNodeQuants = ser.hvacNodeOut.getQuantities().size();
		List<HvacDevice> toRemoveDeps = new ArrayList<>();
		for(HvacDevice devc : ser.devices.flatten(HvacDevice.class)) {
			if( devc.getQuantity() instanceof StaticQuantity staticQuant && !(staticQuant instanceof ObjectQuantity) ) {
				if( staticQuant.get().quantityType.equals(QuantityType.HVAC_DUCT) ) {
					if(globalDuctQuants < 20) {
						List<IQuantity> globalCopy = new ArrayList<>(ser.hvacDuctOut.getQuantities());
						Predicate<IQuantity> alreadyThereTest = iquant -> iquant.get().equals(staticQuant.get());
						boolean isAlreadyPresent = globalCopy.stream().filter(alreadyThereTest).findAny().isPresent();
						if(!isAlreadyPresent) {
							warns.addWarning(new Warning(String.format(Intl.intl("Invalid HVAC Duct Device, %s, detected.") ,
																		devc.getName()),
														  String.format(Intl.intl("Converting %s to a global HVAC quantity."),
														  				devc.getName())));
							globalCopy.add(staticQuant);
							ser.hvacDuctOut.setQuantities(globalCopy);
							globalDuctQuants++;
						} else {
							warns.addWarning(new Warning(String.format(Intl.intl("Invalid HVAC Duct Device, %s, detected.") ,
																		devc.getName()),
														 String.format(Intl.intl("Unable to convert %1$s to a global HVAC quantity. Deleting %2$s."),
														 				devc.getName(), devc.getName())));
						}
					} else {
						warns.addWarning(new Warning(String.format(Intl.intl("Invalid HVAC Duct Device, %s, detected.") ,
																	devc.getName()),
													 String.format(Intl.intl("Unable to convert %1$s to a global HVAC quantity. Deleting %2$s."),
													 				devc.getName(), devc.getName())));
					}
				} else if(staticQuant.get().quantityType.equals(QuantityType.HVAC_NODE)) {
					if(globalNodeQuants < 20) {
						List<IQuantity> globalCopy = new ArrayList<>(ser.hvacNodeOut.getQuantities());
						Predicate<IQuantity> alreadyThereTest = iquant -> iquant.get().equals(staticQuant.get());
						boolean isAlreadyPresent = globalCopy.stream().filter(alreadyThereTest).findAny().isPresent();
						if(!isAlreadyPresent) {
							warns.addWarning(new Warning(String.format(Intl.intl("Invalid HVAC Node Device, %s, detected.") ,
																		devc.getName()),
														  String.format(Intl.intl("Converting %s to a global HVAC quantity."),
														  				devc.getName())));
							globalCopy.add(staticQuant);
							ser.hvacNodeOut.setQuantities(globalCopy);
							globalNodeQuants++;
						} else {
							warns.addWarning(new Warning(String.format(Intl.intl("Invalid HVAC Node Device, %s, detected.") ,
																		devc.getName()),
														 String.format(Intl.intl("Unable to convert %1$s to a global HVAC quantity. Deleting %2$s."),
														 				devc.getName(), devc.getName())));
						}
					} else {
						warns.addWarning(new Warning(String.format(Intl.intl("Invalid HVAC Node Device, %s, detected.") ,
																	devc.getName()),
													 String.format(Intl.intl("Unable to convert %1$s to a global HVAC quantity. Deleting %2$s."),
													 				devc.getName(), devc.getName())));
					}
				} else {
					assert(false):"HVAC device using the wrong type.";
				}
				toRemoveDeps.add(devc);
			}
		}
		PyroMod tempMod = new PyroMod(ser,false,false);
		removeObjs(tempMod,tempMod.getDependencies(),toRemoveDeps, null);
		ser.setDomain(null);
	}

	public static void regeneratePre147ResultsIds(Optional<File> file, Serialized ser, WarningReport<Warning> warns) {
		ResultsIdGen gen = file.map(f -> new ResultsIdGen(Objects.hash(f.getName(),f.length())))
							   .orElse(new ResultsIdGen(0L));
		for(APyroObject obj : Hierarchy.flatten(PyroMod.getMembers(ser, true),APyroObject.class)) {
			obj.generateResultsIds(gen);
		}
		ser.resultsArchive.generateResultsIds(gen);
	}

	public static void convertPre173Statistics(Serialized ser, WarningReport<Warning> warnings) {
		StatisticMgr legacyStats = (StatisticMgr) ser.msrStats;
		ser.msrStats = null;
		if(legacyStats.isEmpty())
			return;
		Composite<IDevice> statGroup = ser.devices.newGroup(Intl.intl("Statistics"));
		NameGenerator tempNameGen = ser.devcNames.clone();
		ser.devices.flatten().forEach(o -> tempNameGen.registerName(o.getName()));
		List<StatisticsDevc> addedDevices = new ArrayList<>();
		MutableInt numConverted = new MutableInt(0);
		for(IPyroObject child : legacyStats.getChildren())
			convertPre173Statistics((legStat, newDevcs) -> {
				numConverted.val++;
				addedDevices.addAll(newDevcs);
			}, tempNameGen,
			   warnings,
			   statGroup,
			   child);
		ser.devices.add(statGroup);
		List<IPyroObject> removedStats = new ArrayList<>(legacyStats.flatten(IMeasurementStat.class));
		for(Scenario scenario : ser.scenarios.flatten(Scenario.class)) {
			scenario.removeDeletedObjs(removedStats);
			scenario.recordStatus(addedDevices);
		}
		if(numConverted.val > 0) {
			warnings.addWarning(new Warning(Intl.intl("Statistics are now supported as devices instead of output objects."),
					String.format(Intl.intl("%1$d Statistics Objects converted into devices and placed under \'%2$s->%3$s\'."),
								  numConverted.val, ser.devices.getName(), statGroup.getName())));
		}
	}

	private static void convertPre173Statistics(BiConsumer<? super AMsrStat,List<StatisticsDevc>> result,
			                               	    NameGenerator tempNameGen,
			                               	    WarningReport<Warning> warnings,
			                               	    Composite<? super IDevice> parent,
			                               	    IPyroObject obj) {
		if(obj instanceof Composite c) {
			Composite<? super IDevice> group = parent.newGroup(c.getName());
			parent.add(group);
			for(Object child : c.getChildren())
				convertPre173Statistics(result, tempNameGen, warnings, group, (IPyroObject)child);
		} else if(obj instanceof AMsrStat legacyStatObj) {
			Composite<? super IDevice> deviceGroup = parent;
			if(legacyStatObj.d_stats.size() > 1) {
				deviceGroup = parent.newGroup(legacyStatObj.getName());
				parent.add(deviceGroup);
			}
			Function<IStatGeom.ArrayProfile,IStatGeom> getGeom = profile -> {
				final IStatGeom geom;
				switch(legacyStatObj.d_geom) {
					case Point p:
						geom = new IStatGeom.Point(p.loc);
						break;
					case AABoxGeom box:
						geom = new IStatGeom.Box(box.min, box.max, box.swizzle, box.cw);
						break;
					case AARectangle rect:
						geom = new IStatGeom.Rectangle(rect);
						break;
					case StatGeom.GridGeom grid:
						geom = new IStatGeom.GridGeom(grid.grid);
						break;
					case StatGeom.LinearPointArrayGeom arr:
						geom = new IStatGeom.LinearArray(profile, arr.p1, arr.p2, IStatGeom.POINT_ARRAY, arr.d_numPoints);
						break;
					case StatGeom.LinearVolumeArrayGeom arr:
						geom = new IStatGeom.LinearArray(profile, arr.p1, arr.p2, arr.d_delta, arr.d_numPoints);
						break;
					default:
						assert(false);
						geom = new IStatGeom.Point(GeomConstants.PNT3D_ORIGIN);
				}
				return geom;
			};
			IStatGeom timeVaryingGeom = getGeom.apply(IStatGeom.ArrayProfile.TIME_VARYING);
			IStatGeom steadyStateGeom = getGeom.apply(IStatGeom.ArrayProfile.STEADY_STATE);
			long steadyStateId = 33554432L;
			// An array-type statistic without a steady-state entry becomes time-varying; tell the user.
			if(timeVaryingGeom.isArray() && !legacyStatObj.d_stats.isEmpty() && legacyStatObj.d_stats.stream().noneMatch(s -> s == steadyStateId)) {
				warnings.addWarning(new Warning(String.format(Intl.intl("Statistics Object, \'%1$s\', was previously specified as an array-type whose profile was inherently 'Steady-State'."),
																					  legacyStatObj.getName()),
												String.format(Intl.intl("Converted the profile to 'Time-Varying' so the device can be used as input to controls."))));
			}
			boolean first = true;
			List<StatisticsDevc> devices = new ArrayList<>(legacyStatObj.d_stats.size());
			for(Long legStat : legacyStatObj.d_stats) {
				boolean steadyState = legStat == steadyStateId;
				QuantityStat stat = steadyState ? null : QuantityStat.fromLegacy(legStat);
				String baseName = (legacyStatObj.d_stats.size() > 1 && stat != null && !legacyStatObj.getName().contains(stat.displayName)) ?
							  		String.format(Intl.intl("%s [%s]"), legacyStatObj.getName(), stat.displayName) :
									legacyStatObj.getName();
				String name = tempNameGen.generateValidName(baseName);
				tempNameGen.registerName(name);
				StatisticsDevc statDevc = new StatisticsDevc(name,
															 legacyStatObj.d_msr,
															 (stat != null && stat.type == QuantityStat.Type.SPATIAL) ? stat : null,
															 (stat != null && stat.type == QuantityStat.Type.TEMPORAL) ? stat : null,
															 steadyState ? steadyStateGeom : timeVaryingGeom);
				statDevc.setCustomFDSProps(legacyStatObj.d_customProps);
				statDevc.setTags(legacyStatObj.d_tags);
				statDevc.setEnabled(legacyStatObj.isEnabled());
				statDevc.setForceWrite(legacyStatObj.isForceWrite());
				statDevc.setVisible(legacyStatObj.d_visible);
				if(first)
					statDevc.setResultsId(legacyStatObj.getResultsId());
				deviceGroup.add(statDevc);
				first = false;
				devices.add(statDevc);
			}
			if(!devices.isEmpty()) {
				if(!legacyStatObj.d_customProps.isEmpty()) {
					warnings.addWarning(new Warning(String.format(Intl.intl("Statistics Object, \'%s\', included <b>Additional Fields</b> under the <b>Advanced</b> tab."),
																						  legacyStatObj.getName()),
												    Intl.intl("Ensure the <b>Additional Fields</b> are compatible with the properties of the converted statistic device.")));
				}
				result.accept(legacyStatObj, devices);
			} else {
				warnings.addWarning(new Warning(String.format(Intl.intl("Statistics Object, \'%s\', did not specify any output statistics."),
						                                                              legacyStatObj.getName()),
												String.format(Intl.intl("\'%s\' removed from the model."),
										  					  legacyStatObj.getName())));
			}
		} else {
			assert(false);
		}
	}
}
