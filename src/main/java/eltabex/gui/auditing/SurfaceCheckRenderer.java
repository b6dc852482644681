/*
 * Edits a surface model check: a combo box chooses burner, supply or exhaust surfaces, and check
 * boxes pick which maxima to compute. The burner type shows only the HRR option, while supply and
 * exhaust show the flow volume and velocity options. init copies a SurfaceCheckDesc into the
 * widgets, updateCheck writes them back, and render adds them to the editor in a fixed grid.
 */
package eltabex.gui.auditing;

import eltabex.Intl;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.gui.boundcond.SurfacePanel;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

public class SurfaceCheckRenderer implements ICheckRenderer {
	
	private final guiLabel d_surfTypeLabel;
	private final guiComboBox <String> d_surfType = new guiComboBox <String> ();
	private final guiCheckBox d_hrrCheck;
	private final guiCheckBox d_flowVol;
	private final guiCheckBox d_flowVel;
	
	SurfaceCheckRenderer () {		
		d_surfType.addItem(SurfacePanel.BURNER);
		d_surfType.addItem(SurfacePanel.SUPPLY);
		d_surfType.addItem(SurfacePanel.EXHAUST);		
		d_surfTypeLabel = new guiLabel (Intl.intl("Surface Type: "));
		
		d_hrrCheck = new guiCheckBox (Intl.intl("Calculate total maximum HRR per applicable surface."));
		d_flowVol = new guiCheckBox (Intl.intl("Calculate total maximum flow volume per applicable surface."));
	    d_flowVel = new guiCheckBox (Intl.intl("Calculate maximum flow velocity per applicable surface."));
		
	    // The listener keeps option visibility in step with later selections; the direct call
	    // after it applies visibility to the item selected at construction.
	    d_surfType.addActionListener(e -> updateSurfaceType((String)d_surfType.getSelectedItem()));
	    updateSurfaceType((String)d_surfType.getSelectedItem());
	}
	
	private void updateSurfaceType (String surfaceType) {
		d_hrrCheck.setVisible(surfaceType.equals(SurfacePanel.BURNER));
		d_flowVol.setVisible(!surfaceType.equals(SurfacePanel.BURNER));
		d_flowVel.setVisible(!surfaceType.equals(SurfacePanel.BURNER));
	}
	
	@Override
	public void render(ModelCheckEditor modelCheckEditor) {
		modelCheckEditor.add(d_surfTypeLabel);
		// The combo box ends the first row; each check box then takes its own row spanning both
		// columns.
		modelCheckEditor.add(d_surfType, "wrap, width 100");
		
		modelCheckEditor.add(d_hrrCheck, "span 2, wrap");
		modelCheckEditor.add(d_flowVol, "span 2, wrap");
		modelCheckEditor.add(d_flowVel, "span 2, wrap");
	}

	@Override
	public void init(ModelCheck modelCheck) {
		if (modelCheck.getCheckDesc() instanceof SurfaceCheckDesc checkDesc) {			
			// Any type other than exhaust or supply, including HRR, maps to the burner entry.
			if (checkDesc.getType().equals(SurfaceCheckDesc.Type.EXHAUST)) {
				d_surfType.setSelectedItem(SurfacePanel.EXHAUST);
			}
			else if (checkDesc.getType().equals(SurfaceCheckDesc.Type.SUPPLY)) {
				d_surfType.setSelectedItem(SurfacePanel.SUPPLY);
			}
			else d_surfType.setSelectedItem(SurfacePanel.BURNER);
			
			// Flags are loaded even into hidden check boxes, so switching type later shows the
			// stored values.
			d_hrrCheck.setSelected(checkDesc.d_maxHrr);
			d_flowVol.setSelected(checkDesc.d_maxVol);
			d_flowVel.setSelected(checkDesc.d_maxVel);
		}
	}

	@Override
	public void updateCheck(ModelCheck modelCheck) {
		if (modelCheck.getCheckDesc() instanceof SurfaceCheckDesc checkDesc) {						
			String type = (String) d_surfType.getSelectedItem();
			// With no selection the stored type is left unchanged; the burner entry maps back to
			// the HRR type.
			if (type != null) {
				if (type.equals(SurfacePanel.BURNER)) {
					checkDesc.setType(SurfaceCheckDesc.Type.HRR);
				}
				if (type.equals(SurfacePanel.EXHAUST)) {
					checkDesc.setType(SurfaceCheckDesc.Type.EXHAUST);
				}
				if (type.equals(SurfacePanel.SUPPLY)) {
					checkDesc.setType(SurfaceCheckDesc.Type.SUPPLY);
				}
			}
			
			// All three flags are written regardless of which check boxes are visible.
			checkDesc.setOptions(d_hrrCheck.isSelected(), d_flowVol.isSelected(), d_flowVel.isSelected());
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		d_surfTypeLabel.setVisible(visible);
		d_surfType.setVisible(visible);
		d_hrrCheck.setVisible(visible);
		d_flowVol.setVisible(visible);
		d_flowVel.setVisible(visible);
	}

}
