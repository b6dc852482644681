/*
 * Provides the editor for flow-measuring devices, which combines a data panel of combo boxes with
 * an axis-aligned rectangle geometry editor. The data panel turns the measurement type, mass
 * subtype, species and the geometry editor's plane index into one IQuantity in getQuantity, and
 * loadQuantity maps a quantity back onto those combos. The plane index reaches the panel through a
 * Supplier, so the axis is read fresh on each call. When several devices are loaded, load disables
 * the combos if their quantities differ, and save writes the quantity and direction back to every
 * device.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.MappedListCellRenderer;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Device editor whose data panel and geometry editor share state: the panel asks the geometry
 * editor for its plane, and load copies the panel's enabled state onto the geometry editor.
 */
public class FlowMeasurerEditor extends ADevcEditor<FlowMeasurer>
{
	/**
	 * Swing panel holding the flow measurement choices; its visible rows change with the selected
	 * measurement type.
	 */
	public static class FlowMeasurerDataPanel extends guiPanel
	{
		static final long serialVersionUID = 1L;
		
		/**
		 * Each type pairs a translated label with a QuantityType: GAS for the gas-phase flows and
		 * SOLID for the boundary flows. The type picks the direction label text and the
		 * "Both"/"Auto" wording for direction 2.
		 */
		private enum MeasureType
		{
			VOLUME(Intl.intl("Volume Flow in the Gas Phase"),QuantityType.GAS),
			VOLUME_BOUNDARY(Intl.intl("Volume Flow at a Boundary"),QuantityType.SOLID),
			MASS(Intl.intl("Mass Flow in the Gas Phase"),QuantityType.GAS),
			MASS_BOUNDARY(Intl.intl("Mass Flow at a Boundary"),QuantityType.SOLID),
			ENTHALPY(Intl.intl("Enthalpy Flow in the Gas Phase"),QuantityType.GAS),
			ENTHALPY_BOUNDARY(Intl.intl("Enthalpy Flow at a Boundary"),QuantityType.SOLID);

			public final String displayString;
			public final QuantityType type;
			
			MeasureType(String displayString,QuantityType type)
			{
				this.displayString = displayString;
				this.type = type;
			}
		}
		
		/**
		 * Mass flux component, used by getQuantity only when MASS is selected; DEFAULT maps to the
		 * plain axis quantities.
		 */
		private enum MassGasType
		{
			DEFAULT(Intl.intl("Default")),
			TOTAL(Intl.intl("Total Mass Flux")),
			ADVECTIVE(Intl.intl("Advective Mass Flux")),
			DIFFUSIVE(Intl.intl("Diffusive Mass Flux"));

			public final String displayString;
			
			MassGasType(String displayString)
			{
				this.displayString = displayString;
			}
		}
		
		/**
		 * Wall mass flux component, used by getQuantity only when MASS_BOUNDARY is selected.
		 */
		private enum MassSolidType
		{
			DEFAULT(Intl.intl("Default")),
			WALL(Intl.intl("Mass Flux Wall")),
			TOTAL_WALL(Intl.intl("Total Mass Flux Wall"));
			
			public final String displayString;
			
			MassSolidType(String displayString)
			{
				this.displayString = displayString;
			}
		}
		
		private final guiComboBox<MeasureType> d_measureCombo;
		private final guiComboBox<MassGasType> d_massGasSubtypeCombo;
		private final guiComboBox<MassSolidType> d_massSolidSubtypeCombo;
		/**
		 * Holds the raw direction codes 0, 1 and 2; the renderer below gives them their labels.
		 */
		private final guiComboBox<Integer> d_directionCombo;
		private final guiComboBox<ExSpec> d_specCombo;
		private final guiLabel d_directionLbl;
		private final guiLabel d_massGasLbl;
		private final guiLabel d_massSolidLbl;
		private final guiLabel d_specLbl;

		/**
		 * Returns the plane index from the geometry editor. getQuantity maps 0, 1 and 2 to the X,
		 * Y and Z quantities, and any other value leaves axis-dependent types with a null
		 * quantity.
		 */
		private final Supplier<Integer> d_planeLogicInterpreter;
		
