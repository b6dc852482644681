/*
 * Background image loader for BGImageDlg. choose shows a JavaFX-based open dialog limited to the
 * image and PDF filters and remembers the chosen folder in preferences. load first tries PDF
 * conversion and, when that gives nothing, reads the file as an ordinary image. choose records the
 * window that later parents the PDF import dialog, so load should follow choose. A cancelled PDF
 * import returns null, and running out of memory is reported as an IOException.
 */
package eltabex.gui.floorview;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;

import eltabex.Intl;
import eltabex.PyroPrefs;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.image.PDFConverter;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Pair;

/**
 * Handles image-loading.  We handle PDF's.
 */
public class ImageLoader implements BGImageDlg.IImageLoader {
  // Parent window for the PDF import dialog.
  private Window d_dlgParent;

  public ImageLoader() {}

  // Uses the JavaFX FileChooser.
  @Override
  public File choose(Component parent, File currFile) {
    // The parent must be a Window or this cast throws. It is kept for the PDF dialog that load may
    // show.
    d_dlgParent = (Window)parent;
    // With a current file, the chooser starts at that file's absolute path; otherwise it starts at
    // the last opened directory stored in preferences.
    guiJFXFileChooser chooser = new guiJFXFileChooser(currFile!=null ? currFile.getName() : null,  //selectedFileName
                                                currFile!=null ? currFile.getAbsolutePath()
                                                               : PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),  //initialDirPath
                                                null,  // initialExtensionName
                                                true,  // isFileMode
                                                true,  // isExistingFilesOnly
                                                false, // dontOverwrite
                                                new FileChooser.ExtensionFilter[] {
                                                  FileFilters.EXT_FILTER_BMP,
                                                  FileFilters.EXT_FILTER_GIF,
                                                  FileFilters.EXT_FILTER_JPEG_ALL,
                                                  FileFilters.EXT_FILTER_PNG,
                                                  FileFilters.EXT_FILTER_PDF,
                                                  FileFilters.EXT_FILTER_TIFF,
                                                  FileFilters.EXT_FILTER_TARGA });
    File f = chooser.showOpenDialog();
    // Cancelling the chooser returns null and leaves the stored directory unchanged.
    if (f==null) { return null; }
    // The chosen file's folder becomes the starting directory for the next open dialog.
    PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
    return f;
  }

  // Imports all the supported file types, including PDF.
  @Override
  public Pair<Image, BGImageXform> load(File file) throws IOException {
    try {
      // d_dlgParent is null here if choose was not called on this instance first.
      IImage image = PDFConverter.convertPDFtoImage(file, d_dlgParent);
      if (image==null) {
        // It's not a PDF.  Try to load it.
        String filename = file.getAbsolutePath();
        image = ImageManager.getImage(filename);
      }
      // This test is also false for null, so a file that ImageManager cannot read ends in this
      // IOException as well.
      if (!(image instanceof Image)) {
        throw new IOException(Intl.intl("Could not load image."));
      }
      // Only the image is supplied; the transform half of the pair stays null.
      return new Pair<>((Image)image, null);
    } catch (OutOfMemoryError e) {
      throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
    } catch (CancelledException e) {   // Cancelled the PDF import
      // Returning null rather than a pair tells the caller that the user cancelled the PDF import.
      return null;
    }
  }

}
