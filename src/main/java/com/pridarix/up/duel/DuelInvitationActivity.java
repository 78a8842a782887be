/*
 * Shows one duel invitation and lets the user cancel it if they sent it, or accept or reject it if
 * they received it. onCreate takes the Duel from the intent directly, by an xid extra, or from an
 * xid query parameter on a data URI, fetching it over the network in the last two cases. bindDuel
 * then fills the views from the duel's first invite. Accepting plays a scale-and-fade animation
 * that opens the duel detail screen, while cancel or reject set RESULT_OK and close. The duel,
 * invite and progressView fields are shared between binding and the request callbacks.
 */
package com.pridarix.up.duel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.duel.DuelInvitationRequest;
import com.pridarix.up.api.duel.DuelRequest;
import com.pridarix.up.datamodel.NotificationSettings;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelInvite;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.duel.management.DuelRulesActivity;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.oobe.SignInActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.squareup.picasso.Picasso;

/**
 * Fields marked InjectView are filled by the generated injector when onCreate calls
 * ButterKnife.inject, and are null before that call.
 */
public class DuelInvitationActivity extends UpActivity {

    public static final String TAG = DuelInvitationActivity.class.getSimpleName();
    /**
     * Intent key for a whole Duel parcelable. onCreate checks it first, and the screen then binds
     * without any network request.
     */
    public static final String EXTRA_DUEL = "DuelInvitationActivity#Duel";
    /**
     * Intent key for the duel's xid string alone, which makes onCreate fetch the duel.
     */
    public static final String EXTRA_DUEL_XID = "DuelInvitationActivity#duelxid";

    @InjectView(R.id.duel_invitation_root)
    View root;
    @InjectView(R.id.duel_invitation_headline)
    TextView mHeadline;
    @InjectView(R.id.duel_invitation_duration)
    TextView mDuration;
    @InjectView(R.id.duel_invitation_duration_type)
    TextView mType;
    @InjectView(R.id.duel_invitation_profile_player)
    ImageView mProfilePlayer;
    @InjectView(R.id.duel_invitation_profile_opponent)
    ImageView mProfileOpponent;
    @InjectView(R.id.duel_invitation_opponent_name)
    TextView mOpponentName;
    @InjectView(R.id.duel_invitation_privacy_message)
    TextView mPrivacyMessage;

    @InjectView(R.id.duel_invitation_big_button)
    TextView mBigButton;
    @InjectView(R.id.duel_invitation_little_button)
    TextView mLittleButton;

    @InjectView(R.id.duel_invitation_progress_question)
    TextView mProgressQuestion;
    @InjectView(R.id.duel_invitation_progress_answer)
    TextView mProgressAnswer;
    @InjectView(R.id.duel_invitation_shared_question)
    TextView mSharedQuestion;
    @InjectView(R.id.duel_invitation_shared_answer)
    TextView mSharedAnswer;
    @InjectView(R.id.duel_invitation_privacy_question)
    TextView mPrivacyQuestion;
    @InjectView(R.id.duel_invitation_privacy_answer)
    TextView mPrivacyAnswer;
    @InjectView(R.id.duel_invitation_invite_question)
    TextView mInviteQuestion;
    @InjectView(R.id.duel_invitation_invite_answer)
    TextView mInviteAnswer;
    @InjectView(R.id.duel_invitation_how_do_i_win_question)
    TextView mHowDoIWinQuestion;
    @InjectView(R.id.duel_invitation_how_do_i_win_answer)
    TextView mHowDoIWinAnswer;
    @InjectView(R.id.duel_invitation_get_started_question)
    TextView mGetStartedQuestion;
    @InjectView(R.id.duel_invitation_get_started_answer)
    TextView mGetStartedAnswer;

    @InjectView(R.id.duel_invitation_shield)
    View mShield;
    @InjectView(R.id.duel_invitation_vs)
    View mVs;
    @InjectView(R.id.duel_invitation_you)
    View mYou;

