/*
 * A wizard step for Bluetooth band pairing: it searches for a band, moves between a search page
 * and a pairing page, and then shows whichever wizard fragment the outcome calls for. Subclasses
 * choose the band type, the texts and the follow-up fragments. Band events reach onBandEvent, are
 * queued on getUpHandler(), are filtered by preProcessPairingEvent against the search-timeout
 * state, and are then handled on the UI thread by dispatchBandEvent. Each pending timer lives in a
 * Runnable field, and its cancel method removes it. animationClearedBy links the 90 s search
 * timeout, the looking blink and the event filter. onCreateView must run before any search,
 * because it builds flipperHelper and configures blinkAnimation.
 */
package com.pridarix.up.oobe;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.BandManager.BandType;
import com.pridarix.up.bands.BandManager.PairFailureCode;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.ui.FlipperHelper;
import com.pridarix.up.utils.RemoteResourceLoader;
import com.pridarix.up.utils.WidgetUtil;

public abstract class AbstractPairingFragment extends WizardFragment implements BandManager.OnBandEventListener {
    public static final String LOG_TAG = "PAIR";
    private static final String CLASS_TAG = AbstractPairingFragment.class.getSimpleName();

    /**
     * These are indices into mViewFlipper: child 0 is the search page and child 1 is the pairing
     * page.
     */
    private static final int FLIPPER_PAGE_SEARCH = 0;
    private static final int FLIPPER_PAGE_PAIRING = 1;

    /**
     * Records why the looking blink stopped. NONE means it is running or was stopped unexpectedly,
     * TIMEOUT means the search timed out, and EVENT means a band event ended the search. The
     * blink's end listener treats NONE and TIMEOUT as failure.
     */
    private static final int ANIMATION_CLEARED_NONE = 0;
    private static final int ANIMATION_CLEARED_BY_TIMEOUT = 1;
    private static final int ANIMATION_CLEARED_BY_EVENT = 2;

    /**
     * If neither success nor failure arrives within 60 s after the pairing page is shown,
     * showPairingInProgress's callback shows the failure fragment.
     */
    private static final int PAIRING_START_TIMEOUT_MS = 60000;
    /**
     * findAnotherOne waits this long between stopping pairing and restarting the search.
     */
    private static final int FIND_ANOTHER_DELAY_MS = 500;

    // Length of time to ensure connecting animation is visible.
    private static final int CONNECTING_ANIMATION_DELAY_MS = 500;
    // Time to wait for PAIRING_START after PAIR_CONNECTING.
    private static final int PAIR_CONNECTING_TIMEOUT_MS = 30000;
    /**
     * This 500 ms is also the duration of the fade-outs in fadeOutPairingViews.
     */
    private static final int FADE_IN_DURATION_MS = 500;
    // Time to wait for initial PAIR_CONNECTING notifications when looking for ups.
    private static final int SEARCH_TIMEOUT_MS = 90000;

    /**
     * CANCEL_BAND_SEARCH uses this delay before restarting the search, in place of
     * findAnotherOne's 500 ms.
     */
    private static final int RESTART_SEARCH_DELAY_MS = 100;

    @InjectView(value = R.id.uw)
    public ImageView ivLooking;
    @InjectView(value = R.id.wa)
    public ImageView ivstarWireless;
    @InjectView(value = R.id.acR)
    public ViewFlipper mViewFlipper;

