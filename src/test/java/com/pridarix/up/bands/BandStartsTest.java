/*
 * Runs under Robolectric to check how the app picks a band and starts tracking. Pairing a UP3 from
 * the band selection wizard reaches a Bluetooth LE scan. An Android Wear band, whether stored for
 * the user or reported by a watch over the wearable data layer, becomes a BandAndroidWear.
 * Choosing AG on a phone with a step counter leads to the profile step during Join. From Home, the
 * same choice leaves the phone as the tracker with no current band. The tests mostly click a
 * wizard view and then idle the main looper, so that posted fragment and activity work runs before
 * anything is asserted.
 */
package com.pridarix.up.bands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.pridarix.framework.wearlink.DataLinkManager;
import com.pridarix.framework.wearlink.wearmodel.WearableSettings;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.UPService;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.OOBEUserProfileFragment;
import com.pridarix.up.oobe.UPWizardActivity;
import com.pridarix.up.oobe.OOBESelectedBandType;
import com.pridarix.up.settings.GoalsSettingFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;

/** The band libraries the app starts with: a UP3 pairing, a watch user's band, the phone's own step counter. */
@RunWith(RobolectricTestRunner.class)
public class BandStartsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens the wizard straight at its band selection step through the FIRST_FRAGMENT extra. The
     * looper is idled so that step's views exist before a test clicks them.
     */
    private UPWizardActivity bandSelection() {
        Intent join = new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", "SELECT_BAND_WIZARD");
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, join).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    @Test
    public void up3PairingReachesTheBleScan() throws Exception {
        // getBluetoothLeScanner gives no scanner while the adapter is off, so LE support is
        // declared and the adapter is enabled first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        UPWizardActivity wizard = bandSelection();

        wizard.findViewById(R.id.AD).performClick();
        // Runs the click's posted work before pairing is started below.
        shadowOf(Looper.getMainLooper()).idle();
        // What the UP3 pairing screen's search (AbstractPairingFragment.searchForBands) starts.
        BandManager.getInstance().startPairing(OOBESelectedBandType.getInstance().getBandType());

        // The scan starts on the band library's own thread.
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Polls up to 50 times at 100 ms, about five seconds in all, and stops as soon as a
        // callback is registered from the library's thread.
        for (int i = 0; i < 50 && scanner.getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Exactly one callback means a single scan was started.
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void theAppHoldsTheMicrophoneAWiredBandIsHeardBy() {
        // Granted at install with the manifest's other permissions: the app asks for none as it runs
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void watchUsersBandLoads() {
        User user = SignedIn.user();
        // Stores a watch band and points the signed-in user's bid at it; the update is keyed on
        // xid and must report success.
        Band.createAndroidWear("watch-1").save();
        user.bid = "watch-1";
        assertTrue(User.builder.updateWhereEquals(ArmstrongProvider.getDatabase(), user, "xid"));
        User.setCurrent(null);

        JBand band = BandManager.getInstance().getCurrentBand();

        assertTrue(band instanceof BandAndroidWear);
    }

    @Test
    public void aWatchReportingStepsBecomesTheBand() {
        User user = SignedIn.user();
        DataMap settings = new DataMap();
        // Serializes the watch settings for the signed-in user into the map, carrying the user's
        // xid and current step goal.
        new WearableSettings(true, true, user.xid, 0, 0, false, User.getCurrent().up_goals().move.steps).toDataMap(settings);
        // The URI's host, watch-2, is the node the band should be created for.
        DataItem item = new DataItem() { // the watch's settings item, as Play services hands it on
            public Uri getUri() { return Uri.parse("wear://watch-2/settings"); }
            public byte[] getData() { return settings.toByteArray(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEvent changed = new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };

        // Hands the change to the data link exactly as the wearable listener receives it, inside a
        // successful buffer.
        DataLinkManager.getInstance(app).onDataChanged(new DataEventBuffer(Status.RESULT_SUCCESS, Collections.singletonList(changed)));
        // Waits until the database holds a band row whose bid is the watch's node.
        StandInUsers.waitFor(() -> Band.builder.query(ArmstrongProvider.getDatabase(), "bid", "watch-2").length > 0);

        // removeBandFromCache returns the cached band for watch-2, which must have been built as
        // an Android Wear band.
        assertTrue(BandManager.getInstance().removeBandFromCache("watch-2") instanceof BandAndroidWear);
    }

    @Test
    public void joinWithNoBandOnAPhoneWithAStepCounterSignsUpThroughTheProfileStep() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Gives the phone a step counter sensor so that choosing no band has a tracker to fall
        // back on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        User.setCurrent(new User()); // as the sign-in screen leaves it before Join
        UPWizardActivity wizard = bandSelection();

        wizard.findViewById(R.id.AG).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Checks which fragment fills the wizard's container mM after the click.
        assertTrue(wizard.getFragmentManager().findFragmentById(R.id.mM) instanceof OOBEUserProfileFragment);
    }

    @Test
    public void noBandFromHomeLeavesThePhoneAsTheTracker() throws Exception {
        StandInUsers me = StandInUsers.signUp();
        try {
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
            Robolectric.buildService(UPService.class).create(); // the service the app starts
            HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
            home.findViewById(R.id.Ml).performClick(); // the right rail's "add a new band"
            // Builds the wizard from the intent Home started, not from a hand-made one, so the
            // wizard gets the same extras Home's click gave it.
            UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // Here, unlike during Join, the AG choice starts another activity, the goals screen
            // read below.
            wizard.findViewById(R.id.AG).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(wizard).getNextStartedActivity();
            GoalsSettingFragmentActivity goals = Robolectric.buildActivity(GoalsSettingFragmentActivity.class, next).setup().get();
            SeekBar steps = (SeekBar) goals.findViewById(R.id.Bw).findViewById(R.id.Kv);
            // Fires the slider callback as a user drag would, with progress 20.
            shadowOf(steps).getOnSeekBarChangeListener().onProgressChanged(steps, 20, true);
            shadowOf(goals).clickMenuItem(123); // Save

            // Saving must set the 12000-step goal, turn the collector's co-processor on, and set
            // the motion sensor setting, while leaving no current band.
            assertEquals(12000, User.getCurrent().up_goals().move.steps);
            assertTrue(BandlessStepCollector.getInstance().isCoProcessorOn());
            assertTrue(ApplicationSettings.getEvent(me.user.xid).motion_sensor_setting);
            assertEquals(null, BandManager.getInstance().getCurrentBand());
        } finally {
            me.stop();
        }
    }
}
