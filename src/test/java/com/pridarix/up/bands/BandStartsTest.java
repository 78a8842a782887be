package com.pridarix.up.bands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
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

/** The band libraries the app starts with: a UP3 pairing, a watch user's band, the phone's own step counter. */
@RunWith(RobolectricTestRunner.class)
public class BandStartsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private UPWizardActivity bandSelection() {
        Intent join = new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", "SELECT_BAND_WIZARD");
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, join).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    @Test
    public void up3PairingReachesTheBleScan() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        UPWizardActivity wizard = bandSelection();

        wizard.findViewById(R.id.AD).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // What the UP3 pairing screen's search (AbstractPairingFragment.searchForBands) starts.
        BandManager.getInstance().startPairing(OOBESelectedBandType.getInstance().getBandType());

        // The scan starts on the band library's own thread.
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (int i = 0; i < 50 && scanner.getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void watchUsersBandLoads() {
        User user = SignedIn.user();
        Band.createAndroidWear("watch-1").save();
        user.bid = "watch-1";
        assertTrue(User.builder.updateWhereEquals(ArmstrongProvider.getDatabase(), user, "xid"));
        User.setCurrent(null);

        JBand band = BandManager.getInstance().getCurrentBand();

        assertTrue(band instanceof BandAndroidWear);
    }

    @Test
    public void bandlessSetupOpensGoalsOnAPhoneWithAStepCounter() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        UPWizardActivity wizard = bandSelection();

        wizard.findViewById(R.id.AG).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(GoalsSettingFragmentActivity.class.getName(), next.getComponent().getClassName());
    }
}
