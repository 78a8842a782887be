/*
 * Shows one pledge in a detail screen. onCreate builds the detail view hidden and themes it from a
 * category taken from the intent or the local store, then loadPledge fetches the pledge and, on
 * the UI thread, binds it and fades the view in. bindPledge branches on category (move or workout,
 * sleep, eat) and on status to fill the header, value and subtitle, and in the two completed
 * states it calls showCompletedState for the repeat-or-decline offer. While a pledge is in
 * progress, a CountDownTimer updates the action bar timer until the deadline. A water button can
 * log a water meal whose success triggers another load and bind, and the options menu can render a
 * completed pledge into a PNG for sharing.
 */
package com.pridarix.up.pledge;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.MealRequest;
import com.pridarix.up.api.PledgeRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Food;
import com.pridarix.up.datamodel.FoodItem;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.recordingviews.PledgeTimeView;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Detail screen for the pledge named by the inherited eventXid. isPledge, isLoggedInUser,
 * setDetailView and the comment hooks overridden below come from AbstractDetailActivity and are
 * driven from here.
 */
public class PledgeReviewActivity extends AbstractDetailActivity
{
    private static final String tag = PledgeReviewActivity.class.getCanonicalName();

    /**
     * Intent extra key for an optional category string. When it is absent, onCreate falls back to
     * the category of the locally stored pledge.
     */
    public static final String EXTRA_CATEGORY = "category";

    /**
     * These views are looked up in onCreate. timerText and progressIcon come from the action bar's
     * custom view and the rest come from the detail layout; bindPledge and the countdown write to
     * them.
     */
    ImageView statusIcon;
    ImageView progressIcon;
    ImageView waterButton;
    TextView valueText;
    TextView goalLabel;
    TextView valueLabel;
    TextView unitLabel;
    TextView timerText;
    TextView repeatedText;
    /**
     * Only one countdown runs at a time: bindPledge cancels the previous timer before binding
     * again, and onDestroy cancels it as well.
     */
    CountDownTimer countDownTimer;

    /**
     * Category used for theming and for the share image. It may be null until a pledge loads,
     * after which loadPledge sets it from the pledge.
     */
    private String category;

    private PledgeDetailView detailView;
    private LinearLayout headerLayout;
    private TextView titleText;
    private TextView statusText;
    private TextView bodyText;
    private ImageView mainIcon;
    private ImageView secondaryIcon;
    /**
     * Pledge currently shown, set only in loadPledge's UI-thread callback. Several handlers, such
     * as isShared and getComments, read it without a null check, so they rely on a load having
     * completed.
     */
    private Pledge pledge;

    /**
     * Scrollable content view that inflates its layout into itself. It keeps the ScrollView so
     * that posting a comment can scroll to the end.
     */
    private class PledgeDetailView extends LinearLayout
    {
        ScrollView scrollView;

        public PledgeDetailView(Context context)
        {
            super(context);
            WidgetUtil.inflateWithFont(getContext(), R.layout.gc, this);
            WidgetUtil.applyDefaultTypeface(findViewById(R.id.IB));

            // A ViewGroup does not draw itself by default; clearing this flag lets the view's own
            // drawing run.
            setWillNotDraw(false);
            scrollView = (ScrollView) findViewById(R.id.IB);
        }

