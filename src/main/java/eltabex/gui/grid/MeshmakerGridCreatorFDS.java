package eltabex.gui.grid;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;

import net.miginfocom.swing.MigLayout;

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
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.BackgroundCompute;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.WarningReport;

/**
 * This class allows a user to create a non-uniform grid by portions of a
 * domain length. The user specifies the number of cells and the length
 * of each portion of the domain in either the x, y, or z directions.
 * The panel also shows the resulting number of cells, with and without
 * refinement zones.
 * 
 * 
 */
public class MeshmakerGridCreatorFDS extends MeshmakerGridCreator
{
	
    /**
     * The mediator is fetched once, when this creator is constructed, and is reused for every cell
     * count.
     */
    private PyroMod d_pyMod = EltaBex.getApp().getMediator();
    
    private final guiLabel d_labCellsWithoutRefinement, d_labCellsIncludingRefinement, 
    	d_labUnrefinedCells, d_labTotalCellsInModel;
    private final HTMLBtn d_btnRefinementWarnings;
    private BackgroundCompute<RefinementZoneUtil.RefinementResults> d_cellCountCompute;
	
    private final GridPanel d_gridDlg;
	private final guiPanel d_panel;
	private Grid d_currentGrid;
	
	/**
	 * Constructs a MeshmakerGridCreatorFDS object
	 * 
	 */
	public MeshmakerGridCreatorFDS(GridPanel dlg)
	{
		super();
		
		d_gridDlg = dlg;
	    d_panel = new guiPanel();
	    d_panel.setLayout(new MigLayout("insets 0, gapx 12"));
		
	    // The base panel with the division table comes first, and the count labels and warning
	    // button are stacked below it.
	    d_panel.add(super.getPanel(), "span, wrap 12");
		
	    d_labCellsWithoutRefinement = new guiLabel();
	    d_labCellsIncludingRefinement = new guiLabel();
	    d_labUnrefinedCells = new guiLabel();
	    d_labTotalCellsInModel = new guiLabel();
	    d_btnRefinementWarnings = new HTMLBtn(Intl.intl("There were some problems applying Refinement Zones to this mesh."));
	    
	    d_panel.add(d_labCellsWithoutRefinement, "span, wrap 6");
	    d_panel.add(d_labCellsIncludingRefinement, "span, wrap 6");
	    d_panel.add(d_labUnrefinedCells, "span, wrap 6");
	    d_panel.add(d_labTotalCellsInModel, "span, wrap 6");
	    d_panel.add(d_btnRefinementWarnings, "span, wrap");
	    
	    // One listener serves both sources, so a table edit and a change to the mesh bounds both
	    // recount the cells.
	    UpdateComponentsListener ucl = new UpdateComponentsListener();
	    d_table.addPropertyChangeListener(ucl);
	    d_gridDlg.addBoundsValueChangeListener(ucl);
	    
	    // This starts with an empty table and runs updateTotalCells once, so the labels have text
	    // before any grid is set.
	    setValues(null);
	    
	}
	
