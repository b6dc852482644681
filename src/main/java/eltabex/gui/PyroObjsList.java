/*
 * Shows a list of model objects whose selection is tied to the PyroMod selection model. A callback
 * built around the model gives the base list its events, selection checks, cell decoration, naming
 * and context menu. Events that carry selection or model changes are reported as selection events,
 * and appearance changes are reported as decoration events. Choosing items in the list runs a
 * SelectTask through the task manager under the caller's undo description.
 */
package eltabex.gui;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.util.Util;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

@SuppressWarnings("serial")
public class PyroObjsList extends AObjsList<IPyroObject> {

   public PyroObjsList(final PyroMod pyMod, final String undoDesc, final boolean linkSelection, final Collection<? extends IPyroObject> objs) {
      super(getCallback(pyMod, undoDesc), linkSelection, false, (Collection) objs);
   }

   private static ICallback<IPyroObject> getCallback(final PyroMod d_pyro, final String undoDesc) {

      return new ICallback<IPyroObject>() {

         @Override
         public Collection<? extends IPyroObject> finalizeObjs(Collection<? extends IPyroObject> objs, boolean autoSort) {
            return objs;
         }

         @Override
         public Events getEvents() {
            return d_pyro.getEvents();
         }

         @Override
         public boolean isSelectionEvent(final IEventRecord<?> events) {
            // A model change is reported the same way as a selection change, so either one makes
            // this return true.
            return ((IEventRecord) events).containsChange(PyroMod.EVT_SEL) || ((IEventRecord) events).containsChange(PyroMod.EVT_MODEL_CHANGED);
         }

         @Override
         public boolean isDecorationEvent(final IEventRecord<?> events) {
            return ((IEventRecord) events).containsChange(PyroMod.EVT_APPEARANCE);
         }

         @Override
         public boolean isSelected(final IPyroObject obj) {
            return d_pyro.getSelectionModel().isSelected(obj);
         }

         @Override
         public void setSelection(final AObjsList<IPyroObject> dlg, final Collection<? extends IPyroObject> objs) {
            // The objects chosen in the list become the model selection through the task manager,
            // recorded under undoDesc.
            final SelectTask selLocalSelectionTask = new SelectTask(d_pyro, objs);
            d_pyro.getTaskManager().exec(selLocalSelectionTask, undoDesc, 0);
         }

         @Override
         public void decorateCells(final DefaultListCellRenderer r, final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {

            // The lambda receives the icon array from decorateCellRenderer and repaints the whole
            // list after it is applied.
            PyroGuiUtil.decorateCellRenderer(d_pyro, (icons) -> {
               r.setIcon(icons[0]);
               r.setIcon(icons[1]);
               list.repaint();
            }, value, r, isSelected, cellHasFocus);

            final IPyroObject obj = (IPyroObject)value;
            // The text is set after the shared decoration, so the name from Util.getName replaces
            // any text set earlier for this cell.
            r.setText(Util.getName(obj));

         }

         @Override
         public JPopupMenu getContextMenu(final MouseEvent e) {
            // The menu is built for the whole model selection, not just the cell under the mouse,
            // and the event's position is not used.
            return Actions.getContextMenu(d_pyro.getSelectionModel().getSelection());
         }
      };
   }

}
