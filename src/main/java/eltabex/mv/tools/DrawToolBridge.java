/*
 * Mirrors feedback from the current draw tool into the model view and turns it into model objects
 * when the tool commits. Every update carries an integer id, and the bridge keeps one geometry
 * source and one text source per id, adding, swapping or removing them in the display manager.
 * Geometry that arrives with display props becomes generic feedback geometry. Geometry without
 * them becomes a real model object built from the tool's draw props and the object type in the
 * tool's meta. On a committed finish the preview objects are cloned, grouped under their category
 * roots and added through one selecting task; a tool switch drops all feedback and moves the
 * listener to the new tool.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.ActionsMesh;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

/**
 * Bridges draw tools and EltaBex draw arch.  Handles listening for events
 * from a draw tool, and updating the eltabex model view to create objects
 * */
public class DrawToolBridge implements ADrawTool.Listener, ToolManager.ToolChangeListener {

    private final PyroMod d_domain;

    private final ModelView d_mv;

    private final DisplayManager d_dispMgr;

    private final ToolManager d_toolMgr;




    /**
     * Preview geometry keyed by the id the draw tool assigns. The values are exactly what the
     * display manager shows for those ids, and they are what finish commits.
     */
    private final Map<Integer, IPyroGeomSrc> d_geomMap;

    /**
     * Text labels keyed by the same ids as the geometry map, so remove(id) clears both together.
     */
    private final Map<Integer, IDisplayableTextSrc> d_textMap;




    public DrawToolBridge(PyroMod domain,
    		              ModelView mv,
    		              DisplayManager dispMgr,
    		              ToolManager tools) {
    	d_domain = domain;
    	d_mv = mv;
    	d_dispMgr = dispMgr;
    	d_toolMgr = tools;

        d_geomMap = new HashMap<Integer, IPyroGeomSrc>();
        d_textMap = new HashMap<Integer, IDisplayableTextSrc>();

        // A tool that is already current must be hooked here, because toolWillChanged only reports
        // later switches.
        Tool currTool = tools.getCurrentTool();
        if (currTool instanceof ADrawTool) {
        	((ADrawTool) currTool).addListener(this);
        }

        tools.addToolChangeListener(this);
    }

    /**
     * True only for objects currently shown as draw feedback. This is a linear search over the map
     * values.
     */
    public boolean isInteractive(Object obj) {
        return d_geomMap.values().contains(obj);
    }

    // Tool change

	@Override
	public void toolWillChanged(Tool oldTool, Tool newTool) {
		// Feedback is taken off the display before the maps are cleared; clearing first would lose
		// the references needed to remove it.
		if (oldTool instanceof ADrawTool) {
			d_dispMgr.remove(d_geomMap.values());
			d_dispMgr.remove(d_textMap.values());

			d_geomMap.clear();
			d_textMap.clear();

			((ADrawTool) oldTool).removeListener(this);
		}

		if (newTool instanceof ADrawTool) {
			((ADrawTool) newTool).addListener(this);
		}
	}


    @Override
    public void updateProps() {
        // Only draw tools carry DrawProps, so props changes for any other tool are ignored.
        Tool tool = d_toolMgr.getCurrentTool();
        if (!(tool instanceof ADrawTool)) {
            return;
        }

        DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();
        ToolMeta meta = getMeta();

        // Entries are replaced through entry.setValue, which leaves the map's structure unchanged,
        // so the map can be updated while it is being iterated.
        if (meta != null && meta.objCreateType != null) {
        	for (Map.Entry<Integer, IPyroGeomSrc> entry : d_geomMap.entrySet()) {
        		IPyroGeomSrc oldObj = entry.getValue();

        		// Generic feedback geometry is not updated from the draw props
        		if (oldObj instanceof GenericGeomSrc) {
        			continue;
        		}

        		// The display is swapped only when updateObject returns a different instance; a
        		// returned identical instance needs no change here.
        		IPyroGeomSrc newObj = props.updateObject(oldObj, meta.objCreateType);
        		if (newObj != oldObj) {
        			entry.setValue(newObj);
        			d_dispMgr.remove(oldObj);
        			d_dispMgr.add(newObj);
        		}
        	}
        }

    }


