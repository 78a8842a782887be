/*
 * Starts a firmware upgrade when a broadcast with FirmwareUpdater's start-upgrade action arrives.
 * It fetches the current band from BandManager, hands it to FirmwareUpdater to download and stage
 * firmware, then records a system event. Any other action is only logged.
 */
package com.pridarix.up.bands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.framework.utils.JBLog;

public class FirmwareControlReceiver extends BroadcastReceiver {

    private static final String TAG = FirmwareControlReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionStr = intent.getAction();

        JBLog.debug(TAG, "Action = " + actionStr);

        if (actionStr != null && FirmwareUpdater.ACTION_START_FIRMWARE_UPGRADE.equals(actionStr)) {
            JBand jb = BandManager.getInstance().getCurrentBand();
            // With no current band, nothing is downloaded and no event is recorded.
            if (jb != null) {
                FirmwareUpdater.getInstance().downloadAndStageFirmware(jb);
                // The event is recorded only after downloadAndStageFirmware returns.
                SystemEvent.didStartFirmwareUpgrade();
            }
        }
    }
}
