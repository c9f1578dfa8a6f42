/*
 * Lists each setting the app stores, pairing a preference key with its default value as a string.
 * AppHelper reads and writes settings through these keys and falls back to these defaults, and its
 * reset removes the key of every constant.
 */
package com.jalvifen.photoannotator;

public enum AppPreferences {

	/**
	 * Only this constant defaults to true; all the others, including RECURSE_SUBFOLDERS, start as
	 * false.
	 */
	TAG_INSTRUCTIONS ( "write_tags/write_tag_instructions", "true" ),
	TAG_DATETIME ( "write_tags/write_tag_datetime", "false" ),
	TAG_CAMERA_MAKE ( "write_tags/write_tag_camera_make", "false" ),
	TAG_CAMERA_MODEL ( "write_tags/write_tag_camera_model", "false" ),
	TAG_LENS_MAKE ( "write_tags/write_tag_lens_make", "false" ),
	TAG_LENS_MODEL ( "write_tags/write_tag_lens_model", "false" ),
	TAG_LENS_FOCAL_LENGTH ( "write_tags/write_tag_lens_focal_length", "false" ),
	TAG_LENS_MAX_APERTURE ( "write_tags/write_tag_max_lens_aperture", "false" ),
	TAG_SHUTTER_SPEED ( "write_tags/write_tag_shutter_speed", "false" ),
	TAG_APERTURE ( "write_tags/write_tag_aperture", "false" ),
	TAG_ISO ( "write_tags/write_tag_iso", "false" ),
	TAG_FOCUS_DISTANCE ( "write_tags/write_tag_focus_distance", "false" ),
	TAG_SHIFT_MOVEMENTS ( "write_tags/write_tag_shift_movements", "false" ),
	TAG_GPS_LOCATION ( "write_tags/write_tag_gps_location", "false" ),
	TAG_NOTES ( "write_tags/write_tag_notes", "false" ),
	RECURSE_SUBFOLDERS ( "file_management/recurse_subfolders", "false" );
	
	private final String key;
	private final String defaultValue;
	
	private AppPreferences(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public String getStringDefaultValue() {
		return this.defaultValue;
	}
	
	/**
	 * Parses the stored default string, so "true" gives true and any other text gives false.
	 */
	public Boolean getBooleanDefaultValue() {
		return Boolean.parseBoolean(this.defaultValue);
	}
	
}