	@Override
	public void updateGeom(int id, IGeomNode geom, IPropsSrc displayProps) {
		// A stored generic source that now gets display props, or a generic one that gets none,
		// means the kind of object has changed. It cannot be updated in place.
		IPyroGeomSrc geomSrc = d_geomMap.get(id);

		// Check to see if geom type has changed
		if (geomSrc != null && ((!(geomSrc instanceof GenericGeomSrc) && displayProps != null) || (geomSrc instanceof GenericGeomSrc && displayProps == null))) {
			// If it has, we have to remove it before updating
			remove(id);
			// Clearing the local sends control into the add branch below. The earlier remove(id)
			// also dropped any text label for this id.
			geomSrc = null;
		}

		if (geomSrc == null) {
			// Add a new object
			geomSrc = newGeomSrc(geom, displayProps);

			// No object could be built, because there were no display props and no object type in
			// the tool meta. The update is dropped and nothing is stored for the id.
			if (geomSrc == null) {
				return;
			}

			d_geomMap.put(id, geomSrc);

			d_dispMgr.add(geomSrc);
		} else {
			// Update an existing object
			updateGeomSrc(geomSrc, geom, displayProps);

			// updateGeomSrc changes the existing source in place, so its displays are refreshed
			// instead of being removed and added again.
			d_dispMgr.updateDisplays(geomSrc);
		}
	}

	@Override
	public void updateText(int id, IDisplayableTextSrc text, IPropsSrc displayProps) {
		// Labels are never changed in place. The old label is replaced, so the map always holds
		// the instance that is displayed.
		IDisplayableTextSrc textSrc = d_textMap.get(id);

		if (textSrc != null) {
			d_dispMgr.remove(textSrc);
		}

		d_dispMgr.add(text);
		d_textMap.put(id, text);
	}

	private IPyroGeomSrc newGeomSrc(IGeomNode geom, IPropsSrc displayProps) {
		if (displayProps != null) {
			// Feedback with display props becomes an unnamed generic source that wraps the
			// geometry as given.
			GenericGeomSrc src = new GenericGeomSrc("", geom, displayProps);
			return src;
		}

		ToolMeta meta = getMeta();
		if (meta != null && meta.objCreateType != null) {
        	// The model object is built by the current tool's draw props for the object type named
        	// in the meta.
        	DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();
        	return props.newObject(meta.objCreateType, geom);
		}

		return null;
	}

	private void updateGeomSrc(IPyroGeomSrc geomSrc, IGeomNode geom, IPropsSrc displayProps) {
		if (geomSrc instanceof GenericGeomSrc && displayProps != null) {
			// Generic sources take the new geometry, baked if recommended, together with the new
			// display props.
			geomSrc.setGeom(geom.bakeIfRecommended());
			((GenericGeomSrc) geomSrc).setDisplayProps(displayProps);
		} else {
			ToolMeta meta = getMeta();
			if (meta != null && meta.objCreateType != null) {
				DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();

				// Other sources let the draw props adapt the incoming geometry to the object type
				// before it is stored.
				geom = props.finalizeGeom(geomSrc, meta.objCreateType, geom);

				// If not defined, then we should keep the old geometry
				if (geom != null) {
					geomSrc.setGeom(geom.bakeIfRecommended());
				}
			}
		}
	}


	@Override
	public void remove(int id) {
		// Both maps are cleared for the id. An id that is missing from either map is simply
		// skipped.
		IPyroGeomSrc geomSrc = d_geomMap.remove(id);

		if (geomSrc != null) {
			d_dispMgr.remove(geomSrc);
		}

		IDisplayableTextSrc textSrc = d_textMap.remove(id);
		if (textSrc != null) {
			d_dispMgr.remove(textSrc);
		}
	}


