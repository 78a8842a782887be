package com.pridarix.up.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Builds and optionally displays an "enjoying the app" rate prompt. Lets users:
 *
 *      1) Rate the app in the store.
 *      2) Be reminded later.
 *      3) Opt out.
 *
 * The prompt is displayed for the first time only when:
 *
 *      1) The user has launched the app N times (default 5).
 *      2) The app has been installed for N days (default 5).
 *
 * After the user asked to be reminded later, it is displayed again once the
 * reminder period (default 7 days) has elapsed.
 *
 * The installation and launch-count data are cleared when the user asks to be
 * reminded later.
 *
 * The number of launches and days can be overridden through the debug preferences.
 *
 * You also get callbacks for each of the user's actions, if you want to use them.
 *
 * Call recordLaunch() on each launch to record the install date and launch count.
 *
 * Call showDialog() or showDialogThemed() to forcibly show the dialog.
 *
 * Call maybeShow() or maybeShowThemed() to display the dialog on certain conditions.
 *
 * Call reset() to wipe all history and reset JRateDialog to its initial state.
 *
 */
public class JRateDialog {

    /**
     * Stored state survives restarts. Renaming a key loses the value already saved under the old
     * name.
     */
    private static final String INSTALL_DATE_KEY            = "jrd_install_date";
    private static final String SHOW_FIRST_TIME_KEY         = "jrd_show_first_time";
    private static final String LAUNCH_TIMES_KEY            = "jrd_launch_times";
    private static final String OPT_OUT_KEY                 = "jrd_opt_out";
    private static final String ASK_LATER_DATE_KEY          = "jrd_ask_later_date";

    /**
     * Debug overrides, read by loadDebugConfig and removed by reset().
     */
    private static final String DEBUG_LAUNCH_COUNT_KEY           = "jrd_debug_launch_count";
    private static final String DEBUG_INSTALL_DAY_RANGE_KEY      = "jrd_debug_install_day_range";
    private static final String DEBUG_REMINDER_DAY_RANGE_KEY     = "jrd_debug_reminder_day_range";
    private static final String DEBUG_INSTALL_MINUTE_RANGE_KEY   = "jrd_debug_install_minute_range";
    private static final String DEBUG_REMINDER_MINUTE_RANGE_KEY  = "jrd_debug_reminder_minute_range";


    private static final String TAG = JRateDialog.class.getSimpleName();


    // keeping variables static so there can be only one.
    private static Date installDate                 = new Date();
    private static int launchTimes                  = 0;
    private static boolean optedOut                 = false;
    private static boolean showFirstTime            = false;
    private static Date askLaterDate                = null;


    private static Config config                    = new Config();
    private static Callback callback                = null;


    /**
     * Weak, so this static field does not keep the dialog alive. buildDialog creates a new dialog
     * only when this is null or cleared.
     */
    private static WeakReference<AlertDialog> dialogRef = null;


    /*
     * DEBUG METHODS
     */


    public static void applyStoredConfig() {
        // Replaces the whole config, including any text, store URL or cancelable overrides, with
        // one built only from the stored debug values.
        setConfig(loadDebugConfig());
    }


    /**
     * Missing keys fall back to the same values as Config(): 5 launches, 5 install days, 7
     * reminder days and 0 extra minutes.
     */
    public static Config loadDebugConfig() {

        SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();

        int launchCount         = sp.getInt(DEBUG_LAUNCH_COUNT_KEY, 5);
        int installDayRange     = sp.getInt(DEBUG_INSTALL_DAY_RANGE_KEY, 5);
        int installMinuteRange  = sp.getInt(DEBUG_INSTALL_MINUTE_RANGE_KEY, 0);
        int reminderDayRange    = sp.getInt(DEBUG_REMINDER_DAY_RANGE_KEY, 7);
        int reminderMinuteRange = sp.getInt(DEBUG_REMINDER_MINUTE_RANGE_KEY, 0);

        Config config = new Config(installDayRange, installMinuteRange, reminderDayRange, reminderMinuteRange, launchCount);

        return config;
    }


    /**
     * Static, so it affects every later shouldShow and buildDialog call.
     */
    public static void setConfig(Config conf) { config = conf; }


    public static void setCallback(Callback cb) { callback = cb; }


