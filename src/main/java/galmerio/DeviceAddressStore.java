/*
 * Keeps a persisted set of Bluetooth device addresses in the FPBC shared preferences, cleared
 * whenever the OS build fingerprint changes. init must run before rememberDevice; otherwise
 * rememberDevice finds both static fields null.
 */
package galmerio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telnonex.support.AppContext;
import com.telnonex.support.Logger;

import java.util.HashSet;
import java.util.Set;

class DeviceAddressStore {
    private static final Logger LOG = Logger.forClass(DeviceAddressStore.class);
    private static SharedPreferences prefs;
    private static Set knownAddresses;

    static void init() {
        prefs = AppContext.getContext().getSharedPreferences("FPBC", Context.MODE_PRIVATE);

        // purge the stored addresses when the OS build changes
        if (!prefs.getString("version", "").equals(Build.FINGERPRINT)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putString("version", Build.FINGERPRINT);
            editor.apply();
            knownAddresses = new HashSet();
        } else {
            // Copied into a new HashSet so later additions don't modify the set instance the
            // preferences returned.
            knownAddresses = new HashSet(prefs.getStringSet("device_addresses", new HashSet()));
        }
    }

    static void rememberDevice(GattBand band) {
        String address = band.getDevice().getAddress();
        // Writes only for an address not yet known; apply saves in the background.
        if (!knownAddresses.contains(address)) {
            knownAddresses.add(address);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet("device_addresses", knownAddresses);
            edit.apply();
        }
    }
}
