/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool;

public class ExifToolBuilder {
	
	/**
	 * Each call of the built ExifTool runs its own exiftool process, so there is no process to keep
	 * open.
	 */
	public ExifToolBuilder enableStayOpen() {
		return this;
	}
	
	public ExifTool build() {
		return new ExifTool();
	}
	
}
