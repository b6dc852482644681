package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.particle.Particle;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.variant.Variant;
import eltabex.util.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream {
  /**
   * Warnings that developed during input are stored here.
   */
  private final WarningReport<Warning> d_warnings =
    new WarningReport<Warning>(Warning.class, Warning.getWarningInfoTypes(),
      Warning.getWarningInfoDescriptions(), 0);

  /**
   * This moves the HVAC ducts and nodes out of the HVAC system into a new "HVAC" group
   * of the obstructions, rebuilding their group hierarchy there.
   * @param ser
   */
  private void reorganizePre62HVAC(Serialized ser) {
    Collection<IHvacGeomComp> hvacGeom = ser.hvacSystem.flatten(IHvacGeomComp.class);
    if (hvacGeom.isEmpty()) {
      return;
    }
    hvacGeom = new ArrayList<IHvacGeomComp>(hvacGeom);
    Composite root = ser.obstructions.newGroup(Intl.intl("HVAC"));
    ser.obstructions.add(root);
    Map<Composite, Composite> parentMap = new IdentityHashMap<Composite, Composite>();
    parentMap.put(ser.hvacSystem, root);
    @SuppressWarnings("unused")
    PyroMod mod = new PyroMod(ser, false, false);
    for (IHvacGeomComp comp : hvacGeom) {
      IPyroObject oldParent = comp.getParent();
      if (oldParent instanceof Composite) {
        Composite newParent = getCopyParent(ser, parentMap, comp);
        ((Composite) oldParent).remove(comp);
        newParent.add(comp);
      }
    }
    ser.hvacSystem.prune(Filters.accept(parentMap.keySet()));
    ser.setDomain(null);
    d_warnings.addWarning(new Warning(String.format(Intl.intl("HVAC ducts and nodes are now stored in the \"%s\" group."),
        ser.obstructions.getName()), 
        String.format(Intl.intl("Ducts and nodes have been moved to \"%s\"."), ser.obstructions.getName() + "->" + root.getName())));
  }

  /**
   * This gets the parent object in a reorganized hierarchy corresponding to the current
   * hierarchy.
   * @param ser
   * @param oldToNewMap
   * @param obj
   * @return copy parent
   */
  private static Composite getCopyParent(Serialized ser, Map<Composite, Composite> oldToNewMap, IPyroObject obj) {
    IPyroObject oldParentObj = obj.getParent();
    if (!(oldParentObj instanceof Composite)) {
      return ser.obstructions;
    }
    Composite oldParent = (Composite) oldParentObj;
    Composite newParent = oldToNewMap.get(oldParent);
    if (newParent != null) {
      return newParent;
    }
    Composite parentParent = getCopyParent(ser, oldToNewMap, oldParent);
    newParent = parentParent.newGroup(Util.getName(oldParent));
    parentParent.add(newParent);
    oldToNewMap.put(oldParent, newParent);
    return newParent;
  }
  /**
   * This method turns adiabatic surfaces to a heater/cooler with no injection.
   * @param ser
   */
  private void updatePre63Surfs(Serialized ser) {
    updatePre63Surfs(ser, d_warnings);
  }
  
  public static void updatePre63Surfs(Serialized ser, WarningReport<Warning> warns) {
    for (Surface surf : ser.surfmgr.flatten()) {
      if (surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) {
        Map<String, String> newCustomProps = new LinkedHashMap<String, String>(surf.getCustomFDSProps().getProps());
        SurfDescStatic.Adiabatic desc = (SurfDescStatic.Adiabatic) surf.getSurfDesc();
        if (desc.slip instanceof ISlip.FreeSlip) {
          newCustomProps.put("FREE_SLIP", ".TRUE.");
        }
        else if (desc.slip instanceof ISlip.NoSlip) {
          newCustomProps.put("NO_SLIP", ".TRUE.");
        }
        else if (((ISlip.RoughSlip) desc.slip).roughness.getValueNoUnit() > 0){
          newCustomProps.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip) desc.slip).roughness.getValue(SI.METER)));
        }
        if (surf.isPredefined()) {
          surf.setSurfDesc(new SurfDescStatic.Adiabatic());
          surf.setCustomFDSProps(CustomFDSProps.EMPTY);
        }
        if (newCustomProps.size() > 0) {
          if (surf.isPredefined()) {
            warns.addWarning(new Warning(Intl.intl("The default surface ADIABATIC can no longer be modified."),
                                           Intl.intl("Slip conditions and custom properties removed from surface, ADIABATIC.")));
            continue;
          }
          surf.setCustomFDSProps(CustomFDSProps.get(newCustomProps));
          surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(Variant.def(), false),
                                                    new ParticleInjection(), IGeometry.DEFAULT));
          warns.addWarning(new Warning(Intl.intl("Adiabatic surfaces are now specified using the Heater/Cooler type."),
                                       String.format(Intl.intl("Surface %s is being converted to a Heater/Cooler surface type."), surf.getName())));
        }
      }
    }
  }
  private void updatePre69Adiabatic(Serialized ser) {
    updatePre69Adiabatic(ser, d_warnings);
  }
  public static void updatePre69Adiabatic(Serialized ser, WarningReport<Warning> warnings) {
    for (Surface surf : ser.surfmgr.flatten()) {
      if (surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic && !surf.isPredefined()) {
        surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(Variant.def(), false),
                                                  new ParticleInjection(), IGeometry.DEFAULT));
      }
    }
  }
  /**
   * Convert the Layered surface type to the new equivalent.
   * @param ser
   */
  private void updatePre65Surfs(Serialized ser) {
    updatePre65Surfs(ser, d_warnings);
  }
  public static void updatePre65Surfs(Serialized ser, WarningReport<Warning> warnings) {
    for (Surface surf : ser.surfmgr.flatten()) {
      if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
        LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
        Map<String, String> newCustomProps = new HashMap<String, String>();
        if (desc.d_slip instanceof ISlip.FreeSlip) {
          newCustomProps.put("FREE_SLIP", ".TRUE.");
        }
        else if (desc.d_slip instanceof ISlip.NoSlip) {
          newCustomProps.put("NO_SLIP", ".TRUE.");
        }
        else if (((ISlip.RoughSlip) desc.d_slip).roughness.getValueNoUnit() > 0){
          newCustomProps.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip) desc.d_slip).roughness.getValue(SI.METER)));
        }
        if (newCustomProps.size() > 0) {
          surf.setCustomFDSProps(CustomFDSProps.union(surf.getCustomFDSProps(), CustomFDSProps.get(newCustomProps)));
          warnings.addWarning(new Warning(Intl.intl("Tangential boundary conditions can no longer be specified on layered surface."),
                                       String.format(Intl.intl("Tangential boundary conditions for %s moved to Advanced."), surf.getName())));
        }
        // Move LENGTH, WIDTH and INNER_RADIUS from the custom props into the geometry
        UnitDouble length = new UnitDouble(0, SI.METER);
        UnitDouble width = new UnitDouble(0, SI.METER);
        UnitDouble innerRad = new UnitDouble(0, SI.METER);
        Map<String, String> props = new LinkedHashMap<String, String>(surf.getCustomFDSProps().getProps());
        if (props.containsKey("LENGTH")) {
          length = new UnitDouble(Double.parseDouble(props.get("LENGTH")), SI.METER);
        }
        if (props.containsKey("WIDTH")) {
          width = new UnitDouble(Double.parseDouble(props.get("WIDTH")), SI.METER);
        }
        if (props.containsKey("INNER_RADIUS")) {
          innerRad = new UnitDouble(Double.parseDouble(props.get("INNER_RADIUS")), SI.METER);
        }
        IGeometry newGeom = IGeometry.DEFAULT;
        if (desc.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
          newGeom = new IGeometry.Cylindrical(innerRad, null, Variant.constant(length));
          if (props.containsKey("INNER_RADIUS")) {
            props.remove("INNER_RADIUS");
          }
          if (props.containsKey("LENGTH")) {
            props.remove("LENGTH");
          }
        }
        else if (desc.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
          newGeom = new IGeometry.Spherical(innerRad, null);
          if (props.containsKey("INNER_RADIUS")) {
            props.remove("INNER_RADIUS");
          }
        }
        else if (desc.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
          newGeom = new IGeometry.Cartesian(length, width);
          if (props.containsKey("LENGTH")) {
            props.remove("LENGTH");
          }
          if (props.containsKey("WIDTH")) {
            props.remove("WIDTH");
          }
        }
        surf.setSurfDesc(new LayeredSurfDesc(newGeom, desc.d_iReac, desc.d_surfComp,
                                             desc.d_specInj, desc.d_partInj, desc.d_burnAway,
                                             desc.d_leakPath, TempRegulation.newDefault()));
        surf.setCustomFDSProps(CustomFDSProps.get(props));
      }
    }
  }
  private void removeSolidPartSizeDist(Serialized ser) {
    for (Particle part : ser.particles.flatten()) {
      if (part.getType() == Particle.Type.SOLID && !part.getDistribution().equals(Particle.Distribution.CONST)) {
        d_warnings.addWarning(new Warning(Intl.intl("Solid particles do not support size distribution."),
                                          Intl.intl("Size distribution data removed from solid particles.")));
        break;
      }
    }
  }
  /**
   * This method adds the predefined surfaces. A user surface that already has the
   * PERIODIC name is renamed first.
   * @param ser
   */
  private void addPeriodicSurface(Serialized ser) {
    addPeriodicSurface(ser, d_warnings);
  }
  
  public static void addPeriodicSurface(Serialized ser, WarningReport<Warning> warnings) {
    if (ser.surfmgr.get(PredefSurf.PERIODIC.toString()) == null) {
      ser.surfmgr.addPredefined();
    }
    else {
      NameGenerator ng = new NameGenerator("Surfaces");
      for (Surface surf : ser.surfmgr.flatten()) {
        ng.registerName(surf.getName());
      }
      String validName = ng.generateValidName(PredefSurf.PERIODIC.toString());
      Surface conflictSurf = ser.surfmgr.get(PredefSurf.PERIODIC.toString());
      conflictSurf.setName(validName);
      ser.surfmgr.addPredefined();
      warnings.addWarning(new Warning(String.format(Intl.intl("The surface name %s conflicts with a reserved FDS surface name."),
          PredefSurf.PERIODIC.toString()), String.format(Intl.intl("User defined surface %s renamed as %s."), PredefSurf.PERIODIC.toString(), validName)));
    }
  }
  /**
   * This replaces a single jet spanning a full circle of longitude with one jet of
   * flow fraction 1 and no longitude limits.
   * @param ser
   */
  private void fixPre68SprayModels(Serialized ser) {
    fixPre68SprayModels(ser, d_warnings);
  }
  
  public static void fixPre68SprayModels(Serialized ser, WarningReport<Warning> warnings) {
    for (SprayModel spray : ser.sprayModels.flatten()) {
      if (spray.getJets().size() > 1) {
        continue; // not symmetric cone, no work to do
      }
      SprayModel.Jet jet = spray.getJets().get(0);
      if (jet.d_long1 == null || jet.d_long2 == null) {
        continue; // no angles specified, no work to do
      }
      double long1 = jet.d_long1.getValue(NonSI.DEGREE_ANGLE);
      double long2 = jet.d_long2.getValue(NonSI.DEGREE_ANGLE);
      if (Math.abs(Math.abs(long1 - long2) - 360) < 1e-5) { // symmetric cone
        SprayModel.Jet newJet = new SprayModel.Jet(jet.d_velocity, jet.d_orificeDiam, 1, jet.d_lat1, jet.d_lat2);
        spray.setJets(Arrays.asList(newJet));
      }
    }
  }
  private void fixPre72ClonedPins(Serialized ser) {
    fixPre72ClonedPins(ser, d_warnings);
  }
  public static void fixPre72ClonedPins(Serialized ser, WarningReport<Warning> warnings) {
    for (ControlBridge ctrl : ser.controls.flatten()) {
      for (IOutPin out : ctrl.getOutputPins()) {
        if (out.getAttachedSource() != ctrl) {
          out.setSource(ctrl);
        }
      }
    }
    for (IDevice devc : ser.devices.flatten()) {
      if (devc instanceof ISignalSource) {
        for (IOutPin out : ((ISignalSource) devc).getOutputPins()) {
          if (out.getAttachedSource() != devc) {
            out.setSource((ISignalSource) devc);
          }
        }
      }
    }
  }
  
  /**
   * For spray models with a single jet that has neither an orifice diameter nor a velocity,
   * this replaces the jet with one of velocity 5 m/s, keeping its flow fraction and angles.
   * @param ser
   */
  private void fixPre73SprayModels(Serialized ser) {
    fixPre73SprayModels(ser, d_warnings);
  }
  public static void fixPre73SprayModels(Serialized ser, WarningReport<Warning> warns) {
    for (SprayModel model : ser.sprayModels.flatten()) {
      if (model.getJets().size() != 1) {
        continue;
      }
      List<SprayModel.Jet> newJets = new ArrayList<SprayModel.Jet>();
      for (SprayModel.Jet jet : model.getJets()) {
        if (jet.d_orificeDiam != null || jet.d_velocity != null) {
          continue;
        }
        newJets.add(new SprayModel.Jet(new UnitDouble(5.0, SI.METER.divide(SI.SECOND)), null, jet.d_flowFrac,
                            jet.d_long1, jet.d_long2, jet.d_lat1, jet.d_lat2));
      }
      if (!newJets.isEmpty()) {
        model.setJets(newJets);
      }
    }
  }
  private void fixPre75FireSpreadVents(Serialized ser) {
    fixPre75FireSpreadVents(ser, d_warnings);
  }
  
  public static void fixPre75FireSpreadVents(Serialized ser, WarningReport<Warning> warns) {
  }
  /**
   * This removes duplicate planar slices, keeping only one slice of each group of
   * slices with the same plane, location, quantity and name.
   * @param ser
   */
  private void fixPre76SliceDuplicates(Serialized ser) {
    fixPre76SliceDuplicates(ser, d_warnings);
  }
  public static void fixPre76SliceDuplicates(Serialized ser, WarningReport<Warning> warns) {
    @SuppressWarnings("unused")
    PyroMod mod = new PyroMod(ser, false, false);
    Map<PlanarSlice.PlanarSliceHash, List<Slice>> items = new HashMap<PlanarSlice.PlanarSliceHash, List<Slice>>();
    for (Slice slc : ser.slices.flatten()) {
      PlanarSlice pslc = (PlanarSlice) slc;
      PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash(pslc.getPlane(), pslc.getLocation(),
          pslc.getQuantity(), pslc.getName());
      if (items.get(hash) == null) {
        items.put(hash, new ArrayList<Slice>());
      }
      items.get(hash).add(slc);
    }
    for (List<Slice> slcfList : items.values()) {
      // sort so that slices with flow vectors appear later in the list  
      slcfList.sort(new Comparator<Slice>() {
        @Override
        public int compare(Slice o1, Slice o2) {
          if (o1.includeFlowVector() && !o2.includeFlowVector()) {
            return 1;
          }
          if (!o1.includeFlowVector() && o2.includeFlowVector()) {
            return -1;
          }
          return Integer.compare(o1.hashCode(), o2.hashCode());
        }
      });
      // keep the first slice and remove the others from their parents
      slcfList.remove(0);
      for (Slice slc : slcfList) {
        ((SliceList) slc.getParent()).remove(slc);
      }
    }
    ser.setDomain(null);
  }
  
  /**
   * For vents with a fire spread surface, a zero spread rate is set to null (inactive).
   * For all vents, a zero radius is set to null (unspecified).
   * 
   * @param ser
   */
  private void fix76BurnerVents(Serialized ser) {
    fix76BurnerVents(ser, d_warnings);
  }
  
  private static void fix76BurnerVents(Serialized ser, WarningReport<Warning> warns) {
    for (IModelObj obj : ser.obstructions.flatten()) {
      if (!(obj instanceof Vent)) {
        continue;
      }
      Vent v = (Vent) obj;
      boolean fireSurf = false;
      for (Surface surf : v.getSurfaces()) {
        if (Vent.isValidFireSpreadSurf(surf)) {
          fireSurf = true;
          break;
        }
      }
      if (fireSurf) {
        if (v.getFireSpreadRate() != null && v.getFireSpreadRate().getValueNoUnit() == 0.0) {
          v.setFireSpreadRate(null);
          warns.addWarning(new Warning(Intl.intl("The previous EltaBex version incorrectly assigned spread rate properties to burning vents."),
                                       String.format(Intl.intl("Spread rate set inactive for Vent %s."), v.getName())));
        }
      }
      if (v.getRadius() != null && v.getRadius().getValueNoUnit() == 0.0) {
        v.setRadius(null);
      }
    }
  }
 /**
  * This rebuilds the descriptions of surfaces that carry specified injections, passing
  * those injections and air flows through fixBadSpecInj.
  */
  private void fixBadSpecInj(Serialized ser) {
    fixBadSpecInj(ser, d_warnings);
  }
  
  private static void fixBadSpecInj(Serialized ser, WarningReport<Warning> warns) {
    for (Surface surf : ser.surfmgr.flatten(Surface.class)) {
      ISurfDesc newSurfDesc = null;
      if (surf.getSurfDesc() instanceof InFlowSurfDesc) {
        InFlowSurfDesc oldDesc = (InFlowSurfDesc) surf.getSurfDesc();
        if (oldDesc.d_airFlow.d_rate.specInj == null) {
          continue;
        }
        newSurfDesc = new InFlowSurfDesc(fixBadSpecInj(oldDesc.d_airFlow), oldDesc.d_temperature);
      }
      else if (surf.getSurfDesc() instanceof BlowerSurfDesc) {
        BlowerSurfDesc oldDesc = (BlowerSurfDesc) surf.getSurfDesc();
        if (oldDesc.d_airFlow.d_rate.specInj == null) {
          continue;
        }
        newSurfDesc = new BlowerSurfDesc(oldDesc.d_tempReg, fixBadSpecInj(oldDesc.d_airFlow),
            oldDesc.d_partInj, oldDesc.d_geometry);
      }
      else if (surf.getSurfDesc() instanceof GeneralSurfDesc) {
        GeneralSurfDesc oldDesc = (GeneralSurfDesc) surf.getSurfDesc();
        if (oldDesc.d_airflow.d_rate.specInj == null
            || oldDesc.d_specInj == null) {
          continue;
        }
        newSurfDesc = new GeneralSurfDesc(oldDesc.d_tempReg, oldDesc.d_partInj, fixBadSpecInj(oldDesc.d_specInj),
            oldDesc.d_heatRelease, fixBadSpecInj(oldDesc.d_airflow), oldDesc.d_geometry);
      }
      else if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
        LayeredSurfDesc oldDesc = (LayeredSurfDesc) surf.getSurfDesc();
        if (oldDesc.d_specInj == null) {
          continue;
        }
        newSurfDesc = new LayeredSurfDesc(oldDesc.d_geometry, oldDesc.d_iReac, oldDesc.d_surfComp,
            fixBadSpecInj(oldDesc.d_specInj), oldDesc.d_partInj, oldDesc.d_burnAway,
            oldDesc.d_leakPath, oldDesc.d_temperature, oldDesc.d_ht3d);
      }
      if (newSurfDesc != null) {
        surf.setSurfDesc(newSurfDesc);
      }
    }
  }

}
