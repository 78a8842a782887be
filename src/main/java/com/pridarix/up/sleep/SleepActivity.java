/*
 * Lets the user log a new night's sleep or edit an existing one, holding the bed and awake times
 * in two Calendars that every picker writes to and every save reads from. onCreate reads intent
 * extras and values handed over through the application object, chooses the starting times (from
 * the edited session, a sleep recovery, or defaults of 22:00 to 06:00), then asks the current band
 * in a background task for a recording covering that span. A non-null result switches the screen
 * to band mode by setting bandSession and isForRecovery; a null result keeps the manual
 * placeholder session on screen. Each time change recolors the time texts and, one second after
 * the last change, repeats the band lookup for the new span. Saving validates the span, then on a
 * worker thread writes either a band sleep with its ticks or a manual sleep inside one database
 * transaction, updates dashboard, scores, result code and sync, and finishes the activity.
 */
package com.pridarix.up.sleep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.UPService;
import com.pridarix.up.api.DashBoardrequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ActivityLogFeedItem;
import com.pridarix.up.datamodel.DashBoardDay;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.ui.VerticalDrawerAnimator;
import com.pridarix.up.ui.recordingviews.StpRecordingView;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;

public class SleepActivity extends UpActivity {

    private TextView bedTimeView; // the "you slept from" at-top text
    private TextView awakeTimeView; // the "to" at-top text
    private TextView bedTimeButton; // the in-drawer button text for bed time
    private ImageView bedDrawerIcon; // the arrow closed/open drawer icon
    /**
     * In-drawer text for the awake time; a tap opens the awake time dialog, and setTimeColor
     * colors it together with bedTimeButton.
     */
    private TextView awakeTimeButton;

    private static final String LOG_TAG = SleepActivity.class.getName();

    private static final int INTERVAL_MINUTES = 5;

    /**
     * Band that was current when the screen was created; when it is null no band lookup is
     * started, so the screen keeps showing the manual session.
     */
    private JBand band;
    /**
     * Overlay shown by setSaving while the worker thread writes the sleep.
     */
    private View savingView;

    // Start - Participatory activity log related
    private boolean isForRecovery = false;
    /**
     * Recovery span behind the shown band recording; on save its start and end become the
     * session's suggested times, and its xid is returned by setRecoveryResult. showSleepFromBandDb
     * clears it when a new span has no band data.
     */
    private SleepRecovery sleepRecovery;
    /**
     * From the "recovery_xid" extra; when non-empty, both save paths copy it to the session's
     * recovery_xid.
     */
    private String recoveryXid;
    /**
     * How many days before today the sleep belongs to; 0 means last night. It drives the default
     * times in loadSleepTimes and every lookup of the day's recovery feed item.
     */
    private int daysBack = 0;

    // End - Participatory activity log related

    private boolean isSaving = false;
    /**
     * True when opened with EXTRA_FOR_SLEEP_EDIT; editedSession then supplies the starting times
     * and the xid the save writes back to.
     */
    private boolean isEditing;
    private SleepSession editedSession;
    /**
     * Manual placeholder drawn in the recording view when no band data covers the span; the save
     * paths build or reuse another session object instead of this one.
     */
    private SleepSession newSession;

    /**
     * EXTRA_SLEEP_RECOVERY and EXTRA_EDITED_SLEEP are keys for the application's value store
     * (takeValue and stashValue), while the other two are intent extras.
     */
    public static String EXTRA_FOR_SLEEP_RECOVERY = "for_sleep_recovery";
    public static String EXTRA_SLEEP_RECOVERY = "sleep_recovery";
    public static String EXTRA_FOR_SLEEP_EDIT = "for_sleep_edit";
    public static String EXTRA_EDITED_SLEEP = "edited_sleep";

    /**
     * Created lazily by checkAndShowSleepGraph on the thread that first calls it, and used only to
     * delay and cancel sleepGraphRunnable.
     */
    Handler sleepGraphHandler;

    /**
     * The bed and awake Calendars are created in loadSleepTimes and are the single source of the
     * span: listeners and dialogs write them, and validation, the graph reload and the save all
     * read them.
     */
    private Calendar bedCalendar;
    private Calendar awakeCalendar;

    // this is used to do scrolling when window gets open or closed
    private ScrollView scrollView;

