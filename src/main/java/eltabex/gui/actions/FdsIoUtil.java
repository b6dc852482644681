package eltabex.gui.actions;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;

import org.apache.commons.io.FilenameUtils;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Collection of convenience methods useful when reading and writing FDS input and output files.
 */
public class FdsIoUtil {
	/** FDS input file */
	public final static int FDSFILE_INPUT = 0;
	/** FDS general output file */
	public final static int FDSFILE_OUTPUT = 1;
	/** Smokeview output file */
	public final static int FDSFILE_SMOKEVIEW = 2;
	/** HRR output file */
	public final static int FDSFILE_HRR = 3;
	/** DEVC output file */
	public final static int FDSFILE_DEVC = 4;
	/** CTRL output file */
	public final static int FDSFILE_CTRL = 5;
	
	/**
	 * Check whether a model is an ensemble of low consequence warnings or a set of critical errors, and continue running the simulation according to the resolution of diagnostics.
	 * <p>
	 * Since this triggers its own refinement, it should only be used as a last-resort call. It should generally favor {@link #validateModel(EltaBex, PyroMod, RefinementZoneUtil.RefinementResults, WarningReport, FDSRenderer.RENDER_ORIGIN) validateModel()} instead.
	 * </p>
	 * 
	 * @param app				a reference to the EltaBex application
	 * @param pyMod				a reference to the model
	 * @param callFrom			where the validation was requested from
	 * 
	 * @return	whether or not the user wishes to simulate the model
	 */
	public static boolean validateModel(EltaBex app, PyroMod pyMod, FDSRenderer.RENDER_ORIGIN callFrom) {
		// Refinement warnings are collected here so PriorWarningsValidation can show them later,
		// together with the other checks.
		WarningReport<SimError> warnings = SimError.makeWarningReport();
		// This refinement runs on every call, which is why the overload taking existing results is
		// preferred.
		RefinementZoneUtil.RefinementResults r = RefinementZoneUtil.refineMeshesNoInterrupt(pyMod, warnings::addWarning);
		return validateModel(app, pyMod, r, warnings, callFrom);
	}
	
