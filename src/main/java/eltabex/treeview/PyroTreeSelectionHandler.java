package eltabex.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Keeps the tree's selection and the mediator's selection in step in both directions. The
 * one-permit semaphore stops each direction from reacting to changes the other one makes.
 */
public class PyroTreeSelectionHandler implements TreeSelectionListener
{
	private final PyroMod d_pyMod;
	private final TreeSelectionModel d_tsm;
	private final PyroTreeModel d_ptm;
	private final Semaphore d_sema;


	public PyroTreeSelectionHandler(PyroMod mediator, TreeSelectionModel tsm, PyroTreeModel ptm)
	{
		d_pyMod = mediator;
		d_tsm = tsm;
		d_ptm = ptm;
		d_sema = new Semaphore(1);

		tsm.addTreeSelectionListener(this);
	}

	
	public boolean lock()
	{
		// Non-blocking: returns false while the permit is held, so reentrant calls are dropped
		// rather than waited on. Call unlock only after a true return.
		return d_sema.tryAcquire();
	}

	public void unlock()
	{
		d_sema.release();
	}


	private boolean containsSelEvents(Events events)
	{
		// Any added or removed object on any channel counts, as well as selection or model-change
		// events.
		for (EventChannel<?> channel : events.getAffectedChannels(Object.class)) {
			if (channel.hasAddedObjs() || channel.hasRemovedObjs()) return true;
			if (channel.containsChange(PyroMod.EVT_SEL) || channel.containsChange(PyroMod.EVT_MODEL_CHANGED)) return true;
		}

		return false;
	}

	public void preUpdate(Events events)
	{
		if (!containsSelEvents(events)) return;
		// If the lock is held, the clear is skipped, not queued.
		if (!lock()) return;

		// Clear the tree's selection before the structure of the tree changes, so that no removed path stays selected.
		d_tsm.clearSelection();

		unlock();
	}

	public void update(Events events)
	{
		if (!containsSelEvents(events)) return;
		if (!lock()) return;

		// Convert all selections into ones that reflect the changes in the tree.
		Set<?> sel = d_pyMod.getSelectionModel().getSelection();
		List<TreePath> newSel = new ArrayList<TreePath>(sel.size());
		for (Object o : sel) {
			TreePath path = d_ptm.pathForObject(o);
			// Selected objects with no node in the tree are left out of the tree selection.
			if (path != null) newSel.add(path);
		}

		d_tsm.setSelectionPaths(newSel.toArray(new TreePath[newSel.size()]));

		unlock();
	}


	private boolean objectInModel(Object obj)
	{
		TVEntryPoint ep = TVEntryPoints.ep(obj);
		if (ep == null) return false;
		else return ep.objectInModel(d_pyMod, obj);
	}


	@Override
	public void valueChanged(TreeSelectionEvent evt)
	{
		// Selection changes during a drag and drop operation are ignored here.
		if (d_ptm.isDragging()) return;

		// Selection events raised while the model is being propagated to the tree (lock held elsewhere) are ignored.
		if (!lock()) return;

		TreePath[] changedNodes = evt.getPaths();

		if (changedNodes.length == 0) {
			unlock();
			return;
		}

		// Only the first changed path is checked against the model.
		if (!objectInModel(changedNodes[0].getLastPathComponent())) {
			// The object is no longer in the model, so clear the tree's selection to keep it in synch with the mediator's selection.
			d_tsm.clearSelection();
			unlock();
			return;
		}

		d_pyMod.pauseUpdates();

		// If necessary, change the selection in the task queue.
		LinkedIdentityHashSet<Object> newSelection = new LinkedIdentityHashSet<Object>(d_pyMod.getSelectionModel().getSelection());
		boolean modified = false;

		// First remove deselected items.
		for (int i = 0; i < changedNodes.length; i++) {
			assert changedNodes[i] != null;

			Object treeObj = changedNodes[i].getLastPathComponent();

			// A deselected child stays selected while its parent is selected in the mediator.
			if (!evt.isAddedPath(i)) {
				if (treeObj instanceof IPyroObject) {
					// Keep this item selected while its parent is still selected.
					if (!objectsParentIsSelected((IPyroObject)treeObj)) {
						newSelection.remove(treeObj);
						modified = true;
					}
				}
				else {
					newSelection.remove(treeObj);
					modified = true;
				}
			}
		}

		// Add selected items.
		for (int i = 0; i < changedNodes.length; i++) {
			assert changedNodes[i] != null;
			
			Object treeObj = changedNodes[i].getLastPathComponent();

			if (evt.isAddedPath(i)) {
				newSelection.add(treeObj);
				modified = true;
			}
		}

		if (modified) {
			// The new selection is applied through the task manager as a "Select Objects" task,
			// not written to the selection model directly.
			d_pyMod.getTaskManager().exec(new SelectTask(d_pyMod, newSelection), Intl.intl("Select Objects"), 1);
		}

		d_pyMod.resumeUpdates();

		unlock();
	}


	private boolean objectsParentIsSelected(IPyroObject obj)
	{
		IPyroObject parent = obj.getParent();
		if (parent == null) return false;
		else return d_pyMod.getSelectionModel().isSelected(parent);
	}
}
