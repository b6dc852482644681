/*
 * Declares typed preference keys with their defaults and static helpers that read and write them
 * through the preference store returned by EltaBex.getApp().getPrefs(). Unit-bearing doubles are
 * kept as plain numbers in a fixed unit through UDProp, and props carrying a second safe value are
 * found by reflection. FDS tool locations are stored under string keys that combine a revision,
 * the process bitness and a location name. When no value is stored, the lookup falls back to
 * install-directory defaults built in the static block. Several defaults call
 * Application.getApp().getInstallDir() during class initialisation, so the application must exist
 * before this class is first used.
 */
package eltabex;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.domain.GridProcessUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class PyroPrefs
{
    /**
     * Joins the install directory and the library file name, then turns every forward slash into
     * the platform separator. On Windows, an install dir of C:/App yields
     * C:\App\property_library.fds.
     */
    private static String defDatabase()
    {
        final String defDatabaseFilename = "property_library.fds";
        String installDir = Application.getApp().getInstallDir();
        StringBuffer sb = new StringBuffer( installDir );
        sb.append( File.separator );
        sb.append( defDatabaseFilename );

        // replaceAll reads backslashes in its replacement as escapes, and a lone backslash would
        // make it throw, so the separator is passed through quoteReplacement.
        return sb.toString().replaceAll("/", Matcher.quoteReplacement(File.separator));
    }

    /**
     * Builds the license folder under the all-users profile directory. If ALLUSERSPROFILE is
     * unset, getenv returns null and string concatenation starts the path with the text null.
     */
    private static String defLicenseDir()
    {
        final String dirSep = File.separator;
        final String programData = System.getenv( "ALLUSERSPROFILE" );
        return programData + dirSep + "Application Data" + dirSep + "EltaBex" + dirSep + "license";
    }

    /**
     * Stores the ordinal of a Version constant rather than its name. It defaults to 0 (VER_0000)
     * when nothing has been saved.
     */
    public static final TypedProp<Integer> VERSION = TypedProps.newProp( "EltaBex.version", Version.VER_0000.ordinal() );

    /**
     * Ordinals are what get persisted, so new constants must be appended at the end; reordering
     * would change the meaning of stored numbers. curr() is always the last declared constant.
     */
    public static enum Version { VER_0000, VER_0001, VER_0002, VER_0003;

        static Version curr() { return values()[values().length - 1];}
    }

    public static final TypedProp<Boolean> PREF_CHECKLATEST = TypedProps.newProp( "CheckLatest", true );

    /**
     * The default is computed once, when the class is initialised, from the install directory
     * current at that time.
     */
    public static final TypedProp<String> PREF_LASTLIBRARY  = TypedProps.newProp( "LastLib", defDatabase() );

    public static final TypedProp<Boolean> PREF_FDSPARALLEL_USEMPI = TypedProps.newProp( "FDSParallelUseMpi", true );

    /**
     * Qualified as eltabex.Version because the nested Version enum below would otherwise shadow
     * the top-level class.
     */
    public static final TypedProp<String> PREF_FDSCOMPABILITY  = TypedProps.newProp( "FDS.Compability", eltabex.Version.FDS_DESIGN.toString() );

    public static final TypedProp<String> PREF_MPOVLOCATION  = TypedProps.newProp( "MPOVLocation", "C:\\Documents and Settings\\someuser\\My Documents\\megapov-1.2.1-windows\\bin\\megapov.exe" );

    public static final TypedProp<String>  PREF_DXFLOCATION = TypedProps.newProp( "DXFLocation", Application.getApp().getInstallDir()+File.separator+"dxf2fds"+File.separator+"DXF2FDS.exe");

    public static final TypedProp<Boolean> PREF_RUNSV = TypedProps.newProp( "RunSV", true );

    public static final TypedProp<Boolean> PREF_CUT_HOLES = TypedProps.newProp( "Display.cutHoles", true );

    /**
     * Stores the property-name string of a GridProcessUtil enum constant, not the constant itself,
     * so readers must map the string back.
     */
    public static final TypedProp<String> PREF_OPTIMIZE_FDS_PROCS = TypedProps.newProp( "FDS.gridProcesses", GridProcessUtil.PREF.BASIC.getPropName() );


    public static final TypedProp<String> PREF_MPI_PROC_COUNT = TypedProps.newProp( "FDS.mpiProcCount", GridProcessUtil.PROC_COUNT.PER_CORE.getPropName() );

    public static final TypedProp<Boolean> PREF_USEAUTOSAVE = TypedProps.newProp("UseAutosave", true);

    public static final TypedProp<Boolean> PREF_CREATE_BACKUP_ON_OPEN = TypedProps.newProp("CreateBackupOnOpen", true);

    /**
     * The default period is converted to minutes at construction, and minutes are the unit the raw
     * double is stored in.
     */
    public static final UDProp                           PREF_AUTOSAVE_INTERVAL = new UDProp("AutosaveInterval", ModelBackup.DEF_AUTOSAVE_PERIOD, NonSI.MINUTE);

    public static final TypedProp<Boolean> AUTOSAVE_ON_RUN_FDS = TypedProps.newProp("AutosaveOnRunFDS", false);

    public static final TypedProp<Boolean> LIST_EDITORS_PROMPT_TO_SAVE      = TypedProps.newProp( "listEditorsPromptToSave", true );

    public static final TypedProp<Boolean> SKIP_UPDATE                      = TypedProps.newProp( "Update.skip", false );

    public static final TypedProp<String>  SKIP_UPDATE_VERSION              = TypedProps.newProp( "Update.skipVersion", "" );

    public static final TypedProp<Boolean> PROP_ENABLE_FDS_GEOM = TypedProps.newProp( "FDSGeomEnabled", false );

    public static final TypedProp<Boolean> VALIDATE_GEOM           = TypedProps.newProp( "PyroPrefs.ValidateGeom", true );

    public static final TypedProp<Boolean> PREF_RECORD_PREVIEW           = TypedProps.newProp( "EnableRecordPreview", true);

    public static final TypedProp<Integer> PREF_CLUSTER_NUMHOSTS         = TypedProps.newProp( "NumHosts", 0 );

    /** global undo stack size for all models */
    public static final TypedProp<Integer> UNDO_STACK_SIZE        = TypedProps.newProp("UndoStackSize", 50);

    /** enable/disable colorbuffer stuff */
    public static final TypedProp<Boolean> PREF_DRAWCOLORBUFFER   = new SafeModeProp<Boolean>( "EnableColorBufferDrawing", Boolean.class, false, false);
    /** enable/disable depthbuffer stuff */
    public static final TypedProp<Boolean> PREF_DRAWDEPTHBUFFER   = new SafeModeProp<Boolean>( "EnableDepthBufferDrawing", Boolean.class, false, false);

    /**
     * Display toggles come in 2D/3D pairs that differ by their FPE. or 3D. key prefix. Each pair
     * can have different defaults, for example smooth lighting is off in 2D and on in 3D.
     */
    public static final TypedProp<Boolean> ShowGridProp            = TypedProps.newProp("3D.showGrid", true);
    public static final TypedProp<Boolean> ShowBoundaryProp        = TypedProps.newProp("3D.showBoundary", true);
    public static final TypedProp<Boolean> ShowBoundaryLinesProp   = TypedProps.newProp("3D.showBoundaryLines", false);
    public static final TypedProp<Boolean> UseSVNavProp            = TypedProps.newProp("3D.useSVNav", false);
    public static final TypedProp<Double>  DefaultSnapSpacing      = TypedProps.newProp("FPE.snap.defaultSpacing", 1.0);
    public static final TypedProp<Boolean> ShowSystemMouseProp     = TypedProps.newProp("FPE.mouse.showSystem", true);
    public static final TypedProp<Boolean> ShowGuidesProp          = TypedProps.newProp("FPE.mouse.showGuides", true);
    public static final TypedProp<Boolean> ShowOriginProp          = TypedProps.newProp("FPE.showOrigin", true);
    public static final TypedProp<Boolean> ShowAppearancesProp2D = TypedProps.newProp("FPE.showTextures",true);
    public static final TypedProp<Boolean> ShowAppearancesProp3D = TypedProps.newProp("3D.showTextures",true);
    public static final TypedProp<Boolean> ShowOutlinesProp2D = TypedProps.newProp("FPE.showOutlines", true);
    public static final TypedProp<Boolean> ShowOutlinesProp3D = TypedProps.newProp("3D.showOutlines", true);
    public static final TypedProp<Boolean> DrawWireframeProp2D = TypedProps.newProp("FPE.drawWireframe", false);
    public static final TypedProp<Boolean> DrawWireframeProp3D = TypedProps.newProp("3D.drawWireframe", false);
    public static final TypedProp<Boolean> UseSmoothLightingProp2D = TypedProps.newProp("FPE.useSmoothLighting", false);
    public static final TypedProp<Boolean> UseSmoothLightingProp3D = TypedProps.newProp("3D.useSmoothLighting", true);
    
    public static final TypedProp<Float>  RECORD_VIEW_FONTSIZE    = TypedProps.newProp("RecordViewFontsize", 12.0f);
    public static final TypedProp<Boolean> SYNTAX_HIGHLIGHT_ENABLE       = TypedProps.newProp( "SyntaxHighlightEnable", Boolean.TRUE );
    public static final TypedProp<Integer> SYNTAX_HIGHLIGHT_OBSTHOLELIMIT= TypedProps.newProp( "SyntaxHighlightObstHoleLimit", 4000 );

    public static final TypedProp<Boolean> RESULTS_DISPLAYGE1     = TypedProps.newProp("InitSmokeViewGE1", false);
    public static final TypedProp<Boolean> RESULTS_MESHBOUNDS     = TypedProps.newProp("WriteGE1Meshes", true);
    public static final TypedProp<Boolean> RESULTS_WRITEGE1       = TypedProps.newProp("WriteGE1", false);
    public static final TypedProp<Boolean> RESULTS_WRITEPYROGEOM  = TypedProps.newProp("WritePyroGeom", true);
    public static final TypedProp<Boolean> RESULTS_WRITESMVINI    = TypedProps.newProp("WriteINI", true);

    public static final TypedProp<Boolean> RESULTS_WRITEVIEWS     = TypedProps.newProp("WriteViews", true);
    public static final TypedProp<Boolean> RESULTS_WRITEFLOORS    = TypedProps.newProp("WriteFloors", true);

    public static final TypedProp<Double>  DISPLAY_EDGE_ERROR     = TypedProps.newProp("Display.edgeError", 0.01);
    public static final TypedProp<Double>  DISPLAY_FACE_ERROR     = TypedProps.newProp("Display.faceError", 0.1);

    /**
     * Each dialog stores its width and height as a separate x/y pair, and every pair defaults to
     * -1.
     */
    public static final TypedProp<Integer> LastSlcfDlgSizeX         = TypedProps.newProp( "Dialog.size.x.slcf", -1 );

    public static final TypedProp<Integer> LastSlcfDlgSizeY         = TypedProps.newProp( "Dialog.size.y.slcf", -1 );

    public static final TypedProp<Integer> LastPl3dDlgSizeX         = TypedProps.newProp( "Dialog.size.x.pl3d", -1 );

    public static final TypedProp<Integer> LastPl3dDlgSizeY         = TypedProps.newProp( "Dialog.size.y.pl3d", -1 );

    public static final TypedProp<Integer> LastBndfDlgSizeX         = TypedProps.newProp( "Dialog.size.x.bndf", -1 );

    public static final TypedProp<Integer> LastBndfDlgSizeY         = TypedProps.newProp( "Dialog.size.y.bndf", -1 );

    public static final TypedProp<Integer> LastIsofDlgSizeX         = TypedProps.newProp( "Dialog.size.x.isof", -1 );

    public static final TypedProp<Integer> LastIsofDlgSizeY         = TypedProps.newProp( "Dialog.size.y.isof", -1 );

    public static final TypedProp<Integer> LastRampDlgSizeX         = TypedProps.newProp( "Dialog.size.x.ramp", -1 );

    public static final TypedProp<Integer> LastRampDlgSizeY         = TypedProps.newProp( "Dialog.size.y.ramp", -1 );

    public static final TypedProp<Integer> LastManageFloorsDlgSizeX         = TypedProps.newProp( "Dialog.size.x.manageFloors", -1 );

    public static final TypedProp<Integer> LastManageFloorsDlgSizeY         = TypedProps.newProp( "Dialog.size.y.manageFloors", -1 );

    public static final TypedProp<Integer> LastHotkeyDlgSizeX      = TypedProps.newProp( "", -1 );

    public static final TypedProp<Integer> LastHotkeyDlgSizeY      = TypedProps.newProp( "", -1 );

    //FDS Import/Export formatting
    public static final int                FDSFORMAT_SCIENTIFIC    = 0;
    public static final int                FDSFORMAT_ALIGNED       = 1;
    public static final int                FDSFORMAT_GENERAL       = 2;
    
    /**
     * Holds one of the FDSFORMAT_ integers above and defaults to FDSFORMAT_GENERAL (2). The three
     * props that follow are keyed under the general and aligned sub-formats.
     */
    public static final TypedProp<Integer> FDSFormatProp           = TypedProps.newProp("FDS.format", FDSFORMAT_GENERAL);
    public static final TypedProp<Integer> FDSFormatGenPrecision   = TypedProps.newProp("FDS.format.general.precision", 6);
    public static final TypedProp<Integer> FDSFormatAlignedDec     = TypedProps.newProp("FDS.format.aligned.numDecimals", 2);
    public static final TypedProp<Integer> FDSFormatAlignedWidth   = TypedProps.newProp("FDS.format.aligned.width", 10);

    /**
     * The default is the system name of the SIUS singleton, read during class initialisation.
     */
    public static final TypedProp<String>  UnitSystemProp          = TypedProps.newProp("EltaBex.UnitSystem", SIUS.getInstance().getSystemName() );

    public static final TypedProp<String>  LicenseDirProp          = TypedProps.newProp("EltaBex.licenseDir", defLicenseDir() );

    public static final TypedProp<String>  LicenseServerProp       = TypedProps.newProp("EltaBex.licenseServer", "");

    public static final TypedProp<String>  LastFDSDatabaseDirProp = TypedProps.newProp("File.lastDir.FDSDatabase", Application.getApp().getInstallDir() + File.separator + "fds");

    public static final TypedProp<Integer> LastScreenShotWidth       = TypedProps.newProp("File.screenShot.width", 1024);

    public static final TypedProp<Integer> LastScreenShotHeight       = TypedProps.newProp("File.screenShot.height", 768);

    public static final TypedProp<Boolean> LastScreenShotPyroButton       = TypedProps.newProp("File.screenShot.pyroButton", true);
    
    public static final TypedProp<Boolean> POVScreenShotAntiAlias = TypedProps.newProp( "File.screenShot.AntiAlias", true );
    public static final TypedProp<Boolean> POVScreenShotShadows = TypedProps.newProp( "File.screenShot.Shadows", true );
    public static final TypedProp<Boolean> POVScreenShotPOVFile = TypedProps.newProp( "File.screenShot.POVFile", false );

    public static final TypedProp<String>  FDSFEA_ApiKey = TypedProps.newProp("FDS.FEA.apiKey","");

    /**
     * The typed getters below only forward to the store returned by instance(). They add no
     * defaults or caching of their own.
     */
    public static double getDouble( TypedProp<Double> prop )
    {
        return instance().getDouble( prop );
    }

    /**
     * Rewraps the stored raw double with the prop's store unit. A stored AutosaveInterval of 5.0
     * comes back as a UnitDouble of 5 minutes.
     */
    public static UnitDouble getUnitDouble( UDProp prop )
    {
        return new UnitDouble( instance().getDouble(prop), prop.d_storeUnit );
    }

    /**
     * Looks the store up through the application on every call instead of caching it, so callers
     * always see whichever prefs object the app currently holds.
     */
    public static TeciProps instance()
    {
        return EltaBex.getApp().getPrefs();
    }

    public static boolean getBoolean( TypedProp<Boolean> prop )
    {
        return instance().getBoolean( prop );
    }

    public static int getInt( TypedProp<Integer> prop )
    {
        return instance().getInt( prop );
    }

    public static <T> T get( TypedProp<T> prop )
    {
        return instance().get(prop);
    }

    public static float getFloat( TypedProp<Float> prop )
    {
        return instance().getFloat( prop );
    }

    public static String getString( TypedProp<String> prop )
    {
        return instance().getString( prop );
    }

    /**
     * Writes into the in-app store. Only when saveOnComplete is true does it ask the application
     * to save its preferences; otherwise nothing here persists the change.
     */
    public static <T> void set( TypedProp<T> prop, T val, boolean saveOnComplete )
    {
        EltaBex psm = EltaBex.getApp();
        psm.getPrefs().set( prop, val );
        if ( saveOnComplete )
        {
            psm.superSavePreferences();
        }
    }

    /**
     * Converts the value into the prop's store unit before writing, so a UnitDouble of 2 hours for
     * AutosaveInterval is stored as 120.0.
     */
    public static void set( UDProp prop, UnitDouble val, boolean saveOnComplete )
    {
        set( prop, val.getValue( prop.d_storeUnit ), saveOnComplete );
    }

    /**
     * Shorthand that never triggers a save.
     */
    public static <T> void set( TypedProp<T> prop, T val )
    {
        set( prop, val, false );
    }

    /**
     * A Double preference whose number is always kept in d_storeUnit. The constructor converts the
     * default into that unit, and getUnitDouble and set(UDProp, ...) convert on the way out and
     * in.
     */
    public static class UDProp extends TypedProp<Double>
    {
        public final Unit d_storeUnit;

        public UDProp( String key, UnitDouble defVal, Unit storeUnit )
        {
            super( key, Double.class, defVal.getValue(storeUnit), Set.of() );
            d_storeUnit = storeUnit;
        }
    }

    /**
     * A preference that carries a second value, safeVal, alongside its normal default.
     * getSafeModeProps finds every field of this type.
     */
    public static class SafeModeProp<T> extends TypedProp<T>
    {
        public final T safeVal;

        public SafeModeProp( String key, Class<T> type, T defVal, T safeVal )
        {
            super( key, type, defVal, Set.of() );
            this.safeVal = safeVal;
        }
    }

    /**
     * Scans the public fields of PyroPrefs and keeps those holding a SafeModeProp. field.get(null)
     * works because every public field declared here is static. In the shown declarations this
     * yields the colour-buffer and depth-buffer props. If reflection throws, the stack trace is
     * printed and the props gathered so far are returned.
     */
    public static List<SafeModeProp> getSafeModeProps()
    {
        List<SafeModeProp> props = new ArrayList<SafeModeProp>();
        try
        {
            for ( Field field : PyroPrefs.class.getFields() )
            {
                Object val = field.get( null );
                if ( val instanceof SafeModeProp )
                {
                    props.add( (SafeModeProp)val );
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return props;
    }



    /**
     * gets the last version of EltaBex that was ran, returns the current
     * version if no prefs are found.
     *
     * @return the last version we ran
     */
    public static String getLastVersion()
    {
        String key;
        // 32-bit and 64-bit runs keep separate last-version entries, so each build tracks its own
        // history.
        if ( EltaBex.is64Bit() )
        {
            key = "LastVersion.64";
        }
        else
        {
            key = "LastVersion.32";
        }

        // When the key was never written, this fixed revision string is returned as the default.
        return instance().getString(key, "2025.1.0728");
    }

    /**
     * Stores the same fixed revision string under the bitness-specific key, so afterwards
     * getLastVersion returns it for this build.
     */
    public static void updateLastVersion()
    {
        String key;
        if ( EltaBex.is64Bit() )
        {
            key = "LastVersion.64";
        }
        else
        {
            key = "LastVersion.32";
        }

        instance().set(key, "2025.1.0728" );
    }

    /**
     * Chooses the 32-bit or 64-bit prop according to the running process and reads its string
     * value.
     */
    private static String getToolPref( TypedProp<String> key32, TypedProp<String> key64 )
    {
        TypedProp<String> key = getToolPrefKey( key32, key64 );
        return getString( key );
    }

    private static <T> TypedProp<T> getToolPrefKey( TypedProp<T> key32, TypedProp<T> key64 )
    {
        TypedProp<T> key;

        if ( EltaBex.is64Bit() )
        {
            key = key64;
        }
        else
        {
            key = key32;
        }

        return key;
    }

    /**
     * These four getters ask for the install default when no override is stored; each of their
     * location names has an entry in s_fdsLocPrefs.
     */
    public static String getFDSLocation()
    {
        return getFDSLoc( FDS_SINGLE, true );
    }

    public static String getRunFDSLocation()
    {
        return getFDSLoc( FDS_RUNFDS, true );
    }

    public static String getMPIExecLocation()
    {
        return getFDSLoc( FDS_MPIEXEC, true );
    }

    public static String getSmokeviewLocation()
    {
        return getFDSLoc( FDS_SMOKEVIEW, true );
    }

    /**
     * Starts from the install directory, or the working directory "." when it is null, and probes
     * the candidates in order, returning the absolute path of the first that exists. In debug mode
     * the debug build is tried first, then the release build, then the bare executable.
     */
    public static String getResultsLocation()
    {
        String installDir = Application.getApp().getInstallDir();
        String resultsLoc = ".";
        if( installDir != null )
        {
            resultsLoc = installDir;
        }

        List<String> resultsNames = new ArrayList<String>();

        final boolean debug = Application.isDebug();

        if ( debug )
        {
            resultsNames.add("bin/x64/Debug/EltaBexResults/EltaBexResults64_d.exe");
        }
        resultsNames.add("bin/x64/Release/EltaBexResults/EltaBexResults64.exe");
        resultsNames.add("EltaBexResults.exe");

        for ( String behemothName: resultsNames )
        {
            File f = new File( resultsLoc, behemothName );
            if ( f.exists() )
            {
                System.out.println("Results Loc: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }

        // When no candidate exists this trips if assertions are enabled; otherwise the caller
        // receives null.
        assert(false);
        return null;
    }

    /**
     * Uses the fixed revision, so the key matches the defaults built in the static block.
     */
    public static String getFDSLoc( final String locKey, boolean getDefaultIfUnset )
    {
        return getFDSLoc( "2025.1.0728", locKey, getDefaultIfUnset );
    }

    public static String getFDSLoc( final String pyroRevision,
                                    final String locKey,
                                    boolean getDefaultIfUnset )
    {
        // For a revision R, location name location and a 64-bit process, the key is
        // EltaBex_R.FDS.64.location.
        String key = fdsKey( pyroRevision, locKey, EltaBex.is64Bit() );
        // A null default is passed so that an unset key can be told apart from a stored value.
        String value = instance().getString( key, null );
        if ( value == null && getDefaultIfUnset )
        {
            // The defaults map only has keys for the fixed revision and the names registered in
            // the static block, so any other combination leaves value null here.
            value = s_fdsLocPrefs.get( key );
            assert(value!=null);
        }

        return value;
    }

    public static void setFDSLoc( final String locKey, String value )
    {
        setFDSLoc( "2025.1.0728", locKey, value );
    }

    /**
     * Sets the fds preferences
     */
    public static void setFDSLoc( final String pyroRevision, final String locKey, String value )
    {
        // Only overrides are stored. Passing null, or a value equal to the install default,
        // removes the key so that later reads fall back to the default.
        String key = fdsKey( pyroRevision, locKey, EltaBex.is64Bit() );

        if ( value == null || value.equals( s_fdsLocPrefs.get(key) ) )
        {
            instance().remove(key);
        }
        else
        {
            instance().set(key, value);
        }
    }

    /**
     * Fixed-revision overload used when the static block builds the default keys.
     */
    private static String fdsKey( final String key, boolean is64 )
    {
        return fdsKey( "2025.1.0728", key, is64 );
    }

    /**
     * Assembles EltaBex_, the revision, .FDS., 32 or 64, and the location name, joined by dots.
     * Reads, writes and the defaults map all depend on this exact format.
     */
    private static String fdsKey( final String pyroRevision,
                                  final String fdsKey,
                                  boolean is64 )
    {
        String bit;
        if ( is64 )
        {
            bit = "64";
        }
        else
        {
            bit = "32";
        }
        String key = "EltaBex_" + pyroRevision + ".FDS." + bit + "." + fdsKey;

        return key;
    }

    /**
     * The subFolder may contain a slash, such as fds/mpi, which File resolves on both platforms;
     * the result is an absolute path under the install directory.
     */
    private static String installRootPath( String subFolder, String name )
    {
        File parent = new File( Application.getApp().getInstallDir(), subFolder );
        return new File( parent, name ).getAbsolutePath();
    }

    /**
     * Maps full fdsKey strings to install-directory executable paths. It is filled once in the
     * static block and read only as a fallback.
     */
    private static final Map<String,String> s_fdsLocPrefs;
    /**
     * Location names that form the last segment of an fdsKey, each naming one stored FDS-related
     * setting.
     */
    public static final String FDS_SINGLE = "location";
    public static final String FDS_OPENMP = "openMPLocation";
    public static final String FDS_RUNFDS = "runFDSLocation";
    public static final String FDS_MPIEXEC = "mpiExecLocation";
    public static final String FDS_SMOKEVIEW = "sv.location";
    public static final String FDS_SMPDPORT = "SMPDPort";
    public static final String FDS_CLUSTERPORT = "clusterPort";

    public static final TypedProp<Boolean> RESULTS_OPEN_THROUGH_SOCKET = TypedProps.newProp("Results.openThroughSocket", true);

    /**
     * Runs in textual order after the static fields above it. The 32-bit and 64-bit keys get
     * identical paths, so bitness changes only the key, not the default.
     */
    static
    {
        s_fdsLocPrefs = new HashMap<String,String>();
        s_fdsLocPrefs.put( fdsKey(FDS_SINGLE,false), installRootPath( "fds", "fds.exe" ) );
        s_fdsLocPrefs.put( fdsKey(FDS_SINGLE,true), installRootPath( "fds", "fds.exe" ) );
        s_fdsLocPrefs.put( fdsKey(FDS_RUNFDS,false), installRootPath( "fds", "runfds.exe" ) );
        s_fdsLocPrefs.put( fdsKey(FDS_RUNFDS,true), installRootPath( "fds", "runfds.exe" ) );
        s_fdsLocPrefs.put( fdsKey(FDS_MPIEXEC,false), installRootPath( "fds/mpi", "mpiexec.exe" ) );
        s_fdsLocPrefs.put( fdsKey(FDS_MPIEXEC,true), installRootPath( "fds/mpi", "mpiexec.exe" ) );
        s_fdsLocPrefs.put( fdsKey(FDS_SMOKEVIEW,false), installRootPath( "fds", "smokeview.exe" ) );
        s_fdsLocPrefs.put( fdsKey(FDS_SMOKEVIEW,true), installRootPath( "fds", "smokeview.exe" ) );
    }

    /**
     * Declared with a type only and no default value.
     */
    public static final TypedProp<String> OPEN_DIR_PREF = TypedProps.newProp( "LastDir.Open", String.class );

    /**
     * Maps the stored ordinal back to an enum constant. Out-of-range values such as -1 or 7 fall
     * back to VER_0000 instead of throwing.
     */
    public static Version getVersion()
    {
        int ver = instance().getInt( VERSION );
        return ( ver < Version.values().length && ver >= 0 ) ?
                Version.values()[ver] :
                Version.VER_0000;
    }

    /**
     * Stamps VERSION with the ordinal of Version.curr() (3 with four constants), so getVersion
     * then returns VER_0003. It only sets the value and calls no save method itself.
     */
    public static void save()
    {
        instance().set( VERSION, Version.curr().ordinal() );
    }
}
