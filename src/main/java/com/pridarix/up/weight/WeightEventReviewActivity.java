/*
 * Shows one weight event in a detail screen, loading it in two steps before anything is drawn.
 * onCreate requests the event by eventXid; eventHandler stores it and requests the owner's whole
 * weight history; weightsHandler then decides whether the current user owns it, reveals the four
 * faded sections and calls showEvent. showEvent builds the graph, latest weight, change, body fat
 * and goal advice from the owner's stored weights, then sets up emotions and comments. The event
 * field is shared by the handlers, menu callbacks and comment hooks, and they read it as already
 * loaded.
 */
package com.pridarix.up.weight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.BodyEventRequest;
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.WeightRequest;
import com.pridarix.up.apps.AppLaunchActivity;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.recordingviews.WeightRecordingView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Displays a weight event based on the extra eventXid.  Allows user to delete the weight if it's theirs.
 */
public class WeightEventReviewActivity extends AbstractDetailActivity
{
    /**
     * Pounds of body weight per 3500 kcal. Used for both day and week estimates below; a
     * difference in kilograms is converted to pounds first.
     */
    private static final int CALORIES_PER_POUND = 3500;
    /**
     * Bounds for getDailyDeficit: the figure derived from BMR is clamped into 100..500 calories a
     * day.
     */
    private static final int MIN_DEFICIT = 100;
    private static final int MAX_DEFICIT = 500;
    public static final int DAYS_PER_WEEK = 7;
    /**
     * Half-width of the maintain band around the goal in showEvent, in the user's display unit (kg
     * or lb), so the band spans 20 units.
     */
    public static final int MAINTAIN_RANGE = 10;

    /**
     * Request code for editing this weight in LogWeightFragmentActivity; onActivityResult matches
     * on it.
     */
    public static final int REQUEST_EDIT_WEIGHT = 1000;
    /**
     * A BMR below this but at least 950 makes showEvent show the WO advice instead of a weekly
     * plan.
     */
    private static final float MIN_DIET_BMR = 1300.0F;
    private static final String TAG = WeightEventReviewActivity.class.getSimpleName();

    ///// Views / Fragments /////
    private BodyEventDetailView detailView;

    ///// Data /////
    private BodyEvent event;

    /**
     * Last step of loading: runs when the owner's weight history request completes, with the event
     * already set by eventHandler.
     */
    private TaskHandler<Boolean> weightsHandler = new TaskHandler<Boolean>(this)
    {
        @Override
        public void handleResult(final Boolean aResult, final ArmstrongTask<Boolean> task)
        {
            // A null result and an unsuccessful request differ only in the flag passed to
            // NoNetworkDialog; in both cases nothing is shown and the sections stay invisible.
            if (aResult == null)
            {
                NoNetworkDialog.showIfNeeded(WeightEventReviewActivity.this, false);
            }
            else
            {
                if (!((ArmstrongRequest) task).isSuccessful())
                {
                    NoNetworkDialog.showIfNeeded(WeightEventReviewActivity.this, true);
                }
                else
                {
                    // Ownership is decided here rather than in onCreate because the owner is known
                    // only once the event has loaded; invalidateOptionsMenu makes Android call
                    // onCreateOptionsMenu again so the owner menu appears.
                    if (event.user().xid.equals(User.getCurrent().xid))
                    {
                        isLoggedInUser = true;
                        invalidateOptionsMenu();
                    }
                    // The sections fade in only after both requests have succeeded.
                    setContentVisible(false);
                    fadeInViews();
                    showEvent(event);
                }
            }
        }
    };

