/*
 * Shows a full-screen translucent overlay about the user's first scheduled bedtime-reminder alarm
 * and logs analytics events when it appears and when it is tapped away. show() builds the dialog,
 * loads the alarm and calls updateContent(). When the alarm is less than two hours off,
 * updateContent() shows a live countdown and a body text chosen by which half-hour band the time
 * falls in. Texts rotate through variants whose state is kept as JSON in shared preferences.
 * Otherwise it shows the alarm's clock time. Dismissal cancels any running countdown, and
 * isWithinSleepWindow() lets callers test for a nearby alarm without an instance.
 */
package com.pridarix.up.smartcoach;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SmartCoachSleepOverlayDialog {
    private Dialog overlayDialog;

    private Context context;

    private TextView titleView;
    private TextView bodyView;
    private TextView countdownView;
    private TextView secondaryTimeView;
    /**
     * Assigned near the end of show(), after the tap listener exists; the listener reads this
     * field only when tapped, so it sees the loaded entry.
     */
    private Alarm.SmartAlarmEntry smartAlarmEntry;
    /**
     * Time until the alarm as measured when the content was filled in; the tap handler logs it
     * next to a freshly measured value.
     */
    private long timeUntilAlarm;

    public SmartCoachSleepOverlayDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // overlay dialog
        overlayDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        View contentView = WidgetUtil.inflateWithFont(context, R.layout.hl, null);
        overlayDialog.setContentView(contentView);
        overlayDialog.show();

        // tap layout to dismiss dialog
        RelativeLayout layout = (RelativeLayout) overlayDialog.findViewById(R.id.MK);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Measures again at tap time so the event carries both the time left when shown
                // and the time left when dismissed, with type 1.
                long instantTimeUntilAlarm = getTimeUntilAlarm(smartAlarmEntry);

                SystemEvent.scSleepReframingExpEvent(timeUntilAlarm, instantTimeUntilAlarm, 1);

                overlayDialog.dismiss();
            }
        });

        // The dialog is already showing; the views below are looked up on it after show() has set
        // the content.
        overlayDialog.show();

        TextView smartCoachText = (TextView) overlayDialog.findViewById(R.id.MH);
        titleView = (TextView) overlayDialog.findViewById(R.id.LO);
        bodyView = (TextView) overlayDialog.findViewById(R.id.LM);
        countdownView = (TextView) overlayDialog.findViewById(R.id.LQ);
        secondaryTimeView = (TextView) overlayDialog.findViewById(R.id.LP);

        WidgetUtil.applyCustomFont(smartCoachText);

        WidgetUtil.applyMediumFont(countdownView);
        WidgetUtil.applyMediumFont(secondaryTimeView);

        WidgetUtil.applyLightFont(titleView);
        WidgetUtil.applyLightFont(bodyView);

        // italicize body
        bodyView.setTypeface(bodyView.getTypeface(), Typeface.ITALIC);

        // Loaded before updateContent(), which does nothing when this is null: the layout's own
        // texts stay and no shown event is logged.
        smartAlarmEntry = getBedtimeAlarmEntry();

        updateContent();
    }

    /**
     * Fills the views for the current alarm. Example: alarm 70 minutes away gives 4,200,000 ms,
     * which is below 7,200,000, so the countdown branch runs with SECOND_QUARTER and the R.array.h
     * texts.
     */
    private void updateContent() {
        if (smartAlarmEntry != null) {
            long timeUntilAlarm = getTimeUntilAlarm(smartAlarmEntry);
            this.timeUntilAlarm = timeUntilAlarm;

            smartAlarmEntry.getAlarm();

            // Split on spaces further down: the first piece goes to countdownView, and the second
            // goes to secondaryTimeView only when there are exactly two pieces.
            String timeString = Alarm.getTimeString(context, smartAlarmEntry.getStopTimeInMsec());

            // An alarm already past (zero or negative) or two or more hours away falls to the else
            // branch and shows the static alarm time.
            if (timeUntilAlarm > 0 && timeUntilAlarm < MILLIS_PER_HOUR * 2) {
                // < 2hrs before alarm, show the countdown timer and alarm time
                SleepInterval sleepInterval = getSleepInterval(timeUntilAlarm);
                JBLog.debug(TAG, "sleepInterval " + sleepInterval.toString());

                String[] overlayText = null;
                switch(sleepInterval) {
                    case FIRST_QUARTER:
                        overlayText = context.getResources().getStringArray(R.array.f);
                        break;

                    case SECOND_QUARTER:
                        overlayText = context.getResources().getStringArray(R.array.h);
                        break;

                    case THIRD_QUARTER:
                        overlayText = context.getResources().getStringArray(R.array.i);
                        break;

                    case FOURTH_QUARTER:
                        overlayText = context.getResources().getStringArray(R.array.g);
                        break;
                }

                if (overlayText != null) {
                    // Index is -1 only on the very first rotation, when nothing was stored yet;
                    // the fallback string R.string.TH is used then.
                    int overlayIndex = getOverlayTextIndex(sleepInterval);

                    String overlayBody;
                    if (overlayIndex > -1) {
                        overlayBody = overlayText[overlayIndex];
                    }
                    else {
                        overlayBody = context.getResources().getString(R.string.TH);
                    }
                    JBLog.debug(TAG, "index " + overlayIndex + " overlayBody " + overlayBody + " sleepInterval " + sleepInterval);
                    bodyView.setText(overlayBody);
                }

                titleView.setText(R.string.TP);
                // The countdown overwrites countdownView every second and swaps in the alarm time
                // when it reaches zero.
                startCountdown(timeUntilAlarm, timeString, context);
            }
            else {
                titleView.setText(R.string.TO);
                bodyView.setText(R.string.TA);

                String[] timeSections = timeString.split(" ");

                if (timeSections.length >= 1) {
                    countdownView.setText(timeSections[0]);

                    if (timeSections.length == 2) {
                        secondaryTimeView.setText(timeSections[1]);
                    }
                }
            }

            // Logged once per show, with 0 as the dismiss-time value and type 0.
            SystemEvent.scSleepReframingExpEvent(this.timeUntilAlarm, 0, 0);
        }
    }

    /**
     * Ticks every 1000 ms over the full remaining time; the timer holds the views, so it must stop
     * when the dialog goes away.
     */
    private void startCountdown(long timeUntilAlarm, final String timeString,
                                final Context context) {
        final CountDownTimer timer = new CountDownTimer(timeUntilAlarm, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Locale.US keeps ASCII digits. Example: 4,200,000 ms gives 1 hour, 70 % 60 = 10
                // minutes and 4200 % 60 = 0 seconds, so "01:10:00".
                String time = String.format(Locale.US, "%02d:%02d:%02d",
                    (int) ((millisUntilFinished / (1000 * 3600 ) % 24)),
                    (int) ((millisUntilFinished / (1000 * 60)) % 60),
                    (int) (millisUntilFinished / 1000) % 60);

                countdownView.setText(time);
            }

            @Override
            public void onFinish() {
                // switch to alarm time
                JBLog.debug(TAG, "onFinish ");
                // Switches to the same title, body and time pieces as the static branch of
                // updateContent(), but animated.
                animateTextChange(titleView, context.getResources().getText(R.string.TO).toString(), context);
                animateTextChange(bodyView, context.getResources().getText(R.string.TA).toString(), context);

                String[] timeSections = timeString.split(" ");

                if (timeSections.length >= 1) {
                    animateTextChange(countdownView, timeSections[0], context);

                    if (timeSections.length == 2) {
                        animateTextChange(secondaryTimeView, timeSections[1], context);
                    }
                }
            }
        };

        // Cancelling here stops onTick and onFinish from writing to the views of a dismissed
        // dialog.
        overlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                timer.cancel();
            }
        });

        timer.start();
    }

    /**
     * Bands: over 90 minutes is FIRST, above 60 up to 90 is SECOND, above 30 up to 60 is THIRD,
     * and anything else is FOURTH. Example: 45 minutes (2,700,000 ms) gives THIRD. Callers pass
     * only values between 0 and 2 hours.
     */
    private SleepInterval getSleepInterval(long timeUntilAlarm) {
        // find the current sleep interval
        SleepInterval sleepInterval = SleepInterval.FIRST_QUARTER;
        if (timeUntilAlarm > MILLIS_PER_HOUR * 1.5) {
            sleepInterval = SleepInterval.FIRST_QUARTER;
        }
        else if (timeUntilAlarm > MILLIS_PER_HOUR && timeUntilAlarm <= MILLIS_PER_HOUR * 1.5) {
            sleepInterval = SleepInterval.SECOND_QUARTER;
        }
        else if (timeUntilAlarm > MILLIS_PER_HOUR / 2 && timeUntilAlarm <= MILLIS_PER_HOUR){
            sleepInterval = SleepInterval.THIRD_QUARTER;
        }
        else {
            sleepInterval = SleepInterval.FOURTH_QUARTER;
        }
        return sleepInterval;
    }

    /**
     * Runs the primary animation for 1000 ms, sets the new text when it ends, then runs the
     * secondary animation for another 1000 ms, so a change takes about two seconds.
     */
    private void animateTextChange(final TextView textView, final String text, final Context context) {
        Animation textAnim = AnimationUtils.loadPrimaryAnimation(context);
        textAnim.setDuration(1000);

        textAnim.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animation animation1) {
                textView.setText(text);

                Animation infoAnim = AnimationUtils.loadSecondaryAnimation(context);
                infoAnim.setDuration(1000);
                textView.startAnimation(infoAnim);
            }
        });

        textView.startAnimation(textAnim);
    }

    /**
     * Each constant's index picks its slot in the four-entry SmartString.slots array.
     */
    private enum SleepInterval {
        FIRST_QUARTER(0),
        SECOND_QUARTER(1),
        THIRD_QUARTER(2),
        FOURTH_QUARTER(3);

        private int index;
        private SleepInterval(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * True when the alarm's stop time lies within two hours either side of now, both ends
     * inclusive. Example: an alarm 90 minutes ago is still inside; one 3 hours ahead is not.
     */
    public static boolean isWithinSleepWindow() {
        Alarm.SmartAlarmEntry alarm = getBedtimeAlarmEntry();
        if (alarm != null) {
            long now = System.currentTimeMillis();
            long alarmTime = alarm.getStopTimeInMsec();
            return (alarmTime >= now - (MILLIS_PER_HOUR * 2) &&
                    alarmTime <= now + (MILLIS_PER_HOUR * 2));
        }
        return false;
    }

    /**
     * Returns null when the current user has no bedtime reminders; otherwise returns the entry
     * that Alarm.getFirstScheduledAlarm picks from the list.
     */
    private static Alarm.SmartAlarmEntry getBedtimeAlarmEntry() {
        String userXid = Utils.getUserXid();
        List<Alarm> result = Alarm.queryBedtimeReminders(ArmstrongProvider.getDatabase(), userXid);
        if(result != null && (result.size() > 0)) {
            Alarm.SmartAlarmEntry smartAlarmEntry = Alarm.getFirstScheduledAlarm(result);

            return smartAlarmEntry;
        }

        return null;
    }

    /**
     * Stop time minus now; negative once the alarm has passed, and 0 when there is no entry.
     */
    private long getTimeUntilAlarm(Alarm.SmartAlarmEntry smartAlarmEntry) {
        if (smartAlarmEntry != null) {
            long stopTime = smartAlarmEntry.getStopTimeInMsec();
            long timeUntilAlarm = stopTime - new GregorianCalendar().getTimeInMillis();
            return timeUntilAlarm;
        }
        return 0;
    }

    private static final int EVENT_TYPE_SHOWN = 0;
    private static final int EVENT_TYPE_DISMISSED = 1;

    private static final long HALF_HOUR_MS = 30 * 60 * 1000L;

    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000L;

    private static final String TAG = SmartCoachSleepOverlayDialog.class.getSimpleName();


    /**
     * @return next overlay index based on the specified sleep interval and current time.
     */
    private int getOverlayTextIndex(SleepInterval sleepInterval) {
        // default to first text
        int index = 0;

        // Rotates body-text variants per band: after more than two hours since the last update,
        // the band's slot advances as (previous + 1) % 3. Example: slot 1 updated 3 hours ago
        // becomes 2, is saved and 2 is returned; calls within the next two hours return 2 again.
        // The single lastTimestamp is shared by all four slots.
        long currentTimestamp = System.currentTimeMillis();

        // find the indexes of text used so far
        String smartStringJson = loadSmartStringJson();
        if (smartStringJson != null) {
            // If the stored JSON cannot be parsed, fromJson returns null and the method returns 0
            // without rewriting the stored value.
            SmartString smartString = fromJson(smartStringJson);

            if (smartString != null) {
                Integer smartIndex = smartString.slots[sleepInterval.getIndex()];

                JBLog.debug(TAG, "smartString.lastTimestamp " + smartString.lastTimestamp);
                JBLog.debug(TAG, "current index " + smartIndex + " time diff " +
                        (currentTimestamp - smartString.lastTimestamp) + " 2hrs " + (2 * 60 * 60 * 1000));

                // 2 * 60 * 60 * 1000 is 7,200,000, which fits in an int.
                if (currentTimestamp - smartString.lastTimestamp > (2 * 60 * 60 * 1000)) {
                    // it's been over two hours, return the next index (circular)
                    int nextIndex = 0;
                    if (smartIndex != null) {
                        // A null slot, never set for this band, starts at 0; the modulus cycles
                        // the values 0, 1, 2.
                        nextIndex = (smartIndex + 1) % 3;
                    }

                    smartString.slots[sleepInterval.getIndex()] = nextIndex;
                    smartString.lastTimestamp = currentTimestamp;

                    JBLog.debug(TAG, "time index " + nextIndex + " smart string " +
                            smartString.lastTimestamp + " " + smartString.slots);

                    saveSmartString(smartString);

                    index = nextIndex;
                }
                else {
                    // return current index, if it's set
                    if (smartIndex != null && smartIndex != -1) {
                        JBLog.debug(TAG, "index no change ");
                        index = smartIndex;
                    }
                    else {
                        JBLog.debug(TAG, "index 0 smart string " + smartString.lastTimestamp + " " + smartString.slots);
                        smartString.slots[sleepInterval.getIndex()] = 0;
                        smartString.lastTimestamp = currentTimestamp;

                        saveSmartString(smartString);
                    }
                }
            }
        }
        else {
            // Array entries start null, one per band; only the current band is marked -1, so the
            // other bands take the null path later.
            Integer[] smartSlots = new Integer[4];
            smartSlots[sleepInterval.getIndex()] = -1;
            saveSmartString(new SmartString(smartSlots, System.currentTimeMillis()));

            index = -1;
        }

        return index;
    }

    /**
     * Does nothing when show() was never called; otherwise this fires the dismiss listener, which
     * also stops any countdown.
     */
    public void dismiss() {
        if (overlayDialog != null) {
            overlayDialog.dismiss();
        }
    }

    /**
     * Removing the key makes the next getOverlayTextIndex() call take the first-time branch and
     * return -1.
     */
    private void clearSmartString() {
        SharedPreferences preferences = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SMART_STRING_PREF_KEY);
        editor.apply();
    }

    /**
     * TAG is not a compile-time constant, so this initializer must stay textually after TAG's
     * declaration, or it would read null during class initialization.
     */
    private static final String SMART_STRING_PREF_KEY = TAG;

    /**
     * Returns null when no rotation state has been saved yet.
     */
    private String loadSmartStringJson() {
        SharedPreferences preferences = ArmstrongApplication.getInstance().getPreferences();
        return preferences.getString(SMART_STRING_PREF_KEY, null);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following load sees the new JSON.
     */
    private void saveSmartString(SmartString smartString) {
        if (smartString != null) {
            String json = toJson(smartString);

            SharedPreferences.Editor editor = ArmstrongApplication.getInstance().getPreferences().edit();
            editor.putString(SMART_STRING_PREF_KEY, json);
            editor.apply();
        }
    }

    /**
     * Field visibility ANY lets Jackson serialize the package-private slots and lastTimestamp
     * fields without getters; null slots are written as JSON null.
     */
    private String toJson(SmartString smartString) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        String json = null;
        try {
            json = objectMapper.writeValueAsString(smartString);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Parse errors are printed and turned into null, which getOverlayTextIndex treats as "keep
     * index 0".
     */
    private SmartString fromJson(String smartStringJson) {
        if (smartStringJson != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            try {
                SmartString smartString = objectMapper.readValue(smartStringJson, SmartString.class);
                return smartString;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Rotation state: the last variant index used for each of the four bands and the
     * epoch-millisecond time of the last change.
     */
    private static class SmartString {
        /**
         * Contains the text slot last shown.
         */
        Integer[] slots;

        /**
         * Epoch time ms of last update.
         */
        long lastTimestamp;

        public SmartString(Integer[] slots, long timestamp) {
            this.slots = slots;
            this.lastTimestamp = timestamp;
        }

        /**
         * Needed by Jackson, which builds the object with this constructor and then fills the
         * fields directly.
         */
        public SmartString() {

        }


    }
}
