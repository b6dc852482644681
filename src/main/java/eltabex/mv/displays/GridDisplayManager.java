package eltabex.mv.displays;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.GridVis;
import eltabex.mv.ModelView;

import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.NativeMaterial;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IdentityHashSet;

/**
 * GridDisplayManager -- a DisplayMgr that holds a bunch of GridDisplays
 *
 */
public class GridDisplayManager extends APyroDisplayMgr<Grid, GridDisplay> implements ColorChangedListener
{
    //Merged grid info.
    private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;

    //GridRenderer -- renders the gridDisplays this class manages
    private final GridRenderer d_renderer;

    public GridDisplayManager(PyroMod mod, ModelScene scene, ModelView mv,
                              DisplayFilter df)
    {
        super(mod, mv, newSceneMap(scene), Grid.class, df);
        mv.getColors().addColorChangedListener(this);

        d_gridFaces = null;
        d_renderer = new GridRenderer();

        // The single renderer is registered once. Individual displays are attached to it in
        // addDisplays rather than added to the scene.
        scene.addRenderableObjects(Arrays.asList(d_renderer));
    }

    /**
     * Set the active Floor on all grid displays and repaint.
     *
     * @param floor The floor to make active.
     */
    public void setActiveFloor(Floor floor)
    {
        for(GridDisplay display : getDisplayMap().values())
            display.setActiveFloor(floor);
        repaint();
    }

    /**
     * Get the active Floor of the model view.
     *
     * @return The current view floor.
     */
    public Floor getActiveFloor()
    {
        return getMV().getActiveFloor();
    }

    @Override
    protected Collection<? extends Class<?>> getFilterTypes()
    {
        // These three filter types map to getVisibility's outline, boundary and mesh flags.
        return Arrays.asList(GridVis.Boundary.class, GridVis.Outline.class, GridVis.Divisions.class);
    }

    @Override
    protected void filterChanged(DisplayFilter filter, Class type)
    {
        //Nothing swanky to do here... just recompute all visibilities.
        updateAll();
    }

    @Override
    public void colorChanged(ColorChangedEvent e)
    {
        // A color change can affect any grid, so every grid's display is updated.
        updateDisplays(getMediator().getGridManager().flatten(Grid.class));
    }

    private Surface getSurface()
    {
        return getMediator().getSimParams().getMisc().getSurfDefault();
    }

    //Get the appropriate boundary surface display props
    private NativeMaterial getBoundarySurf()
    {
        Surface surf = getSurface();
        return getMV().getDrawProps().getNativeMat(surf);
    }

    @Override
    protected boolean isVisible(Grid obj)
    {
        return obj.isVisible();
    }
    @Override
    protected boolean isSelected(Grid obj)
    {
        //Also treat an interactive grid with no visible parts as selected
        return super.isSelected(obj) || (allFalse(getVisibility(obj)) &&
                getMV() != null && getMV().isInteractive(obj));
    }
    /**
     * An empty array returns false, so isSelected() is unaffected. getVisibility() always returns
     * three entries.
     */
    private static boolean allFalse(boolean[] values)
    {
        //Trivial case.
        if(values.length == 0)
            return false;

        for(boolean v : values)
        {
            if(v)
                return false;
        }

        return true;
    }

    @Override
    protected GridDisplay createDisplay(Grid obj, boolean visible,
                                        boolean selected)
    {
        GridDisplay gd = new GridDisplay(obj, getBoundarySurf(), getSurface());
        updateDisplay(obj, gd);
        return gd;
    }

    @Override
    protected void addDisplays(Function<RenderTarget, Optional<ModelScene>> scenes,
                               Collection<? extends Grid> objs,
                               Collection<GridDisplay> disps)
    {
        // Every display this manager creates is a GridDisplay, so the cast holds.
        for(IDisplayable gd : disps)
            d_renderer.addDisplay((GridDisplay)gd);
    }

    @Override
    protected void removeDisplays(Function<RenderTarget, Optional<ModelScene>> scenes,
                                  Collection<GridDisplay> disps)
    {
        for(IDisplayable gd : disps)
            d_renderer.removeDisplay((GridDisplay)gd);
    }

    @Override
    public void addAll()
    {
        //We're changing our displays; clear the faces map in case we
        //need to remap any later.
        d_gridFaces = null;
        addDisplays(getMediator().getGridManager().flatten(Grid.class));
    }