    /**
     * Records the application's launch count and sets the install date if this is the first run.
     *
     * @param context
     */
    public static void recordLaunch(Context context) {

        SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor ed = sp.edit();

        // set install date if one isn't already set
        if (sp.getLong(INSTALL_DATE_KEY, 0) == 0) {
            // putInstallDate prefers the package's firstInstallTime, so a re-stored date goes back
            // to the original install time rather than the current time.
            putInstallDate(context, ed);
        }

        // update launch times
        ed.putInt(LAUNCH_TIMES_KEY, sp.getInt(LAUNCH_TIMES_KEY, 0) + 1);
        // apply() writes to disk later but updates the in-memory preferences at once, so the reads
        // below already see the new values.
        ed.apply();

        installDate             = new Date(sp.getLong(INSTALL_DATE_KEY, 0));
        launchTimes             = sp.getInt(LAUNCH_TIMES_KEY, 0);
        optedOut                = sp.getBoolean(OPT_OUT_KEY, false);
        showFirstTime           = sp.getBoolean(SHOW_FIRST_TIME_KEY, false);

        // A stored positive timestamp replaces the in-memory ask-later date; otherwise it is cleared.
        if (sp.getLong(ASK_LATER_DATE_KEY, 0) > 0) {
            askLaterDate        = new Date(sp.getLong(ASK_LATER_DATE_KEY, 0));
        } else {
            askLaterDate        = null;
        }
    }


    /**
     * Shows the prompt if the necessary conditions have been met.
     *
     * @param   context
     * @return  True if the dialog was displayed, false otherwise.
     */
    public static boolean maybeShow(Context context) {
        boolean displayed           = false;

        // show the prompt if possible
        if (shouldShow()) {
            showDialog(context);
            displayed               = true;
        }

        return displayed;
    }

    /**
     * Shows the prompt if the necessary conditions have been met, using a custom theme.
     *
     * @param   context
     * @param   theme   int, theme resource ID
     * @return  True if the dialog was displayed, false otherwise.
     */
    public static boolean maybeShowThemed(Context context, int theme) {
        boolean displayed           = false;

        // show the prompt if possible
        if (shouldShow()) {
            showDialogThemed(context, theme);
            displayed               = true;
        }

        return displayed;
    }


    /**
     * Checks to see if the necessary stars have aligned and we're ready for a rate prompt.
     *
     * @return  True if the dialog can be shown at this time
     */
    public static boolean shouldShow() {

        // Logs the stored values, which can differ from the static fields if they changed after
        // the last recordLaunch.
        logStatus();

        if (optedOut) {
            // never ask again!
            return false;
        } else {

            long reminderMilliseconds;
            long installMilliseconds;
            boolean readyForFirstPrompt;


            // calculate reminder milliseconds
            reminderMilliseconds = config.reminderDayRange * 24 * 60 * 60 * 1000L;
            reminderMilliseconds += config.reminderMinuteRange * 60 * 1000L;

            // calculate install date milliseconds
            installMilliseconds  = config.installDayRange * 24 * 60 * 60 * 1000L;
            installMilliseconds  += config.installMinuteRange * 60 * 1000L;

            // The first prompt needs three things: the flag not yet set, enough launches, and the
            // install period passed. The flag is stored here, even if the caller never shows the
            // dialog. After that, every call goes through the ask-later branch.
            if (!showFirstTime && launchTimes >= config.launchCount && isInstallPeriodElapsed(installMilliseconds) ) {
                // this is the first time the app has met the requirements to show the prompt.
                setShowFirstTime(true);
                readyForFirstPrompt     = true;
            } else {
                // must wait until reminder date condition has been met before showing user again
                readyForFirstPrompt     = isAskLaterPeriodElapsed(reminderMilliseconds);
            }

            return  readyForFirstPrompt;
        }

    }


    /**
     * Has the given period elapsed since the install date?
     */
    private static boolean isInstallPeriodElapsed(long periodMilliseconds) {
        // Before recordLaunch runs, installDate holds the time this class was loaded.
        return installDate != null &&
                (System.currentTimeMillis() - installDate.getTime()) >= periodMilliseconds;
    }


    /**
     * Was the "remind me later" option selected at least 1 period ago?
     */
    private static boolean isAskLaterPeriodElapsed(long periodMilliseconds) {

        return askLaterDate != null &&
                (System.currentTimeMillis() - askLaterDate.getTime()) >= periodMilliseconds;

    }






