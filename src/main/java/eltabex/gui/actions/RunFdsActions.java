package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.domain.SimParams;
import thunderheadeng.util.CancelledException;
import eltabex.gui.CloudFDSDlg;
import eltabex.gui.ClusterFDSDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;

/**
 * Holds one shared instance of each FDS run action. Each action does its prompts and file writes
 * in actionPerformed on the calling thread, then runs FDS on a new thread through run().
 */
public class RunFdsActions {
	private static final Logger LOGGER = Logger.getLogger(RunFdsActions.class.getName());


    // create single instances of all the root FDS actions
    public static final RunFDSAction RUN_FDS_ACTION                 = new RunFDSAction();
    public static final ResumeFDSAction RESUME_FDS_ACTION           = new ResumeFDSAction();
    public static final RunFDSmpiAction RUN_FDS_MPI_ACTION          = new RunFDSmpiAction();
    public static final ResumeFDSmpiAction RESUME_FDS_MPI_ACTION    = new ResumeFDSmpiAction();
    public static final RunFDSClusterAction RUN_FDS_CLUSTER_ACTION = new RunFDSClusterAction();
    public static final ResumeFDSClusterAction RESUME_FDS_CLUSTER_ACTION = new ResumeFDSClusterAction();
    public static final RunFDSCloudAction RUN_FDS_CLOUD_ACTION      = new RunFDSCloudAction();

