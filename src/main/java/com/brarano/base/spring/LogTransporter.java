/*
 * Declares a sink for log messages given as an SLF4J level, a format string and optional
 * arguments.
 */
package com.brarano.base.spring;

import org.slf4j.event.Level;

public interface LogTransporter {
	public void log(Level lvl, String format);
	public void log(Level lvl, String format, Object[] argArray);
	public void log(Level lvl, String format, Object arg);
}
