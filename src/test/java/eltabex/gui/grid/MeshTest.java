/*
 * Drives the mesh editing GUI end to end through the Model menu and its dialogs, then checks the
 * resulting Grid and GridRefinement objects. Model changes and Swing reads run through onEdt, and
 * waitFor polls until menu actions have taken effect. Each test starts from newModel, and most add
 * the 1 m cube built by cube. closeLeftDialogs runs after every test.
 */
package eltabex.gui.grid;

import static eltabex.TestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridRefinement;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.NewDlg;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Model > Edit Meshes and the mesh actions of the Model menu. */
class MeshTest
{
    @AfterEach
    void closeLeftDialogs()
    {
        // Closes any dialog a failed test left open, so it cannot block the next test's windows.
        closeDialogs();
    }

    @Test
    void editMeshesCreatesAMesh()
    {
        PyroMod mod = newModel();
        // The click is queued rather than awaited, so the test can go on to find the dialog this
        // menu item opens.
        clickLater("Model", "Edit Meshes...");
        GridManagerDlg dlg = waitForWindow(GridManagerDlg.class);
        clickButtonLater(dlg, "New...");
        clickButton(waitForWindow(NewDlg.class), "OK");
        // Waits until the new mesh is selected in the list, so the GridPanel fields that follow
        // belong to it.
        waitFor(() -> onEdt(() -> dlg.getList().getSelectedIx() == 0));
        GridPanel gp = findComponent(dlg, GridPanel.class, p -> true);
        for (String f : List.of("Max X:", "Max Y:", "Max Z:"))
            type(gp, f, "1");
        for (String f : List.of("X Cells:", "Y Cells:", "Z Cells:"))
            type(gp, f, "10");
        clickButton(dlg, "OK");
        // 10 cells on each of three axes gives 10 × 10 × 10 = 1000 cells.
        waitFor(() -> grids(mod).size() == 1 && grids(mod).get(0).getNumCells() == 1000);
        assertEquals(1, grids(mod).get(0).getMaxPoint().x(SI.METER), 1e-9);
    }

    @Test
    void splitThenMergeRestoresTheMesh()
    {
        PyroMod mod = newModel();
        cube(mod);
        clickLater("Model", "Split Mesh...");
        SplitMeshDlg dlg = waitForWindow(SplitMeshDlg.class);
        type(dlg, "Split Position:", "0.5");
        clickButton(dlg, "OK");
        waitFor(() -> grids(mod).size() == 2);
        // Splitting the 10-cell X axis at 0.5 m leaves 5 cells per half. That gives 6 line
        // positions each, with the shared line at 0.5 ending one mesh and starting the other.
        UnitDouble[] a = grids(mod).get(0).getXLinePositions(), b = grids(mod).get(1).getXLinePositions();
        assertEquals(0.5, a[a.length - 1].getValue(SI.METER), 1e-9);
        assertEquals(0.5, b[0].getValue(SI.METER), 1e-9);
        assertEquals(List.of(6, 6), List.of(a.length, b.length));

        clickLater("Model", "Merge Meshes");
        waitFor(() -> grids(mod).size() == 1);
        Grid merged = grids(mod).get(0);
        assertEquals(1000, merged.getNumCells());
        double[] xs = Arrays.stream(merged.getXLinePositions()).mapToDouble(u -> u.getValue(SI.METER)).toArray();
        // The merged mesh should again have 11 X lines at 0.0, 0.1, …, 1.0 m.
        for (int i = 0; i <= 10; i++)
            assertEquals(i / 10.0, xs[i], 1e-9);
    }

    @Test
    void refineByTwoDoublesTheDivisions()
    {
        PyroMod mod = newModel();
        Grid g = cube(mod);
        clickLater("Model", "Refine Mesh...");
        RefineMeshDlg dlg = waitForWindow(RefineMeshDlg.class);
        type(dlg, "Refine Factor:", "2");
        clickButton(dlg, "OK");
        // A factor of 2 gives 20 divisions per axis, so 20³ = 8000 cells.
        waitFor(() -> g.getNumCells() == 8000);
        assertEquals(List.of(20, 20, 20), List.of(g.getXDivisions().length, g.getYDivisions().length,
                g.getZDivisions().length));
        // Each refined division is 1 m / 20 = 0.05 m wide.
        assertEquals(0.05, g.getZDivisions()[7].getValue(SI.METER), 1e-9);
    }

    @Test
    void applyRefinementsMakesRealMeshes()
    {
        PyroMod mod = newModel();
        cube(mod);
        onEdt(() -> mod.getTaskManager().exec(new AddTask<>(mod.getGridManager(), new GridRefinement("R",
                new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(0.5, 0.5, 0.5, SI.METER),
                GridRefinement.RefinementAmount.X2)), "add"));
        clickLater("Model", "Apply Mesh Refinements");
        waitFor(() -> mod.getGridManager().flatten(GridRefinement.class).isEmpty());
        List<Grid> meshes = grids(mod);
        assertTrue(meshes.size() > 1);
        // The zone from 0 to 0.5 m covers 5 × 5 × 5 = 125 of the 1000 coarse cells, and the other
        // 875 keep their size. X2 turns each covered cell into 8, giving 875 + 1000.
        assertEquals(875 + 125 * 8, meshes.stream().mapToLong(Grid::getNumCells).sum());
        // At least one mesh must be the refined block. Its first X division is 0.05 m (half of
        // 0.1), and it ends at or before x = 0.5 m.
        assertTrue(meshes.stream().anyMatch(m -> Math.abs(m.getXDivisions()[0].getValue(SI.METER) - 0.05) < 1e-9
                && m.getMaxPoint().x(SI.METER) <= 0.5 + 1e-9));
    }