    /**
     * Created in onCreateView, then rebuilt in restoreState after the saved child has been
     * selected.
     */
    private FlipperHelper flipperHelper;
    /**
     * A non-null field means that callback is still posted on getUpHandler(). Each one nulls
     * itself when it runs or when its cancel method runs, so a cancel after the callback has run
     * does nothing.
     */
    private Runnable pairingStartTimeout;
    private Runnable connectingAnimationEnd;
    private Runnable connectingTimeout;
    private Runnable findAnotherRunnable;
    private Runnable searchTimeout;
    /**
     * Written by startSearch, by the search timeout and by preProcessPairingEvent, and put back to
     * NONE by the blink's end listener.
     */
    private int animationClearedBy = ANIMATION_CLEARED_NONE;
    /**
     * Pulses the looking icon between full and half opacity; onCreateView configures it.
     */
    final Animation blinkAnimation = new AlphaAnimation(1f, 0.5f);
    /**
     * Allows one automatic retry after TOO_MANY_BANDS_FOUND per search; startSearch clears it.
     */
    boolean tooManyBandsRetried = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // clean up of any previous pair event state
        JBand band = BandManager.getInstance().peekBand();
        if (band != null) {
            band.resetState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is added here and removed in onPause and onSaveInstanceState, so band
        // events arrive only while the fragment is resumed.
        BandManager.getInstance().addBandListener(this);

        if (BandManager.getInstance().isBluetoothEnabled()) {
            // When a band already exists, its latest OTA event goes straight to dispatchBandEvent,
            // skipping preProcessPairingEvent's search-timeout filter.
            JBand peekBand = BandManager.getInstance().peekBand();
            if (peekBand == null) {
                resetFlipper();
            } else {
                // then an event was sent during pausing of the fragment.
                // redispatch the latest event
                dispatchBandEvent(peekBand.getOtaEvent(), peekBand);
            }
        } else {
            // With Bluetooth off, no search starts; the wizard moves on to
            // TurnOnBluetoothFragment.
            getWizard().showFragment(new TurnOnBluetoothFragment());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BandManager.getInstance().removeBandListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This relies on mViewFlipper already being set once super.onCreateView returns.
        this.flipperHelper = new FlipperHelper(getActivity(), mViewFlipper);
        // Each pass takes 500 ms and repeats forever in reverse, giving a 1 s pulse cycle that
        // ends only when the animation is stopped.
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        // Runs when the blink is stopped, for example by cancelSearchTimeout's clearAnimation. The
        // marker set just before that call decides whether this counts as failure.
        blinkAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {

                JBLog.debug(LOG_TAG, CLASS_TAG + " animation:onAnimationEnd " + "animationClearedBy = " + animationClearedBy);

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Example: no event arrives within 90 s, so the timeout sets TIMEOUT and
                        // clears the blink, and this block shows the failure fragment and cancels
                        // pairing. An event sets EVENT before clearing the blink, so nothing
                        // happens here. A pending back skips it.
                        if (animationClearedBy == ANIMATION_CLEARED_NONE
                                || (animationClearedBy == ANIMATION_CLEARED_BY_TIMEOUT)) {
                            // animation for looking was cleared by the ending
                            // of completing the session
                            if (!backPending) {
                                JBLog.debug(LOG_TAG, CLASS_TAG + "onAnimationEnd:timeout clearAnimation ");
                                getWizard().showFragment(getPairingFailedFragment());
                                stopSearch();
                            }

                        }

                    }
                });
                // Resets the marker for the next stop. runOnUiThread runs the block above at once
                // when called on the UI thread, so the block reads the old value first.
                animationClearedBy = ANIMATION_CLEARED_NONE;
            }
        });

        ivstarWireless.setVisibility(View.VISIBLE);

        // Saved state exists only on re-creation; the flipper then returns to the page it showed
        // before.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The listener is also removed here, because band events after saving state cannot safely
        // change the wizard.
        BandManager.getInstance().removeBandListener(this);
        if (mViewFlipper != null) {
            outState.putInt("FLIPPER_INDEX", mViewFlipper.getDisplayedChild());
        } else {
            JBLog.warn(CLASS_TAG, "View flipper was null during save instance state");
        }
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        // Bundle.getInt gives 0, the search page, when the key is absent.
        mViewFlipper.setDisplayedChild(savedInstanceState.getInt("FLIPPER_INDEX"));
        this.flipperHelper = new FlipperHelper(getActivity(), mViewFlipper);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void restartSearch() {
        // Shows the search page first, so startSearch's title and blink changes apply to the
        // visible page.
        flipperHelper.showPreviousChild(FLIPPER_PAGE_SEARCH);
        startSearch();
    }

    @OnClick(R.id.XX)
    public void findAnotherOne() {
        // Cancels pairing and restarts the search 500 ms later. While findAnotherRunnable is
        // non-null, a CANCEL_BAND_SEARCH event takes over the restart instead: it removes this
        // runnable and restarts after 100 ms.
        stopSearch();
        findAnotherRunnable = new Runnable() {
            @Override
            public void run() {
                findAnotherRunnable = null;
                restartSearch();
            }
        };
        getUpHandler().postDelayed(findAnotherRunnable, FIND_ANOTHER_DELAY_MS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code R.id.Yh restarts the search; other results are ignored.
        switch (requestCode) {
            case R.id.Yh:
                resetFlipper();
                break;

            default:
        }
    }

    public void resetFlipper() {
        // reset the view flipper for animations by removing and resetting in
        // and out animations
        Animation inAnim = mViewFlipper.getInAnimation();
        Animation outAnim = mViewFlipper.getOutAnimation();
        mViewFlipper.setInAnimation(null);
        mViewFlipper.setOutAnimation(null);
        mViewFlipper.setDisplayedChild(0);
        mViewFlipper.setInAnimation(inAnim);
        mViewFlipper.setOutAnimation(outAnim);
        startSearch();
    }

    private void startSearch() {
        // find device
        User user = User.getCurrent();
        if (user != null) {
            user.disOwnBand();
        }
        TextView title = (TextView) getView().findViewById(R.id.YB);
        title.setText(getLookingTextResId());
        WidgetUtil.applyDefaultTypeface(getActivity(), title);
        // The size is in sp, which setTextSize(float) assumes; this undoes the 36 sp set by
        // showConnectingMessage.
        title.setTextSize(24);
        animationClearedBy = ANIMATION_CLEARED_NONE;

        // Removes any earlier timeout before posting a new one, so at most one search timeout is
        // pending.
        cancelSearchTimeout();

        // After 90 s without an event that ends the search, this marks TIMEOUT and clears the
        // blink, and the blink's end listener then shows the failure fragment.
        searchTimeout = new Runnable() {

            @Override
            public void run() {
                animationClearedBy = ANIMATION_CLEARED_BY_TIMEOUT;
                cancelSearchTimeout();
            }
        };

        getUpHandler().postDelayed(searchTimeout, SEARCH_TIMEOUT_MS);

        ivLooking.startAnimation(blinkAnimation);
        tooManyBandsRetried = false;
        // Old bands and the stored failure for this band type are cleared before startPairing,
        // because handlePairingFailure reads the failure back with getPairFailure.
        BandManager.getInstance().deleteAllBands();
        BandManager.getInstance().clearPairFailure(getBandType());
        JBLog.debug(LOG_TAG, CLASS_TAG + " searchForBands");

        BandManager.getInstance().startPairing(getBandType());
        // Follows getNavigationConfig, which this class answers with BACK_ONLY unless a subclass
        // overrides it.
        if (getNavigationConfig().visible) {
            getWizard().showNavBar();
        } else {
            getWizard().hideNavBar();
        }
        if(getNavigationConfig().hasSkip){
        getWizard().showCancelButton();
        }
    }

    /**
     * Handles the UI of the event since the state and content of the wizard
     * or its host activity may have changed.
     */
    private void preProcessPairingEvent(BandEvent sentEvent, JBand sentUpBand) {
        JBLog.debug(LOG_TAG, CLASS_TAG + " preProcessPairingEvents:start");

        JBLog.debug(LOG_TAG, CLASS_TAG + " preProcessPairingEvents:lookingAnimationLock");
        // A non-null searchTimeout means the search phase is still running. Example:
        // PAIR_CONNECTING arrives at 20 s, EVENT is set, the timeout and blink are cleared, and
        // the event is dispatched. Events that end nothing, such as IDLE, pass through with the
        // blink still running.
        if (searchTimeout != null) {

            JBLog.debug(LOG_TAG, CLASS_TAG + " preProcessPairingEvents:KANIMATION_NOT_CLEARED");

            // if not, check clear conditions and set status accordingly
            if (shouldClearAnimation(sentEvent)
                    || (sentEvent == BandEvent.PAIRING_START && !getBandType().isSparta())
                    || sentEvent == BandEvent.PAIR_CONNECTING
                    || sentEvent == BandEvent.CANCEL_BAND_SEARCH) {
                animationClearedBy = ANIMATION_CLEARED_BY_EVENT;
                JBLog.debug(LOG_TAG, CLASS_TAG + " preProcessPairingEvents:ClearAnimation");
                cancelSearchTimeout();
            }
        } // check the timecheck to see if it timed out since it is late
        // already at this point we are ready to receive the event if the
        // state is appropriate
        else if (animationClearedBy == ANIMATION_CLEARED_BY_TIMEOUT) {
            JBLog.debug(LOG_TAG, CLASS_TAG + " preProcessPairingEvents:KANIMATION_TIMEOUT");
            return;
        }


        // process the event
        JBLog.debug(LOG_TAG, CLASS_TAG + " preProcessPairingEvents:processBandEvent()");

        // Since we are about to process a new band event, cancel any
        // callbacks that may be pending.
        cancelAnimationEndCallback();
        cancelConnectingTimeout();

        hideProgress();
        dispatchBandEvent(sentEvent, sentUpBand);

    }

    /**
     * Whether the event should clear the looking animation. Also true when
     * there is no event or Bluetooth is off.
     */
    private boolean shouldClearAnimation(BandEvent sentEvent) {
        // notifications regarding the band should
        // clear the animation immediately.

        boolean shouldClear = true;

        // Only with a non-null event and Bluetooth on does the switch narrow the result. For
        // example, PAIR_CONNECTING then gives false, and the caller checks it separately.
        if (sentEvent != null && BandManager.getInstance().isBluetoothEnabled()) {
            switch (sentEvent) {
                case PAIRING_FAILED:
                case PAIR_BAND_AGAIN:
                    break;

                default:
                    shouldClear = false;
                    break;
            }
        }
        return shouldClear;
    }

    private void cancelPairingStartTimeout() {

        if (pairingStartTimeout != null) {
            getUpHandler().removeCallbacks(pairingStartTimeout);
            pairingStartTimeout = null;
        }
    }

    private void cancelAnimationEndCallback() {
        if (connectingAnimationEnd != null) {
            getUpHandler().removeCallbacks(connectingAnimationEnd);
            connectingAnimationEnd = null;
        }
    }

    /**
     * Hides the progress indicator only when a connecting timeout was pending.
     */
    private void cancelConnectingTimeout() {
        if (connectingTimeout != null) {
            hideProgress();
            getUpHandler().removeCallbacks(connectingTimeout);
            connectingTimeout = null;
        }
    }

    /**
     * Clearing the blink triggers its end listener, which reads animationClearedBy, so callers
     * must set the marker before calling this.
     */
    private void cancelSearchTimeout() {
        if (searchTimeout != null) {
            getUpHandler().removeCallbacks(searchTimeout);
            ivLooking.clearAnimation();
            searchTimeout = null;
        }
    }

    /**
     * All UI changes for an event happen inside runOnUiThread; onResume also calls this directly
     * to replay the band's last event.
     */
    private void dispatchBandEvent(final BandManager.BandEvent event, final JBand band) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                JBLog.debug(LOG_TAG, CLASS_TAG + " upBandMessage " + String.valueOf(event));

                switch (event) {
                    // Restarts from the search page when Bluetooth is on; otherwise the wizard
                    // asks the user to turn it on.
                    case BT_STATE_CHANGE:
                    case IDLE:
                        if (BandUtils.isBluetoothEnabled()) {
                            resetFlipper();
                        } else {
                            getWizard().showFragment(new TurnOnBluetoothFragment());
                        }
                        break;

                    case PAIR_CONNECTING:
                        // Sparta types show the pairing page right away and start loading the
                        // band's remote assets. Other types show the connecting title and wait up
                        // to 30 s for PAIRING_START.
                        if (getBandType().isSparta()) {
                            onPairingBandSelected(band);
                            RemoteResourceLoader.getInstance().clearCachedImages();
                            RemoteResourceLoader.getInstance().loadAssetConfiguration(band, getActivity(), getUpHandler());
                            showPairingInProgress();
                        } else {
                            showConnectingMessage();
                        }


                        break;

                    case PAIR_BAND_AGAIN:
                        cancelConnectingTimeout();
                        // Both timers are cancelled before the failure fragment is posted, so
                        // neither can show that fragment a second time.
                        cancelPairingStartTimeout();
                        //Log the failure to identify what is failing
                        JBLog.debug(LOG_TAG, CLASS_TAG + " PAIR_BAND_AGAIN : SHOW PAIRING FAILED");

                        getUpHandler().post(new ShowWizardFragmentRunnable(getPairingFailedFragment()));
                        break;


                    case PAIRING_START:
                        // Ends the 30 s connecting wait. For Sparta types the pairing page was
                        // already shown at PAIR_CONNECTING.
                        cancelConnectingTimeout();
                        if (!getBandType().isSparta()) {
                            showPairingInProgress();
                        }
                        break;

                    case PAIRING_FAILED:
                        handlePairingFailure();
                        break;

                    case PAIRING_SUCCESSFUL:
                        JBLog.debug(LOG_TAG, CLASS_TAG + "PAIRING_SUCCESSFUL: calling requestConfiguration()");
                        // Posted, so onPairingSuccess runs after this dispatch returns.
                        getUpHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onPairingSuccess(band);
                            }
                        });
                        break;

                    case CANCEL_BAND_SEARCH:
                        // Acts only during findAnotherOne's 500 ms wait; at any other time this
                        // event is ignored.
                        if (findAnotherRunnable != null) {
                            getUpHandler().removeCallbacks(findAnotherRunnable);
                            findAnotherRunnable = null;
                            flipperHelper.showPreviousChild(FLIPPER_PAGE_SEARCH);
                            getUpHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startSearch();
                                }
                            }, RESTART_SEARCH_DELAY_MS);
                        }
                        break;

                    default:
                        break;
                }
            }

        });
    }

    private void onPairingSuccess(JBand band) {
        // Stores the band's protocol version under "color_code" for later wizard steps.
        getWizardArguments().putInt("color_code", band.getProtocolVersion());

        JBLog.debug(CLASS_TAG, "handlePairingSuccess >");
        // Cancelled here so the 60 s pairing timeout cannot show the failure fragment after
        // success.
        cancelPairingStartTimeout();
        onBandPaired(band);
        SystemEvent.setBandInfo(band);
        OOBESelectedBandType.getInstance().setBandType(band.getBandType());
        // The next page is chosen from the type the band reports, not from getBandType.
        final WizardFragment nextFragment = getFragmentForBandType(band.getBandType());
        // The next fragment appears only when the band image's slide-out ends, and not if a back
        // press is pending.
        getUpHandler().post(new Runnable() {
            @Override
            public void run() {
                fadeOutPairingViews(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!backPending) {
                            getWizard().showFragment(nextFragment);
                        }
                    }
                });
            }
        });
    }

    private void handlePairingFailure() {
        BandManager bm = BandManager.getInstance();
        PairFailureCode failureCode;

        cancelConnectingTimeout();
        cancelPairingStartTimeout();

        failureCode = bm.getPairFailure(getBandType());

        JBLog.debug(CLASS_TAG, "Pairing failed, failure code = " + failureCode);

        // A missing failure code is handled as UNKNOWN_ERROR.
        if (failureCode == null)
            failureCode = PairFailureCode.UNKNOWN_ERROR;

        switch (failureCode) {
            case NEED_SIMULTANEOUS_SHAKE:
                // Stays in this fragment and shows the pairing page through flipperHelper instead
                // of a failure fragment.
                flipperHelper.showPreviousChild(FLIPPER_PAGE_PAIRING);
                break;
            case TOO_MANY_BANDS_FOUND:
                // Example: the first TOO_MANY_BANDS_FOUND quietly calls startPairing again, and a
                // second one in the same search cancels everything and shows the too-many-bands
                // fragment.
                if (!tooManyBandsRetried) {
                    tooManyBandsRetried = true;
                    bm.startPairing(getBandType());
                } else {
                    cancelAllPairingCallbacks();
                    getUpHandler().post(new ShowWizardFragmentRunnable(getTooManyBandsFragment()));
                }
                break;
            case NO_BANDS_FOUND:
                getUpHandler().post(new ShowWizardFragmentRunnable(getNoBandsFragment()));
                JBLog.debug(LOG_TAG, CLASS_TAG + " NO_BANDS_FOUND : SHOW PAIRING FAILED");
                break;
            case UNKNOWN_ERROR:
                JBLog.debug(LOG_TAG, CLASS_TAG + " UNKNOWN ERROR : SHOW PAIRING FAILED");
                // With Bluetooth off, pairing is cancelled and the wizard switches to
                // TurnOnBluetoothFragment instead of the generic failure page.
                if (!BandUtils.isBluetoothEnabled()) {
                    stopSearch();
                    getWizard().showFragment(new TurnOnBluetoothFragment());
                } else {
                    getUpHandler().post(new ShowWizardFragmentRunnable(getPairingFailedFragment()));
                }
                break;
            // PAIR_TIMEOUT falls through CONNECT_TIMEOUT into default, logging at each step, so
            // all three end on the failure fragment.
            case PAIR_TIMEOUT:
                JBLog.debug(LOG_TAG, CLASS_TAG + " PAIR_TIMEOUT : SHOW PAIRING FAILED");
            case CONNECT_TIMEOUT:
                JBLog.debug(LOG_TAG, CLASS_TAG + " CONNECT TIMEOUT : SHOW PAIRING FAILED");
            default:
                JBLog.debug(LOG_TAG, CLASS_TAG + " Default : SHOW PAIRING FAILED");
                cancelPairingStartTimeout();
                getUpHandler().post(new ShowWizardFragmentRunnable(getPairingFailedFragment()));
                break;

        }

    }

    private void showPairingInProgress() {

        // The guard means repeated calls while the pairing page is showing do not post extra 60 s
        // timeouts.
        if (mViewFlipper.getDisplayedChild() != FLIPPER_PAGE_PAIRING) {
            flipperHelper.showNextChild(FLIPPER_PAGE_PAIRING);
            pairingStartTimeout = new Runnable() {
                @Override
                public void run() {
                    JBLog.debug(LOG_TAG, CLASS_TAG + " PAIRING_START timeout : SHOW PAIRING FAILED");
                    cancelPairingStartTimeout();
                    getWizard().showFragment(getPairingFailedFragment());


                }
            };
            getUpHandler().postDelayed(pairingStartTimeout, PAIRING_START_TIMEOUT_MS);
        }
    }

    /**
     * An empty hook that subclasses override; it runs on PAIR_CONNECTING, only for Sparta types.
     */
    protected void onPairingBandSelected(final JBand band) {

    }

    /**
     * An empty hook that subclasses override; onPairingSuccess calls it before the band info is
     * recorded in SystemEvent.
     */
    protected void onBandPaired(JBand band) {

    }

    private void showConnectingMessage() {
        TextView title = (TextView) getView().findViewById(R.id.YB);
        // 36 sp here; startSearch sets the size back to 24.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        WidgetUtil.applyCustomFont(title);
        title.setText(R.string.Ly);

        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(FADE_IN_DURATION_MS);
        title.startAnimation(fadeIn);

        // must ensure that the animation is shown at least for a certain delay
        connectingAnimationEnd = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                connectingAnimationEnd = null;
            }

        };
        // If PAIRING_START, a failure or a new event does not cancel this within 30 s, it cancels
        // pairing and shows the failure fragment.
        connectingTimeout = new Runnable() {
            @Override
            public void run() {
                connectingTimeout = null;
                JBLog.debug(LOG_TAG, CLASS_TAG + " PAIR_CONNECTING timeout : SHOW PAIRING FAILED");
                hideProgress();
                BandManager.getInstance().cancelPairing(getBandType());
                getWizard().showFragment(getPairingFailedFragment());
            }
        };

        getUpHandler().postDelayed(connectingAnimationEnd, CONNECTING_ANIMATION_DELAY_MS);
        getUpHandler().postDelayed(connectingTimeout, PAIR_CONNECTING_TIMEOUT_MS);

    }

    /**
     * Only the band image's slide-out gets the caller's listener, so l fires when that slide ends.
     * The views are looked up under R.id.wT. ivGlow and shakeIt are expected whenever ivDirty is
     * present.
     */
    private void fadeOutPairingViews(AnimatorListener l) {

        View signal;
        View imageBand;
        View layout = getView().findViewById(R.id.wT);
        View ivDirty = layout.findViewById(R.id.Yt);
        View ivGlow = layout.findViewById(R.id.Ys);
        imageBand = layout.findViewById(R.id.rW);
        View imageBandDropshadow = layout.findViewById(R.id.rX);
        View resid = layout.findViewById(R.id.wa);
        signal = layout.findViewById(R.id.sr);

        View shakeIt = layout.findViewById(R.id.XX);

        slideOutLeft(imageBand, l);
        if (imageBandDropshadow != null) {
            slideOutLeft(imageBandDropshadow);
        }

        slideOutLeft(resid);
        slideInRight(signal);

        if (ivDirty != null) {
            ivDirty.startAnimation(createFadeOutAnimation(FADE_IN_DURATION_MS));
            ivGlow.startAnimation(createFadeOutAnimation(FADE_IN_DURATION_MS));
            shakeIt.startAnimation(createFadeOutAnimation(FADE_IN_DURATION_MS));
        } else {
            JBLog.warn(CLASS_TAG, "Expected ImageView to fade out.  Please fix.");
        }
    }

    private Animation createFadeOutAnimation(long duration) {
        final AlphaAnimation out = new AlphaAnimation(1f, 0f);
        // fillAfter keeps the views transparent after the fade, until the next fragment replaces
        // them.
        out.setFillAfter(true);
        out.setInterpolator(new AccelerateInterpolator());
        out.setDuration(duration);
        return out;
    }

    private void stopSearch() {
        BandManager.getInstance().cancelPairing(getBandType());
    }

    @Override
    public void onBandEvent(final BandEvent event, final JBand band) {
        // A delay of 0 still queues the call on getUpHandler(), so it runs in order with the
        // fragment's other posted callbacks rather than on the listener's caller stack.
        getUpHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                preProcessPairingEvent(event, band);

            }
        }, 0);
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.BACK_ONLY;
    }

    /**
     * Cancels every pending pairing callback and pairing itself; it is used before leaving for
     * another fragment.
     */
    private void cancelAllPairingCallbacks() {
        cancelAnimationEndCallback();
        cancelConnectingTimeout();
        hideProgress();
        cancelPairingStartTimeout();
        stopSearch();
    }

    @Override
    public void prepareBack() {
        // Back leaves pairing running only for Sparta types already on the pairing page; in every
        // other case everything is cancelled.
        if (!getBandType().isSparta() || mViewFlipper.getDisplayedChild() != FLIPPER_PAGE_PAIRING) {
            cancelAllPairingCallbacks();
        }
    }

    @Override
    public void onCancel() {
        getWizard().goBack();
    }

    @Override
    public boolean shouldAddToBackStack() {
        // Leaving this step never adds it to the back stack.
        return false;
    }

    /**
     * Receives the type the paired band reports, which may differ from getBandType.
     */
    protected abstract WizardFragment getFragmentForBandType(BandType bandType);

    /**
     * The type of band this fragment pairs.
     */
    public abstract BandType getBandType();

    protected abstract WizardFragment getPairingFailedFragment();

    protected abstract int getLookingTextResId();

    protected abstract WizardFragment getTooManyBandsFragment();

    protected abstract WizardFragment getNoBandsFragment();

    /**
     * The fragment is fixed when the runnable is built and is shown later, when the handler runs
     * it.
     */
    private final class ShowWizardFragmentRunnable implements Runnable {
        private WizardFragment wizardFragment;

        public ShowWizardFragmentRunnable(WizardFragment wizardFragment) {
            this.wizardFragment = wizardFragment;
        }

        @Override
        public void run() {
            getWizard().showFragment(wizardFragment);

        }
    }

}