        /**
         * Waits 300 ms before scrolling so that a comment that was just added can be laid out
         * before fullScroll measures where the content ends.
         */
        public void scrollToBottom()
        {
            scrollView.postDelayed(new Runnable()
            {
                public void run()
                {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 300);
        }
    }

    /**
     * The steps run in a fixed order. The detail view is created hidden at zero alpha, its child
     * views are looked up, the category theme is applied, the load is enqueued, and finally the
     * action bar custom view supplies the timer views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isPledge = true;

        category = getIntent().getStringExtra(EXTRA_CATEGORY);

        setContentVisible(true);

        JBLog.debug(tag, "Achievement Xid is " + eventXid);

        detailView = new PledgeDetailView(this);
        // Stays invisible and transparent until showDetailView fades it in after a pledge is
        // bound.
        detailView.setVisibility(View.INVISIBLE);
        detailView.setAlpha(0f);
        setDetailView(detailView);

        titleText = (TextView) detailView.findViewById(R.id.RL);
        statusText = (TextView) detailView.findViewById(R.id.RN);
        waterButton = (ImageView) detailView.findViewById(R.id.uR);
        valueText = (TextView) detailView.findViewById(R.id.aaa);
        goalLabel = (TextView) detailView.findViewById(R.id.ZX);
        valueLabel = (TextView) detailView.findViewById(R.id.aab);
        unitLabel = (TextView) detailView.findViewById(R.id.ZY);
        statusIcon = (ImageView) detailView.findViewById(R.id.uz);
        bodyText = (TextView) detailView.findViewById(R.id.Fm);
        repeatedText = (TextView) detailView.findViewById(R.id.Fn);

        // mainIcon and headerLayout have to be found before setCategoryTheme runs below, because
        // that method writes to both.
        mainIcon = (ImageView) detailView.findViewById(R.id.uV);
        secondaryIcon = (ImageView) detailView.findViewById(R.id.uU);

        headerLayout = (LinearLayout) findViewById(R.id.Fd);

        if (category == null)
        {
            // if no category was locally provided, try to read from db to prevent
            // flickering.
            Pledge pledge = Pledge.getPledge(eventXid);
            if (pledge != null && pledge.category != null)
            {
                category = pledge.category;
            }
        }

        // With a null category only the base background is applied. The full theme arrives when
        // bindPledge calls setCategoryTheme again with the loaded pledge's category.
        setCategoryTheme(category);
        // The load is enqueued before the action bar views are looked up. bindPledge writes to
        // timerText and progressIcon, so those fields must be set by the time a result is bound.
        loadPledge();

        ActionBar ab = getSupportActionBar();

        // custom action bar layout
        ab.setCustomView(R.layout.gb);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);

        // getCustomView returns the layout set just above, so the timer text and progress icon are
        // looked up inside it.
        View customView = ab.getCustomView();
        timerText = (TextView) customView.findViewById(R.id.WB);
        progressIcon = (ImageView) customView.findViewById(R.id.tK);

        WidgetUtil.applyDefaultTypeface(this, customView);
    }

    /**
     * Applies colors and icons for a category, matched case-insensitively. Move and workout share
     * one theme, sleep has its own, and any other non-null value gets the third theme. The base
     * background is set first in every case, so a null category leaves only that. It is called
     * from onCreate with a possibly provisional category and again on every bindPledge.
     */
    private void setCategoryTheme(String category)
    {
        setBackgroundRes(R.color.bm);
        if (category != null)
        {
            ImageView iconCommentTop = (ImageView) findViewById(R.id.uv);

            if (category.equalsIgnoreCase("move") || category.equalsIgnoreCase("workout"))
            {
                iconCommentTop.setBackgroundResource(R.drawable.yE);
                mainIcon.setImageDrawable(getResources().getDrawable(R.drawable.yl));
                headerLayout.setBackgroundResource(R.color.hf);
                setActionBarColorRes(R.color.hf);
                setBackgroundColor(getResources().getColor(R.color.hf));
            } else if (category.equalsIgnoreCase("sleep"))
            {
                iconCommentTop.setBackgroundResource(R.drawable.yD);
                mainIcon.setImageResource(R.drawable.DD);
                headerLayout.setBackgroundResource(R.color.hi);
                setActionBarColorRes(R.color.hi);
                setBackgroundColor(getResources().getColor(R.color.hi));
            } else
            {
                // For this theme the header uses a different color resource than the action bar
                // and the screen background.
                iconCommentTop.setBackgroundResource(R.drawable.yK);
                mainIcon.setImageDrawable(getResources().getDrawable(R.drawable.DG));
                headerLayout.setBackgroundResource(R.color.hl);
                setActionBarColorRes(R.color.hk);
                setBackgroundColor(getResources().getColor(R.color.hk));
            }
        }

    }

    /**
     * Flips the local shared flag. isShared and the share icon in onPrepareOptionsMenu read it, so
     * a second call restores the original value.
     */
    @Override
    protected void refreshContent()
    {
        pledge.shared = !pledge.shared;
    }

    /**
     * A null comment is ignored. Otherwise the comment is appended to the pledge's list, the
     * comment section shows just that comment, and the view scrolls to the end after the delay in
     * scrollToBottom.
     */
    @Override
    protected void onCommentPosted(Comment comment)
    {
        if (comment != null)
        {
            pledge.comments.addItem(comment);
            DetailViewCommentSectionView cv = (DetailViewCommentSectionView) findViewById(R.id.hv);
            cv.showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    /**
     * Replaces the pledge's comment list with the loaded one and hands that list to the comment
     * section.
     */
    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments)
    {
        pledge.comments = comments;
        DetailViewCommentSectionView cv = (DetailViewCommentSectionView) findViewById(R.id.hv);
        cv.setComments(pledge.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments()
    {
        return pledge.comments;
    }

    @Override
    protected String getCommentTarget()
    {
        return "pledge";
    }

    @Override
    protected boolean isShared()
    {
        return pledge.shared;
    }

    /**
     * Inflates the detail menu and removes two items this screen does not offer. Returning true
     * lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.k, menu);

        // remove/hide all unneeded menu items
        menu.removeItem(R.id.DZ);
        menu.removeItem(R.id.DY);

        return true;
    }

    /**
     * Runs each time the menu is prepared, including after invalidateOptionsMenu in bindPledge.
     * For the owner, the share icon reflects pledge.shared, and share-as-image appears only once
     * the goal was reached. For anyone else both items are hidden. If the owner's pledge has not
     * loaded yet, both items keep their inflated state.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        MenuItem shareBtn = menu.findItem(R.id.Ea);

        if (isLoggedInUser)
        {
            if (pledge != null)
            {
                if (pledge.shared)
                {
                    shareBtn.setIcon(R.drawable.jI);
                } else
                {
                    shareBtn.setIcon(R.drawable.jJ);
                }

                if (pledge.goal_reached)
                {
                    // Share as Image only available when the goal was reached
                    menu.findItem(R.id.Ed).setVisible(true);
                } else
                {
                    menu.findItem(R.id.Ed).setVisible(false);
                }
            }
        } else
        {
            shareBtn.setVisible(false);
            menu.findItem(R.id.Ed).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both handled items fall through to the base handler, whose result is returned. The
     * visibility dialog receives the current shared flag and the pledge id. Sharing as an image
     * first renders the PNG and calls shareEvent only when buildShareImage returned a path, so a
     * failed write shares nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            case (R.id.Ea):
                showVisibilityDialog(pledge.shared, pledge.xid);
                break;

            case (R.id.Ed):
                String path = buildShareImage();
                if (path != null)
                {
                    shareEvent(pledge.xid, pledge.type, path, true);
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the detail view visible and animates its alpha from the 0 set in onCreate up to 1 over
     * 1000 ms.
     */
    private void showDetailView()
    {
        detailView.setVisibility(View.VISIBLE);
        detailView.animate().alpha(1f).setDuration(1000);
    }

    /**
     * Switches the header to the completed look. The category icon is swapped for the secondary
     * icon, and the value label, unit and status icon replace the running value and goal. For the
     * owner it also decides whether to offer repeating the pledge, tinting the buttons with the
     * category color. It is reached only from bindPledge in the completed_active and
     * completed_expired states.
     */
    private void showCompletedState()
    {
        final RelativeLayout completedLayout = (RelativeLayout) detailView.findViewById(R.id.Cj);
        final TextView repeatButton = (TextView) detailView.findViewById(R.id.ZS);
        final TextView declineButton = (TextView) detailView.findViewById(R.id.Zd);

        // show accept icon
        mainIcon.setVisibility(View.GONE);
        secondaryIcon.setVisibility(View.VISIBLE);
        detailView.findViewById(R.id.vd).setVisibility(View.VISIBLE);

        final ImageView repeatIcon = (ImageView) findViewById(R.id.Cq);

        // Filled in per category below and used only in the branch that shows the repeat offer.
        int colorRes = 0;
        int iconRes = 0;

        if (pledge.category.equalsIgnoreCase("move") || pledge.category.equalsIgnoreCase("workout"))
        {
            iconRes = R.drawable.yo;
            colorRes = R.color.ft;
            secondaryIcon.setImageResource(R.drawable.DC);
        } else if (pledge.category.equalsIgnoreCase("sleep"))
        {
            iconRes = R.drawable.yp;
            colorRes = R.color.fs;
            secondaryIcon.setImageResource(R.drawable.DF);
        } else if (pledge.category.equalsIgnoreCase("eat"))
        {
            iconRes = R.drawable.yn;
            colorRes = R.color.fr;
            secondaryIcon.setImageResource(R.drawable.DP);
        }

        valueLabel.setVisibility(View.VISIBLE);
        unitLabel.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.VISIBLE);
        valueText.setVisibility(View.GONE);
        goalLabel.setVisibility(View.GONE);


        // only show repeat view when the pledge belongs to the current user

        if (isLoggedInUser)
        {
            // show repeat view if the pledge is recent and not yet responded to
            int completedDaysAgo = Utils.getDaysSince(pledge.time_created * 1000L);

            // The offer is hidden once the pledge is more than one day old, was declined, or was
            // already repeated. time_created is in seconds and is multiplied by 1000 for
            // getDaysSince. For example, a result of 2 hides the offer, while 0 or 1 shows it
            // unless one of the two flags is set.
            if (completedDaysAgo > 1 || pledge.repeatTomorrowDeclined || pledge.repeated)
            {
                completedLayout.setVisibility(View.GONE);
                repeatIcon.setVisibility(View.GONE);
                if (pledge.repeated)
                {
                    repeatedText.setVisibility(View.VISIBLE);
                    findViewById(R.id.sk).setVisibility(View.VISIBLE);
                }
            } else
            {
                repeatButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconRes), null, null, null);

                declineButton.setTextColor(getResources().getColor(colorRes));
                repeatButton.setTextColor(getResources().getColor(colorRes));

                // Since only the two completed states reach this method, this check picks one
                // button label for each of them.
                if (pledge.status.equals("completed_expired"))
                {
                    repeatButton.setText(getString(R.string.ik));
                } else
                {
                    repeatButton.setText(getString(R.string.is));
                }

                completedLayout.setVisibility(View.VISIBLE);
                repeatIcon.setVisibility(View.VISIBLE);
            }

            // The owner's listeners are attached whether or not the offer is visible. Both dismiss
            // the offer and set result code 11 for a caller that started this screen for a result.
            repeatButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PledgeRequest.PledgeRepeatRequest repeatRequest = new PledgeRequest.PledgeRepeatRequest(PledgeReviewActivity.this, pledge.xid, null);

                    // The views change only when enqueue reports success, so a request that could
                    // not be queued leaves the offer in place.
                    if (repeatRequest.enqueue())
                    {
                        completedLayout.setVisibility(View.GONE);
                        repeatIcon.setVisibility(View.GONE);
                        repeatedText.setVisibility(View.VISIBLE);
                        findViewById(R.id.sk).setVisibility(View.VISIBLE);
                        setResult(11);
                    }
                }
            });

            declineButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // register pledge decline the repeatTomorrow offer
                    pledge.repeatTomorrowDeclined = true;
                    // Saving the flag keeps the offer hidden on later binds, because the check in
                    // this method reads repeatTomorrowDeclined.
                    pledge.save();

                    completedLayout.setVisibility(View.GONE);
                    repeatIcon.setVisibility(View.GONE);
                    setResult(11);
                }
            });
        }
    }

    /**
     * Fills the detail views from a pledge. It cancels any running countdown, re-themes by
     * category, and marks the screen as the owner's when the pledge has no user or carries the
     * current user's id. It then branches on category and status to set the title, value, subtitle
     * and timer text. Any other category or status leaves those strings null, which clears
     * timerText and the subtitle. pledge.category and pledge.status must be non-null. At the end
     * it binds emotions and comments, refreshes the menu and, while the pledge is in progress,
     * starts the countdown.
     */
    private void bindPledge(final Pledge pledge)
    {
        String timerDisplay = null;
        String subtitle = null;

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        setCategoryTheme(pledge.category);

        // This only ever sets the flag to true. A pledge of another user leaves isLoggedInUser at
        // whatever value it already had.
        if (pledge.user == null || pledge.user.xid.equals(User.getCurrent().xid))
        {
            isLoggedInUser = true;
        }

        // Hidden by default; only the eat branch with an in-progress pledge belonging to the owner
        // shows it again.
        waterButton.setVisibility(View.GONE);

        PledgeTimeView ptv = (PledgeTimeView) detailView.findViewById(R.id.RI);
        ptv.setVisibility(View.VISIBLE);
        ptv.setPledge(pledge);


        TextView accepted = (TextView) detailView.findViewById(R.id.NO);
        TextView goal = (TextView) detailView.findViewById(R.id.jv);

        // Accepted and completed times use the device's time-of-day format. completedTime is used
        // only in the completed states.
        DateFormat df = android.text.format.DateFormat.getTimeFormat(this);
        String acceptedTime = TimeZoneUtils.formatForTimezone(pledge.time_accepted, df, null);
        String completedTime = TimeZoneUtils.formatForTimezone(pledge.time_completed, df, null);
        accepted.setText(getString(R.string.if__2, acceptedTime));

        // The hint view is hidden first and is shown again only for an in-progress eat pledge with
        // no recorded value.
        detailView.findViewById(R.id.ZO).setVisibility(View.GONE);

        // Adds 86400 seconds to today's midnight, which gives the next midnight rendered as a time
        // of day. The result is used as the argument of several subtitles.
        String deadlineText = formatTimeOffset(86400);

        if (pledge.category.equalsIgnoreCase("move") || pledge.category.equalsIgnoreCase("workout"))
        {
            titleText.setText(pledge.content.detail_title);

            // The step value is grouped for the default locale; for example, 10000 formats as
            // 10,000 in an English locale.
            String stepGoal = NumberFormat.getInstance().format(pledge.value);
            unitLabel.setText(getString(R.string.ig));
            goalLabel.setText(getString(R.string.ig));

            // The in-progress state shows the value with the progress fill. The completed states
            // show the value label through showCompletedState. The incomplete states fade the main
            // icon to 20% alpha.
            if (pledge.status.equals("in_progress"))
            {
                subtitle = getString(R.string.hZ, deadlineText);
                valueText.setText(stepGoal);
                progressIcon.setVisibility(View.VISIBLE);
                // Relies on mainIcon holding the layered move-theme drawable that setCategoryTheme
                // set at the top of this method.
                updateProgressLevel();
            } else if (pledge.status.equals("completed_active"))
            {
                timerDisplay = formatDateText(pledge.time_completed, null);
                valueLabel.setText(stepGoal);
                subtitle = getString(R.string.hV, completedTime);
                showCompletedState();
            } else if (pledge.status.equals("completed_expired"))
            {
                subtitle = getString(R.string.hV, completedTime);
                timerDisplay = formatDateText(pledge.time_completed, null);
                valueLabel.setText(stepGoal);
                showCompletedState();
            } else if (pledge.status.equals("incomplete_pending_data"))
            {
                subtitle = getString(R.string.hZ, deadlineText);
                timerDisplay = formatDateText(pledge.time_created, null);
                valueText.setText(stepGoal);
                mainIcon.setAlpha(0.2f);
                updateProgressLevel();
            } else if (pledge.status.equals("incomplete_expired"))
            {
                timerDisplay = formatDateText(pledge.time_created, null);
                subtitle = getString(R.string.hY, deadlineText);
                valueText.setText(stepGoal);
                mainIcon.setAlpha(0.2f);
                updateProgressLevel();
            }

        } else if (pledge.category.equalsIgnoreCase("sleep"))
        {
            statusIcon.setVisibility(View.VISIBLE);
            // Here pledge.goal and pledge.value are treated as seconds after midnight. For
            // example, a goal of 81000 formats as 10:30 PM in a 12-hour locale, and the title uses
            // it lowercased with spaces removed, giving 10:30pm.
            String sleepGoal = formatTimeOffset(pledge.goal);
            titleText.setText(getString(R.string.ij, sleepGoal.toLowerCase(Locale.getDefault()).replaceAll("\\s", "")));

            // The recorded value is formatted as a time of day in the same way as the goal.
            String lastNight = formatTimeOffset(Integer.valueOf(pledge.value).intValue());
            valueLabel.setText(lastNight);
            unitLabel.setText(getString(R.string.ia));

            if (pledge.status.equals("in_progress"))
            {
                subtitle = getString(R.string.id, sleepGoal);
                valueText.setVisibility(View.GONE);
                goalLabel.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.yG);
                progressIcon.setVisibility(View.VISIBLE);
            } else if (pledge.status.equals("completed_active"))
            {
                timerDisplay = formatDateText(pledge.time_completed, null);
                subtitle = getString(R.string.hV, completedTime);
                showCompletedState();
            } else if (pledge.status.equals("completed_expired"))
            {
                subtitle = getString(R.string.hV, completedTime);
                timerDisplay = formatDateText(pledge.time_completed, null);
                showCompletedState();
            } else if (pledge.status.equals("incomplete_pending_data"))
            {
                subtitle = getString(R.string.id, sleepGoal);
                timerDisplay = formatDateText(pledge.time_created, null);
                valueText.setVisibility(View.GONE);
                goalLabel.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.yG);
                mainIcon.setAlpha(0.2f);
                statusIcon.setAlpha(0.2f);
            } else if (pledge.status.equals("incomplete_expired"))
            {
                timerDisplay = formatDateText(pledge.time_created, null);
                subtitle = getString(R.string.ic, sleepGoal);
                valueText.setVisibility(View.GONE);
                goalLabel.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.yG);
                mainIcon.setAlpha(0.2f);
                statusIcon.setAlpha(0.2f);
            }
        } else if (pledge.category.equalsIgnoreCase("eat"))
        {
            // The eat title comes straight from the pledge content, and the value is shown without
            // grouping, so 8 stays 8.
            String waterGoal = pledge.content.detail_title;

            titleText.setText(waterGoal);
            String goalSize = String.valueOf(pledge.value);
            valueText.setText(goalSize);
            goalLabel.setText(getString(R.string.hW));
            valueLabel.setText(goalSize);
            unitLabel.setText(getString(R.string.hW));

            if (pledge.status.equals("in_progress"))
            {
                subtitle = getString(R.string.hZ, deadlineText);

                // Only the owner gets the water button. Its listener is reattached on each bind,
                // and the button is re-enabled at full alpha, which undoes the disabled state left
                // by an earlier tap.
                if (isLoggedInUser)
                {
                    waterButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            createWaterMeal();
                            // Disabled after one tap so repeated taps do not log several meals. It
                            // is re-enabled when the meal request fails or a later bind finds the
                            // pledge still in progress.
                            waterButton.setEnabled(false);
                            waterButton.setAlpha(0.5f);
                        }
                    });
                    waterButton.setVisibility(View.VISIBLE);
                    waterButton.setAlpha(1.0f);
                    waterButton.setEnabled(true);
                }

                showPledgeIcon();

                progressIcon.setVisibility(View.VISIBLE);
                // display a hint when no value was recorded yet
                if (pledge.value == 0 && isLoggedInUser)
                {
                    detailView.findViewById(R.id.ZO).setVisibility(View.VISIBLE);
                }
            } else if (pledge.status.equals("completed_active"))
            {
                timerDisplay = formatDateText(pledge.time_completed, null);
                subtitle = getString(R.string.hV, completedTime);
                showCompletedState();
            } else if (pledge.status.equals("completed_expired"))
            {
                subtitle = getString(R.string.hV, completedTime);
                timerDisplay = formatDateText(pledge.time_completed, null);
                showCompletedState();
            } else if (pledge.status.equals("incomplete_pending_data"))
            {
                subtitle = getString(R.string.hZ, deadlineText);
                timerDisplay = formatDateText(pledge.time_created, null);
                showPledgeIcon();
                mainIcon.setAlpha(0.2f);
            } else if (pledge.status.equals("incomplete_expired"))
            {
                timerDisplay = formatDateText(pledge.time_created, null);
                subtitle = getString(R.string.hY, deadlineText);
                showPledgeIcon();
                mainIcon.setAlpha(0.2f);
            }
        }

        // Both strings are null for unhandled combinations. The in-progress branches never set
        // timerDisplay, so the timer shows nothing until the countdown's first tick writes to it.
        timerText.setText(timerDisplay);
        goal.setText(subtitle);

        markViewed();

        statusText.setText(pledge.content.detail_status);
        bodyText.setText(pledge.content.detail_body);

        setCommentInputVisible(true);

        // load and display emotion section
        if (pledge.emotions != null && pledge.emotions.items != null && pledge.emotions.items.size() > 0)
        {
            // Emotions are bound only when at least one item exists.
            DetailViewEmotionSectionView ev = (DetailViewEmotionSectionView) findViewById(R.id.hw);

            ev.setEmotionsForActivity(pledge.emotions, 14, this, pledge.category);
        }

        // load and display comment section
        DetailViewCommentSectionView cv = (DetailViewCommentSectionView) findViewById(R.id.hv);
        cv.setComments(pledge.comments);

        // Makes onPrepareOptionsMenu run again so the share items match the pledge just bound.
        invalidateOptionsMenu();

        // Only in-progress pledges count down. For every other status, the timer cancelled at the
        // top of this method stays cancelled.
        if (pledge.status.equals("in_progress"))
        {
            startCountDown();
        }

        timerText.setVisibility(View.VISIBLE);
        // Multi-day pledges never show the repeat offer, even when showCompletedState made it
        // visible above.
        if (pledge.is_multi_day)
        {
            detailView.findViewById(R.id.Cj).setVisibility(View.GONE);
        }
    }

    /**
     * All launch helpers put the id under the key event_xid. The for-result variants let the
     * caller receive the result code set by the repeat and decline buttons. A category, when
     * given, spares onCreate the local lookup it otherwise needs for its theme.
     */
    public static void startForResult(Activity activity, String eventXid, int requestCode, String category)
    {
        Intent intent = new Intent(activity, PledgeReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra(EXTRA_CATEGORY, category);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResultFromFragment(Fragment fragment, String eventXid, int requestCode, String category)
    {
        Intent intent = new Intent(fragment.getActivity(), PledgeReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra(EXTRA_CATEGORY, category);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startFromFragmentForResult(Fragment fragment, String eventXid, int requestCode, String category)
    {
        Intent intent = new Intent(fragment.getActivity(), PledgeReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra(EXTRA_CATEGORY, category);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the screen without a category, so onCreate themes it from the locally stored pledge
     * if one exists.
     */
    public static void start(Context context, String eventXid)
    {
        Intent intent = new Intent(context, PledgeReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        context.startActivity(intent);
    }

    public static void startWithCategory(Context context, String eventXid, String category)
    {
        Intent intent = new Intent(context, PledgeReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra(EXTRA_CATEGORY, category);
        context.startActivity(intent);
    }

    /**
     * Sets the level of the second layer of mainIcon's LayerDrawable, which must be a
     * ClipDrawable. ClipDrawable levels run from 0 to 10000, and here the level falls as the value
     * rises. No value gives 10000, a value of 12000 or more gives 0, and any value in between
     * gives 7600 minus the value's share of 7600. For example, a value of 5000 with a goal of
     * 10000 gives 7600 - 3800 = 3800. In that middle range pledge.goal is the divisor, so it must
     * be nonzero, and the product stays below 12000 * 7600, well inside int range.
     */
    private void updateProgressLevel()
    {
        LayerDrawable defaultIcon = (LayerDrawable) mainIcon.getDrawable();
        ClipDrawable progressBar = (ClipDrawable) defaultIcon.getDrawable(1);

        int maxLevel = 10000;
        int maxHeight = 7600;
        int value = maxLevel;

        if (pledge != null && pledge.value > 0)
        {
            if (pledge.value >= 12000)
            {
                value = 0;
            } else
            {
                value = maxHeight - (Integer.valueOf(pledge.value) * maxHeight / pledge.goal);
            }
        }

        progressBar.setLevel(value);
    }

    /**
     * Turns a number of seconds into a time of day by adding it to today's midnight in the default
     * time zone, then formatting with the user's 12- or 24-hour setting. For example, 27000 gives
     * 7:30, and 86400 gives the next midnight. Offsets beyond one day wrap to the next day's clock
     * time. Milliseconds are not cleared, but the time format does not show them.
     */
    public String formatTimeOffset(int offset)
    {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.SECOND, offset);

        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
        return format.format(calendar.getTimeInMillis());
    }

    /**
     * Shows the category icon from PledgeUtils in the secondary icon view, or hides that view when
     * the returned id is not positive.
     */
    private void showPledgeIcon()
    {
        int drawable = PledgeUtils.getCategoryDrawable(pledge);

        ImageView iv = (ImageView) findViewById(R.id.uU);
        if (drawable > 0)
        {
            iv.setImageResource(drawable);
            iv.setVisibility(View.VISIBLE);
        } else
        {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * Counts down from now to the pledge deadline, which PledgeUtils gives in seconds, ticking
     * every second. A deadline already in the past gives a non-positive duration, for which
     * CountDownTimer calls onFinish right away. The timer is stored in the field before start, so
     * the null check in onTick sees it.
     */
    private void startCountDown()
    {
        long deadline = PledgeUtils.getDeadlineSeconds(pledge) * 1000L;
        GregorianCalendar cal = new GregorianCalendar();
        long now = cal.getTimeInMillis();
        long countdownTime = deadline - now;

        countDownTimer = new CountDownTimer(countdownTime, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                // Skips ticks once onDestroy has cleared the timer or pledge field.
                if (countDownTimer != null && pledge != null)
                {
                    // Splits the remaining time into clock fields. Hours wrap at 24, so 90061000
                    // ms (25 h 1 min 1 s) shows as 01:01:01.
                    int seconds = (int) (millisUntilFinished / 1000) % 60;
                    int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
                    int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);

                    timerText.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

                    if (pledge.category.equalsIgnoreCase("sleep"))
                    {
                        // update status
                        String timeLeft = ActivityUtil.formatDurationHtml(millisUntilFinished / 1000, PledgeReviewActivity.this).toString();
                        // Sleep pledges also show the remaining time in the status line, which
                        // replaces the content status text from bindPledge on every tick.
                        statusText.setText(getString(R.string.ih, timeLeft));
                    }
                }
            }

            public void onFinish()
            {
                // After zeroing, the timer text is replaced by the formatted creation time, the
                // same text the non-running states show.
                timerText.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
                if (pledge.category.equalsIgnoreCase("sleep"))
                {
                    // update status

                    statusText.setText(getString(R.string.ie));
                }
                // update timeframe
                timerText.setText(formatDateText(pledge.time_created, null));
            }
        };
        countDownTimer.start();
    }

    /**
     * Cancels the countdown and clears references after the base class has torn down; the timer
     * callbacks check these fields.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }

        // release memory

        countDownTimer = null;
        detailView = null;
        pledge = null;
    }

    /**
     * Logs one water meal for the eat pledge. It builds a Food with a single Water item, stamped
     * with the current time in seconds, the last known location if any, and the default time zone.
     * The meal gets a local id and date, is passed to createNewMeal and Score.updateScoreForMeal,
     * and is then sent with a NewMeal request. On success the pledge is reloaded so the new value
     * gets bound; on failure the water button is re-enabled on the UI thread.
     */
    private void createWaterMeal()
    {
        final Food food = new Food();

        food.time_created = System.currentTimeMillis() / 1000L;

        Location lastLocation = LocationUtils.getLastLocation();
        // Without a last known location, the place coordinates keep their default values.
        if (lastLocation != null)
        {
            food.place_lat = lastLocation.getLatitude();
            food.place_lon = lastLocation.getLongitude();
        }

        food.sub_type = 1;
        // Sharing follows the current user's eat sharing setting.
        food.shared = User.getCurrent().share_eat;
        food.name = "Water";
        food.title = "Water";
        food.note = "Water";
        food.setItems(new UpArrayList<FoodItem>());

        UpArrayList<FoodItem> items = food.getItems();

        FoodItem item = new FoodItem();
        item.food_categories = new String[]{"Water"};
        item.name = "Water";
        item.sub_type = 1;
        items.addItem(item);

        Calendar calendar = Calendar.getInstance();
        food.details.tz = calendar.getTimeZone().getID();

        // The local id and date are set before createNewMeal, and food.id is read for the request
        // only after that call.
        food.setLocalXid();
        food.date = UserEventsSync.getDateForTime(food.time_created);
        food.type = "meal";

        food.createNewMeal();
        Score.updateScoreForMeal(food, false);

        new MealRequest.NewMeal(this, food.id, new ArmstrongTask.OnTaskResultListener<Food>()
        {
            @Override
            public void onResult(Food result, ArmstrongTask<Food> aTask)
            {
                // A successful meal triggers loadPledge, whose bind re-enables the button if the
                // pledge is still in progress.
                if (result != null)
                {
                    loadPledge();
                }
                else
                {
                    // The result may arrive off the UI thread, so the button change is posted to
                    // it.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            waterButton.setEnabled(true);
                            waterButton.setAlpha(1.0f);
                        }
                    });
                }
            }
        }).enqueue();
    }

    /**
     * Fetches the pledge by eventXid and binds it on the UI thread; nothing else happens when
     * Utils.handleInvalidToken returns true. A null result falls back to the locally stored
     * pledge. When neither exists, the no-network dialog is offered and the screen finishes. Each
     * successful path stores the pledge and its category, undoes the setContentVisible(true) from
     * onCreate, binds and fades in. Because this also runs after a water meal, bindPledge must
     * cope with being called again.
     */
    private void loadPledge()
    {
        new PledgeRequest.GetPledgeRequest(PledgeReviewActivity.this, eventXid, new TaskHandler<Pledge>(PledgeReviewActivity.this)
        {
            public void handleResult(final Pledge pledge, ArmstrongTask<Pledge> task)
            {
                if (!Utils.handleInvalidToken(PledgeReviewActivity.this, task))
                {
                    // display the loaded pledge
                    PledgeReviewActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (pledge == null)
                            {
                                // The fallback looks up the same eventXid in the local store.
                                PledgeReviewActivity.this.pledge = Pledge.getPledge(PledgeReviewActivity.this.eventXid);

                                if (PledgeReviewActivity.this.pledge != null)
                                {
                                    PledgeReviewActivity.this.category = PledgeReviewActivity.this.pledge.category;

                                    setContentVisible(false);

                                    bindPledge(PledgeReviewActivity.this.pledge);
                                    showDetailView();
                                } else
                                {
                                    // we don't have a local copy neither, close screen and display error dialog
                                    NoNetworkDialog.showIfNeeded(PledgeReviewActivity.this, true);
                                    finish();
                                }
                            } else
                            {
                                PledgeReviewActivity.this.pledge = pledge;
                                PledgeReviewActivity.this.category = PledgeReviewActivity.this.pledge.category;

                                setContentVisible(false);

                                bindPledge(PledgeReviewActivity.this.pledge);
                                showDetailView();
                            }
                        }
                    });
                }
            }
        }).enqueue();
    }

    /**
     * Renders a completed pledge into a PNG and returns its path, or null when no path is
     * available or the write fails. A separate share layout is inflated and filled like the detail
     * header. It is then measured at the detail view's width with free height, laid out, and drawn
     * through its drawing cache. The file is written only when it does not exist yet; an existing
     * file's path is returned unchanged.
     */
    private String buildShareImage()
    {
        // inflating view
        View layout;

        layout = WidgetUtil.inflateWithFont(this, R.layout.gX, null);
        WidgetUtil.applyDefaultTypeface(layout.findViewById(R.id.IB));

        ImageView iconView = (ImageView) layout.findViewById(R.id.uU);
        LinearLayout title = (LinearLayout) layout.findViewById(R.id.Fd);
        TextView detailTitle = (TextView) layout.findViewById(R.id.RL);
        TextView detailValue = (TextView) layout.findViewById(R.id.aab);
        TextView detailUnit = (TextView) layout.findViewById(R.id.ZY);

        DateFormat df = android.text.format.DateFormat.getTimeFormat(this);
        String acceptedTime = TimeZoneUtils.formatForTimezone(pledge.time_accepted, df, null);
        String completedTime = TimeZoneUtils.formatForTimezone(pledge.time_completed, df, null);

        TextView accepted = (TextView) layout.findViewById(R.id.NO);

        accepted.setText(getString(R.string.if__2, acceptedTime));
        String goalReachedTimeStr = getString(R.string.hV, completedTime);

        // A null category only sets the screen's background color, and the share layout keeps its
        // inflated text and colors.
        if (category == null)
        {
            setBackgroundColor(Color.rgb(235, 235, 235));
        } else if (category.equalsIgnoreCase("move") || category.equalsIgnoreCase("workout"))
        {
            layout.setBackgroundResource(R.drawable.yE);
            iconView.setImageResource(R.drawable.DC);
            title.setBackgroundResource(R.color.eG);
            detailTitle.setText(pledge.content.detail_title);
            String stepGoal = NumberFormat.getInstance().format(pledge.value);
            detailUnit.setText(getString(R.string.ig));
            detailValue.setText(stepGoal);
        } else if (category.equalsIgnoreCase("sleep"))
        {
            title.setBackgroundResource(R.color.gs);
            iconView.setImageResource(R.drawable.DF);
            layout.setBackgroundResource(R.drawable.yD);
            // The sleep title is built the same way as in bindPledge: the goal time is lowercased
            // with whitespace removed.
            detailTitle.setText(getString(R.string.ij, formatTimeOffset(pledge.goal).toLowerCase(Locale.getDefault()).replaceAll("\\s", "")));
            String lastNight = formatTimeOffset(Integer.valueOf(pledge.value).intValue());
            detailValue.setText(lastNight);
            detailUnit.setText(getString(R.string.ia));
        } else
        {
            title.setBackgroundResource(R.color.hl);
            iconView.setImageResource(R.drawable.DP);
            layout.setBackgroundResource(R.drawable.yK);
            detailTitle.setText(pledge.content.detail_title);
            detailValue.setText(String.valueOf(pledge.value));
            detailUnit.setText(getString(R.string.hW));
        }

        TextView subtitle = (TextView) layout.findViewById(R.id.jv);
        subtitle.setText(goalReachedTimeStr);

        // set status
        TextView tvStatus = (TextView) layout.findViewById(R.id.RN);
        tvStatus.setText(pledge.content.detail_status);

        TextView tvComment = (TextView) layout.findViewById(R.id.Fm);
        tvComment.setText(pledge.content.detail_body);

        // The width is forced to the on-screen detail view's width, so the detail view has to be
        // laid out already.
        layout.measure(View.MeasureSpec.makeMeasureSpec(detailView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED));

        // Layout the view before drawing it to the bitmap


        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        // Call the layout's drawing cache to make it can export to the bitmap

        layout.setDrawingCacheEnabled(true);
        Bitmap pledgeImage = layout.getDrawingCache(true);


        String result = Utils.createShareImagePath();

        if (result != null)
        {
            // save bitmap to the share path

            File file = new File(result);
            if (!file.exists())
            {
                try
                {
                    FileOutputStream stream = new FileOutputStream(file, true);
                    // The inner finally closes the stream whether compress or flush fails, and an
                    // IOException from either reaches the outer catch.
                    try
                    {
                        pledgeImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                    } finally
                    {
                        stream.close();
                    }
                } catch (IOException e)
                {
                    // On failure any partial file is removed and null is returned, so
                    // onOptionsItemSelected skips sharing.
                    e.printStackTrace();
                    file.delete();
                    result = null;
                }
            }
        }
        return result;
    }
}
