/*
 * Edits nozzle devices through a single spray-model combo box. The data panel is built once in the
 * constructor. load copies the nozzles' spray model into the panel, and save writes the chosen
 * model back to every nozzle. create builds one new nozzle with an empty name and the panel's
 * current spray model, and placement uses a free-point geometry editor. The editor mode decides
 * whether the combo box gets a null name or an empty-string name.
 */
package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

public class NozzleEditor extends ADevcEditor<Nozzle> {
	private final NozzleDataPanel d_dataPanel;

	public NozzleEditor(PyroMod pyMod, IDevcEditor.Mode mode) {
		d_dataPanel = new NozzleDataPanel(pyMod, mode);
	}

	@Override
	public String getDesc() {
		return Intl.intl("Nozzle");
	}

	@Override
	public String getDefName() {
		return Intl.intl("NOZZLE");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public Collection<Nozzle> create() {
		return Arrays.asList(new Nozzle("", d_dataPanel.getSprayModel()));
	}

	@Override
	public void load(Collection<Nozzle> nozzle) {
		// Collects each nozzle's spray model so a shared value can be shown. An empty collection
		// ends with a null selection on both branches, because findFirst finds nothing there.
		Collection<SprayModel> sm = nozzle.stream().map(n -> n.getSprayModel()).toList();
		if (DeviceEditorUtil.testIfAllElementsAreEqual(sm))
			d_dataPanel.setSprayModel(sm.stream().findFirst().orElse(null));
		else
			d_dataPanel.setSprayModel(null); // in case of multiple values which is not the same for each, set to null
	}

	@Override
	public void save(Collection<Nozzle> nozzle) {
		// Nothing is written when no model is available or every nozzle already has the chosen
		// one. Otherwise all nozzles get the same model: two nozzles with models A and B and B
		// chosen both end up with B.
		if (d_dataPanel.getSprayModel() == null || nozzle.stream().allMatch(e -> d_dataPanel.getSprayModel().equals(e.getSprayModel())))
			return;

		for (Nozzle n : nozzle)
			n.setSprayModel(d_dataPanel.getSprayModel());
	}

	public class NozzleDataPanel extends guiPanel {
		private static final long serialVersionUID = -4506442033051845947L;

		private final SprayModelComboBox d_sprayCombo;

		public NozzleDataPanel(PyroMod pyMod, IDevcEditor.Mode mode) {
			setLayout(new GridBagLayout());

			// A null name is passed only in CREATE mode; every other mode passes an empty string.
			String nullName = "";
			if (mode == IDevcEditor.Mode.CREATE)
				nullName = null;
			d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels(), nullName);
			// Pinning the minimum size to the preferred size keeps the GridBag layout from
			// shrinking the combo box.
			d_sprayCombo.setMinimumSize(d_sprayCombo.getPreferredSize());
			JButton d_editSpray = new JButton(Intl.intl("Edit") + "...");
			d_editSpray.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					Actions.editSprayModel((SprayModel) d_sprayCombo.getSelectedItem());
					// If editing left nothing selected while items remain, the first liquid model
					// is picked again so the panel still holds a choice.
					if (d_sprayCombo.getSelectedItem() == null && d_sprayCombo.getItemCount() > 0)
						d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
				}
			});
			// A fresh panel starts on the first liquid spray model.
			d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Spray Type:"), d_sprayCombo, d_editSpray });
			gb.finalizeRows();
		}

		public SprayModel getSprayModel() {
			SprayModel mod = DeviceEditorUtil.getSelectedItemOrEmpty(d_sprayCombo).orElse(null);
			// When nothing is selected this falls back to the item at index 0, so create and save
			// still see a model whenever the combo has items.
			if (mod == null) // no spray selected, use first item in combo by default
				mod = d_sprayCombo.getItemAt(0);
			return mod;
		}

		public void setSprayModel(SprayModel mod) {
			d_sprayCombo.setSelectedItem(mod);
		}

		public void setSprayModeltoDefault() {
			d_sprayCombo.setSelectedItem(0);
		}

	}

}
