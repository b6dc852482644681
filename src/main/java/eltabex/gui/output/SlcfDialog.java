package eltabex.gui.output;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.ComboBoxTableCell;
import thunderheadeng.gui.table.ObjectTableModel;
import thunderheadeng.gui.table.TableColProp;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * GUI dialog for editing planar slices
 *
 */
public class SlcfDialog extends guiDialog {

	private static final long serialVersionUID = -281526882433842190L;

	/** Reference to the data model for handy access */
	private final PyroMod d_pyroMod;  

	/** Components */
	private final guiTableEditor d_editor;  /** The table editor */
	private final guiTable       d_table;   /** The table being edited */

	/**
	 * Captured once at construction, and used by both the editor and the renderer of the plane
	 * value column.
	 */
	private Unit d_lengthUnit; 

	/** a map of dialog slice clone to model slice */
	private final Map<PlanarSlice, PlanarSlice> d_cloneToOGSliceMap;


	/** Options for editing the "Use Vector?" and "Cell Centered?" fields */
	private static final String OPT_YES = Intl.intl("YES");
	private static final String OPT_NO  = Intl.intl("NO");


	/**
	 * GUI dialog for editing slices
	 */
	public SlcfDialog(JFrame parent) {
		super(parent, Intl.intl("Animated Planar Slices"), 9);

		EltaBex app = EltaBex.getApp();
		d_pyroMod  = app.getMediator();

		// cached values
		UnitSystem system = ((EltaBex) Application.getApp()).getUnitSystem();
		// A later change of unit system does not affect an open dialog.
		d_lengthUnit   = system.getLengthUnit();


		// create a map of the real slice entries versus their dialog clones
		d_cloneToOGSliceMap = new IdentityHashMap<>();

		// Set up the dialog pane
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());

		// Make a JTable
		var qCombo = new QuantityComboBox(128L, QuantityType.GAS);
		var quantComboCell = new ComboBoxTableCell<>(qCombo); // re-use instance since JCombobox can't be parented to two components at once
		Pair<guiTable, ObjectTableModel<PlanarSlice>> tableAndModelPair = 
			guiTableUtil.objectTable(
				// default new slice
				() -> new PlanarSlice(0, new UnitDouble(0.0, SI.METER), null, true, true, ""),
				List.of(
					// name property
					new TableColProp<PlanarSlice, String>(Intl.intl("Name"), Intl.intl("Name"), String.class,
						slice -> slice.getName(), 
						(slice, val) -> slice.setName(val instanceof String ? (String) val : ""),  
						new DefaultCellEditor(new JTextField()), new DefaultTableCellRenderer()),

					// plane property
					new TableColProp<PlanarSlice, String>(Intl.intl("XYZ Plane"), Intl.intl("XYZ Plane"), String.class,
						slice -> { 
							// Plane numbers outside 0..2 show as a blank cell.
							switch (slice.getPlane()) {
								case 0: return "X";
								case 1: return "Y";
								case 2: return "Z";
								default: return "";
							}	
						}, 
						(slice, val) -> {
							if (val instanceof String planeStr) {
								// Unrecognised text falls back to plane 0 ("X"). Non-string values
								// leave the plane unchanged.
								int plane = switch (planeStr) {
									case "X" -> 0;
									case "Y" -> 1;
									case "Z" -> 2;
		  							default -> 0;
								};
								slice.setPlane(plane);
							}  
						},
						null, new DefaultTableCellRenderer()),

					// location along plane
					new TableColProp<PlanarSlice, UnitDouble>(Intl.intl("Plane Value"), Intl.intl("Plane Value"), UnitDouble.class,
						slice -> slice.getLocation(), 
						(slice, val) -> { if (val instanceof UnitDouble locUD) slice.setLocation(locUD); },
						new guiTable.UnitDoubleEditor(d_lengthUnit),
		        	    new guiTable.UnitDoubleRenderer(d_lengthUnit)),
		     	
		     		// gas quantity
					new TableColProp<PlanarSlice, IQuantity>(Intl.intl("Gas Phase Quantity"), Intl.intl("Gas Phase Quantity"), IQuantity.class,
						slice -> slice.getQuantity(), 
						(slice, val) -> { if (val instanceof IQuantity quant) slice.setQuantity(quant); },
						quantComboCell, quantComboCell), 

					// include flow vector
					new TableColProp<PlanarSlice, String>(Intl.intl("Use Vector?"), Intl.intl("Use Vector?"), String.class, 
						slice -> slice.includeFlowVector() ? OPT_YES : OPT_NO,
						(slice, val) -> { if (val != null) slice.setIncludeFlowVector(val.equals(OPT_YES)); },
						null, new DefaultTableCellRenderer()),

					// Cell centered property
					new TableColProp<PlanarSlice, String>(Intl.intl("Cell Centered?"), Intl.intl("Cell Centered?"), String.class, 
						slice -> slice.isCellCentered() ? OPT_YES : OPT_NO,
						(slice, val) -> { if (val != null) slice.setCellCentered(val.equals(OPT_YES)); },
						null, new DefaultTableCellRenderer())
				),
				24
			);
		// Column indices used below follow the declaration order: 0 name, 1 plane, 2 value, 3
		// quantity, 4 vector, 5 cell centered.
		d_table = tableAndModelPair.v1;

