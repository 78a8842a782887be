package com.pridarix.framework.utils;

/**
 * Configurations options for {@link JBLog}.
 *
 *
 */
public class JBLogConfig {
    /**
     * Every output is off by default, so a plain new JBLogConfig() logs nothing.
     */
    private boolean logcatEnabled = false;
    private boolean crashlyticsEnabled = false;
    private boolean log4jEnabled = false;
    private boolean verboseEnabled = false;
    /**
     * Used both as the logcat tag and as the log4j logger name in JBLog.init.
     */
    private String tag = "Armstrong";

    public JBLogConfig() {
    }

    /**
     * Turns logs on/off for console
     * @param logcatEnabled  true turns logs on
     * @return the configuration instance on which this method is called
     * making this method easily chain-able
     */
    public JBLogConfig setLogcatEnabled(boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
        return this;
    }

    /**
     * Returns if logcat is enabled
     * @return true if logcat is enabled
     */
    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    /**
     * Turns logs on/off for the log4j file logger
     * @param log4jEnabled  true turns logs on
     * @return the configuration instance on which this method is called
     * making this method easily chain-able
     */
    public JBLogConfig setLog4jEnabled(boolean log4jEnabled) {
        // Only read by JBLog.init. Changing it afterwards neither creates nor drops the file
        // logger.
        this.log4jEnabled = log4jEnabled;
        return this;
    }

    /**
     * Returns if log4j is enabled
     * @return true if log4j is enabled
     */
    public boolean isLog4jEnabled() {
        return log4jEnabled;
    }

    /**
     * Turns logs on/off for crashlytics
     * @param crashlyticsEnabled  true turns logs on
     * @return the configuration instance on which this method is called
     * making this method easily chain-able
     */
    public JBLogConfig setCrashlyticsEnabled(boolean crashlyticsEnabled) {
        // JBLog checks this on every call, so toggling it on the config passed to init takes
        // effect immediately.
        this.crashlyticsEnabled = crashlyticsEnabled;
        return this;
    }

    /**
     * Returns if crashlytics is enabled
     * @return true if crashlytics is enabled
     */
    public boolean isCrashlyticsEnabled() {
        return crashlyticsEnabled;
    }

    /**
     * Sets the tag used for logs
     * @param tag  log (logcat) tag
     * @return the configuration instance on which this method is called
     * making this method easily chain-able
     */
    public JBLogConfig setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Return the tag used for prefixing logs
     * @return the tag set for logs
     */
    public String getTag() {
        return tag;
    }


    /**
     * Turns verbose logging on/off
     * @param val  True if verbose logs are to be enabled
     */
    public void setVerboseEnabled(boolean val) {
        // Unlike the other setters this returns void, so it cannot be chained.
        this.verboseEnabled = val;
    }

    /**
     * Returns if verbose logging is enabled
     * @return true if verbose logging is enabled
     */
    public boolean isVerboseEnabled() {
        return verboseEnabled;
    }
}
