/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver (GCM client helper library, gcm.jar): not the
 * library; no registry serves it. Declared in the manifest for the C2DM REGISTRATION/RECEIVE actions, it hands
 * each intent to the app's service <package>.GCMIntentService, as the library does.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context, intent, getGCMIntentServiceClassName(context));
        setResult(Activity.RESULT_OK, null, null);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
