/*
 * Lets code hand single log messages, as strings, to an implementing receiver.
 */
package com.jalvifen.photoannotator;

public interface LogReceiverDelegate {
	public void log(String message);
}
