/*
 * Drives a paged sign-up wizard inside a ViewFlipper: a names page, a profile page (gender,
 * height, weight, birth date) and an account page (email, password, mail opt-in), where each
 * page's forward button is enabled only once its fields are filled. The personalize button posts a
 * sign-up request. Its handler stores the returned user in the local database inside a
 * transaction, makes it the current user, and starts a chain of server calls (settings, sharing,
 * goals, optional photo upload); each success starts the next call and any failure shows a toast
 * and stops. The final step saves a few values to preferences and asks LaunchActivity to start
 * setup or pairing for the band type. Height and weight share one unit index, and picker values,
 * page and button states go through the saved-instance bundle.
 */
package com.pridarix.up.oobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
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
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Login;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.profile.ImagePickerActivity;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.settings.TermsOfServiceActivity;
import com.pridarix.up.ui.MultiNumberPicker;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.utils.Common;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Acts as the listener for its own dialogs, text fields, clicks and date picker. The Boolean
 * wrapper fields below first get values in onCreateView, so no handler may run before the view is
 * created, or unboxing them would fail.
 */
public class OOBESignUpFragment extends WizardFragment implements DialogInterface.OnClickListener, TextWatcher, View.OnClickListener, DatePicker.OnDateChangedListener {

	// OOBE SignUp Fragment
    private static final String LOG_TAG = "armstrong.oobe.OOBESignUpFragment";
    
	/**
	 * Values compared against response.meta.error_detail in the sign-up handler to choose which
	 * alert or dialog to show; any other error detail shows nothing.
	 */
	private static final String invalidEmailError = "invalid_email";
	private static final String invalidPasswordError = "invalid_password";
	public static final String authFailError = "auth_fail";
	/**
	 * Preference key set to true after a successful sign-up; it is public and not final, so other
	 * code reads the same key.
	 */
	public static String firstTimeUser = "first_time_user";
	
	/**
	 * Request codes passed to ImagePickerActivity.start and checked in onActivityResult; both lead
	 * to the same handling of the returned file.
	 */
	private static final int requestCodeCameraImage = 4;
	private static final int requestCodeGalleryImage = 5;
	private static final int requestCodeUnused = 6; // not used
	/**
	 * Initial height picker value while the unit index is 0; in that unit the value is an index
	 * into MultiNumberPicker.HEIGHT_VALUES, not a length.
	 */
	private static final int defaultHeightUnitValue = 44;
	/**
	 * Used in place of the index above when the height picker opens in centimetres and no height
	 * has been chosen yet.
	 */
	private static final int defaultHeightCm = 173; // 5 feet 8 inches
    /**
     * Static so the single-choice callback and the positive-button callback of the photo dialog
     * see the same value; reset to 0 each time the dialog opens, matching its default checked
     * item.
     */
    private static int selectedImageSource = 0;
   
	/**
	 * Inverted by updateGenderViews after each display change, so it names the gender the next
	 * toggle will show rather than the one on screen.
	 */
	private Boolean isFemale;
    private Boolean genderSelected;
	private Boolean heightSelected;
	private Boolean weightSelected;
	/**
	 * Set once the band name is edited by hand; after that, first-name changes no longer rewrite
	 * the band name.
	 */
	private Boolean isBandNameEdited;
	/**
	 * Starts as true in onCreateView, is toggled by the opt-in icon and is sent by
	 * submitEmailOption after sign-up.
	 */
	private Boolean emailOptIn;

	private Context themeContext;
	private ViewFlipper viewFlipper;
	private ScrollView scrollView;
	private Animation slideInAnimation, slideOutAnimation;
	private String profileImagePath;
    private EditText firstNameInput, lastNameInput, bandNameInput, emailInput, passwordInput;
    private Button nameItButton, personalizeButton, skipButton, saveInfoButton;
    private TextView bandNameText, bandInfoText;
    private TextView birthYearText, birthDateText, termsText;
    private TextView weightText, heightText;
    private TextView genderText, heightLabel, weightLabel, birthDateLabel;
	private FrameLayout genderLayout, heightLayout, weightLayout, birthDateLayout;
	private ImageView profileImageView, bandImage;
    private ImageView backImage;
    private ImageView maleIcon, femaleIcon, emailOptInIcon;
    private DatePickerDialog birthDatePickerDialog;
    private DatePicker birthDatePicker;
    /**
     * The gender value written to preferences, instance state and the user's basic info; changed
     * together with the gender icons.
     */
    private String gender = "Female";
    /**
     * Birth date in seconds since the epoch, with 0 meaning none chosen; code multiplies by 1000
     * to get milliseconds and divides by 1000 to store it.
     */
    private long birthDate;
    /**
     * Fields of the date being edited; onDateChanged changes them live, and they become birthDate
     * only when the dialog's OK button runs updateBirthDateDisplay.
     */
    private int birthMonth;
    private int birthDay;
    private int birthYear;
    /**
     * One shared progress dialog for all requests; showProgress replaces it and hideProgress
     * dismisses it.
     */
    private ProgressView progressView;
    AlertDialog.Builder alertBuilder;
    
    private String bandInfoString, bandNameString;
    private TextWatcher firstNameWatcher, bandNameWatcher;

    /**
     * Height in metres and weight in kilograms, whichever unit the pickers display.
     */
    private float heightValue;
    private float weightValue;
    /**
     * Picker values: in unit index 0 weight is in pounds and height is an index into
     * HEIGHT_VALUES; in any other unit weight is in kilograms and height in centimetres. The
     * picker dialogs keep the two unit indexes equal.
     */
    private int weightUnitIndex;
    private int weightPickerValue;
    private int heightPickerValue;
    private int heightUnitIndex;
    /**
     * Copy of the shared unit index, sent to the server as info.metric.
     */
    private int metricUnit;

    String pendingString = null;
    Intent pendingIntent = null;

    /**
     * Receives the result of SignUpRequest; handleResult only casts the object to Response<Login>
     * and passes it on.
     */
    private class SignupRequestHandler extends TaskHandler {
    	public SignupRequestHandler() {
    		super(OOBESignUpFragment.this);
			}
    	
    	@Override
    	public void handleResult(Object object, ArmstrongTask task) {
    		Response<Login> response = (Response<Login>) object;
    		handleSignUpResponse(response, task);
    	}

    	public void handleSignUpResponse(Response<Login> response, ArmstrongTask<Response<Login>> task) {
			// Dismisses the progress dialog from submitSignUp before any branch, so it is gone on
			// every path, early returns included.
			hideProgress();
			
			ArmstrongRequest request = (ArmstrongRequest) task;
			// A missing network only shows the dialog; the response is still examined below.
			if (!request.isNetworkAvailable()) {
				NoNetworkDialog.show(getActivity(), true);
			}
			// A null response ends here with nothing stored and no alert beyond the possible
			// network dialog.
			if (null == response || response.isNull()) {
				return;
			}
			else if (response.isError()) {
				if (response.meta.error_detail.equals(invalidEmailError)) {
					// Built on themeContext so the alert uses the wizard's style rather than the
					// activity theme.
					alertBuilder = new AlertDialog.Builder(themeContext);
					alertBuilder.setTitle(R.string.BZ);
					alertBuilder.setMessage(R.string.yW);
					alertBuilder.setCancelable(true);
					alertBuilder.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}
					);
					
					alertBuilder.create().show();
	         } 
	         else if (response.meta.error_detail.equals(invalidPasswordError)) {
	        	 alertBuilder = new AlertDialog.Builder(themeContext);
	        	 alertBuilder.setTitle(R.string.BZ);
	        	 alertBuilder.setMessage(R.string.yX);
	        	 alertBuilder.setCancelable(true);
					alertBuilder.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}
					);

