package eltabex.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Turns mouse clicks on hit objects into selection changes and context menus. Every selection
 * change is submitted to the mediator's task manager as a SelectTask.
 */
public class MouseSelectionLogic {

   public MouseSelectionLogic(final PyroMod mediator, final Component parentComp) {

      d_mediator = mediator;
      d_parentComp = parentComp;

   } // end of <init>

   public void handleSelectionSingle(final MouseEvent event, final Collection<Integer> pressedKeys, final Object ... hitObjects) {
      handleSelectionSingle(event, pressedKeys, Arrays.asList(hitObjects));
   }

   /**
    * Only the first selectable hit object is used. If no hit object is selectable, a plain left
    * click clears the selection.
    */
   public void handleSelectionSingle(final MouseEvent event, final Collection<Integer> pressedKeys, Collection<?> objs) {

      // Filter selected objects to exclude non-selectable items.
      Object selGeomObj = null;
      objs = theUtil.filter(objs, s_selectFilter);
      if (!objs.isEmpty()) {
         selGeomObj = objs.iterator().next();
      }

      if (event.getButton() == MouseEvent.BUTTON1) {

         // For button one (usually the left button)
         handleSelectionClick(event, pressedKeys, (selGeomObj == null ? Collections.EMPTY_LIST : Arrays.asList(selGeomObj)));

         // Handle double-clicks.
         if (event.getClickCount() == 2) {
            // The edit runs after the current event has been dispatched, so it starts only after
            // the selection change above has been submitted.
            EventQueue.invokeLater(new Runnable() {
               @Override
               public void run() {
                  Actions.editSelectedNode();
               }
            });
         }

      } else if (event.isPopupTrigger()) {

         /* Context menus should operate on the entire current
            selection.  Only modify the current selection if
            something different was clicked on. */
         if (selGeomObj == null || !d_mediator.getSelectionModel().isSelected(selGeomObj)) {
            handleSelectionClick(event, pressedKeys, Arrays.asList(selGeomObj));
         }

         // The menu is built from the whole selection as read after any change above, not from the
         // clicked object alone.
         final Set selSet = d_mediator.getSelectionModel().getSelection();
         showPopup(event, selSet);
      }

   } // end of handleSelectionSingle

   public void handleSelectionMultiple(final MouseEvent event, final Collection<Integer> pressedKeys, final Object ... hitObjects) {
      handleSelectionMultiple(event, pressedKeys, Arrays.asList(hitObjects));
   }

   /**
    * Every selectable hit object is applied. Unlike handleSelectionSingle, the popup here acts on
    * the hit objects rather than on the model's selection.
    */
   public void handleSelectionMultiple(final MouseEvent event, final Collection<Integer> pressedKeys, Collection<?> objs) {

      // Filter selected objects to exclude non-selectable items.
      objs = theUtil.filter(objs, s_selectFilter);

      // Apply the click to all hit objects.
      handleSelectionClick(event, pressedKeys, objs);

      // Show popup menus.
      if (event.isMetaDown()) {
         showPopup(event, objs);
      }

   } // end of handleSelectionMultiple

   private void showPopup(final MouseEvent event, final Collection<?> objs) {

      // No menu may be available for these objects.
      final JPopupMenu menu = Actions.getContextMenu(objs);
      if (menu != null) {
         menu.show(event.getComponent(), event.getX(), event.getY());
      }

   } // end of showPopup

   /**
    * A plain click replaces the selection with the hit objects. A control-click toggles each hit
    * object. An alt-click acts on each object's parent instead.
    */
   private void handleSelectionClick(final MouseEvent click, final Collection<Integer> pressedKeys, final Collection<?> hitObjects) {

      // Get the Selection Model
      final EltaBexSelectionModel selection = d_mediator.getSelectionModel();

      // These sets are used later on to build-up the new selection.
      final Set<Object> objsToSelect = new LinkedIdentityHashSet();
      final Set<Object> objsToDeselect = new LinkedIdentityHashSet();

      for (Object obj : hitObjects) {

         // Alt-clicks act on the parent of the hit object.
         if (click.isAltDown() && obj instanceof IPyroObject) {
            obj = ((IPyroObject) obj).getParent();
            assert obj != null && !(obj instanceof PyroMod);
         }
         // Verify if a particular object should be selected.
         final boolean select = !click.isControlDown() || !selection.isSelected(obj);

         // Either select or deselect the object.
         if (select && obj != null) {
            objsToSelect.add(obj);
         } else {
            if (obj != null) { objsToDeselect.add(obj); }
         }

      } // end of for

      /* Augments the objects to deselect so that a selected
         parent assembly of any object being deselected is also
         deselected.  Make note of all such parents of
         any object to be deselected. */
      final Set<IPyroObject> selParents = new LinkedIdentityHashSet<IPyroObject>();
      for (final IPyroObject obj : theUtil.filter(objsToDeselect, IPyroObject.class)) {
         // The walk goes up only while ancestors are selected. The first unselected ancestor ends
         // it, so anything above it is left alone.
         for (IPyroObject ancestor = obj.getParent(); ancestor != null && selection.isSelected(ancestor); ancestor = ancestor.getParent()) {
            selParents.add(ancestor);
         } // end of for: traverse through parents
      } // end of for: process selected items to be deselected
      objsToDeselect.addAll(selParents);

      /* For all parents of objects being deselected, their
         component members (except those in the deselection
         set) need to still be selected. */
      for (final IPyroObject obj : selParents) {
         // Example: assembly A is selected with members b and c, and b is control-clicked. A is
         // deselected and c is added back, so only c stays selected.
         for (final IPyroObject child : obj.getMembers()) {
             if (!objsToDeselect.contains(child)) {
                objsToSelect.add(child);
             }
         }

      } // end of for: process each parent

       /* Compute the new selection by applying selection modifications
          on the already existing selection. */
      final LinkedIdentityHashSet<Object> newSelection = new LinkedIdentityHashSet<Object>(selection.getSelection());

      boolean modified = false;

      // Clear the old selection if control-clicking isn't active.
      if (!click.isControlDown() && !newSelection.isEmpty()) {
         newSelection.clear();
         modified = true;
      }

      // Modify the selection.
      modified |= newSelection.removeAll(objsToDeselect);
      modified |= newSelection.addAll(objsToSelect);
      // A click that leaves the selection unchanged submits no task.
      if (modified) {
         d_mediator.getTaskManager().exec(new SelectTask(d_mediator, newSelection), Intl.intl("Select Objects"), 1);
      }

   } // end of handleSelectionClick

   /**
    * Only IPyroObject instances can be selected. s_selectFilter drops every other hit object.
    */
   private static final boolean isSelectable(final Object o) {
      return o instanceof IPyroObject;
   }

   private static final Predicate<Object> s_selectFilter = new Predicate<Object>() {
      @Override
      public boolean test(final Object o) {
         return isSelectable(o);
      }
   };

   private final PyroMod d_mediator;
   private final Component d_parentComp;
}
