/*
 * Drives a form for creating or editing a single workout: its sub-type, intensity, start date and
 * time, and duration. onCreate picks one of three sources for the initial values: intent extras
 * for a recovery entry, a workout stashed in the application under "workout", or a server fetch by
 * recovery xid. It then runs setupIntensity and initViews to fill the views and wire the
 * listeners. Touch, picker and dialog listeners write into shared fields (subType, intensity,
 * startCalendar, durationMinutes) and set the changed flag. Three expandable drawers (type pager,
 * intensity gauge, duration pickers) are kept mutually exclusive by the click listener.
 * saveWorkout turns the fields into a Workout record, saves it, optionally re-stashes it, triggers
 * a sync and finishes.
 */
package com.pridarix.up.move;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.UPService;
import com.pridarix.up.api.WorkoutRequest;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.VerticalDrawerAnimator;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import junit.framework.Assert;

/**
 * Lets the user enter or edit a workout's type, intensity, start time and duration.
 */
public class WorkoutSetupActivity extends UpActivity
{

    /**
     * Intent extra read in onCreate, defaulting to true; when false, an edited workout is not
     * stashed back into the application after saving.
     */
    public static final String CACHE_WORKOUT_KEY = "CACHE_WORKOUT";
    public static final int REQUEST_CODE = 17589;
    /** Result codes for onActivityResult method */
    public static final int RESULT_SAVED = 1;
    public static final int RESULT_DISCARDED = 2;

    private static final String TAG = "WorkoutSetupActivity";
    /**
     * Total workout length in whole minutes. It is set by setupDuration and the hour/minute
     * pickers and is never left at 0 by the picker listener. saveWorkout multiplies it by 60 to
     * get seconds.
     */
    private int durationMinutes;
    /**
     * Start instant of the workout. It stays null until setupStartTime runs, so the save menu item
     * is ignored while a server fetch is still pending.
     */
    private Calendar startCalendar;
    /**
     * Selected workout sub-type id, as listed in WorkoutTypePagerAdapter.workoutTypes, or 0 when
     * nothing matched.
     */
    private int subType;
    private ActivityPickerTouchListener pickerTouchListener;
    /**
     * Intensity on a 1 to 5 scale. It is kept in step with the gauge's clip level through
     * intensityToLevel and levelToIntensity.
     */
    private int intensity;
    /**
     * Created in onCreate on the UI thread, so runnables posted from the server fetch callback run
     * on that thread and may touch views.
     */
    private Handler handler;
    private WorkoutTypePagerAdapter typeAdapter;
    private WidgetUtil.DateFormatter dateFormatter;
    /**
     * Workout being edited. It stays null for a new entry and for the extras-only recovery path,
     * which makes saveWorkout build a fresh record.
     */
    private Workout workout = null;
    /**
     * Recovery xid from the intent. When non-empty it is copied onto the saved workout and forces
     * is_manual to false on edits; when non-null it stops setupStartTime from shifting the default
     * start back.
     */
    private String recoveryXid;
    /**
     * Sharing flag read from the current user in initViews and written to Workout.shared on save.
     */
    private boolean shareMove;

    private TextView startTimeLabel, dateText, typeLabel, intensityText, durationLabel, startTimeText, endTimeText;
    private ImageView workoutIcon, dateArrow, typeArrow, intensityArrow, durationArrow, intensityGauge;
    private View intensityDrawer, durationDrawer, typePagerContainer, timePickerContainer;
    private NumberPicker minutePicker, hourPicker, dayPicker;
    private TimePicker timePicker;
    private ProgressBar loadingIndicator;
    private ScrollView scrollView;
    /**
     * Number of days to move the default start time back, from the extra_param_days_back extra;
     * only used when there is no recovery xid.
     */
    private int daysBack = 0;
    private boolean cacheEnabled = true;
    /**
     * True once the user edits any field. initViews clears it after setup, and onBackPressed uses
     * it to decide whether to ask before leaving.
     */
    private boolean changed;

