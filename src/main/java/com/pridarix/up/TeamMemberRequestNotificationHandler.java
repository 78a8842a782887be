/*
 * Handles the accept and decline actions of a team invitation notification. The two static
 * factories build explicit intents aimed at this receiver, and onReceive reads the action back,
 * dismisses the request notification and enqueues the matching invitation task. Accept needs an
 * invitation xid and decline needs a sender id; an intent that lacks the one its action needs does
 * nothing.
 */
package com.pridarix.up;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.TeamInvitationTask;

public class TeamMemberRequestNotificationHandler extends BroadcastReceiver {

    /**
     * This is the notification id cancelled here when either action runs.
     */
    public static final int REQUEST_NOTIFICATION_ID = 9474192;
    public static final int ALT_NOTIFICATION_ID = 9474219;
    public static final int THIRD_NOTIFICATION_ID = 9474234;

    public static final String EXTRA_ACTION = "TeamMemberRequestNotificationHandler@Action";
    public static final String EXTRA_SENDER_ID = "TeamMemberRequestNotificationHandler@SenderId";
    public static final String EXTRA_INVITATION_XID = "TeamMemberRequestNotificationHandler@InvitationXid";

    public static final String ACTION_ACCEPT = "member_accept_action";
    public static final String ACTION_DECLINE = "member_decline_action";
    private static final String TAG = TeamMemberRequestNotificationHandler.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action extra are only logged. Intents that have one are dropped
        // silently when there is no connection or when the action is neither accept nor decline.
        if (intent != null && intent.hasExtra(EXTRA_ACTION)) {
            if (ConnectionListener.isConnected()) {
                String action = intent.getStringExtra(EXTRA_ACTION);
                if (action.equals(ACTION_ACCEPT)) {
                    if (intent.hasExtra(EXTRA_INVITATION_XID)) {
                        NotificationManager mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(REQUEST_NOTIFICATION_ID);
                        
                        TeamInvitationTask.AcceptTeamInvitation task = new
                                TeamInvitationTask.AcceptTeamInvitation(context, "@me");
                        task.appendInvitationXid(intent.getStringExtra(EXTRA_INVITATION_XID));
                        task.enqueue();
                    }
                } else if (action.equals(ACTION_DECLINE)) {
                    if (intent.hasExtra(EXTRA_SENDER_ID)) {
                        NotificationManager mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(REQUEST_NOTIFICATION_ID);
                        String senderId = intent.getStringExtra(EXTRA_SENDER_ID);
                        TeamInvitationTask.RejectTeamInvitation task = new TeamInvitationTask.RejectTeamInvitation(context, senderId);
                        task.enqueue();
                    }
                }
            }
        } else {
            JBLog.debug(TAG, "the intent is missing data.");
        }
    }

    /**
     * Returns null when xid is null or empty, so callers must check before wrapping the intent;
     * the accept action and the xid travel as extras.
     */
    public static Intent createAcceptIntent(Context context, String xid) {
        Intent intent = null;
        if (xid != null && !xid.isEmpty()) {
            intent = new Intent(context, TeamMemberRequestNotificationHandler.class);
            intent.putExtra(EXTRA_ACTION, ACTION_ACCEPT);
            intent.putExtra(TeamMemberRequestNotificationHandler.EXTRA_INVITATION_XID, xid);
        }
        return intent;
    }

    /**
     * Follows the same contract as createAcceptIntent and returns null for a null or empty sender
     * id.
     */
    public static Intent createDeclineIntent(Context context, String senderId) {
        Intent intent = null;
        if (senderId != null && !senderId.isEmpty()) {
            intent = new Intent(context, TeamMemberRequestNotificationHandler.class);
            intent.putExtra(EXTRA_ACTION, ACTION_DECLINE);
            intent.putExtra(TeamMemberRequestNotificationHandler.EXTRA_SENDER_ID, senderId);
        }
        return intent;
    }
}
