/*
 * Edits aspirator samplers, which have no editable data: create makes a template with an empty
 * name and a new free-point location, load and save do nothing, there is no data panel, and
 * geometry uses the free-point editor.
 */
package eltabex.gui.devices;

import java.util.Arrays;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;

public class AspiratorSamplerEditor extends ADevcEditor<AspiratorSampler>
{

	@Override
	public String getDesc()
	{
		return Intl.intl("Aspirator Sampler");
	}

	@Override
	public String getDefName()
	{
		return Intl.intl("ASAMP");
	}

	@Override
	public Collection<AspiratorSampler> create()
	{
		return Arrays.asList(new AspiratorSampler("", new FreePointLoc()));
	}

	/**
	 * Nothing is loaded or saved because the editor has no data fields.
	 */
	@Override
	public void load(Collection<AspiratorSampler> as)
	{

	}

	@Override
	public void save(Collection<AspiratorSampler> sampler)
	{

	}

	@Override
	public guiPanel getDataPanel()
	{
		return null; // sampler has no data
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor()
	{
		return new FreePointGeomEditor();
	}

}
