/*
 * Places mood icons, achievement badges and pledge badges across the width of one event. Each sits
 * centred where its time falls between the event's creation and completion times, and a white
 * vertical line runs down from each child to the bottom edge. setData stores the event and
 * rebuilds the children in the order moods, achievements, pledges. onLayout reads the stored event
 * and each child's tag to choose its position, so setData must run before layout. Moods sit at the
 * top, achievements 20 dp down and pledges 35 dp down; tapping one opens the matching review
 * screen by its xid.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.main.MoodReviewActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;

import java.util.ArrayList;

/**
 * Contains generic timeline popup events. Mood, Pledge, etc
 */
public class LifelinePopupEventsView extends LinearLayout {

    /**
     * Supplies the time range that every child is placed against; onLayout dereferences it.
     */
    private UserEvent event;

    private Paint linePaint;

    private int padding;

    public LifelinePopupEventsView(final Context context) {
        super(context);
        init();
    }

    public LifelinePopupEventsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LifelinePopupEventsView(final Context context, final AttributeSet attrs,
                                   final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default; this turns it on so the lines get drawn.
        setWillNotDraw(false);

        linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.WHITE);
        // 5 dp converted to pixels for this screen, used as the inner padding of every badge.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if(!isInEditMode()) {
            final int childCount = getChildCount();
            final int height = getHeight();

