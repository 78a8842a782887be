/*
 * Shows one pledge: a circular progress view or a success image with particles and confetti, a
 * strip of logged meals, a row of schedule days, text content, emotions and comments. onCreate
 * builds a hidden detail view, binds the views, and styles the screen from the category and type,
 * taking any missing ones from the stored pledge for eventXid. Each onResume fetches the pledge
 * again, and bindPledge rebuilds the dynamic rows from the result, or from the stored pledge when
 * nothing comes back, then the content fades in. The loaded pledge field then backs the options
 * menu, the sharing toggle and the comment callbacks.
 */
package com.pridarix.up.pledge;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.eat.EatFragmentActivity;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.PledgeCircularProgressView;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.Utils;
import com.plattysoft.leonids.ParticleSystem;

/**
 * Shows the progress and details of a pledge.
 */
public class PledgeProgressActivity extends AbstractDetailActivity {

    /**
     * Intent key for the category: start and startForResult put it, and onCreate reads it back.
     */
    public static final String CATEGORY_EXTRA = "category";
    /**
     * As a date pattern this is a 12-hour time with an AM/PM marker, e.g. 07:05 PM, used for each
     * logged meal.
     */
    public static final String TIME_FORMAT = "hh:mm a";

    private static final String TAG = PledgeProgressActivity.class.getName();
    /**
     * Used when the add-meal tile opens meal entry. Coming back resumes this activity, and
     * onResume reloads the pledge, so the new meal shows up.
     */
    private static final int REQUEST_CODE_ADD_MEAL = 1;

    @InjectView(R.id.Ft)
    HorizontalScrollView mealsLoggedScrollView;

    @InjectView(R.id.NP)
    ImageView confettiBg;

    @InjectView(R.id.u)
    RelativeLayout pledgeDetailLayout;

    @InjectView(R.id.RX)
    Toolbar toolbar;

    @InjectView(R.id.FD)
    TextView pledgeTitle;

    @InjectView(R.id.FB)
    TextView pledgeSubTitle;

    @InjectView(R.id.Bo)
    TextView mMsgTitle;

    @InjectView(R.id.Bm)
    TextView mMsgBody;

    @InjectView(R.id.Fz)
    LinearLayout scheduleContent;

    @InjectView(R.id.Ff)
    ImageView successImage;

    @InjectView(R.id.Fx)
    TextView scheduleTitle;

    /**
     * Holds the scroll view and the progress view. It is built in onCreate and handed to the base
     * class through setDetailView.
     */
    private PledgeDetailView detailView;

    /**
     * The pledge last bound. It stays null until the first load finishes, and the menu and comment
     * overrides read it.
     */
    private Pledge pledge;

