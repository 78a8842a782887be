/*
 * Checks the announcement overlay read from a WhatsNew configuration. getImage returns the URL
 * listed for the screen's density bucket, and null when that bucket is not listed. A further test
 * restores an overlay dialog with no stored configuration and checks that it closes when its Eh
 * view is clicked.
 */
package com.pridarix.up.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.AppOverLayDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The announcement overlay of the configuration picks the image made for the screen's density bucket. */
@RunWith(RobolectricTestRunner.class)
public class AppOverlayImageTest {

    /**
     * Lists images only for hdpi through xxxhdpi, so a device in the mdpi bucket finds no entry.
     */
    private static String image() throws Exception {
        WhatsNew whatsNew = new WhatsNew(new JSONObject("{\"overlay\":{\"xid\":\"o1\",\"image_url\":{"
                + "\"hdpi\":\"h.png\",\"xhdpi\":\"x.png\",\"xxhdpi\":\"xx.png\",\"xxxhdpi\":\"xxx.png\"}}}"));
        return whatsNew.appOverlayMessage.getImage(ArmstrongApplication.getInstance());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void xxhdpiScreenGetsItsImage() throws Exception {
        assertEquals("xx.png", image());
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void lowerBucketGetsNoImage() throws Exception {
        assertNull(image());
    }

    @Test
    public void overlayRestoredWithoutAStoredMessageClosesOnItsButton() {
        WhatsNew.delete(); // nothing stored, as after the configuration is cleared
        // Clears the cached instance as well as the stored configuration, so no earlier load stays
        // in memory.
        ReflectionHelpers.setStaticField(WhatsNew.class, "_instance", null);
        ActivityController<UpActivity> controller = Robolectric.buildActivity(UpActivity.class).setup();
        AppOverLayDialogFragment overlay = new AppOverLayDialogFragment(); // as the fragment manager restores it
        // commitNow attaches the fragment synchronously, so its dialog exists on the next line.
        controller.get().getFragmentManager().beginTransaction().add(overlay, "AppOverLayDialogFragment").commitNow();

        overlay.getDialog().findViewById(R.id.Eh).performClick();
        // Runs the dismissal's pending transaction before the fragment is looked up.
        controller.get().getFragmentManager().executePendingTransactions();

        assertNull(controller.get().getFragmentManager().findFragmentByTag("AppOverLayDialogFragment"));
        controller.pause().stop().destroy();
    }
}
