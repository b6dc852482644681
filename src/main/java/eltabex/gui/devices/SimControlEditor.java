/*
 * Edits simulation-control devices whose only setting is the action, kill or create restart file,
 * chosen in a combo box of the Type enum. create builds a KillDevice or RestartFileDevc from the
 * selection. load selects the action shared by all loaded devices and then disables the combo, so
 * save has nothing to write back. No geometry editor is offered, and the preview types set holds
 * only CTRL.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;

public class SimControlEditor extends ADevcEditor<ASimCtrlDevice> {

	private final guiComboBox<Type> d_typeCB = new guiComboBox<>(Type.values());

	/**
	 * Each constant carries a translated label, which the combo's renderer shows in place of the
	 * constant name.
	 */
	private static enum Type {
		KILL(Intl.intl("Kill Simulation")),
		RESTART(Intl.intl("Create Restart File"));

		public final String name;

		@SuppressWarnings("hiding")
		Type(String name) {
			this.name = name;
		}
	}

	public SimControlEditor() {
		d_typeCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 5362227047987164669L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The super call sets colours and selection state; the text is then replaced with
				// the label, while a null value keeps the text from super.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null) {
					String name = ((Type) value).name;
					setText(name);
				}
				return this;
			}
		});
	}

	@Override
	public Set<String> getFDSPreviewTypes() {
		return Sets.fromArrayHS("CTRL");
	}

	@Override
	public String getDesc() {
		return Intl.intl("Simulation Control");
	}

	@Override
	public String getDefName() {
		return Intl.intl("SIMCTRL");
	}

	@Override
	public guiPanel getDataPanel() {
		// A new panel is built on each call, but it always wraps the same combo box field.
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(new Object[] { Intl.intl("Action to perform:"), d_typeCB, 0 });
		gb.finalizeRows();
		return pnl;
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return null; // don't include a geometry editor
	}

	@Override
	public Collection<ASimCtrlDevice> create() {
		// Any selection other than KILL, including null, creates a restart-file device.
		if (d_typeCB.getSelectedItem() == Type.KILL)
			return Arrays.asList(new KillDevice(""));
		else
			return Arrays.asList(new RestartFileDevc(""));
	}

	@Override
	public void load(Collection<ASimCtrlDevice> devc) {
		// For an empty collection allMatch is true, so KILL gets selected. A mix of kill and
		// restart devices clears the selection.
		if (devc.stream().allMatch(e -> e instanceof KillDevice))
			d_typeCB.setSelectedItem(Type.KILL);
		else if (devc.stream().allMatch(e -> e instanceof RestartFileDevc))
			d_typeCB.setSelectedItem(Type.RESTART);
		else
			d_typeCB.setSelectedItem(null);

		d_typeCB.setEnabled(false); // the type of loaded devices can't be changed
	}

	@Override
	public void save(Collection<ASimCtrlDevice> devc) {
		// nothing to do here
	}

}