    private String category;
    /**
     * Not read from the intent; it is only filled from the stored pledge in onCreate.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isPledge = true;
        JBLog.debug(TAG, "onCreate");
        category = getIntent().getStringExtra(CATEGORY_EXTRA);
        setContentVisible(true);

        // Starts invisible and fully transparent. showContent makes it visible and fades it in
        // once a pledge is bound, so empty views are not shown first.
        detailView = new PledgeDetailView(this);
        detailView.setVisibility(View.INVISIBLE);
        detailView.setAlpha(0);
        setDetailView(detailView);

        // Every bound id is required, so injection must run after the views are in the hierarchy;
        // here it follows setDetailView.
        ButterKnife.inject(this);

        applyToolbarStyle(toolbar, R.string.VS, R.color.hq, R.drawable.cY, false);

        mealsLoggedScrollView.setHorizontalScrollBarEnabled(false);

        // fill in the category and type from the pledge looked up by event xid
        if (category == null || type == null) {
            // type is still null at this point, so this lookup runs on every create. Each value is
            // taken only if it is still missing and the stored pledge has one: an intent category
            // of "eat" is kept, while type comes from the pledge.
            Pledge p = Pledge.getPledge(eventXid);
            if (category == null && (p != null && p.category != null)) {
                category = p.category;
            }
            if (type == null && (p != null && p.type != null)) {
                type = p.type;
            }
        }

        // Styling runs only here. A category taken later from the loaded pledge does not restyle
        // the screen.
        applyCategoryStyle(category, type);
        applyFonts();
    }

    private void applyFonts() {
        setCommentInputVisible(true);

        FontUtil.setMediumFont(pledgeTitle);
        FontUtil.setMediumFont(pledgeSubTitle);
        FontUtil.setMediumFont(mMsgTitle);
        FontUtil.setMediumFont(mMsgBody);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JBLog.debug(TAG, "onResume");
        // Reloads on every resume, including the return from meal entry, so new meals and progress
        // appear.
        loadPledge();
    }

    private void applyCategoryStyle(String category, String type) {
        // 0 means no styling. Only category "eat" with type "pledge_calorie", both compared
        // ignoring case, colors the toolbar and status bar and picks a background. Any other pair,
        // or a null value, keeps the layout's own background.
        int background = 0;
        if (category != null) {
            if (category.equalsIgnoreCase("eat") && type != null && type.equalsIgnoreCase("pledge_calorie")) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.fn));
                setStatusBarColor(ContextCompat.getColor(this, R.color.fn));
                background = R.drawable.ye;
            }
        }

        if (background > 0) {
            pledgeDetailLayout.setBackgroundResource(background);
        }
    }

    private void loadPledge() {
        // The handler runs once the request finishes and decides what gets bound.
        PledgeRequest.GetPledgeRequest request = new PledgeRequest.GetPledgeRequest(this, eventXid, new TaskHandler<Pledge>(this) {
            @Override
            public void handleResult(Pledge pledge, ArmstrongTask<Pledge> task) {
                // When the token is invalid the helper deals with it and nothing is bound.
                if (!Utils.handleInvalidToken(PledgeProgressActivity.this, task)) {
                    if (pledge == null) {
                        // no pledge returned, fall back to the one looked up by event xid
                        PledgeProgressActivity.this.pledge = Pledge.getPledge(eventXid);
                        // With neither a fetched nor a stored pledge, only the no-network dialog
                        // is offered and the detail view stays hidden.
                        if (PledgeProgressActivity.this.pledge != null) {
                            // Both branches run the same steps in order: take the category, switch
                            // off the base content state, bind, then fade in.
                            category = PledgeProgressActivity.this.pledge.category;
                            setContentVisible(false);
                            bindPledge(PledgeProgressActivity.this.pledge);
                            showContent();
                        } else {
                            NoNetworkDialog.showIfNeeded(PledgeProgressActivity.this, true);
                        }
                    } else {
                        PledgeProgressActivity.this.pledge = pledge;
                        category = PledgeProgressActivity.this.pledge.category;
                        setContentVisible(false);
                        bindPledge(PledgeProgressActivity.this.pledge);
                        showContent();
                    }
                }
            }
        });
        request.enqueue();
    }

    /**
     * The meal and schedule rows are rebuilt from scratch on each call, so repeated resumes never
     * duplicate items. A stored pledge carries no user: it is the current user's.
     */
    private void bindPledge(Pledge pledge) {
        if (pledge != null) {

            // A pledge with no user, or whose user xid matches the current user, counts as the
            // viewer's own. It gets the own-schedule title, sets isLoggedInUser for the menu and
            // logs the my_detail view; otherwise the title uses the owner's first name.
            if (pledge.user == null || pledge.user.xid.equals(User.getCurrent().xid)) {
                scheduleTitle.setText(R.string.Rc);
                isLoggedInUser = true;
                SystemEvent.pledgePageViewEvent("android.pledge.my_detail", pledge);
            } else {
                scheduleTitle.setText(getString(R.string.Ra, pledge.user.first));
                SystemEvent.pledgePageViewEvent("android.pledge.detail", pledge);
            }

            // The goal counts as reached when value is at least goal. A value of 3 against a goal
            // of 3 hides the progress view and plays the success image, particles and confetti. A
            // value of 2 against 3 shows 2 of 3 on the progress view and hides the confetti.
            if (pledge.value >= pledge.goal) {
                detailView.progressView.setVisibility(View.GONE);
                successImage.setImageResource(R.drawable.yk);
                successImage.setVisibility(View.VISIBLE);
                showSuccessAnimation();
                showConfetti();
            } else {
                successImage.setVisibility(View.GONE);
                detailView.progressView.setVisibility(View.VISIBLE);
                detailView.updateProgress(pledge.value, pledge.goal);
                hideConfetti();
            }

            LinearLayout mealRow = new LinearLayout(this);

            mealRow.setOrientation(LinearLayout.HORIZONTAL);

            // The add-meal tile is built from a null time series and goes first, only on the
            // viewer's own pledge.
            if (pledge.user == null || pledge.user.xid.equals(User.getCurrent().xid)) {
                mealRow.addView(createMealItem(null));
            }

            if (pledge.timeseries_data != null) {
                for (Pledge.TimeSeries timeSeries : pledge.timeseries_data) {
                    mealRow.addView(createMealItem(timeSeries));
                }
            }

            // Clearing first keeps a single row in the scroll view, since a HorizontalScrollView
            // accepts only one direct child.
            mealsLoggedScrollView.removeAllViews();
            mealsLoggedScrollView.addView(mealRow);

            LinearLayout scheduleRow = new LinearLayout(this);
            ViewGroup.LayoutParams thsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scheduleRow.setLayoutParams(thsParams);
            scheduleRow.setGravity(Gravity.CENTER_HORIZONTAL);
            scheduleRow.setOrientation(LinearLayout.HORIZONTAL);
            // With weightSum 3 and each item at width 0 and weight 1, every schedule item takes
            // one third of the row width.
            scheduleRow.setWeightSum(3f);

            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            itemParams.weight = 1f;

            // Day labels are 1-based: the first schedule gets index 1.
            int i = 1;
            if (pledge.schedule != null) {
                for (Pledge.Schedule schedule : pledge.schedule) {
                    View item = createScheduleItem(schedule, i);
                    item.setLayoutParams(itemParams);
                    scheduleRow.addView(item);
                    i++;
                }
            }

            scheduleContent.removeAllViews();
            scheduleContent.addView(scheduleRow);

            // Without content, the four text views keep whatever they showed before.
            if (pledge.content != null) {
                pledgeTitle.setText(pledge.content.detail_title);
                pledgeSubTitle.setText(pledge.content.detail_subtitle);
                mMsgTitle.setText(pledge.content.detail_status);
                mMsgBody.setText(pledge.content.detail_body);
            }

            // The emotion section is filled only when there is at least one emotion, while the
            // comment section is set on every bind.
            if(pledge.emotions != null && pledge.emotions.items != null && pledge.emotions.items.size() > 0){
                DetailViewEmotionSectionView emotionSectionView = (DetailViewEmotionSectionView) findViewById(R.id.hw);
                emotionSectionView.setEmotionsForActivity(pledge.emotions, 14, PledgeProgressActivity.this, pledge.category);
            }

            DetailViewCommentSectionView commentSectionView = (DetailViewCommentSectionView) findViewById(R.id.hv);
            commentSectionView.setComments(pledge.comments);

            // Runs onPrepareOptionsMenu again so the visibility icon and the owner-only items
            // follow the pledge just bound.
            invalidateOptionsMenu();
        }
    }