		// make a slice table editor that includes Group ops if needed
		d_editor = hasSubGroup() ?
				new guiTableEditor(d_table, 22) :
		           new guiTableEditor(d_table, 30);

		// Set up the table by enabling/disabling relevant features
		d_table.setNullValuesAllowed(false);

		// Column 1 is the Plane.  Optional values are "X", "Y" and "Z"
		d_table.setColumnOptions(1, new String[] {"X", "Y", "Z"});


		// Column for quantity, filtered to only let choose gas phase
		Predicate<Quantity> qFilter = new QuantityUtil.TypeFilter(128L, QuantityType.GAS);
		// The filter arguments match those given to the quantity combo box, so pasted values stay
		// inside the set offered for selection. Keep the two in step.
		d_table.setClipboard(3, new QuantityClipboard(qFilter));

		// Columns 4 and 5: Use vector? and Cell centered? Optional values are OPT_YES and OPT_NO
		d_table.setColumnOptions(4, new String[]{OPT_YES, OPT_NO});
		d_table.setColumnOptions(5, new String[]{OPT_YES, OPT_NO});

		// load the model data
		loadData();

		// Set the row height and autosize the width of the columns
		// Base the width on the data, but no larger than 200 pixels.
		int height  = d_table.getRowHeight();
		// Adds one pixel to the row height.
		d_table.setRowHeight(height+1);
		d_table.autoSizeColumns(200);

		GridBagUtil.add(dlgPanel, d_editor,        0, 0, 2, 1, 0, 0, 0, 0, 1, 1.0, 1.0, 17);

		// Set some other properties of the dialog and load the last-selected size
		setResizable        (true);
		setMinimumSizeEnabled(true);
		loadPreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());

	}


	/**
	 * Validate that the user has entered valid data in the table cells.  Show an
	 * error message to the user if any data is invalid.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// The duplicate check runs only after base validation passes.
		if (!super.validateData(showWarn, allowModify)) return false;

		// Make sure no two entries are the same
		if (!noTwoPointsSame()) {
      		String msg = Intl.intl("Error: Duplicate values of the same quantity are not permitted.");
      		showMessageBox(msg);
      		requestFocusHack();
			return false;
		}

		return true;
	}

// --------------------------------------------------------------------------------------------------------------------------------------------------------------------
//         UTILITY METHODS
// --------------------------------------------------------------------------------------------------------------------------------------------------------------------


    /**
     * @return a list of all planar slices in the slice list.
     */
    private Collection<PlanarSlice> getAllSlices() {
        return d_pyroMod.getSlcfList().flatten(PlanarSlice.class);
    }

	
	/** Does the slice list have sub groups */
	private boolean hasSubGroup() {
		for (IPyroObject slice : d_pyroMod.getSlcfList().getChildren()) {
			if (slice.getMembers().size() != 0) return true;
		}
		return false;
	}

	/**
	 * Select the given set of slices by default.
	 * @param slices The set of slices to preselect in the table's row selection model.
	 */
	public void setInitialSel(Collection<? extends PlanarSlice> slices) {
		// Clear out any existing selections.
		d_table.clearSelection();
		// Enable selection of all columns
		d_table.setColumnSelectionInterval(0, d_table.getColumnCount()-1);
		// Now select the corresponding rows.
		for (Slice slice : slices) {
            // A row index equals the slice's position in the flattened list, because loadData
            // fills rows in that order. Slices not found are skipped.
            int ix = Util.indexOf(getAllSlices(), slice);
            if (ix < 0) continue;
			d_table.addRowSelectionInterval(ix, ix);
		}
	}


	/** @return a list of clones to initialize the maps we will use for editing purporses */
	private List<PlanarSlice> initCloneMap(Collection<PlanarSlice> ogSlices) {
		List<PlanarSlice> copies = new ArrayList<>(ogSlices.size());

		for (PlanarSlice og : ogSlices) {
			PlanarSlice copy = (PlanarSlice) og.clone();
			copies.add(copy);
			d_cloneToOGSliceMap.put(copy, og);
		}

		return copies;
	}


