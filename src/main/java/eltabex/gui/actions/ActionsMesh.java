package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.APyroObject;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridRefinement;
import eltabex.domain.IPyroObject;
import eltabex.domain.RefinementZoneUtil;
import eltabex.domain.SimError;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.statistics.IStatGeom;
import eltabex.domain.devices.statistics.StatisticsDevc;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.grid.PartitionMeshDlg;
import eltabex.gui.grid.RefineMeshDlg;
import eltabex.gui.grid.SplitMeshDlg;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiAction;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Actions that operate on meshes.
 */
public class ActionsMesh {
    private static final UnitDouble UD_ZERO = new UnitDouble(0, SI.METER);
    private static UnitDouble getExtent(UnitDouble[] dxs) {
        UnitDouble extent = UD_ZERO;
        for(UnitDouble dx : dxs) {
            // The identity check against UD_ZERO takes the first division as-is, so the sum keeps
            // that division's unit. Example: 0.1, 0.1, 0.2 sum to 0.4. An empty array returns zero
            // metres.
            if (extent == UD_ZERO) extent = dx;
            else extent = extent.add(dx);
        }
        return extent;
    }
    
    /**
     * Return the list of meshes currently selected in the mesh manager.
     * 
     * @param selection The selection model to read the meshes from
     * @return A list of meshes currently selected in the mesh manager.
     */
    private static List<Grid> getSelectedMeshes(EltaBexSelectionModel selection) {
        List<IPyroObject> dataObjs = new ArrayList<IPyroObject>(selection.getSelected(IPyroObject.class, Grid.class, GridList.class));
        List<Grid> meshes = new ArrayList<Grid>();
        for(IPyroObject obj : dataObjs) {
            if (obj instanceof Grid) {
                meshes.add((Grid)obj);
            } else if (obj instanceof GridList) {
                meshes.addAll(((GridList)obj).flatten(Grid.class));
            }
        }
        return meshes;
    }
    
    public static class SplitMeshAction extends guiAction {
        private static final long serialVersionUID = 4559122283493869453L;
        private static final ImageIcon ICON = null;
        
        public SplitMeshAction() {
            super(Intl.intl("Split Mesh..."), ICON);
        }
        
        public void actionPerformed(ActionEvent evt) {
            EltaBex pySim = (EltaBex) Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            List<Grid> toSplit = ActionsMesh.getSelectedMeshes(selModel);
            AABox bounds = GeomUtil.getBounds(toSplit);

            SplitMeshDlg dlg = new SplitMeshDlg(pySim.getMainFrame(), pySim.getUnitSystem(), bounds);
            if (dlg.doModal() == 1) {
                Task task = taskSplitMeshes(toSplit, pyMod.getDependencies(toSplit), Collections.singletonList(new Pair<>(dlg.getAxis(), dlg.getValue())));
                if (null != task) {
                    pyMod.getTaskManager().exec(task, Intl.intl("Split Mesh"));
                }
            }
        }

        /**
         * Build a task that, when run, will split all meshes in `toSplit` by the passed collection of cutting planes.
         */
        public static Task taskSplit(List<Grid> toSplit, List<Plane3d> splitPlanes, DepSnapshot deps) {
            List<Pair<Geometry.Axis,UnitDouble>> splits = new ArrayList<>(splitPlanes.size());
            for (Plane3d plane: splitPlanes) {
                // The axis closest to the plane normal is used, and the cut coordinate is -w, read
                // in Geometry.LU.
                Geometry.Axis axis = Geometry.Axis.values()[Util3D.getClosestAxis(plane.getNormal())];
                UnitDouble v = new UnitDouble(-plane.w, Geometry.LU);
                splits.add(new Pair(axis, v));
            }
            return taskSplitMeshes(toSplit, deps, splits);
        }
        
