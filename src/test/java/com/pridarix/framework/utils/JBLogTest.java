/*
 * Checks JBLog's two outputs. With logcat and the log4j file on, each message goes to logcat under
 * the configured tag as "category >>> text" and also to up.txt in the log directory. With both
 * off, nothing reaches logcat and isEnabled is false. tearDown turns both outputs off and stops
 * the log4j context, so the file appender is released between tests.
 */
package com.pridarix.framework.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK runs without the app
public class JBLogTest {

    @After
    public void tearDown() {
        JBLog.init(null, new JBLogConfig().setLogcatEnabled(false).setLog4jEnabled(false));
        ((LoggerContext) LogManager.getContext()).stop();
    }

    /**
     * Scans every line Robolectric captured from android.util.Log for one with this tag whose
     * message contains the text.
     */
    private static boolean logcatHas(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void writesFormattedLinesToLogcatAndTheLog4jFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JBLog.init(context, new JBLogConfig().setTag("UPTEST").setLogcatEnabled(true).setLog4jEnabled(true));

        JBLog.info("Sync", "synced %d records", 12);
        // Logged with no arguments, so the text must come out unchanged; the check below fails if
        // the % is treated as a format specifier.
        JBLog.warn("Sync", "plain 100% text");

        assertTrue(logcatHas("UPTEST", "Sync >>> synced 12 records"));
        assertTrue(logcatHas("UPTEST", "Sync >>> plain 100% text"));

        ((LoggerContext) LogManager.getContext()).stop(); // flushes the file appender
        File logFile = new File(Log4j2Configurator.getLogDirectory(context), "up.txt");
        String written = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("synced 12 records"));
    }

    @Test
    public void writesNothingWhenOutputsAreOff() {
        JBLog.init(null, new JBLogConfig().setTag("UPOFF").setLogcatEnabled(false).setLog4jEnabled(false));
        JBLog.error("Sync", "hidden");
        assertFalse(logcatHas("UPOFF", "hidden"));
        // isEnabled is false once both outputs are off.
        assertFalse(JBLog.isEnabled());
    }
}