    /*
     * user interactions
     */


    /**
     * Show the prompt using the default theme.
     *
     * @param   context
     */
    public static void showDialog(Context context) {
        buildDialog(context, new AlertDialog.Builder(context));
    }


    /**
     * Show the prompt using a custom theme.
     *
     * @param   context
     * @param   theme   Theme resource ID.  Note that theme styles for dialogs modify the dialog's general
     *                  background via the windowBackground attribute, so you
     *                  can control things like dim level and corners there.
     */
    public static void showDialogThemed(Context context, int theme) {
        buildDialog(context, new AlertDialog.Builder(context, theme));
    }


    /**
     * Opt out of the prompt.
     */
    public static void optOut() { setOptedOut(true); }


    /**
     * Wipe all history and reset JRateDialog.
     */
    public static void reset() {
        // Order matters here. clearInstallAndLaunchData removes the install date, then
        // resetInstallDate stores the current time, so after a reset the install period counts
        // from now. installDate, launchTimes and askLaterDate in memory keep their old values
        // until the next recordLaunch.
        clearInstallAndLaunchData();
        clearAskLater();
        setOptedOut(false);
        setShowFirstTime(false);
        resetInstallDate();
        clearDebugOverrides();
    }


    private static void clearDebugOverrides() {

        SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = sp.edit();

        editor.remove(DEBUG_LAUNCH_COUNT_KEY);
        editor.remove(DEBUG_INSTALL_DAY_RANGE_KEY);
        editor.remove(DEBUG_INSTALL_MINUTE_RANGE_KEY);
        editor.remove(DEBUG_REMINDER_DAY_RANGE_KEY);
        editor.remove(DEBUG_REMINDER_MINUTE_RANGE_KEY);

        editor.apply();
    }


    private static void resetInstallDate() {
        SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor ed = sp.edit();

        // Uses the current time, unlike putInstallDate, which prefers firstInstallTime.
        ed.putLong(INSTALL_DATE_KEY, System.currentTimeMillis());
        ed.apply();
    }


    /**
     * Dismiss the prompt.  The remind later data is recorded.
     */
    public static void dismissDialog() {
        // click remind later
        if (dialogRef != null) {
            AlertDialog dialog = dialogRef.get();
            if (dialog != null) dialog.dismiss();
            dialogRef.clear();

            clearInstallAndLaunchData();
            recordAskLater();
        }
    }


    /**
     * Total number of launches of the app since the last reset.
     * @return  Total number of launches of the app since the last reset.
     */
    public static int getLaunchTimes() {
        // Reads the stored count rather than launchTimes, so it reflects clears made after the
        // last recordLaunch.
        SharedPreferences sp        = ArmstrongApplication.getInstance().getPreferences();
        int launchCount             = sp.getInt(LAUNCH_TIMES_KEY, 0);

        return launchCount;
    }




    /*
     * INTERNAL METHODS
     */


