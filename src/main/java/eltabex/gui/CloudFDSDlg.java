/*
 * Modal dialog that collects an API key and, unless opened in credentials-only mode, a solver
 * version, a vCPU count and a memory option for a cloud simulation run. On construction it lays
 * out the controls, selects the newest version and loads the saved key from preferences. When a
 * key is present, it fetches the service's current CPU and memory choices on a background thread
 * while a progress monitor is shown. Validation requires a non-blank key, a doModal result of 1
 * saves the key back to preferences, and getParams bundles the current selections into a
 * CFD_FEA_Params value.
 */
package eltabex.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.gui.actions.CloudFDSUtil;

import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.TaskProgress;

/**
 * Get input for simulations in the cloud
 *
 */
public class CloudFDSDlg extends guiDialog {

    static final long serialVersionUID = 1L;

    /**
     * Must be one of the FDS_VERS constants for setSelectedItem in init to match a combo item, so
     * it moves along with the enum's newest entry.
     */
    final static Object LATEST = FDS_VERS.FDS_6_10_1;
    /**
     * Each constant pairs an identifier string (value) with a display label (name), which toString
     * returns.
     */
    public enum FDS_VERS {
        FDS_6_7_0("fds6.7.0", "FDS 6.7.0"),
        FDS_6_7_1("fds6.7.1", "FDS 6.7.1"),
        FDS_6_7_4("fds6.7.4", "FDS 6.7.4"),
        FDS_6_7_5("fds6.7.5", "FDS 6.7.5"),
        FDS_6_7_6("fds6.7.6", "FDS 6.7.6"),
        FDS_6_7_7("fds6.7.7", "FDS 6.7.7"),
        FDS_6_7_8("fds6.7.8", "FDS 6.7.8"),
        FDS_6_7_9("fds6.7.9", "FDS 6.7.9"),
        FDS_6_8_0("fds6.8.0", "FDS 6.8.0"),
        FDS_6_9_0("fds6.9.0", "FDS 6.9.0"),
        FDS_6_9_1("fds6.9.1", "FDS 6.9.1"),
	FDS_6_10_0("fds6.10.0","FDS 6.10.0"),
	FDS_6_10_1("fds6.10.1","FDS 6.10.1");

        public final String value;
        /**
         * This field does not override Enum.name(), which still returns the constant identifier
         * such as FDS_6_10_1.
         */
        public final String name;

        FDS_VERS(String value, String name)
        {
            this.value = value;
            this.name = name;
        }
        @Override
        public String toString() { return name; }
    }

    /**
     * Holds the dialog's choices; uri is never passed in and is always taken from the single
     * provider constant.
     */
    public static class CFD_FEA_Params
    {
        public final FDS_VERS version;
        public final String ramOpt;
        public final int numCores;
        public final String uri;
        public final String apiKey;

        public CFD_FEA_Params(String apiKey, FDS_VERS vers, String ram, int cores)
        {
            this.apiKey = apiKey;
            this.version = vers;
            this.ramOpt = ram;
            this.numCores = cores;
            this.uri = CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA.URI;
        }
    }

    /**
     * Fallback vCPU choices, kept unless init replaces them with the list fetched from the
     * service.
     */
    private static final Collection<Integer> s_cpuOpts;
    static {
        Integer[] arr = {1, 2, 4, 8, 16, 32, 48, 64, 96, 112, 180, 224};
        // Made unmodifiable because this one static list is shared by every dialog instance.
        s_cpuOpts = Collections.unmodifiableList(Arrays.asList(arr));
    }

    private static final Collection<String> s_memOpts;
    static {
        String[] arr = {"highcpu", "standard", "highmem", "hypercpu", "highcore", "hypercore"};
        s_memOpts = Collections.unmodifiableList(Arrays.asList(arr));
    }

    /**
     * Only one provider is offered, so getProvider returns that constant unless the combo's items
     * change.
     */
    private final guiComboBox<CloudFDSUtil.CLOUD_PROVIDERS> d_cloudServCombo = new guiComboBox<CloudFDSUtil.CLOUD_PROVIDERS>(new CloudFDSUtil.CLOUD_PROVIDERS[]{CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA});
    private final guiTextField d_apiKeyField = new guiTextField();
    private final guiComboBox<FDS_VERS> d_fdsVerCombo;
    private final guiComboBox<String> d_ramCombo;
    private final guiComboBox<Integer> d_cpuCombo;

