package eltabex.domain;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroNamesDB;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.IEvacObj;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.NameGenerator;

/**
 * Organizes the data that defines a model in a hierarchy of classes. This class represents
 * the data that is actually stored in the file.
 */
public class Serialized implements Serializable {

/**
 * Changing this value makes files saved earlier unreadable by Java serialization.
 */
static final long serialVersionUID = 1L;



/**
 * Deserialization runs neither the field initializers nor the constructor of this class, so any
 * field missing from a saved file stays null until initNewFields fills it.
 */
public SimParams simParams;

public ScenarioList scenarios;
public NameGenerator scenarioNames;



/// names for groups
public final NameGenerator groupNames = new NameGenerator(Intl.intl("Group"), 2, true);
/// the master model tree root
public ModelComposite obstructions = new ModelComposite(Intl.intl("Model"));
/// names for vents
public final NameGenerator ventNames = new NameGenerator(Intl.intl("Vent"));
/// names for obstructions
public final NameGenerator obstNames = new NameGenerator(Intl.intl("Obstruction"), 4, true);
/// names for holes
public final NameGenerator holeNames = new NameGenerator(Intl.intl("Hole"), 2, true);
/// names for initialization regions
public final NameGenerator initRegionNames = new NameGenerator(Intl.intl("Init Region"), 2, true);
/// names for part clouds
public final NameGenerator partCloudNames = new NameGenerator(Intl.intl("Part Cloud"), 2, true);






/// sim's list of grids
public GridList grids = new GridList();
/// separate grid and refinement zone namespaces
public final NameGenerator gridNames = new NameGenerator(Intl.intl("Mesh"));
/// separate grid and refinement zone namespaces
public final NameGenerator gridRefinementNames = new NameGenerator(Intl.intl("Refinement Zone"));


public ZoneMgr zones;
/// names for zones
public final NameGenerator zoneNames;

public FloorManager floors;


/// sim's list of particles
public ParticleList particles;
/// code-facing names for particles
public final NameGenerator partNames;

public MaterialManager matmgr;
/// names that can be given to materials within the gui
public final NameGenerator matNames;

public SurfaceManager surfmgr;

/// names for model checks
public final NameGenerator modelCheckNames;


/// model level checks
public ModelCheckManager modelCheckManager;


/// code-facing names for surfaces
public final NameGenerator surfNames;


public ReactionList reactions;
/// code-facing names for reactions
public final NameGenerator reacNames;


public ExSpecList exSpecs;
/// names used by the gui for ExSpecs
public final NameGenerator specNames;

public HvacList hvacSystem;
public final NameGenerator hvacDuctNames;
public final NameGenerator hvacNodeNames;
public final NameGenerator hvacFanNames;
public final NameGenerator hvacFilterNames;
public final NameGenerator hvacAircoilNames;
public final NameGenerator hvacLeakNames;

public BridgeList bridges;



/// names of the tags
public final NameGenerator tagNames;
/// root of tag management system
public TagRoot tagMgr;

public boolean enableFdsEvac;

public PersList perss;
public ExitList exits;
public EvacList evacs;
public EntrList entrs;
public EvhoList evhos;
public CorrList corrs;
public EvssList evsss;
public DoorList doors;

/// utility class used by code to generate unique evac object names
public final NameGenerator evacNames;



public ControlMgr controls;
/// utility class used by code to generate unique control names
public final NameGenerator ctrlNames;



public HeatLinkModelMgr heatLinkModels;
/// names used by the gui for heat detector models
public final NameGenerator heatLinkModelNames;

public SmokeLinkModelMgr smokeLinkModels;
/// names used by the gui for smoke detector models
public final NameGenerator smokeLinkModelNames;

/// sprinkler link model manager
public SprinklerLinkModelMgr        sprkLinkModels;
/// names used by the gui for sprinkler detector models
public final NameGenerator sprkLinkModelNames;

public SprayModelMgr sprayModels;
/// names used by the gui for spray models
public final NameGenerator sprayModelNames;

public DeviceManager devices;
/// code-facing names for devices
public final NameGenerator devcNames;


public Boundaries boundaryOutput;

public IsosurfaceMgr isosurfaces;

public Plot3d plot3d;

public HvacNodeOutput hvacNodeOut;
public HvacDuctOutput hvacDuctOut;


/// sim's 2D slices
public SliceList slices;
/// sim's 3D slices
public Slice3dList slices3d;
/// names used by the gui for slices
public final NameGenerator slice3dNames;
/// names used by the gui for slices
public final NameGenerator sliceNames;


public ProfList profs;
/// names used by the gui for profiles
public final NameGenerator profNames;


/// (DEPRECATED) measurement stats list
@Deprecated
public Object msrStats;


public MaterialDB appearances;
/// names used by the gui for appearances
public final NameGenerator appearanceNames;


public ViewMgr views;
/// names used by the gui for views
public final NameGenerator viewNames;



public RasterizationOptions rastProps = new RasterizationOptions();


public String unprocessedRecords;



/// information about the last fds run
public FDSRun lastFDSRun;


/// contains cluster options, if that functionality is available
@Nullable
public FDSClusterOptions clusterOptions;



public ResultsArchive resultsArchive;

/// whether the sim has encryption flags set
public boolean d_protect;
/// if protect, then this is a hash of the password used to encrypt the sim
public byte[] d_protectPassHash;



/// marks that a field is allowed to be null; initNewFields() skips it unless
/// the field is named explicitly
@Retention(RetentionPolicy.RUNTIME)
public @interface Nullable {

}

/**
 * Does initialization after a deserialization. Fields that are null are copied from a
 * freshly built instance of Serialized, unless they are annotated with @Nullable.
 * Fields named explicitly are always copied.
 *
 * @param addDefault whether the freshly built instance gets its default entries
 * @param doField names of the fields to initialize; all fields if empty
 */
public void initNewFields(final boolean addDefault, String... doField) {

    // A one-element array lets the lambda below keep the default instance, since captured locals
    // must be effectively final. It is built at most once per call, and only if some field
    // actually needs copying.
    final Serialized[] defs = new Serialized[1]; // done this way to avoid building the default unless it is needed...

    // The default is built with the same addDefault flag, so copied managers hold default entries
    // only when that flag is true.
    Supplier<Serialized> getDefs = () -> {
        if (defs[0] == null)
            defs[0] = new Serialized(addDefault);
        return defs[0];
    };

    BiConsumer<Field, Boolean> initField = (field, force) -> {

        /// if field is static, transient or (unless forced) nullable don't copy it
        if (Modifier.isStatic(field.getModifiers())       ||
            Modifier.isTransient(field.getModifiers())    ||
            !force && field.isAnnotationPresent(Nullable.class)) {
            return;
        }

        try {
            boolean accessible = field.isAccessible();
            if (!accessible)
                field.setAccessible(true);

            try {

                // newly initialized fields should always be non-null
                if (force || field.get(this) == null) {
                    System.out.println("Initializing Serialized." + field.getName());
                    // The reference is taken from the default instance as is, so this field now
                    // shares the object the default built. Final fields can be set too, because
                    // setAccessible(true) lifts the final check for non-static fields.
                    field.set(this, field.get(getDefs.get()));
                }

            } finally {
                // Restored in finally so the accessibility flag is put back even when get or set
                // throws.
                field.setAccessible(accessible);
            }

        } catch (IllegalAccessException e) {
            // A failure on one field is printed and the rest are still processed, leaving that
            // field unchanged.
            e.printStackTrace();
        }
    };

    // With no names, every declared field that is still null is filled. With names, those fields
    // are overwritten even if non-null or @Nullable, but static and transient ones are still
    // skipped.
    if (doField.length == 0) {
        // copy every field that is still null
        for (Field f : Serialized.class.getDeclaredFields())
            initField.accept(f, false);
    }
    else {
        /// only init specified names
        for (String s : doField) {
            try {
                // An unknown name throws NoSuchFieldException, which is printed; the remaining
                // names are still processed.
                Field f = Serialized.class.getDeclaredField(s);
                initField.accept(f, true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}




public PyroNamesDB generateNamesDB() {
    PyroNamesDB ret = new PyroNamesDB();
    // Each type is paired with the generator field that names its objects, so a new named type
    // needs both a field above and a line here.
    ret.registerType(Composite .class, groupNames);
    ret.registerType(Vent      .class, ventNames);
    ret.registerType(IObstruction.class, obstNames);
    ret.registerType(IHole     .class, holeNames);
    ret.registerType(PartCloud .class, partCloudNames);
    ret.registerType(InitRegion.class, initRegionNames);
    ret.registerType(Grid      .class, gridNames);
    ret.registerType(GridRefinement.class, gridRefinementNames);
    ret.registerType(Zone      .class, zoneNames);
    ret.registerType(Particle  .class, partNames);
    ret.registerType(Material  .class, matNames);
    ret.registerType(Surface   .class, surfNames);
    ret.registerType(Reaction  .class, reacNames);
    ret.registerType(ExSpec    .class, specNames);
    ret.registerType(HvacDuct    .class, hvacDuctNames);
    ret.registerType(HvacNode    .class, hvacNodeNames);
    ret.registerType(HvacFan    .class, hvacFanNames);
    ret.registerType(HvacFilter    .class, hvacFilterNames);
    ret.registerType(HvacAircoil    .class, hvacAircoilNames);
    ret.registerType(HvacLeak    .class, hvacLeakNames);
    ret.registerType(ModelCheck.class, modelCheckNames);
    ret.registerType(IEvacObj  .class, evacNames);
    ret.registerType(ControlBridge.class, ctrlNames);
    ret.registerType(HeatLinkModel.class, heatLinkModelNames);
    ret.registerType(SmokeLinkModel.class, smokeLinkModelNames);
    ret.registerType(SprinklerLinkModel.class, sprkLinkModelNames);
    ret.registerType(SprayModel.class, sprayModelNames);
    ret.registerType(IDevice.class, devcNames);
    ret.registerType(View.class, viewNames);
    ret.registerType(PlanarSlice.class, sliceNames);
    ret.registerType(VolumeSlice.class, slice3dNames);
    ret.registerType(ProfRec.class, profNames);
    // The appearance Material is written out in full because the boundary-condition Material is
    // imported under the same simple name.
    ret.registerType(eltabex.domain.appearance.Material.class, appearanceNames);
    ret.registerType(Scenario.class, scenarioNames);
    ret.registerType(Tag.class, tagNames);
    return ret;
}



/**
 * Constructs a struct which represents the PyroMod's persistent state, optionally filled
 * with the default entries.
 */
public Serialized(boolean addDefaults) {

    zones = new ZoneMgr();
    // Zone and surface defaults are added whatever addDefaults is, so even a model built without
    // defaults has them.
    zones.addDefaults();
    zoneNames = new NameGenerator(Intl.intl("Zone"));
    floors = new FloorManager();
    particles = new ParticleList();
    partNames = new NameGenerator(Intl.intl("Particle"));
    matmgr = new MaterialManager();
    matNames = new NameGenerator(Intl.intl("Material"));
    surfmgr = new SurfaceManager();
    surfmgr.addPredefined();
    surfNames = new NameGenerator(Intl.intl("Surface"));
    modelCheckManager = new ModelCheckManager();
    modelCheckNames = new NameGenerator(Intl.intl("Model Check"));
    reactions = new ReactionList();
    reacNames = new NameGenerator(Intl.intl("Reaction"), 1, false);
    exSpecs = new ExSpecList();
    specNames = new NameGenerator(Intl.intl("Species"));
    hvacSystem = new HvacList();
    hvacDuctNames = new NameGenerator(Intl.intl("Duct"));
    hvacNodeNames = new NameGenerator(Intl.intl("Node"));
    hvacAircoilNames = new NameGenerator(Intl.intl("Aircoil"));
    hvacFanNames = new NameGenerator(Intl.intl("Fan"));
    hvacFilterNames = new NameGenerator(Intl.intl("Filter"));
    hvacLeakNames = new NameGenerator(Intl.intl("Leak"));
    bridges = new BridgeList();
    enableFdsEvac = false;
    perss = new PersList();
    exits = new ExitList();
    evacs = new EvacList();
    entrs = new EntrList();
    evhos = new EvhoList();
    corrs = new CorrList();
    evsss = new EvssList();
    doors = new DoorList();
    evacNames = new NameGenerator(Intl.intl("Evac"));
    heatLinkModels = new HeatLinkModelMgr();
    heatLinkModelNames = new NameGenerator(Intl.intl("HDMod"));
    smokeLinkModels = new SmokeLinkModelMgr();
    smokeLinkModelNames = new NameGenerator(Intl.intl("SDMod"));
    sprkLinkModels = new SprinklerLinkModelMgr();
    sprkLinkModelNames = new NameGenerator(Intl.intl("SLINKMod"));
    sprayModels = new SprayModelMgr();
    sprayModelNames = new NameGenerator(Intl.intl("SprayMod"));
    devices = new DeviceManager();
    devcNames = new NameGenerator(Intl.intl("Device"));
    controls = new ControlMgr();
    ctrlNames = new NameGenerator(Intl.intl("Control"));
    boundaryOutput = new Boundaries();
    isosurfaces = new IsosurfaceMgr();
    slices = new SliceList();
    slices3d = new Slice3dList();
    sliceNames = new NameGenerator(Intl.intl("Slice2D"));
    slice3dNames = new NameGenerator(Intl.intl("Slice3D"));
    plot3d = new Plot3d();
    hvacNodeOut = new HvacNodeOutput();
    hvacDuctOut = new HvacDuctOutput();
    profs = new ProfList();
    profNames = new NameGenerator(Intl.intl("Profile"));
    views = new ViewMgr();
    viewNames = new NameGenerator(Intl.intl("View"));
    // Must come after surfmgr is created, because SimParams is built from it.
    simParams = new SimParams(surfmgr);
    scenarios = new ScenarioList();
    scenarioNames = new NameGenerator(Intl.intl("Scenario"));
    appearances = new MaterialDB();
    appearanceNames = new NameGenerator(Intl.intl("Appearance"), 2, true);
    tagNames = new NameGenerator(Intl.intl("Tag"));
    tagMgr = new TagRoot();
    unprocessedRecords = "";
    lastFDSRun = new FDSRun();
    // clusterOptions is @Nullable, so initNewFields leaves it null unless it is named, and the
    // check in setDomain exempts it.
    clusterOptions = null;
    resultsArchive = new ResultsArchive();
    d_protect = false;
    d_protectPassHash = new byte[0];

    if (addDefaults)
        initDefaults();
}

public void initDefaults() {

    heatLinkModels .addDefaults();
    smokeLinkModels.addDefaults();
    sprkLinkModels .addDefaults();
    floors         .addDefaults();
    exSpecs        .addDefaults();
    // Order matters: particle defaults depend on exSpecs and spray model defaults on particles. So
    // exSpecs must be filled before particles, and particles before sprayModels.
    particles      .addDefaults(exSpecs);
    sprayModels    .addDefaults(particles);
    views          .addDefaults();
    scenarios      .addDefaults();
}




/**
 * Passes the domain on to every public field that is a domain object.
 */
public void setDomain(PyroMod m) {

    try {
        // getFields returns public fields only, so the package-private serialVersionUID is never
        // visited.
        for (Field f : Serialized.class.getFields()) {
            Object obj = f.get(this);

            if((!f.getName().equals("clusterOptions") && obj == null))
                f.get(this);
            
            // Checked only when assertions are enabled. Deprecated fields such as msrStats and the
            // @Nullable clusterOptions may be null.
            assert f.getName().equals("clusterOptions") || (f.getAnnotation(Deprecated.class) != null) || obj != null :
                "Someone forgot to initialize Serialized." + f.getName();

            // IPyroObject is tested first, so an object implementing both interfaces gets only the
            // two-argument call.
            if (obj instanceof IPyroObject)
                ((IPyroObject) obj).setDomain(m, m);
            else if (obj instanceof IDomainObject)
                ((IDomainObject) obj).setDomain(m);
        }
    } catch (IllegalAccessException e) {
        e.printStackTrace();
        // The catch is outside the loop, so one failing field skips all fields after it; with
        // assertions on, this fails instead.
        assert false;
    }
}



}
