/*
 * A dialog for choosing a refine or a coarsen factor from 1 to 4 for the selected meshes.
 * Radio-button changes and field-value changes all go to the dialog, which queues a recount. The
 * recount scales each grid's division counts on every axis by the chosen factor. It then shows the
 * cell count for the selected meshes, and that count plus the unselected meshes at factor 1.
 */
package eltabex.gui.grid;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.SwingConstants;

import eltabex.Intl;
import eltabex.domain.Grid;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IntVR;

/**
 * This class represents the Mesh Refinement dialog box.
 * 
 */

public class RefineMeshDlg extends guiDialog
implements ItemListener, PropertyChangeListener
{
	
	private static final long serialVersionUID = -3219072534524758124L;
	private guiRadioButton d_rbFine = new guiRadioButton(Intl.intl("Refine Factor:"));
	private guiRadioButton d_rbCoarse;
	private ValueField<Integer> d_fldFine = ValueFields.intFld(1, IntVR.between(1, 4, true, true));
	private ValueField<Integer> d_fldCoarse;
	private Runnable d_updateCellCount;
	
	/**
	 * Constructs a new RefineMeshDlg object.
	 * 
	 */
	public RefineMeshDlg(
		Window owner,
		Collection<Grid> selectedGrids,
		Collection<Grid> unselectedGrids
	)
	{
		
		super(owner, Intl.intl("Refine Mesh"), 9);
		
		d_fldFine.setCommitOnValidEdit(true);
		d_rbCoarse = new guiRadioButton(Intl.intl("Coarsen Factor:"));
		d_fldCoarse = ValueFields.intFld(1, IntVR.between(1, 4, true, true));
		d_fldCoarse.setCommitOnValidEdit(true);
		
		new guiButtonGroup(d_rbFine, d_rbCoarse);
				
		// The default is set before the item listeners are attached, so it triggers no recount;
		// the constructor queues the first one itself at the end.
		d_rbFine.setSelected(true);
		d_rbCoarse.addItemListener(this);
		d_fldCoarse.addValueChangeListener(this);
		d_rbFine.addItemListener(this);
		d_fldFine.addValueChangeListener(this);
		
		guiTextField numCells = new guiTextField();
		numCells.setHorizontalAlignment(SwingConstants.RIGHT);
		numCells.setEditable(false);
		guiTextField totalCells = new guiTextField();
		totalCells.setHorizontalAlignment(SwingConstants.RIGHT);
		totalCells.setEditable(false);
		
		LinkStatus.link(d_rbFine, d_fldFine);
		LinkStatus.link(d_rbCoarse, d_fldCoarse);
		
		GridBagHelper baggins = new GridBagHelper(getDialogPane());
		
		baggins.addFilledRow(new guiLabel(Intl.intl("Please enter a value from 1 to 4:")));
		
		baggins.addIdentRow(d_rbFine, d_fldFine);
		baggins.addIdentRow(d_rbCoarse, d_fldCoarse);
		
		baggins.addFilledRow(new TitleSeparator(Intl.intl("Resulting Cells (Excluding Refinement Zones)")));
		
		baggins.addIdentRow(new guiLabel(Intl.intl("Selected Meshes:")), numCells);
		baggins.addIdentRow(new guiLabel(Intl.intl("All Meshes:")), totalCells);
		
		// Captures the two display fields and the grid collections, so later recounts reuse the
		// same ones.
		d_updateCellCount = new Runnable() {
			
			@Override
			public void run() {
				// update the total cell counts after changing factors
				double value = 1;
				if (isRefine()) {
					// An invalid entry returns early, leaving the previously shown counts in
					// place.
					if (!d_fldFine.validateData(false, false)) {
						return;
					}
					value = d_fldFine.getValue();
				}
				else if (isCoarsen()) {
					if (!d_fldCoarse.validateData(false, false)) {
						return;
					}
					// Coarsening uses the reciprocal, so a factor of 2 becomes 0.5.
					value = 1 / (double) d_fldCoarse.getValue();
				}
				long targetMeshCells = countCells(selectedGrids, value);
				long otherCells = countCells(unselectedGrids, 1);
				numCells.setValue(Long.toString(targetMeshCells));
				totalCells.setValue(Long.toString(targetMeshCells + otherCells));
				
			}
		};
		updateCellCount();
		
	}

	/**
	 * Each axis is scaled and floored at 1 before the three are multiplied. The running total is
	 * truncated to long after each grid is added. For example, divisions of 10, 10 and 3 at factor
	 * 0.25 give 2.5 × 2.5 × 1 = 6.25, which adds 6 when n is 0.
	 */
	public static long countCells(Collection<Grid> grids, double factor)
	{
		long n = 0;
		for (Grid g : grids) {
			n += Math.max(1, g.getXDivisions().length * factor)
				* Math.max(1, g.getYDivisions().length * factor)
				* Math.max(1, g.getZDivisions().length * factor);
		}
		return n;
	}
	
	public boolean isCoarsen()
	{
		return d_rbCoarse.isSelected();
	}

	public boolean isRefine()
	{
		return d_rbFine.isSelected();
	}

	/**
	 * Returns the same factor the recount uses: the refine value itself, or 1 divided by the
	 * coarsen value.
	 */
	public double getValue()
	{
		if(isRefine())
			return ((Integer) d_fldFine.getValue()).intValue();
		else
			return 1.0 / ((Integer) d_fldCoarse.getValue()).intValue();
	}
	
	private void updateCellCount()
	{
		// Runs the recount later on the event dispatch thread, after the event that triggered it
		// has finished.
		EventQueue.invokeLater(d_updateCellCount);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		updateCellCount();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		updateCellCount();
	}
	
}
