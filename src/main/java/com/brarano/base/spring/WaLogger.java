/*
 * Routes debug, info, warn and error messages to an SLF4J logger named after a class's simple
 * name. When a shared transporter is installed, it also forwards the same level, template and
 * arguments to that transporter. Each instance may carry a meter number. At construction, the
 * METER_TO_LOG environment variable only switches selection on, and the meter to keep is then read
 * from WaConfig. Every public method asks one of two filters whether to emit, then writes to SLF4J
 * before the transporter, and the transporter and the announcement flag are static, so all
 * instances share them.
 */
package com.brarano.base.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * This is a wrapper for Wa logging functions. Messages go to SLF4J and, if set, to a
 * {@link LogTransporter}; with METER_TO_LOG set, output can be limited to one meter.
 */
public class WaLogger {

    /**
     * Named by simple class name only, so classes with the same simple name in different packages
     * write under one logger name.
     */
    private final Logger logger;
    /**
     * Meter this instance belongs to; -1 means none, which lets the methods without a meter
     * argument pass the filter whatever meterToLog holds.
     */
    private long meter = -1;
    /**
     * Selected meter, filled from WaConfig in init; -1 means no selection, so every message passes
     * both filters.
     */
    private long meterToLog = -1;
    /**
     * Static so the selective-logging line is written by the first instance that finds a
     * selection; init clears it and nothing sets it back.
     */
    private static boolean showLog = true;
    /**
     * Shared by every instance and read on each call, so a transporter set later also serves
     * loggers built earlier; null means SLF4J only.
     */
    private static LogTransporter transporter = null;

    /**
     * No meter is given, so the field stays -1 and log() lets every call through on this instance.
     */
    public WaLogger(Class<?> clazz) {
        logger = LoggerFactory.getLogger(clazz.getSimpleName());
        init(clazz, -1);

    }

    /**
     * With a meter, the methods without a meter argument emit only when no selection is active or
     * the selection equals this meter.
     */
    public WaLogger(Class<?> clazz, long meter) {
        logger = LoggerFactory.getLogger(clazz.getSimpleName());
        init(clazz, meter);
    }

    /**
     * Runs after the logger field is set in both constructors, because it may write the
     * announcement through that logger.
     */
    private void init(Class<?> clazz, long meter) {
        this.meter = meter;
        // The variable's text is only checked for being non-empty; the meter actually used comes
        // from WaConfig.
        final String meterToLogString = System.getenv("METER_TO_LOG");
        // Unset or empty leaves meterToLog at -1, so nothing is filtered.
        if (meterToLogString != null && meterToLogString.length() > 0) {
            meterToLog = WaConfig.get().getMeterToLog();
            // A -1 from WaConfig also disables filtering and skips the announcement.
            if (meterToLog != -1 && showLog) {
                logger.info("Selective logging for meter = " + meterToLog);
                showLog = false;
            }
        }
    }

    /**
     * Replaces the transporter for all instances at once; passing null stops forwarding.
     */
    public static void setTransporter(LogTransporter logTransporter) {
        transporter = logTransporter;
    }

    /**
     * Filter for methods without a meter argument. With meterToLog 42, an instance built with
     * meter 42 or with no meter passes, and one built with meter 7 is suppressed. With meterToLog
     * -1, everything passes.
     */
    private boolean log() {
        return meter == meterToLog || meterToLog == -1 || meter == -1;
    }

    /**
     * Filter for methods taking a meter; the parameter hides the field, so the instance meter
     * plays no part. Unlike log(), a -1 argument gets no pass: with meterToLog 42, a call with 42
     * emits, while calls with 7 or -1 are suppressed.
     */
    private boolean log(long meter) {
        return meter == meterToLog || meterToLog == -1;
    }

    /**
     * Every public method repeats this shape: one filter decides for both outputs, and the
     * transporter receives the unformatted template with the raw arguments rather than SLF4J's
     * formatted text.
     */
    public void warn(String message) {
        if (log()) {
            logger.warn(message);
            // SLF4J is written first, so if the transporter throws, the message has already
            // reached SLF4J.
            if(transporter!= null) {
                transporter.log(Level.WARN, message);
            }
        }
    }

