/*
 * Loads one workout by event id and fills the detail screen with it. onCreate inflates the layout
 * hidden and enqueues a server request. workoutHandler receives the result, falls back to the
 * stored event when the server returns nothing, and closes the screen when neither exists.
 * bindWorkout then sets the workout and the owner flag; every comment, sharing and menu hook below
 * reads these, so those hooks need a bound workout. Editing hands the workout to
 * WorkoutSetupActivity through the app stash, and onActivityResult rebinds the screen from the
 * stored event.
 */
package com.pridarix.up.move;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.WorkoutRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.recordingviews.SummaryDetailHrRecordingView;
import com.pridarix.up.ui.recordingviews.WorkoutRecordingView;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;

/**
 * Shows one logged workout (event type "workout"): type, intensity, start/end, duration,
 * calories and steps, its heart-rate graph, comments and emotions. The owner can edit it in
 * WorkoutSetupActivity (the workout travels through the app stash), change its visibility or
 * delete it.
 */
public class WorkoutReviewActivity extends AbstractDetailActivity {

    private static final String LOG_TAG = "armstrong.move.WorkoutReviewActivity";
    /**
     * onActivityResult matches this code to know that the edit screen has returned.
     */
    private static final int REQUEST_EDIT_WORKOUT = 13;

    private LinearLayout detailView;
    private Workout workout;
    /**
     * Kept while the load is in flight so onDestroy can cancel it; cleared once a result is
     * handled.
     */
    private WorkoutRequest.GetWorkoutFromServer request;