					alertBuilder.create().show();
	         }
	         else if (response.meta.error_detail.equals(authFailError)) {
	        	 ((LaunchActivity) getActivity()).dialogFragment = new OOBESignInDialogFragment();
	        	 ((LaunchActivity) getActivity()).showDialogFragment(true, emailInput.getText().toString(), "SignIn");
	         }
	    } else if(response.isNull()) {
	      
	    } else {
	      // A response without a session id counts as failure; nothing is stored and the wizard
	      // stays on its page.
	      if (null == response.data.session_uid || 0 == response.data.session_uid.length()) {
	    	  return;
	      }
	      
	      String token = response.data.session_uid;
	      
	      // The user row is written in one transaction that is marked successful only when the
	      // update or insert returns true, so a failed write is rolled back while the in-memory
	      // steps below still run.
	      SQLiteDatabase db = ArmstrongProvider.getDatabase();
	      db.beginTransaction();

	      User user;
	      try {
	    	  // Looks up an existing row by the server's xid; if one exists its fields are
	    	  // overwritten from the response, otherwise the response user itself is inserted.
	    	  user = User.builder.find(db, response.data.user.xid);
	    	  JBand band = BandManager.getInstance().getCurrentBand();
	          if(user != null) {
	        	  user.token = token;
	        	  user.name = response.data.user.name;
	        	  user.xid = response.data.user.xid;
	        	  user.last = response.data.user.last;
	        	  user.first = response.data.user.first;
	        	  user.type = response.data.user.type;
	        	  user.settings = response.data.user.settings;
	        	  // With a current band, its serial number and name are copied onto the user so
	        	  // the stored row is linked to that band.
	        	  if (band != null) {
                     user.bid = band.getSerialNumber();
                     user.band_name = band.getName();
	        	  }
                  //If user account exist , update already save setting info from server.
	        	  if (User.builder.update(db, user, "xid")) {
	        		  db.setTransactionSuccessful();
	        	  }
	          }
	          else {
	        	  // The response user object itself is stored and kept as the current user, after
	        	  // its token and band fields are set.
	        	  User newUser = response.data.user;
	        	  user = newUser;
	        	  newUser.token = token;
	        	  if (band != null) {
	        		  newUser.bid = band.getSerialNumber();
	        		  newUser.band_name = band.getName();
	        	  }
	          
	        	  if (User.builder.insert(db, newUser)) {
	        		  db.setTransactionSuccessful();
	        	  } 
	          }
	          if (band != null) {
	        	  JBLog.d(LOG_TAG, band.toString());
                    band.setUser(user);	        	  
	          }
	          JBLog.d(LOG_TAG, user.toString());
	          // A demo band sets the demo band type; any other case, including no band at all,
	          // sets the regular band type.
	          if (null != band && band.isDemo()) {
                  BandManager.getInstance().setDemoBandType(BandManager.BandType.Armstrong);	
		      } else {
			      BandManager.getInstance().setBandType(BandManager.BandType.Armstrong);
		      }
		   // From here the signed-up user becomes the current user, its xid and email are saved,
		   // push registration starts and a sign-up event is recorded. These calls use
		   // getActivity, so the fragment must still be attached.
		   BandManager.getInstance().setUser(user, true);
	          Utils.saveUserXid(getActivity(), user.xid);
	          User.setCurrent(user);

	          Utils.saveEmail(emailInput.getText().toString());
	          GCMClient client = GCMClient.getInstance();
	          client.register();
	          SystemEvent.getSignUpEvent().save();
	          
	      } finally {
	    	  // Ends the transaction even if a step above throws; without setTransactionSuccessful
	    	  // the writes are rolled back.
	    	  db.endTransaction();
	      }

	      // Runs after the transaction; commit writes the preference synchronously.
	      SharedPreferences.Editor editor = ArmstrongApplication.getInstance().getPreferences().edit();
	      editor.putBoolean(firstTimeUser, true);
	      editor.commit();
	      // A user without server settings gets this wizard's values uploaded with addToDB true,
	      // which also saves sharing and goals. Otherwise the server settings are fetched first,
	      // merged into the current user, and then overwritten with the wizard's values without
	      // those extra saves.
	      if (null == user.settings) {
	    	  //Complete user info is not available on server. Save user setting on server
	    	  saveUserSettings(user, true);
	    	  // The opt-in request runs beside the settings chain, not after it.
	    	  submitEmailOption();
	      } 
	      else {
	    	  SettingsRequest.GetUserSettingsFromServer userSettingsRequest = new SettingsRequest.GetUserSettingsFromServer(getActivity(), (new TaskHandler(OOBESignUpFragment.this) {
	    		  @Override 
	    		  public void handleResult(Object s, ArmstrongTask task) {
	    			  onResult((User) s, task);
	    		  }
	          
	    		  // Merges the server copy into the current user first, so saveUserSettings then
	    		  // writes the wizard's height, weight, gender, unit and birth date on top of it.
	    		  public void onResult(User user, ArmstrongTask<User> task) {
	    			  User currentUser = User.getCurrent();
	    			  currentUser.update(user);
	    			  saveUserSettings(currentUser, false);
	    			  submitEmailOption();
	    		  }
	    	  }));

	    	  userSettingsRequest.forceRefresh();
	    	  userSettingsRequest.submit();
	      }
	    }
	  }
	  
    }
    /**
     * Sends names, email and password exactly as typed, untrimmed; the result arrives in
     * SignupRequestHandler.
     */
    private void submitSignUp() {
    	showProgress();
		SignUpRequest request = new SignUpRequest(getActivity(), new SignupRequestHandler());
		
		request.setParams(firstNameInput.getText().toString(), lastNameInput.getText().toString(), emailInput.getText().toString(), passwordInput.getText().toString());
		request.submit();
	}

    
    /**
     * Handles the opt-in request; it only logs the result and dismisses the shared progress
     * dialog.
     */
    private class SignupEmailOptionRequestHandler extends TaskHandler<Object> {
    	public SignupEmailOptionRequestHandler() {
    		super(OOBESignUpFragment.this);
    	}
    	
    	@Override
    	public void handleResult(Object object, ArmstrongTask<Object> task) {
    		hideProgress();
    		ArmstrongRequest request = (ArmstrongRequest) task;
    		if (!request.isNetworkAvailable()) {
				NoNetworkDialog.show(getActivity(), true);
			}
    		else {
    			JBLog.debug(LOG_TAG, "email option set result=" + object.toString());
    		}
    	}    	  
    }

    /**
     * Shows progress and sends the current opt-in choice; called after the user is saved, from
     * both branches of the sign-up handler.
     */
    private void submitEmailOption() {
    	showProgress();
    	SignUpEmailOptionRequest request = new SignUpEmailOptionRequest(getActivity(), new SignupEmailOptionRequestHandler());
    	request.setOptIn(emailOptIn);
    	request.submit();
    }
    /**
     * A span with an empty onClick; it marks the terms words as a link, while termsText's own
     * click listener does the navigation.
     */
    public class TapToReviewSpan extends ClickableSpan  {
	   	 
        @Override
        public void onClick(View widget) {
        }
}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		JBLog.debug(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Resets all selection state, inflates the layout, wires every control to this fragment, fills
	 * the band panel, then restores saved state and prefills names for an existing user. Restoring
	 * and prefilling happen before onResume adds the band-name watchers, so those setText calls do
	 * not mark the band name as edited.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		genderSelected = false;
		heightSelected = false;
		weightSelected = false;
	    isFemale = false;
	    isBandNameEdited = false;
	    birthDate = 0;
	    emailOptIn = true;
		
		// Height starts as an index and weight as 150 in unit 0, pounds; the metric defaults
		// replace them when a picker first opens in the other unit.
		heightPickerValue = defaultHeightUnitValue;
	    heightUnitIndex = 0;
		
	    weightPickerValue = 150;
	    weightUnitIndex = 0;
		
        // Dialogs and pickers are built on this themed wrapper so they use that style instead of
        // the activity theme.
        themeContext = new ContextThemeWrapper(getActivity(), R.style.u);
        
		View view = WidgetUtil.inflateWithFont(getActivity(), R.layout.dv, null);
		viewFlipper = (ViewFlipper) view.findViewById(R.id.By);
	    firstNameInput = (EditText) view.findViewById(R.id.iD);
	    scrollView = (ScrollView)view.findViewById(R.id.wJ);
	    lastNameInput = (EditText) view.findViewById(R.id.si);
	    bandNameInput = (EditText) view.findViewById(R.id.bS);
	    bandNameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    // All five text fields share this fragment's onTextChanged, which enables the forward
	    // button of the page that is showing.
	    lastNameInput.addTextChangedListener(this);
	    firstNameInput.addTextChangedListener(this);
	    bandNameInput.addTextChangedListener(this);
	      
	    profileImageView = (ImageView) view.findViewById(R.id.rg);
	    profileImageView.setOnClickListener(this);
	    nameItButton = (Button) view.findViewById(R.id.vD);
	    nameItButton.setOnClickListener(this);
        backImage = (ImageView) view.findViewById(R.id.qS);
        backImage.setOnClickListener(this);

        if (!genderSelected) {
           maleIcon = (ImageView) view.findViewById(R.id.rv);
           maleIcon.setOnClickListener(this);
           femaleIcon = (ImageView) view.findViewById(R.id.rj);
           femaleIcon.setOnClickListener(this);
        }
       
        heightText = (TextView) view.findViewById(R.id.MS);
        weightText = (TextView) view.findViewById(R.id.NU);
        birthYearText = (TextView) view.findViewById(R.id.NW);
        birthDateText = (TextView) view.findViewById(R.id.Nc);
        genderText = (TextView) view.findViewById(R.id.MN);
        heightLabel = (TextView) view.findViewById(R.id.MT);
        weightLabel = (TextView) view.findViewById(R.id.NV);
        birthDateLabel = (TextView) view.findViewById(R.id.Mx);

        genderLayout = (FrameLayout) view.findViewById(R.id.ka);
        
        heightLayout = (FrameLayout) view.findViewById(R.id.lc);
        heightLayout.setOnClickListener(this);
        
        weightLayout = (FrameLayout) view.findViewById(R.id.Ps);
        weightLayout.setOnClickListener(this);
        
        birthDateLayout = (FrameLayout) view.findViewById(R.id.ck);
        birthDateLayout.setOnClickListener(this);
        
        saveInfoButton = (Button)view.findViewById(R.id.Ag);
        saveInfoButton.setOnClickListener(this);
        
        emailOptInIcon = (ImageView)  view.findViewById(R.id.rV);
        emailOptInIcon.setOnClickListener(this);
        
        personalizeButton = (Button)view.findViewById(R.id.xE);
        personalizeButton.setOnClickListener(this);
        
        emailInput = (EditText) view.findViewById(R.id.gQ);
        emailInput.addTextChangedListener(this);
        passwordInput = (EditText) view.findViewById(R.id.yU);
        passwordInput.addTextChangedListener(this);
        termsText = (TextView)view.findViewById(R.id.MV);
       
        // The opt-in icon starts in the image that matches emailOptIn being true.
        emailOptInIcon.setImageResource(R.drawable.bX);
        // Builds term, a space, then terms, and spans only the trailing terms part; e.g. with
        // texts of length 10 and 5 the builder is 16 long and the span covers 11 to 16.
        SpannableStringBuilder builder = new SpannableStringBuilder();
 	  
		  String term = getResources().getString(R.string.AC);
		  String terms = getResources().getString(R.string.Bo);

		          builder.append(term);
		          builder.append(' ');
		          builder.append(terms);
		          
		          builder.setSpan(new TapToReviewSpan(), builder.length() - terms.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsText.setText(builder);
		// LinkMovementMethod is what lets the span react to touches; the view's click listener
		// then opens the terms screen through an intent whose action is the activity's class name.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		termsText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TermsOfServiceActivity.class.getName());
				startActivity(intent);
			}
		});

        // Slide-in is set before forward moves and slide-out before backward ones in navigateBack.
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.j);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.l);
        
        skipButton = (Button)view.findViewById(R.id.jT);
        // The skip button is wired only when LaunchActivity.skipEnabled is set; otherwise it is
        // removed from the layout.
        if(LaunchActivity.skipEnabled) {
        	skipButton.setVisibility(View.VISIBLE);
        	skipButton.setOnClickListener(this);
        } else {
        	skipButton.setVisibility(View.GONE);
        }
      
        bandNameText = (TextView)view.findViewById(R.id.JT);
        bandNameText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        bandInfoText = (TextView)view.findViewById(R.id.JS);
        bandImage = (ImageView) view.findViewById(R.id.qW);
        JBand band = BandManager.getInstance().getCurrentBand();
        // A real band shows product, version, serial number and battery level with its colour
        // image; a demo band shows no battery and picks its image by band type. With no band the
        // panel keeps the layout's content and bandInfoString stays null.
        if (band != null && !band.isDemo()) {
            String fwVersion = band.getSerialNumber();
            bandInfoString = band.getProductName() + " | " + band.getVersion() + "\n" + "SN:" +  band.getSerialNumber() + "\n" + getString(R.string.hc) + String.valueOf(band.getBatteryLevel()) + "% (" + LaunchActivity.getBatteryLevelText(getActivity(), band.getBatteryLevel()) +  ")";
            bandNameString = getString(R.string.hc) + String.valueOf(band.getBatteryLevel()) + "% (" + LaunchActivity.getBatteryLevelText(getActivity(), band.getBatteryLevel()) +  ")";
            bandInfoText.setText(bandInfoString);
            int defaultBandImage = band.getColorIndex();
                int imageId = BandUtils.getBandImage(defaultBandImage);
                bandImage.setImageResource(imageId);
        } else if (band != null) {
            String UUID = band.getSerialNumber();
            int defaultBandType = band.getColorIndex();
            bandInfoString = band.getProductName() + " | " + band.getVersion() + "\n" + "SN:" +  UUID;
            int imageId;
            bandInfoText.setText(bandInfoString);
            if (band.getType() == BandManager.BandType.Pele) {
                imageId = BandUtils.getPeleBandImage(defaultBandType);
            }
            else {
                imageId = BandUtils.getInactiveBandImage(defaultBandType);
            }
            bandImage.setImageResource(imageId);
        }


        // Runs only on recreation; the keys read there match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
         	restoreState(savedInstanceState);
         }
       // An existing current user, one with a non-null xid, gets its names filled in and the first
       // page's button enabled; the band name input comes from a format string and the display
       // from BandUtils.getBandName.
       if (User.getCurrent().xid != null) {
            User user = User.getCurrent();
                firstNameInput.setText(user.first);
                lastNameInput.setText(user.last);
                nameItButton.setEnabled(true);
                nameItButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
             
                bandNameInput.setText(getString(R.string.hb, firstNameInput.getText()));
                bandNameText.setText(BandUtils.getBandName(firstNameInput.getText().toString()));
                bandNameText.invalidate();
                bandNameInput.invalidate();
        } else  {
            bandNameText.setText(BandUtils.getDefaultBandName());
        }

		return view;
	}

	
	@Override
	protected int getContentLayoutId() {
		return 0;
	}

    /**
     * Replaces the two band-name watchers on each resume; removing the old one first keeps
     * repeated resumes from stacking duplicate listeners.
     */
    @Override
	public void onResume() {
		super.onResume();
        firstNameInput.removeTextChangedListener(firstNameWatcher);
        firstNameInput.addTextChangedListener(firstNameWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                JBLog.debug(LOG_TAG, "afterTextChanged firstname isBandNameEdited=" + isBandNameEdited.toString());
                // Acts only while the band name has not been edited by hand and the first name is
                // not blank.
                if (!isBandNameEdited && !isFieldEmpty(firstNameInput)) {
                    JBLog.debug(LOG_TAG, "afterTextChanged firstname isTextFieldEmpty =" + isBandNameEdited.toString());
                    // bandNameText is set before bandNameInput so that when the band-name watcher
                    // fires both texts already match and the change is not taken as a manual edit.
                    bandNameText.setText(BandUtils.getBandName(firstNameInput.getText().toString()));
                    bandNameInput.setText(BandUtils.getBandName(firstNameInput.getText().toString()));
                    bandNameText.postInvalidate();
                    bandNameInput.postInvalidate();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        bandNameInput.removeTextChangedListener(bandNameWatcher);
        bandNameInput.addTextChangedListener(bandNameWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // A difference between input and display means the user typed; mirrored text from
                // the first-name watcher matches and is ignored.
                if (!bandNameInput.getText().toString().equals(bandNameText.getText().toString())) {
                    JBLog.debug(LOG_TAG, "afterTextChanged:edtBandName isBandNameEdited true");
                    isBandNameEdited = true;
                    bandNameText.setText(bandNameInput.getText());
                    bandNameText.postInvalidate();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }
    /**
     * Reapplies the bundle from onSaveInstanceState: photo, page, gender, height, weight, birth
     * date, and the three buttons' enabled state and visibility.
     */
    private void restoreState(Bundle savedInstanceState) {
		 profileImagePath = savedInstanceState.getString("PROFILE_IMAGE_PATH");
         // When decoding gives no bitmap, as when no path was saved, the placeholder image is
         // shown.
         Bitmap bitMap = BitmapFactory.decodeFile(profileImagePath);
         if (bitMap != null) {
        	 profileImageView.setImageBitmap(bitMap);
         } else {
        	 profileImageView.setImageResource(R.drawable.pd);
         }
         
         // Returns to the page that was showing.
         viewFlipper.setDisplayedChild(savedInstanceState.getInt("FLIPPER_INDEX"));
         
         genderSelected = savedInstanceState.getBoolean("IS_GENDER_SELECTED");
         if (genderSelected) {
        	 setGender(savedInstanceState.getString("GENDER"));
         }
         
         heightSelected = savedInstanceState.getBoolean("IS_HEIGHT_SELECTED");
		 if (heightSelected) {
			 heightValue = savedInstanceState.getFloat("HEIGHT");
			 heightUnitIndex = savedInstanceState.getInt("HEIGHT_UNIT");
			 heightPickerValue = savedInstanceState.getInt("HEIGHT_VAL1");
			 // Height and weight share one unit, so the height unit is copied to weight here; the
			 // weight block below copies the other way, so when both were chosen the weight unit
			 // is the one that remains.
			 weightUnitIndex = heightUnitIndex;
            metricUnit = weightUnitIndex;
            if (metricUnit != 0) {
               // In metric the picker value is recomputed from metres, e.g. 1.73 becomes 173.
               heightPickerValue = Math.round(100 * heightValue);
               heightText.setText(String.format(getActivity().getString(R.string.nT), heightPickerValue));
            } else {
               // In unit 0 the label is built from the feet and inches returned by
               // Common.toFeetAndInches, in the form feet, quote, inches, double quote.
               int[] feet_inches = Common.toFeetAndInches(heightValue);
               heightText.setText(new String(feet_inches[0] + "\' " + feet_inches[1] + "\""));
            }
            heightText.setTextColor(getResources().getColor(android.R.color.black));
            heightLabel.setTextColor(getResources().getColor(android.R.color.black));

		 }
		 
		 weightSelected = savedInstanceState.getBoolean("IS_WEIGHT_SELECTED");
         if (weightSelected) {
              weightValue = savedInstanceState.getFloat("WEIGHT");
              weightUnitIndex = savedInstanceState.getInt("WEIGHT_UNIT");
              weightPickerValue = savedInstanceState.getInt("WEIGHT_VAL1");
              heightUnitIndex = weightUnitIndex;
              metricUnit = heightUnitIndex;

           if (metricUnit != 0) {
             weightPickerValue = Math.round(weightValue);
             
             weightText.setText(String.format(getActivity().getString(R.string.nU), weightPickerValue));
           } else {
              // In unit 0 the stored kilograms are converted back to pounds and rounded for the
              // picker.
              weightPickerValue = Math.round(Common.kilogramsToPounds(weightValue));
              weightText.setText(String.format(getActivity().getString(R.string.nU), weightPickerValue));
           }
             
              weightText.setTextColor(getResources().getColor(android.R.color.black));
              weightLabel.setTextColor(getResources().getColor(android.R.color.black));
         }
         
        
         birthDate = savedInstanceState.getLong("BIRTH_DATE");
         // 0 means no birth date; otherwise the seconds are turned back into year, month and day
         // and the labels refreshed, which also recomputes birthDate and the save button state.
         if (birthDate != 0) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(birthDate * 1000);
				birthYear = calendar.get(Calendar.YEAR);
				birthMonth = calendar.get(Calendar.MONTH);
				birthDay = calendar.get(Calendar.DATE);
				updateBirthDateDisplay();
				
         }
         
         // Buttons are only enabled here; a false value leaves whatever state view creation and
         // text restoring produced.
         boolean nameitButtonStatus = savedInstanceState.getBoolean("BTN_NAMEIT_ENABLED");
         if (nameitButtonStatus == true) {
        	 nameItButton.setEnabled(true);
        	 nameItButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
         }
         
         boolean saveInfoButtonStatus = savedInstanceState.getBoolean("BTN_SAVE_INFO_ENABLED");
         if (saveInfoButtonStatus == true) {
        	 saveInfoButton.setEnabled(true);
        	 saveInfoButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
       }
         
         boolean personalizeButtonStatus = savedInstanceState.getBoolean("BTN_PERSONALIZE_ENABLED");
         if (personalizeButtonStatus == true) {
        	 personalizeButton.setEnabled(true);
        	 personalizeButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
         }
         
         // Missing keys default to visible.
         int nameitVisibility = savedInstanceState.getInt("BTN_NAMEIT_VISIBLE", View.VISIBLE);
         setButtonVisibility(nameItButton, nameitVisibility);
         
         int saveInfoVisibility = savedInstanceState.getInt("BTN_SAVE_INFO_VISIBLE", View.VISIBLE);
         setButtonVisibility(saveInfoButton, saveInfoVisibility);
         
         int personalizeVisibility = savedInstanceState.getInt("BTN_PERSONALIZE_VISIBLE", View.VISIBLE);
         setButtonVisibility(personalizeButton, personalizeVisibility);

	}

       
    /**
     * Applies only the three standard visibility values; any other int leaves the button
     * unchanged.
     */
    private void setButtonVisibility(Button button, int visibility) {
    	switch (visibility) {
    	
    	case View.VISIBLE:
    		button.setVisibility(View.VISIBLE);
    		break;
    	
    	case View.INVISIBLE:
    		button.setVisibility(View.INVISIBLE);
    		break;
    	
    	case View.GONE:
    		button.setVisibility(View.GONE);
    		break;
    	}
    }
    
    /**
     * Writes every key restoreState reads; the photo path is stored only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
    	if (profileImagePath != null) {
    		instanceState.putString("PROFILE_IMAGE_PATH", profileImagePath);
    	}
    	// The page index and the button states let the wizard return to the same page with the
    	// same controls.
    	instanceState.putInt("FLIPPER_INDEX", viewFlipper.getDisplayedChild());
    	instanceState.putBoolean("IS_GENDER_SELECTED", genderSelected);
    	instanceState.putString("GENDER", gender);
    	instanceState.putBoolean("IS_HEIGHT_SELECTED", heightSelected);
    	instanceState.putFloat("HEIGHT", heightValue);
    	instanceState.putInt("HEIGHT_VAL1", heightPickerValue);
    	instanceState.putInt("HEIGHT_UNIT", heightUnitIndex);
    	
    	instanceState.putBoolean("IS_WEIGHT_SELECTED", weightSelected);
    	instanceState.putFloat("WEIGHT", weightValue);
    	instanceState.putInt("WEIGHT_VAL1", weightPickerValue);
    	instanceState.putInt("WEIGHT_UNIT", weightUnitIndex);
    	
    	instanceState.putLong("BIRTH_DATE", birthDate);
    	instanceState.putBoolean("BTN_NAMEIT_ENABLED", nameItButton.isEnabled());
    	instanceState.putBoolean("BTN_SAVE_INFO_ENABLED", saveInfoButton.isEnabled());
    	instanceState.putBoolean("BTN_PERSONALIZE_ENABLED", personalizeButton.isEnabled());
    	
    	instanceState.putInt("BTN_NAMEIT_VISIBLE", nameItButton.getVisibility());
    	instanceState.putInt("BTN_SAVE_INFO_VISIBLE", saveInfoButton.getVisibility());
    	instanceState.putInt("BTN_PERSONALIZE_VISIBLE", personalizeButton.getVisibility());
     	
        super.onSaveInstanceState(instanceState);
    }
    
    /**
     * Sets the flag by an exact match on Female and lets updateGenderViews render it; that call
     * then flips the flag.
     */
    private void setGender(String gender) {
        isFemale = (gender.compareTo("Female") == 0) ? true : false;
        updateGenderViews();
    }
    
    /**
     * Shows the gender the flag names, then inverts the flag, so a second call, as from a tap on
     * the gender row, shows the other gender. It also marks the gender as chosen.
     */
    private void updateGenderViews() {
	   if (isFemale) {
			gender = "Female";
	        femaleIcon.setImageResource(R.drawable.pl);
		   maleIcon.setImageResource(R.drawable.pE);
	        genderText.setText(R.string.At);
	        isFemale = false;
	   } else {
		   gender = "Male";
				femaleIcon.setImageResource(R.drawable.pk);
			 maleIcon.setImageResource(R.drawable.pF);
				genderText.setText(R.string.Au);
				isFemale = true;
		   }
        genderSelected = true;
		genderText.setTextColor(getResources().getColor(android.R.color.black));
    }
  
    @Override
    public void onDestroyView() {
       super.onDestroyView();
       WidgetUtil.cleanup(getView());
    }
   	/**
   	 * One dispatcher for every clickable view, keyed by view id.
   	 */
   	@Override   	
	public void onClick(View view) {
   	switch(view.getId()) {
		   case R.id.rg:
			   // With a camera, a chooser dialog picks camera (item 0, the default) or gallery;
			   // without one the gallery opens directly. The chosen file comes back through
			   // onActivityResult.
			   if (ArmstrongApplication.getInstance().hasCamera()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
					 selectedImageSource = 0;

					 builder.setTitle(getString(R.string.gG));
					 builder.setSingleChoiceItems(R.array.b, 0, new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 selectedImageSource = which;
						 }
					 });
					 builder.setPositiveButton(getString(R.string.aU), new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 String title = getActivity().getResources().getString(R.string.Db);

							 if (selectedImageSource == 0) {
								 ImagePickerActivity.start(getActivity(), true, title, requestCodeCameraImage);
							 } else {
								 ImagePickerActivity.start(getActivity(), false, title, requestCodeGalleryImage);
							 }
						  }

					  });
					  builder.setNegativeButton(R.string.aW, new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
						 }
					  });
					  builder.create();
					  builder.show();
					}
			   else {
				   String title = getActivity().getResources().getString(R.string.Db);
                   ImagePickerActivity.start(getActivity(), false, title, requestCodeGalleryImage);
			   }
			   break;
		   case R.id.rV:
			   // Toggles the opt-in flag and its icon; the value is sent to the server only after
			   // sign-up.
			   if(!emailOptIn) {
				   emailOptInIcon.setImageResource(R.drawable.bX);
				emailOptIn = true;
			   }
			   else {
				   emailOptInIcon.setImageResource(R.drawable.wt);
				   emailOptIn = false;
			   }
			   break;
        case R.id.qS:
            navigateBack();
            break;
      // Skip moves forward one page from either of the first two pages without checking their
      // fields; on any later page it saves the local preferences and starts setup or pairing for
      // the band type without signing up.
      case R.id.jT:
            if (viewFlipper.getCurrentView() == viewFlipper.getChildAt(0)) {
            	saveInfoButton.setVisibility(View.VISIBLE);
                viewFlipper.setInAnimation(slideInAnimation);
                viewFlipper.showNext();
                bandInfoText.setText(bandInfoString);
           }
           else if (viewFlipper.getCurrentView() == viewFlipper.getChildAt(1)) {
        	   personalizeButton.setVisibility(View.VISIBLE);
        	   saveInfoButton.setVisibility(View.GONE);
           	
            viewFlipper.setInAnimation(slideInAnimation);
            viewFlipper.showNext();
            bandInfoText.setText(bandInfoString);
           } else {

               saveLocalSettings();
               if (((LaunchActivity)getActivity()).getBandType() == BandManager.BandType.Armstrong.ordinal()) {
                    ((LaunchActivity) getActivity()).startArmstrongSetup();
                }
                else if (((LaunchActivity)getActivity()).getBandType() == BandManager.BandType.Pottier.ordinal()) {
                    ((LaunchActivity) getActivity()).startPairing();
                }
               else if (((LaunchActivity) getActivity()).getBandType() == BandManager.BandType.Thorpe.ordinal()) {
                   ((LaunchActivity) getActivity()).startPairing();
               }
			} 
            break;
        // Moves from the names page to the profile page and hides its own button; the save-info
        // button is shown, and updateSaveButton decides when it is enabled.
        case R.id.vD:
           saveInfoButton.setVisibility(View.VISIBLE);
           viewFlipper.setInAnimation(slideInAnimation);
           scrollView.pageScroll(ScrollView.FOCUS_UP);
           viewFlipper.showNext();
           bandInfoText.setText(bandInfoString);
           bandInfoText.setText(bandInfoString);
           nameItButton.setVisibility(View.GONE);
           break;
        
        case R.id.xE:
            submitSignUp();
            break;

        // Without a current user, moves on to the account page; with one, there is no sign-up step
        // and the profile values go straight into the settings chain.
        case R.id.Ag:
    		if (User.getCurrent().xid == null) {
               personalizeButton.setVisibility(View.VISIBLE);
               saveInfoButton.setVisibility(View.GONE);

    			viewFlipper.setInAnimation(slideInAnimation);
    			scrollView.pageScroll(ScrollView.FOCUS_UP);
                bandInfoText.setText(bandInfoString);
    			viewFlipper.showNext();
    		} else {
    			showProgress();
	    		User user = User.getCurrent();
	    		if (user.settings == null) {    		
	        	}
	    		saveUserSettings(user, true);
    		 }

    		
    		break;
    	// Tapping the gender row toggles between the two genders; this listener is attached only
    	// once an icon has been tapped.
    	case R.id.ka:
    		updateGenderViews();
    		updateSaveButton();
    		break;
    	// Selecting Male also turns the gender row into a toggle.
    	case R.id.rv:
    		setGender("Male");
    		genderSelected = true;
    		genderLayout.setOnClickListener(this);
    		updateSaveButton();
    		break;
    	// A tap on the female icon always selects Female, as a tap on the male icon selects Male.
    	case R.id.rj:
    		// Whichever branch runs, the flag ends as false, the same state updateGenderViews
    		// leaves after showing Female.
    		if (!genderSelected || !isFemale) {
    			gender = "Female";
    	        femaleIcon.setImageResource(R.drawable.pl);
    			maleIcon.setImageResource(R.drawable.pE);
    	        genderText.setText(R.string.At);
    	        isFemale = false;
    	        
    		} else {
    			if (isFemale) {
    				gender = "Female";
    		        femaleIcon.setImageResource(R.drawable.pl);
    				maleIcon.setImageResource(R.drawable.pE);
    		        genderText.setText(R.string.At);
    		        isFemale = false;
    		        
    			} else {
    				gender = "Male";
    				femaleIcon.setImageResource(R.drawable.pk);
    				maleIcon.setImageResource(R.drawable.pF);
    				genderText.setText(R.string.Au);
    				isFemale = true;
    			}
    		}
    		genderSelected = true;
    		genderLayout.setOnClickListener(this);
    		updateSaveButton();
    		break;
    	// Opens a height picker in the current unit; picker changes are kept in a local array and
    	// applied on OK.
    	case R.id.lc: {
    		MultiNumberPicker heightPickerView = new MultiNumberPicker(themeContext);
    		 
    		 // The listener records the picker value and unit; they are applied only on OK, so
    		 // Cancel keeps none of them.
    		 final int[] pickedHeight = new int[2];
    		 heightPickerView.setHeightListener(new MultiNumberPicker.OnPickerChangedListener()  {
                @Override
                public void onPickerChanged(int val1, int val2) {
                    pickedHeight[0] = val1;
                    pickedHeight[1] = val2;
                }
             }, heightUnitIndex);

    		 // The first opening in centimetres starts at defaultHeightCm, since the stored value
    		 // would otherwise be a HEIGHT_VALUES index.
    		 if (heightUnitIndex != 0 && !heightSelected) {
    			 heightPickerValue = defaultHeightCm;
    		 }
    		 heightPickerView.setValue(heightPickerValue, heightUnitIndex);
    		 // Seeded with the starting value so pressing OK without touching the picker keeps it.
    		 pickedHeight[0] = heightPickerValue;
    		 pickedHeight[1] = heightUnitIndex;
    		 
    		 AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
    		 builder.setView(heightPickerView);
    		 builder.setTitle(getString(R.string.GW));
    		 builder.setNegativeButton(getString(R.string.aW), null);
    		 builder.setPositiveButton(getString(R.string.aU), new DialogInterface.OnClickListener() {
    			 public void onClick(DialogInterface dialog, int which) {
    				 heightPickerValue = pickedHeight[0];
    				 heightUnitIndex = pickedHeight[1];
    				 // Centimetres: stores metres as cm divided by 100, e.g. 173 becomes 1.73, and
    				 // switches weight to kilograms; if a weight was chosen, its kilogram value is
    				 // rounded for display, e.g. 68.4 becomes 68.
    				 if (heightUnitIndex != 0) {
    					 String stringVal = getString(R.string.gF, Integer.toString(heightPickerValue));
    					 heightText.setText(stringVal);
    					 heightValue = heightPickerValue / 100.0f;
    					 
    					 if (weightUnitIndex == 0) {
                               weightUnitIndex = 1;
                               if (weightSelected) {
                                   float kgValue = weightValue;
                                   weightPickerValue = Math.round(kgValue);
                                   String stringTemp = Integer.toString(weightPickerValue) + " " + MultiNumberPicker.WEIGHT_UNITS[weightUnitIndex];
                                   weightText.setText(stringTemp);
                               }
                         }
    				 } else {
    					 // Feet and inches: the picker value indexes HEIGHT_VALUES; the entry is
    					 // stripped of spaces and split on a quote or double quote, so a label of
    					 // the form 5' 8" gives feet 5 and inches 8, which are then converted to
    					 // metres.
    					 String stringVal = MultiNumberPicker.HEIGHT_VALUES[heightPickerValue];
    					 heightText.setText(stringVal);

                         stringVal = MultiNumberPicker.HEIGHT_VALUES[heightPickerValue];
                         stringVal = stringVal.replaceAll("\\s","");
                         String sep = "['\\\"]";
                         String[] parts = stringVal.split(sep);
                         int feet = Integer.valueOf(parts[0]);
                         int inches = Integer.valueOf(parts[1]);
                         heightValue = Common.feetAndInchesToMeters(feet, inches);
    					 
    					 // Switches weight to pounds as well, rounding the converted kilograms for
    					 // display.
    					 if (weightUnitIndex != 0) {
                              weightUnitIndex = 0;
                              if (weightSelected) {
                                  float poundsValue = Common.kilogramsToPounds(weightValue);
                                  weightPickerValue = Math.round(poundsValue);
                                  String stringTemp = Integer.toString(weightPickerValue) + " " + MultiNumberPicker.WEIGHT_UNITS[weightUnitIndex];
                                  weightText.setText(stringTemp);
                              }
                        }
    				 }
    				 heightText.setTextColor(getResources().getColor(android.R.color.black));
    				 heightSelected = true;
    				 heightLabel.setTextColor(getResources().getColor(android.R.color.black));
    				 updateSaveButton();
    			 }
    		 });
    		 
    		 AlertDialog dialog = builder.create();
    		 dialog.show();
    		 heightPickerView.requestFocus();
    		 break;
    	}
    	// Same pattern as height: the unit-0 start value is 150 from onCreateView, and 68 replaces
    	// it the first time the picker opens in kilograms with no weight chosen.
    	case R.id.Ps: {

    		MultiNumberPicker weightPickerView = new MultiNumberPicker(themeContext);
    		final int[] pickedWeight = new int[2];
    		weightPickerView.setWeightListener(new MultiNumberPicker.OnPickerChangedListener() {
                @Override
                public void onPickerChanged(int val1, int val2) {
                    pickedWeight[0] = val1;
                    pickedWeight[1] = val2;
                    }
           }, weightUnitIndex);

    		 if (weightUnitIndex != 0 && !weightSelected) {
    			 weightPickerValue = 68;
    		 }
    		 weightPickerView.setValue(weightPickerValue, weightUnitIndex);
    		 pickedWeight[0] = weightPickerValue;
    		 pickedWeight[1] = weightUnitIndex;
        	 AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
    		 builder.setView(weightPickerView);
    		 builder.setTitle(getString(R.string.GY));
    		 builder.setNegativeButton(getString(R.string.aW), null);
    		 builder.setPositiveButton(getString(R.string.aU), new DialogInterface.OnClickListener() {
    			 public void onClick(DialogInterface dialog, int which) {
    					weightPickerValue = pickedWeight[0];
    					weightUnitIndex = pickedWeight[1];
    					weightText.setText(Integer.toString(weightPickerValue) + " " + MultiNumberPicker.WEIGHT_UNITS[weightUnitIndex]);
    					weightText.setTextColor(getResources().getColor(android.R.color.black));
    					weightSelected = true;
    					
    					// Kilograms are stored as picked; height follows into centimetres, e.g.
    					// 1.73 metres becomes 173.
    					if (weightUnitIndex != 0) {
    						 weightValue = weightPickerValue;
                             if (heightUnitIndex == 0) {
                                  heightUnitIndex = 1;
                                  if (heightSelected) {
                                      heightPickerValue = Math.round(100 * heightValue);
                                      String heightString = getString(R.string.gF, Integer.toString(heightPickerValue));
                                      heightText.setText(heightString);
                                  }
                           }
    					} else {
    						// Pounds are converted to kilograms for storage; height follows into
    						// feet and inches, with indexOfHeight turning them back into a picker
    						// index.
    						weightValue = Common.poundsToKilograms(weightPickerValue);
                            if (heightUnitIndex != 0) {
                                 heightUnitIndex = 0;
                                 if (heightSelected) {
                                     int[] feetInches = Common.toFeetAndInches(heightValue);
                                     heightPickerValue = MultiNumberPicker.indexOfHeight(feetInches[0], feetInches[1]);
                                     String heightString = MultiNumberPicker.HEIGHT_VALUES[heightPickerValue];
                                     heightText.setText(heightString);

                                 }
                          }

    					}
    					weightLabel.setTextColor(getResources().getColor(android.R.color.black));
    					updateSaveButton();
    			 }
    		 });
   		 
   		 	AlertDialog dialog = builder.create();
   		 	dialog.show();
   		 	weightPickerView.requestFocus();
    		break;
    	}
    	// Opens the date dialog at the stored birth date, or at today minus 30 years when none is
    	// set.
    	case R.id.ck: {
    		Calendar calendar = new GregorianCalendar();
    		if (birthDate == 0) {
    			calendar.add(Calendar.YEAR, -30);
    		} else {
    			calendar.setTimeInMillis(birthDate * 1000);
   		}
    		birthYear = calendar.get(Calendar.YEAR);
    		birthMonth = calendar.get(Calendar.MONTH);
    		birthDay = calendar.get(Calendar.DATE);
    		// The dialog gets no date-set listener; live changes reach onDateChanged through init,
    		// and OK calls this fragment's DialogInterface onClick, so Cancel leaves birthDate as
    		// it was.
    		birthDatePickerDialog = new DatePickerDialog(themeContext, null, birthYear, birthMonth, birthDay);
    		birthDatePickerDialog.getDatePicker().init(birthYear, birthMonth, birthDay, this);
    		// Blocking descendant focus keeps the picker's inner fields from taking focus.
    		birthDatePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    		birthDatePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.aU), this);
    		birthDatePickerDialog.setTitle(getString(R.string.GV));
    		birthDatePickerDialog.show();
    		
    		
    		break;
    	}
    	}
	}
   	
   	 /**
   	  * Goes back one page in the flipper, restoring that page's buttons and scrolling to the top,
   	  * or asks LaunchActivity to show its previous step when the first page is showing.
   	  */
   	 public void navigateBack() {
		hideKeyboard();
		if (viewFlipper.getCurrentView() != viewFlipper.getChildAt(0)) {
			scrollView.pageScroll(ScrollView.FOCUS_UP);
			if (viewFlipper.getCurrentView() ==  viewFlipper.getChildAt(1)) {
				saveInfoButton.setVisibility(View.GONE);
				nameItButton.setVisibility(View.VISIBLE);
				bandInfoText.setText(bandInfoString);
			 } else {
				 personalizeButton.setVisibility(View.GONE);
				 saveInfoButton.setVisibility(View.VISIBLE);
			 }
			 viewFlipper.setInAnimation(slideOutAnimation);
			 viewFlipper.showPrevious();
	   } else {
			((LaunchActivity) getActivity()).showPrevious();
	   }
	}
   	 
   	 /**
   	  * Hides the soft keyboard only when an input method is taking text and a view has focus,
   	  * since hiding needs that view's window token.
   	  */
   	 private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null && inputMethodManager.isAcceptingText()) {
        	View view = getActivity().getCurrentFocus();
		    if (view != null) {
		        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    }
        }
     }
	
   	/**
   	 * Handles only a successful result for one of the two picker request codes; the file path is
   	 * kept for the upload after sign-up and shown in the photo view.
   	 */
   	@Override
   	public void onActivityResult(int requestCode, int resultCode, Intent data) {
   		super.onActivityResult(requestCode, resultCode, data);
   		if (resultCode == Activity.RESULT_OK) {
				if (requestCode == requestCodeCameraImage || requestCode == requestCodeGalleryImage) {
			   // The picker returns the cropped file path in the picker_filename extra.
			   String filename = data.getStringExtra("picker_filename");
		       JBLog.debug(LOG_TAG, "Cropped filename is " + filename);
		       
               profileImagePath = filename;
               Bitmap imageBitmap = BitmapFactory.decodeFile(filename);
               profileImageView.setImageBitmap(imageBitmap);
               profileImageView.invalidate();
				}
   		}
   	}

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    /**
     * Whitespace-only text counts as empty.
     */
    private boolean isFieldEmpty(EditText editTextField) {
        return editTextField.getText().toString().trim().isEmpty();
    }

    /**
     * Shared by all five text fields: on the first page the three name fields decide the name-it
     * button, on any other page email and password decide the personalize button.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (viewFlipper.getCurrentView() == viewFlipper.getChildAt(0)) {
            if (isFieldEmpty(firstNameInput) || isFieldEmpty(lastNameInput) || isFieldEmpty(bandNameInput)) {
            	nameItButton.setEnabled(false);
            	nameItButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
           	} else {
        	   
                nameItButton.setEnabled(true);
                nameItButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            }
        } else {
            if (isFieldEmpty(emailInput) || isFieldEmpty(passwordInput)) {
            	personalizeButton.setEnabled(false);
            	personalizeButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
           	} else {
            	personalizeButton.setEnabled(true);
            	personalizeButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            }
        }
    }
    /**
     * Dismisses any current dialog first so only one exists; the new one is created on the UI
     * thread, whichever thread calls this.
     */
    private void showProgress() {
		hideProgress();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView = ProgressView.showProgress(getActivity(), "", "");
			}
		});

	}

	/**
	 * Does nothing when no dialog is shown; clearing the field lets the next call tell that case
	 * apart.
	 */
	private void hideProgress() {
		if (progressView != null) {
			progressView.dismiss();
			progressView = null;
		}
	}
	
	/**
	 * OK button of the birth date dialog; commits the edited fields into birthDate.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		updateBirthDateDisplay();
	}
	
	/**
	 * calendar.set keeps the current time of day, so birthDate is the chosen day at that time, in
	 * whole seconds; the labels show the year and the full month name with the day in the default
	 * locale, e.g. March 5.
	 */
	private void updateBirthDateDisplay() {
		Calendar calendar = new GregorianCalendar();
		calendar.set(birthYear, birthMonth, birthDay);
		birthDate = calendar.getTimeInMillis(); 
		birthDate /= 1000;
		Date dateRepresentation = new Date(calendar.getTimeInMillis());
		System.out.println("year " +birthYear);
		System.out.println("birthDate " +birthDate);
		System.out.println ("Month Name :" + new SimpleDateFormat("MMM").format(dateRepresentation));
		String currentMonth = new SimpleDateFormat("MMMM").format(dateRepresentation);
		birthYearText.setText(birthYear + "");
		birthYearText.setTextColor(getResources().getColor(android.R.color.black));
		birthDateText.setText(currentMonth + " " + birthDay);
		birthDateText.setTextColor(getResources().getColor(android.R.color.black));
		birthDateLabel.setTextColor(getResources().getColor(android.R.color.black));
		updateSaveButton();
	}

	/**
	 * Enabled only when a birth date, a gender, a height and a weight have all been chosen.
	 */
	private void updateSaveButton() {
		if (birthDate == 0 ||!genderSelected || !heightSelected
				|| !weightSelected) {
			saveInfoButton.setEnabled(false);
			saveInfoButton.setTextColor(getResources().getColor(
					android.R.color.darker_gray));
		} else {
			saveInfoButton.setEnabled(true);
			saveInfoButton.setTextColor(getResources().getColor(
					android.R.color.holo_blue_dark));
		}
	}
	/**
	 * Keeps the editing fields in step with the picker and applies the age limit after every
	 * change.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		birthYear = year;
		birthMonth = monthOfYear;
		birthDay = dayOfMonth;
		adjustDatePickerLimits();
	}
	
	/**
	 * Moves a date 13 or fewer calendar years back to exactly 13 years back, taking the earlier of
	 * the picked and current month, and today's day when both month and day are on or after
	 * today's; the picker is re-initialised to that date. E.g. in year Y, picking Y-10 with an
	 * earlier month keeps month and day and sets the year to Y-13.
	 */
	private void adjustDatePickerLimits() {
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		int currentDay = Calendar.getInstance().get(Calendar.DATE);
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
		if ((currentYear - birthYear) <= 13) {
			currentYear = currentYear - 13;
			if ((birthMonth >= currentMonth) && (birthDay >= currentDay)) {
				birthDay = currentDay;
			}
			birthYear = currentYear;
			birthMonth = birthMonth < currentMonth ? birthMonth : currentMonth;
			birthDatePickerDialog.getDatePicker().init(currentYear, birthMonth < currentMonth ? birthMonth : currentMonth, birthDay, this);
		}
	}
 
	

	
	
	/**
	 * Stores the displayed texts, not the numeric values, in the application preferences, e.g.
	 * birthdate as month, day and year as shown; commit writes synchronously.
	 */
	private void saveLocalSettings () {
	      SharedPreferences sharedPref = ArmstrongApplication.getInstance().getPreferences();
	      SharedPreferences.Editor editor = sharedPref.edit();
	      editor.putString("firstname", firstNameInput.getText().toString());
	      editor.putString("bandname", bandNameInput.getText().toString());
	      editor.putString("gender", gender);
	      editor.putString("height", heightText.getText().toString());
	      editor.putString("weight", weightText.getText().toString());
	      editor.putString("birthdate", birthDateText.getText().toString()+ " " + birthYearText.getText().toString());
	      editor.commit();
	}
	
	/**
	 * Copies the wizard's values onto the user's basic info, names the band, saves locally, then
	 * starts the server chain. The birth date goes through User.dobFormat; the unit sent is the
	 * height unit, which the pickers keep equal to the weight unit.
	 */
	private void saveUserSettings(User user, boolean addToDB) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(birthDate*1000);
		String dobStr = User.dobFormat.format(calendar.getTime());
        metricUnit =  heightUnitIndex;
        String userTempBandName = bandNameText.getText().toString();
        // When the displayed band name is just the first name, the name is built with
        // BandUtils.getBandName instead of being used as it is.
        if(userTempBandName.equals(firstNameInput.getText().toString())) {
        	user.band_name = BandUtils.getBandName(firstNameInput.getText().toString());
        } else {
        	user.band_name = userTempBandName;
        }
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
        	band.setName(user.band_name);
        	band.setUser(user);
        }
        User.BasicInfo info = user.basic_info();
        info.height = heightValue;
        info.weight = weightValue;
        info.gender = gender;
        info.metric = metricUnit;
        info.dob = dobStr;
	    //update user setting in local database
	    user.saveSettings(true, true);
	    if(addToDB) {
	    	user.saveSharing(true);
	    	user.saveGoals(true);
	    }
	    
	    //update user setting on server
	    updateUserSettings(user.xid, addToDB);
	}
	
	/**
	 * First link of the server chain: settings, then sharing, then goals, then the optional photo
	 * upload, each started from the previous success handler. A null or false result dismisses
	 * progress, shows a toast and stops the chain.
	 */
	private void updateUserSettings(String xid, boolean addToDB) {
		 showProgress();
		 SettingsRequest.UpdateSettings request =
	    	        new SettingsRequest.UpdateSettings(getActivity(), xid, new TaskHandler(this) {
	    	        	
	    	          @Override
	    	          public void handleResult(Object s, ArmstrongTask task) {
	    	            onResult((Boolean) s, task);
	    	          }
	    	        
	    	          
	    	          public void onResult(Boolean success, ArmstrongTask<Boolean> task) {
	    	            if (success == null || success == Boolean.FALSE) {
	    	            	hideProgress();
	    	            	Toast.makeText(getActivity(), R.string.he, Toast.LENGTH_LONG).show();
	    	            	return;
	    	            }
	    	            
	    	            saveSharingSettings(User.getCurrent().xid);
	    	          }
	    	        }, false);
		// Passes addToDB on as the request's save-all flag.
		request.setSaveAll(addToDB);
	    request.submit();
	}
	
	/**
	 * Second link; on success it passes the current user's xid to the goals update.
	 */
	private void saveSharingSettings(String xid) {
    	        new SettingsRequest.UpdateSharing(getActivity(), xid, new TaskHandler(this) {
    	        	
    	          @Override
    	          public void handleResult(Object s, ArmstrongTask task) {
    	            onResult((Boolean) s, task);
    	          }
    	        
    	          
    	          public void onResult(Boolean success, ArmstrongTask<Boolean> task) {
    	            if (success == null || success == Boolean.FALSE) {
    	            	hideProgress();
    	            	Toast.makeText(getActivity(), R.string.hf, Toast.LENGTH_LONG).show();
    	            	return;
    	            }
    	            saveGoalSettings(User.getCurrent().xid);
    	          }
    	        }, false).submit();
	}
	
	
	/**
	 * Third link; after goals, the photo is uploaded only if one was picked, otherwise sign-up
	 * finishes directly.
	 */
	private void saveGoalSettings(String xid) {
	        new SettingsRequest.UpdateGoals(getActivity(), xid, new TaskHandler(this) {
	        	
	          @Override
	          public void handleResult(Object s, ArmstrongTask task) {
	            onResult((Boolean) s, task);
	          }
	        
	          
	          public void onResult(Boolean success, ArmstrongTask<Boolean> task) {
	            if (success == null || success == Boolean.FALSE) {
	            	hideProgress();
	            	Toast.makeText(getActivity(), R.string.hg, Toast.LENGTH_LONG).show();
	            	return;
	            }
	            if (profileImagePath != null) {
	            	uploadProfilePicture();
	            }
	            else {
	            	finishSignUp();
	            }
	          }
	        }, false).submit();
    }


	/**
	 * Uploads the picked photo. A non-empty result is stored as the current user's image and
	 * written to its image column by xid, after which the local file is deleted and sign-up
	 * finishes; a null or empty result shows a toast and stops without finishing.
	 */
	private void uploadProfilePicture() {
		 showProgress();
    	UploadProfilePictureRequest request = new UploadProfilePictureRequest(getActivity(), profileImagePath, new TaskHandler(this) {
            @Override  public void handleResult(Object s, ArmstrongTask task) {
            	onResult((String)s, task);
            }

            public void onResult(String s, ArmstrongTask<String> task) {
            	JBLog.debug(LOG_TAG, "inside handle result of uploadprofilepicture");
            	if (s == null || s.length() == 0) {
            		Toast.makeText(getActivity(), R.string.hh, Toast.LENGTH_LONG).show();
            		hideProgress();
                    return;
                } else {
                    //update current user with new image uri
                    User user = User.getCurrent();
                    user.image = s;
                    SQLiteDatabase db = ArmstrongProvider.getDatabase();
                    User.builder.updateColumn(db, user, "image", "xid");
                    File file = new File(profileImagePath);
                    file.delete();
                    finishSignUp();
               }
		    }
		});
    	request.submit();	
	}

	/**
	 * Checks getActivity because it runs from request callbacks, when the fragment may already be
	 * detached; then saves the local preferences and asks LaunchActivity to start setup or pairing
	 * by comparing its band type with enum ordinals. Progress is dismissed in either case.
	 */
	private void finishSignUp() {
	    if (getActivity() != null) {
		    saveLocalSettings();
		    if (((LaunchActivity)getActivity()).getBandType() == BandManager.BandType.Armstrong.ordinal()) {
	        ((LaunchActivity) getActivity()).startArmstrongSetup();
		    }
		    else if (((LaunchActivity)getActivity()).getBandType() == BandManager.BandType.Pottier.ordinal()) {
	            ((LaunchActivity) getActivity()).startPairing();
		    }
		    else if (((LaunchActivity)getActivity()).getBandType() == BandManager.BandType.Pele.ordinal()) {
		        ((LaunchActivity) getActivity()).startPairing();
		    }
		    else if (((LaunchActivity)getActivity()).getBandType() == BandManager.BandType.Spitz.ordinal()) {
		        ((LaunchActivity) getActivity()).startPairing();
		    }
	    }
	    hideProgress();
    	
	}
}
