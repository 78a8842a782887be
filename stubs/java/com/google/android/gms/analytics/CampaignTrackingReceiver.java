/*
 * Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (Play services Analytics): not the
 * library; no registry serves it. This build sends nothing to Google Analytics: the install referrer is
 * logged and dropped.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            return;
        }
        Log.i("CampaignTrackingReceiver", "referrer not reported (no Analytics in this build): "
                + intent.getStringExtra("referrer"));
    }
}
