package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.util.Util;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskManager;

/**
 * The base of the manager dialogs: the manager's objects on the left with the manager's actions (New,
 * Library, Rename, Delete, ...) below them, and the editor of the selected object on the right. The
 * changes made while the dialog is open ({@link #doModal()}) form one undo step; OK applies the
 * editor's pending changes and keeps them all, Cancel takes them all back.
 *
 * @param <T> the kind of objects edited
 * @param <M> the manager holding them
 */
@SuppressWarnings("deprecation")
public abstract class ManagerDlg<T extends IPyroObject, M extends Composite<? extends T>> extends guiDialog
        implements ListSelectionListener, Observer {
    private static final long serialVersionUID = 1L;

    /** Opens the library of a kind of object for a manager: registered by the part that reads library files. */
    private static final Map<Class<?>, Consumer<Composite<?>>> s_libraries = new HashMap<>();

    private final ObjList d_list = new ObjList();
    private final JPanel d_buttons = new JPanel(new GridLayout(0, 1, 0, 6));
    private final guiPanel d_editorPane = new guiPanel();
    private final JButton d_apply;
    private IEditor<T> d_editor;
    private M d_mgr;
    private T d_edited;
    private boolean d_updating;
    private FDSRecordPreviewPanel d_preview;

    /** Index in the list of the object in the editor (-1: none). */
    protected int d_edix = -1;

    /** @param apply show an Apply button that applies the editor's changes */
    public ManagerDlg(JFrame owner, String title, boolean apply) {
        super(owner, title, 9);
        setResizable(true);
        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_list.addListSelectionListener(this);
        JScrollPane sp = new JScrollPane(d_list);
        sp.setPreferredSize(new Dimension(200, 300));
        JPanel left = new JPanel(new BorderLayout(0, 6));
        left.add(sp, BorderLayout.CENTER);
        left.add(d_buttons, BorderLayout.SOUTH);
        left.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));
        guiPanel pane = getDialogPane();
        pane.add(left, BorderLayout.WEST);
        JPanel right = new JPanel(new BorderLayout(0, 6));
        right.add(d_editorPane, BorderLayout.CENTER);
        pane.add(right, BorderLayout.CENTER);
        if (apply) {
            d_apply = new JButton(Intl.intl("Apply"));
            d_apply.setEnabled(false);
            d_apply.addActionListener(e -> applyChanges());
            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 6));
            south.add(d_apply);
            pane.add(south, BorderLayout.SOUTH);
        } else {
            d_apply = null;
        }
    }

    /** Makes open the way the Library action of type opens the library for a manager. */
    public static void registerLibrary(Class<?> type, Consumer<Composite<?>> open) {
        s_libraries.put(type, open);
    }

    /**
     * Shows the manager's objects, with sel in the editor.
     *
     * @param actions the actions offered below the list
     */
    protected void init(M mgr, IEditor<T> editor, Action[] actions, T sel) {
        d_mgr = mgr;
        if (d_editor != editor) {
            if (d_editor != null) {
                d_editor.removeObserver(this);
            }
            d_editor = editor;
            editor.addObserver(this);
            d_editorPane.removeAll();
            d_editorPane.add(editor.getEditorPanel(), BorderLayout.CENTER);
        }
        d_buttons.removeAll();
        for (Action a : actions) {
            d_buttons.add(new JButton(a));
        }
        d_edited = null;
        d_list.updateModelView(mgr);
        d_list.select(sel);
        if (d_list.getSelectedIndex() < 0) {
            showInEditor(null);
        }
        pack();
    }

    /** The objects of the manager shown in the list (all of them at every depth unless overridden). */
    protected Collection<? extends T> getModelColl(M manager) {
        return manager.flatten();
    }

    /** Shows a preview of the edited object's FDS records of the given types below the editor. */
    protected void setPreviewTypes(String... types) {
        List<String> shown = Arrays.asList(types);
        d_preview = new FDSRecordPreviewPanel(FDS.newRenderer(EltaBex.getApp().getMediator(),
                EltaBex.getFdsRenderPropsNullSafe(), FDSRenderer.RENDER_ORIGIN.DEFAULT), r -> shown.contains(r.getType()));
        d_preview.setRenderDeps(true);
        ((JPanel)d_editorPane.getParent()).add(d_preview, BorderLayout.SOUTH);
    }

    /** Shows the records of the edited object with the editor's entries. */
    @SuppressWarnings("unchecked")
    private void preview() {
        if (d_preview != null) {
            T shown = d_edited == null ? null : d_editor.preview((T)d_edited.clone());
            d_preview.setRecord(shown == null ? List.of() : List.of(shown), true, "");
        }
    }

    public ObjList getList() {
        return d_list;
    }

    /** Adds a new object to the manager as one undo step named taskName, and selects it in the list. */
    protected void addAndSelect(T obj, String taskName) {
        PyroMod domain = d_mgr.getDomain();
        SelectTask task = new SelectTask(domain, obj);
        task.addTask(new AddTask<>(d_mgr, obj));
        domain.getTaskManager().exec(task, taskName);
        d_list.updateModelView(d_mgr);
        d_list.select(obj);
    }

    /**
     * Before the editor shows another object: if the edited object was changed, asks whether to apply
     * the changes and applies or drops them.
     *
     * @return false if the user cancelled (or the changes are invalid)
     */
    protected boolean preSave() {
        if (d_edited == null || !d_editor.isModified()) {
            return true;
        }
        int answer = JOptionPane.showConfirmDialog(this, String.format(Intl.intl("Apply the changes to %s?"),
                Util.getName(d_edited)), getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
            return applyChanges();
        }
        if (answer == JOptionPane.NO_OPTION) {
            showInEditor(d_edited);
            return true;
        }
        return false;
    }

    private boolean applyChanges() {
        if (d_edited == null || !d_editor.isModified()) {
            return true;
        }
        if (!d_editor.getEditorPanel().validateData(true, true)) {
            return false;
        }
        d_editor.commit(d_edited);
        if (d_apply != null) {
            d_apply.setEnabled(false);
        }
        return true;
    }

    private void showInEditor(T obj) {
        d_edited = obj;
        d_editor.init(obj);
        if (d_apply != null) {
            d_apply.setEnabled(false);
        }
        preview();
    }

    /** Shows the manager's objects again, and the edited object as it is now. */
    void refresh() {
        d_list.updateModelView(d_mgr);
        showInEditor(d_edited);
    }

    /** The editor reports a change. */
    @Override
    public void update(Observable o, Object evt) {
        if (d_apply != null) {
            d_apply.setEnabled(d_edited != null && d_editor.isModified());
        }
        preview();
    }

    /** The list selection changed: the editor shows the selected object, after preSave. */
    @Override
    public void valueChanged(ListSelectionEvent evt) {
        int ix = d_list.getSelectedIndex();
        if (evt.getValueIsAdjusting() || d_updating || (ix >= 0 && d_list.getItem(ix) == d_edited)) {
            return;
        }
        if (!preSave()) {
            d_list.selectEdited();
            return;
        }
        d_edix = ix;
        showInEditor(ix < 0 ? null : d_list.getItem(ix));
    }

    /**
     * Shows the dialog; the changes made meanwhile become one undo step.
     *
     * @return 1 (OK: the editor's pending changes are applied, all changes kept) or 8 (Cancel: all
     *         changes taken back)
     */
    @Override
    public int doModal() {
        TaskManager tm = d_mgr.getDomain().getTaskManager();
        tm.beginGroup();
        int result = super.doModal();
        if (result == 1) {
            applyChanges();
        }
        tm.endGroup(result == 1);
        return result;
    }

    /** The list of the manager's objects. */
    public class ObjList extends JList<T> {
        private static final long serialVersionUID = 1L;

        public int getSelectedIx() {
            return getSelectedIndex();
        }

        public T getItem(int ix) {
            return getModel().getElementAt(ix);
        }

        /** Shows the objects of mgr and selects the edited object's row, leaving the editor as it is. */
        public void updateModelView(M mgr) {
            d_updating = true;
            setListData(new Vector<>(getModelColl(mgr)));
            d_updating = false;
            selectEdited();
        }

        /** Selects obj (and so shows it in the editor, after preSave). */
        public void select(T obj) {
            int ix = indexOf(obj);
            if (ix >= 0) {
                setSelectedIndex(ix);
                ensureIndexIsVisible(ix);
            }
        }

        private int indexOf(T obj) {
            for (int i = 0; i < getModel().getSize(); i++) {
                if (getItem(i) == obj) {
                    return i;
                }
            }
            return -1;
        }

        private void selectEdited() {
            d_updating = true;
            d_edix = indexOf(d_edited);
            if (d_edix >= 0) {
                setSelectedIndex(d_edix);
            } else {
                clearSelection();
            }
            d_updating = false;
        }
    }

    /** Deletes the selected object (its references are settled as {@link Actions#getDeleteTask} asks). */
    public class DeleteAction extends guiAction {
        private static final long serialVersionUID = 1L;

        public DeleteAction() {
            super(Intl.intl("Delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int ix = d_list.getSelectedIndex();
            if (ix < 0) {
                return;
            }
            T obj = d_list.getItem(ix);
            PyroMod domain = d_mgr.getDomain();
            Task t = Actions.getDeleteTask(domain, List.of(obj));
            if (t == null) {
                return;
            }
            domain.getTaskManager().exec(t, String.format(Intl.intl("Delete %s"), Util.getName(obj)));
            d_edited = null;
            d_list.updateModelView(d_mgr);
            int size = d_list.getModel().getSize();
            if (size > 0) {
                d_list.setSelectedIndex(Math.min(ix, size - 1));
            } else {
                showInEditor(null);
            }
        }
    }

    /**
     * Opens the library of the objects' kind, to copy objects between it and the manager; enabled only
     * where a library is registered ({@link #registerLibrary}).
     */
    public class LibraryAction extends guiAction {
        private static final long serialVersionUID = 1L;

        private final Class<T> d_type;

        public LibraryAction(Class<T> type) {
            super(Intl.intl("Library..."));
            d_type = type;
            setEnabled(true);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled && s_libraries.containsKey(d_type));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!preSave()) {
                return;
            }
            s_libraries.get(d_type).accept(d_mgr);
            refresh();
        }
    }
}
