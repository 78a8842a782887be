/*
 * Drives Home's band menu, the band management screen and the sleep-mode, stopwatch and idle-alert
 * settings pages under Robolectric, with a UP3 paired to a newly signed-up user. @Before
 * initialises SpartaLibrary, signs up through StandInUsers, pairs a UP3 under SERIAL and key
 * 0x4245 and stores a firmware version on its Band row; @After shuts the library down and stops
 * StandInUsers. Four tests put another band in the UP3's place by saving a device to ABDatabase
 * and a Band row, then pointing the current user's bid at it. Drawing tests run in native graphics
 * mode, paint a view into a bitmap and require ColorUtils contrast of 3 or 4.5, while band events
 * reach the test through bandListener into bandEvents.
 */
package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.v4.graphics.ColorUtils;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.ble.common.DeviceInfo;
import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.Settings;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.datamodel.AnalyticsTable;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.UPService;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.UPWizardActivity;
import com.pridarix.up.oobe.armstrong.PersonalizeBandFragment;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDeviceInfo;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.bandito.ActiveBandDatabaseImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import galmerio.DeviceAdapter;
import galmerio.Generator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Home's band menu with a UP3: the band status entry opens the band's management screen with its picture; the band's sleep-mode page offers what the band is not doing; its sleep-mode and stopwatch pages stop what the UP3 records; the band can be replaced; an original UP's menu is titled without a sleep mode it is not in; a UP Move's Home opens; the stopwatch button shows only where it is hooked; the menu's header and its time dialogs read; Home's band button shows the UP3's states; the band page draws the battery level; a new UP band's first-sync page says what is wrong, then tells its battery in words. */
@RunWith(RobolectricTestRunner.class)
public class BandManagementScreenTest {
    /**
     * Serial given to pairedUp3; the replacement test checks afterwards that removeBandFromCache
     * finds nothing under it.
     */
    private static final String SERIAL = "0123456789ABC017";
    private StandInUsers standIn;
    /**
     * A ConcurrentLinkedQueue lets the listener add events from any thread while the test polls
     * contains() in waitFor.
     */
    private final Queue<BandManager.BandEvent> bandEvents = new ConcurrentLinkedQueue<>();
    /**
     * Only the event kind is recorded; the band argument is dropped.
     */
    private final BandManager.OnBandEventListener bandListener = (what, band) -> bandEvents.add(what); // held here: listeners are weak

    @Before
    public void signUpWithAUp3() throws Exception {
        // The library is initialised before pairing and shut down in @After, so each test starts
        // with a new library.
        SpartaLibrary.init(RuntimeEnvironment.getApplication());
        standIn = StandInUsers.signUp();
        // 0x4245 is the key reused by DeviceInfo.fromDb and putDeviceEntry below, so all of them
        // refer to this same band.
        User user = StandInUsers.pairedUp3(SERIAL, 0x4245);
        // The row is looked up by the user's bid and xid and must exist for the version to be set
        // and saved.
        Band stored = Band.getBand(user.bid, user.xid);
        stored.version = "1.3.2"; // as pairing stores the band's firmware
        stored.save();
    }

    @After
    public void stop() {
        // The library is shut down before the server stops.
        SpartaLibrary.shutdown();
        standIn.stop();
    }

    @Test
    public void bandStatusOpensTheUp3sManagementWithItsPicture() {
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();

        // Other activities Home starts first are skipped by the loop below.
        home.findViewById(R.id.Me).performClick();
        Intent opened;
        // If the management screen is never started, getNextStartedActivity returns null and
        // getComponent() throws NullPointerException, failing the test.
        do {
            opened = shadowOf(home).getNextStartedActivity(); // after the first visit's overlay
        } while (!opened.getComponent().getClassName().equals(BandManagementFragmentActivity.class.getName()));
        Activity management = Robolectric.buildActivity(BandManagementFragmentActivity.class, opened).setup().get();

        // The picture must have been set on the ImageView with id vm.
        assertNotNull(((ImageView) management.findViewById(R.id.vm)).getDrawable());
    }

