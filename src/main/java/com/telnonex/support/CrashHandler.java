/*
 * Singleton uncaught-exception handler whose only crash action is asking its LogFileWriter to
 * close; the static log method feeds entries, one caller at a time, to that same writer.
 */
package com.telnonex.support;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();
    private static final StringBuilder pendingLog = new StringBuilder();
    private static final StringBuilder pendingTrace = new StringBuilder();
    private final LogFileWriter reporter = new LogFileWriter();

    private CrashHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            // Errors from closing are swallowed so the handler itself never throws.
            this.reporter.requestClose();
        } catch (Throwable ignored) {
        }
    }

    public static synchronized void log(String tag, String message, Logger.LogTag level) {
        instance.reporter.enqueueLog(tag, message, level);
    }

}
