/*
 * Panel with a single Tags row wrapping a TagEditor, loaded from a set of taggable objects and
 * turned into a task for saving. As an IGridBagAdder, its row can also be added to another panel's
 * GridBagHelper; the constructor uses it on its own grid.
 */
package eltabex.gui.devices;

import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.tags.ITaggable;
import eltabex.gui.IGridBagAdder;
import eltabex.gui.TagEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public class TagsPnl extends guiPanel implements IGridBagAdder
{
    private static final long serialVersionUID = 1L;
    
    private final TagEditor d_editor = new TagEditor();

    public TagsPnl()
    {
        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
    }
    
    // ##############################################################################
    // ###################################  IGridBagAdder  ##########################
    // ##############################################################################
    
    @Override
    public void add(GridBagHelper gb)
    {
        gb.addRow(new Object[] {Intl.intl("Tags:"), d_editor.getEditor(), 0, 1.0});
    }
    
    // ##############################################################################
    // ###################################  Load / Save  ############################
    // ##############################################################################
    
    public void load(Collection<ITaggable> tagObj)
    {
        d_editor.initTags(tagObj);
    }

    /**
     * When the editor reports mixed tags, the shared EmptyTask is returned, so callers always get
     * a Task to run and the objects' tags stay as they are. Otherwise the editor builds the update
     * task for the domain and objects.
     */
    public Task getSaveAction(PyroMod domain, Collection<ITaggable> devc)
    {
        if(d_editor.isMixed())
            return EmptyTask.INSTANCE;
        else
            return d_editor.getUpdateTagsTask(domain, devc);
    }


}
