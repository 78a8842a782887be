/*
 * Hosts the app's main screen: one content fragment at a time in R.id.mM, inside a drawer layout
 * with a left navigation menu and a right band-action menu. onCreate sets the content view, moves
 * it into the drawer, binds the menus, then adopts a restored fragment or adds the inspire screen
 * before acting on intent extras. Menu clicks, back presses and insight URLs go through
 * swapFragment, which keeps currentFragment and the lazily created fragment fields in step.
 * onResume starts band sync, firmware checks and server fetches whose handlers update menu badges.
 * onPause undoes the foreground-only work.
 */
package com.pridarix.up.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pridarix.framework.utils.DisplayUtils;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.VersionUtils;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.GCMIntentService;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.UPService;
import com.pridarix.up.UPStatusBarNotification;
import com.pridarix.up.api.AchievementRequest;
import com.pridarix.up.api.AcknowledgementRequest;
import com.pridarix.up.api.FriendsRequest;
import com.pridarix.up.api.NotificationsRequest;
import com.pridarix.up.api.ProfileTask;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.api.SystemEventRequest;
import com.pridarix.up.api.UserEventsTask;
import com.pridarix.up.api.WeightRequest;
import com.pridarix.up.api.WhatsNewRequest;
import com.pridarix.up.api.duel.DuelInvitationRequest;
import com.pridarix.up.apps.AppsFragment;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.FirmwareUpdater;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.AchievementsList;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Friendship;
import com.pridarix.up.datamodel.LastKnownBandSyncInfo;
import com.pridarix.up.datamodel.Notifications;
import com.pridarix.up.datamodel.Profile;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.datamodel.duel.DuelInviteList;
import com.pridarix.up.duel.TeamPagerFragment;
import com.pridarix.up.duel.management.DuelManagementFragment;
import com.pridarix.up.eat.EatFragmentActivity;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.localnotifications.RhrNotificationsUtils;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.oobe.UPWizardActivity;
import com.pridarix.up.oobe.WhatsNewOverlayActivity;
import com.pridarix.up.payment.PaymentBandDisconnectHelper;
import com.pridarix.up.payment.PaymentFragmentActivity;
import com.pridarix.up.profile.ProfileFragment;
import com.pridarix.up.settings.ActivityAlertActivity;
import com.pridarix.up.settings.BandManagementFragmentActivity;
import com.pridarix.up.settings.GoalsSettingFragment;
import com.pridarix.up.settings.SettingsFragment;
import com.pridarix.up.settings.SubSettingsFragmentActivity;
import com.pridarix.up.settings.TermsOfServiceActivity;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.smartcoach.SmartCoachExperiment;
import com.pridarix.up.social.InspireFragment;
import com.pridarix.up.staging.ErrorLogFragmentActivity;
import com.pridarix.up.staging.HealthChartingActivity;
import com.pridarix.up.teammates.NewTeamMatesActivity;
import com.pridarix.up.trends.TrendsFragment;
import com.pridarix.up.ui.AppOverLayDialogFragment;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.MeScreenHelpOverlayDialog;
import com.pridarix.up.utils.InsightActionUtil;
import com.pridarix.up.utils.LruCacheManager;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.ScoreCalculator;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.LogWeightFragmentActivity;

import java.util.List;

/**
 * HomeFragmentActivity is responsible for retaining the view and slide to the
 * required screen. It is a high level container that will switch the content
 * of the main content frame
 */
public class HomeFragmentActivity extends UpActivity {
    private static final String LOG_TAG = "HomeFragmentActivity";
    /**
     * Tags under which each content fragment is added to R.id.mM; findAttachedFragment and the
     * band-sync receiver look fragments up by these strings after a restart, so renaming one stops
     * that screen from being found again.
     */
    private static final String INSPIRE_TAG = "inspire";
    private static final String TEAMS_TAG = "teams";
    private static final String PROFILE_TAG = "profile";
    private static final String SETTINGS_TAG = "settings";
    private static final String NOTIFICATION_TAG = "notification";
    private static final String INACTIVITY_TAG = "inactivity";
    private static final String WAKEUP_TAG = "wakeup";
    private static final String TRENDS_TAG = "trends";
    private static final String GOALS_TAG = "goals";
    private static final String DUELS_TAG = "duels";
    private static final String SELECT_BAND_TAG = "select_band";
    private static final String APPS_TAG = "apps";

    /**
     * Intent extra keys. onCreate checks them on a fresh launch and onNewIntent repeats most of
     * them for a running instance; each true flag opens its screen in turn, so when several are
     * set the last screen opened ends up current.
     */
    public static String EXTRA_USER_LOGGED_IN = "user_logged_in";
    /** Set when home opens right after an account was created. */
    public static final String EXTRA_FROM_SIGN_UP = "from_sign_up";
    public static String EXTRA_SHOW_NOTIFICATION = "show_notification";
    public static String EXTRA_SHOW_TEAMMATES = "show_teammates";
    public static String EXTRA_SHOW_DUELS = "show_duels";
    public static String EXTRA_SHOW_LOGWEIGHT = "show_logweight";
    public static String EXTRA_SHOW_SETTINGS = "show_settings";
    public static String EXTRA_INSIGHT_ACTION = "insight_action";
    public static String EXTRA_INSIGHT_ACTION_URL = "insight_action_url";
    public static String EXTRA_NEW_USER = "new_user";

    /**
     * Search order for findAttachedFragment: the first tag with an attached fragment wins, so
     * inspire is tried before every other screen.
     */
    private String[] fragmentTags = new String[] { INSPIRE_TAG, TEAMS_TAG,
            PROFILE_TAG, SETTINGS_TAG, NOTIFICATION_TAG, INACTIVITY_TAG,
            WAKEUP_TAG, TRENDS_TAG, GOALS_TAG, DUELS_TAG, SELECT_BAND_TAG,
            APPS_TAG

    };

    /**
     * The fragment now shown in R.id.mM. swapFragment and onBackPressed set it, and the show
     * methods compare against it by identity so a screen already visible is not added a second
     * time.
     */
    private Fragment currentFragment;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle; // created once a toolbar is supplied

    /**
     * Screen instances created on first use and then reused, so a screen keeps its fragment object
     * between visits; each stays null until its screen is opened or adopted from a saved tag by
     * restoreFragment.
     */
    private Fragment inspireFragment = null;
    private Fragment teamsFragment = null;
    private Fragment profileFragment = null;
    private Fragment settingsFragment = null;
    private Fragment notificationFragment = null;
    private Fragment trendsFragment = null;
    private Fragment goalsFragment = null;
    private Fragment appsFragment = null;
    private Fragment selectBandFragment = null;

    private Fragment duelsFragment = null;

    /**
     * View taken from the inflated drawer layout; swapFragment hides it on every screen change and
     * getOverlayView hands it out.
     */
    private View overlayView;

    /**
     * Set when the user is sent to band setup (band status tapped with no band, or a confirmed
     * add-new-band) and cleared by cancelling that dialog; onResume reads it to choose which
     * overlay to show on return and then resets it.
     */
    private boolean exitOnBack = false;

    /**
     * smartCoachTreatment becomes true when the cached experiment side matches the treatment
     * literal in fetchWhatsNew; checkSmartCoach gates that whole check.
     */
    private boolean smartCoachTreatment = false;
    private boolean checkSmartCoach = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(LOG_TAG, "onCreate()");
        // Window features must be requested before any content view is set, and the theme is
        // applied before super.onCreate so views inflated later use it.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setTheme(R.style.fL);

        // On KitKat and later the status bar is made translucent and content draws beneath it;
        // wrapContentInDrawer pads both drawers by getStatusBarHeight so their items start below
        // the bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dU);

        TimeZoneUtils.syncTimezone(this);

        WhatsNewDialogFragment.showIfNeeded(this, false);

        // One-time introduction gated by the help overlay flag: a cloud-type band gets the
        // what's-new overlay, a Spitz band with up_auto_sleep enabled gets it when
        // isGreaterVersion against 1.2.0 returns false, and anything else, including no band, gets
        // the plain help dialog. The flag is saved as shown immediately, whichever branch ran, so
        // this does not repeat on the next create.
        userPreference = UserPreference.fetchUserPreference();
        if (!userPreference.mescreen_helpoverlay_shown) {
            JBLog.debug(LOG_TAG, "onCreate, show help overlay");
            BandManager manager = BandManager.getInstance();
            JBand band = manager.getCurrentBand();

            boolean isNewUser = this.getIntent().getBooleanExtra(
                    EXTRA_NEW_USER, false);

            if (band != null && band.isCloudType()) {
                Intent intent = new Intent(getApplicationContext(),
                        WhatsNewOverlayActivity.class);
                // IS_FW_UPDATED_OOBE_1_3 carries the negated comparison result: the overlay
                // receives true exactly when isGreaterVersion against 1.3.0 returns false.
                boolean isNewerFwOOBE13 = VersionUtils.isGreaterVersion(
                        "1.3.0",
                        band.getVersion());
                intent.putExtra("IS_FW_UPDATED_OOBE_1_3",
                        !isNewerFwOOBE13);
                intent.putExtra("IS_NEW_USER", isNewUser);
                startActivity(intent);

            } else if (band != null
                    && band.getBandType() == BandManager.BandType.Spitz
                    && Features.getFeatures().isEnabled(
                            "up_auto_sleep")
                    && !VersionUtils.isGreaterVersion(
                            "1.2.0",
                            band.getVersion())) {
                Intent intent = new Intent(getApplicationContext(),
                        WhatsNewOverlayActivity.class);
                intent.putExtra("IS_NEW_USER", isNewUser);
                startActivity(intent);
            } else {
                MeScreenHelpOverlayDialog.showHelpOverlay(this);
            }
            userPreference.mescreen_helpoverlay_shown = true;
            userPreference.save();
        }

