/*
 * Runs the wireless band-pairing step of a setup wizard: a ViewFlipper of pages (start, search,
 * pairing, connected, retry, failed, and the page shown when an unknown error hits with Bluetooth
 * off) is switched by clicks and by BandManager events. Clicks start or cancel a search, open
 * support URLs or Bluetooth settings, or hand control back to LaunchActivity. Band events reach
 * onBandEvent only between onResume and onPause. They are reposted onto the fragment's Handler,
 * filtered by preProcessPairingEvent against the search-timeout state, and then turned into page
 * changes by updateBandMessage. One Handler carries every timeout (search 90 s, pairing start 60
 * s, connect 30 s) and the delayed page switches, and onDestroyView removes all of them.
 */
package com.pridarix.up.oobe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.BandManager.BandType;
import com.pridarix.up.bands.BandManager.OnBandEventListener;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.help.WirelessReconnectActivity;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.ui.FlipperHelper;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Acts as its own click listener for every clickable view and as the BandManager listener, so both
 * kinds of input meet in the two switch statements keyed by view id and by BandEvent.
 */
public class OOBEWirelessUnlockBandFragment extends WizardFragment
        implements View.OnClickListener, OnBandEventListener {

    private static final String CLASS_LOG_TAG = "armstrong.oobe.OOBEWirelessUnlockBandFragment";
    /**
     * Most debug lines in the pairing flow use this tag and put CLASS_LOG_TAG at the front of the
     * message, so the whole flow can be filtered by one tag.
     */
    public static final String PAIR_LOG_TAG = "PAIR";

    private ViewFlipper flipper;
    private FlipperHelper flipperHelper;
    private TextView whatsNowView;
    private TextView subtitleView;
    private TextView helpLinkView;
    private TextView statusText;
    private Button searchButton;
    private Button doneButton;
    private Button bluetoothSettingsButton;
    private Button helpButton;
    private Button nudgeButton;
    private Button cancelButton;
    private Button skipButton;
    private Button retryButton;
    private ImageView dismissImage;
    private ImageView backButton;
    private ImageView spinnerImage;
    private ImageView bandImage;
    private ImageView bandOutlineImage;
    private ImageView pulseImageA;
    private ImageView pulseImageB;
    private ImageView pulseImageC;
    private ImageView closeImage;
    private View welcomeLayer;
    private View hintLayer;
    private Animation inAnimation;
    private Animation outAnimation;

    /**
     * Created in onCreateView on the thread running it, so every Runnable posted here, band events
     * included, runs on that thread's looper; onDestroyView removes everything posted to it.
     */
    private Handler handler;

    /**
     * Each field holds its Runnable only while it is posted and has neither run nor been
     * cancelled: the Runnables null their own field when they run, and the cancel helpers remove
     * and null them. So a null field means nothing is pending, and preProcessPairingEvent relies
     * on this for searchTimeout.
     */
    private Runnable pairingStartTimeout;
    private Runnable connectingPoll;
    private Runnable connectingTimeout;
    private Runnable searchDelayRunnable;
    private Runnable searchTimeout;

    private ProgressView progressView;
    ProgressDialog progressDialog;

    /**
     * Child indices of the ViewFlipper; indices 2 and 7 to 9 have no constant here.
     */
    private final int FLIPPER_PAGE_START = 0;

    private final int FLIPPER_PAGE_SEARCH = 1;

    private final int FLIPPER_PAGE_PAIRING = 3;

    private final int FLIPPER_PAGE_CONNECTED = 4;

    private final int FLIPPER_PAGE_PAIRED = 5;

    private final int FLIPPER_PAGE_RETRY = 6;

    private final int FLIPPER_PAGE_FAILED = 10;

    /**
     * Values of animationClearedBy; see that field for what each one means to the blink listener.
     */
    private final int ANIMATION_IDLE = 0;

    private final int ANIMATION_TIMED_OUT = 1;

    private final int ANIMATION_CLEARED = 2;

    /**
     * All durations are milliseconds, used with Handler.postDelayed or as animation lengths.
     */
    private final int PAIRING_START_TIMEOUT_MS = 60000;

    private final int SPLASH_DELAY_MS = 3000;

    private final int ANIMATION_DURATION_MS = 500;

    private final int BUTTON_DELAY_MS = ANIMATION_DURATION_MS;

    private final int CONNECT_TIMEOUT_MS = 30000;

    private final int FADE_DURATION_MS = 500;

    private final int SEARCH_TIMEOUT_MS = 90000;

    private final int SHORT_DELAY_MS = 100;

    /**
     * Set once in onCreateView; startBandSearch, updateBandMessage and hideWelcomeViews look up
     * views through it, so they must not run before the view exists.
     */
    private View rootView = null;

    public boolean bandConnected = false;

    public boolean pairingActive = false;

    public boolean debugMode = false;

    /**
     * IDLE while a search runs, TIMED_OUT after the 90 s searchTimeout fired, CLEARED once a band
     * event stopped the countdown. The blink end listener shows the failed page for IDLE or
     * TIMED_OUT but leaves the page alone for CLEARED.
     */
    private int animationClearedBy = 0;

    /**
     * Spinner pulse for the search page; one instance per fragment, configured again on each
     * onCreateView.
     */
    final Animation blinkAnimation = new AlphaAnimation(1.0f, 0.5f);

    /**
     * Allows one quiet startPairing retry after TOO_MANY_BANDS_FOUND; startBandSearch resets it,
     * so only a second such failure in one search shows the retry page.
     */
    boolean hasRetriedSearch = false;

    /**
     * Pottier until setBandType changes it; passed to every BandManager pairing call and to
     * NudgeUrl.
     */
    private BandType bandType = BandType.Pottier;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

    }

    /**
     * Runs before onCreateView; when BandManager has no current band, nothing is reset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JBand mCurrentBand = BandManager.getInstance().getCurrentBand();

        if (mCurrentBand != null)
            mCurrentBand.resetState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so band events raised while paused never reach
        // onBandEvent or move the flipper.
        BandManager.getInstance().addBandListener(this);
        // Returning to the page shown after an unknown error while BandUtils.isBluetoothEnabled() was false
        // restarts the search once BandUtils.isBluetoothEnabled() is true.
        if (flipper.getDisplayedChild() == FLIPPER_PAGE_PAIRED && BandUtils.isBluetoothEnabled()) {
            showSearchPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BandManager.getInstance().removeBandListener(this);
    }

    /**
     * Inflates the layout, wires the clickable views to onClick, sets up the blink animation and
     * the Handler, hides the two labels for SPLASH_DELAY_MS, and restores the saved page when
     * recreating.
     */
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {

        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.dT, null);
        whatsNowView = (TextView) rootView.findViewById(R.id.JD);
        whatsNowView.setOnClickListener(this);
        subtitleView = (TextView) rootView.findViewById(R.id.HK);
        subtitleView.setOnClickListener(this);
        helpLinkView = (TextView) rootView.findViewById(R.id.MO);
        helpLinkView.setOnClickListener(this);
        flipper = (ViewFlipper) rootView.findViewById(R.id.OU);
        inAnimation = flipper.getInAnimation();
        outAnimation = flipper.getOutAnimation();
        flipperHelper = new FlipperHelper(getActivity(), flipper);
        searchButton = (Button) rootView.findViewById(R.id.Ky);
        searchButton.setOnClickListener(this);
        doneButton = (Button) rootView.findViewById(R.id.Ls);
        statusText = (TextView) rootView.findViewById(R.id.KZ);
        doneButton.setOnClickListener(this);
        bluetoothSettingsButton = (Button) rootView.findViewById(R.id.KH);
        bluetoothSettingsButton.setOnClickListener(this);
        helpButton = (Button) rootView.findViewById(R.id.LX);
        helpButton.setOnClickListener(this);
        nudgeButton = (Button) rootView.findViewById(R.id.Kj);
        nudgeButton.setOnClickListener(this);
        rootView.findViewById(R.id.LD).setOnClickListener(this);
        rootView.findViewById(R.id.df).setOnClickListener(this);
        dismissImage = (ImageView) rootView.findViewById(R.id.cQ);
        dismissImage.setOnClickListener(this);
        backButton = (ImageView) rootView.findViewById(R.id.qV);
        backButton.setOnClickListener(this);
        bandOutlineImage = (ImageView) rootView.findViewById(R.id.os);
        pulseImageA = (ImageView) rootView.findViewById(R.id.rN);
        pulseImageB = (ImageView) rootView.findViewById(R.id.nU);
        pulseImageC = (ImageView) rootView.findViewById(R.id.nV);
        closeImage = (ImageView) rootView.findViewById(R.id.qT);
        closeImage.setOnClickListener(this);
        welcomeLayer = rootView.findViewById(R.id.th);
        hintLayer = rootView.findViewById(R.id.OT);

        retryButton = (Button) rootView.findViewById(R.id.vW);
        retryButton.setOnClickListener(this);
        skipButton = (Button) rootView.findViewById(R.id.Ka);
        skipButton.setOnClickListener(this);

        bandImage = (ImageView) rootView.findViewById(R.id.nX);
        spinnerImage = (ImageView) rootView.findViewById(R.id.qi);

        // With INFINITE repeats in REVERSE mode the spinner swings between full and half alpha for
        // 500 ms each way and never finishes by itself. Its end listener therefore handles the
        // spinner being stopped.
        blinkAnimation.setDuration(FADE_DURATION_MS);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " animation:onAnimationEnd animationClearedBy = " + animationClearedBy);

                // Animation callbacks arrive on the UI thread, where runOnUiThread runs the
                // Runnable at once, so this check reads animationClearedBy before the reset below.
                // IDLE or TIMED_OUT means no band event explained the stop, so the failed page is
                // shown and pairing is cancelled.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (animationClearedBy == ANIMATION_IDLE || animationClearedBy == ANIMATION_TIMED_OUT) {
                            JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + "onAnimationEnd:timeout clearAnimation ");
                            flipper.setDisplayedChild(FLIPPER_PAGE_FAILED);
                            cancelBandSearch();
                        }
                    }
                });

                // Leaves the state at IDLE for the next search; startBandSearch also sets IDLE
                // before it starts the spinner.
                animationClearedBy = ANIMATION_IDLE;
            }
        });
        handler = new Handler();
        pulseImageA.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.INVISIBLE);
        whatsNowView.setVisibility(View.INVISIBLE);

        // Posted through UpHandler with this fragment rather than through handler, so the 3 s
        // label delay is separate from the pairing timers.
        UpHandler.postDelayed(this, showLabelsRunnable, SPLASH_DELAY_MS);

        // On recreation the saved page replaces the flipper's default first child.
        if (savedInstanceState != null) {
            JBLog.debug(CLASS_LOG_TAG, "ZZ restoreState");
            restoreFlipperState(savedInstanceState);
        }

        return rootView;
    }

    private Runnable showLabelsRunnable = new Runnable() {
        @Override
        public void run() {
            subtitleView.setVisibility(View.VISIBLE);
            whatsNowView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.dT;
    }

    //  Remember the flipper page so it can be restored when the view is recreated.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("FLIPPER_INDEX", flipper.getDisplayedChild());
        super.onSaveInstanceState(outState);
    }

    /**
     * Bundle.getInt returns 0 when FLIPPER_INDEX is absent, which is the start page. The
     * animations are read again and a new FlipperHelper replaces the one onCreateView just built,
     * so it wraps the flipper after the page change.
     */
    private void restoreFlipperState(Bundle savedInstanceState) {
        flipper.setDisplayedChild(savedInstanceState.getInt("FLIPPER_INDEX"));

        inAnimation = flipper.getInAnimation();
        outAnimation = flipper.getOutAnimation();
        flipperHelper = new FlipperHelper(getActivity(), flipper);

    }

    /**
     * Converts pixels to dp by dividing by density; for example 1920 px high at density 3.0 logs
     * 640 dp. Pixels come from the default display, density from the resources.
     */
    public void logDisplayMetrics() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float density = getResources().getDisplayMetrics().density;
        float dpHeight = dm.heightPixels / density;
        float dpWidth = dm.widthPixels / density;
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " Density=" + density);
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " dp Height=" + dpHeight);
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " dp Width=" + dpWidth);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending timeout and delayed page switch, so
     * none runs against a destroyed view. Nulling the fields keeps the cancel helpers from
     * treating them as pending later.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        pairingStartTimeout = null;
        connectingPoll = null;
        connectingTimeout = null;
        searchDelayRunnable = null;
        searchTimeout = null;
        dismissProgressView();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // The help link and the nudge button open the same band support URL with different
            // request codes; onActivityResult ignores both codes.
            case R.id.MO:
                Uri uri = Uri.parse(NudgeUrl.getBandSupportUrl(bandType));
                startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), R.id.MO);
                break;

            // g() is read once and reused. When it or h() is true and BandManager has a current
            // band, that band takes the user's band_name, is assigned to the user and set as the
            // user's band, settings are saved, and sync is enabled. g() alone then chooses between
            // finishing the activity and calling m().
            case R.id.Ls:
                boolean finish = ((LaunchActivity) getActivity()).g();
                if (((LaunchActivity) getActivity()).h() || finish) {
                    JBand jbb = BandManager.getInstance().getCurrentBand();
                    if (jbb != null) {
                        User currentUser = User.getCurrent();
                        jbb.setName(currentUser.band_name);
                        jbb.assignUser(currentUser);
                        currentUser.setCurrentBand(jbb);
                        currentUser.saveSettings(false, true);
                        jbb.setSyncEnabled(true);
                    }
                }
                if (finish) {
                    getActivity().finish();
                } else {
                    ((LaunchActivity) getActivity()).m();
                }
                break;

            case R.id.Kj:
                Uri nuri = Uri.parse(NudgeUrl.getBandSupportUrl(bandType));
                startActivityForResult(new Intent(Intent.ACTION_VIEW, nuri), R.id.Kj);
                break;

            case R.id.df:
                Intent i = new Intent(getActivity(), WirelessReconnectActivity.class);
                startActivity(i);
                break;

            // The close and dismiss images both go back to the start page.
            case R.id.qT:
            case R.id.cQ:
                flipperHelper.showPreviousChild(FLIPPER_PAGE_START);
                break;

            // Stores a new OOBEWhatsNowDialogFragment in the activity's c field before calling
            // a(), which receives this fragment, bandType and FLIPPER_PAGE_START twice.
            case R.id.JD:
                ((LaunchActivity) getActivity()).c = new OOBEWhatsNowDialogFragment();
                ((LaunchActivity) getActivity()).a(this, FLIPPER_PAGE_START, bandType, FLIPPER_PAGE_START);
                break;

            // Cancels any pairing in progress first, then waits BUTTON_DELAY_MS (500 ms) before
            // showing the search page and starting a search. If a CANCEL_BAND_SEARCH event arrives
            // while this Runnable is pending, updateBandMessage removes it and does the same steps
            // itself.
            case R.id.Ky:
                cancelBandSearch();
                searchDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        searchDelayRunnable = null;
                        flipperHelper.showPreviousChild(FLIPPER_PAGE_SEARCH);
                        startBandSearch();
                    }
                };
                handler.postDelayed(searchDelayRunnable, BUTTON_DELAY_MS);
                break;

            // Opens the system Bluetooth settings; when the user returns, onActivityResult
            // restarts the search.
            case R.id.KH:
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intent, R.id.KH);
                break;

            // Unlike handleBack, finishes the activity when g() is true and calls j() only
            // otherwise.
            case R.id.qV:
                JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " ivbackbutton_wakeup Wireless");
                if (((LaunchActivity) getActivity()).g()) {
                    getActivity().finish();
                } else {
                    ((LaunchActivity) getActivity()).j();
                }
                break;

            // Fades the welcome views out, then after ANIMATION_DURATION_MS + 100 = 600 ms
            // advances one page and starts a search, so the page change comes after the 500 ms
            // fade.
            case R.id.vW:
                animateOutWelcome();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        flipperHelper.showNextView();
                        startBandSearch();
                    }
                }, ANIMATION_DURATION_MS + 100);
                break;
        }
    }

    /**
     * animationA is one instance started on all three pulse images, and its end listener hides
     * hintLayer. animationB runs on the band outline. A single 500 ms accelerating fade runs on
     * welcomeLayer, retryButton and backButton.
     */
    private void animateOutWelcome() {


        Animation animationA = AnimationUtils.loadAnimation(getActivity(), R.anim.q);
        Animation animationB = AnimationUtils.loadAnimation(getActivity(), R.anim.r);
        animationA.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hintLayer.setVisibility(View.INVISIBLE);
            }
        });

        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setDuration(FADE_DURATION_MS);

        pulseImageB.startAnimation(animationA);
        pulseImageC.startAnimation(animationA);
        pulseImageA.startAnimation(animationA);
        bandOutlineImage.startAnimation(animationB);
        welcomeLayer.startAnimation(alphaAnimation);
        retryButton.startAnimation(alphaAnimation);
        backButton.startAnimation(alphaAnimation);
    }

    /**
     * Always calls j() and never finishes the activity, whatever g() returns.
     */
    public void handleBack() {
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " handleBack()");
        ((LaunchActivity) getActivity()).j();
    }

    /**
     * Only the Bluetooth settings request acts on return, and the result code and data are
     * ignored, so the search restarts whether or not Bluetooth was turned on.
     */
    @Override
    public void onActivityResult(int resource, int result, Intent data) {
        switch (resource) {
            case R.id.KH:
                showSearchPage();
                break;

            default:
                break;
        }

    }

    /**
     * Clears the flipper's in and out animations for one setDisplayedChild, so the search page
     * appears without a transition, then puts the same animations back for later page changes.
     * Called from onResume, BT_STATE_CHANGE and the Bluetooth settings result.
     */
    public void showSearchPage() {
        Animation oldIn = flipper.getInAnimation();
        Animation oldOut = flipper.getOutAnimation();
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        flipper.setDisplayedChild(FLIPPER_PAGE_SEARCH);
        flipper.setInAnimation(oldIn);
        flipper.setOutAnimation(oldOut);
        startBandSearch();
    }

    /**
     * Starts one search attempt: it releases the user's band, resets the status label to the
     * search text at size 24 with the default typeface (PAIR_CONNECTING had set 36 sp and a custom
     * font), arms the timeout and spinner, clears old bands and failures, and only then calls
     * startPairing.
     */
    private void startBandSearch() {
        User.getCurrent().disOwnBand();
        TextView textView = (TextView) rootView.findViewById(R.id.KY);
        textView.setText(R.string.Bz);
        WidgetUtil.applyDefaultTypeface(getActivity(), textView);
        textView.setTextSize(24);

        // cancelSearchTimeout runs before a new timeout is posted, so restarting a search never
        // leaves two search timeouts queued.
        animationClearedBy = ANIMATION_IDLE;
        cancelSearchTimeout();
        // Runs when 90 s pass with no clearing event. It marks TIMED_OUT and cancels itself, which
        // stops the spinner; while the state stays TIMED_OUT, preProcessPairingEvent drops every
        // band event.
        searchTimeout = new Runnable() {
            @Override
            public void run() {
                animationClearedBy = ANIMATION_TIMED_OUT;
                cancelSearchTimeout();
            }
        };
        handler.postDelayed(searchTimeout, SEARCH_TIMEOUT_MS);
        spinnerImage.startAnimation(blinkAnimation);
        hasRetriedSearch = false;
        BandManager.getInstance().deleteAllBands();
        // The failure for bandType is cleared before startPairing, and updateBandMessage reads
        // getPairFailure for the same bandType when PAIRING_FAILED arrives.
        BandManager.getInstance().clearPairFailure(bandType);
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " searchForBands");

        BandManager.getInstance().startPairing(bandType);
    }

    /**
     * Gate between BandManager events and the UI. While searchTimeout is pending, a failure,
     * PAIRING_START, PAIR_CONNECTING or CANCEL_BAND_SEARCH marks CLEARED and stops the countdown
     * and spinner; other events pass without stopping it, for example PAIRING_SUCCESSFUL unless
     * isPairingFailureEvent returns true for it. With no countdown pending and the state at
     * TIMED_OUT, the event is dropped.
     */
    private void preProcessPairingEvent(final BandEvent event, final JBand jbb) {
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " preProcessPairingEvents:start");
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " preProcessPairingEvents:lookingAnimationLock");

        if (searchTimeout != null) {
            JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " preProcessPairingEvents:KANIMATION_NOT_CLEARED");
            if (isPairingFailureEvent(event) || event == BandEvent.PAIRING_START ||
                    event == BandEvent.PAIR_CONNECTING || event == BandEvent.CANCEL_BAND_SEARCH) {
                animationClearedBy = ANIMATION_CLEARED;
                JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " preProcessPairingEvents:ClearAnimation");
                cancelSearchTimeout();
            }
        } else if (animationClearedBy == ANIMATION_TIMED_OUT) {
            JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " preProcessPairingEvents:KANIMATION_TIMEOUT");
            return;
        }
        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " preProcessPairingEvents:processBandEvent()");

        // Every event that passes the gate cancels the PAIR_CONNECTING progress poll and 30 s
        // timeout and dismisses the progress view, so a connect phase ends as soon as any later
        // event arrives.
        cancelConnectingPoll();
        cancelConnectingTimeout();
        dismissProgressView();
        updateBandMessage(event, jbb);
    }

    /**
     * Used only by preProcessPairingEvent, to decide whether an event stops the search countdown.
     */
    private boolean isPairingFailureEvent(BandEvent event) {
        // Without an event, or when the band manager check fails, any event counts
        if ((event != null) && (BandManager.getInstance().j())) {
            return event == BandEvent.PAIRING_FAILED ||
                    event == BandEvent.PAIR_BAND_AGAIN;
        }
        return true;
    }

    private void cancelPairingStartTimeout() {
        if (pairingStartTimeout != null) {
            handler.removeCallbacks(pairingStartTimeout);
            pairingStartTimeout = null;
        }
    }

    private void cancelConnectingPoll() {
        if (connectingPoll != null) {
            handler.removeCallbacks(connectingPoll);
            connectingPoll = null;
        }
    }

    /**
     * Also dismisses the progress view, since connectingPoll may have shown it as part of the same
     * PAIR_CONNECTING phase.
     */
    private void cancelConnectingTimeout() {
        if (connectingTimeout != null) {
            dismissProgressView();
            handler.removeCallbacks(connectingTimeout);
            connectingTimeout = null;
        }
    }

    /**
     * Stopping the search countdown also clears the spinner's blink animation.
     */
    private void cancelSearchTimeout() {
        if (searchTimeout != null) {
            handler.removeCallbacks(searchTimeout);
            spinnerImage.clearAnimation();
            searchTimeout = null;
        }
    }

    /**
     * Dismisses any shown ProgressView first, so at most one is referenced. The new one is created
     * through runOnUiThread, which runs inline when called from the handler's UI-thread Runnables.
     */
    private void showProgressView() {
        dismissProgressView();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView = ProgressView.show(getActivity(), "", "");
            }
        });
    }

    private void dismissProgressView() {
        if (progressView != null) {
            progressView.dismiss();
            progressView = null;
        }
    }

    /**
     * Runs on the UI thread and is called only from preProcessPairingEvent, after the connect
     * timers are cancelled. Each case picks the next page and arms any timeout the new page needs.
     */
    private void updateBandMessage(final BandEvent event, final JBand jbb) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " upBandMessage " + String.valueOf(event));
                switch (event) {
                    case PAIRING_FAILED:
                        cancelConnectingTimeout();
                        cancelPairingStartTimeout();

                        // With no failure recorded for bandType, PAIRING_FAILED cancels the timers
                        // above but changes no page.
                        if (BandManager.getInstance().getPairFailure(bandType) != null) {
                            switch (BandManager.getInstance().getPairFailure(bandType)) {
                                case TOO_MANY_BANDS_FOUND:
                                    // The first TOO_MANY_BANDS_FOUND in a search retries quietly.
                                    // The retry calls startPairing directly, so the spinner and
                                    // searchTimeout stopped by preProcessPairingEvent stay
                                    // stopped.
                                    if (!hasRetriedSearch) {
                                        hasRetriedSearch = true;
                                        BandManager.getInstance().startPairing(bandType);
                                        break;
                                    }
                                    flipperHelper.showNextChild(FLIPPER_PAGE_RETRY);
                                    break;
                                // Returns to the pairing page with no pairing-start timeout armed,
                                // since it was cancelled above.
                                case NEED_SIMULTANEOUS_SHAKE:
                                    flipperHelper.showPreviousChild(FLIPPER_PAGE_PAIRING);
                                    break;
                                case UNKNOWN_ERROR:
                                    JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " UNKNOWN ERROR : SHOW PAIRING FAILED");
                                    // When BandUtils.isBluetoothEnabled() is false, the search is cancelled and the
                                    // FLIPPER_PAGE_PAIRED page is shown. onResume and
                                    // BT_STATE_CHANGE leave that page by restarting the search
                                    // once BandUtils.isBluetoothEnabled() is true.
                                    if (!BandUtils.isBluetoothEnabled()) {
                                        cancelBandSearch();
                                        flipperHelper.showNextChild(FLIPPER_PAGE_PAIRED);
                                        break;
                                    }
                                    flipperHelper.showNextChild(FLIPPER_PAGE_FAILED);
                                    break;
                                // These three labels fall through to default, each adding its log
                                // line; for example NO_BANDS_FOUND logs four lines and then shows
                                // the failed page.
                                case NO_BANDS_FOUND:
                                    JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " NO_BANDS_FOUND : SHOW PAIRING FAILED");
                                case PAIR_TIMEOUT:
                                    JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " PAIR_TIMEOUT : SHOW PAIRING FAILED");
                                case CONNECT_TIMEOUT:
                                    JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " CONNECT TIMEOUT : SHOW PAIRING FAILED");
                                default:
                                    JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " Default : SHOW PAIRING FAILED");
                                    cancelPairingStartTimeout();
                                    flipperHelper.showNextChild(FLIPPER_PAGE_FAILED);
                                    break;
                            }

                        }
                        break;

                    // Goes straight to the failed page, whatever failure BandManager has recorded.
                    case PAIR_BAND_AGAIN:
                        cancelConnectingTimeout();
                        cancelPairingStartTimeout();
                        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " PAIR_BAND_AGAIN : SHOW PAIRING FAILED");

                        flipperHelper.showNextChild(FLIPPER_PAGE_FAILED);
                        break;

                    // Switches the status label to 36 sp text in the custom font with a 500 ms
                    // fade-in, then arms two timers: after 500 ms the progress view appears, and
                    // after 30 s with no further event pairing is cancelled and the failed page
                    // shown.
                    case PAIR_CONNECTING:
                        TextView textView = (TextView) rootView.findViewById(R.id.KY);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
                        WidgetUtil.applyCustomFont(textView);
                        textView.setText(R.string.zE);
                        Animation alphaAnimation = new AlphaAnimation(0, 1);
                        alphaAnimation.setInterpolator(new DecelerateInterpolator());
                        alphaAnimation.setDuration(FADE_DURATION_MS);
                        textView.startAnimation(alphaAnimation);

                        connectingPoll = new Runnable() {
                            @Override
                            public void run() {
                                showProgressView();
                                connectingPoll = null;
                            }
                        };

                        connectingTimeout = new Runnable() {
                            @Override
                            public void run() {
                                connectingTimeout = null;
                                JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " PAIR_CONNECTING timeout : SHOW PAIRING FAILED");

                                dismissProgressView();
                                BandManager.getInstance().cancelPairing(bandType);
                                flipperHelper.showNextChild(FLIPPER_PAGE_FAILED);
                            }
                        };

                        handler.postDelayed(connectingPoll, FADE_DURATION_MS);
                        handler.postDelayed(connectingTimeout, CONNECT_TIMEOUT_MS);
                        break;

                    // Shows the pairing page and arms the 60 s pairingStartTimeout;
                    // PAIRING_FAILED, PAIR_BAND_AGAIN and PAIRING_SUCCESSFUL cancel it, and
                    // otherwise it shows the failed page.
                    case PAIRING_START:
                        cancelConnectingTimeout();
                        flipperHelper.showNextChild(FLIPPER_PAGE_PAIRING);

                        pairingStartTimeout = new Runnable() {
                            @Override
                            public void run() {
                                JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + " PAIRING_START timeout : SHOW PAIRING FAILED");
                                cancelPairingStartTimeout();
                                flipperHelper.showNextChild(FLIPPER_PAGE_FAILED);
                            }
                        };

                        handler.postDelayed(pairingStartTimeout, PAIRING_START_TIMEOUT_MS);
                        break;

                    // Restarts the search whenever Bluetooth reports enabled, whichever page is
                    // showing; when it is disabled, nothing changes.
                    case BT_STATE_CHANGE:
                        if (BandUtils.isBluetoothEnabled())
                            showSearchPage();
                        break;

                    // The int from jbb.a() goes to BandUtils.b for Pele bands and to BandUtils.d
                    // otherwise, and the returned resource id is shown in bandImage.
                    case PAIRING_SUCCESSFUL:
                        cancelPairingStartTimeout();
                        int colorIndex;
                        colorIndex = jbb.a();

                        JBLog.debug(PAIR_LOG_TAG, CLASS_LOG_TAG + "Got band of color = %d", colorIndex);
                        int imageResource;
                        if (jbb.getBandType() == BandType.Pele) {
                            imageResource = BandUtils.b(colorIndex);
                        } else {
                            imageResource = BandUtils.d(colorIndex);
                        }
                        bandImage.setImageResource(imageResource);

                        // When g() is true, the status text is hidden and the done button gets
                        // other text; g() also makes that button finish the activity.
                        if (((LaunchActivity) getActivity()).g()) {
                            statusText.setVisibility(View.GONE);
                            doneButton.setText(R.string.zs);
                        }
                        hideWelcomeViews();

                        // The connected page is set directly, not through flipperHelper, 600 ms
                        // later, after the 500 ms fades started by hideWelcomeViews.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                flipper.setDisplayedChild(FLIPPER_PAGE_CONNECTED);
                            }
                        }, ANIMATION_DURATION_MS + 100);
                        break;
                    // Has a UI effect only while the search button's delayed Runnable is pending:
                    // it removes that Runnable, shows the search page at once and starts the
                    // search after SHORT_DELAY_MS (100 ms).
                    case CANCEL_BAND_SEARCH:
                        if (searchDelayRunnable != null) {
                            handler.removeCallbacks(searchDelayRunnable);
                            searchDelayRunnable = null;
                            flipperHelper.showPreviousChild(FLIPPER_PAGE_SEARCH);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startBandSearch();
                                }
                            }, SHORT_DELAY_MS);
                        }
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Looks the views up again under the sq container, shadowing the fields of the same names, and
     * fades the search button instead of the retry and back buttons. The end of animationA hides
     * the whole container, not only hintLayer as in animateOutWelcome.
     */
    private void hideWelcomeViews() {
        final View contentView = rootView.findViewById(R.id.sq);
        final View welcomeLayer = contentView.findViewById(R.id.th);
        final View pulseImageB = contentView.findViewById(R.id.nU);
        final View pulseImageC = contentView.findViewById(R.id.nV);
        final View pulseImageA = contentView.findViewById(R.id.rN);
        final View bandOutlineImage = contentView.findViewById(R.id.os);
        final View searchButton = contentView.findViewById(R.id.Ky);

        Animation animationA = AnimationUtils.loadAnimation(getActivity(), R.anim.q);
        Animation animationB = AnimationUtils.loadAnimation(getActivity(), R.anim.r);
        animationA.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.setVisibility(View.INVISIBLE);
            }
        });

        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setDuration(FADE_DURATION_MS);
        pulseImageB.startAnimation(animationA);
        pulseImageC.startAnimation(animationA);
        pulseImageA.startAnimation(animationA);
        bandOutlineImage.startAnimation(animationB);
        welcomeLayer.startAnimation(alphaAnimation);
        searchButton.startAnimation(alphaAnimation);
    }

    /**
     * Only cancels pairing in BandManager; no timer, spinner or page is touched here.
     */
    private void cancelBandSearch() {
        BandManager.getInstance().cancelPairing(bandType);
    }

    /**
     * Whatever thread BandManager calls from, posting with no delay moves the work onto the
     * handler's UI thread and queues it behind messages already due, so events are handled one at
     * a time in arrival order.
     */
    @Override
    public void onBandEvent(final BandEvent event, final JBand jbb) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                preProcessPairingEvent(event, jbb);
            }
        }, 0);
    }

    /**
     * Read at each BandManager and NudgeUrl call, so a change takes effect at the next such call,
     * even during a search.
     */
    public void setBandType(BandManager.BandType band) {
        bandType = band;
    }

}
