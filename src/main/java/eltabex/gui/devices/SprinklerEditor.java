/*
 * Edits sprinkler devices through one data panel with three parts: a spray model, an optional dry
 * pipe, and an activation link model. Loading pushes each selected sprinkler's values into the
 * panel. Saving writes back only the settings the user left determinate, so a mixed selection
 * keeps each device's own value. The link model is either a temperature link model or a quantity
 * with a setpoint. Three-state checkboxes carry latch and initial state when several devices
 * differ.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.devices.sprayers.Sprinkler.LinkModel;
import eltabex.domain.devices.sprayers.Sprinkler.QuantityModel;
import eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.DryPipeComboBox;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.comboboxes.SprinklerLinkModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public class SprinklerEditor extends ADevcEditor<Sprinkler> {

	// FIELDS

	private final SprinklerDataPanel d_sprinklerDataPanel;

	// CONSTRUCTORS

	public SprinklerEditor(PyroMod pyMod, IDevcEditor.Mode mode) {
		super();
		// The editor mode goes to the link panel, where EDIT turns the two activator checkboxes
		// into three-state boxes.
		d_sprinklerDataPanel = new SprinklerDataPanel(pyMod, mode);
	}

	// ACCESSORS

	@Override
	public String getDesc() {
		return Intl.intl("Sprinkler");
	}

	@Override
	public String getDefName() {
		return Intl.intl("SPRK");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_sprinklerDataPanel;
	}

	@Override
	public Set<String> getFDSPreviewTypes() {
		// The parent's preview types are copied into a new set before adding, so the extra PROP
		// and CTRL entries never enter the set the parent returned.
		Set<String> types = new HashSet<>(super.getFDSPreviewTypes());
		types.add("PROP");
		types.add("CTRL");
		return types;
	}

	@Override
	public Collection<Sprinkler> create() {
		// A new sprinkler falls back to the default water spray when no spray model is selected,
		// and gets a null link model when getLinkModel is empty (for example while a checkbox is
		// mixed).
		return Arrays.asList(
				new Sprinkler("", // no name!
						d_sprinklerDataPanel.getSprayModel()
								.orElse(SprinklerDataPanel.getDefaultSprayModel(EltaBex.getApp().getMediator())),
						d_sprinklerDataPanel.getLinkModel().orElse(null), new FreePointLoc()));
	}

	@Override
	public void load(Collection<Sprinkler> sprinklers) {
		// Each device's value is passed as a list in device order, so the panel can tell whether
		// the devices agree or differ.
		d_sprinklerDataPanel.setSprayModel(sprinklers.stream().map(e -> e.getSprayModel()).toList());
		d_sprinklerDataPanel.setPipe(sprinklers.stream().map(s -> s.getDryPipe()).toList());
		d_sprinklerDataPanel.setLinkModel(sprinklers.stream().map(s -> s.getLinkModel()).toList());
	}

	@Override
	public void save(Collection<Sprinkler> sprk) {
		/*
		 * Set the various properties from data fields
		 */
		Optional<SprayModel> model = d_sprinklerDataPanel.getSprayModel();

		// An unselected spray combo (index -1) leaves every sprinkler's spray model unchanged.
		if (model.isPresent())
			for (Sprinkler s : sprk)
				s.setSprayModel(model.get());

		// The combo item is read directly here, so three cases apply: null keeps each pipe, the
		// NONE entry clears the pipe, and any other item is assigned to all sprinklers.
		DryPipe dp = (DryPipe) d_sprinklerDataPanel.d_dryPipeCombo.getSelectedItem();
		if (dp != null) {
			if (dp == DryPipeComboBox.NONE_ENTRY) {
				for (Sprinkler s : sprk)
					s.setDryPipe(null);
			} else {
				for (Sprinkler s : sprk)
					s.setDryPipe(dp);
			}
		}

		/*
		 * Set link model
		 */
		Optional<LinkModel> newLinkModel = d_sprinklerDataPanel.getLinkModel();
		// A full link model exists only when neither checkbox is mixed and one radio button is
		// selected; otherwise the panel rebuilds per-sprinkler models that keep each device's own
		// mixed values.
		if (newLinkModel.isPresent()) {
			// The output unit is looked up from the application's unit system using the quantity's
			// unit type, and it is passed with each model.
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			for (Sprinkler s : sprk)
				s.setLinkModel(newLinkModel.get(),
						us.getUnit(newLinkModel.get().getOutputQuantity().get().unitType));
		} else {
			// This path is taken, for example, when latch is mixed across devices, or when load
			// cleared both radio buttons.
			d_sprinklerDataPanel.d_linkModPnl.saveCustomLinkModel(sprk);
		}
	}

	/*
	 * INNER CLASSES
	 */

	/**
	 * Panel for the data of a Sprinkler
	 */
	public static class SprinklerDataPanel extends guiPanel {

		// FIELDS

		private static final long serialVersionUID = -555686495219689805L;
		/**
		 * Protected so the enclosing editor's save can call saveCustomLinkModel directly.
		 */
		protected final LinkModelPanel d_linkModPnl;
		private final SprayModelComboBox d_sprayCombo;
		private final DryPipeComboBox d_dryPipeCombo;

		// CONSTRUCTORS

		public SprinklerDataPanel(PyroMod pyMod, IDevcEditor.Mode mode) {

			setLayout(new GridBagLayout());
			int row = 0;

			// Spray Model Section
			guiLabel sprayLab = new guiLabel(Intl.intl("Spray Model") + ":");
			// The spray combo must exist before selectDefault runs, because selectDefault writes
			// into it.
			d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());

			JButton d_editSpray = new JButton(Intl.intl("Edit") + "...");
			d_editSpray.addActionListener(new ActionListener() {
				/**
				 * Action to perform when the button is clicked: edit the given spraymodel
				 * 
				 * @param event
				 */
				@Override
				public void actionPerformed(ActionEvent event) {
					Actions.editSprayModel((SprayModel) d_sprayCombo.getSelectedItem());
				}
			});

			// Preferred order is the model's default water spray, or else the first liquid-type
			// spray model when no default exists.
			selectDefault(pyMod);

			// Dry Pipe Section
			guiLabel pipeLbl = new guiLabel(Intl.intl("Dry Pipe:"));
			// The pipe choices come from the model's device list, and the combo's NONE entry
			// stands for no pipe.
			d_dryPipeCombo = new DryPipeComboBox(pyMod.getDevices());

			JButton newPipeBtn = new JButton(Intl.intl("New..."));
			newPipeBtn.addActionListener(Actions.NEW_DRY_PIPE_ACTION);

			// Link Model Section
			TitleSeparator linkTitle = new TitleSeparator(Intl.intl("Activator"));

			d_linkModPnl = new LinkModelPanel(pyMod, mode);

			row++;
			GridBagUtil.add(this, sprayLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_sprayCombo, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_editSpray, 2, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

			row++;
			GridBagUtil.add(this, pipeLbl, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, d_dryPipeCombo, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
			GridBagUtil.add(this, newPipeBtn, 2, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

			row++;
			GridBagUtil.add(this, linkTitle, 0, row, 3, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
			// The pre-increment places the link panel on the row after the Activator title,
			// spanning all three columns.
			GridBagUtil.add(this, d_linkModPnl, 0, ++row, 3, 1, 0, 12, 6, 12, 0, 0.0, 0.0, 17);

		}

		// ACCESSORS

		/**
		 * Mark the default Spray Model
		 */
		private void selectDefault(PyroMod pyMod) {
			SprayModel defSpray = pyMod.getSprayModels().getDefaultWaterSpray(pyMod.getPartList());
			if (defSpray != null) {
				d_sprayCombo.setSelectedItem(defSpray);
			} else {
				d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
			}

		}

		/**
		 * Retrieves the default spray model using given model
		 * 
		 * @param pyMod the given pyromod
		 * @return the default spray model or null
		 */
		protected static SprayModel getDefaultSprayModel(PyroMod pyMod) {
			// This uses the same lookup as selectDefault but is static, so create can use it
			// without a panel; it can return null.
			return pyMod.getSprayModels().getDefaultWaterSpray(pyMod.getPartList());
		}

		public Optional<SprayModel> getSprayModel() {
			// Index -1 means nothing is selected, which load can cause when sprinklers have
			// different spray models.
			if (d_sprayCombo.getSelectedIndex() != -1)
				return Optional.of((SprayModel) d_sprayCombo.getSelectedItem());
			else
				return Optional.empty();
		}

		public void setSprayModel(Collection<SprayModel> sprayModels) {
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(d_sprayCombo, sprayModels);
		}

		public void setPipe(Collection<DryPipe> pipes) {
			// Pipe selection is handled by the combo's own multi-device method, not the shared
			// DeviceEditorUtil helper used for spray models.
			d_dryPipeCombo.setSelectedforMultipleDevices(pipes);
		}

		public Optional<LinkModel> getLinkModel() {
			return d_linkModPnl.getLinkModel();
		}

		public void setLinkModel(Collection<LinkModel> spkLinks) {
			d_linkModPnl.load(spkLinks);
		}

	}

	/**
	 * Subclass for editing a collection of sprinkler's detector linking model
	 */
	public static class LinkModelPanel extends guiPanel {

		// FIELDS

		private static final long serialVersionUID = 1109286038572904723L;
		private final guiRadioButton d_tradRB;
		private final guiComboBox<SprinklerLinkModel> d_linkCombo;
		private final guiRadioButton d_quantRB;
		private final guiComboBox<IQuantity> d_msrCombo;

		private final ButtonGroup d_bg;

		private final ValueField<UnitDouble> d_setpointFld;

		private final guiMultiStateCheckBox d_triggerOnceCB = new guiMultiStateCheckBox(Intl.intl("Trigger Only Once"));

		private final guiMultiStateCheckBox d_initOnCB = new guiMultiStateCheckBox(Intl.intl("Initially Activated"));

		// CONSTRUCTORS

		public LinkModelPanel(PyroMod pyMod, IDevcEditor.Mode mode) {
			super(new GridBagLayout());

			// EDIT mode needs three-state boxes so a mixed value across several devices can be
			// shown. Other modes use two states, and load switches back to two states for a single
			// device.
			setLinkModelCheckboxState(mode == IDevcEditor.Mode.EDIT);
			
			// Traditional link model
			d_tradRB = new guiRadioButton(Intl.intl("Temperature Link:"));
			d_linkCombo = new SprinklerLinkModelComboBox(pyMod.getSprinklerLinkModels());

			JButton editLinkBtn = new JButton(Intl.intl("Edit..."));
			editLinkBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Actions.editSprinklerLinkModels((SprinklerLinkModel) d_linkCombo.getSelectedItem());
				}
			});
			// Links the temperature-link radio button to its combo and edit button, as the
			// quantity row does below.
			LinkStatus.link(d_tradRB, new Component[] { d_linkCombo, editLinkBtn });
			
			// --- Quantity Link Model
			d_quantRB = new guiRadioButton(Intl.intl("Quantity:"));

			Predicate<Quantity> filter = QuantityModel.getQuantityFilter();
			// Only quantities accepted by QuantityModel's filter are offered as activation
			// quantities.
			d_msrCombo = new QuantityComboBox(filter);

			// The setpoint starts unitless, and the listener below gives it the selected
			// quantity's unit.
			d_setpointFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));

			d_msrCombo.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					// Only SELECTED events are handled, so the DESELECTED event of the previous
					// item does not reset the unit a second time.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						IQuantity m = (IQuantity) d_msrCombo.getSelectedItem();

						// The setpoint field takes the unit source of the chosen quantity's unit
						// type, so a temperature quantity makes the field accept temperature
						// units.
						IUnitSrc u = UnitSystem.getSource(m.get().unitType);
						ValueFields.setUnitSource(d_setpointFld, u);
					}
				}
			});

			LinkStatus.link(d_quantRB, new Component[] { d_msrCombo, d_setpointFld });

			// Grouping the two radio buttons makes them mutually exclusive, and clearSelection can
			// later leave neither one chosen.
			d_bg = new ButtonGroup();
			d_bg.add(d_tradRB);
			d_bg.add(d_quantRB);

			// Layout
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_tradRB, d_linkCombo, 1.0, editLinkBtn, 0);
			gb.addRow(d_quantRB, d_msrCombo, 1.0, d_setpointFld, 0);
			gb.addRow(d_triggerOnceCB, 0);
			gb.addRow(d_initOnCB, 0);
			gb.finalizeRows();

			// Sets defaults
			d_tradRB.setSelected(true);
			// New devices default to a temperature link with trigger-once checked. The quantity
			// row is preset to temperature at 74 °C in case the user switches to it.
			d_msrCombo.setSelectedItem(Quantity.TEMPERATURE.create());
			d_setpointFld.setValue(new UnitDouble(74.0, SI.CELSIUS));
			d_triggerOnceCB.setSelected(true);
		}

		// ACCESSOR
		
		private void setLinkModelCheckboxState(boolean isThreeState) {
			// Mode 1 is the three-state mode used in EDIT and mode 0 is the two-state mode; load's
			// mixed state 2 relies on three-state mode.
			if(isThreeState) {
				d_triggerOnceCB.setMode(1);
				d_initOnCB.setMode(1);
			}
			else {
				d_triggerOnceCB.setMode(0);
				d_initOnCB.setMode(0);
			}
		}
		
		public void load(Collection<LinkModel> models) {
			// Reads the first model as the reference value; an empty collection makes next() throw
			// NoSuchElementException.
			LinkModel model = models.iterator().next();
			// When the models match the first, its type chooses the radio button: TraditionalModel
			// selects the temperature link, and any other model is cast to QuantityModel.
			if(DeviceEditorUtil.testIfAllElementsAreEqual(models, model)) {
				// A single device can never be mixed, so its checkboxes go back to two states.
				if(models.size()==1) {
					setLinkModelCheckboxState(false);
				}
				if (model instanceof TraditionalModel) {
					d_tradRB.setSelected(true);
					d_linkCombo.setSelectedItem(((TraditionalModel) model).d_link);
				} else {
					QuantityModel qmodel = (QuantityModel) model;
					d_quantRB.setSelected(true);
					d_msrCombo.setSelectedItem(qmodel.d_quantity);
					d_setpointFld.setValue(qmodel.d_setPoint);
				}
			}
			else {
				// Differing models clear both combos, the setpoint and both radio buttons, so
				// getLinkModel returns empty and save takes the per-sprinkler path.
				d_linkCombo.setSelectedIndex(-1);
				d_msrCombo.setSelectedIndex(-1);
				d_setpointFld.setValue(null);
				d_bg.clearSelection();
			}
						
			// state 2 is the mixed state of the checkboxes
			if(DeviceEditorUtil.testIfAllElementsAreEqual(models.stream().map(s->s.d_latch), model.d_latch)) {
				d_triggerOnceCB.setSelected(model.d_latch);
			}
			else {
				d_triggerOnceCB.setState(2);
			}
			
			if(DeviceEditorUtil.testIfAllElementsAreEqual(models.stream().map(s->s.d_initState), model.d_initState)) {
				d_initOnCB.setSelected(model.d_initState);
			}
			else {
				d_initOnCB.setState(2);
			}
			
			
		}

		/**
		 * Builds the link model from the current selection.
		 * 
		 * @return the link model, or empty if it cannot be built
		 */
		public Optional<LinkModel> getLinkModel() {
			// Checkbox states are 0 (unchecked), 1 (checked) and 2 (mixed).
			int latchState = d_triggerOnceCB.getState();
			int initState = d_initOnCB.getState();
			
			// Returns nothing while either checkbox is mixed
			if(latchState == 2 || initState == 2) return Optional.empty();
			
			// Any state other than 0 counts as latching, and only state 1 counts as initially on;
			// state 2 has already returned empty above.
			boolean latch = true;
			boolean initOn = false;
			if(latchState==0) {
				latch = false;
			}
			if(initState==1) {
				initOn = true;
			}
			
			
			// With neither radio button selected, as after loading differing models, no model can
			// be built.
			if (d_tradRB.isSelected())
				return Optional.of(new TraditionalModel((SprinklerLinkModel) d_linkCombo.getSelectedItem(), initOn, latch));
			else if (d_quantRB.isSelected())
				return Optional.of(new QuantityModel((IQuantity) d_msrCombo.getSelectedItem(),
						(UnitDouble) d_setpointFld.getValue(), initOn, latch));
			else
				return Optional.empty();
		}

		/**
		 * Sets the customized link model from a collection of sprinklers. It compares
		 * each sprinkler to determine whether to use custom property fields
		 * 
		 * @param sprk
		 */
		protected void saveCustomLinkModel(Collection<Sprinkler> sprk) {
			int latchState = d_triggerOnceCB.getState();
			int initOnState = d_initOnCB.getState();
			
			// A null Boolean means the setting was mixed, so each sprinkler keeps its current
			// value for it.
			Boolean latch = false;
			Boolean initOn = true;
			
			if(latchState == 2)
				latch = null;
			else latch = (latchState == 1);
			
			if(initOnState == 2)
				initOn = null;
			else initOn = (initOnState == 1);
			
			// The quantity combo is checked before the temperature-link combo, whichever radio
			// button is selected.
			Optional<IQuantity> quantOpt = DeviceEditorUtil.getSelectedItemOrEmpty(d_msrCombo);
			Optional<SprinklerLinkModel> tradOpt = DeviceEditorUtil.getSelectedItemOrEmpty(d_linkCombo);

			UnitSystem us = EltaBex.getApp().getUnitSystem();

			// For a determinate setting these copies stay fixed for all sprinklers; for a mixed
			// setting they are reloaded from each sprinkler in turn.
			Boolean oldLatch = latch;
			Boolean oldInitOn = initOn;
			
			// The model is declared outside the loop and is only assigned when a combo has a
			// selection; with both combos empty it stays null and no sprinkler is changed.
			LinkModel mod = null;
			for (Sprinkler s : sprk) {
				
				// Example: with latch mixed and initial state unchecked, sprinkler A (latching)
				// keeps latch true and B keeps latch false, and both get initial state false.
				if(latch == null) oldLatch = s.getLinkModel().d_latch;
				if(initOn == null) oldInitOn = s.getLinkModel().d_initState;
				
				// The QuantityModel setpoint is read from the field with no check for null.
				if (quantOpt.isPresent())
					mod = new QuantityModel(quantOpt.get(),
							(UnitDouble) d_setpointFld.getValue(), oldInitOn, oldLatch);
				else if (tradOpt.isPresent())
					mod = new TraditionalModel(tradOpt.get(), oldInitOn, oldLatch);
				// otherwise just continue
				
				if (mod != null)
					s.setLinkModel(mod, us.getUnit(mod.getOutputQuantity().get().unitType));
			}
		}

	}

}