	@Override
	@SneakyThrows
	public void finish(boolean commit) {

        // Nothing is created on cancel or when no geometry was drawn. Text labels are never
        // committed, and the maps are left as they are here.
        if (!d_geomMap.isEmpty() && commit) {
        	// A mesh split does not add the preview geometry. It splits the selected meshes with
        	// the tool's planes instead.
        	if (getMeta() != null && getMeta().objCreateType == DrawProps.ObjType.MESH_SPLIT) {
        		finishMeshSplit();
        		return;
        	}

        	List<IPyroGeomSrc> finalGeoms = new ArrayList<IPyroGeomSrc>(d_geomMap.size());
        	// Groups the cloned objects by the composite they will be added to, in the order they
        	// are met.
        	Map<Composite, List<IPyroGeomSrc>> rootMap = new LinkedIdentityHashMap<>();

        	for (IPyroGeomSrc geom : d_geomMap.values()) {
        		// Clone is important to keep uniqueness algorithm from short
        		// circuiting too soon
        		geom = (IPyroGeomSrc) geom.clone();

	        	if (geom instanceof PlanarSlice) {
	        		// A planar slice that is not unique aborts the whole commit before any task is
	        		// built. No other drawn object is added either.
	        		if (!d_domain.getSlcfList().isUnique((PlanarSlice) geom)) {
	        			return;
	        		}
	        	}

	        	if (geom instanceof VolumeSlice) {
	        		if (!d_domain.getSlcf3dList().isUnique((VolumeSlice) geom)) {
	        			return;
	        		}
	        	}

        		finalGeoms.add(geom);

        		// The tree view entry point for the object's type decides which category root it
        		// belongs under.
        		Object root = TVEntryPoints.ep(geom).getCategoryRoot(d_domain, geom);

				// Objects whose root is the model composite are placed in the model view's new
				// obstruction group instead.
				if (root instanceof ModelComposite) {
					root = d_mv.getNewObstructionGroup();
				}

				// Objects whose root is not a composite are still selected, but no add task is
				// built for them.
				if (root instanceof Composite) {
					List<IPyroGeomSrc> list = rootMap.get((Composite) root);
					if (list == null) {
						list = new ArrayList<IPyroGeomSrc>();
						rootMap.put((Composite) root, list);
					}

					list.add(geom);
				}
        	}

			List<Task> tasks = new ArrayList<>();

			for (Map.Entry<Composite, List<IPyroGeomSrc>> entry : rootMap.entrySet()) {
				List<IPyroGeomSrc> geoms = entry.getValue();
				IPyroObject obj = null;

				// One object under a root is added directly. Several are wrapped in a new group
				// named after the first. For example, three walls under one root give one group of
				// three and one add task.
				if (geoms.size() == 1) {
					obj = geoms.get(0);
				} else if (geoms.size() > 1){
					Composite group = entry.getKey().newGroup(Util.getName(geoms.get(0)));

					group.addAll(geoms);

					obj = group;
				}

				assert(obj != null);

				// Every distinct class among the added objects, group members included, has its
				// view filter switched on so the new objects are visible.
				Hierarchy.flattenComposites(Collections.singleton(obj))
				         .stream()
				         .map(o -> o.getClass())
				         .distinct()
				         .forEach(c -> showAllEntitiesOfObjectType(c));

				Composite parent = entry.getKey();
				// Objects keyed by name go through the auto-renaming add task so their names stay
				// unique under the parent.
				if (Util.isKeyedByName(d_domain, obj)) {
	        		tasks.add(new AddAutoRenameTask(parent, obj));
	        	} else {
	        		tasks.add(new AddTask(entry.getKey(), obj));
	        	}
			}

			Task t = null;
			// A single add task is run as is. Otherwise all add tasks are bundled into one
			// composite task.
			if (tasks.size() == 1) {
				t = tasks.get(0);
			} else {
				CompositeTask<PyroMod> ct = new CompositeTask<>(d_domain);
				for (Task subTask : tasks) {
					ct.addTask(subTask);
				}

				t = ct;
			}

			// The selection task wraps the add work, so adding and selecting go to the task
			// manager as one "Add Object" entry.
			SelectTask selTask = new SelectTask(d_domain, finalGeoms);
			selTask.addTask(t);

	        d_domain.getTaskManager().exec(selTask, Intl.intl("Add Object"), 1);
        }
	}

	private void showAllEntitiesOfObjectType(Class<?> objClass) {
    	d_mv.setViewFilterState(objClass, true);
    }

    private ToolMeta getMeta() {
        Tool tool = d_toolMgr.getCurrentTool();

        // Reads the meta stored in the tool manager's props for the current tool. It returns null
        // when that meta is not a ToolMeta.
        Object meta = d_toolMgr.getProps(tool).meta;

		return meta instanceof ToolMeta ? (ToolMeta) meta : null;
    }

    private void finishMeshSplit() {
    	// Uses the application's mediator rather than d_domain. The grids to split come from its
    	// current selection.
    	PyroMod pyMod = EltaBex.getApp().getMediator();

    	// The MESH_SPLIT object type is only reached with a plane-drawing tool current, so the
    	// cast relies on that pairing.
    	DrawPlaneGeomTool tool = (DrawPlaneGeomTool) d_toolMgr.getCurrentTool();

    	List<Plane3d> planes = tool.getPlanes();
    	List<Grid> grids = new ArrayList<Grid>(pyMod.getSelectionModel().flatten(Grid.class));

        Task task = ActionsMesh.SplitMeshAction.taskSplit(grids, planes, pyMod.getDependencies(grids));

        // taskSplit can return null, and then nothing is executed.
        if (task != null) {
        	pyMod.getTaskManager().exec(task, Intl.intl("Split Meshes"), 1);
        }
    }
}
