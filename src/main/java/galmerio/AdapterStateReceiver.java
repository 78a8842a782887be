/*
 * Hands Bluetooth adapter state changes from the Android broadcast system to a single scanner
 * given at construction; the receiver keeps no state of its own.
 */
package galmerio;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes Bluetooth adapter on/off broadcasts (ACTION_STATE_CHANGED) to its scanner.
 */
class AdapterStateReceiver extends BroadcastReceiver {

    private final BluetoothScanner scanner;

    AdapterStateReceiver(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            // A broadcast without EXTRA_STATE reaches the scanner as BluetoothAdapter.ERROR.
            scanner.onAdapterStateChanged(
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
