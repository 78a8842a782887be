package com.pridarix.up.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.ProgressView;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

/**
 * Host activity for SubSettingsFragment
 */
public class SubSettingsFragmentActivity extends UpActivity {

    public static String logTag = "armstrong.settings.SubSettingsFragmentActivity";
    /**
     * Decides how onBackPressed routes. It stays null until a matching fragment attaches, and
     * while it is null Back goes to subSettingsFragment.
     */
    protected Fragment currentFragment;
    public static final String settingsUriPrefix = "settings://com.pridarix.up/";
    /**
     * Holds at most one progress view. showProgress replaces it, and hideProgress dismisses and
     * clears it.
     */
    private ProgressView progressView;

    /**
     * Created fresh in every onCreate; onResume and onBackPressed read it.
     */
    private SubSettingsFragment subSettingsFragment;


    @Override
    public void onAttachFragment(Fragment fragment) {
        JBLog.debug(logTag, "onAttachFragment()");

        // An ItemizedRecordFragment is not captured here; it becomes current only through
        // setCurrentFragment.
        if (fragment instanceof SmartAlarmFragment  || fragment instanceof SubSettingsFragment) {
            currentFragment = fragment;
            JBLog.debug(logTag, "CURRENT running fragment = " + currentFragment);
        }
    }

