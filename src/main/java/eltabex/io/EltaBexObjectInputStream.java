/*
 * Reads a saved model stream and upgrades it in memory from whatever file-format version wrote it
 * to CURR_VERSION. The constructor consumes a header, which is a "PSM" version string followed,
 * from version 30 on, by a Teci version int and a revision string. It then fills two tables keyed
 * by format version: one maps legacy class names to substitute classes and the other maps old
 * units to new ones. While readObject runs, resolveClass uses the class table for every key above
 * the stream's version, and resolveObject swaps a few pre-90 objects and passes the rest to
 * TeciIO. readModel then runs initSerFields, updateData and fixSurfRefs in that order, and
 * collects user notices in one warning report that getWarnings exposes.
 */
package eltabex.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatTransfer3D;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.LogicOps.ADblCompareOp;
import eltabex.domain.controls.LogicOps.AIntCompareOp;
import eltabex.domain.controls.LogicOps.ALogicOp;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.DblGreaterThanOp;
import eltabex.domain.controls.LogicOps.DblLessThanOp;
import eltabex.domain.controls.LogicOps.IntEqualOp;
import eltabex.domain.controls.LogicOps.IntGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntLessThanOp;
import eltabex.domain.controls.LogicOps.IntNotEqualOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.AHvacGeomComponent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityStat;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.StaticQuantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Leak;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.renderers.CorrRenderer;
import eltabex.io.fds.v6.renderers.DoorRenderer;
import eltabex.io.fds.v6.renderers.EntrRenderer;
import eltabex.io.fds.v6.renderers.EvacRenderer;
import eltabex.io.fds.v6.renderers.EvhoRenderer;
import eltabex.io.fds.v6.renderers.EvssRenderer;
import eltabex.io.fds.v6.renderers.ExitRenderer;
import eltabex.io.fds.v6.renderers.FDSNameMap;
import eltabex.io.fds.v6.renderers.PersRenderer;
import eltabex.io.fds.v6.renderers.PinConnectionRenderer;
import eltabex.io.fds.v6.renderers.RampRenderer;
import eltabex.io.fds.v6.renderers.SingletonRecords;
import eltabex.io.fds.v6.renderers.SurfaceRenderer;
import eltabex.legacy.v126.domain.output.GasMsrStat;
import eltabex.legacy.v126.domain.output.SolidMsrStat;
import eltabex.legacy.v141.domain.controls.SumOp;
import eltabex.legacy.v142.domain.controls.MathOps.MultiplyOp;
import eltabex.legacy.v154.mv.ModelView;
import eltabex.legacy.v160.domain.boundcond.surf.HeatTransfer3DSurfDesc;
import eltabex.legacy.v172.domain.output.AMsrStat;
import eltabex.legacy.v172.domain.output.IMeasurementStat;
import eltabex.legacy.v172.domain.output.StatGeom;
import eltabex.legacy.v172.domain.output.StatisticMgr;
import eltabex.legacy.v173.domain.devices.hvac.DuctDevice;
import eltabex.legacy.v173.domain.devices.hvac.NodeDevice;
import eltabex.legacy.v76.domain.geom.FireSpread;
import eltabex.legacy.v86.geom.TexCoordGenerator;
import eltabex.legacy.v96.domain.NamesDB;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.TeciIO;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Object input stream that applies upgrade fixes to serialized models, maps
 * legacy class names and units to their current versions, and resolves and
 * replaces objects while reading.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
  /**
   * Current file format version.
   */
  public static final int CURR_VERSION = 178;
  /**
   * Current Teci version (stored after the format code).
   */
  public static final int TECI_VERSION = 19;

  /**
   * The header is "PSM" followed by the version padded to four digits, so 178 gives "PSM0178",
   * which is seven ASCII bytes. readVersionStringCompat reads exactly this many bytes first, so it
   * relies on every header of this form having the same width.
   */
  public static final byte[] FORMAT_CODE = String.format(Locale.US, "PSM%04d", CURR_VERSION).getBytes();

  static {
    // Guards the fixed header width that the reader depends on. A CURR_VERSION of 10000 or more
    // would render five digits, make the code eight bytes long and fail this assertion when
    // assertions are enabled.
    assert FORMAT_CODE.length <= 7;
  }

  /**
   * The format version parsed from the header. Every version-gated branch in initSerFields,
   * updateData, resolveClass and resolveObject compares against it.
   */
  private final int d_version;
  /**
   * Set to 1 for streams older than version 30, which carry no Teci version; otherwise it is the
   * int written right after the header. It is passed to TeciIO.
   */
  private final int d_teciVersion;
  /**
   * The revision string read after the Teci version. It is empty for pre-30 streams, or when the
   * string object cannot be read because its class is not found.
   */
  private String d_revision;
  /**
   * Resolves classes and objects that this class does not handle itself. It is built last in the
   * constructor because it needs the unit replacement lists that apply to this stream.
   */
  private final TeciIO d_teciio;
  /**
   * Warnings that developed during input are stored here.
   */
  private final WarningReport<Warning> d_warnings = new WarningReport(Warning.class, Warning.getWarningInfoTypes(),
      Warning.getWarningInfoDescriptions(), 0);
  /**
   * Keyed by the first format version that no longer needs the entries; each value maps a
   * serialized class name to the class used to read it. resolveClass applies only keys strictly
   * above d_version.
   */
  private final NavigableMap<Integer, Map<String, Class>> d_classLookup;
  /**
   * Uses the same keying as d_classLookup and holds pairs of old and new units. The lists for keys
   * above d_version are handed to TeciIO when it is constructed.
   */
  private final NavigableMap<Integer, List<Pair<Unit, Unit>>> d_unitReplacements;
  /**
   * Reported by getResetResultsIds and folded into getResetResultsId. Reading and upgrading never
   * consult it.
   */
  private final boolean d_resetResultsIds;
  /**
   * The source file, if known. regeneratePre147ResultsIds seeds its ID generator from this file's
   * name and length, and uses a fixed seed of 0 when the file is absent.
   */
  private final Optional<File> d_file;
  private Set<Unit> d_obscurationUnits;

  /**
   * Constructor with resetResultsIds option.
   *
   * @param resetResultsIds new results file IDs should be created
   */
  public EltaBexObjectInputStream(InputStream inputStream, final boolean resetResultsIds) throws IOException {
    // Delegates with no source file, so any results IDs regenerated for pre-147 streams use the
    // fixed seed 0.
    this(inputStream, resetResultsIds, Optional.empty());
  }

  /**
   * Constructor that also records the file the model is read from.
   *
   * @param resetResultsIds new results file IDs should be created
   */
  public EltaBexObjectInputStream(InputStream inputStream, boolean resetResultsIds, final Optional<File> srcFile)
      throws IOException {
    // The superclass constructor reads and checks the Java serialization stream header. The "PSM"
    // string that follows is therefore read here as raw data, before any object.
    super(inputStream);

    d_resetResultsIds = resetResultsIds;
    d_file = srcFile;

    // Example: "PSM0178" gives the substring "0178" and a version of 178. A suffix that is not an
    // integer makes parseInt throw a NumberFormatException out of the constructor.
    final String versionString = readVersionStringCompat();
    d_version = Integer.parseInt(versionString.substring(3));
    String revision;
    // Streams before version 30 end their header after the version string, so nothing more is read
    // for them.
    if (d_version < 30) {
      d_teciVersion = 1;
      revision = "";
    } else {
      // The order must match the writer: first the Teci version int, then the revision string as a
      // serialized object.
      d_teciVersion = this.readInt();
      try {
        revision = (String) this.readObject();
      } catch (final ClassNotFoundException e) {
        revision = "";
        // This assertion only triggers when assertions are enabled; otherwise the revision
        // silently stays empty.
        assert (false);
      }

    }

    d_revision = revision;
    // Without this call the stream never invokes resolveObject, and the pre-90 sprinkler pin and
    // clock substitutions would not happen.
    this.enableResolveObject(true);

    // Both tables are filled before TeciIO is built and before any readObject call, because
    // resolveClass and TeciIO read them.
    d_unitReplacements = new TreeMap<Integer, List<Pair<Unit, Unit>>>();
    initUnitReplacements();
    d_classLookup = new TreeMap<Integer, Map<String, Class>>();
    initLegClasses();
    // tailMap with inclusive set to false keeps only keys above d_version. A version-140 stream
    // receives the 141 unit pairs, while a version-141 stream receives none.
    d_teciio = new TeciIO(d_teciVersion, d_unitReplacements.tailMap(d_version, false).values());
  }

  /**
   * Given an ObjectInputStream, return the stream's version if it is a
   * EltaBexObjectInputStream, MAX_INT otherwise.
   */
  public static int getVersion(final ObjectInputStream is) {
    // Any other ObjectInputStream reports Integer.MAX_VALUE. Every "version < N" test a caller
    // makes is then false, so no upgrade logic is triggered for such streams.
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
    // Only the length of this string is used, which is seven characters for the current code; the
    // header content is never compared with it.
    final String formatStr = new String(FORMAT_CODE);
    {
      final byte[] readbytes = new byte[FORMAT_CODE.length];

      // Reads up to seven bytes. If fewer arrive, the remaining array entries stay zero and are
      // decoded as zero bytes.
      this.read(readbytes);

      // Decodes with the platform default charset. Seven ASCII bytes give seven characters, but
      // bytes that combine into one character, or that decode to replacement characters, change
      // the count.
      final String testStrA = new String(readbytes);

      // Fast path: only the character count is checked here. The numeric suffix is parsed later by
      // the constructor.
      if (testStrA.length() == formatStr.length()) {
        return testStrA;
      }

      // Slow path: keeps every byte consumed so far and retries the decode after each extra byte.
      ByteArrayOutputStream allBytes = new ByteArrayOutputStream();

      allBytes.write(readbytes);

      // Reads at most 16 additional bytes, one per iteration. The index i serves only the log
      // message.
      for (final int i : IntStream.range(0, 16).toArray()) {
        final byte[] addByte = new byte[1];
        this.read(addByte);
        allBytes.write(addByte);
        // The whole buffer is decoded as UTF-8 on every pass, so a multi-byte sequence split
        // across reads is recognised once its last byte arrives.
        final String testStrN = allBytes.toString(StandardCharsets.UTF_8);
        // Example: if the first seven bytes decoded to six characters, one more byte yields seven.
        // The text after the third character must then parse as an integer from 0 to 9999;
        // otherwise the loop reads another byte. Only this numeric part is checked.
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
            // The decoded length went past seven without ever matching, so the version cannot be
            // isolated and reading stops with an exception.
            throw new RuntimeException(Intl.intl("PSM file version string decoding error."));
          }
        }
      }
    }

    // Reached when 16 extra bytes never produced a seven-character decode.
    throw new RuntimeException(Intl.intl("Unable to decode PSM file version string."));
  }

  public boolean getResetResultsIds() {
    return d_resetResultsIds;
  }

  /**
   * Returns true in three cases: the stream is older than 147, the stream is not an
   * EltaBexObjectInputStream, or the reset flag was set. A plain ObjectInputStream fails the first
   * test because getVersion gives MAX_VALUE for it, but it passes the second.
   */
  public static boolean getResetResultsId(final ObjectInputStream is) {
    return EltaBexObjectInputStream.getVersion(is) < 147 || !(is instanceof EltaBexObjectInputStream)
        || ((EltaBexObjectInputStream) is).getResetResultsIds();
  }

  /**
   * Streams below version 49 are reported as unopenable. Callers must make this check; reading
   * itself does not consult it.
   */
  public boolean canOpenVersion() {
    return d_version >= 49;
  }

  /**
   * True for files written with a format above CURR_VERSION.
   */
  public boolean isNewer() {
    return d_version > CURR_VERSION;
  }

  /**
   * Versions up to 50 are unsupported. Version 51 and every later version, including ones above
   * CURR_VERSION, return true.
   */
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
    // Prints a progress line on standard output.
    System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n", d_version, d_teciVersion);

    // readObject walks the whole object graph, calling resolveClass for each class descriptor and
    // resolveObject for each object. Legacy classes and objects are therefore already substituted
    // when the upgrade steps below run.
    final Serialized ser = (Serialized) readObject();

    // New fields are created first because later steps use them: for example,
    // fixPre135ScenarioData needs scenarios and fixPre174GlobalHvacQuants needs hvacDuctOut and
    // hvacNodeOut. fixSurfRefs runs last so it sees surfaces after every surface rewrite.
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
    // Each threshold is the first version whose Serialized has those fields; older streams leave
    // the fields unset, and initNewFields creates them. The checks are independent, so a
    // version-77 stream gets all ten field groups initialised.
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

  /**
   * Applies the upgrade steps in the order written, not in the order of the version in each name:
   * the pre-173 statistics conversion and the pre-143 MultiplyOp rewrite run before the pre-52
   * steps. Each gate compares the stream version, so a version-100 stream runs every block whose
   * threshold is above 100. Notices go to d_warnings.
   */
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
    // Only streams of exactly version 76 get the burner vent update.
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
      updateDefaultDTs3d(ser, d_warnings);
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
    // Only streams from version 113 through 115 get the WIND notice.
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
    // Skips versions 154 and 155; every other version below 156 has its volume slices renamed.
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

    // These three steps run for every stream, whatever its version.
    fixBadSpecInj(ser);
    fixBadDeviceRefs(ser);

    removeBadQuantityRefs(ser, d_warnings);

    // Runs last, after every step that adds or removes objects, so each object in the final model
    // receives an ID. This includes the devices created by convertPre173Statistics.
    if (d_version < 147) {
      regeneratePre147ResultsIds(d_file, ser, d_warnings);
    }
  }

  /**
   * Instance wrapper that passes this stream's warning list to the static method.
   */
  private void removePre52deprecatedQuants(final Serialized ser) {
    removePre52deprecatedQuants(ser, d_warnings);
  }

  /**
   * Removes devices and boundary output that reference the unsupported
   * MASS_LOSS quantity.
   */
  public static void removePre52deprecatedQuants(final Serialized ser, final WarningReport<Warning> warns) {
    // The temporary PyroMod provides the dependency snapshot and the deletion checks that
    // removeObjs needs. The setDomain(null) at the end detaches it from ser, so later steps start
    // without a domain.
    final PyroMod tempMod = new PyroMod(ser, false, false);
    final Set<IQuantity> massLoss = new LinkedHashSet<>();
    // A freshly created MASS_LOSS quantity. contains and removeAll match stored quantities against
    // it using equals.
    massLoss.add(Quantity.MASS_LOSS.create());

    final List<IPyroObject> toRemove = new ArrayList<>();
    // A device with several MASS_LOSS measurements is queued only once, because of the break.
    for (final IMeasurer devc : ser.devices.flatten(IMeasurer.class)) {
      for (int m = 0; m < devc.getNumMeasurements(); ++m) {
        if (massLoss.contains(devc.getQuantity(m))) {
          toRemove.add(devc);
          break;
        }
      }
    }

    // The warning is posted if any device matched, or if the boundary output listed the quantity.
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

    // Also removes deletable strong dependents of the queued devices and clears weaker references
    // to them. With an empty list, nothing changes.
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
    // Follows the same pattern as removePre52deprecatedQuants, applied to slices, isosurfaces and
    // Plot3D quantities. Devices keep THERMOCOUPLE.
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

	/**
	 * Remove slices, isosurfaces and boundary/Plot3D output quantities that refer to HRRPUA.
	 *
	 * This method will also modify the serialized domain object, so it should be used with
	 * care.
	 */
	public static void removePre54HRRPUA(Serialized ser, WarningReport<Warning> warns)
	{
		// Unlike the THERMOCOUPLE step, this filters both the boundary output list and the Plot3D
		// list. Devices with HRRPUA are not touched here; removePre144HRRPUAQuantFromDevice
		// removes the measurers later.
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
		// Rewrites the two flow-rate kinds that carry pressures. Spray models with any other flow
		// rate are left as they are.
		for( SprayModel spMdl : ser.sprayModels.flatten() ) {
			SprayModel.FlowRate flowRate = spMdl.getFlowRate();
			// The stored number is kept and relabelled in the pipe pressure unit, so a stored 50
			// stays 50 in that unit. The K-factor and ramp are kept, and every such spray model
			// gets a notice asking the user to verify it.
			if( flowRate instanceof SprayModel.PressurizedFlowRate pflowRateOld ) {
				// Keep the stored number but give it the operating pressure unit
				spMdl.setFlowRate(
						new SprayModel.PressurizedFlowRate(

								SIUS.newud(
										pflowRateOld.d_opPressure
												.getValueNoUnit(),
										UnitSystem.PIPE_PRESSURE), // For attr: Operating Pressure of Pipe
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
				// Rebuilds the pressure ramp entry by entry. Entries stored in pascals or bar are
				// re-expressed with atmospheres as their unit and set convertedUnit; entries in
				// other units keep their value, and every entry keeps its time value.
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
				// The ramp is rebuilt with unit type PIPE_PRESSURE even when no entry changed. Its
				// default input and current input are carried over.
				Ramp newRamp = new Ramp(newRecs, oldRamp.getDefaultInput(), oldRamp.getInput(),
						UnitSystem.PIPE_PRESSURE);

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

		// Only a predefined default surface is checked; a user-defined default surface is left as
		// it is. A predefined default other than INERT is replaced by INERT, with one notice.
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
		// Renders non-default burner temperature settings as ramp records and appends that text to
		// the additional records string.
		String addRecs = migrateBurnerTempRegToAdvanced(ser.surfmgr.flatten(), d_warnings);
		ser.unprocessedRecords += addRecs;
	}

	private void fixPre57Species(Serialized ser)
	{
		// Ramps are collected across all species and rendered once after the loop. The shared name
		// map keeps the generated ramp IDs unique across species.
		Map<String, Ramp> ramps = new HashMap<>();
		FDSNameMap nameMap = new FDSNameMap();

		for( ExSpec spec : ser.exSpecs.flatten() ) {

			// Only species whose name matches a predefined species are migrated. All species still
			// pass through the AIR and enthalpy checks at the end of the loop.
			if( ExSpecList.isPredefinedSpecies(spec.getName()) ) {

				// A predefined species that is unmodified skips the migration and only has its
				// type set to 0.
				if( !ExSpecList.equalsPredefinedSpecies(spec) ) {

					d_warnings.addWarning(new Warning(
							Intl.intl("EltaBex no longer supports modifying predefined species."),
							String.format(
								Intl.intl("Non-default fields for Species %s moved to Advanced Parameters."),
								spec.getName())));

					// Each field that differs from the predefined definition is written as an FDS
					// keyword and value, then reset. The species ends up equal to the predefined
					// one, with its changes kept as custom properties.
					Map<String, String> newCustomProps = new HashMap<>();
					ExSpec oneTrue = ExSpecList.getPredefinedSpecies(spec.getName());

					if( !spec.getMolecularWeight().equals(oneTrue.getMolecularWeight()) ) {
						// Molecular weight is written in g/mol as a plain Java double string.
						newCustomProps.put("MW", Double.toString(spec.getMolecularWeight().getValue(SI.GRAM.divide(SI.MOLE))));
						spec.setMolecularWeight(oneTrue.getMolecularWeight());
					}
					if( !spec.getChemFormula().equals(oneTrue.getChemFormula()) ) {
						// String values are wrapped in single quotes, as FDS namelist strings
						// require.
						newCustomProps.put("FORMULA", "'"+spec.getChemFormula()+"'");
						spec.setChemFormula(oneTrue.getChemFormula());
					}

					ExSpec.PrimitiveParams specParams = spec.getPrimParams();
					ExSpec.PrimitiveParams trueParams = oneTrue.getPrimParams();
					if( !specParams.getDiffusivity().isDefault() ) {
						if( specParams.getDiffusivity().isRamp() ) {
							// A ramp-valued property becomes a named ramp whose ID is built from
							// the species name and the keyword, and the RAMP_ keyword refers to
							// that ID. A constant is written as a number in SI units.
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
					// Sigma and epsilon are reset to 0.0 with their set flags cleared.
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
					// AEROSOL is written as true whenever it is set. The three solid properties
					// are compared only for aerosol species.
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
					// Reference enthalpy is moved only when it is set and constant; a ramp value
					// stays on the species.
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
						specParams.setSpecHeatLiquid(Variant.def());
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
					// Composition entries become indexed keywords. Type 2 adds MASS_FRACTION and
					// type 3 adds VOLUME_FRACTION; other types write only SPEC_ID. Example: a
					// type-3 composition of A at 0.2 and B at 0.8 gives SPEC_ID(1)='A',
					// VOLUME_FRACTION(1)=0.2, SPEC_ID(2)='B' and VOLUME_FRACTION(2)=0.8.
					if( spec.getComposition().size() > 0 ) {
						// AIR is dropped from the composition first, so it never appears as a
						// listed component.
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
						// The composition is cleared once it has been written out.
						spec.setComposition(0, new LinkedHashMap<>());
					}
					// The new properties are merged with the custom properties the species already
					// had, rather than replacing them.
					CustomFDSProps newProps = CustomFDSProps.get(newCustomProps);
					// Merge with the custom properties the species already has.
					spec.setCustomFDSProps(CustomFDSProps.union(newProps,
							spec.getCustomFDSProps()));
				}
				// Every predefined-named species ends with type 0, whether modified or not. This
				// also makes the fixAirReferences call below return early for these species.
				spec.setType(0);
			}
			// Runs for every species, so user lumped species also lose AIR as a component.
			fixAirReferences(ser.exSpecs.get("AIR"), spec, d_warnings);
			fixEnthalpyOfFormation(spec);
		}

		// One notice covers all moved ramps.
		if( !ramps.isEmpty() ) {
			d_warnings.addWarning(new Warning(
					Intl.intl("EltaBex no longer supports modifying predefined species."),
					Intl.intl("Unsupported ramps moved to Additional Records.")));

			FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
			@SuppressWarnings("deprecation")
			PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
			FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			// Renders every collected ramp as an FDS RAMP record into one string, which is
			// appended to the additional records.
			RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
			ser.unprocessedRecords += stringRenderer.toString();
		}

		ser.exSpecs.addDefaults();
	}

	private void fixAirReferences(ExSpec airSpec, ExSpec lumpedSpec, WarningReport<Warning> warns)
	{
		// Types 2 and 3 are the composition kinds that fixPre57Species writes as mass or volume
		// fractions. Other types have no composition to check.
		if( lumpedSpec.getType() != 2
				&& lumpedSpec.getType() != 3 ) {
			return;
		}
		// A model without an AIR species has nothing to compare against.
		if( airSpec == null ) {
			// Nothing can be checked.
			return;
		}

		Map<ExSpec, Double> compositionMap = lumpedSpec.getComposition();
		if( compositionMap.containsKey(airSpec) ) {
			warns.addWarning(new Warning(
					Intl.intl("The lumped species AIR can not be used as a component of another lumped species."),
					String.format(Intl.intl("AIR removed from the composition of species %s."), lumpedSpec.getName())));
			// Removes the AIR entry from the map returned by getComposition and posts one notice
			// for that species.
			compositionMap.remove(airSpec);
		}
	}

	private void fixEnthalpyOfFormation(ExSpec spec)
	{
		// Only type-1 species are converted. The number is read in kJ/kg and reused as kJ/mol: a
		// stored -74600 J/kg reads as -74.6 and becomes -74.6 kJ/mol. Ramp values are left
		// unchanged.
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
			// Applies only to materials with liquid pyrolysis. The initial vapor flux is written
			// in the SI vapor flux unit and merged into the material's custom properties, with one
			// notice per material.
			if( mat.getPyrolysis() instanceof LiquidPyrolysis ) {
				Map<String, String> newAdvanced = new HashMap<>();
				newAdvanced.put("INITIAL_VAPOR_FLUX", Double.toString(
						((LiquidPyrolysis)mat.getPyrolysis()).d_iniVaporFlux.
						getValue(SIUS.unit(UnitSystem.VAPOR_FLUX))));
				CustomFDSProps newProps = CustomFDSProps.get(newAdvanced);
				mat.setCustomFDSProps(CustomFDSProps.union(newProps, mat.getCustomFDSProps()));
				d_warnings.addWarning(new Warning("The variable Initial Vapor Flux is no longer supported.",
						String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."), mat.getName())));
			}
		}
	}

  /**
   * This moves the HVAC ducts and nodes out of the HVAC system into a new "HVAC" group
   * of the obstructions, rebuilding their group hierarchy there.
   * @param ser
   */
  private void reorganizePre62HVAC(Serialized ser) {
    // Collects the geometric HVAC components. The step returns early when there are none, so no
    // empty HVAC group is created.
    Collection<IHvacGeomComp> hvacGeom = ser.hvacSystem.flatten(IHvacGeomComp.class);
    if (hvacGeom.isEmpty()) {
      return;
    }
    // Takes a copy, because moving components changes the hierarchy that the flattened view came
    // from.
    hvacGeom = new ArrayList<IHvacGeomComp>(hvacGeom);
    Composite root = ser.obstructions.newGroup(Intl.intl("HVAC"));
    ser.obstructions.add(root);
    // Identity map from old HVAC groups to new obstruction groups. It is seeded with the HVAC
    // system root, so top-level components land directly in the new group.
    Map<Composite, Composite> parentMap = new IdentityHashMap<Composite, Composite>();
    parentMap.put(ser.hvacSystem, root);
    // Built only for its effect on ser; the setDomain(null) below detaches it.
    @SuppressWarnings("unused")
    PyroMod mod = new PyroMod(ser, false, false);
    for (IHvacGeomComp comp : hvacGeom) {
      IPyroObject oldParent = comp.getParent();
      if (oldParent instanceof Composite) {
        // The new parent is resolved before the component is removed, because getCopyParent climbs
        // the comp.getParent() chain.
        Composite newParent = getCopyParent(ser, parentMap, comp);
        ((Composite) oldParent).remove(comp);
        newParent.add(comp);
      }
    }
    // Prunes the HVAC system using a filter over the groups that were mirrored into obstructions.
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
    // Climbs the parent chain until it finds a mapped group; a parent that is not a Composite maps
    // to the obstructions root. Each unmapped group gets a same-named copy under its parent's
    // copy, memoised so siblings share it. Example: hvacSystem > A > B > duct yields HVAC > A > B
    // under obstructions.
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
    // Util.getName supplies the display name for the copied group.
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
  
  /**
   * Converts static adiabatic surfaces. User surfaces with slip settings or custom properties
   * become heater/cooler surfaces with adiabatic temperature regulation, and the predefined
   * ADIABATIC is reset to its plain form. User surfaces with nothing to carry stay adiabatic here;
   * updatePre69Adiabatic converts them for streams below 69.
   */
  public static void updatePre63Surfs(Serialized ser, WarningReport<Warning> warns) {
    for (Surface surf : ser.surfmgr.flatten()) {
      if (surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) {
        // Starts from the surface's existing custom properties, so any surface that already has
        // some counts as carrying data below, even without a slip setting.
        Map<String, String> newCustomProps = new LinkedHashMap<String, String>(surf.getCustomFDSProps().getProps());
        SurfDescStatic.Adiabatic desc = (SurfDescStatic.Adiabatic) surf.getSurfDesc();
        // Slip becomes an FDS flag. Rough slip is written only for a roughness above 0, in meters.
        // Any slip that is neither free nor no-slip is treated as rough slip.
        if (desc.slip instanceof ISlip.FreeSlip) {
          newCustomProps.put("FREE_SLIP", ".TRUE.");
        }
        else if (desc.slip instanceof ISlip.NoSlip) {
          newCustomProps.put("NO_SLIP", ".TRUE.");
        }
        else if (((ISlip.RoughSlip) desc.slip).roughness.getValueNoUnit() > 0){
          newCustomProps.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip) desc.slip).roughness.getValue(SI.METER)));
        }
        // The predefined surface loses its custom properties and its slip setting.
        if (surf.isPredefined()) {
          surf.setSurfDesc(new SurfDescStatic.Adiabatic());
          surf.setCustomFDSProps(CustomFDSProps.EMPTY);
        }
        // A predefined ADIABATIC that carried data only produces a notice and stays adiabatic;
        // continue skips the conversion.
        if (newCustomProps.size() > 0) {
          if (surf.isPredefined()) {
            warns.addWarning(new Warning(Intl.intl("The default surface ADIABATIC can no longer be modified."),
                                           Intl.intl("Slip conditions and custom properties removed from surface, ADIABATIC.")));
            continue;
          }
          // User surfaces get the collected properties and a constant-temperature description with
          // default adiabatic regulation, default particle injection and default geometry.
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
      // Converts user adiabatic surfaces that updatePre63Surfs left as they were because they had
      // no properties to carry.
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
      // Unlike updatePre63Surfs, this map starts empty, so only a slip setting triggers the
      // notice.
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
        // Slip keys are merged with the surface's existing custom properties.
        if (newCustomProps.size() > 0) {
          surf.setCustomFDSProps(CustomFDSProps.union(surf.getCustomFDSProps(), CustomFDSProps.get(newCustomProps)));
          warnings.addWarning(new Warning(Intl.intl("Tangential boundary conditions can no longer be specified on layered surface."),
                                       String.format(Intl.intl("Tangential boundary conditions for %s moved to Advanced."), surf.getName())));
        }
        // Move LENGTH, WIDTH and INNER_RADIUS from the custom props into the geometry
        UnitDouble length = new UnitDouble(0, SI.METER);
        UnitDouble width = new UnitDouble(0, SI.METER);
        UnitDouble innerRad = new UnitDouble(0, SI.METER);
        // LENGTH, WIDTH and INNER_RADIUS are read as meters from the merged properties. A missing
        // key leaves 0 m, and a non-numeric value makes parseDouble throw.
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
        // Geometry kinds other than the three below keep IGeometry.DEFAULT.
        IGeometry newGeom = IGeometry.DEFAULT;
        // Keys used by the chosen geometry are removed and the others stay. Example: a FLAT
        // surface with LENGTH=2, WIDTH=0.5 and INNER_RADIUS=0.1 becomes Cartesian(2 m, 0.5 m) and
        // keeps INNER_RADIUS as a custom property.
        if (desc.d_geometry.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
          newGeom = new IGeometry.Cylindrical(innerRad, null, Variant.constant(length));
          if (props.containsKey("INNER_RADIUS")) {
            props.remove("INNER_RADIUS");
          }
          if (props.containsKey("LENGTH")) {
            props.remove("LENGTH");
          }
        }
        else if (desc.d_geometry.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
          newGeom = new IGeometry.Spherical(innerRad, null);
          if (props.containsKey("INNER_RADIUS")) {
            props.remove("INNER_RADIUS");
          }
        }
        else if (desc.d_geometry.equals(LayeredSurfDesc.Geometry.FLAT)) {
          newGeom = new IGeometry.Cartesian(length, width);
          if (props.containsKey("LENGTH")) {
            props.remove("LENGTH");
          }
          if (props.containsKey("WIDTH")) {
            props.remove("WIDTH");
          }
        }
        // The description is rebuilt from the new geometry plus the old reaction, composition,
        // injection, burn-away and leak path settings, with default temperature regulation.
        surf.setSurfDesc(new LayeredSurfDesc(newGeom, desc.d_iReac, desc.d_surfComp,
                                             desc.d_specInj, desc.d_partInj, desc.d_burnAway,
                                             desc.d_leakPath, TempRegulation.newDefault()));
        surf.setCustomFDSProps(CustomFDSProps.get(props));
      }
    }
  }
  private void removeSolidPartSizeDist(Serialized ser) {
    for (Particle part : ser.particles.flatten()) {
      // The break limits the notice to one per model, however many solid particles have a
      // non-constant distribution.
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
    // A model without a PERIODIC surface just gets the predefined surfaces added. Otherwise the
    // user surface holding that name is first renamed to a free name and then the predefined set
    // is added, so the two names no longer collide.
    if (ser.surfmgr.get(PredefSurf.PERIODIC.toString()) == null) {
      ser.surfmgr.addPredefined();
    }
    else {
      // Seeded with every existing surface name, so the generated name avoids all of them.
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
      // Only single-jet models are inspected.
      if (spray.getJets().size() != 1) {
        continue; // not symmetric cone, no work to do
      }
      SprayModel.Jet jet = spray.getJets().get(0);
      if (jet.d_long1 == null || jet.d_long2 == null) {
        continue; // no angles specified, no work to do
      }
      double long1 = jet.d_long1.getValue(NonSI.DEGREE_ANGLE);
      double long2 = jet.d_long2.getValue(NonSI.DEGREE_ANGLE);
      // A longitude span within 1e-5 degrees of 360, for example -180 to 180, is a full circle.
      // Such a jet is replaced by one with flow fraction 1 and no longitude limits, keeping the
      // velocity, orifice diameter and latitudes.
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
    // Output pins whose attached source is not, by identity, the owning control are rebound to it.
    // Controls are handled first, then devices that emit signals.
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
      // Applies only to single-jet models. The jet is replaced only when it has neither an orifice
      // diameter nor a velocity; the replacement gets 5 m/s and keeps the flow fraction and
      // angles.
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
      // If the jet has either value set, the list stays empty and the model is left untouched.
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
    // Groups planar slices by plane, location, quantity and name. Every slice is cast to
    // PlanarSlice here.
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
        // Slices without flow vectors sort first, with ties ordered by hash code. The slice kept
        // from each group is therefore one without flow vectors whenever the group has one.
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
      // Each remaining slice is removed from its SliceList parent; a group of one removes nothing.
      for (Slice slc : slcfList) {
        ((SliceList) slc.getParent()).remove(slc);
      }
    }
    // Detaches the temporary domain built at the start.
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
    // Only vents are touched.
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
        // Only an exact zero rate is cleared, and only on vents that have a fire-spread surface.
        if (v.getFireSpreadRate() != null && v.getFireSpreadRate().getValueNoUnit() == 0.0) {
          v.setFireSpreadRate(null);
          warns.addWarning(new Warning(Intl.intl("The previous EltaBex version incorrectly assigned spread rate properties to burning vents."),
                                       String.format(Intl.intl("Spread rate set inactive for Vent %s."), v.getName())));
        }
      }
      // Applies to every vent, whether it has a fire-spread surface or not.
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
  
  /**
   * Rebuilds each surface description that carries species injections, so the injections sit in
   * fresh lists. Surfaces without injections are skipped. This runs for every stream.
   */
  private static void fixBadSpecInj(Serialized ser, WarningReport<Warning> warns) {
    for (Surface surf : ser.surfmgr.flatten(Surface.class)) {
      ISurfDesc newSurfDesc = null;
      if (surf.getSurfDesc() instanceof InFlowSurfDesc) {
        InFlowSurfDesc oldDesc = (InFlowSurfDesc) surf.getSurfDesc();
        // Skipped when the airflow rate has no injection list, so the AirFlow overload below only
        // receives a rate with one. For GeneralSurfDesc both lists must exist.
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
        // Layered descriptions keep every other field, including 3D heat transfer.
        newSurfDesc = new LayeredSurfDesc(oldDesc.d_geometry, oldDesc.d_iReac, oldDesc.d_surfComp,
            fixBadSpecInj(oldDesc.d_specInj), oldDesc.d_partInj, oldDesc.d_burnAway,
            oldDesc.d_leakPath, oldDesc.d_temperature, oldDesc.d_ht3d);
      }
      if (newSurfDesc != null) {
        surf.setSurfDesc(newSurfDesc);
      }
    }
  }

    @SuppressWarnings("deprecation")
    private static SpecInjList fixBadSpecInj(SpecInjList oldInj)
    {
        // Builds a new list of the same injection type holding a copy of the injections.
        return new SpecInjList(oldInj.injType, new ArrayList(oldInj.getInjections()));
    }

    @SuppressWarnings("deprecation")
    private static AirFlow fixBadSpecInj(AirFlow oldFlow)
    {
        AirFlow newFlow = null;
        // Rebuilt per rate kind, keeping the value, tangential velocities, time function and
        // profile; ExSpecMassFlux has no value. An unknown kind trips the assertion and is
        // returned unchanged.
        if (oldFlow.d_rate instanceof AirFlow.NormalVel) {
            AirFlow.NormalVel oldRate = (AirFlow.NormalVel)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.NormalVel(
                    oldRate.val,
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else if (oldFlow.d_rate instanceof AirFlow.VolumeFlux) {
            AirFlow.VolumeFlux oldRate = (AirFlow.VolumeFlux)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.VolumeFlux(
                    oldRate.val,
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else if (oldFlow.d_rate instanceof AirFlow.TotalMassFlux) {
            AirFlow.TotalMassFlux oldRate = (AirFlow.TotalMassFlux)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.TotalMassFlux(
                    oldRate.val,
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else if (oldFlow.d_rate instanceof AirFlow.ExSpecMassFlux) {
            AirFlow.ExSpecMassFlux oldRate = (AirFlow.ExSpecMassFlux)oldFlow.d_rate;
            newFlow = new AirFlow(
                new AirFlow.ExSpecMassFlux(
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(oldRate.specInj.injType, new ArrayList(oldRate.specInj.getInjections()))
                ),
                oldFlow.d_profile
            );
        }
        else {
            assert false;
            newFlow = oldFlow;
        }
        return newFlow;
    }


    public static void fixBadDeviceRefs(Serialized ser)
    {
        // Maps each (sink, leaf source) pair found by walking the control chains to the top-level
        // control and the source it was first reached through. This runs for every stream.
        Map<Pair<ISignalSink, ISignalSource>, Pair<ControlBridge, ISignalSource>> controlMap =
            new LinkedHashMap<Pair<ISignalSink, ISignalSource>, Pair<ControlBridge, ISignalSource>>();

        //  Map each (sink, leaf source) pair of the control chains to the top-level control
        //  and the source it was originally connected through.
        for (ControlBridge ctrlBridge : ser.controls.flatten()) {
            getOriginalControl(ctrlBridge, controlMap);
        }

        //  Devices referenced by controls but missing from the model's devices are removed.
        for (Map.Entry<Pair<ISignalSink, ISignalSource>, Pair<ControlBridge, ISignalSource>> entr : controlMap.entrySet()) {
            // A leaf that is a device, is not held anywhere in devices, and is neither a Timer nor
            // a Clock is removed from devices and disconnected from the sink it fed.
            if (!ser.devices.containsDeep((IPyroObject)entr.getKey().v2)
                && entr.getKey().v2 instanceof IDevice
                && !(entr.getKey().v2 instanceof Timer)
                && !(entr.getKey().v2 instanceof Clock)
            ) {
                ser.devices.remove((IPyroObject)entr.getKey().v2);
                //Disconnect the removed device's outputs from the sink
                for (IOutPin out : entr.getKey().v2.getOutputPins()) {
                    // Disconnects each output pin of the removed device from the input pin of the
                    // sink it fed.
                    entr.getKey().v1.getInputPin().disconnect(out);
                }
            }
        }
    }


    private static void getOriginalControl(
        ControlBridge bridge,
        Map baseMap
    )
    {
        // Each source connected to the bridge starts its own walk, with root (bridge, source).
        for (ISignalSource src : bridge.getInputPin().getConnectedSources()) {
            getOriginalControl(new Pair<ControlBridge, ISignalSource>(bridge, src), bridge, src, baseMap);
        }
    }


    private static void getOriginalControl(
        Pair root,
        ISignalSink parent,
        ISignalSource src,
        Map baseMap
    )
    {
        // Sinks with inputs are walked further. A sink with no inputs, or a plain source, is a
        // leaf recorded against its immediate consumer. Example: bridge B fed by op A, which is
        // fed by device D with no inputs, records (A, D) -> (B, A).
        if (src instanceof ISignalSink) {
            if (((ISignalSink)src).getInputPin().getConnectedSources().isEmpty()) {
                baseMap.put(new Pair<ISignalSink, ISignalSource>(parent, src), root);
            }
            else {
                for (ISignalSource nextSrc : ((ISignalSink)src).getInputPin().getConnectedSources()) {
                    getOriginalControl(root, (ISignalSink)src, nextSrc, baseMap);
                }
            }
        }
        else {
            baseMap.put(new Pair<ISignalSink, ISignalSource>(parent, src), root);
        }
    }


    public static String migrateBurnerTempRegToAdvanced(
        Collection<Surface> surfs,
        WarningReport<Warning> warnings
    )
    {
        // One name map for all surfaces keeps the ramp IDs unique.
        final FDSNameMap nameMap = new FDSNameMap();
        final PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
        final Map<String, Ramp> ramps = new HashMap<String, Ramp>();
        final FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
        for (Surface surf : surfs) {
            // Only user burner surfaces are handled; predefined surfaces are skipped.
            if (!surf.isPredefined() && surf.getSurfDesc() instanceof BurnerSurfDesc) {
                final BurnerSurfDesc burnerData = (BurnerSurfDesc)surf.getSurfDesc();
                final TempRegulation defaultTempReg = TempRegulation.newDefault();
                final TempRegulation tempReg = burnerData.getVestigialTempRegData();
                // Only a temperature regulation that differs from the default is rendered. The
                // SURF record is used only for the conflict check below and is then dropped; only
                // its ramps reach the output.
                if (!defaultTempReg.equals(tempReg)) {
                    final FDSRenderRecord rec = FDS6Const.newRenderRecord("SURF");
                    SurfaceRenderer.renderTempRegulation(rec, nameMap, ramps, surf, tempReg, false);

                    // drop the temperature ramp-up when it conflicts with the heat flux
                    if (rec.contains("CONVECTIVE_HEAT_FLUX")
                        && (rec.contains("TAU_Q") || rec.contains("RAMP_Q"))
                    ) {
                        // When the record has a convective heat flux together with a TAU_Q or
                        // RAMP_Q ramp-up, both ramp-up keys are cleared. The RAMP_Q ramp is also
                        // dropped from the map, so it is neither rendered nor announced.
                        rec.setValue("TAU_Q", null);
                        if (rec.contains("RAMP_Q")) {
                            String rampName = (String)rec.get("RAMP_Q");
                            ramps.remove(rampName);
                            rec.setValue("RAMP_Q", null);
                        }
                        // warnings may be null, in which case the conflict is resolved silently.
                        if (warnings != null) {
                            warnings.addWarning(
                                new Warning(
                                    String.format(Intl.intl("[%s] Ambiguous ramp-up."), surf.getName()),
                                    Intl.intl("Using heat release ramp-up; temperature ramp-up removed.")
                                )
                            );
                        }
                    }
                }
            }
        }
        // Posts one notice per rendered ramp. Returns the rendered RAMP records, or an empty
        // string when none remain.
        if (!ramps.isEmpty()) {
            final FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
            if (warnings != null) {
                for (String rampName : ramps.keySet()) {
                    warnings.addWarning(
                        new Warning(
                            Intl.intl(
                                "Surface boundary conditions are no longer "
                                + "supported on burner surfaces."
                            ),
                            String.format(
                                Intl.intl("Ramp %s moved to the Additional Records."),
                                rampName
                            )
                        )
                    );
                }
            }
            return stringRenderer.toString();
        }
        else {
            return "";
        }
    }


    public WarningReport<Warning> getWarnings()
    {
        // Holds every notice from construction and readModel; read it after readModel returns.
        return d_warnings;
    }


    private void sortManagers(Serialized ser)
    {
        List<Composite> allGroups = new ArrayList<Composite>(Hierarchy.flatten(PyroMod.getMembers(ser, true), Composite.class));
        for (Composite group : allGroups) {
            Class type = group.getType();
            if (!type.isAssignableFrom(FDSObject.class)
                && !type.isAssignableFrom(Grid.class)
                && INamed.class.isAssignableFrom(type)
            ) {
                List<IPyroObject> members = Util.sort(group.getMembers());
                group.reorder(members);
            }
        }
        return;
    }


    private static class PinReplacement extends Pair<IOutPin, IInPin>
    {
        private static final long serialVersionUID = -5478775037381610444L;

        public PinReplacement(IOutPin outPin, IInPin inPin)
        {
            super(outPin, inPin);
        }
    }


    private static void disconnectControls(
        Collection<? extends ISignalSink> objs,
        Map<IOutPin, List<IInPin>> map
    )
    {
        for (ISignalSink sink : objs) {
            for (IOutPin outPin : sink.getInputPin().getConnections()) {
                List<IInPin> inPins = map.get(outPin);
                if (inPins == null) {
                    inPins = new ArrayList<IInPin>(1);
                    map.put(outPin, inPins);
                }
                inPins.add(sink.getInputPin());
            }
            sink.getInputPin().disconnectAll();
        }
        return;
    }


    private void fixSurfRefs(Serialized ser)
    {
        // Makes every obstruction and vent refer to the surface instance that surfmgr holds under
        // the same name, and adds any surfaces the manager lacks.
        List<Surface> addedSurfs = new ArrayList<Surface>();
        int numBad = 0;
        for (FDSObject obj : ser.obstructions.flatten(FDSObject.class)) {
            if (obj instanceof IObstruction) {
                int bad = 0;
                final IObstruction obst = (IObstruction)obj;
                final Surface[] surfs = obst.getSurfaces();
                for (int m = 0; m < surfs.length; ++m) {
                    final Surface surf = surfs[m];
                    // Placeholder default surfaces are skipped.
                    if (surf instanceof DefaultSurface) continue;
                    final Surface inModel = ser.surfmgr.get(surf.getName());
                    // The model's default surface object is skipped before the name comparison.
                    if (surf.equals(ser.surfmgr.getDefaultSurfaceObj())) continue;
                    // An unknown name adds this instance to the manager, so later references to
                    // the same instance match it.
                    if (inModel == null) {
                        ser.surfmgr.add(surf);
                        addedSurfs.add(surf);
                    }
                    else if (surf != inModel) {
                        surfs[m] = inModel;
                        ++bad;
                    }
                }
                if (bad > 0) obst.setSurfaces(surfs);
                numBad += bad;
            }
            else if (obj instanceof Vent) {
                // Vents carry a single surface, and the same add-or-replace rule applies to it.
                final Vent vent = (Vent)obj;
                final Surface surf = vent.getSurface();
                if (surf instanceof DefaultSurface) continue;
                final Surface inModel = ser.surfmgr.get(surf.getName());
                if (inModel == null) {
                    ser.surfmgr.add(surf);
                    addedSurfs.add(surf);
                }
                else if (surf != inModel) {
                    vent.setSurface(inModel);
                    ++numBad;
                }
            }
        }
        // The replacement count goes to standard error. Added surfaces become one notice that
        // lists their names separated by commas.
        if (numBad > 0) System.err.println("Fixed " + numBad + " invalid surface references.");
        if (!addedSurfs.isEmpty()) {
            String surfsStr = "";
            for (int m = 0; m < addedSurfs.size(); ++m) {
                if (m > 0) {
                    surfsStr += ", ";
                }
                surfsStr += addedSurfs.get(m).getName();
            }
            final String msg = String.format(
                Intl.intl("Found %d surface(s) missing from the model: %s"),
                addedSurfs.size(),
                surfsStr
            );
            final String action = Intl.intl("Added extra surfaces to the model.");
            d_warnings.addWarning(new Warning(msg, action));
        }
    }


    public static void fixMissingJets(Serialized ser, WarningReport<Warning> warnings)
    {
        for (SprayModel spray : ser.sprayModels.flatten()) {
            // Only an empty jet list is filled, with one default Jet.
            if (spray.getJets().isEmpty()) {
                final String msg = String.format(
                    Intl.intl("Invalid spray model \"%s\". Jet stream data missing."),
                    spray.getName()
                );
                final String action = Intl.intl("Default jet stream data added.");
                warnings.addWarning(new Warning(msg, action));

                spray.setJets(Arrays.asList(new SprayModel.Jet[]{new SprayModel.Jet()}));
            }
        }
    }


    private void fixPre82FanCurves(Serialized ser)
    {
        fixPre82FanCurves(ser, d_warnings);
    }


    public static void fixPre82FanCurves(Serialized ser, WarningReport<Warning> warnings)
    {
        for (IHvacObject hvac : ser.hvacSystem.flatten()) {
            if (hvac instanceof HvacFan) {
                final HvacFan fan = (HvacFan)hvac;
                // Only fans using the pressure-drop model are updated.
                if (fan.getProp("opt_fan_model").equals(HvacFan.FAN_MODEL_PRESDROP)) {
                    @SuppressWarnings("deprecation") Variant fanCurve = fan.getPressureFlow();
                    Ramp ramp = (Ramp)fanCurve.val;
                    // A curve whose t column holds pressures has its columns swapped: an entry
                    // (t=100, f=0.5) becomes (t=0.5, f=100). The new ramp takes flow as its input.
                    if (ramp.getTUnitType() == UnitSystem.PRESSURE) {
                        // swap the two columns of the fan curve table
                        final List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ramp.getRecords().size());
                        for (Ramp.Entry oldEntr : ramp.getRecords()) {
                            entries.add(new Ramp.Entry(oldEntr.f, oldEntr.t));
                        }
                        fan.setPressureFlow(
                            Variant.ramp(new Ramp(entries, RampInputs.FLOW, RampInputs.FLOW, UnitSystem.PRESSURE))
                        );
                        warnings.addWarning(
                            new Warning(
                                Intl.intl("HVAC fans previously reversed values for fan curve tables."),
                                String.format(Intl.intl("Fan curve entries for fan %s have been reversed."), fan.getName())
                            )
                        );
                    }
                    else {
                        // any other curve is replaced by a zero volume flow rate
                        final Variant newPresFlow = Variant.constant(new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
                        // Any other curve is replaced by a constant volume flow rate of 0 cubic
                        // meters per second.
                        fan.setPressureFlow(newPresFlow);
                        warnings.addWarning(new Warning(
                                Intl.intl("HVAC fans cannot be controlled by signal inputs."),
                                String.format(Intl.intl("Volume Flow Rate set to 0.0 for fan %s"), fan.getName())
                                )
                            );
                    }
                }
            }
        }
    }


    private void fixPre83CableFailDetector(Serialized ser, WarningReport<Warning> warnings)
    {
        // Works in two passes: first a notice for every detector, then each detector is removed
        // from devices.
        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof CableFailDetector) {
                warnings.addWarning(
                    new Warning(
                        Intl.intl("Cable failure detectors are no longer supported by FDS. "),
                        String.format(Intl.intl("Device %s is removed. Please check section 15.3.8 of FDS version 6 user's guide."),((CableFailDetector)devc).getName())
                    )
                );

            }
        }
        // Remove detectors
        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof CableFailDetector) {
                ser.devices.remove(devc);
            }
        }
    }

    /**
     * Moves evacuation data out of the model when evacuation was enabled. Namelists become FDS
     * text in the additional records. Mesh, obstruction, MISC and TIME settings become custom
     * properties, and the evacuation state is reset.
     */
    public static void fixPre84Evac(Serialized ser, WarningReport<Warning> warns) {
        boolean evacEnabled = ser.enableFdsEvac;
        // With evacuation off, the method only posts a notice when any evacuation collection is
        // non-empty, then returns.
        if (!evacEnabled) {
            if (!ser.perss.isEmpty() || !ser.exits.isEmpty() || !ser.evacs.isEmpty() || !ser.entrs.isEmpty() || !ser.evhos.isEmpty() || !ser.corrs.isEmpty() || !ser.evsss.isEmpty() || !ser.doors.isEmpty()) {
                warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), Intl.intl("Unreferenced evacuation data will be removed from the model.")));
            }
            return;
        }
        boolean evacNamelistMoved = false;
        // convert all pers, exit, etc namelists in model to string records
        if (!ser.perss.isEmpty()) {
            // Each non-empty collection is rendered by its own renderer into a fresh string
            // renderer, and the text is appended to the additional records.
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            PersRenderer persRend = new PersRenderer(ser.perss);
            persRend.render(stringRenderer, ser.perss.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.exits.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            ExitRenderer exitRend = new ExitRenderer();
            exitRend.render(stringRenderer, ser.exits.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.evacs.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EvacRenderer evacRenderer = new EvacRenderer();
            evacRenderer.render(stringRenderer, ser.evacs.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.entrs.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EntrRenderer entrRenderer = new EntrRenderer();
            entrRenderer.render(stringRenderer, ser.entrs.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.evhos.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EvhoRenderer evhoRenderer = new EvhoRenderer();
            evhoRenderer.render(stringRenderer, ser.evhos.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.corrs.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            CorrRenderer corrRenderer = new CorrRenderer();
            corrRenderer.render(stringRenderer, ser.corrs.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.evsss.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            EvssRenderer evssRenderer = new EvssRenderer();
            evssRenderer.render(stringRenderer, ser.evsss.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        if (!ser.doors.isEmpty()) {
            FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            DoorRenderer doorRenderer = new DoorRenderer();
            doorRenderer.render(stringRenderer, ser.doors.flatten());
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
            evacNamelistMoved = true;
        }
        // All eight collections are cleared after rendering.
        ser.perss.clear();
        ser.exits.clear();
        ser.evacs.clear();
        ser.entrs.clear();
        ser.evhos.clear();
        ser.corrs.clear();
        ser.evsss.clear();
        ser.doors.clear();

        // Posts one notice, however many collections were moved.
        if (evacNamelistMoved) {
            // warn about evac moved to unprocessed records, but only once
            warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), Intl.intl("Evacuation namelists moved to the additional records section.")));
        }

        // convert all grid variables to custom FDS props
        for (Grid grid : ser.grids.flatten(Grid.class)) {
            // convert grid properties to custom fds props
            boolean showWarn = false;
            // Mesh evacuation flags become FDS custom properties and are cleared on the grid.
            Map<String, String> newGridCustoms = new HashMap<>();
            if (grid.getEvacuation()) {
                newGridCustoms.put("EVACUATION", ".TRUE.");
                grid.setEvacuation(false);
                showWarn = true;
            }
            if (grid.getEvacHumans()) {
                newGridCustoms.put("EVAC_HUMANS", ".TRUE.");
                grid.setEvacHumans(false);
                showWarn = true;
            }
            // the evac flags were cleared above, so showWarn tells whether either was set
            if (showWarn) {
                // EVAC_Z_OFFSET is written only when a flag was set. It is formatted by the MESH
                // record spec and then reset to 1 m.
                FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
                FDSRecordSpec meshSpec = FDS6Const.getRecordSpecs().get("MESH");
                Pair<String, String> evacSpec = meshSpec.renderField(renderProps, "EVAC_Z_OFFSET", grid.getEvacZOffset());
                newGridCustoms.put(evacSpec.v1, evacSpec.v2);
                grid.setEvacZOffset(new UnitDouble(1, SI.METER)); // restore default value
            }
            if (showWarn) {
                grid.setCustomFDSProps(CustomFDSProps.union(grid.getCustomFDSProps(), CustomFDSProps.get(newGridCustoms)));
                warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."), grid.getName())));
            }
        }

        // convert evac props of obstructions to custom fds props
        for (IModelObj obst : ser.obstructions.flatten()) {
            if (!(obst instanceof FDSObject)) {
                continue;
            }
            FDSObject fdsObj = (FDSObject) obst;
            EvacProps evac = fdsObj.getEvac();
            boolean showWarn = false;
            Map<String, String> newObstCustoms = new HashMap<>();
            // An evacuation value of 2 writes EVACUATION, and a mesh reference writes MESH_ID with
            // the mesh name.
            if (evac.evacuation == 2) {
                newObstCustoms.put("EVACUATION", ".TRUE.");
                showWarn = true;
            }
            if (evac.mesh != null) {
                showWarn = true;
                FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
                FDSRecordSpec obstSpec = FDS6Const.getRecordSpecs().get("OBST");
                Pair<String, String> obstMesh = obstSpec.renderField(renderProps, "MESH_ID", evac.mesh.getName());
                newObstCustoms.put(obstMesh.v1, obstMesh.v2);
            }
            if (showWarn) {
                fdsObj.setCustomFDSProps(CustomFDSProps.union(fdsObj.getCustomFDSProps(), CustomFDSProps.get(newObstCustoms)));
                warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."), obst.getName())));
            }
            // The evacuation properties of every FDS object are reset, whether or not anything was
            // moved.
            fdsObj.setEvac(EvacProps.DEFAULT);
        }

        // apply all evac props from misc and time to custom props
        Map<String, String> customMISC = new HashMap<>();
        Map<String, String> customTIME = new HashMap<>();
        // The five MISC and TIME evacuation values are rendered and merged, whatever their values.
        FDSRecordSpec miscSpec = FDS6Const.getRecordSpecs().get("MISC");
        FDSRecordSpec timeSpec = FDS6Const.getRecordSpecs().get("TIME");
        FDSRenderProps renderProps = EltaBex.getFdsRenderPropsNullSafe();
        {
            Pair<String, String> mcMode = miscSpec.renderField(renderProps, "EVACUATION_MC_MODE", ser.simParams.getMisc().getEvacProp("EVACUATION_MC_MODE"));
            customMISC.put(mcMode.v1, mcMode.v2);
        }
        {
            Pair<String, String> pressIt = miscSpec.renderField(renderProps, "EVAC_PRESSURE_ITERATIONS", ser.simParams.getMisc().getEvacProp("PRESSURE_ITERATIONS"));
            customMISC.put(pressIt.v1, pressIt.v2);
        }
        {
            Pair<String, String> timeIt = miscSpec.renderField(renderProps, "EVAC_TIME_ITERATIONS", ser.simParams.getMisc().getEvacProp("TIME_ITERATIONS"));
            customMISC.put(timeIt.v1, timeIt.v2);
        }
        {
            Pair<String, String> dtSS = timeSpec.renderField(renderProps, "EVAC_DT_STEADY_STATE", ser.simParams.getTime().getEvacProp("EVAC_DT_STEADY_STATE"));
            customTIME.put(dtSS.v1, dtSS.v2);
        }
        {
            Pair<String, String> dtFlow = timeSpec.renderField(renderProps, "EVAC_DT_FLOWFIELD", ser.simParams.getTime().getEvacProp("EVAC_DT_FLOWFIELD"));
            customTIME.put(dtFlow.v1, dtFlow.v2);
        }
        ser.simParams.setCustomFDSProps("MISC", CustomFDSProps.union(ser.simParams.getCustomFDSProps("MISC"), CustomFDSProps.get(customMISC)));
        ser.simParams.setCustomFDSProps("TIME", CustomFDSProps.union(ser.simParams.getCustomFDSProps("TIME"), CustomFDSProps.get(customTIME)));
        // convert evac_surf_default of defaultEvacSurface to custom
        Object surfOb = ser.simParams.getMisc().getEvacProp("EVAC_SURF_DEFAULT");
        // A default evacuation surface is marked with EVAC_SURF_DEFAULT in its own custom
        // properties.
        if (surfOb != null) {
            Surface defEvacSurf = (Surface) surfOb;
            Map<String, String> newProps = new HashMap<>();
            newProps.put("EVAC_SURF_DEFAULT", ".TRUE.");
            defEvacSurf.setCustomFDSProps(CustomFDSProps.union(defEvacSurf.getCustomFDSProps(), CustomFDSProps.get(newProps)));
        }
        // reset evac props of MISC and TIME
        ser.simParams.getMisc().initEvacProps(ser.surfmgr);
        // The evacuation properties on MISC and TIME go back to their initial values.
        ser.simParams.getTime().setEvacProps(SimParams.Time.initEvacProps());

        // write global pers settings as a record if they differ from the defaults
        Pers p = ser.simParams.getPersGlobals();
        Pers defaults = new Pers(p.getName());
        // The global person record is written only when some global property differs from a fresh
        // Pers with the same name.
        if (evacEnabled && (!Pers.diff(PersRenderer.GLOBAL_PROPS, p, defaults).isEmpty() || !Pers.diff(PersRenderer.GLOBAL_PROPS_SPECIAL, p, defaults).isEmpty())) {
            // generated string record from pers manager
            SingletonRecords sr = new SingletonRecords();
            sr.persRec.setValue("ID", p.getName());
            // All GLOBAL_PROPS are written, not just the ones that differ.
            for (String prop : PersRenderer.GLOBAL_PROPS) {
                sr.persRec.setValue(prop, p.getProp(prop), false);
            }
            FDSRenderRecord persRec = sr.persRec;
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            stringRenderer.render(persRec, null);
            ser.unprocessedRecords = ser.unprocessedRecords + stringRenderer.toString();
        }
        // Global person settings are cleared, and a closing notice is always posted.
        ser.simParams.clearPers();
        warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."), Intl.intl("Evacuation parameters for TIME and MISC namelists moved Simulation Parameters - Advanced.")));
    }

    public static void fds_6_3_update(Serialized ser, WarningReport<Warning> warns) {
        boolean warnSynch = false;
        // Posts one notice if any mesh does not synchronise its time step. No grid field is
        // changed here.
        for (Grid grid : ser.grids.flatten(Grid.class)) {
            if (!grid.syncTimeStep()) {
                warnSynch = true;
                break;
            }
        }
        if (warnSynch) {
            warns.addWarning(new Warning(Intl.intl("As of FDS 6.3, SYNCHRONIZATION is no longer defined."), Intl.intl("Removing variable Synchronize Meshes from affected Meshes.")));
        }
        UnitDouble frac = null;
        double radiativeFrac = ser.simParams.getRadiTransport().getRadiativeLossFraction();
        // Compares exactly with 0.35. Any other value becomes a unitless fraction set on every
        // reaction, so 0.3 gives each reaction 0.3. At 0.35, frac stays null and every reaction's
        // fraction is set to null.
        if (radiativeFrac != 0.35) {
            frac = SIUS.newud(radiativeFrac, UnitSystem.UNITLESS);
            String actionMsg;
            if (!ser.reactions.isEmpty()) {
                actionMsg = Intl.intl("Radiative Loss Fraction applied to all Reactions.");
            } else {
                actionMsg = Intl.intl("Radiative Loss Fraction removed from Simulation Parameters.");
            }
            warns.addWarning(new Warning(Intl.intl("FDS variable RADIATIVE_FRACTION moved from &RADI to &REAC namelist."), actionMsg));
        }
        boolean warnHRRPUA = false;
        boolean warnHRRPUV = false;
        for (Reaction reac : ser.reactions.flatten()) {
            reac.setRadiativeFraction(frac);
            // The values 200 kW per square meter and 2500 kW per cubic meter are used for
            // comparison. A reaction that differs only triggers the notice; its values are not
            // changed here.
            if (!reac.getHrrpuaSheet().equals(new UnitDouble(200, SI.KILO(SI.WATT).divide(SI.METER.pow(2))))) {
                warnHRRPUA = true;
            }
            if (!reac.getHrrpuvAvg().equals(new UnitDouble(2500, SI.KILO(SI.WATT).divide(SI.METER.pow(3))))) {
                warnHRRPUV = true;
            }
        }
        if (warnHRRPUA) {
            warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUA_SHEET dropped from &REAC namelist."), Intl.intl("Maximum heat release rate per unit area removed from Reactions.")));
        }
        if (warnHRRPUV) {
            warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUV_AVERAGE dropped from &REAC namelist."), Intl.intl("Maximum heat release rate per unit volume removed from Reactions.")));
        }
        List<IDevice> devicesToRemove = new ArrayList<>(ser.devices.flatten().size());
        for (IDevice devc : ser.devices.flatten()) {
            // Every gauge heat flux device gets an emissivity of 0.9.
            if (devc instanceof GaugeHeatFluxMeasurer) {
                ((GaugeHeatFluxMeasurer) devc).setGaugeEmissivity(0.9);
            } else if (devc instanceof GasPointMeasurer) {
                GasPointMeasurer gpm = (GasPointMeasurer) devc;
                // Gas point devices measuring TURBULENCE_RESOLUTION are removed directly from
                // devices, without removeObjs, so references to them are not touched here.
                if (gpm.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) {
                    warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), String.format(Intl.intl("Solid-phase device %s removed from model."), devc.getName())));
                    devicesToRemove.add(devc);
                }
            }
        }
        ser.devices.removeAll(devicesToRemove);
        List<Slice> slicesToRemove = new ArrayList<>(ser.devices.flatten().size());
        for (Slice slc : ser.slices.flatten()) {
            // Matching slices get one notice and are removed together.
            if (slc.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) {
                slicesToRemove.add(slc);
            }
        }
        if (!slicesToRemove.isEmpty()) {
            warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), Intl.intl("TURBULENCE RESOLUTION slices removed from model.")));
            ser.slices.removeAll(slicesToRemove);
        }
    }

    public static void manuallyConvertPre86AtmGradUnits(Serialized ser, WarningReport<Warning> warns) {
        UnitDouble lapseRate = ser.simParams.getWind().get(SimParams.Wind.LAPSE_RATE);
        // The lapse rate value is converted to the SI lapse-rate unit.
        UnitDouble converted = lapseRate.convert(SIUS.unit(UnitSystem.LAPSE_RATE));
        ser.simParams.getWind().setNoCheck(SimParams.Wind.LAPSE_RATE, converted);
    }

    public static boolean generatePre87Elements(Serialized ser, WarningReport<Warning> warns) {
        // Gathers obstructions, holes and generic geometry sources; a model with none of them
        // returns false at once.
        Collection<IPyroGeomSrc> importedGeom = new ArrayList<>();
        importedGeom.addAll(ser.obstructions.flatten(IObstruction.class));
        importedGeom.addAll(ser.obstructions.flatten(IHole.class));
        importedGeom.addAll(ser.obstructions.flatten(GenericGeomSrc.class));
        if (importedGeom.isEmpty()) {
            return false;
        }
        System.out.println("Generating creases for legacy objects...");
        theTimer timer = new theTimer();
        boolean modified = false;
        // creases are shared between nodes with the same local geometry
        Map<IGeom, IElemSource<Boolean>> creases = new LinkedHashMap<>();
        for (IPyroGeomSrc ig : importedGeom) {
            IGeomNode node = ig.getGeom();
            IElemSource<Boolean> creaseSrc;
            // Leaf nodes with local geometry share crease data through a map keyed by equal
            // geometry, so each distinct geometry's creases are computed once. Other nodes are
            // flattened to depth 2 and computed individually.
            if (node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf()) {
                creaseSrc = creases.computeIfAbsent(node.getLocalGeom(), g -> Elements.generateCreasesFromFacets(g, node.getLocalElements().get(Elements.ORIENT)));
            } else {
                IGeomNode fnode = node.flatten(2);
                creaseSrc = Elements.generateCreasesFromFacets(fnode.getLocalGeom(), fnode.getLocalElements().get(Elements.ORIENT));
            }
            // A result of Elements.ALL_CREASE leaves the node as it is. Any other result replaces
            // the node's crease elements, per primitive index, with values from creaseSrc.
            if (creaseSrc != Elements.ALL_CREASE) {
                IGeomNode newNode = node.applyElements(Elements.CREASE, (pix, oldCrease) -> creaseSrc.getPrimSource(pix));
                modified |= newNode != node;
                ig.setGeom(newNode);
            }
        }
        // Logs the elapsed seconds. The returned flag tells whether any node changed.
        System.out.printf("Creases complete (%g s)%n", timer.curr());
        return modified;
    }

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
			// Each node tree is rebuilt bottom-up by the recursive helper.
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
		// Each distinct element set, compared by identity, is converted once with
		// Elements.fixLegacy and shared by every node that uses it.
		IPropertySet newElements = elMap.computeIfAbsent(elements, e -> Elements.fixLegacy(e));
		// A leaf whose elements came back unchanged is returned as it is.
		if (elements == newElements && node.getChildren().isEmpty()) return node;
		elements = newElements;
		
		//fix node children
		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ix = 0;
		for (IGeomNode child : children) {
			IGeomNode newChild = reorganizePre88NodeUV(child,elMap);
			if (newChild != child) {
				// Copy-on-write: the child list is copied only when the first child changes.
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
		
		// Surfaces that use a static predefined-type description without being that predefined
		// surface are switched to the Basic description, with one notice each.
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
		// True when the description is of the given class and the surface is not the predefined
		// surface of the description's type.
		return ptype.isInstance(desc) && !surf.isPredefined(ptype.cast(desc).getPredefType());
	}
	
	private void fixPre89BadObstSurfs(Serialized ser) {
		// INERT replaces disallowed faces. The assertion only checks that it exists when
		// assertions are enabled.
		Surface inert = ser.surfmgr.get(PredefSurf.INERT);
		assert(inert != null);
		for (IObstruction obst : ser.obstructions.flatten(IObstruction.class)) {
			// Each obstruction's own filter decides which surfaces are allowed on it.
			Predicate<Surface> filter = obst.getSurfFilter();
			Surface[] surfs = obst.getSurfaces(), newSurfs = surfs;
			for (int m = 0; m < surfs.length; m++) {
				Surface surf = surfs[m];
				if (!filter.test(surf)) {
					// Copy-on-write, so an obstruction with no disallowed faces keeps its array
					// and gets no notice.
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
		// Sprinklers are grouped by dry pipe identity, in encounter order; sprinklers without a
		// dry pipe are skipped.
		for (Sprinkler sprk : ser.devices.flatten(Sprinkler.class)) {
			DryPipe dpipe = sprk.getDryPipe();
			if (dpipe == null) continue;
			dryPipes.computeIfAbsent(dpipe,d -> new ArrayList<>()).add(sprk);
		}
		
		//post a warning on any single sprinklers
		dryPipes.entrySet().stream().filter(e -> e.getValue().size() == 1).forEach(e -> {
			// Only pipes with exactly one sprinkler get a notice, which names that sprinkler.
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
		
		// Ducts are gathered once and scanned for each aircoil and fan.
		Collection<IModelObj> ducts = ser.obstructions.flatten(obj -> obj instanceof HvacDuct);
		for (IHvacObject comp : ser.hvacSystem.flatten()) {
			
			//check aircoils
			if (comp instanceof HvacAircoil) {
				HvacAircoil aircoil = (HvacAircoil)comp;
				IInPin inpin = aircoil.getInputPin();
				Set<ISignalSource> sources = inpin.getConnectedSources();
				// Components with nothing connected to their input are skipped.
				if (sources.isEmpty()) continue;
				
				boolean warningShown = false;
				for (IModelObj ductObj : ducts) {
					HvacDuct duct = (HvacDuct)ductObj;
					// A duct qualifies when its AIRCOIL_ID property is this aircoil and nothing
					// feeds its input yet. It receives every connection on the aircoil's input.
					if (theUtil.equal(duct.getProp("AIRCOIL_ID"), aircoil) && duct.getInputPin().getConnectedSources().isEmpty()) {
						for (IOutPin outpin : inpin.getConnections()) duct.getInputPin().connect(outpin);
						warnings.addWarning(new Warning(Intl.intl("Aircoils can no longer be automated by a Control."),
								String.format(Intl.intl("Controls for Aircoil %s have been moved to HVAC Duct %s"), aircoil.getName(), duct.getName())));
						// The aircoil is disconnected after the first match, so later matching
						// ducts find no connections left to copy.
						inpin.disconnectAll();
						warningShown = true;
					}
				}
				// With no matching duct, the aircoil's controls are dropped and a notice is
				// posted.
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
					// Fans follow the same pattern, keyed on FAN_ID; here the duct test checks
					// that the duct's input has no connections.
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
		
		
		// Rewrites supply, blower and general surfaces whose airflow is given as a total mass flux
		// or as a per-species mass flux.
		for (Surface surf : ser.surfmgr.flatten()) {
			
			if (surf.getSurfDesc() instanceof InFlowSurfDesc) {

				InFlowSurfDesc supply = (InFlowSurfDesc)surf.getSurfDesc();
				
				// Only a negative total mass flux is changed, to 0 in the SI mass flux unit. The
				// time function, tangential velocities and injections are kept.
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
					
					// A non-default time function on a per-species mass flux is reset to the
					// default.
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
				
				// Blower surfaces cannot keep a total mass flux at all. It becomes a volume flux
				// of 0 in the SI volume flux unit, with the other settings kept.
				if (oldBlower.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
					
					warns.addWarning(new Warning(Intl.intl("Supply surfaces cannot specify Total Mass Flux."),
							String.format(Intl.intl("Converted airflow profile for Surface %s to Volume Flux."), surf.getName())));

					//convert total mass flux to a zero volume flux
					AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux)oldBlower.d_airFlow.d_rate;
					
					AirFlow.Rate fixedRate = new AirFlow.VolumeFlux(SIUS.newud(0.0,UnitSystem.VOLUME_FLUX), oldtmf.tanVelU, 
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
					// General surfaces follow the supply rule: only negative values are set to
					// zero.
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
		// Only the value changes; for example, -0.02 becomes 0 in the SI mass flux unit.
		return new AirFlow.TotalMassFlux(SIUS.newud(0.0,UnitSystem.MASS_FLUX), 
				oldtmf.tanVelU,	oldtmf.tanVelV,	oldtmf.func,	oldtmf.specInj);
	}

	/**
	 * Active multiple reactions are no longer permitted. If an older project contains more than one active reaction, 
	 * arbitrarily choose the First Reaction and warn the user that all other active reactions have been set to inactive. 
	 */
	public static void fixPre95MultipleReacs(Serialized ser, WarningReport<Warning> warns) {
		
		// Collects the active reactions in flatten order.
		List<Reaction> activeReacs = new ArrayList<>();
		for (Reaction r : ser.reactions.flatten()) if (r.isActive()) {
			activeReacs.add(r);
		}
		if (activeReacs.size() > 1) {
			// With more than one active reaction, the first is kept active and all others are
			// deactivated. One or zero active reactions leave everything unchanged.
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
		// Every obstruction geometry is replaced by the result of bakeIfRecommended.
		for (IPyroGeomSrc src : ser.obstructions.flatten()) {
			IGeomNode geom = src.getGeom().bakeIfRecommended();
			src.setGeom(geom);
		}
	}
	
	/**
	 * Moves a "DT_SL3D" value from the Additional Fields of the "DUMP" namelist into 
	 * {@link SimParams.FileOutput}, using 0.25 s when no valid value is given. 
	 */
	public static void updateDefaultDTs3d(Serialized ser, WarningReport<Warning> warns) {

		SimParams.FileOutput fo = ser.simParams.getFileOutput();

		// Runs only when the 3D slice output interval is unset.
		if (fo.getDtSlice3dFiles() == null) {
			
			CustomFDSProps advProps = ser.simParams.getCustomFDSProps("DUMP");
			Map<String,String> propMap = advProps.getProps();
			
			Double userDefTime = null;
			// A DT_SL3D entry is removed from the DUMP properties whether or not it parses.
			if (propMap.containsKey("DT_SL3D")) {
				try {
					// Example: "0.5" gives 0.5 s. A value such as "abc" prints a stack trace,
					// posts a notice and leaves userDefTime null.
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
	
			// Without a usable entry, the interval is 0.25 s.
			if (userDefTime == null) userDefTime = 0.25;
			fo.setDtSlice3dFiles(new UnitDouble(userDefTime, SI.SECOND));
			
		}

	}
	
	/**
	 * Fix projects that referenced grids that no longer exist.
	 */
	public static void fixDanglingGridRefs(Serialized ser, WarningReport<Warning> warns) {
		
		for (StatisticsDevc stat : ser.devices.flatten(StatisticsDevc.class)) {
			
			// Applies only to statistics whose geometry is a whole grid. If that grid is missing
			// from the model, the geometry is replaced by a box over the grid's bounds.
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

    /**
     * This fixup will remove any devices whose free point location is a line segment.
     *
     * @param ser            model being fixed
     * @param warningAccumul object to receive all warnings.
     */
    public static void purgeMutantDevices(Serialized ser, WarningReport<Warning> warningAccumul) {
        Set<IDevice> toDelete = new HashSet<IDevice>();

        // Devices whose free point location holds a line segment are collected and removed
        // directly from devices; no notice is posted.
        for (IDevice devc : ser.devices.flatten()) {
            IGeom geom = devc.getGeom().getLocalGeom();
            if (geom instanceof FreePointGeom) {
                FreePointLoc fpl = ((FreePointGeom) geom).loc;
                if (fpl.d_geom instanceof LineSeg) {
                    toDelete.add(devc);
                }
            }
        }

        ser.devices.removeAll(toDelete);
    }

    public static void fixPre106CyclicControls(Serialized ser, WarningReport<Warning> warnAccumul) {
        // check each device's input pin, looking for cycles
        for (IDevice devc : ser.devices.flatten()) {
            // Each device that is a signal sink and lies on a cycle is cut off from all of its
            // inputs, with one notice per device.
            if (devc instanceof ISignalSink && eltabex.domain.signals.Util.isCycle(((ISignalSink) devc))) {
                warnAccumul.addWarning(new Warning(String.format(Intl.intl(
                        "Device %s has a cyclic definition."), devc.getName()),
                        String.format(Intl.intl("Device %s has been disconnected from " +
                                "input controls."), devc.getName())));
                ((ISignalSink) devc).getInputPin().disconnectAll();
            }
        }

    }

    /**
     * Replaces gaseous point devices that measure surface deposition with solid point devices.
     *
     * @param ser            model being updated
     * @param warnAccumulate warning collector (not used)
     */
    public static void fixPre107SurfDepDevcs(Serialized ser, WarningReport<Warning> warnAccumulate) {
        Map<IDevice, IDevice> changeList = new HashMap<IDevice, IDevice>();

        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof AMeasuringDevc) {
                AMeasuringDevc measurer = (AMeasuringDevc) devc;

                // Only gas point devices measuring SPEC_SURFACE_DEPOSITION are replaced.
                if (measurer.getQuantity().get().equals(Quantity.SPEC_SURFACE_DEPOSITION)) {
                    // measures surface deposition!
                    if (measurer instanceof GasPointMeasurer) { // MUST BE A POINT DEVICE!
                        GasPointMeasurer gMsr = (GasPointMeasurer) measurer;
                        FreePointLoc fpl = gMsr.getLocation();
                        // The location falls back to the origin when the stored geometry is not a
                        // Point. Orientation and rotation are carried over.
                        UnitPoint3D newLoc = new UnitPoint3D(0.0, 0.0, 0.0, Geometry.LU);
                        if (fpl.d_geom instanceof Point) {
                            Point pt = (Point) fpl.d_geom;
                            newLoc = new UnitPoint3D(pt.loc, Geometry.LU);
                        }
                        // The new device keeps the gas device's name and quantity.
                        SolidPointMeasurer sMsr = new SolidPointMeasurer(gMsr.getName(),
                                gMsr.getQuantity(), new AttachedPointLoc(newLoc,
                                fpl.d_orientation,
                                fpl.d_rotation));
                        // old gas device must be deleted and replaced with the solid device
                        changeList.put(gMsr, sMsr);
                    }
                }
            }
        }

        if (!changeList.isEmpty()) {
            // there is at least one device that needs to be changed:
            // TODO Fix mutant quantities in quants.
            // FIX the relationships.


            PyroMod tempMod = new PyroMod(ser, false, false);
            // The snapshot is taken before the new devices are added, so it lists only the
            // dependents of the old devices.
            DepSnapshot deps = tempMod.getDependencies();

            // introduce NEW POINT DEVICE
            ser.devices.addAll(changeList.values());

            // fix references
            for (Map.Entry<IDevice, IDevice> kvPair : changeList.entrySet()) {
                // Redirects every reference from each old device to its replacement; the old
                // devices are then removed.
                replaceRefs(deps, kvPair.getKey(), kvPair.getValue());
            }

            // remove the old gas devices
            ser.devices.removeAll(changeList.keySet());
        }
    }

    private static int checkHvac(AHvacGeomComponent geomComp, String key,
                                 Serialized ser, List<IHvacObject> addedHvacs,
                                 List<IHvacObject> renamedHvacs,
                                 Set<String> generatedNames,
                                 int numBads) {
        // Reads the component's property for key; a missing or non-HVAC value leaves the count
        // unchanged.
        Object object = geomComp.getProp(key);
        if (object == null) return numBads;
        if (!(object instanceof IHvacObject)) return numBads;
        IHvacObject hvac = (IHvacObject) object;

        // Looks up the model's HVAC object by name. If it is the same instance, nothing is done;
        // the branches below handle the other three cases.
        IHvacObject inModel = ser.hvacSystem.get(hvac.getName());
        // Not in the model by that name: the object is added and listed for the notice.
        if (inModel == null) {
            ser.hvacSystem.add(hvac);
            addedHvacs.add(hvac);
        } else if (hvac != inModel && inModel.equals(hvac)) {
            // have encountered a copy of the original.

            geomComp.setProp(key, inModel);

            // A separate copy that equals the model's object: the property is pointed at the
            // model's instance and the repair is counted.
            numBads++;
        } else if (hvac != inModel) {

            // two distinct IHvacObj objs with same name. NOT EQUAL. SO RENAME
            // one so there is no conflict

            NameGenerator ng = null;
            // A distinct, unequal object with the same name: it is renamed using the name
            // generator for its key, then added to the model.
            switch (key) {
                case "AIRCOIL_ID":
                    ng = ser.hvacAircoilNames;
                    break;
                case "FAN_ID":
                    ng = ser.hvacFanNames;
                    break;
                case "FILTER_ID":
                    ng = ser.hvacFilterNames;
                    break;
                default:
                    break;
            }
            assert ng != null;

            // Asks for one free name based on the old one, rejecting every name already handed out
            // in this pass; generatedNames records these across calls.
            List<String> names = ng.generateValidNames(1, hvac.getName(),
                    Predicates.<String>alwaysFalse(),
                    Filters.<String>reject(generatedNames));

            String newName = names.get(0);

            hvac.setName(newName);
            generatedNames.add(newName);

            ser.hvacSystem.add(hvac);

            renamedHvacs.add(hvac);
        }

        // The count is returned because an int argument cannot be updated in place.
        return numBads;
    }

    /**
     * Repairs the HVAC component references held by HvacNode and HvacDuct
     * objects: components missing from the model are added, copies are
     * replaced by the model's instance and distinct components sharing a name
     * are renamed.
     *
     * @param ser            model whose HVAC components refs need to be made up to date.
     * @param warnAccumulate collector of warnings incurred as things are being fixed up
     */
    private static void fixPre111HvacRefs(Serialized ser,
                                          WarningReport<Warning> warnAccumulate) {
        // Built only for its effect on ser; the setDomain(null) at the end detaches it.
        new PyroMod(ser, false, false);

        Set<String> generatedNames = new HashSet<>();

        List<IHvacObject> addedHvacs = new ArrayList<IHvacObject>();
        List<IHvacObject> renamedHvacs = new ArrayList<IHvacObject>();

        // Nodes are checked for FILTER_ID, and ducts for AIRCOIL_ID and FAN_ID.
        Integer numBads = 0;
        // find bad copies
        for (HvacNode node : ser.obstructions.flatten(HvacNode.class)) {
            numBads = checkHvac(node, "FILTER_ID", ser,
                    addedHvacs, renamedHvacs,
                    generatedNames, numBads);
        }
        for (HvacDuct duct : ser.obstructions.flatten(HvacDuct.class)) {
            numBads = checkHvac(duct, "AIRCOIL_ID", ser,
                    addedHvacs, renamedHvacs,
                    generatedNames, numBads);
            numBads = checkHvac(duct, "FAN_ID", ser,
                    addedHvacs, renamedHvacs,
                    generatedNames, numBads);
        }

        // Reference repairs are reported on standard error. Additions and renames become notices
        // that list the names.
        if (numBads > 0) {
            // fixed up some internal references
            System.err.println("Fixed " + numBads + " invalid HVAC component(s)" +
                    " references.");
        }

        if (!addedHvacs.isEmpty()) {
            // found at least one referenced but not in the model....
            String hvacs = "";
            for (int m = 0; m < addedHvacs.size(); ++m) {
                if (m > 0) hvacs += ", ";
                hvacs += addedHvacs.get(m).getName();
            }
            String msg = String.format(Intl.intl("Found %d HVAC component(s)" +
                    " missing from the model: %s"), addedHvacs.size(), hvacs);
            String action = Intl.intl("Added extra HVAC component(s) to the" +
                    " model.");
            warnAccumulate.addWarning(new Warning(msg, action));
        }

        if (!renamedHvacs.isEmpty()) {
            String str = "";
            for (int i = 0; i < renamedHvacs.size(); ++i) {
                if (i > 0) str += ", ";
                str += renamedHvacs.get(i).getName();
            }
            String msg = String.format(Intl.intl("Renamed %d HVAC component(s)" +
                    " that contains duplicated names in the model: %s"),
                    renamedHvacs.size(), str);
            String action = Intl.intl("Renamed HVAC component(s) in the model");
            warnAccumulate.addWarning(new Warning(msg, action));
        }

        ser.setDomain(null);
    }

    /**
     * HVAC devices could reference HVAC components that are no longer in the model.
     *
     * @param ser            model in question
     * @param warnAccumulate failure reporter.
     */
    private static void fixPre112HvacDevices(Serialized ser,
                                             WarningReport<Warning> warnAccumulate) {
        List<HvacDevice> toDelete = new ArrayList<>();

        for (HvacDevice devc : ser.devices.flatten(HvacDevice.class)) {
            // Splits the quantity's object list into HVAC components still present in obstructions
            // and those that are not.
            ObjectQuantity quant = (ObjectQuantity) devc.getQuantity();

            List<IHvacGeomComp> validRefs = new ArrayList<>();
            List<IHvacGeomComp> invalidRefs = new ArrayList<>();

            for (IPyroObject obj : quant.objects) {
                if (obj instanceof IHvacGeomComp) {
                    if (ser.obstructions.containsDeep(obj)) {
                        validRefs.add((IHvacGeomComp) obj);
                    } else {
                        invalidRefs.add((IHvacGeomComp) obj);
                    }
                }
            }

            // A device with no HVAC references at all is left alone, and one whose references are
            // all missing is deleted. One with only some missing references gets a new quantity of
            // the same kind listing only the present components.
            if (validRefs.isEmpty() && !invalidRefs.isEmpty()) {
                // a device without any refs is left alone; a device whose
                // refs are all missing is defective and gets deleted
                warnAccumulate.addWarning(new Warning(String.format(Intl.intl(
                        "The device %s contains references to HVAC components no" +
                                " longer defined in the model."), devc.getName()),
                        Intl.intl("Deleting device.")));

                toDelete.add(devc);
            } else if (!validRefs.isEmpty() && !invalidRefs.isEmpty()) {
                // deleted some refs
                warnAccumulate.addWarning(new Warning(String.format(Intl.intl(
                        "The device %s contains references to HVAC components no" +
                                " longer defined in the model."), devc.getName()),
                        Intl.intl("Removing references to missing components.")));

                ObjectQuantity referenceQuant = (ObjectQuantity)
                        devc.getQuantity();
                // Creates a quantity of the same kind over just the valid components.
                ObjectQuantity newQuant = referenceQuant.quantity.create(validRefs.stream().toArray(IPyroObject[]::new));
                devc.setQuantity(newQuant);
            }
        }

        // Deletion happens after the loop, so devices is not changed during iteration.
        for (HvacDevice devc : toDelete) {
            ser.devices.remove(devc);
        }
    }

    private static void fixPre114SprayAndSprinklerLinkModels(Serialized ser,
                                                             WarningReport<Warning> warnAccumulate) {
        // Adds default spray models, built with the model's particles, and default sprinkler link
        // models.
        ser.sprayModels.addDefaults(ser.particles);
        ser.sprkLinkModels.addDefaults();
    }

    /**
     * Reports that the intermediate WIND record is invalid and replaced with a new default.
     *
     * @param ser            model in question
     * @param warnAccumulate repository for warnings generated during the process of invalidating WIND records.
     */
    private static void warnPre116WindRecords(Serialized ser,
                                              WarningReport<Warning> warnAccumulate) {
        // Posts the notice unconditionally; no model data is changed.
        String problem = "Intermediate WIND record invalid.";
        String action = "WIND record replaced with new default.";
        warnAccumulate.addWarning(new Warning(problem, action));
    }

    private static void fixPre117PredefLumped(Serialized ser,
                                              WarningReport<Warning> warnAccumulate) {
        // predefined AIR and PRODUCTS of type 0 become type 5
        for (ExSpec spec : ser.exSpecs.flatten()) {
            // Predefined-named AIR and PRODUCTS species with type 0 get type 5.
            if (spec.getType() == 0 &&
                    (spec.getName().equals("AIR") ||
                            spec.getName().equals("PRODUCTS"))) {
                spec.setType(5);
            }
        }
    }

    private static void updatePre119BackgroundSpecies(Serialized ser,
                                                      WarningReport<Warning> warnAccum) {
        for (ExSpec spec : ser.exSpecs.flatten()) {
            // Clears the background flag on every species.
            spec.setIsBackgroundSpec(false);
        }
    }

    private static void updatePre120PredefSoot(Serialized ser,
                                               WarningReport<Warning> warnAccum) {
        for (ExSpec spec : ser.exSpecs.flatten()) {
            // Only the predefined SOOT species is reset, to the predefined formula and molecular
            // weight.
            if (spec.getName().equals(ExSpecList.Predefined.SOOT.getName()) &&
                    spec.isPredefined()) {

                // matched PREDEF SOOT name

                ExSpec predefSoot = ExSpecList.Predefined.SOOT.spec;
                spec.setChemFormula(predefSoot.getChemFormula());
                spec.setMolecularWeight(predefSoot.getMolecularWeight());
            }
        }
    }

    private static void updatePre121ProductsSpec(Serialized ser,
                                                 WarningReport<Warning> warnAccum) {
        for (ExSpec spec : ser.exSpecs.flatten()) {
            // Applies the same reset to the predefined PRODUCTS species.
            if (spec.getName().equals(ExSpecList.Predefined.PRODUCTS.getName()) &&
                    spec.isPredefined()) {

                // matched PREDEF PRODUCTS name

                ExSpec predefProds = ExSpecList.Predefined.PRODUCTS.spec;
                spec.setChemFormula(predefProds.getChemFormula());
                spec.setMolecularWeight(predefProds.getMolecularWeight());
            }
        }
    }

    public static void removePre122deprecatedQuants(Serialized ser,
                                                    WarningReport<Warning> warnAccumulate) {
        // Follows the same pattern as removePre52deprecatedQuants for AVERAGE_SPECIFIC_HEAT,
        // across devices, slices, isosurfaces and Plot3D.
        PyroMod tempMod = new PyroMod(ser, false, false);

        Set<IQuantity> averageSpecificHeat = new LinkedHashSet<>();
        averageSpecificHeat.add(Quantity.AVERAGE_SPECIFIC_HEAT.create());

        List<IPyroObject> toRemove = new ArrayList<IPyroObject>();

        for (IMeasurer devc : ser.devices.flatten(IMeasurer.class)) {
            for (int m = 0; m < devc.getNumMeasurements(); ++m) {
                if (averageSpecificHeat.contains(devc.getQuantity(m))) {
                    toRemove.add(devc);
                    break;
                }
            }
        }

        for (Slice slice : ser.slices.flatten()) {
            if (averageSpecificHeat.contains(slice.getQuantity())) {
                toRemove.add(slice);
            }
        }

        for (Isosurface isof : ser.isosurfaces.flatten()) {
            if (averageSpecificHeat.contains(isof.getQuantity())) {
                toRemove.add(isof);
            }
        }

        Set<IQuantity> pl3dQuants = new LinkedHashSet<>(ser.plot3d.getQuantities());

        if (pl3dQuants.removeAll(averageSpecificHeat)) {
            ser.plot3d.setQuantities(pl3dQuants);
        }

        // The notice depends only on removed objects, so a change to Plot3D alone posts none.
        boolean quantityReferenced = !toRemove.isEmpty();

        if (quantityReferenced) {
            warnAccumulate.addWarning(new Warning(Intl.intl("Quantity " +
                    "AVERAGE_SPECIFIC_HEAT is no longer supported."),
                    Intl.intl("All references to AVERAGE_SPECIFIC_HEAT have been" +
                            " removed.")));
        }

        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warnAccumulate);
        ser.setDomain(null); // invalid
    }

    public static void warnPre125deprecatedField(Serialized ser,
                                                 WarningReport<Warning> warnAccumulate) {
        SimParams.Time timeData = ser.simParams.getTime();

        UnitDouble hvacTimeStep = timeData.getHvacTimeStep();

        // HVAC_DT is cleared only when it is set.
        if (hvacTimeStep != null) {
            timeData.setHvacTimeStep(null);
            warnAccumulate.addWarning(new Warning(Intl.intl("FDS field HVAC_DT has" +
                    " been deprecated by FDS."), Intl.intl("Field for HVAC" +
                    " Initial Time Step has been dropped.")));
        }
    }

    public static void updatePre126Surfs(Serialized ser,
                                          WarningReport<Warning> warnAccumulate) {
        for (Surface surf : ser.surfmgr.flatten()) {
            // Only layered surfaces that do not already use calculated-temperature regulation are
            // converted.
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) continue;

            LayeredSurfDesc oldLayerProps = (LayeredSurfDesc) surf.getSurfDesc();
            if (!oldLayerProps.d_temperature.isCalcTempTR()) {
                // Starts from the defaults and takes each legacy value that differs. Emissivity
                // and the logarithmic flag therefore end up equal to the legacy values, and the
                // heat transfer coefficient falls back to the default only when the stored one is
                // null.
                double emissivity = TempRegulation.getDefaultEmissivity();
                UnitDouble htCoef = TempRegulation.getDefaultHtCoef_legacy();
                boolean log = TempRegulation.getDefaultLog();

                TempRegulation.ThermalBCs bcs =
                        oldLayerProps.d_temperature.d_thermalBCs;

                if (bcs.d_emissivity != emissivity) {
                    emissivity = bcs.d_emissivity;
                }

                if ((oldLayerProps.d_temperature.d_htCoef != null) &&
                        (oldLayerProps.d_temperature.d_htCoef != htCoef)) {
                    htCoef = oldLayerProps.d_temperature.d_htCoef;
                }

                if (oldLayerProps.d_temperature.d_logarithmic != log) {
                    log = oldLayerProps.d_temperature.d_logarithmic;
                }

                // constOrDefault wraps the coefficient as a constant or a default variant.
                TempRegulation newReg = TempRegulation.newCalcTempTR(emissivity,
                        Variant.constOrDefault(htCoef), log);

                // Apply changes
                ISurfDesc newDesc = new LayeredSurfDesc(oldLayerProps.d_geometry,
                        oldLayerProps.d_slip, oldLayerProps.d_iReac,
                        oldLayerProps.d_surfComp, oldLayerProps.d_specInj,
                        oldLayerProps.d_partInj, oldLayerProps.d_burnAway,
                        oldLayerProps.d_leakPath, newReg);
                // The surface gets the rebuilt description, with all other layered settings kept,
                // plus one notice.
                surf.setSurfDesc(newDesc);

                warnAccumulate.addWarning(new Warning(Intl.intl("Layered " +
                        "surfaces must use the Temperature Calculated " +
                        "boundary condition."), String.format(Intl.intl("Surface %s " +
                        "now uses a Temperature Calculated boundary " +
                        "condition."), surf.getName())));
            }
        }
    }

    public static void fixPre128Leaks(Serialized ser,
                                      WarningReport<Warning> warnAccumulate) {
        List<Leak> toPurge = new ArrayList<>();
        for (IBridgeObj b : ser.bridges.flatten()) {
            if (!(b instanceof Leak)) continue;
            Leak l = (Leak) b;

            // Leaks that have a null zone are removed from bridges.
            if (l.containsZone(null)) {
                toPurge.add(l);
            }
        }

        ser.bridges.removeAll(toPurge);
    }

    public static void fixPre131AspiratorUnits(Serialized ser,
                                               WarningReport<Warning> warnAccumulate) {
        for (Aspirator asp : ser.devices.flatten(Aspirator.class)) {
            AlarmInfo alarm = asp.getMsrInfo().getAlarmInfo();

            // Aspirators without alarm info are skipped.
            if (alarm == null) continue;

            UnitDouble oldSetpoint = alarm.setpoint;
            int tripFlags = alarm.tripFlags;

            // The stored raw number is kept and labelled in the SI aspiration unit; the trip flags
            // are copied.
            UnitDouble newSetpoint = SIUS.newud(oldSetpoint.getRawValue(),
                    UnitSystem.ASPIRATION);

            asp.getMsrInfo().setAlarmInfo(new AlarmInfo(newSetpoint, tripFlags));
        }
    }


    public static void fixPre133ThermalBCs(Serialized ser,
                                           WarningReport<Warning> warnAccumulate) {
        for (Surface surf : ser.surfmgr.flatten()) {
            // Every layered surface is rebuilt with calculated-temperature regulation taken from
            // the legacy emissivity, coefficient and logarithmic flag. For streams below 126, this
            // runs after updatePre126Surfs.
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) continue;

            LayeredSurfDesc lsd = (LayeredSurfDesc) surf.getSurfDesc();

            TempRegulation legacyTR = lsd.d_temperature;

            TempRegulation newTR = TempRegulation.newCalcTempTR(
                    legacyTR.d_thermalBCs.d_emissivity,
                    Variant.constOrDefault(legacyTR.d_htCoef),
                    legacyTR.d_logarithmic);

            surf.setSurfDesc(new LayeredSurfDesc(lsd.d_geometry, lsd.d_slip,
                    lsd.d_iReac, lsd.d_surfComp, lsd.d_specInj, lsd.d_partInj,
                    lsd.d_burnAway, lsd.d_leakPath, newTR));
        }
    }

    public static void fixPre134SurfaceProps(Serialized ser,
                                             WarningReport<Warning> warnAccumulate) {
        // fix invalid default temp ramp and default inner temp in Surface Props:
        for (Surface surf : ser.surfmgr.flatten()) {
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) continue;

            LayeredSurfDesc lsdOld = (LayeredSurfDesc) surf.getSurfDesc();

            SurfComposition temp = lsdOld.d_surfComp;

            TimeFunction defFunc = TimeFunction.newDefault();

            // A non-default temperature ramp in the composition only produces a notice; the
            // composition rebuilt below has no ramp.
            if (!defFunc.equals(temp.d_tempRamp)) {
                warnAccumulate.addWarning(new Warning(String.format(Intl.intl("Invalid " +
                        "Temperature Ramp applied in Surface Props to Surface %s."),
                        surf.getName()),
                        Intl.intl("Invalid Temperature Ramp will be removed.")));
            }

            // The initial inner temperature becomes a constant, or 20 degrees Celsius when it is
            // unset.
            Variant newInnerTemp = temp.d_initInnerTemp != null ?
                    Variant.constant(temp.d_initInnerTemp) :
                    Variant.constant(new UnitDouble(20.0, SI.CELSIUS));

            SurfComposition newComp = new SurfComposition(newInnerTemp,
                    temp.d_backing, temp.d_layerDivide, temp.d_layers);

            surf.setSurfDesc(new LayeredSurfDesc(lsdOld.d_geometry, lsdOld.d_iReac,
                    newComp, lsdOld.d_specInj, lsdOld.d_partInj,
                    lsdOld.d_burnAway, lsdOld.d_leakPath, lsdOld.d_temperature));
        }
    }

    public static void fixPre135ScenarioData(Serialized ser,
                                             WarningReport<Warning> warnAccumulate) {
        // record the status of every object in the active scenario
        for (IPyroObject obj : PyroMod.getMembers(ser, false)) {
            // Every member of the model is recorded in the active scenario; initSerFields created
            // scenarios for these versions.
            ser.scenarios.getActive().recordStatus(obj);
        }
    }

    // Handle changes to V138 including the removal of YPLUS viscous wall unit quantity.
    // Devices measuring this value need to be removed.
    public static void fixPre138ViscousWallUnitsQuantity(Serialized ser, WarningReport<Warning> warns) 
    {

        // Search for devices

        Set<IDevice> toDelete = new HashSet<>();
        // Gas point devices whose quantity is YPLUS, compared by identity, are removed through
        // removeObjs. The temporary domain is built only when at least one is found.
        for (IDevice dev : ser.devices.flatten()) {
            if (dev instanceof GasPointMeasurer && ((GasPointMeasurer) dev).getQuantity().get() == Quantity.YPLUS) {
                toDelete.add(dev);
            }
        }

        if (!toDelete.isEmpty() ) {
            // Create a new mod oject
            PyroMod tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(), toDelete, warns);
        }
    }

    // The Quantity CPU_TIME_PER_STEP was removed.
    // The solution is to simply remove all devices referncing the quantity.
    public static void fixPre139CpuPerTimeStepQuantity(Serialized ser, WarningReport<Warning> warns) 
    {
        // Search for devices

        Set<IDevice> toDelete = new HashSet<>();
        // Applies the same pattern to CPU_TIME_PER_STEP.
        for (IDevice dev : ser.devices.flatten()) {
            if (dev instanceof GasPointMeasurer && ((GasPointMeasurer) dev).getQuantity().get() == Quantity.CPU_TIME_PER_STEP) {
                toDelete.add(dev);
            }
        }

        if (!toDelete.isEmpty() ) {
            // Create a new mod oject
            PyroMod tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(), toDelete, warns);
        }
    }

    // Remove the deprecated WIND prop from the custom props of vents and change their surface
    // to PERIODIC_FLOW_ONLY.
    public static void warnPre140PeriodicWindVent(Serialized ser, WarningReport<Warning> warns)
    {

        for (IModelObj obj : ser.obstructions.flatten()) {
            // Vents with a WIND custom property lose it and get the PERIODIC_FLOW_ONLY surface,
            // with one notice per vent.
            if (obj instanceof Vent v) {
                // Works on a copy, so the vent's own properties change only through
                // setCustomFDSProps.
                var propMap = new LinkedHashMap<>(v.getCustomFDSProps().getProps());
                if (propMap.containsKey("WIND") ) {
                    // Old layout with WIND
                    propMap.remove("WIND");

                    v.setSurface(ser.surfmgr.get(PredefSurf.PERIODIC_FLOW_ONLY));
                    v.setCustomFDSProps(CustomFDSProps.get(propMap));

                    warns.addWarning(new Warning(
                            String.format(Intl.intl("%s is using a deprecated property WIND."), v.getName() ),
                            String.format(Intl.intl("The WIND property was removed and the SURF_ID was changed to PERIODIC_FLOW_ONLY."), v.getName())
                    ));
                }
            }
        }
    }

    // Remove ControlValueDevices - they're no longer a valid selection
    public static void prunePre142ControlValueDevices(Serialized ser, WarningReport<Warning> warns)
    {
        List<IDevice> toRemove = new ArrayList<>();

        for (IDevice devc : ser.devices.flatten()) {
            // ControlValueDevice instances are removed directly from devices.
            if (devc instanceof ControlValueDevice)
                toRemove.add(devc);
        }
        ser.devices.removeAll(toRemove);
    }

    // In 143, I change how MultiplyOps behave: we now allow multiple inputs whereas before, we only allowed for a single
    // pair of inputs. We therefore have to make sure we change the nodes/links of these objects.
    public static void reinterpretPre143MultiplyOps(Serialized ser) 
    {
        // First, update all the MultiplyOps.
        List<MultiplyOp> toReinterpret = new ArrayList<>();

        for (ControlBridge cb : ser.controls.flatten()) {

            // Only math control bridges are considered, and the first connected source is taken as
            // the math op.
            if (!cb.isMathControl()) {
                // the rule is obviously out
                continue;
            }
            var mathOp = (AMathOp) cb.getInputPin().getConnectedSources().iterator().next();
            if (mathOp instanceof MultiplyOp) {
                toReinterpret.add((MultiplyOp) mathOp);
            }
        }

        // Create my dependency snapshot
        var tempMod = new PyroMod(ser, false, false);
        // Takes a snapshot of the legacy ops' dependents before any rewiring.
        var dss = tempMod.getDependencies(toReinterpret);

        // Swap the nodes now
        for (var legMult: toReinterpret) {

            // The replacement is the multi-input MultiplyOp from eltabex.domain.controls.MathOps.
            var manyInputMult = new eltabex.domain.controls.MathOps.MultiplyOp();
            var newInfo = manyInputMult.getMeasureInfo();
            var legInfo = legMult.getMeasureInfo();

            // Preserve the measure info
            newInfo.setAlarmInfo(legInfo.getAlarmInfo());
            // Alarm info and the enabled flag are carried over.
            newInfo.setEnabled(legInfo.isEnabled());

            // Move the sources
            var sourcePins = legMult.getInputPin().getConnections();
            // Iterates over a copy because disconnect changes the connection list.
            for (var srcPin : new ArrayList<>(sourcePins)) {
                legMult.getInputPin().disconnect(srcPin);
                manyInputMult.getInputPin().connect(srcPin);
            }

            // Move the targets

            var deps = dss.getDependents(legMult);
            // Each dependent that is a bridge adapter input pin drops the legacy op's logic and
            // double outputs and connects every output of the new op.
            for (var dep : deps) {

                assert dep.source instanceof ControlBridge.ControlBridgeAdapterInPin;

                if (dep.source instanceof ControlBridge.ControlBridgeAdapterInPin) {

                    var bridgeInPin = (ControlBridge.ControlBridgeAdapterInPin) dep.source;

                    // Now disconnect and rewrite
                    bridgeInPin.disconnect(legMult.getLogicOut());
                    bridgeInPin.disconnect(legMult.getDoubleOut());
                    for (var out : manyInputMult.getOutputPins()) {
                        bridgeInPin.connect(out);
                    }
                }
            }
        }
    }

    // The HRRPUA quantity is no longer supported as a gas/wall measurer

    public static void removePre144HRRPUAQuantFromDevice(Serialized ser, WarningReport<Warning> warns) 
    {
        // Create the token mod
        var tempMod = new PyroMod(ser, false, false);

        Set<IQuantity> hrrpua = new LinkedHashSet<>();
        hrrpua.add(Quantity.HRRPUA.create());

        List<IPyroObject> toRemove = new ArrayList<>();
        // Statistics devices are excluded; other measurers with HRRPUA are removed through
        // removeObjs.
        for (var devc : ser.devices.flatten(IMeasurer.class, msr -> !(msr instanceof StatisticsDevc))) {
            for (var m = 0; m < devc.getNumMeasurements(); m++) {
                if (hrrpua.contains(devc.getQuantity(m))) {
                    toRemove.add(devc);
                    break ;
                }
            }
        }

        boolean quantityReferenced = !toRemove.isEmpty();

        if (quantityReferenced) {
            warns.addWarning(new Warning(
                    Intl.intl("Quantity HRRPUA is only supported as a solid-phase device."),
                    Intl.intl("All invalid references to HRRPUA have been removed.")));
        }
            
        var ss = tempMod.getDependencies();
        removeObjs(tempMod, ss, toRemove, warns);

        ser.setDomain(null);
    }

    // Sometimes we have null quantites on devices (gas/wall problem), so remove them all

    public static void removeBadQuantityRefs(Serialized ser, WarningReport<Warning> warns) {
        var tempMod = new PyroMod(ser, false, false);

        List<IPyroObject> toRemove = new ArrayList<>();

        // Measuring devices with any null quantity slot are removed. This runs for every stream.
        for (var devc : ser.devices.flatten(AMeasuringDevc.class)) {
            for (int m = 0; m < devc.getNumMeasurements(); m++) {
                if (devc.getQuantity(m) == null) {
                    toRemove.add(devc);
                    break;
                }
            }
        }

        if (!toRemove.isEmpty()) {
            warns.addWarning(new Warning(
                    Intl.intl("Some devices are referencing non-existent quantities."),
                    Intl.intl("Invalid devices will be removed.")
            ));
        }

        var ss = tempMod.getDependencies();
        removeObjs(tempMod, ss, toRemove, warns);

        ser.setDomain(null);
    }

    /**
     * The default surface needs to be refreshed
     */

    private static void fixPre149DefaultSurfs(Serialized ser, WarningReport<Warning> warns) {
        var tempMod = new PyroMod(ser, false, false);
        // Refreshes the default surface through the temporary domain, which is then detached.
        tempMod.refreshDefaultSurface();

        ser.setDomain(null);
    }

    /**
     * Flow quantity changes on a few quantities. We need to adjust if present, possibly be substituting in whne they've
     * changed.
     */
    
    private static void fixPre150FlowMeasurers(Serialized ser, WarningReport<Warning> warns)
    {
        for (var devc : ser.devices.flatten(FlowMeasurer.class)) {
            var plane = devc.getRect().d_plane;

            Quantity newQuant = null;
            // Planar flow quantities map by plane index 0, 1 and 2 to X, Y and Z, so HEAT_FLOW on
            // plane 1 becomes ENTHALPY_FLOW_Y. Each wall variant maps to a single quantity.
            if (devc.getQuantity().get().equals(Quantity.HEAT_FLOW)) {
                switch (plane) {
                    case 0: newQuant = Quantity.ENTHALPY_FLOW_X; break;
                    case 1: newQuant = Quantity.ENTHALPY_FLOW_Y; break;
                    case 2: newQuant = Quantity.ENTHALPY_FLOW_Z; break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.HEAT_FLOW_WALL)) {
                newQuant = Quantity.ENTHALPY_FLOW_WALL;
            }
            else if (devc.getQuantity().get().equals(Quantity.MASS_FLOW)) {
                switch (plane) {
                    case 0: newQuant = Quantity.NOSPEC_MASS_FLOW_X; break;
                    case 1: newQuant = Quantity.NOSPEC_MASS_FLOW_Y; break;
                    case 2: newQuant = Quantity.NOSPEC_MASS_FLOW_Z; break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.MASS_FLOW_WALL)) {
                newQuant = Quantity.NOSPEC_MASS_FLOW;
            }
            else if (devc.getQuantity().get().equals(Quantity.VOLUME_FLOW)) {
                switch (plane) {
                    case 0: newQuant = Quantity.VOLUME_FLOW_X; break;
                    case 1: newQuant = Quantity.VOLUME_FLOW_Y; break;
                    case 2: newQuant = Quantity.VOLUME_FLOW_Z; break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.VOLUME_FLOW_WALL)) {
                newQuant = Quantity.VOLUME_FLOW_BOUNDARY;
            }

            // Quantities that did not change are left as they are
            if (newQuant == null) {
                // Quantities that did not change, or a plane outside 0 to 2, leave the device
                // untouched.
                continue;
            }

            IQuantity newMsr = newQuant.create();
            // The display unit comes from the running application's unit system, for the new
            // quantity's unit type.
            Unit newUnit = EltaBex.getApp().getUnitSystem().getUnit(newMsr.get().unitType);
            devc.setQuantity(newMsr, newUnit);
        }
    }

    /**
     * Obstructions may not use the PERIODIC_FLOW_ONLY surface, so it is replaced with the default surface.
     */
    
    private static void fixPre151SurfaceReferences(Serialized ser, WarningReport<Warning> warns) 
    {
        for (var obst : ser.obstructions.flatten(Obstruction.class)) {

            var obstName = obst.getName();
            var surfs = obst.getSurfaces();

            var surfChanged = false;
            for (int i = 0; i < surfs.length; i++) {

                var surf = surfs[i];
                // Faces using PERIODIC_FLOW_ONLY are switched in place to the model's default
                // surface; setSurfaces writes the array back and one notice follows.
                if (surf.isPredefined(PredefSurf.PERIODIC_FLOW_ONLY)) {
                    surfs[i] = ser.surfmgr.getDefaultSurfaceObj();
                    surfChanged = true;
                }
            }

            if (surfChanged) {
                obst.setSurfaces(surfs);
                String msg = Intl.intl("PERIODIC_FLOW_ONLY Surface is invalid for Obstructions.");
                String action = String.format(Intl.intl("Replaced PERIODIC_FLOW_ONLY Surface(s) with Default Surface on Obstruction \"%s\""), obstName);

                warns.addWarning(new Warning(msg, action));
            }
        }
    }

    private static void fixPre152SliceNames(Serialized ser, WarningReport<Warning> warns) 
    {
        for (var slice : ser.slices.flatten()) {
            var ng = ser.sliceNames;
            // Every planar slice is renamed from the base "Slice"; registering each name makes the
            // next generated name differ.
            slice.setName(ng.generateValidName(Intl.intl("Slice")));
            ng.registerName(slice.getName());
        }

        for (var slice : ser.slices3d.flatten()) {
            var ng = ser.slice3dNames;
            // Volume slices reuse their current names as the base.
            slice.setName(ng.generateValidName(slice.getName()));
            ng.registerName(slice.getName());
        }
    }

    private static void prunePre153LatchControls(Serialized ser, WarningReport warns) {
        for (ControlBridge cb : ser.controls.flatten()) {
            // Removes links of the LatchCtrl type from each control chain.
            eltabex.domain.controls.Util.removeLinks(cb, LatchCtrl.class);
        }
    }

    private static void updatePre154HvacLeakDefaultLossValue(Serialized ser, WarningReport warns) {
        for (var hvac : ser.hvacSystem.flatten()) {
            if (!(hvac instanceof HvacLeak leak)) {
                continue;
            }

            UnitDouble loss = leak.getLoss();
            // Only an exact zero loss is replaced, by a dimensionless 1.0, with a notice.
            if (loss.getValueNoUnit() == 0.d) {
                leak.setLoss(new UnitDouble(1.d, Unit.ONE));

                final String msg = String.format(Intl.intl("Incorrect default LOSS value on HVAC Leak %s"), leak.getName());
                final String act = String.format(Intl.intl("HVAC Leak %s updated to corrected default of 1.0"), leak.getName());
                warns.addWarning(new Warning(msg, act));
            }
        }
    }

    private static void updateVolumeSliceNamesPre156(Serialized ser, WarningReport<Warning> warns) {
        for (var slice : ser.slices3d.flatten()) {
            var ng = ser.slice3dNames;
            // Names are derived from each slice's pre-152 name.
            slice.setName(ng.generateValidName(slice.getPre152Name()));
            ng.registerName(slice.getName());
        }
    }

    private static void updatePre158SimpleChemistry(Serialized ser, WarningReport warnings) {
        ExSpec sharedLegacyFuel = ser.exSpecs.flatten(spec -> spec.isReacFuel()).stream().findFirst().orElse(null);
        final boolean hasLegacyReacFuel = sharedLegacyFuel != null;
        if (!hasLegacyReacFuel) {
            return;
        }

        int numReacs = 0;
        boolean hasActiveReac = false;
        for (Reaction r : ser.reactions.flatten(r -> r.getFuel().isReacFuel())) {
            ++numReacs;
            if (r.isActive()) {
                // Active simple combustion reaction, hook up the new fuel
                r.getFuel().setReactionForFuel(r);
                hasActiveReac = true;
            } else {
                ser.exSpecs.generateFuelForReaction(r, true);
            }
        }

        final boolean isMultiReac = numReacs > 1;

        if (hasLegacyReacFuel && !hasActiveReac) {
            // We tracked the fuel, but have no active reaction, remove
            final var tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(),
                    Arrays.asList(sharedLegacyFuel), warnings);

            ser.setDomain(null);
        } else if (isMultiReac && hasLegacyReacFuel) {
            // Multiple reactions and shared reacFuel, new behavior is to give each fuel a unique name
            warnings.addWarning(new Warning(
                Intl.intl("Simple chemistry Reactions no longer use a shared fuel Species."),
                Intl.intl("Inactive simple chemistry Reactions now reference a uniquely named fuel Species.")
            ));
        }
    }

    /**
     * Replaces the shared simple-chemistry fuel species with explicit species. If there is an
     * active simple-chemistry reaction, or exactly one such reaction, one species is generated
     * from it, every reference is redirected to that species and the shared fuel is dropped.
     * Otherwise each such reaction gets its own species, and the shared fuel is removed along with
     * whatever still depends on it.
     */
    public static void updatePre159SimpleChemistry(Serialized ser, WarningReport warns) {
        // The first species flagged as a reaction fuel is treated as the shared one; if there is
        // none, there is nothing to do.
        ExSpec sharedLegacyFuel = ser.exSpecs.flatten(spec -> spec.isReacFuel()).stream().findFirst().orElse(null);
        final boolean hasLegacyReacFuel = sharedLegacyFuel != null;
        if (!hasLegacyReacFuel) {
            return;
        }

        // legacy fuel is stored. Different stragies needed depending on if there is an active reaction or not

        // find active reaction
        Reaction activeSimpleChem = ser.reactions.flatten(r -> r.getFuel().isReacFuel() && r.isActive())
            .stream().findFirst().orElse(null);

        if (activeSimpleChem != null) {
            // found the active simple chem reaction. Create new spec and add to model
            ExSpec newSpec = generateExSpecForReaction(activeSimpleChem);

            ser.exSpecs.add(newSpec);
            // Redirects every reference from the shared fuel to the new species, including the
            // fuel of other reactions.
            replaceRefs(ser, sharedLegacyFuel, newSpec);
            ser.exSpecs.remove(sharedLegacyFuel);
            warns.addWarning(new Warning(
                Intl.intl("Reactions may no longer reference a Fuel that is not explicitly defined as a Species."),
                String.format(Intl.intl("Fuel Species %s converted to a traditional Species."), newSpec.getName())
            ));
        } else {
            List<Reaction> simpleChemReacts = ser.reactions.flatten(r -> r.getFuel().isReacFuel())
                    .stream().collect(Collectors.toList());

            if (simpleChemReacts.size() == 1) {
                // no active reaction, but there is a single simple chemistry reaction. Do our best. Slight possibility is
                // that it's actually FDS6F, which won't show up as active, but is not really reacFuel, (but it is "legacy")
                ExSpec newSpec = generateExSpecForReaction(simpleChemReacts.get(0));

                ser.exSpecs.add(newSpec);
                replaceRefs(ser, sharedLegacyFuel, newSpec);
                ser.exSpecs.remove(sharedLegacyFuel);
                warns.addWarning(new Warning(
                    Intl.intl("Reactions may no longer reference a Fuel that is not explicitly defined as a Species."),
                    String.format(Intl.intl("Fuel Species %s converted to a traditional Species."), newSpec.getName())
                ));
            } else {
                // Dont even know if reacFuel is being used, because our global reacFuel can be used multiple times, but
                // we can tell this by looking at the dependencies on it.
                PyroMod tempMod = new PyroMod(ser, false, false);

                // Create new unique specs for each reaction and swap in refs. Original reacFuel gets discarded.
                for (Reaction r : simpleChemReacts) {
                    ExSpec newSpec = generateExSpecForReaction(r);

                    ser.exSpecs.add(newSpec);
                    r.setFuel(newSpec);
                }

                // The snapshot is taken after the reactions were repointed, so only the remaining
                // dependents are handled. With no simple-chemistry reactions at all, the loop does
                // nothing and the shared fuel is simply removed.
                removeObjs(tempMod, tempMod.getDependencies(sharedLegacyFuel),
                    Arrays.asList(sharedLegacyFuel), warns);
            }
        }
    }

    private static ExSpec generateExSpecForReaction(Reaction r) {
        // The species is named after the reaction, has type 1, and gets a formula from the
        // reaction's C, H, O and N counts. Each count follows its letter, so all four letters
        // appear even when a count is zero.
        ExSpec newSpec = new ExSpec(r.getName(), 1);
        String comp = "C" + r.getC() + "H" + r.getH() + "O" + r.getO() + "N" + r.getN();
        newSpec.setChemFormula(comp);
        return newSpec;
    }

    public static void warnPre160SootHFraction(Serialized ser, WarningReport warns) {
        // Find all simple chemistry reactions with non-default soot h fractions

        Collection<Reaction> reacsToWarn = new ArrayList<>();
        final double defaultSootFracValue = 0.1;
        for (Reaction reac : ser.reactions.flatten(r -> r.isSimpleChemReaction())) {
            // Simple-chemistry reactions whose soot H fraction is not within 1e-6 of 0.1 produce
            // one shared notice; the values are not changed here.
            if (!theUtil.eq(reac.getSootHFraction(), defaultSootFracValue, 1e-6)) {
                reacsToWarn.add(reac);
            }
        }

        if (!reacsToWarn.isEmpty()) {
            warns.addWarning(new Warning(
                String.format(Intl.intl("The parameter %s is no longer supported as of FDS 6.8.0."), "SOOT_H_FRACTION"),
                String.format(Intl.intl("%s removed from all simple chemistry reactions."), "SOOT_H_FRACTION")
            ));
        }
    }

    public static void fixPre162SolidParticles(Serialized ser, WarningReport warns) {
        Surface defSurf = ser.surfmgr.getDefaultSurfaceObj();

        for (Particle part : ser.particles.flatten(p -> p.isSolidPart())) {
            // Solid particles without a surface get the default surface.
            if (part.getSurface() == null) {
                part.setSurface(defSurf);
            }
        }
    }
    
    

    public static void removePre163HvacQuant(Serialized ser, WarningReport warns) {
        // Create the token mod
        var tempMod = new PyroMod(ser, false, false);

        List<IPyroObject> toRemove = new ArrayList<>();
        for (var devc : ser.devices.flatten(HvacDevice.class)) {
            // Devices measuring HVAC_DUCT_ENERGY_FLOW are removed through removeObjs.
            if (Quantity.HVAC_DUCT_ENERGY_FLOW.equals(devc.getQuantity().get())) {
                toRemove.add(devc);
            }
        }

        boolean quantityReferenced = !toRemove.isEmpty();
        if (quantityReferenced) {
            warns.addWarning(new Warning(
                    Intl.intl("Quantity HVAC_DUCT_ENERGY_FLOW is no longer supported."),
                    Intl.intl("All references to HVAC_DUCT_ENERGY_FLOW have been removed.")));
        }

        var ss = tempMod.getDependencies();
        removeObjs(tempMod, ss, toRemove, warns);

        ser.setDomain(null);
    }

	public static void updatePre164FEDDevices(Serialized ser, WarningReport warns) {
		Map<IDevice,IDevice> changeList = new HashMap<>();
		for(GasPointMeasurer dev : ser.devices.flatten(GasPointMeasurer.class)) {
			// Gas point devices measuring FED are replaced by an FEDMeasurer with the same name
			// and location, passing 2 as the second constructor argument.
			if(dev.getQuantity().get() == Quantity.FED) {
				GasPointMeasurer fm = new FEDMeasurer(dev.getName(),2,dev.getLocation());
				List<String> recType = new ArrayList<>(1);
				// The first custom record type, its custom properties and the alarm info are
				// carried over.
				dev.getCustomFDSTypes(recType);
				CustomFDSProps props = dev.getCustomFDSProps(recType.get(0));
				fm.setCustomFDSProps(recType.get(0), props);
                fm.getMsrInfo().setAlarmInfo(dev.getMsrInfo().getAlarmInfo());
				changeList.put(dev, fm);
			}
		}
		if(!changeList.isEmpty()) {
			PyroMod tempMod = new PyroMod(ser,false,false);
			// The snapshot is taken before adding, so it covers only the old devices' dependents.
			// References are redirected, with one notice each, and then the old devices are
			// removed.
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
		// Posts one notice per wind ramp that is not at its default; the settings themselves are
		// not changed here.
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
	    // A set, so a fuel shared by several reactions is removed only once.
	    Set<ExSpec> purgedSpecs = new HashSet<>();
	    // Every reaction whose fuel is a reaction fuel gets its own generated species.
	    for(Reaction r : ser.reactions.flatten(r -> r.getFuel().isReacFuel())) {
	        ExSpec newSpec = generateExSpecForReaction(r);
	        ser.exSpecs.add(newSpec);
	        purgedSpecs.add(r.getFuel());
	        r.setFuel(newSpec);
	    }
	    // Dependents of the old fuels are resolved from a snapshot taken after the reactions were
	    // repointed.
	    PyroMod tempMod = new PyroMod(ser,false,false);
	    removeObjs(tempMod,tempMod.getDependencies(purgedSpecs),purgedSpecs,warns);
	}

	/**
	 * Handles FED slices and Plot3D entries with the same removal pattern as
	 * removePre52deprecatedQuants; devices keep FED.
	 */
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
			// Each flow measurer recomputes its quantity.
			devc.updateQuantity();
		}
	}

	public static void fixPre172SurfLayeredHt3d(Serialized ser, WarningReport<Warning> warns) {
		for(Surface surf : ser.surfmgr.flatten(Surface.class)) {
			// Layered surfaces whose 3D heat transfer is normal-direction only get a new
			// HeatTransfer3D built from the cell size alone, plus a notice.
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
		// The counts start from the current global list sizes, and each list is capped at 20
		// entries.
		int globalDuctQuants = ser.hvacDuctOut.getQuantities().size();
		int globalNodeQuants = ser.hvacNodeOut.getQuantities().size();
		List<HvacDevice> toRemoveDeps = new ArrayList<>();
		for(HvacDevice devc : ser.devices.flatten(HvacDevice.class)) {
			// Only static quantities that are not object quantities are moved.
			if( devc.getQuantity() instanceof StaticQuantity staticQuant && !(staticQuant instanceof ObjectQuantity) ) {
				if( staticQuant.get().quantityType.equals(QuantityType.HVAC_DUCT) ) {
					if(globalDuctQuants < 20) {
						List<IQuantity> globalCopy = new ArrayList<>(ser.hvacDuctOut.getQuantities());
						Predicate<IQuantity> alreadyThereTest = iquant -> iquant.get().equals(staticQuant.get());
						// A quantity already in the list is not added twice.
						boolean isAlreadyPresent = globalCopy.stream().filter(alreadyThereTest).findAny().isPresent();
						if(!isAlreadyPresent) {
							warns.addWarning(new Warning(String.format(Intl.intl("Invalid HVAC Duct Device, %s, detected.") ,
																		devc.getName()),
														  String.format(Intl.intl("Converting %s to a global HVAC quantity."),
														  				devc.getName())));
							// Example: a duct list with 19 entries takes one new quantity and
							// reaches 20. A later duct device's quantity is then not added, and
							// that device is still deleted.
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
				// Every matched device is deleted, whichever branch ran.
				toRemoveDeps.add(devc);
			}
		}
		PyroMod tempMod = new PyroMod(ser,false,false);
		// Passes null warnings, so removeObjs posts no removal notices; the notices above already
		// cover these devices.
		removeObjs(tempMod,tempMod.getDependencies(),toRemoveDeps, null);
		ser.setDomain(null);
	}

	public static void regeneratePre147ResultsIds(Optional<File> file, Serialized ser, WarningReport<Warning> warns) {
		// The seed is a hash of the file's name and length, so reading the same unchanged file
		// yields the same seed; without a file the seed is 0.
		ResultsIdGen gen = file.map(f -> new ResultsIdGen(Objects.hash(f.getName(),f.length())))
							   .orElse(new ResultsIdGen(0L));
		// Every APyroObject among the model's members gets new IDs, followed by the results
		// archive.
		for(APyroObject obj : Hierarchy.flatten(PyroMod.getMembers(ser, true),APyroObject.class)) {
			obj.generateResultsIds(gen);
		}
		ser.resultsArchive.generateResultsIds(gen);
	}

	public static void convertPre173Statistics(Serialized ser, WarningReport<Warning> warnings) {
		// The cast relies on the class table mapping this field's class to StatisticMgr for
		// streams below 173.
		StatisticMgr legacyStats = (StatisticMgr) ser.msrStats;
		// The field is cleared before the empty check, so it ends up null in every case.
		ser.msrStats = null;
		if(legacyStats.isEmpty())
			return;
		// The new group under devices is added only after conversion, and only when the legacy
		// manager was non-empty.
		Composite<IDevice> statGroup = ser.devices.newGroup(Intl.intl("Statistics"));
		// Works on a clone of devcNames seeded with every current device name, so generated names
		// avoid existing devices.
		NameGenerator tempNameGen = ser.devcNames.clone();
		ser.devices.flatten().forEach(o -> tempNameGen.registerName(o.getName()));
		List<StatisticsDevc> addedDevices = new ArrayList<>();
		// A mutable holder, because the lambda below cannot assign to a local variable.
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
		// Scenarios drop the removed legacy statistics and record the new devices.
		List<IPyroObject> removedStats = new ArrayList<>(legacyStats.flatten(IMeasurementStat.class));
		for(Scenario scenario : ser.scenarios.flatten(Scenario.class)) {
			scenario.removeDeletedObjs(removedStats);
			scenario.recordStatus(addedDevices);
		}
		// Posts one summary notice with the count and the group path.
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
		// Composites become same-named groups under the new parent, recursively, which preserves
		// the hierarchy.
		if(obj instanceof Composite c) {
			Composite<? super IDevice> group = parent.newGroup(c.getName());
			parent.add(group);
			for(Object child : c.getChildren())
				convertPre173Statistics(result, tempNameGen, warnings, group, (IPyroObject)child);
		} else if(obj instanceof AMsrStat legacyStatObj) {
			Composite<? super IDevice> deviceGroup = parent;
			// A statistic with several entries gets its own subgroup; a single entry goes straight
			// under the parent.
			if(legacyStatObj.d_stats.size() > 1) {
				deviceGroup = parent.newGroup(legacyStatObj.getName());
				parent.add(deviceGroup);
			}
			// Maps the legacy geometry to the new one, and array kinds take the requested profile.
			// Unknown kinds trip the assertion and fall back to a point at the origin.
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
			// An entry equal to this marker stands for the steady-state profile rather than for a
			// statistic.
			long steadyStateId = 33554432L;
			// An array-type statistic without a steady-state entry becomes time-varying; tell the user.
			if(timeVaryingGeom.isArray() && !legacyStatObj.d_stats.isEmpty() && legacyStatObj.d_stats.stream().noneMatch(s -> s == steadyStateId)) {
				// Posted for array-type statistics that have entries but no steady-state entry.
				warnings.addWarning(new Warning(String.format(Intl.intl("Statistics Object, \'%1$s\', was previously specified as an array-type whose profile was inherently 'Steady-State'."),
																					  legacyStatObj.getName()),
												String.format(Intl.intl("Converted the profile to 'Time-Varying' so the device can be used as input to controls."))));
			}
			boolean first = true;
			List<StatisticsDevc> devices = new ArrayList<>(legacyStatObj.d_stats.size());
			for(Long legStat : legacyStatObj.d_stats) {
				// A steady-state entry gets no QuantityStat and uses the steady-state geometry;
				// other entries use the time-varying geometry.
				boolean steadyState = legStat == steadyStateId;
				QuantityStat stat = steadyState ? null : QuantityStat.fromLegacy(legStat);
				// With several entries, and the stat name not already in the object name, the base
				// name becomes "Name [stat]"; the generator then makes it unique.
				String baseName = (legacyStatObj.d_stats.size() > 1 && stat != null && !legacyStatObj.getName().contains(stat.displayName)) ?
							  		String.format(Intl.intl("%s [%s]"), legacyStatObj.getName(), stat.displayName) :
									legacyStatObj.getName();
				String name = tempNameGen.generateValidName(baseName);
				tempNameGen.registerName(name);
				// The stat goes into the spatial or temporal slot according to its type.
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
				// Only the first device inherits the legacy results ID.
				if(first)
					statDevc.setResultsId(legacyStatObj.getResultsId());
				deviceGroup.add(statDevc);
				first = false;
				devices.add(statDevc);
			}
			// A statistic that produced no devices gets a removal notice and is not reported to
			// result.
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
			// Only composites and statistics are expected in the legacy tree.
			assert(false);
		}
	}

    /**
     * removes HVAC devices that measure duct cell mass or volume fractions
     */
    public static void fixPre175HvacQuantities(final Serialized ser, final WarningReport<Warning> warns) {
        final List<IDevice> toRemove = new ArrayList<>();
        for (final HvacDevice hvac : ser.devices.flatten(HvacDevice.class)) {
            // Devices measuring HVAC duct cell mass fraction or volume fraction are removed
            // through removeObjs.
            if (hvac.getQuantity().get().equals(Quantity.HVAC_DUCT_CELL_MASS_FRACTION)
                    || hvac.getQuantity().get().equals(Quantity.HVAC_DUCT_CELL_VOLUME_FRACTION)) {
                toRemove.add(hvac);
            }
        }
        final PyroMod tempMod = new PyroMod(ser, false, false);
        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        ser.setDomain(null);
    }

    private static boolean isCustomControlBridge(final ControlBridge cb) {
        // True when the bridge's first connected source is a CustomCtrl; a bridge with no
        // connections gives false.
        if (cb.getInputPin().getConnections().size() > 0) {
            final ISignalSource src = (ISignalSource) cb.getInputPin().getConnectedSources().iterator().next();
            return src instanceof CustomCtrl;
        }
        return false;
    }

    /**
     * connects custom controls that have no inputs to the clock
     */
    public static void purgePre176DanglingControlInputs(final Serialized ser, final WarningReport<Warning> warns) {
        for (final ControlBridge bridge : ser.controls.flatten()) {
            if (isCustomControlBridge(bridge)) {
                final CustomCtrl ctrl = (CustomCtrl) bridge.getInputPin().getConnectedSources().iterator().next();
                // Custom controls with nothing connected to their input are connected to the
                // shared clock output pin.
                if (ctrl.getInputPin().getConnectedSources().isEmpty()) {
                    ctrl.getInputPin().connect(Clock.INSTANCE_PIN);
                }
            }
        }
    }

    public static void fixPre177SimpleReactionActivations(final Serialized ser, final WarningReport<Warning> warns) {
        for (final Reaction reaction : ser.reactions.flatten()) {
            // Re-applies the stored flag through the setter, so whatever the setter does runs for
            // every reaction.
            reaction.setActive(reaction.d_active);
        }
    }

    /**
     * Removes the given objects plus, round by round, their deletable strong dependents, and
     * clears every other reference to a removed object. Removals and notices happen only after the
     * full set is known.
     */
    private static void removeObjs(final PyroMod domain, final DepSnapshot ss,
            final Collection<? extends IPyroObject> objs, final WarningReport<Warning> warns) {
        final Set<IPyroObject> allToRemove = new LinkedIdentityHashSet();
        // Each round processes the objects found in the previous round, and the loop stops when a
        // round finds none.
        for (Set<IPyroObject> toRemove = new LinkedIdentityHashSet(objs); !toRemove.isEmpty();) {
            allToRemove.addAll(toRemove);
            final Set<IPyroObject> incidentalDeletes = new LinkedIdentityHashSet();
            for (final IPyroObject remObj : toRemove) {
                final Set<Dependency> deps = ss.getDependents(remObj);
                for (final Dependency dep : deps) {
                    // Required links are not expected here; the assertion checks this when
                    // assertions are enabled.
                    assert dep.link != DLink.REQUIRED;
                    // deletable strong dependents are removed as well; the others lose their reference
                    if (dep.link == DLink.STRONG && (dep.source instanceof IPyroObject)
                            && !allToRemove.contains(dep.source) && Util.canDelete(domain, dep.source)) {
                        // Example: removing device D, which a deletable control C strongly depends
                        // on, queues C for the next round. A slice that only weakly refers to D
                        // has that reference replaced with null.
                        incidentalDeletes.add((IPyroObject) dep.source);
                    } else {
                        dep.source.taskReplaceDep(remObj, null).run();
                    }
                }
            }
            toRemove = incidentalDeletes;
        }

        // Removal from parents happens after all rounds, so the deletion checks run while the
        // model is still intact.
        for (final IPyroObject obj: allToRemove) {
            final IPyroObject parent = obj.getParent();
            // Objects without a Composite parent are not removed.
            if (parent instanceof Composite) {
                // Posts one notice per removed object when warns is non-null.
                if (warns != null) {
                    final String catName = Util.getCatName(obj);
                    final String msg = String.format(Intl.intl("The %s, %s, is no longer valid."), catName,
                            Util.getName(obj));
                    final String action = String.format(Intl.intl("Removed %s from the model."), catName);
                    warns.addWarning(new Warning(msg, action));
                }
                ((Composite) parent).remove(obj);
            }
        }
    }

    private static void replaceRefs(final Serialized ser, final IPyroObject toReplace,
            final IPyroObject replacement) {
        final PyroMod tempMod = new PyroMod(ser, false, false);
        // Builds a fresh snapshot covering only toReplace's dependents.
        final DepSnapshot depSnap = tempMod.getDependencies(toReplace);
        replaceRefs(depSnap, toReplace, replacement);
    }

    private static void replaceRefs(final DepSnapshot depSnap, final IPyroObject toReplace,
            final IPyroObject replacement) {
        final Set<? extends Dependency> deps = depSnap.getDependents(toReplace);
        for (final Dependency dep : deps) {
            // Runs each dependent's replacement task, swapping toReplace for replacement.
            dep.source.taskReplaceDep(toReplace, replacement).run();
        }
    }

    /**
     * Both pairs apply only to streams below version 141.
     */
    private void initUnitReplacements() {
        // The first pair turns the SI form, square meters times seconds per kilogram, into the
        // extinguishing coefficient unit. The second maps the foot-and-pound form to a unit taken
        // from EnglishUS.
        addUnitReplacement(141, SI.METER.pow(2).multiply(SI.SECOND).divide(SI.KILOGRAM), SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
        addUnitReplacement(141, NonSI.FOOT.pow(2).multiply(SI.SECOND).divide(NonSI.POUND), EnglishUS.unit(21));
    }

    /**
     * maps legacy class names to the classes used to read them; each entry
     * applies to streams whose version is below the given one
     */
    private void initLegClasses() {
        // Resolution example: a version-76 stream reading "eltabex.domain.geom.Vent" uses the v76
        // class, because keys from 77 up apply and the lowest match wins. A version-77 stream
        // skips the 77 entries and gets the v78 class.
        addLegClass(50, "eltabex.domain.Variant", eltabex.legacy.v49.domain.Variant.class);
        addLegClass(50, "eltabex.domain.Variant$UnitDoubleVar", eltabex.legacy.v49.domain.Variant.UnitDoubleVar.class);
        addLegClass(50, "eltabex.domain.Variant$RampVar", eltabex.legacy.v49.domain.Variant.RampVar.class);
        addLegClass(77, "eltabex.domain.geom.Vent", eltabex.legacy.v76.domain.geom.Vent.class);
        addLegClass(77, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v76.domain.geom.Vent.VentGeom.class);
        addLegClass(77, "eltabex.domain.geom.FireSpread", FireSpread.class);
        addLegClass(79, "eltabex.domain.geom.Vent", eltabex.legacy.v78.domain.geom.Vent.class);
        addLegClass(79, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v78.domain.geom.Vent.VentGeom.class);
        addLegClass(79, "eltabex.domain.geom.FireSpread", eltabex.legacy.v78.domain.geom.FireSpread.class);
        addLegClass(87, "eltabex.geom.TexCoordGenerator", TexCoordGenerator.class);
        // Anonymous classes are mapped through the class of their instances.
        addLegClass(87, "eltabex.geom.TexCoordGenerator$1", TexCoordGenerator.DEFAULT_PRIM.getClass());
        addLegClass(87, "eltabex.geom.TexCoordGenerator$2", TexCoordGenerator.DEFAULT_OBJ.getClass());
        addLegClass(97, "eltabex.domain.NameGenerator", eltabex.legacy.v96.domain.NameGenerator.class);
        addLegClass(97, "eltabex.domain.NamesDB", NamesDB.class);
        addLegClass(100, "eltabex.domain.geom.FreePointLoc", eltabex.legacy.v100.domain.geom.FreePointLoc.class);
        // HvacDevice appears under both 110 and 174: a stream below 110 gets the v109 class, and a
        // stream from 110 to 173 gets the v173 class.
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$DuctDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.DuctDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$NodeDevice",
                eltabex.legacy.v109.domain.devices.hvac.HvacDevice.NodeDevice.class);
        addLegClass(127, "eltabex.domain.output.AMsrStat", eltabex.legacy.v126.domain.output.AMsrStat.class);
        addLegClass(127, "eltabex.domain.output.GasMsrStat", GasMsrStat.class);
        addLegClass(127, "eltabex.domain.output.SolidMsrStat", SolidMsrStat.class);
        addLegClass(132, "eltabex.domain.boundcond.surf.TempRegulation",
                eltabex.legacy.v131.domain.boundcond.surf.TempRegulation.class);
        addLegClass(132, "eltabex.domain.boundcond.surf.TempRegulation$ThermalBCs",
                eltabex.legacy.v131.domain.boundcond.surf.TempRegulation.ThermalBCs.class);
        addLegClass(142, "eltabex.domain.controls.ADblCompareOp", ADblCompareOp.class);
        addLegClass(142, "eltabex.domain.controls.AIntCompareOp", AIntCompareOp.class);
        addLegClass(142, "eltabex.domain.controls.ALogicOp", ALogicOp.class);
        addLegClass(142, "eltabex.domain.controls.AndOp", AndOp.class);
        addLegClass(142, "eltabex.domain.controls.DblGreaterThanOp", DblGreaterThanOp.class);
        addLegClass(142, "eltabex.domain.controls.DblLessThanOp", DblLessThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntEqualOp", IntEqualOp.class);
        addLegClass(142, "eltabex.domain.controls.IntGreaterThanOp", IntGreaterThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntLessThanOp", IntLessThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntNotEqualOp", IntNotEqualOp.class);
        addLegClass(142, "eltabex.domain.controls.NotOp", NotOp.class);
        addLegClass(142, "eltabex.domain.controls.OrOp", OrOp.class);
        addLegClass(142, "eltabex.domain.controls.SumOp", SumOp.class);
        addLegClass(143, "eltabex.domain.controls.MathOps.MultiplyOp", MultiplyOp.class);
        addLegClass(155, "eltabex.mv.ModelView$ModelViewFilterProps", ModelView.ModelViewFilterProps.class);
        addLegClass(161, "eltabex.domain.boundcond.surf.HeatTransfer3DSurfDesc", HeatTransfer3DSurfDesc.class);
        addLegClass(173, "eltabex.domain.output.IMeasurementStat", IMeasurementStat.class);
        addLegClass(173, "eltabex.domain.output.StatisticMgr", StatisticMgr.class);
        addLegClass(173, "eltabex.domain.output.AMsrStat", AMsrStat.class);
        addLegClass(173, "eltabex.domain.output.AMsrStat$RestrictedRect", AMsrStat.RestrictedRect.class);
        addLegClass(173, "eltabex.domain.output.GasMsrStat", eltabex.legacy.v172.domain.output.GasMsrStat.class);
        addLegClass(173, "eltabex.domain.output.SolidMsrStat", eltabex.legacy.v172.domain.output.SolidMsrStat.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$GridGeom", StatGeom.GridGeom.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$LinearArrayGeom", StatGeom.LinearArrayGeom.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$LinearPointArrayGeom", StatGeom.LinearPointArrayGeom.class);
        addLegClass(173, "eltabex.domain.output.StatGeom$LinearVolumeArrayGeom", StatGeom.LinearVolumeArrayGeom.class);
        addLegClass(174, "eltabex.domain.devices.hvac.HvacDevice",
                eltabex.legacy.v173.domain.devices.hvac.HvacDevice.class);
        addLegClass(174, "eltabex.domain.devices.hvac.DuctDevice", DuctDevice.class);
        addLegClass(174, "eltabex.domain.devices.hvac.NodeDevice", NodeDevice.class);
    }

    private void addLegClass(final int version, final String legName, final Class newClass) {
        // Keeps one map per version; a second entry for the same name and version replaces the
        // first.
        Map<String, Class> versionMap = d_classLookup.get(version);
        if (versionMap == null) {
            versionMap = new HashMap<>();
            d_classLookup.put(version, versionMap);
        }
        versionMap.put(legName, newClass);
    }

    private void addUnitReplacement(final int version, final Unit oldUnit, final Unit newUnit) {
        // Pairs are appended in call order within each version.
        d_unitReplacements.computeIfAbsent(version, v -> new ArrayList<>()).add(new Pair<Unit, Unit>(oldUnit, newUnit));
    }

    @Override
    protected Class resolveClass(final ObjectStreamClass osc) throws IOException, ClassNotFoundException {
        final String name = osc.getName();
        // Iterates in ascending key order, so the lowest threshold above the stream version wins.
        final Collection<Map<String, Class>> lookups = d_classLookup.tailMap(d_version, false).values();
        for (final Map<String, Class> lookup : lookups) {
            final Class clazz = lookup.get(name);
            if (clazz != null) {
                // Logs each substitution on standard output.
                System.out.printf("Resolving %s -> %s%n", name, clazz.getName());
                return clazz;
            }
        }

        // Falls back to TeciIO and then to the standard loader, which throws
        // ClassNotFoundException for unknown names.
        Class clazz = d_teciio.resolveClass(osc);
        if (clazz == null)
            clazz = super.resolveClass(osc);

        return clazz;
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        // Pre-90 streams only: a double output pin whose source is a sprinkler is replaced by that
        // sprinkler's link-quantity pin.
        if (d_version < 90 && obj instanceof DoubleOutPin
                && ((DoubleOutPin) obj).getAttachedSource() instanceof Sprinkler)
            return new Sprinkler.LinkQuantOutPin((Sprinkler) ((DoubleOutPin) obj).getAttachedSource());
        // Pre-90 measurers whose first quantity is TIME all become the shared Clock.INSTANCE, so
        // every reference to them points at one clock.
        if (d_version < 90 && obj instanceof IMeasurer
                && ((IMeasurer) obj).getQuantity(0).get() == Quantity.TIME)
            return Clock.INSTANCE;
        // Every other object goes through TeciIO's resolution.
        Object newObj = d_teciio.resolveObject(obj);

        return newObj;
    }

    private boolean isObscurationUnit(final Unit u) {
        if (d_obscurationUnits == null) {
            // percent per length, for every known length unit
            d_obscurationUnits = new HashSet<>();
            for (final Object ounit : Unit.getInstances()) {
                final Unit unit = (Unit) ounit;
                if (unit.isCompatible(SI.METER)) {
                    d_obscurationUnits.add(NonSI.PERCENT.divide(unit));
                }
            }
        }
        return d_obscurationUnits.contains(u);
    }
}
