/*
 * Lists a manager's sprinkler link models beside an editor panel and keeps the New, Rename and
 * Delete actions enabled to match the current state. init must run before use. It stores the
 * manager that NewAction and updateActions read, hands that manager to the rename action, then
 * passes the manager, editor, actions and starting selection to the base dialog. Each list
 * selection change refreshes the actions.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.Task;

public class SprinklerLinkModelManagerDlg extends ManagerDlg
{
    private static final long serialVersionUID = -9183950827654889044L;
    /**
     * Order matters: updateActions addresses entries by index, with 0 New, 2 Rename and 3 Delete;
     * the library entry at index 1 is not toggled there.
     */
    private final Action[] d_actions = new Action[] {
        new NewAction(),
        new LibraryAction(SprinklerLinkModel.class),
        new RenameAction<SprinklerLinkModel>(this,Intl.intl("sprinkler link model")),
        new DeleteAction()
        };
    private final IEditor<SprinklerLinkModel> d_editor = new SprinklerLinkModelPanel(this);
    private SprinklerLinkModelMgr d_sprinklerMgr;
 
    public SprinklerLinkModelManagerDlg(JFrame owner)
    {
        super(owner, Intl.intl("Sprinkler Link Models"), true);
        setPreviewTypes("PROP", "RAMP");
    }


    private void updateActions()
    {
        // A selected index of -1 means no row is selected, so Rename and Delete stay off; with no
        // manager set, all three stay off.
        int selIx = getList().getSelectedIx();
        d_actions[0].setEnabled(d_sprinklerMgr!=null);
        d_actions[2].setEnabled(d_sprinklerMgr!=null && selIx > -1);
        d_actions[3].setEnabled(d_sprinklerMgr!=null && selIx > -1);
    }


    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
        super.valueChanged(evt);
        updateActions();
    }


    public void init(SprinklerLinkModelMgr sprinklerMgr, SprinklerLinkModel sprinkler)
    {
        d_sprinklerMgr = sprinklerMgr;
        ((RenameAction) d_actions[2]).init(sprinklerMgr);
        super.init(d_sprinklerMgr, d_editor, d_actions, sprinkler);
        updateActions();
    }


    
    private class NewAction extends guiAction
    {
        private static final long serialVersionUID = 9154714627772565686L;


        public NewAction()
        {
            super(Intl.intl("New")+"...");
        }


        @Override
        public void actionPerformed(ActionEvent evt)
        {
            // If preSave returns false, no model is created.
            if (!preSave())
                return;

            PyroMod domain = (PyroMod)d_sprinklerMgr.getDomain();
            NewSprinklerLinkModelDlg dlg = new NewSprinklerLinkModelDlg(domain);
            // A model is created only when the dialog returns 1. It is added through an AddTask
            // nested in a SelectTask and run as one named task on the domain's task manager. The
            // list is then rebuilt from the manager, the new model is selected, and the editor is
            // marked unmodified.
            if (dlg.doModal() == 1)
            {
                SprinklerLinkModel newSprinklerLinkModel = new SprinklerLinkModel(dlg.getSprinklerLinkName());
                Task t = new AddTask<SprinklerLinkModel>(d_sprinklerMgr, new SprinklerLinkModel[]{newSprinklerLinkModel});
                SelectTask wrapper = new SelectTask(domain, newSprinklerLinkModel);
                wrapper.addTask(t);
                domain.getTaskManager().exec(wrapper, Intl.intl("New Sprinkler Link Model"));
                getList().updateModelView(d_sprinklerMgr);
                getList().select(newSprinklerLinkModel);
                d_editor.getEditorPanel().setModified(false);
                updateActions();
            }
        }
    }
    
}
