/*
 * Edits heat detectors, whose one data field is the heat link model, chosen in a combo box filled
 * from the PyroMod's model list with an Edit button beside it. The combo sits in a nested data
 * panel built once per editor and returned by getDataPanel. load selects the common model, or
 * clears the selection when detectors differ; save copies a selected model onto every detector.
 * create builds a detector at a new FreePointLoc, which a FreePointGeomEditor edits.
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
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.HeatLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

public class HeatDetectorEditor extends ADevcEditor<HeatDetector> {

	public static class HeatDetectorDataPanel extends guiPanel {
		private static final long serialVersionUID = -5913785177024606267L;

		private final guiComboBox<HeatLinkModel> d_linkCombo;

		public HeatDetectorDataPanel(PyroMod pyMod) {

			this.setLayout(new GridBagLayout());

			d_linkCombo = new HeatLinkModelComboBox(pyMod.getHeatLinkModels(), "");

			// Pinning the minimum to the preferred size keeps GridBagLayout from shrinking the
			// combo when space is short.
			d_linkCombo.setMinimumSize(d_linkCombo.getPreferredSize());

			JButton d_editHeatLink = new JButton(Intl.intl("Edit") + "...");

			d_editHeatLink.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Opens the model editor on the current choice; if that leaves nothing
					// selected while models remain, the first one is selected so the combo does
					// not stay blank.
					Actions.editHeatLinkModels((HeatLinkModel) d_linkCombo.getSelectedItem());

					if (d_linkCombo.getSelectedItem() == null && d_linkCombo.getItemCount() > 0) {
						d_linkCombo.setSelectedIndex(0);
					}
				}
			});

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Link:"), d_linkCombo, d_editHeatLink, 0);

			gb.finalizeRows();

		}

		/**
		 * Empty when nothing is selected, which save treats as keeping each detector's model and
		 * create turns into a null model.
		 */
		public Optional<HeatLinkModel> getHeatLinkModel() {
			return DeviceEditorUtil.getSelectedItemOrEmpty(d_linkCombo);

		}

		public void setHeatLinkModel(HeatLinkModel hlm) {
			d_linkCombo.setSelectedItem(hlm);
		}

	}

	private final HeatDetectorDataPanel d_dataPanel;

	public HeatDetectorEditor(PyroMod pyMod) {
		d_dataPanel = new HeatDetectorDataPanel(pyMod);
	}

	@Override
	public String getDesc() {
		return Intl.intl("Heat Detector");
	}

	@Override
	public String getDefName() {
		return Intl.intl("HD");
	}

	@Override
	public void load(Collection<HeatDetector> heatDetector) {

		HeatLinkModel first = heatDetector.iterator().next().getModel();

		if (DeviceEditorUtil.testIfAllElementsAreEqual(heatDetector.stream().map(h -> h.getModel()).toList(), first)) {
			d_dataPanel.setHeatLinkModel(first);
		} else {
			d_dataPanel.setHeatLinkModel(null);
		}
	}

	@Override
	public Collection<HeatDetector> create() {

		return Arrays
				.asList(new HeatDetector("", d_dataPanel.getHeatLinkModel().orElse(null), new FreePointLoc()));
	}

	@Override
	public void save(Collection<HeatDetector> hd) {

		for (HeatDetector h : hd) {

			Optional<HeatLinkModel> mod = d_dataPanel.getHeatLinkModel();

			if (mod.isPresent()) {
				h.setModel(mod.get());
			}

		}

	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

}
