/*
 * Runs PhotoAnnotator.main the way the command line would: a --set run must change what a later
 * tagging run does, and --reset must return every setting to its default.
 */
package com.jalvifen.photoannotator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.prefs.BackingStoreException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhotoAnnotatorTest {
	
	@AfterEach
	void resetSettings() throws BackingStoreException {
		AppHelper.preferencesResetToDefault();
	}
	
	@Test
	void setsASettingThenTagsAFolder(@TempDir Path folder) throws Exception {
		Path csv = ImageTaggerTest.csv(folder, "12,2024:05:01,Nikon: F3,Nikkor: 1.8/80,400,,\n");
		Path jpeg = folder.resolve("R2_0012.jpg");
		ImageTaggerTest.image(jpeg, "jpg");
		// Turns on ISO tagging through the String argument "true", not the boolean overload the
		// other tests use.
		PhotoAnnotator.main(new String[] { "--set", "TAG_ISO", "true" });
		
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints the tag log to System.out, so the stream is swapped for a buffer and
		// restored in finally, even if tagging throws, so that later output is not lost.
		System.setOut(new PrintStream(printed, true));
		try {
			PhotoAnnotator.main(new String[] { folder.toString(), csv.toString() });
		} finally {
			System.setOut(stdout);
		}
		
		assertEquals("-ISO=400", ImageTaggerTest.exiftool(jpeg, "ISO"));
		assertTrue(printed.toString().contains("File: R2_0012.jpg ...tagged!\n"), printed::toString);
	}
	
	@Test
	void resetPutsEverySettingBackToItsDefault() throws Exception {
		// Changes two settings and checks that one of them took effect, so the reset has something
		// to undo.
		PhotoAnnotator.main(new String[] { "--set", "TAG_INSTRUCTIONS", "false" });
		PhotoAnnotator.main(new String[] { "--set", "RECURSE_SUBFOLDERS", "true" });
		assertEquals(true, AppHelper.isPreferenceEnabled(AppPreferences.RECURSE_SUBFOLDERS));
		
		PhotoAnnotator.main(new String[] { "--reset" });
		
		for (AppPreferences pref : AppPreferences.values()) {
			// The setting's name labels the assertion, so a failure shows which setting did not
			// return to its default.
			assertEquals(pref.getBooleanDefaultValue(), AppHelper.isPreferenceEnabled(pref), pref.name());
		}
	}
	
}
