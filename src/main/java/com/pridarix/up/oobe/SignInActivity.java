/*
 * Drives the sign-in screen: an intro ViewPager whose scrolling blends the background and status
 * bar colors and moves a row of page dots, a ViewFlipper that flips to the login form, and a
 * forgot-password mode that reuses that form. onCreate locates the pager first and then lets
 * ButterKnife bind the rest. Sign-in and reset clicks enqueue LoginRequest or
 * PasswordResetRequest, and their handlers call back into this activity. A successful login stores
 * or updates the User row in one transaction, switches the band and push registration, then opens
 * the wizard, the upgrade screen or home, and finishes. A BroadcastReceiver that is live between
 * onResume and onPause shows or hides the network-dependent buttons.
 */
package com.pridarix.up.oobe;

import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.gcm.GCMRegistrar;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.ClientConfigurationActivity;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.UPStatusBarNotification;
import com.pridarix.up.api.LoginRequest;
import com.pridarix.up.api.PasswordResetRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Login;
import com.pridarix.up.datamodel.Meta;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.main.AppUpgradeActivity;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.push.GCMClient;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.utils.CrashlyticsUtils;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

/**
 * Implements OnKeyListener so that Enter in the password field can start a sign-in.
 */
public class SignInActivity extends UpActivity implements View.OnKeyListener {

    public static final String TAG = SignInActivity.class.getName();

    private static final int REQUEST_SIGN_IN = 1;

    @InjectView(R.id.DG)
    ViewFlipper mViewFlipper;
    @InjectView(R.id.iZ)
    EditText mEmailText;
    @InjectView(R.id.Ew)
    EditText mPasswordText;
    @InjectView(R.id.acd)
    View mUpOpenLogo;
    @InjectView(R.id.Co)
    View mNoNetwork;
    @InjectView(R.id.ek)
    View mButtonRow;
    @InjectView(R.id.ym)
    TextView mLoginMessage;
    @InjectView(R.id.XR)
    TextView tvEndPoint;
    @InjectView(R.id.Eq)
    @Optional
    ViewPager mViewPager;

    /**
     * VO and Ui are in both this list and signInFields, so their final visibility depends on
     * whether setNetworkAvailable or updateFieldVisibility ran last.
     */
    @InjectViews({R.id.VO, R.id.Ui})
    List<View> networkRequiredViews;

    @InjectViews({R.id.Ew, R.id.Ui, R.id.VO})
    List<View> signInFields;

    @InjectViews({R.id.VG, R.id.Vx})
    List<View> forgotFields;

    private ProgressView progressView;

    private ConnectivityListener connectivityListener;

    private InfoPagerAdapter pagerAdapter;

    private LinearLayout dotsLayout;

    private int dotCount;

    ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    private TextView[] dots;
    /**
     * Set when the activity is launched with SIGN_IN_ONLY; back then finishes with RESULT_CANCELED
     * instead of flipping the view.
     */
    private boolean signInOnly = false;
    /**
     * Selects which of signInFields or forgotFields updateFieldVisibility shows.
     */
    private boolean forgotPasswordMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JBLog.debug(TAG, "onCreate");
        setContentView(R.layout.eT);

        // Runs after setContentView because it uses findViewById, and before inject, whose
        // optional lookup later reassigns mViewPager to the same view.
        setupViewPager();

        ButterKnife.inject(this);

        // Must follow inject, because mPasswordText is null until then.
        mPasswordText.setOnKeyListener(this);

        // Starts the screen with a blank current user until a login replaces it.
        User.setCurrent(new User());

        WidgetUtil.applyDefaultTypeface(mViewFlipper);

        connectivityListener = new ConnectivityListener();

        // Sign-in-only launch: the email comes from the extra, the flipper advances straight to
        // the login form, and the message is made visible.
        if (getIntent() != null && getIntent().hasExtra("SIGN_IN_ONLY")) {
            mEmailText.setText(getIntent().getStringExtra("EXTRA_EMAIL_ADDRESS"));
            showLoginScreen();
            signInOnly = true;
            mLoginMessage.setText(R.string.LG);
            mLoginMessage.setVisibility(View.VISIBLE);
        } else {
            prefillEmail();
            mLoginMessage.setVisibility(View.INVISIBLE);
        }