    /**
     * Shared by the type pager and all pickers. While a finger is down it stops the ScrollView
     * from intercepting, so vertical drags reach the picker instead of scrolling the page.
     * Returning false leaves the actual handling to the touched view.
     */
    private View.OnTouchListener drawerTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }

            // supply touch event to pager
            return false;
        }
    };

    /**
     * Turns vertical drags on the intensity drawer into a gauge level and an intensity. It returns
     * true so it keeps receiving the whole gesture.
     */
    private  View.OnTouchListener intensityTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                float touchY = motionEvent.getY();
                int gaugeHeight = intensityGauge.getHeight();
                // The level grows as the finger moves up, scaled to the 0 to 10000 range
                // ClipDrawable uses. Example: gauge height 400, touch y 100 gives
                // (400-100)*10000/400 = 7500, which levelToIntensity maps to 5. Touches above the
                // top give values over 10000, which still map to 5.
                float pctY = (gaugeHeight - touchY) * 10000 / gaugeHeight;
                LayerDrawable layerGauge = (LayerDrawable)intensityGauge.getDrawable();
                // Layer 1 of the gauge's LayerDrawable is cast to a ClipDrawable; its level
                // decides how much of the fill shows.
                ClipDrawable cd = (ClipDrawable) layerGauge.getDrawable(1);
                cd.setLevel((int) pctY);
                cd.invalidateSelf();
                intensity = levelToIntensity((int)pctY);
                intensityText.setText(ActivityUtil.getIntensityLabel(WorkoutSetupActivity.this, intensity));
                changed = true;
            }

            // handle touch event
            return true;
        }
    };

    /**
     * Handles touches on the type icons in the pager. A tap selects the touched type; a drag that
     * leaves the icon's bounds is treated as a swipe and selects nothing. One instance is created
     * per pager page.
     */
    private class ActivityPickerTouchListener implements View.OnTouchListener
    {
        /**
         * Bounds of the touched view in its own coordinates, captured on ACTION_DOWN and tested on
         * ACTION_MOVE.
         */
        private Rect touchBounds;
        private View selectedView = null;
        private MotionEvent downEvent = null;
        private boolean moved = false;

        public ActivityPickerTouchListener()
        {
        }

        public void setSelectedView(View selectedView)
        {
            this.selectedView = selectedView;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            boolean intercept = false;

            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                scrollView.requestDisallowInterceptTouchEvent(true);

                // The rectangle starts at 0,0 because MotionEvent.getX and getY are relative to
                // the view that received the event.
                touchBounds = new Rect(0,
                0,
                view.getWidth(),
                view.getHeight());
                moved = false;
                intercept = true;
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {
                // Once the finger leaves the icon, moved stays true for the rest of the gesture,
                // so the later ACTION_UP does not select.
                if (!(touchBounds.contains((int)motionEvent.getX(),
                    (int)motionEvent.getY())))
                {
                    // user has moved
                    moved = true;
                }
            }
            else if (action == MotionEvent.ACTION_UP)
            {
                // Only a tap that stayed inside the icon selects. The icon's tag must be the
                // ViewHolder set in instantiateItem.
                if (!moved)
                {
                    scrollView.requestDisallowInterceptTouchEvent(false);

                    WorkoutTypePagerAdapter.ViewHolder holder = (WorkoutTypePagerAdapter.ViewHolder) view.getTag();

                    subType = holder.typeId;
                    // Recomputes the adapter's selectedIndex from the sub-type, so pages
                    // instantiated later draw this icon as selected.
                    for (int i = 0; i < typeAdapter.workoutTypes.length; i++)
                    {
                        if (typeAdapter.workoutTypes[i] == subType) typeAdapter.selectedIndex = i;
                    }

                    // deselect all
                    typeAdapter.clearSelection();

                    // then select this one
                    view.setSelected(true);
                    holder.label.setTextColor(Color.WHITE);
                    typeLabel.setText(ActivityUtil.getSubTypeLabel(WorkoutSetupActivity.this, subType));

                    workoutIcon.setImageResource(ActivityUtil.getSubTypeIconRes(Integer.valueOf(subType)));

                    // The level is read before setImageResource replaces the gauge drawable with
                    // the sub-type's version, then written back, so the fill height stays where
                    // the user left it.
                    LayerDrawable layerGauge = (LayerDrawable)intensityGauge.getDrawable();
                    ClipDrawable cd = (ClipDrawable) layerGauge.getDrawable(1);
                    int level = cd.getLevel();
                    intensityGauge.setImageResource(ActivityUtil.getLevelIconRes(subType));
                    layerGauge = (LayerDrawable)intensityGauge.getDrawable();
                    cd = (ClipDrawable) layerGauge.getDrawable(1);
                    cd.setLevel(level);
                    cd.invalidateSelf();

                    selectedView = view;
                    changed = true;

                    // The tap is consumed; returning false on a drag lets the pager handle the
                    // swipe.
                    intercept = true;
                }
            }

            return intercept;
        }
    }

    /**
     * Only the currently selected value is formatted with string resource sb (values above 1) or
     * sa (0 and 1); the neighbouring values show bare digits.
     */
    NumberPicker.Formatter minuteFormatter = new NumberPicker.Formatter()
    {
        @Override
        public String format(int i)
        {
            if (i == minutePicker.getValue())
            {
                if (i > 1)
                {
                    return getString(R.string.sb, i);
                }
                else
                {
                    return getString(R.string.sa, i);
                }
            }
            else
            {
                return String.format("%d", i);
            }
        }
    };

    /**
     * Same pattern as the minute formatter, using string resources rZ and rY for the selected hour
     * value.
     */
    NumberPicker.Formatter hourFormatter = new NumberPicker.Formatter()
    {
        @Override
        public String format(int i)
        {
            if (i == hourPicker.getValue())
            {
                if (i > 1)
                {
                    return getString(R.string.rZ, i);
                }
                else
                {
                    return getString(R.string.rY, i);
                }
            }
            else
            {
                return String.format("%d", i);
            }
        }
    };

    /**
     * Rebuilds durationMinutes from both pickers whenever either one changes. The changed picker's
     * new value is used because the other is read back with getValue. Example: hours at 1 and
     * minutes moved to 30 gives 30 + 1*60 = 90.
     */
    private NumberPicker.OnValueChangeListener durationChangeListener = new NumberPicker.OnValueChangeListener()
    {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal)
        {
            if (numberPicker == minutePicker)
            {
                durationMinutes = newVal;

                durationMinutes += hourPicker.getValue() * 60;
            }
            else if (numberPicker == hourPicker)
            {
                durationMinutes = minutePicker.getValue();

                durationMinutes += newVal * 60;
            }

            // A zero total is not allowed: with both pickers at 0 the minute picker is forced to 1
            // and the duration becomes one minute.
            if (durationMinutes == 0)
            {
                minutePicker.setValue(1);
                durationMinutes = 1;
            }
            // The label is reset to black first and recoloured only when start plus duration lies
            // after now, so the warning colour clears itself once the end moves back into the
            // past.
            durationLabel.setTextColor(getResources().getColor(android.R.color.black));
            durationLabel.setText(getString(R.string.eL, durationMinutes / 60, (durationMinutes) % 60));
            endTimeText.setText(DateFormat.getTimeFormat(WorkoutSetupActivity.this).format(startCalendar.getTimeInMillis() + durationMinutes * 60 * 1000));
            if (isEndInFuture()) durationLabel.setTextColor(getResources().getColor(R.color.et));
            changed = true;
        }
    };

    /**
     * Dispatches clicks on the type, intensity, date, time and duration views. At most one drawer
     * is open at a time: if a different drawer is open, it is closed first and the requested one
     * opens from the close callback.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ImageView header = (ImageView) findViewById(R.id.rI);
            FrameLayout frame = (FrameLayout) findViewById(R.id.aO);
            // Before each click is handled, the frame with id aO is given the current height of
            // the header image with id rI.
            frame.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame.getLayoutParams();
            params.height = header.getHeight();
            frame.setLayoutParams(params);

            switch (view.getId())
            {
                // Type row. If it is closed, the code closes whichever other drawer is open and
                // opens the pager in the callback; if it is open, it just closes.
                case R.id.aeh:
                    // user has clicked activity type, toggle type drawer
                    if (typePagerContainer.getVisibility() != View.VISIBLE)
                    {
                        // close intensity drawer first if necessary
                        if (intensityDrawer.getVisibility() == View.VISIBLE)
                        {
                            closeIntensityDrawer(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    openTypeDrawer();
                                }
                            });
                        }
                        // close duration drawer first if necessary
                        else if (durationDrawer.getVisibility() == View.VISIBLE)
                        {
                            closeDurationDrawer(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    openTypeDrawer();
                                }
                            });
                        }
                        else
                        {
                            // open pager drawer
                            openTypeDrawer();
                        }
                    }
                    else
                    {
                        // close pager drawer
                        closeTypeDrawer(null);
                    }
                    break;
                case R.id.iV:
                    // user has clicked intensity value, toggle intensity drawer
                    // show intensity drawer
                    if (intensityDrawer.getVisibility() != View.VISIBLE)
                    {
                        // close pager drawer if necessary
                        if (typePagerContainer.getVisibility() == View.VISIBLE)
                        {
                            closeTypeDrawer(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    openIntensityDrawer();
                                }
                            });
                        }

                        // close duration drawer if necessary
                        else if (durationDrawer.getVisibility() == View.VISIBLE)
                        {
                            closeDurationDrawer(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    openIntensityDrawer();
                                }
                            });
                        }
                        else
                        {
                            // open intensity drawer
                            openIntensityDrawer();
                        }
                    }
                    else
                    {
                        // close intensity drawer
                        closeIntensityDrawer(null);
                    }
                    break;
                // handle clicking on date picker or time picker
                case R.id.Wh:
                case R.id.ty:
                case R.id.tx:
                case R.id.Wg:

                    // close pager drawer if necessary
                    if (typePagerContainer.getVisibility() == View.VISIBLE)
                    {
                        // Only the first open drawer found in the else-if chain is closed, and the
                        // empty runnables mean nothing else is chained after the animation.
                        closeTypeDrawer(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                            }
                        });
                    }

                    // close intensity drawer if necessary
                    else if (intensityDrawer.getVisibility() == View.VISIBLE)
                    {
                        closeIntensityDrawer(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                            }
                        });
                    }

                    // close duration drawer if necessary
                    else if (durationDrawer.getVisibility() == View.VISIBLE)
                    {
                        closeDurationDrawer(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                            }
                        });
                    }

                    // Ids ty and Wh open the time dialog; tx and Wg open the date dialog. The
                    // dialog opens straight away, without waiting for the drawer to finish
                    // closing.
                    if (view.getId() == R.id.ty ||
                    view.getId() == R.id.Wh)
                    {
                        showTimePickerDialog();
                    }
                    else
                    {
                        showDatePickerDialog();
                    }
                    break;
                // Duration row, toggled with the same close-then-open rule as the other drawers.
                case R.id.iw:
                    // user has clicked duration, toggle duration drawer
                    if (durationDrawer.getVisibility() != View.VISIBLE)
                    {
                        // close pager drawer if necessary
                        if (typePagerContainer.getVisibility() == View.VISIBLE)
                        {
                            closeTypeDrawer(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    openDurationDrawer();
                                }
                            });
                        }

                        // close intensity drawer if necessary
                        else if (intensityDrawer.getVisibility() == View.VISIBLE)
                        {
                            closeIntensityDrawer(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    openDurationDrawer();
                                }
                            });
                        }
                        else
                        {
                            openDurationDrawer();
                        }
                    }
                    else
                    {
                        // close duration drawer
                        closeDurationDrawer(null);
                    }
                    break;
            }
        }
    };

    /**
     * Applies a time chosen in the dialog to startCalendar, keeps the date, clamps to now and
     * refreshes the start label, start and end texts and the duration colour.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
        {
            // The check uses the dialog's own TimePicker parameter, not the inline field; the time
            // is applied only while that picker is on screen.
            if (timePicker.isShown())
            {
                // The hour and minute are set on a copy that holds the same instant, and the
                // resulting instant is written back into startCalendar.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(startCalendar.getTimeInMillis());
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                startCalendar.setTimeInMillis(c.getTimeInMillis());
                // A time later than now is pulled back to now, so a workout can never start in the
                // future.
                clampStartToNow();
                changed = true;
                startTimeLabel.setText(DateFormat.getTimeFormat(WorkoutSetupActivity.this).format(startCalendar.getTimeInMillis()));
                startTimeText.setText(DateFormat.getTimeFormat(WorkoutSetupActivity.this).format(startCalendar.getTimeInMillis()));
                endTimeText.setText(DateFormat.getTimeFormat(WorkoutSetupActivity.this).format(startCalendar.getTimeInMillis() + durationMinutes * 60 * 1000));
                if (isEndInFuture()) durationLabel.setTextColor(getResources().getColor(R.color.et));
                else durationLabel.setTextColor(getResources().getColor(android.R.color.black));
            }
        }
    };

    /**
     * Applies a chosen date and then opens the time dialog straight away, so picking a date always
     * leads into picking a time.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
        {
            if (datePicker.isShown())
            {
                // Calendar.MONTH is zero-based, as the date dialog reports it, so the month value
                // is stored as is.
                startCalendar.set(Calendar.YEAR, year);
                startCalendar.set(Calendar.MONTH, month);
                startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                clampStartToNow();
                changed = true;
                dateText.setText(dateFormatter.format(ActivityUtil.getDayNumberFromCalendar(startCalendar)));
                showTimePickerDialog();
                startTimeText.setText(DateFormat.getTimeFormat(WorkoutSetupActivity.this).format(startCalendar.getTimeInMillis()));
                endTimeText.setText(DateFormat.getTimeFormat(WorkoutSetupActivity.this).format(startCalendar.getTimeInMillis() + durationMinutes * 60 * 1000));
                if (isEndInFuture()) durationLabel.setTextColor(getResources().getColor(R.color.et));
                else durationLabel.setTextColor(getResources().getColor(android.R.color.black));
            }
        }
    };

	/**
	 * The superclass is not called, so the saved state of the view hierarchy is never restored;
	 * every field is rebuilt in onCreate from the intent and the stashed workout.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// saved instance state is ignored
	}
	
    /**
     * Chooses the initial data source. A recovery xid without a sub_type extra uses the
     * extras-only path; a stashed workout or none goes straight to the views; a recovery xid with
     * a sub_type and no stash triggers a server fetch that fills the views later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Workout setup has a transparent action bar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStatusBarColor(getResources().getColor(R.color.hR));

        int actionBarHeight = getActionBarHeight();

        // The layout is padded by the action bar height because the action bar is made transparent
        // and would otherwise cover the top of the content.
        View upView = getLayoutInflater().inflate(R.layout.U, null);
        // need to pad for action bar
        upView.setPadding(upView.getPaddingLeft(), actionBarHeight + upView.getPaddingTop(), upView.getPaddingRight(), upView.getPaddingBottom());
        setContentView(upView);

        // Set title
        setActionBarTitleResWithColor(R.string.Vz, false);

        handler = new Handler();

        scrollView        =  (ScrollView) findViewById(R.id.JS);
        workoutIcon = (ImageView) findViewById(R.id.rH);
        startTimeText = (TextView)findViewById(R.id.WA);
        endTimeText = (TextView)findViewById(R.id.Wz);
        loadingIndicator = (ProgressBar) findViewById(R.id.bb);

        dateFormatter = new WidgetUtil.DateFormatter(getString(R.string.rA));
        Intent starter  = getIntent();
        // -1 marks a missing sub_type extra; it separates the extras-only recovery path from the
        // server fetch path.
        int subtypeStartIntent = starter.getIntExtra("sub_type", -1);
		recoveryXid = starter.getStringExtra("recovery_xid");
        
        // The extras start_time and end_time are treated as epoch seconds: setupStartTime
        // multiplies time_created by 1000 and setupDuration divides the difference by 60. Example:
        // a difference of 1800 gives 30 minutes.
        if(recoveryXid != null && subtypeStartIntent == -1){
        	// re-construct the workout object from the intent extras instead of fetching it by xid
        	long timeCreated = starter.getLongExtra("start_time", -1);
            long timeCompleted = starter.getLongExtra("end_time", -1);
            String timeZone = starter.getStringExtra("time_zone");
            // If any of the three extras is missing, the code falls through to the normal path
            // below with the same recovery xid.
            if(timeCreated != -1 && timeCompleted != -1 && timeZone != null){
            	// The Workout is a local variable, so the field stays null and a save from here
            	// creates a new record that carries the recovery xid.
            	Workout workout = new Workout();
            	workout.details.tz = timeZone;
            	workout.time_created = timeCreated;
            	workout.time_completed = timeCompleted;
            	workout.sub_type = 0;
            	JBLog.debug(TAG, "timeCreated =" + timeCreated);
            	JBLog.debug(TAG, "timeCompleted =" + timeCompleted);
            	initViews(workout);
            	// A null argument makes the intensity default to 1. The early return also leaves
            	// cacheEnabled and daysBack at their defaults.
            	setupIntensity((Workout) null);
            	return;
            }
        }
        
        cacheEnabled = starter.getBooleanExtra(CACHE_WORKOUT_KEY, true);
        // days back will be 0 if not set
        daysBack = starter.getIntExtra("extra_param_days_back", 0);

        // takeValue is the counterpart of the stashValue call in saveWorkout under the same
        // "workout" key.
        workout = (com.pridarix.up.datamodel.Workout)ArmstrongApplication.getInstance().takeValue("workout");

        // Until the fetch completes, setupStartTime and the other setup methods have not run;
        // startCalendar stays null and the views keep their listeners unset.
        if (workout == null && recoveryXid != null && (subtypeStartIntent != -1))
        {
            // We have a recovery workout Xid, but no workout cached up.  Fetch it from the server.
			JBLog.debug(TAG, "getWorkoutFromServer ");
        	fetchWorkoutFromServer(recoveryXid, subtypeStartIntent);
        } else{
        	// setupIntensity needs only view lookups, so it can run before initViews here while
        	// the fetch path runs it afterwards.
        	setupIntensity(workout);
        	initViews(workout);
            if (workout != null)
            {
                workout.setUser(User.getCurrent());
            }
        }
    }

    /**
     * setupStartTime must run before setupDuration, because setupDuration formats the end time
     * from startCalendar. Each setup method looks up its own views and attaches clickListener.
     */
    private void initViews(com.pridarix.up.datamodel.Workout workoutMain) {
    	setupStartTime(workoutMain);

    	setupDuration(workoutMain);

    	setupWorkoutType(workoutMain);

    	shareMove = User.getCurrent().share_move();

    	// Cleared last, so values written while filling the form do not count as user edits.
    	changed = false;
	}

	/**
	 * Shows the loading indicator and queues a request for the workout by xid. The result is
	 * handled on the UI thread through handler.
	 */
	private void fetchWorkoutFromServer(String xid, final int subType)
	{
    	if (loadingIndicator != null) loadingIndicator.setVisibility(View.VISIBLE);

		WorkoutRequest.GetWorkoutFromServer task = new WorkoutRequest.GetWorkoutFromServer(this, xid, new TaskHandler<Workout>(this)
        {
            @Override
            public void handleResult(final Workout result, final ArmstrongTask<Workout> task)
            {
            	// handleResult is not assumed to run on the UI thread, so the view work is posted
            	// to the handler created in onCreate.
            	handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	if (loadingIndicator != null) loadingIndicator.setVisibility(View.GONE);
                        if (result != null)
                        {
                            // The sub-type from the intent replaces the one returned by the server
                            // before the views are filled.
                            result.sub_type = subType;
                            workout = result;

                            initViews(workout);
                        	setupIntensity(workout);

                        	if (workout != null) workout.setUser(User.getCurrent());
                        }
						else{

                            // A null result only hides the indicator and logs; startCalendar stays
                            // null, so the save item does nothing and back leaves without a
                            // prompt.
                            JBLog.debug(TAG, "workout from server is null");
                        }
                    }
                });
            }
        });

		task.enqueue();
	}

	/**
	 * Called after setContentView, so the default typeface is applied to the whole inflated tree
	 * once the layout is set.
	 */
	@Override
    public void onContentChanged()
    {
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create done menu item at top of actionbar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.C, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for the two handled items, so other items fall through as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = false;
        switch (item.getItemId())
        {
            case R.id.IJ:
                res = true;
                // Saving is skipped while startCalendar is still null, which happens until the
                // server fetch has filled the form.
                if (startCalendar != null) saveWorkout();
                break;
            case android.R.id.home:
                res = true;
                Intent intent = new Intent();
                // The result code passed here is the home item's id; onBackPressed may still show
                // the discard dialog before the activity finishes.
                setResult(item.getItemId(), intent);
                onBackPressed();
                break;
        }

        return res;
    }

    /**
     * Refuses to save while the end time lies after now and shows a dialog instead. Otherwise it
     * creates or updates the Workout from the form fields, saves it, updates the score for local
     * records, stashes edited workouts and finishes with RESULT_SAVED.
     */
    private void saveWorkout()
    {
        if (isEndInFuture())
        {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
            dialog.setTitle(R.string.ag);
            dialog.setMessage(R.string.rs);
            dialog.setCancelable(true);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            AlertDialog alert = dialog.create();
            alert.show();
        }
        else
        {
            // With no edited workout, a new local record is built: it gets a local xid, sync_state
            // bit 4, the current user, startCalendar's zone id, the last known location when one
            // exists, and is_manual set to true.
            Workout current = workout;
            if (current == null)
            {
                current = new com.pridarix.up.datamodel.Workout();
                current.setLocalXid();
                current.sync_state |= 4;
                current.setUser(User.getCurrent());
                // set the time zone for what is currently set on the device
                current.details.tz = startCalendar.getTimeZone().getID();
                current.background = false;
                // check to see if current location can be determined via last location
                Location location = LocationUtils.getLastLocation();
                if(location != null){
                	current.place_lat = location.getLatitude();
                	current.place_lon = location.getLongitude();
                }
                current.is_manual = true;
            }
            else
            {
                // An existing record gets sync_state bit 1 ORed in; its other flags are kept
                // unless a non-empty recovery xid clears is_manual.
                current.sync_state |= 1;
                // a workout with a recovery xid is not marked as manual
                if (recoveryXid != null && (!recoveryXid.isEmpty()))
                {
                    current.is_manual = false;
                }
            }

            current.is_complete = true;
            // Times are stored in seconds. Example: a start at 1,700,000,000,000 ms with 45
            // minutes gives time_created 1,700,000,000, time_completed 1,700,002,700 and
            // details.time 2700.
            current.time_created = startCalendar.getTimeInMillis() / 1000;
            current.time_completed = current.time_created + durationMinutes * 60;
            current.date = UserEventsSync.getDateForTime(current.time_created);
            current.type = "workout";
            current.details.time = current.time_completed - current.time_created;
            current.details.intensity = intensity;
            current.sub_type = subType;
            // The title reuses the duration label as currently displayed, followed by the literal
            // suffix " Workout".
            current.title = durationLabel.getText().toString() + " Workout";
            current.shared = shareMove;

            // Calories are computed from the sub-type, intensity, the user's height, weight, sex
            // flag and age, and the duration in seconds. This relies on the user set on the
            // workout, either above or in onCreate.
            current.details.calories = ActivityUtil.calculateCaloriesBurned(
                    subType,
                    intensity,
                    current.user().basic_info().height(),
                    current.user().basic_info().weight(),
                    !current.user().basic_info().isFemale(),
                    current.user().basic_info().age(),
                    durationMinutes * 60);

            if (recoveryXid != null && !recoveryXid.isEmpty()) current.recovery_xid = recoveryXid;
            current.save();
            // Only records still local get a score update; the toast text differs between the
            // local and the non-local case.
            if(current.isLocal()){
            	Score.updateScoreForWorkout(current);
                Toast.makeText(this, getResources().getString(R.string.sd), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, getResources().getString(R.string.se), Toast.LENGTH_SHORT).show();
            }
            // Only an edited workout is stashed back, and only when caching is enabled; a newly
            // created record never is.
            if (workout != null && cacheEnabled) ArmstrongApplication.getInstance().stashValue("workout", current);

            // triggerSync starts the upload of the saved record before the activity finishes.
            setResult(RESULT_SAVED, null);
            UPService.triggerSync();
            finish();
        }
    }

    /**
     * With no edits the activity closes at once; otherwise the user must confirm before changes
     * are dropped.
     */
    @Override
    public void onBackPressed()
    {
        if (changed) confirmDiscard();
        else finish();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The positive button finishes without
     * saving and the negative button only closes the dialog.
     */
    private void confirmDiscard()
    {
        // Ask the user whether to leave without saving the changes
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.gA);
        dialog.setMessage(getString(R.string.gB));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        })
            .setNegativeButton(getString(R.string.bb), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Inflates a spare pager page and measures it with unspecified specs (mode 0) to get its
     * natural height, which setupWorkoutType uses to size the ViewPager.
     */
    private int measurePageHeight()
    {
        View v = getLayoutInflater().inflate(R.layout.io, null);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));

        return v.getMeasuredHeight();
    }

    /**
     * Pages the selectable workout types six per page. Each page view is inflated once, kept in
     * pageViews and reused, so the selection state drawn on it survives paging.
     */
    public class WorkoutTypePagerAdapter extends PagerAdapter
    {
        /**
         * The order of this array is the order shown in the pager; selectedIndex refers to
         * positions in it.
         */
        private final int[] workoutTypes = {1, 3, 2, 4, 24, 27, 14, 6, 26, 7, 15, 19, 11, 13, 18, 23, 21, 22, 29};

        private final int iconIds[] = { R.id.pQ, R.id.pR, R.id.pS, R.id.pT, R.id.pU, R.id.pV };
        private final int labelIds[] = { R.id.wr, R.id.ws, R.id.wt, R.id.wu, R.id.wv, R.id.ww };
        /**
         * Rounds up the number of pages: 19 types over 6 slots gives ceil(3.17) = 4 pages, the
         * last holding one type.
         */
        private int pageCount = (int) Math.ceil(workoutTypes.length * 1.0 / 6);
        /**
         * Cache indexed by page position. destroyItem removes a page from the container but leaves
         * it here for reuse.
         */
        private View[] pageViews = new View[pageCount];

        private int selectedIndex;

        /**
         * Selects the first position whose type equals the given sub-type; -1 (as for sub-type 0,
         * which is not in the list) means nothing is selected.
         */
        public WorkoutTypePagerAdapter(int subtype)
        {

            for (int i = 0; i < workoutTypes.length; i++)
            {
                if (workoutTypes[i] == subtype)
                {
                    selectedIndex = i;
                    return;
                }
            }

            selectedIndex = -1;
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        /**
         * A cached page is just re-added. A new page gets its icons, labels, tags and selection
         * state filled in, with unused slots hidden.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            JBLog.debug(TAG, "instantiate item position = " + position);
            View pageView = null;

            Assert.assertNotNull(pageViews);

            if (pageViews[position] != null)
            {
                pageView = pageViews[position];
                container.addView(pageView, 0);
            }
            else
            {
                pageView = getLayoutInflater().inflate(R.layout.io, null);

                // Each new page gets its own listener, and the field keeps only the listener of
                // the most recently built page.
                pickerTouchListener = new ActivityPickerTouchListener();

                for (int i = 0; i < 6; i++)
                {
                    // Slot i of page p shows type p*6+i. Example: on page 3, slot 0 is index 18,
                    // the last type; slots 1 to 5 are hidden.
                    if (position * 6 + i < workoutTypes.length)
                    {
                        ImageView icon = (ImageView) pageView.findViewById(iconIds[i]);
                        TextView text = (TextView) pageView.findViewById(labelIds[i]);
                        icon.setImageResource(ActivityUtil.getSubTypeListIconRes(workoutTypes[position * 6 + i]));
                        icon.setOnTouchListener(pickerTouchListener);
                        icon.setTag(new ViewHolder(workoutTypes[position * 6 + i], text));
                        text.setText(ActivityUtil.getSubTypeLabel(WorkoutSetupActivity.this, workoutTypes[position * 6 + i]));
                        text.setTextSize(12);
                        WidgetUtil.applyCustomFont(text);

                        // The selected type is drawn with a selected icon and white label; every
                        // other type gets a deselected icon and black label.
                        if (selectedIndex == position * 6 + i)
                        {
                            icon.setSelected(true);
                            pickerTouchListener.setSelectedView(icon);
                            text.setTextColor(Color.WHITE);
                        }
                        else
                        {
                            icon.setSelected(false);
                            text.setTextColor(Color.BLACK);
                        }
                    }
                    else
                    {
                        // hide extra
                        ((ImageView) pageView.findViewById(iconIds[i])).setVisibility(View.GONE);
                        ((TextView) pageView.findViewById(labelIds[i])).setVisibility(View.GONE);
                    }
                }

                container.addView(pageView, 0);
                pageViews[position] = pageView;
            }

            return pageView;
        }

        /**
         * Resets every icon and label on all cached pages, including hidden slots, so only the
         * view marked selected afterwards looks selected.
         */
        void clearSelection()
        {
            for (View pageView : pageViews)
            {
                if (pageView == null) continue;

                for (int i = 0; i < 6; i++)
                {
                    final ImageView selectImageView = (ImageView) pageView.findViewById(iconIds[i]);
                    final TextView selectText = (TextView) pageView.findViewById(labelIds[i]);

                    selectImageView.setSelected(false);
                    selectText.setTextColor(Color.BLACK);
                }
            }
        }

        /**
         * Removes the page from the ViewPager without clearing pageViews, so instantiateItem can
         * add the same view again.
         */
        @Override
        public void destroyItem(View container, int position, Object view)
        {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == (View) object;
        }

        /**
         * Stored as each icon's tag, so a tap can recover the type id and recolour the label
         * beside the icon.
         */
        class ViewHolder
        {
            int typeId;
            TextView label;

            ViewHolder(int typeId, TextView label)
            {
                this.typeId = typeId;
                this.label = label;
            }
        }
    }

    /**
     * Lights up one of four indicator images for the current page and dims the rest; four matches
     * the page count of the current type list.
     */
    private void updatePageIndicator(int page)
    {

        ((ImageView) typePagerContainer.findViewById(R.id.gC)).setImageResource(page == 0 ? R.drawable.dG : R.drawable.dH);
        ((ImageView) typePagerContainer.findViewById(R.id.gD)).setImageResource(page == 1 ? R.drawable.dG : R.drawable.dH);
        ((ImageView) typePagerContainer.findViewById(R.id.gE)).setImageResource(page == 2 ? R.drawable.dG : R.drawable.dH);
        ((ImageView) typePagerContainer.findViewById(R.id.gF)).setImageResource(page == 3 ? R.drawable.dG : R.drawable.dH);
    }

    /**
     * Builds the type pager, selects the workout's sub-type (a missing or null sub-type counts as
     * 0), shows its icon and label, and wires the row click and pager touch listeners.
     */
    private void setupWorkoutType(Workout workout)
    {
        typeLabel = (TextView) findViewById(R.id.Xa);
        typeArrow = (ImageView) findViewById(R.id.ub);
        typePagerContainer = findViewById(R.id.aei);
        ViewPager pager = (ViewPager) typePagerContainer.findViewById(R.id.aej);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
        // The pager gets a fixed height equal to one measured page, taken from measurePageHeight.
        params.height = measurePageHeight();
        pager.setLayoutParams(params);
        typeAdapter = new WorkoutTypePagerAdapter(workout == null ? 0 : (workout.sub_type == null ? 0 : workout.sub_type));
        pager.setAdapter(typeAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                updatePageIndicator(position);
            }
        });

        // subType is derived with the same null handling as the adapter, so the field and the
        // pager selection agree.
        subType = workout != null ? (workout.sub_type == null ? 0 : workout.sub_type) : 0;
        workoutIcon.setImageResource(ActivityUtil.getSubTypeIconRes(Integer.valueOf(subType)));
        typeLabel.setText(ActivityUtil.getSubTypeLabel(this, subType));

        // The indicator starts on the first page even when the selected type sits on a later page.
        updatePageIndicator(0);

        findViewById(R.id.aeh).setOnClickListener(clickListener);
        // The pager uses drawerTouchListener so horizontal swipes are not cut off by the enclosing
        // ScrollView.
        findViewById(R.id.aej).setOnTouchListener(drawerTouchListener);
    }

    /**
     * Uses the workout's intensity, or 1 when there is no workout or no intensity value. It then
     * binds the intensity views and sets the gauge fill to match.
     */
    private void setupIntensity(Workout workout)
    {
        if (workout != null && workout.details.intensity != null)
        {
            intensity = workout.details.intensity;
        }
        else
        {
            intensity = 1;
        }

        intensityText = (TextView) findViewById(R.id.Ub);
        intensityText.setText(ActivityUtil.getIntensityLabel(this, intensity));
        intensityArrow = (ImageView) findViewById(R.id.so);
        intensityDrawer = findViewById(R.id.iY);
        intensityDrawer.setOnTouchListener(intensityTouchListener);
        intensityGauge  = (ImageView) findViewById(R.id.iX);
        findViewById(R.id.iV).setOnClickListener(clickListener);
        LayerDrawable layerGauge = (LayerDrawable)intensityGauge.getDrawable();
        ClipDrawable cd = (ClipDrawable) layerGauge.getDrawable(1);
        // The gauge starts at the level matching the stored intensity, so an untouched form shows
        // the saved value.
        cd.setLevel(intensityToLevel(intensity));
        cd.invalidateSelf();
    }

    /**
     * Starts from now, moved back one hour plus 24 hours per daysBack when no recovery xid is set.
     * Example: daysBack 2 gives 49 hours earlier. A workout with a positive time_created overrides
     * this with its own instant and zone.
     */
    private void setupStartTime(Workout workout)
    {
        startCalendar = new GregorianCalendar();

        // without a recovery xid, start an hour ago, moved back by the requested number of days
        if(recoveryXid == null)
        	startCalendar.add(Calendar.HOUR, -(1 + 24 * daysBack));

        // time_created is in seconds, hence the multiplication by 1000. Setting the zone changes
        // only how fields such as hour and day are read, not the instant.
        if (workout != null && workout.time_created > 0)
        {
            startCalendar.setTimeZone(TimeZone.getTimeZone(workout.details.tz));
            startCalendar.setTimeInMillis(workout.time_created * 1000);
        }

        startTimeText.setText(DateFormat.getTimeFormat(this).format(startCalendar.getTimeInMillis()));
        startTimeLabel = (TextView) findViewById(R.id.Wh);
        dateText = (TextView) findViewById(R.id.Wg);
        startTimeLabel.setText(DateFormat.getTimeFormat(this).format(startCalendar.getTimeInMillis()));
        dateText.setText(dateFormatter.format(ActivityUtil.getDayNumberFromCalendar(startCalendar)));
        dateArrow = (ImageView) findViewById(R.id.ty);
        timePickerContainer = findViewById(R.id.NL);
        timePicker = (TimePicker) findViewById(R.id.RC);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Screens reporting exactly 240 dpi always use the 24-hour view; others follow the system
        // 24-hour setting. showTimePickerDialog copies this mode into the dialog.
        if (metrics.densityDpi == 240)
        {
            timePicker.setIs24HourView(true);
        }
        else
        {
            timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
        }
        timePicker.setCurrentMinute(startCalendar.get(Calendar.MINUTE));
        timePicker.setCurrentHour(startCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        WidgetUtil.setTouchListenerOnPickers(timePicker, drawerTouchListener);

        dayPicker = (NumberPicker) findViewById(R.id.gX);
        WidgetUtil.disableTextInput(dayPicker);
        dayPicker.setFormatter(dateFormatter);
        // The day picker spans 0 to Integer.MAX_VALUE and holds the day number from ActivityUtil
        // for startCalendar, shown through dateFormatter.
        dayPicker.setMaxValue(Integer.MAX_VALUE);
        dayPicker.setMinValue(0);
        dayPicker.setValue(ActivityUtil.getDayNumberFromCalendar(startCalendar));
        dayPicker.setOnTouchListener(drawerTouchListener);

        findViewById(R.id.ty).setOnClickListener(clickListener);
        findViewById(R.id.Wh).setOnClickListener(clickListener);
        findViewById(R.id.tx).setOnClickListener(clickListener);
        findViewById(R.id.Wg).setOnClickListener(clickListener);
    }

    /**
     * Uses the workout's length when it has a positive start and a positive span, otherwise 60
     * minutes. It then sets the end text and label and splits the minutes across the hour and
     * minute pickers.
     */
    private void setupDuration(Workout workout)
    {
        if (workout != null && workout.time_created > 0 && workout.time_completed - workout.time_created > 0)
        {
            // Times are in seconds, so the span is divided by 60. Example: time_created 1000 and
            // time_completed 4600 give 3600 / 60 = 60 minutes.
            durationMinutes = (int) ((workout.time_completed - workout.time_created) / 60);
        }
        else
        {
            durationMinutes = 60;
        }

        endTimeText.setText(DateFormat.getTimeFormat(this).format(startCalendar.getTimeInMillis() + durationMinutes*60*1000));
        durationLabel = (TextView) findViewById(R.id.Ua);
        durationLabel.setText(getString(R.string.eL, durationMinutes / 60, (durationMinutes) % 60));

        durationArrow = (ImageView) findViewById(R.id.sn);
        durationDrawer = findViewById(R.id.ix);
        hourPicker = (NumberPicker) findViewById(R.id.oL);
        WidgetUtil.disableTextInput(hourPicker);
        // The pickers allow 0 to 23 hours and 0 to 59 minutes; the listener rejects a total of
        // zero.
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(hourFormatter);
        hourPicker.setOnValueChangedListener(durationChangeListener);
        hourPicker.setOnTouchListener(drawerTouchListener);
        // Example: 135 minutes puts the hour picker at 2 and the minute picker at 15.
        hourPicker.setValue(durationMinutes / 60);
        minutePicker = (NumberPicker) findViewById(R.id.AW);
        WidgetUtil.disableTextInput(minutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(minuteFormatter);
        minutePicker.setOnValueChangedListener(durationChangeListener);
        minutePicker.setOnTouchListener(drawerTouchListener);
        minutePicker.setValue(durationMinutes % 60);

        findViewById(R.id.iw).setOnClickListener(clickListener);
    }

    // maps an intensity (1-5) to a clip level of the gauge
    private static int intensityToLevel(int intensity)
    {
        int score;

        // Each value is chosen inside the matching band of levelToIntensity, so converting back
        // returns the same intensity. Example: 3 maps to 5000, which lies in the 4250 to 5749 band
        // for 3. Unknown values map to 0, which reads back as 1.
        switch (intensity)
        {
            case 1:
                score = 2500;
                break;
            case 2:
                score = 3250;
                break;
            case 3:
                score = 5000;
                break;
            case 4:
                score = 6250;
                break;
            case 5:
                score = 10000;
                break;
            default:
                score = 0;
                break;
        }

        return score;
    }

    // maps a clip level of the gauge to an intensity (1-5)
    private static int levelToIntensity(int score)
    {
        int intensity;

        // Bands: below 3000 is 1, below 4250 is 2, below 5750 is 3, below 7000 is 4, anything else
        // is 5. Negative levels fall in band 1.
        if (score < 3000)
        {
            intensity = 1;
        }
        else if (score < 4250)
        {
            intensity = 2;
        }
        else if (score < 5750)
        {
            intensity = 3;
        }
        else if (score < 7000)
        {
            intensity = 4;
        }
        else
        {
            intensity = 5;
        }

        return intensity;
    }

    /**
     * Compares the end instant (start plus duration in milliseconds) with the current time; it
     * drives the label colour and the save refusal.
     */
    private boolean isEndInFuture()
    {
        Calendar now = new GregorianCalendar();

        return startCalendar.getTimeInMillis() + durationMinutes * 60 * 1000 > now.getTimeInMillis();
    }

    /**
     * Pulls startCalendar back to now when it lies in the future and moves the inline day and time
     * pickers to match. Starts in the past are left alone.
     */
    private void clampStartToNow()
    {
        Calendar now = new GregorianCalendar();
        now.add(Calendar.MINUTE, 0);
        if (startCalendar.getTimeInMillis() > now.getTimeInMillis())
        {
            startCalendar.setTimeInMillis(now.getTimeInMillis());
            dayPicker.setValue(ActivityUtil.getDayNumberFromCalendar(startCalendar));
            timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        }
    }

    private void showTimePickerDialog()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startCalendar.getTimeInMillis());
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The dialog gets the time as minutes since midnight. Example: 14:30 gives 30 + 14*60 =
        // 870.
        MaterialUIUtils.createTimePickerDialog(this, R.style.hI, timeSetListener, minute + hour * 60, timePicker.is24HourView()).show();
    }

    private void showDatePickerDialog()
    {
        int year = startCalendar.get(Calendar.YEAR);
        int month = startCalendar.get(Calendar.MONTH);
        int day = startCalendar.get(Calendar.DAY_OF_MONTH);
        // The dialog is seeded from startCalendar's fields, with a zero-based month, and gets a
        // title string from the wD resource.
        MaterialUIUtils.createDatePickerDialog(this, R.style.hI, dateSetListener, year, month, day, getString(R.string.wD)).show();
    }

    /**
     * Switches the row arrow image and animates the pager closed. end runs when the animation
     * finishes, which is how the click listener opens the next drawer.
     */
    private void closeTypeDrawer(Runnable end)
    {
        typeArrow.setImageResource(R.drawable.jm);

        // The view list passed to the animator is the longest here: it holds the drawer plus the
        // intensity, time and duration views; the duration drawer passes only itself.
        VerticalDrawerAnimator animator = new VerticalDrawerAnimator(getResources(), 25);
        animator.scrollAndSlideOut(findViewById(R.id.aeh), typePagerContainer, scrollView, end,
            new View[]{typePagerContainer, findViewById(R.id.iV), findViewById(R.id.iY), findViewById(R.id.NK), findViewById(R.id.NL), findViewById(R.id.iw), findViewById(R.id.ix)});
    }

    /**
     * Mirror of closeTypeDrawer: switches the arrow to the other image and animates the pager in
     * with the same set of views.
     */
    private void openTypeDrawer()
    {
        typeArrow.setImageResource(R.drawable.jp);
        VerticalDrawerAnimator animator = new VerticalDrawerAnimator(getResources(), 25);
        animator.slideInAndScroll(findViewById(R.id.aeh), typePagerContainer, scrollView, typePagerContainer, findViewById(R.id.iV),
            findViewById(R.id.iY), findViewById(R.id.NK), findViewById(R.id.NL), findViewById(R.id.iw), findViewById(R.id.ix));
    }

    /**
     * Same close pattern for the intensity drawer; its view list holds the drawer plus the time
     * and duration views.
     */
    private void closeIntensityDrawer(Runnable end)
    {
        intensityArrow.setImageResource(R.drawable.jm);

        VerticalDrawerAnimator animator = new VerticalDrawerAnimator(getResources(), 25);
        animator.scrollAndSlideOut(findViewById(R.id.iV), intensityDrawer, scrollView, end,
            new View[]{intensityDrawer, findViewById(R.id.NK), findViewById(R.id.NL), findViewById(R.id.iw), findViewById(R.id.ix)});

    }

    /**
     * Opens the intensity drawer with the same views its close method moves.
     */
    private void openIntensityDrawer()
    {
        intensityArrow.setImageResource(R.drawable.jp);
        VerticalDrawerAnimator animator = new VerticalDrawerAnimator(getResources(), 25);
        animator.slideInAndScroll(findViewById(R.id.iV), intensityDrawer, scrollView, intensityDrawer, findViewById(R.id.NK),
            findViewById(R.id.NL), findViewById(R.id.iw), findViewById(R.id.ix));
    }

    /**
     * The duration drawer passes only itself to the animator.
     */
    private void closeDurationDrawer(Runnable end)
    {
        durationArrow.setImageResource(R.drawable.jm);

        VerticalDrawerAnimator animator = new VerticalDrawerAnimator(getResources(), 25);
        animator.scrollAndSlideOut(findViewById(R.id.iw), durationDrawer, scrollView, end,
            new View[]{durationDrawer});
    }

    /**
     * Opens the duration drawer with the same single-view list as its close counterpart.
     */
    private void openDurationDrawer()
    {
        durationArrow.setImageResource(R.drawable.jp);
        VerticalDrawerAnimator animator = new VerticalDrawerAnimator(getResources(), 25);
        animator.slideInAndScroll(findViewById(R.id.iw), durationDrawer, scrollView, durationDrawer);
    }
}
