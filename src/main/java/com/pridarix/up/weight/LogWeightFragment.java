/*
 * Records one weight reading, with optional body fat percentage and a chosen date and time. It
 * either creates a new BodyEvent or edits the one handed over through the application's
 * takeValue("weight"). inflateView builds three collapsible drawers for weight, body fat and time,
 * whose NumberPickers mirror the fields weight, bodyFat and calendar. Each change listener turns
 * picker positions back into those fields, refreshes the summary text and marks the fragment dirty
 * so the save menu item appears. onResume re-seeds texts and pickers and resets calendar to now
 * unless there are unsaved edits. saveWeight rejects future times, stores weight in kilograms,
 * updates or creates the event, then finishes the activity.
 */
package com.pridarix.up.weight;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.UPService;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.VerticalDrawerAnimator;
import com.pridarix.up.ui.recordingviews.WeightRecordingView;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * This class implements the UI for the weight logging drawers.
 *
 * The number pickers use position as index and has 2-way mirror with the actual weight/body fat
 * values. Take care of the field mirrored.
 */
public class LogWeightFragment extends UpFragment {

    public static final int FLAG_SET = 1;
    /**
     * Upper bound of the integer body fat picker; with the tenths picker the largest value that
     * can be picked is 99.9.
     */
    public static final int MAX_BODY_FAT_INT = 99;
    public static final int ZERO_INT = 0;
    /**
     * Compared against the last logged body fat in updateBodyFatText, so a stored 0 is treated
     * like no value and the placeholder text is shown.
     */
    public static final double ZERO_DOUBLE = 0.000000;

    /**
     * Integer weight picker bounds: kilograms 32 to 453 for unit position 1, pounds 70 to 999 for
     * unit position 0. updateWeightPickers and onWeightPickerChanged swap between the pairs as the
     * unit changes.
     */
    public static final int MAX_WEIGHT_METRIC = 453;
    public static final int MIN_WEIGHT_METRIC = 32;
    public static final int MAX_WEIGHT_IMPERIAL = 999;
    public static final int MIN_WEIGHT_IMPERIAL = 70;

    /**
     * Argument key read in inflateView; true makes every save path update existingEvent instead of
     * creating a new event.
     */
    public static final String EXTRA_IS_EDIT = "IS_EDIT";

    /**
     * Label, taken from UNIT_NAMES, of the unit the weight field is currently held in.
     * onWeightPickerChanged compares it with the unit picker to decide whether to convert, and
     * saveWeight converts to kilograms when it is the position 0 label. It is static, so one value
     * is shared by all instances.
     */
    public static String weightUnit;

    /** The LOG TAG.  */
    private static final String TAG = "LogWeightFragment";

    /**
     * The framework minute picker is narrowed to twelve positions, one per label; position i
     * stands for minute 5 * i, as read back by minuteLabelAt.
     */
    private static final int MINUTE_STEP = 5;
    private static final String[] MINUTE_LABELS = {
        "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"
    };
    /**
     * Ten tenths labels shared by the weight and body fat tenths pickers; parsing a label gives
     * the fraction added to the integer picker, e.g. position 3 gives ".3", which parses to 0.3.
     */
    private static final String[] DECIMAL_LABELS = { ".0", ".1", ".2", ".3", ".4", ".5", ".6",
        ".7", ".8", ".9"
    };
    /**
     * Filled from string resources in inflateView before any picker uses it. Position 0 is the
     * pound unit, which saveWeight converts from with poundsToKg, and position 1 is the metric
     * unit. It is static and rewritten on each inflation.
     */
    private static String[] UNIT_NAMES = new String[2];

    private TextView startTimeText;
    private TextView endTimeText;
    private TextView dateTimeText;
    private TimePicker timePicker;
    private NumberPicker dayPicker;
    private ScrollView scrollView;
    private ImageView timeArrow;
    private View timeDrawer;
    private WidgetUtil.DateFormatter dateFormatter;
    /**
     * Moment the reading is logged at. The time, minute and day listeners move it,
     * refreshCurrentTime and updateDateTimeText may reset it, and saveWeight stores it in whole
     * seconds.
     */
    private Calendar calendar;
    private TextView weightText;
    private NumberPicker weightDecimalPicker;

    private NumberPicker unitPicker;
    private TextView bodyFatText;
    /**
     * Current weight in the unit named by weightUnit, kept in step with weightIntPicker and
     * weightDecimalPicker.
     */
    private float weight;
    /**
     * Body fat percent assembled from the integer and tenths body fat pickers; saved as a float.
     */
    private double bodyFat;
    private LinearLayout unitLayout;

    private ImageView weightArrow;
    private View weightDrawer;
    private NumberPicker weightIntPicker;

    private NumberPicker bodyFatDecimalPicker;
    private ImageView bodyFatArrow;
    private View bodyFatDrawer;
    private NumberPicker bodyFatPicker;
    /**
     * Set only by the weight and body fat drawer headers, not the time header, and reset in
     * onResume. Together with isDirty it decides whether Up asks before discarding.
     */
    private boolean drawerTouched = false;

