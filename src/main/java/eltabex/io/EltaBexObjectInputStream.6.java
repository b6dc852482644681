package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class EltaBexObjectInputStream extends ObjectInputStream {
	
	/**
	 * A list of warnings and notes generated during the deserialization process
	 */
	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class, 
			Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(),0);
	

	/**
	 * Fixes legacy texture coordinates of all surface objects.
	 * Returns true if the project has been modified.
	 */
	private boolean reorganizePre88UV(Serialized ser) {
		
		boolean modified = true;
		
		//get all obstructions of interest
		Collection<ISurfObj> sobjs = ser.obstructions.flatten(ISurfObj.class);
		if (sobjs.isEmpty()) return false;
		
		//share fixed elements between nodes that use the same elements
		Map<IPropertySet,IPropertySet> elMap = new IdentityHashMap<>();
		
		//reorganize texture coordinates for all nodes
		for (ISurfObj ig : sobjs) {
			IGeomNode node = ig.getGeom();
			IGeomNode newNode = reorganizePre88NodeUV(node,elMap);
			modified |= (newNode != node);
			ig.setGeom(newNode);
		}
		
		return modified;
	}
	
	/**
	 * Recursive helper for reorganizing node UV material axes from legacy versions.
	 */
	private static IGeomNode reorganizePre88NodeUV(IGeomNode node, Map<IPropertySet,IPropertySet> elMap) {
		
		//fix the node's elements, each distinct elements set only once
		IPropertySet elements = node.getLocalElements();
		IPropertySet newElements = elMap.computeIfAbsent(elements, e -> Elements.fixLegacy(e));
		if (elements == newElements && node.getChildren().isEmpty()) return node;
		elements = newElements;
		
		//fix node children
		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ix = 0;
		for (IGeomNode child : children) {
			IGeomNode newChild = reorganizePre88NodeUV(child,elMap);
			if (newChild != child) {
				if (newChildren == null) newChildren = new ArrayList<>(node.getChildren());
				newChildren.set(ix, newChild);
			}
			ix++;
		}
		if (newChildren != null) children = newChildren;
		
		//recreate node and return
		return GeomNodeUtil.newNode(node.getLocalTransform(),node.getLocalGeom(),elements,children);
	}
	
	private void fixPre89ImportedSurfs(Serialized ser) {
		
		for (Surface surf : ser.surfmgr.flatten()) {
			//scan for surface types which shouldn't be used
			if (isBadSurfCombo(surf,SurfDescStatic.Adiabatic.class) || 
					isBadSurfCombo(surf,SurfDescStatic.Hvac.class) ||
					isBadSurfCombo(surf,SurfDescStatic.Mirror.class) ||
					isBadSurfCombo(surf,SurfDescStatic.Open.class) ||
					isBadSurfCombo(surf,SurfDescStatic.Periodic.class)) {
				String warning = String.format(Intl.intl("Surface was created with an invalid surface type"));
				String fix = String.format(Intl.intl("Changed surface type on \"%1$s\" from \"%2$s\" to \"Basic\""), 
						surf.getName(), ((SurfDescStatic)surf.getSurfDesc()).getPredefType().name());
				d_warnings.addWarning(new Warning(warning,fix));
				surf.setSurfDesc(Surface.newBasicDesc());
			}
		}
	}
	
	private static boolean isBadSurfCombo(Surface surf, Class<? extends SurfDescStatic> ptype) {
		ISurfDesc desc = surf.getSurfDesc();
		return ptype.isInstance(desc) && !surf.isPredefined(ptype.cast(desc).getPredefType());
	}
	
	private void fixPre89BadObstSurfs(Serialized ser) {
		Surface inert = ser.surfmgr.get(PredefSurf.INERT);
		assert(inert != null);
		for (IObstruction obst : ser.obstructions.flatten(IObstruction.class)) {
			Predicate<Surface> filter = obst.getSurfFilter();
			Surface[] surfs = obst.getSurfaces(), newSurfs = surfs;
			for (int m = 0; m < surfs.length; m++) {
				Surface surf = surfs[m];
				if (!filter.test(surf)) {
					if (newSurfs == surfs) newSurfs = Arrays.copyOf(surfs,surfs.length);
					newSurfs[m] = inert;
				}
			}
			if (newSurfs != surfs) {
				obst.setSurfaces(newSurfs);
				String warning = Intl.intl("Invalid surface assigned to obstruction.");
				String action = String.format(Intl.intl("Obstruction \"%s\": Faces assigned to MIRROR, OPEN, PERIODIC, or HVAC switched to INERT"), obst.getName());
				d_warnings.addWarning(new Warning(warning,action));
			}
		}
	}
	
	/**
	 * Warn user that behavior has changed with a single Sprinkler attached to a Dry Pipe
	 */
	public static void warnPre91SingleSprkDryPipe(Serialized ser, WarningReport<Warning> warnings) {
		
		//group sprinklers by dry pipe
		Map<DryPipe,List<Sprinkler>> dryPipes = new LinkedIdentityHashMap<>();
		for (Sprinkler sprk : ser.devices.flatten(Sprinkler.class)) {
			DryPipe dpipe = sprk.getDryPipe();
			if (dpipe == null) continue;
			dryPipes.computeIfAbsent(dpipe,d -> new ArrayList<>()).add(sprk);
		}
		
		//post a warning on any single sprinklers
		dryPipes.entrySet().stream().filter(e -> e.getValue().size() == 1).forEach(e -> {
			String msg = Intl.intl("Behavior has changed for a single sprinkler attached to a dry pipe.");
			String action = String.format(Intl.intl("%s: Nozzle will now activate after the dry pipe delay rather than immediately."), e.getValue().get(0).getName());
			warnings.addWarning(new Warning(msg,action));
		});
	}
	
	/**
	 * Looks for any HVAC ducts that have an AIRCOIL_ID or FAN_ID property and move controls 
	 * to that duct if they exist. For example, if there was an HVAC Duct with which 
	 * the Aircoil "C01" is associated, and Aircoil C01 is controlled by an automation object, 
	 * move the automation to the HVAC duct and posts a warning.
	 */
	public static void warnPre92HvacCtrls(Serialized ser, WarningReport<Warning> warnings) {
		
		Collection<IModelObj> ducts = ser.obstructions.flatten(obj -> obj instanceof HvacDuct);
		for (IHvacObject comp : ser.hvacSystem.flatten()) {
			
			//check aircoils
			if (comp instanceof HvacAircoil) {
				HvacAircoil aircoil = (HvacAircoil)comp;
				IInPin inpin = aircoil.getInputPin();
				Set<ISignalSource> sources = inpin.getConnectedSources();
				if (sources.isEmpty()) continue;
				
				boolean warningShown = false;
				for (IModelObj ductObj : ducts) {
					HvacDuct duct = (HvacDuct)ductObj;
					if (theUtil.equal(duct.getProp("AIRCOIL_ID"), aircoil) && duct.getInputPin().getConnectedSources().isEmpty()) {
						for (IOutPin outpin : inpin.getConnections()) duct.getInputPin().connect(outpin);
						warnings.addWarning(new Warning(Intl.intl("Aircoils can no longer be automated by a Control."),
								String.format(Intl.intl("Controls for Aircoil %s have been moved to HVAC Duct %s"), aircoil.getName(), duct.getName())));
						inpin.disconnectAll();
						warningShown = true;
					}
				}
				if (!warningShown) {
					warnings.addWarning(new Warning("Aircoils can no longer be automated by a Control.",
							String.format("Aircoil %s is no longer managed by a control.", aircoil.getName())));
					inpin.disconnectAll();					
				}
			}
			
			//check fans
			else if (comp instanceof HvacFan) {
				HvacFan fan = (HvacFan)comp;
				IInPin inpin = fan.getInputPin();
				Set<ISignalSource> sources = inpin.getConnectedSources();
				if (sources.isEmpty()) continue;
				
				boolean warningShown = false;
				for (IModelObj ductObj : ducts) {
					HvacDuct duct = (HvacDuct)ductObj;
					if (theUtil.equal(duct.getProp("FAN_ID"), fan) && duct.getInputPin().getConnections().isEmpty()) {
						for (IOutPin outpin : inpin.getConnections()) duct.getInputPin().connect(outpin);
						warnings.addWarning(new Warning(Intl.intl("Fans can no longer be automated by a Control."),
								String.format(Intl.intl("Controls for Fan %s have been moved to HVAC Duct %s"), fan.getName(), duct.getName())));
						inpin.disconnectAll();
						warningShown = true;
					}
				}
				if (!warningShown) {
					warnings.addWarning(new Warning(Intl.intl("Fans can  no longer be automated by a Control."),
							String.format(Intl.intl("Fan %s is no longer managed by a control."), fan.getName())));
					inpin.disconnectAll();					
				}

			}
		}
	}

	/**
	 * Sets a negative Total Mass Flux on inflow and general surfaces to 0, converts Total Mass Flux 
	 * on supply surfaces to Volume Flux, and drops the ramp up time from per species mass flux. 
	 */
	public static void warnPre94OutflowSurfs(Serialized ser, WarningReport<Warning> warns) {
		
		
		for (Surface surf : ser.surfmgr.flatten()) {
			
			if (surf.getSurfDesc() instanceof InFlowSurfDesc) {

				InFlowSurfDesc supply = (InFlowSurfDesc)surf.getSurfDesc();
				
				if (supply.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
					
					AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux)supply.d_airFlow.d_rate;
					
					//only fix a negative total mass flux
					if (oldtmf.val.getValueNoUnit() < 0.0) {
					
						warns.addWarning(new Warning(Intl.intl("Exhaust surfaces cannot specify a negative Total Mass Flux."),
								String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));
						
						//zero the total mass flux
						AirFlow.TotalMassFlux newtmf = fixPre94NegativeMassFlux(oldtmf);
						
						//set new inflow surface description
						AirFlow fixedAF = new AirFlow(newtmf,supply.d_airFlow.d_profile);
						surf.setSurfDesc(new InFlowSurfDesc(fixedAF,supply.d_temperature));
					}
					
				}
				
				if (supply.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux) {
					
					if (!supply.d_airFlow.d_rate.func.equals(TimeFunction.newDefault())) {

						warns.addWarning(new Warning(Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
								String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

						AirFlow.Rate fixedRate = new AirFlow.ExSpecMassFlux(supply.d_airFlow.d_rate.tanVelU, 
								supply.d_airFlow.d_rate.tanVelV, TimeFunction.newDefault(), supply.d_airFlow.d_rate.specInj);

						AirFlow fixedAF = new AirFlow(fixedRate, supply.d_airFlow.d_profile);
						surf.setSurfDesc(new InFlowSurfDesc(fixedAF, supply.d_temperature));

					}
					
				}

			} else if( surf.getSurfDesc() instanceof BlowerSurfDesc ) {
				
				BlowerSurfDesc oldBlower = (BlowerSurfDesc)surf.getSurfDesc();
				
				if (oldBlower.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
					
					warns.addWarning(new Warning(Intl.intl("Supply surfaces cannot specify Total Mass Flux."),
							String.format(Intl.intl("Converted airflow profile for Surface %s to Volume Flux."), surf.getName())));

					//convert total mass flux to a zero volume flux
					AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux)oldBlower.d_airFlow.d_rate;
					
					AirFlow.Rate fixedRate = new AirFlow.VolumeFlux(SIUS.newud(0.0,24), oldtmf.tanVelU, 
							oldtmf.tanVelV, oldtmf.func, oldtmf.specInj);
					
					AirFlow fixedAF = new AirFlow(fixedRate,oldBlower.d_airFlow.d_profile);
					
					surf.setSurfDesc(new BlowerSurfDesc(oldBlower.d_tempReg, fixedAF, oldBlower.d_partInj, oldBlower.d_geometry));
					
				}
				
				if (oldBlower.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux) {
					
					if (!oldBlower.d_airFlow.d_rate.func.equals(TimeFunction.newDefault()))  {

						warns.addWarning(new Warning(Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
								String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

						AirFlow.Rate fixedRate = new AirFlow.ExSpecMassFlux(oldBlower.d_airFlow.d_rate.tanVelU, 
								oldBlower.d_airFlow.d_rate.tanVelV, TimeFunction.newDefault(), oldBlower.d_airFlow.d_rate.specInj);

						AirFlow fixedAF = new AirFlow(fixedRate, oldBlower.d_airFlow.d_profile);
						surf.setSurfDesc(new BlowerSurfDesc(oldBlower.d_tempReg, fixedAF, oldBlower.d_partInj, oldBlower.d_geometry));

					}
					
				}
				
				
			} else if (surf.getSurfDesc() instanceof GeneralSurfDesc) {
				
				GeneralSurfDesc oldGeneral = (GeneralSurfDesc)surf.getSurfDesc();
				
				if (oldGeneral.d_airflow.d_rate instanceof AirFlow.TotalMassFlux) {
					
					AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux)oldGeneral.d_airflow.d_rate;
					if (oldtmf.val.getValueNoUnit() < 0.0) {

						warns.addWarning(new Warning(Intl.intl("General surfaces cannot specify a negative Total Mass Flux."),
								String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));

						AirFlow.TotalMassFlux newtmf = fixPre94NegativeMassFlux(oldtmf);
						AirFlow fixedAF = new AirFlow(newtmf,oldGeneral.d_airflow.d_profile);
						GeneralSurfDesc fixedGeneral = new GeneralSurfDesc(oldGeneral.d_tempReg, oldGeneral.d_partInj, 
								oldGeneral.d_specInj, oldGeneral.d_heatRelease, fixedAF, oldGeneral.d_geometry);
						
						surf.setSurfDesc(fixedGeneral);
					}
					
				}
				
				if (oldGeneral.d_airflow.d_rate instanceof AirFlow.ExSpecMassFlux) {
					
					if (!oldGeneral.d_airflow.d_rate.func.equals(TimeFunction.newDefault()))  {

						warns.addWarning(new Warning(Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
								String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

						AirFlow.Rate fixedRate = new AirFlow.ExSpecMassFlux(oldGeneral.d_airflow.d_rate.tanVelU, 
								oldGeneral.d_airflow.d_rate.tanVelV, TimeFunction.newDefault(), oldGeneral.d_airflow.d_rate.specInj);

						AirFlow fixedAF = new AirFlow(fixedRate, oldGeneral.d_airflow.d_profile);
						surf.setSurfDesc(new GeneralSurfDesc(oldGeneral.d_tempReg, oldGeneral.d_partInj, oldGeneral.d_specInj, 
								oldGeneral.d_heatRelease, fixedAF, oldGeneral.d_geometry));

					}
					
				}
				
			}
			
		}

	}
	
	private static AirFlow.TotalMassFlux fixPre94NegativeMassFlux(AirFlow.TotalMassFlux oldtmf) {
		return new AirFlow.TotalMassFlux(SIUS.newud(0.0,45), 
				oldtmf.tanVelU,	oldtmf.tanVelV,	oldtmf.func,	oldtmf.specInj);
	}

	/**
	 * Active multiple reactions are no longer permitted. If an older project contains more than one active reaction, 
	 * arbitrarily choose the First Reaction and warn the user that all other active reactions have been set to inactive. 
	 */
	public static void fixPre95MultipleReacs(Serialized ser, WarningReport<Warning> warns) {
		
		List<Reaction> activeReacs = new ArrayList<>();
		for (Reaction r : ser.reactions.flatten()) if (r.isActive()) {
			activeReacs.add(r);
		}
		if (activeReacs.size() > 1) {
			Reaction theWinner = activeReacs.iterator().next();
			warns.addWarning(new Warning(Intl.intl("Multiple active reactions detected."),
					String.format(Intl.intl("Reaction %s set as the only active reaction."), theWinner.getName())));
			for (Reaction r : activeReacs) {
				r.setActive(false);
			}
			theWinner.setActive(true);
		}
	}
	
	
	/**
	 * Bakes the transforms of all obstruction geometry where recommended.
	 */
	public static void bakePre99Transforms(Serialized ser, WarningReport<Warning> warns) {
		for (IPyroGeomSrc src : ser.obstructions.flatten()) {
			IGeomNode geom = src.getGeom().bakeIfRecommended();
			src.setGeom(geom);
		}
	}
	
	/**
	 * Moves a "DT_SL3D" value from the Additional Fields of the "DUMP" namelist into 
	 * {@link SimParams.FileOutput}, using 0.25 s when no valid value is given. 
	 */
	public static void udpateDefaultDTs3d(Serialized ser, WarningReport<Warning> warns) {

		SimParams.FileOutput fo = ser.simParams.getFileOutput();

		if (fo.getDtSlice3dFiles() == null) {
			
			CustomFDSProps advProps = ser.simParams.getCustomFDSProps("DUMP");
			Map<String,String> propMap = advProps.getProps();
			
			Double userDefTime = null;
			if (propMap.containsKey("DT_SL3D")) {
				try {
					userDefTime = Double.valueOf(propMap.get("DT_SL3D"));
					warns.addWarning(new Warning(Intl.intl("3D Slice output interval detected in Additional Fields."),
												 Intl.intl("3D Slice output interval set moved to Simulation Parameters-Output.")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					warns.addWarning(new Warning(Intl.intl("Unparseable value for 3D Slice output interval detected in Additional Fields."),
							Intl.intl("Default 3D Slice output interval of .25s set in Simulation Parameters-Output")));
				}
				Map<String,String> newProps = new HashMap<>(propMap);
				newProps.remove("DT_SL3D");
				ser.simParams.setCustomFDSProps("DUMP", CustomFDSProps.get(newProps));
			}
	
			if (userDefTime == null) userDefTime = 0.25;
			fo.setDtSlice3dFiles(new UnitDouble(userDefTime, SI.SECOND));
			
		}

	}
	
	/**
	 * Fix projects that referenced grids that no longer exist.
	 */
	public static void fixDanglingGridRefs(Serialized ser, WarningReport<Warning> warns) {
		
		for (StatisticsDevc stat : ser.devices.flatten(StatisticsDevc.class)) {
			
			if (stat.getStatGeom() instanceof IStatGeom.GridGeom) {
			
				Grid g = ((IStatGeom.GridGeom)stat.getStatGeom()).grid;
				if (!ser.grids.containsDeep(g)) {
					warns.addWarning(new Warning(String.format(Intl.intl("Invalid grid %1$s referenced by Statistics %2$s."),g.getName(),stat.getName()),
							String.format(Intl.intl("Statistics %s converted to record a volume."), stat.getName())));
					AABox bounds = g.getBounds();
					stat.setGeom(new IStatGeom.Box(bounds.getMin(),bounds.getMax()));
				}
	
			}
		}
	}
	
	
}
