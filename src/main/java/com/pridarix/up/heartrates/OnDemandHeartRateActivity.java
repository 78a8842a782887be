/*
 * Runs the on-demand heart-rate screen: it starts a reading on the band, follows the band's
 * progress through stabilizing, reading, estimating, motion-reset and undetermined states, and
 * shows the result as separate digits. Band events arrive through onBandEvent while the activity
 * is resumed. View changes are posted with runOnUiThread, while flags, timestamps and estimate
 * lists are updated on the thread that delivers the event. A positive band reading is posted to
 * the server with the collected confidence readings, and a positive server answer is returned to
 * the caller and stored in the user preferences before the screen closes itself on a timer. Each
 * outcome (success, failure, disconnect, successful cancel) goes through reportResult, which sends
 * an analytics event and then clears the per-request timing state.
 */
package com.pridarix.up.heartrates;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.ble.sparta.protocol.Heartrate.HeartRateNotification;
import com.pridarix.ble.sparta.protocol.Heartrate.HeartRateResponse;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.HeartRatesRequest.PostOnDemandHeartRateRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.BandManager.OnBandEventListener;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.HeartRateConfidenceReading;
import com.pridarix.up.datamodel.HeartRateProgressEvent;
import com.pridarix.up.datamodel.HeartRatesItem.HrTick;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.help.HeartTroubleshootingActivity;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.jbframework.UpHandler;
import com.pridarix.up.ui.CircularProgressView;
import com.pridarix.up.ui.VerticalScrollTextViewContainer;
import com.pridarix.up.utils.WidgetUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Band events reach this class only between onResume and onPause, because the listener is added
 * and removed there.
 */
public class OnDemandHeartRateActivity extends UpActivity implements OnBandEventListener {

    protected static final String TAG = OnDemandHeartRateActivity.class.getSimpleName();

    public static String EXTRA_REQUEST_EXISTS = "odhr_request_exists";       // Whether a request was already started before this activity was created
    public static String EXTRA_REQUEST_START_TS = "odhr_request_start_ts";      // Value of when the request was sent in seconds (unix time) format

    /**
     * Multiplied by 1000 where the close is scheduled after a server result, giving 7000 ms of
     * display before finish.
     */
    public static final int RESULT_DISPLAY_SECONDS = 7;

    /**
     * Stored in pendingErrorCode on a disconnect and sent with the analytics event that
     * reportResult builds right after.
     */
    public static final int ERROR_DISCONNECTED = -6;
    /**
     * Stored in pendingErrorCode when a progress notification has status 0 or 4; it stays pending
     * until the next reportResult call sends and clears it.
     */
    public static final int ERROR_MOTION_RESET = -11;
    /**
     * Caps the median window: before each add, entries are removed until fewer than ten remain.
     */
    public static final int MAX_HR_ESTIMATES = 10;

    /**
     * True once this request has an outcome (band failure, server answer, cancel result, or a zero
     * reading); a DISCONNECTED event switches to the undetermined view only while it is false, so
     * a shown result is not replaced.
     */
    private boolean resultReceived = false;
    /**
     * Kept sorted ascending after every insertion so the median can be read from the middle
     * indexes.
     */
    List<Integer> hrEstimates = new ArrayList<Integer>();
    /**
     * Request start in Unix seconds; set by startReading or the intent extra, and reset to 0 by
     * reportResult.
     */
    private long requestStartTs = 0;
    /**
     * Unix seconds when the band reported the sync as finished; it only affects syncDuration when
     * a heart rate is posted.
     */
    private long syncEndTs = 0;
    /**
     * Ensures firstProgressTs records only the first progress event of a request; it is cleared on
     * sync end, cancel and in reportResult.
     */
    private boolean progressStarted = false;
    private long firstProgressTs = 0;
    /**
     * Set at sync start; allows one provisional estimate below the confidence threshold to be
     * shown, and is cleared by that display or by the first median update.
     */
    private boolean firstEstimatePending = false;
    /**
     * Error code carried into the next analytics report; 0 means none.
     */
    private int pendingErrorCode = 0;

