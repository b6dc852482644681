package eltabex.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagsUtil;

import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;

/**
 * A small widget for editing tags.
 */
public class TagEditor {

   public TagEditor() {
      d_editorField = new guiTextField("");

   }

   public guiTextField getEditor() {
      return d_editorField;
   }

   /**
    * Initializes this TagEditor for a single object.
    * @param editObj The object whose tags will be edited.
    */
   public void initTags(final ITaggable editObj) {
      initTags(Collections.singleton(editObj));
   }

   /**
    * Initializes this TagEditor for a collection of objects.
    * @param editObjs The objects whose tags will be edited.
    */
   public void initTags(final Collection<ITaggable> editObjs) {

      // First, clear the current editor text.
      d_editorField.setValue("");

      // Nothing more to show without objects.
      if (editObjs.isEmpty()) {
         return;
      }

      // Pick an arbitrary object and get its tags as a reference.
      final Set<Tag> refTags = editObjs.iterator().next().getTags();
      boolean isMixed = false;

      // Now, compare every object's tags to the reference set.
      for (final ITaggable obj : editObjs) {
         final Set<Tag> objTags = obj.getTags();
         if (!objTags.equals(refTags)) {
            isMixed = true;
            break;
         }
      }

      if (isMixed) {
         // Indicate to the user that the tags are mixed.
         d_editorField.setText(s_mixedLbl);
      } else {
         // Simply render all of the tags as one string.
         d_editorField.setText(TagsUtil.renderTagsAsString(TagsUtil.tagsToStrings(refTags)));
      }

   }

   public Task getUpdateTagsTask(final PyroMod pyMod, final ITaggable editObj) {
      return getUpdateTagsTask(pyMod, Collections.singleton(editObj));
   }

   /**
    * Builds the task without running it; the caller executes the returned task. Tag resolution
    * gets compTask before the edit is queued, so any steps it adds come ahead of the edit.
    */
   public Task getUpdateTagsTask(final PyroMod pyMod, final Collection<ITaggable> editObjs) {

      // First, populate a set of all the tags that the user has entered.
      final Set<String> tagsEntered = TagsUtil.splitStrings(d_editorField.getText().trim());

      // Retrieve the tags from the entered strings and existing tags.
      final CompositeTask<PyroMod> compTask = new CompositeTask<PyroMod>(pyMod);
      final Set<Tag> assignTags = TagsUtil.getTagsForStrings(compTask, pyMod.getTags(), tagsEntered);
      TagsUtil.queueEditTagsDirect(compTask, editObjs, assignTags);

      return compTask;
   }

   /**
    * True while the trimmed text still equals the mixed label, meaning the user has not replaced
    * it.
    */
   public boolean isMixed() {
      return d_editorField.getText().trim().equals(s_mixedLbl);
   }

   public void clear() {
      d_editorField.setText("");
   }

   private final guiTextField d_editorField;

   /**
    * The label is localized once, and initTags and isMixed both use this same string.
    */
   private static final String s_mixedLbl = Intl.intl("<mixed>");
}
