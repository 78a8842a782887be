/*
 * Decides at cold start whether a stored user is already signed in, and sends the user either to
 * the home screen or to sign-in. onCreate restores the saved fields and looks up the user by xid
 * in the provider database. A signed-in user is handed to the band manager and sent on through
 * gotoHome. Otherwise the current user is reset to an empty one, and whichever comes first, the
 * what's-new result or a two-second timer, calls gotoLogin. Each exit starts the next activity and
 * finishes this one, and replaceFragment records the visible fragment that onSaveInstanceState and
 * onActivityResult rely on.
 */
package com.pridarix.up.oobe;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.UPStatusBarNotification;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.utils.CrashlyticsUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Firstlaunch activty. This is the default screen when launched from the cold.
 */
public class LaunchActivity extends UpActivity {

    /**
     * Every log call in this class uses this tag, and its text differs from the class name, so log
     * filters must match this value.
     */
    public static String LOG_TAG = "OOBEFragmentActivity";
    /**
     * Only replaceFragment sets this; while it is null, onSaveInstanceState writes nothing and
     * onActivityResult drops results.
     */
    private Fragment visibleFragment;
    // Saves off which fragment is currently visible
    private String visibleFragmentTag = null;
    /**
     * Stored as the enum ordinal so it fits in the Bundle as an int; here it is only restored and
     * saved, never otherwise read.
     */
    private int bandType = BandManager.BandType.Default.ordinal();
    /**
     * Like bandType, isSignUp, email and show only travel through the saved-state Bundle under the
     * keys used in onCreate and onSaveInstanceState.
     */
    boolean isSignUp = false;
    String email = null;
    String show = null;
    WhatsNewRequest whatsNewRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        JBLog.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setStatusBarColor(ContextCompat.getColor(this, R.color.gF));

        // These keys must match the ones written in onSaveInstanceState; each read falls back to
        // the field's current value when its key is absent.
        if (savedInstanceState != null) {
            visibleFragmentTag = savedInstanceState.getString("visible", null);
            JBLog.debug(LOG_TAG, "OnCreate savedInstanceState visibleFragment="
                    + visibleFragmentTag);
            bandType = savedInstanceState
                    .getInt("bandType", bandType);
            isSignUp = savedInstanceState.getBoolean("IS_SIGNUP", isSignUp);
            email = savedInstanceState.getString("EMAIL", email);
            show = savedInstanceState.getString("show", show);
        }

        // check if we are stored in up provider, already logged in?
        // if so, go to new main screen.
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        // Returns null when no row matches the stored xid, which sends control to the logged-out
        // branch below.
        User user = User.builder.query(db, Utils.getUserXid((Context) this));

        // Read with -1 as the fallback and only logged; no branch below depends on it.
        int newBandReason = getIntent().getIntExtra(
                "up_newband_reason", -1);

        JBLog.debug(LOG_TAG, "OOBEFragmentActivity:onCreate:Intent="
                + newBandReason);

        // The request is started on both paths (see enqueue below), but a listener is attached
        // only on the logged-out path. For a logged-in user its result triggers nothing here.
        whatsNewRequest = new WhatsNewRequest(getApplicationContext(), null);