	/**
	 * Calculate the total number of cells of the domain with those values
	 * specified in the table and show them in the labels. The counts
	 * including refinement are calculated in the background.
	 * 
	 */
	public void updateTotalCells()
	{
		
		// This validation shows no warnings and modifies nothing. On invalid input every count is
		// blanked, and the warning button is hidden with its listeners dropped, so it cannot
		// reopen warnings from an earlier run.
		if (!d_gridDlg.validateData(false, false)) {
			d_labCellsWithoutRefinement.setText(String.format(Intl.intl("Number of cells, ignoring refinement: %s"), ""));
	    	d_labCellsIncludingRefinement.setText(String.format(Intl.intl("Number of cells, including refinement: %s"), ""));
	        d_labUnrefinedCells.setText(String.format(Intl.intl("Unrefined number of cells: %s"), ""));
	        d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"), ""));
	        d_btnRefinementWarnings.setVisible(false);
	        d_btnRefinementWarnings.clearListeners();
			// Returns if the data is not legal
			return;	
		}
		// Create a grid with the latest values SET on the table
		Grid oldGrid = d_currentGrid;
		Grid newGrid = d_gridDlg.getGrid();
		// The edited mesh keeps the enabled state of the grid it replaces. When no grid was set,
		// it counts as enabled.
		newGrid.setEnabled(oldGrid == null || oldGrid.isEnabled());
        
        // grab the latest grids from DM
        Collection<Grid> allGrids = d_pyMod.getGridManager().flatten(Grid.class).stream()
                .map(grid -> grid != oldGrid ? grid : newGrid).filter(APyroObject::isEnabled).toList();
        // Disabled refinement zones are left out, as disabled grids are above. The grid being
        // edited is swapped for newGrid by identity before that filter, so its table values take
        // part in the refinement.
        Collection<GridRefinement> allRefinements = d_pyMod.getGridManager().flatten(GridRefinement.class, APyroObject::isEnabled);
        // Counts are grouped by the default locale, so 1234567 shows as "1,234,567" in an English
        // locale.
        Function<Long, String> formatCells = i -> NumberFormat.getNumberInstance(Locale.getDefault()).format(i);
        
        // display stats for the selected mesh alone
        d_labCellsWithoutRefinement.setText(String.format(Intl.intl("Number of cells, ignoring refinement: %s"), formatCells.apply(newGrid.getNumCells())));
        
        // run a background compute to iterate heavy refinement calculations
        if (d_cellCountCompute != null) {
        	// Each change starts a fresh computation, so any earlier run is cancelled first.
        	d_cellCountCompute.cancel();
        }
        
        // keep track of any warnings while calculating. just display a warning icon if any issues are found
        WarningReport<SimError> warnings = SimError.makeWarningReport();
        // A new warning report is made for each run and shared by the task and its callbacks. The
        // dialog therefore lists only this run's warnings.
        d_cellCountCompute = BackgroundCompute.start(
        		50L,
        		() -> RefinementZoneUtil.refineMeshes(allGrids, allRefinements, warnings::addWarning),
        		// populate info into the ui
            	results -> {
        			// The per-mesh counts look up newGrid, the instance handed to refineMeshes,
        			// rather than the stored grid.
        			d_labCellsIncludingRefinement.setText(String.format(Intl.intl("Number of cells, including refinement: %s"), 
        					formatCells.apply(RefinementZoneUtil.countCells(results, newGrid)) ));
                	d_labUnrefinedCells.setText(String.format(Intl.intl("Unrefined number of cells: %s"),
                    		formatCells.apply(RefinementZoneUtil.countUnrefinedCells(results, newGrid)) ));
                	d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"),
                			formatCells.apply(RefinementZoneUtil.countAllCells(results)) ));
                	// any warnings associated with the selected mesh?
                	boolean hasWarning = warnings.getWarnings().stream().flatMap(warning -> warning.causeObjs.stream())
                        	.anyMatch(obj -> obj == newGrid);
                    // Warnings are matched to the selected mesh by reference to newGrid. The
                    // report itself may also hold warnings for other meshes.
                    if (hasWarning) {
                    	d_btnRefinementWarnings.setVisible(true);
                    	// Old listeners are cleared before adding one, so repeated runs do not
                    	// stack handlers that would each open a dialog.
                    	d_btnRefinementWarnings.clearListeners();
                    	d_btnRefinementWarnings.addActionListener(evt -> {
                    		WarningDlg<SimError> dlg = new WarningDlg(
                    				EltaBex.getApp().getActiveFrame(),
                    				Intl.intl("Mesh Refinement Warnings"),
                    				Intl.intl("There were some problems applying mesh refinements."),
                    				warnings
                    			);
                    		dlg.doModal();
                    	});
                    }
                    else {
                    	d_btnRefinementWarnings.clearListeners();
                    	d_btnRefinementWarnings.setVisible(false);
                    }
                },
                500L,
                // display calculating message for once a short amount of time passes by without completion
                () -> {
                	// This placeholder replaces the three refinement counts until results arrive,
                	// and the warning button stays hidden meanwhile.
                	String calculatingStr = Intl.intl("Calculating...");
                	d_labCellsIncludingRefinement.setText(String.format(Intl.intl("Number of cells, including refinement: %s"), calculatingStr));
                	d_labUnrefinedCells.setText(String.format(Intl.intl("Unrefined number of cells: %s"), calculatingStr));
                	d_labTotalCellsInModel.setText(String.format(Intl.intl("Total number of cells in model: %s"), calculatingStr));
                	d_btnRefinementWarnings.setVisible(false);
                	d_btnRefinementWarnings.clearListeners();
            	});
        
	}
	
	
	/**
	 * Updates the cell counts when the table or the mesh bounds change.
	 * 
	 */
	// *******************************************************************	
	private class UpdateComponentsListener
    implements PropertyChangeListener, ItemListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
        	
        	updateTotalCells();	
        	
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
           	
        	updateTotalCells();
        }
        
    }	
	
	// *******************************************************************
	
	/**
	 * Returns the main panel of the this component.
	 * 
	 * @return main panel
	 */
	@Override
	public guiPanel getPanel()
	{
		
		return d_panel;
		
	}
	
	
	/**
	 * Returns a name for this panel.
	 * 
	 * @return Non-uniform
	 */
	@Override
	public String getPanelName()
	{
		return Intl.intl("Non-uniform");
	}

	/**
	 * Updates the fields and table with the information
	 * of this Grid.
	 * 
	 * @param g
	 */
	@Override
	public void setValues(Grid g)
	{
		
		// The grid is kept so updateTotalCells can substitute the edited copy for it and inherit
		// its enabled state.
		d_currentGrid = g;
		// The table is emptied first because rows are written from index 0 with no removal of
		// leftovers.
		clearTable();
		
		Unit unit = EltaBex.getApp().getUnitSystem().getLengthUnit();
		
		// With a null grid the table is left empty
		if(g != null)
		{
			
			// Each entry list is walked through next. A null head adds no rows for that axis.
			MeshmakerEntry xEntries = buildEntryList(g.getXDivisions(), unit);
			MeshmakerEntry yEntries = buildEntryList(g.getYDivisions(), unit);
			MeshmakerEntry zEntries = buildEntryList(g.getZDivisions(), unit);
			
			// One row counter runs across all three axes, so rows hold X, then Y, then Z. Column 0
			// is the axis, 1 the cell count and 2 the value.
			int row = 0;
			
			for(MeshmakerEntry curr = xEntries; curr != null; curr = curr.next)
			{
				
				d_table.getModel().setValueAt("X", row, 0);
				d_table.getModel().setValueAt(curr.numCells, row, 1);
				d_table.getModel().setValueAt(curr.value, row, 2);
				++row;
			}
			
			for(MeshmakerEntry curr = yEntries; curr != null; curr = curr.next)
			{
							
				d_table.getModel().setValueAt("Y", row, 0);
				d_table.getModel().setValueAt(curr.numCells, row, 1);
				d_table.getModel().setValueAt(curr.value, row, 2);
				++row;
			}
			
			for(MeshmakerEntry curr = zEntries; curr != null; curr = curr.next)
			{
							
				d_table.getModel().setValueAt("Z", row, 0);
				d_table.getModel().setValueAt(curr.numCells, row, 1);
				d_table.getModel().setValueAt(curr.value, row, 2);
				++row;
			}
			
		}
		
		// Update estimate of number of cells
		updateTotalCells();
		
	}
	
	/**
	 * Returns a grid that is compatible with the table information.
	 * 
	 * @param minPt
	 * @param maxPt
	 * @return g A Grid object 
	 */
	@Override
	public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt)
	{
		// Generate the sizes from given table values
		calcCellSizes();
		
		// The grid is built in the application's current length unit, with one UnitDouble per
		// computed cell size.
		Unit unit = EltaBex.getApp().getUnitSystem()
								.getLengthUnit();
		
		// Generate a bounds from the sizes
		UnitDouble[] xs = new UnitDouble[d_XCells.length];
		UnitDouble[] ys = new UnitDouble[d_YCells.length];
		UnitDouble[] zs = new UnitDouble[d_ZCells.length];

		for (int i=0; i < xs.length; ++i) {
			xs[i] = new UnitDouble(d_XCells[i], unit);
		}

		for (int i=0; i < ys.length; ++i) {
			ys[i] = new UnitDouble(d_YCells[i], unit);
		}

		for (int i=0; i < zs.length; ++i) {
			zs[i] = new UnitDouble(d_ZCells[i], unit);
		}
		// create a new grid with the given information
		Grid g = new Grid("Mesh", minPt, maxPt, xs, ys, zs);
		
		return g;
		
	}
	
	/**
	 * This method asses what kind of information is on the table and
	 * makes sure it can be used to create a grid.
	 * 
	 * @param showWarn Show any warning to the user
	 * @param allowModify Passed on to the base class validation
	 * @return true if it's possible to create a grid
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Call the base class with the respective arguments
		if(!super.validateData(showWarn, allowModify))
			return false;
		
		// Generate the sizes from given table values
		calcCellSizes();
		
		// All validation must be done using the default unit system...
		// To make it simpler for us convert all to this system ...
		Unit dispUnit = UnitSystem.getSource(UnitSystem.LENGTH).getUnit();
		// Each axis passes only if its cell sizes sum to the bounds length within tol. For
		// example, X from 0 to 10 with four cells of 1.5 and four of 1 sums to 10 and passes.
		double extent = 0.0;
		
		// Indices 0, 1 and 2 are the x, y and z bounds.
		double xLen = d_gridDlg.getMax(0).get(dispUnit)
				- d_gridDlg.getMin(0).get(dispUnit);
		double yLen = d_gridDlg.getMax(1).get(dispUnit)
				- d_gridDlg.getMin(1).get(dispUnit);
		double zLen = d_gridDlg.getMax(2).get(dispUnit)
				- d_gridDlg.getMin(2).get(dispUnit);
				
		for(int i= 0; i < d_XCells.length; ++i)
		{
			extent += d_XCells[i];
			
		}
		
		// TOL is converted once from Geometry.LU into the same unit as the extents it is compared
		// with.
		double tol = UnitDouble.convert(TOL, Geometry.LU, dispUnit);
		
		// The first failing axis returns false, so later axes are not checked and only one error
		// is shown.
		if(Math.abs(extent - xLen) > tol)
		{
			
			if(showWarn)
				showDimensionError("X", extent, xLen, tol);
			
			return false;
		}
		
		// The sum restarts for each axis.
		extent = 0.0;
		
		for(int i = 0; i < d_YCells.length; ++i)
		{
			extent += d_YCells[i];
			
		}
		
		if(Math.abs(extent - yLen) > tol)
		{
			
			if(showWarn)
				showDimensionError("Y", extent, yLen, tol);
			
			return false;
		}
		
		extent = 0.0;
		
		for(int i = 0; i < d_ZCells.length; ++i)
		{
			extent += d_ZCells[i];
			
		}
		
		if(Math.abs(extent - zLen) > tol)
		{
			
			if(showWarn)
				showDimensionError("Z", extent, zLen, tol);
			
			return false;
				
		}
		
		return true;
		
	}
	
	
}
