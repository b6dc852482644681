package eltabex.gui.actions;

import eltabex.domain.SimError;

import thunderheadeng.util.WarningReport;

/**
 * A check that passes on errors and warnings that were collected earlier so they can be reported to the user
 */
public class PriorWarningsValidation implements ISimErrorValidation {

	/**
	 * The caller's report; its entries are read when addWarnings runs.
	 */
	private final WarningReport<SimError> d_priorWarnings;
	
	public PriorWarningsValidation(WarningReport<SimError> priorWarnings) {
		d_priorWarnings = priorWarnings;
	}
	
	/**
	 * Copies the prior warnings into the given report.
	 */
	@Override
	public void addWarnings(WarningReport<SimError> e) {
		// Entries are added one by one in the order getWarnings returns them.
		for(SimError se : d_priorWarnings.getWarnings())
			e.addWarning(se);
	}

}
