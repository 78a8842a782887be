/*
 * Shows the duel being set up and sends it as an invitation. It reads and edits the DuelSetup
 * owned by StartADuelActivity, fetched in onAttach; updateViews renders that setup (opponent,
 * length, privacy) and enables sending only when the setup is valid. Picking an opponent or a duel
 * swaps in another fragment on the back stack, and onBackStackChanged refreshes the views when it
 * is popped. Sending shows a progress view and enqueues a request whose handler finishes the
 * activity with RESULT_DUEL_CREATED on a 2xx reply or shows an error dialog otherwise.
 */
package com.pridarix.up.duel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.duel.DuelInvitationRequest;
import com.pridarix.up.datamodel.NotificationSettings;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.DuelInvite;
import com.pridarix.up.duel.management.DuelRulesActivity;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.Utils;
import com.squareup.picasso.Picasso;

public class StartADuelFragment extends AbstractDuelFragment {

    public static final String TAG = StartADuelFragment.class.getSimpleName();

    /**
     * Read from the activity's intent on each resume; when true the opponent cannot be changed and
     * a success is logged as started from the friends screen.
     */
    public static final String FROM_FRIENDS_EXTRA_KEY = "from_friends_screen";

    /**
     * Compared with ArmstrongRequest.getErrorType() to choose the message that names the opponent.
     */
    private static final String MAX_CHALLENGES_ERROR = "max_challenges_reached";

    /**
     * The view fields are package-visible so StartADuelFragment$$ViewInjector, a separate class in
     * this package, can assign them.
     */
    @InjectView(R.id.EP)
    TextView mOpponentName;
    @InjectView(R.id.EO)
    TextView mPickFriendSubText;
    @InjectView(R.id.is)
    ImageView mOpponentImage;
    @InjectView(R.id.ik)
    TextView mDuelDuration;
    @InjectView(R.id.ir)
    TextView mDuelType;
    @InjectView(R.id.im)
    TextView mDuelName;
    @InjectView(R.id.Gd)
    TextView mPrivacyText;
    @InjectView(R.id.KE)
    TextView mSendDuelButton;
    @InjectView(R.id.Gb)
    ViewGroup mPrivacySection;
    @InjectView(R.id.Gc)
    TextView mPrivacySubtext;
    /**
     * Built in code rather than from the layout, so it is not injected; checked means the duel is
     * private.
     */
    SwitchCompat privacySwitch;

    private boolean fromFriendsScreen;

    /**
     * Edge length in pixels for the square opponent image, set in onCreate from 60 dp and rounded
     * to the nearest int.
     */
    private int imageSize;

    private DuelSetup setup;

    private ProgressView progressView;

    /**
     * Static, so one transformation instance is shared by every fragment instance.
     */
    private static final RoundedBorderTransformation borderTransformation = new RoundedBorderTransformation();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	JBLog.debug(TAG, "onCreateView()");
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Relies on mPrivacySection already being bound once super.onCreateView returns.
        privacySwitch = MaterialUIUtils.createSwitchCompat(getActivity(), R.style.iT);
        mPrivacySection.addView(privacySwitch);
        // Attached before any state change, so every later setChecked, including those made by
        // updateViews, flows into setup.enabled.
        privacySwitch.setOnCheckedChangeListener(privacyListener);

        privacySwitch.setThumbResource(R.drawable.hA);
        privacySwitch.setTrackResource(R.drawable.hB);

        // When the current user's settings exist with duel set, two views are hidden; with no
        // settings they stay visible.
        NotificationSettings settings = NotificationSettings.getEvent(User.getCurrent().xid);
        if (settings != null && settings.duel) {
        	rootView.findViewById(R.id.Gz).setVisibility(View.GONE);
        	rootView.findViewById(R.id.GF).setVisibility(View.GONE);
        }
        