    /**
     * Base class for running FDS in various configurations.
     * Prompts the user for an output location and writes a pyro model file.
     * Uses template pattern to allow subclasses to specify the requirements and customizations of
     * their output.
     */
    public static abstract class ARunFDSAction extends guiAction
    implements Runnable {
        private static final long serialVersionUID = -6295012538846486394L;
        /**
         * Recorded in the FDSRun stored on the model; fixed for each action instance.
         */
        private final FDSRun.Mode d_mode;
        // this serves as an output parameter for files to hold over the scope of 2 separate methods
        protected File d_outFile;

        /**
         * Create a new FDS running action with a specific mode.
         *
         * @param name the name displayed on the menu
         * @param icon the icon displayed on the menu item, or null if none
         * @param mode the mode to run FDS
         */
        public ARunFDSAction(String name, Icon icon, FDSRun.Mode mode) {
            super(name, icon);
            // this makes the toolbar buttons show the right tooltips when enabled/disabled
            putValue(SHORT_DESCRIPTION, getName());
            d_mode = mode;
        }

        /**
         * Get the default FDS input file that this action will write.
         * <p>
         * Subclasses may change this behavior, eg: resume based on last written file.
         *
         * @param pyroFile the pyro file as a basis
         * @param pyMod  the model
         * @return an FDS file, not on disk yet.
         */
        public File getFdsInputFile(File pyroFile, PyroMod pyMod) {
            return FdsIoUtil.getDefaultFDSInputFile(pyMod, pyroFile);
        }


        /**
         * Get the list of files to write.
         * <p>
         * The 0th file is used as {@link #d_outFile} afterwards.
         * <p>
         * Note: This method will be called before {@link #makeModelChanges} as a place to check
         * for preconditions such as writability of the directory, overwrite status of the output
         * files, etc.
         *
         * @return the list of output files with the 0th being the FDS input file
         * @throws CancelledException if the prompt was dismissed
         */
        protected File [] getFilesToWrite(File pyroFile)
        throws CancelledException {
            return FdsIoUtil.getFDSFiles(getFdsInputFile(pyroFile, EltaBex.getApp().getMediator()));
        }


        /**
         * Template method for making changes to a model before running FDS.
         * Allows mutating of the model to specify details from the action
         * or cancelling of the whole action.
         *
         * @param model the model
         * @throws CancelledException if the options dialog was dismissed or model
         * otherwise fails to be reasonable to run.
         */
        protected void makeModelChanges(PyroMod model)
        throws CancelledException {}

        /**
         * Whether to ask the user before overwriting existing output; resume actions turn this off.
         * @return true to show the overwrite prompt
         */
        protected boolean showOverwriteWarn() {
        	return true;
        }

        /**
         * Get a warning message about potential overwriting of existing data, if it exists.
         *
         * @param pyroFile File for pyro data
         * @param files to write (non-empty)
         * @param app the app object (for dialog purposes)
         * @throws CancelledException if the user opted to cancel the ongoing run and avoid
         * overwrite.
         */
        private void getOverwriteWarning(File pyroFile, File [] files, EltaBex app)
        throws CancelledException {
           List<File> existingFiles = new ArrayList<File>();
           // Keeps the text before the first dot, so "my.case.ext" is measured as "my".
           String fileName = pyroFile.getName().split("\\.")[0]; // Take out extension from filename
           String message = "";

        	  // This note only reaches the user together with the overwrite prompt below; with no
        	  // existing output, or when showOverwriteWarn is false, it is dropped.
        	  if (fileName.length() > 50) {// Put in the warning about 50 character filenames
        		  message = String.format(Intl.intl("Warning: Your filename is longer than %1$d characters.\n" +
		        "Differences in filename past the %1$dth character will be dropped in the CHID parameter.\n" +
	        	"This may result in overwriting of existing data if " +
	        	"the first %1$d characters are the same as existing output data filenames.\n\n"),
	        	Integer.valueOf(50));
        	  }

           // A single existing file among the outputs is enough to trigger the prompt.
           for (File file : files) {
              if (file.exists())
                 existingFiles.add(file);
           }
           if (!existingFiles.isEmpty()) {
        	   if(showOverwriteWarn()){  // resume actions skip the overwrite prompt
        		   // files[0] is the FDS input file, and its folder is named as the output
        		   // location.
        		   message = message.concat(String.format(Intl.intl("Output already exists in %s.%nWould you like to overwrite and continue?"),
        				   files[0].getParent()));
        		   // Any answer other than Yes, including closing the dialog, cancels the run.
        		   int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), message, Intl.intl("Overwrite Output?"), JOptionPane.YES_NO_OPTION);
        		   if (option != JOptionPane.YES_OPTION)
        			   throw new CancelledException();
           		}
           	}
        }

        /**
         * Perform all steps until the FDS run can be begun. Will do the following:
         * <ol>
         *   <li>Begin/abort the pyro model saving process</li>
         *   <li>Get FDS input and output file names as well as specific model changes
         *   from user</li>
         *   <li>Change model based on parameters obtained from (2)</li>
         *   <li>Write pyro model file and related files</li>
         * </ol>
         *
         * All user prompts will be done in this method and all changes to the model
         * will be done before pyro file writing.
         *
         * @throws IOException if there was an error writing model files
         * @throws CancelledException if the process was cancelled at any of the major
         * steps. Can be at any step, but ones which rely on user choices are: (1), (2)
         */
        private void prepare() throws IOException, CancelledException {
            EltaBex app = EltaBex.getApp();

            File pyroFile = null;

            // (1) begin/abort the pyro model saving process
            if (app.getPromptOnNextSave()) {
                pyroFile = app.promptSaveFile();
                if (pyroFile == null)
                    throw new CancelledException();
            } else
                pyroFile = new File(app.getFilename());

            // (2) obtain user parameters via template method hooks
            final File [] files = getFilesToWrite(pyroFile);
            getOverwriteWarning(pyroFile, files, app);
            // d_outFile only changes once the overwrite question is settled; run() reads it later
            // on another thread.
            d_outFile = files[0];

            final File parentDir = d_outFile.getParentFile();
            if ( ! parentDir.exists() && ! parentDir.mkdirs() ) {
                JOptionPane.showMessageDialog(app.getActiveFrame(),
                        String.format(Intl.intl("Could not create directory, \"%s\"."), parentDir.getAbsolutePath())
                        , Intl.intl("Error")
                        , JOptionPane.ERROR_MESSAGE);
                throw new CancelledException();
            }

            // A null filename marks the default location; the cluster action's getFdsInputFile
            // falls back to the default path when it finds null.
            final String runFilename = FilenameManager.equal(d_outFile, FdsIoUtil.getDefaultFDSInputFile(app.getMediator(), pyroFile))
                    ? null // default filename
                    : d_outFile.getAbsolutePath();
            final FDSRun run = new FDSRun(d_mode, runFilename);
            // Model edits for the run are grouped between pauseUpdates and resumeUpdates; new
            // edits belong inside this pair.
            app.getMediator().pauseUpdates();
                app.getMediator().setLastFDSRun(run);
                // Clearing happens before the model copy is written, so that copy records resume
                // as false. Resume actions skip this and set the flag to true later in run(),
                // after the copy exists.
                if (showOverwriteWarn()) // a plain run starts afresh: a resume's restart is not kept
                    app.getMediator().getSimParams().getMisc().setResume(false);
                // (3) TEMPLATE METHOD CALL: edit model
                makeModelChanges(app.getMediator());
            app.getMediator().resumeUpdates();

            // (4) write pyro model file
            if (app.getPromptOnNextSave() && ! app.doSave(pyroFile))
                throw new CancelledException();

            final theTimer timer = new theTimer();
            // calculate relative output file paths
            final File outputPyroFile = new File(d_outFile.getParentFile(), pyroFile.getName());

            // store without compression
            int zipLevel = 0;
            // With autosave on, the model is saved to its own file first and that file is zipped.
            // Otherwise the in-memory model is written straight into the zip without saving the
            // user's file.
            if( PyroPrefs.getBoolean(PyroPrefs.AUTOSAVE_ON_RUN_FDS)) {
                // copy to output directory
                if( ! app.saveIfModified() )
                    throw new CancelledException();

                try {
                    CopyFile.copyAndZipFileStream(pyroFile, new File(outputPyroFile.getAbsolutePath() + ".zip"), zipLevel);
                } catch (final IOException e) {
                    // I/O failures are reported here and turned into a cancel, so actionPerformed
                    // returns without showing a second error dialog.
                    Actions.showIOException(e, Intl.intl("Could not copy EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            } else {
                try {
                    try (FileOutputStream fos = new FileOutputStream(outputPyroFile + ".zip");
                            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {
                        zos.setLevel(zipLevel);
                        zos.putNextEntry(new ZipEntry(outputPyroFile.getName()));
                        // Closing the object stream also closes the zip stream, which finishes the
                        // entry and writes the archive directory.
                        try (ObjectOutputStream oos = new EltaBexObjectOutputStream(zos)) {
                            EltaBex.getApp().writeModel(EltaBex.getApp().getMediator(), oos);
                        }
                    }
                } catch (final IOException e) {
                    Actions.showIOException(e, Intl.intl("Could not write EltaBex file to FDS output directory."));
                    throw new CancelledException();
                }
            }
            // The timer starts after the save prompt, so this measures only the save-if-modified
            // and copy or write steps.
            LOGGER.log(Level.INFO, String.format("Saved file in %g s", Double.valueOf(timer.curr())));
        }

        /**
         * Does the following:
         * <ol>
         *   <li>Update the model and then write it
         *   <li>Run FDS
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // prepare() holds every prompt and runs on the calling thread. A cancel ends silently,
            // any other exception is reported, and FDS starts on a new thread only when prepare
            // completes.
            try {
                prepare();
            } catch (final CancelledException e) {
                return; // ignore its message
            } catch (final Exception e) {
                e.printStackTrace();
                EltaBex.getApp().error(Intl.intl("Unknown Error")
                        , String.format("%s: %s", Intl.intl("Message:"), e.getLocalizedMessage()));
                return;
            }

            // after all that, start running the program
            new Thread(this).start();
        }
    }


    /**
     * Runs a single FDS process: one grid and one process, with the non-MPI OpenMP settings.
     */
    private static class RunFDSAction extends ARunFDSAction {
        private static final long serialVersionUID = 6124293910171361477L;

        public RunFDSAction() {
            super(Intl.intl("Run FDS") + "..."
                 ,PyroGuiUtil.loadEltaBexIcon("run16.png")
                 ,FDSRun.Mode.SINGLE
            );
        }


        @Override
        public void run() {
            final EltaBex app = (EltaBex)Application.getApp();
            final PyroMod pyMod = app.getMediator();

            // Validation comes first, so an invalid model stops before this code writes any FDS
            // file.
            if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS))
                return;

            File tempFile = d_outFile;
            if( tempFile == null )
                return; // should already have done an error message

            // save a copy of the FDS file
            if( ! app.writeFDSFile(tempFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS) )
                return; // error handling done inside

            final FDSRunMonitor runner =
                    new FDSRunMonitor(Intl.intl("FDS Simulation") + " - " + tempFile.getName(),
                            tempFile.getAbsolutePath());

            // start
        	SimParams.OpenMp ompInput = pyMod.getSimParams().getOpenMp();
        	FDSRunMonitor.OpenMpOptions options = new FDSRunMonitor.OpenMpOptions(ompInput.getOmpNumThreadsFlag(), ompInput.getOmpNumThreads(), ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize());
            runner.startFDSmpi(1, GridProcessUtil.PROC_COUNT.ONE_PROC, options);
        }
    }


    /**
     * Runs FDS under MPI with one grid per refined mesh leaf and the process count taken from
     * preferences.
     */
    private static class RunFDSmpiAction extends ARunFDSAction {
        private static final long serialVersionUID = -7891598376681965087L;


        public RunFDSmpiAction() {
            super(Intl.intl("Run FDS Parallel") + "..."
                 ,PyroGuiUtil.loadEltaBexIcon("runparallel16.png")
                 ,FDSRun.Mode.PARALLEL
            );
        }





        @Override
        public void run() {
            final EltaBex app = (EltaBex)Application.getApp();
            final PyroMod pyMod = app.getMediator();


            if (!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI)) {
                return;
            }

            final GridProcessUtil.PROC_COUNT proc_count
                = GridProcessUtil.getProcCountForString(PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT));

            final WarningReport<SimError> warnings = SimError.makeWarningReport();
            final RefinementZoneUtil.RefinementResults results = RefinementZoneUtil.refineMeshesNoInterrupt(pyMod, warnings::addWarning);
            // At least 1 even when refinement yields no leaves: 0 leaves gives 1, 8 leaves give 8.
            final int numGrids = Math.max(1, (int)results.streamLeaves().count());


            File inputFile = d_outFile;
            if( inputFile == null )
                return; // should already have done an error message
            if( ! EltaBex.getApp().writeFDSFile(inputFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI) )
                return; // error handling done inside

            final FDSRunMonitor runner =
                    new FDSRunMonitor(Intl.intl("FDS Parallel") + " - " + inputFile.getName(),
                            inputFile.getAbsolutePath());

            // start
        	SimParams.OpenMp ompInput = pyMod.getSimParams().getOpenMp();
        	// Uses the MPI thread count, not the single-run count used by RunFDSAction.
        	FDSRunMonitor.OpenMpOptions options = new FDSRunMonitor.OpenMpOptions(ompInput.getOmpNumThreadsMPIFlag(), ompInput.getOmpNumThreadsMPI(), ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize());
            runner.startFDSmpi(numGrids, proc_count, options);
        }
    }


    /**
     * Runs FDS across hosts chosen in a dialog. The hosts pass from getFilesToWrite to
     * makeModelChanges and run through d_hosts, so that call order must hold.
     */
    private static class RunFDSClusterAction extends ARunFDSAction {
        private static final long serialVersionUID = -5511615526467851768L;

        // global options for querying dialog
        private Map<String, Integer> d_hosts;


        public RunFDSClusterAction() {
            super(Intl.intl("Run FDS Cluster...")
                 ,PyroGuiUtil.loadEltaBexIcon("runcluster.png")
                 ,FDSRun.Mode.CLUSTER
            );
        }

        /**
         * Prefers the stored cluster location, then the last run's path, then the default file.
         */
        @Override
        public File getFdsInputFile(File pyroFile, PyroMod pyMod) {
            // if last FDS location exists then use that
            final FDSClusterOptions options = pyMod.getClusterOptions();
            if( options != null )
                return new File(options.lastFDSLocation);

            return pyMod.getLastFDSRun().fdsFilepath != null
                    ? new File(pyMod.getLastFDSRun().fdsFilepath) // use old file path
                    :FdsIoUtil.getDefaultFDSInputFile(pyMod, pyroFile); // new file path
        }

        @Override
        protected File[] getFilesToWrite(File pyroFile)
        throws CancelledException {
            EltaBex app = EltaBex.getApp();
            PyroMod pyMod = app.getMediator();
            // pass in the refined grids list to the dialog
            final List<Grid> gridsList = RefinementZoneUtil.
                    refineMeshesNoInterrupt(pyMod, err -> {}).streamLeaves().toList();
            final ClusterFDSDlg dlg = new ClusterFDSDlg(app.getMainFrame(), gridsList, pyMod);
            // set default filename
            final File fdsFile = getFdsInputFile(pyroFile, pyMod);
            dlg.setFDSFile(fdsFile);

            // bring in old options
            FDSClusterOptions options = pyMod.getClusterOptions();
            if( options != null )
                dlg.setHosts(options.hosts);

            if( dlg.doModal() != 1 )
                throw new CancelledException();

            // retrieve options to be later set
            d_hosts = dlg.getHosts();
            // d_hosts is set before returning so makeModelChanges and run can read it; a cancel
            // above leaves the previous value in place.
            return FdsIoUtil.getFDSFiles(dlg.getOutFile());
        }


        @Override
        protected void makeModelChanges(PyroMod model)
        throws CancelledException {
            // The old options object stops observing before the new one is added, so only one
            // stays registered.
            if( model.getClusterOptions() != null )
                model.getEvents().removeObserver(model.getClusterOptions());
            // prepare() sets d_outFile from the dialog's file before this hook runs.
            final FDSClusterOptions opt = new FDSClusterOptions(d_outFile.getAbsolutePath(), d_hosts);
            model.getEvents().addObserver(opt);
            model.setClusterOptions(opt);
        }

        /** Create a map with the same order of hosts as passed in but only
         * with {@code numGrids} grids maximum.
         *
         * @param hosts map of host name to processors
         * @param numGrids the maximum number of grids to assign
         * @return a possibly different but equivalent map with only {@code numGrids} grids
         */
        private Map<String, Integer> limitHosts(Map<String, Integer> hosts, int numGrids) {
            // Keeps host order and caps the total at numGrids, e.g. {a=4, b=4, c=2} with 6 grids
            // gives {a=4, b=2}. Hosts with a count of 0 are skipped, and if the hosts hold fewer
            // than numGrids, every other host is kept unchanged.
            final Map<String, Integer> result = new LinkedHashMap<String, Integer>(hosts.size());
            int remaining = numGrids;
            for (final Map.Entry<String, Integer> entry : hosts.entrySet()) {
                final int count = Math.min(remaining, entry.getValue());
                if (count == 0)
                    continue;
                result.put(entry.getKey(), count);
                remaining -= count;
                if (remaining == 0)
                    break;
            }
            return result;
        }


        @Override
        public void run() {
            final EltaBex app = (EltaBex)Application.getApp();

            // save a copy of the FDS file
            if( ! EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER) ) {
                JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Unable to write FDS file."));
                return;
            }

            final File simulatorExe = new File(PyroPrefs.getFDSLocation());

            final PyroMod pyMod = app.getMediator();

            final WarningReport<SimError> warnings = SimError.makeWarningReport();
            // These same refinement results and warnings feed validateModel below, so the grid
            // count and the validation agree.
            final RefinementZoneUtil.RefinementResults results = RefinementZoneUtil.refineMeshesNoInterrupt(pyMod, warnings::addWarning);
            final int numGrids = Math.max(1, (int)results.streamLeaves().count());

            if( ! FdsIoUtil.validateModel(app, pyMod, results, warnings, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLUSTER) )
                return;

            final FDSRunMonitor runner = new FDSRunMonitor(
                    Intl.intl("FDS Cluster") + " - " + d_outFile.getName()
                  , d_outFile.getAbsolutePath()
            );

            // start
        	SimParams.OpenMp ompInput = pyMod.getSimParams().getOpenMp();
        	FDSRunMonitor.OpenMpOptions omp = new FDSRunMonitor.OpenMpOptions(ompInput.getOmpNumThreadsMPIFlag(), ompInput.getOmpNumThreadsMPI(), ompInput.getOmpStacksizeFlag(), ompInput.getOmpStacksize());
            // Hosts are trimmed so no more processes are requested than there are grids.
            runner.startClusterFDS(limitHosts(d_hosts, numGrids), numGrids, simulatorExe, omp);
        }
    }

    /**
     * Reuses the single run. The superclass constructor sets the Run FDS name and icon, which are
     * replaced here, and the mode stays SINGLE.
     */
    private static class ResumeFDSAction extends RunFDSAction {
        private static final long serialVersionUID = -6901847619976469970L;
        private static final ImageIcon ICON = null;

        public ResumeFDSAction() {
        	putValue(NAME, Intl.intl("Resume FDS..."));
            putValue(SMALL_ICON, ICON);
        }


        @Override
        public void run() {
            final EltaBex app = (EltaBex)Application.getApp();
            final PyroMod pyMod = app.getMediator();
            final SimParams simParams = pyMod.getSimParams();
            final SimParams.Misc misc = simParams.getMisc();

            // Set after prepare() has written the model copy and before super.run() writes the FDS
            // input file; the flag stays set on the model afterwards.
            misc.setResume(true);
            super.run();
        }

        @Override
        protected boolean showOverwriteWarn() {
        	return false;
        }
    }


    /**
     * Parallel counterpart of ResumeFDSAction with the same flag handling; the mode stays
     * PARALLEL.
     */
    private static class ResumeFDSmpiAction extends RunFDSmpiAction {
        private static final long serialVersionUID = 9184979190758384730L;
        private static final ImageIcon ICON = null;

        public ResumeFDSmpiAction() {
            putValue(NAME, Intl.intl("Resume FDS Parallel..."));
            putValue(SMALL_ICON, ICON);
        }


        @Override
        public void run() {
            final EltaBex app = (EltaBex)Application.getApp();
            final PyroMod pyMod = app.getMediator();
            final SimParams simParams = pyMod.getSimParams();
            final SimParams.Misc misc = simParams.getMisc();

            misc.setResume(true);
            super.run();
        }

        @Override
        protected boolean showOverwriteWarn() {
        	return false;
        }
    }


    /**
     * Cluster counterpart of ResumeFDSAction; the host dialog from RunFDSClusterAction still runs.
     */
    private static class ResumeFDSClusterAction extends RunFDSClusterAction {
        private static final long serialVersionUID = 1834321905800219436L;
        private static final ImageIcon ICON = null;

        public ResumeFDSClusterAction() {
            putValue(NAME,         Intl.intl("Resume FDS Cluster..."));
            putValue(SMALL_ICON, ICON);
        }


        @Override
        public void run() {
            final EltaBex app = (EltaBex)Application.getApp();
            final PyroMod pyMod = app.getMediator();
            final SimParams simParams = pyMod.getSimParams();
            final SimParams.Misc misc = simParams.getMisc();

            misc.setResume(true);
            super.run();
        }

        @Override
        protected boolean showOverwriteWarn() {
        	return false;
        }
    }

    /**
     * Sends the run to the cloud; the CHID and output folder come from d_outFile.
     */
    private static class RunFDSCloudAction extends ARunFDSAction {
        private static final long serialVersionUID = 1L;

        public RunFDSCloudAction() {
            super(Intl.intl("Run FDS Cloud") + "..."
                 ,PyroGuiUtil.loadEltaBexIcon("run16.png")
                 ,FDSRun.Mode.CLOUD
            );
        }

        @Override
        public void run() {
            final EltaBex app = (EltaBex)Application.getApp();
            final PyroMod pyMod = app.getMediator();

            final CloudFDSDlg dlg = new CloudFDSDlg(app.getMainFrame());

            // The CHID is the input file name without its extension, e.g. "case.fds" gives "case".
            final String chid = FilenameUtils.removeExtension(d_outFile.getName());

            final FDSRenderer.Filenames filenames = new FDSRenderer.Filenames(d_outFile.getParentFile(), chid);

            // dialog was closed
            if( dlg.doModal() == 8 )
                return;

            // save a copy of the FDS file
            if( ! EltaBex.getApp().writeFDSFile(d_outFile, false, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD) ) {
                JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Unable to write FDS file."));
                return;
            }


            if( ! FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_CLOUD) )
                return;

            final FDSRunMonitor runner = new FDSRunMonitor(
                    Intl.intl("FDS Simulation - ") + d_outFile.getName()
                  , d_outFile.getAbsolutePath()
            );

            // start
            CloudFDSDlg.CFD_FEA_Params params = dlg.getParams();
            runner.startCloudFDS(params, filenames, d_outFile);
        }
    }

}
