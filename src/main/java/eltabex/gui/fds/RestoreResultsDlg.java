/*
 * Dialog that picks one archived FDS results record from a table, a destination directory, and
 * whether to keep the archive after restoring. The caller fills the table with load, can preset
 * the directory with setDefaultDestination, and then calls doModal. doModal restores the checkbox
 * from preferences and saves it only when it returns 1. validateData needs a non-blank directory
 * and a selected row, and it asks for confirmation when the directory already holds files.
 * Afterwards getSelectedRecord, getDestinationDir and getRetainArchive give the choices.
 */
package eltabex.gui.fds;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;
import eltabex.io.IOUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTFWithButton;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Restore archived FDS results.
 */
public class RestoreResultsDlg extends guiDialog {
  private static final long serialVersionUID = 1209299358363477267L;

  public static final TypedProp<Boolean> PREF_RETAIN
    = TypedProps.newProp("RestoreResultsDlg.retainArchive", true);

  private final guiCheckBox d_retainArchiveCB;
  private final guiTable d_recordTbl;
  private final guiTFWithButton d_dstChooser;

  public RestoreResultsDlg(Window parent) {
    super(parent, Intl.intl("Restore Archived Results"), 9);

    // Both columns hold RecordVal cells, so each cell sorts through compareTo on its own field and
    // displays through toString.
    d_recordTbl = guiTableUtil.fixedColumnTable(new String[] { Intl.intl("FDS Results"), Intl.intl("Date Created") },
                                                new Class[] { RecordVal.class, RecordVal.class },
                                                0, 0, 6);
    d_recordTbl.setRowSelectionAllowed(true);
    d_recordTbl.setColumnSelectionAllowed(false);
    d_recordTbl.setColumnEditable(0, false);
    d_recordTbl.setColumnEditable(1, false);
    d_recordTbl.setPreferredScrollableViewportSize(new Dimension(300, 200));
    d_recordTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The table starts sorted on the date column.
    d_recordTbl.setSortColumn(1);
    d_recordTbl.setSortOrder(2);
    JScrollPane sp = new JScrollPane(d_recordTbl);

    d_retainArchiveCB = new guiCheckBox(Intl.intl("Retain selected archive."), true);
    d_dstChooser = new guiTFWithButton();
    guiTFWithButton.BrowseFileCmd browseCmd = new guiTFWithButton.BrowseFileCmd(d_dstChooser.getTextField());
    d_dstChooser.setButtonCommand(browseCmd);

    GridBagHelper gb = new GridBagHelper(getDialogPane());
    gb.addRow(new Object[] { Intl.intl("Destination directory:"), d_dstChooser, 1.0, 0 });
    gb.addRow(new Object[] { d_retainArchiveCB, 0 });
    gb.addFilledRow(new TitleSeparator(Intl.intl("Available Archives (choose one)")));
    // The weights of 1 in both directions let the table take up extra space when the resizable
    // dialog grows.
    gb.addIdentRow(new Object[] { sp, new double[] { 1, 1 }, new int[] { 0, 0 } });
    gb.finalizeRows();

    setResizable(true);
  }

  @Override
  public int doModal() {
    loadPrefs();
    int result = super.doModal();
    if (result == 1)
      savePrefs();
    return result;
  }

  private void loadPrefs() {
    d_retainArchiveCB.setSelected(PyroPrefs.getBoolean(PREF_RETAIN));
  }

  private void savePrefs() {
    PyroPrefs.set(PREF_RETAIN, d_retainArchiveCB.isSelected(), true);
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify))
      return false;
    if (d_dstChooser.getTextField().getText().trim().isEmpty()) {
      String msg = Intl.intl("You must specify a destination directory for the restored results.");
      return invalidateFld(showWarn, allowModify, d_dstChooser.getTextField(), msg);
    }
    // -1 means no row is selected, which is always the case after load receives an empty list.
    int selRow = d_recordTbl.getSelectedRow();
    if (selRow == -1) {
      if (showWarn)
        showInvalidEntryMessage(this, Intl.intl("Select an archive from the table to restore."));
      return false;
    }
    File outputDir = getDestinationDir();
    // The prompt appears only when showWarn is true, so a silent check passes a non-empty
    // directory. A path that does not exist or is not a directory skips the prompt. Nothing is
    // deleted here; the message only warns of what the restore will do.
    if (outputDir.isDirectory() && IOUtil.listFiles(outputDir).size() > 0 && showWarn) {
      String msg = Intl.intl("All existing files in the destination directory will be deleted.\nWould you like to continue?");
      int option = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Delete Existing Files?"), JOptionPane.YES_NO_OPTION);
      // Any answer other than Yes fails validation and keeps the dialog open, including closing
      // the prompt.
      if (option != JOptionPane.YES_OPTION)
        return false;
    }
    return true;
  }

  public void setDefaultDestination(File dstDir) {
    d_dstChooser.getTextField().setText(dstDir.getAbsolutePath());
  }

  public File getDestinationDir() {
    // Trimmed in the same way as the check in validateData; a relative path resolves against the
    // working directory.
    return new File(d_dstChooser.getTextField().getText().trim());
  }

  public void load(List<ResultsArchive.Record> records) {
    guiDefaultTableModel model = (guiDefaultTableModel)d_recordTbl.getModel();
    // The model is resized to the list length and every row is overwritten, so rows from an
    // earlier load do not remain.
    model.setRowCount(records.size());
    for (int m = 0; m < records.size(); m++) {
      ResultsArchive.Record rec = records.get(m);
      model.setValueAt(new RecordVal(rec, RecordVal.Type.NAME), m, 0);
      model.setValueAt(new RecordVal(rec, RecordVal.Type.DATE), m, 1);
    }
    d_recordTbl.autoSizeColumns(true);
    if (records.size() > 0) {
      // The first row is selected so that a default choice exists, and the column interval
      // highlights the whole row.
      d_recordTbl.setRowSelectionInterval(0, 0);
      d_recordTbl.setColumnSelectionInterval(0, 1);
    }
  }

  public boolean getRetainArchive() {
    return d_retainArchiveCB.isSelected();
  }

  public ResultsArchive.Record getSelectedRecord() {
    // This relies on a selected row, as validateData requires. Column 0 holds the NAME cell, and
    // both cells in a row share the same record.
    RecordVal val = (RecordVal)d_recordTbl.getValueAt(d_recordTbl.getSelectedRow(), 0);
    return val.record;
  }

  /**
   * Wraps a record together with the field its table cell shows, so one record drives two
   * differently sorted and displayed columns.
   */
  private static class RecordVal implements Comparable<RecordVal> {
    public static enum Type { DATE, NAME };

    public final Type field;
    public final ResultsArchive.Record record;

    public RecordVal(ResultsArchive.Record record, Type field) {
      this.field = field;
      this.record = record;
    }

    @Override
    public int compareTo(RecordVal o) {
      switch (this.field) {
        case DATE:
          // The sign of the difference orders by creation time: 1000 against 4000 gives -3000,
          // which becomes -1.
          return Long.signum(this.record.dateCreated - o.record.dateCreated);
        case NAME:
          // Names compare case-insensitively, so "Run" and "run" sort as equal.
          return this.record.name.compareToIgnoreCase(o.record.name);
      }
      // Both enum constants return above, so this return only completes the method.
      return 0;
    }

    @Override
    public String toString() {
      switch (this.field) {
        case DATE:
          Date date = new Date(this.record.dateCreated);
          // Shows the creation time in milliseconds as a short date and time in the default
          // locale.
          return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        case NAME:
          return this.record.name;
        default:
          return super.toString();
      }
    }
  }

}