    @Override
    public void setStatusBarColor(int color) {
        super.setStatusBarColor(color);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        JBLog.debug(logTag, "onCreate()");
        // Read with no default, so every launch must carry a "data" string like those built by the
        // show methods below.
        final String dataURL = getIntent().getStringExtra("data");

        // Matching is by substring, so any URL containing one of these keys gets the progress and
        // overlay features. Window features must be requested before setContentView, which is why
        // this runs first.
        if (dataURL.contains("idlealerts") || dataURL.contains("sleep_mode_right_rail") || dataURL.contains("stopwatch") || dataURL.contains("powernap") || dataURL.contains("reminders") || dataURL.contains("activity_alert") || dataURL.contains("smartalarm") || dataURL.contains("smart_alarm_info") || dataURL.contains("calibration_calibrate")) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        // setTheme runs before super.onCreate and setContentView so the style applies to the views
        // inflated below.
        if (dataURL.contains("smartalarm") || dataURL.contains("smart_alarm_info") || dataURL.contains("calibration_calibrate") || dataURL.contains("reminders")) {
            setTheme(R.style.fE);
        } else if (dataURL.contains("idlealerts") || dataURL.contains("sleep_mode_right_rail") || dataURL.contains("stopwatch") || dataURL.contains("powernap")|| dataURL.contains("activity_alert")) {
            setTheme(R.style.fE);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cK);
        // Applied after super.onCreate has set up the action bar. "calibration_calibrate" gets the
        // overlay and theme above but keeps its action bar background, because it is missing from
        // this list.
        if (dataURL.contains("idlealerts") || dataURL.contains("sleep_mode_right_rail") || dataURL.contains("stopwatch") || dataURL.contains("powernap") || dataURL.contains("reminders") || dataURL.contains("smartalarm") || dataURL.contains("smart_alarm_info") || dataURL.contains("activity_alert")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays on every
        // settings page.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                             WindowManager.LayoutParams.FLAG_SECURE);

        subSettingsFragment = new SubSettingsFragment();

        // make a new fragment
        subSettingsFragment.setArguments(getIntent().getExtras());
        // replace swaps whatever is in the container for the new fragment, so a recreated activity
        // ends with a single SubSettingsFragment. commit is asynchronous, so the fragment attaches
        // after onCreate returns.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mM, subSettingsFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment has not built currentView yet, no page-view event is saved for this
        // resume.
        if (subSettingsFragment != null && subSettingsFragment.currentView != null) {
            SystemEvent event = SystemEvent.getPageViewEvent(subSettingsFragment.currentView.getHelpId());
            event.save();
        }
    }

    /**
     * Lets fragments that onAttachFragment ignores, such as ItemizedRecordFragment, take over back
     * handling.
     */
    protected void setCurrentFragment(Fragment currentFragment) {

        JBLog.debug(logTag, "setCurrentFragment()");
        this.currentFragment = currentFragment;
    }

    /**
     * super is not called, so nothing is written to outState and onCreate always rebuilds the page
     * from the intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Runs whenever setContentView replaces the content, so the views inflated in onCreate get the
     * default typeface.
     */
    @Override
    public void onContentChanged() {
        // Sets custom fonts to be used
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }

    @Override
    public void onBackPressed() {

        JBLog.debug(logTag, "onBackPressed");

        // A SmartAlarmFragment keeps Back inside itself when its R.id.IK menu item is visible or
        // it is editing. Otherwise the whole activity finishes.
        if (currentFragment instanceof SmartAlarmFragment) {
            JBLog.debug(logTag, "onBackPressed : SmartAlarmCollectionFragment");
            if (((SmartAlarmFragment) currentFragment).optionsMenu != null) {
                MenuItem menuItem = ((SmartAlarmFragment) currentFragment).optionsMenu.findItem(R.id.IK);
                // Evaluates as (menuItem != null && menuItem.isVisible()) || editing, so editing
                // alone sends Back to the fragment even when the item is missing or hidden.
                if (menuItem != null && menuItem.isVisible() || ((SmartAlarmFragment) currentFragment).editing) {
                    ((SmartAlarmFragment) currentFragment).onBackPressed();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else if (currentFragment instanceof ItemizedRecordFragment) {
            ((ItemizedRecordFragment) currentFragment).onBackPressed();
        } else if (subSettingsFragment != null) {
            JBLog.debug(logTag, "onBackPressed : SubSettingsFragment");
            subSettingsFragment.handleBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WidgetUtil.recycleView(findViewById(R.id.Iy));
    }

    /**
     * Also skips super, which matches onSaveInstanceState storing nothing.
     */
    protected void onRestoreInstanceState(Bundle savedInstance) {
    }

    /**
     * Each show method builds the same kind of intent and differs only in the page key after
     * settingsUriPrefix, plus an extra in some. The Uri.parse then toString round trip leaves a
     * plain string in "data".
     */
    public static void showSmartAlarmSetting(Context context) {

        JBLog.debug(logTag, "showSmartAlarmSetting");
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "smart_alarm_info").toString());
        context.startActivity(settingsIntent);
    }

    public static void showIdleAlerts(Context context) {

        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "idlealerts").toString());
        context.startActivity(settingsIntent);
    }

    public static void showUsersSettings(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "settings.users").toString());
        context.startActivity(settingsIntent);
    }

    public static void showPrivacySettings(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "settings.privacy").toString());
        context.startActivity(settingsIntent);
    }

    public static void showNotificationsSettings(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "settings.notifications").toString());
        context.startActivity(settingsIntent);
    }

    public static void showApplicationSettings(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "settings.application").toString());
        context.startActivity(settingsIntent);
    }

    public static void showDebugSettings(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "settings.debug").toString());
        context.startActivity(settingsIntent);
    }

    /**
     * Shows the R.string.wr message without starting any activity.
     */
    public static void showToast(Context context) {
        Toast.makeText(context, R.string.wr, Toast.LENGTH_SHORT).show();
    }

    public static void showChangeWeightGoals(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "change_move_sleep_weight_goals").toString());
        context.startActivity(settingsIntent);
    }

    public static void showSleepGoal(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "sleep_goal").toString());
        context.startActivity(settingsIntent);
    }

    public static void showSetGoals(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "set_goals").toString());
        context.startActivity(settingsIntent);
    }

    public static void showAboutHelp(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "help.about").toString());
        context.startActivity(settingsIntent);
    }

    public static void showStopwatch(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "stopwatch").toString());
        context.startActivity(settingsIntent);
    }

    /**
     * Sends "power_nap", which contains none of onCreate's keys, so this page gets no overlay or
     * transparent bar. showPowerNapSettings sends "powernap", which does.
     */
    public static void showPowerNap(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "power_nap").toString());
        context.startActivity(settingsIntent);
    }

    public static void showPowerNapSettings(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "powernap").toString());
        context.startActivity(settingsIntent);
    }

    public static void showSleepModeRightRail(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "sleep_mode_right_rail").toString());
        context.startActivity(settingsIntent);
    }

    public static void showCalibration(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "calibration").toString());
        context.startActivity(settingsIntent);
    }

    public static void showCalibrationHelp(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "calibration_help").toString());
        context.startActivity(settingsIntent);
    }

    public static void showCalibrationRecord(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "calibration_record").toString());
        context.startActivity(settingsIntent);
    }

    /**
     * index travels as an intent extra and reaches the fragment through setArguments in onCreate.
     */
    public static void showCalibrateSetting(Context context, int index) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "calibration_calibrate").toString());
        settingsIntent.putExtra("index", index);
        context.startActivity(settingsIntent);
    }

    public static void showHelp(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix  + "help").toString());
        context.startActivity(settingsIntent);
    }

    public static void showGettingStarted(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix  + "getting_started").toString());
        context.startActivity(settingsIntent);
    }

    /**
     * Starts FAQActivity instead of this activity, passing pageName under its fromActivityExtra
     * key.
     */
    public static void showFaq(Context context, String pageName) {
        Intent faqIntent = new Intent(context, FAQActivity.class);
        faqIntent.putExtra(FAQActivity.fromActivityExtra, pageName);
        context.startActivity(faqIntent);
    }

    public static void showFindBand(Context context) {
        JBand band = BandManager.getInstance().getCurrentBand();
        // With no current band, or a band without a last sync location, a long toast is shown and
        // no page opens.
        if (band == null || band.getLastSyncLocation() == null) {
            Toast.makeText(
                    context, context.getResources().getString(R.string.dH), Toast.LENGTH_LONG)
                .show();
        } else {
            Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
            settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "find_band").toString());
            context.startActivity(settingsIntent);
        }
    }

    public static void showResetHelp(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "help.reset").toString());
        context.startActivity(settingsIntent);
    }

    public static void showRegulatory(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "regulatory").toString());
        context.startActivity(settingsIntent);
    }

    public static void showTroubleshootingHelp(Context context) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "help_troubleshooting_submenu")
                                         .toString());
        context.startActivity(settingsIntent);
    }

    public static void showHelpSupport(final Context context, final String pageName) {
        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        // With no WhatsNew data or the "up_help_support" feature off, the call does nothing at
        // all.
        if (whatsNew != null && whatsNew.getFeatures().isEnabled("up_help_support")) {
            // The token is fetched asynchronously. The handler receives it as result, builds the
            // help start URL from it through NudgeUrl, opens that URL with ACTION_VIEW, and then
            // records a web-navigation event under pageName.
            new SettingsRequest.GetTempAuthTokenRequest(context, new TaskHandler(context) {
                @Override
                public void handleResult(Object result, ArmstrongTask task) {
                    openHelpSupport((String) result, task);
                }

                public void openHelpSupport(String result, ArmstrongTask<String> task) {
                    String url = NudgeUrl.getHelpStartUrl(result);
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);

                    SystemEvent.navigateWebURLEvent(pageName, "up_help_support_url");
                }
            }).enqueue();
        }
    }

    /**
     * actionUrl may be null, as it is from showDefaultReminders. It reaches the fragment along
     * with the other extras.
     */
    public static void showReminders(Context context, String actionUrl) {
        Intent settingsIntent = new Intent(context, SubSettingsFragmentActivity.class);
        settingsIntent.putExtra("data", Uri.parse(settingsUriPrefix + "reminders").toString());
        settingsIntent.putExtra("actionUrl", actionUrl);
        context.startActivity(settingsIntent);
    }

    public static void showDefaultReminders(Context context) {
        showReminders(context, null);
    }

    /**
     * Data Object
     */
    public class UpdatedAlarmData {
        /**
         * Inner, non-static values, so each instance needs an enclosing activity, which
         * createUpdatedAlarmData supplies. The values are stored exactly as given, with no range
         * check.
         */
        private int hour, minute, second;

        public UpdatedAlarmData(int hour, int minute, int second) {
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        int getHour() {
            return hour;
        }

        int getMinute() {
            return minute;
        }

        int getSecond() {
            return second;
        }
    }


    public UpdatedAlarmData createUpdatedAlarmData(int hour, int minute, int second) {
        return new UpdatedAlarmData(hour, minute, second);
    }


    /**
     * hideProgress runs on the calling thread, and only then is the new view posted to the UI
     * thread. ProgressView.show gets an empty title and message.
     */
    protected void showProgress() {
        hideProgress();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressView = ProgressView.show(SubSettingsFragmentActivity.this, "", "");
            }
        });
    }

    protected void hideProgress() {
        // Does nothing when no view is held, so repeated calls are harmless.
        if (progressView != null) {
            progressView.dismiss();
            progressView = null;
        }
    }
}
