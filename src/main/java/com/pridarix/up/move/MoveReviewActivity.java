/*
 * Shows a detail screen for either one move event or a whole day's move summary. onCreate picks
 * the mode by whether the inherited eventXid is set. In event mode a GetMove request loads the
 * Workout, and its handler then enqueues a GetMoveSnapshot request. displayWorkout runs and the
 * menu is rebuilt only after the snapshots arrive, so the two requests run in strict order, and a
 * null result at either step finishes the activity. In summary mode a MoveSummaryPrivate for the
 * intent's date gets the inflated view and loads the day's activities. The workout field is shared
 * by the display, comment, sharing and menu callbacks, and the static launch helpers build the
 * intents whose extras pick the mode.
 */
package com.pridarix.up.move;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.ScoreCommonUtils;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.WorkoutRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.DailyDashBoard;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutSnapshot;
import com.pridarix.up.datamodel.duel.DuelOpponent;
import com.pridarix.up.duel.StartADuelActivity;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.settings.GoalsSettingFragmentActivity;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.ui.DashboardView;
import com.pridarix.up.ui.DetailViewAppSectionView;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.recordingviews.SummaryDetailHrRecordingView;
import com.pridarix.up.ui.recordingviews.WorkoutRecordingView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.ScoreUtils;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Fields such as eventXid and isLoggedInUser are not declared here and come from
 * AbstractDetailActivity. This class supplies the comment and visibility hooks that the parent
 * calls.
 */
public class MoveReviewActivity extends AbstractDetailActivity {

    /**
     * Tag for the debug logging in menu preparation, the log-workout action and the heart rate
     * graph update.
     */
    private static final String LOG_TAG = "armstrong.move.MoveReviewActivity";

    /**
     * Created once in onCreate with the layout that fits the mode, and released in onDestroy.
     */
    private MoveDetailView detailView;

    /**
     * Holds the in-flight event request. Each handler sets its reference back to null when it
     * finishes, so onDestroy only cancels requests that are still pending.
     */
    private WorkoutRequest.GetMove getMoveRequest;
    private WorkoutRequest.GetMoveSnapshot getMoveSnapshotRequest;

    /**
     * onCreate sets this to true first and clears it only when an event xid is present. The
     * initializer has no effect on the outcome.
     */
    private boolean summaryMode = false; // no move id = summary mode
    /**
     * Set by the first request stage and replaced by displayWorkout and showWorkoutRecording.
     * getComments, isShared, refreshContent and the menu actions read it directly, so they expect
     * it to be loaded by then.
     */
    private Workout workout;
    /**
     * Non-null only in summary mode, and onPrepareOptionsMenu uses that to choose which menu items
     * to show.
     */
    private MoveSummaryPrivate summary;