    private static void buildDialog(final Context context, AlertDialog.Builder builder) {

        // Keeps at most one dialog: a new one is built only when none is held or the old one has
        // been collected or cleared.
        if (dialogRef == null || dialogRef.get() == null) {

            // get internationalized values if they haven't been overridden
            int titleResId = config.titleResId != 0 ? config.titleResId : R.string.Gq;
            int messageResId = config.messageResId != 0 ? config.messageResId : R.string.Gn;
            int remindButtonResId = config.remindButtonResId != 0 ? config.remindButtonResId : R.string.Gm;
            int noThanksButtonResId = config.noThanksButtonResId != 0 ? config.noThanksButtonResId : R.string.Go;
            int rateButtonResId = config.rateButtonResId != 0 ? config.rateButtonResId : R.string.Gp;

            // title, message and cancelable flag
            builder.setTitle(titleResId);
            builder.setMessage(messageResId);
            builder.setCancelable(config.cancelable);

            // rate button
            builder.setPositiveButton(rateButtonResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (callback != null) callback.onRate();

                    // Built from the package name unless config.storeUrl is set and non-empty.
                    String applicationId = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                    String stringUrl = TextUtils.isEmpty(config.storeUrl) ? applicationId : config.storeUrl;

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl));

                    context.startActivity(intent);
                    // Rating opts the user out for good.
                    setOptedOut(true);
                }
            });

            // remind later button
            builder.setNeutralButton(remindButtonResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (callback != null) callback.onRemindLater();

                    // Remind later restarts the launch count from zero and records now as the
                    // ask-later date.
                    clearInstallAndLaunchData();
                    recordAskLater();
                }
            });

            // no thanks button
            builder.setNegativeButton(noThanksButtonResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (callback != null) callback.onNoThanks();

                    setOptedOut(true);
                }
            });

            // default to remind later
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    if (callback != null) callback.onRemindLater();

                    clearInstallAndLaunchData();
                    recordAskLater();
                }
            });

            // Fires after any button or a cancel as well, so dismissDialog runs every time the
            // dialog closes.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissDialog();
                }
            });

            dialogRef = new WeakReference<>(builder.show());
        }
    }


    /**
     * Clear persisted install date and launch count data.
     */
    private static void clearInstallAndLaunchData() {

        SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = sp.edit();

        // With no install date stored, the next recordLaunch writes a new one.
        editor.remove(INSTALL_DATE_KEY);
        editor.remove(LAUNCH_TIMES_KEY);

        editor.apply();
    }


    private static void setOptedOut(boolean opt) {
        SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor ed = sp.edit();

        ed.putBoolean(OPT_OUT_KEY, opt);
        ed.apply();

        // The static field is updated alongside the stored value, so shouldShow sees the change
        // without another recordLaunch.
        optedOut                = opt;
    }


    /**
     * Persist installation date of the package.
     *
     * @param  context Context
     * @param  editor shared preference
     */
    private static void putInstallDate(Context context, SharedPreferences.Editor editor)
    {

        // Kept as the current time if the package lookup fails.
        Date installDate = new Date();

        // firstInstallTime is available from Gingerbread on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            final PackageManager packageManager = context.getPackageManager();

            try
            {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                installDate = new Date(packageInfo.firstInstallTime);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        editor.putLong(INSTALL_DATE_KEY, installDate.getTime());
    }


    /**
     * Record the user's request to be asked again later.
     */
    private static void recordAskLater() {
        SharedPreferences sp        = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = sp.edit();

        // The reminder period in shouldShow is measured from this timestamp.
        long now = System.currentTimeMillis();
        editor.putLong(ASK_LATER_DATE_KEY, now);
        editor.apply();

        askLaterDate            = new Date(now);
    }


    /**
     * Clear the ask-later request.
     */
    private static void clearAskLater() {
        SharedPreferences sp        = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = sp.edit();

        editor.remove(ASK_LATER_DATE_KEY);
        editor.apply();
    }


    private static void setShowFirstTime(boolean showed) {

        SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor ed = sp.edit();

        ed.putBoolean(SHOW_FIRST_TIME_KEY, showed);
        ed.apply();

        // The static field is updated alongside the stored value, so the next shouldShow sees it.
        showFirstTime           = showed;

    }


    private static void logStatus() {
        SharedPreferences sp        = ArmstrongApplication.getInstance().getPreferences();

        JBLog.debug(TAG, "*** JRateDialog Status ***");
        // Missing keys are logged as the epoch, new Date(0).
        JBLog.debug(TAG, "Install Date: " + new Date(sp.getLong(INSTALL_DATE_KEY, 0)));
        JBLog.debug(TAG, "Ask Later Date: " + new Date(sp.getLong(ASK_LATER_DATE_KEY, 0)));
        JBLog.debug(TAG, "Launch Times: " + sp.getInt(LAUNCH_TIMES_KEY, 0));
        JBLog.debug(TAG, "Opt out: " + sp.getBoolean(OPT_OUT_KEY, false));
        JBLog.debug(TAG, "mShowFirstTime: " + sp.getBoolean(SHOW_FIRST_TIME_KEY, false));
        JBLog.debug(TAG, "Config Install Minute Range: " + config.installMinuteRange);
        JBLog.debug(TAG, "Config Install Date Range: " + config.installDayRange);
        JBLog.debug(TAG, "Config Reminder Minute Range: " + config.reminderMinuteRange);
        JBLog.debug(TAG, "Config Reminder Date Range: " + config.reminderDayRange);
        JBLog.debug(TAG, "Config Launch Count: " + config.launchCount);
    }


    /*
     * GETTERS-SETTERS
     */


    public static int getConfigLaunchCount() {
        return config.launchCount;
    }


    public static int getConfigInstallMinuteRange() {
        return config.installMinuteRange;
    }

    public static int getConfigReminderMinuteRange() {
        return config.reminderMinuteRange;
    }


    /**
     * Listener interface for user actions relating to the dialog.
     */
    public interface Callback {
        void onRate();
        void onNoThanks();
        void onRemindLater();
    }


    /**
     * JRateDialog-specific configuration settings.
     */
    public static class Config {

        private String storeUrl                 = null;
        private int titleResId                  = 0;
        private int messageResId                = 0;
        private int rateButtonResId             = 0;
        private int noThanksButtonResId         = 0;
        private int remindButtonResId           = 0;
        private boolean cancelable              = true;

        /**
         * The day and minute ranges add together: 1 day and 30 minutes give 88,200,000 ms.
         */
        private int installDayRange;
        private int installMinuteRange;
        private int reminderDayRange;
        private int reminderMinuteRange;
        private int launchCount;

        public Config(int installDayRange, int installMinuteRange,
                      int reminderDayRange, int reminderMinuteRange, int launchCount) {
            this.installDayRange        = installDayRange;
            this.installMinuteRange     = installMinuteRange;
            this.reminderDayRange       = reminderDayRange;
            this.reminderMinuteRange    = reminderMinuteRange;
            this.launchCount            = launchCount;
        }

        public Config() {
            // Same values as the fallbacks in loadDebugConfig.
            this(5, 0, 7, 0, 5);
        }

        /**
         * Passing true makes the minutes the whole reminder period: 2 minutes give 120,000 ms.
         */
        public void setReminderMinuteRange(int reminderMinuteRange, boolean setDayRangeToZero) {
            this.reminderMinuteRange = reminderMinuteRange;
            if (setDayRangeToZero) {
                this.reminderDayRange = 0;
            }
        }

        public void setInstallMinuteRange(int installMinuteRange, boolean setDayRangeToZero) {
            this.installMinuteRange = installMinuteRange;
            if (setDayRangeToZero) {
                this.installDayRange = 0;
            }
        }

        public void setLaunchCount(int launchCount) {
            this.launchCount            = launchCount;
        }


        /**
         * Text for the title.
         *
         * @param resId String resource ID.
         */
        public void setTitleResId(@StringRes int resId) { titleResId = resId; }


        /**
         * Text for the message.
         *
         * @param resId String resource ID.
         */
        public void setMessageResId(@StringRes int resId) { messageResId = resId; }


        /**
         * Text for the Rate button.
         *
         * @param resId String resource ID.
         */
        public void setRateButtonResId(@StringRes int resId) { rateButtonResId = resId; }


        /**
         * Text for the No Thanks button.
         *
         * @param resId String resource ID.
         */
        public void setNoThanksButtonResId(@StringRes int resId) { noThanksButtonResId = resId; }


        /**
         * Text for the Remind Later button.
         *
         * @param resId String resource ID.
         */
        public void setRemindButtonResId(@StringRes int resId) { remindButtonResId = resId; }


        /**
         * Google Play Store URL.
         *
         * @param url Store URL.
         */
        public void setStoreUrl(String url) { storeUrl = url; }


        /**
         * Set whether or not the dialog is cancelable.
         *
         * @param cancelable    True, the dialog can be cancelled, false, the dialog cannot be cancelled.
         */
        public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }

        public int getReminderDayRange() {
            return reminderDayRange;
        }

        public int getInstallDayRange() {
            return installDayRange;
        }
    }


    /**
     * null is ignored. Only the timing values and launch count are stored, not the text, URL or
     * cancelable settings.
     */
    public static void saveDebugConfig(Config config) {
        if (config != null) {
            SharedPreferences sp = ArmstrongApplication.getInstance().getPreferences();
            SharedPreferences.Editor editor = sp.edit();

            editor.putInt(DEBUG_LAUNCH_COUNT_KEY, config.launchCount);
            editor.putInt(DEBUG_INSTALL_DAY_RANGE_KEY, config.installDayRange);
            editor.putInt(DEBUG_INSTALL_MINUTE_RANGE_KEY, config.installMinuteRange);
            editor.putInt(DEBUG_REMINDER_DAY_RANGE_KEY, config.reminderDayRange);
            editor.putInt(DEBUG_REMINDER_MINUTE_RANGE_KEY, config.reminderMinuteRange);

            editor.apply();
        }
    }

}
