package eltabex.gui.actions;

import eltabex.domain.SimError;

import thunderheadeng.util.WarningReport;

/**
 * A check that contributes its errors and warnings to a {@link WarningReport}.
 */
public interface ISimErrorValidation {
	/**
	 * Adds any warning or error conditions found by this check to the given report.
	 * 
	 * @param e	the report to store the results of the check to
	 */
	public void addWarnings(WarningReport<SimError> e);
}
