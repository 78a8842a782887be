/*
 * Drives a daily health summary screen built around a HealthCreditStatusView. A selected day,
 * tracked both as selectedDate and as daysBack counted from today, picks which cached Score is
 * shown. updateHealthCredit fetches that score again through a ScoreRequest, and its handler fills
 * the view and calls the subclass's setScore; band events, local broadcasts and detail-screen
 * results all feed back into this update path. A sleep-arrow animation is governed by the
 * animating flag and three runnables on the UP handler, and a timed auto-sleep runnable keeps
 * postponing its end while a band sync or data import runs. release() stops those runnables and
 * drops the view, after which the score handler, the meal listener and the broadcast receiver
 * check the view for null before using it.
 */
package com.pridarix.up.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.framework.utils.VersionUtils;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.api.ScoreRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBWear;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Meal;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.eat.EatFragmentActivity;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.eat.LightWeightFoodLoggingActivity;
import com.pridarix.up.healthmeter.HealthCreditPledgeView;
import com.pridarix.up.healthmeter.HealthCreditStatusView;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.smartcoach.SmartCoachExperiment;
import com.pridarix.up.smartcoach.SmartCoachSleepOverlayDialog;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.ScoreCalculator;
import com.pridarix.up.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Subclasses supply setScore, setCreditLoading and refreshUi, which this class calls after loading
 * a score, after changing the selected day, and after navigation or detail results.
 */
public abstract class MeFragment extends UpFragment implements BandManager.OnBandEventListener {

    protected static final String LOG_TAG = "MeFragment";
    private ScoreRequest scoreRequest = null;
    /**
     * Number of days before today being shown; 0 means today. setDaysBack and updateDaysBack keep
     * it equal to the day gap between selectedDate and today.
     */
    protected int daysBack;
    protected HealthCreditStatusView healthCreditView = null;
    /**
     * Set by onResume when the first-time animation is due; the next refresh() for today consumes
     * it with one forced score fetch instead of reading the cache.
     */
    protected boolean refreshPending;

    private long lastTimestamp = 0;

    public static final int REQUEST_CODE_DETAIL = 1000;
    /**
     * The selected calendar day, from which daysBack is recomputed, so a screen left open past
     * midnight keeps its date and refresh() can detect the gap.
     */
    private LocalDate selectedDate;
    /**
     * Static, so every instance shares it; it is only written when a loaded score was tagged for
     * today.
     */
    public static ScoreCalculator.Overall lastOverall = null;
    private final int firstAnimDelay = 3 * 1000;
    /**
     * Seconds since the epoch bracketing one visible sleep arrow; a start of 0 means no arrow
     * event is open, and sendSleepArrowEvent resets both values to 0.
     */
    private long arrowEventStart = 0;
    private long arrowEventEnd = 0;

    private Runnable idleRunnable;
    private Runnable animationRunnable;
    private Runnable cancelRunnable;
    private Runnable autoSleepRunnable;
    /**
     * Milliseconds; package-visible so HasSleepRunnable can reuse it when arming the timer.
     */
    int autoSleepAnimTimeout;
    /**
     * Held so onPause can dismiss an overlay that is still showing.
     */
    private SmartCoachSleepOverlayDialog sleepOverlayDialog;
    /**
     * Created in onCreate; the meal listener posts through it, so that listener must not fire
     * before onCreate.
     */
    private Handler uiHandler;


    /**
     * Shows the overlay only when the experiment flag is on and the dialog class reports that the
     * current time is inside its sleep window; each call builds a new dialog and replaces the
     * reference.
     */
    private void showSleepReframeOverlay() {
        if (Features.getFeatures().isEnabled("up_experiment_sleep_reframe")
            && SmartCoachSleepOverlayDialog.isWithinSleepWindow()) {
            sleepOverlayDialog = new SmartCoachSleepOverlayDialog(getActivity());
            sleepOverlayDialog.show();
        }
    }

    /**
     * Reason reported with the sleep arrow event when the auto-sleep timer ends the animation; it
     * is set to "has_sleep" or "timeout" before the timer is armed.
     */
    String animationReason = "unknown";

    /**
     * True from the first startAnimationTimer until cancelAnimation; getAndSet turns repeated
     * starts or cancels into no-ops.
     */
    private AtomicBoolean animating = new AtomicBoolean(false);
    private MEBroadcastReceiver broadcastReceiver = new MEBroadcastReceiver();

    /**
     * Local broadcast action that makes a live view force a fresh score fetch.
     */
    public static final String ACTION_UPDATE_HEALTH_CREDITS = "UPDATE_HEALTH_CREDITS";


    public MeFragment() {
        super();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Paired with unregister in onDestroy, so broadcasts keep arriving while only the view is
        // torn down; the receiver checks healthCreditView before using it.
        broadcastReceiver.register();
        uiHandler = new Handler();
        autoSleepAnimTimeout = Features.getFeatures().getAutoSleepAnimTimeout();
        // The feature value is in seconds: 45 becomes 45000 ms, while 0 or a negative value falls
        // back to 60000 ms.
        autoSleepAnimTimeout = autoSleepAnimTimeout > 0 ? autoSleepAnimTimeout * 1000 : 60 * 1000; // 60 sec default
    }

