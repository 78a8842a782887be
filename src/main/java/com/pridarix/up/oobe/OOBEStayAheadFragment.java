/*
 * Runs the first-launch goal setup as a single fragment whose ViewFlipper pages are walked forward
 * by onClick and backward by goToPreviousStep, with page positions held in index fields that
 * onCreateView shifts down by one when no band is connected. The sleep, step and weight sliders
 * write into shared fields (sleepGoalMinutes, stepGoal, displayWeight, weightGoalType,
 * goalEditing) that saveGoals later turns into the user's stored goals. On the push-notification
 * page, both buttons save the goals unless the activity came from goal editing, record the push
 * choice through setPushNotifications, and go home. An image pager with a breadcrumb is wired up
 * only once its page is reached or restored.
 */
package com.pridarix.up.oobe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gcm.GCMRegistrar;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.ui.BreadCrumbView;
import com.pridarix.up.ui.FlipperHelper;
import com.pridarix.up.ui.GoalSliderView;
import com.pridarix.up.ui.WeightGoalSliderView;
import com.pridarix.up.utils.Common;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightUtils;

import java.text.NumberFormat;

public class OOBEStayAheadFragment extends Fragment implements View.OnClickListener {

    /**
     * Supplies the two pager images; created once in onCreate and reattached to the ViewPager each
     * time setupPageListener runs.
     */
    ImagePagerAdapter pagerAdapter;
    BreadCrumbView breadCrumbView;

    private static final String LOG_TAG = "armstrong.oobe.OOBEStayAheadFragment";

    /**
     * Stays DISABLE_GOAL until a weight option is tapped, and saveGoals writes no body-weight goal
     * while it has that value.
     */
    private Utils.WeightGoalType weightGoalType = Utils.WeightGoalType.DISABLE_GOAL;

    private TextView descriptionText;
    private TextView titleText;
    private ViewFlipper flipper;
    private FlipperHelper flipperHelper;
    private Button nextButton;
    private ImageView backImage;
    private Button secondaryButton;
    private Button cancelButton;
    private LinearLayout loseWeightLayout;
    private LinearLayout maintainWeightLayout;
    private LinearLayout gainWeightLayout;
    private ImageView loseWeightIcon;
    private ImageView maintainWeightIcon;
    private ImageView gainWeightIcon;

    /**
     * Sleep goals run from 300 to 600 minutes (5 to 10 hours) in 30-minute slider steps; 390 marks
     * the low marker and 480 the default target.
     */
    private static final int MIN_SLEEP_MINUTES = 300;
    private static final int MAX_SLEEP_MINUTES = 600;
    private static final int MID_SLEEP_MINUTES = 390;
    private static final int DEFAULT_SLEEP_MINUTES = 480;

    /**
     * Step goals run from 2000 to 20000 in 500-step slider increments; 5500 marks the low marker
     * and 10000 the default target.
     */
    private static final int MIN_STEP_GOAL = 2000;
    private static final int MAX_STEP_GOAL = 20000;
    private static final int MID_STEP_GOAL = 5500;
    private static final int DEFAULT_STEP_GOAL = 10000;
    private static final int STEP_GOAL_INCREMENT = 500;
    private static final int SLEEP_STEP_MINUTES = 30;

    /**
     * Sleep goal in minutes, kept in step with the sleep slider: progress p maps to 300 + 30p.
     */
    private int sleepGoalMinutes;
    private int stepGoal;

    private TextView sleepGoalText;
    private TextView stepGoalText;
    private TextView optionLabelOne;
    private TextView optionLabelTwo;
    private ImageView optionIconOne;
    private ImageView optionIconTwo;

    private FrameLayout containerLayout;
    private RelativeLayout weightPanel;

    private WeightGoalSliderView weightSlider;
    private GoalSliderView sleepSlider ;
    private GoalSliderView stepSlider ;
    /**
     * Weight shown to the user, in kilograms or whole pounds depending on the unit setting;
     * saveGoals converts it back to kilograms.
     */
    private int displayWeight;
    /**
     * Stored user weight rounded to a whole number, in the same unit that computeDisplayWeight
     * converts with kgToLbs.
     */
    private int currentWeight;
    private TextView weightValueText;
    private float heightValue;
    private float bmrDay;

    private boolean bandConnected;
    private View rootView;
    private ViewPager viewPager;