    /**
     * On touch down the scroll view is told not to take over the gesture, and on touch up it may
     * again; returning false lets the touched view still handle the event itself.
     */
    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                scrollView.requestDisallowInterceptTouchEvent(true);

            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }
            return false;
        }

    };

    /**
     * Copied into the saved session's shared flag; read from the user's settings at the end of
     * onCreate.
     */
    private boolean shareSleep;
    /**
     * Set by each time or date change and reset at the end of onCreate, so the initial setup does
     * not count; onBackPressed asks before discarding only when it is true.
     */
    private boolean hasChanges;

    DatePickerDialog datePickerDialog;
    private TimePicker bedTimePicker;

    // for getting different format of data
    private WidgetUtil.DateFormatter dateFormatter;

    private ImageView awakeDrawerIcon;

    private View bedPickerContainer;
    private View awakePickerContainer;

    NumberPicker awakeMinutePicker;
    NumberPicker bedMinutePicker;
    private NumberPicker bedDayPicker;
    private NumberPicker awakeDayPicker;

    /**
     * Twelve labels in five-minute steps, so index i stands for minute 5*i; for example index 7 is
     * "35".
     */
    private static final String[] MINUTE_STEPS = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

    public static final int MODE_MANUAL = 1;
    public static final int MODE_RECOVERY = 2;
    public static final int MODE_BAND = 3;
    private ProgressView progressView;
    private TimePicker awakeTimePicker;

    private NumberPicker.OnValueChangeListener minuteChangeListener = new NumberPicker.OnValueChangeListener()
    {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            // Picker values are indexes into MINUTE_STEPS, so the calendar moves by the difference
            // of the two labels: going from index 2 ("10") to 5 ("25") adds 15 minutes, and going
            // from 11 ("55") to 0 ("00") adds -55, leaving the hour unchanged.
            int value = Integer.valueOf(MINUTE_STEPS[newVal]) - Integer.valueOf(MINUTE_STEPS[oldVal]);
            if (picker == bedMinutePicker)
            {
                bedCalendar.add(Calendar.MINUTE, value);
                updateBedTime();
            }
            else if (picker == awakeMinutePicker)
            {
                awakeCalendar.add(Calendar.MINUTE, value);
                updateAwakeTime();
            }
            // Any picker passing through here counts as a user edit for onBackPressed.
            hasChanges = true;
        }

    };

    // shifts bed or awake time by the number of days the day picker moved
    private NumberPicker.OnValueChangeListener dayChangeListener = new NumberPicker.OnValueChangeListener()
    {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            if (picker == bedDayPicker)
            {
                JBLog.debug(LOG_TAG, "In bed day change: " + (newVal - oldVal));
                // Adds the picker's signed step count as days; moving from 3 to 5 adds two days,
                // and moving back subtracts them.
                bedCalendar.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
                updateBedTime();
            }
            else if (picker == awakeDayPicker)
            {
                JBLog.debug(LOG_TAG, "Awake day change: " + (newVal - oldVal));
                awakeCalendar.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
                updateAwakeTime();
            }
            hasChanges = true;
        }

    };

    // the minute value of the pickers is an index into MINUTE_STEPS
    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener()
    {

        @Override
        public void onTimeChanged(TimePicker picker, int hourOfDay, int minute)
        {
            if (picker == bedTimePicker)
            {
                // The hour is taken as given while the minute goes through indexToMinute; seconds
                // and the date stay as they were in the calendar.
                bedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                bedCalendar.set(Calendar.MINUTE, indexToMinute(minute));
                updateBedTime();
            }
            else if (picker == awakeTimePicker)
            {
                awakeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                awakeCalendar.set(Calendar.MINUTE, indexToMinute(minute));
                updateAwakeTime();
            }
            hasChanges = true;
        }

    };

    // AM/PM switch for the bed time picker: value 1 means PM
    private NumberPicker.OnValueChangeListener bedAmPmListener = new NumberPicker.OnValueChangeListener()
    {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            // Value 1 means PM: an AM hour gains 12 (9 becomes 21), and on switching back a PM
            // hour loses 12 (21 becomes 9); hours already on the right side stay as they are.
            if (picker.getValue() == 1)
            {
                if (bedTimePicker.getCurrentHour() < 12)
                {
                    bedTimePicker.setCurrentHour(bedTimePicker.getCurrentHour() + 12);
                }
            }
            else if (bedTimePicker.getCurrentHour() >= 12)
            {
                bedTimePicker.setCurrentHour(bedTimePicker.getCurrentHour() - 12);
            }
            // Forwards the adjusted hour and minute so the calendar, texts and graph are updated
            // the same way as an ordinary time change.
            timeChangedListener.onTimeChanged(bedTimePicker, bedTimePicker.getCurrentHour(),
                            bedTimePicker.getCurrentMinute());
        }

    };

    // AM/PM switch for the awake time picker: value 1 means PM
    private NumberPicker.OnValueChangeListener awakeAmPmListener = new NumberPicker.OnValueChangeListener()
    {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal)
        {
            // Same 12-hour shift as bedAmPmListener, applied to the awake picker.
            if (picker.getValue() == 1)
            {
                if (awakeTimePicker.getCurrentHour() < 12)
                {
                    awakeTimePicker.setCurrentHour(awakeTimePicker.getCurrentHour() + 12);
                }
            }
            else if (awakeTimePicker.getCurrentHour() >= 12)
            {
                awakeTimePicker.setCurrentHour(awakeTimePicker.getCurrentHour() - 12);
            }
            timeChangedListener.onTimeChanged(awakeTimePicker, awakeTimePicker.getCurrentHour(),
                            awakeTimePicker.getCurrentMinute());
        }

    };

    /**
     * Measures the span in seconds and accepts anything up to one full day: 22:00 to 06:00 gives
     * 28800 s and passes, exactly 86400 s passes, and 86401 s fails. A negative span also passes
     * here; checkInBedError and checkAwakeError are what reject a bed time after the awake time.
     */
    private boolean isDurationValid()
    {
        long timediff = (awakeCalendar.getTimeInMillis() - bedCalendar.getTimeInMillis()) / 1000;
        if (timediff <= 60 * 60 * 24)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before super.onCreate and setContentView add content;
        // requesting them later throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // With the action bar overlaying the content and made transparent, the frame is padded by
        // the bar height below so the first views are not hidden under it.
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStatusBarColor(getResources().getColor(R.color.gu));
        // Recovery mode needs both this flag and a SleepRecovery object from the application
        // store; with the flag but no object the else branch below runs with default times.
        isForRecovery = getIntent().getBooleanExtra(
                        EXTRA_FOR_SLEEP_RECOVERY, false);
        // sleep recovery object handed over through the application
        sleepRecovery = (SleepRecovery) ArmstrongApplication.getInstance()
                        .takeValue(EXTRA_SLEEP_RECOVERY);

        isEditing = getIntent().getBooleanExtra(EXTRA_FOR_SLEEP_EDIT, false);
        // The session to edit arrives through the application store, not as an intent extra; when
        // isEditing is set, loadSleepTimes reads its times, so it must be present.
        editedSession = (SleepSession) ArmstrongApplication.getInstance()
                        .takeValue(EXTRA_EDITED_SLEEP);

        daysBack = getIntent().getIntExtra(
                        "extra_param_days_back", 0);
        recoveryXid = getIntent().getStringExtra(
                        "recovery_xid");

        // pad the content below the action bar
        int actionbarHeight = getActionBarHeight();
        View frame = getLayoutInflater().inflate(
                        R.layout.hc, null);
        // Keeps the layout's own padding and adds the action bar height only on top.
        frame.setPadding(frame.getPaddingLeft(), actionbarHeight
                        + frame.getPaddingTop(), frame.getPaddingRight(),
                        frame.getPaddingBottom());

        setContentView(frame);

        JBLog.debug(LOG_TAG, "daysback =%d", daysBack);
        if (isEditing)
        {
            JBLog.debug(LOG_TAG, "onCreate: Editing a Sleep");
        }
        else
        {
            JBLog.debug(LOG_TAG, "onCreate: Logging a new Sleep");
        }
        // Read once; later time changes reuse this band even if another becomes current.
        band = BandManager.getInstance().getCurrentBand();
        savingView = findViewById(R.id.mO);

        // Placeholder manual session for the recording view, owned by the current user and flagged
        // manual; its times are filled right after loadSleepTimes.
        newSession = new SleepSession();
        newSession.details = new SleepSession.Details();
        newSession.setUser(User.getCurrent());
        newSession.is_manual = true;
        newSession.type = "sleep";

        if (isForRecovery && sleepRecovery != null)
        {
            JBLog.debug(LOG_TAG,
                            "OnCreate: For Recovery true and sleepRecovery not Null");
            // Must run before the newSession times below, because it is what creates and fills
            // bedCalendar and awakeCalendar.
            loadSleepTimes(daysBack, true);
            // Times are stored in whole seconds; for 22:00 to 06:00 the duration is 8 * 3600 =
            // 28800.
            newSession.time_created = bedCalendar.getTimeInMillis() / 1000;
            newSession.time_completed = awakeCalendar.getTimeInMillis() / 1000;
            newSession.details.duration = (int) (newSession.time_completed - newSession.time_created);
            if (band != null)
            {
                JBLog.debug(LOG_TAG,
                                "onCreate: getSleepSession For Recovery");
                // The lookup runs as a background task; the handler switches to band mode with the
                // incoming recovery when the band returns a session, otherwise it shows the manual
                // placeholder, and either way it hides the progress bar.
                GetSleepSessionFromDb reco = new GetSleepSessionFromDb(this,
                                sleepRecovery, band, new TaskHandler<SleepSession>(
                                                this)
                                {
                                    @Override
                                    public void handleResult(SleepSession h,
                                                    ArmstrongTask<SleepSession> task)
                                    {
                                        bandSession = h;
                                        if (bandSession != null)
                                        {
                                            applyRecovery(sleepRecovery);
                                        }
                                        else
                                        {
                                            showManualSession();
                                        }
                                        setProgressVisible(false);
                                    }

                                });
                // The progress bar is shown before enqueueing so it is visible while the band
                // query runs.
                setProgressVisible(true);
                reco.enqueue();
            }
            else
            {
                // Without a band there is nothing to look up, so the manual session is shown at
                // once.
                showManualSession();
            }
        }
        else
        {
            // determine bed time and awake time for this day and/or
            // extract from a sleep recovery
            JBLog.debug(LOG_TAG, "onCreate: Not for Recovery");
            // With isForRecovery false, loadSleepTimes uses the edited session, else a stored
            // recovery for daysBack, else the 22:00 to 06:00 default.
            loadSleepTimes(daysBack, false);
            newSession.time_created = bedCalendar.getTimeInMillis() / 1000;
            newSession.time_completed = awakeCalendar.getTimeInMillis() / 1000;
            newSession.details.duration = (int) (newSession.time_completed - newSession.time_created);

            // A recovery object is built from the chosen span only so the band can be asked for a
            // recording over it; if one is found it becomes sleepRecovery via applyRecovery.
            final SleepRecovery recovery = new SleepRecovery();
            recovery.start_time = (int) (bedCalendar.getTimeInMillis() / 1000);
            recovery.end_time = (int) (awakeCalendar.getTimeInMillis() / 1000);
            if (band != null)
            {
                JBLog.debug(LOG_TAG,
                                "onCreate: getSleepSession from band");
                GetSleepSessionFromDb reco = new GetSleepSessionFromDb(this,
                                recovery, band, new TaskHandler<SleepSession>(
                                                this)
                                {
                                    @Override
                                    public void handleResult(SleepSession h,
                                                    ArmstrongTask<SleepSession> task)
                                    {
                                        bandSession = h;
                                        if (bandSession != null)
                                        {
                                            applyRecovery(recovery);
                                        }
                                        else
                                        {
                                            showManualSession();
                                        }
                                        setProgressVisible(false);
                                    }

                                });
                setProgressVisible(true);
                reco.enqueue();
            }
            else
            {
                showManualSession();
            }
        }

        // helper to get dates in a format we want
        dateFormatter = new WidgetUtil.DateFormatter(
                        getString(R.string.lI));

        scrollView = (ScrollView) findViewById(R.id.JS);
        bedTimeView = (TextView) findViewById(R.id.NO);
        awakeTimeView = (TextView) findViewById(R.id.jv);

        // Views are filled only now, after the calendars were loaded above; both setup methods
        // read the calendars.
        setupBedViews();
        setupAwakeViews();
        // Has an effect only once bandSession is set, which happens in the band task's handler.
        applySunriseSunset();
        // get these from the user's settings
        shareSleep = User.getCurrent().share_sleep();
        // Reset here so that nothing done during setup counts as an unsaved change.
        hasChanges = false; // user hasn't made any changes yet

        // The title depends only on whether a session is being edited.
        if (!isEditing)
        {
            setActionBarTitleRes(R.string.Vk);
        }
        else
        {
            setActionBarTitleRes(R.string.Vt);
        }
    }

    /**
     * This switches the screen to show the band recording.
     */
    private void applyRecovery(SleepRecovery recovery)
    {
        // From here on the save paths treat this as recovered band sleep: suggested times are
        // copied from this recovery, and deleteRecoveryRecording runs after a successful band
        // save.
        isForRecovery = true;
        sleepRecovery = recovery;
        JBLog.debug(LOG_TAG,
                        "onCreate: SleepSession from band not null:");
        if (isEditing)
        {
            ((TextView) findViewById(R.id.ZH)).setText(getString(R.string.mD));
        }
        else
        {
            ((TextView) findViewById(R.id.ZH)).setText(getString(R.string.mE));
        }
        // Draws the band session returned by the lookup, not the placeholder.
        StpRecordingView recording = ((StpRecordingView) findViewById(R.id.LT));
        recording.setSession(bandSession);
        // The band database recording named by bandSession.dbid is kept until the sleep is saved.
    }
    /**
     * Switches the screen back to manual mode: the label shows R.string.mD when editing and
     * R.string.mC otherwise, and the recording view draws newSession.
     */
    private void showManualSession()
    {
        if (isEditing)
        {
            TextView wornBand = (TextView) findViewById(R.id.ZH);
            wornBand.setText(getString(R.string.mD));
        }
        else
        {
            TextView wornBand = (TextView) findViewById(R.id.ZH);
            wornBand.setText(getString(R.string.mC));
        }
        JBLog.debug(LOG_TAG,
                        "onCreate: Sleep Session from band is null");
        // Clearing the flag means a later save will not mark the session as recovered from
        // sleepRecovery.
        isForRecovery = false;
        StpRecordingView recording = ((StpRecordingView) findViewById(R.id.LT));
        recording.setSession(newSession);
    }
    /**
     * Fills the band session's sunrise and sunset from the current span; only positive values
     * overwrite, so a zero from the helper keeps any earlier value.
     */
    private void applySunriseSunset()
    {
        // extract the sunrise/sunset
        if (isForRecovery && bandSession != null)
        {
            Utils.SunriseSunset ss = Utils.getSunriseSunset(
                            awakeCalendar.getTimeInMillis(),
                            bedCalendar.getTimeInMillis());
            if (ss != null)
            {

                long sunrise = ss.getSunrise();
                if (sunrise > 0)
                {
                    bandSession.details.sunrise = sunrise;
                }
                long sunset = ss.getSunset();
                if (sunset > 0)
                {
                    bandSession.details.sunset = sunset;
                }
            }
        }
    }

    /**
     * Precedence of starting times: an edited session, then the recovery passed in, then a
     * recovery stored for the given day, then defaults. The parameter isForRecovery hides the
     * field of the same name.
     */
    private void loadSleepTimes(int day, boolean isForRecovery)
    {
        // Calendars are created only once; later calls reuse them so listeners holding these
        // references keep working.
        if (bedCalendar == null)
        {
            bedCalendar = Calendar.getInstance();
        }
        if (awakeCalendar == null)
        {
            awakeCalendar= Calendar.getInstance();
        }
        if (isEditing)
        {
            // load based on existing session when editing
            loadSessionTimes(editedSession);
        }
        else
        {
            if (isForRecovery)
            {
                // load based on recovery when recommending sleep recovery
                loadRecoveryTimes(sleepRecovery);
            }
            else
            {
                // check if a sleep recovery exists for the current day
                String ids = ActivityLogFeedItem.fetchSleepRecoveryXidForDaysBack(day);
                // A null xid means no recovery feed item for that day, and a missing event also
                // falls through to the defaults.
                if (ids != null)
                {
                    SleepRecovery recovery = SleepRecovery.getEvent(ids);
                    if (recovery != null)
                    {
                        JBLog.debug(LOG_TAG,"got sleep recovery for this previous day!");
                        // and load according to that recovery
                        loadRecoveryTimes(recovery);
                        // Returning here skips the defaults entirely, so the stored recovery's
                        // times win.
                        return;
                    }
                }
                // load based on a timeframe we consider reasonable
                // compute the time that the person probably woke up
                Calendar awakeCal = Calendar.getInstance();
                // if we log sleep for today and the time is (now) after
                // 6, we set the awaking time as 6 am.
                if (day == 0)
                {
                    // For today the wake time is 06:00 only if it is already past six; before six
                    // it stays at the current hour, so at 03:15 it becomes 03:00 once minutes are
                    // cleared below.
                    if (awakeCal.get(Calendar.HOUR_OF_DAY) >= 6)
                    {
                        awakeCal.set(Calendar.HOUR_OF_DAY, 6);
                    }
                }
                else
                {
                    // if we are viewing the log from previous days, we
                    // set the awaking time as 6 am.
                    awakeCal.set(Calendar.HOUR_OF_DAY, 6);
                }

                // Moves the wake time back by day days; with day 2 it becomes 06:00 two days ago.
                awakeCal.add(Calendar.DATE, -day);
                awakeCal.set(Calendar.MINUTE, 0);
                awakeCal.set(Calendar.SECOND, 0);
                awakeCal.set(Calendar.MILLISECOND, 0);
                // compute the time that the person probably went to bed
                Calendar bedCal = Calendar.getInstance();
                // Bed time is 22:00 one day before the wake day, so the default span is 22:00 to
                // 06:00, eight hours, and with day 2 it starts three days ago at 22:00.
                bedCal.add(Calendar.DATE, -(day+1));
                bedCal.set(Calendar.HOUR_OF_DAY, 22);
                bedCal.set(Calendar.MINUTE, 0);
                bedCal.set(Calendar.SECOND, 0);
                bedCal.set(Calendar.MILLISECOND, 0);
                // Copies into the existing calendars instead of replacing them, keeping the shared
                // objects.
                bedCalendar.setTimeInMillis(bedCal.getTimeInMillis());
                awakeCalendar.setTimeInMillis(awakeCal.getTimeInMillis());
            }
        }
    }

    /**
     * Loads the start time and end time from the sleep recovery bed time and awake time so that
     * sleep times should initially start off according to the recovery point. 
     * @param recovery
     */
    private void loadRecoveryTimes(SleepRecovery recovery)
    {
        // Recovery times are in seconds and Calendar needs milliseconds, hence the factor of 1000.
        bedCalendar.setTimeInMillis(recovery.start_time * 1000L);
        awakeCalendar.setTimeInMillis(recovery.end_time * 1000L); 
    }

    private void loadSessionTimes(SleepSession session)
    {
        // The edited session's stored times are in seconds, like the recovery times.
        bedCalendar.setTimeInMillis(session.time_created * 1000L);
        awakeCalendar.setTimeInMillis(session.time_completed * 1000L);
        
    }

    @Override
    public void onContentChanged()
    {
        // Applies the app's default typeface to every view in the window each time the content
        // view is set.
        WidgetUtil.applyDefaultTypeface(this, findViewById(
                        android.R.id.content).getRootView());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds the save item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.w, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While a save is running every item, including the home button, is ignored, so the screen
        // can neither save twice nor leave halfway through.
        if (!isSaving)
        {
            // Handle item selection
            switch (item.getItemId())
            {
                case R.id.IJ:
                    saveSleep();
                    break;
                case android.R.id.home:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
        // Returns true even for ignored items so the framework does not handle them further.
        return true;
    }
    // handle saving
    // We consider the 'save' a single transaction that might write records to many tables
    // as a result.  We therefore use a single DB transaction with rollback
    private void saveSleep()
    {
        // Checks run in a fixed order (span under 24 hours, bed before awake, awake not in the
        // future), and the first failure shows its message and stops the save.
        JBLog.debug(LOG_TAG, "Save Sleep: Saving Sleep");

        if (!isDurationValid())
        {
            JBLog.debug(LOG_TAG,
                            "Save Sleep: Sleep duration more than 24 hours hence return");
            showErrorDialog(R.string.GX);
        }
        else
        {
            int eResult = checkInBedError();
            // -1 means no error; any other value is the string resource for the dialog.
            if (eResult != -1)
            {
                // if bed time and awake time are at illegal values, error out
                // immediately and return
                JBLog.debug(LOG_TAG,
                                "Save Sleep: show pop-up for InBedAtTimeValid()");
                showErrorDialog(eResult);
            }
            else
            {
                eResult = checkAwakeError();
                if (eResult != -1)
                {
                    // if awake time is at an illegal value, error out
                    // immediately and return
                    JBLog.debug(LOG_TAG,
                                    "Save Sleep: show pop-up for isAwakeAtTimeValid()");
                    showErrorDialog(eResult);
                }
                else
                {
                    // Marks the save as running before the thread starts so menu taps are already
                    // blocked.
                    setSaving(true);
                    // The database work runs off the UI thread; UI changes from inside it go
                    // through runOnUiThread in setSaving and showSavedToast.
                    new Thread(new Runnable(){
                        @Override
                        public void run()
                        {
                            // determine the start time and length
                            final long ss_start_time = bedCalendar.getTimeInMillis() / 1000;
                            final long ss_end_time = awakeCalendar.getTimeInMillis() / 1000;
                            
                            // Everything the save paths write through db belongs to this one
                            // transaction; it commits only if a save path calls
                            // setTransactionSuccessful.
                            final SQLiteDatabase db = ArmstrongProvider.getDatabase();
                            db.beginTransaction();
                            try {
                                // If a band session exists save as band sleep,
                                // otherwise save as manual sleep
                                if (bandSession != null)
                                {
                                    JBLog.debug(LOG_TAG,
                                                    "Save Sleep: For Recovery");
                                    // The band session is rebuilt for the span as it is now, since
                                    // the user may have moved the times after the last lookup.
                                    final SleepRecovery recovery = new SleepRecovery();
                                    recovery.start_time = ss_start_time;
                                    recovery.end_time = ss_end_time;
                                    bandSession = band
                                                    .createSleepSession(recovery,
                                                                    true);
                                    // if a sleep session was recorded, save the
                                    // ticks
                                    if (bandSession != null)
                                    {
                                        JBLog.debug(LOG_TAG,
                                                        "Save Sleep: SleepSession with Ticks from band is not null so save as band sleep");
                                        // The band still had data for the span, so it is saved
                                        // with its ticks.
                                        saveAsBandSleep(ss_start_time,
                                                        ss_end_time, db);
                                    }
                                    else
                                    {
                                        JBLog.debug(
                                                        LOG_TAG,
                                                        "Save Sleep: SleepSession with Ticks from band is NULL, so save as Manual Sleep");
                                        // The band returned nothing for the current span, so the
                                        // sleep falls back to a manual entry.
                                        saveAsManualSleep(ss_start_time,
                                                        ss_end_time, db);
                                    }
                                }
                                else
                                {
                                    JBLog.debug(
                                                    LOG_TAG,
                                                    "Save Sleep: sleepsession is null so save as Manual Sleep");
                                    // No band recording was ever shown for the span, so the save
                                    // is manual.
                                    saveAsManualSleep(ss_start_time,
                                                    ss_end_time, db);
                                }
                            } finally {
                                // Ending without a success mark rolls the transaction back, so a
                                // failed save leaves none of its db writes.
                                db.endTransaction();
                                setSaving(false);
                                // The activity finishes whether or not the save succeeded; result
                                // codes were set inside the save paths.
                                SleepActivity.this.finish();
                            }
                        }
                    }).start();
                }
            }
        }
    }
    /**
     * Fills bandSession from the final span and the screen's state, saves it, then replaces its
     * sleep and heart-rate ticks in the same transaction. Scores, the result code, recording
     * cleanup and sync follow only when the session save succeeds; otherwise nothing after save
     * runs and saveSleep rolls the transaction back.
     */
    private void saveAsBandSleep(long ss_start_time, long ss_end_time, SQLiteDatabase db)
    {
        // We have a sleep session with ticks & need to save this back
        // to persistance layer
        bandSession.setUser(User.getCurrent());
        JBLog.debug(
                        LOG_TAG,
                        "saveAsBandSleep: SLP Saving Band Sleep, id = "
                                        + bandSession.id + " ,xid = "
                                        + bandSession.xid
                                        + " sleepRecover xid = "
                                        + sleepRecovery.xid);
        // Keeps the recovery's times as the suggested span even when the user moved the actual
        // times.
        if (isForRecovery)
        {
            bandSession.details.suggested_start_time = sleepRecovery.start_time;
            bandSession.details.suggested_end_time = sleepRecovery.end_time;
            bandSession.is_recovered = true;
        }

        // When editing, the rebuilt session takes the edited session's xid so it overwrites that
        // event instead of creating a new one.
        if (isEditing && editedSession != null)
        {
            JBLog.debug(LOG_TAG,
                            "saveAsBandSleep: SLP Saving Band Sleep");
            bandSession.xid = editedSession.xid;
            bandSession.sync_state |= 1; // mark as edited
            // Every tick is re-pointed at the edited xid and the session's user so the tick rows
            // match the event being replaced.
            if (bandSession.sleep_ticks != null)
            {
                for (int i = 0; i < bandSession.sleep_ticks.length; ++i)
                {
                    bandSession.sleep_ticks[i].event_xid = bandSession.xid;
                    bandSession.sleep_ticks[i].user_xid = bandSession.user_xid;
                }
            }
            if (bandSession.hr_ticks != null)
            {
                for (int i = 0; i < bandSession.hr_ticks.length; ++i)
                {
                    bandSession.hr_ticks[i].event_xid = bandSession.xid;
                    bandSession.hr_ticks[i].user_xid = bandSession.user_xid;
                }
            }
        }

        // The span saved is the user's final span, which may differ from the band's original
        // recording bounds.
        bandSession.time_created = ss_start_time;
        bandSession.time_completed = ss_end_time;
        JBLog.debug(
                        LOG_TAG,
                        "saveAsBandSleep: SLP Saving Band Sleep, time_created = "
                                        + bandSession.time_created
                                        + " ,time_completed = "
                                        + bandSession.time_completed);
        // The session's day is derived from the wake time, so a sleep from 22:00 to 06:00 belongs
        // to the day of the morning.
        bandSession.date = UserEventsSync.getDateForTime(bandSession.time_completed);
        bandSession.is_manual = false;
        bandSession.shared = shareSleep;
        // The time zone is the one of the bed calendar, the device default at creation.
        bandSession.details.tz = bedCalendar.getTimeZone().getID();
        // A null or empty xid leaves any recovery_xid already on the session untouched.
        if (recoveryXid != null && recoveryXid.length() > 0)
        {
            bandSession.recovery_xid = recoveryXid;
        }

        // Only positive sunrise and sunset values are stored; otherwise earlier values set by
        // applySunriseSunset remain.
        final Utils.SunriseSunset ss = Utils.getSunriseSunset(
                        awakeCalendar.getTimeInMillis(),
                        bedCalendar.getTimeInMillis());
        if (ss != null)
        {
            final long sunrise = ss.getSunrise();
            if (sunrise > 0)
            {
                bandSession.details.sunrise = sunrise;
            }
            final long sunset = ss.getSunset();
            if (sunset > 0)
            {
                bandSession.details.sunset = sunset;
            }
        }

        // update the DBs
        updateDashboardDay(bandSession);
        JBLog.debug(LOG_TAG,
                        "saveAsBandSleep: Saving Band Sleep, sunrise= "
                                        + bandSession.details.sunrise + " ,sunset= "
                                        + bandSession.details.sunset);
        // Everything below depends on the session row having been written.
        if (bandSession.save())
        {
            JBLog.debug(LOG_TAG,
                            "saveAsBandSleep: save ss.save success");

            // Old sleep ticks for this xid are deleted before the bulk insert so a re-save leaves
            // one set of ticks, not two.
            if (bandSession.sleep_ticks != null)
            {
                SleepTick.deleteAllTicksForSleep(db,
                                bandSession.xid);
                SleepTick.builder.insertBulk(db, bandSession.sleep_ticks);
            }
            JBLog.debug(LOG_TAG,
                            "saveAsBandSleep: SleepTick.builder.insertBulk");
            // Heart-rate ticks are replaced only when there are some, so an empty array keeps the
            // stored rows.
            if (bandSession.hr_ticks != null && bandSession.hr_ticks.length > 0)
            {
                HrTick.deleteAllTicksForEvent(db,
                                bandSession.xid);
                JBLog.debug(
                                LOG_TAG,
                                "saveAsBandSleep: SLP hr_tick size ="
                                                + bandSession.hr_ticks.length);
                HrTick.builder
                                .insertBulk(
                                                db,
                                                bandSession.hr_ticks);
            }
            // An edit updates the score from the old and new sessions; a new sleep shows the saved
            // toast and adds its score.
            if (isEditing)
            {
                Score.updateScoreForSleepSessionOnUpdate(editedSession,bandSession);
            }
            else
            {
                showSavedToast();
                Score.updateScoreForSleepSession(bandSession);
            }
            // Commits the session, tick and score writes made through db in this transaction.
            db.setTransactionSuccessful();
            // The updated session is handed back to the caller through the application store under
            // EXTRA_EDITED_SLEEP.
            if (isEditing)
            {
                ArmstrongApplication.getInstance().stashValue(
                                EXTRA_EDITED_SLEEP, bandSession);                
            }

            // send result OK if manual log
            // if from recovery assign sleep recovery to result
            if (!isForRecovery)
            {
                // A plain log returns RESULT_OK; a recovery log returns the recovery xid through
                // setRecoveryResult.
                setResult(Activity.RESULT_OK);
            }
            else
            {
                setRecoveryResult();
            }
            
            // delete sleep recording from band db
            deleteRecoveryRecording();
            // Sync is requested only after the transaction was marked successful.
            UPService.triggerSync();
        }
    }

    /**
     * Writes the span as a manual sleep, either over the edited session or as a new session. The
     * transaction is marked successful only after the session save succeeds; a failed save returns
     * early and leaves result, toast and sync untouched.
     */
    private void saveAsManualSleep(long ss_start_time, long ss_end_time,
                    SQLiteDatabase db)
    {
        JBLog.debug(LOG_TAG,
                        "saveAsManualSleep:");
        if (isEditing)
        {
            JBLog.debug(LOG_TAG,
                            "saveAsManualSleep: Edit Sleep");
            // reuse the session being edited
            JBLog.debug(LOG_TAG,
                            "saveAsManualSleep: Edit Sleep, SleepSession NULL");
            // Editing reuses the edited session object itself, and recovery state is cleared until
            // the checks below set it again.
            bandSession = editedSession;
            bandSession.is_recovered = false;
            // A manual sleep keeps no sleep ticks, so the edited event's ticks are deleted.
            SleepTick.deleteAllTicksForSleep(db,bandSession.xid);
            // Heart-rate ticks are deleted and written back from the session's own array, so they
            // stay only if the session carried any.
            if (bandSession.hr_ticks != null && bandSession.hr_ticks.length > 0)
            {
                HrTick.deleteAllTicksForEvent(db,
                                bandSession.xid);
                JBLog.debug(
                                LOG_TAG,
                                "saveAsManualSleep: SLP hr_tick size ="
                                                + bandSession.hr_ticks.length);
                HrTick.builder
                                .insertBulk(
                                                db,
                                                bandSession.hr_ticks);
            }

            bandSession.sync_state |= 1; // mark as edited

        }
        else
        {
            // A new session gets a local xid and the current user, is flagged new for sync, and
            // takes the share setting.
            bandSession = new SleepSession();
            bandSession.setLocalXid();
            bandSession.setUser(User.getCurrent());
            bandSession.sync_state |= 4; // mark as new
            bandSession.shared = shareSleep;

        }        
        // These fields are set for both new and edited sessions, from the final span.
        bandSession.is_manual = true;
        bandSession.time_created = ss_start_time;
        bandSession.type = "sleep";
        bandSession.time_completed = ss_end_time;
        JBLog.debug(
                        LOG_TAG,
                        "saveAsManualSleep: Sleep time_created = "
                                        + bandSession.time_created
                                        + " ,time_completed = "
                                        + bandSession.time_completed);
        // The day comes from the wake time, as in saveAsBandSleep.
        bandSession.date = UserEventsSync.getDateForTime(bandSession.time_completed);
        bandSession.details.tz = bedCalendar.getTimeZone().getID();
        
        // We care to grab a location if possible
        Location location = LocationUtils.getLastLocation();
        // Without a last known location the session's place fields stay as they were.
        if (location != null)
        {
            bandSession.place_lat = location.getLatitude();
            bandSession.place_lon = location.getLongitude();
        }
        // Duration in seconds; 23:30 to 07:00 gives 27000.
        bandSession.details.duration = (int) (bandSession.time_completed - bandSession.time_created);
        JBLog.debug(
                        LOG_TAG,
                        "saveAsManualSleep: SLP Saving Sleep, id = "
                                        + bandSession.id + " ,xid = "
                                        + bandSession.xid
                                        + " isForRecovery =" + isForRecovery);
        // Only in recovery mode are the suggested times copied and the session flagged recovered.
        if (isForRecovery)
        {
           
                bandSession.details.suggested_start_time = sleepRecovery.start_time;
                bandSession.details.suggested_end_time = sleepRecovery.end_time;                
                bandSession.is_recovered = true;
        }

        // Save sunrise, sunset for a sleep.
        final Utils.SunriseSunset ss = Utils.getSunriseSunset(
                        awakeCalendar.getTimeInMillis(),
                        bedCalendar.getTimeInMillis());
        // Same positive-only rule for sunrise and sunset as in saveAsBandSleep.
        if (ss != null)
        {
            final long sunrise = ss.getSunrise();
            if (sunrise > 0)
            {
                bandSession.details.sunrise = sunrise;
            }
            final long sunset = ss.getSunset();
            if (sunset > 0)
            {
                bandSession.details.sunset = sunset;
            }
            JBLog.debug(LOG_TAG,
                            "saveAsManualSleep: SLP PAR:Saving Sleep, sunrise = "
                                            + bandSession.details.sunrise + " ,sunset = "
                                            + bandSession.details.sunset);
        }
        // A recovery xid from the intent marks the session recovered even when no band data was
        // shown.
        if (recoveryXid != null && recoveryXid.length() > 0)
        {
            bandSession.recovery_xid = recoveryXid;
            // for sleep that is a manual log after sleep recovery
            bandSession.is_recovered = true;
        }
        // The dashboard row for the session's day is refreshed before the session itself is saved.
        updateDashboardDay(bandSession);
        // save sleep session
        if (bandSession.save())
        {
            // Edits update the score from old and new sessions, new entries add a score.
            if (isEditing)
            {
                Score.updateScoreForSleepSessionOnUpdate(editedSession, bandSession);
            }
            else
            {
                Score.updateScoreForSleepSession(bandSession);
            }                
        }
        else // bandSession.save() is a single record insert
        {
            // Returning without marking success makes saveSleep's endTransaction roll back the
            // tick deletions and other db writes made here.
            JBLog.debug(LOG_TAG, "saveAsManualSleep: SLP unable to insert DB!");
            return;
        }
        // The transaction is marked successful only when save succeeded, so the other writes
        // made in it, such as the tick deletions above, are committed only then.
        db.setTransactionSuccessful();
        // Sync is requested only once the transaction has been marked successful.
        UPService.triggerSync();
        // The toast is shown only for a new sleep, not for an edit.
        if (!isEditing)
        {
            showSavedToast();
        }
        // if manual sleep is saved after a recovery, return the recovery xid
        if (isForRecovery)
        {
            setRecoveryResult();
        }
        else
        {
            // An edited manual sleep is handed back through the application store, like in
            // saveAsBandSleep.
            if (isEditing)
            {
                ArmstrongApplication.getInstance().stashValue(
                                EXTRA_EDITED_SLEEP, bandSession);
                setResult(Activity.RESULT_OK);
            }
            else
            {
                // Since all the Sleep Logged here are manual, delete the
                // existing sleep recommendation from Activity log
                JBLog.debug(LOG_TAG,
                                "saveAsManualSleep: Removing Manual Sleep from Activity Log, id = "
                                                + bandSession.id + " ,xid = "
                                                + bandSession.xid);
                // A new manual log removes that day's sleep recovery item from the activity log,
                // if one exists.
                String sleepRecoveryXid = ActivityLogFeedItem.fetchSleepRecoveryXidForDaysBack(daysBack);
                if (sleepRecoveryXid != null){
                    ActivityLogFeedItem.deleteActivityFeedItem(sleepRecoveryXid);
                }
                setResult(Activity.RESULT_OK);
            }
        }
    }

    /**
     * Called from the save thread, so the toast is posted to the UI thread.
     */
    private void showSavedToast()
    {
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                Toast.makeText(
                                SleepActivity.this,
                                SleepActivity.this.getResources().getString(
                                                R.string.mz),
                                Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Looks up the dashboard's sleep row for the session's day; with no row for that date nothing
     * is written. Otherwise the row's value becomes the session's total sleep and its goal the
     * session's current sleep goal.
     */
    private void updateDashboardDay(SleepSession ss)
    {
        DashBoardDay day = DashBoardDay.getDay(ss.date,
                        DashBoardrequest.dashboardEventType.TYPE_SLEEP);
        if (day != null)
        {
            day.value = ss.totalSleep();
            // we update the goals in case it was left at old values
            day.goal = ss.goals.sleepGoal();
            day.save();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState)
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {

    }

    /**
     * Builds the recovery result: with an xid it returns result code 4 and the xid in the
     * "sleep_recovery" extra. Outside recovery mode, or without a sleepRecovery, no result is set
     * here.
     */
    private void setRecoveryResult()
    {
        if (isForRecovery && sleepRecovery != null)
        {
            JBLog.debug(
                            LOG_TAG,
                            "setResultWithSleepRecovery() xid = "
                                            + sleepRecovery.xid);
            // A recovery built from the span on this screen has no xid, so the day's recovery feed
            // item is looked up by daysBack.
            if (sleepRecovery.xid == null)
            {
                // find the recommendation in the activity log that this came from
                sleepRecovery.xid = ActivityLogFeedItem.fetchSleepRecoveryXidForDaysBack(daysBack);
                JBLog.debug(
                                LOG_TAG,
                                "setResultWithSleepRecovery() : xid ="
                                                + sleepRecovery.xid);
                // With no feed item either, the screen ends with a plain RESULT_OK.
                if (sleepRecovery.xid == null)
                {
                    setResult(Activity.RESULT_OK);
                    return;
                }
            }

            Intent data = new Intent();
            data.putExtra("sleep_recovery",
                            sleepRecovery.xid);
            setResult(4, data);
        }
    }

    /**
     * Back leaves at once only when nothing was changed; otherwise the user must confirm the
     * discard.
     */
    @Override
    public void onBackPressed()
    {
        if (hasChanges)
        {
            confirmDiscard();
        }
        else
        {
            finish();
        }
    }

    /**
     * Removes the band recording the saved session was built from, identified by bandSession.dbid;
     * it runs only in recovery mode with a dbid, and a failed delete is only not logged.
     */
    private void deleteRecoveryRecording()
    {
        JBLog.debug(LOG_TAG, "deleteRecoveryRecordingForReuse()");
        if (isForRecovery && bandSession != null && bandSession.dbid != null)
        {
            // delete the data from the db
            if (ABDatabase.database().deleteRecording(bandSession.dbid) == ABDefs.ABResult.OK)
            {
                JBLog.debug(LOG_TAG, "Sleep Recovery Recording is Deleted");
            }
        }
    }

    /**
     * Dismisses any progress view first, then asks whether to discard; the dialog cannot be
     * cancelled by touching outside, so the user must pick a button.
     */
    private void confirmDiscard()
    {
        if (progressView != null)
        {
            progressView.dismiss();
        }
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.gv);
        builder.setMessage(getString(R.string.gw));

        builder.setCancelable(false);

        // The positive button leaves the screen without saving anything.
        builder.setPositiveButton(getString(R.string.aZ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                            int which)
                            {
                             
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.bb),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                            int id)
                            {
                                // The negative button closes only the dialog and keeps the edits.
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Fills the bed time texts and the bed time picker from the bed calendar.
     */
    private void setupBedViews()
    {
        // update the texts above the UI widgets (the ones with the actual time
        // content)
        bedTimeView.setText(DateFormat.getTimeFormat(this).format(
                        bedCalendar.getTimeInMillis()));
        // The button text and the header text show the same bed time in the device's time format.
        bedTimeButton = (TextView) findViewById(R.id.Uu); // "time"
        bedTimeButton.setText(DateFormat.getTimeFormat(this).format(
                        bedCalendar.getTimeInMillis()));
        // The date text is built from the calendar's day number through dateFormatter, so
        // dateFormatter must be set first.
        TextView bedDateButton = (TextView) findViewById(R.id.Uv);
        bedDateButton.setText(dateFormatter.format(ActivityUtil
                        .getDayNumberFromCalendar(bedCalendar)));

        bedDrawerIcon = (ImageView) findViewById(R.id.sC); // the icon at right of "time"
        bedPickerContainer = findViewById(R.id.qr); // the whole drawer

        bedTimePicker = (TimePicker) findViewById(R.id.qs);
        
        // The display density is read here just to choose the picker mode.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(
                        metrics);
        // Forcing the TimePicker to be in 24 hour view on 240 dpi screens
        if (metrics.densityDpi == 240)
        {
            bedTimePicker.setIs24HourView(true);
        }
        else
        {
            bedTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        }
        // A copy of the bed calendar is read so nothing here can change the shared calendar.
        Calendar bedCal = Calendar.getInstance();
        bedCal.setTimeInMillis(bedCalendar.getTimeInMillis());
        // The minute is set before the hour, both taken straight from the calendar.
        bedTimePicker.setCurrentMinute(bedCal.get(Calendar.MINUTE));
        bedTimePicker.setCurrentHour(bedCal.get(Calendar.HOUR_OF_DAY));

        // clicks on the date/time texts open the picker dialogs
        bedDateButton.setOnClickListener(pickerClickListener);
        bedTimeButton.setOnClickListener(pickerClickListener);
    }
    /**
     * Turns a picker index into its minute, e.g. index 3 gives 15; an index outside 0 to 11
     * throws.
     */
    private int indexToMinute(int index){
        return Integer.valueOf(MINUTE_STEPS[index]);
    }
    /**
     * Reverse lookup of indexToMinute; 20 gives 4, and any minute not on a five-minute step, such
     * as 7, gives 0.
     */
    private int minuteToIndex(int minute){
        for (int i = 0; i < MINUTE_STEPS.length; i++){
            if (minute == Integer.valueOf(MINUTE_STEPS[i])){
                return i;
            }
        }
        return 0;
    }
    /**
     * Mirror of setupBedViews for the awake calendar: fills both awake texts, the date button, the
     * inline picker and its 24-hour mode, and wires the date and time clicks.
     */
    private void setupAwakeViews()
    {
        awakeTimeView.setText(DateFormat.getTimeFormat(this).format(
                        awakeCalendar.getTimeInMillis()));

        TextView awakeDateButton = (TextView) findViewById(R.id.Tu);
        awakeDateButton.setText(dateFormatter.format(ActivityUtil
                        .getDayNumberFromCalendar(awakeCalendar)));

        awakeTimeButton = (TextView) findViewById(R.id.Tt);
        awakeTimeButton.setText(DateFormat.getTimeFormat(this).format(
                        awakeCalendar.getTimeInMillis()));

        awakeDrawerIcon = (ImageView) findViewById(R.id.rT);
        awakePickerContainer = findViewById(R.id.cl); // the whole drawer
        awakeTimePicker = (TimePicker) findViewById(R.id.cm);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(
                        metrics);
        // Forcing the TimePicker to be in 24 hour view on 240 dpi screens
        if (metrics.densityDpi == 240)
        {
            awakeTimePicker.setIs24HourView(true);
        }
        else
        {
            awakeTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        }
        Calendar awakeCal = Calendar.getInstance();
        awakeCal.setTimeInMillis(awakeCalendar.getTimeInMillis());
        awakeTimePicker.setCurrentMinute(awakeCal.get(Calendar.MINUTE));
        awakeTimePicker.setCurrentHour(awakeCal.get(Calendar.HOUR_OF_DAY));

        // clicks on the date/time texts open the picker dialogs
        awakeDateButton.setOnClickListener(pickerClickListener);
        awakeTimeButton.setOnClickListener(pickerClickListener);
    }
   
    /**
     * Routes taps on the four date and time texts to their dialogs by view id; other ids do
     * nothing.
     */
    private View.OnClickListener pickerClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.Uu:
                    showBedTimePicker();
                    break;
                case R.id.Uv:
                    showBedDatePicker();
                    break;
                case R.id.Tt:
                    showAwakeTimePicker();
                    break;
                case R.id.Tu:
                    showAwakeDatePicker();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * One-button dialog showing a string resource as the message; it is not cancelable from
     * outside and the button only closes it.
     */
    private void showErrorDialog(int messageId)
    {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.ag);
        builder.setMessage(getString(messageId));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.sh),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                            int id)
                            {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private DatePickerDialog.OnDateSetListener bedDateListener = new DatePickerDialog.OnDateSetListener()
    {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth)
        {

            if (view.isShown())
            { // only react to the visible picker
                bedCalendar.set(Calendar.YEAR, year);
                bedCalendar.set(Calendar.MONTH, monthOfYear);
                bedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateBedTime();
                hasChanges = true;
                // After a bed date is picked the bed time dialog opens, so the user picks date
                // then time.
                showBedTimePicker();
            }
        }

    };

    private DatePickerDialog.OnDateSetListener awakeDateListener = new DatePickerDialog.OnDateSetListener()
    {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                        int dayOfMonth)
        {
            // Same flow as the bed date listener: set year, month and day, refresh the texts and
            // graph, mark a change, then open the awake time dialog.
            if (view.isShown()){
                awakeCalendar.set(Calendar.YEAR, year);
                awakeCalendar.set(Calendar.MONTH, monthOfYear);
                awakeCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateAwakeTime();
                hasChanges = true;
                showAwakeTimePicker();

            }
        }

    };

    private TimePickerDialog.OnTimeSetListener bedTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            if (view.isShown()){
                bedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // Unlike the inline pickers, the dialog gives a real minute from 0 to 59 and it is
                // stored as is.
                bedCalendar.set(Calendar.MINUTE, minute);
                updateBedTime();
                hasChanges = true;
            }
        }

    };

    private TimePickerDialog.OnTimeSetListener awakeTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Same as the bed time listener, applied to the awake calendar.
            if (view.isShown()){
                awakeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                awakeCalendar.set(Calendar.MINUTE, minute);
                updateAwakeTime();
                hasChanges = true;
            }
        }

    };

    /**
     * Returns R.string.mx when bed time is later than one minute before the awake time, else -1.
     * Bed 22:00:00 with awake 22:00:30 gives a limit of 21:59:30 and fails; bed 22:00 with awake
     * 22:01 passes.
     */
    private int checkInBedError()
    {

        int error = -1;

        // Ensure that bed time is before awaken time
        Calendar awakenCal = Calendar.getInstance();
        awakenCal.setTimeInMillis(awakeCalendar.getTimeInMillis());
        awakenCal.add(Calendar.MINUTE, -1);
        if (bedCalendar.getTimeInMillis() > awakenCal.getTimeInMillis())
        {
            error = R.string.mx;
        }
        return error;
    }
    /**
     * An awake time in the future gives R.string.my; a past awake time less than one minute after
     * bed time gives R.string.mx; otherwise -1. Awake exactly one minute after bed passes.
     */
    private int checkAwakeError()
    {

        int awakeError=-1;
        Calendar currentCal = Calendar.getInstance();
        // Ensure the awake time is before now
        if (awakeCalendar.getTimeInMillis() <= currentCal.getTimeInMillis())
        {
            // Ensure that awake time is after bed time
            currentCal.setTimeInMillis(bedCalendar.getTimeInMillis());
            currentCal.add(Calendar.MINUTE, 1);
            if (awakeCalendar.getTimeInMillis() >= currentCal.getTimeInMillis())
            {
               awakeError=-1;
            }
            else
            {
                awakeError = R.string.mx;
            }
        }
        else
        {
            awakeError = R.string.my;
        }
        return awakeError;

    }
   
    /**
     * Bed time counts as valid when it is at least one minute before the awake time and the span
     * is at most 24 hours; after recoloring and refreshing the texts it schedules a graph reload.
     */
    private void updateBedTime()
    {
        boolean validBedTime = false;
        // To compare differences in ms
        Calendar awakenCal = Calendar.getInstance();
        awakenCal.setTimeInMillis(awakeCalendar.getTimeInMillis());
        awakenCal.add(Calendar.MINUTE, -1);
        if (bedCalendar.getTimeInMillis() <= awakenCal
                        .getTimeInMillis()
                        && isDurationValid())
        {
            validBedTime = true;
        }
        else
        {
            validBedTime = false;
        }
        setTimeColor(validBedTime);
        bedTimeButton.setText(DateFormat.getTimeFormat(this).format(bedCalendar.getTimeInMillis()));
        
        bedTimeView.setText(DateFormat.getTimeFormat(this).format(bedCalendar.getTimeInMillis()));
        // The date text is refreshed too, because a time change can move the bed time across
        // midnight.
        TextView bedDateButton = (TextView) findViewById(R.id.Uv);
        bedDateButton.setText(dateFormatter.format(ActivityUtil
                        .getDayNumberFromCalendar(bedCalendar)));
        checkAndShowSleepGraph(); 
    }
    /**
     * Awake time counts as valid when it is not in the future, the span is at most 24 hours, and
     * it is at least one minute after bed time; the texts are then refreshed and a graph reload
     * scheduled.
     */
    private void updateAwakeTime()
    {
        boolean validAwakeTime = false;
        Calendar currentCal = Calendar.getInstance();
        // Ensure the awake time is before now
        if (awakeCalendar.getTimeInMillis() <= currentCal
                        .getTimeInMillis() && isDurationValid())
        {
            // Ensure that awake time is after bed time
            currentCal = Calendar.getInstance();
            currentCal.setTimeInMillis(bedCalendar.getTimeInMillis());
            currentCal.add(Calendar.MINUTE, 1);
            if (awakeCalendar.getTimeInMillis() >= currentCal
                            .getTimeInMillis())
            {
                validAwakeTime = true;
            }
        }
        setTimeColor(validAwakeTime);
        awakeTimeButton.setText(DateFormat.getTimeFormat(this).format(awakeCalendar.getTimeInMillis()));
            awakeTimeView.setText(DateFormat.getTimeFormat(this).format(awakeCalendar.getTimeInMillis()));
            TextView awakeDateButton = (TextView) findViewById(R.id.Tu);
            awakeDateButton.setText(dateFormatter.format(ActivityUtil.getDayNumberFromCalendar(awakeCalendar)));
        checkAndShowSleepGraph(); 
    }
    /**
     * Both time texts take the same color, so whichever of updateBedTime and updateAwakeTime ran
     * last decides it.
     */
    private void setTimeColor(boolean validTime)
    {
        if (validTime)
        {
            bedTimeButton.setTextColor(Color.BLACK);
            awakeTimeButton.setTextColor(Color.BLACK);
        }
        else
        {
            bedTimeButton.setTextColor(Color.RED);
            awakeTimeButton.setTextColor(Color.RED);
        }
    }

    /**
     * Opens the date dialog on the bed calendar's date; Calendar months start at 0 and are passed
     * on as they are.
     */
    private void showBedDatePicker()
    {
        int year = bedCalendar.get(Calendar.YEAR);
        int month = bedCalendar.get(Calendar.MONTH);
        int day = bedCalendar.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = MaterialUIUtils.createDatePickerDialog(this, R.style.hI, bedDateListener, year, month,day, getString(R.string.wD));
        datePickerDialog.show();
        
    }
    /**
     * Opens the date dialog on the awake calendar's date with the same style and title as the bed
     * date dialog.
     */
    private void showAwakeDatePicker()
    {
        // begin date picker
        int year = awakeCalendar.get(Calendar.YEAR);
        int month = awakeCalendar.get(Calendar.MONTH);
        int day = awakeCalendar.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = MaterialUIUtils.createDatePickerDialog(this, R.style.hI, awakeDateListener, year, month,day, getString(R.string.wD));
        datePickerDialog.show();

    }

    /**
     * Opens the time dialog at the bed time as minutes since midnight, e.g. 22:30 gives 22 * 60 +
     * 30 = 1350, in the same 12 or 24 hour mode as the inline picker.
     */
    private void showBedTimePicker()
    {
        // begin time picker
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(bedCalendar.getTimeInMillis());
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        MaterialUIUtils.createTimePickerDialog(this, R.style.hI, bedTimeSetListener, ((hourOfDay * 60) + minute), bedTimePicker.is24HourView()).show();
    }

    /**
     * Opens the time dialog at the awake time, e.g. 06:15 gives 375 minutes, in the inline awake
     * picker's 12 or 24 hour mode.
     */
    private void showAwakeTimePicker()
    {
     
        // begin time picker
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(awakeCalendar.getTimeInMillis());
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        MaterialUIUtils.createTimePickerDialog(this, R.style.hI, awakeTimeSetListener, ((hourOfDay * 60) + minute), awakeTimePicker.is24HourView()).show();

    }
    
    /**
     * Shows the open-drawer icon and slides the bed picker container out while scrolling; the
     * views in openWhenDown are passed to the animator along with the runnable.
     */
    private void openBedDrawer(Runnable openingMethod)
    {
        bedDrawerIcon.setImageResource(R.drawable.jm);
        VerticalDrawerAnimator sleepDrawerAnimator = new VerticalDrawerAnimator(
                        getResources(), 25);
        View[] openWhenDown = { bedPickerContainer,
                       findViewById(R.id.ck), findViewById(R.id.cl) };
        sleepDrawerAnimator
                        .scrollAndSlideOut(
                                        findViewById(R.id.qq),
                                        bedPickerContainer, scrollView,
                                        openingMethod, openWhenDown);

    }

    /**
     * Shows the closed-drawer icon and slides the bed picker container back in, passing the same
     * three views that opening uses.
     */
    private void closeBedDrawer()
    {
        bedDrawerIcon.setImageResource(R.drawable.jp);

        VerticalDrawerAnimator sleepDrawerAnimator = new VerticalDrawerAnimator(
                        getResources(), 25);
        sleepDrawerAnimator.slideInAndScroll(
                        findViewById(R.id.qq), bedPickerContainer, scrollView,
                        bedPickerContainer, findViewById(R.id.ck),
                        findViewById(R.id.cl));

    }

    /**
     * Awake counterpart of openBedDrawer; only the awake picker container is passed as
     * openWhenDown.
     */
    private void openAwakeDrawer(Runnable openingMethod)
    {
        awakeDrawerIcon.setImageResource(R.drawable.jm);

        VerticalDrawerAnimator sleepDrawerAnimator = new VerticalDrawerAnimator(
                        getResources(), 25);
        View[] openWhenDown = { awakePickerContainer };
        sleepDrawerAnimator
                        .scrollAndSlideOut(
                                        findViewById(R.id.ck),
                                        awakePickerContainer,
                                        scrollView, openingMethod,
                                        openWhenDown);

    }

    /**
     * Awake counterpart of closeBedDrawer.
     */
    private void closeAwakeDrawer()
    {
        awakeDrawerIcon.setImageResource(R.drawable.jp);

        VerticalDrawerAnimator sleepDrawerAnimator = new VerticalDrawerAnimator(
                        getResources(), 25);
        sleepDrawerAnimator.slideInAndScroll(findViewById(R.id.ck),
                        awakePickerContainer, scrollView, awakePickerContainer);

    }

    /**
     * Runs on the handler a second after the last change and reloads the band data for the span as
     * it is then; both values are in seconds despite their names.
     */
    Runnable sleepGraphRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            long bedInMilli = bedCalendar.getTimeInMillis() / 1000;
            long awakeInMilli = awakeCalendar.getTimeInMillis() / 1000;

            showSleepFromBandDb(bedInMilli, awakeInMilli);

        }
    };

    // Loads the band's sleep session for the time span of a recovery.
    public static class GetSleepSessionFromDb extends
                    ArmstrongTask<SleepSession>
    {

        /**
         * Both values are fixed at construction, so a task always queries the span it was created
         * with.
         */
        private final SleepRecovery recovery;
        private final JBand band;

        public GetSleepSessionFromDb(Context c,
                        final SleepRecovery recovery, final JBand band,
                        OnTaskResultListener<SleepSession> listener)
        {
            super(0, listener);

            this.recovery = recovery;
            this.band = band;

        }

        /**
         * Returns false and sets no result when there is no band or the band has no session for
         * the span; a found session is stored as the task result.
         */
        @Override
        protected boolean execute()
        {
            if (band != null)
            {
                SleepSession recording = band.createSleepSession(
                                recovery, false);
                if (recording != null)
                {
                    setResult(recording);
                    return true;
                }
                return false;
            }
            return false;
        }
    }
    /**
     * The band recording currently shown, or a session being saved; null means manual mode.
     * Written by the lookup handlers on the UI thread and by the save thread.
     */
    SleepSession bandSession;

    /**
     * Repeats the band lookup for the given span in seconds; with no recording view or no band it
     * does nothing and the current display stays.
     */
    private void showSleepFromBandDb(long bedInMilli, long awakeInMilli)
    {
        JBLog.debug(LOG_TAG,"showSleepFromBandDB()");

        final StpRecordingView recording = (StpRecordingView) findViewById(R.id.LT);
        if (recording == null)
        {
            return;
        }
        // A fresh recovery object describes only the span to query; it becomes sleepRecovery only
        // if none existed before.
        final SleepRecovery recovery = new SleepRecovery();
        recovery.start_time = bedInMilli;
        recovery.end_time = awakeInMilli ;

        if (band != null)
        {
            JBLog.debug(LOG_TAG,"SLP SleepActivity getSleepSession 3");
            GetSleepSessionFromDb reco = new GetSleepSessionFromDb(this,
                            recovery, band, new TaskHandler<SleepSession>(
                                            this)
                            {
                                @Override
                                public void handleResult(SleepSession h,
                                                ArmstrongTask<SleepSession> task)
                                {
                                    // If sleepSession is null, leave saved as a
                                    // manual sleep.
                                    final StpRecordingView rv = (StpRecordingView) findViewById(R.id.LT);
                                    // The handler re-finds the view and does nothing when it is
                                    // gone.
                                    if (rv != null){
                                        if (h == null){
                                            JBLog.debug(LOG_TAG,"Failed to Get SnapShot");
                                            if (isEditing)
                                            {
                                                ((TextView) findViewById(R.id.ZH)).setText(getString(R.string.mD));
                                            }
                                            else
                                            {
                                                TextView wornBand = (TextView) findViewById(R.id.ZH);
                                                wornBand.setText(getString(R.string.mC));
                                            }
                                            // No band data for the new span: band mode and the
                                            // recovery are dropped, and the manual placeholder is
                                            // resized to the span so the view draws the right
                                            // times.
                                            bandSession = null;
                                            isForRecovery =  false;
                                            sleepRecovery = null;
                                            newSession.time_created = bedCalendar.getTimeInMillis() / 1000;
                                            newSession.time_completed = awakeCalendar.getTimeInMillis() / 1000;
                                            newSession.details.duration = (int) (newSession.time_completed - newSession.time_created);
                                            rv.setSession(newSession);

                                        }
                                        else{
                                            JBLog.debug(LOG_TAG,"Got SnapShot");
                                            if (isEditing)
                                            {
                                                ((TextView) findViewById(R.id.ZH)).setText(getString(R.string.mD));
                                            }
                                            else
                                            {
                                                ((TextView) findViewById(R.id.ZH)).setText(getString(R.string.mE));
                                            }
                                            bandSession = h;
                                            isForRecovery = true;
                                            // An existing recovery is kept, so the original
                                            // suggested times survive span changes.
                                            if (sleepRecovery == null)
                                            {
                                                sleepRecovery = recovery;
                                            }
                                            // Sunrise and sunset are recomputed for the span now
                                            // that bandSession is set.
                                            applySunriseSunset();
                                            rv.setSession(bandSession);
                                        }
                                        // The progress bar is hidden only when the view still
                                        // exists.
                                        setProgressVisible(false);
                                    }

                                }

                            });
            // Shown before enqueueing so it is visible during the band query.
            setProgressVisible(true);
            
            reco.enqueue();
        }
    }

    // redraws the sleep graph one second after the last time change
    private void checkAndShowSleepGraph()
    {
        JBLog.debug(LOG_TAG, "checkAndShowSleepGraph()");
        // The Handler binds to the looper of the thread that first calls here, normally the UI
        // thread.
        if(sleepGraphHandler == null){
            sleepGraphHandler = new Handler();

        }
        // Cancelling the pending run before posting makes rapid changes collapse: three changes
        // within a second lead to one reload a second after the last.
        sleepGraphHandler.removeCallbacks(sleepGraphRunnable);
        sleepGraphHandler.postDelayed(sleepGraphRunnable, 1000);
    }

    /**
     * The flag changes at once on the calling thread, which blocks menu input, while the overlay
     * change is posted to the UI thread because the save thread calls this too.
     */
    public void setSaving(final boolean saving)
    {
        isSaving = saving;
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                if (savingView != null)
                {
                    savingView.setVisibility(saving ? View.VISIBLE
                                    : View.GONE);
                }
            }

        });
    }
    /**
     * Posted to the UI thread because the task handlers and onCreate both call it; the bar is
     * indeterminate and does nothing if it is absent from the layout.
     */
    void setProgressVisible(final boolean visible)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressBar pb = (ProgressBar) findViewById(R.id.LR);
                if (pb != null)
                {
                    pb.setIndeterminate(true);
                    pb.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
}