        // Fresh start only, not after a restore: a login intent triggers the profile fetch, whose
        // handler stores the server's last band sync time locally.
        if (savedInstanceState == null) {
            if (this.getIntent().getBooleanExtra(EXTRA_USER_LOGGED_IN, false)) {
                // get the last updated time
                JBLog.debug(LOG_TAG, "User has logged in, get the last update time");

                fetchProfile();
            }
        }

        DisplayUtils.logDisplayInfo(this);

        // Order matters: the content view set above is moved into the drawer first, and
        // bindSlidingMenus then finds the menus through findViewById, which reaches them only once
        // the drawer layout is attached to the decor view.
        wrapContentInDrawer();
        bindSlidingMenus();

        // Set up the left menu once the content frame has been laid out
        findViewById(R.id.mM).post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs on a later pass of the UI thread, after this onCreate returns
                // and the frame has been laid out; the left menu gets its click listener and
                // selected item here, not in bindSlidingMenus.
                leftMenu.showExtraViews();
                leftMenu.setOnClickListener(drawerClickListener);
                // 0 means no restored screen chose an item, so the menu falls back to R.id.My, the
                // item the drawer listener maps to the inspire screen.
                if (pendingMenuId == 0) {
                    pendingMenuId = R.id.My;
                }
                leftMenu.setSelectedItem(pendingMenuId, true);
                leftMenu.setTitle(User.getCurrent().first);
                leftMenu.loadAvatar();
            }
        });

        // After a restart the FragmentManager has re-attached the previous screen. With nothing
        // attached, or with an inspire fragment, a new InspireFragment is added and the restored
        // one removed; any other screen is kept and adopted into its field by restoreFragment.
        currentFragment = findAttachedFragment();
        if (currentFragment == null || (currentFragment instanceof InspireFragment)) {
            inspireFragment = new InspireFragment();
            swapFragment(currentFragment, inspireFragment, INSPIRE_TAG);
        }
        else {
            restoreFragment(currentFragment, savedInstanceState);
        }

        this.setProgressBarIndeterminateVisibility(false);
        setProgressBarVisibility(false);
        setProgressBarIndeterminate(false);

        // Fresh start only: this first friends fetch is not detached and uses the request cache;
        // onResume later repeats the fetch detached.
        if (savedInstanceState == null) {
            JBLog.debug(LOG_TAG, "Sending Friends Request");
            fetchFriends(false);
        }

        // Created before the intent extras are handled because showNotifications calls
        // fetchNotifications, which passes this handler to the request.
        notificationsResult = new GetNotificationsResult();
        bandSyncReceiver.register();

        // Handle notification if required
        if (this.getIntent().getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false)) {
            showNotifications();
        }

        // Handle teammates if required
        if (this.getIntent().getBooleanExtra(EXTRA_SHOW_TEAMMATES, false)) {
            openTeamsIfNeeded();
        }

        // Handle duels if required
        if (this.getIntent().getBooleanExtra(EXTRA_SHOW_DUELS, false)) {
            showDuels();
        }

        // Log weight is handled only on create, not in onNewIntent; it starts a separate activity
        // rather than swapping a fragment.
        if (this.getIntent().getBooleanExtra(EXTRA_SHOW_LOGWEIGHT, false)) {
            showLogWeight();
        }

        if (this.getIntent().getBooleanExtra(EXTRA_SHOW_SETTINGS, false)) {
            JBLog.debug(LOG_TAG, "Handling sliding menu settings request.");
            showSettings();
        }

        // The insight target arrives as a URL string and handleInsightAction maps it to a screen
        // through InsightActionUtil's URI matcher.
        if (this.getIntent().getBooleanExtra(EXTRA_INSIGHT_ACTION, false)) {
            handleInsightAction(this.getIntent().getStringExtra(
                    EXTRA_INSIGHT_ACTION_URL));
        }

        // Looked up only here; the sync progress methods check it for null, so a call made before
        // this line does nothing.
        progressBar = (ProgressBar) findViewById(R.id.GA);

        UPStatusBarNotification.getInstance().refreshIcon();

        RhrNotificationsUtils.getInstance().scheduleNotifications(this);

        Utils.checkLocationServices(this);
    }

    // Wrap existing content view to provide DrawerLayout
    private void wrapContentInDrawer() {
        // The decor view's first child holds the layout from setContentView; it is detached first
        // because a view with a parent cannot be added to another container.
        ViewGroup aDecorView = (ViewGroup) getWindow().getDecorView();
        View aMainView = aDecorView.getChildAt(0);
        aDecorView.removeView(aMainView);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached to the decor view at the end of this method,
        // after the content has been moved into it.
        drawerLayout = (DrawerLayout) inflater.inflate(R.layout.dw, null);

        LinearLayout drawer_detail = (LinearLayout) drawerLayout
                .findViewById(R.id.gd);
        // Index 0 puts the original content ahead of any children the container already declares.
        drawer_detail.addView(aMainView, 0);

        overlayView = drawerLayout.findViewById(R.id.if__2);

        // Both drawers are padded by the status bar height so their content starts below the
        // translucent bar; when the platform has no such dimen the padding is 0.
        int statusBarHeight = getStatusBarHeight();

        View leftMenuView = drawerLayout.findViewById(R.id.xn);
        leftMenuView.setPadding(0, statusBarHeight, 0, 0);

        View rightMenuView = drawerLayout.findViewById(R.id.Iv);
        rightMenuView.setPadding(0, statusBarHeight, 0, 0);

        aDecorView.addView(drawerLayout);
    }

    private void bindSlidingMenus() {
        // leftMenu gets its click listener later, in the runnable posted by onCreate; rightMenu
        // gets bandMenuClickListener here. Both stay null until this runs, which is why handlers
        // check them.
        leftMenu = ((LeftSlidingMenuView) findViewById(R.id.xi));
        rightMenu = (RightSlidingMenu) findViewById(R.id.Iq);
        rightMenu.setOnClickListener(bandMenuClickListener);
        // The drawer layout is looked up again by id and replaces the field set in
        // wrapContentInDrawer; the two shadows are for the start and end drawer edges.
        drawerLayout = (DrawerLayout) findViewById(R.id.ic);
        drawerLayout.setDrawerShadow(R.drawable.uc, Gravity.START);
        drawerLayout.setDrawerShadow(R.drawable.ud, Gravity.END);
    }

    public void setupDrawerToggle(Toolbar toolbar) {

        // Creates the toolbar drawer toggle at most once; a second call, or a null toolbar,
        // returns without changing anything.
        if (drawerToggle != null || toolbar == null)
            return;

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.OX, R.string.LK) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the right drawer logs an action_panel page view and refreshes its band
                // state; both opening and closing rebuild the options menu.
                if (drawerView == rightMenu) {
                    SystemEvent.getPageViewEvent("action_panel").save();
                    rightMenu.updateView();
                }

                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Reads the platform's status_bar_height dimen by name. getIdentifier returns 0 when no such
     * resource exists, and the method then returns 0 instead of asking for the size of an invalid
     * id.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Fetches the user's settings from the server. On a non-null user it merges them into
     * User.getCurrent() with the second argument false, renames the current band from the merged
     * band_name, and refreshes the right menu if it is bound. The email flag only decides whether
     * the request is detached before enqueueing; a null result changes nothing.
     */
    private void fetchUserSettings(boolean email) {
        SettingsRequest.GetUserSettingsFromServer request = new SettingsRequest.GetUserSettingsFromServer(
                this, new TaskHandler(this) {
                    @Override
                    public void handleResult(Object result,
                            ArmstrongTask task) {
                        onResult((User) result, (ArmstrongTask<User>) task);

                    }

                    public void onResult(User user, ArmstrongTask<User> task) {
                        if (user != null) {
                            // Update the internal information
                            User.getCurrent().update(user, false);
                            JBand currentBand = BandManager.getInstance()
                                    .getCurrentBand();
                            if (currentBand != null) {
                                currentBand
                                        .setName(User.getCurrent().band_name);
                            }

                            if (rightMenu != null) {
                                rightMenu.updateView();
                            }
                        }
                    }
                });

        if (email)
            request.detach();

        request.enqueue();
    }

    /**
     * Requests every logged weight for the current user; the third argument is null, so no result
     * handler is attached here, and the request is detached when asked.
     */
    private void fetchWeightLog(boolean detach) {
        WeightRequest.GetAllWeightLogged request = new WeightRequest.GetAllWeightLogged(this,
                User.getCurrent().xid, null);
        if (detach)
            request.detach();
        request.enqueue();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // For an instance that is already running and relaunched with new extras. getIntent()
        // still returns the original launch intent, so the new extras are read from the parameter.
        // Log weight and login extras are not handled on this path.
        super.onNewIntent(intent);

        // Handle notification if required
        if (intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false)) {
            showNotifications();
        }

        // Handle teammates if required
        if (intent.getBooleanExtra(EXTRA_SHOW_TEAMMATES, false)) {
            openTeamsIfNeeded();
        }

        // Handle duels if required
        if (intent.getBooleanExtra(EXTRA_SHOW_DUELS, false)) {
            showDuels();
        }

        if (intent.getBooleanExtra(EXTRA_SHOW_SETTINGS, false)) {
            showSettings();
        }

        // Opening from a push message records a to-inbox system event and then posts pending
        // events with argument 0.
        if (intent.getBooleanExtra(GCMIntentService.EXTRA_FROM_GCM, false)) {
            SystemEvent.getPushNotificationsEvent(
                    "android.pushnotification.toinbox").save();
            SystemEventRequest.postEvents(this, 0);
        }

        if (intent.getBooleanExtra(EXTRA_INSIGHT_ACTION, false)) {
            handleInsightAction(intent.getStringExtra(EXTRA_INSIGHT_ACTION_URL));
        }
    }

    /**
     * Handled by ProfileRequestResponse, which saves the last band sync time from the returned
     * profile.
     */
    private void fetchProfile() {
        ProfileTask.GetUserProfile request = new ProfileTask.GetUserProfile(this,
                User.getCurrent().xid, new ProfileRequestResponse());
        request.enqueue();

    }

    /**
     * A non-detached request enables the cache; a detached one skips it. Friend requests are
     * included either way, and friendsHandler turns the result into the team badge.
     */
    private void fetchFriends(boolean detach) {
        FriendsRequest.GetFriendsList request = new FriendsRequest.GetFriendsList(
                this, User.getCurrent().xid);

        request.setListener(friendsHandler);
        if (!detach) {
            request.enableCache();
        } else {
            request.detach();
        }

        request.setIncludeRequests(true);

        request.enqueue();
    }

    /**
     * Feature-gated: with up_duel disabled no request is made. Results go to duelBadgeHandler,
     * which adds pending invites to the team badge.
     */
    private void fetchDuelInvitesForBadge(boolean detach) {
        if (Features.getFeatures().isEnabled("up_duel")) {
            DuelInvitationRequest.GetDuelInviteListRequest request = new DuelInvitationRequest.GetDuelInviteListRequest(
                    this, duelBadgeHandler);
            request.detach();
            request.enqueue();
        }
    }

    @Override
    public void onContentChanged() {
        // Applies the default typeface to the whole content tree and to the drawer layout, which
        // holds both sliding menus.
        WidgetUtil.applyDefaultTypeface(this, findViewById(
                android.R.id.content).getRootView());

        WidgetUtil.applyDefaultTypeface(this, drawerLayout);
    }

    /**
     * Stores the unacknowledged team count and shows it on the left menu. An invalid token is
     * handled by Utils first and ends processing; a null result keeps the previous count.
     */
    private TaskHandler<Friendship.FriendsList> friendsHandler = new TaskHandler(this) {

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onResult((Friendship.FriendsList) result, (ArmstrongTask<Friendship.FriendsList>) task);
        }

        public void onResult(Friendship.FriendsList result,
                ArmstrongTask<Friendship.FriendsList> task) {
            if (Utils.handleInvalidToken(HomeFragmentActivity.this,
                    task))
                return;

            if (result != null) {
                unacknowledgedTeamCount = result.unacknowledged_count;

                JBLog.debug(LOG_TAG, "TEAM UNACK_Count = "
                        + unacknowledgedTeamCount);
                if (leftMenu != null) {
                    leftMenu.setNewFriendsCount(unacknowledgedTeamCount);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        JBLog.debug(LOG_TAG, "onBackPressed");
        // From the inspire screen back finishes the activity. From any other screen it returns to
        // inspire in one add/remove transaction instead of popping a back stack, since no swap
        // here adds to one; it then reselects R.id.My and unlocks both drawers.
        if (currentFragment == inspireFragment) {
            finish(); // exit application
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (inspireFragment == null) { // Not yet instantiated
                inspireFragment = new InspireFragment();
            }

            ft.add(R.id.mM, inspireFragment, INSPIRE_TAG);
            ft.remove(currentFragment);
            currentFragment = inspireFragment;
            ft.commit();

            if (leftMenu != null) {
                leftMenu.setSelectedItem(R.id.My, true);
            }

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Adopts a fragment re-attached after a restart into its field by tag and records the left
     * menu item to select. SELECT_BAND and tags without a branch (inactivity, wakeup) leave
     * pendingMenuId at 0, so onCreate's posted runnable falls back to R.id.My.
     */
    private void restoreFragment(Fragment fragment, Bundle savedState) {
        String tag = fragment.getTag();

        if (tag.equals(INSPIRE_TAG)) {
            inspireFragment = fragment;
            pendingMenuId = R.id.My;
        } else if (tag.equals(NOTIFICATION_TAG)) {
            notificationFragment = fragment;
            pendingMenuId = R.id.Mm;
        } else if (tag.equals(PROFILE_TAG)) {
            profileFragment = fragment;
            pendingMenuId = R.id.Mp;
        } else if (tag.equals(SETTINGS_TAG)) {
            settingsFragment = fragment;
            pendingMenuId = R.id.Mr;
        } else if (tag.equals(TEAMS_TAG)) {
            teamsFragment = fragment;
            pendingMenuId = R.id.Mx;
        } else if (tag.equals(DUELS_TAG)) {
            duelsFragment = fragment;
            pendingMenuId = R.id.Mf;
        } else if (tag.equals(SELECT_BAND_TAG)) {
            selectBandFragment = fragment;
        } else if (tag.equals(GOALS_TAG)) {
            goalsFragment = fragment;
            pendingMenuId = R.id.Mh;
        } else if (tag.equals(TRENDS_TAG)) {
            trendsFragment = fragment;
            pendingMenuId = R.id.Mz;
        } else if (tag.equals(APPS_TAG)) {
            appsFragment = fragment;
            pendingMenuId = R.id.Md;
        }

        // leftMenu is already bound when onCreate calls this, so the item is selected at once; the
        // posted runnable in onCreate selects it again after layout.
        if (pendingMenuId != 0 && leftMenu != null) {
            leftMenu.setSelectedItem(pendingMenuId, true);
        }
    }

    @Override
    public void onStart() {
        JBLog.debug(LOG_TAG, "onStart()");
        // Band-synced broadcasts are listened for while the activity is started; onStop
        // unregisters the receiver.
        super.onStart();
        bandSyncReceiver.register();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bandSyncReceiver.unregister();
    }

    @Override
    public void onDestroy() {
        JBLog.debug(LOG_TAG, "onDestroy()");
        // The inspire fragment is released before the activity is torn down; no other screen gets
        // a release call here.
        if (inspireFragment != null) {
            ((InspireFragment) inspireFragment).release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        JBLog.debug(LOG_TAG, "onResume()");
        // Every return to the foreground triggers a band sync, checks band ownership and re-reads
        // the user preference from storage instead of keeping the copy loaded in onCreate.
        super.onResume();

        UPService.triggerSync();
        BandManager.getInstance().validateBandOwnership();

        JBand band = BandManager.getInstance().getCurrentBand();

        userPreference = UserPreference.fetchUserPreference();

        // Back from band setup (exitOnBack) with the overlay not yet shown: the band's firmware
        // version is stashed and, for a band whose type reports isSparta and whose 1.2.0 check
        // returns false, a new user gets the what's-new overlay for Thorpe or Sky (with the 1.3.0
        // flag) or for Spitz with auto sleep, while an existing user gets launchForBand. Any other
        // band marks the overlay shown and opens the help dialog. With no band nothing is shown
        // and the flag stays false.
        if (userPreference.mescreen_helpoverlay_shown == false && exitOnBack) {
            exitOnBack = false;
            if (band != null) {
                ArmstrongApplication.getInstance().stashValue(
                        "CurrentFwVersion",
                        band.getVersion());
                if (band.getBandType().isSparta()
                        && VersionUtils.isGreaterVersion(
                                "1.2.0",
                                band.getVersion()) == false) {

                    boolean isNewUser = this.getIntent().getBooleanExtra(
                            EXTRA_NEW_USER, false);
                    if (isNewUser) {

                        // Show the WhatsNew overlay for the 1.3 firmwares if we
                        // are on an older version
                        if (band.getBandType() == BandManager.BandType.Thorpe
                                || band.getBandType() == BandManager.BandType.Sky) {
                            Intent intent = new Intent(getApplicationContext(),
                                    WhatsNewOverlayActivity.class);
                            boolean isNewerFwOOBE13 = VersionUtils
                                    .isGreaterVersion(
                                            "1.3.0",
                                            band.getVersion());
                            intent.putExtra(
                                    "IS_FW_UPDATED_OOBE_1_3",
                                    !isNewerFwOOBE13);
                            intent.putExtra("IS_NEW_USER",
                                    isNewUser);
                            startActivity(intent);

                            // Show the WhatsNew overlay for Spitz
                        } else if (band.getBandType() == BandManager.BandType.Spitz
                                && Features
                                        .getFeatures()
                                        .isEnabled(
                                                "up_auto_sleep")) {
                            Intent intent = new Intent(getApplicationContext(),
                                    WhatsNewOverlayActivity.class);
                            intent.putExtra("IS_NEW_USER",
                                    isNewUser);
                            startActivity(intent);
                        }
                    } else {
                        WhatsNewOverlayActivity.launchForBand(HomeFragmentActivity.this, band);
                    }
                } else {
                    userPreference.mescreen_helpoverlay_shown = true;
                    userPreference.save();
                    MeScreenHelpOverlayDialog.showHelpOverlay(this);
                }
            }
        } else if (!userPreference.mescreen_helpoverlay_shown && band != null
                && band.getVersion() != null) {
            WhatsNewOverlayActivity.launchForBand(HomeFragmentActivity.this, band);
        }
        SystemEvent.getPageViewEvent("home").save();

        if (band != null) {
            // Sync is re-enabled on the current band at each resume.
            band.setSyncEnabled(true);
        }

        refreshRightMenu();
        onSlidingMenuRefreshed();

        fetchWhatsNew();

        // Firmware is checked here only for a band that is ready; a band that connects later is
        // checked by bandEventListener instead.
        if (band != null && band.isReady()) {
            checkFirmwareUpdate(band);
        }

        // Record import is switched on and the band listener added for the time in the foreground;
        // onPause reverses both.
        BandManager.getInstance().setImportingRecords(true);
        BandManager.getInstance().addBandListener(bandEventListener);

        // Background refreshes of notifications, teams, duels, settings and weight; the handlers
        // update badges and the right menu as results arrive.
        fetchNotifications();

        // Force async fetch of teammates - This will update UI when done
        fetchFriends(true);
        if (Features.getFeatures().isEnabled("up_duel")) {
            fetchDuelInvitesForList(true);
        }

        fetchUserSettings(true);

        // Force async fetching of user weight data
        fetchWeightLog(true);

        // Clear sync progress
        setSyncProgress(0);

        Utils.deleteSharedImages();

        AppOverLayDialogFragment.showIfNeeded(this);

    }

    private void fetchWhatsNew() {
        // Fetches the server's what's-new data and handles it on the UI thread: a required app
        // upgrade replaces this screen, otherwise the left menu's item visibility is refreshed
        // after layout; unaccepted terms are accepted silently or prompted; and the smart coach
        // experiment is checked from the cached WhatsNew.
        WhatsNewRequest whatsNewRequest = new WhatsNewRequest(
                getApplicationContext(),
                new ArmstrongTask.OnTaskResultListener<WhatsNew>() {
                    @Override
                    public void onResult(final WhatsNew result,
                            final ArmstrongTask<WhatsNew> task) {

                        HomeFragmentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An invalid token is handled by Utils and ends this run, skipping
                                // the smart coach check as well.
                                if (Utils.handleInvalidToken(
                                        HomeFragmentActivity.this, task))
                                    return;
                                if (result != null) {
                                    if (result.appUpgradeAvailable()) {
                                        // show forced upgrade activity
                                        Intent upgradeIntent = new Intent(
                                                HomeFragmentActivity.this,
                                                AppUpgradeActivity.class);
                                        startActivity(upgradeIntent);
                                        // finish() follows the upgrade launch so going back from
                                        // the upgrade screen cannot return here.
                                        finish();
                                    } else {
                                        HomeFragmentActivity.this
                                                .findViewById(R.id.mM).post(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                leftMenu.updateMenuVisibility();
                                                            }
                                                        });

                                    }

                                    // Terms are handled only when unaccepted and no terms dialog
                                    // is on screen, so repeated resumes do not stack dialogs.
                                    if (result.tos != null
                                            && result.tos.accepted == false
                                            && (tosDialog == null || (tosDialog != null && tosDialog
                                                    .isShowing() == false))) {

                                        String tosXid = null;
                                        if (WhatsNew.getWhatsNew().tos != null
                                                && WhatsNew.getWhatsNew().tos.xid != null) {
                                            tosXid = WhatsNew.getWhatsNew().tos.xid;
                                        }

                                        // userPreference.tos_xid is a boolean set when the user
                                        // tapped accept earlier. Example: xid present and flag
                                        // true sends acceptTos without asking; xid null or flag
                                        // false shows the dialog.
                                        if (tosXid != null
                                                && userPreference.tos_xid == true) {
                                            // we showed this dialog before for
                                            // this tos, don't bother the user
                                            // again
                                            acceptTos(tosXid);
                                        } else {
                                            showTosDialog();
                                        }
                                    }
                                }
                                // Runs even when the result is null, reading the cached WhatsNew
                                // instead. Only an exact match of the experiment side with the
                                // treatment literal sets smartCoachTreatment and fetches
                                // achievements.
                                if (checkSmartCoach) {
                                    // check for changex client experiment
                                    WhatsNew whatsNew = WhatsNew.getWhatsNew();
                                    JBLog.debug(LOG_TAG, " smartCoachTest whatsNew "
                                            + whatsNew.abtest_sides.changexClientTest);
                                    if (whatsNew.abtest_sides.changexClientTest != null) {
                                        smartCoachTreatment = "changex_test_11_treatmeant"
                                                .equals(whatsNew.abtest_sides.changexClientTest);

                                        JBLog.debug(LOG_TAG + " " + "smartCoachTest "
                                                + smartCoachTreatment, "key: "
                                                + whatsNew.abtest_sides.changexClientTest);

                                        if (smartCoachTreatment) {
                                            fetchAchievements();
                                        }
                                    }

                                }
                            }
                        });

                    }
                });
        whatsNewRequest.enqueue();
    }

    /**
     * Fetches the user's achievements and opens a review for the one
     * SmartCoachExperiment.findRecentAchievement picks with 7, once per achievement: the picked
     * xid is stored as the streak id. Example: stored streak a1, picked a1, nothing happens;
     * picked b2, b2 is stored and its review opens with its sub_type.
     */
    public void fetchAchievements() {

        AchievementRequest.GetAchievements request = new AchievementRequest.GetAchievements(this,

        User.getCurrent().xid, new TaskHandler(this) {

            @Override
            public void handleResult(Object result, ArmstrongTask task) {
                onResult((AchievementsList) result,
                        (ArmstrongTask<AchievementsList>) task);
            }

            public void onResult(AchievementsList result,
                    ArmstrongTask<AchievementsList> task) {
                // Any exception while picking or opening, such as a null sub_type on unboxing, is
                // printed and swallowed so the home screen carries on.
                try {
                    if (result != null && result.size > 0) {
                        Achievement achievement = SmartCoachExperiment
                                .findRecentAchievement(result.items, 7);
                        if (achievement != null) {
                            String achievementId = achievement.xid;
                            String streakId = SmartCoachExperiment
                                    .getStreakId();
                            if (achievementId != null
                                    && !achievementId.equals(streakId)) {
                                SmartCoachExperiment
                                        .setStreakId(achievementId);
                                SmartCoachExperiment.openAchievementReview(
                                        HomeFragmentActivity.this,
                                        achievementId, achievement.sub_type.intValue());
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        request.enqueue();
    }

    /**
     * The single terms dialog tracked here; showTosDialog, acceptTos and onPause dismiss it and
     * set it to null.
     */
    private AlertDialog tosDialog;

    /**
     * Replaces any earlier terms dialog; a finishing activity shows nothing. The dialog cannot be
     * cancelled, so the user must pick: accept saves the flag and sends the acceptance; the other
     * button opens the terms screen with an agree option, leaving the terms unaccepted for the
     * next what's-new check.
     */
    private void showTosDialog() {
        if (tosDialog != null) {
            tosDialog.dismiss();
            tosDialog = null;
        }

        if (!isFinishing()) {
            String title = getString(R.string.Vc);
            String message = getString(R.string.Vd);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                    this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.VT,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The xid is read from the cached WhatsNew when the button is tapped,
                            // not when the dialog was built.
                            String tosXid = WhatsNew.getWhatsNew().tos.xid;
                            userPreference.tos_xid = true;
                            userPreference.save();
                            acceptTos(tosXid);
                        }
                    });

            builder.setNegativeButton(R.string.VU,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TermsOfServiceActivity.startTermsWithAgree(
                                    HomeFragmentActivity.this, true);
                        }
                    });

            builder.setCancelable(false);
            tosDialog = builder.create();
            tosDialog.show();
        }
    }

    /**
     * Sends acceptance for the given xid and ignores the reply; any open terms dialog is dismissed
     * at once without waiting for the server.
     */
    private void acceptTos(String tosXid) {
        WhatsNewRequest.TosAcceptRequest tosAcceptRequest = new WhatsNewRequest.TosAcceptRequest(this, tosXid,
                new TaskHandler(this) {
                    @Override
                    public void handleResult(Object result, ArmstrongTask task) {
                        onResult((Boolean) result, (ArmstrongTask<Boolean>) task);
                    }

                    public void onResult(Boolean result,
                            ArmstrongTask<Boolean> task) {
                        // Nothing to do with the result
                    }
                });
        tosAcceptRequest.enqueue();

        if (tosDialog != null) {
            tosDialog.dismiss();
            tosDialog = null;
        }
    }

    @Override
    public void onPause() {
        JBLog.debug(LOG_TAG, "onPause()");
        // Undoes onResume's foreground work: clears the memory cache, removes the band listener,
        // stops record import, refreshes the inspire feeds, and drops the terms dialog so the next
        // resume can show a fresh one.
        super.onPause();

        JBLog.debug(LOG_TAG, "onPause:flushMemoryCache");
        LruCacheManager.getInstance().clear();

        BandManager.getInstance().removeBandListener(bandEventListener);

        BandManager.getInstance().setImportingRecords(false);

        if (inspireFragment != null) {
            ((InspireFragment) inspireFragment).refreshFeeds();
        }

        if (tosDialog != null) {
            tosDialog.dismiss();
            tosDialog = null;
        }
    }

    /**
     * Loaded in onCreate and reloaded in every onResume; the dialog and menu listeners change and
     * save it in place.
     */
    private UserPreference userPreference;

    /**
     * Detached fetch answered by GetNotificationsResult, which updates the unread badge;
     * notificationsResult must already exist, as onCreate ensures before its first call.
     */
    private void fetchNotifications() {
        NotificationsRequest.GetNotifications request = new NotificationsRequest.GetNotifications(this, null,
                notificationsResult);
        request.detach();
        request.enqueue();
    }

    private ProgressBar progressBar;

    /**
     * Bound by bindSlidingMenus and null before then.
     */
    LeftSlidingMenuView leftMenu;
    RightSlidingMenu rightMenu;
    GetNotificationsResult notificationsResult;

    /**
     * Left menu item to select once layout is done; 0 means none chosen yet, which the runnable
     * posted in onCreate replaces with R.id.My.
     */
    private int pendingMenuId = 0;

    /**
     * Latest unacknowledged counts from the server; the show methods send an acknowledgement only
     * when the matching count is above 0.
     */
    private int unreadNotificationCount;
    private int unacknowledgedTeamCount;

    /**
     * Added to the team count for the combined badge in duelBadgeHandler.
     */
    private int duelInviteCount;

    /**
     * Set by the band-sync receiver when a sync finishes while the inspire screen is not attached;
     * read through isAwaitingBandSetup.
     */
    boolean awaitingBandSetup;

    /**
     * Feature-gated like the badge fetch but answered by duelListHandler, which sets the separate
     * duel count on the left menu.
     */
    private void fetchDuelInvitesForList(boolean detach) {

        if (Features.getFeatures().isEnabled("up_duel")) {
            DuelInvitationRequest.GetDuelInviteListRequest request = new DuelInvitationRequest.GetDuelInviteListRequest(
                    this, duelListHandler);
            request.detach();
            request.enqueue();
        }
    }

    // OnClickListener for the slide menu in the right panel.
    private View.OnClickListener bandMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Dispatches right-menu clicks by view id; the current band is read once, at click
            // time.
            final JBand band = BandManager.getInstance().getCurrentBand();
            switch (arg0.getId()) {
            case R.id.Me:
                JBLog.debug(LOG_TAG, "Band Status Clicked");

                // No band: the help overlay flag is reset and exitOnBack set so onResume can pick
                // the overlay path after setup, then the drawers close and the band wizard starts.
                if (band == null) {
                    userPreference.mescreen_helpoverlay_shown = false;
                    userPreference.save();

                    exitOnBack = true;

                    drawerLayout.closeDrawers();

                    startUpWizard();
                } else {
                    // Android Wear bands get no band management screen, so tapping status with one
                    // does nothing.
                    if(band.getBandType() != BandManager.BandType.Android_wear) {// Wear has no band management.
                        JBLog.debug(LOG_TAG, "Show Band Management Screen");
                        BandManagementFragmentActivity
                                .launch(HomeFragmentActivity.this);
                    }
                }
                break;
            case R.id.Mw:
                JBLog.debug(LOG_TAG, "Sync Now Clicked");
                // Sync needs a band that is ready; otherwise a long toast is shown in the centre
                // of the screen.
                if (band != null && band.isReady()) {
                    BandSyncActivity.launchSync(HomeFragmentActivity.this,
                            false);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            R.string.PB, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case R.id.Ms:
                JBLog.debug(LOG_TAG, "Sleep Mode Clicked");
                if (band != null) {
                    SubSettingsFragmentActivity
                            .showSleepModeRightRail(HomeFragmentActivity.this);
                }
                break;
            case R.id.tr:
                JBLog.debug(LOG_TAG, "Sleep Mode Icon Clicked");

                // Toggles sleep recording: when the band is already in SLEEP it calls isBusy on
                // the band, for any other state it asks for SLEEP. The band call runs on a new
                // thread so the click handler does not wait on it.
                switch (band.readRecordingState()) {
                case SLEEP:
                    if (!BandUtils.ensureBandReady(HomeFragmentActivity.this)) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                band.isBusy();
                            }
                        }).start();
                    }
                    break;
                default:
                    if (!BandUtils.ensureBandReady(HomeFragmentActivity.this)) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                band.setRecordingState(JBand.RecordingState.SLEEP);
                            }
                        }).start();
                    }
                    break;
                }

                break;
            case R.id.Mj:
                JBLog.debug(LOG_TAG, "Log Workout Clicked");

                // The day shown by the inspire screen, as days back, is passed to workout setup as
                // extra_param_days_back; any other screen passes 0.
                int daystoSync = 0;
                if (currentFragment instanceof InspireFragment) {
                    daystoSync = ((InspireFragment) currentFragment).getDaysBack();
                }

                Intent intent = new Intent(HomeFragmentActivity.this,
                        WorkoutSetupActivity.class);
                intent.putExtra("extra_param_days_back", daystoSync);
                startActivity(intent);

                break;
            case R.id.Mv:
                JBLog.debug(LOG_TAG, "Stop Watch Clicked");
                SubSettingsFragmentActivity
                        .showStopwatch(HomeFragmentActivity.this);
                break;
            case R.id.tz:
                JBLog.debug(LOG_TAG, "StopWatch Icon Clicked");

                // Same pattern as the sleep icon, for WORKOUT recording.
                switch (band.readRecordingState()) {
                case WORKOUT:
                    if (!BandUtils.ensureBandReady(HomeFragmentActivity.this)) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                band.isBusy();
                            }
                        }).start();
                    }
                    break;
                default:
                    if (!BandUtils.ensureBandReady(HomeFragmentActivity.this)) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                band.setRecordingState(JBand.RecordingState.WORKOUT);
                            }
                        }).start();
                    }
                    break;
                }

                break;

            case R.id.Mo:
                JBLog.debug(LOG_TAG, "Power Nap Clicked");
                SubSettingsFragmentActivity
                        .showPowerNapSettings(HomeFragmentActivity.this);
                break;

            case R.id.Mt:
                JBLog.debug(LOG_TAG, "Smart Alarm Clicked");
                SubSettingsFragmentActivity
                        .showSmartAlarmSetting(HomeFragmentActivity.this);
                break;

            case R.id.Mi:
                JBLog.debug(LOG_TAG, "Idle Alert Clicked");
                SubSettingsFragmentActivity
                        .showIdleAlerts(HomeFragmentActivity.this);
                break;

            case R.id.Mc:
                JBLog.debug(LOG_TAG, "Active Alert Clicked");
                Intent startActivity = new Intent(HomeFragmentActivity.this,
                        ActivityAlertActivity.class);
                startActivity(startActivity);
                break;

            case R.id.Mq:
                JBLog.debug(LOG_TAG, "Reminder Clicked");
                SubSettingsFragmentActivity
                        .showDefaultReminders(HomeFragmentActivity.this);
                break;

            case R.id.Mn:
                JBLog.debug(LOG_TAG, "Payment Clicked");
                PaymentFragmentActivity.launch(HomeFragmentActivity.this);
                break;

            case R.id.Ml:
                JBLog.debug(LOG_TAG, "AppCONNECT Add New Band Clicked");
                confirmAddNewBand();
                break;
            }
        }
    };

    /**
     * Left-menu clicks: each known id opens its screen or activity, then every click, handled or
     * not, marks the clicked item selected and closes the drawers through toggleDrawer.
     */
    private View.OnClickListener drawerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
            case R.id.Mp:
                showProfile();
                break;
            case R.id.My:
                // The inspire screen is swapped in only when it is not already current, creating
                // it on first use.
                if (currentFragment != inspireFragment) {
                    if (inspireFragment == null) { // Not yet instantiated
                        inspireFragment = new InspireFragment();
                    }
                    swapFragment(currentFragment, inspireFragment, INSPIRE_TAG);
                }
                break;
            case R.id.Mh:
                showGoals();
                break;
            case R.id.Mz:
                showTrends();
                break;
            case R.id.Mx:
                openTeamsFromMenu();
                break;
            case R.id.Mf:
                showDuels();
                break;
            case R.id.Md:
                showApps();
                break;
            case R.id.Mm:
                showNotifications();
                break;
            case R.id.Mk:
                openNudgeUrl();
                break;
            case R.id.Mr:
                showSettings();
                break;
            case R.id.Mg:
                Intent intent = new Intent(HomeFragmentActivity.this,
                        ErrorLogFragmentActivity.class);
                startActivity(intent);
                break;
            case R.id.Mu:

                Intent chartingIntent = new Intent(HomeFragmentActivity.this,
                        HealthChartingActivity.class);
                startActivity(chartingIntent);
                break;
            default:
                JBLog.debug(LOG_TAG, "Click Not Handeled");
                break;
            }
            leftMenu.setSelectedItem(view.getId(), true);
            toggleDrawer();
        }
    };

    /**
     * Closes both drawers and sets lock modes for the current screen: on inspire both drawers
     * unlock; elsewhere the right drawer is locked closed. Because swapFragment unlocks all
     * drawers first, this call after a menu swap is what locks the right drawer again.
     */
    public void toggleDrawer() {
        JBLog.debug(LOG_TAG, "toggle()");
        leftMenu.loadAvatar();

        drawerLayout.closeDrawers();

        if (currentFragment instanceof InspireFragment) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    rightMenu);
        }
    }

    /**
     * Applies the mode to every drawer in the layout, not to one edge.
     */
    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * The common path for switching screens: unlocks the drawers, adds the new fragment under its
     * tag into R.id.mM and removes the old one in a single transaction, then updates
     * currentFragment and hides the overlay. Callers first check the new fragment is not already
     * current. commit() schedules the transaction rather than running it at once, so the new
     * fragment's views may not exist when this returns.
     */
    private void swapFragment(Fragment oldFragment, Fragment newFragment,
            String fragTag) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.mM, newFragment, fragTag);

        if (oldFragment != null) {
            ft.remove(oldFragment);
        }

        ft.commit();
        currentFragment = newFragment;
        
        getOverlayView().setVisibility(View.INVISIBLE);
    }

    private void replaceFragmentWithUserArgs(Fragment oldFragment,
            Fragment newFragment, String fragTag) {

        // The current user's xid and name become the fragment's arguments; a reused fragment gets
        // them set again on each visit.
        Bundle args = new Bundle();
        args.putString("extra_param_userxid", User.getCurrent().xid);
        args.putString("extra_param_username", User.getCurrent().name);
        newFragment.setArguments(args);

        swapFragment(oldFragment, newFragment, fragTag);
    }

    private void replaceFragmentWithSettingsData(Fragment oldFragment,
            Fragment newFragment, String fragTag) {
        Bundle args = new Bundle();

        args.putString("data", Uri.parse("settings://com.pridarix.up")
                .toString());
        newFragment.setArguments(args);

        swapFragment(oldFragment, newFragment, fragTag);
    }

    /**
     * Opens notifications. With unread items it acknowledges type 0 on the server and clears left
     * badge 0 without waiting for the reply, then refetches the list and cancels the status-bar
     * notification with this fixed id.
     */
    private void showNotifications() {
        if (currentFragment != notificationFragment) {
            if (notificationFragment == null) { // Not yet instantiated
                notificationFragment = new NotificationsFragment();
            }
            swapFragment(currentFragment, notificationFragment, NOTIFICATION_TAG);

            if (unreadNotificationCount > 0) {
                acknowledgeCount(0);
                if (leftMenu != null) {
                    leftMenu.clearBadge(0);
                }
            }

            fetchNotifications();

            // Cancel notification in notification window
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager
                    .cancel(12561402);
        }
    }

    private void showGoals() {
        // Switches to the goals setting screen, creating it on first use.
        if (currentFragment != goalsFragment) {
            if (goalsFragment == null) { // Not yet instantiated
                goalsFragment = new GoalsSettingFragment();
            }
            swapFragment(currentFragment, goalsFragment, GOALS_TAG);
        }
    }

    public void startUpWizardOnUiThread() {
        // Posts startUpWizard to the UI thread; confirmAddNewBand uses it from its dialog callback
        // and its no-band branch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startUpWizard();
            }
        });
    }

    public void startUpWizard() {

        // Opens the setup wizard at its band selection step with REPLACE_BAND set.
        Intent intent = new Intent(getApplicationContext(),
                UPWizardActivity.class);
        intent.putExtra("FIRST_FRAGMENT",
                "SELECT_BAND_WIZARD");
        intent.putExtra("REPLACE_BAND", true);
        startActivity(intent);
    }

    private void openAppStoreListing() {

        // If the package is installed it is launched in a cleared new task and this activity
        // finishes; otherwise its store listing opens through the market scheme when a store app
        // is present, or through the web URL.
        if (Utils.isUpAppInstalled(getPackageManager())) {
            // just open the app...
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
                    "com.pridarix.up");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            finish();

        } else {
            String uriString;

            if (Utils.isPlayStoreInstalled(getPackageManager())) {
                uriString = "market://details?id=com.pridarix.up";
            } else {
                // no Play Store installed, use web
                uriString = "https://play.google.com/store/apps/details?id=com.pridarix.up";
            }

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
        }
    }

    private void confirmAddNewBand() {
        // With no current band the wizard starts directly. Otherwise the user confirms replacing
        // it, and Pele bands get their own message. Confirming reads the band's bid and identifier
        // before unpairing, refreshes the menus and inspire band state, deletes every band, resets
        // the overlay flag, then either sends a payment disconnect request or starts the wizard;
        // exitOnBack is set for onResume.
        final JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) { // band already exists!
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(
                    this);
            if (band.getBandType() == BandManager.BandType.Pele) {
                builder.setMessage(R.string.So);
            } else {
                builder.setMessage(R.string.Sn);
            }
            builder.setPositiveButton(R.string.sh,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String namingCode = null;
                            String bandHashId = null;
                            // The current band is read again when the button is tapped rather than
                            // reusing the one captured when the dialog opened.
                            final JBand band = BandManager.getInstance()
                                    .getCurrentBand();
                            if (band != null) {
                                bandHashId = band.getBid();
                                namingCode = BandUtils.getBandIdentifier(band);
                                JBLog.debug(LOG_TAG,
                                        "AppCONNECT confirmAddNewBand:band.unpair()");
                                band.unpair();
                                refreshRightMenu();
                                onSlidingMenuRefreshed();

                                if (currentFragment instanceof InspireFragment) {
                                    ((InspireFragment) currentFragment)
                                            .updateBandState();

                                }
                            }

                            // remove band from app.
                            BandManager.getInstance().deleteAllBands();
                            userPreference.mescreen_helpoverlay_shown = false;
                            userPreference.save();

                            // All five conditions must hold for the disconnect helper; no
                            // connection, a missing id or a non-internal user falls back to the
                            // wizard.
                            if (ConnectionListener.isConnected()
                                    && band != null
                                    && namingCode != null
                                    && bandHashId != null
                                    && Utils.isInternalUser()) {
                                 PaymentBandDisconnectHelper bandDisconnectHelper = new PaymentBandDisconnectHelper(
                                         HomeFragmentActivity.this);
                                 bandDisconnectHelper.requestDisconnect(
                                         namingCode, bandHashId);
                            } else {
                                startUpWizardOnUiThread();
                            }

                            exitOnBack = true;
                        }
                    });
            builder.setNegativeButton(R.string.sg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling leaves the band in place and clears exitOnBack.
                            exitOnBack = false;
                        }
                    });
            builder.show();
        } else {
            startUpWizardOnUiThread();
        }
    }

    /**
     * Locate attached version of the required fragment
     * 
     * @return the first attached fragment found by tag, or null
     */
    public Fragment findAttachedFragment() {
        Fragment retVal = null;
        FragmentManager fm = getFragmentManager();

        // Tags are tried in fragmentTags order, so with several fragments attached after a restore
        // the first match wins. With none found, retVal holds null from the last lookup.
        for (int i = 0; i < fragmentTags.length; i++) {
            retVal = fm.findFragmentByTag(fragmentTags[i]);

            if (retVal != null) {
                JBLog.debug(LOG_TAG, "Found fragment : %s", fragmentTags[i]);
                return retVal;
            }
        }
        JBLog.debug(LOG_TAG, "No attached fragment found");
        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        JBLog.debug(LOG_TAG, "onOptionsItemSelected");

        // Home goes first to the current fragment; if it does not consume the item, the drawer
        // toggle gets it and a menu_panel page view is logged when the toggle handles it. R.id.Qh
        // opens the right drawer. Other items go to the toggle, then to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            /*
             * Called when the Action Bar icon is pushed
             */
            if (currentFragment == null
                    || !currentFragment.onOptionsItemSelected(item)) {
                // Then we have the following drawer handling
                if (drawerToggle.onOptionsItemSelected(item)) {
                    SystemEvent.getPageViewEvent("menu_panel").save();
                    return retValue;
                }

                retValue = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.Qh:
            View rightMenu = findViewById(R.id.Iq);
            drawerLayout.openDrawer(rightMenu);
            break;

        default:
            if (!drawerToggle.onOptionsItemSelected(item)) {
                retValue = super.onOptionsItemSelected(item);
            }
            break;
        }
        return retValue;
    }

    /**
     * Rebuilds the right menu from the current band state; this runs on the UI thread after
     * bindSlidingMenus, and refreshRightMenuOnUiThread posts the same call for other threads.
     */
    public void refreshRightMenu() {
        rightMenu.updateView();
    }

    /**
     * Opens the right (band) drawer, as its menu item does.
     */
    public void openRightMenu() {
        drawerLayout.openDrawer(findViewById(R.id.Iq));
    }

    /**
     * Empty hook run after the right menu refreshes in onResume and after unpairing a band; a
     * subclass may override it.
     */
    public void onSlidingMenuRefreshed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to whichever fragment is current.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**********************************************************************************************
     * 
     * Duel Component
     */
    private TaskHandler<DuelInviteList> duelBadgeHandler = new TaskHandler(this) {

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onResult((DuelInviteList) result, (ArmstrongTask<DuelInviteList>) task);
        }

        // Adds duel invites to the team count for one combined badge: 2 unacknowledged team items
        // and 3 invites show 5. A null result keeps the earlier count.
        public void onResult(DuelInviteList result,
                ArmstrongTask<DuelInviteList> task) {
            if (result != null) {
                duelInviteCount = result.unacknowledged;
                JBLog.debug(LOG_TAG, "Duel pending invite count = "
                        + duelInviteCount);
                if (leftMenu != null) {
                    leftMenu.setNewFriendsCount(unacknowledgedTeamCount
                            + duelInviteCount);
                }
            }
        }
    };

    /**
     * Registered between onResume and onPause. A connect event checks firmware for that band; a
     * maybe-connected event opens the sync screen with true, where the Sync Now item passes false.
     */
    private BandManager.OnBandEventListener bandEventListener = new BandManager.OnBandEventListener() {
        @Override
        public void onBandEvent(BandManager.BandEvent event, JBand band) {
            switch (event) {
            case CONNECTED:
                checkFirmwareUpdate(band);
                break;
            case MAYBE_CONNECTED:
                BandSyncActivity.launchSync(HomeFragmentActivity.this, true);
                break;
            default:
                break;
            }
        }
    };

    private TaskHandler<DuelInviteList> duelListHandler = new TaskHandler(this) {

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onResult((DuelInviteList) result, (ArmstrongTask<DuelInviteList>) task);
        }

        public void onResult(DuelInviteList result,
                ArmstrongTask<DuelInviteList> task) {
            // Duel invites are counted on the left menu's duels item, apart from its other
            // badges.
            if (result != null) {
                leftMenu.setDuelCount(result.unacknowledged);
            }
        }
    };

    /**
     * Tells the server a badge type has been seen, detached and without a handler; this class
     * passes 0 for notifications and 1 for teams.
     */
    private void acknowledgeCount(int type) {
        AcknowledgementRequest request = new AcknowledgementRequest(this, false, null);
        request.setType(type);
        request.detach();
        request.enqueue();
    }

    /**
     * The Boolean is unboxed on assignment, so a null argument throws NullPointerException.
     */
    public void setAwaitingBandSetup(Boolean awaiting) {
        this.awaitingBandSetup = awaiting;
    }

    public boolean isAwaitingBandSetup() {
        return this.awaitingBandSetup;
    }

    public void fetchActivities(boolean fetch) {
        // Keeps at most one activities request: the previous one is cancelled before today's (days
        // back 0) is created. Tag 0 marks it as today's so EventsResultHandler publishes the
        // overall score; the fetch flag decides whether it is detached.
        if (activitiesRequest != null) {
            activitiesRequest.cancel();
        }

        activitiesRequest = new UserEventsTask.GetActivitiesForDate(
                this,
                UserEventsSync.getDatefordaysback(0),
                new EventsResultHandler());

        activitiesRequest.setTag(Integer.valueOf(0));

        if (fetch)
            activitiesRequest.detach();

        activitiesRequest.enqueue();
    }

    private UserEventsTask.GetActivitiesForDate activitiesRequest;

    /**
     * Shows the no-network dialog when events are null or the request failed, then, with events
     * and a stored score for today, builds the overall score, publishes it to
     * MeFragment.lastOverall for tag 0, and refreshes the teams screen if it has been created.
     */
    private class EventsResultHandler extends TaskHandler {

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onResult((List<UserEvent>) result,
                    (ArmstrongTask<List<UserEvent>>) task);
        }

        public EventsResultHandler() {
            super(HomeFragmentActivity.this);
        }

        public void onResult(List<UserEvent> events,
                ArmstrongTask<List<UserEvent>> task) {
            if (Utils.handleInvalidToken(HomeFragmentActivity.this,
                    task))
                return;

            if (events == null) {
                NoNetworkDialog.showIfNeeded(HomeFragmentActivity.this, false);
            } else {
                // The task is cast to ArmstrongRequest to read whether it succeeded; a failed
                // request that still returned events goes on to the score update.
                ArmstrongRequest request = (ArmstrongRequest) task;
                if (!request.isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(HomeFragmentActivity.this,
                            false);
                }

                if (events != null) {
                    Score score = Score.getScore(UserEventsSync
                            .getDatefordaysback(0));
                    if (score != null) {
                        ScoreCalculator.Overall overall = new ScoreCalculator.Overall(score);
                        Integer tag = (Integer) task.getTag();
                        if (tag != null && tag.intValue() == 0) {
                            MeFragment.lastOverall = overall;
                            if (teamsFragment != null) {
                                JBLog.debug(LOG_TAG, "refreshTeammates()");
                                ((TeamPagerFragment) teamsFragment)
                                        .refreshTeam();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as openTeamsIfNeeded; used by the left menu and by insight action 12.
     */
    private boolean openTeamsFromMenu() {
        return openTeamsIfNeeded();
    }

    /**
     * Refreshes the teams fragment only when it was just swapped in, and returns whether that
     * happened.
     */
    private boolean openTeamsIfNeeded() {
        boolean refresh = showTeamsFragment();
        if (refresh) {
            ((TeamPagerFragment) teamsFragment).refresh();
        }
        return refresh;
    }

    /**
     * Returns false when teams is already shown. Otherwise swaps it in, acknowledges type 1 and
     * clears left badge 1 when the team count is above 0, and refetches friends detached to renew
     * that count.
     */
    private boolean showTeamsFragment() {
        if (currentFragment == teamsFragment) {
            return false;
        }

        if (teamsFragment == null) {
            teamsFragment = new TeamPagerFragment();
        }

        swapFragment(currentFragment, teamsFragment, TEAMS_TAG);

        if (unacknowledgedTeamCount > 0) {
            acknowledgeCount(1);
            if (leftMenu != null) {
                leftMenu.clearBadge(1);
            }
        }

        // so that count get updated - for the current user
        fetchFriends(true);

        return true;
    }

    private void showProfile() {
        // Opens the profile screen with the current user's xid and name as arguments, creating it
        // on first use.
        if (currentFragment != profileFragment) {
            if (profileFragment == null) { // Not yet instantiated
                profileFragment = new ProfileFragment();
            }
            replaceFragmentWithUserArgs(currentFragment, profileFragment,
                    PROFILE_TAG);
        }
    }

    public void showSettings() {
        // Opens settings with the settings data argument, creating the fragment on first use;
        // public so it can be called from outside this class.
        if (currentFragment != settingsFragment) {
            if (settingsFragment == null) { // Not yet instantiated
                settingsFragment = new SettingsFragment();
            }
            replaceFragmentWithSettingsData(currentFragment, settingsFragment,
                    SETTINGS_TAG);
        }
    }

    private void showTrends() {
        // Opens trends, creating the fragment on first use.
        if (currentFragment != trendsFragment) {
            if (trendsFragment == null) { // Not yet instantiated
                trendsFragment = new TrendsFragment();
            }
            swapFragment(currentFragment, trendsFragment, TRENDS_TAG);
        }
    }

    private void showGoalsFragment() {
        // Same steps as showGoals; insight actions 7 and 8 use it.
        if (currentFragment != goalsFragment) {
            if (goalsFragment == null) { // Not yet instantiated
                goalsFragment = new GoalsSettingFragment();
            }
            swapFragment(currentFragment, goalsFragment, GOALS_TAG);
        }
    }

    private void showDuels() {
        // Opens duel management, creating the fragment on first use; used by the menu, the duels
        // extra and insight actions 23 and 24.
        if (currentFragment != duelsFragment) {
            if (duelsFragment == null) { // Not yet instantiated
                duelsFragment = new DuelManagementFragment();
            }
            swapFragment(currentFragment, duelsFragment, DUELS_TAG);
        }
    }

    private void showApps() {
        // Opens the apps screen, creating the fragment on first use.
        if (currentFragment != appsFragment) {
            if (appsFragment == null) { // Not yet instantiated
                appsFragment = new AppsFragment();
            }
            swapFragment(currentFragment, appsFragment, APPS_TAG);
        }
    }

    private void openNudgeUrl() {
        BandManager.getInstance().getCurrentBand();
        String uriString;
        // The target URL comes from NudgeUrl and opens in whatever app handles ACTION_VIEW for it.
        uriString = NudgeUrl.getStoreUrl();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriString)));
    }

    public void showAppsFromCallback() {
        // Public entry to showApps for callers outside this class.
        showApps();
    }

    private boolean showLogWeight() {

        // Starts the weight logging screen with false; the method returns false in every case.
        LogWeightFragmentActivity.startLogWeight(this, false);

        return false;
    }

    private void handleInsightAction(String actionUrl) {
        // Maps an insight URL to a screen by the matcher's code. Unmatched URLs and codes without
        // a case, such as 10 and 19, do nothing. Code 12 opens teams and falls through to 25, so
        // it also starts the new teammates screen. Codes 21 and 22 act only when inspire is
        // current, since they pass its days back.
        Uri actionUri = Uri.parse(actionUrl);

        switch (InsightActionUtil.URI_MATCHER.match(actionUri)) {
        case 1:
            SubSettingsFragmentActivity.showIdleAlerts(HomeFragmentActivity.this);
            break;
        case 2:
            SubSettingsFragmentActivity
                    .showSmartAlarmSetting(HomeFragmentActivity.this);
            break;
        case 3:
            SubSettingsFragmentActivity.showStopwatch(HomeFragmentActivity.this);
            break;
        case 4:
            SubSettingsFragmentActivity.showPowerNap(HomeFragmentActivity.this);
            break;
        case 5:
            Intent workoutIntent = new Intent(HomeFragmentActivity.this,
                    WorkoutSetupActivity.class);
            startActivity(workoutIntent);
            break;
        case 6:
            Intent sleepIntent = new Intent(HomeFragmentActivity.this,
                    SleepActivity.class);
            startActivity(sleepIntent);
            break;
        case 7:
        case 8:
            showGoalsFragment();
            break;
        case 9:
            showProfile();
            break;
        case 11:
            showTrends();
            break;
        case 12:
            openTeamsFromMenu();
            // falls through
        case 25:
            Intent newTeamRequestIntent = new Intent(HomeFragmentActivity.this,
                    NewTeamMatesActivity.class);
            startActivity(newTeamRequestIntent);
            break;
        case 13:
            showNotifications();
            break;
        case 14:
            showSettings();
            break;
        case 15:
            SubSettingsFragmentActivity.showHelp(HomeFragmentActivity.this);
            break;
        case 16:
            MoodActivity.launchFromActivity(HomeFragmentActivity.this,
                    0, 0, null);
            break;
        case 17:
            Intent foodIntent = new Intent(HomeFragmentActivity.this,
                    EatFragmentActivity.class);
            startActivity(foodIntent);
            break;
        case 18:
            showApps();
            break;
        case 20:
            showLogWeight();
            break;
        case 21:
            if (currentFragment instanceof InspireFragment) {
                MoveReviewActivity.launchForDaysBack(HomeFragmentActivity.this,
                        ((InspireFragment) currentFragment).getDaysBack());
            }
            break;
        case 22:
            if (currentFragment instanceof InspireFragment) {
                SleepReviewActivity.launchForDaysBack(HomeFragmentActivity.this,
                        ((InspireFragment) currentFragment).getDaysBack());
            }
            break;
        case 23:
        case 24:
            showDuels();
            break;
        default:
            break;
        }
    }

    public void setSyncProgress(int progress) {
        // Negative values are ignored: -1 leaves the bar as it was, 0 resets it and 40 sets 40.
        // Nothing happens before onCreate has found the bar.
        if (progressBar != null) {
            if (progress > -1) {
                progressBar.setProgress(progress);
            }
        }
    }

    public void showSyncProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideSyncProgress() {
        // GONE also removes the bar from layout, not just from view.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void refreshRightMenuOnUiThread() {
        // For callers off the UI thread; the right menu refresh is posted only when the menu has
        // been bound.
        if (rightMenu != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rightMenu.updateView();
                }
            });
        }
    }

    private void showBandFirmwareDialog() {
        // Keeps at most one mandatory update dialog: bandRemovalPending is set before show and
        // cleared when the user confirms, so later calls while it is up do nothing. The dialog
        // cannot be cancelled; confirming records that it was shown for this band and opens the
        // firmware wizard.
        if (!bandRemovalPending) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final JBand band = BandManager.getInstance().getCurrentBand();
                    final String bandTypeName = band.getBandType().getLabel();
                    String message = getString(R.string.CO, bandTypeName);
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(HomeFragmentActivity.this);
                    builder.setMessage(message).setTitle(R.string.CP)
                            .setCancelable(false)
                            .setPositiveButton(R.string.sh, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BandManager.getInstance();
                            BandManager.setMandatoryUpgradeDialogShown(band);
                            launchFirmwareWizard();
                            bandRemovalPending = false;
                        }
                    });
                    bandRemovalPending = true;
                    builder.show();
                }
            });
        }
    }
    private void launchFirmwareWizard(){
        // Opens the wizard at its firmware step with LAUNCH_HOME false.
        final Intent intent = new Intent(getApplicationContext(), UPWizardActivity.class);
        intent.putExtra("FIRST_FRAGMENT", "FIRMWARE_WIZARD");
        intent.putExtra("LAUNCH_HOME", false);
        startActivity(intent);
    }

    /**
     * True while the mandatory firmware dialog is on screen.
     */
    private boolean bandRemovalPending;

    /**
     * Checks the band for a firmware update, stages it and prompts for
     * mandatory updates.
     *
     * @param band the band to check
     */
    private void checkFirmwareUpdate(final JBand band) {

        final WhatsNew whatsNew = WhatsNew.getWhatsNew();
        final JBand.NewFirmwareStatus firmwareStatus = FirmwareUpdater.getInstance().checkForFirmwareUpdates(whatsNew, band);

        // Staging is allowed before the status is acted on, even when no update is found or the
        // status is null.
        BandManager.setFirmwareStagingAllowed(true);

        if (firmwareStatus != null) {
            switch (firmwareStatus) {
                case AVAILABLE:
                    FirmwareUpdater.getInstance().downloadAndStageFirmware(band);
                    break;
                // Mandatory: staged like an optional update; the first time the dialog asks the
                // user, and once that dialog has been shown for this band the wizard opens
                // directly.
                case MANDATORY:
                    FirmwareUpdater.getInstance().downloadAndStageFirmware(band);
                    boolean b = BandManager.isMandatoryUpgradeDialogShown(band);
                    if (!b) {
                        if (!bandRemovalPending) {
                            showBandFirmwareDialog();
                        }
                    } else {
                        launchFirmwareWizard();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One receiver instance, so register and unregister act on the same object.
     */
    private BandSyncedReceiver bandSyncReceiver = new BandSyncedReceiver();
    /**
     * Refreshes the visible screens when a band sync completes
     */
    private class BandSyncedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the band-synced action. Screens are found by tag rather than by the
            // fields, so only attached fragments refresh; with no inspire screen attached,
            // awaitingBandSetup is set instead.
            if(intent.getAction().equals("com.pridarix.up.BAND_SYNCED")){
                JBLog.debug(LOG_TAG, "Auto Refreshing ");

                Fragment inspireFragment = getFragmentManager().findFragmentByTag(INSPIRE_TAG);
                if(inspireFragment != null){
                    ((InspireFragment)inspireFragment).refreshUi();
                }
                else{
                    setAwaitingBandSetup(true);    // User not on screen
                }

                Fragment profileFragment = getFragmentManager().findFragmentByTag(PROFILE_TAG);
                if(profileFragment != null){
                    ((ProfileFragment)profileFragment).refreshProfileList();
                }

                if (teamsFragment != null) {
                }
            }
        }

        void register(){
            // Registered through LocalBroadcastManager, so only broadcasts sent in this process
            // reach it.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pridarix.up.BAND_SYNCED");
            LocalBroadcastManager.getInstance(HomeFragmentActivity.this)
                .registerReceiver(this, filter);
        }

        void unregister(){
            LocalBroadcastManager.getInstance(HomeFragmentActivity.this)
                .unregisterReceiver(this);
        }
    }

    /**
     * Stores the unacknowledged notification count and shows it on the left menu; an invalid token
     * ends processing and a null result keeps the old count.
     */
    private class GetNotificationsResult extends TaskHandler {

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onResult((Notifications) result, (ArmstrongTask<Notifications>) task);
        }

        public GetNotificationsResult() {
            super(HomeFragmentActivity.this);
        }

        public void onResult(Notifications notifications,
                ArmstrongTask<Notifications> task) {
            if (Utils.handleInvalidToken(HomeFragmentActivity.this,
                    task))
                return;
            if (notifications != null) {
                unreadNotificationCount = notifications.unacknowledged_count;
                JBLog.debug(LOG_TAG, "Notifications Unread COUNT = "
                        + unreadNotificationCount);
                leftMenu.setNotificationCount(unreadNotificationCount);
            }
        }

    }

    /**
     * Saves the server's last band sync time into LastKnownBandSyncInfo, 0 when the profile has
     * none, and clears the stored band ids; a null profile changes nothing.
     */
    private class ProfileRequestResponse extends TaskHandler {
        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onResult((Profile) result, (ArmstrongTask<Profile>) task);
        }

        public ProfileRequestResponse() {
            super(HomeFragmentActivity.this);
        }

        public void onResult(Profile profile, ArmstrongTask<Profile> task) {

            if (profile != null) {
                LastKnownBandSyncInfo bandSyncInfo = LastKnownBandSyncInfo
                        .load();
                bandSyncInfo.time = profile.user.up_last_sync != null ? profile.user.up_last_sync.longValue()
                        : 0L;
                bandSyncInfo.bandIds = null;
                bandSyncInfo.save();
            }
        }
    }
    
    /**
     * Returns the overlay found in the drawer layout; it is null until wrapContentInDrawer runs.
     */
    public View getOverlayView(){
        return overlayView;
    }
}
