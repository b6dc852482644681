package eltabex.gui.devices;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.devices.ADeviceModel;
import eltabex.gui.CustomFDSPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.AOneTimeTask;

/**
 * The editor of a device model in its {@link DeviceModelManagerDlg}: its ID, the kind's properties (rows
 * that a subclass adds to {@link #d_rows}) and its custom FDS text.
 */
public abstract class ADeviceModelPanel<T extends ADeviceModel> extends guiPanel implements IEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final Class<T> d_type;
    private final String d_typeDesc;
    private final guiTextField d_name = new guiTextField();
    private final CustomFDSPanel d_customPnl = new CustomFDSPanel(6);
    /** The rows of the Properties tab; the subclass ends them with finalizeRows. */
    protected final GridBagHelper d_rows;
    /** true while init shows a model: its entries are not all there yet */
    private boolean d_loading;

    /** @param typeDesc the kind, as the user reads it ("heat link model") */
    protected ADeviceModelPanel(Class<T> type, String typeDesc)
    {
        d_type = type;
        d_typeDesc = typeDesc;
        d_name.setEditable(false);
        guiPanel propPnl = new guiPanel();
        propPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        d_rows = new GridBagHelper(propPnl);
        d_rows.addRow(Intl.intl("ID:"), d_name, 0, 1.0);
        JTabbedPane tpane = new JTabbedPane();
        tpane.addTab(Intl.intl("Properties"), propPnl);
        tpane.addTab(Intl.intl("Advanced"), d_customPnl);
        add(tpane, BorderLayout.CENTER);
        setEnabled(false);
    }

    public Class<T> getType()
    {
        return d_type;
    }

    public String getTypeDesc()
    {
        return d_typeDesc;
    }

    /** A new model of the kind with FDS's defaults. */
    public abstract T newModel(String name);

    /** Shows the kind's properties of model. */
    protected abstract void load(T model);

    /** Writes the kind's properties into model. */
    protected abstract void save(T model);

    @Override
    public void init(T model)
    {
        d_loading = true;
        setEnabled(model != null);
        if (model != null) {
            d_name.setText(model.getName());
            load(model);
            d_customPnl.load(model);
        }
        d_loading = false;
        setModified(false);
    }

    @Override
    public T preview(T model)
    {
        if (d_loading)
            return null;
        save(model);
        d_customPnl.save(model);
        return model;
    }

    @Override
    public T commit(final T model)
    {
        EltaBex.getApp().getMediator().getTaskManager().exec(new AOneTimeTask()
        {
            @Override
            public void run()
            {
                preview(model);
            }
        }, String.format(Intl.intl("Edit %s"), d_typeDesc));
        setModified(false);
        return model;
    }

    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }
}