    @Override
    public void processEvents(Events events, EventResult result)
    {
        Set<Grid> toAdd = new IdentityHashSet();
        Set<Grid> toRemove = new IdentityHashSet();

        //changed sets
        Set<Grid> generalChanges = new IdentityHashSet();
        Set<Grid> visSelChanges = new IdentityHashSet();
        boolean updateGridBoundaries = false;
        boolean updateBoundarySurface = false;

        //Iterate through all changes to grids
        for(EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class))
        {
            // Any grid channel in the batch triggers a repaint, even if it has no recognised
            // change.
            repaint();

            //Get the various set changes with the changed objects
            Set<? extends Grid> added = channel.getAddedObjs();
            Set<? extends Grid> removed = channel.getRemovedObjs();
            Set<? extends Grid> genChanges = channel.getChangedObjs(EventChannel.EVT_GENERAL);
            Set<? extends Grid> selChanges = channel.getChangedObjs(PyroMod.EVT_SEL);
            Set<? extends Grid> visChanges = channel.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED);
            Set<? extends Grid> enChanges = channel.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED);

            //Slop all changes into their buckets
            toAdd.addAll(added);
            toRemove.addAll(removed);

            generalChanges.addAll(genChanges);

            visSelChanges.addAll(selChanges);
            visSelChanges.addAll(visChanges);
            visSelChanges.addAll(enChanges);

            updateGridBoundaries |= !genChanges.isEmpty();
            updateGridBoundaries |= !added.isEmpty();
            updateGridBoundaries |= !removed.isEmpty();
            updateGridBoundaries |= !enChanges.isEmpty();
        }

        //If we're changing the default misc boundary surface, we need to
        //update all boundaries.  The same goes for changes to the default
        //surface itself.
        updateBoundarySurface |= !events.getAffectedChannels(SimParams.Misc.class).isEmpty();
        for(EventChannel channel : events.getAffectedChannels(Surface.class))
        {
            Surface defSurf = getMediator().getSimParams().getMisc().getSurfDefault();
            Set<Surface> changedSurfs = channel.getChangedObjs(Surface.EVT_APPEARANCE, Events.EVT_GENERAL);
            for(Surface s : changedSurfs)
            {
                // Identity comparison against the current default surface. One match is enough to
                // force a full boundary-surface refresh.
                if(s == defSurf)
                {
                    updateBoundarySurface = true;
                    break;
                }
            }
        }

        //See if we have any vent changes that affect our grids.  If so, add
        //all existing grids to the changed set below so they will be updated
        for(EventChannel<? extends Vent> channel : events.getAffectedChannels(Vent.class))
        {
            // Adding, removing or editing a vent can change merged grid faces. Changes that only
            // affect vent selection or visibility cannot, so they do not trigger a rebuild.
            if(channel.hasAddedObjs() || channel.hasRemovedObjs() ||
               (channel.hasChangedObjs() &&
                !channel.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED)))
            {
                updateGridBoundaries = true;
                break;
            }
        }

        //If we need to reset the grid boundaries for some reason, clear the
        //map, which will cause the upcoming updateDisplay calls to recompute
        //as necessary.
        if(updateGridBoundaries)
            d_gridFaces = null;

        //If the grid boundary faces or the boundary surface changes, we need
        //to update all the displays, not just the ones that changed.  Add all
        //grids to the changed set, and remove the addeds to avoid redundantly
        //updating the newly added displays.
        if(updateGridBoundaries || updateBoundarySurface)
        {
            // Boundary or surface changes can alter every grid's faces, so all grids are updated.
            // Newly added grids are dropped because createDisplay already runs updateDisplay on
            // them.
            generalChanges.addAll(getMediator().getGridManager().flatten(Grid.class));
            generalChanges.removeAll(toAdd);
        }

        //Remove all updated displays from the visSel changed set; we're just
        //going to fully update them.
        visSelChanges.removeAll(generalChanges);

        //Repaint if we added, changed, or removed anything.
        boolean repaint = !toAdd.isEmpty() || !toRemove.isEmpty() || !generalChanges.isEmpty();

        //Do all the changes.
        addDisplays(toAdd);
        removeDisplays(toRemove);
        for(Grid grid : generalChanges)
        {
            GridDisplay gd = getDisplay(grid);
            if(gd != null)
                updateDisplay(grid, gd);
        }
        for(Grid grid : visSelChanges)
        {
            GridDisplay gd = getDisplay(grid);
            if(gd != null)
            {
                repaint = true;
                gd.setSelected(isSelected(grid));
                boolean[] vis = getVisibility(grid);
                // Indices follow getVisibility's order: outline, solid boundary, mesh.
                gd.setVisible(vis[0], vis[1], vis[2]);
            }
        }

        //Update scene if anything changed.
        if(repaint)
            getMV().getRenderComp().repaint();
    }

    @Override
    public void updateDisplay(Grid obj, GridDisplay gd)
    {
        // Must run before the d_gridFaces lookup below. It rebuilds the merged-face map only if it
        // was cleared, so many updateDisplay calls share one merge.
        updateBoundaries();
        // Changes between pauseUpdates() and resumeUpdates() are applied together rather than one
        // by one.
        gd.pauseUpdates();

        gd.setActiveFloor(getActiveFloor());

        //If gridFaces contains the grid, then it will have been merged with
        //vents and the other enabled grids.  If it doesn't, merge it just by
        //itself.
        boolean forceVis = false;
        // d_gridFaces is never null here because updateBoundaries() ran first. The map holds only
        // enabled grids, so any other grid is merged by itself with no vents, and forceVis lets it
        // skip the snapping-plane check in orthographic view.
        GridMergeUtil.BoundaryInfo gcr = d_gridFaces.get(obj);
        if(gcr == null)
        {
            // The single-grid merge has no vents, so its faces reflect only this grid.
            gcr = GridMergeUtil.mergeGrids(Arrays.asList(obj),
                                           Collections.EMPTY_LIST).faces.get(obj);
            assert gcr != null;
            forceVis = true;
        }

        //Update boundary surface if necessary
        gd.updateBoundarySurface(getBoundarySurf(), getSurface());

        //Update boundary data
        gd.setData(gcr.faces, gcr.boundaryEdges);

        //Update cell colors and sel.
        gd.updateColors();
        gd.updateSelected(isSelected(obj));

        //Update visibility
        boolean[] vis = getVisibility(obj, forceVis);
        gd.updateOutlineVisible(vis[0]);
        gd.updateBoundaryVisible(vis[1]);
        gd.updateMeshVisible(vis[2]);

        gd.resumeUpdates();
    }

    //@returns boolean[3] of three, in the order of outline, solidBoundary,
    //mesh.  forceVis defaults to false.
    private boolean[] getVisibility(Grid obj)
    {
        return getVisibility(obj, false);
    }

    private boolean[] getVisibility(Grid obj, boolean forceVis)
    {
        //In orthographic mode the boundary is hidden and the grid only shows
        //on the matching snapping plane.
        Camera mainCam = getScenes().apply(RenderTarget.NORMAL).get().getCamera();
        boolean isOrtho = mainCam instanceof OrthoCamera;

        boolean gridVisible = obj.isVisible() && obj.isEnabled();
        boolean meshVisible;
        if(isOrtho)
        {
            //Don't show faces at all unless we're on the correct snapping plane.
            gridVisible &= forceVis ||
                           getMV().getCurrentSnapper() == 2;

            //Always show the mesh in orthographic view
            meshVisible = true;
        }
        else
        {
            //Mesh visibility follows the divisions filter
            meshVisible = !getFilter().isFilteringAllOf(GridVis.Divisions.class);
        }

        return new boolean[] {
                   gridVisible && !getFilter().isFilteringAllOf(GridVis.Outline.class),
                   gridVisible && !isOrtho && !getFilter().isFilteringAllOf(GridVis.Boundary.class),
                   gridVisible && meshVisible
               };
    }

    private void updateBoundaries()
    {
        if(d_gridFaces != null)
            return;

        GridList gm = getMediator().getGridManager();
        Collection<Vent> vents = getMediator().getObstructions().flatten(Vent.class);
        Collection<Grid> grids = gm.flatten(Grid.class, new EnabledFilter());
        d_gridFaces = GridMergeUtil.mergeGrids(grids, vents).faces;
        // mergeGrids gives one face entry per enabled grid.
        assert grids.size() == d_gridFaces.size();
    }
}
