/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool.core;

import com.thebuzzmedia.exiftool.Argument;

import java.util.List;

public enum StandardArgument implements Argument {
	
	IGNORE_MINOR ( "-m" ),
	FORMAT_METADATA_AS_EXIFTOOL_ARGUMENTS ( "-args" ),
	EXTRACT_UNKNOWN_TAGS ( "-u" ),
	NO_PRINT_CONVERSION ( "-n" );
	
	private final String arg;
	
	private StandardArgument(String arg) {
		this.arg = arg;
	}
	
	@Override
	public List<String> getArgs() {
		return List.of(this.arg);
	}
	
}