    private View rootView;
    /**
     * Set by every picker listener and cleared at the end of inflateView and after a save. It
     * controls the save item's visibility, and while it is set refreshCurrentTime and
     * updateDateTimeText leave calendar alone.
     */
    public boolean isDirty;
    private LinearLayout contentLayout;
    /**
     * The TimePicker's inner minute picker, found by WidgetUtil.getMinutePicker; when that returns
     * null the framework's own minute scale stays in place.
     */
    NumberPicker minutePicker;
    private WeightRecordingView recordingView;
    private boolean isEdit;

    /**
     * Event being edited, or null when creating. The edit-mode branches in this class read its
     * fields whenever isEdit is true.
     */
    private BodyEvent existingEvent;
    private BodyEvent newEvent;

    /**
     * While a finger is down on a picker, the enclosing ScrollView is told not to intercept, so
     * vertical drags spin the picker instead of scrolling the page. Returning false lets the
     * picker still handle the event.
     */
    private View.OnTouchListener scrollLockListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                scrollView.requestDisallowInterceptTouchEvent(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP){
                scrollView.requestDisallowInterceptTouchEvent(false);
            }
            return false;
        }
    };

    private NumberPicker.OnValueChangeListener minuteChangeListener =
        new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal,
                int newVal) {
            // Moves calendar by the difference between the two minute labels, e.g. position 2 to 3
            // gives 15 - 10 = +5 minutes. Wrapping from position 11 to 0 gives 0 - 55 = -55, so
            // the hour does not change.
            int deltaMinute = minuteLabelAt(newVal) - minuteLabelAt(oldVal);
            if (picker == minutePicker) {
                calendar.add(Calendar.MINUTE, deltaMinute);
                updateDateTimeAndCheckPast();
            }

            setDirty(true);
            // Triggers onPrepareOptionsMenu, so the save item appears now that isDirty is set.
            getActivity().invalidateOptionsMenu();
        }
    };

    private NumberPicker.OnValueChangeListener weightChangeListener =
        new NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal,
                int newVal) {
            // Each of the three weight pickers rebuilds the value the same way, because a unit
            // change also has to reread both number pickers.
            if (picker == weightIntPicker) {
                onWeightPickerChanged();
            } else if (picker == weightDecimalPicker) {
                onWeightPickerChanged();
            } else if (picker == unitPicker) {
                onWeightPickerChanged();
            }
            setDirty(true);
            getActivity().invalidateOptionsMenu();
        }
    };

    private NumberPicker.OnValueChangeListener bodyFatChangeListener =
        new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal,
                    int newVal) {
                if (picker == bodyFatPicker) {
                    onBodyFatPickerChanged();
                } else if (picker == bodyFatDecimalPicker) {
                    onBodyFatPickerChanged();
                }
                setDirty(true);
                getActivity().invalidateOptionsMenu();
            }
        };

    private NumberPicker.OnValueChangeListener dayChangeListener =
        new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                if (picker == dayPicker) {
                    // Picker values are day numbers from ActivityUtil.getDayNumberFromCalendar, so
                    // the change in value is the number of days to move, e.g. 100 to 97 moves
                    // calendar back three days.
                    calendar.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
                    updateDateTimeAndCheckPast();
                }
                setDirty(true);
                getActivity().invalidateOptionsMenu();
            }
        };

    private TimePicker.OnTimeChangedListener timeChangeListener =
        new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker picker, int hour, int minute) {

                if (picker == timePicker) {
                    // The minute argument is treated as a position on the narrowed minute picker
                    // and mapped through minuteLabelAt, e.g. position 4 sets minute 20. This snaps
                    // calendar onto the five-minute grid.
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minuteLabelAt(minute));
                    updateDateTimeAndCheckPast();
                }
                setDirty(true);
                getActivity().invalidateOptionsMenu();
            }
        };

    /**
     * Installed through WidgetUtil.setMinuteValueChangeListener. A picker value of 1 moves the
     * hour into 12 to 23 (9 becomes 21), and any other value moves it into 0 to 11. The result is
     * then passed to timeChangeListener so calendar and text follow.
     */
    private NumberPicker.OnValueChangeListener amPmChangeListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int i, int i1) {
                int newHour;
                if (picker.getValue() == 1) {
                    if (timePicker.getCurrentHour() < 12) {
                        newHour = timePicker.getCurrentHour() + 12;
                        timePicker.setCurrentHour(newHour);
                    }
                } else {
                    if (timePicker.getCurrentHour() >= 12) {
                        newHour = timePicker.getCurrentHour() - 12;
                        timePicker.setCurrentHour(newHour);
                    }
                }
                timeChangeListener.onTimeChanged(timePicker, timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
            }
        };

    /**
     * Clicking the header of the open drawer closes it. Otherwise any other open drawer slides out
     * first and the requested one opens in the completion runnable, so two drawers are never
     * animating open at once.
     */
    private View.OnClickListener drawerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                // Weight drawer header, the view initWeightPickers attaches this listener to.
                case R.id.acX: {

                    drawerTouched = true;

                    if (weightDrawer.getVisibility() == View.VISIBLE) {
                        hideWeightDrawer(null);
                    } else {
                        if (timeDrawer.getVisibility() == View.VISIBLE) {
                            hideTimeDrawer(new Runnable() {
                                @Override
                                public void run() {
                                    showWeightDrawer();
                                }
                            });
                        } else if (bodyFatDrawer.getVisibility() == View.VISIBLE) {
                            hideBodyFatDrawer(new Runnable() {
                                @Override
                                public void run() {
                                    showWeightDrawer();
                                }
                            });
                        } else {
                            showWeightDrawer();
                        }
                    }

                    break;
                }

                // Time drawer header; unlike the other two headers it does not set drawerTouched.
                case R.id.yj:
                    if (timeDrawer.getVisibility() == View.VISIBLE) {
                        hideTimeDrawer(null);
                    } else {

                        if (weightDrawer.getVisibility() == View.VISIBLE) {
                            hideWeightDrawer(new Runnable() {
                                @Override
                                public void run() {
                                    showTimeDrawer();
                                }
                            });
                        } else if (bodyFatDrawer.getVisibility() == View.VISIBLE) {
                            hideBodyFatDrawer(new Runnable() {
                                @Override
                                public void run() {
                                    showTimeDrawer();
                                }
                            });
                        } else {
                            showTimeDrawer();
                        }
                    }
                    break;

                // Body fat drawer header, attached in initBodyFatPickers.
                case R.id.dw: {

                    drawerTouched = true;

                    if (bodyFatDrawer.getVisibility() == View.VISIBLE) {
                        hideBodyFatDrawer(null);
                    } else {

                        if (weightDrawer.getVisibility() == View.VISIBLE) {
                            hideWeightDrawer(new Runnable() {
                                @Override
                                public void run() {
                                    showBodyFatDrawer();
                                }
                            });
                        } else if (timeDrawer.getVisibility() == View.VISIBLE) {
                            hideTimeDrawer(new Runnable() {
                                @Override
                                public void run() {
                                    showBodyFatDrawer();
                                }
                            });
                        } else {
                            showBodyFatDrawer();
                        }
                    }

                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called, which drive the
        // save item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated, so inflateView
        // and its picker setup run once per instance.
        if (rootView != null) {
            return rootView;
        } else {
            inflateView();
            return rootView;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // updateWeightText must run before updateWeightPickers, because it recomputes weight in
        // the display unit and the pickers are seeded from it. weightUnit is then re-synced to the
        // unit picker's position.
        updateWeightText();
        updateWeightPickers();
        weightUnit = UNIT_NAMES[unitPicker.getValue()];
        // refreshCurrentTime may reset calendar to now before the text is rebuilt.
        refreshCurrentTime();
        updateDateTimeText();
        updateBodyFatText();
        drawerTouched = false;

        // Tracking
        SystemEvent.getPageViewEvent("LogWeightFragment").save();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.B, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The save item (R.id.ado) is only visible while there are unsaved changes.
        if (!isDirty) {
            menu.findItem(R.id.ado).setVisible(false);
        } else {
            menu.findItem(R.id.ado).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item saves. Up first asks to discard when there are changes made after a weight
        // or body fat header was clicked; otherwise it finishes the activity and then falls
        // through to the superclass.
        boolean consumed = true;
        if (item.getItemId() == R.id.ado) {
            saveWeight();
        } else {
            if (item.getItemId() == android.R.id.home) {
               if (isDirty && drawerTouched) {
                   showDiscardDialog();
                   return consumed;
               }
               getActivity().finish();
            }
            consumed = super.onOptionsItemSelected(item);

        }
        return consumed;
    }

    public void inflateView() {
        // Order matters below: UNIT_NAMES and calendar must be set before the pickers that read
        // them are initialised, and isDirty is cleared last so the screen opens with the save item
        // hidden.
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.dT, null);

        if (getArguments() != null) {
            isEdit = getArguments().getBoolean(EXTRA_IS_EDIT, false);
        }

        // Returns the event chosen for editing, or null when a new reading is being logged.
        existingEvent =
                (BodyEvent) ArmstrongApplication.getInstance().takeValue("weight");

        UNIT_NAMES[0] = getResources().getString(R.string.gt);
        UNIT_NAMES[1] = getResources().getString(R.string.gu);
        unitLayout = (LinearLayout) rootView.findViewById(R.id.yc);
        // Tapping the unit area saves straight away, the same as the save item.
        unitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveWeight();
            }
        });

        // Common initializations
        dateFormatter = new WidgetUtil.DateFormatter(getString(R.string.lI));
        scrollView = (ScrollView) rootView.findViewById(R.id.JS);

        startTimeText = (TextView) rootView.findViewById(R.id.NM);
        endTimeText = (TextView) rootView.findViewById(R.id.jt);

        // A calendar already set on this instance is kept rather than reset to now.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // Defaults of 68 kg or 150 lb with the matching unit label. initWeightPickers calls
        // updateWeightText, which then replaces weight with the stored value.
        if (User.getCurrent().basic_info().isMetricUnit()) {
            weightUnit = UNIT_NAMES[1];
            weight = 68;
        } else {
            weightUnit = UNIT_NAMES[0];
            weight = 150;
        }

        bodyFat = 0;

        // Events for the graph are queried up to now in seconds and reversed. The first element
        // then supplies the start label and the last supplies the end label, each formatted in its
        // own time zone.
        List<BodyEvent> bodyEvents = BodyEvent.queryBodyEventsForWeightGraph(System.currentTimeMillis() /
                1000, User.getCurrent().xid);
        Collections.reverse(bodyEvents);
        if (bodyEvents!= null && bodyEvents.size() > 0) {
            startTimeText.setText(Utils.formatDate(bodyEvents.get(0).time_created,
                    bodyEvents.get(0).details.tz));
            endTimeText.setText(Utils.formatDate(bodyEvents.get(bodyEvents.size() - 1).time_created,
                    bodyEvents.get(bodyEvents.size() - 1).details.tz));
        } else {
            // With no history both labels show the current time.
            String timeString =
                    DateFormat.getTimeFormat(getActivity()).format(calendar.getTimeInMillis());
            startTimeText.setText(timeString);
            endTimeText.setText(timeString);
        }

        recordingView = (WeightRecordingView) rootView.findViewById(R.id.ada);
        recordingView.setEvents(bodyEvents);
        recordingView.setVisibility(View.VISIBLE);

        getUpActivity().setActionBarTitleRes(R.string.Hb);
        initWeightPickers();
        initBodyFatPickers();
        initTimePicker();

        isDirty = false;
    }

    private void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public void saveEvent(BodyEvent body) {
        // Sets bit 4 of sync_state, assigns a local xid, saves and asks UPService to sync. The
        // activity is closed here unless Utils.sandboxMode is set, which saveWeight does when the
        // BMR warning is shown, so that dialog's button closes it instead.
        body.sync_state |= 4;
        body.setLocalXid();
        body.save();
        UPService.triggerSync();

        if (!Utils.sandboxMode) {
            getActivity().finish();
        }
    }

    /**
     * Not cancelable by Back: the positive button leaves without saving, the negative one only
     * closes the dialog.
     */
    public void showDiscardDialog() {

        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.gy);
        alertDialogBuilder.setMessage(getString(R.string.gz)).setCancelable(false).setPositiveButton(
                getString(R.string.va), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                }).setNegativeButton(getString(R.string.ba), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Shown by saveWeight when the logged weight would bring the estimated basal rate below
     * WeightUtils.maxCalorieTarget while the user's bmrDay is above it. Its only button finishes
     * the activity.
     */
    private void showWarningDialog() {
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
        alertDialogBuilder.setMessage(getString(R.string.DO)).setCancelable(false)
                .setPositiveButton(
                        getString(R.string.va), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                }
                );
        alertDialogBuilder.create().show();
    }

    /**
     * Maps picker's index to minute value.
     * @param idx the picker value
     * @return minute value
     */
    private int minuteLabelAt(int idx) {
        // Parses the label at that position, e.g. 7 gives "35", which parses to 35; idx must lie
        // in 0 to 11.
        return Integer.valueOf(MINUTE_LABELS[idx]);
    }

    /**
     * Maps minute value to picker's index.
     * @param minute minute value
     * @return index of minute's picker
     */
    private int indexOfMinute(int minute) {
        // Linear search over the labels. A minute that is not a multiple of five returns 0, so
        // configureTimePicker rounds down before calling it.
        for (int idx = 0; idx < MINUTE_LABELS.length; ++idx) {
            if (minute == Integer.valueOf(MINUTE_LABELS[idx])) {
                return idx;
            }
        }
        return 0;
    }

    private void initWeightPickers() {
        weightText = (TextView) rootView.findViewById(R.id.WS);
        updateWeightText();

        weightArrow = (ImageView) rootView.findViewById(R.id.tZ);
        weightDrawer = rootView.findViewById(R.id.acZ);

        //noinspection ConstantConditions
        weightIntPicker = (NumberPicker) rootView.findViewById(R.id.adf);
        weightDecimalPicker = (NumberPicker) rootView.findViewById(R.id.acU);
        unitPicker = (NumberPicker) rootView.findViewById(R.id.acY);

        // The picker is left out of its parent's state saving but keeps its own, so each picker
        // restores its position independently.
        weightIntPicker.setSaveFromParentEnabled(false);
        weightIntPicker.setSaveEnabled(true);

        weightDecimalPicker.setSaveFromParentEnabled(false);
        weightDecimalPicker.setSaveEnabled(true);

        unitPicker.setSaveFromParentEnabled(false);
        unitPicker.setSaveEnabled(true);

        WidgetUtil.disableTextInput(weightIntPicker);

        weightIntPicker.setOnValueChangedListener(weightChangeListener);
        weightIntPicker.setOnTouchListener(scrollLockListener);

        WidgetUtil.disableTextInput(weightDecimalPicker);
        // Positions 0 to 9 match the ten DECIMAL_LABELS.
        weightDecimalPicker.setMaxValue(10 -1);
        weightDecimalPicker.setMinValue(0);
        weightDecimalPicker.setDisplayedValues(DECIMAL_LABELS);
        weightDecimalPicker.setOnValueChangedListener(weightChangeListener);
        weightDecimalPicker.setOnTouchListener(scrollLockListener);

        WidgetUtil.disableTextInput(unitPicker);
        // Two positions, 0 for pounds and 1 for the metric unit.
        unitPicker.setMaxValue(2 - 1);
        unitPicker.setMinValue(0);
        unitPicker.setDisplayedValues(UNIT_NAMES);
        unitPicker.setOnValueChangedListener(weightChangeListener);
        unitPicker.setOnTouchListener(scrollLockListener);

        // Ranges are set before the pickers are seeded so the seeded values fall inside them.
        updateWeightPickers();

        rootView.findViewById(R.id.acX).setOnClickListener(drawerClickListener);
    }

    private void updateWeightText() {
        // Both sources hold kilograms, so for non-metric users weight is converted to pounds below
        // and ends up in the user's display unit.
        if (isEdit && existingEvent != null) {
            weight = existingEvent.weight;
        } else {
            weight = User.getCurrent().basic_info().weight();
        }

        // For non-metric users the text uses R.string.Hg and pounds; for metric users it uses
        // R.string.Hf and kilograms, both with one decimal.
        if (!User.getCurrent().basic_info().isMetricUnit()) {
            weight = Common.kgToPounds(weight);
        }

        float weightLbs = weight;
        if (User.getCurrent().basic_info().isMetricUnit()) {
            if (isEdit) {
                // In edit mode the event's own weight is shown, the same value weight was just set
                // to for metric users.
                String weightKgString = String.format("%.1f", existingEvent.weight);
                weightText.setText(String.format(
                        getActivity().getString(R.string.Hf), weightKgString));
            } else {
                String weightString = String.format("%.1f", weightLbs);
                weightText.setText(String.format(
                        getActivity().getString(R.string.Hf), weightString));
            }
        } else {
            if (isEdit) {
                String weightKgString = String.format("%.1f", Common.kgToPounds(
                        existingEvent.weight));
                weightText.setText(String.format(
                        getActivity().getString(R.string.Hg), weightKgString));
            } else {
                String weightString = String.format("%.1f", weightLbs);
                weightText.setText(String.format(getActivity().getString(R.string.Hg), weightString));
            }
        }
    }

    private void updateWeightPickers() {
        // The unit is chosen from the user's setting, not from weightUnit: metric gets position 1
        // and the kilogram range, everyone else position 0 and the pound range.
        if (User.getCurrent().basic_info().isMetricUnit()) {

            weightIntPicker.setMaxValue(MAX_WEIGHT_METRIC);
            weightIntPicker.setMinValue(MIN_WEIGHT_METRIC);
            unitPicker.setValue(1);

            if (isEdit) {
                int weightKg = Math.round(existingEvent.weight * 10) / 10;
                // Integer part and tenths go to separate pickers: 72.5 kg gives 72 and 5. The
                // value is rounded to the nearest tenth first, as in the text.
                int weightKgDecimal =
                        Math.round(existingEvent.weight * 10) % 10;
                weightIntPicker.setValue(weightKg);
                weightDecimalPicker.setValue(weightKgDecimal);
            } else {
                // weight is already in kilograms here, because updateWeightText only converts for
                // non-metric users.
                int weightKg = Math.round(weight * 10) / 10;
                int weightKgDecimal = Math.round(weight * 10) % 10;
                weightIntPicker.setValue(weightKg);
                weightDecimalPicker.setValue(weightKgDecimal);
            }

        } else {

            weightIntPicker.setMaxValue(MAX_WEIGHT_IMPERIAL);
            weightIntPicker.setMinValue(MIN_WEIGHT_IMPERIAL);
            unitPicker.setValue(0);

            if (isEdit) {
                // The event stores kilograms, so it is converted to pounds before the split, e.g.
                // 150.26 lb rounds to 1503 tenths, giving 150 and 3.
                float value = Common.kgToPounds(existingEvent.weight);
                int weightKg = Math.round(value * 10) / 10;
                int weightKgDecimal = Math.round(value * 10) % 10;
                weightIntPicker.setValue(weightKg);
                weightDecimalPicker.setValue(weightKgDecimal);
            } else {
                // weight was converted to pounds by updateWeightText.
                int weightKg = Math.round(weight * 10) / 10;
                int weightKgDecimal = Math.round(weight * 10) % 10;
                weightIntPicker.setValue(weightKg);
                weightDecimalPicker.setValue(weightKgDecimal);
            }
        }
    }

    /**
     * Pickers allow 0.0 to 99.9. In edit mode they and bodyFat are seeded from the event below.
     * Otherwise updateBodyFatText seeds them, but on the first inflation the pickers are not found
     * yet when it runs here, so only the text and bodyFat are set until onResume calls it again.
     */
    private void initBodyFatPickers() {
        bodyFatText = (TextView) rootView.findViewById(R.id.TA);
        updateBodyFatText();

        bodyFatArrow = (ImageView) rootView.findViewById(R.id.sc);
        bodyFatDrawer = rootView.findViewById(R.id.dx);
        bodyFatPicker = (NumberPicker) rootView.findViewById(R.id.dy);
        bodyFatDecimalPicker = (NumberPicker) rootView.findViewById(R.id.du);

        bodyFatPicker.setSaveFromParentEnabled(false);
        bodyFatPicker.setSaveEnabled(true);

        bodyFatDecimalPicker.setSaveFromParentEnabled(false);
        bodyFatDecimalPicker.setSaveEnabled(true);

        WidgetUtil.disableTextInput(bodyFatPicker);
        bodyFatPicker.setMaxValue(MAX_BODY_FAT_INT);
        bodyFatPicker.setMinValue(ZERO_INT);
        bodyFatPicker.setOnValueChangedListener(bodyFatChangeListener);
        bodyFatPicker.setOnTouchListener(scrollLockListener);
        WidgetUtil.disableTextInput(bodyFatDecimalPicker);

        bodyFatDecimalPicker.setMaxValue(DECIMAL_LABELS.length - 1);
        bodyFatDecimalPicker.setMinValue(0);
        bodyFatDecimalPicker.setDisplayedValues(DECIMAL_LABELS);
        bodyFatDecimalPicker.setOnValueChangedListener(bodyFatChangeListener);
        bodyFatDecimalPicker.setOnTouchListener(scrollLockListener);
        rootView.findViewById(R.id.dw).setOnClickListener(drawerClickListener);

        if (isEdit) {
            this.bodyFat = existingEvent.body_fat;
            // Rounded to tenths, then split: 18.26 gives 183 tenths, so 18 and 3.
            int bodyFat = Math.round(existingEvent.body_fat * 10) / 10;
            int bodyFatDecimal = Math.round(existingEvent.body_fat * 10) % 10;
            bodyFatPicker.setValue(bodyFat);
            bodyFatDecimalPicker.setValue(bodyFatDecimal);
        }
    }

    private void updateBodyFatText() {
        // In edit mode the event's value is shown. Otherwise the user preference's last logged
        // value is used; when it is 0 or the 1000 marker, the R.string.rT text is shown and the
        // pickers go to 0.0.
        if (isEdit) {
            String bodyFatString = String.format("%.1f", existingEvent.body_fat);
            bodyFatText.setText(bodyFatString);
        } else {
            UserPreference userPreference = UserPreference.fetchUserPreference();
            float lastLoggedBodyFat;
            if (userPreference != null) {
                lastLoggedBodyFat = userPreference.last_logged_body_fat;
            } else {
                // Marker for "no body fat logged yet"
                lastLoggedBodyFat = 1000.0F;
            }

            if (lastLoggedBodyFat != 1000.0F && lastLoggedBodyFat != ZERO_DOUBLE) {
                String bodyFatString = String.format("%.1f", lastLoggedBodyFat);
                bodyFatText.setText(bodyFatString);

                // Splits the value, rounded to the nearest tenth as in the text, into picker
                // positions: 23.5 gives 23 and 5.
                int bodyFat = Math.round(lastLoggedBodyFat * 10) / 10;
                int bodyFatDecimal = Math.round(lastLoggedBodyFat * 10) % 10;

                if (bodyFatDecimalPicker != null) {
                    bodyFatPicker.setValue(bodyFat);
                }

                if (bodyFatPicker != null) {
                    bodyFatDecimalPicker.setValue(bodyFatDecimal);
                }

                this.bodyFat = lastLoggedBodyFat;
            } else {

                // The bodyFat field is not changed here.
                bodyFatText.setText(getString(R.string.rT));

                if (bodyFatDecimalPicker != null) {
                    bodyFatPicker.setValue(ZERO_INT);
                }

                if (bodyFatPicker != null) {
                    bodyFatDecimalPicker.setValue(ZERO_INT);
                }
            }
        }
    }

    private void refreshCurrentTime() {
        // Compares at one-second resolution. Any difference resets the calendar to now, unless
        // there are unsaved changes, so a time picked before the fragment paused is kept. In edit
        // mode without unsaved changes, updateDateTimeText then restores the event's own time.
        if (!isDirty && calendar.getTimeInMillis() / 1000L != Calendar.getInstance().getTimeInMillis() / 1000L) {
            calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            updateDateTimeText();
        }
    }

    /**
     * On DENSITY_HIGH screens the picker is always 24-hour; elsewhere it follows the system's
     * 24-hour setting.
     */
    private void initTimePicker() {

        dateTimeText = (TextView) rootView.findViewById(R.id.UA);
        updateDateTimeText();

        timeArrow = (ImageView) rootView.findViewById(R.id.sI);
        timeDrawer = rootView.findViewById(R.id.yk);
        timePicker = (TimePicker) rootView.findViewById(R.id.yl);
        dayPicker = (NumberPicker) rootView.findViewById(R.id.yh);

        timePicker.setSaveFromParentEnabled(false);
        timePicker.setSaveEnabled(true);

        dayPicker.setSaveFromParentEnabled(false);
        dayPicker.setSaveEnabled(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        }

        configureTimePicker();
    }

    private void configureTimePicker() {

        // Seeded before timeChangeListener is attached, so setting the starting time does not mark
        // the fragment dirty.
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setOnTimeChangedListener(timeChangeListener);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        WidgetUtil.setTouchListenerOnPickers(timePicker, scrollLockListener);
        WidgetUtil.setMinuteValueChangeListener(timePicker, amPmChangeListener);

        WidgetUtil.disableTextInput(dayPicker);
        dayPicker.setFormatter(dateFormatter);
        // Values are day numbers turned into dates by dateFormatter, so the range is left open at
        // the top and starts at calendar's own day number.
        dayPicker.setMaxValue(Integer.MAX_VALUE);
        dayPicker.setMinValue(0);
        dayPicker.setOnValueChangedListener(dayChangeListener);
        dayPicker.setValue(ActivityUtil.getDayNumberFromCalendar(calendar));
        dayPicker.setOnTouchListener(scrollLockListener);
        rootView.findViewById(R.id.yj).setOnClickListener(drawerClickListener);

        // Modify the framework minute picker
        minutePicker = WidgetUtil.getMinutePicker(timePicker);
        if (minutePicker != null) {
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(MINUTE_LABELS.length - 1);
            minutePicker.setDisplayedValues(MINUTE_LABELS);
            minutePicker.setOnValueChangedListener(minuteChangeListener);
            int minute = calendar.get(Calendar.MINUTE);

            final int minuteValue;
            // Rounds down to the five-minute grid for display, e.g. minute 37 gives 35 and
            // position 7. calendar keeps 37, so minute-picker moves keep the two-minute offset (a
            // step to 40 gives 42) until the TimePicker listener sets the minute outright.
            if (minute % MINUTE_STEP != 0) {
                minuteValue = minute - minute % MINUTE_STEP;
            } else {
                minuteValue = minute;
            }
            minutePicker.setValue(indexOfMinute(minuteValue));
        }
    }

    private void updateDateTimeText() {

        if (isEdit && !isDirty) {
            // In edit mode the shown time is the event's time_updated, which saveWeight writes
            // back in seconds, until the user changes something.
            calendar.setTimeInMillis(existingEvent.time_updated * 1000L);
        }

        // Text is the formatted day number followed by the time in the device's time format.
        String dateTimeString = dateFormatter.format(
                ActivityUtil.getDayNumberFromCalendar(calendar)) + " " +
                DateFormat.getTimeFormat(getActivity()).format(calendar.getTimeInMillis());
        dateTimeText.setText(dateTimeString);
    }

    private void onBodyFatPickerChanged() {
        // Integer picker plus parsed tenths label, e.g. 23 and position 5 give 23.5. At 0.0 the
        // placeholder text is shown, but bodyFat is still 0 and is saved as 0.
        bodyFat = bodyFatPicker.getValue() + Double.parseDouble(
                DECIMAL_LABELS[bodyFatDecimalPicker.getValue()]);
        String bodyFatString = String.format("%.1f", bodyFat);

        if (bodyFatPicker.getValue() == 0 && bodyFatDecimalPicker.getValue() == 0) {
            bodyFatText.setText(getString(R.string.rT));
        } else {
            bodyFatText.setText(bodyFatString);
        }
    }

    private void onWeightPickerChanged() {

        // Picker positions are read as a value in the previous unit, weightUnit, before the range
        // changes. When the unit picker now differs, the value is converted, e.g. 68.0 kg moved to
        // position 0 becomes kgToPounds(68.0).
        weight = weightIntPicker.getValue() +
                Float.parseFloat(DECIMAL_LABELS[weightDecimalPicker.getValue()]);

        if (unitPicker.getValue() == 0 && weightUnit.equals(UNIT_NAMES[1])) {
            weight = Common.kgToPounds(weight);
        } else if (unitPicker.getValue() == 1 && weightUnit.equals(UNIT_NAMES[0])) {
            weight = Common.poundsToKg(weight);
        }

        String weightString = String.format("%.1f", weight);

        if (unitPicker.getValue() == 0) {
            weightIntPicker.setMaxValue(MAX_WEIGHT_IMPERIAL);
            weightIntPicker.setMinValue(MIN_WEIGHT_IMPERIAL);
            weightText.setText(String.format(
                    getActivity().getString(R.string.Hg), weightString));
        } else if (unitPicker.getValue() == 1) {
            weightIntPicker.setMaxValue(MAX_WEIGHT_METRIC);
            weightIntPicker.setMinValue(MIN_WEIGHT_METRIC);
            weightText.setText(String.format(
                    getActivity().getString(R.string.Hf), weightString));
        }

        // Tenths come from the last character of the formatted text minus '0' (48), e.g. "149.9"
        // gives 9.
        int lastCharacter = weightString.charAt(weightString.length() - 1) - 48;
        weightDecimalPicker.setValue(lastCharacter);
        // Whole part from the value rounded to tenths, matching the text: 149.96 rounds to 1500
        // tenths, giving 150, while the text reads "150.0" and the tenths picker gets 0.
        weightIntPicker.setValue(Math.round(weight * 10) / 10);
        // Updated last so the next change compares against the unit now shown.
        weightUnit = UNIT_NAMES[unitPicker.getValue()];
    }

    private boolean updateDateTimeAndCheckPast() {

        Calendar nowCalendar = Calendar.getInstance();
        // Returns whether calendar is not later than now; the text is refreshed either way.
        // Listeners ignore the result, and saveWeight refuses to save when it is false.
        boolean isValid = calendar.getTimeInMillis() <= nowCalendar.getTimeInMillis();

        String dateTimeString = dateFormatter.format(
                ActivityUtil.getDayNumberFromCalendar(calendar)) + " " +
                DateFormat.getTimeFormat(getActivity()).format(calendar.getTimeInMillis());
        dateTimeText.setText(dateTimeString);

        return isValid;
    }

    /**
     * Only dismisses; calendar is left as picked so the user can move it back.
     */
    private void showFutureDateDialog() {
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.GZ);
        alertDialogBuilder.setMessage(getString(R.string.GY))
                .setCancelable(false).setPositiveButton(getString(R.string.sh),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int dialogId) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.create().show();
    }

    private void showTimeDrawer() {

        // R.drawable.jp marks an open drawer and R.drawable.jm a closed one, in all the show and
        // hide methods below.
        timeArrow.setImageResource(R.drawable.jp);

        VerticalDrawerAnimator scrollHide = new VerticalDrawerAnimator(getResources(), 25);
        scrollHide.slideInAndScroll(rootView.findViewById(R.id.yj), timeDrawer, scrollView,
                timeDrawer);
    }

    // Scrolls and hides the weight drawer
    private void hideWeightDrawer(Runnable onComplete) {

        weightArrow.setImageResource(R.drawable.jm);

        VerticalDrawerAnimator scrollHide = new VerticalDrawerAnimator(getResources(), 25);
        // Unlike the other drawers, the weight drawer's hide and show also pass the time header
        // and time drawer views to the animator.
        scrollHide.scrollAndSlideOut(rootView.findViewById(R.id.acX), weightDrawer, scrollView, onComplete,
                new View[] { weightDrawer, rootView.findViewById(R.id.yj),
                        rootView.findViewById(R.id.yk) });
    }

    private void showBodyFatDrawer() {

        bodyFatArrow.setImageResource(R.drawable.jp);

        VerticalDrawerAnimator scrollHide = new VerticalDrawerAnimator(getResources(), 25);
        scrollHide.slideInAndScroll(rootView.findViewById(R.id.dw), bodyFatDrawer, scrollView,
                bodyFatDrawer);
    }

    private void hideBodyFatDrawer(Runnable onComplete) {

        bodyFatArrow.setImageResource(R.drawable.jm);

        VerticalDrawerAnimator scrollHide = new VerticalDrawerAnimator(getResources(), 25);
        scrollHide.scrollAndSlideOut(rootView.findViewById(R.id.dw), bodyFatDrawer, scrollView, onComplete,
                new View[] { bodyFatDrawer });
    }

    private void showWeightDrawer() {

        weightArrow.setImageResource(R.drawable.jp);

        VerticalDrawerAnimator scrollHide = new VerticalDrawerAnimator(getResources(), 25);
        scrollHide.slideInAndScroll(rootView.findViewById(R.id.acX), weightDrawer, scrollView,
                weightDrawer, rootView.findViewById(R.id.yj),
                rootView.findViewById(R.id.yk));
    }

    private void hideTimeDrawer(Runnable onComplete) {

        timeArrow.setImageResource(R.drawable.jm);

        VerticalDrawerAnimator scrollHide = new VerticalDrawerAnimator(getResources(), 25);
        scrollHide.scrollAndSlideOut(rootView.findViewById(R.id.yj), timeDrawer, scrollView, onComplete,
                new View[] {timeDrawer});
    }

    private void saveWeight() {
        // Also refreshes the date text. A time later than now leads to the future-date dialog and
        // nothing is saved.
        boolean isPast = updateDateTimeAndCheckPast();

        if (isPast) {
            // Events and the profile hold kilograms (updateWeightText reads them as such), so a
            // pound value is converted first.
            if (weightUnit.equals(getResources().getString(R.string.gt))) {
                weight = Common.poundsToKg(weight);
            }

            // When the user's bmrDay is above maxCalorieTarget but the basal rate estimated from
            // the new weight falls below it, the warning is shown and sandboxMode keeps saveEvent
            // from closing the activity before the dialog is read.
            float estimateBmr = Utils.getBasalRate(weight);
            if (User.getCurrent().basic_info().bmrDay() > WeightUtils.maxCalorieTarget() &&
                    estimateBmr < WeightUtils.maxCalorieTarget()) {
                showWarningDialog();
                Utils.sandboxMode = true;
            } else {
                Utils.sandboxMode = false;
            }

            // Edit path: only the event changes, with its time_updated set in seconds and saving
            // left to the host activity; the preferences and profile weight are not touched.
            if (isEdit) {
                existingEvent.weight = weight;
                existingEvent.body_fat = (float) bodyFat;
                existingEvent.time_updated = calendar.getTimeInMillis() / 1000L;
                ((LogWeightFragmentActivity) getActivity()).saveBodyEvent(existingEvent);
            } else {
                newEvent = new BodyEvent();
                newEvent.weight = weight;

                // A new reading also becomes the last logged body fat that updateBodyFatText
                // offers next time.
                UserPreference userPreference = UserPreference.fetchUserPreference();
                userPreference.last_logged_body_fat = (float) bodyFat;
                userPreference.save();

                newEvent.body_fat = (float) bodyFat;

                // time_created is stored in seconds since the epoch.
                newEvent.time_created = calendar.getTimeInMillis() / 1000L;
                saveEvent(newEvent);
                // The profile weight is updated in kilograms, so the next updateWeightText starts
                // from this reading.
                User.getCurrent().basic_info().weight = weight;
                User.getCurrent().saveSettings(false, true);
            }

            WidgetUtil.disableTextInput(weightIntPicker);
            WidgetUtil.disableTextInput(weightDecimalPicker);
            WidgetUtil.disableTextInput(unitPicker);
            // Clearing isDirty and refreshing the menu hides the save item again.
            setDirty(false);
            getActivity().invalidateOptionsMenu();
            // New readings close the activity here unless the BMR warning is open, whose button
            // closes it instead.
            if (!isEdit && !(User.getCurrent().basic_info().bmrDay() > WeightUtils.maxCalorieTarget() &&
                    estimateBmr < WeightUtils.maxCalorieTarget())) {
                getActivity().finish();
            }
        } else {
            showFutureDateDialog();
        }
    }
}
