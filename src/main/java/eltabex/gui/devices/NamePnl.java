package eltabex.gui.devices;

import java.util.Optional;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.IGridBagAdder;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Panel for device name input
 * 
 */
public class NamePnl extends guiPanel implements IGridBagAdder {
	private static final long serialVersionUID = 7595994933846914872L;
	private final PyroMod d_pyMod;

	/** name when dialog was loaded or null if dialog was created. Used to allow user to re-use unchanged name */
	private String d_loadedName;

	/** Name field */
	private final guiTextField d_nameFld;

	public NamePnl(PyroMod pyMod, String defaultName) {
		d_pyMod = pyMod;
		// The default name is passed through generateValidName so that a new panel does not start
		// with a name another device already holds.
		d_nameFld = new guiTextField(pyMod.getNames(IDevice.class).generateValidName(defaultName));

		GridBagHelper gb = new GridBagHelper(this);
		this.add(gb);
		gb.finalizeRows();
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.addRow(new Object[] { Intl.intl("Name:"), d_nameFld, 0, 1.0d });
	}

	public guiTextField getNameField() {
		return d_nameFld;
	}

	protected void setDefaultName(String defaultName) {
		d_nameFld.setText(d_pyMod.getNames(IDevice.class).generateValidName(defaultName));
	}

	/**
	 * Load the panel from a name string.
	 * 
	 * @param name
	 *            The device name.
	 */
	public void load(String name) {
		d_nameFld.setText(name);
		d_loadedName = name;
	}

	/**
	 * Get the entered name.
	 * 
	 * @return The name, or empty if the field still holds a name between &lt;&gt;.
	 */
	public Optional<String> save() {
		// If the user gave a name which is not between <> then use it
		String fld = d_nameFld.getText();
		// A name wrapped in angle brackets, such as "<>" or "<multiple>", counts as the untouched
		// placeholder. Returning empty lets the caller keep each device's existing name.
		if (fld.startsWith("<") && fld.endsWith(">")) {
			// user didn't change name from default name - return empty
			return Optional.empty();
		}

		// if here, user changed name - return it.
		return Optional.of(fld);
	}

	/**
	 * Check if the entered data is valid.
	 * 
	 * @param showWarn
	 *            Whether to show warnings (if invalid data is present).
	 * @param allowModify
	 *            Whether to allow modifications of the data (if invalid data is present).
	 * @return True if the data is valid, false otherwise.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Base validation runs first. If it fails, none of the name checks run and no name warning
		// is shown.
		if (!super.validateData(showWarn, allowModify))
			return false;

		// allow user to re-use existing name
		if (d_nameFld.getText().equals(d_loadedName))
			return true;

		// Blank checks and the duplicate check use the trimmed text, so "   " counts as empty. The
		// loaded-name comparison above uses the raw text, and save() also returns it untrimmed.
		String name = d_nameFld.getText().trim();
		if (name.length() < 1) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(d_nameFld), Intl.intl("Please enter a name."));
			if (allowModify)
				d_nameFld.requestFocus();
			return false;
		}

		// A loaded name with spaces added no longer matches d_loadedName. It is then looked up
		// here in trimmed form and rejected as a duplicate if that name is registered.
		if (d_pyMod.getNames(IDevice.class).isRegistered(name)) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(d_nameFld), String.format(Intl.intl("There is already a device named %s.\nPlease enter another name."), name));
			if (allowModify)
				d_nameFld.requestFocus();
			return false;
		}

		return true;
	}

}
