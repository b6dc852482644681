/*
 * Asks which object should replace one that is still referenced. The dialog shows a warning
 * message and a combo box of replacement options, sorted by Util.sort and displayed by name. A
 * check box lets the user reuse the choice for the remaining related references. Callers read the
 * answer through getReplacer and getRemember.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class ReplaceDlg<E extends IPyroObject> extends guiDialog {
   private static final long serialVersionUID = 6661616822406494505L;

   public ReplaceDlg(final String typeDesc, final E toReplace, final Collection<E> replacementOptions) {

      // The title and warning text are filled from the type description and the object's name; the
      // final 9 is passed unchanged to the base dialog as its button setting.
      this(String.format(Intl.intl("Replace %s"), typeDesc), String.format(Intl.intl("Warning!  The %1$s, %2$s, is in use."), typeDesc, Util.getName(toReplace)), toReplace, replacementOptions, 9);

   } // end of <init>

   public ReplaceDlg(final String title, final String msg, final E toReplace, final Collection<E> replacementOptions, final int dlgBtns) {

      super(Application.getApp().getMainFrame(), title, dlgBtns);

      d_replacementOptions = replacementOptions;
      d_toReplace = toReplace;
      // The combo is built here, before the layout below adds it to row 1.
      d_combo = getCombo(replacementOptions);

      d_rememberDecision = new guiCheckBox(Intl.intl("Use this choice for remaining related references."));

      final MultiLineLabel line1 = new MultiLineLabel(msg);
      line1.setColumns(40);

      final guiLabel lab = new guiLabel(Intl.intl("Replace with:"));

      // Dialog Layout
      final guiPanel dlgPanel = getDialogPane();
      dlgPanel.setLayout(new GridBagLayout());

      // The layout has three rows: the message spans both columns in row 0, the label and combo
      // share row 1, and the check box spans row 2. Only the message, combo and check box get
      // horizontal weight 1.0, so they take up any extra width.
      GridBagUtil.add(dlgPanel, line1, 0, 0, 2, 1, 0, 0,
         12,
         0, 2, 1.0, 0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(dlgPanel, lab, 0, 1, 1, 1, 0, 0,
         0,
         12, 0, 0.0, 0.0,
         GridBagConstraints.WEST);
      GridBagUtil.add(dlgPanel, d_combo, 1, 1, 1, 1, 0, 0,
         0,
         0, 2, 1.0, 0.0);
      GridBagUtil.add(dlgPanel, d_rememberDecision, 0, 2, 2, 1, 12, 0,
         0,
         0, 2, 1.0, 0.0);

   } // end of <init>

   public E getReplacer() {
      return (E) d_combo.getSelectedItem();
   }

   /**
    * True when the user ticked the box to apply this choice to the remaining related references.
    */
   public boolean getRemember() {
      return d_rememberDecision.isSelected();
   }

   private guiComboBox<E> getCombo(final Collection<E> list) {

      final Collection<E> sortedElements = Util.sort(list);

      final guiComboBox<E> cb = new guiComboBox<>(sortedElements);
      cb.setRenderer(new CellRenderer());

      // The first sorted option is preselected only when an option exists, because index 0 is
      // available only then. With no options nothing is chosen, and the renderer's null case shows
      // None.
      if (!list.isEmpty()) {
         cb.setSelectedIndex(0);
      }

      return cb;

   } // end of getCombo

   private final class CellRenderer extends DefaultListCellRenderer {

      private static final long serialVersionUID = 1305437490239228566L;

      @Override
      public Component getListCellRendererComponent(
            final JList list, final Object value,
            final int index, final boolean isSelected,
            final boolean cellHasFocus) {

         // The base renderer supplies the colors and borders for the selected and focused states;
         // only the label text is replaced afterwards.
         final JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

         // A null entry is shown as None. Any other value is cast to IPyroObject and shown by its
         // name.
         if (value == null) {
            label.setText(Intl.intl("None"));
         } else {
            final String text = Util.getName((IPyroObject)value);
            label.setText(text);
         }

         return label;
      }

   } // end of CellRenderer

   private Collection<E> d_replacementOptions = null;
   private E d_toReplace = null;
   private guiComboBox<E> d_combo = null;
   private final guiCheckBox d_rememberDecision;

}
