/*
 * Loads a day's user events, picks the workout to show and drives the move summary screen through
 * chained asynchronous tasks. loadActivities enqueues the events task, and EventsResultHandler
 * filters its result. The handler stretches the chosen workout over the span of its timeline
 * events and achievements, hands it to the activity, then enqueues a snapshot task, a full-workout
 * fetch and, when the feature flag is on, the dashboard tasks. setView must run before the events
 * result arrives, because the handler looks up the timeline inside summaryView. clear cancels the
 * events and dashboard tasks it holds and drops the view and date.
 */
package com.pridarix.up.move;

import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.DashBoardrequest;
import com.pridarix.up.api.UserEventsTask;
import com.pridarix.up.api.WorkoutRequest;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.DailyDashBoard;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutSnapshot;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.recordingviews.WorkoutsTimeSummaryView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.ScoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tasks and state behind the move summary screen
 *
 */
public class MoveSummaryPrivate {
    protected static final String logTag = "armstrong.MoveSummary";
    /**
     * Date shared by the events task, the score lookup and both dashboard tasks; clear sets it to
     * null.
     */
    protected String date;

    private final MoveReviewActivity activity;
    /**
     * The workout chosen from the latest events result, or null when none qualified.
     */
    private Workout currentWorkout = null;
    /**
     * Set by setView and read by EventsResultHandler to find the timeline view; null after clear.
     */
    private View summaryView ;

    /**
     * Task references are kept only so clear can cancel them.
     */
    private UserEventsTask.GetActivitiesForDate activitiesTask;
    private DashBoardrequest.GetDashBoardRequest dashBoardRequest;
    private DashBoardrequest.GetDashBoardDB dashBoardDbTask;

    MoveSummaryPrivate(MoveReviewActivity activity, String date)
    {
        this.date = date;
        this.activity = activity;
    }

    /**
     * Load user events for date to find workout
     */
    public void loadActivities(){

        // Get user events for date to find workout
        activitiesTask = new UserEventsTask.GetActivitiesForDate(activity, date, new EventsResultHandler(activity));

        activitiesTask.setFilter(4);

        // Runs asynchronously; the list arrives in EventsResultHandler.handleResult.
        activitiesTask.enqueue();
    }

    /**
     * Event handler for result of getting user events for the date
     */
    private class EventsResultHandler extends TaskHandler<List<UserEvent>> {
        public EventsResultHandler(UpActivity activity) {
            super(activity);
        }

        @Override
        public void handleResult(List<UserEvent> result, ArmstrongTask<List<UserEvent>> task) {
            // Reset first so a result with no qualifying workout ends in the sync prompt instead
            // of reusing an earlier workout.
            currentWorkout = null;

            if (result != null) {

                // Collect the timeline events and achievements and the time span they cover
                ArrayList<UserEvent> timelineEvents = new ArrayList<UserEvent>();
                ArrayList<UserEvent> achievements = new ArrayList<UserEvent>();
                // Sentinels that the first Math.min and Math.max calls replace with real event
                // times.
                long firstTime = Long.MAX_VALUE;
                long lastTime = Long.MIN_VALUE;

                JBLog.debug(logTag, "Size of result is : " + result.size());
                for (int i = 0; i < result.size(); i++) {

                    UserEvent u = result.get(i);
                    // Each type 4 event with steps replaces currentWorkout, so the last such one in
                    // the result decides. One with zero steps is skipped.
                    switch(Common.eventTypeToId(u.type))
                    {
                        // This case has no break after the assignment, so a workout with steps
                        // falls through into case 1 and is also added to the timeline and widens
                        // the span; a zero-step workout leaves the switch before that and is not
                        // counted at all.
                        case 4:
                        {
                            // Skip a workout without steps
                            if (((Workout) u).details.steps == 0) {
                                break;
                            }
                            currentWorkout = (Workout) u;
                        }
                        case 1:
                        {
                            firstTime = Math.min(firstTime, u.time_created);
                            lastTime = Math.max(lastTime, u.time_completed);
                            timelineEvents.add(u);
                            break;
                        }

                        case 13:
                            // Only achievements with sub_type 101 or 1 widen the span and are
                            // kept; other achievements and any other event ids are ignored.
                            if ((((Achievement)u).sub_type.intValue() == 101 || ((Achievement)u).sub_type.intValue() == 1))
                            {
                                firstTime = Math.min(firstTime, u.time_created);
                                lastTime = Math.max(lastTime, u.time_completed);
                                achievements.add(u);
                            }
                            break;
                    }
                }

                // If we've got a workout, display it
                if (currentWorkout != null) {

                    // The dashboard tasks start only when the feature flag is enabled.
                    if (Features.getFeatures().isEnabled("daily_dashboard")) {
                        loadDashboard();
                    }

                    // Stretch the workout over the whole timeline span
                    currentWorkout.time_created = firstTime;
                    currentWorkout.time_completed = lastTime;

                    // update the goals
                    Score score = Score.getScore(date);
                    // When no score exists for the date, null is passed instead of a stored goal.
                    currentWorkout.goals.steps = ScoreUtils.MoveGoal.stepsGoalOrDefault(score != null ? score.move.goals.steps[1] : null);

                    // display the workout.
                    activity.displayWorkout(currentWorkout);

                    // Get snapshots to display breakdown
                    WorkoutRequest.GetMoveSnapshot snapShotTask = new WorkoutRequest.GetMoveSnapshot(activity, currentWorkout, new MoveSnapshotHandler(activity));
                    // The tag lets MoveSnapshotHandler get back this same workout object and
                    // attach snapshots to it.
                    snapShotTask.setTag(currentWorkout);
                    snapShotTask.enqueue();

                    // Setup the event timeline
                    WorkoutsTimeSummaryView timelineView = (WorkoutsTimeSummaryView) summaryView.findViewById(R.id.workouts_time_summary);
                    timelineView.populate(timelineEvents, firstTime, lastTime);
                   timelineView.setOnWorkoutClickListener(new WorkoutsTimeSummaryView.OnWorkoutClickListener() {
                        @Override
                        public void onWorkoutClick(View v, Workout workout) {
                            if (workout != null) {
                                activity.openWorkoutReview(workout);
                            }
                        }
                    });

                    // The list may be empty when no matching achievements were found.
                    activity.setRecordingEvents(achievements);

                    // launch task to get the complete workout details so we can update HR.
                    if (currentWorkout.xid !=  null)
                    {
                        WorkoutRequest.GetMove feedTask = new WorkoutRequest.GetMove(
                                activity, currentWorkout.xid, new TaskHandler<Workout>(activity) {

                            @Override
                            public void handleResult(Workout result, ArmstrongTask<Workout> task) {
                                activity.updateHrGraph(result);
                            }
                        });
                        feedTask.enqueue();
                    }
                }
                else
                {
                    // Reached when the result held no workout with steps.
                    activity.showBandSyncPrompt();
                }
            }
            else
            {
                // Reached when the events task returned no list.
                activity.showBandSyncPrompt();
            }
        }
    }

