/*
 * Shows one of several option panels in a card layout, chosen by a combo box of names. A subclass
 * calls setPanels once to build the box, optional header and cards; until then d_methodBox is null
 * and getSelection and setSelection cannot be used. Each selection change shows the matching card
 * and calls updatePanelValues with its index.
 */
package eltabex.gui.grid;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;

public class CreateGridPanel extends guiPanel {

    private static final long serialVersionUID = 2571043800936058834L;

    private guiComboBox<?> d_methodBox;
    private guiPanel d_cardPanel;

    private CardLayout d_cardLayout;

    private String[] d_methodNames;

    /**
     * Static, so every instance starts from the same initial selection in setPanels; it begins at
     * 0.
     */
    private static int s_activePanel = 0;

    public CreateGridPanel(){
        super(new MigLayout("gapx 12"));
    }

    /**
     * names[i] is both the combo-box entry and the card key for panels[i], so names needs at least
     * panels.length entries.
     */
    protected void setPanels(guiPanel[] panels, guiPanel header, String[] names){
        d_methodNames = names;
        d_methodBox = new guiComboBox(d_methodNames);
        d_cardLayout = new CardLayout();
        d_cardPanel = new guiPanel(d_cardLayout);

        //show the panel of the selected division method
        d_methodBox.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                int index = d_methodBox.getSelectedIndex();
                d_cardLayout.show(d_cardPanel, d_methodNames[index]);
                updatePanelValues(index);
            }
        });

        if(header != null){
            add(header, "span");
        }


        // With a single panel the box is not added, though it still exists and drives which card
        // is shown.
        if(panels.length > 1){
            add(new guiLabel(Intl.intl("Division Method")+":"));
            add(d_methodBox, "span, wrap 12");
            add(new guiSeparator(), "span, growx, wrap 12");
        }

        for(int i =0; i< panels.length; ++i){
            d_cardPanel.add(panels[i], names[i]);
        }


        add(d_cardPanel, "span");
        d_methodBox.setSelectedIndex(s_activePanel);
    }

    /**
     * Empty hook called after each card switch; subclasses override it to refresh the selected
     * panel.
     */
    protected void updatePanelValues(int selection){
        
    }

    public int getSelection(){
        return d_methodBox.getSelectedIndex();
    }

    public void setSelection(int select){
        d_methodBox.setSelectedIndex(select);
    }

}
