/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool.core;

import com.thebuzzmedia.exiftool.Tag;

/**
 * Any tag by its exiftool name; two of the same name are equal, so values can be looked up with a
 * new instance.
 */
public class UnspecifiedTag implements Tag {
	
	private final String name;
	
	public UnspecifiedTag(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public boolean equals(Object other) {
		return other instanceof UnspecifiedTag && ((UnspecifiedTag) other).name.equals(this.name);
	}
	
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
	
}
