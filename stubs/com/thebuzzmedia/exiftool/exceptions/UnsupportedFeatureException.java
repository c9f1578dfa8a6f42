/*
 * Small replacement for the exiftool Java wrapper, which no registry serves.
 */
package com.thebuzzmedia.exiftool.exceptions;

/**
 * Unchecked, as ImageTagger's fallback catch needs; this replacement never throws it.
 */
public class UnsupportedFeatureException extends RuntimeException {
}