		public FlowMeasurerDataPanel(PyroMod pyMod, Supplier<Integer> planeInfoSupplier)
		{
			this.setLayout(new GridBagLayout());
			d_planeLogicInterpreter = planeInfoSupplier;
		
			d_directionLbl = new guiLabel(Intl.intl("Flow Direction:"));
			d_massGasLbl = new guiLabel(Intl.intl("Component:"));
			d_massSolidLbl = new guiLabel(Intl.intl("Component:"));
			d_specLbl = new guiLabel(Intl.intl("Species:"));
			// The null entry, shown as "All", means no species; getQuantity then picks the NOSPEC
			// quantity variants.
			d_specCombo = new ExSpecComboBox(pyMod.getExSpecList(),null,Intl.intl("All"));
			
			d_measureCombo = new guiComboBox<>(
					MeasureType.ENTHALPY,
					MeasureType.ENTHALPY_BOUNDARY,
					MeasureType.MASS,
					MeasureType.MASS_BOUNDARY,
					MeasureType.VOLUME,
					MeasureType.VOLUME_BOUNDARY
					);
			d_measureCombo.setRenderer(new DefaultListCellRenderer()
			{
				static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
					// Needs the null guard because loadQuantity sets this combo to null before
					// choosing a type.
					String displayStr = value != null ? ((MeasureType)value).displayString : "";
					setText(displayStr);
					return this;
				}
			});
			d_massGasSubtypeCombo = new guiComboBox<>(
					MassGasType.DEFAULT,
					MassGasType.TOTAL,
					MassGasType.ADVECTIVE,
					MassGasType.DIFFUSIVE
					);
			d_massGasSubtypeCombo.setRenderer(new DefaultListCellRenderer()
			{
				static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
					setText(((MassGasType)value).displayString);
					return this;
				}
			});
			d_massSolidSubtypeCombo = new guiComboBox<>(
					MassSolidType.DEFAULT,
					MassSolidType.WALL,
					MassSolidType.TOTAL_WALL
					);
			d_massSolidSubtypeCombo.setRenderer(new DefaultListCellRenderer()
			{
				static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
					setText(((MassSolidType)value).displayString);
					return this;
				}
			});
			d_directionCombo = new guiComboBox<>(0,1,2);
			// Code 0 shows "Positive" and code 1 "Negative". Code 2 shows "Both" for a gas-phase
			// type and "Auto" for a boundary type or when no type is selected, so its text follows
			// the measure combo.
			d_directionCombo.setRenderer(new MappedListCellRenderer<>(flowDir -> 
			{
				if (flowDir == null) return "";
				switch (flowDir)
				{
				case 0: return Intl.intl("Positive");
				case 1: return Intl.intl("Negative");
				default:
					MeasureType item = d_measureCombo.getSelectedItem();
					QuantityType itemType = item != null ? item.type : null;
					return QuantityType.GAS.equals(itemType)
							? Intl.intl("Both")
							: Intl.intl("Auto");
				}
			}));
			// Pins the minimum width to the width measured at construction, so the combo cannot
			// shrink below its longest label.
			d_directionCombo.setMinimumSize(d_directionCombo.getPreferredSize());
			// New panels start on direction code 2.
			d_directionCombo.setSelectedItem(2);
			
			// add item listener
			d_measureCombo.addItemListener(evt -> 
			{
				// Refreshes the direction label and the visibility of the dependent rows, then
				// packs the panel so it resizes to the rows now shown.
				updateDirectionLbl(evt);
				updateMassGasElements();
				updateMassSolidElements();
				updateSpecEditor();
				PyroGuiUtil.pack(this);
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			
			gb.addRow(Intl.intl("Measurement Type:"),d_measureCombo,0);
			gb.addRow(d_specLbl,d_specCombo,0);
			gb.addRow(d_massGasLbl,d_massGasSubtypeCombo,0);
			gb.addRow(d_massSolidLbl,d_massSolidSubtypeCombo,0);
			gb.addRow(d_directionLbl,d_directionCombo,0);
			
			// The visibility updates below run after the rows are added, so they act on components
			// already in the layout.
			gb.finalizeRows();
			
			// Sets the initial row visibility to match the measure item selected at construction,
			// since the item listener has not fired yet.
			updateMassSolidElements();
			updateMassGasElements();
			updateSpecEditor();
		}
		
		/**
		 * Switches the label between "Flow Direction:" for gas-phase types and "Wall Normal:" for
		 * boundary types.
		 */
		private void updateDirectionLbl(ItemEvent evt)
		{
			// A selection change fires DESELECTED for the old item as well. Acting only on
			// SELECTED means getSelectedItem is the new, non-null item. Setting the combo to null
			// fires only DESELECTED, so the label keeps its last text.
			if (evt.getStateChange() == ItemEvent.SELECTED)
			{
				QuantityType qt = d_measureCombo.getSelectedItem().type;
				if (qt == QuantityType.GAS) d_directionLbl.setText(Intl.intl("Flow Direction:"));
				else d_directionLbl.setText(Intl.intl("Wall Normal:"));
				// Marks the direction combo for layout again, since its text for code 2 depends on
				// the new type.
				d_directionCombo.invalidate();
			}
		}
		
		/**
		 * The species row serves both mass types, gas-phase and boundary, so it shows for either
		 * one.
		 */
		private void updateSpecEditor()
		{
			MeasureType item = d_measureCombo.getSelectedItem();
			boolean show = MeasureType.MASS.equals(item) || MeasureType.MASS_BOUNDARY.equals(item);
			d_specLbl.setVisible(show);
			d_specCombo.setVisible(show);
		}
		
		private void updateMassGasElements()
		{
			MeasureType item = d_measureCombo.getSelectedItem();
			boolean show = MeasureType.MASS.equals(item);
			d_massGasLbl.setVisible(show);
			d_massGasSubtypeCombo.setVisible(show);
		}
		
		private void updateMassSolidElements()
		{
			MeasureType item = d_measureCombo.getSelectedItem();
			boolean show = MeasureType.MASS_BOUNDARY.equals(item);
			d_massSolidLbl.setVisible(show);
			d_massSolidSubtypeCombo.setVisible(show);
		}
		
		public Integer getFlowDir()
		{
			return d_directionCombo.getSelectedItem();
		}
		
		/**
		 * Builds the quantity from the measure type, the matching subtype, the plane and the
		 * species. It returns null when no type is selected or when an axis-dependent type gets a
		 * plane outside 0 to 2. For example, MASS with TOTAL, plane 1 and species "All" gives
		 * NOSPEC_MASS_FLOW_Y_TOTAL. Volume and enthalpy ignore the species combo even if it holds
		 * a value, and boundary types ignore the plane.
		 */
		public IQuantity getQuantity()
		{
			if(d_measureCombo.getSelectedItem() == null)
			{
				return null;
			}
			
			IQuantity quant = null;
			// Unboxes the supplier's result on every call, so the current plane is used rather
			// than one cached at construction.
			int plane = d_planeLogicInterpreter.get();
			ExSpec spec = d_specCombo.getSelectedItem();
		    
		    if (d_measureCombo.getSelectedItem().equals(MeasureType.VOLUME))
		    {
		    	if (plane == 0)
		    	{
		    		quant = Quantity.VOLUME_FLOW_X.create();
		    	}
		    	else if (plane == 1)
		    	{
		    		quant = Quantity.VOLUME_FLOW_Y.create();
		    	}
		    	else if (plane == 2)
		    	{
		    		quant = Quantity.VOLUME_FLOW_Z.create();
		    	}
		    }
		    else if (d_measureCombo.getSelectedItem().equals(MeasureType.VOLUME_BOUNDARY))
		    {
		    	quant = Quantity.VOLUME_FLOW_BOUNDARY.create();
		    }
		    else if (d_measureCombo.getSelectedItem().equals(MeasureType.MASS))
		    {
		    	// Relies on the gas subtype combo having a selected item; it starts with entries
		    	// and loadQuantity only ever sets it to an enum value.
		    	if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.DEFAULT))
		    	{
		    		if (plane == 0)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_X.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_X.create(spec);
		    		}
		    		else if (plane == 1)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Y.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Y.create(spec);
		    		}
		    		else if (plane == 2)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Z.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Z.create(spec);
		    		}
		    	}
		    	else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.TOTAL))
		    	{
		    		if (plane == 0)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_X_TOTAL.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_X_TOTAL.create(spec);
		    		}
		    		else if (plane == 1)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Y_TOTAL.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Y_TOTAL.create(spec);
		    		}
		    		else if (plane == 2)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Z_TOTAL.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Z_TOTAL.create(spec);
		    		}
		    	}
		    	else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.ADVECTIVE))
		    	{
		    		if (plane == 0)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_X_ADVECTIVE.create(spec);
		    		}
		    		else if (plane == 1)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE.create(spec);
		    		}
		    		else if (plane == 2)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE.create(spec);
		    		}
		    	}
		    	else if (d_massGasSubtypeCombo.getSelectedItem().equals(MassGasType.DIFFUSIVE))
		    	{
		    		if (plane == 0)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE.create(spec);
		    		}
		    		else if (plane == 1)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE.create(spec);
		    		}
		    		else if (plane == 2)
		    		{
		    			if (spec == null)
		    				quant = Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE.create();
		    			else
		    				quant = Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE.create(spec);
		    		}
		    	}
		    }
		    else if (d_measureCombo.getSelectedItem().equals(MeasureType.MASS_BOUNDARY))
		    {
		    	// Wall quantities have no axis, so only the subtype and species choose among them.
		    	if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.DEFAULT))
		    	{
		    		if (spec == null)
		    			quant = Quantity.NOSPEC_MASS_FLOW.create();
		    		else
		    			quant = Quantity.SPEC_MASS_FLOW.create(spec);
		    	}
		    	else if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.WALL))
		    	{
		    		if (spec == null)
		    			quant = Quantity.NOSPEC_MASS_FLOW_WALL.create();
		    		else
		    			quant = Quantity.SPEC_MASS_FLOW_WALL.create(spec);
		    	}
		    	else if (d_massSolidSubtypeCombo.getSelectedItem().equals(MassSolidType.TOTAL_WALL))
		    	{
		    		if (spec == null)
		    			quant = Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL.create();
		    		else
		    			quant = Quantity.SPEC_TOTAL_MASS_FLOW_WALL.create(spec);
		    	}
		    }
		    else if (d_measureCombo.getSelectedItem().equals(MeasureType.ENTHALPY))
		    {
		    	if (plane == 0)
		    	{
		    		quant = Quantity.ENTHALPY_FLOW_X.create();
		    	}
		    	else if (plane == 1)
		    	{
		    		quant = Quantity.ENTHALPY_FLOW_Y.create();
		    	}
		    	else if (plane == 2)
		    	{
		    		quant = Quantity.ENTHALPY_FLOW_Z.create();
		    	}
		    }
		    else if (d_measureCombo.getSelectedItem().equals(MeasureType.ENTHALPY_BOUNDARY))
		    {
		    	quant = Quantity.ENTHALPY_FLOW_WALL.create();
		    }
			return quant;
		}
		
		/**
		 * Maps a quantity back onto the combos. The axis is not restored here because the plane
		 * belongs to the geometry editor. The subtype combos only change their enabled state when
		 * their own branch matches; otherwise they keep their earlier state.
		 */
		public void loadQuantity(IQuantity quantContainer,boolean enableQuantCombo)
		{
			Quantity quant = quantContainer != null ? quantContainer.get() : null;
			
			// Clears the species first, so a quantity without a species leaves "All" selected
			// instead of a stale choice.
			d_specCombo.setSelectedItem(null);
			if (quantContainer instanceof ObjectQuantity)
			{
				// Takes the first attached object as the species, as getQuantity's SPEC variants
				// are built from one ExSpec.
				ExSpec selSpec = (ExSpec)((ObjectQuantity)quantContainer).objects[0];
				d_specCombo.setSelectedItem(selSpec);
			}

			// Clears the type so a null or unmatched quantity leaves nothing selected. The
			// DESELECTED event this fires hides all the subtype and species rows.
			d_measureCombo.setSelectedItem(null);
			{
				if
				(
					Quantity.VOLUME_FLOW_X.equals(quant) ||
					Quantity.VOLUME_FLOW_Y.equals(quant) ||
					Quantity.VOLUME_FLOW_Z.equals(quant)
				)
				d_measureCombo.setSelectedItem(MeasureType.VOLUME);
			}
			{
				if
				(
					Quantity.VOLUME_FLOW_BOUNDARY.equals(quant)
				)
				d_measureCombo.setSelectedItem(MeasureType.VOLUME_BOUNDARY);
			}
			{
				if
				(
					Quantity.NOSPEC_MASS_FLOW_X.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Y.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Z.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_X.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Y.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Z.equals(quant)
				)
				{
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.DEFAULT);
				d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
				}
			}
			{
				if
				(
					Quantity.NOSPEC_MASS_FLOW_X_TOTAL.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Y_TOTAL.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Z_TOTAL.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_X_TOTAL.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Y_TOTAL.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Z_TOTAL.equals(quant)
				)
				{
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.TOTAL);
				d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
				}
			}
			{
				if
				(
					Quantity.NOSPEC_MASS_FLOW_X_ADVECTIVE.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Y_ADVECTIVE.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Z_ADVECTIVE.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_X_ADVECTIVE.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Y_ADVECTIVE.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Z_ADVECTIVE.equals(quant)
				)
				{
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.ADVECTIVE);
				d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
				}
			}
			{
				if
				(
					Quantity.NOSPEC_MASS_FLOW_X_DIFFUSIVE.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Y_DIFFUSIVE.equals(quant) ||
					Quantity.NOSPEC_MASS_FLOW_Z_DIFFUSIVE.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_X_DIFFUSIVE.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Y_DIFFUSIVE.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_Z_DIFFUSIVE.equals(quant)	
				)
				{
				d_measureCombo.setSelectedItem(MeasureType.MASS);
				d_massGasSubtypeCombo.setSelectedItem(MassGasType.DIFFUSIVE);
				d_massGasSubtypeCombo.setEnabled(enableQuantCombo);
				}
			}
			{
				if
				(
					Quantity.NOSPEC_MASS_FLOW.equals(quant) ||
					Quantity.SPEC_MASS_FLOW.equals(quant)
				)
				{
				d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
				d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.DEFAULT);
				d_massSolidSubtypeCombo.setEnabled(enableQuantCombo);
				}
			}
			{
				if
				(
					Quantity.NOSPEC_MASS_FLOW_WALL.equals(quant) ||
					Quantity.SPEC_MASS_FLOW_WALL.equals(quant)
				)
				{
				d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
				d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.WALL);
				d_massSolidSubtypeCombo.setEnabled(enableQuantCombo);
				}
			}
			{
				if
				(
					Quantity.NOSPEC_TOTAL_MASS_FLOW_WALL.equals(quant) ||
					Quantity.SPEC_TOTAL_MASS_FLOW_WALL.equals(quant)
				)
				{
				d_measureCombo.setSelectedItem(MeasureType.MASS_BOUNDARY);
				d_massSolidSubtypeCombo.setSelectedItem(MassSolidType.TOTAL_WALL);
				d_massSolidSubtypeCombo.setEnabled(enableQuantCombo);
				}
			}
			{
				if
				(
					Quantity.ENTHALPY_FLOW_X.equals(quant) ||
					Quantity.ENTHALPY_FLOW_Y.equals(quant) ||
					Quantity.ENTHALPY_FLOW_Z.equals(quant)
				)
				d_measureCombo.setSelectedItem(MeasureType.ENTHALPY);
			}
			{
				if
				(
					Quantity.ENTHALPY_FLOW_WALL.equals(quant)
				)
				d_measureCombo.setSelectedItem(MeasureType.ENTHALPY_BOUNDARY);
			}
			// Sets the type combo's enabled state whether or not any branch matched, including for
			// a null quantity.
			d_measureCombo.setEnabled(enableQuantCombo);
		}
		
		/**
		 * Counts distinct quantities using IQuantity equality. With three devices, two sharing one
		 * quantity and one different, there are two distinct values, so the combos are cleared and
		 * disabled. An empty collection gives zero, which leaves everything enabled and cleared.
		 */
		public void load(Collection<FlowMeasurer> fm)
		{
			// set quant
			List<IQuantity> distinctQuants = fm.stream()
					.map(obj -> obj.getQuantity())
					.distinct()
					.toList();
			
			boolean enableMeasCombo = distinctQuants.size() <= 1;
			
			if (distinctQuants.size() == 1)
			{
				loadQuantity(distinctQuants.get(0),enableMeasCombo);
			}
			else
			{
				loadQuantity(null,enableMeasCombo);
			}
			
			// set flow direction
			DeviceEditorUtil.setComboBoxSelectionForMultipleDevices(
					d_directionCombo,
					fm.stream()
						.map(f -> f.getFlowDir())
						.toList());
			// Direction follows the same flag, so devices with differing quantities also lock the
			// direction choice.
			d_directionCombo.setEnabled(enableMeasCombo);
		}
		
		/**
		 * Writes the panel's choices to every device in the collection. When no quantity can be
		 * built, the devices keep their quantities.
		 */
		public void save(Collection<FlowMeasurer> fm)
		{
			IQuantity newMsr = getQuantity();
			UnitSystem us = EltaBex.getApp().getUnitSystem();
			
			if (newMsr != null)
			{
				// Looks up the unit from the application's current unit system by the quantity's
				// unit type, so all devices get the same quantity and unit.
				Unit newUnit = us.getUnit(newMsr.get().unitType);
				for (FlowMeasurer f : fm)
				{
					f.setQuantity(newMsr,newUnit);
				}
			}
			
			// Direction is written only when the helper returns a value; otherwise each device
			// keeps its own direction.
			Optional<Integer> dir = DeviceEditorUtil.getSelectedItemOrEmpty(d_directionCombo);
			if (dir.isPresent())
			{
				for (var f : fm)
				{
					f.setFlowDir(d_directionCombo.getSelectedItem());
				}
			}
		}
	}
	
	private final FlowMeasurerDataPanel d_dataPanel;
	/**
	 * Created in the field initializer, so it already exists when the constructor's lambda is
	 * built.
	 */
	private final AARectangleEditor d_geomEditor = new AARectangleEditor(true);

	public FlowMeasurerEditor(PyroMod pyMod)
	{
		// The lambda reads the plane combo's selected index whenever the panel needs a quantity,
		// which ties the axis to the geometry editor.
		d_dataPanel = new FlowMeasurerDataPanel(pyMod,() -> d_geomEditor.getPlaneCB().getSelectedIndex());
	}
	
	@Override
	public String getDesc()
	{
		return Intl.intl("Flow Measuring Device");
	}
	
	@Override
	public String getDefName()
	{
		return Intl.intl("FLOW");
	}
	
	@Override
	public AlarmInfoPanel createAlarmPanel()
	{
		// Starts the alarm panel with the quantity built from the current selections.
		AlarmInfoPanel alarmPanel = new AlarmInfoPanel(d_dataPanel.getQuantity());
		ItemListener quantChangeHandler = e -> alarmPanel.setCurrentMsr(d_dataPanel.getQuantity());
		//There is no combo box with which the actual quant can be directly set,
		//hence update on all possible changes
		d_dataPanel.d_measureCombo.addItemListener(quantChangeHandler);
		d_dataPanel.d_massSolidSubtypeCombo.addItemListener(quantChangeHandler);
		d_dataPanel.d_massGasSubtypeCombo.addItemListener(quantChangeHandler);
		// Plane changes are included because switching the axis changes the quantity built for
		// gas-phase types.
		d_geomEditor.getPlaneCB().addItemListener(quantChangeHandler);
		return alarmPanel;
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor()
	{
		return d_geomEditor;
	}
	
	@Override
	public Collection<FlowMeasurer> create()
	{
		// Falls back to direction code 2, the panel's default, when no direction is selected.
		Integer flowDirNullable = d_dataPanel.getFlowDir();
		int flowDir = flowDirNullable != null ? flowDirNullable : 2;
		
		// Builds a single device with an empty name and a new rectangle.
		Collection<FlowMeasurer> result = Arrays.asList(
			new FlowMeasurer(
					"",
					d_dataPanel.getQuantity(),
					new AARectangle(),
					flowDir)
		);
		
		// Runs save on the new device so it also gets the unit from the unit system and the
		// selected direction, which the constructor call does not receive.
		save(result);
		
		return result;
	}

	@Override
	public void load(Collection<FlowMeasurer> fm)
	{
		d_dataPanel.load(fm);
		// Disables the geometry editor whenever the measure combo is disabled, which happens when
		// the loaded devices have differing quantities.
		d_geomEditor.setEnabled(d_dataPanel.d_measureCombo.isEnabled());
	}

	@Override
	public void save(Collection<FlowMeasurer> msr)
	{
		d_dataPanel.save(msr);		
	}

	@Override
	public boolean enableAlarmPanel()
	{
		// The alarm panel is enabled only while a single quantity is being edited, that is, while
		// the measure combo is enabled.
		return d_dataPanel.d_measureCombo.isEnabled();
	}

	@Override
	public boolean validateData(Component parent, Collection<FlowMeasurer> loadedObjs, boolean showWarn, boolean allowModify)
	{
		// A null collection passes without checks. An empty one also yields true, because allMatch
		// calls nothing.
		if (loadedObjs == null) return true;
		// Each element triggers a call with the whole collection and the panel's current quantity,
		// and the result is true only if every call returns true.
		return loadedObjs.stream()
				.allMatch(loadedObj ->
					MsrDeviceEditorUtil.validateData(
									parent,
									loadedObjs,
									d_dataPanel.getQuantity(),
									showWarn,
									allowModify)
				);
	}

	@Override
	public guiPanel getDataPanel()
	{
		return d_dataPanel;
	}
}