    /**
     * Picks one of four looks. A schedule within a day is checked first, whatever its status, and
     * shows the remaining time in the accent color. Otherwise the status, compared ignoring case,
     * selects the completed icon, the incomplete icon, or a default icon for any other value, each
     * titled with the day index.
     */
    private View createScheduleItem(Pledge.Schedule schedule, int index) {
        View v = FontUtil.inflate(this, R.layout.fZ, null);
        ImageView scheduleStatus = (ImageView) v.findViewById(R.id.IP);
        TextView scheduleDayTitle = (TextView) v.findViewById(R.id.IR);
        TextView scheduleDayText = (TextView) v.findViewById(R.id.IQ);

        FontUtil.setMediumFont(scheduleDayTitle);
        FontUtil.setMediumFont(scheduleDayText);

        if (PledgeUtils.isWithinDay(schedule.date)) {
            scheduleStatus.setImageResource(R.drawable.mJ);
            String time = PledgeUtils.getTimeRemainingText(schedule.date, this);

            // When no remaining-time text comes back, the title keeps the layout's text.
            if (time != null) {
                scheduleDayTitle.setText(time);
            }

            scheduleDayTitle.setTextColor(ContextCompat.getColor(this, R.color.fn));
            scheduleDayText.setText(R.string.Rb);
        } else if (schedule.status.equalsIgnoreCase("completed_active") || schedule.status.equalsIgnoreCase("completed_expired")) {
            scheduleStatus.setImageResource(R.drawable.mK);
            scheduleDayTitle.setText(getResources().getString(R.string.QY, index));
            scheduleDayTitle.setTextColor(ContextCompat.getColor(this, android.R.color.black));

        } else if (schedule.status.equalsIgnoreCase("incomplete_pending_data") || schedule.status.equalsIgnoreCase("incomplete_expired")) {
            scheduleStatus.setImageResource(R.drawable.mI);
            scheduleDayTitle.setText(getResources().getString(R.string.QY, index));
            scheduleDayTitle.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        } else {
            scheduleStatus.setImageResource(R.drawable.mH);
            scheduleDayTitle.setText(getResources().getString(R.string.QY, index));
            scheduleDayTitle.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }

        return v;
    }

