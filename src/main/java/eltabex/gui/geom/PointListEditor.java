/*
 * Edits an ordered list of 3D points as a three-column table of lengths, shown with a "Points:"
 * label beside it. load fills the rows from Point3d values, converting each coordinate from
 * Geometry.LU into the application's length unit, and save reads them back into Geometry.LU. When
 * it may modify the table, validateData finds repeated consecutive points (and, with auto-wrap, a
 * last point equal to the first) and offers to delete them. It then rejects tables of more than 30
 * rows.
 */
package eltabex.gui.geom;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.geom.Geometry;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

public class PointListEditor extends guiPanel {

    private static final long serialVersionUID = -805333547767312186L;

    private final guiDefaultTableModel d_model;

    private final guiTable d_table;

    /**
     * When true, validateData treats a last row equal to the first row as a duplicate, so a closed
     * outline need not repeat its start point.
     */
    private final boolean d_autoWrap;

    /**
     * Row count is bounded only by Integer.MAX_VALUE here; the 30-row limit is applied later by
     * validateData.
     */
    public PointListEditor(boolean autoWrap){
        this(autoWrap, Integer.MAX_VALUE);
    }

    public PointListEditor(boolean autoWrap,int maxNumRows){
        super(new GridBagLayout());

        d_autoWrap = autoWrap;

        //create the table
        Class[] clazzes = new Class[]{UnitDouble.class, UnitDouble.class, UnitDouble.class};
        String[] headers = new String[]{Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z")};

        guiTableEditor editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes, 0, maxNumRows,24), 30);
        d_table = editor.getTable();

        //set the unit double editors
        guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getLengthUnit());
        // One editor instance is shared by all three columns, in the length unit the application
        // had when the panel was built.
        d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
        d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
        d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);

        d_table.setPreferredScrollableViewportSize(new Dimension(200,100));
        d_table.setNullValuesAllowed(false);

        // Kept as a field so load, save and validateData work on the model directly rather than
        // through the view.
        d_model = (guiDefaultTableModel)d_table.getModel();

        //layout components
        guiLabel lbl = new guiLabel(Intl.intl("Points:"));

        GridBagUtil.add(this, lbl,
                0, 0,
                1, 1,
                0, 0,
                0, 12,
                0, 0, 0, GridBagConstraints.NORTHWEST);

        GridBagUtil.add(this, editor,
                1, 0,
                1, 1,
                0, 0,
                0, 0,
                1, 1, 1, GridBagConstraints.NORTHWEST);
    }

    /**
     * Replaces the current selection with the given row indices; with no arguments the selection
     * is left as it is. Each index becomes a one-row interval, so passing 2 and 5 selects exactly
     * those two rows.
     */
    public void markRows(int... rows){
        if(rows.length > 0){
            d_table.getSelectionModel().clearSelection();
            for(int ix : rows){
                d_table.getSelectionModel().addSelectionInterval(ix, ix);
            }
        }
    }

    public int getNumPoints(){
        return d_model.getRowCount();
    }

    /**
     * Resizes the table to exactly points.size() rows, then overwrites each row in the
     * collection's iteration order.
     */
    public void load(Collection<Point3d> points){
        Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();

        d_model.setNumRows(points.size());

        int ix = 0;
        for(Point3d p : points){
            d_model.setValueAt(UnitDouble.from(p.x, Geometry.LU, lu), ix,0);
            d_model.setValueAt(UnitDouble.from(p.y, Geometry.LU, lu),ix,1);
            d_model.setValueAt(UnitDouble.from(p.z, Geometry.LU, lu), ix,2);
            ix++;
        }
    }

    /**
     * Runs the base validation first; duplicate and size checks happen only with allowModify, so
     * with allowModify false the base result is returned unchanged.
     */
    @Override
    public boolean validateData(boolean showWarn,boolean allowModify) {
        if(!super.validateData(showWarn,allowModify)){
            return false;
        }

        if(allowModify){
            List<Integer> remRows = new ArrayList<Integer>();

            // first keeps the row-0 point for the wrap check; prev is null on row 0, so that row
            // is never marked as a repeat.
            Point3d first = null;
            Point3d prev = null;
            for(int row =0; row < d_model.getRowCount(); ++row){
                UnitDouble x =  (UnitDouble)d_model.getValueAt(row, 0);
                UnitDouble y = (UnitDouble)d_model.getValueAt(row,1);
                UnitDouble z = (UnitDouble)d_model.getValueAt(row,2);

                assert x != null && y != null && z!= null;

                Point3d p = new Point3d(
                        x.getValue(Geometry.LU),
                        y.getValue(Geometry.LU),
                        z.getValue(Geometry.LU)
                );

                if(first == null){
                    first = p;
                }

                // Exact comparison of all three coordinates in Geometry.LU: rows A, A, B, A mark
                // row 1 here, and with auto-wrap row 3 is added below, giving [1, 3].
                if(p.equals(prev)){
                    remRows.add(row);
                }

                prev = p;

            }

            //check if we wrap
            if(d_autoWrap && prev != null && prev.equals(first)){
                //mark last row for removal
                int rowId = d_model.getRowCount()-1;

                // Avoids listing the last row twice when it also matched the row before it.
                if(!remRows.contains(rowId)){
                    remRows.add(rowId);
                }

            }

            // Cancel or closing the dialog fails validation without changing the table; No keeps
            // the duplicates and goes on to the size check.
            if(!remRows.isEmpty()){
                int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                        Intl.intl("Points table contains duplicate entries. Would you like to remove the duplicates?"),
                        Intl.intl("Duplicate Points"),
                        JOptionPane.YES_NO_CANCEL_OPTION
                );

                if(option == JOptionPane.YES_OPTION){

                    // Indices were collected in ascending order, so removing from the end keeps
                    // earlier indices valid: [1, 3] removes row 3 then row 1, leaving A, B.
                    for(int m = remRows.size()-1; m >= 0; --m){
                        d_model.removeRow(remRows.get(m));
                    }
                }else if(option != JOptionPane.NO_OPTION){
                    return false;
                }


            }

            // Checked after any removals, so deleting duplicates can bring a table under the
            // limit; the check fails even when showWarn suppresses the message.
            if(d_model.getRowCount() > 30){
                if(showWarn){
                    JOptionPane.showMessageDialog(this,
                            Intl.intl("There must be at most 30 entries."),
                            Intl.intl("Too many Entries"),
                            JOptionPane.ERROR_MESSAGE
                            
                    );
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Returns null rather than a partial list if any cell in any row is empty; an empty table
     * yields an empty list.
     */
    public List<Point3d> save(){
        List<Point3d> points = new ArrayList<Point3d>();

        for(int row =0; row < d_model.getRowCount(); ++row){
            UnitDouble x =  (UnitDouble)d_model.getValueAt(row,0);
            UnitDouble y =  (UnitDouble)d_model.getValueAt(row,1);
            UnitDouble z =  (UnitDouble)d_model.getValueAt(row,2);

            if(x == null || y == null || z == null){
                return null;
            }

            Point3d p = new Point3d(
                    x.getValue(Geometry.LU),
                    y.getValue(Geometry.LU),
                    z.getValue(Geometry.LU));

            points.add(p);
        }

        return points;

    }

    /**
     * Same model instance as d_model, exposed so callers can read or edit rows directly.
     */
    public guiDefaultTableModel getTableModel(){
        return (guiDefaultTableModel)d_table.getModel();
    }

}