    // readings sent to the server along with the heart rate, and progress events for analytics
    private List<HeartRateConfidenceReading> confidenceReadings;
    /**
     * Grows by one entry per progress event and is serialized to JSON in reportResult.
     */
    private ArrayList<HeartRateProgressEvent> progressEvents;

    private View rootView;
    private UserPreference userPreference;
    private CircularProgressView progressView;
    private RelativeLayout firstReadingLayout, stabilizingLayout, readingLayout, estimatingLayout, motionResetLayout, undeterminedLayout;
    private LinearLayout resultLayout;
    private TextView hundredsText;
    private TextView tensText;
    private TextView onesText;
    private TextView hintText;
    private TextView statusText;
    private TextView troubleshootingLink;
    private VerticalScrollTextViewContainer hrScrollContainer;
    private Button firstReadingButton;
    private Button tryAgainButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // overlay the action bar on top of the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // requestWindowFeature runs before super.onCreate and setContentView, because Android only
        // accepts window feature requests before content is added.
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // keep the screen on
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // set the screen to use the draw behind status bar style
            View decorView = window.getDecorView();
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content extend under the status bar
            // while keeping insets steady when system bars change.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // If a request already exists, take over its start time
        if (getIntent().getBooleanExtra(EXTRA_REQUEST_EXISTS, false))
        {
            // Without a start time in the intent the default 0 is kept, the same value
            // reportResult leaves after a report.
            requestStartTs = getIntent().getLongExtra(EXTRA_REQUEST_START_TS, 0);
        }

        // This Screen has a transparent action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the activity theme must provide an
        // action bar.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Every view field below is looked up inside this root, so the layout must contain all
        // these ids.
        rootView = WidgetUtil.inflateWithFont(this, R.layout.eH, null);
        setContentView(rootView);

        firstReadingLayout = (RelativeLayout)rootView.findViewById(R.id.Df);
        stabilizingLayout = (RelativeLayout)rootView.findViewById(R.id.Db);
        readingLayout = (RelativeLayout)rootView.findViewById(R.id.CX);
        estimatingLayout = (RelativeLayout)rootView.findViewById(R.id.CK);
        statusText = (TextView) rootView.findViewById(R.id.CM);
        hintText = (TextView) rootView.findViewById(R.id.CL);
        hrScrollContainer = (VerticalScrollTextViewContainer) rootView.findViewById(R.id.acv);
        resultLayout = (LinearLayout)rootView.findViewById(R.id.Dn);
        hundredsText = (TextView) rootView.findViewById(R.id.Dk);
        tensText = (TextView) rootView.findViewById(R.id.Dl);
        onesText = (TextView) rootView.findViewById(R.id.Dm);
        motionResetLayout = (RelativeLayout)rootView.findViewById(R.id.Do);
        undeterminedLayout = (RelativeLayout)rootView.findViewById(R.id.CP);
        troubleshootingLink = (TextView) rootView.findViewById(R.id.CR);
        progressView = (CircularProgressView)rootView.findViewById(R.id.oh);

