/*
 * Hands out one shared Logger per class name, each with a threshold level taken from a table of
 * regular expressions. Messages that meet the threshold go to LogDispatcher.dispatch with a short
 * display tag. LogTag gives an entry's one-letter marker and color, and LogLevel pairs a numeric
 * severity with a tag. A call such as info first compares severities, then formats the message
 * (printf-style, or by appending a Throwable's stack trace), and only then dispatches. Loggers are
 * cached by full class name, so the tag and level fixed at first creation stay.
 */
package com.telnonex.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logger {

/*******************************************************************************
*
*               Exported types
*
*******************************************************************************/

    public enum LogTag {
        /**
         * toString returns only the letter, and that letter is what LogFileWriter writes into each
         * line.
         */
        ERROR(0xFF7F0000, "E"),
        WARNING(0xFFC0C000, "W"),
        INFO(0xFF00007F, "I"),
        DEBUG(0xFF007FC0, "D"),
        MATLAB(0xFF000000, "M"),
        PLAIN(0xFFFFFFFF, "P");

        private final int color;
        private final String letter;

        @Override
        public String toString() {
            return letter;
        }

        private LogTag(int color, String letter) {
            this.color = color;
            this.letter = letter;
        }
    }

    public enum LogLevel {
        /**
         * log compares severities with >=. VERBOSE and the next entry share 13, and NONE at 100 is
         * above every level the API methods use, so it silences a logger.
         */
        LOG_LEVEL_VERBOSE(13, LogTag.PLAIN, "VERBOSE"),
        LOG_LEVEL_MATLAB(13, LogTag.MATLAB, "MATLAB"),
        LOG_LEVEL_DEBUG(14, LogTag.DEBUG, "DEBUG"),
        LOG_LEVEL_INFO(15, LogTag.INFO, "INFO"),
        LOG_LEVEL_WARNING(16, LogTag.WARNING, "WARN"),
        LOG_LEVEL_ERROR(17, LogTag.ERROR, "ERROR"),
        LOG_LEVEL_PLAIN(18, LogTag.PLAIN, "PLAIN"),
        LOG_LEVEL_NONE(100, LogTag.PLAIN, "NONE");

        private final int severity;
        private final LogTag tag;
        private final String label;

        @Override
        public String toString() {
            return label.toString();
        }

        private LogLevel(int severity, LogTag tag, String label) {
            this.severity = severity;
            this.tag = tag;
            this.label = label;
        }
    }

/*******************************************************************************
*
*               Class data
*
*******************************************************************************/

    private static synchronized String formatMessage(String message, Throwable t) {
        scratch.setLength(0);
        scratch.append(message);
        if (t != null) {
            scratch.append(stackTraceToString(t)); //appends stack trace
        }
        String ret = scratch.toString();
        scratch.setLength(0);
        return ret;
    }

    private static LogLevel globalLevel = LogLevel.LOG_LEVEL_VERBOSE;

    /**
     * Returns "" for null; otherwise the trace gets a leading newline so it starts on the line
     * below the message.
     */
    private static String stackTraceToString(Throwable e) {
        String retValue = null;
        if (e == null) {
            retValue = "";
        } else {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            retValue = "\n" + sw.toString();
        }
        return retValue;
    }

    public static void setGlobalLevel(LogLevel ll) {
        globalLevel = ll;
    }

    /**
     * The key is the pattern text and the value a two-element array of the compiled Pattern and
     * its level, which resolveLevel reads at indexes 0 and 1.
     */
    private static void putPattern(Map m, String pat, LogLevel level) {
        Pattern p = Pattern.compile(pat);
        m.put(pat, new Object[]{p, level});
    }

    /**
     * Maps a full class name to its Logger; it is only touched inside the synchronized obtain.
     */
    private static final Map loggers = new HashMap();

    /**
     * Insertion order matters to resolveLevel: broad patterns go in first so that more specific
     * ones added later override them.
     */
    private static final LinkedHashMap patternLevels = new LinkedHashMap();

    private static final StringBuilder scratch;
    static {
        // Patterns are applied with find, so they match anywhere in the name; a class under the
        // core subpackage matches both the first two entries and ends at WARNING.
        putPattern(patternLevels, "com\\.telnonex", LogLevel.LOG_LEVEL_INFO);
        putPattern(patternLevels, "com\\.telnonex\\.core", LogLevel.LOG_LEVEL_WARNING);
        putPattern(patternLevels, "com\\.telnonex\\.motionlib", LogLevel.LOG_LEVEL_WARNING);
        putPattern(patternLevels, "com\\.telnonex\\.activitystorage\\.db", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.telnonex\\.location", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.telnonex\\.applications\\.mxaeservice\\.ipc", LogLevel.LOG_LEVEL_WARNING);
        putPattern(patternLevels, "com\\.telnonex\\.synchromesh", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.telnonex\\.bandito", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.telnonex\\.activeband", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.telnonex\\.bandwireless", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.telnonex\\.hareband", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.telnonex\\.hsos", LogLevel.LOG_LEVEL_DEBUG);
        putPattern(patternLevels, "com\\.fullpower\\.types\\.band\\.*", LogLevel.LOG_LEVEL_DEBUG);

        scratch = new StringBuilder();
    }

/*******************************************************************************
*
*               Instance data
*
*******************************************************************************/

    private LogLevel level = LogLevel.LOG_LEVEL_VERBOSE;
    private final String fullName;
    private final String displayTag;

/*******************************************************************************
*
*               Construction/Management
*
*******************************************************************************/

    private Logger(String name, String tag) {
        // The level is resolved once, here; when no pattern matches it stays VERBOSE.
        fullName = name;
        displayTag = tag;
        this.resolveLevel();
    }

    /**
     * Synchronized so concurrent requests for one class get a single instance; the tag given on a
     * later call is ignored once a logger exists.
     */
    private static synchronized Logger obtain(String name, String tag) {
        Logger log = (Logger) loggers.get(name);
        if (log == null) {
            log = new Logger(name, tag);
            loggers.put(name, log);
        }
        return log;
    }

    /**
     * Turns "a.b.C" into "C{a.b}".
     */
    private static String abbreviateName(String s) {
        // A name without dots comes back unchanged; a nested class "a.B$C" gives "B$C{a}".
        String[] toks = s.split("\\.");
        String result = toks[toks.length - 1];
        if (toks.length > 1) {
            String p = "";
            for (int i = 0; i < toks.length - 1; i++) {
                p = p.length() == 0 ? "{" : p + ".";
                p += toks[i];
            }
            p += "}";
            result += p;
        }
        return result;
    }

    public static Logger forClass(Class c) {
        return obtain(c.getName(), abbreviateName(c.getName()));
    }

/*******************************************************************************
*
*               Implementation
*
*******************************************************************************/

    public static Logger forClassWithSuffix(Class c, String suffix) {
        // Cached by class name alone, so the suffix applies only on the first request for that
        // class; class a.B with suffix "x" gives the tag "B{a}.x".
        String dt = abbreviateName(c.getName()) + "." + suffix;
        return obtain(c.getName(), dt);
    }

    /**
     * The level of the last pattern matching the class name wins.
     */
    private void resolveLevel() {
        // lv stays null when nothing matches, which leaves the initial level in place.
        LogLevel lv = null;
        for (Iterator it = patternLevels.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry me = (Map.Entry) it.next();
            Matcher m = ((Pattern) ((Object[]) me.getValue())[0]).matcher(fullName);
            if (m.find()) {
                lv = (LogLevel) ((Object[]) me.getValue())[1];
                String lastPattern = (String) me.getKey();
            }
        }
        if (lv != null && lv != level) {
            level = lv;
        }
    }

    /**
     * Filters before any formatting, so a suppressed call costs one comparison. If formatting
     * throws, the error is printed and the unformatted message is still dispatched. Example: with
     * a WARNING threshold (16), info (15) is dropped and error (17) passes.
     */
    private final void log(LogLevel logLevel, LogTag tag, String message, Object... args) {
        if (logLevel.severity >= level.severity) {
            try {
                if (args != null && args.length > 0) {
                    if (args.length == 1 && (args[0] instanceof Throwable)) {
                        message = formatMessage(message, (Throwable) args[0]);
                    } else {
                        message = String.format(message, args);
                    }
                }
            } catch (Exception ex) {
                System.err.println("Formatting exception on msg: " + message + "\n   " + ex.getMessage());
            }
            LogDispatcher.dispatch(displayTag, message, tag);
        }
    }

/*******************************************************************************
*
*               "API"
*
*******************************************************************************/

    public void debug(String messageFormat, Object... args) {
        // Each API method pairs a level with its tag; debug logs at severity 14 with letter D.
        this.log(LogLevel.LOG_LEVEL_DEBUG, LogTag.DEBUG, messageFormat, args);
    }

    public void info(String messageFormat, Object... args) {
        this.log(LogLevel.LOG_LEVEL_INFO, LogTag.INFO, messageFormat, args);
    }

    public void warning(String messageFormat, Object... args) {
        this.log(LogLevel.LOG_LEVEL_WARNING, LogTag.WARNING, messageFormat, args);
    }

    public void error(String messageFormat, Object... args) {
        this.log(LogLevel.LOG_LEVEL_ERROR, LogTag.ERROR, messageFormat, args);
    }
}