    /**
     * A null time series builds the add-meal tile with its own placeholder and label. Otherwise
     * the image goes to one of two image views, depending on whether the entry has an image, and
     * the timestamp is formatted with TIME_FORMAT.
     */
    private View createMealItem(final Pledge.TimeSeries timeSeries) {
        View v = FontUtil.inflate(this, R.layout.fY, null);
        TextView mealTime = (TextView) v.findViewById(R.id.zP);
        FontUtil.setMediumFont(mealTime);

        if (timeSeries != null) {
            ImageView img;
            if (timeSeries.image != null) {
                img = (ImageView) v.findViewById(R.id.zA);
            } else {
                img = (ImageView) v.findViewById(R.id.zz);
            }
            ImageRequest.setImage(timeSeries.image, img, R.drawable.mG);

            mealTime.setText(TimeUtils.formatTime(timeSeries.timestamp, TIME_FORMAT));
        } else {
            ImageView img = (ImageView) v.findViewById(R.id.zz);
            ImageRequest.setImage(null, img, R.drawable.mF);
            mealTime.setText(R.string.QX);
        }

        // The listener captures timeSeries. A logged meal opens its food review by xid, while the
        // add tile logs an event and opens meal entry for a result.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timeSeries != null) {
                    FoodReviewActivity.start(PledgeProgressActivity.this, timeSeries.xid);
                } else {
                    SystemEvent.caloriePledgeAddMealEvent();
                    Intent intent = new Intent(PledgeProgressActivity.this, EatFragmentActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_ADD_MEAL);
                }
            }
        });

        return v;
    }

    /**
     * Fades from the alpha 0 set in onCreate up to 1 over 500 ms; on later binds the view is
     * already at 1.
     */
    private void showContent() {
        detailView.setVisibility(View.VISIBLE);
        detailView.animate().alpha(1).setDuration(500);
    }

    /**
     * Starts four particle bursts from the same anchor into the same parent, with different
     * drawables and last arguments from 3500 to 5000, 500 apart. At the same time the parent moves
     * up 60 px and back over 500 ms while scaling from 0.7 past 1.2, ending at 1.1 after 200 ms.
     */
    private void showSuccessAnimation() {
        View anchor = findViewById(R.id.Ev);
        ViewGroup parent = ButterKnife.findById(this, R.id.fU);

        emitParticles(anchor, parent, R.drawable.yf, 3500);
        emitParticles(anchor, parent, R.drawable.yg, 4000);
        emitParticles(anchor, parent, R.drawable.yh, 4500);
        emitParticles(anchor, parent, R.drawable.yi, 5000);

        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(parent, View.TRANSLATION_Y, 0f, -60f, 0f);
        translationAnimator.setDuration(500);

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.7f, 1.2f, 1.1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.7f, 1.2f, 1.1f);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(parent, scaleX, scaleY);
        scaleAnimator.setDuration(200);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(translationAnimator, scaleAnimator);
        set.start();
    }

    private void emitParticles(View anchor, ViewGroup parent, int drawableId, int delay) {
        // Each call builds a new system of at most 35 particles, each living 2000 ms, drawn into
        // parent and emitted from anchor. The delay argument is passed straight through to emit.
        ParticleSystem ps = new ParticleSystem(this, 35, drawableId, 2000L);
        ps.setSpeedRange(0.1f, 0.25f);
        ps.setRotationSpeedRange(90f, 180f);
        ps.setScaleRange(0.7f, 1.2f);
        ps.setAcceleration(0.0002f, 90);
        ps.setParentViewGroup(parent);
        ps.setStartTime(10);
        ps.setFadeOut(500L);
        ps.emit(anchor, 80, 15, delay);
    }

    private void showConfetti() {
        // Confetti shows only for a reached goal; hideConfetti removes it from layout otherwise.
        confettiBg.setImageResource(R.drawable.lH);
        confettiBg.setVisibility(View.VISIBLE);
    }

    private void hideConfetti() {
        confettiBg.setVisibility(View.GONE);
    }

    /**
     * The xid goes under the "event_xid" key and the category under CATEGORY_EXTRA. startForResult
     * does the same from a fragment, so the result goes back to that fragment.
     */
    public static void start(Activity a, String xid, String category) {
        Intent intent = new Intent(a, PledgeProgressActivity.class);
        intent.putExtra("event_xid", xid);
        intent.putExtra(CATEGORY_EXTRA, category);
        a.startActivity(intent);
    }

    public static void startForResult(Fragment f, String xid, int requestCode, String category) {
        Intent intent = new Intent(f.getActivity(), PledgeProgressActivity.class);
        intent.putExtra("event_xid", xid);
        intent.putExtra(CATEGORY_EXTRA, category);
        f.startActivityForResult(intent, requestCode);
    }

    /**
     * Inflates its layout into itself and keeps the scroll view and progress view for
     * updateProgress and scrollToBottom. setWillNotDraw(false) lets this LinearLayout run its own
     * drawing.
     */
    private class PledgeDetailView extends LinearLayout {

        ScrollView scrollView;
        PledgeCircularProgressView progressView;

        public PledgeDetailView(Context context) {
            super(context);

            FontUtil.inflate(getContext(), R.layout.gd, this);

            FontUtil.setMediumFont(findViewById(R.id.IB));
            setWillNotDraw(false);
            scrollView = (ScrollView) findViewById(R.id.IB);
            progressView = (PledgeCircularProgressView) findViewById(R.id.Fg);
        }

        /**
         * Goal and current are both set before updateProgress, so the view is refreshed with the
         * new pair.
         */
        public void updateProgress(int values, int goal) {
            progressView.setGoal(goal);
            progressView.setCurrent(values);
            progressView.updateProgress();
        }

        public void scrollToBottom() {
            // The 300 ms delay gives a just-added comment time to be laid out before the scroll to
            // the end.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 300);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.k, menu);

        // The shared menu resource carries two items that this screen drops.
        menu.removeItem(R.id.DZ);
        menu.removeItem(R.id.DY);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Before the first load the pledge is null, and the icon stays as inflated. A shared
        // pledge gets one icon and a private one the other. For someone else's pledge, the
        // visibility and remove items are hidden.
        MenuItem visibility = menu.findItem(R.id.Ea);

        if (isLoggedInUser) {
            if (pledge != null) {
                if (pledge.shared) {
                    visibility.setIcon(R.drawable.jI);
                } else {
                    visibility.setIcon(R.drawable.jJ);
                }
            }
        } else {
            visibility.setVisible(false);

            MenuItem remove = menu.findItem(R.id.Ed);
            remove.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Ea:
                // Needs a loaded pledge, since it reads shared and xid from it.
                showVisibilityDialog(pledge.shared, pledge.xid);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshContent() {
        // Flips only the local shared flag, which isShared and the menu icon then report.
        pledge.shared = !pledge.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        if (comment != null) {
            // Appending to the pledge's list makes getComments include the new comment. The
            // comment then goes to the comment section, and the detail view scrolls to the bottom.
            pledge.comments.addItem(comment);
            DetailViewCommentSectionView commentSectionView = (DetailViewCommentSectionView) findViewById(R.id.hv);
            commentSectionView.showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Replaces the pledge's list, so later posts append to the list just loaded.
        pledge.comments = comments;

        DetailViewCommentSectionView commentSectionView = (DetailViewCommentSectionView) findViewById(R.id.hv);
        commentSectionView.setComments(pledge.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return pledge.comments;
    }

    @Override
    protected String getCommentTarget() {
        // Fixed target type sent for comments made on this screen.
        return "pledge";
    }

    @Override
    protected boolean isShared() {
        return pledge.shared;
    }
}
