/*
 * Dialog for managing the model's surfaces, pairing the base manager list with a SurfacePanel
 * editor and New, Library, Rename and Delete actions. init must be called before use: it stores
 * the surface manager, binds the rename action to it and hands everything to the base dialog.
 * updateActions reruns on every selection change to set which actions are enabled; predefined
 * surfaces cannot be renamed or deleted.
 */
package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.Task;

public class SurfaceManagerDlg extends
		ManagerDlg <Surface, SurfaceManager> {

	private static final long serialVersionUID = -4241798481548645763L;
	/**
	 * Order matters: updateActions and init address the actions by index, and index 2 is cast to
	 * RenameAction.
	 */
	private final Action[] d_actions;
	private final IEditor <Surface>d_editor;
	private SurfaceManager d_surfMgr;
	private JFrame d_owner;

	public SurfaceManagerDlg(JFrame owner) {
		super (owner, Intl.intl("Edit Surfaces"), true);
		d_owner = owner;
		d_actions = new Action[]{
				new NewAction (),
				new LibraryAction (Surface.class),
				new RenameAction <Surface> (this, Intl.intl("surface")),
				new DeleteAction ()
		};
		
		d_editor = new SurfacePanel(this);
	}
	
	private void updateActions () {
		int selIx = getList().getSelectedIx ();
		
		boolean isPreDef;
				
		if (selIx > -1){
			Surface s = getList().getItem(selIx);		
			isPreDef = s.isPredefined();			
		}
		else {
			isPreDef = false;			
		}
		
		// Without a manager all four are disabled; with one, New and Library are enabled, and
		// Rename and Delete also need a selected, non-predefined surface.
		d_actions[0].setEnabled(d_surfMgr != null);
		d_actions[1].setEnabled(d_surfMgr != null);
		d_actions[2].setEnabled(d_surfMgr != null && selIx > -1 && !isPreDef);
		d_actions[3].setEnabled(d_surfMgr != null && selIx > -1 && !isPreDef);
	}
	
	@Override
	public void valueChanged (ListSelectionEvent evt){
		super.valueChanged(evt);
		updateActions ();
	}
	
	public void init (SurfaceManager surfMgr, Surface selSurf) {	
		d_surfMgr = surfMgr;
		((RenameAction <Surface>)d_actions[2]).init (surfMgr);
		super.init (d_surfMgr, d_editor, d_actions, selSurf);
		updateActions ();
	}
	
	//nested class
	private class NewAction extends guiAction {
		private static final long serialVersionUID = -4464281587526765803L;

		public NewAction() {
			super(Intl.intl("New") + "...");
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			//return if they do not want to throw away changes
			if (!preSave ())
				return;
			
			// The current selection, if any, is passed to the new-surface dialog; it is null when
			// nothing is selected.
			int selIx = getList ().getSelectedIx ();
			Surface surf;
			if (selIx >= 0)
				surf = getList ().getItem (selIx);
							
			else
				surf = null;
		

			
			NewSurfaceDlg dlg = new NewSurfaceDlg (SurfaceManagerDlg.this, d_surfMgr, surf);
			
			PyroMod domain = (PyroMod) d_surfMgr.getDomain ();
			
			// Only a result of 1 creates a surface; when no base was chosen, the predefined inert
			// surface supplies the color, appearance, surface description and custom FDS
			// properties.
			if (dlg.doModal() == 1) {
				Surface base = dlg.getBaseMat();
				
				if (base == null)
					base = d_surfMgr.get(PredefSurf.INERT);
				
				Surface newSurface = new Surface(dlg.getName(), base.getColor(),
												base.getAppearance(),
												base.getSurfDesc() );
				
				newSurface.setCustomFDSProps(base.getCustomFDSProps());
				
				Task t = new AddTask<Surface>(d_surfMgr, newSurface);
				// The add task is wrapped in a select task and run as one task named New Surface
				// through the domain's task manager.
				SelectTask wrapper = new SelectTask (domain, newSurface);
				wrapper.addTask(t);
				domain.getTaskManager ().exec(wrapper,
						Intl.intl("New Surface"));
				// The list is rebuilt from the manager before selecting, so the new surface is
				// present in it.
				getList().updateModelView(d_surfMgr);
				getList().select(newSurface);
				
				//prevent warning about a newly added surface
				d_editor.getEditorPanel().setModified(false);
				updateActions ();
			}
		}
	}
}
