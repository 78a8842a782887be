/*
 * Checks the debug tooling end to end. The DebugBuild application starts the debug service while
 * it is created. A touch on that service's bug icon then shows the bug dialog on the activity in
 * front. The log file under the configured log directory must hold the application's start line.
 */
package com.pridarix.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pridarix.framework.utils.Log4j2Configurator;
import com.pridarix.up.jbframework.UpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** A debug build's bug icon opens the bug report over the screen in front; the report zips the app's log file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BugReportTest.DebugBuild.class)
public class BugReportTest {

    /** The app as a debug build starts it. */
    public static class DebugBuild extends ArmstrongApplication {
        @Override
        public void onCreate() {
            // The flag is set before super.onCreate so that the application's start-up sees a
            // debug build. The test expects the debug service among the services started there.
            debugEnabled = true;
            super.onCreate();
        }
    }

    @After
    public void releaseBuild() {
        // debugEnabled is static and outlives the test, so clearing it keeps later tests in the
        // same process from starting as debug builds.
        ArmstrongApplication.debugEnabled = false;
    }

    @Test
    public void bugIconOpensTheReportAndTheLogHoldsTheAppsLines() throws Exception {
        ArmstrongApplication app = (ArmstrongApplication) RuntimeEnvironment.getApplication();
        // The first service the application started must be the debug service; its intent is
        // reused below to build that service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DebugService.class.getName(), started.getComponent().getClassName());
        UpActivity front = Robolectric.buildActivity(UpActivity.class).setup().get();
        DebugService service = Robolectric.buildService(DebugService.class, started).create().get();

        long now = SystemClock.uptimeMillis();
        // The icon is never laid out by a window here, so it gets bounds by hand; a touch at (10,
        // 10) then falls inside its 40-by-40 box.
        service.bugIcon.layout(0, 0, 40, 40);
        service.bugIcon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Showing the dialog goes through posted work, so the main looper runs until idle before
        // the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(front.getFragmentManager().findFragmentByTag("BugDialog") instanceof BugDialogFragment);
        File log = new File(Log4j2Configurator.getLogDirectory(app), "up.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Application Started"));
    }
}
