/*
 * Lists the device manager's dry pipes with a shared none entry first, labels each pipe with its
 * delay, and picks one selection for several devices at once.
 */
package eltabex.gui.comboboxes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.gui.devices.DeviceEditorUtil;

public class DryPipeComboBox extends PyroComboBox <DryPipe> {
	private static final long serialVersionUID = -2267683109441052553L;
	
	/** Instance that represents the "<None>" entry in the combo box */
	public static DryPipe NONE_ENTRY = new DryPipe (Intl.intl("<None>"));
	
	public DryPipeComboBox (DeviceManager manager) {
		super (manager, DryPipe.class);
		// The none entry is the initial selection.
		super.setSelectedItem(NONE_ENTRY);						
	}
	
	// display the object name along with its delay
	protected String getObjName(Composite<? super DryPipe> manager, DryPipe val) {
		String name = super.getObjName(manager, val);
		
		// The format string goes through Intl, so the delay suffix follows the active translation.
		name += String.format (Intl.intl(" (%s delay)"),
			val.getDelay().toString());
		
		return name;
	}
	
	@Override
	protected Collection <?> getObjList() {
		Collection <?> defList = getDefaultList ();
        List<Object> list = new ArrayList<> (defList.size ()+3);
        
		// NONE_ENTRY comes before the sorted pipes, so it is always the first entry.
		list.add(NONE_ENTRY);
		list.addAll(defList);

		
        return list;
	}

	
	// selects the dry pipe shared by all given devices, or nothing if they differ
		public void setSelectedforMultipleDevices (Collection<DryPipe> pipes) {
			// Worked cases: {A} selects A, {null} selects the none entry, {A, A} selects A, {null,
			// null} selects the none entry, and {A, B} clears the selection.
			if (pipes.size() == 1) {
				setSelectedItem(pipes.stream().filter(Objects::nonNull).findFirst().orElse(NONE_ENTRY));
			}
			else if (DeviceEditorUtil.testIfAllElementsAreEqual(pipes)) {
				Optional<DryPipe> alt = pipes.stream().filter(Objects::nonNull).findFirst();
				
				if (alt.isPresent()) 
					setSelectedItem(alt.get());
				else 
					setSelectedItem (NONE_ENTRY);					
			}
			else {
				setSelectedItem(null);
			}
		}
}
