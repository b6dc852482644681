/*
 * Builds a Swing panel for choosing a uniform mesh by its cell counts along X, Y and Z, and keeps
 * derived readouts in step with those counts and the bounds held by the owning GridPanel. Edits to
 * any count field, or to the bounds, reach UpdateComponentsListener, which calls updateWarnings to
 * refresh the per-axis cell-size ratio labels, the displayed cell size and the cell totals. Totals
 * that include refinement are computed by a background task, and each new request cancels the one
 * before it. setValues loads counts from an existing grid or from defaults, and createGrid turns
 * the current counts into a new Grid between two given corners. Static helpers test whether a
 * grid's divisions are all equal in size.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.APyroObject;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.geom.Geometry;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.BackgroundCompute;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class RegularGridCreator implements GridCreator
{
	/**
	 * Formats with one to four decimals; updateCellSz picks the shortest one that still shows
	 * every cell size to within 1e-6.
	 */
	private static final DecimalFormat FMT1 = new DecimalFormat("0.0");
	private static final DecimalFormat FMT2 = new DecimalFormat("0.00");	
	private static final DecimalFormat FMT3 = new DecimalFormat("0.000");
	private static final DecimalFormat FMT4 = new DecimalFormat("0.0000");
	
	/**
	 * Ratio label icons: good at ratios up to 1.25, maybe above 1.25 and below 2, bad at 2 or
	 * more, and none when no ratio can be computed.
	 */
	private static final Icon ICON_GOOD = PyroGuiUtil.loadEltaBexIcon("good.png");
	private static final Icon ICON_MAYBE = PyroGuiUtil.loadEltaBexIcon("maybe.png");	
	private static final Icon ICON_BAD = PyroGuiUtil.loadEltaBexIcon("bad.png");
	private static final Icon ICON_NONE = PyroGuiUtil.loadEltaBexIcon("none.png");
	
	private PyroMod d_pyMod;
	
	private guiLabel d_labX;
	private guiLabel d_labY;
	private guiLabel d_labZ;
	
	private ValueField<Integer> d_fldX;
	private ValueField<Integer> d_fldY;
	private ValueField<Integer> d_fldZ;
	
	private guiLabel d_labWarnRatioX;
	private guiLabel d_labWarnRatioY;
	private guiLabel d_labWarnRatioZ;

	private guiLabel d_labCellsWithoutRefinement;
	private guiLabel d_labCellsIncludingRefinement;
	private guiLabel d_labTotalCellsInModel;
	private guiLabel d_labUnrefinedCells;
	private HTMLBtn d_btnRefinementWarnings;
	/**
	 * Pending refinement count, kept so that the next updateTotalCells can cancel it before
	 * starting another.
	 */
	private BackgroundCompute<RefinementZoneUtil.RefinementResults> d_cellCountCompute;
	
	private guiLabel d_labCellSz;
	
	private MultiLineLabel d_warningLabel;
	
	/**
	 * Grid last passed to setValues, or null; updateTotalCells swaps the freshly built grid in for
	 * it among all grids and copies its enabled flag.
	 */
	private Grid d_currentGrid;
	
	private guiPanel d_panel;
	private GridPanel d_gp;
	
	/**
	 * The panel must be built before setValues, because setValues writes into the count fields;
	 * setValues(null) seeds the defaults 50, 50 and 15.
	 */
	public RegularGridCreator(GridPanel gp)
	{
		d_pyMod = EltaBex.getApp().getMediator();
		
		d_gp = gp;
		d_panel = createPanel();
		
		setValues(null);

		updateWarnings();
	}
	
	@Override
	public guiPanel getPanel()
	{
		return d_panel;
	}
	
	private guiPanel createPanel()
	{
		guiPanel panel = new guiPanel();
		panel.setLayout(new MigLayout("insets 0, gapx 12"));
		
		// X is bounded by IntVR.above(3, true) and Y and Z by IntVR.above(1, true); validateData
		// also rejects a Y count of exactly 2.
		d_fldX = ValueFields.intFld(IntVR.above(3, true));
		d_fldY = ValueFields.intFld(IntVR.above(1, true));
		d_fldZ = ValueFields.intFld(IntVR.above(1, true));
	
		d_labX = new guiLabel(Intl.intl("X Cells") + ":");
		d_labWarnRatioX = mkRatioWarningLabel();
		
		panel.add(d_labX);
		panel.add(d_fldX);
		// MigLayout "wrap" ends the row after the ratio label, so each axis gets its own row of
		// label, field and warning; "wrap 12" adds a 12 pixel gap before the next row.
		panel.add(d_labWarnRatioX, "wrap");
		
		d_labY = new guiLabel(Intl.intl("Y Cells") + ":");
		d_labWarnRatioY = mkRatioWarningLabel();
		
		panel.add(d_labY);
		panel.add(d_fldY);
		panel.add(d_labWarnRatioY, "wrap");
		
		d_labZ = new guiLabel(Intl.intl("Z Cells") + ":");
		d_labWarnRatioZ = mkRatioWarningLabel();
		
		panel.add(d_labZ);
		panel.add(d_fldZ);
		panel.add(d_labWarnRatioZ, "wrap 12");

		d_labCellSz = new guiLabel();
		// Clicking the cell-size text opens a dialog for one edge length, and each axis count is
		// the extent divided by that length, rounded; e.g. an extent of 5.0 with size 0.2 gives 25
		// cells.
		d_labCellSz.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				CellSizeEditorDlg dlg = new CellSizeEditorDlg(
						SwingUtilities.getWindowAncestor(d_labCellSz));
				
				if(dlg.doModal() == 1)
				{
					try
					{
						Unit dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
						double newSize = dlg.getSizeValue().get(dispUnit);
						// Non-positive sizes are ignored, so the divisions below cannot give
						// infinite or negative counts.
						if(newSize <= 0) return;
						
						// Bounds that cannot be read throw here, before any field is set; the
						// catch prints the trace and the counts stay as they were.
						double dx = d_gp.tryGetMaxX().sub(d_gp.tryGetMinX()).get(dispUnit);
						double dy = d_gp.tryGetMaxY().sub(d_gp.tryGetMinY()).get(dispUnit);
						double dz = d_gp.tryGetMaxZ().sub(d_gp.tryGetMinZ()).get(dispUnit);
						
						int numX = (int)Math.round(dx / newSize);
						int numY = (int)Math.round(dy / newSize);
						int numZ = (int)Math.round(dz / newSize);
						
						d_fldX.setValue(numX);
						d_fldY.setValue(numY);
						d_fldZ.setValue(numZ);
					}
					catch(Exception exception)
					{
						exception.printStackTrace();
					}
				}
			}
		});
		d_labCellsWithoutRefinement = new guiLabel();
		d_labCellsIncludingRefinement = new guiLabel();
		d_labUnrefinedCells = new guiLabel();
		d_labTotalCellsInModel = new guiLabel();
		d_btnRefinementWarnings = new HTMLBtn(Intl.intl("There were some problems applying Refinement Zones to this mesh."));
		panel.add(d_labCellSz, "span, wrap 12");
		panel.add(d_labCellsWithoutRefinement, "span, wrap 6");
		panel.add(d_labCellsIncludingRefinement, "span, wrap 6");
		panel.add(d_labUnrefinedCells, "span, wrap 6");
		panel.add(d_labTotalCellsInModel, "span, wrap 6");
		panel.add(d_btnRefinementWarnings, "span, wrap 12");

		d_warningLabel = new MultiLineLabel(Intl.intl(
			"The number of cells is potentially inefficient."
			+ " For maximum efficiency, the number should be factorable by 2, 3 and 5."));
		d_warningLabel.setColumns(40);
		d_warningLabel.setForeground(Color.blue);
		d_warningLabel.setVisible(false);
		
		panel.add(d_warningLabel, "span, wrap");
		
		// One listener instance serves all three fields and the bounds, so any of these edits runs
		// updateWarnings.
		UpdateComponentsListener ucl = new UpdateComponentsListener();

		d_fldX.addValueChangeListener(ucl);
		d_fldY.addValueChangeListener(ucl);
		d_fldZ.addValueChangeListener(ucl);
		d_gp.addBoundsValueChangeListener(ucl);
		
		// fix the size of the ratio warnings so the panel doesn't resize when they update
		Dimension minSize = calcMinWarningLblSize(d_labWarnRatioX);
		// The size is measured on the X label only and applied to all three, because they share
		// the same font and text pattern.
		d_labWarnRatioX.setPreferredSize(minSize);
		d_labWarnRatioY.setPreferredSize(minSize);
		d_labWarnRatioZ.setPreferredSize(minSize);

		return panel;
	}
	
	/**
	 * Refreshes all three derived displays; each one reads the fields and bounds on its own and
	 * quietly stops on bad input.
	 */
	public void updateWarnings()
	{
		updateRatioWarnings();	
		updateCellSz();
		updateTotalCells();
	}
	
	private guiLabel mkRatioWarningLabel()
	{
		// The text still holds the untranslated %r placeholder; updateRatioWarnings clears it, and
		// getWarning later replaces it.
		guiLabel labWarn = new guiLabel(Intl.intl("Cell Size Ratio: %r"));
		labWarn.setIcon(ICON_NONE);
		String base = Intl.intl(
				"<html>Ratio of this cell dimension to the shortest.<br>"
			+ "For best results, use cubic cells (ratio of 1.0).");
		labWarn.setToolTipText(base);
		return labWarn;
	}

	public void updateTotalCells()
	{
		// When the panel's data fail validation (with no dialogs and no changes), all four counts
		// go blank and the warnings button is hidden and unwired.
		if(!d_gp.validateData(false, false))
		{
			d_labCellsWithoutRefinement.setText(String.format(Intl.intl("Number of cells, ignoring refinement: %s"), ""));
			d_labCellsIncludingRefinement.setText(String.format(Intl.intl("Number of cells, including refinement: %s"), ""));
			d_labUnrefinedCells.setText(String.format(Intl.intl("Unrefined number of cells: %s"), ""));
			d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"), ""));
			d_btnRefinementWarnings.clearListeners();
			d_btnRefinementWarnings.setVisible(false);
			return;
		}
		
		Grid oldGrid = d_currentGrid;
		final Grid newGrid = d_gp.getGrid();
		// The candidate grid takes the enabled flag of the grid being edited, or is enabled when
		// there is none, so the enabled filter below keeps it whenever the edited grid would
		// count.
		newGrid.setEnabled(oldGrid == null || oldGrid.isEnabled());
		
		// The edited grid is replaced by the candidate so the totals reflect the unsaved counts;
		// disabled grids and refinements are left out.
		Collection<Grid> allGrids = d_pyMod.getGridManager().flatten(Grid.class).stream()
				.map(grid -> grid == oldGrid ? newGrid : grid)
				.filter(APyroObject::isEnabled).toList();
		Collection<GridRefinement> allRefinements = d_pyMod.getGridManager().flatten(GridRefinement.class, APyroObject::isEnabled);
		// Counts use the default locale's grouping, e.g. 37500 becomes "37,500" in an English
		// locale.
		Function<Long, String> formatCells = i -> NumberFormat.getNumberInstance(Locale.getDefault()).format(i);
		d_labCellsWithoutRefinement.setText(String.format(Intl.intl("Number of cells, ignoring refinement: %s"), formatCells.apply(newGrid.getNumCells())));

		if (d_cellCountCompute != null)
			d_cellCountCompute.cancel();
		
		WarningReport<SimError> warnings = SimError.makeWarningReport();
		// The work lambda refines every enabled grid and collects warnings into this call's own
		// report. The result callback fills in this grid's counts and the model total. The last
		// callback shows "Calculating..." and hides the button.
		d_cellCountCompute = BackgroundCompute.start(
			50,
			() -> RefinementZoneUtil.refineMeshes(allGrids, allRefinements, warnings::addWarning),
			results -> {
				d_labCellsIncludingRefinement.setText(String.format(Intl.intl("Number of cells, including refinement: %s"), formatCells.apply(RefinementZoneUtil.countCells(results, newGrid))));
				d_labUnrefinedCells.setText(String.format(Intl.intl("Unrefined number of cells: %s"), formatCells.apply(RefinementZoneUtil.countUnrefinedCells(results, newGrid))));
				d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"), formatCells.apply(RefinementZoneUtil.countAllCells(results))));
				
				// The button appears only when a warning names the candidate grid among its cause
				// objects; listeners are cleared before one is added, so repeated results do not
				// stack dialogs.
				boolean hasWarning = warnings.getWarnings().stream().flatMap(warning -> warning.causeObjs.stream())
										 .anyMatch(obj -> obj == newGrid);
				
				if (hasWarning)
				{
					d_btnRefinementWarnings.setVisible(true);
					d_btnRefinementWarnings.clearListeners();
					d_btnRefinementWarnings.addActionListener(evt -> {
						WarningDlg<SimError> dlg = new WarningDlg<SimError>(
							EltaBex.getApp().getActiveFrame(),
							Intl.intl("Mesh Refinement Warnings"),
							Intl.intl("There were some problems applying mesh refinements."),
							warnings);
						dlg.doModal();
					});
				}
				else
				{
					d_btnRefinementWarnings.clearListeners();
					d_btnRefinementWarnings.setVisible(false);
				}
			},
			500,
			() -> {
				d_labCellsIncludingRefinement.setText(String.format(Intl.intl("Number of cells, including refinement: %s"), Intl.intl("Calculating...")));
				d_labUnrefinedCells.setText(String.format(Intl.intl("Unrefined number of cells: %s"), Intl.intl("Calculating...")));
				d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"), Intl.intl("Calculating...")));
				d_btnRefinementWarnings.setVisible(false);
				d_btnRefinementWarnings.clearListeners();
			}
		);
	}
	
	/**
	 * Scales each value by 10^n and returns true if any lands farther than tol from the nearest
	 * integer, meaning it needs more than n decimals; e.g. with n=2, 0.125 becomes 12.5 (true),
	 * while 0.25 becomes 25 (false).
	 */
	private boolean isSensitiveToNDigits(int n, double tol, double... values)
	{
		int mult = 1;
		
		for(int i = 0; i < n; i++)
			mult *= 10;
		
		for(double value : values)
		{
			int ival = (int)Math.round(value * mult);
			double dval = value * mult;

			if(tol < Math.abs(dval - ival))
				return true;			
		}
		
		return false;
	}
	
	public void updateCellSz()
	{
		int x, y, z;
		double dx, dy, dz;
		
		try
		{
			Unit dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
			x = Integer.parseInt(d_fldX.getText());
			y = Integer.parseInt(d_fldY.getText());
			z = Integer.parseInt(d_fldZ.getText());
			
			// Non-positive counts or extents return early and leave the label showing its previous
			// text.
			if(x < 1 || y < 1 || z < 1)
				return;
			
			dx = d_gp.tryGetMaxX().get(dispUnit) - d_gp.tryGetMinX().get(dispUnit);
			dy = d_gp.tryGetMaxY().get(dispUnit) - d_gp.tryGetMinY().get(dispUnit);
			dz = d_gp.tryGetMaxZ().get(dispUnit) - d_gp.tryGetMinZ().get(dispUnit);
			
			if(dx <= 0 || dy <= 0 || dz <= 0)
				return;
		}
		catch(Throwable t)
		{
			// can't do anything about it.			
			return;
		}
		
		// pick the DecimalFormat based on if too many decimal places are insignificant
		double szX = dx / x;
		double szY = dy / y;
		double szZ = dz / z;
		
		DecimalFormat fmt;
		final double tol = 1e-6;
		
		// Tries 3, 2 and 1 decimals in turn; e.g. sizes 0.2, 0.25 and 0.125 pass at 3 digits but
		// 0.125 fails at 2 (12.5), so FMT3 is used and 0.125 prints in full.
		if(isSensitiveToNDigits(3, tol, szX, szY, szZ))
			fmt = FMT4;
		else if(isSensitiveToNDigits(2, tol, szX, szY, szZ))
			fmt = FMT3;
		else if(isSensitiveToNDigits(1, tol, szX, szY, szZ))
			fmt = FMT2;
		else
			fmt = FMT1;
		
		String sz = fmt.format(dx / x) + " x " + fmt.format(dy / y) + " x " + fmt.format(dz / z);
		// The link markup makes the size look clickable; the click itself is handled by the mouse
		// listener added in createPanel.
		String text = "<html>" + String.format(Intl.intl("Cell Size (%1$s): "), d_gp.getUnit().toString()) +
				"<a href=\"BLAH\">" + sz + "</a></html>"; 
		d_labCellSz.setText(text);
	}
	
	/**
	 * Orange darkened four times, used as the text color for ratios of 2 or more.
	 */
	private static final Color ORANGE_TEXT = Color.ORANGE.darker().darker().darker().darker();
	
	public void updateRatioWarnings()
	{
		// All three labels are reset to blank text, no icon and normal color first, so an early
		// return leaves them neutral instead of showing stale ratios.
		d_labWarnRatioX.setText("");
		d_labWarnRatioY.setText("");
		d_labWarnRatioZ.setText("");
		
		d_labWarnRatioX.setIcon(ICON_NONE);
		d_labWarnRatioY.setIcon(ICON_NONE);
		d_labWarnRatioZ.setIcon(ICON_NONE);
		
		d_labWarnRatioX.setForeground(d_labTotalCellsInModel.getForeground());
		d_labWarnRatioY.setForeground(d_labTotalCellsInModel.getForeground());
		d_labWarnRatioZ.setForeground(d_labTotalCellsInModel.getForeground());
		
		int x, y, z;
		double dx, dy, dz;
		
		try
		{
			Unit dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
			x = Integer.parseInt(d_fldX.getText());
			y = Integer.parseInt(d_fldY.getText());
			z = Integer.parseInt(d_fldZ.getText());
			
			if(x < 1 || y < 1 || z < 1)
				return;
			
			dx = d_gp.tryGetMaxX().get(dispUnit) - d_gp.tryGetMinX().get(dispUnit);
			dy = d_gp.tryGetMaxY().get(dispUnit) - d_gp.tryGetMinY().get(dispUnit);
			dz = d_gp.tryGetMaxZ().get(dispUnit) - d_gp.tryGetMinZ().get(dispUnit);
			
			if(dx <= 0 || dy <= 0 || dz <= 0)
				return;
		}
		catch(Throwable t)
		{
			// can't do anything about it.			
			return;
		}
		
		if(dx <= 0 || dy <= 0 || dz <= 0)
			return;
		
		double szX = dx / x;
		double szY = dy / y;
		double szZ = dz / z;
		
		// The smallest cell size is the reference, so the axis that has it always shows a ratio of
		// 1.00.
		double smallCell = min(szX, szY, szZ);
		
		updateRatioWarning(d_labWarnRatioX, x, szX, smallCell);
		updateRatioWarning(d_labWarnRatioY, y, szY, smallCell);
		updateRatioWarning(d_labWarnRatioZ, z, szZ, smallCell);
	}
	
	/**
	 * Puts in the text for ratio 10000 with 10000 suggested cells, reads the preferred size, then
	 * restores the original text.
	 */
	private static Dimension calcMinWarningLblSize(guiLabel sampleLbl)
	{
		String txt = sampleLbl.getText();
		
		String warning = getWarning(10000, 10000.0);
		sampleLbl.setText(warning);
		
		Dimension size = sampleLbl.getPreferredSize();
		
		sampleLbl.setText(txt);
		
		return size;
	}
	
	/**
	 * The ratio is shown with two decimals, and the suggestion is added only above 1.25; e.g.
	 * ratio 1.5 with 30 wanted gives "Cell Size Ratio: 1.50 (suggested cells: 30)".
	 */
	private static String getWarning(int cellsWanted, double ratio)
	{
		String warnBase = Intl.intl("Cell Size Ratio: %r");
		String strRat = FMT2.format(ratio);
		warnBase = warnBase.replaceFirst("%r", strRat);
		
		if(ratio > 1.25)
		{
			String subBase = " " + Intl.intl("(suggested cells: %s)");
			subBase = subBase.replaceFirst("%s", Integer.toString(cellsWanted));
			warnBase += subBase;
		}
		
		return warnBase;
	}
	
	private static void updateRatioWarning(guiLabel lbl, int count, double sz, double smallCell)
	{
		// want is the count scaled by the ratio and truncated, i.e. the count that would shrink
		// this axis's cells to smallCell; e.g. an extent of 10 over 20 cells gives 0.5, and
		// against 0.25 the ratio is 2.0, want is 40, and the label gets the bad icon and orange
		// text.
		double ratio = sz / smallCell;
		
		int want = (int)(ratio * count);
		
		String warning = getWarning(want, ratio);
		
		lbl.setText(warning);
		
		if(ratio >= 2)
		{
			lbl.setIcon(ICON_BAD);
			lbl.setForeground(ORANGE_TEXT);
		}
		else if(ratio > 1.25)
			lbl.setIcon(ICON_MAYBE);
		else
			lbl.setIcon(ICON_GOOD);
	}
	
	/**
	 * Requires at least one value and returns the smallest of all given values.
	 */
	private double min(double v1, double... vals)
	{
		double min = v1;
		
		for(double v : vals)
			min = Math.min(min, v);
		
		return min;
	}
	
	/**
	 * Forwards both property and item changes to updateWarnings.
	 */
	private class UpdateComponentsListener implements PropertyChangeListener, ItemListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			updateWarnings();
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			updateWarnings();
		}
	}
	
	@Override
	public String getPanelName()
	{
		return Intl.intl("Uniform");
	}

	@Override
	public void setValues(Grid g)
	{
		// Stored before the fields are set, since updateTotalCells reads it to decide which grid
		// to replace and which enabled flag to copy.
		d_currentGrid = g;
		
		if(g != null)
		{
			// Counts come from the number of division entries per axis, not from their sizes, so a
			// nonuniform grid loads only its counts.
			d_fldX.setValue(g.getXDivisions().length);
			d_fldY.setValue(g.getYDivisions().length);
			d_fldZ.setValue(g.getZDivisions().length);
		}
		else
		{
			d_fldX.setValue(50);
			d_fldY.setValue(50);
			d_fldZ.setValue(15);
		}
		
		updateWarnings();
	}

	@Override
	public void calcCellSizes()
	{
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Only a Y count of exactly 2 is rejected here; the message appears only when showWarn is
		// true.
		if(d_fldY.getValue() == 2)
		{
			if(showWarn)
				guiDialog.showInvalidEntryMessage(d_panel, Intl.intl("Invalid Y cells, must use at least 3 cells for 3-D simulations."));
			
			return false;
		}
		
		return true;
	}
		
	public int getNumX()
	{
		return d_fldX.getValue();
	}
	
	public int getNumY()
	{
		return d_fldY.getValue();
	}
	
	public int getNumZ()
	{
		return d_fldZ.getValue();
	}

	@Override
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt)
	{
		// The grid is named "Mesh" and spans minPt to maxPt, using the counts currently in the
		// fields.
		return new Grid("Mesh", minPt, maxPt, getNumX(), getNumY(), getNumZ());
	}

	/**
	 * True only when the divisions along every axis are uniform.
	 */
	public static boolean isGridRegular(Grid g)
	{
		return isUniform(g.getXDivisions()) && isUniform(g.getYDivisions())
				&& isUniform(g.getZDivisions());
	}

	/**
	 * Compares each size with the first in Geometry.LU, within MeshmakerGridCreator.TOL; an empty
	 * array counts as uniform.
	 */
	public static boolean isUniform(UnitDouble[] sizes)
	{
		if(sizes.length == 0)
			return true;
		
		double first = sizes[0].getValue(Geometry.LU);
		
		for(int i = 1; i < sizes.length; i++)
		{
			double second = sizes[i].getValue(Geometry.LU);
			
			if(theUtil.eq(first, second, MeshmakerGridCreator.TOL) == false)
				return false;
		}
		
		return true;
	}
	
	private class CellSizeEditorDlg extends guiDialog
	{
		private static final long serialVersionUID = 4953734602941220191L;
		
		private ValueField<UnitDouble> d_sizeFld;
		
		public CellSizeEditorDlg(Window owner)
		{
			super(owner, "Set cell size", 9);
			// The field starts at 0.2 m and is shown in the current length display unit; the click
			// handler reads it back in that unit.
			d_sizeFld = ValueFields.udFld(new UnitDouble(0.2, SI.METER), UnitSystem.getSource(UnitSystem.LENGTH));
			GridBagHelper gbh = new GridBagHelper(getDialogPane());
			gbh.add(new guiLabel(Intl.intl("Cell Size:")), d_sizeFld);
			gbh.finalizeRows();
		}
	
		public UnitDouble getSizeValue()
		{
			return d_sizeFld.getValue();
		}
	}
}
