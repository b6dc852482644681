/*
 * Edits one sprinkler link model in two tabs: description, optional initial temperature,
 * activation temperature, response time index and C factor, plus custom settings. init copies a
 * model's values into the fields and save writes them back. commit runs save inside a named task
 * on the application's task manager, while preview calls save directly. The model ID is shown but
 * never written back. Before any model is loaded, the panel is filled from a new model, disabled
 * and marked unmodified.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiConstUnitDoubleField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

public class SprinklerLinkModelPanel extends guiPanel implements IEditor<SprinklerLinkModel>
{
    private static final long serialVersionUID = -3162190571986760271L;
    private final guiCheckBox d_initTempCB;
    private final ValueField<UnitDouble> d_initTemp;

    private final ValueField<UnitDouble> d_activTemp;
    private final guiConstUnitDoubleField d_respTimeInd;
    private final guiConstUnitDoubleField d_cFactor;
    private final CustomFDSPanel d_customPnl;
    /**
     * Kept read-only; save never writes the name back to the model.
     */
    private final guiTextField d_name = new guiTextField();

    private final guiTextField d_fyi;
    
    public SprinklerLinkModelPanel(guiDialog parent)
    {
        d_name.setEditable(false);

        d_fyi = new guiTextField();
        d_customPnl = new CustomFDSPanel(6);

        // properties
        d_initTempCB = new guiCheckBox(Intl.intl("Initial Temperature")+":");
        // The initial temperature is optional: the check box decides whether save stores this
        // field's value or null.
        d_initTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));

        d_activTemp =  ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
        d_respTimeInd = new guiConstUnitDoubleField(UnitSystem.getSource(UnitSystem.RTI).getUnit());
        d_cFactor = new guiConstUnitDoubleField(UnitSystem.getSource(UnitSystem.C_FACTOR).getUnit());

        guiLabel activTempLab = new guiLabel(Intl.intl("Activation Temperature")+":");
        guiLabel respTimeIndLab = new guiLabel(Intl.intl("Response Time Index")+":");
        guiLabel cFactorLab = new guiLabel(Intl.intl("C Factor")+":");

        guiLabel respTimeIndULab = new guiLabel(d_respTimeInd.getUnit().toString());
        guiLabel cFactorULab = new guiLabel(d_cFactor.getUnit().toString());

        guiPanel propPnl = new guiPanel(new GridBagLayout());

        int row=0;

        // Each row advances only on its last cell, so the label, the field and, for RTI and C
        // factor, a unit label share one row in columns 0, 1 and 2.
        GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Sprinkler Link Model ID")+":"), 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_name, 1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, 17); 

        GridBagUtil.add(propPnl, new guiLabel(Intl.intl("Description")+":"), 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_fyi, 1, row++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0.0, 17); 

        GridBagUtil.add(propPnl, d_initTempCB, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_initTemp, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

        GridBagUtil.add(propPnl, activTempLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_activTemp, 1, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

        GridBagUtil.add(propPnl, respTimeIndLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_respTimeInd, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, respTimeIndULab, 2, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

        GridBagUtil.add(propPnl, cFactorLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, d_cFactor, 1, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(propPnl, cFactorULab, 2, row++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);

        GridBagUtil.addGlue(propPnl);

        // LinkStatus ties the initial-temperature field to its check box.
        LinkStatus.link(d_initTempCB, new Component[] {d_initTemp});
        
        propPnl.setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

        JTabbedPane tpane = new JTabbedPane();
        tpane.addTab(Intl.intl("Properties"), propPnl);
        tpane.addTab(Intl.intl("Advanced"), d_customPnl);

        add(tpane, BorderLayout.CENTER);

        // Loading a new model gives every field a value before a real model arrives. The panel is
        // then disabled and the modified flag cleared so nothing shows as edited.
        init(new SprinklerLinkModel(""));
        setEnabled(false);
        setModified(false);
    }


    @Override
    public SprinklerLinkModel commit(final SprinklerLinkModel slm)
    {
        Task t = new AOneTimeTask()
        {
            @Override
            public void run()
            {
                SprinklerLinkModelPanel.this.save(slm);
            }
        };
        // The edit goes through the application's task manager under the name "Edit Sprinkler Link
        // Model". Afterwards the panel is marked unmodified and the same model instance is
        // returned.
        EltaBex.getApp().getMediator().getTaskManager().
                exec(t, Intl.intl("Edit Sprinkler Link Model"));
        setModified(false);
        return slm;
    }


    @Override
    public SprinklerLinkModel preview(SprinklerLinkModel previewObj)
    {
        /* This is the same implementation as commit but does not wrap it in a transaction. */
        save(previewObj);
        // Returns the object it was given, now holding the dialog's values.
        return previewObj;
    }
    
    /** Update the sprinkler link model properties with the values set in the dialog. */
    private void save(SprinklerLinkModel slm)
    {
        slm.setFYI(d_fyi.getText());  
        // initTemp stays null when the box is unchecked, so the model's initial temperature is
        // cleared rather than left unchanged.
        UnitDouble initTemp = null;
        if (d_initTempCB.isSelected())
            initTemp = (UnitDouble)d_initTemp.getValue();

        slm.setCFactor((UnitDouble)d_cFactor.getValue());
        slm.setActivationTemp((UnitDouble)d_activTemp.getValue());
        slm.setRti((UnitDouble)d_respTimeInd.getValue());

        slm.setInitialTemp(initTemp);

        // The custom panel writes its own settings to the same model last.
        d_customPnl.save(slm);	
    }


    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }


    @Override
    public void init(SprinklerLinkModel slm)
    {
        // A null model only disables the panel: the fields keep their previous values and the
        // modified flag is still cleared.
        setEnabled(slm!=null);
        if (slm != null)
        {	
            d_name.setText(slm.getName());
            d_fyi.setText(slm.getFYI());

            if (slm.getInitialTemp() != null)
            {
                d_initTempCB.setSelected(true);
                d_initTemp.setValue(slm.getInitialTemp());
            }
            else
            {
                d_initTempCB.setSelected(false);
                // With no stored initial temperature, the box is cleared and the field shows 20
                // °C, so ticking the box offers that value; save ignores the field while the box
                // is unticked.
                d_initTemp.setValue(new UnitDouble(20.0, SI.CELSIUS));
            }

            d_activTemp.setValue(slm.getActivationTemp());
            d_respTimeInd.setValue(slm.getRti());
            d_cFactor.setValue(slm.getCFactor());

            d_customPnl.load(slm);

        }
        setModified(false);
    }
}