// -------------------------------------------------------------------------------------------------------------
//         ACCESSOR/MUTATOR METHODS
// -------------------------------------------------------------------------------------------------------------

	/**
	 * Load clones of all slices into the table.
	 */
	public void loadData() {
		Collection<PlanarSlice> slices = getAllSlices();
		int numRows = slices.size();
		// With no slices the table keeps its default rows and the clone map stays empty.
		if (numRows > 0) {
			@SuppressWarnings("unchecked")
			ObjectTableModel<PlanarSlice> tableMod = (ObjectTableModel<PlanarSlice>) d_table.getModel();
			List<PlanarSlice> clones = initCloneMap(slices);
			tableMod.setRows(clones);
		}
	}

	/**
	 * Save data from the table.  Called after the user presses dialog ok.
	 */
	public void saveData() {
		// The table holds clones, so the model is untouched until here. Rows missing from the
		// clone map were created in the dialog and are added as they are, while mapped rows stand
		// for their original model slice.
		CompositeTask<PyroMod> compTask = new CompositeTask<>(d_pyroMod);

		Map<PlanarSlice, PlanarSlice> refToPreEditProps = new HashMap<>();
		// An identity set keeps the table's row order and tells apart rows whose properties are
		// equal.
		Set<PlanarSlice> enteredSlices = new LinkedIdentityHashSet<>(getTableEntries());

		// This list is in table order and holds model objects (originals, or new rows), so the
		// reorder below acts on the model's own children.
		List<PlanarSlice> modelSlices = new ArrayList<>();
		List<PlanarSlice> addSlices = new ArrayList<>();
		List<PlanarSlice> deleteSlices = new ArrayList<>();

		// map slices into sets of objects to add/delete
		for (PlanarSlice entered : enteredSlices) {
			if (!d_cloneToOGSliceMap.containsKey(entered)) {
				addSlices.add(entered);
				modelSlices.add(entered);
			}
			if (d_cloneToOGSliceMap.containsKey(entered))
				modelSlices.add(d_cloneToOGSliceMap.get(entered));
		}

		// A clone that is no longer in the table means its original is deleted. Every surviving
		// original is snapshotted here, before any task runs, so undo can bring back its pre-edit
		// properties.
		for (var kvPair : d_cloneToOGSliceMap.entrySet()) {
			if (!enteredSlices.contains(kvPair.getKey())) {
				deleteSlices.add(kvPair.getValue());
			}
			else {
				PlanarSlice og = kvPair.getValue();
				refToPreEditProps.put(og, (PlanarSlice) og.clone());
			}
		}

		// restore slice properties from the cloned version upon redo undo cycle
		compTask.addTask(new AUndoableTask() {
			@Override
			public void undo() {
				for (var kvPair : refToPreEditProps.entrySet()) {
					kvPair.getKey().restoreFrom(kvPair.getValue());
				}
			}
			@Override
			public void run() {
				for (PlanarSlice entered : enteredSlices) {
					if (d_cloneToOGSliceMap.containsKey(entered)) {
						d_cloneToOGSliceMap.get(entered).restoreFrom(entered);
					}
				}
			}
		});

		// add delete and reorder tasks
		compTask.addTask(Tasks.delete(deleteSlices));
		compTask.addTask(new AddTask<PlanarSlice>(d_pyroMod.getSlcfList(), addSlices));
		// Reordering is skipped when groups exist, since the flat table order cannot express
		// nesting.
		if (!hasSubGroup()) compTask.addTask(new ChangeOrderTask(d_pyroMod.getSlcfList(), (children) -> modelSlices));

		// execute final task
		d_pyroMod.getTaskManager().exec(compTask, Intl.intl("Save Slices"));
	}

	
	/** Get the current data in the table */
	private List<PlanarSlice> getTableEntries() {    
		@SuppressWarnings("unchecked")
		ObjectTableModel<PlanarSlice> model = (ObjectTableModel<PlanarSlice>) d_editor.getTable().getModel();
		return model.getRows();
	}

	/**
	 * Verify that no two slices in the table are the same.
	 * <p>
	 * The criterion for "the same" is plane, plane value, quantity and name.
	 * <p>
	 * @return True if no two rows in the table are the same.
	 */
	private boolean noTwoPointsSame() {
		Set<PlanarSlice.PlanarSliceHash> hashes = new HashSet<>();

		TableModel model = d_editor.getTable().getModel();

		for (int m = 0; m < model.getRowCount(); m++) {
			String    name     = (String)    model.getValueAt(m, 0);
			String    strplane = (String)    model.getValueAt(m, 1);
			// Any text other than "X" or "Y" counts as plane 2.
			int       plane    = strplane.equals("X") ? 0 : (strplane.equals("Y") ? 1 : 2);

			// The row's plane, value, quantity and name make up the key, read by column index in
			// the order the columns are declared below. A failed add to the set means an earlier
			// row had the same key.
			PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash(plane, 
				                                                       (UnitDouble)  model.getValueAt(m, 2),
									  								   (IQuantity)   model.getValueAt(m, 3),
									 								   name);
			// if we can't add new slice hash it mean it already exists
			if (!hashes.add(hash)) return false;
		}

		return true;
	}

	// ------------------- Dialog Creator ------------------


	/**
	 * Do a modal dialog with this model.
	 * @return the button the dialog was closed with
	 */
	@Override
	public int doModal() {
		int result = super.doModal();
		// The size is stored whatever button closed the dialog, and only result 1 commits the
		// edits.
		savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());
		if (result == 1) {
			saveData();
  		}
  		return result;
	}    
}
