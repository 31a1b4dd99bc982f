package com.brarano.base.spring.pv;

/**
 * One status report of the meter program, stamped with the time it was made.
 */
public class WaPiMessage {

	private WaPiStatus status;
	private String message;
	private long ts;

	public WaPiMessage(WaPiStatus status, String message) {
		this.status = status;
		this.message = message;
		this.ts = System.currentTimeMillis();
	}
}