        // Being signed in requires a non-empty token, so a user row whose token is null or empty
        // is treated as logged out.
        if (user != null && user.token != null && user.token.length() > 0) {
            JBLog.debugToLogcat(LOG_TAG, user.toString());
            JBLog.debug(LOG_TAG, "User already logged in");
            CrashlyticsUtils.setBandInfo(user.xid, user.name, user.email);

            // The user is made current before gotoHome, because gotoHome reads
            // User.getCurrent().xid for crash reporting.
            BandManager.getInstance().switchUser(user);
            User.setCurrent(user);
            gotoHome(false);
        } else {
            JBLog.debug(LOG_TAG, "De-Register up band notification listener");
            UPStatusBarNotification.getInstance().unregisterBandStateListener();
            // Force up framework to non-auth state, so we launch into
            // signin screen
            User.setCurrent(new User());

            // If we timeout, lets go to login screen
            getUpHandler().postDelayed(loginTimeout, 2000);
            // This listener and the 2000 ms timer both call gotoLogin and neither cancels the
            // other; whichever runs second finds the activity finishing and only logs.
            whatsNewRequest.setListener(whatsNewListener);
        }
        // On the logged-out path the listener is attached before this call, so it is already in
        // place when the request starts.
        whatsNewRequest.enqueue();

    }

    /**
     * Fallback that moves to sign-in when the what's-new request has not answered within the 2000
     * ms delay set in onCreate.
     */
    Runnable loginTimeout = new Runnable() {
        @Override
        public void run() {
            JBLog.debug(LOG_TAG, "Timer timed out going to loginscreen");
            gotoLogin();
        }
    };
    /**
     * The WhatsNew result itself is ignored; only its arrival matters, as the signal to leave for
     * sign-in.
     */
    ArmstrongTask.OnTaskResultListener whatsNewListener = new ArmstrongTask.OnTaskResultListener<WhatsNew>() {

        @Override
        public void onResult(WhatsNew result, ArmstrongTask<WhatsNew> task) {
            JBLog.debug(LOG_TAG, "Got the WhatsNew going to loginscreen");
            gotoLogin();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A page view is recorded on every resume, not only on first creation.
        SystemEvent.getPageViewEvent("LaunchScreen").save();
    }

    private void gotoLogin() {
        // Guards against the second of the two triggers set up in onCreate: once finish() has run,
        // a later call starts no second SignInActivity.
        if (isFinishing()) {
            JBLog.debug(LOG_TAG, "gotoLogin finishing");
        } else {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            // make sure we can't go backwards
            finish();
        }
    }

    @Override
    public void onContentChanged() {
        // The default typeface is applied from the root of the whole view tree each time the
        // content changes.
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    protected void replaceFragment(Fragment destroyFragment,
                                   Fragment newFragment, String tag) {

        // The remove and the add share one transaction and one commit, so the swap is applied as a
        // single step.
        FragmentTransaction transaction = newFragmentTransaction();
        // First, remove the old fragment if one exists
        if (destroyFragment != null)
            transaction.remove(destroyFragment);

        // Then add the new fragment.
        transaction.add(R.id.mM, newFragment, tag);

        transaction.commit();

        // Recorded right after commit, which is applied asynchronously, so these fields may name
        // the new fragment before it is attached.
        visibleFragment = newFragment;
        visibleFragmentTag = tag;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        // The keys read back in onCreate are written only once replaceFragment has shown a
        // fragment.
        if (visibleFragment != null) {
            JBLog.debug(LOG_TAG, "onSaveInstanceState >>> visible fragment is "
                    + visibleFragmentTag);
            outState.putString("visible", visibleFragmentTag);
            outState.putInt("bandType", bandType);
            outState.putBoolean("IS_SIGNUP", isSignUp);
            outState.putString("EMAIL", email);
            outState.putString("show", show);
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        JBLog.debug(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        JBLog.debug(LOG_TAG, "onCreateOptionsMenu");
        // Returns true without inflating any items, so this activity adds no entries to the
        // options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void gotoHome(boolean setDefaultBand) {
        // Put the default band type in
        Crashlytics.setUserIdentifier(User.getCurrent().xid);
        JBand band = BandManager.getInstance().getCurrentBand();

        // With no current band, or a legacy one, pairing starts for the Armstrong type; a wearable
        // band gets syncing turned on instead, and other bands are left as they are.
        if(band == null || band.isLegacy()) {
            BandManager.getInstance().startPairing(BandManager.BandType.Armstrong);
        } else if (band.isWearableType()) {
            band.setSyncEnabled(true);
        }

        Intent intent = new Intent(this, HomeFragmentActivity.class);
        // setDefaultBand is passed through unchanged; the only call shown, from onCreate, passes
        // false.
        intent.putExtra(HomeFragmentActivity.EXTRA_USER_LOGGED_IN, setDefaultBand);
        startActivity(intent);

        UPStatusBarNotification instance = UPStatusBarNotification
                .getInstance();

        // Registers again the band-state listener that the logged-out path of onCreate
        // unregisters.
        if (instance != null) {
            JBLog.debug(LOG_TAG, "REGISTER notification listener");
            instance.registerBandStateListener();
        }
        // Finishing takes this launch screen off the back stack, so Back from home does not return
        // here.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach only the fragment shown through replaceFragment; when none is shown they
        // are dropped.
        if (visibleFragment != null) {
            visibleFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public FragmentTransaction newFragmentTransaction() {
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        return transaction;
    }
}
