/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool;

import java.util.List;

/**
 * An option passed to the exiftool program before the file name.
 */
public interface Argument {
	public List<String> getArgs();
}