        firstReadingButton = (Button) rootView.findViewById(R.id.Dg);
        firstReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string passed to startReading is handed to
                // HeartHealthUtils.requestCurrentHeartRate as the source of the request.
                startReading("after your-first-reading button click");
            }
        });

        tryAgainButton = (Button) rootView.findViewById(R.id.CQ);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startReading("after try-again button click");
            }
        });

        troubleshootingLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(OnDemandHeartRateActivity.this, HeartTroubleshootingActivity.class);
                startActivity(intent);
                // The measurement screen closes when troubleshooting opens, so going back from
                // there does not return here.
                finish();
            }
        });

        // Loaded once per creation; the same instance is read in onResume and written when the
        // server returns a heart rate.
        userPreference = UserPreference.fetchUserPreference();
    }

    /**
     * Clears any shown result, stamps a new request start, asks HeartHealthUtils for a reading and
     * switches the view to stabilizing at once, without waiting for the band. Both button handlers
     * call it, so it runs on the UI thread.
     */
    public void startReading(String from){
        // reset result view
        hrScrollContainer.setVisibility(View.INVISIBLE);
        resultLayout.setVisibility(View.INVISIBLE);
        hintText.setVisibility(View.GONE);

        // reset the confidence readings
        if(confidenceReadings!=null){
            // Only an existing list is replaced; a null list stays null until the sync-start event
            // or the first estimating notification creates one.
            confidenceReadings = new ArrayList<HeartRateConfidenceReading>();
        }

        // Seconds, the same unit as the intent extra and syncEndTs, so the differences in
        // reportResult are in seconds.
        requestStartTs = System.currentTimeMillis() / 1000;
        HeartHealthUtils.requestCurrentHeartRate(from);

        // show the stabilizing state
        HeartRateNotification proxy = new HeartRateNotification();
        // Only the status is set on this local notification; no band data is involved.
        proxy.status3 = 1;
        updateStateView(proxy);
    }

    @Override
    public void onResume() {
        super.onResume();

        BandManager.getInstance().addBandListener(this);

        // A page-view event is saved on every resume, not only on first display.
        SystemEvent.getPageViewEvent("heart_rate.capture").save();

        // The introduction layout with the first-reading button is shown until a positive heart
        // rate has been accepted by the server, which sets this flag in handleResult.
        if (!userPreference.odhr_first_reading_screen_already_displayed) {
            firstReadingLayout.setVisibility(View.VISIBLE);
            stabilizingLayout.setVisibility(View.GONE);
            readingLayout.setVisibility(View.GONE);
            estimatingLayout.setVisibility(View.GONE);
            motionResetLayout.setVisibility(View.GONE);
            undeterminedLayout.setVisibility(View.GONE);
        } else {
            // init the progress view
            firstReadingLayout.setVisibility(View.GONE);
            stabilizingLayout.setVisibility(View.VISIBLE);
            progressView.showProgress();
            readingLayout.setVisibility(View.GONE);
            estimatingLayout.setVisibility(View.GONE);
            motionResetLayout.setVisibility(View.GONE);
            undeterminedLayout.setVisibility(View.GONE);
        }
    }

    @Override
     protected void onPause() {
        super.onPause();

        // remove the global band listener
        BandManager.getInstance().removeBandListener(this);
    }

    @Override
    protected void onDestroy() {

        Window window = getWindow();
        if (window != null) {
            // let the screen turn off again when it times out
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // With the flag enabled, destroying the activity by any path marks a cancel start and
        // cancels the band's current heart-rate request.
        if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
            HeartHealthUtils.saveOdhrCancelStart(true);
            HeartHealthUtils.cancelCurrentHeartRate("activity destroyed");
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.s, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Cancels under the same feature flag as onDestroy, then closes with the same
            // transition pair used by back and the timed close.
            case R.id.Da:
                if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
                    HeartHealthUtils.saveOdhrCancelStart(true);
                    HeartHealthUtils.cancelCurrentHeartRate("X button press in odhr screen");
                }

                finish();
                overridePendingTransition(R.anim.y, R.anim.A);
                break;
        }

        // The superclass result is returned even for the item handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();

        // Same cancel block as onDestroy, run after the superclass has handled the back press.
        if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
            HeartHealthUtils.saveOdhrCancelStart(true);
            HeartHealthUtils.cancelCurrentHeartRate("back button press in odhr screen");
        }

        finish();
        overridePendingTransition(R.anim.y, R.anim.A);
    }

    @Override
    public void onBandEvent(BandEvent event, final JBand band) {

        // Each event updates request state here; view changes go through runOnUiThread so they run
        // on the UI thread whatever thread delivers the event.
        switch (event) {
            case HEART_RATE_CURRENT_SYNC_START:
                JBLog.debug(TAG, "<Heart Rate> ODHR Screen: HEART_RATE_CURRENT_SYNC_START");

                // reset the confidence readings
                confidenceReadings = new ArrayList<HeartRateConfidenceReading> ();

                // A new sync clears the outcome and progress flags and allows the one-time
                // provisional estimate.
                resultReceived = false;
                progressStarted = false;
                firstEstimatePending = true;

                // Clears the cancel-start mark that onDestroy, back and the menu item set to true.
                HeartHealthUtils.saveOdhrCancelStart(false);

                break;

            case HEART_RATE_CURRENT_SYNC_FAILED:
                JBLog.debug(TAG, "<Heart Rate> ODHR Screen: HEART_RATE_CURRENT_SYNC_FAILED");

                // Failure counts as an outcome, so a later disconnect does not switch to the
                // undetermined view.
                resultReceived = true;
                progressStarted = false;
                syncEndTs = System.currentTimeMillis() / 1000;

                // Reported with postHr false, so syncDuration is sent as 0 even though syncEndTs
                // was just set.
                reportResult(0, false, "failure");

                break;

            case HEART_RATE_CURRENT_SYNC_SUCCEEDED:
                JBLog.debug(TAG, "<Heart Rate> ODHR Screen: HEART_RATE_CURRENT_SYNC_SUCCEEDED");

                // syncEndTs is stamped before the flag check so reportResult can compute syncEndTs
                // - requestStartTs; e.g. start 1000 and end 1042 give 42 seconds.
                progressStarted = false;
                syncEndTs = System.currentTimeMillis() / 1000;

                if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
                    // if band is null, don't bother analyzing them
                    if(null != band && band.getBandInfo().supportsOnDemandHeartRate()) {
                        // The response's mode is used as the final heart rate: a value above 0 is
                        // posted to the server, 0 or less leads to the undetermined view.
                        final HeartRateResponse response = band.getHeartRateResponse();
                        JBLog.debug(TAG, "<Heart Rate> ODHR hr exists: %b, hr: %d, timestamp: %d", response.isActive(), response.getMode(), response.getTimestamp());

                        // report the result for analytics
                        if (response.getMode() > 0) {
                            // Analytics is reported on the event thread before the UI runnable
                            // runs, so reportResult has already reset requestStartTs when the
                            // reading is posted.
                            reportResult(response.getMode(), true, "success");
                        }
                        else {
                            reportResult(0, false, "failure");
                        }

                        // send the reading, or show the error screen if there is none
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response.getMode() > 0) {
                                    // The post carries the band's own timestamp, not syncEndTs.
                                    sendHeartRate(response.getMode(), response.getTimestamp());
                                } else {
                                    // Marked as an outcome here because no server call follows a
                                    // zero reading.
                                    resultReceived = true;
                                    JBLog.debug(TAG, "<Heart Rate> ODHR band event is SUCCESS, but hr reading is 0, displaying error screen...");
                                    hrScrollContainer.setVisibility(View.INVISIBLE);
                                    resultLayout.setVisibility(View.INVISIBLE);
                                    hintText.setVisibility(View.GONE);

                                    // show the undetermined state
                                    HeartRateNotification proxy = new HeartRateNotification();
                                    proxy.status3 = 0;
                                    updateStateView(proxy);
                                }
                            }
                        });
                    }
                }
                break;

            case DISCONNECTED:
                // Only the view change depends on resultReceived; the analytics report below is
                // sent for every disconnect.
                if (!resultReceived) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hrScrollContainer.setVisibility(View.INVISIBLE);
                            resultLayout.setVisibility(View.INVISIBLE);
                            hintText.setVisibility(View.GONE);

                            // show the undetermined state
                            HeartRateNotification proxy = new HeartRateNotification();
                            proxy.status3 = 0;
                            updateStateView(proxy);
                        }
                    });
                }

                // Set just before reportResult so this report carries the disconnect code;
                // reportResult resets it to 0.
                pendingErrorCode = ERROR_DISCONNECTED;
                reportResult(0, false, "failure");

                break;

            case HEART_RATE_PROGRESS :
                JBLog.debug(TAG, "<Heart Rate> ODHR Screen: HEART_RATE_PROGRESS");
                // Progress means the request is still running, so any earlier outcome flag is
                // cleared.
                resultReceived = false;

                // Keeps only the first progress time; e.g. a request at 1000 with first progress
                // at 1006 gives progressDuration 6 in reportResult.
                if (!progressStarted) {
                    firstProgressTs = System.currentTimeMillis() / 1000;
                    progressStarted = true;
                }

                // Progress events are recorded for analytics whatever the feature flag and band
                // capability checks below decide.
                if (null != band) {
                    addProgressEvent(band.getHeartRateNotification());
                }

                // received notification
                if (Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr")) {
                    // if band is null, don't bother analyzing them
                    if(null != band && band.getBandInfo().supportsOnDemandHeartRate()) {
                        // update the state view on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateStateView(band.getHeartRateNotification());
                            }
                        });

                        // The runnable above reads the notification when it runs; this read feeds
                        // the bookkeeping below on the event thread.
                        HeartRateNotification notification = band.getHeartRateNotification();
                        switch (notification.getStatus()) {
                            // undetermined or motion reset
                            case 0:
                            // Statuses 0 and 4 both leave ERROR_MOTION_RESET pending, so the next
                            // report carries it unless a disconnect overwrites it first.
                            case 4:
                                // store the reason the reading failed
                                pendingErrorCode = ERROR_MOTION_RESET;
                                break;

                            // estimating
                            case 3: {
                                JBLog.debug(TAG, "<Heart Rate> ODHR hr estimate: %d, confidence #: %d, progress: %d", notification.getConfidence(), notification.getSequence(), notification.getHeartRate());

                                // Here getConfidence is used as the heart-rate estimate and
                                // getSequence as its confidence number, the same mapping stored in
                                // confidenceReadings below. Only a positive estimate with
                                // confidence at least 75 enters the median window; e.g. sequence
                                // 80 with estimate 72 is added, while sequence 60 with estimate 72
                                // is shown only if it is the first positive estimate since sync
                                // start.
                                if (notification.getSequence() >= 75 && notification.getConfidence() > 0) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hintText.setVisibility(View.GONE);
                                            hrScrollContainer.setVisibility(View.VISIBLE);
                                            resultLayout.setVisibility(View.INVISIBLE);
                                        }
                                    });

                                    // The list is sorted, so removing index 0 drops the smallest
                                    // stored estimate, not the oldest; after this loop at most
                                    // nine remain before the add.
                                    while (hrEstimates.size() >= MAX_HR_ESTIMATES) {
                                        JBLog.debug(TAG, "<Heart Rate> ODHR hrEstimatesFromConfidenceNumbers.size > 0, removing first element");
                                        hrEstimates.remove(0);
                                    }

                                    JBLog.debug(TAG, "<Heart Rate> ODHR adding " + notification.getConfidence() + " to hrEstimatesFromConfidenceNumbers");
                                    hrEstimates.add(notification.getConfidence());

                                    // Sorting after every add keeps the order both the median
                                    // lookup and the trim above rely on.
                                    Collections.sort(hrEstimates);
                                    JBLog.debug(TAG, "<Heart Rate> ODHR sorted hrEstimatesFromConfidenceNumbers:" + hrEstimates.toString());

                                    int median = 0;
                                    // len is the upper middle index; e.g. [60, 70, 72] has odd
                                    // size 3, so the median is element 1, 70; [60, 70, 72, 80] has
                                    // size 4, so the median is (70 + 72) / 2 = 71 by integer
                                    // division.
                                    int len = hrEstimates.size() / 2;

                                    if (hrEstimates.size() % 2 == 1) {
                                        median = hrEstimates.get(len);
                                    } else {
                                        int sum = hrEstimates.get(len - 1) + hrEstimates.get(len);
                                        median = sum / 2;
                                    }
                                    JBLog.debug(TAG, "<Heart Rate> ODHR median is :" + median);

                                    // Copied into a final local so the anonymous Runnable can
                                    // capture it.
                                    final int shownMedian = median;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hrScrollContainer.setValue(shownMedian);
                                        }
                                    });
                                    // Once a median has been shown, a later low-confidence
                                    // estimate is not shown as a provisional value.
                                    firstEstimatePending = false;
                                } else if (notification.getConfidence() > 0 && firstEstimatePending) {
                                    // Shown through showHeartRate with isFinal false, which writes
                                    // the digits with the non-final status text and keeps the hint
                                    // hidden.
                                    final int firstEstimate = notification.getConfidence();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showHeartRate(firstEstimate, false);
                                        }
                                    });
                                    JBLog.debug(TAG, "<Heart Rate> ODHR first hr being displayed, even if confidence number is < 75");
                                    firstEstimatePending = false;
                                }

                                // keep the confidence reading to send along with the heart rate
                                if(confidenceReadings == null) {
                                    // Created here when neither startReading nor sync start has
                                    // made one, so estimates are not lost to a null list.
                                    confidenceReadings = new ArrayList<HeartRateConfidenceReading> ();
                                }

                                HeartRateConfidenceReading confidenceReading = new HeartRateConfidenceReading();
                                // Stored under the same mapping as the median logic; this list is
                                // sent with the heart rate in sendHeartRate.
                                confidenceReading.confidence = notification.getSequence();
                                confidenceReading.estimate = notification.getConfidence();
                                // Every estimating notification that reaches this branch is kept,
                                // including those below the threshold or with estimate 0.
                                confidenceReadings.add(confidenceReading);
                            }
                            break;

                            default:
                        }
                    }
                }
                break;

            case HEART_RATE_CANCEL_START:
                JBLog.debug(TAG, "<Heart Rate> ODHR Screen: HEART_RATE_CANCEL_START");

                // Clearing resultReceived means a disconnect during the cancel still shows the
                // undetermined view.
                resultReceived = false;
                progressStarted = false;

                break;

            case HEART_RATE_CANCEL_SUCCEEDED:
                JBLog.debug(TAG, "<Heart Rate> ODHR Screen: HEART_RATE_CANCEL_SUCCEEDED");

                // Only a successful cancel is reported to analytics; a failed cancel just ends the
                // request locally.
                resultReceived = true;
                progressStarted = false;

                reportResult(0, false, "cancel");

                break;

            case HEART_RATE_CANCEL_FAILED:
                JBLog.debug(TAG, "<Heart Rate> ODHR Screen: HEART_RATE_CANCEL_FAILED");

                resultReceived = true;
                progressStarted = false;

                break;

            default:
                break;
        }
    }

    /**
     * Splits heartRate into decimal digits, least significant first, and writes them into the
     * hundreds, tens and ones views; e.g. 72 gives [2, 7] and hides the hundreds view, 105 gives
     * [5, 0, 1]. The tens and ones entries are read unconditionally, so callers are expected to
     * pass a value of 10 or more. With isFinal the final status text is set and the progress view
     * is set to 100; otherwise the other status text is used and the hint stays hidden.
     */
    public void showHeartRate(int heartRate, boolean isFinal) {

        // The median scroller is hidden whenever fixed digits are shown; the estimating branch
        // does the reverse.
        hrScrollContainer.setVisibility(View.INVISIBLE);

        List<Integer> heartRateDigits = new ArrayList<Integer>();

        int hr = heartRate;
        // A value of 0 or less adds no digits.
        while(hr > 0) {
            heartRateDigits.add(hr % 10);
            hr = hr / 10;
        }

        if (heartRateDigits.size() <= 2) {
            hundredsText.setVisibility(View.GONE);
        } else {
            hundredsText.setVisibility(View.VISIBLE);
            hundredsText.setText(String.valueOf(heartRateDigits.get(2)));
        }

        tensText.setText(String.valueOf(heartRateDigits.get(1)));
        onesText.setText(String.valueOf(heartRateDigits.get(0)));

        // The hint is made visible here and hidden again below for non-final values, so it stays
        // visible only for a final result.
        resultLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);

        if(isFinal) {
            statusText.setText(R.string.Nk);
            progressView.setProgress(100);
        } else {
            statusText.setText(R.string.Kc);
            hintText.setVisibility(View.GONE);
        }

        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Records one analytics entry per progress notification, copying progress, estimate,
     * confidence number and band timestamp with the same getHeartRate/getConfidence/getSequence
     * mapping as the estimating logic. The switch copies statuses 0 to 4 into state; any other
     * status leaves state as the new event had it.
     */
    private void addProgressEvent(Heartrate.HeartRateNotification notification) {
        if (progressEvents == null) {
            progressEvents = new ArrayList<HeartRateProgressEvent>();
        }

        HeartRateProgressEvent progressEvent = new HeartRateProgressEvent();
        progressEvent.progress = notification.getHeartRate();
        progressEvent.estimate = notification.getConfidence();
        progressEvent.confidence = notification.getSequence();
        progressEvent.timestamp = notification.getTimestamp();

        switch(notification.getStatus()) {
            case 3: // estimating
                progressEvent.state = 3;
                break;

            case 4: // motion reset
                progressEvent.state = 4;
                break;

            case 2: // reading
                progressEvent.state = 2;
                break;

            case 1: // stabilizing
                progressEvent.state = 1;
                break;

            case 0: // undetermined
                progressEvent.state = 0;
                break;
        }
        progressEvents.add(progressEvent);
    }

    /**
     * Builds the analytics payload for one request outcome: syncDuration only when a heart rate is
     * posted, progressDuration from the first progress event, the pending error code, and the
     * progress events as JSON. Durations are in seconds because every timestamp is stored as
     * currentTimeMillis / 1000. Afterwards it clears the error code and timing fields, so a second
     * call for the same request reports zeroed start and end times.
     */
    private void reportResult(int hr, boolean postHr, String result) {
        long syncDuration = 0;
        if (postHr) {
            syncDuration = syncEndTs - requestStartTs;
        }

        // e.g. requestStartTs 1000 and firstProgressTs 1006 give 6; computed for every outcome,
        // not only successes.
        long progressDuration = firstProgressTs - requestStartTs;

        String listOfProgressEvents = null;
        if (progressEvents != null && progressEvents.size() > 0) {
            // serialize the progress events as JSON for analytics
            ObjectMapper mapper = new ObjectMapper();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // If serialization fails, the report is still sent with a null event list.
            try {
                mapper.writeValue(os, progressEvents);
                listOfProgressEvents = os.toString();
            }
            catch (IOException exception) {
                JBLog.debug(TAG, "<Heart Rate> ODHR error populating odhr progress events for analytics:" + Log.getStackTraceString(exception));
            }
        }

        // Each call sends the whole progressEvents list gathered so far in this activity.
        SystemEvent.getOdhrRequestData(postHr, hr, syncDuration, progressDuration, result, pendingErrorCode, listOfProgressEvents);
        pendingErrorCode = 0;

        firstProgressTs = 0;
        syncEndTs = 0;
        requestStartTs = 0;
        progressStarted = false;
    }

    // *** Rest Callbacks section ***

    // POST heart rate
    private class PostOnDemandHeartRateResult extends TaskHandler<HrTick> {

        /**
         * Receives the server's answer to the heart-rate post. A cancelled task or null entry
         * shows the undetermined view. Otherwise the entry is displayed as final and the close is
         * scheduled; a positive heart rate is also returned to the caller as the activity result
         * and saved as the latest reading.
         */
        public PostOnDemandHeartRateResult() {
            super(OnDemandHeartRateActivity.this);
        }
        @Override
        public void handleResult(HrTick entry, final ArmstrongTask<HrTick> task) {

            // Any server answer, even an error, marks the request as finished, so a later
            // disconnect leaves the screen as it is.
            resultReceived = true;

            if(task.isCancelled() || entry == null) {
                JBLog.debug(TAG, "<Heart Rate> ODHR server response result error");

                // show the undetermined state
                HeartRateNotification proxy = new HeartRateNotification();
                proxy.status3 = 0;
                updateStateView(proxy);
                return;
            }
            else
            {
                if (entry != null && entry.hr > 0)
                {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("odhr_value", entry.hr);
                    resultIntent.putExtra("odhr_timestamp", entry.time);
                    // band_type arrives as a string and is parsed here; a non-numeric value throws
                    // NumberFormatException before setResult runs.
                    resultIntent.putExtra("odhr_band_type", Integer.parseInt(entry.band_type));
                    setResult(Activity.RESULT_OK, resultIntent);

                    userPreference.latest_odhr_value = entry.hr;
                    userPreference.latest_odhr_timestamp = entry.time;
                    userPreference.save();

                    // The first accepted reading also turns off the first-reading introduction
                    // shown in onResume.
                    if (!userPreference.odhr_first_reading_screen_already_displayed) {
                        userPreference.odhr_first_reading_screen_already_displayed = true;
                        userPreference.save();
                    }
                }

                // display
                showHeartRate(entry.hr, true);
                JBLog.debug(TAG, "<Heart Rate> ODHR displaying successful HR");

                // Posted through UpHandler with this activity as owner, 7 * 1000 = 7000 ms after
                // the result is shown.
                UpHandler.postDelayed(OnDemandHeartRateActivity.this, finishAction, RESULT_DISPLAY_SECONDS * 1000);
            }
        }
    }

    /**
     * Uses the same exit transition as the back button and the menu close.
     */
    private Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            finish();
            overridePendingTransition(R.anim.y, R.anim.A);
        }
    };

    /**
     * Posts the band reading with the band's id, type code, version and the collected
     * confidenceReadings; PostOnDemandHeartRateResult receives the answer. With no current band
     * nothing is sent and the screen keeps its current state.
     */
    private void sendHeartRate(int hr, long timestamp) {
        JBand currentBand = BandManager.getInstance().getCurrentBand();
        if(currentBand!=null){
            new PostOnDemandHeartRateRequest(
                    OnDemandHeartRateActivity.this,
                    currentBand.getBid(),
                    hr,
                    timestamp,
                    currentBand.getBandType().getCode(),
                    currentBand.getVersion(),
                    confidenceReadings,
                    new PostOnDemandHeartRateResult()).enqueue();
        }

    }

    // *** State View Section ***

    private void updateStateView(final HeartRateNotification notification) {

        // Hides all six state layouts, then shows the one matching the notification status and
        // adjusts the progress view; a status outside 0 to 4 leaves every state layout hidden. The
        // band-event paths call it through runOnUiThread.
        firstReadingLayout.setVisibility(View.GONE);
        stabilizingLayout.setVisibility(View.GONE);
        readingLayout.setVisibility(View.GONE);
        estimatingLayout.setVisibility(View.GONE);
        motionResetLayout.setVisibility(View.GONE);
        undeterminedLayout.setVisibility(View.GONE);

        switch(notification.getStatus()) {
            case 1: // stabilizing
                stabilizingLayout.setVisibility(View.VISIBLE);
                // Without a split, the icons are merged with progress 0; after a split, progress
                // is shown directly.
                if (!progressView.isSplit) {
                    progressView.mergeIcons(true, 0);
                } else {
                    progressView.showProgress();
                }
                JBLog.debug(TAG, "<Heart Rate> ODHR STABILIZING");
                break;

            case 2: // reading
                readingLayout.setVisibility(View.VISIBLE);
                JBLog.debug(TAG, "<Heart Rate> ODHR READING");
                break;

            case 3: // estimating
                estimatingLayout.setVisibility(View.VISIBLE);
                progressView.setIconsVisible(true);

                // The notification's getHeartRate value is used as progress, matching
                // addProgressEvent.
                int progress = notification.getHeartRate();
                // progressView.progress is written first, so repeated notifications with the same
                // value do nothing; e.g. 40 then 40 updates the view once, and 0 never does.
                if (progress > 0 && progressView.progress != progress) {
                    progressView.progress = progress;
                    if (!progressView.isSplit) {
                        progressView.mergeIcons(false, progress);
                    } else {
                        progressView.setProgress(progress);
                    }
                }
                JBLog.debug(TAG, "<Heart Rate> ODHR ESTIMATING");
                break;

            case 4: // motion reset
                motionResetLayout.setVisibility(View.VISIBLE);
                // Leaves the progress view split, so the next stabilizing or estimating update
                // takes the non-merge branch.
                progressView.splitIcons();
                JBLog.debug(TAG, "<Heart Rate> ODHR MOTIONRESET");
                break;

            case 0: // undetermined
                undeterminedLayout.setVisibility(View.VISIBLE);
                // Hides one child of the progress view by id; no other branch of this method makes
                // it visible again.
                progressView.findViewById(R.id.pw).setVisibility(View.GONE);
                JBLog.debug(TAG, "<Heart Rate> ODHR UNDETERMINED");
                break;
        }
    }
}
