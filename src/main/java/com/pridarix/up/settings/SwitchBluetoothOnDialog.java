/*
 * Asks whether to turn Bluetooth on. The positive button calls turnOnBluetooth, and the negative
 * one only logs. If an adapter exists and is off, a cancelable progress dialog calls enable() and
 * listens to BandManager events until Bluetooth reports on, discovery starts or a band connects,
 * then dismisses itself. On dismiss and on detach from the window, the listener is removed and the
 * outer progressDialog field is cleared.
 */
package com.pridarix.up.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;

public class SwitchBluetoothOnDialog extends DialogFragment {

    private class TurningBTOnProgress extends ProgressDialog implements BandManager.OnBandEventListener {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        public TurningBTOnProgress(Context context) {
            super(context);
        }

        @Override
        public void show() {
            super.show();

            // Registered before enable() so the listener is already in place when the resulting
            // state change arrives.
            BandManager.getInstance().addBandListener(this);

            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }

            // Set inside show, so any dismissal, including a user cancel, unregisters the listener
            // and clears the outer field.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    BandManager.getInstance().removeBandListener(TurningBTOnProgress.this);
                    progressDialog = null;
                }
            });
        }


        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            BandManager.getInstance().removeBandListener(this);
            progressDialog = null;
        }

        @Override
        public void onBandEvent(BandManager.BandEvent event, JBand band) {
            // A BT_STATE_CHANGE with the adapter still off breaks out and keeps waiting. Once the
            // adapter is on, it falls through to the dismiss shared with DISCOVERY_STARTED and
            // CONNECTED. Other events are ignored.
            switch (event) {
                case BT_STATE_CHANGE:
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        break;
                    }
                case DISCOVERY_STARTED:
                case CONNECTED:
                    JBLog.debug(logTag, "AppCONNECT: STATE: " + event);
                    BandManager.getInstance().removeBandListener(this);
                    dismiss();
            }
        }
    }

    private static final String logTag = "SwitchBluetoothOnDialog";
    TurningBTOnProgress progressDialog;


    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.aQ))
            .setPositiveButton(R.string.aP, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    turnOnBluetooth();
                }
            })
            .setNegativeButton(R.string.aO, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    JBLog.debug(logTag, "Ignoring it");
                }
            })
            .create();
    }

    private void turnOnBluetooth() {
        JBLog.debug(logTag, "Turning Bluetooth On");

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // If Bluetooth is already on, or there is no adapter, the prompt closes without showing progress.
        if (adapter == null || adapter.isEnabled()) {
            dismiss();
            return;
        }

        // Cancelable, so Back can close it before Bluetooth comes on. The dismiss listener set in
        // show then removes the band listener.
        progressDialog = new TurningBTOnProgress(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.aN));
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
}