            for (int i = 0; i < childCount; i++) {
                final View v = getChildAt(i);
                // The line runs down the child's horizontal centre, from half the child's width
                // below its top to the bottom of this view. It is drawn before the children, so
                // they paint over it.
                final int left = v.getLeft() + v.getWidth() / 2;
                final int top = v.getTop() + v.getWidth() / 2;
                canvas.drawLine(left, top, left, height, linePaint);
            }
        }
    }



    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // After the normal pass, every child is measured again with no constraint. Each child
        // keeps its natural size whatever this view's width is, and onLayout places them by hand.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int array = getChildCount();
        for (int i = 0; i < array; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(1, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
                            final int b) {
        if(!isInEditMode()) {

            final int array = getChildCount();
            // Kept at least 1, so an event whose completion time equals its creation time does not
            // divide by zero.
            final int duration = Math.max(1, (int) (event.time_completed - event.time_created));
            for (int i = 0; i < array; i++) {
                // The tag set when the child was added decides where it goes. A child with any
                // other tag is not laid out.
                if (getChildAt(i).getTag() instanceof Mood) {
                    final ImageView moodIcon = ((ImageView) getChildAt(i));

                    // The offset from the event start is scaled to the view width, then half the
                    // icon width is taken off to centre the icon on that time. For an event
                    // lasting 3600, a mood 900 in, a width of 800 and a 40 px icon, moodX is 900 *
                    // 800 / 3600 - 20 = 180.
                    final int moodX = (int) (((Mood) moodIcon.getTag()).time_created - event
                            .time_created)
                            * (r - l) / duration
                            - (moodIcon.getMeasuredWidth() / 2);
                    moodIcon.layout(moodX, 0, moodX + moodIcon.getMeasuredWidth(),
                            moodIcon.getMeasuredHeight());
                } else if (getChildAt(i).getTag() instanceof Achievement) {
                    final TextView achievementView = (TextView) getChildAt(i);

                    // Same scaling as for moods, but in long arithmetic, and the badge is laid 20
                    // dp below the top.
                    final long achievementX = (((((Achievement) achievementView.getTag())
                            .time_created - event.time_created)) * (r - l)) / duration
                            - (achievementView.getMeasuredWidth() / 2);
                    final int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                            getResources().getDisplayMetrics());
                    achievementView.layout((int) achievementX, y,
                            (int) (achievementX + achievementView.getMeasuredWidth()),
                            y + achievementView.getMeasuredHeight());
                } else if (getChildAt(i).getTag() instanceof Pledge) {
                    final TextView pledgeView = (TextView) getChildAt(i);

                    // Pledges are placed by their completion time, not their creation time, and
                    // sit 35 dp below the top.
                    final long pledgeX = (((((Pledge) pledgeView.getTag())
                            .time_completed - event.time_created)) * (r - l)) / duration
                            - (pledgeView.getMeasuredWidth() / 2);
                    final int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                            getResources().getDisplayMetrics());
                    pledgeView.layout((int) pledgeX, y,
                            (int) (pledgeX + pledgeView.getMeasuredWidth()),
                            y + pledgeView.getMeasuredHeight());
                }
            }
        }
    }


    /**
     * Each mood becomes an icon tagged with its Mood, which onLayout uses for placement. A tap
     * opens the mood review only when the mood has an xid; a null list adds nothing.
     */
    private void addMoodIcons(ArrayList<Mood> moods) {
        if(moods != null) {
            for(final Mood mood : moods) {
                final ImageView moodIcon = new ImageView(getContext());
                moodIcon.setImageResource(moodIconRes(mood));
                moodIcon.setTag(mood);

                moodIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mood != null && mood.xid != null) {
                            MoodReviewActivity.launchFromContext(getContext(), mood.xid);
                        }
                    }
                });
                addView(moodIcon);
            }
        }
    }

    public void setData(UserEvent event, ArrayList<Mood> moods, final ArrayList<Achievement> achievements,
                        final ArrayList<Pledge> pledges) {
        this.event = event;

        // Old children are removed so that rebinding does not stack icons from earlier events.
        removeAllViews();
        addMoodIcons(moods);
        addAchievements(achievements);
        addPledges(pledges);
    }

    private int moodIconRes(Mood mood) {
        // A missing mood or sub_type falls back to 8. Values 1 to 7 get their own drawables, and
        // any other value shares the drawable for 8.
        int moodType = 8;
        if(mood != null && mood.sub_type != null) {
            moodType = mood.sub_type;
        }

        int res;
        switch (moodType) {
            case 1:
                res = R.drawable.fl;
                break;
            case 2:
                res = R.drawable.fm;
                break;
            case 3:
                res = R.drawable.fn;
                break;
            case 4:
                res = R.drawable.fp;
                break;
            case 5:
                res = R.drawable.fq;
                break;
            case 6:
                res = R.drawable.fr;
                break;
            case 7:
                res = R.drawable.fs;
                break;
            case 8:
            default:
                res = R.drawable.fo;
                break;
        }
        return res;
    }

    private void addAchievements(final ArrayList<Achievement> achievements) {
        if(achievements != null) {
            for(final Achievement achievement : achievements) {
                final TextView achievementView = new TextView(getContext());

                int achivementRes;
                // Sub-types 1 and 2 also show the achievement count through a formatted string.
                // 101 and 102 get a background only. Any other sub-type gets resource 0, which
                // clears the background.
                switch (achievement.sub_type) {
                    case 101:
                        achivementRes = R.drawable.K;
                        break;
                    case 1:
                        achivementRes = R.drawable.L;
                        achievementView.setText(getContext().getResources()
                                .getString(R.string.m, achievement.count));
                        break;
                    case 2:
                        achivementRes = R.drawable.Q;
                        achievementView.setText(getContext().getResources()
                                .getString(R.string.m, achievement.count));
                        break;
                    case 102:
                        achivementRes = R.drawable.P;
                        break;
                    default:
                        achivementRes = 0;
                        break;
                }

                achievementView.setBackgroundResource(achivementRes);
                achievementView.setPadding(padding, padding, padding, padding);
                achievementView.setTag(achievement);

                achievementView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(achievement != null && achievement.xid != null) {
                            AchievementReviewActivity.startFromContextWithSubType(getContext(), achievement.xid,
                                    achievement.sub_type);
                        }
                    }
                });
                achievementView.setTextColor(getResources().getColor(android.R.color.white));
                achievementView.setGravity(Gravity.CENTER);
                achievementView.setTypeface(null, Typeface.BOLD);
                addView(achievementView);
            }
        }
    }


    private void addPledges(final ArrayList<Pledge> pledges) {
        if(pledges != null) {
            for(final Pledge pledge : pledges) {
                final TextView pledgeView = new TextView(getContext());

                int pledgeRes = 0;
                // Categories are compared without regard to case, and move and workout share a
                // drawable. Any other category leaves the resource at 0, so no background; pledges
                // never get text.
                if (pledge.category.equalsIgnoreCase("move")
                        || pledge.category.equalsIgnoreCase("workout")) {
                    pledgeRes = R.drawable.sc;
                } else if (pledge.category.equalsIgnoreCase("sleep")) {
                    pledgeRes = R.drawable.sd;
                } else if(pledge.category.equalsIgnoreCase("eat")) {
                    pledgeRes = R.drawable.sb;
                }

                pledgeView.setBackgroundResource(pledgeRes);

                pledgeView.setTag(pledge);
                pledgeView.setPadding(padding, padding, padding, padding);

                pledgeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if(pledge != null && pledge.xid != null) {
                            PledgeReviewActivity.startWithCategory(getContext(), pledge.xid, pledge.category);
                        }
                    }
                });
                pledgeView.setTextColor(getResources().getColor(android.R.color.white));
                pledgeView.setGravity(Gravity.CENTER);
                pledgeView.setTypeface(null, Typeface.BOLD);
                addView(pledgeView);
            }
        }
    }
}
