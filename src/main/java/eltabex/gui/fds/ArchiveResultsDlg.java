/*
 * Dialog that asks for an archive name, whether to keep the current results, and whether to
 * compress the archive to a ZIP file. doModal sets the checkboxes from stored preferences before
 * showing the dialog and writes them back only when it returns 1. validateData rejects a blank
 * name. After the dialog closes, the caller reads the choices through getName, getMethod,
 * getOptions and getRetainCurrentResults.
 */
package eltabex.gui.fds;

import java.awt.Window;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Confirmation dialog before archiving results.
 */
public class ArchiveResultsDlg extends guiDialog {
  private static final long serialVersionUID = -3281200301754176316L;

  public static final TypedProp<Boolean> PREF_RETAIN
    = TypedProps.newProp("ArchiveResultsDlg.retainResults", true);
  /**
   * savePrefs stores 2 when compression is chosen and 0 when it is not, while loadPrefs treats any
   * nonzero value as compressed.
   */
  public static final TypedProp<Integer> PREF_METHOD
    = TypedProps.newProp("ArchiveResultsDlg.method", 0);
  /**
   * Stored one above the level handed to CompressedOptions, since getOptions subtracts 1; the
   * default of 10 yields level 9.
   */
  public static final TypedProp<Integer> PREF_COMPRESSION
    = TypedProps.newProp("ArchiveResultsDlg.compression", 10);

  private final guiTextField d_nameFld;
  private final guiCheckBox d_retainOldCB;
  private final guiCheckBox d_compressCB;

  public ArchiveResultsDlg(Window parent) {
    super(parent, Intl.intl("Archive FDS Results"), 9);
    d_nameFld = new guiTextField();
    d_nameFld.setColumns(30);
    d_retainOldCB = new guiCheckBox(Intl.intl("Retain current results"), true);
    d_compressCB = new guiCheckBox(Intl.intl("Compress to a ZIP file"), true);

    GridBagHelper gb = new GridBagHelper(getDialogPane());
    gb.addRow(new Object[] { Intl.intl("Archive name:"), d_nameFld, 1.0, 0 });
    gb.addRow(new Object[] { d_retainOldCB, 0 });
    gb.addRow(new Object[] { d_compressCB, 0 });
    gb.finalizeRows();
  }

  @Override
  public int doModal() {
    loadPrefs();
    int result = super.doModal();
    // Any other result leaves the stored preferences as they were, so cancelling does not change
    // them.
    if (result == 1)
      savePrefs();
    return result;
  }

  private void loadPrefs() {
    d_retainOldCB.setSelected(PyroPrefs.getBoolean(PREF_RETAIN));
    int selMethod = PyroPrefs.getInt(PREF_METHOD);
    d_compressCB.setSelected(selMethod != 0);
  }

  private void savePrefs() {
    PyroPrefs.set(PREF_RETAIN, d_retainOldCB.isSelected(), false);
    PyroPrefs.set(PREF_METHOD, d_compressCB.isSelected() ? 2 : 0, true);
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify))
      return false;
    // A name of only spaces is rejected here, although getName still returns the untrimmed text.
    if (d_nameFld.getText().trim().isEmpty())
      return invalidateFld(showWarn, allowModify, d_nameFld, Intl.intl("You must specify an archive name."));
    return true;
  }

  /**
   * Overrides the component name accessors so they read and write the archive name field instead.
   */
  @Override
  public void setName(String name) {
    d_nameFld.setText(name);
  }

  @Override
  public String getName() {
    return d_nameFld.getText();
  }

  public ResultsArchive.IMethod getMethod() {
    return d_compressCB.isSelected() ? ResultsArchive.COMPRESSED : ResultsArchive.DIRECTORY;
  }

  public Object getOptions() {
    // The stored value 10 gives 9 and 5 gives 4; 0 gives -1 and 11 gives 10, and both of those
    // fall back to 9.
    int compression = PyroPrefs.getInt(PREF_COMPRESSION) - 1;
    if (compression < 0 || compression > 9)
      compression = 9;
    // No options object is returned when results go to a plain directory.
    return d_compressCB.isSelected() ? new ResultsArchive.CompressedOptions(compression) : null;
  }

  public boolean getRetainCurrentResults() {
    return d_retainOldCB.isSelected();
  }

}
