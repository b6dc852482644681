package thunderheadeng.gui;

import java.awt.KeyboardFocusManager;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stand-in for the maker's thunderheadeng library (not available): the file chooser, given JavaFX extension filters,
 * shown as Swing's JFileChooser (JavaFX's own chooser is a native GTK dialog). {@link #onFxThread} serves
 * guiJFXDirectoryChooser.
 */
public class guiJFXFileChooser {
    private final JFileChooser d_chooser = new JFileChooser();

    /**
     * @param initialDirPath a folder, or a file whose folder is meant
     * @param initialExtensionName the description of the filter to select first, or null for the first
     * @param isFileMode kept for the callers: the chooser picks files
     * @param isExistingFilesOnly kept for the callers
     * @param dontOverwrite kept for the callers
     */
    public guiJFXFileChooser(String selectedFileName, String initialDirPath, String initialExtensionName,
                             boolean isFileMode, boolean isExistingFilesOnly, boolean dontOverwrite,
                             FileChooser.ExtensionFilter[] filters) {
        File dir = initialDirPath == null ? null : new File(initialDirPath);
        if (dir != null && !dir.isDirectory())
            dir = dir.getParentFile();
        if (dir != null && dir.isDirectory())
            d_chooser.setCurrentDirectory(dir);
        d_chooser.setAcceptAllFileFilterUsed(false);
        FileFilter first = null;
        for (FileChooser.ExtensionFilter f : filters) {
            FileFilter ff = new FileNameExtensionFilter(f.getDescription(),
                    f.getExtensions().stream().map(e -> e.substring(e.lastIndexOf('.') + 1)).toArray(String[]::new));
            d_chooser.addChoosableFileFilter(ff);
            if (first == null || f.getDescription().equals(initialExtensionName))
                first = ff;
        }
        d_chooser.setFileFilter(first);
        if (selectedFileName != null)
            d_chooser.setSelectedFile(new File(d_chooser.getCurrentDirectory(), new File(selectedFileName).getName()));
    }

    /** @return the chosen file, or null if cancelled */
    public File showOpenDialog() {
        return d_chooser.showOpenDialog(activeWindow()) == JFileChooser.APPROVE_OPTION ? d_chooser.getSelectedFile() : null;
    }

    /** @return the chosen file, or null if cancelled */
    public File showSaveDialog() {
        return d_chooser.showSaveDialog(activeWindow()) == JFileChooser.APPROVE_OPTION ? d_chooser.getSelectedFile() : null;
    }

    private static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /** Runs {@code job} on the JavaFX thread (starting JavaFX if needed) and waits for its result. */
    static <R> R onFxThread(Callable<R> job) {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyRunning) {
            // JavaFX is running already
        }
        Platform.setImplicitExit(false);
        CompletableFuture<R> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        if (SwingUtilities.isEventDispatchThread()) {
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            result.whenComplete((r, t) -> SwingUtilities.invokeLater(loop::exit));
            loop.enter();
        }
        return result.join();
    }
}
