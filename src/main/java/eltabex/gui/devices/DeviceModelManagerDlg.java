package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.devices.ADeviceModel;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.guiAction;

/**
 * The device models of one kind (heat and smoke detector link models, spray models): New, Library (where
 * the kind has one), Rename and Delete, and the kind's {@link ADeviceModelPanel}.
 */
public class DeviceModelManagerDlg<T extends ADeviceModel> extends ManagerDlg<T, Composite<T>>
{
    private static final long serialVersionUID = 1L;

    private final Composite<T> d_mgr;
    private final ADeviceModelPanel<T> d_editor;
    private final RenameAction<T> d_rename;
    private final DeleteAction d_delete = new DeleteAction();

    public DeviceModelManagerDlg(JFrame owner, Composite<T> mgr, ADeviceModelPanel<T> editor)
    {
        super(owner, mgr.getName(), true);
        d_mgr = mgr;
        d_editor = editor;
        d_rename = new RenameAction<T>(this, editor.getTypeDesc());
        d_rename.init(mgr);
        setPreviewTypes("PROP", "RAMP", "TABL");
    }

    /** Shows the models with sel in the editor, then the dialog. */
    public void edit(T sel)
    {
        LibraryAction lib = new LibraryAction(d_editor.getType());
        Action newAction = new NewAction();
        super.init(d_mgr, d_editor, lib.isEnabled() ? new Action[] {newAction, lib, d_rename, d_delete}
                : new Action[] {newAction, d_rename, d_delete}, sel);
        updateActions();
        doModal();
    }

    private void updateActions()
    {
        boolean sel = getList().getSelectedIx() > -1;
        d_rename.setEnabled(sel);
        d_delete.setEnabled(sel);
    }

    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
        super.valueChanged(evt);
        updateActions();
    }

    /** Adds a model of the kind's defaults under a name the user gives, and selects it. */
    private class NewAction extends guiAction
    {
        private static final long serialVersionUID = 1L;

        NewAction()
        {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            if (!preSave())
                return;
            NewDlg<T> dlg = new NewDlg<>(d_mgr, d_editor.getType(), d_editor.getTypeDesc());
            if (dlg.doModal() != 1)
                return;
            T model = d_editor.newModel(dlg.getName());
            addAndSelect(model, String.format(Intl.intl("New %s"), d_editor.getTypeDesc()));
            updateActions();
        }
    }
}