    private final TaskHandler<Workout> workoutHandler = new TaskHandler<Workout>(this) {
        @Override
        public void handleResult(Workout result, ArmstrongTask<Workout> task) {
            // A cancelled task, or one that Utils.handleInvalidToken handles, returns here before
            // any view is touched.
            if (task.isCancelled() || Utils.handleInvalidToken(WorkoutReviewActivity.this, task)) {
                return;
            }
            request = null;
            if (result == null) {
                // Offline: fall back to the stored event, else close.
                result = Workout.getEvent(eventXid);
            }
            // With neither a server result nor a stored event there is nothing to show, so
            // NoNetworkDialog.showIfNeeded is called and the activity finishes.
            if (result == null) {
                NoNetworkDialog.showIfNeeded(WorkoutReviewActivity.this, true);
                finish();
                return;
            }
            bindWorkout(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentVisible(true);

        detailView = new LinearLayout(this);
        WidgetUtil.inflateWithFont(this, R.layout.move_workout_detail, detailView);
        ((WorkoutRecordingView) detailView.findViewById(R.id.workout_recording_view)).init();
        // Stays invisible until bindWorkout has filled every field, so a half-bound screen never
        // shows.
        detailView.setVisibility(View.INVISIBLE);
        setDetailView(detailView);
        setBackgroundRes(R.drawable.bg_move_detail);
        setActionBarColorRes(R.color.move_detail_color);

        // With no event id there is nothing to load, so the activity closes before any request is
        // made.
        if (eventXid == null) {
            finish();
            return;
        }
        request = new WorkoutRequest.GetWorkoutFromServer(this, eventXid, workoutHandler);
        request.enqueue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes workoutHandler see isCancelled and return, so no result is bound after
        // destroy.
        if (request != null) {
            request.cancel();
            request = null;
        }
        detailView = null;
    }

    /**
     * Called for the server result, the stored fallback and the event reread after editing; each
     * call rebinds the whole screen from w.
     */
    void bindWorkout(Workout w) {
        workout = w;
        // The viewer counts as the owner only when user_xid and the current user both exist and
        // their xids match; a missing current user means not the owner.
        isLoggedInUser = w.user_xid != null && User.getCurrent() != null && w.user_xid.equals(User.getCurrent().xid);
        setContentVisible(false);
        markViewed();

        String type = ActivityUtil.getSubTypeLabel(this, w.sub_type);
        ((TextView) findViewById(R.id.move_review_title)).setText(type);
        ((TextView) findViewById(R.id.longest_active_text)).setText(ActivityUtil.getIntensityLabel(this, w.details.intensity));
        // Start and end use the device's time format but the workout's own zone, w.details.tz;
        // total time is the difference, so a start of 1000 and an end of 2800 pass 1800 to
        // formatDuration.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        ((TextView) findViewById(R.id.start_time_text)).setText(TimeZoneUtils.formatForTimezone(w.time_created, timeFormat, w.details.tz));
        ((TextView) findViewById(R.id.end_time_text)).setText(TimeZoneUtils.formatForTimezone(w.time_completed, timeFormat, w.details.tz));
        ((TextView) findViewById(R.id.total_time_text)).setText(formatDuration(w.time_completed - w.time_created));
        ((TextView) findViewById(R.id.total_calories_text)).setText(formatHtmlResource((long) w.details.calories, R.string.calories_format));
        ((TextView) findViewById(R.id.steps_text)).setText(formatHtmlPair(java.text.NumberFormat.getInstance().format(w.details.steps), getString(R.string.steps_label)));
        // The title is the completion time's date, shown in the workout's time zone.
        setActionBarTitle(formatDateText(w.time_completed, w.details.tz));

        WorkoutRecordingView recordingView = (WorkoutRecordingView) findViewById(R.id.workout_recording_view);
        recordingView.setWorkout(w);
        // The recording view's maximum comes from the step goal, not from the steps taken.
        recordingView.setMaxValue(w.goals.steps());

        // Runs after isLoggedInUser is set, because the heart-rate section depends on that flag.
        bindHeartRate(w);

        // Emotions are set only when the list has items; comments are passed every time, whatever
        // they hold.
        if (w.emotions != null && w.emotions.items != null && w.emotions.items.size() > 0) {
            ((DetailViewEmotionSectionView) findViewById(R.id.emotion_section)).setEmotions(w.emotions, 14, this);
        }
        ((DetailViewCommentSectionView) findViewById(R.id.comment_section)).setComments(w.comments);
        setCommentInputVisible(true);
        // Rebuilds the menu so that onPrepareOptionsMenu sees the new workout and owner flag.
        invalidateOptionsMenu();

        detailView.setVisibility(View.VISIBLE);
    }

    private void bindHeartRate(Workout w) {
        View hrSummary = findViewById(R.id.hr_summary_layout);
        // The section is hidden when there are no ticks or the viewer is not the owner, so only
        // owners see heart rate.
        if (w.hr_ticks == null || w.hr_ticks.length == 0 || !isLoggedInUser) {
            hrSummary.setVisibility(View.GONE);
            return;
        }
        // Copies the tick array into the UpArrayList type that setData takes.
        UpArrayList<HrTick> ticks = new UpArrayList<HrTick>();
        for (HrTick tick : w.hr_ticks) {
            ticks.addItem(tick);
        }
        ((TextView) findViewById(R.id.hr_title_text)).setText(getString(R.string.hr_graph_title));
        ((SummaryDetailHrRecordingView) findViewById(R.id.hr_recording_view))
                .setData(ticks, w.time_created, w.time_completed, w.details.tz);
        hrSummary.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Stored on the workout so that getComments and onCommentPosted work on the loaded list.
        workout.comments = comments;
        ((DetailViewCommentSectionView) findViewById(R.id.comment_section)).setComments(comments);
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
        // Flips only the local shared flag; the visibility icon picks it up the next time
        // onPrepareOptionsMenu runs.
        workout.shared = !workout.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        // A null comment is ignored; a posted one is added to the workout's list, and the section
        // shows only that comment.
        if (comment != null) {
            workout.comments.addItem(comment);
            ((DetailViewCommentSectionView) findViewById(R.id.comment_section)).showOnlyComment(comment);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.k, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Requires both ownership and a bound workout, so the edit, delete and visibility items
        // stay hidden until the load finishes; Ed is always hidden.
        boolean own = isLoggedInUser && workout != null;
        menu.findItem(R.id.DZ).setVisible(own);
        menu.findItem(R.id.DY).setVisible(own);
        menu.findItem(R.id.Ed).setVisible(false);
        menu.findItem(R.id.Ea).setVisible(own);
        if (own) {
            // The icon follows the shared flag: jI while shared, jJ otherwise.
            menu.findItem(R.id.Ea).setIcon(workout.shared ? R.drawable.jI : R.drawable.jJ);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Ea:
                // The dialog gets the current sharing state and the workout's xid.
                showVisibilityDialog(workout.shared, workout.xid);
                return true;
            case R.id.DZ:
                // WorkoutSetupActivity edits the workout it finds stashed under "workout".
                ArmstrongApplication.getInstance().stashValue("workout", workout);
                // Started for a result, so onActivityResult rebinds once editing ends.
                startActivityForResult(new Intent(this, WorkoutSetupActivity.class), REQUEST_EDIT_WORKOUT);
                return true;
            case R.id.DY:
                confirmDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebinds from the stored event for any result code; if nothing is stored under eventXid,
        // the old binding stays.
        if (requestCode == REQUEST_EDIT_WORKOUT) {
            Workout edited = Workout.getEvent(eventXid);
            if (edited != null) {
                bindWorkout(edited);
            }
        }
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dS)
                .setMessage(R.string.dR)
                .setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener below runs with the outcome of the delete request.
                        new DeleteUserEvent.DeleteEvent(WorkoutReviewActivity.this, workout,
                                new ArmstrongTask.OnTaskResultListener<Boolean>() {
                                    @Override
                                    public void onResult(Boolean deleted, ArmstrongTask<Boolean> task) {
                                        // Only a true result updates the score and closes the
                                        // screen through finishWithEventXid; false or null leaves
                                        // it open.
                                        if (deleted != null && deleted) {
                                            Score.updateScoreForWorkout(workout);
                                            finishWithEventXid();
                                        }
                                    }
                                }).enqueue();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shared by every start method, so the event id always travels under EXTRA_EVENT_XID.
     */
    private static Intent intentFor(Context context, String eventXid) {
        Intent intent = new Intent(context, WorkoutReviewActivity.class);
        intent.putExtra(EXTRA_EVENT_XID, eventXid);
        return intent;
    }

    public static void start(Context context, String eventXid) {
        context.startActivity(intentFor(context, eventXid));
    }

    public static void start(Fragment fragment, String eventXid, int requestCode) {
        fragment.startActivityForResult(intentFor(fragment.getActivity(), eventXid), requestCode);
    }

    public static void startForResult(Activity activity, String eventXid, int requestCode) {
        activity.startActivityForResult(intentFor(activity, eventXid), requestCode);
    }

    /**
     * Same as the Fragment form of start.
     */
    public static void startForResultFromFragment(Fragment fragment, String eventXid, int requestCode) {
        start(fragment, eventXid, requestCode);
    }

    public static void startWithCommentOpen(Fragment fragment, String eventXid, int requestCode) {
        Intent intent = intentFor(fragment.getActivity(), eventXid);
        // Marks the screen to open with the comment input; the base class reads
        // EXTRA_BOOL_OPEN_COMMENT.
        intent.putExtra(EXTRA_BOOL_OPEN_COMMENT, true);
        fragment.startActivityForResult(intent, requestCode);
    }
}
