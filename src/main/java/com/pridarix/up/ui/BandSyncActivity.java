/*
 * Runs the band sync screen. It listens for BandManager events and shows one of three panels (idle
 * or error, pending, syncing), plus a progress dialog. It closes itself with a result once data
 * import ends or the sync is cancelled. Band callbacks may arrive off the UI thread, so view
 * changes are posted through runOnUiThread, while onConnectedDeviceInfo can block its caller on
 * bandLock until the user answers a prompt or onDestroy wakes it. Progress uses one 0–100 scale
 * where the sync fills up to 90 and the data import fills the rest, and each finished or failed
 * sync saves and posts a system event.
 */
package com.pridarix.up.ui;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABSynchronizer;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.bands.ActiveBand;
import com.pridarix.up.bands.BandArmstrong;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class BandSyncActivity extends UpActivity implements BandManager.OnBandEventListener {
    private static final String TAG = "BandSyncActivity";
    /**
     * Read only by recordSyncEvent, which tags the saved event "auto_sync" or "manual_sync".
     */
    private static final String EXTRA_AUTO_SYNC = "auto-sync";
    private static final String EXTRA_PUSH_ONLY = "push-only";
    private static final int MENU_CANCEL_ID = Menu.FIRST;
    /**
     * Request code for launchSyncFromFragment; the result is 0 after data import ends and -2 after
     * a cancel.
     */
    public static final int REQUEST_CODE_SYNC = 8883;
    /**
     * Non-null only while a dialog is showing; showProgressDialog dismisses any earlier one first,
     * so at most one is open.
     */
    private ProgressView progressDialog;
    private View container;
    /**
     * Each show* method and onCreate set all three, leaving exactly one of them visible.
     */
    private View idleView, pendingView, syncingView;
    private TextView errorTitleText, errorMessageText;
    private Button retryButton;
    // progress views
    private TextView percentText;
    private View remainingBar;
    // battery views
    private ImageView batteryIcon;
    private View batteryBar;
    private View batteryRemainderBar;
    private TextView batteryLabel;
    private TextView batteryPercentText;
    /**
     * Reapplied to the title-bar indeterminate spinner on each resume.
     */
    private boolean progressBarVisible = false;
    /**
     * Band accepted for this sync, set by setCurrentBand and cleared in onCreate; showSyncStart
     * reads its battery and onConnectedDeviceInfo compares incoming bands against it.
     */
    private JBand band;
    /**
     * Monitor that onConnectedDeviceInfo waits on; the prompt's three buttons, its cancel listener
     * and onDestroy notify it.
     */
    private Object bandLock = new Object();
    private boolean pushOnly;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setTitle(R.string.aF);
        setContentView(R.layout.am);
        container = findViewById(R.id.cC);
        // Hidden until the slide-up animation below starts, so the panel does not appear in place
        // first.
        container.setVisibility(View.INVISIBLE);

        // Both launch helpers always put this extra, so it is present when the screen is started
        // through them.
        if (getIntent().getExtras().getBoolean(EXTRA_PUSH_ONLY)) {
            pushOnly = true;
        } else {
            pushOnly = false;
        }

        // error views
        errorTitleText = (TextView) findViewById(R.id.cK);
        errorMessageText = (TextView) findViewById(R.id.cE);
        // progress views
        percentText = (TextView) findViewById(R.id.cH);
        remainingBar = findViewById(R.id.cI);
        // progress modes
        idleView = findViewById(R.id.cF);
        pendingView = findViewById(R.id.cG);
        syncingView = findViewById(R.id.cL);
        // retry button
        retryButton = (Button) findViewById(R.id.cD);
        // battery
        batteryIcon = (ImageView) findViewById(R.id.cW);
        batteryBar = findViewById(R.id.cY);
        batteryRemainderBar = findViewById(R.id.cV);
        batteryLabel = (TextView) findViewById(R.id.da);
        batteryPercentText = (TextView) findViewById(R.id.cZ);
        // Switch to idle mode
        idleView.setVisibility(View.VISIBLE);
        pendingView.setVisibility(View.GONE);
        syncingView.setVisibility(View.GONE);
        // retry
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // startSync returning false means no sync could be started, which is shown as the
                // no-band error.
                if (ActiveBand.getInstance().startSync(true)) {
                    showSyncPending();
                } else {
                    showNoBandError();
                }
            }
        });
        // Slide-up entry animation; finishWithResult plays a slide-out before closing.
        final Animation slideup = AnimationUtils.loadAnimation(this, R.anim.K);
        container.setVisibility(View.VISIBLE);
        container.startAnimation(slideup);
        // reset the band instance if found (cache) 
        band = null;
        // With the cached band cleared above, the next DEVICE_INFO event counts as a different
        // band in onConnectedDeviceInfo; the manager's current band is reset as well.
        JBand currentBand = BandManager.getInstance().getCurrentBand();
        if (currentBand != null) {
            currentBand.resetState();
        }
        // Register for ActiveBand events
        BandManager.getInstance().addBandListener(this);
        // A busy audio modem means a sync is already under way, so only the pending view is shown;
        // a still-connected band gets a new sync request; otherwise the screen stays idle until an
        // event or the retry button.
        if (ABSynchronizer.getSynchronizer().isAudioModemInUse()) {
            showSyncPending();
        } else if (ABSynchronizer.getSynchronizer().isBandConnected()) {
            // synchronizer is holding on to the connected device, ask for sync
            if (ActiveBand.getInstance().startSync(true)) {
                showSyncPending();
            }
        }
    }

    @Override
    public void onContentChanged() {
        // Runs after each setContentView, so the default typeface reaches every view under the
        // window root.
        View rootView = findViewById(android.R.id.content).getRootView();
        WidgetUtil.applyDefaultTypeface(this, rootView);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The spinner state is not kept across pause, so it is reapplied from the field.
        setProgressBarIndeterminateVisibility(progressBarVisible);
        JBLog.error(TAG, "onResume >>> progressBarVisible > " + progressBarVisible);
        // Registers again after onPause removed the listener; events that arrive while paused are
        // not seen here.
        BandManager.getInstance().addBandListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BandManager.getInstance().removeBandListener(this);
        // The importing flag is cleared whenever the screen leaves the foreground.
        BandManager.getInstance().setImportingRecords(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WidgetUtil.recycleView(findViewById(R.id.cC));
        // notifyAll wakes a thread still blocked in onConnectedDeviceInfo, so it does not stay
        // stuck after the screen is gone.
        synchronized (bandLock) {
            bandLock.notifyAll();
        }
        // The current band's state is reset here too, covering exits that skip finishWithResult.
        final JBand currentBand = BandManager.getInstance().getCurrentBand();
        if (currentBand != null) {
            currentBand.resetState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // This cancel item is the only way out mid-sync, since onBackPressed does nothing.
        if (!menuHidden) {
            final MenuItem cancel = menu.add(Menu.NONE, MENU_CANCEL_ID, Menu.NONE, getString(R.string.fK));
            cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    private boolean menuHidden;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            // Any other item id returns false so the framework keeps handling it.
            case MENU_CANCEL_ID:
                // Cancel the sync off the UI thread, then close
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // cancelSyncAndWait blocks until the sync stops, which is why it runs on
                        // its own thread; finishWithResult then posts the close to the UI thread
                        // with -2, the same code a CANCELED event gives.
                        ActiveBand.getInstance().cancelSyncAndWait();
                        finishWithResult(-2);
                    }
                }).start();
                break;
            default:
                processed = false;
                break;
        }
        return processed;
    }

    @Override
    public void onBackPressed() {
        // don't let the back button dismiss us, you've got to cancel the
        // sync via the cancel button...
    }

    //
    // private methods
    //
    private void keepScreenOn() {
        // Set when a sync goes pending and cleared by allowScreenOff when an error is shown.
        final Window w = getWindow();
        if (w != null) {
            w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void allowScreenOff() {
        final Window w = getWindow();
        if (w != null) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing first means a repeated pending state replaces the dialog instead of
                // stacking a second one.
                dismissProgressDialog();
                progressDialog = ProgressView.show(BandSyncActivity.this, "", "");
            }
        });
    }

    private void dismissProgressDialog() {
        // Touches the dialog, so it must run on the UI thread; every caller reaches it from a
        // runOnUiThread block.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * The result is set only when the slide-out animation ends, so the caller receives it after
     * the screen has animated away.
     */
    private final void finishWithResult(final int result) {
        // animate out and close the activity
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Animation slideout = AnimationUtils.loadAnimation(BandSyncActivity.this,
                        R.anim.Q);
                slideout.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The spinner is turned off and the band state reset before the result is
                        // delivered.
                        setProgressBarIndeterminateVisibility(false);

                        // reset the band state
                        JBand currentBand = BandManager.getInstance().getCurrentBand();
                        if (currentBand != null) {
                            currentBand.resetState();
                        }

                        setResult(result);

                        container.setVisibility(View.INVISIBLE);
                        // Activity exit animation
                        finish();
                        // Zero transitions keep the system exit animation from playing on top of
                        // the slide-out just shown.
                        overridePendingTransition(0, 0);
                    }
                });
                container.startAnimation(slideout);
            }
        });
    }

    private void setProgressPercent(final int percent) {
        // values
        if (percent > 0) {
            // Only reached for percent above 0, so the initial call with 0 leaves the text as the
            // layout has it.
            percentText.setText(String.format("%d%%", percent));
        }
        // Weights
        float percentFloat = (float) percent * 0.008f;
        // percent bar
        LinearLayout.LayoutParams percentTextLayout = (LinearLayout.LayoutParams) percentText.getLayoutParams();
        // Text and remaining bar share the row by weight: percentFloat = percent * 0.008, text
        // gets 0.8 - percentFloat, bar gets 0.2 + percentFloat, always summing to 1.0; 50 gives
        // 0.4 and 0.6, 100 gives 0 and 1.0.
        percentTextLayout.weight = 0.8f - percentFloat;
        percentText.setLayoutParams(percentTextLayout);
        // remaining bar
        LinearLayout.LayoutParams remainingBarLayout = (LinearLayout.LayoutParams) remainingBar.getLayoutParams();
        remainingBarLayout.weight = 0.2f + percentFloat;
        remainingBar.setLayoutParams(remainingBarLayout);
    }

    /**
     * Each label step covers about nine points. For example, 75 passes "> 73" and formats aC with
     * 8, 15 passes "> 10" and uses aB, and 5 or less uses aE.
     */
    private void updateBatteryLevel(final int percent) {
        // labels and display 
        String label = null;
        if (percent > 91) {
            label = getString(R.string.aC, 10);
        } else if (percent > 82) {
            label = getString(R.string.aC, 9);
        } else if (percent > 73) {
            label = getString(R.string.aC, 8);
        } else if (percent > 64) {
            label = getString(R.string.aC, 7);
        } else if (percent > 55) {
            label = getString(R.string.aC, 6);
        } else if (percent > 46) {
            label = getString(R.string.aC, 5);
        } else if (percent > 37) {
            label = getString(R.string.aC, 4);
        } else if (percent > 28) {
            label = getString(R.string.aC, 3);
        } else if (percent > 19) {
            label = getString(R.string.aC, 2);
        } else if (percent > 10) {
            label = getString(R.string.aB);
        } else if (percent > 5) {
            label = getString(R.string.aD);
        } else {
            label = getString(R.string.aE);
        }
        batteryLabel.setText(label);
        batteryPercentText.setText(String.format(" %d%%", percent));
        // Only values under 20 set these drawables and the colour; other values leave whatever the
        // views already show.
        if (percent < 20) {
            batteryIcon.setImageResource(R.drawable.pq);
            batteryBar.setBackgroundResource(R.drawable.pp);
            batteryLabel.setTextColor(getResources().getColor(R.color.fL));
        }
        // Weights
        float percentFloat = (float) percent * 0.0085f;
        // battery actual bar
        LinearLayout.LayoutParams batteryBarLayout = (LinearLayout.LayoutParams) batteryBar.getLayoutParams();
        // percentFloat = percent * 0.0085; the bar gets 1.0 - percentFloat and the remainder gets
        // percentFloat, so 80 gives 0.32 and 0.68, and 100 gives 0.15 and 0.85.
        batteryBarLayout.weight = 1.0f - percentFloat;
        batteryBar.setLayoutParams(batteryBarLayout);
        // battery remainder 
        LinearLayout.LayoutParams batteryRemainderLayout = (LinearLayout.LayoutParams) batteryRemainderBar
                .getLayoutParams();
        batteryRemainderLayout.weight = percentFloat;
        batteryRemainderBar.setLayoutParams(batteryRemainderLayout);
    }

    public static void launchSync(Context context, boolean autoSync) {
        final Intent intent = new Intent(context, BandSyncActivity.class);
        // NEW_TASK lets a context that is not an activity start the screen; since startActivity is
        // used, no result comes back.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_AUTO_SYNC, autoSync);
        intent.putExtra(EXTRA_PUSH_ONLY, false);
        context.startActivity(intent);
    }

    public static void launchSyncFromFragment(Fragment context, boolean autoSync) {
        // Defaults to a full sync rather than push-only.
        launchSyncFromFragment(context, autoSync, false);
    }

    public static void launchSyncFromFragment(Fragment context, boolean autoSync, boolean pushOnly) {
        final Intent intent = new Intent(context.getActivity(), BandSyncActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXTRA_AUTO_SYNC, autoSync);
        intent.putExtra(EXTRA_PUSH_ONLY, pushOnly);
        // The result, 0 after import or -2 on cancel, returns to the fragment's onActivityResult
        // under REQUEST_CODE_SYNC.
        context.startActivityForResult(intent, REQUEST_CODE_SYNC);
    }

    private void showSyncPending() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(TAG, "onSyncPending");
                // The screen stays on while waiting for the band, until an error calls
                // allowScreenOff or the screen closes.
                keepScreenOn();
                showProgressDialog();
                idleView.setVisibility(View.GONE);
                pendingView.setVisibility(View.VISIBLE);
                syncingView.setVisibility(View.GONE);
            }
        });
    }

    private void showSyncStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(TAG, "onSyncStart");
                idleView.setVisibility(View.GONE);
                pendingView.setVisibility(View.GONE);
                // initialize the progress view with default values
                setProgressPercent(0);
                // The progress starts at 0, and the battery comes from this.band, which both
                // callers set through setCurrentBand just before.
                updateBatteryLevel(band.getBattery());
                syncingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showSyncError(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JBLog.debug(TAG, "onSyncError");
                // An error ends the wait, so the screen may sleep again and the dialog closes; the
                // idle view then shows the error texts with the retry button.
                allowScreenOff();
                dismissProgressDialog();
                errorTitleText.setText(title);
                errorMessageText.setText(message);
                retryButton.setText(R.string.nR);
                idleView.setVisibility(View.VISIBLE);
                pendingView.setVisibility(View.GONE);
                syncingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same texts as the NO_BANDS_FOUND failure.
     */
    private void showNoBandError() {
        showSyncError(getString(R.string.nU), getString(R.string.nP));
    }
    // ///////////////////////////////////////////////////////////
    // / Sync callbacks
    // ///////////////////////////////////////////////////////////

    public void onSyncCompleted(JBand activeBand) {
        JBLog.debug(TAG, "syncCompleted");
        // The synced band becomes the user's current band and the sync-required flag is cleared.
        User.getCurrent().setCurrentBand(activeBand);
        // the band no longer needs a sync
        User.getCurrent().bandSyncRequired = false;
        // Sync progress tops out at 90; the remaining 10 points belong to the data import, which
        // also starts at 90.
        onSyncProgress(90);
    }

    private void onSyncFailed(BandManager.BandEvent what, JBand dev) {
        JBLog.debug(TAG, "syncFailed");
        // show error message view
        switch (what) {
            // A cancel closes the screen with -2 instead of showing an error.
            case CANCELED:
                getString(R.string.nT);
                finishWithResult(-2);
                break;
            case BAD_PROTOCOL:
                showSyncError(getString(R.string.nU), getString(R.string.nM));
                break;
            case VOLUME_OVERRIDE:
                showSyncError(getString(R.string.nU), getString(R.string.nS));
                break;
            case LOW_AUDIO:
                showSyncError(getString(R.string.nU), getString(R.string.nN));
                break;
            case NO_BANDS_FOUND:
                showSyncError(getString(R.string.nU), getString(R.string.nP));
                break;
            // REPLUG_DEVICE, SYNC_FAILED, AUDIO_SESSION_INTERRUPTED, INTERRUPT, UNSUPPORTED_DEVICE
            // and any other failure get the generic message.
            default:
                showSyncError(getString(R.string.nU), getString(R.string.nQ));
                break;
        }
        // When a band is known, the sound enhancer prompt receives dev.getLastHeartRate() as its
        // value.
        if (dev != null)
            // helper to increase volume
            ActiveBand.promptSoundEnhancerSettings(dev.getLastHeartRate(), this);
    }

    private void recordSyncEvent(final JBand band) {
        ArmstrongProvider.getDatabase();
        // Generate synthetic sync system event
        final SystemEvent event;
        // The tag follows the auto-sync extra; without extras the sync counts as manual.
        if (getIntent().getExtras() != null) {
            boolean isAuto = getIntent().getExtras().getBoolean(EXTRA_AUTO_SYNC);
            event = SystemEvent.wiredBandSyncEvent(band, isAuto ? "auto_sync" : "manual_sync");
        } else {
            event = SystemEvent.wiredBandSyncEvent(band, "manual_sync");
        }
        // update the location and save
        LocationUtils.refreshLocation(new Runnable() {

            @Override
            public void run() {
                // save system event
                SystemEvent.updateLocation(event);
                // The sync event is saved and posted from the location refresh callback, after its
                // location is updated.
                event.save();
                SystemEventRequest.postEvents(BandSyncActivity.this, 30);
            }
        }, false);

        // Battery history for the band's serial is read with the first two getStepCounts values as
        // bounds, and one snapshot event is saved per entry; any exception is printed and skipped,
        // so the post below still runs.
        try {
            if (band.getBid() != null) {
                final ABDevice latest = ABDatabase.database().deviceForSerial(band.getBid());
                if (latest != null) {
                    final ABBatteryInfo[] batteryInfo = latest.batteryHistoryFromDate(
                            band.getStepCounts()[0], band.getStepCounts()[1]);
                    // generate events for the battery info snapshots
                    for (ABBatteryInfo info : batteryInfo) {
                        SystemEvent.getBandBatterySnapshotEvent(info, latest.serialNumber()).save();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // immediately post system events
        SystemEventRequest.postEvents(this, 30);
    }

    /**
     * Handles the device info of a connected band. When a different active band
     * that the user does not own is connected, asks the user what to do and
     * blocks until a choice is made.
     * 
     * @param band
     */
    public void onConnectedDeviceInfo(final JBand band) {
        JBLog.debug(TAG, "syncConnectedDeviceInfo");
        final User user = User.getCurrent();
        // Compared by reference: no cached band, or a different JBand object, counts as a
        // different band.
        boolean diff = this.band == null ? true : this.band != band;
        if (diff) {
            // give the band the name stored for the user
            band.setName(user.band_name);
        }
        // The prompt appears only for a different band that is active, with
        // BandArmstrong.getActiveState() above 0, whose bid the user does not own; every other
        // case syncs directly.
        if (diff && band.isActive() && BandArmstrong.getActiveState() > 0
                && !user.ownBand(band.getBid())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final View inflate = WidgetUtil.inflateWithFont(BandSyncActivity.this,
                            R.layout.eu, null);
                    final Dialog alertDialog = new Dialog(BandSyncActivity.this, R.style.cf);
                    alertDialog.setContentView(inflate);
                    // Back or an outside touch cancels the dialog, which turns auto-sync on,
                    // disconnects the band and wakes the waiting thread.
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            band.setAutoSync(true);
                            band.disconnect();
                            synchronized (bandLock) {
                                bandLock.notify();
                            }
                        }
                    });
                    // dim the background
                    alertDialog.getWindow().getAttributes().dimAmount = 0.3f;
                    // sync with the new band
                    inflate.findViewById(R.id.Qm).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JBLog.debug(TAG, "New band >> sync");
                                    // The previously paired band is unpaired before the new one is
                                    // adopted.
                                    JBand currentBand = BandManager.getInstance().getCurrentBand();
                                    if (currentBand != null) {
                                        currentBand.unpair();
                                    }
                                    // setCurrentBand must come before showSyncStart, which reads
                                    // the battery from this.band.
                                    setCurrentBand(band);
                                    alertDialog.dismiss();
                                    showSyncStart();
                                    // notify the original thread to continue
                                    synchronized (bandLock) {
                                        bandLock.notify();
                                    }
                                }
                            });
                    // logout
                    inflate.findViewById(R.id.yn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JBLog.debug(TAG, "New band >> logout");
                            // Logout drops the cached band, releases the new one and wakes the
                            // waiting thread before logging out.
                            setCurrentBand(null);
                            band.setAutoSync(true);
                            band.disconnect();
                            alertDialog.dismiss();
                            synchronized (bandLock) {
                                bandLock.notify();
                            }
                            Utils.logout(BandSyncActivity.this, 8);
                        }
                    });
                    // cancel prompt
                    inflate.findViewById(R.id.eA).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    JBLog.debug(TAG, "New band >> cancel");
                                    band.setAutoSync(true);
                                    band.disconnect();
                                    alertDialog.dismiss();
                                    synchronized (bandLock) {
                                        bandLock.notify();
                                    }
                                }
                            });
                    alertDialog.show();
                }
            });
            // Blocks the calling thread until one of the three buttons, a cancel of the prompt or
            // onDestroy calls notify. These run on the UI thread, so this must not be called from it.
            synchronized (bandLock) {
                try {
                    JBLog.debug(TAG, "New band >> waiting");
                    // Returns after a single notify; an interrupt is printed and the method
                    // returns as if the prompt had been answered.
                    bandLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                JBLog.debug(TAG, "New band >> finished waiting");
            }
        } else {
            // same band, or no prompt needed
            setCurrentBand(band);
            // Same order as the prompt's sync button: setCurrentBand first, then showSyncStart.
            showSyncStart();
        }
    }

    /**
     * Called from band events and from onSyncCompleted; the update is posted, so any thread may
     * call it.
     */
    public void onSyncProgress(final double progress) {
        JBLog.debug(TAG, "syncProgressAsFloat");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dismiss progress dialog on first progress
                if (progress >= 1.0) {
                    // Values under 1 keep the dialog; the first value of 1 or more closes it.
                    dismissProgressDialog();
                }
                // The cast truncates, so 45.9 shows as 45.
                setProgressPercent((int) progress);
            }
        });
    }
    // ///////////////////////////////////////////////////////////
    // / Band event listener
    // ///////////////////////////////////////////////////////////

    @Override
    public void onBandEvent(BandManager.BandEvent what, final JBand band) {
        // The helpers below post their view changes with runOnUiThread; only DEVICE_INFO may block
        // this caller while the prompt is open.
        switch (what) {
            case CANCELED:
            case BAD_PROTOCOL:
            case VOLUME_OVERRIDE:
            case LOW_AUDIO:
            case NO_BANDS_FOUND:
            case REPLUG_DEVICE:
            case SYNC_FAILED:
            case AUDIO_SESSION_INTERRUPTED:
            case INTERRUPT:
            case UNSUPPORTED_DEVICE:
                // Every failure shows its error and still records a sync event.
                onSyncFailed(what, band);
                recordSyncEvent(band);
                break;
            case MAYBE_CONNECTED:
                // Same check as in onCreate: pending if the modem is busy, a new sync request if a
                // band is still connected.
                if (ABSynchronizer.getSynchronizer().isAudioModemInUse()) {
                    showSyncPending();
                } else if (ABSynchronizer.getSynchronizer().isBandConnected()) {
                    // synchronizer is holding on to the connected device, ask for sync
                    if (ActiveBand.getInstance().startSync(true)) {
                        showSyncPending();
                    }
                }
                break;
            case DEVICE_INFO:
                onConnectedDeviceInfo(band);
                break;
            case SYNC_PROGRESS:
                // getDistance is scaled by 0.9, so a value of 100 maps to 90, where the import
                // starts.
                onSyncProgress(band.getDistance() * 0.9f);
                break;
            case SYNC_SUCCEEDED:
                onSyncCompleted(band);
                recordSyncEvent(band);
                break;
            // RESET_OK is handled exactly like a successful sync.
            case RESET_OK:
                onSyncCompleted(band);
                recordSyncEvent(band);
                break;
            case DATA_IMPORT_START:
                onSyncProgress(90.0f);
                break;
            case DATA_IMPORT_PROGRESS:
                // getCalories adds a tenth on top of 90: 50 gives 95, 100 gives 100.
                onSyncProgress(90.0f + band.getCalories() * 0.1f);
                break;
            case DATA_IMPORT_END:
                // Only this event closes the screen on success; completion alone leaves the
                // progress at 90.
                runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuHidden = false;
                                invalidateOptionsMenu();
                                progressBarVisible = false;
                                finishWithResult(0);
                            }
                        });
                break;
            default:
                break;
        }
    }
    
    /**
     * A null band only clears the field; a real band copies its bid and name into the current user
     * and is assigned to that user.
     */
    private void setCurrentBand(JBand band) {
        this.band = band;
        if (band != null) {
            User user = User.getCurrent();
            user.bid = band.getBid();
            user.band_name = band.getName();
            band.assignUser(user);
        }
    }
}
