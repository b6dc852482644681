/*
 * Writes each FDS record's field names to namelists_java.txt, one "/record/field" line per field.
 * The output directory comes from the only command-line argument, or from a JavaFX directory
 * dialog when the argument count is not one. Records are written in key order. Fields within a
 * record are sorted by a comparator that puts underscores before letters and digits. The program
 * then exits.
 */
package eltabex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.gui.guiJFXDirectoryChooser;

public class FDSRecordSpecDiagnostics {

	public static void main(String[] args) throws InterruptedException, InvocationTargetException {
		File           outDir;
		if (1 == args.length) {
			outDir = new File(args[0]);
		} else {
			// Constructing a JFXPanel on the Swing event thread starts the JavaFX toolkit, which
			// the directory dialog needs.
			wakeupJavaFX();
			guiJFXDirectoryChooser  chooser = new guiJFXDirectoryChooser(null,  "Choose output directory");
			outDir = chooser.showDirDialog();
		}

		if (! outDir.exists()) {
			outDir.mkdirs();
		}

		File           outFile = new File(outDir, "namelists_java.txt");
		try {
			outFile.createNewFile();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}

		try (PrintWriter writer = new PrintWriter(outFile)) {
			FDS6Const.getRecordSpecs()
				.entrySet()
				.stream()
				.sorted((kvPair1, kvPair2) -> kvPair1.getKey().compareTo(kvPair2.getKey()) )
				.forEach(kvPair -> kvPair.getValue().fields.keySet()
					.stream()
					.sorted(getUnderscoreAgnosticComparator())
					.forEachOrdered((String field) -> writer.println("/"+kvPair.getKey()+"/"+field)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.exit(0);
	}

	private static void wakeupJavaFX() throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(JFXPanel::new);
	}

	/**
	 * Character-wise comparator in which the order between an underscore and an
	 * alphanumeric character is the reverse of their plain character order.
	 */
    private static Comparator<String> getUnderscoreAgnosticComparator() {
		return (s1, s2) -> {
			int               result = 0;
			int               len1 = s1.length();
			int               len2 = s2.length();
			int               lim = Math.min(len1, len2);
			char[]            s1Chars = s1.toCharArray();
			char[]            s2Chars = s2.toCharArray();

			for (int k = 0; k < lim; k++) {
			    char c1 = s1Chars[k];
			    char c2 = s2Chars[k];
				// Between an underscore and an alphanumeric, the plain character order is reversed.
				if ('_' == c1 && (Character.isAlphabetic(c2) || Character.isDigit(c2))) {
				    return c2 - c1;
				} else if ('_' == c2 && (Character.isAlphabetic(c1) || Character.isDigit(c1))) {
					return c2 - c1;
				} else if (c1 != c2) {
					result = c1 - c2;
					break;
				}
			}

			// When one string is a prefix of the other, the shorter one sorts first, so "AB" comes
			// before "AB_C".
			if (0 == result) {
				result = len1 - len2;
			}

			return result;
		};
	}
}
