/*
 * Shows a frameless sign-in dialog that also serves as a password-reset form, switching between
 * the two by toggling view visibility and the signInMode flag. Both text fields share one
 * TextWatcher, which enables the sign-in or reset button depending on that flag. Clicks start a
 * LoginRequest or PasswordResetRequest, and each result comes back to an inner TaskHandler
 * subclass that first hides the shared progress view. A successful login writes the user to the
 * database inside one transaction and sets up the current band and push registration. It then
 * tells the host activity to enable back or next and dismisses itself.
 */
package com.pridarix.up.oobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.UPStatusBarNotification;
import com.pridarix.up.api.ArmstrongRequest;
import com.pridarix.up.api.ArmstrongTask;
import com.pridarix.up.api.LoginRequest;
import com.pridarix.up.api.PasswordResetRequest;
import com.pridarix.up.api.TaskHandler;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Login;
import com.pridarix.up.datamodel.Meta;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpDialogFragment;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class OOBESignInDialogFragment extends UpDialogFragment implements TextWatcher, View.OnClickListener {
    private static final String TAG = "armstrong.oobe.OOBESignInDialogFragment";
    
    private OobeFragmentActionListener actionListener;
    
    private EditText emailField;
    private EditText passwordField;
    private TextView forgotPasswordView;
    private TextView backToSignInView;
    private Button resetButton;
    private TextView titleView;
    private Button signInButton;
    
    /**
     * Kept so onDestroyView can release the inflated tree through WidgetUtil.
     */
    View rootView = null;
    
    /**
     * Set only from the IS_SIGNUP argument and stays false when no arguments are given; it chooses
     * the title and where the email is prefilled from.
     */
    private boolean isSignUp;
    
    private ProgressView progressView;
    
    /**
     * True while the sign-in form shows and false while the reset form shows; onTextChanged reads
     * it to decide which button to update.
     */
    private Boolean signInMode;
    
    /**
     * Themed wrapper of the activity used to build every alert dialog in the login handler, so it
     * must be set in onCreateView before a login result arrives.
     */
    Context themeContext;

	private PasswrodResetRequestHandler passwordResetHandler;
	
    /**
     * Created once per view in onCreateView and reused for every sign-in attempt, unlike the reset
     * handler, which is new for each request.
     */
    private LoginRequestHandler loginHandler;
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// OobeFragmentActionListener; the login handler later relies on this listener to enable
		// back or next.
		actionListener = (OobeFragmentActionListener) activity;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.g);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {	
    	themeContext = new ContextThemeWrapper(this.getActivity(), R.style.u);
    	// Every new view starts in sign-in mode, so the first edits drive the sign-in button.
    	signInMode = true;
    	
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.du, null);

        signInButton = (Button) rootView.findViewById(R.id.Bz);
        signInButton.setOnClickListener(this);

        emailField = (EditText) rootView.findViewById(R.id.gQ);
        emailField.addTextChangedListener(this);

        passwordField = (EditText) rootView.findViewById(R.id.yU);
        passwordField.addTextChangedListener(this);

        forgotPasswordView = (TextView) rootView.findViewById(R.id.KN);
        forgotPasswordView.setOnClickListener(this);

        backToSignInView = (TextView) rootView.findViewById(R.id.LB);
        backToSignInView.setOnClickListener(this);

        resetButton = (Button) rootView.findViewById(R.id.zE);
        resetButton.setOnClickListener(this);

        titleView = (TextView) rootView.findViewById(R.id.Nw);
        
        // Instantiate the login handler
        loginHandler = new LoginRequestHandler();
        
        Bundle args = this.getArguments();
        if (args != null) {
        	// In the sign-up flow the email comes from the EMAIL argument and the title is
        	// replaced with the sign-up title.
        	isSignUp = args.getBoolean("IS_SIGNUP");
        	if (isSignUp) {
        		emailField.setText(args.getString("EMAIL"));
        		titleView.setText(getString(R.string.zK));
        	}
        }
        
        // Outside sign-up the email is prefilled from the current_userid preference when one is
        // stored; with neither source the field stays empty.
        if (!isSignUp) {
        	SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
        	String userId = prefs.getString("current_userid", null);
        	if (userId != null) {
        		emailField.setText(userId);
        	}
        }
        
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	WidgetUtil.releaseView(rootView);
    }
    
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.Bz: {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard using the clicked button's window token before the request
            // and progress view start.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // The sign-in button is enabled only while both fields are non-empty, so both strings
            // have text when this runs from a click.
            signIn(emailField.getText().toString(), passwordField.getText().toString());
        	break;
        }
        case R.id.KN: {
        	showPasswordResetForm();
        	break;
        }
        case R.id.LB: {
        	showSignInForm();
        	break;
        }
        case R.id.zE: {
        	// Reset uses the same email field as sign-in, because the password field is hidden in
        	// that mode.
        	requestPasswordReset(emailField.getText().toString());
        	break;
        }
        default:
        	break;
        }        
    }

    /**
     * Restores the sign-in controls and recomputes the button state from the current text, since
     * the TextWatcher fires only on edits and the fields may have changed while in reset mode.
     */
    private void showSignInForm() {
    	this.forgotPasswordView.setVisibility(View.VISIBLE);
       	signInButton.setVisibility(View.VISIBLE);
       	passwordField.setVisibility(View.VISIBLE);
       	backToSignInView.setVisibility(View.GONE);
       	resetButton.setVisibility(View.GONE);
       	
       	if (isSignUp) {
       		this.titleView.setText(R.string.zK);	
        } else {
        	this.titleView.setText(R.string.Be);
        }
       	
       	this.signInMode = true;
       	// Same rule as onTextChanged: both fields non-empty enables the button with blue text;
       	// otherwise it is disabled with gray text.
       	if ((emailField.getText().length() > 0) && (passwordField.getText().length() > 0)) {
			signInButton.setEnabled(true);
			signInButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
		} else {
			signInButton.setEnabled(false);
			signInButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}
	}
    
    private void showPasswordResetForm() {
       	this.forgotPasswordView.setVisibility(View.GONE);
       	// INVISIBLE rather than GONE keeps the sign-in button's layout space while the reset
       	// button shows.
       	signInButton.setVisibility(View.INVISIBLE);
        passwordField.setVisibility(View.GONE);
       	backToSignInView.setVisibility(View.VISIBLE);
       	resetButton.setVisibility(View.VISIBLE);     	
       	this.titleView.setText(R.string.AO);
       	this.signInMode = false;
       	// A reset needs only the email, so the reset button's state depends on the email field
       	// alone.
       	if (emailField.getText().length() > 0) {
			resetButton.setEnabled(true);
			resetButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
		} else {
			resetButton.setEnabled(false);
			resetButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
		}
    }

	@Override
	public void afterTextChanged(Editable s) {
		// Not Used
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Not Used
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (this.signInMode) {
			if ((emailField.getText().length() > 0) && (passwordField.getText().length() > 0)) {
				signInButton.setEnabled(true);
				signInButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
			} else {
				signInButton.setEnabled(false);
				signInButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
		} else { 
			if (emailField.getText().length() > 0) {
				resetButton.setEnabled(true);
				resetButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
			} else {
				resetButton.setEnabled(false);
				resetButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
		}
	}
	
    private void signIn(final String name, final String password) {
    	// Progress shows before the request executes and is hidden first thing in the handler's
    	// result callback.
    	showProgress();
        final LoginRequest req = new LoginRequest(getActivity(), loginHandler);
        req.setCredentials(name, password);
        req.execute();
    }
    
	private void showProgress() {
		// Dismisses any existing progress view first, so progressView tracks at most one.
		hideProgress();
		
		// Creation is posted to the UI thread, while the dismissal above runs on the calling
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				progressView = ProgressView.show(getActivity(), "", "");
			}
		});
	}
	
	private void hideProgress() {
		if (progressView != null) {
			progressView.dismiss();
			progressView = null;
		}
	}
	
    private void requestPasswordReset(String text) {
    	showProgress();
		// A fresh handler is made for every reset request.
		passwordResetHandler = new PasswrodResetRequestHandler();
    	final PasswordResetRequest req = new PasswordResetRequest(getActivity(), passwordResetHandler);
    	req.setEmail(text);
    	req.execute();
	}
    
    private class LoginRequestHandler extends TaskHandler {
		@SuppressWarnings("unchecked")
		@Override
		public void onResult(Object data, final ArmstrongTask task) {
			this.handleLoginResponse((Response<Login>) data, task);
		}

		public LoginRequestHandler() {
			super(OOBESignInDialogFragment.this);
		}
		
		public void handleLoginResponse(Response<Login> response, final ArmstrongTask<Response<Login>> task) {
			hideProgress();
			
			// The no-network dialog is shown but processing continues, so a null response that
			// follows also shows the failure dialog below.
			boolean isactive = ((ArmstrongRequest) task).isNetworkAvailable();
			
			if (!isactive) {
				NoNetworkDialog.show(getActivity(), true);
			}

	        // A null response gets the same title and message as the auth_fail error.
	        if (response == null) {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
	        	builder.setTitle(R.string.Ca);
	        	builder.setMessage(R.string.Cb);
	        	builder.setCancelable(true);
	        	builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
	        		public void onClick(DialogInterface dialog, int which) {
	        			dialog.cancel();
	        		}
	        	});
	        	AlertDialog dialog = builder.create();
	        	dialog.show();						
	        } else if (response.isError()) {
	        	// error_detail selects the dialog: invalid_email and invalid_password share one
	        	// title with different messages, and auth_fail matches the null-response dialog.
	        	if (response.meta.error_detail.equals("invalid_email")) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
	        		builder.setTitle(R.string.BZ);
	        		builder.setMessage(R.string.yW);
	        		builder.setCancelable(true);
	        		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialog.cancel();
	        			}
	        		});
	        		AlertDialog dialog = builder.create();
	        		dialog.show();							        		
	        	} else if (response.meta.error_detail.equals("invalid_password")) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
	        		builder.setTitle(R.string.BZ);
	        		builder.setMessage(R.string.yX);
	        		builder.setCancelable(true);
	        		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialog.cancel();
	        			}
	        		});
	        		AlertDialog dialog = builder.create();
	        		dialog.show();
	        	} else if (response.meta.error_detail.equals("auth_fail")) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
	        		builder.setTitle(R.string.Ca);
	        		builder.setMessage(R.string.Cb);
	        		builder.setCancelable(true);
	        		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialog.cancel();
	        			}
	        		});
	        		AlertDialog dialog = builder.create();
	        		dialog.show();
	        	}
	        } else if (!response.isNull() && response.data.session_uid != null
	        		&& response.data.session_uid.length() != 0) {
	        	SQLiteDatabase db = ArmstrongProvider.getDatabase();
	        	// The transaction is marked successful only if the update or insert returns true;
	        	// endTransaction in the finally block then commits, or rolls back otherwise. The
	        	// band, push and event steps below run while the transaction is still open.
	        	db.beginTransaction();
	        	try {
	        		// Looks the user up by the response's xid to choose between updating the
	        		// stored row and inserting the response's user object.
	        		User user = User.builder.getByXid(db, response.data.user.xid);
	        		if (user != null) {
	        			user.token = response.data.session_uid;

	            		// If the user was already in the db, update it
	            		user.name = response.data.user.name;
	            		user.xid = response.data.user.xid;
	            		user.last = response.data.user.last;
	            		user.first = response.data.user.first;
	            		user.type = response.data.user.type;
	            		// The update matches the stored row on the xid column.
	            		if(User.builder.update(db, user, "xid")) {
	            			db.setTransactionSuccessful();
	            		}
	              	} else {
	              		// The user is not yet in the db, insert it
	        			user = response.data.user;
	        			user.token = response.data.session_uid;
	        			if(User.builder.insert(db, user)) {
	        				db.setTransactionSuccessful();
	        			}
	        		}
	        		        		
        			// The stored xid, band manager user and current user all come from whichever
        			// object was written above, so later code sees the new token.
        			Utils.storeUserXid(getActivity(), user.xid);

        			BandManager mgr = BandManager.getInstance();	        		

	        		mgr.setUser(user);
        			User.setCurrent(user);
	        			
        			JBLog.d(TAG, user.toString());
        			
	        		// A band found for the user is named from user.band_name and becomes the
	        		// user's current band.
	        		JBand band = mgr.getBand(user);
	        		if (band != null) {
	        			band.setName(user.band_name);

	        			user.setCurrentBand(band);
	        			
	        			JBLog.d(TAG, band.toString());	        				
	        		}
	        		
	        		// A missing or unavailable band leaves the manager on the Armstrong band type;
	        		// only an available band is enabled.
	        		if (band != null && band.isAvailable()) {
	        			band.setEnabled(true);
	        		} else {
	        			// Otherwise fall back to the Armstrong band type
	        			mgr.setBandType(BandManager.BandType.Armstrong);
	        		}
	        		
	        		// Push follows the user's setting: register when allowed and not yet
	        		// registered on the server, and unregister on a background thread when
	        		// disallowed but still registered.
	        		if (user.allow_push_notification()) {
	        			// Enable push for this user
	        			if (!GCMRegistrar.isRegisteredOnServer(getActivity())) {
	        				GCMClient.getInstance().register();
	        			}
	        		} else {
	        			if (GCMRegistrar.isRegisteredOnServer(getActivity())) {
	        				new Thread(new Runnable() {
	        					@Override
	        					public void run() {
	        						GCMClient.getInstance().unregister();
	        					}
	        				}).start();
	        			}
	        		}
	        		
	        		// Stores the email as typed in the field, not the xid.
	        		Utils.setLastEmail(emailField.getText().toString());
	        		
	        		SystemEvent signInEvent = SystemEvent.getSignInEvent();
	        		signInEvent.save();
	        	} finally {
	        		db.endTransaction();
	        	}
	        	
	        	// Users without settings get the back action enabled and users with settings get
	        	// the next action; the dialog is dismissed either way.
	        	if (!response.data.user.has_settings) {
	                actionListener.setBackEnabled(true);
	                dismiss();
	        	} else {
		        	actionListener.setNextEnabled(true);
		        	dismiss();
	        	}
	        	
	    		// Sets the stored timestamp to zero and, if a status bar notification instance
	    		// exists, registers its listener now that a user is signed in.
	    		Utils.setTimestamp(Long.valueOf(0L));
				UPStatusBarNotification notification = UPStatusBarNotification.getInstance();
				if (notification != null) {
					JBLog.info(TAG, "Login: REGISTER notification listener");
					notification.registerListener();
				}
	        }
	 	 }
	}
    
    private class PasswrodResetRequestHandler extends TaskHandler {
    	@SuppressWarnings("unchecked")
		@Override
    	public void onResult(Object data, final ArmstrongTask task) {
    		// Reset results arrive as a Meta rather than a Response.
    		this.handlePasswordResetResponse((Meta) data, task);
    	}
    	
    	public PasswrodResetRequestHandler() {
    		super(OOBESignInDialogFragment.this);
    	}

		public void handlePasswordResetResponse(Meta meta, ArmstrongTask<Meta> task) {
			hideProgress();
			
			boolean isactive = ((ArmstrongRequest) task).isNetworkAvailable();
			
			if (!isactive) {
				NoNetworkDialog.show(getActivity(), true);
			}
			
			// A null meta shows no toast. With error_type set, code 404 gets a fixed message and
			// any other code shows the server's error_detail text; with no error_type the success
			// message shows.
			if (meta != null) {
				if (meta.error_type != null) {
					if (meta.code == 404) {
						Toast.makeText (getActivity(),
								getString(R.string.gA),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText (getActivity(),
								meta.error_detail,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText (getActivity(),
							R.string.gH,
							Toast.LENGTH_SHORT).show();
			   } 	   
			}
			
		}
    }
}