	/**
	 * Check whether a model is an ensemble of low consequence warnings or a set of critical errors, and continue running the simulation according to the resolution of diagnostics.
	 * 
	 * @param app				a reference to the EltaBex application
	 * @param pyMod				a reference to the model
	 * @param refinementResults	the refinement results that overlap detection will use to acquire leaf meshes
	 * @param priorWarnings		any warnings or errors from prior calculations under test
	 * @param callFrom			where the validation was requested from
	 * 
	 * @return	whether or not the user wishes to simulate the model
	 */
	public static boolean validateModel(EltaBex app, PyroMod pyMod, RefinementZoneUtil.RefinementResults refinementResults, WarningReport<SimError> priorWarnings, FDSRenderer.RENDER_ORIGIN callFrom) {
		// One GeomNamelistValidation instance is shared by the three GEOM rules below.
		GeomNamelistValidation geomVal = new GeomNamelistValidation(app, pyMod);
		// Rules run in this order and any of them can end the run, so a later rule is reached only
		// when every earlier one found nothing or was ignored.
		List<ARunFDSValidation> validationRules = Arrays.asList(new ExposedOverlapValidation(app, pyMod, refinementResults),
				new FlameConditionValidation(app, pyMod), new VentCollapseValidation(app, pyMod),
				new AspiratorSamplerValidation(app, pyMod), new MPIProcessConflictValidation(app, pyMod, callFrom),
				new DomainSealedValidation(app, pyMod), new Domain3DHeatTransferModelValidation(app, pyMod),
				new GeomNamelistValidation.GeomControlValidation(geomVal, app, pyMod), new GeomNamelistValidation.GeomHt3dValidation(geomVal, app, pyMod),
				new GeomNamelistValidation.GeomBurnAwayValidation(geomVal, app, pyMod), new DefaultStopTimeValidation(app, pyMod),
				new FuelMolecularWeightValidation(app, pyMod), new SimpleReactionValidation(app, pyMod)
		);
		for (ARunFDSValidation rule : validationRules) {
			Collection<IPyroObject> warnFor = rule.validateModel();
			if (!warnFor.isEmpty()) {
				guiDialog dlg = rule.getPrompt(app.getMainFrame(), warnFor.size());
				int userSelection = dlg.doModal();
				// get() can carry side effects, such as changing render settings or queuing a
				// selection, and runs once for each rule with findings.
				boolean ignoreWarning = rule.getResponse(userSelection, warnFor).get();
				// A declined rule returns at once; later rules and the warning dialog are not
				// shown.
				if (!ignoreWarning)
					return false;
			}
		}

		// test for other warnings and errors
		WarningReport<SimError> warnings = SimError.makeWarningReport();
		// These checks feed one combined report, shown in a single dialog after all rule prompts
		// were passed.
		List<ISimErrorValidation> simErrorValidations = List.of(
				new PriorWarningsValidation(priorWarnings)
		);
		for(ISimErrorValidation val : simErrorValidations)
			val.addWarnings(warnings);
		
		// if there is a warning, show the warning report to the user
		if(!warnings.isEmpty()) {
			// Any critical entry switches the dialog title, text and severity, and removes the
			// Ignore option.
			Collection<? extends SimError> criticalErrors = theUtil.filter(warnings.getWarnings(), e -> e.level == SimError.Level.CRITICAL);
			Collection<? extends SimError> moderateErrors = theUtil.filter(warnings.getWarnings(), e -> e.level == SimError.Level.MODERATE);
			
			// Dialog buttons are bit flags: 16 | 8 offers both buttons; with critical errors only
			// 8 is offered.
			int ignore = 16;
			WarningDlg<SimError> dlg = new WarningDlg<>(app.getActiveFrame(), // the simulation is launched from this frame so it seems a reasonable place to position a dialog over
					criticalErrors.isEmpty() ? Intl.intl("Model Warnings") : Intl.intl("Model Errors"),
					criticalErrors.isEmpty() ? Intl.intl("The following issues might cause problems with the simulation. What would you like to do?") : Intl.intl("The following errors must be fixed before continuing."),
					warnings,
					(criticalErrors.isEmpty() ? (ignore | 8) : 8), // critical errors cannot be ignored
					criticalErrors.isEmpty() ? WarningDlg.Severity.WARNING :  WarningDlg.Severity.ERROR);
			// When flag 16 is left out, no Ignore button is expected, hence the null check.
			JButton ignoreBtn = dlg.getButton(ignore);
			if(ignoreBtn!=null) {
				ignoreBtn.setPreferredSize(null); // let the button size itself to its new text
				ignoreBtn.setText(Intl.intl("Ignore"));
			}
			// Only the Ignore result continues; any other result, including closing the dialog,
			// stops the run.
			if(dlg.doModal()!=ignore)
				return false;// the user has chosen not to continue despite warnings
		}

		return true; // the user has chosen to continue despite warnings or the model is without issues
	}

	/**
	 * Generate a default input file for the supplied file and model for its .psm state.
	 * 
	 * @param pyMod		the model state that will be serialized
	 * @param psmFile	the location of the model state file on disk
	 * @return			the default FDS input file name for given state
	 */
	public static File getDefaultFDSInputFile(PyroMod pyMod, File psmFile) {
		// find the default scenario for this state
		String chid = FDSRenderer.generateChid(psmFile.getName(), FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));
		// The CHID comes from the .psm file name and the default scenario name.
		return getDefaultFDSInputFile(psmFile, chid);
	}

	/**
	 * Get the default FDS input file supplied a known model state (PSM) file and a known CHID.
	 * 
	 * @param psmFile	the location of the model state file on disk
	 * @param chid		the canonical identifier
	 * @return			the default FDS input file name
	 */
	public static File getDefaultFDSInputFile(File psmFile, String chid) {
		// The input file sits in a folder named after the CHID beside the .psm file; CHID run1
		// gives run1/run1.fds.
		return new File(new File(psmFile.getParentFile(), chid), chid + ".fds");
	}

	/**
	 * Retrieve the full set of known FDS simulation files. There is no implication any of these files exist, but they all take up sequential array indices from 0-5.
	 * 
	 * @param fdsFile	the FDS input file
	 * @return			the other essential files to identify the extent of a single FDS input file
	 */
	public static File[] getFDSFiles(File fdsFile) {
		// Only the last extension is removed, so case.v2.fds gives the base name case.v2.
		String basename = FilenameUtils.removeExtension(fdsFile.getName());
		// The order must match the FDSFILE_* constants, which index this array.
		return new File[] {
				fdsFile,
				new File(fdsFile.getParentFile(), basename + ".out"),
				new File(fdsFile.getParentFile(), basename + ".smv"),
				new File(fdsFile.getParentFile(), basename + "_hrr.csv"),
				new File(fdsFile.getParentFile(), basename + "_devc.csv"),
				new File(fdsFile.getParentFile(), basename + "_ctrl.csv")
		};
	}
}
