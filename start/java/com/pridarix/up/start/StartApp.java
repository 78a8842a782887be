package com.pridarix.up.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pridarix.stubs.webapi.WebApiServer;
import com.pridarix.up.oobe.LaunchActivity;
import com.pridarix.up.utils.NudgeUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start (README): the app as the system starts it, in Robolectric, against the web API stand-in.
 * Robolectric creates the Application from the manifest; LaunchActivity (the launcher activity) routes;
 * the screen it routes to is drawn into target/start-screen.png and named on stdout.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebApiServer server = WebApiServer.start(0);
        try {
            // The endpoint setting as ClientConfigurationActivity saves a custom endpoint (type custom,
            // "127.0.0.1:<port>", use http), then read as the app's next start reads it.
            String host = "127.0.0.1:" + server.port();
            NudgeUrl.setCustomEndpoint(host, host, true);
            NudgeUrl.loadOverrides();
            System.out.println("web API stand-in: " + server.apiRoot());

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
            // LaunchActivity routes on its configuration answer or after its 2 s timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent routed = shadowOf(launch).getNextStartedActivity();
            if (routed == null) {
                throw new AssertionError("LaunchActivity started no screen");
            }

            @SuppressWarnings("unchecked")
            Class<? extends Activity> frontClass = (Class<? extends Activity>) Class.forName(routed.getComponent().getClassName());
            Activity front = Robolectric.buildActivity(frontClass, routed).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            File png = screenshot(front, new File("target/start-screen.png"));
            System.out.println("Activity in front: " + front.getClass().getName());
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Draws the activity's decor view into a bitmap the size of the screen and writes it as PNG. */
    private static File screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