    /**
     * Avatar edge in pixels, computed from 50 dp in onCreate. It is used both to request a sized
     * image URL and to resize the loaded bitmap.
     */
    private int avatarSize;
    /**
     * Set from the intent or by fetchDuel. bindDuel expects it non-null with at least one entry in
     * match_invites.
     */
    private Duel duel;
    /**
     * The first invite of the duel. It stays null until bindDuel runs, which is why the click
     * handlers test it.
     */
    private DuelInvite invite;
    /**
     * Holds the most recently shown progress dialog. Each request overwrites it, and each result
     * callback dismisses whatever it holds at that moment.
     */
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_invitation);

        Intent intent = getIntent();

        // Injection must follow setContentView because the views are looked up in the content
        // view. applyDefaultTypeface in turn needs root, so it must follow injection.
        ButterKnife.inject(this);
        WidgetUtil.applyDefaultTypeface(root);

        final float imgSize = 50;
        avatarSize = Math.round(Utils.dpToPx(imgSize, this));

        // The sources are tried in order: a whole duel, then an xid extra, then an xid in the data
        // URI.
        if (intent.hasExtra(EXTRA_DUEL))
        {
            duel = intent.getParcelableExtra(EXTRA_DUEL);
            bindDuel();
        }
        else if (intent.hasExtra(EXTRA_DUEL_XID))
        {
            String duelxid = intent.getStringExtra(EXTRA_DUEL_XID);
            fetchDuel(duelxid);
        }
        else
        {
            // Only the URI path checks for a signed-in user with a token. Without one it opens
            // sign-in and returns, so nothing below runs on a finishing activity.
            if (User.getCurrent() == null || User.getCurrent().token == null) {
                startActivity(new Intent(this, SignInActivity.class));
                finish();
                return;
            }
            final Uri uri = getIntent().getData();

            String duelxid = null;
            if (uri != null) {
                // A query containing xid=abc yields "abc". A missing URI or parameter leaves null,
                // and the activity closes.
                duelxid = uri.getQueryParameter("xid");
            }

            if (duelxid == null) {
                JBLog.error(TAG, "No duel, duel xid closing activity.");
                finish();
            } else {
                fetchDuel(duelxid);
            }
        }
    }

    /**
     * Offline, the screen shows the no-network dialog and closes at once. Online, it shows a
     * progress dialog and enqueues the request; a null result only dismisses the dialog and leaves
     * the screen unbound.
     */
    private void fetchDuel(String duelxid)
    {
        if (ConnectionListener.isConnected())
        {
            progressView = ProgressView.show(this, "", "", true);

            new DuelRequest(this, duelxid, new ArmstrongTask.OnTaskResultListener<Duel>() {
                @Override
                public void onResult(Duel result, ArmstrongTask<Duel> task) {

                    progressView.dismiss();

                    if (result != null)
                    {
                        duel = result;
                        // Binding is posted with runOnUiThread so the views are touched on the
                        // main thread, whatever thread delivers the result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindDuel();
                            }
                        });
                    }
                }
            }).enqueue();
        }
        else
        {
            NoNetworkDialog.showIfNeeded(this, true);
            finish();
        }
    }

    private void bindDuel()
    {
        // Only the first invite is read. A duel whose match_invites list is empty fails here.
        invite = duel.match_invites.get(0);

        // Who sent the invite decides the headline, the buttons, which side each avatar goes on
        // and which help sections are shown.
        if (invite.isFromMe())
        {
            bindSentInvite();
        }
        else
        {
            bindReceivedInvite();
        }

        // Duration in minutes: one day, three days or one week.
        switch(duel.length_minutes) {
            case 1440:
                mDuration.setText("24");
                mType.setText(R.string.duel_type_hours);
                break;
            case 4320:
                mDuration.setText("3");
                mType.setText(R.string.duel_type_days);
                break;
            case 10080:
                mDuration.setText("1");
                mType.setText(R.string.duel_type_week);
                break;
            // Any other length falls back to the one-day display; for example, 2880 minutes still
            // shows "24" hours.
            default:
                mDuration.setText("24");
                mType.setText(R.string.duel_type_hours);
                break;
        }

        // The text and the icon both follow isPrivate. The icon is drawn on the left, and the
        // zeros leave the other sides empty.
        mPrivacyMessage.setText(getPrivacyMessageRes(duel.isPrivate()));
        int messageDrawable = duel.isPrivate() ? R.drawable.duel_privacy_private_icon : R.drawable.duel_privacy_public_icon;
        mPrivacyMessage.setCompoundDrawablesWithIntrinsicBounds(messageDrawable, 0, 0, 0);
    }

    private void bindSentInvite()
    {
        DuelMessageGenerator generator = new DuelMessageGenerator(this,duel);
        // The remaining time comes from the first invite's expiration_time and is formatted into
        // the sent headline.
        String messageTitle = generator.timeRemainingMessage(duel.match_invites.get(0).expiration_time);
        String title = getString(R.string.duel_invitation_sent_headline, messageTitle);

        mHeadline.setText(title);
        mBigButton.setText(R.string.duel_invitation_cancel);
        // The sender's only action is cancel, so the second button is hidden.
        mLittleButton.setVisibility(View.GONE);

        loadProfileImage(invite.from_image, mProfilePlayer, invite.from_gender);
        loadProfileImage(invite.to_image, mProfileOpponent, invite.to_gender);
        mOpponentName.setText(invite.to_first);

        //show the privacy and invite questions
        mPrivacyQuestion.setVisibility(View.VISIBLE);
        mPrivacyAnswer.setVisibility(View.VISIBLE);
        mInviteQuestion.setVisibility(View.VISIBLE);
        mInviteAnswer.setVisibility(View.VISIBLE);

        // The win and get-started sections are hidden, and so are the sharing and progress
        // sections, which only a received invite shows.
        mHowDoIWinQuestion.setVisibility(View.GONE);
        mHowDoIWinAnswer.setVisibility(View.GONE);

        mSharedAnswer.setVisibility(View.GONE);
        mSharedQuestion.setVisibility(View.GONE);

        mProgressAnswer.setVisibility(View.GONE);
        mProgressQuestion.setVisibility(View.GONE);

        mGetStartedAnswer.setVisibility(View.GONE);
        mGetStartedQuestion.setVisibility(View.GONE);
    }

    private void bindReceivedInvite()
    {
        mHeadline.setText(R.string.duel_invitation_received_headline);
        mBigButton.setText(R.string.duel_invitation_accept);
        mLittleButton.setVisibility(View.VISIBLE);

        loadProfileImage(invite.to_image, mProfilePlayer, invite.to_gender);
        loadProfileImage(invite.from_image, mProfileOpponent, invite.from_gender);
        mOpponentName.setText(invite.from_first);

        //hide questions that are a duel invite thing
        mPrivacyQuestion.setVisibility(View.GONE);
        mPrivacyAnswer.setVisibility(View.GONE);
        mInviteQuestion.setVisibility(View.GONE);
        mInviteAnswer.setVisibility(View.GONE);

        //show duel started questions
        mSharedAnswer.setVisibility(View.VISIBLE);
        mSharedQuestion.setVisibility(View.VISIBLE);
        mGetStartedAnswer.setVisibility(View.VISIBLE);
        mGetStartedQuestion.setVisibility(View.VISIBLE);

        if (duel.isPrivate())
        {
            // The sharing answer names the inviter by first name, worded for a private or a public
            // duel.
            mSharedAnswer.setText(getString(R.string.duel_invitation_shared_private, duel.match_invites.get(0).from_first));
        }
        else
        {
            mSharedAnswer.setText(getString(R.string.duel_invitation_shared_public, duel.match_invites.get(0).from_first));
        }

        //hide the question/answer about progress updates when the duel notification setting is set
        NotificationSettings settings = NotificationSettings.getEvent(User.getCurrent().xid);
        // A missing settings record counts as duel notifications being off, so the progress
        // section is then shown.
        if (settings != null && settings.duel) {
            mProgressAnswer.setVisibility(View.GONE);
            mProgressQuestion.setVisibility(View.GONE);
        } else {
            mProgressAnswer.setVisibility(View.VISIBLE);
            mProgressQuestion.setVisibility(View.VISIBLE);

            //make the link in the progress updates answer clickable
            mProgressAnswer.setMovementMethod(LinkMovementMethod.getInstance());
            // applyLinkSpans attaches the single span to the link in the string resource. Tapping
            // it opens the home screen with the notification extra set and closes this screen.
            mProgressAnswer.setText(Utils.applyLinkSpans(getText(R.string.duel_invitation_progress_answer), new ClickableSpan[]{new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(DuelInvitationActivity.this, HomeFragmentActivity.class);
                    intent.putExtra(HomeFragmentActivity.EXTRA_SHOW_NOTIFICATION, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }}));
        }
    }

    private void loadProfileImage(String url, ImageView target, int gender)
    {
        // A null, empty or whitespace-only URL loads nothing, so the ImageView keeps what it
        // already shows.
        if (url != null && !"".equals(url.trim())) {
            String resolvedUri = Common.resolveUri(Utils.getModdedImageUrl(url, avatarSize, avatarSize)).toString();
            // The URL is asked for at avatar size and then resized, center-cropped and rounded.
            // The gender-based border drawable shows until the image arrives.
            Picasso.with(this).load(resolvedUri).resize(avatarSize, avatarSize).centerCrop().transform(new RoundedBorderTransformation()).placeholder(getProfileBorderRes(gender)).into(target);
        }
    }

    private int getPrivacyMessageRes(boolean isPrivate)
    {
        return isPrivate ? R.string.duel_invitation_privacy_private : R.string.duel_invitation_privacy_public;
    }

    private int getProfileBorderRes(int gender)
    {
        // Gender 0 gets one border and every other value gets the second.
        return gender == 0 ? R.drawable.profile_avatar_gender_zero : R.drawable.profile_avatar_gender_other;
    }

    /**
     * Lets callers build the intent without knowing the extra key. It pairs with EXTRA_DUEL in
     * onCreate.
     */
    public static void putDuelExtra(Intent intent, Duel duel)
    {
        intent.putExtra(EXTRA_DUEL, duel);
    }

    public static void putDuelXidExtra(Intent intent, String duelxid)
    {
        intent.putExtra(EXTRA_DUEL_XID, duelxid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action bar style and the page-view event are applied on every resume, so returning
        // to the screen logs the view again.
        setActionBarStyle("", android.R.color.white, R.drawable.duel_invitation_action_bar, true);
        SystemEvent.getPageViewEvent("duel.invited").save();
    }

    @OnClick(R.id.duel_invitation_big_button)
    void onBigButtonClick()
    {
        // A null invite means no duel is bound yet. A tap then only shows the no-network dialog
        // when offline, and does nothing when online.
        if (invite != null)
        {
            if (invite.isFromMe())
            {
                // Cancelling is confirmed in a dialog that cannot be dismissed by tapping outside
                // it. The negative button has no listener and only closes the dialog; the positive
                // one sends the cancelled status.
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                builder.setMessage(R.string.duel_invitation_cancel_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.duel_invitation_cancel_negative, null)
                        .setPositiveButton(R.string.duel_invitation_cancel_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateInvite(invite.xid, DuelInvite.Status.cancelled);
                            }
                        });
                builder.show();
            }
            else
            {
                // The recipient accepts with no confirmation. The result goes to
                // AcceptInviteResponseHandler, which animates instead of closing.
                acceptInvite(invite.xid);
            }
        }
        else if (!ConnectionListener.isConnected())
        {
            NoNetworkDialog.showIfNeeded(this, true);
        }
    }

    @OnClick(R.id.duel_invitation_little_button)
    void onLittleButtonClick()
    {
        if (invite != null)
        {
            // Rejecting has no confirmation and ends through UpdateInviteResponseHandler, which
            // closes the screen.
            updateInvite(invite.xid, DuelInvite.Status.rejected);
        }
    }

    private void acceptInvite(String duelxid)
    {
        progressView = ProgressView.show(this, "", "", true);
        new DuelInvitationRequest.UpdateDuelInvitationRequest(this, duelxid, DuelInvite.Status.accepted, new AcceptInviteResponseHandler()).enqueue();
    }

    /**
     * The shield scales from 1 to 6 times over 600 ms with an accelerating curve while the other
     * views fade from 1 to 0 over 300 ms. The listener sits on the set, not on one animator, so
     * the detail screen opens only when both have ended, at 600 ms.
     */
    private Animator createRevealAnimator()
    {
        AnimatorSet set = new AnimatorSet();

        PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1, 6);
        PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, 6);
        ObjectAnimator scaleUp = ObjectAnimator.ofPropertyValuesHolder(mShield, xHolder, yHolder);
        scaleUp.setDuration(600);
        scaleUp.setInterpolator(new AccelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Intent intent = new Intent(DuelInvitationActivity.this, DuelDetailActivity.class);
                // The duel's xid is passed with the animation flag set to true for the detail
                // screen.
                DuelDetailActivity.putDuelXidWithAnimation(intent,duel.xid, true);
                startActivity(intent);
                finish();
            }
        });

        // The value runs from 1 to 0 and is applied as alpha to each listed view on every frame.
        // The headline and duration are not faded.
        ValueAnimator fade = ValueAnimator.ofFloat(1, 0);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                mType.setAlpha(value);
                mProfilePlayer.setAlpha(value);
                mProfileOpponent.setAlpha(value);
                mOpponentName.setAlpha(value);
                mPrivacyMessage.setAlpha(value);
                mBigButton.setAlpha(value);
                mLittleButton.setAlpha(value);
                mVs.setAlpha(value);
                mYou.setAlpha(value);
            }
        });
        fade.setDuration(300);

        set.playTogether(scaleUp, fade);
        return set;
    }

    /**
     * Shared by cancel and reject. The status sent to the server is passed on to the handler as
     * well.
     */
    private void updateInvite(String duelxid, DuelInvite.Status response)
    {
        progressView = ProgressView.show(this, "", "", true);
        new DuelInvitationRequest.UpdateDuelInvitationRequest(this, duelxid, response, new UpdateInviteResponseHandler(response)).enqueue();
    }

    @OnClick(R.id.duel_invitation_complete_rules)
    void onCompleteRulesClick()
    {
        startActivity(new Intent(this, DuelRulesActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With other activities below it, Up behaves like Back. As the task root it opens the home
        // screen and closes itself. Each menu item is reported as handled.
        if (!isTaskRoot()) {
            onBackPressed();
        } else {
            startActivity(new Intent(this, HomeFragmentActivity.class));
            finish();
        }
        return true;
    }

    /**
     * Dismisses the progress dialog on every result. Only a non-null invite starts the reveal
     * animation, and a null one leaves the screen as it was.
     */
    private class AcceptInviteResponseHandler implements ArmstrongTask.OnTaskResultListener<DuelInvite> {
        @Override
        public void onResult(DuelInvite matchInvite, ArmstrongTask<DuelInvite> task) {

            progressView.dismiss();
            if (matchInvite != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createRevealAnimator().start();
                    }
                });
            }
        }
    }

    private class UpdateInviteResponseHandler extends TaskHandler {
        final DuelInvite.Status status;

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            // The untyped task result is cast to DuelInvite before handling.
            DuelInvite out = (DuelInvite) result;
            handleInviteResponse(out, task);
        }

        public UpdateInviteResponseHandler(DuelInvite.Status response) {
            super(DuelInvitationActivity.this);
            this.status = response;
        }

        /**
         * Always dismisses the progress dialog. Only a non-null invite closes the screen, and a
         * null one leaves the user on it.
         */
        public void handleInviteResponse(DuelInvite matchInvite, ArmstrongTask<DuelInvite> task) {

            progressView.dismiss();
            if (matchInvite != null) {
                JBLog.debug("SendDuelInvitationActivity", "GOT A RESPONSE, match xid = "+matchInvite.xid);
                // RESULT_OK tells an activity that started this one for a result that the invite
                // was cancelled or rejected.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
