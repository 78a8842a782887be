/*
 * Runs the onboarding step in which the user plugs the band into the phone. On resume it registers
 * a band listener and starts Armstrong pairing, then starts an ActiveBand sync on a background
 * thread. If that sync finds the band already plugged in, the progress spinner shows; otherwise a
 * 20-second timer later shows the not-plugged message and its "what now" link. UnlockBandImpl
 * turns band events into UI work: a connection shows the spinner, a sync success or cancel shows
 * the success layout and moves on 3 seconds later, and errors show the not-plugged message. These
 * UI changes are posted as Runnables through UpHandler, and bandNotFound decides whether this
 * screen stays on the back stack.
 */
package com.pridarix.up.oobe.armstrong;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.bands.BandArmstrong;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.oobe.NavigationConfig;
import com.pridarix.up.oobe.OOBEUserProfileFragment;
import com.pridarix.up.oobe.SelectBandFragment;
import com.pridarix.up.oobe.WizardFragment;

/**
 * Waits for the user to plug in and unlock the band.
 */
public class PluginBandFragment extends WizardFragment {

    private static final String TAG = "armstrong.oobe.PluginBandFragment";

    /*
     * UI
     */
    @InjectView(R.id.vp)
    ImageView ivBandCap;

    @InjectView(R.id.vq)
    ImageView ivBandCapped;

    @InjectView(R.id.vt)
    ImageView ivBandPlugged;

    @InjectView(R.id.vR)
    ImageView ivPhone;

    @InjectView(R.id.aaN)
    TextView tvMakeUpHeadline;

    @InjectView(R.id.yv)
    RelativeLayout unlockBandLyout;

    @InjectView(R.id.GD)
    LinearLayout progressLyout;

    @InjectView(R.id.abM)
    LinearLayout unlockSuccessLyout;

    @InjectView(R.id.Yq)
    TextView tvBndNotPlugged;