    @Override
    public void onDestroy() {
        JBLog.debug(LOG_TAG, "onDestroy");
        broadcastReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreateView");
        View view;

        // Reuses the existing view across view recreation so its state and listeners survive; only
        // the first call, or one after release(), builds a new view.
        if (healthCreditView != null) {
            view = healthCreditView;
        } else {
            setupCreditView();
            view = healthCreditView;
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        JBLog.debug(LOG_TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        JBLog.debug(LOG_TAG, "onResume()");

        if (healthCreditView != null) {
            // When the first-time animation is due and a band is paired, jumps back to today and
            // leaves refreshPending set for refresh() to act on.
            if (Utils.shouldDoFirstTimeAnimation() && BandManager.getInstance().getCurrentBand() != null) {
                selectedDate = LocalDate.now();
                daysBack = 0;
                refreshPending = true;
            }
            // Only refreshes the pledge when the view reports it ready; the foreground broadcast
            // handles the not-ready case.
            if (healthCreditView.isPledgeReady()) {
                updateWaterPledge();
            }
        }

    }

    /**
     * Expects selectedDate to have been set by setupCreditView, onResume or setDaysBack. Example:
     * today is the 10th, selectedDate is the 9th and daysBack is still 0, so days is 1 and the
     * screen snaps to the 10th with a forced fetch.
     */
    public void refresh() {

        Days days = Days.daysBetween(selectedDate, LocalDate.now());
        if (days.getDays() > 0 && daysBack == 0) {
            /**
             * Keep selected date in sync
             */
            setDaysBack(0);
            updateHealthCredit(true);
            refreshUi();
        }

        // For today, either consumes refreshPending with one forced fetch or shows the cached
        // score at once; past days are left as they are.
        if (daysBack == 0) {
            if (refreshPending) {
                updateHealthCredit(true);
                // Inside this branch the flag is true, so this always clears it and the forced
                // fetch happens once.
                refreshPending = refreshPending ? false : true;
            } else {
                String dateFormat = UserEventsSync.getDatefordaysback(daysBack);
                final Score score = Score.getScore(dateFormat);
                setScore(score);
            }
        }
        // Recomputes daysBack from selectedDate so the two stay consistent after the steps above.
        updateDaysBack();
    }


    @Override
    public void onPause() {
        super.onPause();
        JBLog.debug(LOG_TAG, "onPause()");
        // Dismisses any overlay shown on foregrounding so it does not outlive the paused screen.
        if(sleepOverlayDialog != null) {
            sleepOverlayDialog.dismiss();
        }
    }



    public abstract void setScore(Score score);

    /**
     * Called from handleBandEvent with string resource ids; it dereferences healthCreditView
     * without a null check, so it must not run after release().
     */
    public void setProgress(int resId) {

        healthCreditView.setLoveMeterLevel(resId);

    }


    /**
     * Chooses the heart rate from the cached score for the selected day: a background reading with
     * a timestamp wins, then a resting reading with a timestamp; otherwise only the band-dependent
     * placeholder is shown.
     */
    public void updateHeartRate() {

        String dateInString = UserEventsSync.getDatefordaysback(daysBack);
        final Score score = Score.getScore(dateInString);

        if(score != null && score.heartrate != null) {
            if(score.heartrate.bg_hr > 0 && score.heartrate.last_updated_bg_hr_timestamp > 0) {
               showBgHeartRate(score);
            }
            else if(score.heartrate.rhr > 0 && score.heartrate.last_updated_timestamp > 0) {
                showRestingHeartRate(score);
            }
            else {
                updateBandState();
            }
        } else  {
            updateBandState();
        }

    }

    /**
     * Cloud-type bands get the heart-rate area with no value; any other band, or no band, hides
     * it.
     */
    private void updateBandState() {
        JBand band = BandManager.getInstance().getCurrentBand();
        if(band!=null && band.isCloudType()) {
            String bandFirmwareVersion = BandManager.getInstance().getCurrentBand().getVersion();
            boolean showH10Footer = true;
            // The footer flag is cleared when isGreaterVersion reports "1.2.0" as greater than the
            // band firmware version.
            if(VersionUtils.isGreaterVersion("1.2.0", bandFirmwareVersion)) {
                showH10Footer = false;
            }
            healthCreditView.showHeartRates(showH10Footer, null, null);

        } else {
            healthCreditView.hideHeartRates();
        }

    }

    /**
     * Shows a resting rate only if its timestamp is no older than the start of the day 30 days
     * before the selected day; with daysBack 2 the cutoff is the start of the day 32 days ago. An
     * older reading leaves the view unchanged.
     */
    private void showRestingHeartRate(Score score) {
        JBLog.debug(LOG_TAG, "<Heart Rate> rhr from /score.. : "+score.heartrate.rhr);
        JBLog.debug(LOG_TAG, "<Heart Rate> rhr timestamp from /score.. : "+score.heartrate.last_updated_timestamp);

        // this is only valid for 30 days
        long daysAgo = Utils.getStartOfDayDaysAgo(daysBack + 30);
        // Divided by 1000 so the cutoff is in seconds, the unit the heart-rate timestamps are
        // compared in here.
        long daysAgoSeconds = daysAgo / 1000;
        JBLog.debug(LOG_TAG, "<Heart Rate> rhr timestamp from 30 days back : "+daysAgoSeconds);

        if(score.heartrate.last_updated_timestamp >= daysAgoSeconds) {
            String daysBackDate = UserEventsSync.getDatefordaysback(daysBack);
            boolean hrOnToday = false;

            String timeString =  HeartHealthUtils.formatTimeOrDay(getActivity(), score.heartrate.last_updated_timestamp, daysBackDate);
            Spanned hr = HeartHealthUtils.formatHtmlString(getActivity(), String.valueOf(score.heartrate.rhr), getString(R.string.Es));

            // The value and time are shown only when the reading falls on the selected day;
            // otherwise the view gets nulls and shows its resting-rate copy.
            hrOnToday = HeartHealthUtils.isSameDay(getActivity(), score.heartrate.last_updated_timestamp, daysBackDate);
            if(hrOnToday) {
                JBLog.error(LOG_TAG, "<Heart Rate> bhr date in /score same as daysBack, showing date and time");
                healthCreditView.showHeartRates(false, hr, timeString);
            }
            else {
                JBLog.error(LOG_TAG, "<Heart Rate> bhr date in /score different from daysBack, showing RHR copy");
                healthCreditView.showHeartRates(false, null, null);
            }
        }
    }

    /**
     * Picks between the background rate from the score and the latest on-demand rate stored in
     * user preferences, then shows the value only when the chosen reading falls on the selected
     * day.
     */
    private void showBgHeartRate(Score score) {
        String daysBackDate = UserEventsSync.getDatefordaysback(daysBack);
        boolean hrOnToday = false;
        UserPreference user = UserPreference.fetchUserPreference();
        String timeString;
        Spanned hr;

        // An on-demand reading counts only when both its value and its timestamp are positive.
        if(user.latest_odhr_value > 0 && user.latest_odhr_timestamp > 0) {
            // The on-demand reading wins outright when it is newer than the background reading and
            // not after the end of the selected day, so a later day's reading never appears on an
            // earlier day.
            if(user.latest_odhr_timestamp > score.heartrate.last_updated_bg_hr_timestamp && user.latest_odhr_timestamp <= TimeUtils.getEndOfDaysAgo(daysBack)) {

                JBLog.debug(LOG_TAG, "<Heart Rate> ODHR latest hr for Me screen.. : "+user.latest_odhr_value);
                JBLog.debug(LOG_TAG, "<Heart Rate> ODHR latest hr ts for Me screen.. : "+user.latest_odhr_timestamp);
                timeString = HeartHealthUtils.formatTimeOrDay(getActivity(), user.latest_odhr_timestamp, daysBackDate);
                hr = HeartHealthUtils.formatHtmlString(getActivity(), String.valueOf(user.latest_odhr_value), getString(R.string.Es));

                hrOnToday = HeartHealthUtils.isSameDay(getActivity(), user.latest_odhr_timestamp, daysBackDate);
            }
            else {
                // checking current bhr time stamp
                long currentOdhrTimeStamp = HeartHealthUtils.getNextTenMinuteSlot(user.latest_odhr_timestamp).getTimeInMillis() / 1000;
                long currentBhrTimeStamp = HeartHealthUtils.getNextTenMinuteSlot(score.heartrate.last_updated_bg_hr_timestamp).getTimeInMillis() / 1000;


                JBLog.debug(LOG_TAG, "<Heart Rate> ODHR bhr AND odhr detected, odhr:"+ (currentOdhrTimeStamp) + ", bhr: "+ (currentBhrTimeStamp));
                JBLog.debug(LOG_TAG, "<Heart Rate> ODHR bhr AND odhr detected, odhr:"+ HeartHealthUtils.formatTimeOrDay(getActivity(), (currentOdhrTimeStamp), daysBackDate) + ", bhr: "+ HeartHealthUtils.formatTimeOrDay(getActivity(), (currentBhrTimeStamp), daysBackDate));

                // Both timestamps were mapped to their next ten-minute slot; readings that land in
                // the same slot prefer the on-demand value, even one taken a few minutes before
                // the background reading, and any other pair shows the background value.
                if(currentOdhrTimeStamp == currentBhrTimeStamp) {
                    JBLog.debug(LOG_TAG, "<Heart Rate> ODHR but both are in same 10 min bucket, displaying odhr values");
                    timeString = HeartHealthUtils.formatTimeOrDay(getActivity(), user.latest_odhr_timestamp, daysBackDate);
                    hr = HeartHealthUtils.formatHtmlString(getActivity(), String.valueOf(user.latest_odhr_value), getString(R.string.Es));

                    hrOnToday = HeartHealthUtils.isSameDay(getActivity(), user.latest_odhr_timestamp, daysBackDate);

                } else {
                    JBLog.debug(LOG_TAG, "<Heart Rate> ODHR current bhr is later than odhr's 10 min bucket, so displaying bhr values");

                    timeString = HeartHealthUtils.formatTimeOrDay(getActivity(), score.heartrate.last_updated_bg_hr_timestamp, daysBackDate);
                    hr = HeartHealthUtils.formatHtmlString(getActivity(), String.valueOf(score.heartrate.bg_hr), getString(R.string.Es));

                    hrOnToday = HeartHealthUtils.isSameDay(getActivity(), score.heartrate.last_updated_bg_hr_timestamp, daysBackDate);
                }

            }
        } else {
            JBLog.debug(LOG_TAG, "<Heart Rate> bhr from /score.. : "+score.heartrate.bg_hr);
            JBLog.debug(LOG_TAG, "<Heart Rate> bhr timestamp from /score.. : "+score.heartrate.last_updated_bg_hr_timestamp);

            timeString = HeartHealthUtils.formatTimeOrDay(getActivity(), score.heartrate.last_updated_bg_hr_timestamp, daysBackDate);
            hr = HeartHealthUtils.formatHtmlString(getActivity(), String.valueOf(score.heartrate.bg_hr), getString(R.string.Es));
            hrOnToday = HeartHealthUtils.isSameDay(getActivity(), score.heartrate.last_updated_bg_hr_timestamp, daysBackDate);

        }

        // Passing true selects the background-rate variant; the nulls make the view fall back to
        // its passive copy when the reading is from another day.
        if(hrOnToday) {
            JBLog.error(LOG_TAG, "<Heart Rate> bhr date in /score same as daysBack, showing date and time");
            healthCreditView.showHeartRates(true, hr, timeString);
        }
        else {
            JBLog.error(LOG_TAG, "<Heart Rate> bhr date in /score different from daysBack, showing PASSIVE HR copy");
            healthCreditView.showHeartRates(true, null, null);
        }

    }


    /**
     * Builds the view, starts on today, wires the tap handlers, then does a forced first fetch and
     * a pledge update; it is only called from onCreateView when no view exists.
     */
    private void setupCreditView() {
        healthCreditView = new HealthCreditStatusView(getActivity());

        selectedDate = LocalDate.now();

        // Moves one day further into the past, fetches that day and ends any sleep-arrow animation
        // with the reason "not_today".
        healthCreditView.setInfoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (healthCreditView != null) {
                    nextDay();
                }
                updateHealthCredit(false);
                cancelAnimation("not_today");
                refreshUi();
            }
        });
        // Moves one day toward today; on reaching today with an auto-sleep timer still pending,
        // the arrow animation is restarted.
        healthCreditView.setStreakClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (healthCreditView != null) {
                    previousDay();
                }
                updateHealthCredit(false);
                if (daysBack == 0 && autoSleepRunnable != null) {
                    startAnimationTimer();
                }
                refreshUi();
            }
        });
        healthCreditView.setLeftArrowClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoveReviewActivity.launchForDaysBackFragment(MeFragment.this, daysBack, REQUEST_CODE_DETAIL);
            }
        });

        healthCreditView.setRightArrowClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSleep(false);
            }
        });
        healthCreditView.setMealClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A day with no meals or drinks opens food logging; otherwise the food review for
                // that day opens.
                if (!Utils.hasMealsOrDrinks(Score.getScore(UserEventsSync.getDatefordaysback(daysBack)))) {
                    openFoodLogging();
                } else {
                    FoodReviewActivity.startForDate(MeFragment.this, daysBack, REQUEST_CODE_DETAIL);
                }
            }
        });
        // Jumps straight back to today; no fetch is issued here, only a UI refresh.
        healthCreditView.setFooterClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                setDaysBack(0);
                refreshUi();
            }
        });

        updateHealthCredit(true);
        updateWaterPledge();
    }


    /**
     * Request code 122 differs from REQUEST_CODE_DETAIL, so returning from the mood screen does
     * not refetch the score.
     */
    protected void openMoodActivity() {

        if (healthCreditView != null) {
            MoodActivity.launchFromFragment(MeFragment.this, 122, healthCreditView.getMoodSubType(), healthCreditView.getMoodTitle());
        }
    }


    /**
     * The lightweight-food experiment flag decides which logging screen starts and which event
     * name is recorded.
     */
    protected void openFoodLogging() {

        JBLog.debug(LOG_TAG, "calling EatFragmentActivity");

        Intent i = new Intent();
        if (WhatsNew.getWhatsNew().getFeatures().isEnabled("up_experiment_lightweight_food")) {
            SystemEvent.floatingButtonActionEvent("food_dishdash");
            i.setClass(getActivity().getBaseContext(), LightWeightFoodLoggingActivity.class);
        } else {
            SystemEvent.floatingButtonActionEvent("food");
            i.setClass(getActivity().getBaseContext(), EatFragmentActivity.class);
        }
        startActivity(i);
    }

    /**
     * fromPledge skips both review screens and opens the plain sleep screen for the selected day.
     */
    protected void openSleep(boolean fromPledge) {
        String dateInString = UserEventsSync.getDatefordaysback(daysBack);
        final Score score = Score.getScore(dateInString);
        boolean hasSleepInsight = false;

        Score.SleepRecovery sleepRecovery = null;
        if (score != null) {
            sleepRecovery = score.sleep_recovery;
            ScoreCalculator.Overall overall = new ScoreCalculator.Overall(score);
            // Positive sleep points send the user to the sleep review screen for the selected day.
            if (overall != null && overall.sleep.getPoints() > 0) {
                hasSleepInsight = true;
            }
        }

        if (hasSleepInsight && !fromPledge) {
            SleepReviewActivity.launchDateFromFragment(MeFragment.this, daysBack, REQUEST_CODE_DETAIL);
        } else {
            // Without sleep points, a recorded recovery that has a review opens the sleep screen
            // in recovery mode; a copy of its identifying fields is stashed in the application
            // rather than put in the intent.
            if (sleepRecovery != null && sleepRecovery.hasSleepReview() && !fromPledge) {
                Intent intent = new Intent(getActivity(), SleepActivity.class);
                SleepRecovery sleepX = new SleepRecovery();
                sleepX.timezone = sleepRecovery.timezone;
                sleepX.xid = sleepRecovery.xid;
                sleepX.start_time = sleepRecovery.start_time;
                sleepX.end_time = sleepRecovery.end_time;
                ArmstrongApplication.getInstance().stashValue(SleepActivity.EXTRA_SLEEP_RECOVERY, sleepX);
                intent.putExtra(SleepActivity.EXTRA_FOR_SLEEP_RECOVERY, true);
                // end_time is in seconds and is scaled to milliseconds, so this days-back extra
                // follows the recovery's end, not the selected day.
                intent.putExtra("extra_param_days_back", Utils.getDaysBack(sleepX.end_time * 1000L));
                intent.putExtra("recovery_xid", sleepRecovery.xid);
                // Request code 10 is not handled in onActivityResult, so the score is not
                // refetched on return.
                startActivityForResult(intent, 10);
            } else {
                Intent intent = new Intent(getActivity(), SleepActivity.class);
                intent.putExtra("extra_param_days_back", daysBack);
                startActivityForResult(intent, 10);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JBLog.debug(LOG_TAG, "onActivityResult: requestCode =" + requestCode);

        // Only detail screens launched with REQUEST_CODE_DETAIL trigger a forced refetch and a UI
        // refresh.
        if (requestCode == REQUEST_CODE_DETAIL) {
            /*
             * Refresh wheel and hi/lowlights because something may have changed in detail
			 */
            updateHealthCredit(true);
            refreshUi();
        }

    }

    public abstract void setCreditLoading(boolean loading);

    public abstract void refreshUi();


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from piling up each time the menu is rebuilt.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.m, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }


    /**
     * Any earlier request is cancelled, so at most one score request is held at a time. The
     * request is tagged with daysBack so the handler can tell a result for today; the four views
     * and the pledge flag set here are reversed in onScoreLoaded. Requires a live view.
     */
    public void updateHealthCredit(boolean force) {


        JBLog.debug(LOG_TAG, "updateHealthCredit refresh = " + force);

        UserEventsSync.getDatefordaysback(daysBack);


		/*
         * Get score
		 */
        if (scoreRequest != null) {
            scoreRequest.cancel();
        }

        scoreRequest = new ScoreRequest(getActivity(), daysBack, new ScoreRequestHandler());
        scoreRequest.setTag(Integer.valueOf(daysBack));
        // Forced fetches detach the request; day navigation uses the non-forced path.
        if (force) {
            scoreRequest.detach();
        }
        healthCreditView.setDaysAgo(daysBack);
        healthCreditView.findViewById(R.id.gZ).setVisibility(View.INVISIBLE);
        healthCreditView.findViewById(R.id.gW).setVisibility(View.INVISIBLE);
        healthCreditView.findViewById(R.id.Qj).setVisibility(View.VISIBLE);
        healthCreditView.findViewById(R.id.Qk).setVisibility(View.VISIBLE);
        healthCreditView.setPledgeSet(true);

        scoreRequest.enqueue();

    }

    /**
     * The getAndSet guard lets only the first call after a cancel schedule work; after 1000 ms the
     * runnable stamps arrowEventStart in seconds and resets the meter.
     */
    private void startAnimationTimer() {

        if (!animating.getAndSet(true)) {

            if (animationRunnable != null) {
                getUpHandler().removeCallbacks(animationRunnable);
            }

            animationRunnable = new Runnable() {

                @Override
                public void run() {

                    arrowEventStart = System.currentTimeMillis() / 1000;
                    healthCreditView.resetLoveMeter();

                }
            };

            getUpHandler().postDelayed(animationRunnable, 1000);
        }

    }

    /**
     * Acts only if an animation was marked running; the posted runnable reports the arrow event
     * with the given reason and hides the arrow, replacing any earlier pending cancel.
     */
    private void cancelAnimation(final String reason) {

        if (animating.getAndSet(false)) {
            JBLog.debug(LOG_TAG, "canceling animation");

            if (cancelRunnable != null) {
                getUpHandler().removeCallbacks(cancelRunnable);
            }
            cancelRunnable = new Runnable() {
                @Override
                public void run() {

                    sendSleepArrowEvent(reason);
                    healthCreditView.hideLoveMeterArrow();

                }
            };

            getUpHandler().post(cancelRunnable);

        }

    }


    /**
     * Sends at most one event per started arrow: a start of 1000 and a cancel at 1030 s send the
     * pair 1000 and 1030, then both stamps return to 0 so a second call sends nothing.
     */
    public void sendSleepArrowEvent(final String reason) {
        if (arrowEventStart > 0) {
            arrowEventEnd = System.currentTimeMillis() / 1000;

            SystemEvent.sleepArrowEventing(arrowEventStart, arrowEventEnd, reason);

            arrowEventEnd = 0;
            arrowEventStart = 0;
        }
    }

    /**
     * Maps band connection and sync events to meter progress text, and ends or prolongs the
     * sleep-arrow animation on band removal and on data import.
     */
    protected void handleBandEvent(final BandManager.BandEvent bandEvent) {
        BandManager.getInstance().getCurrentBand();
        switch (bandEvent) {


            case DISCOVERY_STARTED:
            case CONNECTING:

                JBLog.debug(LOG_TAG, "OnBandEventListener:DISCOVERY_STARTED");
                setProgress(R.string.tM);
                break;

            case CONNECTED:

                JBLog.debug(LOG_TAG, "OnBandEventListener:CONNECTED");
                setProgress(R.string.tI);
                break;

            case LONG_SYNC_START:

                JBLog.debug(LOG_TAG, "OnBandEventListener:LONG_SYNC_START");
                setProgress(R.string.tN);
                break;

            case LONG_SYNC_END:


                JBLog.debug(LOG_TAG, "OnBandEventListener:LONG_SYNC_END");
                break;

            case BAND_DELETED:
            case RESET_OK:
                JBLog.debug(LOG_TAG, "OnBandEventListener:BAND_DELETED or RESET_OK: clear animation completed time");
                // The first-time animation completion time is cleared only when today's cached
                // score has sleep points.
                if (getOverallPoints(0) > 0) {
                    Utils.clearFirstTimeAnimationCompletedTime();
                }
                // Both the auto-sleep timer and the arrow animation stop, reported with the reason
                // "no_band".
                cancelFirstAnimRunnable();
                cancelAnimation("no_band");
                break;

            case SYNC_PROGRESS:

                setProgress(R.string.tN);

                break;

            case DATA_IMPORT_START:

                // The auto-sleep runnable polls dataImporting to keep postponing itself.
                dataImporting.set(true);
                if (Utils.shouldDoFirstTimeAnimation()) {
                    setProgress(R.string.tJ);
                }

                break;


            case DATA_IMPORT_END:

                dataImporting.set(false);
                // When an import ends during an animation, a fresh full timeout is armed with
                // reason "timeout" instead of ending the animation at once.
                if (animating.get()) {
                    animationReason = "timeout";
                    extendAutoSleepAnimationTimer(autoSleepAnimTimeout);
                }

                break;

            default:
                break;
        }


    }

    /**
     * Replaces any pending auto-sleep runnable with one due after duration ms. When it fires
     * during a sync or import it re-arms itself with the full timeout: with 60000 ms and a 90 s
     * import it fires at 60 s, re-arms, and finishes at about 120 s.
     */
    public void extendAutoSleepAnimationTimer(int duration) {
        JBLog.debug(LOG_TAG, "extendAutoSleepAnimationTimer duration = " + duration / 1000 + " seconds");

        if (autoSleepRunnable != null) {
            JBLog.debug(LOG_TAG, "extendAutoSleepAnimationTimer removed callback for timer");
            getUpHandler().removeCallbacks(autoSleepRunnable);

        }

        autoSleepRunnable = new Runnable() {
            @Override
            public void run() {
                JBLog.debug(LOG_TAG, "extendAutoSleepAnimationTimer Runnable called");
                /**
                 * neither syncing the band nor importing data
                 */
                if (!(BandManager.getInstance().isSyncRunning() || dataImporting.get())) {
                    // Ends the animation with the current reason, forces a fetch and records the
                    // first-time animation as done; release() removes this runnable before
                    // dropping the view.
                    cancelAnimation(animationReason);
                    JBLog.debug(LOG_TAG, "extendAutoSleepAnimationTimer runnable calling updateHealthCredit");
                    updateHealthCredit(true);
                    autoSleepRunnable = null;
                    Utils.setFirstTimeAnimationCompletedTime();
                } else {
                    JBLog.debug(LOG_TAG, "extendAutoSleepAnimationTimer Runnable called but in long sync or data import");
                    animationReason = "has_sleep";
                    extendAutoSleepAnimationTimer(autoSleepAnimTimeout);
                }
            }
        };

        getUpHandler().postDelayed(autoSleepRunnable, duration);

    }

    private void emptyHook() {
    }

    /**
     * Removes the pending auto-sleep runnable and forgets it, so a later streak tap back to today
     * no longer restarts the arrow.
     */
    private void cancelFirstAnimRunnable() {
        // clear anim now
        JBLog.debug(LOG_TAG, "cancelFirstAnimRunnable cancelling runnable");
        if (autoSleepRunnable != null) {
            getUpHandler().removeCallbacks(autoSleepRunnable);
        }
        autoSleepRunnable = null;
    }

    /**
     * Reads the cached score for the given day, uses an empty Score when none is cached, and
     * returns only the sleep component's points; the parameter shadows the field.
     */
    public int getOverallPoints(int daysBack) {
        String dateFormat = UserEventsSync.getDatefordaysback(daysBack);

		/*
         * Get score
		 */
        final Score score = Score.getScore(dateFormat);
        ScoreCalculator.Overall overall = new ScoreCalculator.Overall((score != null) ? score : new Score());
        int points = overall.sleep.getPoints();

        return points;
    }

    /**
     * Sends a "background" arrow event, removes all three animation runnables and drops the view;
     * callbacks that arrive later see a null view.
     */
    public void release() {
        if (healthCreditView != null) {

            sendSleepArrowEvent("background");

            if (cancelRunnable != null) {
                getUpHandler().removeCallbacks(cancelRunnable);
            }

            if (animationRunnable != null) {
                getUpHandler().removeCallbacks(animationRunnable);
            }

            if (autoSleepRunnable != null) {
                getUpHandler().removeCallbacks(autoSleepRunnable);
            }

            healthCreditView.refreshArrows();

        }
        healthCreditView = null;

    }

    /**
     * Whole days from selectedDate to today; a selectedDate three days ago gives 3.
     */
    public void updateDaysBack() {
        Days days = Days.daysBetween(selectedDate, LocalDate.now());
        daysBack = days.getDays();
    }

    /**
     * Example: daysBackV 3 sets selectedDate to today minus three days and daysBack to 3, and
     * reports credit loading as false; only 0 reports true.
     */
    public void setDaysBack(int daysBackV) {
        /**
         * NOTE: we use a date because it makes scrolling across month/year
         * boundaries easier
         */
        selectedDate = LocalDate.now();
        selectedDate = selectedDate.minusDays(daysBackV);

        daysBack = daysBackV;
        if(daysBack==0) {
            setCreditLoading(true);
        } else {
            setCreditLoading(false);
        }

    }

    /**
     * Moves one day further into the past by raising daysBack.
     */
    public void nextDay() {
        setDaysBack(daysBack + 1);
    }

    /**
     * Moves one day toward today by lowering daysBack.
     */
    public void previousDay() {
        setDaysBack(daysBack - 1);
    }


    /**
     * Receives the ScoreRequest result and fills the view for the selected day.
     */
    private class ScoreRequestHandler extends TaskHandler {


        public ScoreRequestHandler() {
            super(getActivity());
        }

        /**
         * The delivered score is replaced by the cached score for daysBack, so the cache decides
         * what is shown; an empty Score is used when nothing is cached.
         */
        public void onScoreLoaded(Score score, ArmstrongTask<Score> task) {

            // A released fragment drops the result before touching the view.
            if (healthCreditView == null) {
                return;
            }

            healthCreditView.findViewById(R.id.gZ).setVisibility(View.VISIBLE);
            healthCreditView.findViewById(R.id.gW).setVisibility(View.VISIBLE);
            healthCreditView.findViewById(R.id.Qj).setVisibility(View.INVISIBLE);
            healthCreditView.findViewById(R.id.Qk).setVisibility(View.INVISIBLE);
            healthCreditView.setPledgeSet(false);

            // An invalid token ends handling here, after the loading views have been restored.
            if (Utils.handleInvalidToken(getActivity(), task)) {
                return;
            }

            boolean didInternalError = !((ArmstrongRequest) task).isSuccessful();

            // A failed request clears the subclass's score and may show the no-network dialog, yet
            // handling goes on with whatever is cached.
            if (didInternalError) {
                setScore(null);
                NoNetworkDialog.showIfNeeded(getActivity(), false);
            }

            // Get score data first
            score = Score.getScore(UserEventsSync.getDatefordaysback(daysBack));
            if (score == null) {
                score = new Score();
            }

            updateHeartRate();
            ScoreCalculator.Overall scoreCalculatorOverall = new ScoreCalculator.Overall(score);

            float activeTime = 0;
            // Active time is passed on only for members whose up_member_since exceeds the
            // threshold below and while the active-time experiment is on; otherwise 0 is used.
            User user = User.getCurrent();

            /* check member since limit */
            if (user != null && user.up_member_since != null && user.up_member_since > 1463529600L) {
                /* check if active_time exp is enabled */
                if (WhatsNew.getWhatsNew().abtest_sides.isSCActiveTimeExpOn()) {
                    /* active_time is enabled use activeTime to show in smart coach/active time */
                    activeTime = score.move.active_time;
                }
            }

            // enforce unknown
            if (score.workout != null && score.workout.latest_type == null) {
                // A workout with no type keeps positive time under the UNKNOWN label; one with no
                // time is dropped so the view gets null.
                if (score.workout.total_time > 0) {
                    score.workout.latest_type = ActivityUtil.WorkoutSubType.UNKNOWN.getLabel();
                } else {
                    score.workout = null;
                }
            }

            healthCreditView.updateWorkout(scoreCalculatorOverall.move.getProgress(), scoreCalculatorOverall.move.getPoints(), score.workout, activeTime);

            boolean sleepNotes = score.sleep_recovery != null && score.sleep_recovery.hasSleepReview();

            healthCreditView.updateLoveMeter(scoreCalculatorOverall.sleep.getProgress(), scoreCalculatorOverall.sleep.getPoints(), sleepNotes);


            // Today without meals or drinks gets food salience when either salience flag is on;
            // otherwise a new pledge on such a day highlights the meal area, and every other case
            // sets the meal state off.
            if (shouldShowFoodMeter(score) && isFoodSalienceEnabled()) {
                applyFoodSalience(score);
            } else if (PledgeUtils.hasNewPledge(score) && isTodayWithoutData(score)) {
                healthCreditView.setMealHighlight(true);
                healthCreditView.updateScore(score);
            } else {
                healthCreditView.setMealState(false);
                healthCreditView.updateScore(score);
            }

            healthCreditView.bindMood(score.mood);


            if (score.insights != null && score.insights.items != null) {
                Score.InsightItem[] items = score.insights.items;
                if (items.length > 0) {
                    for (Score.InsightItem item : items) {
                        // For pledge insights, a declined repeat stored locally is copied onto the
                        // incoming pledge before it is saved, so the refreshed score does not undo
                        // it.
                        if (item.group_key.equals("insights.group.pledge")) {
                            Pledge pledge = Pledge.getPledge(item.pledge.xid);
                            if (pledge != null && pledge.repeatTomorrowDeclined) {
                                JBLog.debug(LOG_TAG, "saving repeatTomorrowDeclined value");
                                item.pledge.repeatTomorrowDeclined = true;
                            }
                            item.pledge.save();
                        }
                    }
                }
            }

            setScore(score);

            // The tag set in updateHealthCredit tells whether this result was for today.
            Integer daysBackObj = (Integer) task.getTag();

            // Now update based on data

            if (daysBackObj != null && daysBackObj == 0) {
                // Only a result for today becomes the shared lastOverall.
                lastOverall = scoreCalculatorOverall;

                long activityTime = Utils.getStartOfDayDaysAgo(1);

                JBLog.debug(LOG_TAG, "activityTime =" + (activityTime));
            }


        }

        @Override
        public void handleResult(Object object, ArmstrongTask task) {

            onScoreLoaded((Score) object, task);

        }

    }

    /**
     * On an Android Wear band, forwards a loaded workout's steps and completion time to the wear
     * side.
     */
    private class MoveForTodayHandler extends TaskHandler {


        public MoveForTodayHandler() {
            super(getUpActivity());
        }

        public void onWorkoutLoaded(Workout workout, ArmstrongTask<Workout> task) {
            if (workout != null && workout != null) {
                JBand band = BandManager.getInstance().getCurrentBand();
                if (band != null && band.getBandType() == BandManager.BandType.Android_wear) {
                    JBWear.getInstance().sendStepUpdate(workout.details.steps, workout.time_completed);
                }
            }
        }

        @Override
        public void handleResult(Object object, ArmstrongTask task) {
            onWorkoutLoaded((Workout) object, task);
        }

    }

    /**
     * Set between DATA_IMPORT_START and DATA_IMPORT_END; read by the auto-sleep runnable.
     */
    AtomicBoolean dataImporting = new AtomicBoolean(false);


    /**
     * Local receiver for sync, foreground, pledge and score-update actions, registered in onCreate
     * and unregistered in onDestroy.
     */
    private class MEBroadcastReceiver extends BroadcastReceiver {

        void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pridarix.up.BAND_SYNCED");
            filter.addAction("com.pridarix.up.APP_FOREGROUNDED");
            filter.addAction("HealthCreditPledgeView");
            filter.addAction(ACTION_UPDATE_HEALTH_CREDITS);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this, filter);
        }

        void unregister() {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
        }


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals("com.pridarix.up.BAND_SYNCED")) {
                /*
                 * Nothing to do on band sync.
				 */
            } else if (action.equals("com.pridarix.up.APP_FOREGROUNDED")) {
                // On foregrounding the overlay may show, and a posted runnable initializes the
                // pledge only when it is not ready; onResume handles the ready case.
                showSleepReframeOverlay();
                getUpHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (healthCreditView != null && !healthCreditView.isPledgeReady()) {
                            updateWaterPledge();
                        }
                    }
                });
            } else if (action.equals("HealthCreditPledgeView")) {
                JBLog.debug(LOG_TAG, "WATER_PLEDGE broadcast");
                updateWaterPledge();
            } else if (action.equals(ACTION_UPDATE_HEALTH_CREDITS)) {
                JBLog.debug(LOG_TAG, "UPDATE_HEALTH_CREDITS broadcast");
                // The forced refetch runs only while a view exists, since updateHealthCredit
                // dereferences it.
                if (healthCreditView != null) {
                    updateHealthCredit(true);
                }
            }

        }


    }


    // TIW pledge droplet dynamic water fill
    private void updateWaterPledge() {

        // Either water experiment flag enables the pledge; the eligibility event is recorded only
        // when a view exists to initialize.
        Features features = Features.getFeatures();
        boolean waterPledgeEnabled = features.isEnabled("up_experiment_water_tiw_droplet_fill")
                || features.isEnabled("up_experiment_water_tiw_donut_fill");

        if (waterPledgeEnabled && healthCreditView != null) {
            SystemEvent.scWaterPledgeEligibilityEvent(HealthCreditPledgeView.getFeatureKey(features));
            healthCreditView.initView();
        }
    }

    /**
     * Reads flags from the WhatsNew features, the same source applyFoodSalience uses, while
     * updateWaterPledge reads Features.getFeatures().
     */
    private boolean isFoodSalienceEnabled() {
        Features features = WhatsNew.getWhatsNew().getFeatures();
        return features.isEnabled("up_experiment_food_meter_salience_always")
                || features.isEnabled("up_experiment_food_meter_salience_recently_logged");
    }


    /**
     * The always flag is checked first, so it wins when both flags are on and turns the meal state
     * on at once; the recently-logged flag instead fetches meals asynchronously and leaves the
     * decision to taskResultListener.
     */
    private void applyFoodSalience(Score score) {
        Features features = WhatsNew.getWhatsNew().getFeatures();
        if (features.isEnabled("up_experiment_food_meter_salience_always")) {
            if (healthCreditView != null) {
                healthCreditView.setMealState(true);
                healthCreditView.updateScore(score);
            }
        } else if (features.isEnabled("up_experiment_food_meter_salience_recently_logged")) {
            // Check if we have logged a meal in last 7 days
            new MealRequest.GetMealsFromServer(getActivity(), taskResultListener).enqueue();
        }
    }

    /**
     * Uses the same test as isTodayWithoutData.
     */
    private boolean shouldShowFoodMeter(Score score) {
        return isTodayWithoutData(score);
    }

    /**
     * True only for today, and only when the score has no meals or drinks.
     */
    private boolean isTodayWithoutData(Score score) {
        return daysBack == 0 && !Utils.hasMealsOrDrinks(score);
    }

    /**
     * The result is handed to uiHandler before touching the view. A meal within 7 days shows the
     * meal state using an empty Score. The view is checked again because release() may have nulled
     * it.
     */
    private ArmstrongTask.OnTaskResultListener<Meal[]> taskResultListener = new ArmstrongTask.OnTaskResultListener<Meal[]>() {
        @Override
        public void onResult(final Meal[] meals, ArmstrongTask<Meal[]> task) {
            // Show food TIW
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(meals != null && SmartCoachExperiment.hasRecentMeal(meals, 7)) {
                        Score score = new Score();
                        if (healthCreditView != null) {
                            healthCreditView.setMealState(true);
                            healthCreditView.updateScore(score);
                        }
                    }
                }
            });
        }
    };


}
