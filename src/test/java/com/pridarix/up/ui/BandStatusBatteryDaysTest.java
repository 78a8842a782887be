/*
 * Robolectric test that writes by hand the records a paired band leaves, then opens Home and its
 * end drawer and reads the battery text. The band SDK is initialised before each test and shut
 * down after it, and the current user is cleared so later tests start signed out. The device row,
 * the band row and the user's bid are all in place before Home is built, and the getCurrentBand
 * check confirms that they resolve to a BandSparta.
 */
package com.pridarix.up.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.pridarix.ble.common.DeviceInfo;
import com.pridarix.ble.sparta.SpartaLibrary;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandSparta;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The band drawer of the hub shows the stored UP3's days of battery life next to its level. */
@RunWith(RobolectricTestRunner.class)
public class BandStatusBatteryDaysTest {

    @Before
    public void setUp() {
        SpartaLibrary.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void signOut() {
        SpartaLibrary.shutdown();
        User.setCurrent(null);
    }

    @Test
    public void bandDrawerShowsBatteryDays() {
        // The user's xid ties together the SDK user, the SDK device row and the app's band row.
        User user = SignedIn.user();
        // What pairing leaves behind: the band SDK's device row, the app's band row, the user's bid.
        SpartaManager.getInstance().setUser(user.xid);
        // Each save() is asserted, so a failed insert stops the test here rather than at the text
        // check.
        DeviceInfo stored = new DeviceInfo();
        stored.userXid = user.xid;
        stored.active = true;
        stored.key = "pairing-key";
        stored.serialNumber = "0123456789ABC017";
        stored.serialHash = 0x4245;
        // 69 / 21.2766 is about 3.24, which the expected text shows as 3.
        stored.batteryPercent = 69; // the configuration's drain model x / 21.2766: three days
        assertTrue(stored.save());
        Band band = new Band();
        // bid and serialHash repeat the values of the device row saved above.
        band.bid = "0123456789ABC017";
        band.serialHash = 0x4245;
        band.version = "1.3.9";
        band.type = BandManager.BandType.Thorpe.ordinal();
        band.user_xid = user.xid;
        assertTrue(band.save());
        // Only the in-memory current user gets the bid; nothing here saves it.
        User.getCurrent().bid = band.bid;
        assertTrue(BandManager.getInstance().getCurrentBand() instanceof BandSparta);

        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
        // Idling the main looper runs the work Home posted during setup before the drawer is
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        // the band drawer swiped open from the right edge
        ((DrawerLayout) home.findViewById(R.id.ic)).openDrawer(Gravity.END, false);
        shadowOf(Looper.getMainLooper()).idle();

        TextView level = (TextView) home.findViewById(R.id.NR);
        // The expected text nests one formatted resource inside another, with 3 as the inner
        // argument, so it follows the app's own strings.
        assertEquals(home.getString(R.string.ay, home.getString(R.string.aC, 3)), level.getText().toString());
    }
}
