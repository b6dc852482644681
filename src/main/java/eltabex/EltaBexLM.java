/*
 * Creates one shared license manager for the product on first request, built from a fixed product
 * name, license text, version label and an empty list, and reports the version of the product
 * license that the base manager resolves.
 */
package eltabex;

import java.util.Collections;

import thunderheadeng.license3.LicenseManager;

public class EltaBexLM extends LicenseManager
{
    private static EltaBexLM d_instance = null;

    private EltaBexLM()
    {
        super( "EltaBex",
               "<LICENSE theng rlm_roam 1.0 permanent uncounted hostid=ANY " +
               "sig=\"LICENSE_SIGNATURE_PLACEHOLDER\">",
               "2025.07",
               Collections.EMPTY_LIST );
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each build an
     * instance; every later call returns the same object.
     */
    public static synchronized EltaBexLM getInstance()
    {
        if ( d_instance == null )
        {
            d_instance = new EltaBexLM();
        }
        return d_instance;
    }
    
    public String getLicenseVersion()
    {
        return super.getProductLicense().getVersion();
    }
    @Deprecated
    public static String MPI_CLUSTER = "eltabex-mpi-cluster";
}
