/*
 * Reads and writes the app's boolean settings in a per-user java.util.prefs node, using the keys
 * and defaults from AppPreferences. The node is opened once and cached in a static field that
 * every method shares. A setting equal to its default is removed rather than stored, so reads fall
 * back to that default.
 */
package com.jalvifen.photoannotator;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class AppHelper {
	
	private static final String PREFERENCES_CONFIG_ROOT = "com/jalvifen/phannotator/preferences";
	private static Preferences connectionPrefs = null;
	
	public static Preferences getPreferenceConnection() {
		if (connectionPrefs == null) {
			connectionPrefs = Preferences.userRoot().node(PREFERENCES_CONFIG_ROOT);
		}
		return connectionPrefs;
	}
	
	public static boolean isPreferenceEnabled(AppPreferences prefWriteTag) {
		return Boolean.parseBoolean(getPreferenceConnection().get(prefWriteTag.getKey(), prefWriteTag.getStringDefaultValue()));
	}
	
	public static void setPreferenceEnabled(AppPreferences prefWriteTag, String value) {
		// Example: TAG_INSTRUCTIONS defaults to "true", so "false" is stored and "true" removes
		// the key; the comparison is case-sensitive.
		if (prefWriteTag.getStringDefaultValue().compareTo(value) != 0) {
			getPreferenceConnection().put(prefWriteTag.getKey(), value);
		} else {
			getPreferenceConnection().remove(prefWriteTag.getKey());
		}
	}
	
	public static void setPreferenceEnabled(AppPreferences prefWriteTag, Boolean value) {
		if (prefWriteTag.getBooleanDefaultValue() != value) {
			getPreferenceConnection().put(prefWriteTag.getKey(), String.valueOf(value));
		} else {
			getPreferenceConnection().remove(prefWriteTag.getKey());
		}
	}
	
	public static void preferencesFlush() throws BackingStoreException {
		getPreferenceConnection().flush();
	}
	
	public static void preferencesResetToDefault() throws BackingStoreException {
		for (AppPreferences pref : AppPreferences.values()) {
			getPreferenceConnection().remove(pref.getKey());
		}
		// Flushing here makes the reset persist without a separate preferencesFlush call.
		getPreferenceConnection().flush();
	}
	
}