        /**
        * Split the given meshes along the given axes and values.
        */
        public static Task taskSplitMeshes(List<Grid> toSplit, DepSnapshot gridDS, List<Pair<Geometry.Axis,UnitDouble>> splits) {
            boolean atLeastOneMeshSplit = false;
            List<IPyroObject> reps = new ArrayList<IPyroObject>();
            List<UnitDouble> xSplits = new ArrayList<UnitDouble>();
            List<UnitDouble> ySplits = new ArrayList<UnitDouble>();
            List<UnitDouble> zSplits = new ArrayList<UnitDouble>();

            // Collect all cuts for each axis:
            for (Pair<Geometry.Axis,UnitDouble> split : splits) {
                switch(split.v1) {
                    case X: xSplits.add(split.v2); break;
                    case Y: ySplits.add(split.v2); break;
                    case Z: zSplits.add(split.v2); break;
                }
            }
            // Sorting lets splitDivisions walk each axis from low to high, always cutting the
            // remaining tail.
            Collections.sort(xSplits);
            Collections.sort(ySplits);
            Collections.sort(zSplits);

            // all the stats which we have to fix up
            List<StatGrid> dependingStats = new ArrayList<>();
            for( Grid g : toSplit) {
                List<UnitDouble[]> dxsList = Arrays.asList(new UnitDouble[][] { g.getXDivisions() });
                if( !xSplits.isEmpty()) {
                    dxsList = SplitMeshAction.splitDivisions( g.getXLinePositions(), xSplits, 3);
                }
                
                List<UnitDouble[]> dysList = Arrays.asList(new UnitDouble[][] { g.getYDivisions() });
                if( !ySplits.isEmpty()) {
                    dysList = SplitMeshAction.splitDivisions( g.getYLinePositions(), ySplits, 3);
                }
                
                List<UnitDouble[]> dzsList = Arrays.asList(new UnitDouble[][] { g.getZDivisions() });
                if( !zSplits.isEmpty()) {
                    dzsList = SplitMeshAction.splitDivisions( g.getZLinePositions(), zSplits, 3);
                }
                List<Grid> newMeshes = createMeshes(g.getName(), g.getMinPoint(), g.getMaxPoint(), dxsList, dysList, dzsList);
                assert !newMeshes.isEmpty();
                // A grid that no split could cut is put back as itself, so Tasks.replace leaves it
                // in place.
                if( newMeshes.size() == 1) reps.add(g);
                else {
                    GridList fragments = new GridList(g.getName());
                    fragments.addAll(newMeshes);
                    reps.add(fragments);
                    atLeastOneMeshSplit = true;
                    // Statistics that reference this grid are collected only when it was actually
                    // split.
                    dependingStats.addAll(getDependingStats(g, gridDS));
                }
            }
            
            if(atLeastOneMeshSplit) {
                PyroMod pyMod = EltaBex.getApp().getMediator();

                CompositeTask task = new CompositeTask(pyMod);
                task.addTask(Tasks.replace(toSplit, reps, true));
                task.addTask(new SelectTask(pyMod, reps));
                // restore correctness of the stats -- add a task per stat for that
                dependingStats.forEach(stat -> task.addTask(new ReplaceGridReferenceTask(stat.devc, stat.grid)));

                return task;
            } else {
                // When no grid could be split, a warning is shown and null is returned, and
                // callers must skip execution. If at least one grid splits, grids that could not
                // be split give no message.
                JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Unable to split mesh.\nEach side must have at least 3 cells."), Intl.intl("Warning"),
                    JOptionPane.WARNING_MESSAGE);
                return null;
            }
        }

        /** Return the index at which a split at the given UnitDouble would split this array. */
        public static int getSplitIndex(UnitDouble[] lines, UnitDouble splitNear) {
            int splitOn = Arrays.binarySearch(lines, splitNear);
            if(splitOn < 0) {
                splitOn = -(splitOn + 1);
                // if closer to the smaller one, use that value instead
                if((0 < splitOn) && (splitOn < lines.length) && (lines[splitOn - 1].diff(splitNear).compareTo(lines[splitOn].diff(splitNear)) < 0)) {
                    splitOn --;
                }
            }
            return splitOn;
        }
        private static List<UnitDouble[]> splitDivisions(UnitDouble[] lines, List<UnitDouble> sortedSplits, int minCellsAlongAxis)
        {
            List<UnitDouble[]> result = new ArrayList<>();
            UnitDouble[] currLines = lines;
            // Each split is applied to the tail left by the previous one, which is why the splits
            // must arrive sorted ascending. A split that fails the cell minimum is skipped, and
            // the last remaining piece is always added, so the result is never empty.
            for( int m=0; m<sortedSplits.size(); m++) {
                List<UnitDouble[]> splitLines = splitLines(currLines, sortedSplits.get(m), minCellsAlongAxis);
                if (splitLines.size() > 1) {
                    result.add(convertPositionsToDivs(splitLines.get(0)));
                    currLines = splitLines.get(1);
                }
            }
            result.add(convertPositionsToDivs(currLines));
            return result;
        }

        private static UnitDouble[] convertPositionsToDivs(UnitDouble[] positions)
        {
            // Fewer than two positions describe no cell, so the result is empty. Example: 0, 1, 3
            // give 1, 2.
            if (positions.length < 2)
                return new UnitDouble[0];

            UnitDouble[] divs = new UnitDouble[positions.length - 1];

            for (int m = 0; m < positions.length - 1; m++)
            {
                UnitDouble d1 = positions[m];
                UnitDouble d2 = positions[m + 1];
                divs[m] = d2.sub(d1);
            }

            return divs;
        }
        /**
         * Splits (by position list, not divisions) a grid
         * @param lines Grid positions to be split
         * @param splitNear position near which to split
         * @param minCellsAlongAxis minimum number of cells each part must keep
         * @return The positions before and after the split, or only the original positions if no valid split exists
         */
        private static List<UnitDouble[]> splitLines(UnitDouble[] lines, UnitDouble splitNear, int minCellsAlongAxis) {
            int splitOn = getSplitIndex(lines, splitNear);
            // The split is valid only if both parts keep at least minCellsAlongAxis cells.
            // Example: 7 lines (6 cells) with a minimum of 3 allow only splitOn == 3.
            if((minCellsAlongAxis <= splitOn) && (splitOn <= (lines.length - 1 - minCellsAlongAxis))) {
                // valid split
                UnitDouble[] head = new UnitDouble[splitOn + 1];
                UnitDouble[] tail = new UnitDouble[lines.length - splitOn];
                // Head ends with the line at splitOn and tail starts with it, so the cut line
                // belongs to both parts and no cell is lost.
                System.arraycopy(lines, 0, head, 0, head.length);
                System.arraycopy(lines, splitOn, tail, 0, tail.length);
                return Arrays.asList(head, tail);
            }
            return Arrays.asList(new UnitDouble[][] { lines });
        }
        