        return rootView;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	JBLog.debug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        imageSize = Math.round(Utils.dpToPx(60.0F, getActivity()));
    }

    @Override
    public void onAttach(final Activity activity) {
    	JBLog.debug(TAG, "onAttach()");
        super.onAttach(activity);
        // Requires the host to be StartADuelActivity, otherwise this cast throws
        // ClassCastException; the setup is shared, not copied.
        setup = ((StartADuelActivity) activity).getSetup();
    }

    private final CompoundButton.OnCheckedChangeListener privacyListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Inverts the switch: checked (private) means enabled is false, and the request later
            // sends !enabled as its private flag.
            setup.enabled = !isChecked;
            updateViews();
        }
    };

    @Override
    public String getActionBarTitle() {
        return getString(R.string.xO);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.bM;
    }

    @Override
    public void onResume() {
    	JBLog.debug(TAG, "onResume()");
        super.onResume();

        SystemEvent.getPageViewEvent("duel.create").save();
        // Defaults to false when the extra is absent.
        fromFriendsScreen = getActivity().getIntent().getBooleanExtra(FROM_FRIENDS_EXTRA_KEY, false);
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    private void updateViews() {
        // With no opponent only the subtext is hidden; the name and image keep whatever they
        // showed before.
        if (setup.opponent != null) {
            String image = Common.resolveUri(setup.opponent.image).toString();
            Picasso.with(getActivity().getApplicationContext()).load(image).resize(imageSize, imageSize).centerCrop().transform(borderTransformation).placeholder(R.drawable.ER)
                    .into(mOpponentImage);
            mOpponentName.setText(setup.opponent.first + " " + setup.opponent.last);
            mPickFriendSubText.setVisibility(View.VISIBLE);
        } else {
            mPickFriendSubText.setVisibility(View.GONE);
        }

        // Known lengths are shown in larger units: 1440 minutes shows 24, 4320 minutes (3 × 1440)
        // shows 3, and 10080 minutes (7 × 1440) shows 1. Any other value only sets the name,
        // leaving the duration and type texts unchanged.
        switch (setup.durationMinutes) {
            case 1440:
                mDuelDuration.setText("24");
                mDuelType.setText(R.string.xF);
                mDuelName.setText(R.string.BH);
                break;
            case 4320:
                mDuelDuration.setText("3");
                mDuelType.setText(R.string.xE);
                mDuelName.setText(R.string.BI);
                break;
            case 10080:
                mDuelDuration.setText("1");
                mDuelType.setText(R.string.xP);
                mDuelName.setText(R.string.BG);
                break;
            default:
                mDuelName.setText(R.string.xj);
        }

        // Keeps the switch in step with setup.enabled; a change through setPrivacyChecked fires
        // the listener, which calls updateViews once more, and that pass finds the switch already
        // matching and stops.
        if (setup.enabled) {
            if (privacySwitch.isChecked()) {
                setPrivacyChecked(false);
            }
            mPrivacyText.setText(R.string.Bx);
            mPrivacySubtext.setText(R.string.xM);
        } else {
            if (!privacySwitch.isChecked()) {
                setPrivacyChecked(true);
            }
            privacySwitch.setChecked(true);
            mPrivacyText.setText(R.string.Bw);
            mPrivacySubtext.setText(R.string.xL);
        }

        // The send button is enabled only when setup.isValid(); onClickSendDuel repeats the check.
        if (setup.isValid()) {
            mSendDuelButton.setEnabled(true);
            mSendDuelButton.setTextColor(Color.WHITE);
        } else {
            mSendDuelButton.setTextColor(getResources().getColor(R.color.bE));
            mSendDuelButton.setEnabled(false);
        }
        mSendDuelButton.requestLayout();
    }

    // detaches the switch while changing its state, then adds it back
    private void setPrivacyChecked(final boolean enabled) {
        // The listener is not removed, so privacyListener still runs for this change.
        mPrivacySection.removeView(privacySwitch);
        privacySwitch.setChecked(enabled);
        mPrivacySection.addView(privacySwitch);
    }

	@OnClick(R.id.EN)
    void onClickPickFriend() {
        // Ignored when opened from the friends screen, so the preset opponent stays fixed.
        if (!fromFriendsScreen) {
            replaceWithBackStack(new SelectOpponentFragment(), SelectOpponentFragment.TAG);
        }
    }

	@OnClick(R.id.fm)
    void onClickChooseADuel() {
        replaceWithBackStack(new SelectADuelFragment(), SelectADuelFragment.TAG);
    }

	@OnClick(R.id.KE)
    void onClickSendDuel() {
        if (setup.isValid()) {
            SendDuelInvitationResponseHandler handler = new SendDuelInvitationResponseHandler();
            // Parameters in order: sender xid, opponent xid, length in minutes, and the private
            // flag, which is the inverse of setup.enabled.
            DuelInvitationRequest.SendDuelInvitationRequest request = new DuelInvitationRequest.SendDuelInvitationRequest(getActivity(), handler)
                    .setParams(User.getCurrent().xid, setup.opponent.xid, setup.durationMinutes, !setup.enabled);
            // Shown before enqueueing so the handler has a progressView to dismiss.
            progressView = ProgressView.show(getActivity(), "", "", true);
            request.enqueue();

            // Logged as soon as the request is queued, before any reply, whenever the setup came
            // in marked ready.
            if (setup.ready) {
                SystemEvent.duelStartFromInvite(setup.opponent.xid);
            }
        }
    }

	@OnClick(R.id.fQ)
    void onClickCompleteRules() {
        startActivity(new Intent(getActivity(), DuelRulesActivity.class));
    }

    /**
     * Uses the same R.id.mM container the activity filled and adds to the back stack, so back or
     * Up returns here and triggers onBackStackChanged.
     */
    private void replaceWithBackStack(final Fragment fragment, final String tag) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(R.id.mM, fragment);
        ft.addToBackStack(tag);
        ft.commit();
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        updateViews();
    }

    private class SendDuelInvitationResponseHandler extends TaskHandler<DuelInvite> {

    	public SendDuelInvitationResponseHandler() {
    		super(StartADuelFragment.this.getActivity());
    	}

        /**
         * The progress view is dismissed before the activity check, so it is cleared even when the
         * fragment is no longer attached.
         */
        public void handleResult(final DuelInvite result, final ArmstrongTask<DuelInvite> task) {
            progressView.dismiss();
            if (getActivity() != null) {
                if (result != null) {
                    ArmstrongRequest<DuelInvite> request = (ArmstrongRequest<DuelInvite>) task;
                    // A non-null body still counts as failure unless the status is 2xx: 201
                    // finishes the activity with RESULT_DUEL_CREATED, while 409 with a body shows
                    // the generic error.
                    if (request.getStatusCode() >= 200 && request.getStatusCode() < 300) {
                        if (fromFriendsScreen) {
                            SystemEvent.duelStartFromFriendsScreen(setup.opponent.xid);
                        }
                        getActivity().setResult(StartADuelActivity.RESULT_DUEL_CREATED);
                        getActivity().finish();
                    } else {
                        showErrorDialog(null);
                    }
                } else {
                    ArmstrongRequest<DuelInvite> request = (ArmstrongRequest<DuelInvite>) task;
                    // With no body the request's error type decides: "max_challenges_reached"
                    // gives a message naming the opponent, and any other value or null gives the
                    // generic one.
                    String errorType = request.getErrorType();
                    boolean isMaxErrorType = errorType != null && errorType.equals(MAX_CHALLENGES_ERROR);
                    if (isMaxErrorType) {
                        showErrorDialog(getString(R.string.Bi, setup.opponent.name));
                    } else {
                        showErrorDialog(null);
                    }
                }
            }
        }
    }

    private void showErrorDialog(final String message) {
        if (getActivity() != null) {
            AlertDialog.Builder alertBuilder = new MaterialAlertDialogBuilder(getActivity());
            // With no message the generic text is the body; with one, the generic text becomes the
            // title above it.
            if (message == null) {
            	alertBuilder.setMessage(R.string.zl);
            } else {
            	alertBuilder.setTitle(R.string.zl);
            	alertBuilder.setMessage(message);
            }
    		// Not cancelable, so the user must tap the button, whose empty handler just lets the
    		// dialog dismiss.
    		alertBuilder.setCancelable(false).setPositiveButton(R.string.BJ, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(final DialogInterface dialog, final int id) {
    				// do nothing.
    			}
    		});
    		alertBuilder.show();
        }
    }

}