    /**
     * First step of loading: receives the event fetched in onCreate.
     */
    private TaskHandler<BodyEvent> eventHandler = new TaskHandler<BodyEvent>(this) {
        @Override
        public void handleResult(BodyEvent event, ArmstrongTask<BodyEvent> task) {
            if (event == null) {
                // A null event always closes the screen; the no-network dialog is offered only
                // when the request itself failed.
                if (!((ArmstrongRequest) task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(WeightEventReviewActivity.this, true);
                }
                WeightEventReviewActivity.this.finish();
            } else {
                // Assigned before loadWeightHistory, which reads event.user_xid, and before
                // weightsHandler runs, which reads event.user().
                WeightEventReviewActivity.this.event = event;
                // Load all of the weight history for the specified user.
                loadWeightHistory();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set to true while loading and back to false just before the sections fade in.
        setContentVisible(true);
        JBLog.debug(TAG, "Body Event Xid is " + eventXid);

        detailView = new BodyEventDetailView(this);
        detailView.setVisibility(View.VISIBLE);
        // The four content sections start invisible (keeping their layout space) and are revealed
        // by fadeInViews once the data is ready.
        detailView.findViewById(R.id.Ly).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.jB).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.hw).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.hv).setVisibility(View.INVISIBLE);
        setBackgroundColor(getResources().getColor(R.color.dP));
        setStatusBarColor(getResources().getColor(R.color.da));
        setDetailView(detailView);

        // When an event is already present, both requests are skipped and it is shown at once;
        // otherwise the two-step load starts here.
        if (event != null)
        {
            setContentVisible(false);
            fadeInViews();
            showEvent(event);
        }
        else
        {
            // get the event
            final BodyEventRequest.GetBodyEventRequest getBodyEventRequest =
                    new BodyEventRequest.GetBodyEventRequest(this, eventXid, eventHandler);
            getBodyEventRequest.setTag(true);
            getBodyEventRequest.enqueue();
        }
    }

    @Override
    public void onResume()
    {
        JBLog.debug(TAG, "onResume()");
        super.onResume();

        // Logged on every resume, not only on first creation.
        SystemEvent.getPageViewEvent("WeightEventReviewActivity").save();
    }

    private void loadWeightHistory()
    {
        // Fetches every weight the event's owner logged; weightsHandler renders only after this
        // completes.
        new WeightRequest.GetAllWeightLogged(this, event.user_xid, weightsHandler).enqueue();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final boolean result = super.onCreateOptionsMenu(menu);
        // Only the owner gets the edit, visibility and delete menu; it appears after
        // weightsHandler sets isLoggedInUser and invalidates the menu.
        if (isLoggedInUser)
        {
            getMenuInflater().inflate(R.menu.k, menu);
            return true;
        }
        return result;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        detailView = null;
        event = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Before the event loads, or for another user's event, there is no owner menu item to
        // update.
        if (!isLoggedInUser || event == null)
        {
            return super.onPrepareOptionsMenu(menu);
        }
        // The visibility item's icon follows event.shared, which refreshContent flips.
        if (event.shared)
        {
            menu.findItem(R.id.Ea).setIcon(R.drawable.jI);
        }
        else
        {
            menu.findItem(R.id.Ea).setIcon(R.drawable.jJ);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // The event reaches the editor through the application's stash under the key "weight";
            // an OK result comes back through onActivityResult and closes this screen.
            case R.id.DZ:
                ArmstrongApplication.getInstance().stashValue("weight", event);
                LogWeightFragmentActivity.startLogWeightForResult(this, true, REQUEST_EDIT_WEIGHT);
                break;
            case R.id.Ea:
                showVisibilityDialog(this.event.shared, this.event.xid);
                break;
            // Delete returns true at once without the super call; the real work happens in the
            // confirmation dialog.
            case R.id.DY:
                showDeleteConfirmation();
                return result;
            default:
                break;
        }

        // For every other item, including the default case, the super result decides.
        return result && super.onOptionsItemSelected(item);
    }

