/*
 * Edits smoke detectors through a combo box of smoke link models plus an edit button. The data
 * panel is built once and starts on the default model of the PyroMod's link models. load passes
 * every detector's model to a shared helper that sets the combo for multiple devices, and save
 * writes the selected model to each detector only when one is present. create falls back to the
 * application-wide default link model when nothing is selected, and placement uses a free-point
 * geometry editor.
 */
package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SmokeLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

/**
 * GUI editor for smoke detector
 * 
 */
public class SmokeDetectorEditor extends ADevcEditor<SmokeDetector> {
	private final SmokeDetectorDataPanel d_dataPanel;

	public SmokeDetectorEditor(PyroMod pyMod) {
		d_dataPanel = new SmokeDetectorDataPanel(pyMod);
	}

	@Override
	public String getDesc() {
		return Intl.intl("Smoke Detector");
	}

	@Override
	public String getDefName() {
		return Intl.intl("SD");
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
	public Collection<SmokeDetector> create() {
		// The fallback reads the default model from the application's mediator, not from the
		// PyroMod given to the constructor.
		SmokeLinkModel mod = d_dataPanel.getSmokeLinkModel().orElse(EltaBex.getApp().getMediator().getSmokeLinkModels().getDefaultModel());
		return Arrays.asList(new SmokeDetector("", mod));
	}

	@Override
	public void load(Collection<SmokeDetector> sd) {
		// The helper receives one model per detector, in the collection's order.
		d_dataPanel.setSmokeLinkModel(sd.stream().map(e -> e.getModel()).toList());
	}

	@Override
	public void save(Collection<SmokeDetector> sd) {
		Optional<SmokeLinkModel> opt = d_dataPanel.getSmokeLinkModel();
		// An empty selection leaves every detector's model as it was.
		if (opt.isPresent())
			for (SmokeDetector s : sd)
				s.setModel(opt.get());
	}

	/**
	 * Sub-panel for {@link SmokeDetectorEditor}.
	 */
	public static class SmokeDetectorDataPanel extends guiPanel {

		private static final long serialVersionUID = 1165057042647528613L;
		private final guiComboBox<SmokeLinkModel> d_modelCombo;

		public SmokeDetectorDataPanel(PyroMod pyMod) {
			setLayout(new GridBagLayout());

			d_modelCombo = new SmokeLinkModelComboBox(pyMod.getSmokeLinkModels());
			// Pinning the minimum size to the preferred size keeps the GridBag layout from
			// shrinking the combo box.
			d_modelCombo.setMinimumSize(d_modelCombo.getPreferredSize());
			// The initial selection goes through the same multi-device helper that load uses, here
			// with a one-item list holding the default model.
			setSmokeLinkModel(Arrays.asList(pyMod.getSmokeLinkModels().getDefaultModel()));

			JButton d_editSmokeLink = new JButton(Intl.intl("Edit") + "...");
			d_editSmokeLink.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The selected model, or null when there is none, is handed to the editing
					// action.
					Optional<SmokeLinkModel> model = DeviceEditorUtil.getSelectedItemOrEmpty(d_modelCombo);
					Actions.editSmokeLinkModels(model.orElse(null));
				}
			});
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Model:"), d_modelCombo, d_editSmokeLink, 0 });
			gb.finalizeRows();
		}

		public Optional<SmokeLinkModel> getSmokeLinkModel() {
			return DeviceEditorUtil.getSelectedItemOrEmpty(d_modelCombo);
		}

		public void setSmokeLinkModel(Collection<SmokeLinkModel> slm) {
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_modelCombo, slm);
		}

	}
}
