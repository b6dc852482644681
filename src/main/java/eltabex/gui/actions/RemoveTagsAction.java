/*
 * Removes user-named tags from the taggable objects in the current selection. actionPerformed
 * reads tag text from a modal dialog, splits it into tag strings, resolves them against the
 * model's tag root, and queues the removal in one composite task run by the task manager.
 * updateEnabled enables the action only while the selection holds at least one taggable.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tags.TagRoot;
import eltabex.domain.tags.TagsUtil;

import thunderheadeng.util.CompositeTask;

public class RemoveTagsAction extends ComponentSensitiveAction {
    private static final long serialVersionUID = 1L;


    public RemoveTagsAction() {
        super(Intl.intl("Remove Tags..."));
        putValue(SHORT_DESCRIPTION, Intl.intl("Remove Tags"));
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        final EltaBex app = EltaBex.getApp();
        final PyroMod pyMod = app.getMediator();

        final EditTagsAction.ReceiveTextInputDialog dlg = EditTagsAction.newRemoveTagsDialog(app.getActiveFrame());
        // Only a dialog result of 1 continues; any other result leaves the model untouched.
        if (dlg.doModal() == 1) {
            final Set<String> tagStrings = TagsUtil.splitStrings(dlg.getUserInput());
            final TagRoot tagsRoot = pyMod.getTags();
            final Set<Tag> removeTags = tagsRoot.getTagsForTagStrings(tagStrings);
            final Collection<ITaggable> taggables = pyMod.getSelectionModel().flatten(ITaggable.class);

            final CompositeTask task = new CompositeTask(pyMod);
            // Passing an empty add set makes the shared add/remove helper perform removals only.
            TagsUtil.queueAddRemoveTags(task, taggables, Collections.emptySet(), removeTags);
            // The whole queued batch executes as one named task.
            pyMod.getTaskManager().exec(task, Intl.intl("Remove Tags"));
        }
    }

    @Override
    public void updateEnabled() {
        final PyroMod pyMod = EltaBex.getApp().getMediator();
        setEnabled( ! pyMod.getSelectionModel().flatten(ITaggable.class).isEmpty() );
    }
}