    /**
     * Asks before deleting; only the positive button sends the delete request.
     */
    private void showDeleteConfirmation()
    {
        final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.aU);
        builder.setTitle(R.string.aV);
        builder.setPositiveButton(R.string.aZ,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        (new DeleteUserEvent.DeleteEvent(
                                WeightEventReviewActivity.this,
                                event,
                                new ArmstrongTask.OnTaskResultListener<Boolean>()
                                {
                                    @Override
                                    public void onResult(final Boolean aBoolean, final ArmstrongTask<Boolean> armstrongTask)
                                    {
                                        // A null result (the request did not complete) and false
                                        // are both treated as failure; the screen stays open and
                                        // shows a toast.
                                        if (aBoolean == null || !aBoolean)
                                        {
                                            Toast.makeText(WeightEventReviewActivity.this, R.string.aX, Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            finishWithEventXid();
                                        }
                                    }
                                }
                        )).enqueue();
                    }
                });
        // The negative button has no action of its own; the dialog just closes.
        builder.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
            }
        });
        builder.show();
    }




    private void fadeInViews()
    {
        fadeInView(R.id.Ly);
        fadeInView(R.id.jB);
        fadeInView(R.id.hw);
        fadeInView(R.id.hv);
    }

    /**
     * Alpha is set to 0 before the view is made visible, so it never shows at full opacity before
     * the one-second fade to 1 starts.
     */
    private void fadeInView(int id)
    {
        final View view = detailView.findViewById(id);
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(1000);
    }

    /**
     * Fills the detail screen. The graph, latest weight, change and goal texts come from the
     * event owner's stored weights; emotions and comments come from the event.
     */
    private void showEvent(final BodyEvent event)
    {
        markViewed();

        // App-written weights get a banner naming the app, with its logo fetched at the pixel size
        // of dimension dO; tapping it opens AppLaunchActivity with that app's xid.
        if (event.app_generated)
        {
            findViewById(R.id.C).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.aby)).setText(getResources().getString(R.string.WB, event.app.name));
            final ImageView imageView = (ImageView) findViewById(R.id.wg);
            final int size = (int) getResources().getDimension(R.dimen.dO);
            final String url = Utils.getModdedImageUrl(event.app.logo, size, size);
            ImageRequest.setImage(url, imageView);
            findViewById(R.id.C).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final Intent intent = new Intent(WeightEventReviewActivity.this, AppLaunchActivity.class);
                    intent.putExtra("xid", event.app.xid);
                    startActivity(intent);
                }
            });
        }

        // Another user's event gets a line built from the owner's first name.
        if (!isLoggedInUser)
        {
            ((TextView) findViewById(R.id.Xg)).setText(getString(R.string.aW, event.user().first));
        }

        setActionBarTitle(formatDateText(event.time_created, event.details.tz));
        final WeightRecordingView weightRecordingView = (WeightRecordingView) findViewById(R.id.adb);

        // Queried for the event's owner at the present time, in seconds.
        List<BodyEvent> graphEvents = BodyEvent.queryBodyEventsForWeightGraph(
                System.currentTimeMillis() / 1000L,
                event.user_xid);

        // After the reversal, the code treats index 0 as the earliest entry (start date label) and
        // the last index as the latest weight.
        Collections.reverse(graphEvents);

        // Without entries, the else branch puts the current time, in the device's time format, on
        // both date labels, and the weight, change and goal parts are skipped.
        if (graphEvents != null && graphEvents.size() > 0)
        {
            // The change text and its label are hidden (keeping their space) only when there is
            // exactly one graph entry, eventXid is set, and it differs from the current user's
            // xid.
            if (eventXid == null || User.getCurrent().xid.equals(eventXid) || graphEvents.size() != 1)
            {
                ((TextView) findViewById(R.id.VQ)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.abC)).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView) findViewById(R.id.VQ)).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.abC)).setVisibility(View.INVISIBLE);
            }

            ((TextView) findViewById(R.id.NH)).setText(Utils.formatDate(
                    graphEvents.get(0).time_created,
                    graphEvents.get(0).details.tz));
            ((TextView) findViewById(R.id.jr)).setText(Utils.formatDate(
                    graphEvents.get(graphEvents.size() - 1).time_created,
                    graphEvents.get(graphEvents.size() - 1).details.tz));

            weightRecordingView.setEvents(graphEvents);
            weightRecordingView.setVisibility(View.VISIBLE);

            // value is the latest weight in the current user's display unit, either kilograms as
            // stored or converted to pounds, and is shown to one decimal.
            final float value;
            String formattedValue;
            if (User.getCurrent().basic_info().isMetricUnit())
            {
                value = graphEvents.get(graphEvents.size() - 1).weight;
                formattedValue = String.format("%.1f", value);
                ((TextView) findViewById(R.id.WT)).setText(String.format(getString(R.string.Hf), formattedValue));
            }
            else
            {
                value = Common.kgToPounds(graphEvents.get(graphEvents.size() - 1).weight);
                formattedValue = String.format("%.1f", value);
                ((TextView) findViewById(R.id.WT)).setText(String.format(getString(R.string.Hg), formattedValue));
            }

            // The previous weight is the second-to-last entry, or the current user's profile
            // weight when only one entry exists, rounded in the same unit as value.
            final int previousRounded;
            if (graphEvents.size() == 1)
            {
                if (User.getCurrent().basic_info().isMetricUnit())
                {
                    previousRounded = Math.round(User.getCurrent().basic_info().weight());
                }
                else
                {
                    previousRounded = Math.round(Common.kgToPounds(User.getCurrent().basic_info().weight()));
                }

            }
            else if (User.getCurrent().basic_info().isMetricUnit())
            {
                previousRounded = Math.round(graphEvents.get(graphEvents.size() - 2).weight);
            }
            else
            {
                previousRounded = Math.round(Common.kgToPounds(graphEvents.get(graphEvents.size() - 2).weight));
            }
            final int currentRounded = Math.round(value);
            // The change is current minus previous in whole units, so a loss is negative. Example:
            // previous 180.4 lb rounds to 180 and latest 178.6 to 179, giving -(180 - 179) = -1,
            // shown as "-1.0".
            final float delta = -(float) (previousRounded - currentRounded);

            formattedValue = String.format("%.1f", delta);
            if (User.getCurrent().basic_info().isMetricUnit())
            {
                ((TextView) findViewById(R.id.abC)).setText(String.format(getString(R.string.Hf), formattedValue));
            }
            else
            {
                ((TextView) findViewById(R.id.abC)).setText(String.format(getString(R.string.Hg), formattedValue));
            }

            // A body fat of zero or less hides both its label and its value (GONE frees their
            // space); otherwise it is rounded, so 22.6 shows as "23%".
            if (graphEvents.get(graphEvents.size() - 1).body_fat <= 0)
            {
                findViewById(R.id.TC).setVisibility(View.GONE);
                findViewById(R.id.TB).setVisibility(View.GONE);
            }
            else
            {
                final String bodyFatStr = String.valueOf(Math.round(graphEvents.get(graphEvents.size() - 1).body_fat));
                ((TextView) findViewById(R.id.TB)).setText(bodyFatStr + "%");
                findViewById(R.id.TC).setVisibility(View.VISIBLE);
                findViewById(R.id.TB).setVisibility(View.VISIBLE);
            }

            final TextView subHead = (TextView) findViewById(R.id.adi);
            final TextView subTitle = (TextView) findViewById(R.id.adh);

            // Goal advice is only for the owner with weight tracking on; the labeled inner if
            // repeats the tracking check so that break goalSection leaves just this block.
            if (User.getCurrent().up_goals().body.weight_tracking && isLoggedInUser)
            {
                goalSection:
                if (User.getCurrent().up_goals().body.weight_tracking)
                {
                    final ImageView targetViewIcon = (ImageView) findViewById(R.id.adg);
                    targetViewIcon.setVisibility(View.VISIBLE);

                    subHead.setVisibility(View.VISIBLE);
                    subTitle.setVisibility(View.VISIBLE);

                    // The goal is in the display unit: metric keeps the stored kilograms
                    // unrounded, while imperial converts to pounds and rounds to a whole number.
                    final float unroundedGoalWeight;
                    if (User.getCurrent().basic_info().isMetricUnit())
                    {
                        unroundedGoalWeight = User.getCurrent().up_goals().body.weight;
                    }
                    else
                    {
                        unroundedGoalWeight = (float) Math.round(Common.kgToPounds(User.getCurrent().up_goals().body.weight));
                    }
                    // user is the current user, and this block is reached only when isLoggedInUser
                    // is set, so it is also the event's owner.
                    final User user = User.getCurrent();
                    // Leaving here skips only the goal section; the comment input, emotions and
                    // comments are still set up at the end of this method.
                    if (user.latest_weight_xid != null && !user.latest_weight_xid.equals(event.xid))
                    {
                        // don't show this on past weights.
                        break goalSection;
                    }

                    // The advice block B is shown only when the event is the user's latest weight
                    // or no latest weight xid is known.
                    findViewById(R.id.B).setVisibility(View.VISIBLE);


                    // Intents are compared by enum ordinal and the first matching branch wins, so
                    // a user losing weight who is already at or below the goal takes the maintain
                    // branch. Any other intent with value above the goal matches no branch, and
                    // the texts stay as they were.
                    if (User.getCurrent().up_goals().body.weight_intent == Utils.WeightGoalType.GAIN_WEIGHT.ordinal())
                    {
                        subHead.setText(R.string.WW);
                        subTitle.setText(R.string.WN);
                    }
                    // maintaining, or already at or below the goal
                    else if (User.getCurrent().up_goals().body.weight_intent == Utils.WeightGoalType.MAINTAIN_WEIGHT.ordinal() ||
                            value <= unroundedGoalWeight)
                    {
                        // The band is inclusive: with a goal of 150 lb, values from 140 to 160
                        // show the maintain texts, while 161 hides both texts and the target icon.
                        if (value > unroundedGoalWeight + MAINTAIN_RANGE || value < unroundedGoalWeight - MAINTAIN_RANGE)
                        {
                            subHead.setVisibility(View.GONE);
                            subTitle.setVisibility(View.GONE);
                            targetViewIcon.setVisibility(View.GONE);
                        }
                        else
                        {
                            subHead.setText(R.string.WZ);
                            subTitle.setText(R.string.WT);
                        }
                    }
                    // these charts assume they need to lose weight
                    else if (User.getCurrent().up_goals().body.weight_intent == Utils.WeightGoalType.LOSE_WEIGHT.ordinal())
                    {
                        // The daily BMR from the profile decides which advice follows.
                        final float bmr = User.getCurrent().basic_info().bmrDay();
                        String msg = null;
                        final String deficitVal = String.valueOf(getDailyDeficit());
                        final int daysLeft = estimateDaysToGoal(unroundedGoalWeight);
                        if (daysLeft > 7)
                        {
                            msg = getString(R.string.DI, (daysLeft / 7));
                        }
                        else
                        {
                            msg = getString(R.string.Du, daysLeft);
                        }

                        final String currentGoalWeight = formatWeight(
                                User.getCurrent().basic_info().isMetricUnit() ?
                                        Math.round(User.getCurrent().up_goals().body.weight) :
                                        Math.round(Common.kgToPounds(User.getCurrent().up_goals().body.weight)));
                        subHead.setText(R.string.WY);
                        // The checks run in order: underweight BMI first, then BMR under 950, then
                        // BMR under MIN_DIET_BMR. Only a BMR of at least 1300 with a BMI of 18.5
                        // or more reaches the weekly plan.
                        if (user.basic_info().bmi() < 18.5) // underweight BMI
                        {
                            subTitle.setText(getString(R.string.WP));
                        }
                        else if (bmr < 950)
                        {
                            subTitle.setText(getString(R.string.WR));
                        }
                        else if (bmr < MIN_DIET_BMR)
                        {
                            subTitle.setText(getString(R.string.WO));

                        }
                        else
                        {
                            // This adjustment is the daily calorie figure that is both shown in
                            // the text and used as the divisor of the calorie total for numWeeks.
                            final int adjusment = WeightUtils.clampAdjustment(bmr);
                            final int numWeeks;
                            final String labelUnitType;

                            // Both branches compute numWeeks from the difference in pounds;
                            // the metric one converts its kilograms first.
                            if (user.basic_info().metric() != 0)
                            {
                                // Example: value 80, goal 75, adjustment 500 gives about 11 lb *
                                // 3500 / 500 = 77 days, and 77 / 7 = 11 weeks. The division by 7
                                // is integer division.
                                numWeeks = Math.round(Math.round(Common.kgToPounds(value - unroundedGoalWeight) * CALORIES_PER_POUND / adjusment) / 7);
                                labelUnitType = getResources().getString(R.string.gu);
                            }
                            else
                            {
                                numWeeks = Math.round(Math.round((value - unroundedGoalWeight) * CALORIES_PER_POUND / adjusment) / 7);
                                labelUnitType = getResources().getString(R.string.gt);
                            }

                            // The goal is cast to int, so a metric goal of 72.6 shows as 72; the
                            // string resource is parsed as HTML.
                            subTitle.setText(Html.fromHtml(getString(R.string.WS,
                                    adjusment,
                                    (int) unroundedGoalWeight,
                                    labelUnitType,
                                    numWeeks)));

                        }
                    }
                }

            }
            else if (isLoggedInUser && User.getCurrent().latest_weight_xid != null && User.getCurrent().latest_weight_xid.equals(event.xid))
            {
                findViewById(R.id.B).setVisibility(View.VISIBLE);
                subTitle.setText(getString(R.string.WU));
                subHead.setText(getString(R.string.WX));
            }
        }
        else
        {
            ((TextView) findViewById(R.id.NH)).setText(android.text.format.DateFormat.getTimeFormat(this).format(Calendar.getInstance().getTimeInMillis()));
            ((TextView) findViewById(R.id.jr)).setText(android.text.format.DateFormat.getTimeFormat(this).format(Calendar.getInstance().getTimeInMillis()));
        }

        // The comment input, emotions and comments are set up whether or not the weight data or
        // the goal section ran.
        setCommentInputVisible(true);

        // Emotions are filled only when at least one item exists; otherwise that section is left
        // as it was.
        if (event.emotions != null && event.emotions.items != null && event.emotions.items.size() > 0)
        {
            ((DetailViewEmotionSectionView) findViewById(R.id.hw)).setEmotions(
                    event.emotions,
                    10,
                    this);
        }

        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(event.comments);
    }

    /**
     * Appends the metric or imperial unit string to a whole-number weight.
     */
    private String formatWeight(final int weight)
    {
        return weight + " " +
                (User.getCurrent().basic_info().isMetricUnit() ?
                        getString(R.string.aT) :
                        getString(R.string.aS));
    }

    /**
     * Days to reach the goal at the daily deficit, or 0 unless the intent is LOSE_WEIGHT. The
     * present weight is the profile weight in whole pounds, and 3500 / deficit is integer
     * division. Example: profile 200 lb, goal 180 and deficit 500 give 20 * 7 = 140 days; a
     * deficit of 300 uses 11, not 11.67.
     */
    private int estimateDaysToGoal(float unroundedGoalWeight)
    {
        final User.UpGoals goals = User.getCurrent().up_goals();
        if (User.getCurrent().basic_info().isMetricUnit())
        {
            unroundedGoalWeight = Common.poundsToKg(unroundedGoalWeight);
        }

        final int presentWeight = Math.round(Common.kgToPounds(User.getCurrent().basic_info().weight()));
        if (Utils.WeightGoalType.values()[goals.body.weight_intent] == Utils.WeightGoalType.LOSE_WEIGHT)
        {
            return (int) Math.ceil((Math.abs(presentWeight - unroundedGoalWeight)) * (CALORIES_PER_POUND / getDailyDeficit()));
        }
        return 0;
    }

    /**
     * BMR minus 1200, truncated to int and clamped: a BMR of 1450 gives 250, 1900 gives 500
     * (capped), and 1250 gives 100 (floored).
     */
    private int getDailyDeficit()
    {
        final int bmr = (int) (User.getCurrent().basic_info().bmrDay() - 1200);
        if (bmr > MAX_DEFICIT)
        {
            return MAX_DEFICIT;
        }
        else if (bmr < MIN_DEFICIT)
        {
            return MIN_DEFICIT;
        }
        return bmr;
    }

    /**
     * Like launchFromFragment, but also sets extra_bool_open_comment to true; the result goes back
     * to the fragment under requestCode.
     */
    public static void launchWithCommentFromFragment(Fragment fragment, String xid, int requestCode)
    {
        Intent intent = new Intent(fragment.getActivity(), WeightEventReviewActivity.class);
        intent.putExtra("event_xid", xid);
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Every launcher passes the event's xid under the key "event_xid".
     */
    public static void launchFromFragment(Fragment fragment, String xid, int requestCode)
    {
        Intent intent = new Intent(fragment.getActivity(), WeightEventReviewActivity.class);
        intent.putExtra("event_xid", xid);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchFromActivity(Activity activity, String xid, int requestCode)
    {
        Intent intent = new Intent(activity, WeightEventReviewActivity.class);
        intent.putExtra("event_xid", xid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the screen without asking for a result, so the caller gets no RESULT_OK after an
     * edit.
     */
    public static void launchFromContext(Context context, String xid)
    {
        Intent intent = new Intent(context, WeightEventReviewActivity.class);
        intent.putExtra("event_xid", xid);
        context.startActivity(intent);
    }

    @Override
    protected void refreshContent()
    {
        // Flips only the local flag; onPrepareOptionsMenu picks the visibility icon from it.
        event.shared = !event.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment)
    {
        // A null comment is ignored; otherwise it is added to the event's list, shown alone in the
        // section, and the page scrolls down to it.
        if (comment != null)
        {
            event.comments.addItem(comment);
            ((DetailViewCommentSectionView) findViewById(R.id.hv)).showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments)
    {
        // Replaces the event's list, so getComments and later postings use the loaded one.
        event.comments = comments;
        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(event.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments()
    {
        return event.comments;
    }

    @Override
    protected String getCommentTarget()
    {
        return event.type;
    }

    @Override
    protected boolean isShared()
    {
        // Reports the user's body-sharing setting, not this event's shared flag.
        return User.getCurrent().share_body();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case REQUEST_EDIT_WEIGHT:
            {
                // A saved edit passes RESULT_OK on to this screen's caller and closes it; a
                // cancelled edit leaves the screen open.
                if (resultCode == RESULT_OK)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Root view of the detail screen: it inflates layout ie into itself and keeps the scroll view
     * that scrollToBottom uses.
     */
    private class BodyEventDetailView extends LinearLayout
    {
        ScrollView scrollView;

        @SuppressLint("WrongViewCast")
        public BodyEventDetailView(Context context)
        {
            super(context);
            WidgetUtil.inflateWithFont(getContext(), R.layout.ie, this);
            WidgetUtil.applyCustomFont(findViewById(R.id.IB));
            // LinearLayout skips onDraw by default; this turns drawing on.
            setWillNotDraw(false);
            scrollView = (ScrollView) findViewById(R.id.IB);
        }

        public void scrollToBottom()
        {
            // Waits 300 ms before fullScroll(FOCUS_DOWN), which scrolls to the bottom of whatever
            // content has been laid out by then.
            scrollView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 300l);
        }
    }

    ;
}
