package com.pridarix.framework.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * This class provides a facility to log messages using a standardized format.
 * It uses {@link Log#println(int, String, String)} for writing the messages.
 * 
 *
 */
public class JBLog {

	/**
	 * Formatted messages pass through both log methods, and this separator is added once. For
	 * example, debug("T", "x=%d", 5) gives "T >>> x=5".
	 */
	private final static String SEPARATOR = " >>> ";
	
	/** The configuration for this class */
	private static JBLogConfig config = new JBLogConfig();
	
	/**
	 * This stays null unless init ran with log4j enabled and the logger was created. Every use
	 * checks it for null.
	 */
	private static Logger logger = null;
	
	/**
	 * Replaces the config wholesale and keeps the reference, so later flag changes on that object
	 * apply at once. Calling this again with log4j off keeps any logger already created. A failed
	 * creation is only printed.
	 */
	public static void init(Context context, JBLogConfig config) {
		JBLog.config = config;
		if(JBLog.config.isLog4jEnabled()) {
			try {
				logger = Log4j2Configurator.createLogger(context, JBLog.config.getTag());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isEnabled() {
		// Reflects the logcat flag only. With a Crashlytics-only config this returns false, so
		// callers that guard on it skip their output.
		return config.isLogcatEnabled();
	}
	
	/**
	 * Logs formatted strings
	 * @see Log#println(int, String, String)
	 * @see String#format(String, Object...)
	 */
	private static void log(final int level, final String tag, final String msg, Object... args) {
		// msg is always a format string, even with no args. A literal % must be written %% or
		// String.format throws.
		boolean loggingEnabled = config.isLogcatEnabled() || config.isCrashlyticsEnabled() || config.isLog4jEnabled();
		if (loggingEnabled) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format(msg, args));
			log(level, tag, sb.toString(), (Throwable)null);
		}
	}

	/**
	 * Logs messages
	 * @see Log#println(int, String, String)
	 */
	private static void log(final int level, final String tag, final String msg, final Throwable exp) {
		boolean loggingEnabled = config.isLogcatEnabled() || config.isCrashlyticsEnabled() || config.isLog4jEnabled();
		if (loggingEnabled) {
			StringBuilder sb = new StringBuilder();
			// Gives "tag >>> msg". The logcat tag is config.getTag(), so the caller's tag lives
			// only inside the text.
			sb.append(tag).append(SEPARATOR).append(msg);

			// if the exception is provided, write the stack trace
			if (exp != null) {
				sb.append("\n").append(Log.getStackTraceString(exp));
			}
			String logContent = sb.toString();
            if (config.isLogcatEnabled()) {
                Log.println(level, config.getTag(), logContent);
            }

            // File logging needs log4j on and its logger. VERBOSE maps to TRACE, ASSERT to FATAL.
            if (config.isLog4jEnabled() && logger != null) {
                switch (level) {
                    case Log.VERBOSE:
                        logger.log(Level.TRACE, logContent);
                        break;
                    case Log.ASSERT:
                        logger.log(Level.FATAL, logContent);
                        break;
                    case Log.DEBUG:
                        logger.log(Level.DEBUG, logContent);
                        break;
                    case Log.INFO:
                        logger.log(Level.INFO, logContent);
                        break;
                    case Log.WARN:
                        logger.log(Level.WARN, logContent);
                        break;
                    case Log.ERROR:
                        logger.log(Level.ERROR, logContent);
                        break;
                    default:
                        logger.log(Level.ALL, logContent);
                        break;
                }
            }

			// Crashlytics receives the same text, independent of the logcat flag.
			if (config.isCrashlyticsEnabled()) {
                Crashlytics.log(logContent);
            }
		}
	}

	/**
	 * Log debug message at the DEBUG level
	 * @see JBLog#debug(String, String)
	 */
	public static void debug(final String tag, final String msg, Throwable exp) {
		// A single Throwable third argument binds to this overload rather than the varargs one, so
		// its stack trace is appended.
		log(Log.DEBUG, tag, msg, exp);
	}

	/**
	 * Log debug message at the DEBUG level
	 * @see Log#println(int, String, String)
	 */
	public static void debug(final String tag, final String msg) {
		log(Log.DEBUG, tag, msg, (Throwable)null);
	}
	
	/**
	 * Log debug message at the DEBUG level
	 * @see JBLog#debug(String, String)
	 */
	public static void debug(final String tag, final String msg, Object... args) {
		log(Log.DEBUG, tag, msg, args);
	}
	
	/**
	 * Log debug message at the WARN level
	 * @see JBLog#debug(String, String)
	 */
	public static void warn(final String tag, final String msg, Throwable exp) {
		log(Log.WARN, tag, msg, exp);
	}
	
	/**
	 * Log debug message at the WARN level
	 * @see JBLog#log(int, String, String, Object...)
	 */
	public static void warn(final String tag, final String msg) {
		log(Log.WARN, tag, msg, (Throwable)null);
	}
	
	/**
	 * Log debug message at the WARN level
	 * @see JBLog#debug(String, String)
	 */
	public static void warn(final String tag, final String msg, Object... args) {
		log(Log.WARN, tag, msg, args);
	}
	
	/**
	 * Log debug message at the INFO level
	 * @see JBLog#debug(String, String)
	 */
	public static void info(final String tag, final String msg, Throwable exp) {
		log(Log.INFO, tag, msg, exp);
	}

	/**
	 * Log debug message at the INFO level
	 * @see JBLog#log(int, String, String, Object...)
	 */
	public static void info(final String tag, final String msg) {
		log(Log.INFO, tag, msg, (Throwable)null);
	}
	
	/**
	 * Log debug message at the INFO level
	 * @see JBLog#debug(String, String)
	 */
	public static void info(final String tag, final String msg, Object... args) {
		log(Log.INFO, tag, msg, args);
	}
	
	/**
	 * Log debug message at the ERROR level
	 * @see JBLog#debug(String, String)
	 */
	public static void error(final String tag, final String msg, Throwable exp) {
		log(Log.ERROR, tag, msg, exp);
	}
	
	/**
	 * Log debug message at the ERROR level
	 * @see JBLog#log(int, String, String, Object...)
	 */
	public static void error(final String tag, final String msg) {
		log(Log.ERROR, tag, msg, (Throwable)null);
	}
	
	/**
	 * Log debug message at the ERROR level
	 * @see JBLog#debug(String, String)
	 */
	public static void error(final String tag, final String msg, Object... args) {
		log(Log.ERROR, tag, msg, args);
	}
	
	/**
	 * Log debug message at the VERBOSE level
	 * @see JBLog#debug(String, String)
	 */
	public static void verbose(final String tag, final String msg, Throwable exp) {
		log(Log.VERBOSE, tag, msg, exp);
	}
	
	/**
	 * Log debug message at the VERBOSE level
	 * @see JBLog#log(int, String, String, Object...)
	 */
	public static void verbose(final String tag, final String msg) {
		log(Log.VERBOSE, tag, msg, (Throwable)null);
	}
	
	/**
	 * Log debug message at the VERBOSE level
	 * @see JBLog#debug(String, String)
	 */
	public static void verbose(final String tag, final String msg, Object... args) {
		log(Log.VERBOSE, tag, msg, args);
	}
	
	/**
	 * Standalone method to log to logcat, only when verbose logging is enabled.
	 * 
	 * @param tag the logcat tag
	 * @param message the message to log
	 */
	public static void debugToLogcat(String tag, String message) {
		// Skips formatting, log4j and Crashlytics. It is gated only by the verbose flag and uses
		// the caller's tag directly.
		if (config.isVerboseEnabled())
			Log.d(tag, message);
	}
}
