/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool.core;

import com.thebuzzmedia.exiftool.Tag;

public enum StandardTag implements Tag {
	
	MAKE ( "Make" ),
	MODEL ( "Model" ),
	LENS_MAKE ( "LensMake" ),
	LENS_MODEL ( "LensModel" ),
	FOCAL_LENGTH ( "FocalLength" ),
	EXPOSURE_TIME ( "ExposureTime" ),
	SHUTTER_SPEED ( "ShutterSpeedValue" ),
	FNUMBER ( "FNumber" ),
	APERTURE ( "ApertureValue" ),
	ISO ( "ISO" ),
	GPS_LATITUDE ( "GPSLatitude" ),
	GPS_LATITUDE_REF ( "GPSLatitudeRef" ),
	GPS_LONGITUDE ( "GPSLongitude" ),
	GPS_LONGITUDE_REF ( "GPSLongitudeRef" );
	
	private final String name;
	
	private StandardTag(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
}
