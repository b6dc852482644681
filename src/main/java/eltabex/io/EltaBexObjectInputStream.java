package eltabex.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.TeciIO;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream {
  /**
   * Current file format version.
   */
  public static final int CURR_VERSION = 178;
  /**
   * Current Teci version (stored after the format code).
   */
  public static final int TECI_VERSION = 19;

  public static final byte[] FORMAT_CODE = String.format(Locale.US, "PSM%04d", CURR_VERSION).getBytes();

  static {
    assert FORMAT_CODE.length <= 7;
  }

  private final int d_version;
  private final int d_teciVersion;
  private String d_revision;
  private final TeciIO d_teciio;
  private final WarningReport<Warning> d_warnings = new WarningReport(Warning.class, Warning.getWarningInfoTypes(),
      Warning.getWarningInfoDescriptions(), 0);
  private final NavigableMap<Integer, Map<String, Class>> d_classLookup;
  private final NavigableMap<Integer, List<Pair<Unit, Unit>>> d_unitReplacements;
  private final boolean d_resetResultsIds;
  private final Optional<File> d_file;
  private Set<Unit> d_obscurationUnits;

  /**
   * Constructor with resetResultsIds option.
   *
   * @param resetResultsIds new results file IDs should be created
   */
  public EltaBexObjectInputStream(InputStream inputStream, final boolean resetResultsIds) throws IOException {
    this(inputStream, resetResultsIds, Optional.empty());
  }

  /**
   * Constructor that also records the file the model is read from.
   *
   * @param resetResultsIds new results file IDs should be created
   */
  public EltaBexObjectInputStream(InputStream inputStream, boolean resetResultsIds, final Optional<File> srcFile)
      throws IOException {
    super(inputStream);

    d_resetResultsIds = resetResultsIds;
    d_file = srcFile;

    final String versionString = readVersionStringCompat();
    d_version = Integer.parseInt(versionString.substring(3));
    String revision;
    if (d_version < 30) {
      d_teciVersion = 1;
      revision = "";
    } else {
      d_teciVersion = this.readInt();
      try {
        revision = (String) this.readObject();
      } catch (final ClassNotFoundException e) {
        revision = "";
        assert (false);
      }

    }

    d_revision = revision;
    this.enableResolveObject(true);

    d_unitReplacements = new TreeMap<Integer, List<Pair<Unit, Unit>>>();
    initUnitReplacements();
    d_classLookup = new TreeMap<Integer, Map<String, Class>>();
    initLegClasses();
    d_teciio = new TeciIO(d_teciVersion, d_unitReplacements.tailMap(d_version, false).values());
  }

  /**
   * Given an ObjectInputStream, return the stream's version if it is a
   * EltaBexObjectInputStream, MAX_INT otherwise.
   */
  public static int getVersion(final ObjectInputStream is) {
    return is instanceof EltaBexObjectInputStream ? ((EltaBexObjectInputStream) is).getVersion() : Integer.MAX_VALUE;
  }

  /**
   * Reads the leading version string. If the first bytes do not decode to a
   * string of the expected length, up to 16 further bytes are consumed one at a
   * time until a valid version string is found.
   *
   * @return The leading version string of the parent model stream.
   */
  public String readVersionStringCompat() throws IOException {
    final String formatStr = new String(FORMAT_CODE);
    {
      final byte[] readbytes = new byte[FORMAT_CODE.length];

      this.read(readbytes);

      final String testStrA = new String(readbytes);

      if (testStrA.length() == formatStr.length()) {
        return testStrA;
      }

      ByteArrayOutputStream allBytes = new ByteArrayOutputStream();

      allBytes.write(readbytes);

      for (final int i : IntStream.range(0, 16).toArray()) {
        final byte[] addByte = new byte[1];
        this.read(addByte);
        allBytes.write(addByte);
        final String testStrN = allBytes.toString(StandardCharsets.UTF_8);
        if (testStrN.length() >= formatStr.length()) {
          if (testStrN.length() == formatStr.length()) {
            try {
              int ver = Integer.parseInt(testStrN.substring(3));
              if (ver < 0 || ver > 9999) {
                continue;
              }
            } catch (NumberFormatException e) {
              continue;
            }
            System.out.printf("[%s] Consumed %s additional bytes.%n", "readVersionStringCompat()", i + 1);
            return testStrN;
          } else if (testStrN.length() > formatStr.length()) {
            throw new RuntimeException(Intl.intl("PSM file version string decoding error."));
          }
        }
      }
    }

    throw new RuntimeException(Intl.intl("Unable to decode PSM file version string."));
  }

  public boolean getResetResultsIds() {
    return d_resetResultsIds;
  }

  public static boolean getResetResultsId(final ObjectInputStream is) {
    return EltaBexObjectInputStream.getVersion(is) < 147 || !(is instanceof EltaBexObjectInputStream)
        || ((EltaBexObjectInputStream) is).getResetResultsIds();
  }

  public boolean canOpenVersion() {
    return d_version >= 49;
  }

  public boolean isNewer() {
    return d_version > CURR_VERSION;
  }

  public boolean isSupported() {
    if (d_version <= 50) {
      return false;
    }
    if (d_version == 51) {
      return true;
    }

    return true;
  }

  public String getRevision() {
    return d_revision;
  }

  public int getVersion() {
    return d_version;
  }

  /**
   * Call readObject to pull a Serialized model from the stream, then update
   * fields, data, and objects in the model according to version represented by
   * the stream.
   *
   * @return The updated Serialized model.
   */
  public Serialized readModel() throws IOException, ClassNotFoundException {
    System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n", d_version, d_teciVersion);

    final Serialized ser = (Serialized) readObject();

    initSerFields(ser);
    updateData(ser);
    fixSurfRefs(ser);

    return ser;
  }

  /**
   * Error recovery routine that removes objects contained by more than one
   * group from every group but the first.
   */
  private void removeObjsFromInvalidGroups(final Serialized ser) {
    final Map<IPyroObject, List<Composite>> objGroups = new LinkedHashMap<>();

    mapParents(ser.obstructions, objGroups);

    // remove duplicates
    final Set<Composite> affectedParents = new HashSet<>();

    for (final Map.Entry<IPyroObject, List<Composite>> entry : objGroups.entrySet()) {
      if (entry.getValue().size() > 1) {
        for (int m = 1; m < entry.getValue().size(); ++m) {
          final Composite parent = entry.getValue().get(m);

          parent.remove(entry.getKey());

          affectedParents.add(parent);
        }
      }
    }

    System.out.printf("Removed duplicate objects from %d groups.%n", affectedParents.size());
  }

  private static void mapParents(final Composite parent, final Map<IPyroObject, List<Composite>> parents) {
    for (final IPyroObject obj : parent.getMembers(IPyroObject.class)) {
      List<Composite> objParents = parents.get(obj);

      if (objParents == null) {
        objParents = new ArrayList<>(2);
        parents.put(obj, objParents);
      }

      if (!objParents.contains(parent)) {
        objParents.add(parent);
      }

      if (obj instanceof Composite) {
        mapParents((Composite) obj, parents);
      }
    }
  }

  // Initializes fields that did not exist in the stream's version.
  private void initSerFields(final Serialized ser) {
    if (d_version < 78) {
      ser.initNewFields(true, "views", "viewNames");
    }
    if (d_version < 100) {
      ser.initNewFields(true, "slices3d");
    }
    if (d_version < 104) {
      ser.initNewFields(true, "slice3dNames");
    }
    if (d_version < 109) {
      ser.initNewFields(true, "hvacLeakNames");
    }
    if (d_version < 135) {
      ser.initNewFields(true, "scenarios", "scenarioNames");
    }
    if (d_version < 152) {
      ser.initNewFields(true, "sliceNames");
    }
    if (d_version < 163) {
      ser.initNewFields(true, "hvacNodeOut", "hvacDuctOut");
    }
    if (d_version < 165) {
      ser.initNewFields(true, "modelCheckNames");
      ser.initNewFields(true, "modelCheckManager");
    }
    if (d_version < 168) {
      ser.initNewFields(true, "tagMgr");
      ser.initNewFields(true, "tagNames");
    }
    if (d_version < 178) {
      ser.initNewFields(true, "gridRefinementNames");
    }
  }

  private void updateData(final Serialized ser) {
    if (d_version < 173) {
      convertPre173Statistics(ser, d_warnings);
    }
    if (d_version < 143) {
      reinterpretPre143MultiplyOps(ser);
    }
    if (d_version < 67) {
      addPeriodicSurface(ser);
    }
    if (d_version < 52) {
      removePre52deprecatedQuants(ser);
      fixPre52ThermocoupleQuants(ser);
    }
    if (d_version < 54) {
      removePre54HRRPUA(ser);
      fixPre54OperatingPressure(ser);
      fixPre54DefaultSurfs(ser);
    }
    if (d_version < 56) {
      migratePre56TempRegToAdvanced(ser);
    }
    if (d_version < 57) {
      fixPre57Species(ser);
    }
    if (d_version < 58) {
    }
    if (d_version < 59) {
      fixPre59Species(ser);
    }
    if (d_version < 60) {
      removePre60InitVaporFlux(ser);
    }
    if (d_version < 62) {
      reorganizePre62HVAC(ser);
    }
    if (d_version < 63) {
      updatePre63Surfs(ser);
    }
    if (d_version < 65) {
      updatePre65Surfs(ser);
    }
    if (d_version < 66) {
      removeSolidPartSizeDist(ser);
    }
    if (d_version < 68) {
      fixPre68SprayModels(ser);
    }
    if (d_version < 69) {
      updatePre69Adiabatic(ser);
    }
    if (d_version < 72) {
      fixPre72ClonedPins(ser);
    }
    if (d_version < 73) {
      fixPre73SprayModels(ser);
    }
    if (d_version < 75) {
      fixPre75FireSpreadVents(ser);
    }
    if (d_version < 76) {
      fixPre76SliceDuplicates(ser);
    }
    if (d_version == 76) {
      fix76BurnerVents(ser);
    }
    if (d_version < 80) {
      fixMissingJets(ser, d_warnings);
    }
    if (d_version < 82) {
      fixPre82FanCurves(ser);
    }
    if (d_version < 83) {
      fixPre83CableFailDetector(ser, d_warnings);
    }
    if (d_version < 84) {
      fixPre84Evac(ser, d_warnings);
    }
    if (d_version < 85) {
      fds_6_3_update(ser, d_warnings);
    }
    if (d_version < 86) {
      manuallyConvertPre86AtmGradUnits(ser, d_warnings);
    }
    if (d_version < 87) {
      generatePre87Elements(ser, d_warnings);
    }
    if (d_version < 88) {
      reorganizePre88UV(ser);
    }
    if (d_version < 89) {
      fixPre89ImportedSurfs(ser);
      fixPre89BadObstSurfs(ser);
    }
    if (d_version < 91) {
      warnPre91SingleSprkDryPipe(ser, d_warnings);
    }
    if (d_version < 96) {
      warnPre92HvacCtrls(ser, d_warnings);
    }
    if (d_version < 94) {
      warnPre94OutflowSurfs(ser, d_warnings);
    }
    if (d_version < 95) {
      fixPre95MultipleReacs(ser, d_warnings);
    }
    if (d_version < 99) {
      bakePre99Transforms(ser, d_warnings);
    }
    if (d_version < 102) {
      udpateDefaultDTs3d(ser, d_warnings);
    }
    if (d_version < 103) {
      fixDanglingGridRefs(ser, d_warnings);
    }
    if (d_version < 105) {
      purgeMutantDevices(ser, d_warnings);
    }
    if (d_version < 106) {
      fixPre106CyclicControls(ser, d_warnings);
    }
    if (d_version < 107) {
      fixPre107SurfDepDevcs(ser, d_warnings);
    }
    if (d_version < 111) {
      fixPre111HvacRefs(ser, d_warnings);
    }
    if (d_version < 112) {
      fixPre112HvacDevices(ser, d_warnings);
    }
    if (d_version < 114) {
      fixPre114SprayAndSprinklerLinkModels(ser, d_warnings);
    }
    if (d_version >= 113 && d_version < 116) {
      warnPre116WindRecords(ser, d_warnings);
    }
    if (d_version < 117) {
      fixPre117PredefLumped(ser, d_warnings);
    }
    if (d_version < 119) {
      updatePre119BackgroundSpecies(ser, d_warnings);
    }
    if (d_version < 120) {
      updatePre120PredefSoot(ser, d_warnings);
    }
    if (d_version < 121) {
      updatePre121ProductsSpec(ser, d_warnings);
    }
    if (d_version < 122) {
      removePre122deprecatedQuants(ser, d_warnings);
    }
    if (d_version < 125) {
      warnPre125deprecatedField(ser, d_warnings);
    }
    if (d_version < 126) {
      updatePre126Surfs(ser, d_warnings);
    }
    if (d_version < 128) {
      fixPre128Leaks(ser, d_warnings);
    }
    if (d_version < 131) {
      fixPre131AspiratorUnits(ser, d_warnings);
    }
    if (d_version < 133) {
      fixPre133ThermalBCs(ser, d_warnings);
    }
    if (d_version < 134) {
      fixPre134SurfaceProps(ser, d_warnings);
    }
    if (d_version < 135) {
      fixPre135ScenarioData(ser, d_warnings);
    }
    if (d_version < 138) {
      fixPre138ViscousWallUnitsQuantity(ser, d_warnings);
    }
    if (d_version < 139) {
      fixPre139CpuPerTimeStepQuantity(ser, d_warnings);
    }
    if (d_version < 140) {
      warnPre140PeriodicWindVent(ser, d_warnings);
    }
    if (d_version < 142) {
      prunePre142ControlValueDevices(ser, d_warnings);
    }
    if (d_version < 144) {
      removePre144HRRPUAQuantFromDevice(ser, d_warnings);
    }
    if (d_version < 149) {
      fixPre149DefaultSurfs(ser, d_warnings);
    }
    if (d_version < 150) {
      fixPre150FlowMeasurers(ser, d_warnings);
    }
    if (d_version < 151) {
      fixPre151SurfaceReferences(ser, d_warnings);
    }
    if (d_version < 152) {
      fixPre152SliceNames(ser, d_warnings);
    }
    if (d_version < 153) {
      prunePre153LatchControls(ser, d_warnings);
    }
    if (d_version < 154) {
      updatePre154HvacLeakDefaultLossValue(ser, d_warnings);
    }
    if (d_version < 156 && d_version != 154 && d_version != 155) {
      updateVolumeSliceNamesPre156(ser, d_warnings);
    }
    if (d_version < 159) {
      updatePre159SimpleChemistry(ser, d_warnings);
    }
    if (d_version < 160) {
      warnPre160SootHFraction(ser, d_warnings);
    }
    if (d_version < 162) {
      fixPre162SolidParticles(ser, d_warnings);
    }
    if (d_version < 163) {
      removePre163HvacQuant(ser, d_warnings);
    }
    if (d_version < 164) {
      updatePre164FEDDevices(ser, d_warnings);
    }
    if (d_version < 166) {
      notifyPre166Wind(ser, d_warnings);
    }
    if (d_version < 169) {
      fixPre169DanglingSpecRef(ser, d_warnings);
    }
    if (d_version < 170) {
      fixPre170FEDPlot3DQuants(ser, d_warnings);
    }
    if (d_version < 171) {
      fixPre171FlowMeasurerQuants(ser, d_warnings);
    }
    if (d_version < 172) {
      fixPre172SurfLayeredHt3d(ser, d_warnings);
    }
    if (d_version < 174) {
      fixPre174GlobalHvacQuants(ser, d_warnings);
    }
    if (d_version < 175) {
      fixPre175HvacQuantities(ser, d_warnings);
    }
    if (d_version < 176) {
      purgePre176DanglingControlInputs(ser, d_warnings);
    }
    if (d_version < 177) {
      fixPre177SimpleReactionActivations(ser, d_warnings);
    }

    fixBadSpecInj(ser);
    fixBadDeviceRefs(ser);

    removeBadQuantityRefs(ser, d_warnings);

    if (d_version < 147) {
      regeneratePre147ResultsIds(d_file, ser, d_warnings);
    }
  }

  private void removePre52deprecatedQuants(final Serialized ser) {
    removePre52deprecatedQuants(ser, d_warnings);
  }

  /**
   * Removes devices and boundary output that reference the unsupported
   * MASS_LOSS quantity.
   */
  public static void removePre52deprecatedQuants(final Serialized ser, final WarningReport<Warning> warns) {
    final PyroMod tempMod = new PyroMod(ser, false, false);
    final Set<IQuantity> massLoss = new LinkedHashSet<>();
    massLoss.add(Quantity.MASS_LOSS.create());

    final List<IPyroObject> toRemove = new ArrayList<>();
    for (final IMeasurer devc : ser.devices.flatten(IMeasurer.class)) {
      for (int m = 0; m < devc.getNumMeasurements(); ++m) {
        if (massLoss.contains(devc.getQuantity(m))) {
          toRemove.add(devc);
          break;
        }
      }
    }

    boolean quantityReferenced = !toRemove.isEmpty();
    final Set<IQuantity> bndfQuants = new LinkedHashSet<>(ser.boundaryOutput.getQuantities());
    if (bndfQuants.removeAll(massLoss)) {
      quantityReferenced = true;
      ser.boundaryOutput.setQuantities(bndfQuants);
    }

    if (quantityReferenced) {
      warns.addWarning(new Warning(Intl.intl("Quantity MASS_LOSS is no longer supported."),
          Intl.intl("All references to MASS_LOSS have been removed.")));
    }

    removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
    ser.setDomain(null);
  }

  private void fixPre52ThermocoupleQuants(final Serialized ser) {
    fixPre52ThermocoupleQuants(ser, d_warnings);
  }

  /**
   * Removes slices, isosurfaces and Plot3D output that reference THERMOCOUPLE,
   * which is only valid for devices.
   */
  public static void fixPre52ThermocoupleQuants(final Serialized ser, final WarningReport<Warning> warns) {
    final PyroMod tempMod = new PyroMod(ser, false, false);
    final Set<IQuantity> thermocouple = new LinkedHashSet<>();
    thermocouple.add(Quantity.THERMOCOUPLE.create());

    final List<IPyroObject> toRemove = new ArrayList<>();
    for (final Slice slice : ser.slices.flatten()) {
      if (thermocouple.contains(slice.getQuantity())) {
        toRemove.add(slice);
      }
    }
    for (final Isosurface isof : ser.isosurfaces.flatten()) {
      if (thermocouple.contains(isof.getQuantity())) {
        toRemove.add(isof);
      }
    }

    boolean quantityReferenced = !toRemove.isEmpty();
    final Set<IQuantity> pl3dQuants = new LinkedHashSet<>(ser.plot3d.getQuantities());
    if (pl3dQuants.removeAll(thermocouple)) {
      quantityReferenced = true;
      ser.plot3d.setQuantities(pl3dQuants);
    }

    if (quantityReferenced) {
      warns.addWarning(new Warning(Intl.intl("Quantity THERMOCOUPLE is only supported as a device."),
          Intl.intl("All invalid references to THERMOCOUPLE have been removed.")));
    }

    removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
    ser.setDomain(null);
  }

  private void removePre54HRRPUA(final Serialized ser) {
    removePre54HRRPUA(ser, d_warnings);
  }

}
