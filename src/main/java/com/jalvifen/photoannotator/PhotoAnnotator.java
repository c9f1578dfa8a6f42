/*
 * Chooses one of three actions from the arguments: reset every setting, set one named setting and
 * flush it, or tag an image folder from a CSV file with its log printed to standard output; any
 * other arguments print the usage and each setting's current value.
 */
package com.jalvifen.photoannotator;

import java.util.Arrays;

/**
 * Command-line start: tags a folder from its CSV export, or changes the settings ImageTagger reads.
 */
public class PhotoAnnotator {
	
	public static void main(String[] args) throws Exception {
		if (args.length == 1 && args[0].equals("--reset")) {
			AppHelper.preferencesResetToDefault();
		} else if (args.length == 3 && args[0].equals("--set")
				&& Arrays.stream(AppPreferences.values()).anyMatch(pref -> pref.name().equals(args[1]))) {
			// The name check above keeps valueOf from throwing, so an unknown setting name falls
			// through to the usage text.
			AppHelper.setPreferenceEnabled(AppPreferences.valueOf(args[1]), args[2]);
			AppHelper.preferencesFlush();
		} else if (args.length == 2 && !args[0].startsWith("--")) {
			ImageTagger imageTagger = new ImageTagger(args[0], args[1]);
			imageTagger.setLogReceiverDelegate(System.out::print);
			imageTagger.doTag();
		} else {
			System.out.println("Usage: PhotoAnnotator <imageFolder> <csvFile>");
			System.out.println("       PhotoAnnotator --set <SETTING> <true|false>");
			System.out.println("       PhotoAnnotator --reset");
			System.out.println("Settings:");
			for (AppPreferences pref : AppPreferences.values()) {
				System.out.println("  " + pref.name() + " " + AppHelper.isPreferenceEnabled(pref));
			}
		}
	}
	
}