        SharedPreferences sharedPrefs = ArmstrongApplication.getInstance().getPreferences();
        // The flag is read once and then removed before the event is saved, so each stub upgrade
        // records appIsStubUpgrade only on the first launch that sees it.
        if (sharedPrefs.contains("stub_upgrade") && sharedPrefs.getBoolean("stub_upgrade", false)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            JBLog.debug(TAG, "upgraded from stub");
            editor.remove("stub_upgrade");
            editor.apply();

            SystemEvent.appIsStubUpgrade().save();
        }
    }

    /**
     * Fills the email field from the current_userid preference and leaves it untouched when
     * nothing is saved.
     */
    private void prefillEmail() {
        SharedPreferences sharedPrefs = ArmstrongApplication.getInstance().getPreferences();
        String savedEmail = sharedPrefs.getString("current_userid", null);
        if (savedEmail != null) {
            mEmailText.setText(savedEmail);
        }
    }

    @OnClick(R.id.XR)
    public void openClientConfiguration() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, ClientConfigurationActivity.class);
        startActivity(intent);
    }

    @Optional
    @OnClick(R.id.Yv)
    public void openNudge() {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(NudgeUrl.getUpUrl()));
        startActivity(webIntent);
    }

    /**
     * showNext moves the flipper one child forward, and onBackPressed treats child 1 as the login
     * form. forgotPasswordMode is not reset here, so a later updateFieldVisibility follows
     * whatever mode was last set.
     */
    @OnClick(R.id.DN) 
    public void showLoginScreen() {
        JBLog.debug(TAG, "Display login screen clicked.");

        if (mViewFlipper != null) {
            mViewFlipper.showNext();

            ButterKnife.apply(signInFields, ButterUtils.VISIBILITY_SETTER, View.VISIBLE);
            ButterKnife.apply(forgotFields, ButterUtils.VISIBILITY_SETTER, View.GONE);
        }
    }

    /**
     * login returns without doing anything when either field is empty.
     */
    @OnClick(R.id.VO)
    public void signIn() {
        String strEmail = mEmailText.getText().toString();
        String strPassword = mPasswordText.getText().toString();
        JBLog.debug(TAG, "DO LOGIN ATTEMPT");
        login(strEmail, strPassword);
    }


    @OnClick(R.id.DM)
    public void createAccount() {
        JBLog.debug(TAG, "Join UP clicked.");

        Intent join = new Intent(getApplicationContext(), UPWizardActivity.class);
        join.putExtra("FIRST_FRAGMENT", "SELECT_BAND_WIZARD");

        startActivity(join);

        overridePendingTransition(R.anim.B, R.anim.C);
    }

    /**
     * Hides the password and sign-in controls and shows the reset controls.
     */
    @OnClick(R.id.Ui)
    public void forgotPassword() {
        JBLog.debug(TAG, "Forgot password clicked.");
        this.forgotPasswordMode = true;
        updateFieldVisibility();
    }

    @OnClick(R.id.Vx)
    public void forgotPasswordNevermind() {
        JBLog.debug(TAG, "Actually, I didn't forget my password - clicked.");
        this.forgotPasswordMode = false;
        updateFieldVisibility();
    }

    /**
     * The email field doubles as the reset target; an empty value stops at a toast in
     * requestPasswordReset.
     */
    @OnClick(R.id.VG)
    public void resetPassword() {
        String strEmail = mEmailText.getText().toString();
        JBLog.debugToLogcat(TAG, "Reset password clicked, sending email to " + strEmail);
        requestPasswordReset(strEmail);
    }

    @Override
    public void onResume() {
        // The network state is refreshed from ConnectionListener before the receiver registers,
        // because broadcasts sent while paused were not received.
        super.onResume();
        JBLog.debug(TAG, "onResume()");
        SystemEvent.oobeWelcome().save();
        SystemEvent.getPageViewEvent("SignInPage").save();
        setNetworkAvailable(ConnectionListener.isConnected());
        connectivityListener.register();
        showLogo();
    }

    @Override
    public void onPause() {
        super.onPause();
        JBLog.debug(TAG, "onPause()");
        // Pairs with register in onResume; the receiver is only registered while the activity is
        // resumed.
        connectivityListener.unregister();
    }

    @Override
    public void onDestroy() {
        JBLog.debug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /** Create Options Menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        JBLog.debug(TAG, "onCreateOptionsMenu");
        return true;
    }

    /**
     * Three outcomes: in sign-in-only mode the result is cancelled and the activity finishes; on
     * the login form (child 1) the flipper steps back and the activity stays; otherwise it just
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (signInOnly) {
            setResult(RESULT_CANCELED);
        } else if (mViewFlipper != null &&
                mViewFlipper.getCurrentView() == mViewFlipper.getChildAt(1)) {
            mViewFlipper.showPrevious();
            showLogo();
            return; // we change the flow of the back button here
        }

        finish();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // ENTER in the password field triggers login.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            signIn();
        }
        // Returning false lets the EditText still process the key after signIn has run.
        return false;
    }

    /**
     * ****************************************************** PRIVATE METHODS  ******************************************************
     */

    private void showLogo() {
        this.mUpOpenLogo.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        // Dismisses any current progress view first, so at most one is shown; the new view is
        // created on the UI thread.
        hideProgress();
        runOnUiThread(new Runnable() {
            public void run() {
                String dialogTitle = "";
                String dialogMessage = "";
                progressView = ProgressView.show(SignInActivity.this, dialogTitle, dialogMessage);
            }
        });
    }

    private void hideProgress() {
        if (progressView != null) {
            progressView.dismiss();
            progressView = null;
        }
    }

    /**
     * Empty or null credentials return silently, with no progress view or request.
     */
    private void login(String email, String password) {

        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return;
        }

        showProgress();

        LoginRequest task = new LoginRequest(this, new LoginRequestHandler());
        task.setCredentials(email, password);
        task.enqueue();
    }

    /**
     * Offline: forgotPasswordNevermind first restores the sign-in fields, then
     * networkRequiredViews hides VO and Ui again, so only the password field stays visible.
     * Online: the network views are shown, then updateFieldVisibility hides VO and Ui again if
     * forgot mode is on.
     */
    private void setNetworkAvailable(boolean networkAvailable) {
        if (networkAvailable) {
            mNoNetwork.setVisibility(View.GONE);
            mButtonRow.setVisibility(View.VISIBLE);
            ButterKnife.apply(networkRequiredViews, ButterUtils.VISIBILITY_SETTER, View.VISIBLE);
            updateFieldVisibility();
        } else {
            mNoNetwork.setVisibility(View.VISIBLE);
            forgotPasswordNevermind();
            mButtonRow.setVisibility(View.INVISIBLE);
            ButterKnife.apply(networkRequiredViews, ButterUtils.VISIBILITY_SETTER, View.GONE);
        }
    }

    /**
     * The two groups are always set to opposite visibilities, so exactly one of them shows.
     */
    private void updateFieldVisibility() {
        if (forgotPasswordMode) {
            ButterKnife.apply(signInFields, ButterUtils.VISIBILITY_SETTER, View.GONE);
            ButterKnife.apply(forgotFields, ButterUtils.VISIBILITY_SETTER, View.VISIBLE);
        } else {
            ButterKnife.apply(signInFields, ButterUtils.VISIBILITY_SETTER, View.VISIBLE);
            ButterKnife.apply(forgotFields, ButterUtils.VISIBILITY_SETTER, View.GONE);
        }
    }


    /**
     * The user_no_settings extra is added only when true, so the wizard sees it missing rather
     * than false otherwise.
     */
    private void startUpWizard(boolean isUserHasNoSettings) {
        Intent wizardIntent = new Intent(getApplicationContext(), UPWizardActivity.class);
        wizardIntent.putExtra("FIRST_FRAGMENT", "SELECT_BAND_WIZARD");
        if (isUserHasNoSettings) {
            wizardIntent.putExtra("user_no_settings", true);
        }
        startActivity(wizardIntent);
    }

    private void requestPasswordReset(String email) {

        // An empty email shows the same toast that the reset handler uses for a 404, and no
        // request is sent.
        if (email == null || email.isEmpty()) {
            Toast.makeText(this, getString(R.string.gX), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();
        PasswordResetRequest request = new PasswordResetRequest(this, new PasswrodResetRequestHandler());
        request.setEmail(email);
        request.enqueue();
    }

    /**
     * Requires the content view to be set; setupDots reads the adapter's count, so the adapter is
     * created first.
     */
    protected void setupViewPager() {
        pagerAdapter = new InfoPagerAdapter(this);

        mViewPager = (ViewPager) findViewById(R.id.Eq);
        mViewPager.setAdapter(pagerAdapter);

        setupDots();
    }

    private void setupDots() {
        dotsLayout = (LinearLayout) findViewById(R.id.acD);
        dotsLayout.bringToFront();
        // One dot per adapter page; for example, with 4 pages dots has length 4 and the dots are
        // added to the layout in page order.
        dotCount = pagerAdapter.getCount();

        dots = new TextView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            int defaultRuleWidth = (int) getResources().getDimension(R.dimen.ca);
            dots[i] = new TextView(this);
            // Each dot is a bullet character drawn at 40% opacity, padded on both sides by the
            // R.dimen.ca dimension.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(30);
            dots[i].setScaleX((float) 1.2);
            dots[i].setScaleY((float) 1.2);
            dots[i].setPadding(defaultRuleWidth, 0, defaultRuleWidth, 0);
            dots[i].setTextColor(getResources().getColor(R.color.hN));
            dots[i].setAlpha((float) 0.4);
            // Dot 0 is given full opacity so that the first page starts highlighted.
            dots[0].setTextColor(getResources().getColor(R.color.hN));
            dots[0].setAlpha(1);

            dotsLayout.addView(dots[i]);
        }

        // Registered after dots exists, because the listener indexes into it.
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Blends the current slide's colors toward the next slide's by scroll progress, and highlights
     * the dot of the selected page.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // The last page has no next slide, so its own colors are applied without blending.
            if (position >= pagerAdapter.getCount() - 1 || position >= pagerAdapter.getCount() - 1) {
                InfoPagerAdapter.Slide current = pagerAdapter.getSlide(position);
                setContentBackground(current.backgroundColor);
                setStatusBarColorKeepingTranslucency(current.textColor);
            } else {
                InfoPagerAdapter.Slide current = pagerAdapter.getSlide(position);
                InfoPagerAdapter.Slide next = pagerAdapter.getSlide(position + 1);

                // positionOffset runs from 0 to 1 between pages; at 0.25 the colors are 75% of the
                // current slide and 25% of the next.
                int backgroundColorEvaluatorColor = (Integer) colorEvaluator.evaluate(positionOffset, current.backgroundColor, next.backgroundColor);
                int textColorEvaluatorColor = (Integer) colorEvaluator.evaluate(positionOffset, current.textColor, next.textColor);

                setContentBackground(backgroundColorEvaluatorColor);
                // The status bar takes the slide's text color, not its background color.
                setStatusBarColorKeepingTranslucency(textColorEvaluatorColor);
            }
        }

        @Override
        public void onPageSelected(int position) {
            Log.i("OnPageSelected", "Reset dots");
            // Dims every dot to white at 40% opacity, then restores the selected one.
            resetDots();

            dots[position].setTextColor(getResources().getColor(R.color.hN));
            dots[position].setAlpha(1);

            InfoPagerAdapter.Slide current = pagerAdapter.getSlide(position);

            // The page-view event is only logged when the adapter returns a slide for this
            // position.
            if (current != null) {
                SystemEvent.oobeSliderViewed(current.pageName);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    private void setContentBackground(int color) {
        // Paints the flipper (R.id.DG, the same view as mViewFlipper) behind the pager.
        findViewById(R.id.DG).setBackgroundColor(color);
    }

    private void setStatusBarColorKeepingTranslucency(int color) {
        // Status bar coloring needs Lollipop; on earlier versions the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public void resetDots() {
        for (int i = 0; i < dotCount; i++) {
            dots[i].setTextColor(getResources().getColor(android.R.color.white));
            dots[i].setAlpha((float) 0.4);
        }
    }

    /**
     * Shows the logo one second after media playback completes, using a Handler on the thread that
     * created it.
     */
    private class MediaComplete implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            JBLog.debug(TAG, "onCompletion");

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    showLogo();
                }
            }, 1000);
        }
    }

    /**
     * ****************************************************** TASK HANDLERS
     */

    private class LoginRequestHandler extends TaskHandler {

        public LoginRequestHandler() {
            // Passes the activity to TaskHandler so results are delivered against it.
            super(SignInActivity.this);
        }

        @Override
        public void handleResult(Object loginResponse, ArmstrongTask task) {
            // Narrows the untyped task result to Response before handling it.
            onLoginResult((Response) loginResponse, task);
        }

        /**
         * Cases in order: a failed task may show the no-network dialog and then continues; a null
         * response shows a generic failure dialog; an error response shows a dialog only for
         * invalid_email, invalid_password or auth_fail; a missing or empty session_uid just hides
         * progress; anything else is treated as a successful login.
         */
        public void onLoginResult(Response<Login> loginResponse, ArmstrongTask<Response<Login>> task) {

            JBLog.debug(TAG, "Login: handleResult");
            // There is no return here, so a failed task still reaches the branches below.
            if (!((ArmstrongRequest) task).isSuccessful()) {
                NoNetworkDialog.showIfNeeded(SignInActivity.this, true);
            }

            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(SignInActivity.this);
            if (loginResponse == null) {
                hideProgress();
                builder.setTitle(R.string.Og);
                builder.setMessage(R.string.Oh);
                builder.setCancelable(true);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (loginResponse.isError()) {
                hideProgress();

                // Other error_detail values hide the progress view and show nothing.
                if (loginResponse.meta.error_detail.equals("invalid_email")) {
                    builder.setTitle(R.string.Og);
                    builder.setMessage(R.string.KC);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = builder.create();
                    // show alert
                    alertDialog.show();
                } else if (loginResponse.meta.error_detail.equals("invalid_password")) {
                    builder.setTitle(R.string.Og);
                    builder.setMessage(R.string.KD);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = builder.create();
                    // show alert
                    alertDialog.show();
                } else if (loginResponse.meta.error_detail.equals("auth_fail")) {
                    builder.setTitle(R.string.Og);
                    builder.setMessage(R.string.Oh);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // create alert dialog
                    AlertDialog alertDialog = builder.create();
                    // show alert
                    alertDialog.show();
                }
            } else if (loginResponse.isNull() || loginResponse.data.session_uid == null || loginResponse.data.session_uid.length() == 0) {
                // Progress is hidden without any message to the user.
                hideProgress();
            } else {
                hideProgress();

                // A row matching the response's xid gets the new token and profile fields;
                // otherwise the response's user is inserted with the token. The transaction is
                // committed only when the write reports success, but current is used in memory
                // either way.
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                db.beginTransaction();
                User current = null;
                try {
                    current = User.builder.query(db, loginResponse.data.user.xid);
                    if (current != null) {
                        current.token = loginResponse.data.session_uid;

                        current.name = loginResponse.data.user.name;
                        current.xid = loginResponse.data.user.xid;
                        current.last = loginResponse.data.user.last;
                        current.first = loginResponse.data.user.first;
                        current.type = loginResponse.data.user.type;
                        if (User.builder.updateWhereEquals(db, current, "xid")) {
                            db.setTransactionSuccessful();
                        }
                    } else {
                        current = loginResponse.data.user;
                        current.token = loginResponse.data.session_uid;
                        if (User.builder.insert(db, current)) {
                            db.setTransactionSuccessful();
                        }
                    }
                } finally {
                    db.endTransaction();
                }

                // current is assigned in both branches above, so it is non-null here unless the
                // query threw.
                JBLog.debugToLogcat(TAG, "UserXID LoginRequestHandler:setUserXid =" + current.xid);
                Utils.setUserXid(SignInActivity.this, current.xid);
                User.setCurrent(current);

                JBLog.debugToLogcat(TAG, current.toString());

                CrashlyticsUtils.setBandInfo(current.xid, current.name, current.email);

                // Switches the band manager to the new user before the band lookup, so getBand
                // answers for this user.
                BandManager.getInstance().switchUser(current);

                JBand currentBand = BandManager.getInstance().getBand(current);


                if (currentBand != null) {
                    // The band's name is rebuilt from the user's first name before it is attached
                    // to the user.
                    currentBand.setName(BandUtils.getBandString(currentBand, current.first));
                    current.setCurrentBand(currentBand);
                    JBLog.debugToLogcat(TAG, currentBand.toString());
                }


                // A wearable band gets sync enabled; a missing or non-wearable band starts
                // Armstrong pairing.
                if (currentBand != null && currentBand.isWearableType()) {
                    currentBand.setSyncEnabled(true);
                } else {

                    BandManager.getInstance().startPairing(BandManager.BandType.Armstrong);
                }

                // The server push registration is brought in line with the user's setting;
                // unregistering runs on a new thread.
                if (current.allow_push_notification()) {
                    if (!GCMRegistrar.isRegisteredOnServer(SignInActivity.this)) {
                        GCMClient.getInstance().register();
                    }
                } else {
                    if (GCMRegistrar.isRegisteredOnServer(SignInActivity.this)) {
                        new Thread(new Runnable() {
                            public void run() {
                                GCMClient.getInstance().unregister();
                            }
                        }).start();
                    }
                }

                // Stores the email as typed in the field, not the address returned by the server.
                Utils.setCurrentUserId(mEmailText.getText().toString());

                SystemEvent.getSignInEvent().save();

                Utils.setNewActivityLogTime(0l);

                UPStatusBarNotification instance = UPStatusBarNotification.getInstance();
                if (instance != null) {
                    JBLog.debug(TAG, "Login: REGISTER notification listener");
                    instance.registerBandStateListener();
                }

                BandManager.getInstance().noOp();

                JBLog.debug(TAG, "Running UPCLASSIC post-sign in.");
                // Routing: a user without settings goes to the wizard; otherwise a pending app
                // upgrade opens AppUpgradeActivity; otherwise pairing starts when the band is
                // absent or legacy and home opens with the logged-in extra. The activity finishes
                // in every case.
                if (!loginResponse.data.user.has_settings) {
                    startUpWizard(true);
                } else {
                    JBand currentBand2 = BandManager.getInstance().getCurrentBand();

                    if (WhatsNew.getWhatsNew().appUpgradeAvailable()) {
                        Intent appUpgradeActivity = new Intent(SignInActivity.this, AppUpgradeActivity.class);
                        startActivity(appUpgradeActivity);
                    } else {
                        // let's start the band pairing process if the band is absent or legacy.
                        if (currentBand2 == null || currentBand2.isLegacy()) {
                            BandManager.getInstance().startPairing(BandManager.BandType.Armstrong);
                        } else {
                            if (currentBand2.isWearableType()) {
                                currentBand2.setSyncEnabled(true);
                            }
                        }

                        Intent homeFragmentActivity = new Intent(SignInActivity.this, HomeFragmentActivity.class);
                        homeFragmentActivity.putExtra(HomeFragmentActivity.EXTRA_USER_LOGGED_IN, true);
                        startActivity(homeFragmentActivity);
                    }
                }
                SignInActivity.this.finish();
            }
        }
    }

    /**
     * Hides progress first, so the progress view is gone whatever the outcome.
     */
    private class PasswrodResetRequestHandler extends TaskHandler {

        public PasswrodResetRequestHandler() {
            super(SignInActivity.this);
        }

        @Override
        public void handleResult(Object meta, ArmstrongTask task) {
            onPasswordResetResult((Meta) meta, task);
        }

        public void onPasswordResetResult(Meta result, ArmstrongTask<Meta> task) {
            hideProgress();
            // A failed task may show the no-network dialog, and the result is still inspected.
            if (!((ArmstrongRequest) task).isSuccessful()) {
                NoNetworkDialog.showIfNeeded(SignInActivity.this, true);
            }

            // A null result shows no toast. An error_type with code 404 shows the unknown-email
            // string, other errors show the server's error_detail, and no error shows the success
            // string.
            if (result != null) {
                if (result.error_type != null) {
                    if (result.code == 404) {
                        Toast.makeText(SignInActivity.this, SignInActivity.this.getString(R.string.gX), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SignInActivity.this, result.error_detail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SignInActivity.this, R.string.he, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Turns connectivity broadcasts into setNetworkAvailable calls while the activity is resumed.
     */
    private class ConnectivityListener extends BroadcastReceiver {

        void register() {
            // Registered in onResume and unregistered in onPause; unregistering a receiver that is
            // not registered throws.
            registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        void unregister() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignores intents that are not connectivity changes.
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cs = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo info = cs.getActiveNetworkInfo();
                // With no active network, the state counts as disconnected.
                boolean isConnected = info != null && info.isConnected();

                if (isConnected) {
                    setNetworkAvailable(true);
                } else {
                    setNetworkAvailable(false);
                }
            }
        }
    }

}
