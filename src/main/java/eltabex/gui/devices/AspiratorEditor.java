/*
 * Edits aspirators: a bypass flow rate shared by all selected devices and, for a single aspirator,
 * a table of the model's samplers in which each row can be enabled as a sampler line with its own
 * transfer delay and flow rate. load fills the flow field and, for one device, the table; save
 * writes the flow rate to every device and the sampler lines back to a lone aspirator; create
 * builds a template aspirator from the flow field. The sampler table keeps parallel arrays whose
 * index m always matches the m-th sampler in the name-sorted sampler cache, so the order of that
 * cache ties table rows to stored values.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NamedSorter;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.SortCache;

public class AspiratorEditor extends ADevcEditor<Aspirator>
{

	/**
	 * One instance serves load, save and create, and getDataPanel places this same instance in
	 * each panel it builds.
	 */
	private final AspiratorDataPanel d_dataPanel = new AspiratorDataPanel();
	private final SamplerPanel d_samplerPanel;

	public AspiratorEditor(PyroMod pyMod)
	{
		d_samplerPanel = new SamplerPanel(pyMod);
	}

	@Override
	public String getDesc()
	{
		return Intl.intl("Aspirator");
	}

	@Override
	public String getDefName()
	{
		return Intl.intl("ASP");
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor()
	{
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel()
	{
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addFilledRow(d_dataPanel);
		gb.addFilledRow(new TitleSeparator(Intl.intl("Input Samplers")));
		gb.addFilledRow(d_samplerPanel);
		gb.finalizeRows();
		return pnl;
	}

	@Override
	public void load(Collection<Aspirator> asp)
	{
		Aspirator first = asp.iterator().next();

		// When the selection is a single device or all bypass rates are equal, that rate is shown;
		// mixed rates clear the field with null.
		if(asp.size() == 1 || DeviceEditorUtil.testIfAllElementsAreEqual(asp.stream().map(d -> d.getBypassFlowrate()), first.getBypassFlowrate()))
		{
			d_dataPanel.setFlowRate(first.getBypassFlowrate());
		}
		else
		{
			d_dataPanel.setFlowRate(null);
		}

		// Sampler lines are loaded only for a single aspirator, matching the sampler panel's
		// refusal of multiple selections.
		if (asp.size() == 1)
			d_samplerPanel.load(first);

	}

	@Override
	public Collection<Aspirator> create()
	{
		// An empty flow field falls back to zero volume flow rate in SI units; the template has an
		// empty name and a new free-point location.
		return Arrays.asList(new Aspirator("",
				d_dataPanel.getFlowRate().orElse(new UnitDouble(0, SIUS.unit(UnitSystem.VOLUME_FLOW_RATE))), new FreePointLoc()));
	}

	@Override
	public void save(Collection<Aspirator> asps)
	{
		// An empty field, such as after loading mixed rates, saves nothing at all: neither the
		// flow rate nor the sampler lines change.
		if (d_dataPanel.getFlowRate().isPresent())
		{
			for (Aspirator asp : asps)
			{
				asp.setBypassFlowrate(d_dataPanel.getFlowRate().get());
			}
			// Sampler lines are written only when exactly one aspirator is saved.
			if (asps.size() == 1)
				d_samplerPanel.save(asps.stream().findFirst().orElse(null));
		}
	}

	/**
	 * Panel that has a table editor for the sampler lines of an aspirator.
	 *
	 *
	 */
	private class SamplerPanel extends guiPanel
	{

		private static final long serialVersionUID = 5423362506775964122L;
		private final SamplerTableModel d_tableModel;
		private guiTable d_table;

		public SamplerPanel(PyroMod model)
		{
			super(new BorderLayout());
			// The layout is fixed at construction from the current selection: a message for
			// multiple aspirators, the table when samplers exist, otherwise a "no samplers"
			// message; d_table stays null in both message cases.
			d_tableModel = new SamplerTableModel(model);
			// do not allow multi-edit
			if (model.getSelectionModel().getSelected(Aspirator.class).size() > 1)
				add(new guiLabel(Intl.intl("Sampler edit is unavailable with multiple aspirators selected.")), BorderLayout.CENTER);
			else if (d_tableModel.getRowCount() > 0)
			{
				d_table = new guiTable(d_tableModel, 0);
				guiTableEditor editor = new guiTableEditor(d_table, 0);
				// The summed auto-sized column width becomes the editor's preferred width, with a
				// fixed height of 100.
				int width = d_table.autoSizeColumns(true, 100);
				editor.setPreferredSize(new Dimension(width, 100));
				add(editor, BorderLayout.CENTER);
			}
			else
				add(new guiLabel(Intl.intl("There are currently no samplers in the model.")), BorderLayout.CENTER);
		}

		public void load(Aspirator asp)
		{
			d_tableModel.load(asp);
		}

		public void save(Aspirator asp)
		{
			d_tableModel.save(asp);
		}

		/**
		 * Model for the sampler line table.
		 *
		 *
		 */
		private class SamplerTableModel extends AbstractTableModel
		{
			private static final long serialVersionUID = -1056606631145984560L;
			private final Unit d_frUnit;
			private final Unit d_delayUnit;

			private final boolean[] d_enabled;
			private final Double[] d_delays;
			private final Double[] d_flowrates;
			private final SortCache<AspiratorSampler> d_samplers;

			public SamplerTableModel(PyroMod model)
			{
				// Samplers are sorted by name once, and all three arrays below are sized to this
				// count.
				d_samplers = new SortCache<AspiratorSampler>(model.getDevices().flatten(AspiratorSampler.class),
						new NamedSorter());
				d_enabled = new boolean[d_samplers.size()];
				UnitSystem us = EltaBex.getApp().getUnitSystem();
				d_frUnit = us.getUnit(UnitSystem.MASS_FLOW_RATE);
				d_delayUnit = us.getUnit(UnitSystem.TIME);

				// A line with a null sampler supplies default delay and flow rate, converted to
				// display units, so every row starts disabled but prefilled with defaults.
				Aspirator.SamplerLine defSampLine = new Aspirator.SamplerLine(null);

				Arrays.fill(d_enabled, false);

				d_delays = new Double[d_samplers.size()];
				Arrays.fill(d_delays, defSampLine.d_delay.getValue(d_delayUnit));

				d_flowrates = new Double[d_samplers.size()];
				Arrays.fill(d_flowrates, defSampLine.d_flowrate.getValue(d_frUnit));
			}

			/**
			 * The list is rebuilt from the table: only enabled rows whose delay and flow rate are
			 * both non-null become lines, so an enabled row with a cleared cell is dropped. Values
			 * are wrapped in the display units read at construction.
			 */
			public void save(Aspirator aspirator)
			{

				if (aspirator == null)
					return;

				List<Aspirator.SamplerLine> lines = new ArrayList<Aspirator.SamplerLine>();
				for (int m = 0; m < d_enabled.length; m++)
				{
					if (d_enabled[m] && d_flowrates[m] != null && d_delays[m] != null)
					{
						UnitDouble flowrate = new UnitDouble(d_flowrates[m], d_frUnit);
						UnitDouble delay = new UnitDouble(d_delays[m], d_delayUnit);
						lines.add(new Aspirator.SamplerLine(d_samplers.get(m), flowrate, delay));
					}
				}
				aspirator.setSamplerLines(lines);
			}

			/**
			 * Each existing line enables its sampler's row and overwrites that row's defaults;
			 * rows for samplers not in the aspirator keep whatever values they already hold.
			 */
			public void load(Aspirator aspirator)
			{
				for (Aspirator.SamplerLine line : aspirator.getSamplerLines())
				{
					int index = d_samplers.indexOf(line.d_sampler);
					d_enabled[index] = true;
					d_delays[index] = line.d_delay.getValue(d_delayUnit);
					d_flowrates[index] = line.d_flowrate.getValue(d_frUnit);
				}
			}

			@Override
			public int getRowCount()
			{
				return d_samplers.size();
			}

			@Override
			public int getColumnCount()
			{
				return 4;
			}

			@Override
			public String getColumnName(int column)
			{
				switch (column)
				{
					case 0:
						return Intl.intl("Enabled");
					case 1:
						return Intl.intl("Sampler");
					case 2:
						// Headers name the display units so entered numbers are read in the user's
						// unit system.
						return String.format(Intl.intl("Transfer Delay (%s)"), d_delayUnit.toString());
					case 3:
						return String.format(Intl.intl("Flowrate (%s)"), d_frUnit.toString());
					default:
						return null;
				}
			}

			@Override
			public Class<?> getColumnClass(int columnIndex)
			{
				switch (columnIndex)
				{
					case 0:
						return Boolean.class;
					case 1:
						return String.class;
					case 2:
						return Double.class;
					case 3:
						return Double.class;
					default:
						return null;
				}
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				// The sampler name column is read-only; only the enable box, delay and flow rate
				// can be edited.
				return columnIndex == 0 || columnIndex == 2 || columnIndex == 3;
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				switch (columnIndex)
				{
					case 0:
						return d_enabled[rowIndex];
					case 1:
						return d_samplers.get(rowIndex).getName();
					case 2:
						return d_delays[rowIndex];
					case 3:
						return d_flowrates[rowIndex];
					default:
						return null;
				}
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex)
			{
				switch (columnIndex)
				{
					case 0:
						// A null enable value is ignored, while null delay or flow rate values are
						// stored, and save then skips that row.
						if (aValue != null)
							d_enabled[rowIndex] = (Boolean)aValue;
						break;
					case 2:
						d_delays[rowIndex] = (Double)aValue;
						break;
					case 3:
						d_flowrates[rowIndex] = (Double)aValue;
						break;
				}
				// Each edit fires an update for the edited row.
				fireTableChanged(new TableModelEvent(this, rowIndex));
			}

		}

	}

	public static class AspiratorDataPanel extends guiPanel
	{

		private static final long serialVersionUID = -1724769536556729000L;

		private final ValueField<UnitDouble> d_flowRate;

		public AspiratorDataPanel()
		{
			setLayout(new GridBagLayout());

			// The field starts at a new aspirator's default bypass flow rate and uses the mass
			// flow rate unit source.
			d_flowRate = ValueFields.udFld((new Aspirator("", null)).getBypassFlowrate(), UnitSystem.getSource(UnitSystem.MASS_FLOW_RATE));

			GridBagHelper gb = new GridBagHelper(this);

			gb.addRow(Intl.intl("Bypass Flow Rate:"), d_flowRate);

			gb.finalizeRows();

		}

		public Optional<UnitDouble> getFlowRate()
		{
			// Empty when the field holds no value, which load sets when the selected rates differ.
			return Optional.ofNullable(d_flowRate.getValue());
		}

		public void setFlowRate(UnitDouble flowRate)
		{
			d_flowRate.setValue(flowRate);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			return true;
		}

	}
}
