/*
 * Holds at most one reported WseRuntimeException; a later notify replaces it, and
 * clearNotification resets it to null.
 */
package com.brarano.base.util;

public class WaFatalExceptionHandler {
	private WseRuntimeException notification;
	
	public void notify(WseRuntimeException e) {
		notification = e;
	}
	
	public WseRuntimeException getNotification() {
		return notification;
	}
	
	
	public void clearNotification() {
		notification = null;
	}
}
