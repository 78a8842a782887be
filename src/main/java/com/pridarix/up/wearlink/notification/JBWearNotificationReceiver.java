/*
 * Handles the broadcasts fired by a pledge notification's buttons, tap and dismissal. Accept and
 * decline also enqueue a server request, while dismissal and open-on-phone act only locally. Each
 * recognised action marks the stored pledge as notified, refreshes the score cache, cancels the
 * notification by type and broadcasts ACTION_PLEDGE_UPDATED. Open-on-phone then starts the home
 * screen.
 */
package com.pridarix.up.wearlink.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.main.HomeFragmentActivity;

public class JBWearNotificationReceiver extends BroadcastReceiver {
    public static final int PENDING_REQUEST_CODE = 20000;

    public static final String ACTION_PLEDGE_ACCEPT = "com.pridarix.upopen.wearable.notifications.PLEDGE_ACCEPT";
    public static final String ACTION_PLEDGE_DECLINE = "com.pridarix.upopen.wearable.notifications.PLEDGE_DECLINE";
    public static final String ACTION_PLEDGE_DELETE = "com.pridarix.upopen.wearable.notifications.PLEDGE_DELETE";
    /**
     * Sent by this receiver after any handled action, with no xid or type attached.
     */
    public static final String ACTION_PLEDGE_UPDATED = "com.pridarix.upopen.wearable.notifications.PLEDGE_UPDATED";
    public static final String ACTION_PLEDGE_OPEN_ON_PHONE = "com.pridarix.upopen.wearable.notifications.PLEDGE_OPEN_ON_PHONE";

    public static final String EXTRA_PLEDGE_XID = "com.pridarix.upopen.wearable.notifications.PLEDGE_XID";
    public static final String EXTRA_PLEDGE_TYPE = "com.pridarix.upopen.wearable.notifications.PLEDGE_TYPE";

    public final static String TAG = JBWearNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        JBLog.debug(TAG, "receive onReceive");
        String pledgeXid = intent.getStringExtra(EXTRA_PLEDGE_XID);
        String pledgeType = intent.getStringExtra(EXTRA_PLEDGE_TYPE);

        // Intents without an xid are ignored, and an action matching none of the four constants
        // changes nothing.
        if (pledgeXid != null) {
            boolean needToUpdatePledge = false;
            boolean shouldOpenOnPhone = false;
            ArmstrongRequest<Pledge> request = null;

            if (intent.getAction().equals(ACTION_PLEDGE_ACCEPT)) {
                JBLog.debug(TAG, "receive PLEDGE_ACCEPT");
                request = new PledgeRequest.PledgeAcceptRequest(context, pledgeXid, null);
                needToUpdatePledge = true;
            } else if (intent.getAction().equals(ACTION_PLEDGE_DECLINE)) {
                JBLog.debug(TAG, "receive PLEDGE_DECLINE");
                request = new PledgeRequest.PledgeDeclineRequest(context, pledgeXid, null);
                needToUpdatePledge = true;
            } else if (intent.getAction().equals(ACTION_PLEDGE_DELETE)){
                JBLog.debug(TAG, "receive PLEDGE_DELETE");
                needToUpdatePledge = true;
            } else if (intent.getAction().equals(ACTION_PLEDGE_OPEN_ON_PHONE)){
                JBLog.debug(TAG, "receive PLEDGE_DELETE");
                needToUpdatePledge = true;
                shouldOpenOnPhone = true;
            }

            // The request is enqueued before the local update, and the update steps below do not
            // use its result.
            if (request != null) {
                request.enqueue();
            }

            if (needToUpdatePledge) {
                Pledge pledge = Pledge.getPledge(pledgeXid);
                // A pledge missing from local storage skips the save, but the notification is
                // still cancelled and the update still broadcast.
                if (pledge != null) {
                    JBLog.debug(TAG, "receive save pledge notified to true");
                    pledge.notified = true;
                    pledge.save();
                    Score.refreshPledgeInCache(pledge);
                }

                // Uses the type extra, not the xid, because notification ids come from the type; a
                // null type skips the cancel.
                JBWearNotificationManager.cancelPledgeNotification(context, pledgeType);
                context.sendBroadcast(new Intent(ACTION_PLEDGE_UPDATED));
            }

            if (shouldOpenOnPhone) {
                Intent prntIntent = new Intent(context, HomeFragmentActivity.class);
                // Needed because a receiver's context is not an Activity, so the activity must
                // start in a new task.
                prntIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(prntIntent);
            }
        }
    }
}