    public void warn(String message, Object arg0) {
        if (log()) {
            logger.warn(message, arg0);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, arg0);
            }
        }
    }

    public void warn(String message, Object arg0, Object arg1) {
        if (log()) {
            // The two arguments are wrapped in an array, which selects SLF4J's varargs form; the
            // transporter receives the same array contents.
            logger.warn(message, new Object[] { arg0, arg1 });
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1 });
            }
        }
    }

    /**
     * Meter-taking variants call log(meter), so the call's meter decides and the meter the
     * instance was built with is ignored.
     */
    public void warn(long meter, String message) {
        if (log(meter)) {
            logger.warn(message);
            if(transporter!= null) {
                transporter.log(Level.WARN, message);
            }
        }
    }

    public void warn(long meter, String message, Object arg0) {
        if (log(meter)) {
            logger.warn(message, new Object[] { arg0 });
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0 });
            }
        }
    }

    public void warn(long meter, String message, Object arg0, Object arg1) {
        if (log(meter)) {
            logger.warn(message, new Object[] { arg0, arg1 });
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1 });
            }
        }
    }

    /**
     * SLF4J gets the arguments listed, which Java packs into its varargs array, while the
     * transporter gets an explicit array of the same values in the same order.
     */
    public void warn(long meter, String message, Object arg0, Object arg1,
            Object arg2) {
        if (log(meter)) {
            logger.warn(message, arg0, arg1, arg2);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2 });
            }
        }
    }

    public void warn(long meter, String message, Object arg0, Object arg1,
            Object arg2, Object arg3) {
        if (log(meter)) {
            logger.warn(message, arg0, arg1, arg2, arg3);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2, arg3 });
            }
        }
    }

    public void warn(long meter, String message, Object arg0, Object arg1,
            Object arg2, Object arg3, Object arg4) {
        if (log(meter)) {
            logger.warn(message, arg0, arg1, arg2, arg3, arg4);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2, arg3, arg4 });
            }
        }
    }

    public void warn(String message, Object arg0, Object arg1, Object arg2) {
        if (log()) {
            logger.warn(message, arg0, arg1, arg2);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2 });
            }
        }
    }

    public void warn(String message, Object arg0, Object arg1, Object arg2,
            Object arg3) {
        if (log()) {
            logger.warn(message, arg0, arg1, arg2, arg3);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2, arg3 });
            }
        }
    }

    public void warn(String message, Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4) {
        if (log()) {
            logger.warn(message, arg0, arg1, arg2, arg3, arg4);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2, arg3, arg4 });
            }
        }
    }

    public void warn(String message, Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5) {
        if (log()) {
            logger.warn(message, arg0, arg1, arg2, arg3, arg4, arg5);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
            }
        }
    }

    public void warn(String message, Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5, Object arg6) {
        if (log()) {
            logger.warn(message, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 });
            }
        }
    }

    public void warn(String message, Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        if (log()) {
            logger.warn(message, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
            if(transporter!= null) {
                transporter.log(Level.WARN, message, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7 });
            }
        }
    }

    /**
     * Errors are filtered like every other level, so with a selection active an error for another
     * meter produces no output at all.
     */
    public void error(long meter, String message) {
        if (log(meter)) {
            logger.error(message);
            if(transporter!= null) {
                transporter.log(Level.ERROR, message);
            }
        }
    }

    public void error(String message) {
        if (log()) {
            logger.error(message);
            if(transporter!= null) {
                transporter.log(Level.ERROR, message);
            }
        }
    }

    public void error(String message, Object arg) {
        if (log()) {
            logger.error(message, arg);
            if(transporter!= null) {
                transporter.log(Level.ERROR, message, arg);
            }
        }
    }

    public void info(String message, Object arg0, Object arg1, Object arg2) {
        if (log()) {
            logger.info(message, arg0, arg1, arg2);
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0, arg1, arg2 });
            }
        }
    }

    public void info(long meter, String message, Object arg0, Object arg1,
            Object arg2) {
        if (log(meter)) {
            logger.info(message, arg0, arg1, arg2);
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0, arg1, arg2 });
            }
        }
    }

    public void info(String message, Object arg0) {
        if (log()) {
            logger.info(message, arg0);
            if(transporter!= null) {
                transporter.log(Level.INFO, message, arg0);
            }
        }
    }

    public void info(String message, Object arg0, Object arg1) {
        if (log()) {
            logger.info(message, new Object[] { arg0, arg1 });
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0, arg1 });
            }
        }
    }

    public void error(String message, Object arg0, Object arg1) {
        if (log()) {
            logger.error(message, new Object[] { arg0, arg1 });
            if(transporter!= null) {
                transporter.log(Level.ERROR, message, new Object[] { arg0, arg1 });
            }
        }
    }

    public void error(String message, Object arg0, Object arg1, Object arg2) {
        if (log()) {
            logger.error(message, arg0, arg1, arg2);
            if(transporter!= null) {
                transporter.log(Level.ERROR, message, new Object[] { arg0, arg1, arg2 });
            }
        }
    }

    public void info(String message, Object arg0, Object arg1, Object arg2,
            Object arg3) {
        if (log()) {
            logger.info(message, arg0, arg1, arg2, arg3);
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0, arg1, arg2, arg3 });
            }
        }
    }

    public void info(String message, Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4) {
        if (log()) {
            logger.info(message, arg0, arg1, arg2, arg3, arg4);
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0, arg1, arg2, arg3, arg4 });
            }
        }
    }

    public void info(String message, Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4, Object arg5) {
        if (log()) {
            logger.info(message, arg0, arg1, arg2, arg3, arg4, arg5);
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
            }
        }
    }

    /**
     * Only the meter filter guards the transporter; SLF4J's own debug level check happens inside
     * logger.debug, so the transporter is still called when SLF4J drops the message.
     */
    public void debug(String message) {
        if (log()) {
            logger.debug(message);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message);
            }
        }
    }

    public void debug(String message, Object arg0) {
        if (log()) {
            logger.debug(message, new Object[] { arg0 });
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0 });
            }
        }
    }

    public void debug(String message, Object arg0, Object arg1) {
        if (log()) {
            logger.debug(message, new Object[] { arg0, arg1 });
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1 });
            }
        }
    }

    public void debug(String message, Object arg0, Object arg1, Object arg2) {
        if (log()) {

            logger.debug(message, arg0, arg1, arg2);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1, arg2 });
            }
        }
    }

    public void debug(String message, Object arg0, Object arg1, Object arg2,
            Object arg3) {
        if (log()) {
            logger.debug(message, arg0, arg1, arg2, arg3);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1, arg2, arg3 });
            }
        }
    }

    public void debug(String message, Object arg0, Object arg1, Object arg2,
            Object arg3, Object arg4) {
        if (log()) {
            logger.debug(message, arg0, arg1, arg2, arg3, arg4);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1, arg2, arg3, arg4 });
            }
        }
    }

    public void debug(String message, Object arg0, Object arg1, Object arg2,
                      Object arg3, Object arg4, Object arg5) {
        if (log()) {
            logger.debug(message, arg0, arg1, arg2, arg3, arg4, arg5);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5 });
            }
        }
    }

    public void debug(String message, Object arg0, Object arg1, Object arg2,
                      Object arg3, Object arg4, Object arg5, Object arg6) {
        if (log()) {
            logger.debug(message, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6 });
            }
        }
    }

    public void debug(String message, Object arg0, Object arg1, Object arg2,
                      Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        if (log()) {
            logger.debug(message, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7 });
            }
        }
    }

    /**
     * With a selection active, passing -1 here suppresses the message, whereas debug(String) on a
     * logger built without a meter would emit it.
     */
    public void debug(long meter, String message) {
        if (log(meter)) {
            logger.debug(message);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message);
            }
        }
    }

    public void debug(long meter, String message, Object arg0) {
        if (log(meter)) {
            logger.debug(message, new Object[] { arg0 });
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0 });
            }
        }
    }

    public void debug(long meter, String message, Object arg0, Object arg1) {
        if (log(meter)) {
            logger.debug(message, new Object[] { arg0, arg1 });
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1 });
            }
        }
    }

    public void debug(long meter, String message, Object arg0, Object arg1,
            Object arg2) {
        if (log(meter)) {
            logger.debug(message, arg0, arg1, arg2);
            if(transporter!= null) {
                transporter.log(Level.DEBUG, message, new Object[] { arg0, arg1, arg2 });
            }
        }
    }

    /**
     * On a logger built with a meter, this is suppressed whenever a different meter is selected,
     * even though no meter is passed.
     */
    public void info(String message) {
        if (log()) {
            logger.info(message);
            if(transporter!= null) {
                transporter.log(Level.INFO, message);
            }
        }
    }

    public void info(long meter, String message) {
        if (log(meter)) {
            logger.info(message);
            if(transporter!= null) {
                transporter.log(Level.INFO, message);
            }
        }
    }
    /**
     * SLF4J receives arg0 directly, while the transporter receives it inside a one-element array.
     */
    public void info(long meter, String message, Object arg0) {
        if (log(meter)) {
            logger.info(message, arg0);
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0 });
            }
        }
    }
    /**
     * Example: with METER_TO_LOG set and WaConfig returning 42, info(42, "{} of {}", a, b) reaches
     * SLF4J and the transporter, while info(7, ...) produces nothing.
     */
    public void info(long meter, String message, Object arg0, Object arg1) {
        if (log(meter)) {
            logger.info(message, new Object[] { arg0, arg1});
            if(transporter!= null) {
                transporter.log(Level.INFO, message, new Object[] { arg0, arg1 });
            }
        }
    }
}