    @InjectView(R.id.Zo)
    TextView tvBndNotPluggedWhtNow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the state of whatever band BandManager currently holds before pairing starts in
        // onResume; nothing happens if no band is held.
        JBand record = BandManager.getInstance().peekBand();
        if (record != null) {
            record.resetState();
        }
    }

    /*
     * WizardFragment BEGIN
     */
    private UnlockBandImpl bandListener = new UnlockBandImpl();

    /**
     * Becomes true only when the user taps "what now". shouldAddToBackStack reads it, and both
     * onResume and signUpTask clear it.
     */
    private boolean bandNotFound = false;

    private Runnable showUnlockSuccessTask = new Runnable() {
        @Override
        public void run() {
            tvMakeUpHeadline.setVisibility(View.GONE);
            progressLyout.setVisibility(View.GONE);
            unlockSuccessLyout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs either when the 20-second timer fires or when the listener reports a band error.
     */
    private Runnable showNotPluggedTask = new Runnable() {
        @Override
        public void run() {
            progressLyout.setVisibility(View.GONE);
            tvBndNotPlugged.setVisibility(View.VISIBLE);
            tvBndNotPluggedWhtNow.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Swaps the plugged-in image for the cap-less art that matches the band's protocol version. It
     * then raises the phone image and the success layout above the other views before finishing
     * the unlock.
     */
    private Runnable onBandUnlockedTask = new Runnable() {
        @Override
        public void run() {
            JBLog.error(TAG, "Band unlocked !!!");

            JBand record = BandManager.getInstance().peekBand();
            // Passes -1 when BandManager holds no band record.
            int protocolVersion = record != null ? record.getProtocolVersion() : -1;
            ivBandPlugged.setImageResource(BandUtils.getArmstrongNoCapImage(protocolVersion));

            ivPhone.bringToFront();
            unlockSuccessLyout.bringToFront();
            unlockSuccessLyout.setVisibility(View.VISIBLE);

            finishUnlock();
        }
    };

    /**
     * Runs 3000 ms after finishUnlock. It first pops the wizard back to SelectBandFragment, then
     * uses the REPLACE_BAND wizard argument to choose between PersonalizeBandFragment and the user
     * profile screen.
     */
    private Runnable signUpTask = new Runnable() {
        @Override
        public void run() {
            JBLog.debug(TAG, "signUpTask >> run");

            bandNotFound = false;

            // Clear Select_Band
            getWizard().popBackStackTo(SelectBandFragment.class.getSimpleName());

            // Proceed to Profile Setup
            if(getWizardArguments().getBoolean("REPLACE_BAND")) {
                getWizard().showFragment(new PersonalizeBandFragment());
            } else {
                getWizard().showFragment(new OOBEUserProfileFragment());
            }
        }
    };

    /**
     * Hides the not-plugged messages and cancels the pending timer so it cannot bring them back,
     * then shows the spinner.
     */
    private Runnable bandConnectedTask = new Runnable() {
        @Override
        public void run() {

            JBLog.debug(TAG, "bandConnectedTask >> run");

            // Show spinner - Don't show No_band_plugged messages
            tvBndNotPlugged.setVisibility(View.GONE);
            tvBndNotPluggedWhtNow.setVisibility(View.GONE);

            // Stop timer
            cancelNotPluggedTimeout();

            // Show Loading
            progressLyout.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fH;
    }

    @Override
    public NavigationConfig getNavigationConfig() {
        return NavigationConfig.HIDDEN_NAV;
    }

    /**
     * True only while leaving for BandNotFoundFragment, so this screen is kept on the back stack
     * for that route alone.
     */
    @Override
    public boolean shouldAddToBackStack() {
        return bandNotFound;
    }

    @OnClick(R.id.Zo)
    public void onWhatNowClicked() {

        bandNotFound = true;
        getWizard().showFragment(new BandNotFoundFragment());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the flag on every return, including a return from BandNotFoundFragment.
        bandNotFound = false;

        // The listener is registered before pairing starts, so events from that pairing reach
        // bandListener.
        BandManager.getInstance().setImportingRecords(true);
        BandManager.getInstance().addBandListener(bandListener);
        BandManager.getInstance().startPairing(BandManager.BandType.Armstrong);

        // startSync runs off the main thread; its result comes back either by posting
        // bandConnectedTask or by arming the timer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Start Sync
                boolean alreadyPlugged = ActiveBand.getInstance().startSync(false);
                if(alreadyPlugged) {
                    JBLog.debug(TAG, "Band already plugged in.");
                    getUpHandler().post(bandConnectedTask);
                }
                else {
                    scheduleNotPluggedTimeout();
                }

            }
        }).start();

        // track page view event
        SystemEvent.getPageViewEvent("PluginBand").save();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the import flag and the listener registration made in onResume.
        BandManager.getInstance().setImportingRecords(false);
        BandManager.getInstance().removeBandListener(bandListener);
    }
    /*
     * WizardFragment END
     */

    private void scheduleNotPluggedTimeout() {

        // Shows the not-plugged message after 20000 ms (20 seconds) unless bandConnectedTask
        // cancels it first.
        UpHandler.postDelayed(this, showNotPluggedTask, 20000L);
    }

    private void cancelNotPluggedTimeout() {

        UpHandler.removeCallbacks(this, showNotPluggedTask);
    }

    /**
     * finishUnlock can be reached from onBandUnlocked and from onBandUnlockedTask. Removing
     * signUpTask before posting it keeps only one pending. For example, calls at 0 s and 1 s lead
     * to a single navigation at 4 s.
     */
    private void finishUnlock() {

        // scheduleSignUpTask
        UpHandler.removeCallbacks(this, signUpTask);

        // show success and proceed
        UpHandler.post(this, showUnlockSuccessTask);
        UpHandler.postDelayed(this, signUpTask, 3000);
    }

    /*
     * Band Listener
     */
    private class UnlockBandImpl implements BandManager.OnBandEventListener {

        public void onBandConnected() {

            UpHandler.post(PluginBandFragment.this, bandConnectedTask);
        }

        /**
         * Finishes the unlock first, then resets the band's state when a record was supplied.
         */
        public void onBandUnlocked(final JBand record) {

            JBLog.error(TAG, "Band unlocked !!!");
            finishUnlock();

            if (record != null) {
                record.resetState();
            }
        }

        /**
         * Restarts pairing only for Armstrong bands, then posts the not-plugged message whatever
         * the band type.
         */
        public void onBandError(JBand record) {

            // start pairing for Armstrong
            if (record instanceof BandArmstrong) {
                ((BandArmstrong) record).startPairing(getActivity());
            }
            JBLog.debug(TAG, "Band error > " + (record != null ? record.getDeviceName() : null));

            // show message
            UpHandler.post(PluginBandFragment.this, showNotPluggedTask);

            if (record != null) {
                record.resetState();
            }
        }

        @Override
        public void onBandEvent(final BandManager.BandEvent event, final JBand record) {

            // DEVICE_INFO marks the record as connected, MAYBE_CONNECTED shows the spinner,
            // SYNC_SUCCEEDED and CANCELED count as an unlock, and the listed failures count as
            // errors. Any other event is ignored.
            switch (event) {
                case DEVICE_INFO:
                    JBLog.debug(TAG, "Cancelling Band Sync");
                    record.setConnected(true);
                    break;

                case MAYBE_CONNECTED:
                    onBandConnected();
                    break;

                case SYNC_SUCCEEDED:
                case CANCELED:
                    onBandUnlocked(record);
                    break;

                case AUDIO_SESSION_INTERRUPTED:
                case BAD_PROTOCOL:
                case LOW_AUDIO:
                case UNSUPPORTED_DEVICE:
                case NO_BANDS_FOUND:
                case SYNC_FAILED:
                case REPLUG_DEVICE:
                    onBandError(record);
                    break;

                default:
                    break;
            }
        }
    }
}