        private static List<Grid> createMeshes(String baseName, UnitPoint3D minPt, UnitPoint3D maxPt, List<UnitDouble[]> dxsList, List<UnitDouble[]> dysList, List<UnitDouble[]> dzsList)
        {
            List<Grid> meshes = new ArrayList<Grid>();
            int n = 1;

            UnitPoint3D ptA = minPt;
            for (UnitDouble[] dxs : dxsList)
            {
                UnitDouble extentX = getExtent(dxs);
                
                for (UnitDouble[] dys : dysList)
                {
                    UnitDouble extentY = getExtent(dys);
                    for (UnitDouble[] dzs : dzsList)
                    {
                        UnitDouble extentZ = getExtent(dzs);
                        // Z varies fastest, then Y, then X, and each sub-mesh's far corner is its
                        // near corner plus the summed divisions.
                        UnitPoint3D ptB = ptA.add(new UnitPoint3D(extentX, extentY, extentZ));
                        // Names run baseName-01, -02, and so on in creation order. Past 99 the
                        // number takes three digits.
                        String name = String.format("%s-%02d", baseName, n++);                           
                        meshes.add(new Grid(name, ptA, ptB, dxs, dys, dzs));
                        ptA = new UnitPoint3D(ptA.xu(), ptA.yu(), ptA.zu().add(extentZ));
                    }
                    // Z returns to the minimum before Y advances, and below both Y and Z return to
                    // the minimum before X advances.
                    ptA = new UnitPoint3D(ptA.xu(), ptA.yu().add(extentY), minPt.zu());
                }
                ptA = new UnitPoint3D(ptA.xu().add(extentX), minPt.yu(), minPt.zu());
            }
            return meshes;
        }        
    }
    
    public static class PartitionMeshAction extends guiAction {
        private static final long serialVersionUID = 4559122283493869453L;
        private static final ImageIcon ICON = null;
        
        private static HashMap<Integer, List<Integer>> descendingPrimeFactors = new HashMap<Integer, List<Integer>>();
        
        public PartitionMeshAction() {
            super(Intl.intl("Partition Mesh..."), ICON);
        }
        
        public void actionPerformed(ActionEvent evt) {
            EltaBex pySim = (EltaBex) Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            List<Grid> toSplit = ActionsMesh.getSelectedMeshes(selModel);
            
            HashMap<Grid, Integer> gridCellMap = new HashMap<Grid, Integer>();
            int totalCells = 0;
            for (Grid g : toSplit) {
                int numGridCells = g.getCellCount();
                gridCellMap.put(g, numGridCells);
                totalCells += numGridCells;
            }
            PartitionMeshDlg dlg = new PartitionMeshDlg(pySim.getMainFrame(), toSplit.size());
            if (dlg.doModal() == 1) {
                HashMap<Grid,List<Pair <Geometry.Axis, UnitDouble>>> divisionMap = new HashMap<>();
                // The grids come from a HashMap's key set, so the order of tries follows hash
                // order, not selection order.
                divideGrids(new ArrayList<Grid>(gridCellMap.keySet()), divisionMap, totalCells, dlg.getValue());
                // After the failure message, an empty composite task is still executed.
                if(divisionMap.size() == 0) {
                    // If we are not able to divide grids, show an error
                    dlg.showFailureDlg();
                }
                
                CompositeTask compositeTask = new CompositeTask(pyMod);
                for (Grid grid : divisionMap.keySet())
                    if(divisionMap.get(grid).size() > 0) {
                        Task splitTask = SplitMeshAction.taskSplitMeshes( Arrays.asList(grid), pyMod.getDependencies(grid), divisionMap.get(grid));
                        if (null != splitTask)
                            compositeTask.addTask(splitTask);
                    }
                
                pyMod.getTaskManager().exec(compositeTask, Intl.intl("Partition Mesh"));
            }
        }
        
        /**
         * 
         * @param grids List of grids to be divided
         * @param divisionMap Map of (Grid, axis-Length pairs) which will dictate where the input grids will be divided
         * @param totalCells Total number of cells in the given grids
         * @param totalDesiredPartitions Desired number of partitions 
         * @return The number of partitions that could be made
         */
        private static int divideGrids(List<Grid> grids, HashMap<Grid,List<Pair <Geometry.Axis, UnitDouble>>> divisionMap, int totalCells, int totalDesiredPartitions) {
            
            // One partition (or none) needs no division, so the request is reported as fully met.
            if (totalDesiredPartitions <= 1) {
                return totalDesiredPartitions;
            }
            
            int desiredPartitionSize = totalCells / totalDesiredPartitions;
            int successfulPartitions = 0;
            // One partition is kept back for each other grid, so this grid may take at most
            // totalDesiredPartitions - (grids.size() - 1).
            final int GRIDS_REST = (grids.size() - 1); // so other grids have at least 1 partition
            final int maxGridPartitions = totalDesiredPartitions - GRIDS_REST;
            
            for (Grid grid : grids) {
                // round cells to suitable partition size (get closer to or underestimate desired partition size)
                int increment = 0;
                // Float division rounds to the nearest whole partition count. desiredPartitionSize
                // is itself truncated by integer division.
                int gridPartitions = Math.round((float)grid.getCellCount() / desiredPartitionSize);
                // When the rounded estimate reaches that cap, it is cut by GRIDS_REST. Example:
                // 6000 and 2000 cells into 4 gives size 2000 and cap 3, so the first grid's
                // estimate of 3 becomes 2.
                if(gridPartitions >= maxGridPartitions) {
                    gridPartitions -= GRIDS_REST;
                }
                 
                List<Pair <Geometry.Axis, UnitDouble>> gridDivisions = new ArrayList<Pair <Geometry.Axis, UnitDouble>>();
                while(((gridPartitions - increment) > 0)
                        && ((gridPartitions + increment) <= maxGridPartitions)) {
                    
                    // dissect grid into partition size and get divisions, if grid can't be divided but desired size is 1, successfully
                    // divided into 1 partition
                    gridDivisions = getDivisions(grid, gridPartitions + increment);
                    // A single partition counts as success even though getDivisions returns no
                    // cuts for it.
                    if (gridDivisions.size() > 0
                            || gridPartitions == 1) {
                        successfulPartitions = gridPartitions + increment;
                        ArrayList<Grid> gridsRest = new ArrayList<Grid>(grids);
                        gridsRest.remove(grid);
                        int restPartitions = totalDesiredPartitions - (gridPartitions + increment);
                        
                        // divide next and remaining grids and calculate partition success
                        int restCellCount = totalCells - grid.getCellCount();
                        successfulPartitions += divideGrids(gridsRest, divisionMap, restCellCount,  restPartitions);
                        
                        // if partitions are all successful, add divisions to map and return number of successful partitions
                        if(successfulPartitions == totalDesiredPartitions) {
                            // A grid is entered only when the whole recursive chain reaches the
                            // requested total, so a partial attempt never leaves entries in
                            // divisionMap.
                            divisionMap.put(grid, gridDivisions);
                            return successfulPartitions;
                        }
                    }
                    
                    // Candidate counts are tried in the order gridPartitions, +1, -1, +2, -2, and
                    // so on (increment 0, 1, -1, 2, -2). The loop ends as soon as the current step
                    // breaks either bound, even if a step on the other side would still fit.
                    increment = (increment > 0) ? increment * -1 : ((increment - 1) * -1);
                }
            }
            
            return successfulPartitions;
        }
        
        private static List<Integer> descendingPrimeFactors(int num) {
            // Results are cached per input, and the cached list itself is returned, so callers
            // must not modify it.
            if(descendingPrimeFactors.containsKey(num)) {
                return descendingPrimeFactors.get(num);
            }
            
            final int original = num;
            List<Integer> factors = new ArrayList<Integer>();
    
            for (int i = 2; i <= num; i++) {
                while(num % i == 0) {
                    factors.add(i);
                    num /= i;
                }
            }
            // Example: 12 gives 3, 2, 2. An input of 1 or less gives an empty list.
            Collections.sort(factors, Collections.reverseOrder());
            descendingPrimeFactors.put(original, factors);
            
            return factors;
        }
        
        private static UnitDouble getAxisLength(Geometry.Axis axis, AABox bounds) {
            UnitDouble min = axis.getVal(bounds.getMin());
            UnitDouble max = axis.getVal(bounds.getMax());
            
            return min.diff(max);
        }
        
        // Represents the axis of a particular grid so results
        // can be retained between divisions
        private static class Division {
            public Geometry.Axis axis;
            public int cellCount;
            public int partitionCellCount;
            public UnitDouble divisionLength;
            public UnitDouble cellLength;
            public int numDivisions;
            
            Division (Geometry.Axis axis, int cellSegment, UnitDouble divisionLength, UnitDouble cellLength) {
                this(axis, cellSegment, divisionLength, cellLength, 0);
            }
            Division (Geometry.Axis axis, int cellCount, UnitDouble divisionLength, UnitDouble cellLength, int numDivisions) {
                this.axis = axis;
                // treat the axis as having at least 3 cells
                this.cellCount = cellCount < 3 ? 3 : cellCount;
                this.partitionCellCount = cellCount;
                this.divisionLength = divisionLength;
                this.cellLength = cellLength;
                this.numDivisions = numDivisions;
            }
        }
        
        /**
         * Divides the grid along successive axes to attempt to have evenly sized partitions
         *
         *@param grid Grid to be divided
         *@param partitionCount number of subsections the grid will be divided along.
         *@return A list of pairs: (axis enum for division, position for division)
         */
        private static List<Pair <Geometry.Axis, UnitDouble>> getDivisions(Grid grid, int partitionCount) {
            List<Pair <Geometry.Axis, UnitDouble>> divisions = new ArrayList<Pair <Geometry.Axis, UnitDouble>>();
            
            if(partitionCount == 1) {
                return divisions;
            }
            
            AABox bounds = grid.getGridGeom().getBoundingBox(new AABox());

            List<Division> axesDivisions = Arrays.asList(
                    new Division(Geometry.Axis.X, grid.getXDivisions().length, getAxisLength(Geometry.Axis.X, bounds), grid.getXDivisionLength()),
                    new Division(Geometry.Axis.Y, grid.getYDivisions().length, getAxisLength(Geometry.Axis.Y, bounds), grid.getYDivisionLength()),
                    new Division(Geometry.Axis.Z, grid.getZDivisions().length, getAxisLength(Geometry.Axis.Z, bounds), grid.getZDivisionLength())
            );

             // Larger prime factors are placed first, each on the axis that currently has the most
             // cells per partition.
             for (int factor : descendingPrimeFactors(partitionCount)) {
                assert(axesDivisions.size() > 0);
                
                // divide by the axis with the most cells per partition
                Collections.sort(axesDivisions, (a,b) -> {
                    if(a.partitionCellCount == b.partitionCellCount) {
                        return 0;
                    }
                    return a.partitionCellCount <= b.partitionCellCount ? 1 : -1;
                });
                
                // Since axes are sorted, maxLength's length and cell count is most significant.
                Division maxLength = axesDivisions.get(0);
                
                // if we can't create enough partitions for cell count to be appropriate size, return empty partitions
                if(((maxLength.cellCount / 3) < maxLength.numDivisions + factor)) {
                    // An axis accepts at most cellCount / 3 in numDivisions, summed over the
                    // factors placed on it. Example: 10 cells allow 3. Once the chosen axis cannot
                    // take the factor, no cuts are returned at all.
                    return divisions;
                }

                // all this does is divide the length of the division (to mantian uniformity and save us 
                // complexity) and calculate the number of possible cell divisions by the most significant 
                // axis == worst fit
                UnitDouble newLength = new UnitDouble(maxLength.divisionLength.getRawValue() / factor, maxLength.divisionLength.getUnit());
                int newCellSegment = (int)Math.floor(newLength.getRawValue()/maxLength.cellLength.getRawValue());
                
                // When we make a division, calculate it knowing that subsequent divisions will be made from it.
                // This lets us trust that partitionCellCount will be correct for calculations from section to section.
                maxLength.partitionCellCount = newCellSegment;
                maxLength.divisionLength = newLength;
                maxLength.numDivisions += factor;
            }
            
            for (Division division: axesDivisions) {
                double min = division.axis.getVal(bounds.getMin()).getRawValue();
                double max = division.axis.getVal(bounds.getMax()).getRawValue();
                double segment = division.divisionLength.getRawValue();
                
                // Cuts are also produced at max and one segment past it, and an axis that was
                // never divided yields cuts at max and max plus its full length. splitLines
                // rejects all of these, because a cut at the last line or beyond it leaves fewer
                // than three cells on one side.
                for( double i=min; theUtil.le(i, max, 0.001); i+=segment) {
                    divisions.add(new Pair<Geometry.Axis,UnitDouble>(division.axis, new UnitDouble(i + segment, division.divisionLength.getUnit())));
                }
            }

            return divisions;
        }
    }

    public static class RefineMeshAction extends guiAction {
        private static final long serialVersionUID = -2817785711358139596L;
        private static final ImageIcon ICON = null;
        
        public RefineMeshAction() {
            super(Intl.intl("Refine Mesh..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex) Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            List<Grid> toRefine = getSelectedMeshes(selModel);

            // we're going to refine based on other meshes
            Collection<Grid> allOtherGrids = new LinkedHashSet<Grid>(pyMod.getGridManager().flatten(Grid.class));
            allOtherGrids.removeAll(toRefine);

            RefineMeshDlg dlg = new RefineMeshDlg(pySim.getMainFrame(), toRefine, allOtherGrids);
            if (dlg.doModal() == 1) {
                if (dlg.isCoarsen()) {
                    // if the grids are uniform then we don't have a problem, otherwise ask the user:
                    boolean uniform = true;
                    for( Grid g : toRefine) {
                        uniform &= this.isUniform(g, 1e-6);
                    }
                    if (!uniform) {
                        int confirm = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Unable to maintain non-uniform meshes after coarsen.\nMeshes will become uniform. Continue?"), Intl.intl("Warning"),
                                JOptionPane.OK_CANCEL_OPTION);
                        // Cancelling returns before any task is built.
                        if (confirm != JOptionPane.OK_OPTION) return;
                    }
                }

                CompositeTask task = new CompositeTask(pyMod);
                double cellCountfactor = dlg.getValue();
                for( Grid g : toRefine) {
                    task.addTask( g.taskRefine(cellCountfactor));
                }
                pyMod.getTaskManager().exec(task, Intl.intl("Refine Mesh"));
            }
        }
        private boolean isUniform(Grid g, double tol) {
            return this.isUniform(g.getXDivisions(), tol) 
                    && this.isUniform(g.getYDivisions(), tol)
                    && this.isUniform(g.getZDivisions(), tol);
        }
        private boolean isUniform(UnitDouble[] vals, double tol) {
            for( int i=1; i<vals.length; i++) {
                // Consecutive divisions may differ by at most tol metres. Empty or one-element
                // arrays count as uniform.
                if (tol < vals[i-1].diff(vals[i]).getValue(SI.METER)) return false;
            }
            return true;
        }        
    }

    public static class MergeMeshAction extends guiAction {
        private static final long serialVersionUID = -4791693111614498239L;
        private static final ImageIcon ICON = null;
        
        public MergeMeshAction() {
            super(Intl.intl("Merge Meshes"), ICON);
        }
        
        public static boolean isMergeOptionAvailable(EltaBexSelectionModel sm) {
            // This option is only available when the selection is solely meshes, and there are at least 2 of them
            IFilteredCollection<IPyroObject> selGrids = sm.getSelected(IPyroObject.class, Grid.class, GridList.class);
            // Available only when the selection holds nothing but meshes and mesh lists and
            // flattens to at least two meshes.
            return (selGrids.isExclusive() && (1 < getSelectedMeshes(sm).size()));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();
            
            List<Grid> toMerge = getSelectedMeshes(selModel);
            
            // ******* Determine which axes must be merged and pre-process

            // For each axis, we need to compute all the meshes and see if they all "line up", or that they stack on top of one another
            AABox allBounds = null;
            for( Grid g : toMerge) {
                if (null == allBounds) {
                    // The union starts as a new box, so the following adds do not go into the
                    // first mesh's box.
                    allBounds = new AABox(g.getBounds());
                } else {
                    allBounds.add( g.getBounds());
                }
            }
            final double tol = 1e-6;
            byte diffAxes = 0;  // <-- a bitfield
            final byte X=1, Y=2, Z=4;
            for( Grid g : toMerge) {
                AABox gridBounds = g.getBounds();
                if (!theUtil.eq0(gridBounds.getMinX()-allBounds.getMinX(), tol) || !theUtil.eq0(gridBounds.getMaxX()-allBounds.getMaxX(), tol)) {
                    // A bit is set when any mesh's min or max on that axis differs from the union
                    // box by more than tol. If no bit is set, every mesh has the same bounds and
                    // the merge keeps only the first mesh's divisions.
                    diffAxes |= X;
                }
                if (!theUtil.eq0(gridBounds.getMinY()-allBounds.getMinY(), tol) || !theUtil.eq0(gridBounds.getMaxY()-allBounds.getMaxY(), tol)) {
                    diffAxes |= Y;
                }
                if (!theUtil.eq0(gridBounds.getMinZ()-allBounds.getMinZ(), tol) || !theUtil.eq0(gridBounds.getMaxZ()-allBounds.getMaxZ(), tol)) {
                    diffAxes |= Z;
                }
            }

            // There's only 3 axes, so we can just "brute force" the checks,
            //  but 3 axes is still a lot of checks
            
            // If there are no differing axes, then all meshes are exactly the same. That's "a-ok", don't care
            // If only a single axis differs amongst all the grids then we can merge the grids up the number line along that axis
            // Merging should be very simple: get the divisions on the dissimilar axes and combine them.
            if ( (0 != diffAxes) && (0 != (diffAxes & (diffAxes-1)))) {
                // more than one bit is set, that's crazy
                JOptionPane.showMessageDialog(pySim.getMainFrame(), Intl.intl("Unable to merge meshes.\nMeshes differ in more than one axis."), Intl.intl("Error"),
                        JOptionPane.WARNING_MESSAGE);
                // diffAxes & (diffAxes - 1) clears the lowest set bit, so it is non-zero exactly
                // when two or more axes differ. Example: Y|Z = 6, 6 & 5 = 4 is rejected; Y = 2, 2
                // & 1 = 0 is allowed.
                return;
            }

            boolean[] uniformAcrossMeshes = new boolean[] {true, true, true};
            boolean[] uniformWithinEachMesh = new boolean[] {true, true, true};
            UnitPoint3D sz0 = null;
            for( Grid g : toMerge) {
                if (null == sz0) {
                    sz0 = g.getCellSize(uniformWithinEachMesh);
                } else {
                    UnitPoint3D sz = g.getCellSize(uniformWithinEachMesh);
                    uniformAcrossMeshes[0] &= uniformWithinEachMesh[0] && sz0.xu().diff(sz.xu()).getValue(SI.METER) <= tol;
                    uniformAcrossMeshes[1] &= uniformWithinEachMesh[1] && sz0.yu().diff(sz.yu()).getValue(SI.METER) <= tol;
                    uniformAcrossMeshes[2] &= uniformWithinEachMesh[2] && sz0.zu().diff(sz.zu()).getValue(SI.METER) <= tol;
                }
            }

            // Now, sort the grids depending on which axis they grow along
            final byte diffAxesBits = diffAxes;
            // Meshes are ordered by their minimum on the differing axis, so appended divisions run
            // from low to high and neighbours can be checked for adjacency.
            Collections.sort(toMerge, new Comparator<Grid>() {
                @Override
                public int compare(Grid o1, Grid o2) {
                    if (0 != (diffAxesBits & X)) {
                        return Double.compare(o1.getMinPoint().x(SI.METER), o2.getMinPoint().x(SI.METER));
                    }
                    if (0 != (diffAxesBits & Y)) {
                        return Double.compare(o1.getMinPoint().y(SI.METER), o2.getMinPoint().y(SI.METER));
                    }
                    if (0 != (diffAxesBits & Z)) {
                        return Double.compare(o1.getMinPoint().z(SI.METER), o2.getMinPoint().z(SI.METER));
                    }
                    return 0;
                }
            });

            // We need to determine if all the grids are adjacent or disjoint
            byte disjoint = 0;
            for( int i=1; i<toMerge.size(); i++) {
                AABox m0 = toMerge.get(i-1).getBounds();
                AABox m1 = toMerge.get(i).getBounds();

                disjoint |= (tol < Math.abs(m1.getMinX()-m0.getMaxX())) ? X : 0;
                disjoint |= (tol < Math.abs(m1.getMinY()-m0.getMaxY())) ? Y : 0;
                disjoint |= (tol < Math.abs(m1.getMinZ()-m0.getMaxZ())) ? Z : 0;
            }
            // On axes the meshes share, each mesh's min is a full extent away from the previous
            // max, so those bits are always set. Only bits on the differing axis count. A gap or
            // an overlap larger than tol there rejects the merge.
            if( 0 != ( diffAxes & disjoint )) {
                JOptionPane.showMessageDialog(pySim.getMainFrame(), Intl.intl("Unable to merge meshes.\nMeshes must be adjacent."), Intl.intl("Error"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // ***** Now actually start doing the merge!            
            // While divisions can vary in size from grid to grid, we never interleave grid cells from different grids
            // just append everything in order from smallest coordinate to largest coordinate along the different axes
            String name = String.format(Intl.intl("%s-merged"), toMerge.get(0).getName());
            Grid g = new Grid( name, (Grid.GridGeom) toMerge.get(0).getGeom().getLocalGeom());
            for( int i=1; i<toMerge.size(); i++) {
                Grid g0 = g;
                Grid g1 = toMerge.get(i);
                
                // Divisions are concatenated along the differing axis and taken from the running
                // result on the others, which were shown above to match within tol.
                UnitDouble[] xdivs = (0==(diffAxes&X)) ? g0.getXDivisions() : merge(g0.getXDivisions(), g1.getXDivisions());
                UnitDouble[] ydivs = (0==(diffAxes&Y)) ? g0.getYDivisions() : merge(g0.getYDivisions(), g1.getYDivisions());
                UnitDouble[] zdivs = (0==(diffAxes&Z)) ? g0.getZDivisions() : merge(g0.getZDivisions(), g1.getZDivisions());
                
                AABox bounds = getUnifiedBounds(Arrays.asList(g0, g1));
                UnitPoint3D min = new UnitPoint3D(bounds.getMin(), SI.METER);
                UnitPoint3D max = new UnitPoint3D(bounds.getMax(), SI.METER);
                
                g = new Grid(g.getName(), min, max, xdivs, ydivs, zdivs); 
            }

            Set<GridList> parentGrids = new LinkedHashSet<GridList>();
            for( Grid mergeGrid : toMerge) {
                parentGrids.add((GridList) mergeGrid.getParent());
            }
            GridList firstContainer = parentGrids.iterator().next();
            // we have to delete all of the grids we were about to merge
            // but if they're only found in a single gridlist and it matches exactly, then delete the gridlist too (so we collapse the tree!)
            GridList deleteParent = null;
            // If the meshes are the whole contents of one list, that list is deleted too, so the
            // tree collapses.
            if( (1 == parentGrids.size()) && (firstContainer.flatten().size() == toMerge.size())) {
                deleteParent = firstContainer;
            }

            // Dependencies are read while the meshes still exist, before any delete task runs.
            DepSnapshot gridDS = pyMod.getDependencies(toMerge);
            // all the stats which we have to fix up
            List<StatGrid> dependingStats = new ArrayList<>();
            // restore correctness of the stats -- collect up what state we need to do that
            for (Grid grid : toMerge) {
                dependingStats.addAll(getDependingStats(grid, gridDS));
            }

            CompositeTask task = new CompositeTask( pyMod);
            // Order: delete the meshes, delete the emptied list, add the merged mesh, select it,
            // then repoint the statistics.
            task.addTask( Tasks.delete( toMerge));
            
            if( null != deleteParent && (deleteParent != pyMod.getGridManager())) {
                // we're going to need to take the name because no other grids will be around anymore
                if (pyMod.getGridManager().getAll(deleteParent.getName()).isEmpty()) {
                    g.setName(deleteParent.getName());
                }
                task.addTask(Tasks.delete(deleteParent));
            }
            // finally, add the combined grid into the current hierarchy
            task.addTask( new AddTask<>(pyMod.getGridManager(), g));
            task.addTask( new SelectTask(pyMod, g));
            // restore correctness of the stats -- add a task per stat for that
            dependingStats.forEach(stat -> task.addTask(new ReplaceGridReferenceTask(stat.devc, stat.grid)));
            
            pyMod.getTaskManager().exec(task, Intl.intl("Merge Meshes"));
        }
        
        private UnitDouble[] merge( UnitDouble[] arr0, UnitDouble[] arr1) {
            UnitDouble[] merged = new UnitDouble[arr0.length + arr1.length];
            System.arraycopy(arr0, 0, merged, 0, arr0.length);
            System.arraycopy(arr1, 0, merged, arr0.length, arr1.length);
            return merged;
        }
        private AABox getUnifiedBounds(Collection<Grid> grids) {
            AABox bounds = null;
            for( Grid g : grids) {
                if (null == bounds) {
                    bounds = g.getBounds();
                } else {
                    bounds.add( g.getBounds());
                }
            }
            return bounds;
        }
    }

    public static class ApplyMeshRefinementsAction extends ComponentSensitiveAction {
        private static final long serialVersionUID = 1L;
        private static final ImageIcon ICON = null;

        public ApplyMeshRefinementsAction() {
            super(Intl.intl("Apply Mesh Refinements"), ICON);
        }

        private static IPyroObject refinementToPyroObj( RefinementZoneUtil.RefinementTree tree) {
            if (tree.isLeaf()) return tree.grid();
            // A node with one branch collapses to that branch, so no list is created with a single
            // child.
            if (tree.branches().size() == 1) return refinementToPyroObj( tree.branches().getFirst());
            GridList group = new GridList( tree.grid().getName());
            for( RefinementZoneUtil.RefinementTree branch : tree.branches()) {
                group.add( refinementToPyroObj( branch));
            }
            return group;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = (EltaBex) Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            EltaBexSelectionModel selModel = pyMod.getSelectionModel();

            // collect all the enabled grids in the selection
            Set<Grid> grids = new LinkedIdentityHashSet<>(selModel.flatten(Grid.class, APyroObject::isEnabled));

            // and we're going to use an RTree to find refinements that intersect with the selection
            RTree<Grid> selectionTree = new RTree<>();
            for( Grid grid : grids) {
                selectionTree.insert(grid.getBounds(), grid);
            }

            // find all the refinements which are (a) enabled and (b) intersect at least one grid in the selection
            Set<GridRefinement> refinements = new LinkedIdentityHashSet<>(pyMod.getGridManager().flatten(GridRefinement.class, (refinement) -> {
                if (!refinement.isEnabled()) return false;
                boolean[] result = new boolean[] {false};
                // The query callback only records that at least one selected grid's bounds
                // intersect the refinement.
                selectionTree.find(refinement.getBounds(), (given0,given1) -> result[0]=true);
                return result[0];
            }));
            // and blow away the selection tree, we're done with that
            selectionTree.clear();
            
            // we'll need to fix up dependencies when we're all done
            DepSnapshot deps = pyMod.getDependencies(grids);

            // If refinement is interrupted, no task is built or executed and the model is
            // unchanged. Warnings are shown before any task runs.
            try {
                WarningReport<SimError> warnings = SimError.makeWarningReport();
                RefinementZoneUtil.RefinementResults refinementResults = RefinementZoneUtil.refineMeshes( grids, refinements, warnings::addWarning);

                // that didn't blow up -- all those grids have new descendents but we need to update
                //  the refinements accordingly
                // trim everything in the tree which didn't actually change
                for( Grid root : refinementResults.rootGrids()) {
                    RefinementZoneUtil.RefinementTree resultsTree = refinementResults.getTree(root);
                    // A root whose tree is a leaf holding the same grid was not changed. It is
                    // dropped here so it is neither deleted nor re-added.
                    if (resultsTree.isLeaf() && (resultsTree.grid() == root)) {
                        grids.remove(root);
                    }
                }
                // and then similarly trim any refinement that didn't change anything, so it is kept rather than deleted
                for( GridRefinement root: refinementResults.rootRefinements()) {
                    RefinementZoneUtil.RefinementTree resultsTree = refinementResults.getTree(root);
                    // Refinements that changed nothing are kept in the model rather than deleted.
                    if (resultsTree.isLeaf() && (resultsTree.grid() == root)) {
                        refinements.remove(root);
                    }
                }
                // if there was anything interesting, tell the user about what happened
                if (!warnings.isEmpty()) {
                    WarningDlg<SimError> dlg = new WarningDlg<>(pySim.getMainFrame(), Intl.intl("Mesh Refinement Warnings"), Intl.intl("There were some problems applying mesh refinements."), warnings);
                    dlg.doModal();
                }

                // now build the task that replaces the refined grids
                Set<IPyroObject> newObjs = new IdentityHashSet<>();
                CompositeTask<PyroMod> task = new CompositeTask<>(pyMod);
                for( Grid root : grids) {

                    for( Dependency dep : deps.getDependents(root)) {
                        // Every dependent of a replaced grid gets a replacement with null before
                        // the grid is deleted.
                        task.addTask( DepUtil.getReplacementTask(deps, dep.source, root, null));
                    }
                }
                task.addTask(Tasks.delete( grids));
                task.addTask(Tasks.delete( refinements));
                // Now recreate each entry in the tree at the same level of the hierarchy as the replaced mesh
                for( Grid root : grids) {
                    // Each result tree is added under the parent of the mesh it replaces, keeping
                    // the same level of the hierarchy.
                    IPyroObject parent = root.getParent();
                    RefinementZoneUtil.RefinementTree gridTree = refinementResults.getTree(root);
                    IPyroObject newObj = refinementToPyroObj( gridTree);
                    newObjs.add( newObj);
                    task.addTask( new AddTask((eltabex.domain.Composite) parent, newObj));
                }
                task.addTask(new SelectTask(pyMod, newObjs));
                pyMod.getTaskManager().exec(task, Intl.intl("Apply Mesh Refinements"));
            } catch (InterruptedException ioe) {
                // refinement was interrupted; leave the model unchanged
            }
        }
    }

    private static class ReplaceGridReferenceTask extends AUndoableTask {
        private final StatisticsDevc d_stat;
        private final Grid d_grid;
        public ReplaceGridReferenceTask( StatisticsDevc stat, Grid grid) {
            d_stat = stat;
            d_grid = grid;
        }
        @Override
        public void undo() {
            d_stat.setGeom( GeomNodeUtil.newNode(new IStatGeom.GridGeom(d_grid)));
        }
        @Override
        public void run() {
            // The box uses the grid's bounds at run time, and undo restores the reference to the
            // grid itself.
            d_stat.setGeom( GeomNodeUtil.newNode(new AABoxGeom(d_grid.getBounds())));
        }
    }

    private static record StatGrid( StatisticsDevc devc, Grid grid) { }
    private static List<StatGrid> getDependingStats( Grid grid, DepSnapshot ds) {
        List<StatGrid> stats = new ArrayList<StatGrid>();
        // The snapshot is taken before dependents are read.
        ds.takeSnapshot( grid);
        for( Dependency dep : ds.getDependents( grid)) {
            IDirectDependent depObj = dep.source;
            if( (depObj instanceof StatisticsDevc stat) 
                    && (stat.getStatGeom() instanceof IStatGeom.GridGeom gridGeom)){
                // Only statistics whose geometry is a grid reference are collected, paired with
                // the grid they reference.
                stats.add(new StatGrid(stat, gridGeom.grid));
            }
        }
        return stats;
    }
}