    /**
     * Child positions of each page inside the flipper; onCreateView reassigns them so the same
     * comparisons work whether or not the band page is present.
     */
    private int firstPageIndex = 0;
    private int secondPageIndex = 1;
    private int thirdPageIndex = 2;
    private int fourthPageIndex = 3;
    private int fifthPageIndex = 4;
    private int sixthPageIndex = 5;
    private int seventhPageIndex = 6;
    private int eighthPageIndex = 7;

    /**
     * When true, saveGoals leaves the body-weight goal untouched even if a weight goal type was
     * chosen.
     */
    private boolean goalEditing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        JBLog.debug(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView, so one adapter instance outlives view
        // recreation.
        pagerAdapter = new ImagePagerAdapter();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


		/* Reset the view and the band state */
        rootView = null;
        // Cleared on every view creation so the page layout below reflects the band state at this
        // moment, not a previous one.
        bandConnected = false;

		/* Tracks whether a band is connected or not */
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {

            bandConnected = band.isConnected();

        }

		/* For oobe, pages will be different if user has a band */
        if (bandConnected) {

            // With a band, page 0 is the wearable page showing the band's image, so every later
            // page sits at its natural position.
            firstPageIndex = 0;
            secondPageIndex = 1;
            thirdPageIndex = 2;
            fourthPageIndex = 3;
            fifthPageIndex = 4;
            sixthPageIndex = 5;
            seventhPageIndex = 6;
            eighthPageIndex = 7;
            rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.oobe_stay_ahead_band, null);
            int bandImageRes = BandUtils.getBandImageResource(band.getBandType());
			final ImageView bandImageView = (ImageView) rootView.findViewById(R.id.band_image);
			bandImageView.setImageResource(bandImageRes);

        } else {

            // Without a band the layout has no wearable page, so each later page moves down by
            // one; firstPageIndex keeps 0, and the bandConnected test in onClick stops it from
            // matching.
            secondPageIndex = 0;
            thirdPageIndex = 1;
            fourthPageIndex = 2;
            fifthPageIndex = 3;
            sixthPageIndex = 4;
            seventhPageIndex = 5;
            eighthPageIndex = 6;
            rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.oobe_stay_ahead, null);
        }


        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        flipperHelper = new FlipperHelper(getActivity(), flipper);



        nextButton = (Button) rootView.findViewById(R.id.next_button);
        backImage = (ImageView) rootView.findViewById(R.id.back_button);
        secondaryButton = (Button) rootView.findViewById(R.id.secondary_button);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        loseWeightLayout = (LinearLayout) rootView.findViewById(R.id.lose_weight_layout);
        maintainWeightLayout = (LinearLayout) rootView.findViewById(R.id.maintain_weight_layout);
        gainWeightLayout = (LinearLayout) rootView.findViewById(R.id.gain_weight_layout);
        loseWeightIcon = (ImageView) rootView.findViewById(R.id.lose_weight_icon);
        maintainWeightIcon = (ImageView) rootView.findViewById(R.id.maintain_weight_icon);
        gainWeightIcon = (ImageView) rootView.findViewById(R.id.gain_weight_icon);

        // The fragment handles every button and weight-option click itself in onClick, dispatching
        // on view id.
        nextButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        loseWeightLayout.setOnClickListener(this);
        maintainWeightLayout.setOnClickListener(this);
        gainWeightLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);



        sleepSlider = (GoalSliderView)rootView.findViewById(R.id.sleep_slider) ;
        sleepSlider.setupForSleep();
        // Slider positions count 30-minute steps above the minimum: max (600-300)/30 = 10, low
        // marker (390-300)/30 = 3, default (480-300)/30 = 6.
        sleepSlider.setMax((MAX_SLEEP_MINUTES - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        sleepSlider.setLowMarker((MID_SLEEP_MINUTES - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        sleepSlider.setTargetMarker((DEFAULT_SLEEP_MINUTES - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        sleepGoalMinutes = DEFAULT_SLEEP_MINUTES;
        sleepSlider.setProgress((sleepGoalMinutes - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        // The listener is attached after setProgress, so the initial position does not reach
        // updateSleepText before sleepGoalText is looked up further down.
        sleepSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int value, boolean arg2) {

                // Converts slider position back to minutes, e.g. position 4 gives 300 + 4*30 = 420
                // minutes.
                sleepGoalMinutes = MIN_SLEEP_MINUTES +
                        (value * SLEEP_STEP_MINUTES);

                updateSleepText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }
        });

        stepSlider = (GoalSliderView)rootView.findViewById(R.id.step_slider) ;

        // Step slider positions count 500-step increments: max (20000-2000)/500 = 36, low marker
        // 7, default target 16.
        stepSlider.setMax((MAX_STEP_GOAL - MIN_STEP_GOAL) / STEP_GOAL_INCREMENT);
        stepSlider.setupForSteps();
        stepSlider.setLowMarker((MID_STEP_GOAL - MIN_STEP_GOAL) / STEP_GOAL_INCREMENT);
        stepSlider.setTargetMarker((DEFAULT_STEP_GOAL - MIN_STEP_GOAL) / STEP_GOAL_INCREMENT);
        stepGoal = DEFAULT_STEP_GOAL;

        stepSlider.setProgress((stepGoal - MIN_STEP_GOAL) / STEP_GOAL_INCREMENT);
        stepSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int value, boolean arg2) {

                // Position 16 gives 2000 + 16*500 = 10000 steps.
                stepGoal = MIN_STEP_GOAL +
                        (value * STEP_GOAL_INCREMENT);

                updateStepText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Must run before the weight slider is configured, because setRange below needs
        // heightValue and currentWeight.
        loadUserMetrics();
        computeDisplayWeight();


		/* Weight metrics */
        containerLayout = (FrameLayout) rootView.findViewById(R.id.container_layout) ;
        weightPanel = (RelativeLayout) rootView.findViewById(R.id.weight_panel) ;
        weightPanel.setVisibility(View.VISIBLE);

        descriptionText = (TextView) rootView.findViewById(R.id.description_text);
        titleText = (TextView) rootView.findViewById(R.id.title_text);
        weightValueText = (TextView) rootView.findViewById(R.id.weight_value_text);

        weightValueText.setTextColor(getResources().getColor(android.R.color.black));
        titleText.setTextColor(getResources().getColor(android.R.color.black));
        descriptionText.setTextColor(getResources().getColor(android.R.color.black));
        ((TextView)rootView.findViewById(R.id.weight_header_text)).setTextColor(getResources().getColor(android.R.color.black));
        ((TextView)rootView.findViewById(R.id.weight_units_text)).setTextColor(getResources().getColor(android.R.color.black));
        ((TextView)rootView.findViewById(R.id.weight_caption_text)).setTextColor(getResources().getColor(android.R.color.black));
        ((TextView)rootView.findViewById(R.id.weight_footer_text)).setTextColor(getResources().getColor(android.R.color.black));


        rootView.findViewById(R.id.weight_extra_row).setVisibility(View.GONE);
        ((ImageView)rootView.findViewById(R.id.weight_panel_image)).setVisibility(View.GONE);

        weightSlider = (WeightGoalSliderView)  rootView.findViewById(R.id.weight_slider) ;
        weightSlider.setMetric(User.getCurrent().basic_info().isMetricUnit());
        // The slider range is the healthy range for the user's height, with the current weight
        // passed as the starting point.
        weightSlider.setRange(WeightUtils.getMinHealthyWeight(heightValue),WeightUtils.getMaxHealthyWeight(heightValue), currentWeight);

        weightSlider.setEditable(true);
        computeDisplayWeight();
        updateWeightDisplay();

        sleepGoalText = (TextView) rootView.findViewById(R.id.sleep_goal_text);
        stepGoalText = (TextView) rootView.findViewById(R.id.step_goal_text);

        optionLabelTwo = (TextView) rootView.findViewById(R.id.option_label_two);
        optionIconTwo = (ImageView) rootView.findViewById(R.id.option_icon_two);

        optionLabelOne= (TextView) rootView.findViewById(R.id.option_label_one);
        optionIconOne = (ImageView) rootView.findViewById(R.id.option_icon_one);

        optionLabelOne.setBackgroundResource(R.drawable.option_label_background);
        optionLabelOne.setTextColor(getResources().getColor(android.R.color.white));
        optionIconOne.setImageResource(R.drawable.option_icon_checked);

        optionLabelTwo.setBackgroundResource(R.drawable.option_label_background);
        optionLabelTwo.setTextColor(getResources().getColor(android.R.color.white));
        optionIconTwo.setImageResource(R.drawable.option_icon_checked);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        breadCrumbView = (BreadCrumbView) rootView.findViewById(R.id.bread_crumb);
        // Two crumbs, matching the two images held by the pager adapter.
        breadCrumbView.setPageCount(2);

		/* Without a band the pager page comes first, so set it up right away */
        if (!bandConnected) {

            // With a band, this setup is deferred until the user leaves the wearable page (see
            // onClick) or a restore lands on the pager page.
            setupPageListener();

        }

        // Fills both goal labels with the defaults set above, now that the text views exist.
        updateSleepText();
        updateStepText();

		/*
		 * Restore our state if we can
		 */
        if (savedInstanceState != null) {
            // Restored last so the flipper and pager wiring created above are already in place.
            restoreState(savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        JBLog.debug(LOG_TAG, "onResume");
        super.onResume();

        // The page view event is keyed by this class's simple name.
        final String pageId = getClass().getSimpleName();

        SystemEvent.getPageViewEvent(pageId).save();

		/* In case user went back to change their weight */
        loadUserMetrics();
    }

    /**
     * Copies the current user's calorie, height and weight values into fields that the weight
     * pages read.
     */
    private void loadUserMetrics() {

        bmrDay = User.getCurrent().basic_info().bmrDay();
        heightValue = User.getCurrent().basic_info().height();
        currentWeight = Math.round(User.getCurrent().basic_info()
                .weight());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the visible flipper page is saved; slider values and button labels are not.
        outState.putInt("FLIPPER_INDEX", flipper.getDisplayedChild());
        super.onSaveInstanceState(outState);
    }

    /*
     * Restore from saved state
     */
    private void restoreState(Bundle restoreState) {
        // Jumps straight to the saved page and rebuilds the helper around the flipper.
        flipper.setDisplayedChild(restoreState.getInt("FLIPPER_INDEX"));
        flipperHelper = new FlipperHelper(getActivity(),
                flipper);

        // The pager page needs its adapter and breadcrumb listener reattached when it is the page
        // being restored.
        if (flipper.getCurrentView() == flipper.getChildAt(secondPageIndex)) {

            setupPageListener();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets WidgetUtil release the view tree built in onCreateView.
        WidgetUtil.releaseViews(getView());
    }

    @Override
    public void onClick(View v) {

        // Read once per click; the weight-option cases use its stored body weight as the slider's
        // starting goal.
        final User.UpGoals goals = User.getCurrent().up_goals();

        switch(v.getId() ) {

            case R.id.back_button:

                goToPreviousStep();
                break;

            case R.id.next_button:

                // The last page is checked first; every other page is matched by comparing the
                // current view with the child at the stored index.
                if (flipper.getCurrentView() == flipper.getChildAt(eighthPageIndex)) {

                    JBLog.debug(LOG_TAG, "PROCEED HOME");
                    ((LaunchActivity) getActivity()).gotoHome(true);
                }

				/* If we're displaying the wearable page, move on to the next */
                else if ((flipper.getCurrentView() == flipper.getChildAt(firstPageIndex)) & bandConnected) {

                    flipperHelper.showNext();
                    // The pager page is shown now, so its adapter and breadcrumb listener are
                    // attached here.
                    setupPageListener();

                } else if (flipper.getCurrentView() == flipper.getChildAt(secondPageIndex)) {

                    flipperHelper.showNext();

                } else if (flipper.getCurrentView() == flipper.getChildAt(thirdPageIndex)) {

                    // Integer division gives 390/60 = 6, the same marker position computed in
                    // onCreateView for the default goal.
                    sleepSlider.setTargetMarker((MID_SLEEP_MINUTES / 60));

                    // Listeners are replaced with ones that apply the same position-to-value
                    // formulas as those set in onCreateView.
                    sleepSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int value, boolean arg2) {

                            sleepGoalMinutes = MIN_SLEEP_MINUTES +
                                    (value * SLEEP_STEP_MINUTES);

                            updateSleepText();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Nothing to do;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // nothing to do
                        }
                    });

                    stepSlider.setTargetMarker((DEFAULT_STEP_GOAL - MIN_STEP_GOAL) / STEP_GOAL_INCREMENT);
                    stepSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int value, boolean arg2) {

                            stepGoal = MIN_STEP_GOAL +
                                    (value * STEP_GOAL_INCREMENT);

                            updateStepText();
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Nothing to do;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // nothing to do
                        }
                    });

                    nextButton.setText(getString(R.string.oobe_button_next));
                    // Marks that goals are being edited so saveGoals skips the weight goal unless
                    // a later step clears this flag.
                    goalEditing = true;
                    flipperHelper.showNext();

                } else if (flipper.getCurrentView() == flipper.getChildAt(fourthPageIndex)) {

                    secondaryButton.setVisibility(View.VISIBLE);
                    nextButton.setText(getString(R.string.oobe_button_done));
                    secondaryButton.setText(R.string.oobe_button_next);
                    secondaryButton.setTextColor(getResources().getColor(R.color.secondary_button_text));

                    goalEditing = true;

                    // Skips the weight pages and jumps to the push-notification page, now offering
                    // Done and a secondary Next.
                    flipperHelper.showNext(seventhPageIndex);

                } else if (flipper.getCurrentView() == flipper.getChildAt(fifthPageIndex)) {

                    secondaryButton.setVisibility(View.VISIBLE);
                    secondaryButton.setText(R.string.oobe_button_next);
                    nextButton.setText(getString(R.string.oobe_button_done));
                    secondaryButton.setTextColor(getResources().getColor(R.color.secondary_button_text));

                    // Clears the editing flag so the chosen weight goal is saved on the final
                    // page.
                    goalEditing = false;

                    flipperHelper.showNext(seventhPageIndex);

                } else if (flipper.getCurrentView() == flipper.getChildAt(sixthPageIndex)) {

                    nextButton.setText(getString(R.string.oobe_button_done));

                    goalEditing = false;

                    flipperHelper.showNext();

                } else if (flipper.getCurrentView() == flipper.getChildAt(seventhPageIndex)) {

                    // Registration and the enabled event happen only when push is supported.
                    // Saving goals and going home below happen either way.
                    if (ArmstrongApplication.getInstance().isPushSupported()) {
                        // Registers only when the device is not yet registered with the server, to
                        // avoid a second registration.
                        if (!GCMRegistrar.isRegisteredOnServer(getActivity())) {

                            JBLog.debug(LOG_TAG, "Push RESISTERING");
                            GCMClient.getInstance().register();

                        }

                        setPushNotifications(true);
                        SystemEvent.getPushNotificationsEvent("android.pushnotification.oobe_enabled").save();
                    }

                    //If we are not coming from Goals' edit flow
                    if (!LaunchActivity.fromGoalsEdit)
                        saveGoals();

                    goalEditing = false;

                    ((LaunchActivity) getActivity()).gotoHome(true);
                }

                break;

            // Moves forward one page without changing any goal state.
            case R.id.cancel_button:

                flipperHelper.showNext();
                break;


            case R.id.secondary_button:

                if (flipper.getCurrentView() == flipper.getChildAt(seventhPageIndex)) {

                    // Unregistration and the database write run off the UI thread; the goals save
                    // and navigation below do not wait for them.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            GCMClient.getInstance().unregister();
                            setPushNotifications(false);
                            SystemEvent.getPushNotificationsEvent("android.pushnotification.oobe_disabled").save();
                        }
                    }).start();

                    //If we are not coming from Goals' edit flow
                    if (!LaunchActivity.fromGoalsEdit)
                        saveGoals();

                    goalEditing = false;

                } else if ( flipper.getCurrentView() == flipper.getChildAt(fourthPageIndex)) {

                    // Skips the weight pages and goes to the push-notification page.
                    flipperHelper.showNext(seventhPageIndex);
                    break;

                }
                else if ( flipper.getCurrentView() == flipper.getChildAt(sixthPageIndex)) {

                    // Clears any highlighted weight option before moving on without a weight goal.
                    loseWeightIcon.setImageResource(R.drawable.lose_weight_icon);
                    maintainWeightIcon.setImageResource(R.drawable.maintain_weight_icon);
                    gainWeightIcon.setImageResource(R.drawable.gain_weight_icon);

                    nextButton.setText(getString(R.string.oobe_button_done));
                    flipperHelper.showNext();
                    break;
                }

                ((LaunchActivity) getActivity()).gotoHome(true);
                break;


            case R.id.lose_weight_layout:

                // A BMI under 18.5 blocks the lose-weight goal: a non-cancelable dialog is shown
                // and the flipper stays on the current page.
                if (WeightUtils.computeBmi(currentWeight, heightValue) < 18.5f) {

                    AlreadyUnderweightDialog dialog = new AlreadyUnderweightDialog();
                    dialog.show(getFragmentManager(),null);
                    dialog.setCancelable(false);

                } else {

                    weightGoalType = Utils.WeightGoalType.LOSE_WEIGHT;

                    // Starts the slider at the stored goal weight and attaches a listener that
                    // keeps displayWeight and the lose-weight text current.
                    weightSlider.setGoal(weightGoalType, goals.body.weight);
                    weightSlider.setOnSeekBarChangeListener(createWeightProgressListener());
                    weightSlider.setGoalType(Utils.WeightGoalType.LOSE_WEIGHT);

                    loseWeightIcon.setImageResource(R.drawable.lose_weight_icon_selected);
                    nextButton.setText(getString(R.string.oobe_button_set_goal));

                    secondaryButton.setVisibility(View.VISIBLE);

                    titleText.setText(R.string.weight_title_lose);

                    computeDisplayWeight();
                    String weightUnitString = formatWeightWithUnit(displayWeight);

                    String bmrDayString = String.valueOf(WeightUtils.getCalorieBudget(bmrDay) );

                    // Weeks are shown past seven days using integer division: 20 days becomes 2
                    // weeks, while exactly 7 stays as 7 days.
                    int days =  WeightUtils.getDaysToGoal(currentWeight,
                            Utils.WeightGoalType.LOSE_WEIGHT, currentWeight, bmrDay);

                    String daysString;

                    if (days > 7) {

                        days = days / 7;

                        daysString = getString(R.string.weight_time_weeks, days);

                    } else {

                        daysString = getString(R.string.weight_time_days, days);

                    }

                    String rangeDescriptionString = getString(R.string.weight_description_lose,
                            bmrDayString, weightUnitString, daysString,
                            buildWeightRangeText());

                    descriptionText.setText(rangeDescriptionString);

                    computeDisplayWeight();
                    updateWeightDisplay();

                    flipperHelper.showNext();
                }
                break;


            case R.id.maintain_weight_layout:

                weightGoalType = Utils.WeightGoalType.MAINTAIN_WEIGHT;
                weightSlider.setGoal(weightGoalType, goals.body.weight);
                // Maintaining weight needs no live updates, so any earlier weight listener is
                // removed and displayWeight no longer follows the slider.
                weightSlider.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) null);
                weightSlider.setGoalType(Utils.WeightGoalType.MAINTAIN_WEIGHT);
                maintainWeightIcon.setImageResource(R.drawable.maintain_weight_icon_selected);
                nextButton.setText(getString(R.string.oobe_button_set_goal));

                secondaryButton.setVisibility(View.VISIBLE);

                titleText.setText(R.string.weight_title_maintain);
                String rangeDescriptionString = getString(R.string.weight_description_maintain,
                        buildWeightRangeText());
                descriptionText.setText(rangeDescriptionString);

                computeDisplayWeight();
                updateWeightDisplay();
                flipperHelper.showNext();
                break;

            case R.id.gain_weight_layout:

                weightGoalType = Utils.WeightGoalType.GAIN_WEIGHT;

                weightSlider.setGoal(weightGoalType, goals.body.weight);
                // The gain text is static; this listener only updates displayWeight and the shown
                // number.
                weightSlider.setOnSeekBarChangeListener(createWeightProgressListener());
                weightSlider.setGoalType(Utils.WeightGoalType.GAIN_WEIGHT);
                gainWeightIcon.setImageResource(R.drawable.gain_weight_icon_selected);
                nextButton.setText(getString(R.string.oobe_button_set_goal));

                secondaryButton.setVisibility(View.VISIBLE);

                titleText.setText(R.string.weight_title_gain);
                String gainDescriptionString = getString(R.string.weight_description_gain,
                        buildWeightRangeText());
                descriptionText.setText(gainDescriptionString);

                computeDisplayWeight();
                updateWeightDisplay();
                flipperHelper.showNext();
                break;
        }

    }

    /**
     * Builds the healthy-range sentence from gender, units and the height-based minimum and
     * maximum, which are treated as kilograms.
     */
    private String buildWeightRangeText() {

        String gender;

        if (User.getCurrent().basic_info().isFemale()) {

            gender = getString(R.string.gender_female);

        } else {

            gender = getString(R.string.gender_male);

        }

        String units;

        if (User.getCurrent().basic_info().isMetricUnit()) {

            units = getString(R.string.unit_kg);

        } else {

            units = getString(R.string.unit_lbs);

        }

        float minLbs = WeightUtils.getMinHealthyWeight(heightValue);
        float maxLbs = WeightUtils.getMaxHealthyWeight(heightValue);

        // In pounds the bounds are converted and rounded to whole numbers; in kilograms the int
        // cast below drops the fraction, so 59.8 shows as 59.
        if (!User.getCurrent().basic_info().isMetricUnit()) {

            minLbs = (float) Math.round(Common.kgToLbs(minLbs));
            maxLbs = (float) Math.round(Common.kgToLbs(maxLbs));
        }

        String range = getString(R.string.healthy_weight_range, gender, (int) minLbs,
                units, (int) maxLbs, units);

        return (range);
    }

    /**
     * Joins a weight and unit label, e.g. 70 and "kg", into "70 kg"; it reads metric() rather than
     * isMetricUnit() to choose the unit.
     */
    private String formatWeightWithUnit(int weight) {
        String unitString;
        if (User.getCurrent().basic_info().metric() != 0)
            unitString = getString(R.string.unit_kg);
        else
            unitString = getString(R.string.unit_lbs);

        return (weight + " " + unitString);

    }

    private void updateWeightDisplay() {
        // Uses the default locale's number format, so grouping separators follow the device
        // settings.
        weightValueText.setText(NumberFormat.getNumberInstance().format(
                displayWeight));
        TextView unitsTextView = (TextView) rootView
                .findViewById(R.id.weight_units_text);

        if (User.getCurrent().basic_info().metric() != 0) {
            unitsTextView.setText(R.string.weight_label_kg);
        } else {
            unitsTextView.setText(R.string.weight_label_lbs);
        }
    }

    /**
     * Sets displayWeight from the stored weight, which is treated as kilograms: used as-is when
     * metric, converted to pounds otherwise, then rounded.
     */
    private void computeDisplayWeight() {

        if (User.getCurrent().basic_info().isMetricUnit()) {
            displayWeight = Math.round(User.getCurrent().basic_info().weight());
        } else {
            displayWeight = Math.round(Common.kgToLbs(User.getCurrent()
                    .basic_info().weight()));
        }
    }

    /**
     * Walks one step back, restoring labels and flags that the forward path changed; from the
     * first child it hands back to the activity.
     */
    public void goToPreviousStep() {
        if (flipper.getCurrentView() == flipper.getChildAt(0)) {

            ((LaunchActivity)getActivity()).goBack();

        } else if (flipper.getCurrentView() == flipper.getChildAt(seventhPageIndex)) {

            // Leaving the push page returns to the page that jumped there, restoring the editing
            // state that page had set.
            goalEditing = true;

            flipperHelper.showPrevious(fourthPageIndex);
            nextButton.setText(getString(R.string.oobe_button_next));
            secondaryButton.setVisibility(View.INVISIBLE);

        } else {

            if (flipper.getCurrentView() == flipper.getChildAt(fourthPageIndex)) {

                goalEditing = false;

                // Stepping back from this page clears the editing flag set on the way in.
                nextButton.setText(getString(R.string.oobe_button_start));

            } else if (flipper.getCurrentView() == flipper.getChildAt(fifthPageIndex)) {

                // Stepping back out of a weight page clears the highlighted weight option so a
                // fresh choice can be made.
                loseWeightIcon.setImageResource(R.drawable.lose_weight_icon);
                maintainWeightIcon.setImageResource(R.drawable.maintain_weight_icon);
                gainWeightIcon.setImageResource(R.drawable.gain_weight_icon);

                nextButton.setText(getString(R.string.oobe_button_next));

            } else if (flipper.getCurrentView() == flipper.getChildAt(sixthPageIndex)) {

                loseWeightIcon.setImageResource(R.drawable.lose_weight_icon);
                maintainWeightIcon.setImageResource(R.drawable.maintain_weight_icon);
                gainWeightIcon.setImageResource(R.drawable.gain_weight_icon);

                nextButton.setText(getString(R.string.oobe_button_next));
                secondaryButton.setVisibility(View.INVISIBLE);

            }

            // All cases in this branch, whether or not one of the pages above matched, step back
            // exactly one page.
            flipperHelper.showPrevious();
        }
    }

    /*
     * Update the sleep goal
     */
    public void updateSleepText() {
        // Splits minutes into hours and remainder, e.g. 420 gives 7 and 0; the format string may
        // hold markup, hence fromHtml.
        Spanned goalText = Html.fromHtml(getString(R.string.sleep_goal_format,
                sleepGoalMinutes / 60, sleepGoalMinutes % 60));
        sleepGoalText.setText(goalText);
    }

    public void updateStepText() {
        stepGoalText.setText(NumberFormat.getNumberInstance().format(stepGoal));

    }

    /**
     * The actual work that gets done on the final screen to save the information
     */
    private void saveGoals() {
        User current = User.getCurrent();

        // Converts the shown weight back to kilograms for storage when the user works in pounds.
        float displayedWeight = User.getCurrent().basic_info().metric() != 0? displayWeight : Common.lbsToKg(displayWeight);

        // Sleep goals are stored in seconds: 480 minutes becomes 28800.
        current.up_goals = new User.UpGoals(stepGoal, sleepGoalMinutes * 60, 0);

        if (((weightGoalType == Utils.WeightGoalType.LOSE_WEIGHT)
                || (weightGoalType == Utils.WeightGoalType.MAINTAIN_WEIGHT)
                || (weightGoalType == Utils.WeightGoalType.GAIN_WEIGHT)) && !goalEditing) {

            current.up_goals.body.weight_tracking = true;
            // Stores the enum's ordinal, so the persisted intent depends on the declaration order
            // of WeightGoalType.
            current.up_goals.body.weight_intent = weightGoalType.ordinal();
            current.up_goals.body.weight = displayedWeight;
        }

        // The server request and score update happen only if the local save reports success.
        if (current.saveGoals(true)) {

            new SettingsRequest.UpdateGoals(getActivity(), current.xid, null, false)
                    .execute();

			/* Put the new goals into today's stored score as well */
            Score score = Score.getScore(UserEventsSync.getDatefordaysback(0));
            if (score != null) {

                score.move.goals.steps[1] = current.up_goals().move.steps;
                score.sleep.goals.total[1] = current.up_goals().sleep.total;
                score.save();
            }
        }
    }

    /**
     * Sets the push flag on the in-memory user, then writes it to the matching database row inside
     * a transaction.
     */
    private void setPushNotifications(boolean push) {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {
            User user = User.getCurrent();
            user.allow_push_notification = push;

            // Reloads the row by xid so the update is applied to the stored record rather than the
            // in-memory user.
            user = User.builder.findByXid(db, user.xid);

            if (user != null) {

                user.allow_push_notification = push;

                if (User.builder.update(db, user, "xid")) {

                    // The transaction is marked successful only when the update succeeds;
                    // endTransaction in finally commits that case and rolls back any other,
                    // including exceptions.
                    db.setTransactionSuccessful();
                }
            }

        } finally {
            db.endTransaction();
        }
    }

    /**
     * Attaches the shared adapter and keeps the breadcrumb on the page currently being scrolled.
     */
    private void setupPageListener() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int pageNumber, float arg1, int arg2) {
                breadCrumbView.setCurrentPage(pageNumber);
            }

            public void onPageSelected(int pageNum) {
            }
        });

    }

    /**
     * Serves each image as a padded ImageView that also acts as the pager's key object for its
     * page.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private int[] pageImageIds = {
                R.drawable.oobe_pager_image_primary,
                R.drawable.oobe_pager_image_secondary,
        };

        @Override
        public int getCount() {
            return (pageImageIds.length);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself, so identity comparison
            // is enough.
            return (view == (ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int padding = 0;

            // Built with the application context rather than the activity.
            ImageView imageView = new ImageView(getActivity().getApplicationContext());

            padding = getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.pager_image_padding);

            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            imageView.setImageResource(pageImageIds[position]);
            ((ViewPager) container).addView(imageView, 0);
            return (imageView);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }

    /**
     * Creates a listener that copies slider progress into displayWeight, so progress values are in
     * the unit shown to the user.
     */
    private SeekBar.OnSeekBarChangeListener createWeightProgressListener() {
        return (new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean isUser) {
                displayWeight = progress;
                updateWeightDisplay();
                // Only the lose-weight goal shows a calorie budget and time estimate, which are
                // rebuilt for every new position.
                if (weightGoalType == Utils.WeightGoalType.LOSE_WEIGHT) {

                    String weightUnitString = formatWeightWithUnit(displayWeight);

                    String bmrDayString = String.valueOf(WeightUtils.getCalorieBudget(bmrDay));

                    // Estimates time from the chosen weight to the current weight; the result is
                    // shown in weeks past seven days, as on the first tap.
                    int days = WeightUtils.getDaysToGoal(displayWeight, Utils.WeightGoalType.LOSE_WEIGHT,
                            currentWeight, bmrDay);

                    String daysString;

                    if (days > 7) {

                        days = days / 7;
                        daysString = getString(R.string.weight_time_weeks, days);

                    } else {

                        daysString = getString(R.string.weight_time_days, days);

                    }

                    String rangeDescriptionString = getString(
                            R.string.weight_description_lose, bmrDayString, weightUnitString,
                            daysString, buildWeightRangeText());

                    descriptionText.setText(rangeDescriptionString);

                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Declared public static so the fragment manager can recreate it without an enclosing fragment
     * instance.
     */
    public static class AlreadyUnderweightDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getString(R.string.already_underweight_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // The only way to close this non-cancelable dialog; the
                                    // flipper page behind it is unchanged.
                                    dialog.cancel();
                                }
                            });

            return builder.create();
        }
    }

}