    @SuppressWarnings("unchecked")
    private TaskHandler<Workout> workoutHandler = new TaskHandler<Workout>(this) {
        @Override
        public void handleResult(Workout result, ArmstrongTask<Workout> task) {
            onWorkoutLoaded(result, task);
        }

        public void onWorkoutLoaded(Workout result, ArmstrongTask<Workout> task) {

            // ignore cancelled or unauthorized requests
            if (task.isCancelled() || Utils.handleInvalidToken(MoveReviewActivity.this,task)) {
                return;
            }

            // The workout is stored before the snapshot request is built, because the snapshot
            // handler reads this field when the result arrives.
            if (result != null) {
                workout = result;

                getMoveSnapshotRequest = new WorkoutRequest.GetMoveSnapshot(MoveReviewActivity.this, workout,
                        snapshotHandler);
                getMoveSnapshotRequest.setBackground(true);
                getMoveSnapshotRequest.enqueue();

            } else {
                // The no-network dialog appears only if the request itself failed. A successful
                // request that returned null still finishes the activity, just without the dialog.
                if (!((ArmstrongRequest) task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(MoveReviewActivity.this, true);
                }
                finish();
            }

            getMoveRequest = null;
        }
    };

    /**
     * Second stage. It attaches the snapshots to the workout loaded in the first stage and only
     * then displays it.
     */
    private TaskHandler<WorkoutSnapshot[]> snapshotHandler = new TaskHandler<WorkoutSnapshot[]>(this) {
        @Override
        public void handleResult(WorkoutSnapshot[] result, ArmstrongTask<WorkoutSnapshot[]> task) {
            onSnapshotsLoaded(result, task);
        }

        public void onSnapshotsLoaded(WorkoutSnapshot[] result, ArmstrongTask<WorkoutSnapshot[]> task) {

            // ignore cancelled or unauthorized requests
            if (task.isCancelled() || Utils.handleInvalidToken(MoveReviewActivity.this,task)) {
                return;
            }

            // Both values are needed. The workout can be null here if onDestroy has already
            // cleared it.
            if ((result != null) && (workout != null)) {
                workout.snapshots = result;

                // Marks the screen as the viewer's own by comparing the workout owner's xid with
                // the current user's. This flag later controls the title, the menu items and
                // whether the heart rate graph is shown.
                if (workout.user().xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                }
                displayWorkout(workout);
                // Rebuilds the menu so onPrepareOptionsMenu runs again now that the workout and
                // ownership are known.
                invalidateOptionsMenu();
            } else {
                if (!((ArmstrongRequest) task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(MoveReviewActivity.this, true);
                }
                finish();
            }

            getMoveSnapshotRequest = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is made visible at start. Event mode turns it off again in displayWorkout once
        // data has been shown.
        setContentVisible(true);

        summaryMode = true;

        // An event xid selects event mode; without one, the intent's date selects summary mode.
        if (eventXid != null) {

            summaryMode = false;

            // The request is queued before the detail view exists. Its result arrives later
            // through workoutHandler, which then fills that view.
            getMoveRequest = new WorkoutRequest.GetMove(this, eventXid, workoutHandler);
            getMoveRequest.enqueue();

            detailView = new MoveDetailView(this, false);

            setBackgroundRes(R.drawable.bg_move_detail);

            setActionBarColorRes(R.color.move_detail_color);
            setStatusBarColor(getResources().getColor(R.color.move_detail_color));

        } else {

            // The summary must be created before MoveDetailView(this, true), because that
            // constructor calls summary.setView on this field.
            String date = getIntent().getStringExtra("extra_param_date");
            summary = new MoveSummaryPrivate(this, date);
            summary.loadActivities();

            detailView = new MoveDetailView(this, true);

            setBackgroundRes(R.drawable.bg_move_summary);
            setActionBarColorRes(R.color.move_summary_color);

            setStatusBarColor(getResources().getColor(R.color.move_summary_color));
        }

        // The view starts transparent and invisible. animateDetailIn fades it in once a workout
        // has been displayed.
        detailView.setAlpha(0);
        detailView.setVisibility(View.INVISIBLE);
        setDetailView(detailView);
    }

    @Override
    public void onContentChanged() {
        // Applies the default typeface to the whole window root each time the content view
        // changes.
        View root = findViewById(android.R.id.content).getRootView();
        WidgetUtil.applyDefaultTypeface(this,root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the summary's resources and cancels any pending request. Handlers that still
        // run see a cancelled task and return early.
        if (summary != null) {
            summary.clear();
        }

        if (getMoveRequest != null) {
            getMoveRequest.cancel();
            getMoveRequest = null;
        }

        if (getMoveSnapshotRequest != null) {
            getMoveSnapshotRequest.cancel();
            getMoveSnapshotRequest = null;
        }

        summary = null;
        detailView = null;
        workout = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In summary mode with a loaded workout, the steps goal is read again from the day's Score
        // each time the screen resumes. This picks up a goal changed in goals settings, and the
        // screen is then redrawn with it.
        if (summaryMode && (null != workout)) {
            Score s = Score.getScore(summary.date);
            // The second entry of the score's steps goals is used when a Score exists; otherwise
            // null is passed and stepsGoalOrDefault supplies its default.
            workout.goals.steps = ScoreUtils.MoveGoal.stepsGoalOrDefault((s != null) ? s.move.goals.steps[1] : null);
            displayWorkout(workout);
        }
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Stores the loaded comments on the workout so that getComments returns them, then shows
        // them in the comment section.
        workout.comments = comments;
        ((DetailViewCommentSectionView) findViewById(R.id.comment_section)).setComments(workout.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return workout.comments;
    }

    @Override
    protected String getCommentTarget() {
        return workout.type;
    }

    @Override
    protected boolean isShared() {
        return workout.shared;
    }

    @Override
    protected void refreshContent() {
        // Flips the local shared flag, which isShared and the visibility icon in
        // onPrepareOptionsMenu then reflect.
        workout.shared = !workout.shared;
    }

    @Override
    protected void onEventUpdated(String type) {

        // Only summary mode reloads activities after an event update; event mode ignores it.
        if (summary != null) {
            summary.loadActivities();
        }
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        if (comment != null) {
            // A null comment is ignored. Otherwise the comment is added to the workout's list,
            // shown alone in the comment section, and the view scrolls to it.
            workout.comments.addItem(comment);
            ((DetailViewCommentSectionView) findViewById(R.id.comment_section))
                    .showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates every move review item; onPrepareOptionsMenu then hides or shows them for the
        // current mode and owner.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.move_review, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For the owner, the visibility icon follows the shared flag and the share item appears
        // only when a share URL exists. For anyone else, the visibility item is hidden.
        if (isLoggedInUser) {
            if (workout != null) {
                if (workout.shared) {
                    menu.findItem(R.id.menu_visibility).setIcon(R.drawable.ic_visibility_shared);
                } else {
                    menu.findItem(R.id.menu_visibility).setIcon(R.drawable.ic_visibility_private);
                }

                if (workout.share_url != null) {
                    menu.findItem(R.id.menu_share).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_share).setVisible(false);
                }
            }
        } else {
            menu.findItem(R.id.menu_visibility).setVisible(false);
        }

        // Summary mode hides the visibility item and keeps log workout. Event mode hides log
        // workout and shows the duel item only for another user's loaded workout.
        if (summary != null) {
            JBLog.debug(LOG_TAG, "showing log workout");
            menu.findItem(R.id.menu_visibility).setVisible(false);
        } else {
            JBLog.debug(LOG_TAG, "hiding log workout");
            menu.findItem(R.id.menu_log_workout).setVisible(false);
            if ((workout != null) && !isLoggedInUser) {
                menu.findItem(R.id.menu_duel).setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case R.id.menu_visibility:
            showVisibilityDialog(workout.shared, workout.xid);
            break;

        // Archive is consumed with no action.
        case R.id.menu_archive:
            break;

        case R.id.menu_share:
            // show intent chooser for share Up Move Event
            shareEvent(workout.xid, workout.type, workout.share_url, false);
            break;

        case R.id.menu_log_workout:
            JBLog.debug(LOG_TAG, "log workout clicked");
            Intent workoutsIntent = new Intent(this, WorkoutSetupActivity.class);
            // Passes on the days-back value this screen was opened with, defaulting to 0. finish()
            // then removes this screen, so leaving workout setup does not return here.
            int daysBack = getIntent().getIntExtra("extra_param_days_back", 0);
            workoutsIntent.putExtra("extra_param_days_back", daysBack);
            startActivity(workoutsIntent);
            finish();
            break;
        case R.id.menu_duel:

            // Builds the duel opponent from the workout owner. gender is 1 for female and 0
            // otherwise, and request code 1027 is matched in onActivityResult.
            DuelOpponent opponent = new DuelOpponent();
            User user = workout.user();
            opponent.first = user.first;
            opponent.last = user.last;
            opponent.gender = user.isFemale() ? 1 : 0;
            opponent.image = user.image;
            opponent.xid = user.xid;
            Intent intent = new Intent(this, StartADuelActivity.class);
            intent.putExtra("from_friends_screen", true);
            StartADuelActivity.putSetupFromOpponent(intent, opponent, false);
            startActivityForResult(intent, 1027);
            break;

        default:
            // When this activity is the only one in its task, home is started first, so leaving
            // does not close the app; super then handles the item.
            if (isTaskRoot()) {
                Intent parentIntent = new Intent(this,
                        HomeFragmentActivity.class);
                startActivity(parentIntent);
            }
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Called from the goal percent text's click listener in the summary layout.
     */
    void openGoalsSettings() {
        GoalsSettingFragmentActivity.start(this);
    }

    /**
     * Fades the detail view to full opacity over 1000 ms. Only when the fade ends is the
     * background swapped to the plain review color; a cancelled fade keeps the earlier background.
     */
    private void animateDetailIn() {
        detailView.setVisibility(View.VISIBLE);
        detailView.animate().alpha(1).setDuration(1000)
                .setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        MoveReviewActivity.this.setBackgroundRes(R.color.move_review_background);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * A null workout does nothing. Otherwise the workout review opens for the workout's xid with
     * request code 12.
     */
    public void openWorkoutReview(Workout workout) {
        if (workout != null) {
            WorkoutReviewActivity.startForResult(this, workout.xid, 12);
        }
    }

    /**
     * Replaces the detail view with the band sync prompt, hides the footer and switches the
     * background and status bar colors.
     */
    void showBandSyncPrompt() {
        setContentVisible(false);
        View view = WidgetUtil.inflateWithFont(this,R.layout.move_band_sync_prompt, null);
        setDetailView(view);

        hideFooter();

        setBackgroundRes(R.drawable.bg_band_sync_prompt);
        setStatusBarColor(getResources().getColor(R.color.band_sync_prompt_color));

        final View bandSyncButton = view.findViewById(R.id.band_sync_button);
        final TextView titleText = (TextView) view.findViewById(R.id.band_sync_title);
        final TextView subtitleText = (TextView) view.findViewById(R.id.band_sync_subtitle);
        final TextView label = (TextView) view.findViewById(R.id.band_sync_label);

        boolean showButton;
        // The sync button is shown only when the current band exists and is legacy. In that case
        // the title is hidden, the subtitle and label are shown, and a tap launches a sync and
        // closes this screen.
        if (bandSyncButton != null) {
            JBand currentBand = BandManager.getInstance().getCurrentBand();
            if ((currentBand == null) || !currentBand.isLegacy()) {
                showButton = false;
            } else {
                showButton = true;
            }

            if (showButton) {
                bandSyncButton.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                subtitleText.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                bandSyncButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BandSyncActivity.launchSync(MoveReviewActivity.this, false);
                        finish();
                    }
                });
            } else {
                bandSyncButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes recorded events to the workout recording view of the current layout.
     */
    public void setRecordingEvents(ArrayList<UserEvent> events) {
        WorkoutRecordingView workoutRecordingView = (WorkoutRecordingView) findViewById(R.id.workout_recording_view);
        workoutRecordingView.setEvents(events);
    }

    /**
     * 
     * @param workout
     *            the workout data (pedometer events)
     */
    void showWorkoutRecording(Workout workout) {
        // Content visibility is always turned off. The workout is stored and the recording view
        // updated only for a non-null workout, with the steps goal as the chart's maximum.
        setContentVisible(false);
        if (workout != null) {
            this.workout = workout;
            WorkoutRecordingView workoutRecordingView = (WorkoutRecordingView) findViewById(R.id.workout_recording_view);
            workoutRecordingView.setWorkout(workout);
            int stepsGoal = workout.goals.steps();
            workoutRecordingView.setMaxValue(stepsGoal);
        }
    }

    /**
     * populate the UI with values from the workout object
     * 
     * @param workout
     */
    void displayWorkout(Workout workout) {
        // Stores the workout so the comment, share and menu callbacks read the same object being
        // shown.
        this.workout = workout;
        workout.debugDescribe();

        // Only a single event is marked viewed, and only event mode turns content visibility off
        // here.
        if (!summaryMode) {
            markViewed();
            setContentVisible(false);
        }

        // Starts the fade-in before the fields are filled; they are all set in this same call.
        animateDetailIn();

        // Event mode titles the screen as the viewer's own or with the friend's first name cut to
        // 15 characters. Summary mode instead shows the offline notice when there is no
        // connection.
        if (!summaryMode) {
            String title;
            if (isLoggedInUser) {
                title = getString(R.string.move_review_title_own);
            } else {
                User u = workout.user();
                title = getString(R.string.move_review_title_friend, Common.truncateWithEllipsis(u.first, 15));
            }
            ((TextView) findViewById(R.id.move_review_title)).setText(title);

        } else {

            if (!ConnectionListener.isConnected()) {
                findViewById(R.id.offline_notice).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.offline_notice).setVisibility(View.GONE);
            }
        }

        // The action bar title is the completion time, formatted in the workout's own time zone.
        setActionBarTitle(formatDateText(workout.time_completed,
                workout.details.tz));

        float km;
        int km_res;
        long calories_total;
        long bmr;

        TextView time_activeView = (TextView) findViewById(R.id.longest_active_text);
        TextView time_idleView = (TextView) findViewById(R.id.longest_idle_text);
        TextView time_totalView = (TextView) findViewById(R.id.total_time_text);
        TextView calories_totalView = (TextView) findViewById(R.id.total_calories_text);
        TextView calories_activeView = (TextView) findViewById(R.id.active_calories_text);
        TextView kmView = (TextView) findViewById(R.id.distance_text);
        TextView bmrView = (TextView) findViewById(R.id.bmr_calories_text);

        // Distance stays in km for metric users and is otherwise multiplied by 0.6213. For
        // example, 10 km becomes 6.213, shown as "6.21" by the %.02f format below.
        if (User.getCurrent().basic_info().isMetricUnit()) {
            km_res = R.string.unit_km;
            km = workout.details.km;
        } else {
            km_res = R.string.unit_miles;
            km = ((workout.details.km) * 0.6213F);
        }

        // Total calories is bmr plus active calories, cut to a whole number by the long cast. For
        // example, 1500.7 + 300.6 = 1801.3 is shown as 1801.
        calories_total = (long) (workout.details.bmr
                            + workout.details.calories);

        bmr = (long) workout.details.bmr;

        // set form elements
        time_totalView.setText(formatDuration(workout.details.time));

        calories_totalView.setText(formatHtmlResource(calories_total,
                R.string.calories_format));

        time_activeView.setText(formatDuration(workout.details.longest_active));

        calories_activeView.setText(formatHtmlResource(
                (long) workout.details.calories, R.string.calories_format));

        time_idleView.setText(formatDuration(workout.details.longest_idle));

        bmrView.setText(formatHtmlResource(bmr, R.string.calories_format));

        // set distance info
        kmView.setText(formatHtmlPair(String.format("%.02f", km),
                getString(km_res)));

        WorkoutRecordingView workoutRecordingView
                = (WorkoutRecordingView) findViewById(R.id.workout_recording_view);
        workoutRecordingView.setWorkout(workout);
        int stepsGoal = workout.goals.steps();
        workoutRecordingView.setMaxValue(stepsGoal);

        // start and end time
        DateFormat df;

        // The time format follows the device's 12 or 24 hour setting. Start and end times are
        // shown in the workout's time zone rather than the device's.
        df = android.text.format.DateFormat.getTimeFormat(this);
        TextView syncedText = (TextView) findViewById(R.id.start_time_text);
        syncedText
                .setText(TimeZoneUtils.formatForTimezone(workout.time_created,
                        df, workout.details.tz));
        TextView closedText = (TextView) findViewById(R.id.end_time_text);
        closedText
                .setText(TimeZoneUtils.formatForTimezone(workout.time_completed,
                        df, workout.details.tz));

        // steps text
        if ( summaryMode ) {
            // summary view shows steps without a label
            ((TextView) findViewById(R.id.steps_text)).setText(formatHtmlPair(
                    NumberFormat.getInstance().format(workout.details.steps), ""));
        } else {
            ((TextView) findViewById(R.id.steps_text)).setText(formatHtmlPair(
                    NumberFormat.getInstance().format(workout.details.steps),
                    getString(R.string.steps_label)));
        }


        // steps % goal text
        int steps = Integer.valueOf(workout.details.steps);
        // The percentage is taken against the workout's steps goal, or the default goal when none
        // is set.
        int goal = ScoreUtils.MoveGoal.stepsGoalOrDefault(workout.goals.steps());
        int percentGoal = ScoreCommonUtils.calculatePercent(steps, goal);
        ((TextView) findViewById(R.id.goal_percent_text))
                .setText(formatCount(percentGoal, "%"));

        // Show the comment input for a single event only.
        if (!summaryMode) {
            // Comment input is offered only for a single event.
            setCommentInputVisible(true);
        }

        // emotion summary
        if(!summaryMode) {
            // The emotion section is filled only when there is at least one emotion; 4 is passed
            // through to setEmotions unchanged.
            if(workout.emotions != null && workout.emotions.items != null
               && workout.emotions.items.size() > 0) {
                DetailViewEmotionSectionView emotionsView
                        = (DetailViewEmotionSectionView) findViewById(R.id.emotion_section);
                emotionsView.setEmotions(workout.emotions, 4, this);
            }


            // partner app perspective
            DetailViewAppSectionView appView = (DetailViewAppSectionView) findViewById(R.id.app_section);
            // The partner app and comments sections are filled only in event mode.
            appView.setPartnerApp(workout.app);

            // comments
            DetailViewCommentSectionView commentsView = (DetailViewCommentSectionView) findViewById(R.id.comment_section);
            commentsView.setComments(workout.comments);
        }
        // steps goal reached
        if (percentGoal >= 100) {
            findViewById(R.id.goal_reached_badge).setVisibility(View.VISIBLE);
        }

        // Heart rate data is handled separately and may hide the whole heart rate section.
        updateHrGraph(workout);

    }

    /**
     * Opens the move review for the given event xid
     * 
     * @param fragment
     * @param eventXid
     * @param requestCode
     */
    public static void launchForFragment(Fragment fragment,
            String eventXid,
            int requestCode) {

        // Only event_xid is set, so the activity opens in event mode and returns a result to the
        // fragment.
        Intent intent = new Intent(fragment.getActivity(),
                MoveReviewActivity.class);
        intent.putExtra("event_xid",
                eventXid);
        fragment.startActivityForResult(intent,
                requestCode);
    }

    public static void launchWithComment(Fragment fragment,
            String eventXid,
            int requestCode) {
        Intent intent = new Intent(fragment.getActivity(),
                MoveReviewActivity.class);
        intent.putExtra("event_xid",
                eventXid);
        // Same as launchForFragment, plus the open-comment flag in the intent.
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent,
                requestCode);

    }

    /**
     * Launch the MoveReviewActivity for a specified event xid
     * 
     * @param context
     * @param xid
     *            - event xid
     */
    public static void launchForEvent(Context context, String xid) {
        // Event mode without a result.
        Intent intent = new Intent(context, MoveReviewActivity.class);
        intent.putExtra("event_xid", xid);
        context.startActivity(intent);
    }

    /**
     * Launch with a daysBack parameter, resolves the date and launches
     * the summary for that date.
     * 
     * @param context
     * @param daysBack
     */
    public static void launchForDaysBack(Context context, int daysBack) {

        // Converts days back into the date that selects summary mode. Days back is also passed,
        // because log workout and the dashboard read it.
        String date = UserEventsSync.getDatefordaysback(daysBack);
        Intent intent = new Intent(context, MoveReviewActivity.class);
        intent.putExtra("extra_param_date", date);
        intent.putExtra("extra_param_days_back", daysBack);
        context.startActivity(intent);
    }

    /**
     * launches a MoveReviewActivity for fragment for the supplied daysBack
     * value
     * 
     * @param fragment
     * @param daysBack
     * @param requestCode
     */
    public static void launchForDaysBackFragment(Fragment fragment,
            int daysBack,
            int requestCode) {
        String date = UserEventsSync.getDatefordaysback(daysBack);
        Intent intent = new Intent(fragment.getActivity(),
                MoveReviewActivity.class);
        if (intent != null) {
            intent.putExtra("extra_param_date", date);
            intent.putExtra("extra_param_days_back", daysBack);
            // Starts summary mode for the date, with the result returned to the fragment.
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only a result code of 1 from the duel request (1027) shows the snackbar, which is
        // anchored to detailView.
        if ((resultCode == 1)
                && (requestCode == 1027)) {
            Snackbar.make(detailView,
                    getString(R.string.duel_started_message),
                    Snackbar.LENGTH_LONG).show();

        }
    }

    /**
     * Fills the dashboard with the day's data and the intent's days-back value (default 0), then
     * shows it.
     */
    void showDashboard(DailyDashBoard dailyDashboard) {
        DashboardView dashboard = (DashboardView) findViewById(R.id.dashboard_view);
        dashboard.setData(dailyDashboard,
                getIntent().getIntExtra("extra_param_days_back", 0),
                this);
        dashboard.setVisibility(View.VISIBLE);
    }

    void hideDashboard() {
        findViewById(R.id.dashboard_view).setVisibility(View.GONE);
    }

    /**
     * shows the heart rate graph of the workout
     * 
     * @param workout
     */
    @SuppressWarnings("boxing")
    public void updateHrGraph(final Workout workout) {

        // Without heart rate ticks the method returns and leaves the heart rate section as it was.
        if ( null == workout || null == workout.hr_ticks ) {
            return;
        }

        // create HrTick array and UpArrayList
        HrTick[] tempHrTickArray = workout.hr_ticks;
        // Copies the tick array into an UpArrayList, the form SummaryDetailHrRecordingView.setData
        // takes.
        final UpArrayList<HrTick> bhrGraph = new UpArrayList<HrTick>();

        // fill in bhrGraph
        for (HrTick n : tempHrTickArray) {
            bhrGraph.addItem(n);
        }

        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it there, so the view work always happens on that thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                JBLog.debug(LOG_TAG, "update bhrGraph method");

                SummaryDetailHrRecordingView summaryView = (SummaryDetailHrRecordingView) findViewById(R.id.hr_recording_view);
                RelativeLayout hrSummary = (RelativeLayout) findViewById(R.id.hr_summary_layout);
                TextView title = (TextView) findViewById(R.id.hr_title_text);

                title.setText(getResources().getString(R.string.hr_graph_title));

                // The section is hidden when there are no ticks, or when an event belongs to
                // another user. A friend's heart rate graph is never shown, while summary mode
                // always shows it if data exists.
                if ((workout == null) || (bhrGraph == null) || (bhrGraph.size <= 0)
                        || !(isLoggedInUser || summaryMode)) {

                    if (hrSummary != null) {
                        hrSummary.setVisibility(View.GONE);
                    }
                } else {
                    summaryView.setData(bhrGraph, workout.time_created,
                            workout.time_completed, workout.details.tz);

                    if (hrSummary != null) {
                        hrSummary.setVisibility(View.VISIBLE);
                    }
                }

                // In summary mode the detail view is redrawn so the timeline line in
                // MoveDetailView.draw matches the new layout.
                if (summaryMode) {
                    detailView.invalidate();
                }
            }

        });
    }

    /**
     * Inflates the summary or workout layout into this LinearLayout and draws one vertical
     * timeline line. The line's anchor point is measured in onLayout and moved with the scroll
     * view in draw.
     */
    private class MoveDetailView extends LinearLayout {

        ScrollView scrollView;
        Paint paint;

        public MoveDetailView(Context context, boolean summary) {
            super(context);
            // For summary mode, the inflated view goes to MoveReviewActivity.summary, so that
            // field must be set before this constructor runs. The goal percent text opens goals
            // settings.
            if (summary) {
                View v = WidgetUtil.inflateWithFont(getContext(), R.layout.move_summary_detail, this);
                MoveReviewActivity.this.summary.setView(v);
                findViewById(R.id.goal_percent_text).setOnClickListener(
                        new android.view.View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                openGoalsSettings();
                            }
                        });
            } else {
                // The workout layout's recording view is initialised once here, before
                // displayWorkout sets its data.
                WidgetUtil.inflateWithFont(getContext(), R.layout.move_workout_detail, this);
                ((WorkoutRecordingView) findViewById(R.id.workout_recording_view)).init();
            }

            WidgetUtil.applyCustomFont(findViewById(R.id.total_time_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.total_calories_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.longest_active_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.active_calories_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.longest_idle_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.bmr_calories_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.distance_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.steps_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.goal_percent_text));
            WidgetUtil.applyCustomFont(findViewById(R.id.extra_stat_text));
            // Turns off LinearLayout's default skip-drawing flag, so the overridden draw also runs
            // for this view.
            setWillNotDraw(false);
            scrollView = (ScrollView) findViewById(R.id.detail_scroll_view);
            // One dp in pixels; for example, at a display density of 3 the line is 3 px wide.
            strokeWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1, getResources().getDisplayMetrics());
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }

        public void onDataReady() {
        }

        float strokeWidth;
        int top;
        int left;

        @Override
        protected void onLayout(boolean changed,
                int l,
                int t,
                int r,
                int b) {
            // top and left add the container's offset to the anchor's, each measured from its own
            // parent. For example, a container top of 400 and an anchor top of 120 give top = 520.
            super.onLayout(changed, l, t, r, b);
            View point_animation = findViewById(R.id.timeline_container);
            top = point_animation.getTop();
            left = point_animation.getLeft();
            View summary_bottom_detail = findViewById(R.id.timeline_anchor);
            top += summary_bottom_detail.getTop();
            left += summary_bottom_detail.getLeft();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            View points = findViewById(R.id.timeline_points);
            View points_title = findViewById(R.id.timeline_points_title);
            View detail = findViewById(R.id.timeline_detail);

            // shadow_top is always 0, so it does not move the line.
            int shadow_top = 0;
            // The line's top follows scrolling and its x is the middle of the points column. For
            // example, with top 520 and scroll 200, scroll_top is 320; with a detail bottom of 900
            // the line ends at 1220; with left 16 and a points width of 40 the x is 36.
            int scroll = scrollView.getScrollY();
            int scroll_top = top - scroll;
            int scroll_bottom = detail.getBottom() + scroll_top;
            int scroll_left = left;
            int divider_width = points.getWidth();
            scroll_left += (divider_width / 2);
            scroll_top += shadow_top;

            // Draws the line in a fixed grey after the children, so it sits on top of them.
            paint.setColor(Color.rgb(227, 226, 224));
            canvas.drawLine(scroll_left, scroll_top, scroll_left,
                    scroll_bottom, paint);

        }

        /**
         * Waits 300 ms, giving the layout time to place the newly shown comment before scrolling
         * the scroll view to its end.
         */
        public void scrollToBottom() {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 300);
        }
    }

}
