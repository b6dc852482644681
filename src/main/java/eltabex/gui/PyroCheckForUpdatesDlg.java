/*
 * Configures the shared update-check dialog with this application's main window, the pending
 * version source, a splash image, a license-based version supplier and a fixed current-version
 * string. The handler passed last stores a user's choice to skip a version.
 */
package eltabex.gui;

import java.util.concurrent.CompletableFuture;

import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexLM;

import thunderheadeng.util.VersionUtil;

public class PyroCheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg {

   private static final long serialVersionUID = 7623903220813997016L;

   public PyroCheckForUpdatesDlg(final EltaBex app, final boolean isCheckOnStart, final CompletableFuture<? extends VersionUtil.IVersionSource> versionSource) {
      
      super(
               app.getMainFrame(),
               (CompletableFuture) versionSource,
               isCheckOnStart,
               PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"),
               VersionUtil.getVersionSupplier(EltaBexLM.getInstance()),
               "2025.1.0728",
               skipVersion -> {
                  // Both preferences are written from the same handler, so the skip flag is saved
                  // together with the version it refers to.
                  EltaBex.setPref(PyroPrefs.SKIP_UPDATE, true, false);
                  EltaBex.setPref(PyroPrefs.SKIP_UPDATE_VERSION, skipVersion, false);
               });

   }
   
}
