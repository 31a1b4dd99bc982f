/*
 * Unchecked exception type whose three constructors take a message, a cause or both and pass them
 * straight to RuntimeException.
 */
package com.brarano.base.util;

public class WseRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 2411564932330321901L;

	public WseRuntimeException(String msg) {
		super(msg);
	}

	public WseRuntimeException(Throwable e) {
		super(e);
	}

	public WseRuntimeException(String msg, Throwable e) {
		super(msg, e);
	}
}
