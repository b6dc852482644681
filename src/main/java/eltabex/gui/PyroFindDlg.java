/*
 * Adds model-object searching to the shared find dialog. Two check boxes choose whether names,
 * tags, both or neither are matched. Find turns that choice into a function giving each object's
 * search strings, then passes it to performSearch along with the model's selectable members that
 * have names. Matches become the model selection through a SelectTask run by the task manager,
 * either one match at a time or all at once.
 */
package eltabex.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.gui.dialogs.AFindDlg;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

public class PyroFindDlg extends AFindDlg<INamed, PyroMod> {
   private static final long serialVersionUID = 2717303226830472259L;

   public PyroFindDlg(final Window owner, final PyroMod domain) {

      super(owner, domain);

   } // end of <init>

   /**
    * Lets code outside the dialog run a query through the base class's run, using its own text
    * field, message label and follow-up action.
    */
   public void perform(final guiComboBox<String> findFld, final guiLabel message, final AFindDlg.ActionAfterQuery action) {
      run(findFld, message, action);
   }

   @Override
   protected Collection<JComponent> getSubclassComponents() {

      // The boxes are created on the first call and reused after that, so later calls return the
      // same two components. Both start checked, so a new dialog searches both names and tags.
      if (d_objectNames == null) {
         d_objectNames = new guiCheckBox(Intl.intl("Object Names"));
         d_objectNames.setToolTipText(Intl.intl("Includes the names of objects in the search."));
         d_objectNames.setSelected(true);
      }

      if (d_objectTags == null) {
         d_objectTags = new guiCheckBox(Intl.intl("Object Tags"));
         d_objectTags.setToolTipText(Intl.intl("Includes an object's tags in the search."));
         d_objectTags.setSelected(true);
      }

      return List.of(d_objectNames, d_objectTags);

   } // end of getSubclassComponents

   @Override
   protected Collection<INamed> find(final String query) {

      // A blank or whitespace-only query returns no matches without scanning the model; for
      // example, "   " trims to empty.
      if (query.trim().isEmpty()) {
         return Collections.emptySet();
      }

      // Only selectable members that implement INamed are candidates; any other members are
      // dropped before the search.
      final Collection<INamed> objects = ((PyroMod)getDomain())
         .getSelectableMembers()
         .stream()
         .filter((final IPyroObject obj) -> obj instanceof INamed)
         .map((final IPyroObject obj) -> (INamed)obj)
         .collect(Collectors.toList());

      final Function<INamed, Stream<String>> getSearchStrings;

      // These fields are null until getSubclassComponents has run, so find relies on that call
      // having happened first.
      if (d_objectNames.isSelected() && d_objectTags.isSelected()) {

         // Search both object names and tags.
         getSearchStrings = (o) -> {

            // The object's own name comes first, followed by the name of each of its tags when the
            // object is taggable.
            Stream<String> strings = Stream.of(o.getName());

            if (o instanceof ITaggable) {
               strings = Stream.concat(strings, ((ITaggable)o).getTags().stream().map(NamedPyroObject::getName));
            }

            return strings;

         };

      } else if (d_objectNames.isSelected()) {

         // Search just object names.
         getSearchStrings = (o) -> Stream.of(o.getName());

      } else if (d_objectTags.isSelected()) {

         // Search just object tags.
         getSearchStrings = (o) -> {
            if (o instanceof ITaggable) {
               return ((ITaggable)o).getTags().stream().map(NamedPyroObject::getName);
            } else {
               return Stream.empty();
            }
         };

      } else {

         // Search nothing.
         getSearchStrings = (o) -> Stream.empty();
      }

      // How the query is compared with each object's strings is decided by performSearch in the
      // base class.
      return performSearch(query, objects, getSearchStrings);

   }

   @Override
   protected void selectNext() {
      // Once the match iterator is exhausted nothing is selected, and the current selection stays
      // as it is.
      if (!getIterator().hasNext()) {
         return;
      }

      // Select only the next match.
      getDomain().getTaskManager().exec(new SelectTask(getDomain(), (Object) getIterator().next()), Intl.intl("Find"), 20);
   }

   /**
    * All matches from getSelection are handed to a single SelectTask, so they are selected
    * together as one task labelled Find.
    */
   @Override
   protected void selectAll() {

      getDomain().getTaskManager().exec(new SelectTask(getDomain(), getSelection()), Intl.intl("Find"), 20);
   }

   private guiCheckBox d_objectNames;
   private guiCheckBox d_objectTags;
}