    /**
     * Attaches the fetched snapshots to the workout carried in the task tag and shows the
     * recording; a null result leaves the workout without snapshots and shows nothing.
     */
    private class MoveSnapshotHandler extends TaskHandler<WorkoutSnapshot[]> {
        public MoveSnapshotHandler(UpActivity activity) {
            super(activity);
        }

        @Override
        public void handleResult(WorkoutSnapshot[] result, ArmstrongTask<WorkoutSnapshot[]> task) {
            if (result != null) {
                Workout workout = (Workout) task.getTag();
                workout.snapshots = result;
                activity.showWorkoutRecording(workout);
            }
        }
    }

    /**
     * Shows the locally stored dashboard first, if any, and only after that read finishes creates
     * and enqueues the request for the date, whose non-null result replaces the stored one on
     * screen. Until the read finishes dashBoardRequest stays null, so a clear before then cancels
     * only the read.
     */
    private void loadDashboard() {
        // read local dashboard from db if available.
        dashBoardDbTask = new DashBoardrequest.GetDashBoardDB(activity, true, new TaskHandler<DailyDashBoard>(activity) {
            @Override
            public void handleResult(DailyDashBoard result, ArmstrongTask<DailyDashBoard> task) {
                if (result != null) {
                    activity.showDashboard(result);
                }

                // Then request the dashboard for the date
                dashBoardRequest = new DashBoardrequest.GetDashBoardRequest(activity, true, new TaskHandler<DailyDashBoard>(activity) {
                    @Override
                    public void handleResult(DailyDashBoard result, ArmstrongTask<DailyDashBoard> task) {
                        if (result != null) {
                            activity.showDashboard(result);
                        }
                    }
                },date, DashBoardrequest.dashboardEventType.TYPE_MOVE);

                dashBoardRequest.enqueue();
            }
        }, date, DashBoardrequest.dashboardEventType.TYPE_MOVE);
        dashBoardDbTask.enqueue();
    }

    /**
     * Each field is set to null after cancelling, so a second call finds nothing to cancel.
     */
    public void clear() {
        if (activitiesTask != null) {
            activitiesTask.cancel();
        }

        activitiesTask = null;

        if (dashBoardRequest != null) {
            dashBoardRequest.cancel();
        }
        dashBoardRequest = null;

        if (dashBoardDbTask != null) {
            dashBoardDbTask.cancel();
        }
        dashBoardDbTask = null;

        summaryView = null;
        date = null;

    }

    public void setView(View view){
        summaryView = view;
    }
}