    @Test
    public void bandPageScrollsToHelpAndSupportWithNoDeadOk() {
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup(); // loads the band
        // Built from an explicit intent rather than Home's click, so Home only has to exist for
        // its band load.
        ActivityController<BandManagementFragmentActivity> management = Robolectric.buildActivity(BandManagementFragmentActivity.class,
                new Intent(home.get(), BandManagementFragmentActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(management.get().findViewById(R.id.Yk).getHeight() > 0); // not squeezed out below "About your band"
        // The view with id ZZ must exist yet not be shown.
        assertFalse(management.get().findViewById(R.id.ZZ).isShown());
        management.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void sleepModeOffersToStartWhileTheUp3RecordsTheDay() {
        // The page is built from the intent showSleepModeRightRail records on a plain host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showSleepModeRightRail(host);
        Activity sleepMode = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The literal English text ties this check to the default English resources.
        assertEquals("Start sleep mode", ((Button) sleepMode.findViewById(R.id.db)).getText().toString());
    }

    /** The UP3 in range with its link up, recording in a mode: Robolectric has no band to hold a link with. */
    static class RecordingUp3 extends SpartaDevice {
        /**
         * Fixed at construction and returned by getRecordingMode.
         */
        final Settings.RecordingMode recording;
        /**
         * volatile so a write from whichever thread calls setRecordingMode is seen by the test
         * thread polling it in waitFor.
         */
        volatile Settings.RecordingMode asked; // what the band was last told

        /**
         * Made over a remote device from the default adapter at a fixed address, an empty
         * SystemInfo and the application context.
         */
        RecordingUp3(Settings.RecordingMode recording) {
            super(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:57"), new SystemInfo(), -40, RuntimeEnvironment.getApplication());
            this.recording = recording;
        }

        /**
         * Always reports a live link, returns the fixed mode, and records a requested mode instead
         * of sending it; returning true reports the request as accepted.
         */
        @Override public boolean isConnected() { return true; }
        @Override public Settings.RecordingMode getRecordingMode() { return recording; }
        @Override public boolean setRecordingMode(Settings.RecordingMode mode) { asked = mode; return true; }
    }

    @Test
    public void sleepModeAndStopwatchStopWhatTheUp3Records() {
        // Bluetooth is enabled here, unlike the dialog and stopwatch tests where it stays off, so
        // the click goes toward the band instead of asking to turn Bluetooth on.
        BluetoothAdapter.getDefaultAdapter().enable();
        BandManager.getInstance().getCurrentBand(); // the band the app loads at start
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // SLEEP is checked on the sleep-mode page and WORKOUT on the stopwatch page; both must end
        // at NONE.
        for (Settings.RecordingMode mode : new Settings.RecordingMode[]{Settings.RecordingMode.SLEEP, Settings.RecordingMode.WORKOUT}) {
            RecordingUp3 up3 = new RecordingUp3(mode);
            // putDeviceEntry is reached by reflection on its declaring class DeviceManager,
            // entering this device under the key the UP3 was paired with.
            ReflectionHelpers.callInstanceMethod(DeviceManager.class, SpartaManager.getInstance(), "putDeviceEntry",
                    ClassParameter.from(int.class, 0x4245), ClassParameter.from(PridarixDevice.class, up3)); // as the scanner enters it
            // The page must be chosen after the device is entered, so it is built with this pass's
            // RecordingUp3.
            if (mode == Settings.RecordingMode.SLEEP) SubSettingsFragmentActivity.showSleepModeRightRail(host);
            else SubSettingsFragmentActivity.showStopwatch(host);
            ActivityController<SubSettingsFragmentActivity> page = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idle();

            page.get().findViewById(R.id.db).performClick(); // "Stop sleep mode", "Stop stopwatch"
            // The click need not reach the device at once, so the test waits until some mode has
            // been requested.
            StandInUsers.waitFor(() -> up3.asked != null);
            // The mode's name is the failure message, showing which page failed.
            assertEquals(mode.name(), Settings.RecordingMode.NONE, up3.asked);
            page.pause().stop().destroy();
        }
    }

    @Test
    public void turnOnBluetoothDialogsButtonsReadOnIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showSleepModeRightRail(host);
        ActivityController<SubSettingsFragmentActivity> sleepMode = Robolectric.buildActivity(SubSettingsFragmentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        sleepMode.get().findViewById(R.id.db).performClick(); // Bluetooth is off: "Not now" or "Turn on"
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one the click showed; it must be an AlertDialog for the cast.
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both buttons are measured against white at 4.5:1; black on white gives 21:1, while
        // #777777 on white gives about 4.48:1 and fails.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
            assertTrue(ColorUtils.calculateContrast(asked.getButton(which).getCurrentTextColor(), Color.WHITE) >= 4.5);
        sleepMode.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the dialog's header as drawn
    public void idleAlertsTimeDialogsWordsReadOnIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showIdleAlerts(host); // the band menu's "Idle alert"
        ActivityController<SubSettingsFragmentActivity> idle = Robolectric.buildActivity(SubSettingsFragmentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The row with id PW is turned on through its last child before the view with id NJ is
        // clicked.
        ViewGroup onOff = idle.get().findViewById(R.id.PW);
        onOff.getChildAt(onOff.getChildCount() - 1).performClick(); // the alert on, then its start time
        idle.get().findViewById(R.id.NJ).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        // Drawing the dialog's decor view gives the header colours as actually painted.
        View window = asked.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        // The ids are looked up in the android package through Resources.getSystem(); an id that
        // resolves to 0 leaves findViewById returning null, and the next line throws.
        for (String id : new String[]{"minutes", "separator", "am_label", "pm_label"}) {
            TextView words = window.findViewById(Resources.getSystem().getIdentifier(id, "id", "android"));
            words.getLocationInWindow(at);
            // Each word's colour is measured against the pixel at its own top-left corner in the
            // drawn dialog.
            assertTrue(id + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(), drawn.getPixel(at[0], at[1])) >= 4.5);
        }
        // The buttons are checked at the same 4.5:1 against white as in the Bluetooth dialog test.
        for (int which : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
            assertTrue(ColorUtils.calculateContrast(asked.getButton(which).getCurrentTextColor(), Color.WHITE) >= 4.5);
        idle.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the header's ground as drawn
    public void bandMenuHeadersWordsAndIconReadOnIt() {
        // Loads the paired UP3's row by the current user's xid and key 0x4245; save() must report
        // success for the level to count.
        DeviceInfo up3 = DeviceInfo.fromDb(User.getCurrent().xid, 0x4245);
        up3.batteryPercent = 80; // as the band reports it
        assertTrue(up3.save());
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        ((DrawerLayout) home.get().findViewById(R.id.ic)).openDrawer(Gravity.END, false); // the band menu
        shadowOf(Looper.getMainLooper()).idle();

        // Only the header is drawn, into a bitmap of its own size, so every coordinate here is
        // relative to the header.
        View header = home.get().findViewById(R.id.Me);
        Bitmap drawn = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
        header.draw(new Canvas(drawn));
        int ground = drawn.getPixel(header.getWidth() - 1, header.getHeight() - 1); // in the header's padding
        for (int id : new int[]{R.id.cz, R.id.NR, R.id.VR}) { // the band's name, its battery, the menu's title
            TextView words = home.get().findViewById(id);
            assertTrue(words.isShown());
            // Each of the three texts must be shown and reach 4.5:1 against the header's ground.
            assertTrue(words.getText() + " unreadable", ColorUtils.calculateContrast(words.getCurrentTextColor(), ground) >= 4.5);
        }
        // Window positions become header-bitmap ones by subtracting the header's location; e.g. an
        // icon at (300, 120), header at (0, 80) and a 24 px icon give the centre (312, 52).
        int[] at = new int[2], in = new int[2];
        View icon = home.get().findViewById(R.id.cA);
        icon.getLocationInWindow(at);
        header.getLocationInWindow(in);
        int drawnIcon = drawn.getPixel(at[0] - in[0] + icon.getWidth() / 2, at[1] - in[1] + icon.getHeight() / 2);
        // The icon needs only 3:1, the level used for graphics, not the 4.5:1 used for text.
        assertTrue(ColorUtils.calculateContrast(drawnIcon, ground) >= 3);
        home.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void bandMenuHeadersBatteryBarShowsTheLevel() {
        DeviceInfo up3 = DeviceInfo.fromDb(User.getCurrent().xid, 0x4245);
        up3.batteryPercent = 80; // as the band reports it
        assertTrue(up3.save());
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        ((DrawerLayout) home.get().findViewById(R.id.ic)).openDrawer(Gravity.END, false); // the band menu
        shadowOf(Looper.getMainLooper()).idle();

        // The bar with id cU is measured inside the header's bitmap, as in the test above.
        View header = home.get().findViewById(R.id.Me), bar = home.get().findViewById(R.id.cU);
        Bitmap drawn = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
        header.draw(new Canvas(drawn));
        int ground = drawn.getPixel(header.getWidth() - 1, header.getHeight() - 1); // in the header's padding
        int[] at = new int[2], in = new int[2];
        bar.getLocationInWindow(at);
        header.getLocationInWindow(in);
        // x is the bar's left edge and y its vertical middle, both in header-bitmap coordinates.
        int x = at[0] - in[0], y = at[1] - in[1] + bar.getHeight() / 2;
        // A quarter along, 25 %, lies under the 80 % fill and must stand 3:1 from the ground.
        assertTrue(bar.isShown() && ColorUtils.calculateContrast(drawn.getPixel(x + bar.getWidth() / 4, y), ground) >= 3);
        // With integer math a 200 px bar puts the two samples at x + 50 and x + 180; the second,
        // at 90 %, must equal the ground exactly.
        assertEquals(ground, drawn.getPixel(x + bar.getWidth() * 9 / 10, y)); // past the 80 %
        home.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void homesBandButtonShowsEachStateOfTheUp3OnTheBarOpenAndFolded() {
        DeviceInfo up3 = DeviceInfo.fromDb(User.getCurrent().xid, 0x4245);
        // Collects the button's centre colour with the bar open on each of the three passes.
        Set<Integer> shown = new HashSet<>();
        for (int battery : new int[]{80, 80, 10}) { // Bluetooth off; then on; then on with the battery low
            // Bluetooth stays off only on the first pass, while shown is still empty; the first
            // pass always adds a colour, so later passes enable it before building Home.
            if (!shown.isEmpty()) BluetoothAdapter.getDefaultAdapter().enable();
            up3.batteryPercent = battery; // as the band reports it
            assertTrue(up3.save());
            ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
            // Qh is looked up inside RX, so a view with the same id elsewhere is not picked.
            View window = home.get().getWindow().getDecorView(), button = home.get().findViewById(R.id.RX).findViewById(R.id.Qh);
            // Each pass draws the bar open and then folded; false makes setExpanded jump without
            // animation, so one idle settles it.
            for (boolean open : new boolean[]{true, false}) {
                ((AppBarLayout) home.get().findViewById(R.id.bv)).setExpanded(open, false);
                shadowOf(Looper.getMainLooper()).idle();
                Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(drawn));
                int[] at = new int[2];
                button.getLocationInWindow(at);
                int icon = drawn.getPixel(at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
                // The centre pixel is measured against one 2 px inside the button's top-left
                // corner, in both bar states.
                assertTrue(ColorUtils.calculateContrast(icon, drawn.getPixel(at[0] + 2, at[1] + 2)) >= 3); // on the strip, on the folded bar
                // Only the open bar's colour is kept, so the folded bar's drawing cannot change
                // the count.
                if (open) shown.add(icon);
            }
            home.pause().stop().destroy();
        }
        // Three distinct colours mean Bluetooth off, on and low battery each draw differently; any
        // two alike leave 2 and fail.
        assertEquals(3, shown.size()); // each state its own picture
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar as drawn
    public void bandPagesBatteryBarShowsTheLevel() {
        DeviceInfo up3 = DeviceInfo.fromDb(User.getCurrent().xid, 0x4245);
        up3.batteryPercent = 80; // as the band reports it
        assertTrue(up3.save());
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        home.get().findViewById(R.id.Me).performClick(); // the band menu's header
        Intent opened;
        // Same skip as in the first test: other starts come before the management screen, and a
        // missing one throws NullPointerException.
        do {
            opened = shadowOf(home.get()).getNextStartedActivity(); // after the first visit's overlay
        } while (!opened.getComponent().getClassName().equals(BandManagementFragmentActivity.class.getName()));
        ActivityController<BandManagementFragmentActivity> management = Robolectric.buildActivity(BandManagementFragmentActivity.class, opened).setup();
        View window = management.get().getWindow().getDecorView(), bar = management.get().findViewById(R.id.cT);
        // immediate = true makes scrolling parents jump without animation, so after the idle the
        // bar is in view when drawn.
        bar.requestRectangleOnScreen(new Rect(0, 0, bar.getWidth(), bar.getHeight()), true); // scrolled down to it
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Here the whole window is drawn, so getLocationInWindow coordinates index the bitmap
        // directly, unlike the header tests.
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int y = at[1] + bar.getHeight() / 2; // the level, and the page's ground past the 80 %
        // The sample at 25 % must stand 3:1 from the one at 90 %.
        assertTrue(ColorUtils.calculateContrast(drawn.getPixel(at[0] + bar.getWidth() / 4, y), drawn.getPixel(at[0] + bar.getWidth() * 9 / 10, y)) >= 3);
        management.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void bandPageAtALowBatterySaysItIsLow() {
        DeviceInfo up3 = DeviceInfo.fromDb(User.getCurrent().xid, 0x4245);
        // 8 % is used against the 80 % of the other tests.
        up3.batteryPercent = 8; // as the band reports it
        assertTrue(up3.save());
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup(); // loads the band
        ActivityController<BandManagementFragmentActivity> management = Robolectric.buildActivity(BandManagementFragmentActivity.class,
                new Intent(home.get(), BandManagementFragmentActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = management.get().findViewById(R.id.aak);
        // The status text is the failure message, and the check looks for the English word
        // battery.
        assertTrue(status.getText().toString(), status.isShown() && status.getText().toString().contains("battery"));
        management.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void bandPageShownAtAFullBatterySaysItIsLowOnceItRunsDown() {
        DeviceInfo up3 = DeviceInfo.fromDb(User.getCurrent().xid, 0x4245);
        up3.batteryPercent = 80; // as the band reports it
        assertTrue(up3.save());
        BluetoothAdapter.getDefaultAdapter().enable();
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup(); // loads the band
        ActivityController<BandManagementFragmentActivity> management = Robolectric.buildActivity(BandManagementFragmentActivity.class,
                new Intent(home.get(), BandManagementFragmentActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is changed while the page is open, then pause and resume make the page run
        // onResume again; the text is expected to follow the new 8 %.
        up3.batteryPercent = 8; // the next report
        assertTrue(up3.save());
        management.pause().resume(); // the page refreshes
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = management.get().findViewById(R.id.aak);
        assertTrue(status.getText().toString(), status.isShown() && status.getText().toString().contains("battery"));
        management.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the icon drawn, as the status bar draws it: by its transparency alone
    public void bandNotificationIconAtALowBatteryHasItsOwnShape() {
        BluetoothAdapter.getDefaultAdapter().enable();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(UPService.class).create(); // the service the app starts: it shows the band's status
        // Index 0 holds the icon drawn at 80 % and index 1 the one at 8 %.
        Bitmap[] icons = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            DeviceInfo up3 = DeviceInfo.fromDb(User.getCurrent().xid, 0x4245);
            up3.batteryPercent = i == 0 ? 80 : 8; // as the band reports it
            assertTrue(up3.save());
            ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup(); // loads the band
            shadowOf(Looper.getMainLooper()).idle();
            // get(0) takes the first notification posted; its small icon is loaded as a drawable
            // and painted at 24 × 24 px.
            android.graphics.drawable.Drawable icon = shadowOf(notifications).getAllNotifications().get(0).getSmallIcon().loadDrawable(home.get());
            icons[i] = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 24, 24);
            icon.draw(new Canvas(icons[i]));
            home.pause().stop().destroy();
        }
        int differ = 0;
        // Only alpha is compared, pixel by pixel, over 24 × 24 = 576 pixels.
        for (int x = 0; x < 24; x++) for (int y = 0; y < 24; y++) if (Color.alpha(icons[0].getPixel(x, y)) != Color.alpha(icons[1].getPixel(x, y))) differ++;
        // 576 / 10 is 57 in integer division, so at least 57 pixels must differ in alpha, about 10
        // %.
        assertTrue(differ + " of 576 pixels differ", differ >= 576 / 10);
    }

    @Test
    public void originalUpsBandMenuTitleClaimsNoSleepMode() throws Exception {
        // Waits up to 200 × 50 ms = 10 s for ABDatabase; if it stays null, the next line throws
        // NullPointerException.
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) Thread.sleep(50); // opened at the app's start
        // What pairing an original UP (wired) leaves behind in place of the UP3: the band library's device, the app's band row
        ABDatabase.database().saveDevice(DeviceAdapter.create(Generator.create(0, "UP0000000001", 1, "1.0", null, null, null),
                (ActiveBandDatabaseImpl) ABDatabase.database()));
        // The Band row carries the library device's serial, the Armstrong type as its enum ordinal
        // and the current user's xid.
        Band up = new Band();
        up.bid = "UP0000000001";
        up.type = BandManager.BandType.Armstrong.ordinal();
        up.user_xid = User.getCurrent().xid;
        assertTrue(up.save());
        // The user's bid is switched only after the row saves, so Home is then built with this
        // band as the user's.
        User.getCurrent().bid = up.bid;
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        ((DrawerLayout) home.get().findViewById(R.id.ic)).openDrawer(Gravity.END, false); // the band menu
        shadowOf(Looper.getMainLooper()).idle();

        String title = ((TextView) home.get().findViewById(R.id.VR)).getText().toString();
        // Lower-cased, so sleep in any casing fails the test.
        assertFalse(title, title.toLowerCase().contains("sleep"));
        home.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the rows as drawn
    public void originalUpsBandMenuRowIconsShowOnTheirRows() throws Exception {
        // Same wait and band swap as in the title test above.
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) Thread.sleep(50); // opened at the app's start
        ABDatabase.database().saveDevice(DeviceAdapter.create(Generator.create(0, "UP0000000001", 1, "1.0", null, null, null),
                (ActiveBandDatabaseImpl) ABDatabase.database())); // an original UP in place of the UP3, as pairing leaves it
        Band up = new Band();
        up.bid = "UP0000000001";
        up.type = BandManager.BandType.Armstrong.ordinal();
        up.user_xid = User.getCurrent().xid;
        assertTrue(up.save());
        User.getCurrent().bid = up.bid;
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        ((DrawerLayout) home.get().findViewById(R.id.ic)).openDrawer(Gravity.END, false); // the band menu
        shadowOf(Looper.getMainLooper()).idle();

        // The menu with id Iq is drawn into its own bitmap, so positions below are made relative
        // to it.
        View menu = home.get().findViewById(R.id.Iq);
        Bitmap drawn = Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888);
        menu.draw(new Canvas(drawn));
        int[] at = new int[2], in = new int[2];
        menu.getLocationInWindow(in);
        for (int id : new int[]{R.id.tz, R.id.sT}) { // Stopwatch, Power nap
            View icon = home.get().findViewById(id);
            icon.getLocationInWindow(at);
            // x is the icon's left edge in menu-bitmap coordinates and y its middle; x - 2 reads
            // the row two pixels to the left.
            int x = at[0] - in[0], y = at[1] - in[1] + icon.getHeight() / 2;
            // The icon's centre must stand 3:1 from the row beside it; an icon flush with the
            // menu's left edge would put x - 2 below 0 and make getPixel throw.
            assertTrue(icon.isShown() && ColorUtils.calculateContrast(drawn.getPixel(x + icon.getWidth() / 2, y), drawn.getPixel(x - 2, y)) >= 3);
        }
        home.pause().stop().destroy();
    }

    @Test
    public void upMoveOwnerReachesHomeAndItsBandMenu() throws Exception {
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) Thread.sleep(50); // opened at the app's start
        // What pairing a UP Move leaves behind in place of the UP3: the band library's device, the app's band row
        ABDatabase.database().saveDevice(DeviceAdapter.create(Generator.create(14, "MOVE00000001", 1, "1.0", null, "00:11:22:33:44:14", null),
                (ActiveBandDatabaseImpl) ABDatabase.database()));
        // The row uses the Pele type ordinal and the same serial as the library device.
        Band move = new Band();
        move.bid = "MOVE00000001";
        move.type = BandManager.BandType.Pele.ordinal();
        move.user_xid = User.getCurrent().xid;
        assertTrue(move.save());
        User.getCurrent().bid = move.bid;
        BluetoothAdapter.getDefaultAdapter().enable(); // the band's icon then looks past a lost connection to the battery
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        ((DrawerLayout) home.get().findViewById(R.id.ic)).openDrawer(Gravity.END, false); // the band menu
        shadowOf(Looper.getMainLooper()).idle();

        TextView band = (TextView) home.get().findViewById(R.id.cz);
        // The name must be shown and end with UP Move.
        assertTrue(band.isShown() && band.getText().toString().endsWith("UP Move"));
        home.pause().stop().destroy();
    }

    @Test
    public void stopwatchButtonShowsOnlyWhereItStartsTheStopwatch() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubSettingsFragmentActivity.showStopwatch(host); // the band menu's stopwatch, with the UP3
        ActivityController<SubSettingsFragmentActivity> up3 = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The button with id db must show the ka string while the UP3 is the band.
        Button start = (Button) up3.get().findViewById(R.id.db);
        assertTrue(start.isShown() && start.getText().toString().equals(up3.get().getString(R.string.ka)));
        start.performClick(); // Bluetooth is off: asked to turn it on to start
        shadowOf(Looper.getMainLooper()).idle();
        // With Bluetooth off, a fragment tagged bluetoothdialog must be added rather than the
        // stopwatch starting.
        assertNotNull(up3.get().getFragmentManager().findFragmentByTag("bluetoothdialog"));
        up3.pause().stop().destroy();

        // an original UP in place of the UP3, whose stopwatch the panel leaves out
        for (int i = 0; i < 200 && ABDatabase.database() == null; i++) Thread.sleep(50);
        // Same swap to an original UP as in the tests above, after the same wait for the database.
        ABDatabase.database().saveDevice(DeviceAdapter.create(Generator.create(0, "UP0000000001", 1, "1.0", null, null, null),
                (ActiveBandDatabaseImpl) ABDatabase.database()));
        Band up = new Band();
        up.bid = "UP0000000001";
        up.type = BandManager.BandType.Armstrong.ordinal();
        up.user_xid = User.getCurrent().xid;
        assertTrue(up.save());
        User.getCurrent().bid = up.bid;
        // The stopwatch page is opened again, now with the original UP as the user's band.
        SubSettingsFragmentActivity.showStopwatch(host);
        ActivityController<SubSettingsFragmentActivity> original = Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The button with id db must exist but not be shown.
        assertFalse(original.get().findViewById(R.id.db).isShown());
        original.pause().stop().destroy();
    }

    @Test
    public void newUpBandsFirstSyncPageSaysWhatIsWrongThenTellsTheBatteryInWords() {
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        home.get().findViewById(R.id.Ml).performClick(); // "Set up a new band", then OK
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until no current band is left before looking for the wizard among the started
        // activities.
        StandInUsers.waitFor(() -> BandManager.getInstance().getCurrentBand() == null);
        Intent wizard;
        // Skips other starts until the wizard; if it never starts, getComponent() on null throws.
        do {
            wizard = shadowOf(home.get()).getNextStartedActivity();
        } while (!wizard.getComponent().getClassName().equals(UPWizardActivity.class.getName()));
        ActivityController<UPWizardActivity> setup = Robolectric.buildActivity(UPWizardActivity.class, wizard).setup();
        setup.get().showFragment(new PersonalizeBandFragment()); // as the UP band's plug-in step goes on
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> help = new ArrayList<>(); // the phone does not hear the band yet
        // Searches the latest dialog for the not-found text, case-insensitively; exactly one match
        // must exist and be shown.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(help,
                home.get().getString(R.string.plug_in_band_not_found), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(help.size() == 1 && help.get(0).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.em).performClick(); // CLOSE
        // Also reports hardware 1, firmware 1.0.0, not inaugural and one device in the database,
        // with setInauguralStopSync doing nothing.
        ActiveBand.getInstance().syncConnectedDeviceInfo(new ABDeviceInfo() { // the band on the jack, at 80 %
            public String getSerialNumber() { return "UP0000000001"; }
            public int getBatteryChargePercent() { return 80; }
            public int getHardwareVersion() { return 1; }
            public int getFirmwareVersionMajor() { return 1; }
            public int getFirmwareVersionMinor() { return 0; }
            public int getFirmwareVersionBuild() { return 0; }
            public boolean isInaugural() { return false; }
            public void setInauguralStopSync(boolean stop) { }
            public int getTotalDevicesInDatabase() { return 1; }
        });
        // The OK result ends the sync that the device info began.
        ActiveBand.getInstance().syncCompleted(ABDefs.ABResult.OK);
        TextView battery = setup.get().findViewById(R.id.XD);
        // The battery text fills later, so the test waits for any text before reading it.
        StandInUsers.waitFor(() -> battery.length() > 0);

        // The whole English sentence is compared, so the page must turn 80 % into exactly 8 days.
        assertEquals("Battery left for about 8 days", battery.getText().toString());
        setup.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void replacingTheBandUnpairsItOnceAndKeepsNoBand() throws Exception {
        // Run at once on this thread, with null as its second argument.
        new WhatsNewRequest(RuntimeEnvironment.getApplication(), null).run(); // the features Home fetches: analytics stored
        // Registered before Home is built, so no event from the replacement is missed.
        BandManager.getInstance().addBandListener(bandListener);
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();

        home.get().findViewById(R.id.Ml).performClick(); // the band menu's "add a new band", then OK to unpair the current one
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInUsers.waitFor(() -> bandEvents.contains(BandManager.BandEvent.BAND_DELETED)); // the band library forgot the band
        // Events are expected to be stored in the order saved, so once this one is found, the
        // unpair event saved before it should be there too.
        new AnalyticsEvent("after_replacement").save(); // stored after every event saved before it
        StandInUsers.waitFor(() -> AnalyticsTable.queryEvents("label = ?", new String[]{"after_replacement"}, null).length > 0);
        home.pause().stop().destroy();

        assertTrue(bandEvents.contains(BandManager.BandEvent.BAND_DELETED));
        // null means nothing is cached under the UP3's serial any more.
        assertNull(BandManager.getInstance().removeBandFromCache(SERIAL));
        // Exactly one unpaired event, so a second unpair fails the test just as none does.
        assertEquals(1, AnalyticsTable.queryEvents("label = ?", new String[]{"android.band.wireless.unpaired"}, null).length);
    }

    @Test
    public void bandPageOpenedWithNoBandLeftClosesItself() {
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
        home.get().findViewById(R.id.Ml).performClick(); // "Set up a new band", then OK
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Same wait as in the first-sync test, until no current band is left.
        StandInUsers.waitFor(() -> BandManager.getInstance().getCurrentBand() == null);

        ActivityController<BandManagementFragmentActivity> management = Robolectric.buildActivity(BandManagementFragmentActivity.class,
                new Intent(home.get(), BandManagementFragmentActivity.class)).setup(); // as restored after the unpair
        shadowOf(Looper.getMainLooper()).idle();

        // With no band left, the activity must already be finishing once setup is done.
        assertTrue(management.get().isFinishing());
        management.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    public void afterReplacingTheBandTheMenuHeaderNamesNoBand() {
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class).setup();

        home.get().findViewById(R.id.Ml).performClick(); // "Set up a new band", then OK
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the unpair before opening the menu, so the header is drawn with no band.
        StandInUsers.waitFor(() -> BandManager.getInstance().getCurrentBand() == null);
        ((DrawerLayout) home.get().findViewById(R.id.ic)).openDrawer(Gravity.END, false); // the band menu, back on Home
        shadowOf(Looper.getMainLooper()).idle();

        TextView words = (TextView) home.get().findViewById(R.id.NR);
        assertFalse(home.get().findViewById(R.id.cz).isShown()); // the old band's name
        // The text with id NR must be shown and equal the jO string exactly.
        assertTrue(words.isShown() && words.getText().toString().equals(home.get().getString(R.string.jO)));
        home.pause().stop().destroy();
    }
}
