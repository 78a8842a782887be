package com.pridarix.up.bands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pridarix.ble.common.DeviceInfo;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.UPWizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Home asks a band whose firmware is older than the configuration's minimum to update when the band connects; the band menu's header tells a staged update apart. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareOfferTest {
    private StandInUsers standIn;

    @Before
    public void signUpWithAUp3() throws Exception {
        SpartaLibrary.init(RuntimeEnvironment.getApplication());
        standIn = StandInUsers.signUp();
    }

    @After
    public void stop() {
        SpartaLibrary.shutdown();
        standIn.stop();
    }

    @Test
    public void homeAsksAnOldUp3ToUpdate() {
        User user = StandInUsers.pairedUp3("0123456789ABC017", 0x4245);
        Band stored = Band.getBand(user.bid, user.xid);
        // The stored band row is given 1.2.0, a version below the configuration's minimum, so Home
        // has something to offer.
        stored.version = "1.2.0";
        stored.save();
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
        StandInUsers.waitFor(() -> WhatsNew.getWhatsNew().getFirmware(BandManager.BandType.Thorpe) != null); // Home fetched the configuration

        JBand band = BandManager.getInstance().getCurrentBand();
        BandManager.getInstance().onBandEvent(BandManager.BandEvent.CONNECTED, band); // as the band library reports it
        // The offer can only be found by its message text among the shown dialogs, so the test
        // waits for it to appear.
        StandInUsers.waitFor(() -> offer(home) != null);

        assertTrue(offer(home).isShowing());
    }

    @Test
    public void updateDownloadsTheImageAndHandsItToTheBand() {
        User user = StandInUsers.pairedUp3("0123456789ABC017", 0x4245);
        Band stored = Band.getBand(user.bid, user.xid);
        stored.version = "1.2.0";
        stored.save();
        // Copy-on-write because the listener may be called from the library's threads while
        // waitFor and the assertions read the list.
        List<BandManager.BandEvent> events = new CopyOnWriteArrayList<>();
        BandManager.OnBandEventListener listener = (what, band) -> events.add(what);
        BandManager.getInstance().addBandListener(listener);
        Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        StandInUsers.waitFor(() -> WhatsNew.getWhatsNew().getFirmware(BandManager.BandType.Thorpe) != null);

        BandManager.getInstance().onBandEvent(BandManager.BandEvent.CONNECTED, BandManager.getInstance().getCurrentBand());
        // Waits for a download success followed by at least one later event. For example, with
        // [CONNECTED, OTA_DOWNLOAD_SUCCEEDED] the index is 1 and the size is 2, so 1 < 1 fails and
        // the wait goes on.
        StandInUsers.waitFor(() -> events.contains(BandManager.BandEvent.OTA_DOWNLOAD_SUCCEEDED)
                && events.indexOf(BandManager.BandEvent.OTA_DOWNLOAD_SUCCEEDED) < events.size() - 1);

        // The whole event sequence is the failure message, so a failed run shows what happened.
        assertFalse(events.toString(), events.contains(BandManager.BandEvent.OTA_DOWNLOAD_FAILED));
        // the band's answer to the image it was handed: no UP3 is in reach here
        assertEquals(BandManager.BandEvent.OTA_STAGE_FAILED, events.get(events.indexOf(BandManager.BandEvent.OTA_DOWNLOAD_SUCCEEDED) + 1));
        // Removed so this listener does not keep collecting events from later tests.
        BandManager.getInstance().removeBandListener(listener);
    }

    @Test
    public void updateFailedPageOffersTryAgainAndHome() {
        StandInUsers.pairedUp3("0123456789ABC017", 0x4245);
        Intent update = new Intent(RuntimeEnvironment.getApplication(), UPWizardActivity.class) // as Home's offer starts it
                .putExtra("FIRST_FRAGMENT", UPWizardActivity.FIRMWARE_WIZARD).putExtra("LAUNCH_HOME", false);
        ActivityController<UPWizardActivity> wizard = Robolectric.buildActivity(UPWizardActivity.class, update).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) { // the update fails again and again, as the band library reports it
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_UPGRADE_FAILED, BandManager.getInstance().getCurrentBand());
        }
        // Waits until the view DA shows string Lq, which the repeated failures lead to.
        StandInUsers.waitFor(() -> ((TextView) wizard.get().findViewById(R.id.DA)).getText().toString().equals(wizard.get().getString(R.string.Lq)));

        TextView tryAgain = wizard.get().findViewById(R.id.xh), home = wizard.get().findViewById(R.id.Ip);
        // Both buttons must be visible and carry text.
        assertTrue(tryAgain.isShown() && tryAgain.length() > 0 && home.isShown() && home.length() > 0);
        home.performClick();
        assertEquals(HomeFragmentActivity.class.getName(), shadowOf(wizard.get()).getNextStartedActivity().getComponent().getClassName());
        // Torn down so the wizard does not outlive the test.
        wizard.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the header as drawn
    public void bandMenusHeaderTellsAStagedUpdateFromALowBatteryAndAReadyBand() {
        User user = StandInUsers.pairedUp3("0123456789ABC017", 0x4245);
        Band stored = Band.getBand(user.bid, user.xid);
        stored.version = "1.3.2"; // as pairing stores the band's firmware: up to date
        stored.save();
        DeviceInfo up3 = DeviceInfo.fromDb(user.xid, 0x4245);
        List<double[]> shown = new ArrayList<>();
        for (int battery : new int[]{80, 10, 80}) { // ready; the battery low; the update staged
            up3.batteryPercent = battery; // as the band reports it
            assertTrue(up3.save());
            // A fresh Home on each pass, so the header is drawn from the battery value saved on
            // that pass.
            ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
            JBand band = BandManager.getInstance().getCurrentBand();
            // The staged event is sent only on the third pass, once two pictures are kept. The
            // wait then holds until the band reports that event, while on the first two passes it
            // ends at once.
            if (shown.size() == 2) BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_COMPLETED, band); // as the band library reports it
            StandInUsers.waitFor(() -> shown.size() < 2 || band.getCurrentEvent() == BandManager.BandEvent.OTA_STAGE_COMPLETED);
            ((DrawerLayout) home.get().findViewById(R.id.ic)).openDrawer(Gravity.END, false); // the band menu
            shadowOf(Looper.getMainLooper()).idle();

            View header = home.get().findViewById(R.id.Me), icon = home.get().findViewById(R.id.cA);
            // Renders the laid-out header into an ARGB bitmap so its pixels can be read.
            Bitmap drawn = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
            header.draw(new Canvas(drawn));
            int[] at = new int[2], in = new int[2];
            icon.getLocationInWindow(at);
            header.getLocationInWindow(in);
            // Samples the icon's centre in header coordinates: icon window position minus header
            // window position plus half the icon size. For example, an icon at x=40 and 20 wide in
            // a header at x=10 gives 40 - 10 + 10 = 40.
            int picture = drawn.getPixel(at[0] - in[0] + icon.getWidth() / 2, at[1] - in[1] + icon.getHeight() / 2);
            // The header's bottom-right pixel is taken as its background, and the icon must reach
            // at least 3:1 contrast against it.
            assertTrue(ColorUtils.calculateContrast(picture, drawn.getPixel(header.getWidth() - 1, header.getHeight() - 1)) >= 3);
            double[] lab = new double[3];
            ColorUtils.colorToLAB(picture, lab);
            // Compared in CIELAB, a distance of at least 20 from every earlier pass keeps the
            // three states apart.
            for (double[] other : shown) assertTrue(ColorUtils.distanceEuclidean(lab, other) >= 20); // each state its own picture
            shown.add(lab);
            // Destroyed before the next pass builds another Home.
            home.pause().stop().destroy();
        }
    }

    /** The dialog asking for the update, among those Home shows (the new terms' too). */
    private static Dialog offer(HomeFragmentActivity home) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Matches the message formatted with "UP3". The method returns null until such a
            // dialog is shown, which is the condition waitFor polls.
            if (message != null && message.getText().toString().equals(home.getString(R.string.CO, "UP3"))) return d;
        }
        return null;
    }
}
