/*
 * A right-hand menu panel that inflates its own layout and then keeps it in step with the
 * currently bound band and the signed-in user. It shows or hides rows for the band type, or for
 * the bandless co-processor when no band is bound. It fills text summaries for activity alerts,
 * the active alert, smart alarms and plain alarms, and swaps mode icons from the band's recording
 * state. setOnClickListener caches the row views that updateClickListeners later dereferences, so
 * it must run before updateView or updateClickListeners. An alarm summary expands each alarm's
 * weekday bit mask over the next eight days, takes the soonest enabled trigger that is not yet
 * past, and labels it as today, tomorrow or a weekday name.
 */
package com.pridarix.up.main;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.BandStatusView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class RightSlidingMenu extends LinearLayout {
    private static final String LOG_TAG = "armstrong.up.main.RightSlidingMenu";

    public RightSlidingMenu(Context context) {
        super(context);
        initViews();
    }

    public RightSlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RightSlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Runs from every constructor, so the layout's children exist as soon as construction returns.
     * It inflates R.layout.hk with this view as the parent, which is why the findViewById calls in
     * the rest of the class resolve against this menu's own children. It then applies the custom
     * font to fifteen of those views by id.
     */
    private void initViews() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.hk, this);
        WidgetUtil.applyCustomFont(findViewById(R.id.UW));
        WidgetUtil.applyCustomFont(findViewById(R.id.VR));
        WidgetUtil.applyCustomFont(findViewById(R.id.Uz));
        WidgetUtil.applyCustomFont(findViewById(R.id.Wi));
        WidgetUtil.applyCustomFont(findViewById(R.id.UT));
        WidgetUtil.applyCustomFont(findViewById(R.id.Wb));
        WidgetUtil.applyCustomFont(findViewById(R.id.Ur));
        WidgetUtil.applyCustomFont(findViewById(R.id.Th));
        WidgetUtil.applyCustomFont(findViewById(R.id.VE));
        WidgetUtil.applyCustomFont(findViewById(R.id.UM));
        WidgetUtil.applyCustomFont(findViewById(R.id.UQ));
        WidgetUtil.applyCustomFont(findViewById(R.id.VV));
        WidgetUtil.applyCustomFont(findViewById(R.id.Up));
        WidgetUtil.applyCustomFont(findViewById(R.id.Tf));
        WidgetUtil.applyCustomFont(findViewById(R.id.Vy));
    }

    /**
     * Holds the last listener passed to setOnClickListener, so updateClickListeners can re-attach
     * it whenever the band state changes without the caller supplying it again.
     */
    OnClickListener clickListener;
    /**
     * This and the following row fields are assigned only in setOnClickListener and stay null
     * until then, so updateClickListeners throws if it runs first.
     */
    View armstrongRow;
    View secondaryRow;
    View sleepIcon;
    View activityRow;
    View stopWatchIcon;
    View sleepRow;
    View napRow;
    View workoutRow;
    View strapRow;
    View alarmRow;
    View bandlessRow;
    View alarmIndicatorRow;

    /**
     * Does not call super, so the menu container itself never receives the listener. Rows Me and
     * Ml always get the listener whether or not a band is bound. The twelve row views are then
     * cached in fields, and the band-dependent wiring is applied at once. Passing null clears the
     * listener from every cached row.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        findViewById(R.id.Me).setOnClickListener(l);
        findViewById(R.id.Ml).setOnClickListener(l);
        clickListener = l;
        armstrongRow = findViewById(R.id.Mw);
        secondaryRow = findViewById(R.id.Ms);
        sleepIcon = findViewById(R.id.tr);
        activityRow = findViewById(R.id.Mv);
        stopWatchIcon = findViewById(R.id.tz);
        sleepRow = findViewById(R.id.Mo);
        napRow = findViewById(R.id.Mt);
        workoutRow = findViewById(R.id.Mi);
        strapRow = findViewById(R.id.Mc);
        alarmRow = findViewById(R.id.Mq);
        alarmIndicatorRow = findViewById(R.id.Mn);
        bandlessRow = findViewById(R.id.Mj);
        updateClickListeners();
    }

    /**
     * With no current band, every cached row except the alarm row Mq is detached, so taps on them
     * do nothing while the alarm row stays usable. With a band, all twelve rows share the one
     * listener and tell taps apart by view.
     */
    public void updateClickListeners() {
        if (BandManager.getInstance().getCurrentBand() == null) {
            armstrongRow.setOnClickListener(null);
            secondaryRow.setOnClickListener(null);
            sleepIcon.setOnClickListener(null);
            activityRow.setOnClickListener(null);
            stopWatchIcon.setOnClickListener(null);
            sleepRow.setOnClickListener(null);
            napRow.setOnClickListener(null);
            workoutRow.setOnClickListener(null);
            strapRow.setOnClickListener(null);
            alarmRow.setOnClickListener(clickListener);
            alarmIndicatorRow.setOnClickListener(null);
            bandlessRow.setOnClickListener(null);

        } else {
            armstrongRow.setOnClickListener(clickListener);
            secondaryRow.setOnClickListener(clickListener);
            sleepIcon.setOnClickListener(clickListener);
            activityRow.setOnClickListener(clickListener);
            stopWatchIcon.setOnClickListener(clickListener);
            sleepRow.setOnClickListener(clickListener);
            napRow.setOnClickListener(clickListener);
            workoutRow.setOnClickListener(clickListener);
            strapRow.setOnClickListener(clickListener);
            alarmRow.setOnClickListener(clickListener);
            bandlessRow.setOnClickListener(clickListener);
            alarmIndicatorRow.setOnClickListener(clickListener);
        }

    }

    /**
     * Chooses the layout for a band the caller passes in, rather than reading BandManager itself.
     * Band types not listed in the switch leave every row's visibility as it already was.
     */
    public void updateForBand(JBand boundBand) {
        if (boundBand == null) {
            // A null band still shows the bandless layout when the step co-processor is on; only
            // when it is off is every row hidden.
            if (BandlessStepCollector.getInstance().isCoProcessorOn()) {
                showBandlessViews();
            } else {
                hideAllViews();
            }
        } else {
            switch (boundBand.getBandType()) {
                case Android_wear:
                    showBandlessViews();
                    break;
                case Spitz:
                case Thorpe:
                case Sky:
                case Phelps:
                case Deion:
                    applyBandTypeVisibility(boundBand.getBandType());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Covers the band types that updateForBand does not handle. A null band hides the rows,
     * Armstrong gets its own layout, and Pele and Pottier share applyBandTypeVisibility. Any other
     * type only writes a debug log line and changes nothing.
     */
    public void updateClassicView(JBand band) {
        if (band == null) {
            hideAllViews();
        } else {
            switch (band.getBandType()) {
                case Armstrong:
                    showArmstrongLayout();
                    break;
                case Pele:
                case Pottier:
                    applyBandTypeVisibility(band.getBandType());
                    break;
                default:
                    JBLog.debug(LOG_TAG, "updateClassicView, unhandled band type =" + band.getBandType());
                    break;
            }
        }
    }

    /**
     * Performs the full refresh: it sets row visibility first, then re-wires listeners, and then
     * fills each row's text and icons. The band is read once here for the layout and the Armstrong
     * row, but the helper methods read BandManager again on their own.
     */
    public void updateView() {

        JBLog.debug(LOG_TAG, "updateView()");
        JBand boundBand = BandManager.getInstance().getCurrentBand();
        updateClassicView(boundBand);
        // Listeners are re-wired only when the status view cv exists in the layout; without it,
        // rows keep whatever listeners were set earlier.
        BandStatusView bandStatusView = (BandStatusView) findViewById(R.id.cv);
        if (bandStatusView != null) {
            updateClickListeners();
            bandStatusView.updateDeviceStatus();
        }
        updateArmstrongRow(boundBand);
        updateSmartAlarmView();
        updateActiveAlert();
        updateWakeUpRow();
        updateBandModeIcon();
        updateActivityAlerts();
        updateAlarmView();
    }

    /**
     * Shared visibility setup for the band types routed here from both update paths. The Armstrong
     * row and the indicator row start hidden, the band type then decides the sleep, nap, workout
     * and alarm rows, and Ms, Mc and Mv are always shown.
     */
    private void applyBandTypeVisibility(BandManager.BandType type) {
        View rowArmstrong = findViewById(R.id.Mw);
        rowArmstrong.setVisibility(GONE);

        // This local shadows the field of the same name, but both refer to the same Mn view.
        View alarmIndicatorRow = findViewById(R.id.Mn);
        alarmIndicatorRow.setVisibility(GONE);

        // For Pele, the sleep, nap and workout rows are hidden, and the alarm row Mq keeps its
        // earlier visibility because this branch never touches it.
        if (type == BandManager.BandType.Pele) {
            View rowSleepMode = findViewById(R.id.Mo);
            rowSleepMode.setVisibility(GONE);
            View rowNap = findViewById(R.id.Mt);
            rowNap.setVisibility(GONE);
            View rowWorkout = findViewById(R.id.Mi);
            rowWorkout.setVisibility(GONE);
        } else {

            // All other types show nap, workout and alarm, and only the sleep row depends on
            // isSparta.
            if (type.isSparta()) {
                View rowSleepMode = findViewById(R.id.Mo);
                rowSleepMode.setVisibility(GONE);
            } else {
                View rowSleepMode = findViewById(R.id.Mo);
                rowSleepMode.setVisibility(VISIBLE);
            }

            View rowNap = findViewById(R.id.Mt);
            rowNap.setVisibility(VISIBLE);
            View rowWorkout = findViewById(R.id.Mi);
            rowWorkout.setVisibility(VISIBLE);
            View rowAlarm = findViewById(R.id.Mq);
            rowAlarm.setVisibility(VISIBLE);


            // The indicator row is shown only when the current band has a non-null, non-empty
            // identifier and Utils.isInternalUser() is true; otherwise it stays GONE as set above.
            String bandId = BandUtils.getBandIdentifier(BandManager.getInstance().getCurrentBand());
            if (bandId == null || bandId.isEmpty() || !Utils.isInternalUser()) {
                alarmIndicatorRow.setVisibility(View.GONE);
            } else {
                alarmIndicatorRow.setVisibility(View.VISIBLE);
            }
        }

        View rowWakeUp = findViewById(R.id.Ms);
        rowWakeUp.setVisibility(VISIBLE);

        View rowLegacy = findViewById(R.id.Mc);
        rowLegacy.setVisibility(VISIBLE);

        View rowActivity = findViewById(R.id.Mv);
        rowActivity.setVisibility(VISIBLE);

        View rowBandless = findViewById(R.id.Mj);
        rowBandless.setVisibility(GONE);

        TextView title = (TextView) findViewById(R.id.VR);
        title.setText(R.string.kb);
    }

    /**
     * Unlike applyBandTypeVisibility, this hides the Mc row and shows the Armstrong row. The alarm
     * row Mq is left untouched.
     */
    private void showArmstrongLayout() {
        View rowLegacy = findViewById(R.id.Mc);
        rowLegacy.setVisibility(GONE);

        View rowWakeUp = findViewById(R.id.Ms);
        rowWakeUp.setVisibility(VISIBLE);

        View rowArmstrong = findViewById(R.id.Mw);
        rowArmstrong.setVisibility(VISIBLE);

        View rowActivity = findViewById(R.id.Mv);
        rowActivity.setVisibility(VISIBLE);

        View rowSleepMode = findViewById(R.id.Mo);
        rowSleepMode.setVisibility(VISIBLE);

        View rowNap = findViewById(R.id.Mt);
        rowNap.setVisibility(VISIBLE);

        View rowWorkout = findViewById(R.id.Mi);
        rowWorkout.setVisibility(VISIBLE);

        View alarmIndicatorRow = findViewById(R.id.Mn);
        alarmIndicatorRow.setVisibility(GONE);

        View rowBandless = findViewById(R.id.Mj);
        rowBandless.setVisibility(GONE);

        TextView title = (TextView) findViewById(R.id.VR);
        title.setText(R.string.kb);
    }

    /**
     * Hides nine rows but leaves the alarm row Mq and the title unchanged. This matches
     * updateClickListeners, which keeps the alarm row clickable when no band is bound.
     */
    private void hideAllViews() {
        View rowArmstrong = findViewById(R.id.Mw);
        rowArmstrong.setVisibility(GONE);

        View rowWakeUp = findViewById(R.id.Ms);
        rowWakeUp.setVisibility(GONE);

        View rowBandless = findViewById(R.id.Mj);
        rowBandless.setVisibility(GONE);

        View rowActivity = findViewById(R.id.Mv);
        rowActivity.setVisibility(GONE);

        View rowSleepMode = findViewById(R.id.Mo);
        rowSleepMode.setVisibility(GONE);

        View rowNap = findViewById(R.id.Mt);
        rowNap.setVisibility(GONE);

        View rowWorkout = findViewById(R.id.Mi);
        rowWorkout.setVisibility(GONE);

        View rowLegacy = findViewById(R.id.Mc);
        rowLegacy.setVisibility(GONE);

        View rowIndicator = findViewById(R.id.Mn);
        rowIndicator.setVisibility(GONE);
    }

    /**
     * Leaves only the alarm row Mq and the Mc row visible. Row Mj is hidden here just as in every
     * other layout method.
     */
    private void showBandlessViews() {
        View rowArmstrong = findViewById(R.id.Mw);
        rowArmstrong.setVisibility(GONE);

        View rowActivity = findViewById(R.id.Mv);
        rowActivity.setVisibility(GONE);

        View rowSleepMode = findViewById(R.id.Mo);
        rowSleepMode.setVisibility(GONE);

        View rowNap = findViewById(R.id.Mt);
        rowNap.setVisibility(GONE);

        View rowWorkout = findViewById(R.id.Mi);
        rowWorkout.setVisibility(GONE);

        View rowIndicator = findViewById(R.id.Mn);
        rowIndicator.setVisibility(GONE);

        View rowBandless = findViewById(R.id.Mj);
        rowBandless.setVisibility(GONE);

        View rowWakeUp = findViewById(R.id.Ms);
        rowWakeUp.setVisibility(GONE);

        View rowAlarm = findViewById(R.id.Mq);
        rowAlarm.setVisibility(View.VISIBLE);

        View rowLegacy = findViewById(R.id.Mc);
        rowLegacy.setVisibility(View.VISIBLE);
    }

    /**
     * Returns without touching either text view when there is no user or the user has no
     * activity_alerts, so stale text stays on screen.
     */
    private void updateActivityAlerts() {
        TextView titleSummary = (TextView) findViewById(R.id.Tf);
        TextView detailSummary = (TextView) findViewById(R.id.Tg);

        User user = User.getCurrent();
        if (user == null) {
            return;
        }
        User.ActivityAlert currentAlert = user.activity_alerts;
        if (currentAlert == null) {
            return;
        }

        // push_time is minutes past midnight. For example, 570 gives hour 570 / 60 = 9 and minute
        // 570 % 60 = 30, which formats as 9:30 or 9:30 AM depending on the device's 24-hour
        // setting.
        int pushTime = currentAlert.push_time;
        boolean enableActivityAlerts = currentAlert.enabled;

        if (enableActivityAlerts) {
            titleSummary.setVisibility(View.INVISIBLE);

            // The 1970-01-01 date only carries the time of day to the formatter; month 0 is
            // January in Calendar.
            Calendar c = new GregorianCalendar(1970, 0, 1, pushTime / 60, pushTime % 60);
            java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
            String time = df.format(c.getTime());
            detailSummary.setVisibility(View.VISIBLE);

            // A positive step goal uses the two-argument string ae with steps and time; zero or
            // negative steps falls back to y, which takes only the time.
            if (currentAlert.steps > 0) {
                detailSummary.setText(getResources().getString(R.string.ae, currentAlert.steps, time));
            } else {
                detailSummary.setText(getResources().getString(R.string.y, time));
            }

        } else {
            titleSummary.setText(R.string.kf);
            detailSummary.setVisibility(View.GONE);
            titleSummary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons change only for wearable-type bands; a bound band that is not wearable leaves the
     * icons exactly as they were. With no band, the icons are reset to their defaults.
     */
    private void updateBandModeIcon() {
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            if (band.isWearableType()) {
                // Any recording state other than the three listed restores the default icons.
                switch (band.readRecordingState()) {
                    case SLEEP:
                        showSleepModeIcon();

                        break;
                    case POWER_NAP:
                        showPowerNapIcon();
                        break;
                    case WORKOUT:
                        showStopWatchIcon();
                        break;
                    default:
                        showOriginalIcons();
                        break;
                }
            }
        } else {
            showOriginalIcons();
        }
    }


    /**
     * Row Ml is visible only while a band is bound, and its label UM is set to jO each time. The
     * null check lets layouts without Ml skip this step.
     */
    private void updateWakeUpRow() {
        View rowWakeUp = findViewById(R.id.Ml);
        if (rowWakeUp != null) {
            if (BandManager.getInstance().getCurrentBand() != null) {
                TextView textView = (TextView) findViewById(R.id.UM);
                textView.setText(R.string.jO);
                rowWakeUp.setVisibility(View.VISIBLE);
            } else {
                rowWakeUp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-applies the Armstrong row after the layout methods have run, so the row is shown only for
     * a bound Armstrong band, whichever branch ran earlier.
     */
    private void updateArmstrongRow(JBand boundBand) {
        View rowArmstrong = findViewById(R.id.Mw);
        if (rowArmstrong != null) {
            if (boundBand != null && boundBand.getBandType() == BandManager.BandType.Armstrong) {
                rowArmstrong.setVisibility(View.VISIBLE);
            } else {
                rowArmstrong.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns early, leaving the old text, when there is no user or no active_alert.
     */
    private void updateActiveAlert() {
        TextView titleActiveAlert = (TextView) findViewById(R.id.Up);
        TextView detailActiveAlert = (TextView) findViewById(R.id.Uq);
        User currentUser = User.getCurrent();
        if (currentUser == null) {
            return;
        }
        User.ActiveAlert currentAlert = currentUser.active_alert;
        if (currentAlert == null) {
            return;
        }

        // A duration of zero or less counts as off: the title shows kf and the detail line is
        // removed.
        int durationMins = currentAlert.durationMins;

        if (durationMins > 0) {
            titleActiveAlert.setText(formatDuration(durationMins));
            int startTimeMins = currentAlert.startTimeMinsPastMidnight;
            int endTimeMins = currentAlert.stopTimeMinsPastMidnight;

            // One Calendar is reused for both ends. For example, a start of 540 and a stop of 1020
            // give 9:00 and 17:00, which the device format may render as 9:00 AM and 5:00 PM.
            Calendar c = new GregorianCalendar(1970, 0, 1, startTimeMins / 60, startTimeMins % 60);
            java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
            String startTime = df.format(c.getTime());
            c.set(1970, 0, 1, endTimeMins / 60, endTimeMins % 60);
            String endTime = df.format(c.getTime());
            detailActiveAlert.setVisibility(View.VISIBLE);
            detailActiveAlert.setText(getResources().getString(R.string.Fg, startTime, endTime));
        } else {
            titleActiveAlert.setText(R.string.kf);
            detailActiveAlert.setVisibility(View.GONE);
        }

    }

    /**
     * Picks one of four strings from the split into hours and minutes. For example, 45 gives
     * iC(45), 60 gives iz with no argument, 120 gives iB(2), and 90 gives iA(1, 30).
     */
    private String formatDuration(int activeAlertDuration) {
        final int hours = activeAlertDuration / 60;
        final int mins = activeAlertDuration % 60;

        String duration;

        if (hours == 0) {
            // only minutes
            duration = getResources().getString(R.string.iC, mins);
        } else if ((hours == 1) && (mins == 0)) {
            duration = getResources().getString(R.string.iz);
        } else {
            if (mins == 0) {
                duration = getResources().getString(R.string.iB, hours);
            } else {
                // hours&minutes
                duration = getResources().getString(R.string.iA, hours, mins);
            }
        }
        return duration;
    }

    /**
     * Without a band, the detail is emptied and made INVISIBLE, so it keeps its space. When a band
     * is bound but no alarm is upcoming, the detail becomes GONE instead.
     */
    private void updateSmartAlarmView() {

        TextView titleAlarm = (TextView) findViewById(R.id.VV);
        TextView detailAlarm = (TextView) findViewById(R.id.VZ);
        if (BandManager.getInstance().getCurrentBand() == null) {/*show nothing when no band*/
            detailAlarm.setText("");
            detailAlarm.setVisibility(View.INVISIBLE);
            titleAlarm.setVisibility(View.VISIBLE);
            titleAlarm.setText(getContext().getString(R.string.kf));
            return;
        }
        User currentUser = User.getCurrent();
        if (currentUser == null) {
            return;
        }
        // The alarms are read from the database for the current user's xid. The list can include
        // disabled alarms, which findNextAlarm then skips.
        List<Alarm> existingAlarms = Alarm.querySmartAlarms(ArmstrongProvider.getDatabase(),
                currentUser.xid);

        Alarm nextAlarm = findNextAlarm(existingAlarms);

        if (nextAlarm != null) {
            // Writes the weekday list into detailAlarm and returns the formatted alarm time. The
            // branches below may overwrite that detail text.
            String day = populateAlarmDays(nextAlarm.dayMask, nextAlarm.stopTimeMinsPastMidnight,
                    nextAlarm.startTimeMinsPastMidnight, detailAlarm);

            // add day

            if (existingAlarms.size() > 1) {
                // The size counts every returned alarm, enabled or not. With more than one, the
                // title becomes jU and the detail is replaced by the describeDays result:
                // "tomorrow" maps to jX(time), "today" maps to jW(time), a weekday name maps to
                // jV(time, name), and an empty result is shown unchanged.
                detailAlarm.setVisibility(View.VISIBLE);
                titleAlarm.setText(R.string.jU);
                String description = describeDays(nextAlarm.dayMask,
                        nextAlarm.stopTimeMinsPastMidnight);
                if (description.equals("tomorrow")) {
                    description = getResources().getString(R.string.jX, day);
                } else if (description.equals("today")) {
                    description = getResources().getString(R.string.jW, day);
                } else if (!description.equals("")) {
                    description = getResources().getString(R.string.jV, day, description);
                }

                detailAlarm.setText(description);
            } else if (existingAlarms.size() == 1) {
                // With exactly one alarm, the detail keeps the weekday list from populateAlarmDays
                // and the title shows the alarm's stop time.
                detailAlarm.setVisibility(View.VISIBLE);
                titleAlarm.setText(formatTime(getContext(), nextAlarm.stopTimeMinsPastMidnight));
            }
        } else {

            // This branch is reached when no enabled alarm triggers at or after now within the
            // scanned eight days.
            detailAlarm.setText("");
            detailAlarm.setVisibility(View.GONE);

            titleAlarm.setVisibility(View.VISIBLE);
            titleAlarm.setText(getContext().getString(R.string.kf));
        }
    }

    /**
     * Follows the same steps as updateSmartAlarmView, with three differences: the roles of the two
     * views are swapped, so VC gets the weekday list or description and Vy gets the label or time;
     * the alarms come from Alarm.query; and there is no check for a bound band.
     */
    public void updateAlarmView() {

        TextView titleAlarm = (TextView) findViewById(R.id.VC);
        TextView detailAlarm = (TextView) findViewById(R.id.Vy);
        User currentUser = User.getCurrent();
        if (currentUser == null) {
            return;
        }
        List<Alarm> existingAlarms = Alarm
                .query(ArmstrongProvider.getDatabase(), currentUser.xid, 1, true);

        Alarm nextAlarm = findNextAlarm(existingAlarms);

        if (nextAlarm != null) {
            // Here the weekday list goes into titleAlarm, and it is overwritten below when there
            // is more than one alarm.
            String day = populateAlarmDays(nextAlarm.dayMask, nextAlarm.stopTimeMinsPastMidnight,
                    nextAlarm.startTimeMinsPastMidnight, titleAlarm);

            // add day

            if (existingAlarms.size() > 1) {
                titleAlarm.setVisibility(View.VISIBLE);
                // Uses the string keys SR, SQ and SP in the same way that the smart alarm view
                // uses jX, jW and jV.
                detailAlarm.setText(R.string.jU);
                String description = describeDays(nextAlarm.dayMask,
                        nextAlarm.stopTimeMinsPastMidnight);
                if (description.equals("tomorrow")) {
                    description = getResources().getString(R.string.SR, day);
                } else if (description.equals("today")) {
                    description = getResources().getString(R.string.SQ, day);
                } else if (!description.equals("")) {
                    description = getResources().getString(R.string.SP, day, description);
                }

                titleAlarm.setText(description);
            } else if (existingAlarms.size() == 1) {
                titleAlarm.setVisibility(VISIBLE);
                detailAlarm.setText(formatTime(getContext(), nextAlarm.stopTimeMinsPastMidnight));
            }
        } else {
            // if there are no alarms
            titleAlarm.setText("");
            // With no upcoming alarm, the title is removed and the detail shows kf.
            titleAlarm.setVisibility(View.GONE);
            detailAlarm.setVisibility(View.VISIBLE);
            detailAlarm.setText(getContext().getString(R.string.kf));
        }
    }

    /**
     * A null list counts as zero enabled alarms.
     */
    private int countEnabledAlarms(List<User.SmartAlarm> existingAlarms) {
        int enabledAlarms = 0;
        if (existingAlarms != null) {

            for (int i = 0; i < existingAlarms.size(); i++) {
                User.SmartAlarm alarm = existingAlarms.get(i);
                if (alarm.enable) {
                    enabledAlarms++;
                }

            }
        }

        return enabledAlarms;
    }

    /**
     * Describes a User.SmartAlarm by its mask and stop time, with the same rules as describeDays.
     */
    private String describeNextDay(User.SmartAlarm alarm) {
        return describeDays(alarm.dayMask, alarm.stopTimeMinsPastMidnight);
    }

    /**
     * Returns "today", "tomorrow", a long weekday name, or an empty string when no bit of the low
     * seven is set. For example, on a Friday with only the Monday bit (2) set, days 0 to 2 miss,
     * day 3 has index 1 and bit 2 and matches, tomorrow is Saturday (7), and 1 + 1 = 2 is not 7,
     * so the result is Monday's long name.
     */
    private String describeDays(int dayMask, long stopTimeMinsPastMidnight) {
        int[] daysValue = { 1, 2, 4, 8, 16, 32, 64 };
        String result = "";

        long now = Calendar.getInstance().getTimeInMillis();
        long today = Utils.getStartOfToday();
        int daysForwardToScan = 8;
        for (int i = 0; i < daysForwardToScan; i++) {
            // 86,400,000 ms per day; each step adds a fixed day length to the start of today.
            final long ms = 24 * 3600 * 1000;
            long time = today + ms * i;
            int dayIndex = dayOfWeekIndex(time);
            if ((daysValue[dayIndex] & dayMask) > 0) {
                // The first matching day after today ends the scan, so later matches are never
                // considered.
                if (i != 0) {
                    //We found tomorrow or further day
                    int tomorrowDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                    if (tomorrowDayOfWeek == 7) {
                        tomorrowDayOfWeek = 1;
                    } else {
                        tomorrowDayOfWeek++;
                    }
                    // dayIndex is 0-based, so adding one turns it back into Calendar's 1-based
                    // weekday constant.
                    int tommorow = dayIndex + 1;
                    if (tommorow == tomorrowDayOfWeek) {
                        result = "tomorrow";
                    } else {
                        result = DateUtils.getDayOfWeekString(tommorow, DateUtils.LENGTH_LONG);
                    }
                    break;
                } else {
                    // Today counts only if its stop time has not passed yet; a trigger exactly at
                    // now gives 0 > -1 and counts. Otherwise the scan goes on, and day 7 is the
                    // same weekday next week, so a mask with today's bit always yields a result.
                    long timer = time + (stopTimeMinsPastMidnight * 60 * 1000);

                    if (timer - now > -1) {
                        result = "today";
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Holds one candidate trigger: the absolute time in ms, the alarm's enabled flag, and the
     * alarm itself. The alarm is kept as Object so that both Alarm and User.SmartAlarm can share
     * this type and be cast back by the method that built the entry.
     */
    public class SmartAlarmEntry {
        long triggerTime;
        boolean enabled;
        Object entryAlarm;

    }

    /**
     * The list must be non-null, since size() is called on it. An empty list returns null.
     */
    private Alarm findNextAlarm(List<Alarm> existingAlarms) {
        long result = Long.MAX_VALUE;
        long now = Calendar.getInstance().getTimeInMillis();
        long today = Utils.getStartOfToday();
        Alarm bestAlarm = null;
        int[] daysValue = { 1, 2, 4, 8, 16, 32, 64 };
        int daysForwardToScan = 8;
        final long ms = 24 * 3600 * 1000;
        List<SmartAlarmEntry> alarmsWithNextDays = new ArrayList<SmartAlarmEntry>();

        for (int j = 0; j < existingAlarms.size(); j++) {

            Alarm alarm = existingAlarms.get(j);
            int alarmDay = alarm.dayMask;
            int alarmTime = alarm.stopTimeMinsPastMidnight;
            // Stop minutes are converted to ms; for example, 420 becomes 25,200,000.
            final long timeinMs = 60 * 1000 * alarmTime;
            // Eight days are scanned so that a weekday whose time has already passed today still
            // has its next-week occurrence as a candidate.
            for (int i = 0; i < daysForwardToScan; i++) {
                long time = today + ms * i;
                final int dayIndex = dayOfWeekIndex(time);
                if ((daysValue[dayIndex] & alarmDay) > 0) {
                    SmartAlarmEntry entry = new SmartAlarmEntry();
                    entry.entryAlarm = alarm;
                    entry.enabled = alarm.enable;
                    entry.triggerTime = time + timeinMs;
                    alarmsWithNextDays.add(entry);
                }
            }

        }

        // loop over every day and smart alarm
        // find out which one has min value that is > now;
        for (SmartAlarmEntry entry : alarmsWithNextDays) {
            // diff > -1 keeps triggers at or after now. Because the check is <=, the later entry
            // in the list wins a tie. Disabled entries are collected but never chosen, so a list
            // of only disabled alarms returns null.
            long diff = entry.triggerTime - now;
            if (diff > -1 && diff <= result) {
                if (entry.enabled) {
                    result = diff;
                    bestAlarm = (Alarm) entry.entryAlarm;
                }
            }
        }

        return bestAlarm;

    }

    /**
     * Uses the same selection as findNextAlarm but for User.SmartAlarm entries. It returns the
     * enabled alarm with the soonest non-past trigger within eight days, or null.
     */
    private User.SmartAlarm findNextSmartAlarm(List<User.SmartAlarm> existingAlarms) {
        long result = Long.MAX_VALUE;
        long now = Calendar.getInstance().getTimeInMillis();
        long today = Utils.getStartOfToday();
        User.SmartAlarm bestAlarm = null;
        int[] daysValue = { 1, 2, 4, 8, 16, 32, 64 };
        int daysForwardToScan = 8;
        final long ms = 24 * 3600 * 1000;
        List<SmartAlarmEntry> alarmsWithNextDays = new ArrayList<SmartAlarmEntry>();

        for (int j = 0; j < existingAlarms.size(); j++) {

            User.SmartAlarm alarm = existingAlarms.get(j);
            int alarmDay = alarm.dayMask;
            int alarmTime = alarm.stopTimeMinsPastMidnight;
            final long timeinMs = 60 * 1000 * alarmTime;
            for (int i = 0; i < daysForwardToScan; i++) {
                long time = today + ms * i;
                final int dayIndex = dayOfWeekIndex(time);
                if ((daysValue[dayIndex] & alarmDay) > 0) {
                    SmartAlarmEntry entry = new SmartAlarmEntry();
                    entry.entryAlarm = alarm;
                    entry.enabled = alarm.enable;
                    entry.triggerTime = time + timeinMs;
                    alarmsWithNextDays.add(entry);
                }
            }

        }

        // loop over every day and smart alarm
        // find out which one has min value that is > now;
        for (SmartAlarmEntry entry : alarmsWithNextDays) {
            long diff = entry.triggerTime - now;
            if (diff > -1 && diff <= result) {
                if (entry.enabled) {
                    result = diff;
                    bestAlarm = (User.SmartAlarm) entry.entryAlarm;
                }
            }
        }

        return bestAlarm;

    }

    /**
     * Returns 0 for Sunday up to 6 for Saturday in the default time zone. That index matches the
     * bit position in the daysValue tables and in dayNameIfSet.
     */
    private int dayOfWeekIndex(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;

    }

    /**
     * Returns null when there is no user; otherwise it returns a list, possibly empty, of up to
     * four alarms taken in slot order.
     */
    private List<User.SmartAlarm> collectSmartAlarms() {
        List<User.SmartAlarm> existingAlarms = null;
        User currentUser = User.getCurrent();
        if (currentUser == null) {
            return null;
        }
        existingAlarms = new ArrayList<User.SmartAlarm>();

        if (currentUser.smart_alarm_one != null) {
            User.SmartAlarm alarm = currentUser.smart_alarm_one;

            // A slot is skipped when it is deleted or when its dayMask is zero or negative,
            // meaning no day is set.
            if (!alarm.isDeleted && (alarm.dayMask > 0)) {
                existingAlarms.add(alarm);
            }

        }

        if (currentUser.smart_alarm_two != null) {
            User.SmartAlarm alarm = currentUser.smart_alarm_two;

            if (!alarm.isDeleted && (alarm.dayMask > 0)) {
                existingAlarms.add(alarm);
            }

        }
        if (currentUser.smart_alarm_three != null) {
            User.SmartAlarm alarm = currentUser.smart_alarm_three;

            if (!alarm.isDeleted && (alarm.dayMask > 0)) {
                existingAlarms.add(alarm);
            }
        }

        if (currentUser.smart_alarm_four != null) {
            User.SmartAlarm alarm = currentUser.smart_alarm_four;

            if (!alarm.isDeleted && (alarm.dayMask > 0)) {
                existingAlarms.add(alarm);
            }
        }
        JBLog.debug(LOG_TAG, "current Existing Alarms = " + existingAlarms.size());
        return existingAlarms;
    }

    /**
     * For example, 1395 minutes gives hour 23 and minute 15, which formats as 23:15 or 11:15 PM.
     */
    public static String formatTime(Context context, int timeInMins) {
        Calendar c = new GregorianCalendar(1970, 0, 1, timeInMins / 60, timeInMins % 60);
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        String time = df.format(c.getTime());
        return time;
    }

    /**
     * Writes a comma-separated weekday list, or an all-days or no-days label, into detailTV and
     * returns the formatted alarm time. The return is null only when detailTV is null, in which
     * case nothing is written.
     */
    private String populateAlarmDays(int alarmDaysMask, int timeInMins, int startTimeMins,
                                     TextView detailTV) {
        JBLog.debug(LOG_TAG, "populateTimeDay()");
        if (detailTV == null) {
            return null;
        }

        // default to 8:00 when neither days nor time are set
        if (alarmDaysMask == 0 && timeInMins == 0) {
            timeInMins = 480;
        }

        String resultTime = null;
        Calendar c = new GregorianCalendar(1970, 0, 1, timeInMins / 60, timeInMins % 60);
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
        resultTime = df.format(c.getTime());

        StringBuilder daysString = new StringBuilder();
        int daysSelectedCount = 0;
        // Days are walked from Sunday (bit 0) to Saturday (bit 6), so the list is always in that
        // order whatever order the bits were set.
        for (int i = 0; i < 7; i++) {
            String day = dayNameIfSet(i, alarmDaysMask);
            if (day != null) {
                // Every day except Sunday gets a ", " prefix. For example, mask 34 (Monday and
                // Friday) builds ", Mon, Fri", and the leading separator is stripped below.
                if (i != 0) {
                    day = String.format(", %s", day);

                }

                daysString.append(day);
                daysSelectedCount++;
            }
        }
        JBLog.debug(LOG_TAG, "days string : selected days count=" + daysSelectedCount
                + " string = "
                + daysString.toString() + " today = " + Calendar.getInstance()
                .get(Calendar.DAY_OF_WEEK));

        // The size is reset to 13 on every call before any shrinking, so a view reused for fewer
        // days grows back.
        detailTV.setTextSize(13);
        // adjust text size
        if (daysSelectedCount == 0) {
            // No days gives mL, and all seven days gives mK instead of the list.
            detailTV.setText(getContext().getString(R.string.mL));
        } else if (daysSelectedCount == 7) {
            detailTV.setText(getContext().getString(R.string.mK));
        } else {

            // Six days shrink the text to 11, four or five days shrink it to 12, and one to three
            // days keep 13.
            if (daysSelectedCount > 5) {
                detailTV.setTextSize(11);
            } else if (daysSelectedCount > 3) {
                detailTV.setTextSize(12);
            }

            String last = daysString.toString();
            // This applies only when Sunday is not set; substring(2) removes the ", " that opened
            // the list.
            if (last.startsWith(",")) {
                last = last.substring(2);
                JBLog.debug(LOG_TAG, "now days string = " + last);
            }
            detailTV.setText(last);
        }
        return resultTime;
    }

    /**
     * Shift binds tighter than &, so the test is (1 << dayNum) & dayMask. dayNum + 1 converts the
     * 0-based index into Calendar's 1-based weekday constant.
     */
    private String dayNameIfSet(int dayNum, int dayMask) {
        // first is sun

        String dayName = null;
        if ((1 << dayNum & dayMask) != 0) {
            dayName = DateUtils.getDayOfWeekString(dayNum + 1, DateUtils.LENGTH_MEDIUM);
        }
        return dayName;
    }

    /**
     * Each mode icon method first restores all defaults, so at most one of the three icons shows a
     * mode image at a time.
     */
    public void showPowerNapIcon() {
        showOriginalIcons();

        ImageView smallImage = (ImageView) findViewById(R.id.sT);
        if (smallImage != null) {
            smallImage.setImageResource(R.drawable.zX);
        }
    }

    /**
     * Changes only the tz image, after the defaults are restored.
     */
    public void showStopWatchIcon() {
        JBLog.debug(LOG_TAG, "startStopWatchIcon()");
        showOriginalIcons();
        ImageView smallImage = (ImageView) findViewById(R.id.tz);
        if (smallImage != null) {
            smallImage.setImageResource(R.drawable.Ab);
        }
    }

    /**
     * Changes only the tr image, after the defaults are restored.
     */
    public void showSleepModeIcon() {
        JBLog.debug(LOG_TAG, "startSleepModeIcon()");
        showOriginalIcons();
        ImageView smallImage = (ImageView) findViewById(R.id.tr);
        if (smallImage != null) {
            smallImage.setImageResource(R.drawable.zZ);
        }
    }

    /**
     * Restores the default image on tr, tz and sT. The null checks let a layout omit any of them.
     */
    public void showOriginalIcons() {
        JBLog.debug(LOG_TAG, "showOriginalIcons()");
        ImageView smallImage = (ImageView) findViewById(R.id.tr);
        if (smallImage != null) {
            smallImage.setImageResource(R.drawable.zY);
        }
        smallImage = (ImageView) findViewById(R.id.tz);
        if (smallImage != null) {
            smallImage.setImageResource(R.drawable.Aa);
        }
        smallImage = (ImageView) findViewById(R.id.sT);
        if (smallImage != null) {
            smallImage.setImageResource(R.drawable.zW);
        }
    }

    /**
     * Shows row Mn without checking the band or user. A later updateView can hide it again through
     * the layout methods, all of which set Mn to GONE before deciding.
     */
    public void showAlarmIndicator() {
        View alarmIndicatorRow = findViewById(R.id.Mn);
        alarmIndicatorRow.setVisibility(View.VISIBLE);
    }
}
