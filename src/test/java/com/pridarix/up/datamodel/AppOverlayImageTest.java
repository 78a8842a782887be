package com.pridarix.up.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridarix.up.ArmstrongApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The announcement overlay of the configuration picks the image made for the screen's density bucket. */
@RunWith(RobolectricTestRunner.class)
public class AppOverlayImageTest {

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
}
