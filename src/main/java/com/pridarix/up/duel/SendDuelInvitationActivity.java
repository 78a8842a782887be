/*
 * Shows one duel opponent with their name, picture and win/loss record, and lets the user either
 * send them a new invitation or act on an existing one. Callers fill the launching Intent through
 * the static put*Extras helpers. onCreate reads those extras to choose between invite mode (no
 * invite xid) and pending-invite mode, and it requests the duel record. onResume fetches the
 * invite again to show when it expires. Each button starts a request behind a shared
 * ProgressDialog, and the response handlers dismiss it, then either finish with RESULT_OK or stay
 * open with a toast.
 */
package com.pridarix.up.duel;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.api.duel.DuelInvitationRequest;
import com.pridarix.up.api.duel.DuelRecordRequest;
import com.pridarix.up.datamodel.duel.DuelInvite;
import com.pridarix.up.datamodel.duel.DuelRecord;
import com.pridarix.up.jbframework.JBFragmentActivity;
import com.pridarix.up.utils.ActionbarUtils;
import com.pridarix.up.utils.Common;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * This is the activity to send and receive duel invitations.
 * If an invitation is pending, this activity displays
 * the pending invitation and allows the invited user
 * to accept or reject it.
 * If there is no pending invitation, this activity
 * also displays the user that you should invite.
 *
 */
public class SendDuelInvitationActivity extends JBFragmentActivity implements View.OnClickListener {

    /**
     * Keys for the Intent extras; the three put*Extras helpers write them and readIntentExtras
     * reads them back, so changing a key here changes both sides at once.
     */
    private static final String EXTRA_INVITE_XID = "SendDuelInvitationActivity#inviteXid";

    private static final String EXTRA_OPPONENT_XID = "SendDuelInvitationActivity#opponentXid";

    private static final String EXTRA_OPPONENT_FIRST = "SendDuelInvitationActivity#opponentFirst";

    private static final String EXTRA_OPPONENT_NAME = "SendDuelInvitationActivity#opponentName";

    private static final String EXTRA_OPPONENT_PIC_URL = "SendDuelInvitationActivity#opponentPicURL";

    private static final String EXTRA_MY_XID = "SendDuelInvitationActivity#myXid";

    private static final String EXTRA_INITIATOR = "SendDuelInvitationActivity#initiator";

    private static final String EXTRA_DURATION = "SendDuelInvitationActivity#duration";

    private static final String EXTRA_PRIVACY_PRIVATE = "SendDuelInvitationActivity#privacyPrivate";

    /**
     * Error-type strings compared against ArmstrongRequest.getErrorType() in the response
     * handlers: max_challenges_reached picks a dedicated toast after a failed send, and
     * invalid_state picks the invalid-state messages or, for a rejection, closes the screen.
     */
    private static final String ERROR_MAX_CHALLENGES = "max_challenges_reached";
    private static final String ERROR_INVALID_STATE = "invalid_state";

    /**
     * Used when the Intent has no duration extra; readIntentExtras shows durations in hours by
     * integer division, so 1440 minutes appears as 24.
     */
    private static final int DEFAULT_DURATION_MINUTES = 24 * 60; // One day
    /**
     * A single transformation instance, shared by both Picasso loads of the avatar.
     */
    private final Transformation roundedBorderTransform = new RoundedBorderTransformation();

    /**
     * Shared by sendInvitation and updateInvite, which assign it before enqueuing; each response
     * handler dismisses whichever dialog was stored last.
     */
    private ProgressDialog progressDialog;

    // views
    private TextView inviteHintView;

    private TextView statusTextView;

    private TextView inviteStatusView;

    private TextView expirationView;

    private ImageView opponentAvatarView;

    private TextView opponentNameView;

    /**
     * Checked means public: readIntentExtras checks it when the private extra is false, and
     * sendInvitation sends the negated state.
     */
    private Switch privacySwitch;

    // params
    private String inviteXid;

    /**
     * Read from the Intent; used both as the invitation target and as the key for the duel record
     * request.
     */
    private String opponentXid;

