/*
 * Restricts the manager combo box to heat link models, forwarding both constructors to
 * PyroComboBox.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;

public class HeatLinkModelComboBox extends PyroComboBox <HeatLinkModel> {
	
	private static final long serialVersionUID = -4383410147128845797L;
	
	/**
	 * Selects the first heat link model rather than the null entry.
	 */
	public HeatLinkModelComboBox (HeatLinkModelMgr manager, String nullname) {
		super(manager, nullname, HeatLinkModel.class);
	}
	
	public HeatLinkModelComboBox (HeatLinkModelMgr manager, HeatLinkModel defObj) {
		super(manager, defObj, HeatLinkModel.class);
	}
}
