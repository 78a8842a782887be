/*
 * Runs a multi-step onboarding screen held in a ViewFlipper. The user picks gender, height, weight
 * and birth date, sets sleep and step goals with sliders, and can choose a weight goal and a
 * profile photo; the screen then either signs up or saves an existing profile. A single onClick
 * dispatcher moves between flipper children by comparing the current view with the STEP_*
 * positions, and it switches which of the next, save and primary buttons is shown. Height and
 * weight units are kept equal: picking a unit for one converts the other. Saving writes to the
 * current User and then chains the settings, sharing, goals and image uploads, each starting the
 * next only on success.
 */
package com.pridarix.up.oobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.ArmstrongRequest;
import com.pridarix.up.api.ArmstrongTask;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.api.SignUpEmailOptionRequest;
import com.pridarix.up.api.SignUpRequest;
import com.pridarix.up.api.TaskHandler;
import com.pridarix.up.api.UploadProfilePictureRequest;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.Login;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.profile.ImagePickerActivity;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.settings.TermsOfServiceActivity;
import com.pridarix.up.ui.GoalSliderView;
import com.pridarix.up.ui.MultiNumberPicker;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.ui.WeightGoalSliderView;
import com.pridarix.up.utils.Common;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightUtils;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OOBEBandlessSignUPFragment extends UpFragment implements
    DialogInterface.OnClickListener, TextWatcher, View.OnClickListener,
    DatePicker.OnDateChangedListener{

    // Sleep duration slider values, in minutes
    private static final int SLEEP_MIN_MINUTES = 300;
    /**
     * A slider position p maps to p * SLEEP_STEP_MINUTES + SLEEP_MIN_MINUTES, so slider max 10
     * gives 600, mark 3 gives 390 and mark 6 gives the 480 default. Changing any of these values
     * means changing the slider marks set in onCreateView as well.
     */
    private static final int SLEEP_MAX_MINUTES = 600;
    private static final int SLEEP_MID_MINUTES = 390;
    private static final int SLEEP_DEFAULT_MINUTES = 480;
    private static final int SLEEP_STEP_MINUTES = 30;

    /**
     * Step goals use the same mapping as sleep, p * STEPS_STEP + STEPS_MIN, so slider max 36 gives
     * 20000, mark 7 gives 5500 and mark 16 gives the 10000 default.
     */
    private static final int STEPS_MIN = 2000;
    private static final int STEPS_MAX = 20000;
    private static final int STEPS_MID = 5500;
    private static final int STEPS_DEFAULT = 10000;
    private static final int STEPS_STEP = 500;

    /**
     * Values of meta.error_detail in a failed sign-up response; each one selects which error
     * dialog SignupRequestHandler shows.
     */
    private static final String ERROR_INVALID_EMAIL = "invalid_email";
    private static final String ERROR_INVALID_PASSWORD = "invalid_password";

    // Default values
    private static final int DEFAULT_HEIGHT_VALUE = 44;
    /**
     * Starting centimetre value used when the height unit is metric before any height has been
     * picked. DEFAULT_HEIGHT_VALUE is instead a position in MultiNumberPicker.imperialHeights and
     * is paired with unit 0.
     */
    private static final int DEFAULT_HEIGHT_CM = 173;
    /**
     * Weight defaults follow the unit: DEFAULT_WEIGHT_LB is used with unit 0, and
     * DEFAULT_WEIGHT_KG when the weight picker opens in metric before any weight was chosen.
     */
    private static final int DEFAULT_WEIGHT_LB = 150;
    private static final int DEFAULT_WEIGHT_KG = 68;

    // image picker request codes
    private static final int REQUEST_PHOTO_CAMERA = 4;
    /**
     * Request codes passed to ImagePickerActivity.start and matched in onActivityResult; both
     * camera and gallery results carry the cropped file path.
     */
    private static final int REQUEST_PHOTO_GALLERY = 5;
    private static final int REQUEST_PHOTO_EXTRA = 6;

    /**
     * Error detail on which the sign-up handler hands over to the sign-in dialog, prefilled with
     * the typed email.
     */
    public static final String AUTH_FAIL_ERROR = "auth_fail";

    private static final String TAG = "OOBEBandlessSignUPFragment";

    // First time user preference key
    public static String FIRST_TIME_USER_PREF = "first_time_user";
    
    /**
     * Rebuilt for each sign-up error dialog and kept only between building the dialog and showing
     * it.
     */
    AlertDialog.Builder errorDialogBuilder;
    
    private EditText bandNameField, firstNameField, emailField, passwordField;
    
    private ImageView emailOptInIcon;
    
    private Context themedContext;
    /**
     * Boxed Booleans that are compared with == true or == false. They are all set at the top of
     * onCreateView, before any listener is attached, so they hold a value whenever a listener
     * reads them.
     */
    private Boolean isGenderSelected, isMale, isHeightSelected, isWeightSelected;
    private TextView genderLabel, heightLabel,weightLabel, birthDateLabel;
    /**
     * Copied into basic.gender when saving. It is only ever "Female" or "Male", set by the gender
     * icons and by mToggleGender.
     */
    private String gender = "Female";
    /**
     * Canonical body values in meters and kilograms. The picker positions heightValue and
     * weightValue are derived from these whenever the unit changes.
     */
    private float heightMetric,weightKg;
    /**
     * Unit 0 means imperial (feet and inches, pounds); any other value means metric. heightValue
     * is an index into imperialHeights when imperial and a number of centimetres when metric.
     */
    private int heightValue, heightUnit = 0, weightValue, weightUnit = 0;
    
    /**
     * select profile photo
     */
    private ImageView profilePhoto;
    /**
     * Static, so the choice is shared across instances. 0 selects the camera and any other index
     * selects the gallery. It is reset to 0 each time the photo dialog opens, matching that
     * dialog's preselected item.
     */
    private static int selectedPhotoSource = 0;
    /**
     * Path of the cropped image. Null means no photo was picked, in which case the goals upload
     * completes sign-up without an image upload.
     */
    private String profileImagePath;

    // saves height unit when height is selected and
    // weight unit when weight is selected
    private int pendingUnit;
 	
    /**
     * Birth date in seconds since the epoch. 0 means no date was chosen: the save button then
     * stays disabled, and the date dialog opens about 30 years back.
     */
    private long birthEpochSeconds = 0;
    private DatePickerDialog birthDatePicker;
    /**
     * Date parts currently shown in the picker; the month is zero-based, as in Calendar.
     */
    private int  birthYear, birthMonth, birthDay;

    private TextView birthYearText, birthDateText, weightText, heightText;
    private ImageView maleIcon, femaleIcon;
    private Button nextButton, saveInfoButton, primaryButton;
    private ViewFlipper stepFlipper;
	private FrameLayout genderPanel, heightPanel, weightPanel, birthDatePanel;
    private Boolean emailOptIn, bandConnected;
    private View rootView = null;
    private Animation slideInAnimation, slideOutAnimation;
    private ProgressView progressView;
    private ImageView backButton;
    /**
     * Read from LaunchActivity. When true, the save and primary buttons save the profile instead
     * of moving to the next step.
     */
    private boolean fromLaunch;
    
    private TextView termsText;
    
    // Onboard step values 
    private int STEP_INTRO = 0;
    /**
     * Positions of the ViewFlipper children in the layout. Every step check compares
     * getCurrentView() with getChildAt of one of these, so they must match the order of the
     * children.
     */
    private int STEP_DETAILS = 1;
    private int STEP_GOALS = 2;
    private int STEP_WEIGHT = 3;
    private int STEP_SUMMARY = 4;
    private int STEP_FINAL = 5;
    
    private GoalSliderView sleepSlider;
    private GoalSliderView stepsSlider;
    /**
     * Kept in step with the slider positions by the slider listeners; applyGoals reads them when
     * the profile is saved.
     */
    private int sleepGoalMinutes;
    private int stepsGoal;
    private TextView sleepGoalText;
    private TextView stepsGoalText;
    
    private ImageView loseGoalIcon, maintainGoalIcon, gainGoalIcon;
    private FrameLayout goalPanel;
    private Button  goalNextButton;
    private RelativeLayout rootPanel;
    private LinearLayout loseOption, maintainOption,gainOption;
    private TextView  goalText,goalTitle,  currentWeightText;
    private WeightGoalSliderView weightSlider;
    /**
     * currentWeightDisplay is in the user's unit (kg or lbs) and follows the weight slider.
     * currentWeight is the stored weight in kg, rounded, and is set by loadBodyMetrics.
     */
    private int currentWeightDisplay, currentWeight;
    private float bmrDay, currentHeight;
    /**
     * Stays DISABLE_GOAL until a lose, maintain or gain option is picked; applyGoals stores weight
     * tracking only for those three.
     */
    private Utils.WeightGoalType goalType = Utils.WeightGoalType.DISABLE_GOAL;
    /**
     * Cleared when the primary button moves from the summary step to the final step, which stops
     * applyGoals from storing a weight goal.
     */
    private boolean trackWeight = true;
    private Button debugButton;
    private ScrollView scrollView;
    
    /**
     * Resets all selection state, inflates the layout, wires listeners and sliders, and finally
     * restores saved state if there is any. restoreState runs last so that saved values overwrite
     * the defaults set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	// Reset explicitly because field values survive on the fragment instance when its view is
	// created again.
	isGenderSelected = false;
	isHeightSelected = false;
	isWeightSelected = false;
	isMale = false;
	bandConnected = false;
	birthEpochSeconds = 0;
	emailOptIn = true;
	heightValue = DEFAULT_HEIGHT_VALUE;
	heightUnit = 0;
	weightValue = DEFAULT_WEIGHT_LB;
	weightUnit = 0;
	rootView = null;

	    // Creation of theme context wrapper

	    themedContext = new ContextThemeWrapper(this.getActivity(),
		    R.style.u);

	    // Inflate the root view
	   rootView = WidgetUtil
		    .inflate(getActivity(), R.layout.dw, null);
	    
	    // Casts the host activity, so this fragment only works inside LaunchActivity.
	    fromLaunch = ((LaunchActivity) getActivity()).isFromLaunch();

	    stepFlipper = (ViewFlipper) rootView.findViewById(R.id.By);
	    bandNameField = (EditText) rootView.findViewById(R.id.iC);
	    firstNameField = (EditText) rootView.findViewById(R.id.sf);
	    emailField = (EditText) rootView.findViewById(R.id.gQ);
	    passwordField = (EditText) rootView.findViewById(R.id.yU);
	    
	    // A single listener serves all four fields; onTextChanged enables the primary button only
	    // when none of them is blank.
	    firstNameField.addTextChangedListener(this);
	    bandNameField.addTextChangedListener(this);
	    emailField.addTextChangedListener(this);
	    passwordField.addTextChangedListener(this);
	     
	    scrollView = (ScrollView) rootView.findViewById(R.id.wJ);
	    // isGenderSelected was just set to false, so the gender icons are always wired at this
	    // point.
	    if(!isGenderSelected){
		    maleIcon = (ImageView) rootView.findViewById(R.id.rv);
		    maleIcon.setOnClickListener(this);
		    femaleIcon = (ImageView) rootView.findViewById(R.id.rj);
		    femaleIcon.setOnClickListener(this);
	    }
	    
	    sleepSlider = (GoalSliderView) rootView.findViewById(R.id.BH);
	    sleepSlider.useSleepStyle();
	    sleepSlider.setMax(10);
	    sleepSlider.setMidMark(3);
	    sleepSlider.setDefaultMark(6);
	    sleepGoalMinutes = SLEEP_DEFAULT_MINUTES;
	    // Converts the 480-minute default to slider position (480 - 300) / 30 = 6.
	    sleepSlider.setProgress((sleepGoalMinutes - SLEEP_MIN_MINUTES) / SLEEP_STEP_MINUTES);
	    // These only write text while the details step is showing, so at creation, with the
	    // flipper on its first child, they change nothing.
	    updateStepsGoalText();
	    updateSleepGoalText();
	    sleepSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		    // Inverse of the mapping above; for example, position 4 gives 4 * 30 + 300 = 420
		    // minutes.
		    sleepGoalMinutes = progress * SLEEP_STEP_MINUTES
			    + SLEEP_MIN_MINUTES;
		    updateSleepGoalText();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	    });
	    stepsSlider = (GoalSliderView) rootView.findViewById(R.id.vp);
	    stepsSlider.setMax(36);
	    stepsSlider.useStepsStyle();
	    stepsSlider.setMidMark(7);
	    stepsSlider.setDefaultMark(16);
	    stepsGoal = STEPS_DEFAULT;
	    // (10000 - 2000) / 500 = 16, which is the default mark.
	    stepsSlider.setProgress((stepsGoal - STEPS_MIN) / STEPS_STEP);
	    sleepGoalText = (TextView) rootView.findViewById(R.id.ll);
	    stepsGoalText = (TextView) rootView.findViewById(R.id.Dv);
	    
	    stepsSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		    // For example, position 7 gives 7 * 500 + 2000 = 5500 steps.
		    stepsGoal = progress * STEPS_STEP + STEPS_MIN;
		    updateStepsGoalText();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	    });

	    heightText = (TextView) rootView.findViewById(R.id.MS);
	    weightText = (TextView) rootView.findViewById(R.id.NU);
	    
	    birthYearText = (TextView) rootView.findViewById(R.id.NW);
	    birthDateText = (TextView) rootView.findViewById(R.id.Nc);
	    genderLabel = (TextView) rootView.findViewById(R.id.MN);	    
	    heightLabel = (TextView) rootView.findViewById(R.id.MT);
	    weightLabel = (TextView) rootView.findViewById(R.id.NV);
	    birthDateLabel = (TextView) rootView.findViewById(R.id.Mx);
	    genderPanel = (FrameLayout) rootView.findViewById(R.id.ka);
	    heightPanel = (FrameLayout) rootView.findViewById(R.id.lc);
	    profilePhoto =  (ImageView) rootView.findViewById(R.id.rg);
	    primaryButton = (Button)  rootView.findViewById(R.id.xE);
	    primaryButton.setOnClickListener(this);
	    profilePhoto.setOnClickListener(this);
	    heightPanel.setOnClickListener(this);
	    
	    emailOptInIcon = (ImageView) rootView.findViewById(R.id.rV);
	    emailOptInIcon.setImageResource(R.drawable.bX);
	    emailOptInIcon.setOnClickListener(this);
	    
	    backButton = (ImageView) rootView.findViewById(R.id.qS);
	    backButton.setOnClickListener(this);
	    weightPanel = (FrameLayout) rootView.findViewById(R.id.Ps);
	    weightPanel.setOnClickListener(this);
	    
	    birthDatePanel =  (FrameLayout) rootView.findViewById(R.id.ck);
	    birthDatePanel.setOnClickListener(this);
	    saveInfoButton = (Button) rootView.findViewById(R.id.Ag);
	    saveInfoButton.setOnClickListener(this);
	    
	    debugButton = (Button) rootView.findViewById(R.id.jT);
	    
	    nextButton = (Button) rootView.findViewById(R.id.vD);
        // Starts disabled and grey. It is enabled again by the save button's last branch or by
        // restored state.
        nextButton.setEnabled(false);
		nextButton.setTextColor(getResources().getColor(
			android.R.color.darker_gray));
		nextButton.setOnClickListener(this);

		termsText = (TextView) rootView.findViewById(R.id.MV);
		
		emailOptInIcon.setImageResource(com.pridarix.up.R.drawable.bX);
		// Make the second part of the terms text clickable
		SpannableStringBuilder spannable = new SpannableStringBuilder();
        String start = getResources().getString(R.string.AC);
        String end = getResources().getString(R.string.Bo);
        spannable.append(start);
        spannable.append(' ');
        spannable.append(end);
        // The clickable span covers only the second string, from its start offset to the end of
        // the built text.
        spannable.setSpan(new TapToReviewSpan(), spannable.length() - end.length(), spannable.length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(spannable);
        // LinkMovementMethod lets the span receive taps; the view-level listener below opens the
        // terms activity.
        termsText.setMovementMethod(LinkMovementMethod.getInstance()); 
        termsText.setOnClickListener(new View.OnClickListener() {
  		  
  		  @Override
  		  public void onClick(View arg0) {
  			  	// Implicit intent whose action is the activity's class name, so it resolves only
  			  	// if the manifest declares that action for the activity.
  			  	Intent intent = new Intent(TermsOfServiceActivity.class.getName());
    	        startActivity(intent);
  		  }
  		  
  		 });
        
        loseGoalIcon = (ImageView) rootView.findViewById(R.id.wx);
        maintainGoalIcon = (ImageView) rootView.findViewById(R.id.wy);
        gainGoalIcon = (ImageView) rootView.findViewById(R.id.ww);
        // The debug button is shown and given a click listener only when
        // LaunchActivity.debugEnabled is set.
        if (LaunchActivity.debugEnabled) {
            debugButton.setVisibility(View.VISIBLE);
            debugButton.setOnClickListener(this);
        } else {
        	 debugButton.setVisibility(View.GONE);
        }
        goalNextButton  = (Button) rootView.findViewById(R.id.AU);
        loseOption = (LinearLayout) rootView.findViewById(R.id.tH);
        maintainOption = (LinearLayout) rootView.findViewById(R.id.tO);
        gainOption = (LinearLayout) rootView.findViewById(R.id.jU);
        loseOption.setOnClickListener(this);
        maintainOption.setOnClickListener(this);
        gainOption.setOnClickListener(this);
        goalNextButton.setOnClickListener(this);
        // Loads BMR, height and weight from the current user before any weight text is computed.
        loadBodyMetrics();
        refreshCurrentWeight();
	    goalPanel   = (FrameLayout) rootView.findViewById(R.id.gD);
	    rootPanel  = (RelativeLayout) rootView.findViewById(R.id.gC);
	    rootPanel.setVisibility(View.VISIBLE);
	    goalText          = (TextView) rootView.findViewById(R.id.gG);
	    goalTitle         = (TextView) rootView.findViewById(R.id.gI);
	    currentWeightText = (TextView) rootView.findViewById(R.id.Pt);
	    currentWeightText.setTextColor(getResources().getColor(android.R.color.black));
	    goalTitle.setTextColor(getResources().getColor(android.R.color.black));
	    goalText.setTextColor(getResources().getColor(android.R.color.black));
	    ((TextView) rootView.findViewById(R.id.kB)).setTextColor(getResources().getColor(android.R.color.black));
	    ((TextView) rootView.findViewById(R.id.Pq)).setTextColor(getResources().getColor(android.R.color.black));
	    ((TextView) rootView.findViewById(R.id.km)).setTextColor(getResources().getColor(android.R.color.black));
	    ((TextView) rootView.findViewById(R.id.fl)).setTextColor(getResources().getColor(android.R.color.black));
	    rootView.findViewById(R.id.gH).setVisibility(View.GONE);
	    rootView.findViewById(R.id.AX).setVisibility(View.GONE);
	    weightSlider     = (WeightGoalSliderView) rootView.findViewById(R.id.Pp);	    
        weightSlider.setCompactMode(true);
        refreshCurrentWeight();
        updateWeightDisplay();
        // Restored last so that saved selections override the defaults set above.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

	return rootView;
    }
    
    /**
     * Marks the second part of the terms text as a link, so LinkMovementMethod styles it and
     * accepts taps on it.
     */
    public class TapToReviewSpan extends ClickableSpan {

        @Override
        public void onClick(View arg0) {
            // clicks are handled by the terms text view itself
        }

    }
    
    /**
     * Splits the minutes into hours and remaining minutes, e.g. 390 gives 6 and 30, and fills them
     * into the R.string.bX template, which is parsed as HTML. Does nothing unless the details step
     * is showing.
     */
    public void updateSleepGoalText() {
	if (stepFlipper.getCurrentView() == stepFlipper.getChildAt(STEP_DETAILS)) {
	    Spanned spanned = Html.fromHtml(getString(com.pridarix.up.R.string.bX,
		    sleepGoalMinutes / 60, sleepGoalMinutes % 60));

	    sleepGoalText.setText(spanned);
	}

    }

    /**
     * Formats with the default locale's grouping, so 10000 can appear as 10,000. Does nothing
     * unless the details step is showing.
     */
    public void updateStepsGoalText() {
	if (stepFlipper.getCurrentView() == stepFlipper.getChildAt(STEP_DETAILS)) {
	    stepsGoalText.setText(NumberFormat.getNumberInstance().format(
		    stepsGoal));
	}
    }

    /**
     * On RESULT_OK from the camera or gallery picker, reads the cropped file path from the
     * picker_filename extra and shows the decoded bitmap. Any other result leaves profileImagePath
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	super.onActivityResult(requestCode, resultCode, data);
	
	if (resultCode == Activity.RESULT_OK) {
	    if (requestCode == REQUEST_PHOTO_CAMERA
		    || requestCode == REQUEST_PHOTO_GALLERY) {
		profileImagePath = data
			.getStringExtra("picker_filename");
		JBLog.info("", "Cropped filename is " + profileImagePath); 
	   // If decodeFile returns null, the image view is set to no bitmap.
	   Bitmap photoBitmap = BitmapFactory.decodeFile(profileImagePath);
        profilePhoto.setImageBitmap(photoBitmap);
	   profilePhoto.invalidate();
	    }
	}
    }
    
    /**
     * Dispatches every click wired in onCreateView by view id. Several cases also depend on which
     * flipper step is showing and on fromLaunch.
     */
    @Override
    public void onClick(View view) {
		// The current user's weight goal, read up front; the lose, maintain and gain cases pass
		// its body weight to the slider as the starting goal.
		User.UpGoals goal = User.getCurrent().up_goals();

		switch (view.getId()) {
		    case R.id.rg:
			AlertDialog.Builder pictureDialogBuilder = new AlertDialog.Builder(themedContext);
			// Matches item 0, which is preselected in setSingleChoiceItems, so pressing OK without
			// changing anything picks the camera.
			selectedPhotoSource = 0;
			pictureDialogBuilder.setTitle(getString(R.string.gG));
		
			pictureDialogBuilder.setSingleChoiceItems(
				R.array.b, 0,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
					selectedPhotoSource = which;
				    }
				}).setPositiveButton(getString(R.string.aU),new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
					String crop_dialog_title = getActivity()
   					    .getResources().getString(
   						    R.string.Db);
					// Source 0 opens the camera with REQUEST_PHOTO_CAMERA; any other choice opens
					// the gallery. The result comes back through onActivityResult.
					if (selectedPhotoSource == 0) {
				    		ImagePickerActivity.start(
				    			getActivity(), true, crop_dialog_title, REQUEST_PHOTO_CAMERA);
					}
					else {
					    ImagePickerActivity.start(
					    		getActivity(), false, crop_dialog_title, REQUEST_PHOTO_GALLERY);
					}
				    }
				}).setNegativeButton(
					R.string.aW,
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					    }});    
			pictureDialogBuilder.create();
			pictureDialogBuilder.show();
			break;
			// Toggle the email opt-in check mark
			case R.id.rV:
				   // Flips the opt-in flag and its icon; uploadEmailOption sends the flag after
				   // sign-up.
				   if (emailOptIn == false) {
						emailOptInIcon.setImageResource(com.pridarix.up.R.drawable.bX);
						emailOptIn = true;
					} else {						
						emailOptInIcon.setImageResource(com.pridarix.up.R.drawable.wt);
						emailOptIn = false;						
					}
				    break;
		case R.id.qS:
		    goBack();
		    break;
		// Goal step's next button. Copies the picked values into the current user's basic info so
		// the weight slider can use them, then sets the slider range to the healthy weights for
		// that height, with the stored weight as the starting point.
		case R.id.AU:
		    User.BasicInfo basic = User.getCurrent().basic_info();

		    basic.height = heightMetric;
		    basic.weight = weightKg;
		    basic.gender = gender;
		    // basic.metric takes heightUnit, which the pickers keep equal to weightUnit.
		    basic.metric = heightUnit;
		    weightSlider.setMetric(User.getCurrent().basic_info().isMetricUnit());
		    weightSlider.setWeightRange(WeightUtils.minHealthyWeight(User.getCurrent().basic_info().height.floatValue()),
		    	    WeightUtils.maxHealthyWeight(User.getCurrent().basic_info().height.floatValue()), User.getCurrent().basic_info().weight.floatValue());

		    stepFlipper.showNext();
	
		    break;
		// The next button only acts on two steps. From intro it advances; from details it hands
		// over to the save button and then advances. On any other step it does nothing.
		case R.id.vD:
		   
		    if (stepFlipper.getCurrentView() == stepFlipper
			    .getChildAt(STEP_INTRO)) {
			stepFlipper.showNext();
		    } else if (stepFlipper.getCurrentView() == stepFlipper
			    .getChildAt(STEP_DETAILS) ) {
			saveInfoButton.setText(getString(R.string.zi));
			saveInfoButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			stepFlipper.showNext();
		    } 
		    break;
		// Primary button. On the weight step it saves (when fromLaunch) or advances. On the
		// summary step it resets the goal icons, disables itself and advances. On any other step
		// it starts sign-up.
		case R.id.xE:
		    if (stepFlipper.getCurrentView() == stepFlipper
			    .getChildAt(STEP_WEIGHT)) {
			if (fromLaunch == true) {
			    showProgress();
			    saveProfile(User.getCurrent(), true);
			} else {
			    stepFlipper.showNext();
			}
		    } else if (stepFlipper.getCurrentView() == stepFlipper
			    .getChildAt(STEP_SUMMARY)) {
			trackWeight = false;
			loseGoalIcon.setImageResource(R.drawable.qw);
			maintainGoalIcon.setImageResource(R.drawable.qy);
			gainGoalIcon.setImageResource(R.drawable.qu);
			primaryButton.setText(getString(R.string.zd));
			primaryButton.setTextColor(getResources().getColor(
				R.color.aQ));
			primaryButton.setEnabled(false);
			saveInfoButton.setVisibility(View.GONE);
			stepFlipper.showNext();
		    } else {
			signUp();
		    }
		    break;

		case R.id.Ag: // Save button clicked
			// When fromLaunch is true, every step except intro saves here, so the later branches
			// run only when fromLaunch is false or the intro step is showing.
			if (stepFlipper.getCurrentView() != stepFlipper.getChildAt(STEP_INTRO) && fromLaunch) {
			showProgress();
			saveProfile(User.getCurrent(), true);
		    } else if (stepFlipper.getCurrentView() == stepFlipper
			    .getChildAt(STEP_GOALS)) {
			if (fromLaunch)
			    primaryButton.setText(getString(R.string.zd));
			primaryButton.setTextColor(getResources().getColor(
				R.color.aQ));
			primaryButton.setEnabled(false);
			primaryButton.setVisibility(View.VISIBLE);
			saveInfoButton.setVisibility(View.GONE);
			// Jumps straight to the final step, skipping the weight and summary steps.
			stepFlipper.setDisplayedChild(STEP_FINAL);
		    } else if (stepFlipper.getCurrentView() == stepFlipper
			    .getChildAt(STEP_WEIGHT)) {
			stepFlipper.setDisplayedChild(STEP_FINAL);
		    } else if (stepFlipper.getCurrentView() == stepFlipper
			    .getChildAt(STEP_SUMMARY)) {
			primaryButton.setText(getString(R.string.zd));
			primaryButton.setTextColor(getResources().getColor(
				R.color.aQ));
			saveInfoButton.setVisibility(View.GONE);
			primaryButton.setEnabled(false);
			stepFlipper.showNext();
		    } else {
			// An existing user id with fromLaunch false saves the profile. Otherwise the screen
			// scrolls to the top, re-enables the next button and advances.
			if (User.getCurrent().xid != null && fromLaunch == false) {
			    showProgress();
			    User current = User.getCurrent();
			    saveProfile(current, true);
			} else {
			    stepFlipper.setInAnimation(slideInAnimation);
			    scrollView.pageScroll(View.FOCUS_UP);
			    saveInfoButton.setVisibility(View.GONE);
			    nextButton.setVisibility(View.VISIBLE);
   				nextButton.setEnabled(true);
   				nextButton.setTextColor(getResources().getColor(
   					android.R.color.holo_blue_dark));
			    stepFlipper.showNext();
			   
			}
		    }
		    break;
		// Opens a height picker in the current unit. pickedHeight receives value and unit from the
		// picker's listener so the OK handler can read them. It is preset to the current values,
		// so pressing OK without scrolling keeps them.
		case R.id.lc:
		    final MultiNumberPicker multiNumberPickerView = new MultiNumberPicker(
			    themedContext);
		    final int[] pickedHeight = new int[2];
		    multiNumberPickerView.initHeight(new MultiNumberPicker.OnPickerChangedListener() {				
    			public void onPickerChanged(int value1, int unit1) {
    			    pickedHeight[0] = value1;
    			    pickedHeight[1] = unit1;
    			}
		    }, heightUnit);
		    // The first time the picker opens in metric with no height picked, it starts at 173 cm
		    // instead of the imperial index.
		    if (heightUnit != 0 && !isHeightSelected)
			heightValue = DEFAULT_HEIGHT_CM;
		    multiNumberPickerView.setValue(heightValue, heightUnit);
		    pickedHeight[0] = heightValue;
		    pickedHeight[1] = heightUnit;
		    
		    AlertDialog.Builder heightDialogBuilder = new AlertDialog.Builder(
			    themedContext);
		    heightDialogBuilder.setView(multiNumberPickerView);
		    heightDialogBuilder.setTitle(getString(R.string.GW));
		    heightDialogBuilder.setNegativeButton(getString(R.string.aW), null);
		    heightDialogBuilder.setPositiveButton(getString(R.string.aU),
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int which) {
				    heightValue = pickedHeight[0];
				    heightUnit = pickedHeight[1];
				    // Imperial: heightValue indexes imperialHeights. The label is stripped of
				    // spaces and split on the foot and inch marks, so a label such as 5' 8" gives
				    // feet 5 and inches 8, which are then converted to meters.
				    if(heightUnit == 0) {
					//imperial
					heightText.setText(MultiNumberPicker.imperialHeights[heightValue]);
					String[] cleanedValue = MultiNumberPicker.imperialHeights[heightValue].replaceAll("\\s", "").split("['\\\"]");
					int feet = Integer.valueOf(cleanedValue[0]);
					int inches = Integer.valueOf(cleanedValue[1]);
					heightMetric = Common.feetInchesToMeters(feet, inches);
					// Keeps weight in the same unit. Switching to pounds converts the stored
					// kilograms, and the weight text is refreshed only if a weight was already
					// picked.
					if(weightUnit != 0)
					{
					    weightUnit = 0;
					    if(isWeightSelected == true)
					    {
						float metricRepresentation = Common.kgToLbs(weightKg);
						weightValue = Math.round(metricRepresentation);
						weightText.setText(Integer.toString(weightValue) + " " + MultiNumberPicker.weightUnits[weightUnit]);	
					    }
					}
					
				    }
				    else
				    {
				    	// Metric: heightValue is centimetres, so 173 becomes 1.73 m. Weight
				    	// switches to kg and, if already picked, shows weightKg rounded.
				    	heightText.setText(getString(R.string.gF,Integer.toString(heightValue)));
				    	heightMetric = (float) heightValue/100;
				    	if(weightUnit == 0)
				    	{
				    		weightUnit = 1;
				    		if(isWeightSelected == true)
						{
				    		float metricRepresentation = weightKg;
						weightValue = Math.round(metricRepresentation);
							weightText.setText(Integer.toString(weightValue) + " " + MultiNumberPicker.weightUnits[weightUnit]);	
						}
				    	}
				    }
				    heightText.setTextColor(getResources().getColor(
					    android.R.color.black));
				    isHeightSelected = true;
				    heightLabel.setTextColor(getResources().getColor(
					    android.R.color.black));
				    // Checks again whether birth date, gender, height and weight are all set.
				    updateSubmitButton();
				}
			    });

		    AlertDialog alertDialog = heightDialogBuilder.create();
		    alertDialog.show();
		    multiNumberPickerView.requestFocus();
		    break;
		// Same pattern as height: the picker's value and unit land in pickedWeight, and OK stores
		// them, derives weightKg and moves height to the same unit.
		case R.id.Ps:
		    final MultiNumberPicker multiNumberPickerWeightView = new MultiNumberPicker(
			    themedContext);
		    final int[] pickedWeight = new int[2];
		    multiNumberPickerWeightView.initWeight(new MultiNumberPicker.OnPickerChangedListener() {				
    			public void onPickerChanged(int value1, int unit1) {
    			    pickedWeight[0] = value1;
    			    pickedWeight[1] = unit1;
    			}
		    }, weightUnit);
		    // The first time the picker opens in metric with no weight picked, it starts at 68 kg.
		    if (weightUnit != 0 && !isWeightSelected)
			weightValue = DEFAULT_WEIGHT_KG;
		    multiNumberPickerWeightView.setValue(weightValue, weightUnit);
		    pickedWeight[0] = weightValue;
		    pickedWeight[1] = weightUnit;
		    AlertDialog.Builder weightDialogBuilder = new AlertDialog.Builder(
			    themedContext);

		    weightDialogBuilder.setView(multiNumberPickerWeightView);
		    weightDialogBuilder.setTitle(getString(R.string.GY));
		    weightDialogBuilder.setNegativeButton(getString(R.string.aW), null);
		    weightDialogBuilder.setPositiveButton(getString(R.string.aU),
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int which) {
				    weightValue = pickedWeight[0];
				    weightUnit = pickedWeight[1];
				    weightText.setText(Integer.toString(weightValue) + " " + MultiNumberPicker.weightUnits[weightUnit]);
				    weightText.setTextColor(getResources().getColor(
					    android.R.color.black));
				    isWeightSelected = true;
				    // A metric weight is used as kg directly. Height then switches to metric and
				    // shows heightMetric * 100 rounded, so 1.73 gives 173.
				    if (weightUnit != 0) {
					weightKg = (float) weightValue ;
					if(heightUnit == 0)
					{
					heightUnit = 1;
					if(isHeightSelected == true)
					{
					    float metricRepresentation = heightMetric * 100;
					    int lbValue = Math.round(metricRepresentation);
					    heightValue = lbValue;
					    heightText.setText(getString(R.string.gF,Integer.toString(heightValue)));
					} 
					}
					
				    } else {
					// A pound weight is converted to kg. Height then switches to imperial: meters
					// are converted to feet and inches, and that pair's index in imperialHeights
					// becomes heightValue.
					weightKg = (Common.lbsToKg(weightValue));
					if(heightUnit != 0)
					{
					heightUnit = 0;
					if(isHeightSelected == true)
					{
					    int[] positions = Common.metersToFeetInches((float) heightMetric);
					    int itemValue = MultiNumberPicker.indexOfHeight(positions[0], positions[1]);
					    heightValue = itemValue;
					    
					    heightText.setText(MultiNumberPicker.imperialHeights[heightValue]);
					}
					}
				    }				
				    weightLabel.setTextColor(getResources().getColor(
					    android.R.color.black));
				    updateSubmitButton();
				}
			    });

		    AlertDialog weightAlertDialog = weightDialogBuilder.create();
		    weightAlertDialog.show();
		    multiNumberPickerWeightView.requestFocus();
		    break;
		// Opens a date picker at the chosen birth date, or about 30 years before today if none was
		// chosen. Each change goes to onDateChanged, which applies the minimum age, and the OK
		// button calls this fragment's dialog onClick, which stores the date.
		case R.id.ck:
		    Calendar calendar = new GregorianCalendar();
		    if (birthEpochSeconds == 0)
			// about 30 years ago
			calendar.add(Calendar.YEAR, -30);
		    else
			calendar.setTimeInMillis(birthEpochSeconds * 1000);

		    birthYear = calendar.get(Calendar.YEAR);
		    birthMonth = calendar.get(Calendar.MONTH);
		    birthDay = calendar.get(Calendar.DAY_OF_MONTH);
		    // The date-set listener is null, and the DatePicker is re-initialised with this
		    // fragment, so every change is routed through onDateChanged.
		    birthDatePicker = new DatePickerDialog(themedContext, null,
			    birthYear, birthMonth, birthDay);
		    birthDatePicker.getDatePicker().init(birthYear, birthMonth,
			    birthDay, OOBEBandlessSignUPFragment.this);
		    // Keeps focus off the picker's inner fields, so the keyboard does not open for them.
		    birthDatePicker.getDatePicker().setDescendantFocusability(
			    DatePicker.FOCUS_BLOCK_DESCENDANTS);
		    birthDatePicker.setButton(AlertDialog.BUTTON_POSITIVE,
			    getString(R.string.aU),  OOBEBandlessSignUPFragment.this);
		    birthDatePicker.setTitle(getString(R.string.GV));
		    birthDatePicker.show();
		    break;

		// The gender panel gets its listener only after a first icon tap; after that, a tap on the
		// panel flips the gender.
		case R.id.ka:
		    mToggleGender();
		    updateSubmitButton();
		    break;

	    	// The male icon flips the current gender through mToggleGender, so tapping it while
	    	// male is selected switches to female.
	    	case R.id.rv:
			    mToggleGender();
			    isGenderSelected = true;
			    genderPanel.setOnClickListener(OOBEBandlessSignUPFragment.this);
			    updateSubmitButton();
			    break;
		    case R.id.rj:
			    // Female icon: with no gender chosen yet, or while male, it selects female.
			    // Tapping it again while female is selected switches to male.
			    if (isGenderSelected == false && isMale == false || isMale == true) {
				gender = "Female";
				femaleIcon.setImageResource(R.drawable.pl);
				maleIcon.setImageResource(R.drawable.pE);
				genderLabel.setText(R.string.At);
				isMale = false;
			    } else {
				gender = "Male";
				femaleIcon.setImageResource(R.drawable.pk);
				maleIcon.setImageResource(R.drawable.pF);
				genderLabel.setText(R.string.Au);
				isMale = true;
			    }
			    isGenderSelected = true;
			    genderPanel.setOnClickListener(OOBEBandlessSignUPFragment.this);
			    updateSubmitButton();
			    break;
		    // A lose goal is refused with a dialog when the BMI from the stored weight and height
		    // is under 18.5. Otherwise the slider is set up for losing, its listener keeps the
		    // summary text current, and the flipper advances to the summary step.
		    case R.id.tH:
			
			if (WeightUtils.bmi(currentWeight, currentHeight) < 18.5f) {
			    
			    DialogFragment fr = new AlreadyUnderweightDialog();
			    fr.show(getFragmentManager(), null);
			    fr.setCancelable(false);
			    break;
			    
			}
			
			goalType = Utils.WeightGoalType.LOSE_WEIGHT;
			weightSlider.setGoal(Utils.WeightGoalType.LOSE_WEIGHT, goal.body.weight);
			    weightSlider.setOnSeekBarChangeListener(createWeightSeekListener());
			    weightSlider.setGoalType(Utils.WeightGoalType.LOSE_WEIGHT);
			    loseGoalIcon.setImageResource(R.drawable.qx);
			    saveInfoButton.setText(getString(R.string.ze));
			    primaryButton.setText(getString(R.string.zi));
			    primaryButton.setTextColor(getResources().getColor(
				    android.R.color.black));
			    primaryButton.setVisibility(View.VISIBLE);
			    primaryButton.setEnabled(true);
			    goalTitle.setText(R.string.vC);
			    
			    // This local String shadows the int field currentWeight, so the field is reached
			    // as this.currentWeight below. The text is in the user's unit: kg as stored, or
			    // converted to lbs.
			    String currentWeight = User.getCurrent().basic_info().isMetricUnit()
				    ? formatWeightWithUnit((int) (User.getCurrent().basic_info().weight()))
				    : formatWeightWithUnit((int) (Common.kgToLbs(User.getCurrent().basic_info().weight())));
			    
			    String bmr = String.valueOf(WeightUtils.caloriesPerDay(bmrDay));
			    
			    // Goal weight and current weight are the same stored kg value here; the slider
			    // listener later passes the slider value as the goal instead.
			    int weeks = WeightUtils.daysToGoal(this.currentWeight, Utils.WeightGoalType.LOSE_WEIGHT,
				    this.currentWeight, bmrDay);
			    
			    // Counts above 7 are shown through R.string.vG after integer division by 7, so 20
			    // gives 2; smaller counts go to R.string.vw unchanged.
			    String weight = weeks > 7 ? getString(R.string.vG, weeks / 7)
				    : getString(R.string.vw, weeks);

			    final String text = getString(R.string.vH, bmr,
				    currentWeight, weight, buildWeightGoalSummary());
			   
			    goalText.setText(text);
			   
			    refreshCurrentWeight();
			    updateWeightDisplay();
			    stepFlipper.showNext();
			    
				break;			
		    // Maintain sets no slider listener, so moving the slider changes nothing here, and the
		    // text only lists the healthy range.
		    case R.id.tO:

			goalType = Utils.WeightGoalType.MAINTAIN_WEIGHT;
			weightSlider.setGoal(Utils.WeightGoalType.MAINTAIN_WEIGHT, goal.body.weight);
			weightSlider.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) null);
			weightSlider.setGoalType(Utils.WeightGoalType.MAINTAIN_WEIGHT);
			maintainGoalIcon.setImageResource(R.drawable.qz);
			saveInfoButton.setText(getString(R.string.ze));
			    primaryButton.setText(getString(R.string.zi));
			    primaryButton.setTextColor(getResources().getColor(
				    android.R.color.black));
			    primaryButton.setVisibility(View.VISIBLE);
			    primaryButton.setEnabled(true);
			    
			    goalTitle.setText(R.string.vE);
			    final String maintainText = getString(R.string.vI, buildWeightGoalSummary());
			    goalText.setText(maintainText);
			    
			    refreshCurrentWeight();
			    updateWeightDisplay();
			    stepFlipper.showNext();
			    
			    break;
		    // Gain uses the seek listener too, but that listener rewrites goalText only for
		    // LOSE_WEIGHT, so the gain text stays as set here.
		    case R.id.jU:
			goalType = Utils.WeightGoalType.GAIN_WEIGHT;
			weightSlider.setGoal(Utils.WeightGoalType.GAIN_WEIGHT, goal.body.weight);
			weightSlider.setOnSeekBarChangeListener(createWeightSeekListener());
			weightSlider.setGoalType(Utils.WeightGoalType.GAIN_WEIGHT);
			gainGoalIcon.setImageResource(R.drawable.qv);
			saveInfoButton.setText(getString(R.string.ze));
			    primaryButton.setText(getString(R.string.zi));
			    primaryButton.setTextColor(getResources().getColor(
				    android.R.color.black));
			    primaryButton.setVisibility(View.VISIBLE);
			    primaryButton.setEnabled(true);
			
			    goalTitle.setText(R.string.vz);
			    
			    final String text2 = getString(R.string.vJ, buildWeightGoalSummary());
			    goalText.setText(text2);
			    
			    refreshCurrentWeight();
			    updateWeightDisplay();
			    stepFlipper.showNext();
			    break;
		}
    }


    /**
     * Builds the healthy-weight sentence for the current height. It picks the gender and unit
     * strings and takes WeightUtils' min and max healthy weights in kg. For imperial users it
     * converts each weight to pounds and rounds it before truncating to int.
     */
    private String buildWeightGoalSummary() {

	final String gender;

	if (User.getCurrent().basic_info().isFemale()) {
	    gender = getString(R.string.vo);
	} else {
	    gender = getString(R.string.vp);
	}

	final String unit;
	if (User.getCurrent().basic_info().isMetricUnit()) {
	    unit = getString(R.string.aP);
	} else {
	    unit = getString(R.string.aO);
	}

	float minWeight = WeightUtils.minHealthyWeight(this.currentHeight);
	float maxWeight = WeightUtils.maxHealthyWeight(this.currentHeight);

	if (User.getCurrent().basic_info().isMetricUnit() == false) {

	    minWeight = Common.kgToLbs(minWeight);
	    minWeight = Math.round(minWeight);

	    maxWeight = Common.kgToLbs(maxWeight);
	    maxWeight = Math.round(maxWeight);

	}

	return getString(R.string.vO, gender, (int) minWeight, unit,
		(int) maxWeight, unit);

    }

    /**
     * Appends the kg string when basic_info().metric() is nonzero and the lbs string otherwise;
     * the number itself is not converted.
     */
    private String formatWeightWithUnit(int weight) {
	return weight
		+ " "
		+ (User.getCurrent().basic_info().metric() != 0 ? getString(R.string.aP)
			: getString(R.string.aO));
    }

    /**
     * Shows currentWeightDisplay with locale grouping and sets the unit label from the user's
     * metric flag.
     */
    private void updateWeightDisplay() {

	currentWeightText.setText(NumberFormat.getNumberInstance().format(
		currentWeightDisplay));

	final TextView units = (TextView) rootView
		.findViewById(R.id.Pq);
	if (User.getCurrent().basic_info().metric() != 0) {
	    units.setText( R.string.ga);
	} else {
	    units.setText( R.string.fZ);
	}

    }

    /**
     * Converts the stored kg weight into the display unit: 68 kg stays 68 for metric users and
     * becomes kgToLbs(68) rounded for imperial users.
     */
    private void refreshCurrentWeight() {

	if (User.getCurrent().basic_info().isMetricUnit()) {
	    currentWeightDisplay = Math.round(User.getCurrent().basic_info().weight());
	} else {
	    currentWeightDisplay = Math.round(Common.kgToLbs(User
		    .getCurrent().basic_info().weight()));
	}

    }

    /**
     * Treats slider values as weights in the display unit. Every change updates the shown weight.
     * For a lose goal it also recomputes the time-to-goal text, with the slider value as the goal
     * and the stored weight as the current weight.
     */
    private SeekBar.OnSeekBarChangeListener createWeightSeekListener() {

	return new SeekBar.OnSeekBarChangeListener() {

	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress,
		    boolean fromUser) {
		currentWeightDisplay = progress;
		updateWeightDisplay();
		if (goalType == Utils.WeightGoalType.LOSE_WEIGHT) {
		    String currentWeight = formatWeightWithUnit(currentWeightDisplay);
		    String bmr = String.valueOf(WeightUtils.caloriesPerDay(bmrDay));
		    int weeks = WeightUtils.daysToGoal(currentWeightDisplay,
			    Utils.WeightGoalType.LOSE_WEIGHT,
			    OOBEBandlessSignUPFragment.this.currentWeight, bmrDay);

		    String weight = weeks > 7 ? getString(R.string.vG, weeks / 7)
			    : getString(R.string.vw, weeks);
		    String text = getString(R.string.vH, bmr, currentWeight,
			    weight, buildWeightGoalSummary());

		    goalText.setText(text);
		}
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    }

	};

    }
    
    

    /**
     * Records a page view and reloads body metrics from the current user, so the goal texts use
     * weights set since the view was created.
     */
    @Override
    public void onResume() {
	JBLog.info(TAG, "onResume");
	super.onResume();
	SystemEvent.getPageViewEvent(this.getClass().getSimpleName()).save();
	loadBodyMetrics();

    }

	 /**
	  * Steps back one screen and restores the button states for the step it returns to. From the
	  * final step it jumps to goals. From intro, or any other view, it opens SignInActivity and
	  * finishes this activity.
	  */
	 public void goBack() {
		  hideKeyboard();
		  if(stepFlipper.getCurrentView() == stepFlipper.getChildAt(STEP_DETAILS)) {
			   		   
			  nextButton.setText(getResources().getString(R.string.zh));
			  stepFlipper.showPrevious();
		  }
		  else if(stepFlipper.getCurrentView() == stepFlipper.getChildAt(STEP_FINAL)) {
			  
			  loseGoalIcon.setImageResource(R.drawable.qw);
			  maintainGoalIcon.setImageResource(R.drawable.qy);
			  gainGoalIcon.setImageResource(R.drawable.qu);
			  saveInfoButton.setVisibility(View.VISIBLE);
			  saveInfoButton.setText(getString(R.string.zi));
			  nextButton.setVisibility(View.GONE);
			  primaryButton.setVisibility(View.GONE);
			  primaryButton.setEnabled(false);
			  stepFlipper.setDisplayedChild(STEP_GOALS);
			    
		  }
		  else if(stepFlipper.getCurrentView() == stepFlipper.getChildAt(STEP_GOALS)) {
			  
			  nextButton.setText(getString(R.string.zh));
			  saveInfoButton.setVisibility(View.GONE);
			  nextButton.setVisibility(View.VISIBLE);
			  stepFlipper.showPrevious();
		    
		  }
		  else if(stepFlipper.getCurrentView() == stepFlipper.getChildAt(STEP_WEIGHT)) {
			   
			  loseGoalIcon.setImageResource(R.drawable.qw);
			  maintainGoalIcon.setImageResource(R.drawable.qy);
			  gainGoalIcon.setImageResource(R.drawable.qu);
			  saveInfoButton.setText(getString(R.string.zi));
			  stepFlipper.showPrevious();

		    }
		  else if(stepFlipper.getCurrentView() == stepFlipper.getChildAt(STEP_SUMMARY)) {

			  loseGoalIcon.setImageResource(R.drawable.qw);
			  maintainGoalIcon.setImageResource(R.drawable.qy);
			  gainGoalIcon.setImageResource(R.drawable.qu);
			  saveInfoButton.setText(getString(R.string.zi));
			  primaryButton.setVisibility(View.GONE);
			  primaryButton.setEnabled(false);
			  stepFlipper.showPrevious();

		    }
		  else {
		   // NEW_TASK together with CLEAR_TOP clears any activities above sign-in; finish then
		   // closes this activity.
		   Intent intent = new Intent(getActivity(), SignInActivity.class);
		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   getActivity().startActivity(intent);
		   getActivity().finish();

		  }
		 }

		 /**
		  * Hides the soft keyboard from the focused view's window, but only when the input method
		  * is taking text and some view has focus.
		  */
		 private void hideKeyboard() {
		  InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		  if(manager != null) {
		   if(manager.isAcceptingText()) {
		    View v = getActivity().getCurrentFocus();
		    if(v != null) {
		     manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    }
		   }
		   
		  }
		 }

    /**
     * Caches BMR per day, height and rounded kg weight from the current user for the goal
     * calculations. Called on create and on each resume.
     */
    private void loadBodyMetrics() {

	bmrDay = User.getCurrent().basic_info().bmrDay();
	currentHeight = User.getCurrent().basic_info().height();
	currentWeight = Math.round(User.getCurrent().basic_info().weight());

    }

    /**
     * Sets isMale to the opposite of the wanted gender and then toggles, so mToggleGender lands on
     * the wanted one: for "Female", isMale becomes true and the toggle selects female.
     */
    private void applyGender(String gender) {
	isMale = (gender.compareTo("Female") == 0);
	mToggleGender();
    }

    /**
     * Stores the picker's year, month and day as epoch seconds, fills the year text and the
     * month-day text (full month name plus day), and checks the save button again. calendar.set
     * keeps the current time of day, so the seconds value includes it.
     */
    private void updateBirthDateViews() {
	Calendar calendar = new GregorianCalendar();

	calendar.set(birthYear, birthMonth, birthDay);
	birthEpochSeconds = (long) (calendar.getTimeInMillis() / 1000);
	Date date1 = new Date(calendar.getTimeInMillis());
	System.out.println("year " + birthYear);
	System.out.println("birthDate " + birthEpochSeconds);
	SimpleDateFormat formatter = new SimpleDateFormat("MMM");
	System.out.println("Month Name :" + formatter.format(date1));
	String monthName = new SimpleDateFormat("MMMM").format(date1);
	birthYearText.setText("" + birthYear);
	birthYearText.setTextColor(getResources().getColor(
		android.R.color.black));
	birthDateText.setText(monthName + " " + birthDay);
	birthDateText.setTextColor(getResources().getColor(
		android.R.color.black));
	birthDateLabel.setTextColor(getResources().getColor(
		android.R.color.black));
	updateSubmitButton();
    }

    /**
     * Reapplies the values written by onSaveInstanceState: photo, flipper step, gender, body
     * values, birth date, and the enabled and visible state of the three buttons. Restoring height
     * or weight sets both units to that value's unit, so weight, restored last, decides the unit
     * when both were saved.
     */
    private void restoreState(Bundle savedInstanceState) {

	profileImagePath = savedInstanceState.getString("PROFILE_IMAGE_PATH");
	
	// When decoding gives null, the default image is shown instead.
	final Bitmap profileImageBitmap = BitmapFactory.decodeFile(profileImagePath);
	
	if(profileImageBitmap != null) {
		profilePhoto.setImageBitmap(profileImageBitmap);
	}  else {
		profilePhoto.setImageResource(R.drawable.pd);
	}

	stepFlipper.setDisplayedChild(savedInstanceState.getInt("FLIPPER_INDEX"));

	isGenderSelected = savedInstanceState.getBoolean("IS_GENDER_SELECTED");
	
	if(isGenderSelected) {
		String tGender = savedInstanceState.getString("GENDER");

	    // A saved gender is replayed only if one had been chosen; otherwise the default stays.
	    applyGender(tGender);
	}

	isHeightSelected = savedInstanceState.getBoolean("IS_HEIGHT_SELECTED");
	if (isHeightSelected) {
	    heightMetric = savedInstanceState.getFloat("HEIGHT");
	    heightUnit = savedInstanceState.getInt("HEIGHT_UNIT");
	    heightValue = savedInstanceState.getInt("HEIGHT_VAL1");
	    // The weight unit follows the restored height unit. A metric height is shown in cm
	    // computed from heightMetric; an imperial height is shown as feet and inches from
	    // metersToFeetInches.
	    pendingUnit = weightUnit = heightUnit;
	    if(pendingUnit != 0)
		{
		heightValue = Math.round(heightMetric * 100);
		heightText.setText(String.format(this.getActivity().getString(R.string.nT),heightValue));
		}
		else
		{
			int[] positions = Common.metersToFeetInches((float) heightMetric);
			heightText.setText(new String(positions[0] + "' " + positions[1] + "\""));	
		}
	    heightText.setTextColor(getResources().getColor(
		    android.R.color.black));
	    heightLabel.setTextColor(getResources().getColor(
		    android.R.color.black));
	}

	isWeightSelected = savedInstanceState.getBoolean("IS_WEIGHT_SELECTED");
	if (isWeightSelected) {
	    weightKg    = savedInstanceState.getFloat("WEIGHT");
	    weightUnit  = savedInstanceState.getInt("WEIGHT_UNIT");
	    weightValue = savedInstanceState.getInt("WEIGHT_VAL1");
	    // The height unit now follows the weight unit. The weight is recomputed from kg, rounded
	    // directly for metric or after kgToLbs for imperial, and both are formatted with
	    // R.string.nU.
	    pendingUnit = heightUnit = weightUnit;
	    if(pendingUnit != 0)
		{
		    
		    weightValue = Math.round(weightKg );
		    weightText
		    .setText(String.format(this.getActivity().getString(R.string.nU),weightValue));

		}
		else
		{
			
		    weightValue = Math.round(Common.kgToLbs(weightKg));
		    weightText
		    .setText(String.format(this.getActivity().getString(R.string.nU),weightValue));
		}
	    weightText.setTextColor(getResources()
		    .getColor(android.R.color.black));
	    weightLabel.setTextColor(getResources().getColor(
		    android.R.color.black));
	   
	}

	// A missing key reads as 0, which leaves the birth date unset.
	birthEpochSeconds = savedInstanceState.getLong("BIRTH_DATE");
	if (birthEpochSeconds != 0) {
	    Calendar calendar = new GregorianCalendar();
	    calendar.setTimeInMillis(birthEpochSeconds * 1000);
	   
	    birthYear = calendar.get(Calendar.YEAR);
	    birthMonth = calendar.get(Calendar.MONTH);
	    birthDay = calendar.get(Calendar.DAY_OF_MONTH);
	    
	    updateBirthDateViews();
	}

	// These flags only ever enable buttons, so when a saved flag is false, the defaults from the
	// layout or from onCreateView stay in place.
	if(savedInstanceState.getBoolean("BTN_NAMEIT_ENABLED"))
	   	{
		    this.nextButton.setEnabled(true);
			this.nextButton.setTextColor(getResources().getColor(
				android.R.color.holo_blue_dark));
	   	}
	
	if(savedInstanceState.getBoolean("BTN_SAVE_INFO_ENABLED"))
   	{
		    this.saveInfoButton.setEnabled(true);
		    this.saveInfoButton.setTextColor(getResources().getColor(
				android.R.color.holo_blue_dark));
   	}
	
	if(savedInstanceState.getBoolean("BTN_PERSONALIZE_ENABLED"))
   	{
		    this.primaryButton.setEnabled(true);
		    this.primaryButton.setTextColor(getResources().getColor(
				android.R.color.holo_blue_dark));
   	}
	// The default 0 equals View.VISIBLE.
	int visibility = savedInstanceState.getInt("BTN_NAMEIT_VISIBLE",0);
	setButtonVisibility(nextButton, visibility);
	
	visibility = savedInstanceState.getInt("BTN_SAVE_INFO_VISIBLE",0);
	setButtonVisibility(saveInfoButton, visibility);
	
	visibility = savedInstanceState.getInt("BTN_PERSONALIZE_VISIBLE",0);
	setButtonVisibility(primaryButton, visibility);
	
    }
    /**
     * Maps a saved visibility code to the matching view constant; any unknown code shows the
     * button.
     */
    private void setButtonVisibility(Button button, int visibility)
    {
    	switch (visibility)
    	{
    		case View.VISIBLE:
    			button.setVisibility(View.VISIBLE);
    			break;
    	    case View.INVISIBLE:
    			button.setVisibility(View.INVISIBLE);
    			break;
    	    case View.GONE:
    			button.setVisibility(View.GONE);
    			break;
    	    default:
    			button.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Replaces the user's goals with the slider values: steps as they are and sleep in seconds, so
     * 480 minutes gives 28800. The weight goal is the display value, converted to kg for imperial
     * users. It is stored with the goal type's ordinal only when a weight goal was picked and
     * trackWeight is still true.
     */
    private void applyGoals() {
	User currentUser = User.getCurrent();
	
	float weight = User.getCurrent().basic_info().metric() != 0 ?  currentWeightDisplay : Common.lbsToKg(currentWeightDisplay);
	
	// goals taken from the sliders
	currentUser.up_goals = new User.UpGoals(stepsGoal,
		(int) (sleepGoalMinutes) * 60, 0);

	if (trackWeight == true
		&& (goalType == Utils.WeightGoalType.LOSE_WEIGHT
			|| goalType == Utils.WeightGoalType.MAINTAIN_WEIGHT
			|| goalType == Utils.WeightGoalType.GAIN_WEIGHT)) {
	    currentUser.up_goals.body.weight_tracking = true;
	    currentUser.up_goals.body.weight_intent = goalType.ordinal();
	    currentUser.up_goals.body.weight = weight;
	    
	}
    }

    /**
     * Writes band name, body values, unit and birth date into user; when readyForUpload is true it
     * also applies goals, sharing and the bandless step state. It then saves settings locally and
     * starts the upload chain. When birthEpochSeconds is 0, the formatted birth date is that of
     * the epoch in local time.
     */
    private void saveProfile(final User user, final boolean readyForUpload) {
	Calendar calendar = new GregorianCalendar();
	calendar.setTimeInMillis(birthEpochSeconds * 1000);
	String dobStr = User.dobFormat.format(calendar.getTime());
	// The unit sent as basic.metric is the height unit.
	pendingUnit = heightUnit;
	String oldBandName = bandNameField.getText().toString();
	
	if (oldBandName.equals(bandNameField.getText().toString())) {
	    // BandUtils.sanitizeName cleans the band name before it is stored.
	    user.band_name = BandUtils.sanitizeName(bandNameField.getText()
		    .toString());
	} else {
	    user.band_name = oldBandName;
	}

	// A current band, if there is one, takes the new name and the user.
	JBand jband = BandManager.getInstance().getCurrentBand();
	if (jband != null) {
	    jband.setName(user.band_name);
	    jband.setUser(user);
	}

	User.BasicInfo basic = user.basic_info();
	basic.height = heightMetric;
	basic.weight = weightKg;
	basic.gender = gender;
	basic.metric = pendingUnit;
	basic.dob = dobStr;

	if (readyForUpload == true) {
	    applyGoals();
	    
	    user.saveSharing(true);
	    user.saveGoals(true);

	    // enable_bandless records whether bandless step recording was switched on for this user
	    // id.
	    if (enableBandlessStepCollection(user.xid) == true) {
		user.enable_bandless = true;
	    } else {
		user.enable_bandless = false;
	    }
	}

	// The local save happens in both modes; only the upload's finish-onboarding flag depends on
	// readyForUpload.
	user.saveSettings(true, true);

	uploadSettings(user.xid, readyForUpload);
    }

    /**
     * First upload in the chain. On success it starts uploadSharing. On a null or false result it
     * hides progress and shows an error toast, which ends the chain. finishOnboard is passed on to
     * the request.
     */
    private void uploadSettings(String userId, boolean finishOnboard) {

	// showProgress replaces any spinner already shown.
	showProgress();

	SettingsRequest.UpdateSettings request = new SettingsRequest.UpdateSettings(
		getActivity(), userId, new TaskHandler(this) {
		    @Override
		    public void onResult(Object result, ArmstrongTask task) {
			handleSettingsResult((Boolean) result, task);
		    };

		    public void handleSettingsResult(Boolean success,
			    ArmstrongTask<Boolean> task) {
			if ((success == null) || (success == false)) {
			    hideProgress();
			    Toast.makeText(getActivity(),
				    R.string.he,
				    Toast.LENGTH_LONG).show();
			} else {
			    uploadSharing(User.getCurrent().xid);
			}
		    };

		}, false);

	request.setFinishOnboarding(finishOnboard);
	request.execute();
    }

    /**
     * Second upload in the chain. On success it starts uploadGoals; on failure it ends the chain
     * with its own toast.
     */
    private void uploadSharing(String userId) {

	JBLog.info(TAG, "uploadSharing ");

	final SettingsRequest.UpdateSharing request = new SettingsRequest.UpdateSharing(
		getActivity(), userId, new TaskHandler(this) {
		    @Override
		    public void onResult(Object result, ArmstrongTask task) {
			handleSharingResult((Boolean) result, task);
		    };

		    public void handleSharingResult(Boolean success,
			    ArmstrongTask<Boolean> task) {
			JBLog.info(TAG, "uploadSharing: " + success);
			if ((success == null) || (success == false)) {
			    hideProgress();
			    Toast.makeText(getActivity(),
				    R.string.hf,
				    Toast.LENGTH_LONG).show();
			} else {
			    uploadGoals(User.getCurrent().xid);
			}
		    }

		}, false);

	request.execute();
    }

    /**
     * Third upload in the chain. On success it uploads the photo if one was picked, and otherwise
     * tells LaunchActivity that sign-up is complete.
     */
    private void uploadGoals(String userId) {

	JBLog.info(TAG, "uploadGoals");

	SettingsRequest.UpdateGoals request = new SettingsRequest.UpdateGoals(
		getActivity(), userId, new TaskHandler(this) {
		    @Override
		    public void onResult(Object result, ArmstrongTask task) {
			handleGoalsResult((Boolean) result, task);
		    };

		    public void handleGoalsResult(Boolean success,
			    ArmstrongTask<Boolean> task) {
			JBLog.info(TAG, "uploadGoals: " + success);
			if ((success == null) || (success == false)) {

			    hideProgress();
			    Toast.makeText(getActivity(),
				    R.string.hg,
				    Toast.LENGTH_LONG).show();

			} else {
			    if (profileImagePath != null) {
				uploadProfileImage();
			    } else {
				((LaunchActivity) getActivity()).completeSignUp(true);
			    }
			}
		    };

		}, false);

	request.execute();
    }

    /**
     * Last upload, used only when a photo exists. A non-empty returned image reference is stored
     * on the current user and written to the image column by xid; the local file is then deleted
     * and the home screen opens. A null or empty result shows a toast and stops.
     */
    private void uploadProfileImage() {

	JBLog.info(TAG, "uploadProfileImage");

	showProgress();

	UploadProfilePictureRequest request = new UploadProfilePictureRequest(
		getActivity(), profileImagePath, new TaskHandler(this) {
		    @Override
		    public void onResult(Object result, ArmstrongTask task) {
			handleImageResult((String) result, task);
		    };

		    public void handleImageResult(String image,
			    ArmstrongTask<String> task) {
			JBLog.info(TAG,
				"inside handle result of uploadprofilepicture");
			if ((image == null) || (image.length() == 0)) {
			    Toast.makeText(getActivity(),
				    R.string.hh,
				    Toast.LENGTH_LONG)
				    .show();
			    hideProgress();

			} else {
			    User user = User.getCurrent();
			    user.image = image;
			    SQLiteDatabase db = ArmstrongProvider.getDatabase();
			    User.builder.updateColumn(db, user, "image", "xid");
			    File imageFile = new File(profileImagePath);
			    imageFile.delete();
			  finishOnboarding();
			}
		    };
		});

	request.execute();

    }

    /**
     * Saves every value that restoreState reads, under matching keys; the photo path is written
     * only when it is set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
	if (profileImagePath != null) {
	    outState.putString("PROFILE_IMAGE_PATH", profileImagePath);
	}
	outState.putInt("FLIPPER_INDEX", stepFlipper.getDisplayedChild());
	outState.putBoolean("IS_GENDER_SELECTED", isGenderSelected);
	outState.putString("GENDER", gender);

	outState.putBoolean("IS_HEIGHT_SELECTED", isHeightSelected);
	outState.putFloat("HEIGHT", heightMetric);
	outState.putInt("HEIGHT_VAL1", heightValue);
	outState.putInt("HEIGHT_UNIT", heightUnit);

	outState.putBoolean("IS_WEIGHT_SELECTED", isWeightSelected);
	outState.putFloat("WEIGHT", weightKg);
	outState.putInt("WEIGHT_VAL1", weightValue);
	outState.putInt("WEIGHT_UNIT", weightUnit);

	outState.putLong("BIRTH_DATE", birthEpochSeconds);

	outState.putBoolean("BTN_NAMEIT_ENABLED", nextButton.isEnabled());
	
	outState.putBoolean("BTN_SAVE_INFO_ENABLED", saveInfoButton.isEnabled());
	
	outState.putBoolean("BTN_PERSONALIZE_ENABLED", primaryButton.isEnabled());

	outState.putInt("BTN_NAMEIT_VISIBLE", nextButton.getVisibility());
	
	outState.putInt("BTN_SAVE_INFO_VISIBLE", saveInfoButton.getVisibility());
	
	outState.putInt("BTN_PERSONALIZE_VISIBLE", primaryButton.getVisibility());
	
	super.onSaveInstanceState(outState);
    }

    /**
     * Sends band name, first name, email and password, and SignupRequestHandler receives the
     * result. The progress spinner stays up until the handler runs.
     */
    private void signUp() {
	showProgress();
	SignupRequestHandler signupRequestHandler = new SignupRequestHandler();
	SignUpRequest signupRequest = new SignUpRequest(
		this.getActivity(), signupRequestHandler);
	signupRequest.setParams(bandNameField.getText().toString(),firstNameField.getText().toString(), emailField.getText().toString(),
		passwordField.getText().toString());
	signupRequest.execute();

    }
    
    /**
     * Returns true only when the user id is non-empty, the band manager is in bandless mode,
     * stored settings exist with the motion sensor off, and saving them with the sensor on
     * succeeds. Step recording is started for any bandless user with an id, even when the result
     * is false.
     */
    private boolean enableBandlessStepCollection(String xid) {
    	boolean isEnabled = true;
    	
		if ((xid == null) || (xid.isEmpty() == true)) {
		    
		    isEnabled = false;
		} else {
		    if (BandManager.getInstance().isBandless() == true) {
	
			// enable motion sensor to record steps
			BandlessStepCollector.getInstance().setRecordingState(
				JBand.RecordingState.TIMED_STEP,
				this.getActivity());
	
			ApplicationSettings settings = ApplicationSettings
				.getEvent(xid);
			
			if ((settings != null)
				&& (settings.motion_sensor_setting == false)) {
			    
			    settings.motion_sensor_setting = true;
			    settings.xid = xid;
	
			    try {
				settings.save();
				return isEnabled;
			    } catch (Exception e) {
				JBLog.debug(TAG, e.getMessage());
				return false;
			    }
			}
		    }
		    isEnabled = false;
		}

		return isEnabled;

    }
    
    /**
     * Opens home through an implicit intent named after its class, with the from-sign-up extra
     * set, and closes this activity.
     */
    private void finishOnboarding()
    {
   	  Intent intent = new Intent(HomeFragmentActivity.class.getName()).putExtra(HomeFragmentActivity.EXTRA_FROM_SIGN_UP, true);
      getActivity().startActivity(intent);
      getActivity().finish();
    }

    /**
     * Sends the opt-in flag. Its handler hides progress and shows the no-network dialog if the
     * request had no network.
     */
    private void uploadEmailOption() {
    	SignupEmailOptionRequestHandler signupEmailOptionRequestHandler = new SignupEmailOptionRequestHandler();
    	SignUpEmailOptionRequest signupEmailOptionRequest = new SignUpEmailOptionRequest(this.getActivity(), signupEmailOptionRequestHandler);
    	signupEmailOptionRequest.setEmailOptIn(emailOptIn);
    	signupEmailOptionRequest.execute();

    }
    
    /**
     * Flips between female and male, updating both icons, the label and gender, and marks gender
     * as chosen.
     */
    private void mToggleGender(){
    	if (isMale == true) {
		    gender = "Female";
		    femaleIcon.setImageResource(R.drawable.pl);
		    maleIcon.setImageResource(R.drawable.pE);
			genderLabel.setText(R.string.At);
		    isMale = false;
		} else {
		    gender = "Male";
		    femaleIcon.setImageResource(R.drawable.pk);
		    maleIcon.setImageResource(R.drawable.pF);
			genderLabel.setText(R.string.Au);
		    isMale = true;
		}
		isGenderSelected = true;
		genderLabel.setTextColor(getResources().getColor(
			android.R.color.black));
    }
    
    /**
     * Dismisses any current spinner first so only one is kept, then creates the new one on the UI
     * thread.
     */
    private void showProgress() {
    	hideProgress();
    	getActivity().runOnUiThread(new Runnable() {
    	    @Override
    	    public void run() {
    		progressView 
    			= ProgressView.show(getActivity(), "", "");
    	    }

    	});
    }
    
    /**
     * Does nothing when no spinner is shown. It clears the reference so that showProgress creates
     * a fresh spinner.
     */
    private void hideProgress() {
    	if (progressView != null) {
    	    progressView.dismiss();
    	    progressView = null;
    	}
    }
    
    /**
     * The save button turns on only when birth date, gender, height and weight are all set, and it
     * then replaces the next button. Otherwise it is disabled and greyed, and its visibility is
     * left unchanged.
     */
    private void updateSubmitButton() {
    	if (birthEpochSeconds != 0 && isGenderSelected == true &&isHeightSelected == true
    			&& isWeightSelected == true) {
    			saveInfoButton.setEnabled(true);
    			saveInfoButton.setTextColor(getResources().getColor(
    				android.R.color.holo_blue_dark));
    			saveInfoButton.setVisibility(View.VISIBLE);
    			nextButton.setVisibility(View.GONE);

    	}
    	else{
    		saveInfoButton.setEnabled(false);
		    saveInfoButton.setTextColor(getResources().getColor(
			    android.R.color.darker_gray));
    	}
    }

    /**
     * Result handler for the email opt-in request; it only hides progress and either shows the
     * no-network dialog or logs the response.
     */
    private class SignupEmailOptionRequestHandler extends
    TaskHandler<Object> {
		public SignupEmailOptionRequestHandler() {
		    super(OOBEBandlessSignUPFragment.this);
		}
	
		@Override
		public void onResult(Object response,
			ArmstrongTask<Object> task) {
		    // called when request is complete
		    hideProgress();
		    ArmstrongRequest request = (ArmstrongRequest) task;
		    if (!request.isNetworkAvailable()) {
		    	NoNetworkDialog.show(getActivity(),
				true);
		    } else {
		    	JBLog.info("", "email option set result="+response.toString());
		    }
		}
    } //end SignupEmailOptionRequestHandler

    /**
     * Handles the sign-up reply. Errors show a dialog or switch to sign-in. A reply with a session
     * id stores the user locally, links the band, makes the user current, and then saves and
     * uploads the profile.
     */
    private class SignupRequestHandler extends
	    TaskHandler<Response<Login>> {

	public SignupRequestHandler() {
	    super(OOBEBandlessSignUPFragment.this);
	}

	@Override
	public void onResult(Response<Login> response,
		ArmstrongTask<Response<Login>> task) {
	    handleResponse(response, task);
	}

	public void handleResponse(Response<Login> response,
		ArmstrongTask<Response<Login>> task) {
	    // called when request is complete
	    hideProgress();

	    ArmstrongRequest request = (ArmstrongRequest) task;
	    // The no-network dialog is shown, but handling continues, so a null response afterwards
	    // does nothing further.
	    if (!request.isNetworkAvailable()) {
	    	NoNetworkDialog.show(getActivity(), true);
	    }

	    if ((response == null) || (response.isNull())) {
			// nothing to handle
	    } else if (response.isError()) {
	    	// error_detail selects the dialog to show; any other detail shows nothing.
	    	if (response.meta.error_detail.equals(ERROR_INVALID_EMAIL)) {
		    	errorDialogBuilder = new AlertDialog.Builder(themedContext);
		    	errorDialogBuilder.setTitle(R.string.BZ);
		    	errorDialogBuilder.setMessage(R.string.yW);
		    	errorDialogBuilder.setCancelable(true);
		    	errorDialogBuilder.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,
					    int id) {
					dialog.cancel();
				    }
				});  
		    AlertDialog  errorDialog = errorDialogBuilder.create();
		    errorDialog.show();
	    } else if (response.meta.error_detail.equals(ERROR_INVALID_PASSWORD)) {
		    	errorDialogBuilder = new AlertDialog.Builder(themedContext);
		    	errorDialogBuilder.setTitle(R.string.BZ);
		    	errorDialogBuilder.setMessage(R.string.yX);
		    	errorDialogBuilder.setCancelable(true);
		    	errorDialogBuilder.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,
					    int id) {
					dialog.cancel();
				    }
				});
	
		    AlertDialog  errorDialog = errorDialogBuilder.create();
		    errorDialog.show();
	    } else if (response.meta.error_detail.equals(AUTH_FAIL_ERROR)) {
		    	
	    	((LaunchActivity) getActivity()).signInFragment = new OOBESignInDialogFragment();
	    	((LaunchActivity) getActivity()).showSignIn(true, emailField.getText().toString(),
			"SignIn");
	    }
	} else if (!response.isNull() && response.data.session_uid != null
		&& response.data.session_uid.length() != 0) {
	    
	    SQLiteDatabase db = ArmstrongProvider.getDatabase();
	    // User row changes are committed only if the update or insert succeeds; otherwise
	    // endTransaction in the finally block rolls them back, while the in-memory steps below
	    // still run.
	    db.beginTransaction();
	    User user = null;
	    try {

		// An existing row with this xid is updated from the reply; if there is none, the reply's
		// user is inserted.
		user = User.builder.findByXid(db, response.data.user.xid);

		JBand band = BandManager.getInstance().getCurrentBand();

		if (user != null) {
		    user.token = response.data.session_uid;
		    user.name = response.data.user.name;
		    user.xid = response.data.user.xid;
		    user.last = response.data.user.last;
		    user.first = response.data.user.first;
		    user.type = response.data.user.type;
		    user.settings = response.data.user.settings;

		    // The current band's id and name override those from the server.
		    if (band != null) {
				user.bid = band.getBid();
				user.band_name = band.getName();
		    }
		    
		    if (User.builder.update(db, user, "xid")) {
		    db.setTransactionSuccessful();
		    }
		   
		} else {
		    user = response.data.user;
		    user.token = response.data.session_uid;
		    
		    if (band != null) {
				user.bid = band.getBid();
				user.band_name = band.getName();
		    }
		    
		    if (User.builder.insert(db, user)) {
		    	db.setTransactionSuccessful();
		    }
		}

		if (band != null) {
		    JBLog.debug("", band.toString());
		    band.setUser(user);
		}
		JBLog.debug("", user.toString());

		// A connected band is connected as the Armstrong type; otherwise that type is only
		// selected.
		if (band != null && band.isConnected() == true) {
		    BandManager.getInstance().connectBandType(BandManager.BandType.Armstrong);
		} else {
		    BandManager.getInstance().selectBandType(BandManager.BandType.Armstrong);
		}

		BandManager.getInstance().setUser(user, true);

		Utils.saveUserXid(getActivity(), user.xid);

		User.setCurrent(user);

		Utils.saveLastEmail(emailField.getText().toString());
		// Register device with GCM on server
		GCMClient.getInstance().register();
		// track sign up
		SystemEvent.getSignUpEvent().save();
		
	    } finally {
		db.endTransaction();
	    }

	    SharedPreferences sharedPref = ArmstrongApplication.getInstance().getPreferences();
	    SharedPreferences.Editor editor = sharedPref.edit();
	    // Marks the account as a first-time user in the app preferences.
	    editor.putBoolean(FIRST_TIME_USER_PREF,true);
	    editor.commit();
	    
	    // If the reply has no settings, the local profile is uploaded with goals. If it has
	    // settings, the server's copy is fetched, merged into the current user and saved with
	    // readyForUpload false. Both paths then send the email opt-in.
	    if(user.settings == null)
	    {
	    	saveProfile(user, true);
	    	uploadEmailOption();
	    }
	    else
	    {
	    	SettingsRequest.GetUserSettingsFromServer request = 
			new SettingsRequest.GetUserSettingsFromServer(getActivity(),
				new TaskHandler<User>(OOBEBandlessSignUPFragment.this) {

				    @Override
				    public void onResult(User userResponse, ArmstrongTask<User> task) {
					handleUserSettings(userResponse, task);
				    };

				    public void handleUserSettings(User userResponse,
					    ArmstrongTask<User> task) {
					User user = User.getCurrent();
					user.update(userResponse);
					saveProfile(user, false);
					uploadEmailOption();
				    };

				});
	    	request.setForceUpdate();
	    	request.execute();	
	    }
	    

	}
	}
    } // end SignupRequestHandler

	   
    /**
     * Shown when a lose goal is picked below BMI 18.5. It cannot be cancelled and closes only
     * through its single button.
     */
    public static class AlreadyUnderweightDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(
		    getActivity());
	    builder.setMessage(getString(R.string.vL))
			    .setCancelable(false)
			    .setPositiveButton(
				    getString(R.string.aU),
				    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
					int id) {
				    dialog.cancel();
				}
			    });
	    return builder.create();
	    }
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}
	
	/**
	 * True when the field's text is empty after trimming, so three spaces count as blank.
	 */
	private  boolean isBlank(EditText value)
	{
		return value.getText().toString().trim().isEmpty();
	}
	
	/**
	 * Runs on every change in any of the four fields, because one listener serves them all.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (!isBlank(bandNameField) && !isBlank(firstNameField)
			&& !isBlank(emailField)
			&& !isBlank(passwordField)) {
			primaryButton.setEnabled(true);
		        primaryButton.setTextColor(getResources().getColor(
		    			android.R.color.holo_blue_dark));
		    }
		else
		{
			primaryButton.setEnabled(false);
		    primaryButton.setTextColor(getResources().getColor(
			    android.R.color.darker_gray));

		}
	    
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Positive button of the birth date dialog. It stores the picked date as epoch seconds and
	 * updates the texts, the same steps as updateBirthDateViews.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    Calendar calendar = new GregorianCalendar();
	    calendar.set(birthYear, birthMonth, birthDay);
	    birthEpochSeconds = (long) (calendar.getTimeInMillis() / 1000);
	    Date date1 = new Date(calendar.getTimeInMillis());
	    System.out.println("year " + birthYear);
	    System.out.println("birthDate " + birthEpochSeconds);
	    SimpleDateFormat formatter = new SimpleDateFormat("MMM");
	    System.out.println("Month Name :" + formatter.format(date1));
	    String monthName = new SimpleDateFormat("MMMM").format(date1);
	    birthYearText.setText("" + birthYear);
	    birthYearText.setTextColor(getResources().getColor(
		    android.R.color.black));
	    birthDateText.setText(monthName + " " + birthDay);
	    birthDateText.setTextColor(getResources().getColor(
		    android.R.color.black));
	    birthDateLabel.setTextColor(getResources().getColor(
		    android.R.color.black));
	    updateSubmitButton();
	}

	/**
	 * Tracks each picker change and pulls dates under the minimum age back.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
		int dayOfMonth) {
	    birthYear = year;
	    birthMonth = monthOfYear;
	    birthDay = dayOfMonth;
	    enforceMinimumAge();
	}

	/**
	 * Compares only years. If the current year minus the birth year is 13 or less, the picker year
	 * is reset to 13 years before now. The month is kept if it is earlier than the current month
	 * and otherwise set to the current month. The day becomes today's day only when both the month
	 * and the day are at or after today's. For example, with exactly 13 years and a later month,
	 * the month is pulled back to the current month.
	 */
	private void enforceMinimumAge() {
	    int minimumAccepted = 13;
	    int year_now = Calendar.getInstance().get(Calendar.YEAR);
	    int day_now = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	    int month_now = Calendar.getInstance().get(Calendar.MONTH);
	    
	    if (year_now - birthYear <= minimumAccepted) {
		year_now = year_now - minimumAccepted;
		if (birthMonth >= month_now && birthDay >= day_now) {
		    birthDay = day_now;
		}
		if (birthMonth < month_now) {
		    month_now = birthMonth;
		}
		    
		// Re-initialised with this fragment as the listener so that later changes still reach
		// onDateChanged.
		birthDatePicker.getDatePicker().init(year_now, month_now, birthDay,
			    OOBEBandlessSignUPFragment.this);
		birthYear = year_now;
		birthMonth = month_now;
	    }
	}

}