    /** Dialog for setting cloud simulation properties */
    public CloudFDSDlg(JFrame owner) { this(owner, false); }
    public CloudFDSDlg(JFrame owner, boolean credsOnly)
    {
        super(owner, Intl.intl("Cloud FDS Parameters"), 9);

        d_apiKeyField.setToolTipText(Intl.intl("Enter the API Key from your CFD FEA Service Account Profile"));
        d_fdsVerCombo = new guiComboBox<FDS_VERS>(FDS_VERS.values());
        d_ramCombo = new guiComboBox<String>(s_memOpts);
        d_cpuCombo = new guiComboBox<Integer>(s_cpuOpts);

        guiPanel panel = getDialogPane();
        // One label column followed by two 50-pixel columns that the fields and links span.
        panel.setLayout(new MigLayout("insets 0", "[][50][50]"));

        String serviceMsg = Intl.intl("Create a new CFD FEA Service Account");
        HTMLLabel serviceLink = new HTMLLabel("<a href=https://cloudhpc.cloud/cloud-hpc-registration-thunderheadeng/>" + serviceMsg + "</a>", 200);
        String docMsg = Intl.intl("Read about provisioning options");
        HTMLLabel docLink = new HTMLLabel("<a href=https://cfdfeaservice.it/wiki/cloud-hpc/#!simulation.md>" + docMsg + "</a>", 200);

        panel.add(new guiLabel(Intl.intl("Cloud Provider:")));
        panel.add(d_cloudServCombo, "growx, wrap");
        panel.add(new guiLabel(Intl.intl("API Key:")));
        panel.add(d_apiKeyField, "wrap, growx, span 2");
        // skip 1 places the link under the field columns, leaving the label column empty.
        panel.add(serviceLink, "gapbottom 2, wrap, skip 1, spanx 2");
        // In credentials-only mode the version, CPU and memory combos are still built and
        // initialised but never added, so getParams still returns their selections.
        if(!credsOnly){
            panel.add(new guiLabel(Intl.intl("FDS Version:")));
            panel.add(d_fdsVerCombo, "growx, wrap");
            panel.add(new guiLabel(Intl.intl("Number of vCPUs:")));
            panel.add(d_cpuCombo, "growx, wrap");
            panel.add(new guiLabel(Intl.intl("Memory Options:")));
            panel.add(d_ramCombo, "growx, wrap");
            panel.add(docLink, "gapbottom 2, wrap, skip 1, spanx 2");
        }
        // Runs after the combos exist, since it selects the version and may replace the CPU and
        // memory items.
        init();
    }

    private void init()
    {
        d_fdsVerCombo.setSelectedItem(LATEST);
        String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
        d_apiKeyField.setValue(apiKey);

        // With an empty saved key the fetch is skipped and the built-in lists stay.
        if (!apiKey.isEmpty()) {
            try {
                TaskProgress progress = new TaskProgress();
                String msg = Intl.intl("Retrieving Options...");
                guiProgressMonitor monitor = new guiProgressMonitor(this, msg, true, progress, 0);
                // fetch the available options in the background while the progress monitor is shown
                Thread t = new Thread(() -> {
                    progress.setMessage(msg);
                    CloudFDSUtil.SimOptions options = CloudFDSUtil.getSimOptions();
                    // An empty result keeps the current items instead of clearing the combo.
                    if (!options.cpuOptions.isEmpty())
                        d_cpuCombo.setItems(options.cpuOptions);
                    if (!options.memoryOptions.isEmpty())
                        d_ramCombo.setItems(options.memoryOptions);
                    // Signals the progress monitor to close once both lists have been handled.
                    progress.cancel();
                });
                // Started before begin so the fetch runs while the monitor is displayed.
                t.start();
                monitor.begin();
            }
            catch (Exception e) {
                // Failures are only printed, and the dialog still opens with whatever lists it
                // holds.
                System.out.println(e.getMessage());
            }
        }        
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // A blank or whitespace-only key fails, and invalidateFld reports it against the key
        // field.
        if (d_apiKeyField.getText().trim().isEmpty())
            return invalidateFld(showWarn, allowModify, d_apiKeyField, Intl.intl("Please enter an API Key."));
        return true;
    }

    @Override
    public int doModal()
    {
        int result = super.doModal();
        // Only a result of 1 stores the key; any other result leaves preferences untouched.
        if (result == 1)
            EltaBex.setPref(PyroPrefs.FDSFEA_ApiKey, d_apiKeyField.getValue(), false);
        return result;
    }

    public CloudFDSUtil.CLOUD_PROVIDERS getProvider()
    {
        return (CloudFDSUtil.CLOUD_PROVIDERS) d_cloudServCombo.getSelectedItem();
    }

    public FDS_VERS getFDSVers()
    {
        return (FDS_VERS) d_fdsVerCombo.getSelectedItem();
    }

    public String getRamOpts()
    {
        return (String) d_ramCombo.getSelectedItem();
    }

    public int getNumCores()
    {
        return (Integer) d_cpuCombo.getSelectedItem();
    }

    public String getAPIKey()
    {
        return d_apiKeyField.getValue();
    }

    public CFD_FEA_Params getParams()
    {
        // Reads each control at call time, so it reflects the selections when it is called, such
        // as after doModal returns.
        return new CFD_FEA_Params(getAPIKey(), getFDSVers(), getRamOpts(), getNumCores());
    }
}
