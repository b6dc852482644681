/*
 * Edits sprinkler link devices, whose only data is a sprinkler link model chosen from the model's
 * list. Loading passes every device's model to one combo box. Saving assigns the selected model to
 * all devices, or leaves them unchanged when the combo has no selection, such as after loading
 * devices with different models.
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
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;

public class SprinklerLinkEditor extends ADevcEditor<SprinklerLink> {

	// FIELDS

	private final SprinklerLinkDataPanel d_dataPanel;

	// CONSTRUCTORS

	/**
	 * Constructs an editor for a detection device
	 * 
	 */
	public SprinklerLinkEditor(PyroMod pyMod) {
		super();
		// The data panel is built once per editor and is reused by load, save and create.
		d_dataPanel = new SprinklerLinkDataPanel(pyMod);
	}

	// ACCESSORS

	@Override
	public String getDesc() {
		return Intl.intl("Sprinkler Link");
	}

	@Override
	public String getDefName() {
		return Intl.intl("SLINK");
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
	public Collection<SprinklerLink> create() {
		// A new link gets an empty name and a null model when nothing is selected in the combo.
		return Arrays.asList(new SprinklerLink("", // no name!
				d_dataPanel.getSprinklerLinkModel().orElse(null),
				new FreePointLoc()));
	}

	@Override
	public void load(Collection<SprinklerLink> sl) {
		// The models are passed in device order so the shared helper can show a single value or a
		// mixed selection.
		d_dataPanel.setSprinklerLinkModel(sl.stream().map(s->s.getModel()).toList());

	}

	@Override
	public void save(Collection<SprinklerLink> link) {
		Optional<SprinklerLinkModel> mod = d_dataPanel.getSprinklerLinkModel();
		// An empty selection (for example after loading differing models) keeps each link's
		// existing model instead of overwriting it.
		if(mod.isPresent()) {			
			for(SprinklerLink s : link)
				s.setModel(mod.get());
		}
	}

	// INNER CLASS

	/**
	 * Panel for displaying the edit options for a Sprinkler Link's data.
	 */
	public static class SprinklerLinkDataPanel extends guiPanel {

		// FIELDS

		private static final long serialVersionUID = 7485619082615631763L;
		private final guiComboBox<SprinklerLinkModel> d_typeCombo;

		// CONSTRUCTORS

		/**
		 * Constructs a new SprinklerLinkDataPanel.
		 * 
		 * @param pyMod The EltaBex model.
		 */
		public SprinklerLinkDataPanel(PyroMod pyMod) {

			setLayout(new GridBagLayout());

			d_typeCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());
			// The minimum size is set to the preferred size so the grid-bag layout never shrinks
			// the combo below its natural width.
			d_typeCombo.setMinimumSize(d_typeCombo.getPreferredSize());

			JButton d_editSprinkLink = new JButton(Intl.intl("Edit") + "...");
			d_editSprinkLink.addActionListener(new ActionListener() {
				/**
				 * Action to perform when the button is clicked: edit the selected sprinkler link model
				 * 
				 * @param event
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					Actions.editSprinklerLinkModels((SprinklerLinkModel) d_typeCombo.getSelectedItem());
				}
			});
			
			// Layout
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Type:"), d_typeCombo, d_editSprinkLink, 0);
			gb.finalizeRows();
		}

		// ACESSORS

		public Optional<SprinklerLinkModel> getSprinklerLinkModel() {
			// Returns empty instead of a null model when the combo has no selection.
			return DeviceEditorUtil.getSelectedItemOrEmpty(d_typeCombo);
		}

		public void setSprinklerLinkModel(Collection<SprinklerLinkModel> spl) {
			// Uses the same multi-device selection helper as the sprinkler editor's spray model
			// combo.
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_typeCombo, spl);
		}

	}

}
