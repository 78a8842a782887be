package com.pridarix.up.duel;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.duel.DuelInvitationRequest;
import com.pridarix.up.api.duel.DuelRequest;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelInvite;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.jbasynctask.ArmstrongTask;

/**
 * Broadcast receiver that accepts or declines the duel invite.
 */
public class DuelRemoteInviteHandler extends BroadcastReceiver {

    public static final String ACCEPT_ACTION = "accept";
    public static final String DECLINE_ACTION = "decline";
    private static final String TAG = DuelRemoteInviteHandler.class.getSimpleName();

    private final static String ACTION_EXTRA = "DuelRemoteInviteHandler@Action";
    private final static String INVITE_ID_EXTRA = "DuelRemoteInviteHandler@InviteId";

    /**
     * Both extras must be present, or no request is made and only an error is logged. The invite
     * id from the intent is used to fetch the duel and later as the duel xid for the detail
     * screen.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.hasExtra(ACTION_EXTRA) && intent.hasExtra(INVITE_ID_EXTRA)) {
            final String action = intent.getStringExtra(ACTION_EXTRA);
            final String inviteId = intent.getStringExtra(INVITE_ID_EXTRA);
            // retrieve the duel, then update its first invite
            JBLog.debug(TAG, "Duel invite handler, retrieving duel.");
            // The intent does not carry the invite's own xid. The duel is fetched first, and the
            // update uses the xid of its first entry in match_invites.
            new DuelRequest(context, inviteId, new ArmstrongTask.OnTaskResultListener<Duel>() {
                @Override
                public void onResult(Duel duel, ArmstrongTask<Duel> task) {

                    // A null duel or an empty invite list ends here silently: nothing is logged
                    // and the notification stays.
                    if (duel != null && duel.match_invites.size() > 0) {
                        final DuelInvite invite = duel.match_invites.get(0);
                        // Action strings are compared exactly. Any other value is logged, and no
                        // update is sent.
                        if (ACCEPT_ACTION.equals(action)) {
                            JBLog.debug(TAG, "Accepting the duel invite.");
                            // accept the duel
                            final DuelInvitationRequest.UpdateDuelInvitationRequest inviteRequest = new DuelInvitationRequest.UpdateDuelInvitationRequest(context, invite.xid, DuelInvite.Status.accepted, new AcceptInviteResponseHandler(context, inviteId));
                            inviteRequest.enqueue();
                        } else if (DECLINE_ACTION.equals(action)) {
                            JBLog.debug(TAG, "Declining the duel invite.");
                            // decline the duel
                            final DuelInvitationRequest.UpdateDuelInvitationRequest inviteRequest = new DuelInvitationRequest.UpdateDuelInvitationRequest(context, invite.xid, DuelInvite.Status.rejected, new DeclineResponseHandler(context));
                            inviteRequest.enqueue();
                        } else {
                            JBLog.error(TAG, "Invalid duel invite action");
                        }
                    }
                }
            }).enqueue();
        } else {
            JBLog.error(TAG, "Could not modify invite, no the intent is missing data.");
        }
    }

    /**
     * Builds an explicit intent for this receiver with both extras set, so onReceive's check
     * passes. A null inviteId still counts for hasExtra, because the key is stored.
     */
    public static Intent createAcceptIntent(Context context, final String inviteId) {
        Intent intent = new Intent(context, DuelRemoteInviteHandler.class);
        intent.putExtra(ACTION_EXTRA, ACCEPT_ACTION);
        intent.putExtra(INVITE_ID_EXTRA, inviteId);
        return intent;
    }

    /**
     * Same as createAcceptIntent, but with the decline action.
     */
    public static Intent createDeclineIntent(Context context, final String inviteId) {
        Intent intent = new Intent(context, DuelRemoteInviteHandler.class);
        intent.putExtra(ACTION_EXTRA, DECLINE_ACTION);
        intent.putExtra(INVITE_ID_EXTRA, inviteId);
        return intent;
    }

    /**
     * Handler that manages server response of a duel invitation update.
     */
    private class DeclineResponseHandler implements ArmstrongTask.OnTaskResultListener<DuelInvite> {
        private final Context context;

        public DeclineResponseHandler(Context context) {
            this.context = context;
        }

        /**
         * Handles the server response of a duel invitation update request, and dismisses the duel notification
         * from the notification bar.
         * @param duelInvite updated duel invitation
         * @param task request task, not-used
         */
        @Override
        public void onResult(DuelInvite duelInvite, ArmstrongTask<DuelInvite> task) {
            if (duelInvite != null) {
                JBLog.debug(TAG, "invite declined.");
                final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // cancel(int) removes only a notification posted under this same id with no tag.
                // The value is repeated in AcceptInviteResponseHandler, and both must stay equal.
                final int notificationId = 12561402; // id of the duel notification
                manager.cancel(notificationId);
            } else {
                JBLog.error(TAG, "could not decline the invite.");
            }
        }
    }

    /**
     * Handler that manages server response of a duel invitation update.
     */
    private class AcceptInviteResponseHandler implements ArmstrongTask.OnTaskResultListener<DuelInvite> {
        private final Context context;
        private final String inviteId;

        private AcceptInviteResponseHandler(Context context, final String inviteId) {
            this.context = context;
            this.inviteId = inviteId;
        }

        /**
         * Handles the server response of a duel invitation update request. It dismisses the duel notification
         * from the notification bar and opens the duel details view.
         * @param duelInvite updated duel invitation
         * @param task request task, not-used
         */
        @Override
        public void onResult(DuelInvite duelInvite, ArmstrongTask<DuelInvite> task) {
            // A null result means the update failed. The notification stays and no screen opens.
            if (duelInvite != null) {
                JBLog.debug(TAG, "invite accepted.");

                // cancel the notification from the notification bar
                final NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                final int notificationId = 12561402; // id of the duel notification
                manager.cancel(notificationId);

                // display the duel details page
                final Intent duelIntent = new Intent(context, DuelDetailActivity.class);
                duelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // broadcast receiver needs this flag to activate an activity
                // The id taken from the intent is passed as the duel xid, not duelInvite.xid.
                DuelDetailActivity.putDuelXidExtra(duelIntent, inviteId);
                context.startActivity(duelIntent);

            } else {
                JBLog.error(TAG, "could not accept the invite.");
            }
        }
    }
}
