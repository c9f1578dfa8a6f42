/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool;

/**
 * A metadata tag, by its exiftool name.
 */
public interface Tag {
	public String getName();
}