    @Test
    void editMeshesShowsARefinementZoneAndClosesWithOk()
    {
        PyroMod mod = newModel();
        cube(mod);
        GridRefinement zone = new GridRefinement("R", new UnitPoint3D(0, 0, 0, SI.METER),
                new UnitPoint3D(0.5, 0.5, 0.5, SI.METER), GridRefinement.RefinementAmount.X4);
        onEdt(() -> mod.getTaskManager().exec(new AddTask<>(mod.getGridManager(), zone), "add"));
        clickLater("Model", "Edit Meshes...");
        GridManagerDlg dlg = waitForWindow(GridManagerDlg.class);
        onEdt(() -> dlg.getList().select(zone));
        GridRefinementPanel rp = findComponent(dlg, GridRefinementPanel.class, p -> true);
        // The panel must show the zone's stored Max Y of 0.5 m with its unit.
        assertEquals("0.5 m", onEdt(() -> ((JTextComponent)fieldAfter(rp, "Max Y:")).getText()));
        assertEquals(GridRefinement.RefinementAmount.X4, onEdt(() -> ((guiComboBox<?>)fieldAfter(rp, "Refinement:"))
                .getSelectedItem()));
        clickButton(dlg, "OK");
        assertTrue(onEdt(() -> !dlg.isShowing()));
        // Pressing OK without edits must leave the zone's bounds unchanged.
        assertEquals(0.5, zone.getMaxPoint().y(SI.METER), 1e-9);
    }

    @Test
    void newRefinementZoneCountsItsOwnCells()
    {
        Grid g = cube(newModel());
        clickLater("Model", "Edit Meshes...");
        GridManagerDlg dlg = waitForWindow(GridManagerDlg.class);
        GridRefinementPanel rp = findComponent(dlg, GridRefinementPanel.class, p -> true);
        onEdt(() -> {
            dlg.getList().select(g);
            rp.setValues(null);
        });
        // Formats the count with the default locale's number format so the expected label has the
        // same digit grouping, for example 8,000 in an English locale.
        String cells = "Number of cells, including embedded refinement: " + NumberFormat.getNumberInstance().format(8000);
        waitFor(() -> onEdt(() -> findComponent(rp, guiLabel.class, l -> cells.equals(l.getText())) != null));
        clickButton(dlg, "Cancel");
    }

    @Test
    void nonUniformRowsMustFillTheMesh()
    {
        PyroMod mod = newModel();
        Grid g = cube(mod);
        clickLater("Model", "Edit Meshes...");
        GridManagerDlg dlg = waitForWindow(GridManagerDlg.class);
        GridPanel gp = findComponent(dlg, GridPanel.class, p -> true);
        onEdt(() -> {
            dlg.getList().select(g);
            findComponent(gp, guiComboBox.class, c -> true).setSelectedItem("Non-uniform");
            // Changes one cell of the non-uniform table so the rows no longer add up to the mesh's
            // X extent.
            findComponent(gp, guiTable.class, t -> true).setValueAt(0.2, 0, 2);
        });
        // The click is queued because it raises a message box, which dismissMessage then reads and
        // closes.
        clickButtonLater(dlg, "OK");
        assertTrue(dismissMessage().startsWith("Mesh dimensions do not match model dimensions along the X axis."));
        // After a failed validation the dialog must stay open. Cancel then closes it without
        // applying anything.
        assertTrue(dlg.isShowing());
        clickButton(dlg, "Cancel");
    }

    private static Grid cube(PyroMod mod)
    {
        // A 1 m cube with 10 divisions per axis, so each cell is 0.1 m and there are 1000 cells.
        Grid g = new Grid("M", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(1, 1, 1, SI.METER), 10, 10, 10);
        onEdt(() -> {
            mod.getTaskManager().exec(new AddTask<>(mod.getGridManager(), g), "add");
            // Selects the new mesh, which the split and refine tests then act on through the Model
            // menu.
            mod.getSelectionModel().setSelection(List.of(g));
        });
        return g;
    }

    private static List<Grid> grids(PyroMod mod)
    {
        // Reads the meshes on the EDT and returns an immutable snapshot, so later model changes do
        // not alter what the test thread checks.
        return onEdt(() -> List.copyOf(mod.getGridManager().flatten(Grid.class)));
    }

    private static void type(Container root, String label, String text)
    {
        // Sets the text of the field that follows the given label, on the EDT.
        onEdt(() -> ((JTextComponent)fieldAfter(root, label)).setText(text));
    }
}
