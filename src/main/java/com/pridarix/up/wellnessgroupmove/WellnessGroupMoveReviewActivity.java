/*
 * Shows the review screen for one wellness group move: onCreate queues a WellnessGroupMoveRequest
 * and, when mTaskHandler receives the result, stores it in mMove and showMove fills the detail
 * view and fades it in. Comment, sharing and menu callbacks from the base activity all read or
 * change the same mMove, so they rely on the request having finished first. The inner detail view
 * draws a vertical connector line over its inflated layout and keeps that line aligned with the
 * scroll position.
 */
package com.pridarix.up.wellnessgroupmove;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.WellnessGroupMoveRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.WellnessGroupMove;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.recordingviews.WellnessGroupMoveRecordingView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class WellnessGroupMoveReviewActivity extends AbstractDetailActivity {
    private static final String LOG_TAG = "armstrong.WellnessGroupMoveReviewActivity";

    /**
     * Multiplying a distance in meters by this factor gives miles; for example, 5000 m becomes
     * about 3.107 miles.
     */
    public static final double METERS_TO_MILES = .00062137119;

    /**
     * Holds the in-flight request; it is cleared once a result is handled or the activity is
     * destroyed, so onDestroy only cancels a request that is still pending.
     */
    private WellnessGroupMoveRequest mRequest;
    /**
     * Stays null until the request returns a move; onResume and onPrepareOptionsMenu check for
     * null, but the comment and sharing callbacks read it directly.
     */
    private WellnessGroupMove mMove;
    private WellnessGroupMoveDetailView mDetailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentVisible(true);

        mDetailView = new WellnessGroupMoveDetailView(this);
        // When there is no event id, no request is made and the detail view stays invisible.
        if (eventXid != null) {
            mRequest = new WellnessGroupMoveRequest(this, eventXid, mTaskHandler);
            mRequest.enqueue();
            setBackgroundRes(R.drawable.ts);
            setActionBarColorRes(R.color.eI);
        }

        // Starting fully transparent and invisible gives fadeIn its starting point for the alpha
        // animation to 1.
        mDetailView.setAlpha(0f);
        mDetailView.setVisibility(View.INVISIBLE);
        setDetailView(mDetailView);
    }

    @Override
    public void onContentChanged() {
        View rootView = findViewById(android.R.id.content).getRootView();
        WidgetUtil.applyDefaultTypeface(this, rootView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }

        mDetailView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-showing the cached move marks it viewed again and restarts the fade-in without a
        // second network request.
        if (mMove != null) {
            showMove(mMove);
        }
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        mMove.comments = comments;

        DetailViewCommentSectionView commentsSectionView = findViewById(R.id.hv);
        commentsSectionView.setComments(mMove.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return mMove.comments;
    }

    @Override
    protected String getCommentTarget() {
        return mMove.type;
    }

    @Override
    protected boolean isShared() {
        return mMove.shared;
    }

    @Override
    protected void refreshContent() {
        // Flips the cached sharing flag locally, so the menu icon chosen in onPrepareOptionsMenu
        // matches the new state without reloading the move.
        mMove.shared = !mMove.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        if (comment != null) {
            mMove.comments.addItem(comment);

            DetailViewCommentSectionView commentsSectionView = findViewById(R.id.hv);
            commentsSectionView.showOnlyComment(comment);
            mDetailView.scrollToBottom();
        }
    }

    private TaskHandler<WellnessGroupMove> mTaskHandler = new TaskHandler<WellnessGroupMove>(this) {

        @Override
        public void handleResult(WellnessGroupMove move, ArmstrongTask<WellnessGroupMove> task) {
            // Cancelled tasks and invalid-token responses are ignored entirely, and in that case
            // mRequest is left as it is.
            if (!task.isCancelled() &&
                    !Utils.handleInvalidToken(WellnessGroupMoveReviewActivity.this, task)) {

                if (move != null) {
                    mMove = move;
                    showMove(mMove);
                } else {
                    if (!((ArmstrongRequest)task).isSuccessful()) {
                        NoNetworkDialog.showIfNeeded(WellnessGroupMoveReviewActivity.this, true);
                    }

                    finish();
                }

                mRequest = null;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.o, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For a logged-in user, the visibility item's icon reflects mMove.shared once the move has
        // loaded; for anyone else the item is hidden.
        if (isLoggedInUser) {
            if (mMove != null) {
                if (mMove.shared) {
                    menu.findItem(R.id.Ea).setIcon(R.drawable.jI);
                } else {
                    menu.findItem(R.id.Ea).setIcon(R.drawable.jJ);
                }
            }
        } else {
            menu.findItem(R.id.Ea).setVisible(false);
        }

        JBLog.debug(LOG_TAG, "hiding log workout");
        // This item is hidden every time the menu is prepared.
        menu.findItem(R.id.Ec).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Ec:
                JBLog.debug(LOG_TAG, "log workout clicked");
                // Forwards the days-back extra to the workout setup screen (0 when absent), then
                // closes this screen so back does not return here.
                Intent intent = new Intent(this, WorkoutSetupActivity.class);
                intent.putExtra("extra_param_days_back", getIntent().getIntExtra
                        ("extra_param_days_back", 0));
                startActivity(intent);
                finish();
                return true;
            case R.id.Ea:
                showVisibilityDialog(mMove.shared, mMove.xid);
                return true;
            case R.id.DY:
                return true;
            default:
                // When this activity is alone in its task, the home activity is started before the
                // base handling runs, so leaving this screen lands on home instead of ending the
                // task.
                if (isTaskRoot()) {
                    JBLog.debug(LOG_TAG, "Go To Home Fragment");
                    final Intent hfIntent = new Intent(this, HomeFragmentActivity.class);
                    startActivity(hfIntent);
                }
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the detail layout into itself and paints a 1dp vertical line between the chart
     * views on top of the children, offset by the scroll view's current scroll.
     */
    private class WellnessGroupMoveDetailView extends LinearLayout {
        ScrollView scrollView;
        float strokeWidth;
        Paint linePaint;
        int vLineTop;
        int vLineLeft;


        public WellnessGroupMoveDetailView(Context context) {
            super(context);

            WidgetUtil.inflateWithFont(getContext(), R.layout.hC, this);
            WidgetUtil.applyCustomFont(findViewById(R.id.ce));
            WidgetUtil.applyCustomFont(findViewById(R.id.adO));
            WidgetUtil.applyCustomFont(findViewById(R.id.adD));
            WidgetUtil.applyCustomFont(findViewById(R.id.adA));
            WidgetUtil.applyCustomFont(findViewById(R.id.adH));
            WidgetUtil.applyCustomFont(findViewById(R.id.adI));
            WidgetUtil.applyCustomFont(findViewById(R.id.adL));

            // LinearLayout skips its own drawing by default; clearing that flag lets the
            // overridden draw run and paint the connector line.
            setWillNotDraw(false);


            scrollView = findViewById(R.id.IB);

            // Converts 1dp to pixels for the current screen density, so the line keeps the same
            // physical thickness on every display.
            strokeWidth = TypedValue.applyDimension(TypedValue
                    .COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(strokeWidth);
        }

        public void reset() {

        }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // Origin of the vertical connector line, summed over the nested containers
            View view = findViewById(R.id.jB);
            vLineTop = view.getTop();
            vLineLeft = view.getLeft();
            view = findViewById(R.id.jC);
            vLineTop += view.getTop();
            vLineLeft += view.getLeft();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            View chart = findViewById(R.id.B);
            View leftChart = findViewById(R.id.C);

            // Subtracting the scroll offset makes the line move with the scrolled content; the
            // offsets from onLayout do not change when scrolling.
            int top = vLineTop - scrollView.getScrollY();
            int left = vLineLeft;


            linePaint.setColor(Color.rgb(227, 226, 224));
            int pad = findViewById(R.id.adF).getHeight();
            // The line is centred on the chart's width, starts below the adF view's height and
            // extends by leftChart's bottom; for example, with left 40, a chart 100 wide, top 200,
            // pad 30 and bottom 500, it runs at x 90 from y 230 to 730.
            canvas.drawLine(left + chart.getWidth() / 2, top + pad, left + chart.getWidth() / 2,
                    top + pad + leftChart.getBottom(), linePaint);
        }

        public void scrollToBottom() {
            // The delay lets the newly shown comment be laid out before fullScroll works out where
            // the bottom is.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);

                }
            }, 300);
        }
    }

    private void fadeIn() {

        mDetailView.setVisibility(View.VISIBLE);
        // The detail view fades in over one second, and the window background is switched only
        // once the animation ends.
        mDetailView.animate().alpha(1.0f).setDuration(1000).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setBackgroundRes(R.color.bm);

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
     * Marks the move viewed, swaps the loading content for the detail view, and fills every field
     * from mMove; the parameter itself is not read, and callers pass mMove.
     */
    void showMove(WellnessGroupMove move) {
        markViewed();
        setContentVisible(false);
        fadeIn();

        // A delta of zero counts as non-negative and gets the same icon as an increase.
        if (mMove.delta < 0) {
            ImageView iv = findViewById(R.id.adK);
            iv.setImageResource(R.drawable.Fq);
        } else {
            ImageView iv = findViewById(R.id.adK);
            iv.setImageResource(R.drawable.Fr);
        }
        // All dates on this screen are formatted against this fixed zone's display name, whatever
        // the device's zone.
        TimeZone myTimeZone = TimeZone.getTimeZone("America/Los_Angeles");

        setActionBarTitle(getString(R.string.Xh,
                Utils.formatDayLabel(mMove.time_started, myTimeZone.getDisplayName()),
                Utils.formatDayLabel(mMove.time_ended, myTimeZone.getDisplayName())));

        SimpleDateFormat df = new SimpleDateFormat("EEEE");

        String startDay = Utils.formatDate(mMove.time_started, myTimeZone.getDisplayName(), df);
        String endDay = Utils.formatDate(mMove.time_ended, myTimeZone.getDisplayName(), df);

        TextView start = findViewById(R.id.adM);
        start.setText(startDay);

        TextView end = findViewById(R.id.adE);
        end.setText(endDay);

        TextView groupName = findViewById(R.id.adP);
        // The same group name fills two labels through different string templates.
        groupName.setText(getString(R.string.Xr, mMove.group_name));

        TextView groupNameUnder = findViewById(R.id.ce);
        groupNameUnder.setText(getString(R.string.Xc, mMove.group_name));

        // The integer formatter rounds the average and adds locale grouping separators, for
        // example 12345.6 becomes "12,346" in an English locale.
        NumberFormat n = NumberFormat.getIntegerInstance();

        String tmp = n.format(mMove.average);
        TextView avg = findViewById(R.id.adO);
        avg.setText(tmp);

        double miles = mMove.distance * METERS_TO_MILES;
        // Shows at most two decimals and drops trailing zeros, so 3.10685 miles displays as "3.11"
        // and 2.0 miles as "2".
        DecimalFormat myFormatter = new DecimalFormat("#.##");
        tmp = myFormatter.format(miles);
        TextView dist = findViewById(R.id.adD);
        dist.setText(tmp);

        SimpleDateFormat shortDayFormat = new SimpleDateFormat("EEE");
        tmp = Utils.formatDate(mMove.best_day, myTimeZone.getDisplayName(), shortDayFormat);
        TextView day = findViewById(R.id.adA);
        day.setText(tmp);

        // The activity average is truncated to whole seconds before the hours and minutes are
        // split out.
        showElapsedTime((long)mMove.activity_average);

        tmp = String.valueOf(mMove.delta);
        TextView change = findViewById(R.id.adL);
        change.setText(tmp);

        WellnessGroupMoveRecordingView view = findViewById(R.id.adJ);
        view.setMove(mMove);

        setCommentInputVisible(false);
    }

    /**
     * Splits seconds into hours and whole minutes, dropping leftover seconds, and shows the
     * hours-and-minutes group when there is at least one hour and the minutes-only group
     * otherwise. For example, 5400 gives 1 h 30 min and 2700 gives 45 min.
     */
    public void showElapsedTime(long elapsedTimeInSeconds) {
        // A negative value is logged and leaves the previously shown time untouched.
        if (elapsedTimeInSeconds < 0) {
            JBLog.error(LOG_TAG, "invalid value for wellness group move details screen distance");
            return;
        }

        long hours = TimeUnit.SECONDS.toHours(elapsedTimeInSeconds);
        // Once the whole hours are removed, what is left is less than 3600 seconds, so minutes
        // always falls between 0 and 59.
        long remainingSeconds = (hours > 0) ?
                elapsedTimeInSeconds - TimeUnit.HOURS.toSeconds(hours) : elapsedTimeInSeconds;
        long minutes = TimeUnit.SECONDS.toMinutes(remainingSeconds);

        if (hours == 0) {
            findViewById(R.id.adH).setVisibility(View.GONE);
            findViewById(R.id.adI).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adH).setVisibility(View.VISIBLE);
            findViewById(R.id.adI).setVisibility(View.GONE);
        }

        if (hours == 0) {
            TextView minTextView = findViewById(R.id.adz);
            minTextView.setText(String.valueOf(minutes));
        } else {
            TextView hourTextView = findViewById(R.id.adx);
            hourTextView.setText(String.valueOf(hours));
            TextView minTextView = findViewById(R.id.ady);
            minTextView.setText(String.valueOf(minutes));
        }
    }

    /**
     * Launches this screen from a fragment for a result, passing the event id under "event_xid".
     */
    public static void start(Fragment fragment, String eventXid, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), WellnessGroupMoveReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        fragment.startActivityForResult(intent, requestCode);
    }
}