    private String myXid;

    /**
     * Inserted into the status texts and toasts; getStringExtra gives null when the Intent lacks
     * this extra.
     */
    private String opponentFirstName;
    /**
     * These two handlers are created once per activity, while the update handler is built per
     * request because it carries the target status.
     */
    private final TaskHandler<DuelInvite> sendResponseHandler =
            new SendDuelInvitationResponseHandler();
    private final TaskHandler<DuelInvite> getInviteResponseHandler =
            new GetInviteResponseHandler();

    /**
     * Overwritten by readIntentExtras and passed unchanged to the send request.
     */
    private int durationMinutes = DEFAULT_DURATION_MINUTES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_duel_invitation);

        // title and up navigation
        ActionBar actionBar = getActionBar();
        // The title and up arrow are set only when the window has an action bar.
        if (actionBar != null) {
            ActionbarUtils.setActionBarTitle(this, R.string.send_duel_invitation_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Views must be looked up before readIntentExtras runs, because it sets their text and
        // visibility.
        inviteHintView = (TextView) findViewById(R.id.invite_hint);
        inviteStatusView = (TextView) findViewById(R.id.invite_status);
        expirationView = (TextView) findViewById(R.id.invite_expiration);
        opponentAvatarView = (ImageView) findViewById(R.id.opponent_avatar);
        opponentNameView = (TextView) findViewById(R.id.opponent_name);
        privacySwitch = (Switch) findViewById(R.id.privacy_switch);

        statusTextView = (TextView) findViewById(R.id.status_text);


        // Listeners are bound before the extras are read, so setChecked in readIntentExtras can
        // fire the privacy listener; the explicit updateStatusText call that follows there sets
        // the final text.
        bindClickListeners();
        readIntentExtras();

        // Requests the record for opponentXid, so it must run after readIntentExtras has set that
        // field.
        loadDuelRecord();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the avatar bitmap from the view when the activity is destroyed.
        opponentAvatarView.setImageBitmap(null);
    }

    private void bindClickListeners() {
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.accept_button).setOnClickListener(this);
        findViewById(R.id.reject_button).setOnClickListener(this);
        findViewById(R.id.invite_button).setOnClickListener(this);

        // A local lookup of the same view that the privacySwitch field holds.
        Switch privacySwitch = (Switch) findViewById(R.id.privacy_switch);
        privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The switch is enabled only in invite mode, so user toggles always use the
                // not-yet-invited wording.
                updateStatusText(isChecked, false);
            }
        });
    }

    /**
     * Fills every extra, including the invite xid, to show an existing invitation; isInitiator
     * decides between the cancel button and the accept/reject pair.
     */
    public static void putInviteExtras(Intent i, String inviteXid, String myXid, String opponentXid,
                                       String opponentFirstName, String opponentName, String opponentPicUrl, boolean isInitiator,
                                       int durationMinutes, boolean privacyPrivate) {
        i.putExtra(EXTRA_INVITE_XID, inviteXid);
        i.putExtra(EXTRA_MY_XID, myXid);
        i.putExtra(EXTRA_OPPONENT_XID, opponentXid);
        i.putExtra(EXTRA_OPPONENT_FIRST, opponentFirstName);
        i.putExtra(EXTRA_OPPONENT_NAME, opponentName);
        i.putExtra(EXTRA_OPPONENT_PIC_URL, opponentPicUrl);
        i.putExtra(EXTRA_INITIATOR, isInitiator);
        i.putExtra(EXTRA_DURATION, durationMinutes);
        i.putExtra(EXTRA_PRIVACY_PRIVATE, privacyPrivate);
    }

    /**
     * Leaves out the invite xid, so the activity opens in invite mode with the given duration;
     * privacy then defaults to public and initiator to false.
     */
    public static void putDuelExtras(Intent i, String myXid, String opponentXid,
                                     String opponentFirstName, String opponentName, String opponentPicUrl, int durationMinutes) {
        i.putExtra(EXTRA_MY_XID, myXid);
        i.putExtra(EXTRA_OPPONENT_XID, opponentXid);
        i.putExtra(EXTRA_OPPONENT_FIRST, opponentFirstName);
        i.putExtra(EXTRA_OPPONENT_NAME, opponentName);
        i.putExtra(EXTRA_OPPONENT_PIC_URL, opponentPicUrl);
        i.putExtra(EXTRA_DURATION, durationMinutes);
    }

    /**
     * Also leaves out the duration, so an invite sent from the resulting screen uses
     * DEFAULT_DURATION_MINUTES.
     */
    public static void putOpponentExtras(Intent i, String myXid, String opponentXid,
                                         String opponentFirstName, String opponentName, String opponentPicUrl) {
        i.putExtra(EXTRA_MY_XID, myXid);
        i.putExtra(EXTRA_OPPONENT_XID, opponentXid);
        i.putExtra(EXTRA_OPPONENT_FIRST, opponentFirstName);
        i.putExtra(EXTRA_OPPONENT_NAME, opponentName);
        i.putExtra(EXTRA_OPPONENT_PIC_URL, opponentPicUrl);
    }

    private void readIntentExtras() {
        Intent inviteIntent = getIntent();
        if (inviteIntent != null) {
            myXid = inviteIntent.getStringExtra(EXTRA_MY_XID);
            opponentXid = inviteIntent.getStringExtra(EXTRA_OPPONENT_XID);
            opponentFirstName = inviteIntent.getStringExtra(EXTRA_OPPONENT_FIRST);
            String opponentName = inviteIntent.getStringExtra(EXTRA_OPPONENT_NAME);
            String opponentPicUrl = inviteIntent.getStringExtra(EXTRA_OPPONENT_PIC_URL);
            inviteXid = inviteIntent.getStringExtra(EXTRA_INVITE_XID);
            // Inverted: privacy is true when the invite is public, so a missing private extra
            // gives true and a checked switch.
            boolean privacy = !inviteIntent.getBooleanExtra(EXTRA_PRIVACY_PRIVATE, false);

            // Default is invisible
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
            findViewById(R.id.accept_button).setVisibility(View.GONE);
            findViewById(R.id.reject_button).setVisibility(View.GONE);
            findViewById(R.id.invite_button).setVisibility(View.GONE);


            durationMinutes = inviteIntent.getIntExtra(EXTRA_DURATION, DEFAULT_DURATION_MINUTES);
            // Integer division drops leftover minutes: 90 becomes 1 hour, and anything under 60
            // shows as 0.
            int durationHours = durationMinutes / 60;
            boolean invitationSent = inviteIntent.getBooleanExtra(EXTRA_INITIATOR, false);

            // Switch is on unless the invite is marked private
            privacySwitch.setChecked(privacy);

            // A non-empty invite xid selects pending-invite mode; a null or empty one selects
            // invite mode.
            if (inviteXid != null && inviteXid.length() > 0) {
                // Invite exists
                inviteStatusView.setVisibility(View.VISIBLE);
                inviteHintView.setVisibility(View.GONE);
                if (invitationSent) {
                    // We sent the invite, allow us to cancel
                    inviteStatusView.setText(getResources().getString(R.string.duel_invite_sent_status, opponentFirstName, durationHours));
                    findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
                } else {
                    inviteStatusView.setText(getResources().getString(R.string.duel_invite_received_status, opponentFirstName, durationHours));
                    findViewById(R.id.accept_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.reject_button).setVisibility(View.VISIBLE);
                }

                // Hide toggle to choose public/private, but show current setting
                findViewById(R.id.privacy_toggle).setVisibility(View.GONE);
                TextView privacyView = (TextView) findViewById(R.id.privacy_text);
                privacyView.setText(privacy ? R.string.duel_visibility_public : R.string.duel_visibility_private);
                privacyView.setVisibility(View.VISIBLE);
                privacySwitch.setEnabled(false);

                // Display current status
                updateStatusText(privacy, true);
            } else {
                // No invite exists, show default
                inviteStatusView.setVisibility(View.GONE);
                inviteHintView.setVisibility(View.VISIBLE);
                inviteHintView.setText(getResources().getString(R.string.duel_invite_hint, durationHours));
                findViewById(R.id.invite_button).setVisibility(View.VISIBLE);
                findViewById(R.id.privacy_text).setVisibility(View.GONE);

                // Allow toggling of privacy setting
                privacySwitch.setEnabled(true);

                // Display prompt
                updateStatusText(privacy,     false);
            }

            // Falls back to the bundled default picture when no URL is given; both paths crop to
            // 500x500 and apply the rounded border.
            if (opponentPicUrl != null && opponentPicUrl.length() > 0) {

                Picasso.with(this)
                        .load(Common.resolveUri(opponentPicUrl).toASCIIString())
                        .resize(500, 500).centerCrop().transform(roundedBorderTransform)
                        .into(opponentAvatarView);
            } else {

                Picasso.with(this)
                        .load(R.drawable.default_profile_picture).resize(500, 500)
                        .centerCrop().transform(roundedBorderTransform)
                        .into(opponentAvatarView);
            }
            opponentNameView.setText(opponentName);
        } else {
            // With no Intent, only the hint is filled, using the default duration of 24 hours.
            inviteHintView.setText(getResources().getString(R.string.duel_invite_hint, durationMinutes / 60));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the expiry text is fetched again each time the screen returns.
        loadInvite();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                // Cancel Invitation
                cancelInvite();
                break;
            case R.id.accept_button:
                // Accept Invitation
                acceptInvite();
                break;
            case R.id.reject_button:
                // Reject Invitation
                rejectInvite();
                break;
            case R.id.invite_button:
                // Send Invitation
                sendInvitation();
                break;
            default:
                // Clicks on any other view are only logged.
                Log.d("InviteActivity", "Clicked but don't care: " + v.getId());
                break;
        }
    }

    private void cancelInvite() {
        updateInvite(inviteXid, DuelInvite.Status.cancelled);
    }

    private void sendInvitation() {
        JBLog.info("SendDuelInvitationActivity", "Inviting user " + opponentXid + " to a duel!");

        // An indeterminate spinner that stays up until sendResponseHandler dismisses it.
        progressDialog = ProgressDialog.show(SendDuelInvitationActivity.this, "",
                getResources().getString(R.string.duel_sending_invite), true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The last argument is the negated switch state, so a checked (public) switch sends false.
        new DuelInvitationRequest.SendDuelInvitationRequest(SendDuelInvitationActivity.this,
                sendResponseHandler).setParams(myXid, opponentXid, durationMinutes, !privacySwitch.isChecked()).enqueue();
    }

    private void acceptInvite() {
        updateInvite(inviteXid, DuelInvite.Status.accepted);
    }

    private void rejectInvite() {
        updateInvite(inviteXid, DuelInvite.Status.rejected);
    }

    /**
     * Shared path for cancel, accept and reject; the handler is built with newStatus so that its
     * failure message and its reject handling match the requested change.
     */
    private void updateInvite(String inviteXid, DuelInvite.Status newStatus) {

        progressDialog = ProgressDialog.show(SendDuelInvitationActivity.this, "",
                getProgressMessage(newStatus), true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        new DuelInvitationRequest.UpdateDuelInvitationRequest(SendDuelInvitationActivity.this,
                inviteXid, newStatus, new UpdateInviteResponseHandler(newStatus)).enqueue();
    }

    /**
     * Picks the spinner text for the requested status; any status other than cancelled, accepted
     * or rejected falls back to the sending text.
     */
    private String getProgressMessage(DuelInvite.Status newStatus) {
        String message = "";
        switch (newStatus) {
            case cancelled:
                message = getResources().getString(R.string.duel_cancelling_invite);
                break;
            case accepted:
                message = getResources().getString(R.string.duel_accepting_invite);
                break;
            case rejected:
                message = getResources().getString(R.string.duel_rejecting_invite);
                break;
            default:
                message = getResources().getString(R.string.duel_sending_invite);
                break;
        }
        return message;
    }

    /**
     * Builds the failure toast text: with invalidState true, cancel, accept or reject get their
     * invalid-state variant, so (accepted, true) gives duel_accept_invalid_state; any other status
     * ignores the flag and gives duel_update_failed.
     */
    private String getResultMessage(DuelInvite.Status newStatus, boolean invalidState) {
        String message = "";
        switch (newStatus) {
            case cancelled:
                message = invalidState ? getResources().getString(R.string.duel_cancel_invalid_state) :
                        getResources().getString(R.string.duel_cancel_failed);
                break;
            case accepted:
                message = invalidState ? getResources().getString(R.string.duel_accept_invalid_state) :
                        getResources().getString(R.string.duel_accept_failed);
                break;
            case rejected:
                message = invalidState ? getResources().getString(R.string.duel_reject_invalid_state) :
                        getResources().getString(R.string.duel_reject_failed);
                break;
            default:
                message = getResources().getString(R.string.duel_update_failed);
                break;
        }
        return message;
    }

    /**
     * Calls the api to get a particular invitation
     */
    private void loadInvite() {
        // Hidden while keeping its layout space until a fetched invite supplies an expiry; in
        // invite mode nothing is requested, so it stays hidden.
        expirationView.setVisibility(View.INVISIBLE);
        if (inviteXid != null && inviteXid.length() > 0) {
            new DuelInvitationRequest.GetDuelInvitationRequest(this, inviteXid,
                    getInviteResponseHandler).enqueue();
        }

    }

    /**
     * Fetches the win/loss record for opponentXid; a null result leaves the record views as laid
     * out.
     */
    private void loadDuelRecord() {
        new DuelRecordRequest(this, opponentXid,
                new TaskHandler<DuelRecord>(this) {

                    @Override
                    public void handleResult(DuelRecord duelRecord, ArmstrongTask<DuelRecord> task) {
                        if (duelRecord != null) {
                            int wins = duelRecord.wins;
                            int losses = duelRecord.losses;
                            showWinsAndLosses(wins, losses);
                        }
                    }
                }).enqueue();
    }

    // Show wins and losses
    private void showWinsAndLosses(int wins, int losses) {
        // Each text view is null-checked, so a layout without it is skipped; the strings pass
        // through Html.fromHtml, so their markup is rendered.
        Resources resources = getResources();

        TextView winTextView = (TextView) findViewById(R.id.wins_text);
        if (winTextView != null) {
            winTextView.setVisibility(View.VISIBLE);
            winTextView.setText(Html.fromHtml(resources.getString(R.string.duel_wins, wins)));
        }

        TextView lossTextView = (TextView) findViewById(R.id.losses_text);
        if (lossTextView != null) {
            lossTextView.setVisibility(View.VISIBLE);
            lossTextView.setText(Html.fromHtml(resources.getString(R.string.duel_losses, losses)));
        }
    }

    /**
     * A true first argument selects the duel_status_public strings, which matches callers passing
     * true for a public invite; invited selects the _invited variants, all filled with
     * opponentFirstName.
     */
    private void updateStatusText(boolean isPrivate, boolean invited) {
        String statusText = "";
        if (isPrivate) {
            statusText = invited ? getResources()
                    .getString(R.string.duel_status_public_invited, opponentFirstName) : getResources().getString(R.string.duel_status_public, opponentFirstName);
        } else {
            statusText = invited ? getResources()
                    .getString(R.string.duel_status_private_invited, opponentFirstName) : getResources().getString(R.string.duel_status_private, opponentFirstName);

        }
        statusTextView.setText(statusText);
    }

    private class SendDuelInvitationResponseHandler extends TaskHandler<DuelInvite> {

        public SendDuelInvitationResponseHandler() {
            super(SendDuelInvitationActivity.this);
        }

        @Override
        public void handleResult(final DuelInvite match, ArmstrongTask<DuelInvite> task) {
            // Dismissed first, so the spinner closes on both success and failure.
            progressDialog.dismiss();
            if (match != null) {

                JBLog.debug("SendDuelInvitationActivity", "GOT A RESPONSE, match xid = " + match.xid);

                setResult(RESULT_OK);

                // Finishes unless the request reports HTTP 200: a 200 keeps the screen open with a
                // confirmation toast, and any other status code closes it. A task that is not an
                // ArmstrongRequest leaves this default true and also closes the screen.
                boolean finishActivity = true;
                try {
                    finishActivity = ((ArmstrongRequest<?>) task).getStatusCode() != 200;
                } catch (ClassCastException e) {
                    // Ignore
                }

                if (!finishActivity) {
                    Toast.makeText(SendDuelInvitationActivity.this, getResources().getString(R.string.duel_invite_sent, opponentFirstName), Toast.LENGTH_SHORT).show();
                } else {
                    SendDuelInvitationActivity.this.finish();
                }

            } else {
                // A null invite means the send failed: a max_challenges_reached error gets its own
                // message naming the opponent, any other error gets the generic failure toast, and
                // the screen stays open either way.
                String errorCode = ((ArmstrongRequest<?>) task).getErrorType();
                boolean maxChallengesReached = (errorCode != null && errorCode.equals(ERROR_MAX_CHALLENGES));

                if (maxChallengesReached) {
                    Toast.makeText(SendDuelInvitationActivity.this,
                            getResources().getString(R.string.duel_max_challenges_reached, opponentFirstName),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SendDuelInvitationActivity.this,
                            R.string.duel_invite_failed, Toast.LENGTH_LONG).show();
                }


            }

        }
    }

    /**
     * Handles the results of cancel, accept and reject; status remembers which change was
     * requested.
     */
    private class UpdateInviteResponseHandler extends TaskHandler<DuelInvite> {

        final DuelInvite.Status status;

        public UpdateInviteResponseHandler(DuelInvite.Status newStatus) {
            super(SendDuelInvitationActivity.this);
            status = newStatus;
        }

        @Override
        public void handleResult(final DuelInvite match, ArmstrongTask<DuelInvite> task) {
            progressDialog.dismiss();
            if (match != null) {

                JBLog.debug("SendDuelInvitationActivity", "GOT A RESPONSE, match xid = " + match.xid);

                // Any successful update closes the screen with RESULT_OK.
                setResult(RESULT_OK);
                SendDuelInvitationActivity.this.finish();

            } else {
                String errorCode = ((ArmstrongRequest<?>) task).getErrorType();
                boolean alreadyUpdated = (errorCode != null && errorCode.equals(ERROR_INVALID_STATE));

                // Close if we tried to reject an invite that is no longer in a valid state
                boolean shouldCancel = (status.equals(DuelInvite.Status.rejected) && alreadyUpdated);

                // Only a rejection closes on invalid_state; cancel or accept with that error, and
                // every other failure, show a toast from getResultMessage and keep the screen
                // open.
                if (shouldCancel) {
                    setResult(RESULT_OK);
                    SendDuelInvitationActivity.this.finish();
                } else {
                    Toast.makeText(SendDuelInvitationActivity.this,
                            getResultMessage(status, alreadyUpdated),
                            Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Fills in the expiry text for the current invite; a null result changes nothing, so the view
     * stays hidden.
     */
    private class GetInviteResponseHandler extends TaskHandler<DuelInvite> {

        public GetInviteResponseHandler() {
            super(SendDuelInvitationActivity.this);
        }

        @Override
        public void handleResult(DuelInvite invite, ArmstrongTask<DuelInvite> task) {
            if (invite != null) {
                long now = System.currentTimeMillis();
                // Converts expiration_time from seconds to milliseconds for comparison with
                // currentTimeMillis, so 600 becomes 600,000; the long literal makes the product a
                // long.
                long time = invite.expiration_time * 1000L;
                // A time in the future picks the expires string and any other time picks expired;
                // the relative span is given at minute resolution.
                expirationView.setText(getResources().getString((time > now) ? R.string.duel_invite_expires : R.string.duel_invite_expired,
                        DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS)));
                expirationView.setVisibility(View.VISIBLE);
            }
        }
    }

}
