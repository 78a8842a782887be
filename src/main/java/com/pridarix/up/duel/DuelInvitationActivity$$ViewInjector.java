/*
 * Binds the invitation screen's views into the fields of a DuelInvitationActivity and wires three
 * click targets to its handler methods. inject looks each view up by resource id inside source,
 * casts it to the field's declared type and stores it on target. The big button, the little button
 * and the rules view also get click listeners that call back into target. reset clears the field
 * references again but leaves the listeners on the views.
 */
package com.pridarix.up.duel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pridarix.up.R;

/**
 * Generic over T so one injector serves the activity and any subclass of it. The fields it writes
 * have no access modifier on DuelInvitationActivity, so this class can reach them only because it
 * sits in the same package.
 */
public class DuelInvitationActivity$$ViewInjector<T extends DuelInvitationActivity> implements ButterKnife.Injector<T> {
    /**
     * ButterKnife.inject(activity) passes the activity as source, and finder decides how ids are
     * looked up in it. findRequiredView throws with the quoted field description when an id is
     * absent, so a layout missing any of these ids fails at injection time rather than leaving a
     * null field.
     */
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // Plain View fields skip castView, because any found view already fits the field's type.
        target.root = (View) finder.findRequiredView(source, R.id.duel_invitation_root, "field 'root'");
        // castView checks the found view against the field's widget type, so a layout element of
        // the wrong class fails here with the field named in the message.
        target.mHeadline = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_headline, "field 'mHeadline'"), R.id.duel_invitation_headline, "field 'mHeadline'");
        target.mDuration = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_duration, "field 'mDuration'"), R.id.duel_invitation_duration, "field 'mDuration'");
        target.mType = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_duration_type, "field 'mType'"), R.id.duel_invitation_duration_type, "field 'mType'");
        target.mProfilePlayer = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_profile_player, "field 'mProfilePlayer'"), R.id.duel_invitation_profile_player, "field 'mProfilePlayer'");
        target.mProfileOpponent = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_profile_opponent, "field 'mProfileOpponent'"), R.id.duel_invitation_profile_opponent, "field 'mProfileOpponent'");
        target.mOpponentName = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_opponent_name, "field 'mOpponentName'"), R.id.duel_invitation_opponent_name, "field 'mOpponentName'");
        target.mPrivacyMessage = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_privacy_message, "field 'mPrivacyMessage'"), R.id.duel_invitation_privacy_message, "field 'mPrivacyMessage'");
        // The view is looked up once and serves both the field and the listener, so the
        // description names both bindings for the error message.
        View view = (View) finder.findRequiredView(source, R.id.duel_invitation_big_button, "field 'mBigButton' and method 'onClickBigButton'");
        target.mBigButton = (TextView) finder.castView(view, R.id.duel_invitation_big_button, "field 'mBigButton'");
        // The debouncing listener drops repeated taps arriving in quick succession. It calls
        // onBigButtonClick, which either cancels or accepts depending on who sent the invite.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBigButtonClick();
            }
        });
        // The local view variable is reused for each view that needs both a field and a listener.
        view = (View) finder.findRequiredView(source, R.id.duel_invitation_little_button, "field 'mLittleButton' and method 'onClickLittleButton'");
        target.mLittleButton = (TextView) finder.castView(view, R.id.duel_invitation_little_button, "field 'mLittleButton'");
        // The little button routes to onLittleButtonClick, which rejects the invite.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLittleButtonClick();
            }
        });
        target.mProgressQuestion = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_progress_question, "field 'mProgressQuestion'"), R.id.duel_invitation_progress_question, "field 'mProgressQuestion'");
        target.mProgressAnswer = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_progress_answer, "field 'mProgressAnswer'"), R.id.duel_invitation_progress_answer, "field 'mProgressAnswer'");
        target.mSharedQuestion = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_shared_question, "field 'mSharedQuestion'"), R.id.duel_invitation_shared_question, "field 'mSharedQuestion'");
        target.mSharedAnswer = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_shared_answer, "field 'mSharedAnswer'"), R.id.duel_invitation_shared_answer, "field 'mSharedAnswer'");
        target.mPrivacyQuestion = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_privacy_question, "field 'mPrivacyQuestion'"), R.id.duel_invitation_privacy_question, "field 'mPrivacyQuestion'");
        target.mPrivacyAnswer = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_privacy_answer, "field 'mPrivacyAnswer'"), R.id.duel_invitation_privacy_answer, "field 'mPrivacyAnswer'");
        target.mInviteQuestion = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_invite_question, "field 'mInviteQuestion'"), R.id.duel_invitation_invite_question, "field 'mInviteQuestion'");
        target.mInviteAnswer = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_invite_answer, "field 'mInviteAnswer'"), R.id.duel_invitation_invite_answer, "field 'mInviteAnswer'");
        target.mHowDoIWinQuestion = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_how_do_i_win_question, "field 'mHowDoIWinQuestion'"), R.id.duel_invitation_how_do_i_win_question, "field 'mHowDoIWinQuestion'");
        target.mHowDoIWinAnswer = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_how_do_i_win_answer, "field 'mHowDoIWinAnswer'"), R.id.duel_invitation_how_do_i_win_answer, "field 'mHowDoIWinAnswer'");
        target.mGetStartedQuestion = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_get_started_question, "field 'mGetStartedQuestion'"), R.id.duel_invitation_get_started_question, "field 'mGetStartedQuestion'");
        target.mGetStartedAnswer = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.duel_invitation_get_started_answer, "field 'mGetStartedAnswer'"), R.id.duel_invitation_get_started_answer, "field 'mGetStartedAnswer'");
        // These three are bound as plain Views; the reveal animation scales mShield and fades mVs
        // and mYou.
        target.mShield = (View) finder.findRequiredView(source, R.id.duel_invitation_shield, "field 'mShield'");
        target.mVs = (View) finder.findRequiredView(source, R.id.duel_invitation_vs, "field 'mVs'");
        target.mYou = (View) finder.findRequiredView(source, R.id.duel_invitation_you, "field 'mYou'");
        // The rules link gets only a listener and no field, so reset has nothing to clear for it.
        view = (View) finder.findRequiredView(source, R.id.duel_invitation_complete_rules, "method 'onClickCompleteRules'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCompleteRulesClick();
            }
        });
    }

    /**
     * Nulls each field that inject assigned so the activity stops holding the views. Listeners set
     * in inject stay attached to their views.
     */
    @Override
    public void reset(T target) {
        target.root = null;
        target.mHeadline = null;
        target.mDuration = null;
        target.mType = null;
        target.mProfilePlayer = null;
        target.mProfileOpponent = null;
        target.mOpponentName = null;
        target.mPrivacyMessage = null;
        target.mBigButton = null;
        target.mLittleButton = null;
        target.mProgressQuestion = null;
        target.mProgressAnswer = null;
        target.mSharedQuestion = null;
        target.mSharedAnswer = null;
        target.mPrivacyQuestion = null;
        target.mPrivacyAnswer = null;
        target.mInviteQuestion = null;
        target.mInviteAnswer = null;
        target.mHowDoIWinQuestion = null;
        target.mHowDoIWinAnswer = null;
        target.mGetStartedQuestion = null;
        target.mGetStartedAnswer = null;
        target.mShield = null;
        target.mVs = null;
        target.mYou = null;
    }
}
