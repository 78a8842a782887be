/*
 * Shows one achievement event, identified by the inherited eventXid, and lets its owner change its
 * visibility or share a rendered image of it. onCreate takes the sub type from the intent, or from
 * the locally stored achievement, and uses it to pick the colors and header drawable. It then
 * builds a hidden AchievementDetailView and enqueues a server request. The result handler stores
 * the server copy, or falls back to the local one, then fades the view in and calls
 * bindAchievement. bindAchievement fills the text, chart, friend avatars, emotions and comments,
 * then refreshes the menu. The achievement field is shared state: the menu actions, comment
 * callbacks and avatar click listeners all read it, so they depend on the load having set it.
 */
package com.pridarix.up.achievement;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.AchievementRequest;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.recordingviews.AchievementRecordingView;
import com.pridarix.up.utils.AchievementUtils;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * eventXid and isLoggedInUser are not declared here, so they come from AbstractDetailActivity, as
 * do the comment-input, visibility-dialog and share helpers called below.
 */
public class AchievementReviewActivity extends AbstractDetailActivity {
    private static final String TAG = "AchievementReviewActivity";

    /**
     * Added through setDetailView; its current width also fixes the width of the off-screen copy
     * in renderShareImage.
     */
    private AchievementDetailView detailView;

    private ImageView headerImage;
    /**
     * Holds -1 when the intent has no sub type extra and no stored achievement is found; -1 then
     * falls into the last header branch in onCreate.
     */
    private int subType;
    /**
     * Stays null until loaded, except when onCreate reads it from the local store because the
     * intent had no sub type; the result handler then replaces it.
     */
    private Achievement achievement;
    /**
     * Three slots in display order, matched index for index with frameLayouts; loadFriendAvatar
     * ignores any index past the end.
     */
    private ImageView[] avatarViews;
    private FrameLayout[] frameLayouts;
    /**
     * Read in onCreate and written by the static start helpers, which share this key.
     */
    public static final String SUB_TYPE_EXTRA = "sub_type";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the default for a missing extra, which the check below relies on.
        subType = getIntent().getIntExtra(SUB_TYPE_EXTRA, -1);

        // Paired with the setContentVisible(false) call made once the result handler has an
        // achievement to bind.
        setContentVisible(true);
        JBLog.debug(TAG, "Achievement Xid is " + eventXid);
        // Starts invisible and at alpha 0 so fadeInDetailView can animate it from 0 to 1 after the
        // data arrives.
        detailView = new AchievementDetailView(this);
        detailView.setVisibility(View.INVISIBLE);
        detailView.setAlpha(0.0f);
        setDetailView(detailView);
        // The local store is read only when the intent carries no sub type, because the theme
        // below must be chosen before the server answers.
        if(subType == -1){
            achievement = Achievement.getEvent(eventXid);
            if(achievement != null) {
                subType = achievement.sub_type;
            }
        }

        headerImage = (ImageView)findViewById(R.id.cr);
        setBackgroundRes(R.color.bm);
        // Sub types 102 and 2 share one color scheme and others share the second; within each
        // scheme the exact value picks the header drawable, e.g. 101 and 5 both use the second
        // scheme but get different drawables.
        if (subType == 102 || subType == 2) {
            setActionBarColorRes(R.color.gu);
            setStatusBarColor(getResources().getColor(R.color.gu));
            if (subType == 102) {
                headerImage.setBackgroundResource(R.drawable.Bn);
            } else {
                headerImage.setBackgroundResource(R.drawable.Bv);
            }
            findViewById(R.id.ai).setBackgroundResource(R.color.gs);
        } else {
            setActionBarColorRes(R.color.eI);
            setStatusBarColor(getResources().getColor(R.color.eI));
			if (subType == 101) {
                headerImage.setBackgroundResource(R.drawable.ty);
			} else {
				headerImage.setBackgroundResource(R.drawable.tC);
			}
        }

        // The handler below decides which copy of the achievement gets bound; until it runs, only
        // the theme is set.
        new AchievementRequest.GetAchievementFromServer(this, eventXid, new TaskHandler<Achievement>(this) {
            @Override
            public void handleResult(Achievement data, ArmstrongTask<Achievement> task) {
                onAchievement(data, task);
            }

            private void onAchievement(Achievement achievement, ArmstrongTask<Achievement> task) {
                // When handleInvalidToken returns true, nothing is bound and the view stays
                // hidden.
                if (!Utils.handleInvalidToken(AchievementReviewActivity.this, task)) {
                    if (achievement == null) {
                        // fall back to the locally stored achievement
                        AchievementReviewActivity.this.achievement = Achievement.getEvent(eventXid);
                        if (AchievementReviewActivity.this.achievement != null) {
                            // Only the current user's own stored achievement gets the current User
                            // attached; other users' achievements are left as stored.
                            if (AchievementReviewActivity.this.achievement.user_xid.equals(User.getCurrent().xid)) {
                                AchievementReviewActivity.this.achievement.setUser(User.getCurrent());
                            }
                        } else {
                            // Neither a server copy nor a local copy exists; returning here keeps
                            // bindAchievement from dereferencing a null achievement.
                            NoNetworkDialog.showIfNeeded(AchievementReviewActivity.this, true);
                            finish();
                            return;
                        }
                    } else {
                        AchievementReviewActivity.this.achievement = achievement;
                    }
                    // Order matters: the view is made visible before binding, and bindAchievement
                    // ends by invalidating the menu so the owner's items show.
                    AchievementReviewActivity.this.setContentVisible(false);
                    fadeInDetailView();
                    bindAchievement(AchievementReviewActivity.this.achievement);
                }
            }

        }).enqueue();

        // bindAchievement reaches these arrays through loadFriendAvatar, so they have to be
        // assigned before it uses them.
        avatarViews = new ImageView[]{(ImageView)findViewById(R.id.QI),
                (ImageView)findViewById(R.id.QQ),
                (ImageView)findViewById(R.id.QO)};

        // Same order as avatarViews, so one index shows both an avatar and its frame.
        frameLayouts = new FrameLayout[]{(FrameLayout)findViewById(R.id.QB),
                (FrameLayout)findViewById(R.id.QD),
                (FrameLayout)findViewById(R.id.QC)};
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The shared menu resource is inflated and the two items this screen does not offer are
        // removed.
        getMenuInflater().inflate(R.menu.k, menu);
        menu.removeItem(R.id.DZ);
        menu.removeItem(R.id.DY);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This item opens the visibility dialog in onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.Ea);

        // A non-owner never sees the visibility item; for the owner, icons and the share item are
        // set only once an achievement is loaded.
        if (isLoggedInUser) {
            if (achievement != null) {

                // The share item is only made visible when Google services are present; otherwise
                // it keeps the visibility from the menu resource.
                if (ArmstrongApplication.getInstance().hasGoogleServices()) {
                    MenuItem gs = menu.findItem(R.id.Ed);
                    gs.setVisible(true);
                }
                // The icon follows the shared flag, which refreshContent flips locally.
                if (!achievement.shared) {
                    item.setIcon(R.drawable.jJ);
                } else {
                    item.setIcon(R.drawable.jI);
                }
            }
        } else {
            item.setVisible(false);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Ea:
                // Both cases read achievement fields directly, so they rely on a loaded
                // achievement.
                showVisibilityDialog(achievement.shared, achievement.xid);
                break;
            case R.id.Ed:

                // A null path means the image could not be created or written, and then nothing is
                // shared.
                String url = renderShareImage();
                if(url != null) {
                    shareEvent(achievement.xid, achievement.type, url, true);
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an off-screen copy of the detail layout and lays it out at the detail view's width.
     * It captures that copy as a bitmap, writes it as a PNG to the social share path and returns
     * that path. It returns null when no path could be created or the image could not be
     * written. It always uses title and
     * body, never the generic variants.
     */
    private String renderShareImage() {

        // Inflated with no parent, so it is not part of the window; it has to be measured and laid
        // out by hand below before it can be drawn.
        View rootView = WidgetUtil.inflateWithFont(this, R.layout.gW, null);
        Resources resources = getResources();

        WidgetUtil.applyCustomFont(findViewById(R.id.IB));

        ImageView headerImage = (ImageView)rootView.findViewById(R.id.cr);

        setBackgroundColor(resources.getColor(R.color.bm));

        // Locale grouping, e.g. a count of 12345 becomes "12,345" in a US locale.
        NumberFormat numberFormat = NumberFormat.getInstance();
        String achievementCount = numberFormat.format(achievement.count);
        String dailyAverage = numberFormat.format(achievement.daily_average);

        // These branches mirror bindAchievement, so the shared image matches what the screen shows
        // for the same sub type.
        if (achievement.sub_type == 102 || achievement.sub_type == 2) {
            if (achievement.sub_type == 102) {
                headerImage.setBackgroundResource(R.drawable.Bn);
            } else {
                headerImage.setBackgroundResource(R.drawable.Bv);
            }
            rootView.findViewById(R.id.ai).setBackgroundResource(R.color.gs);

            TextView textView = (TextView)rootView.findViewById(R.id.RO);
            textView.setText(getString(R.string.b, formatDailyAverage(achievement.daily_average)));
        } else {
            if (achievement.sub_type == 101) {
                headerImage.setBackgroundResource(R.drawable.ty);
            } else {
                headerImage.setBackgroundResource(R.drawable.tC);
            }
            TextView hoursView = (TextView)rootView.findViewById(R.id.RO);

            hoursView.setText(getString(R.string.c, dailyAverage));
        }

        // Sub types 1 and 2 show the raw count through string l; the rest use label i or h, and
        // 101 formats its count through AchievementUtils with string p and -1.
        if (achievement.sub_type != 2 && achievement.sub_type != 1) {
            TextView achievementLabel = (TextView)rootView.findViewById(R.id.RN);
            if (achievement.sub_type == 101) {
                achievementLabel.setText(getString(R.string.i));
            } else {
                achievementLabel.setText(getString(R.string.h));
            }
            TextView count = (TextView)rootView.findViewById(R.id.RL);
            if (achievement.sub_type == 101) {
                count.setText(AchievementUtils.formatAchievementValue(achievement.count, R.string.p, -1));
            } else {
                count.setText(achievementCount);
            }

        } else {
            TextView achievementLabel = (TextView)rootView.findViewById(R.id.RN);
            achievementLabel.setText(getString(R.string.k));

            TextView count = (TextView)rootView.findViewById(R.id.RL);
            count.setText(getString(R.string.l, achievement.count));
        }

        AchievementRecordingView recordingView = (AchievementRecordingView)rootView.findViewById(R.id.ao);
        // The copy is drawn into a bitmap only once, so animation is turned off.
        recordingView.setAnimate(false);
        // The first and last buckets give the date range. getTimeFromDate's result is divided by
        // 1000 because formatDate takes seconds and multiplies by 1000 again, e.g. 1400000000000
        // becomes 1400000000.
        Achievement.Bucket[] buckets = achievement.getBuckets();
        if(buckets != null && buckets.length > 0) {
            long beginningDate = UserEventsSync.getTimeFromDate(String.valueOf(buckets[0].date));
            long endDate = UserEventsSync.getTimeFromDate(String.valueOf(buckets[buckets.length - 1].date));
            TextView beginningDateTextView = (TextView)rootView.findViewById(R.id.NO);
            beginningDateTextView.setText(formatDate(beginningDate / 1000));
            TextView endDateTextView = (TextView)rootView.findViewById(R.id.jv);
            endDateTextView.setText(formatDate(endDate / 1000));
            recordingView.setAchievement(achievement);
            recordingView.invalidate();
            recordingView.setVisibility(View.VISIBLE);
        } else {
            recordingView.setVisibility(View.INVISIBLE);
        }

        TextView headlineTextView = (TextView)rootView.findViewById(R.id.am);
        headlineTextView.setText(achievement.title);

        TextView bodyTextView = (TextView)rootView.findViewById(R.id.ak);
        bodyTextView.setText(achievement.body);


        LinearLayout friendsContainer = (LinearLayout) rootView.findViewById(R.id.aj);
        // A null list and a size of zero or less are both treated as having no friends.
        if (achievement.friends == null || achievement.friends.size <= 0) {
            friendsContainer.setVisibility(View.GONE);
            findViewById(R.id.k).setVisibility(View.GONE);
        } else {

            ImageView [] avatars = {(ImageView)rootView.findViewById(R.id.QI), (ImageView)rootView.findViewById(R.id.QQ),(ImageView)rootView.findViewById(R.id.QO)};
            FrameLayout [] frames = {(FrameLayout)rootView.findViewById(R.id.QB), (FrameLayout)rootView.findViewById(R.id.QD),(FrameLayout)rootView.findViewById(R.id.QC)};
            int index = 0;
            // At most three avatars are filled; with five friends, indices 0 to 2 are set and the
            // loop breaks when index reaches 3.
            for (User user : achievement.friends.items) {

                String avatarUrl = user.image_mod(160,160);
                if(index >= avatars.length){
                    break;
                }
                ImageRequest.setImage(avatarUrl, avatars[index], R.drawable.EQ);
                avatars[index].setVisibility(View.VISIBLE);
                frames[index].setVisibility(View.VISIBLE);

                loadFriendAvatar(avatarUrl, index);
                index++;

            }
            friendsContainer.setVisibility(View.VISIBLE);
            TextView season = (TextView) rootView.findViewById(R.id.CF);
            // Plural string n for more than one friend, otherwise string o, e.g. a size of 1 uses
            // o.
            if(achievement.friends.size > 1){
                season.setText(getString(R.string.n, achievement.friends.size));

            }else {
                season.setText(getString(R.string.o, achievement.friends.size));
            }

        }



        // The width is fixed exactly to the detail view's current width so the image matches the
        // screen; the height is left unconstrained so the copy takes its full content height.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(detailView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.UNSPECIFIED));

        // Layout assigns the measured size, which getDrawingCache needs in order to produce a
        // bitmap of that size.
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());

        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = rootView.getDrawingCache(true);

        // createShareImagePath may return null, in which case no file is written and null is
        // returned.
        String fileName = Utils.createShareImagePath();
        File socialImage;

        if(fileName != null) {
            socialImage = new File(fileName);

            // write the bitmap to the file so it can be shared
            if (!socialImage.exists()) {
                // out is set back to null after a successful close so the finally block does not
                // close it a second time.
                FileOutputStream out = null;
                try {
                    // Only reached when the file does not exist yet; if the path already exists,
                    // nothing is written and that path is still returned.
                    out = new FileOutputStream(socialImage, true);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    out = null;
                } catch(IOException ex) {
                    // A write failure is printed and no path is returned.
                    ex.printStackTrace();
                    fileName = null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException closeEx) {
                            closeEx.printStackTrace();
                        }
                    }
                }

            }
        }
        // Null after a failed write or when no path was created; otherwise the path of the PNG.
        return fileName;
    }

    private void fadeInDetailView() {
        detailView.setVisibility(View.VISIBLE);
        // Animates from the alpha of 0 set in onCreate to fully opaque over 1000 ms.
        detailView.animate().alpha(1.0f).setDuration(1000);
    }

    /**
     * Fills the on-screen layout from the given achievement and ends by invalidating the menu, so
     * onPrepareOptionsMenu sees the owner flag and the loaded achievement.
     */
    private void bindAchievement(Achievement achievement) {
        markViewed();

        TextView occurredTimeTextView = (TextView)findViewById(R.id.RK);
        // The relative date is computed in the achievement's own time zone and upper-cased;
        // details must be non-null here.
        occurredTimeTextView.setText(ActivityUtil.getRelativeDateString(this, achievement.time_created, achievement.details.tz).toUpperCase());

        NumberFormat numberFormat = NumberFormat.getInstance();
        String achievementCount = numberFormat.format(achievement.count);
        String dailyAverage = numberFormat.format(achievement.daily_average);

        // Only ever sets the flag to true; a non-owner keeps whatever value the flag already had.
        if (achievement.user().xid.equals(User.getCurrent().xid)){
            isLoggedInUser = true;
        }

        AchievementRecordingView recordingView = (AchievementRecordingView)findViewById(R.id.ao);
        Achievement.Bucket[] buckets = achievement.getBuckets();
        if(buckets != null && buckets.length > 0) {
            long beginningDate = UserEventsSync.getTimeFromDate(String.valueOf(buckets[0].date));
            long endDate = UserEventsSync.getTimeFromDate(String.valueOf(buckets[buckets.length - 1].date));
            TextView beginningDateTextView = (TextView)findViewById(R.id.NO);
            beginningDateTextView.setText(formatDate(beginningDate / 1000));
            TextView endDateTextView = (TextView)findViewById(R.id.jv);
            endDateTextView.setText(formatDate(endDate / 1000));
            recordingView.setAchievement(achievement);
            recordingView.setVisibility(View.VISIBLE);
        } else {
            recordingView.setVisibility(View.INVISIBLE);
        }

        // The header is picked again from the loaded sub type, which covers an intent sub type of
        // -1 or one that differs from the server copy; the action bar and status bar colors are
        // not changed here.
        if (achievement.sub_type == 102 || achievement.sub_type == 2) {
            if (achievement.sub_type == 102) {
                headerImage.setBackgroundResource(R.drawable.Bn);
            } else {
                headerImage.setBackgroundResource(R.drawable.Bv);
            }
            findViewById(R.id.ai).setBackgroundResource(R.color.gs);

            // Both paths group digits by locale; sub types 102 and 2 use string b, all others use
            // string c.
            TextView textView = (TextView)findViewById(R.id.RO);
            textView.setText(getString(R.string.b, formatDailyAverage(achievement.daily_average)));
        } else {
            if (achievement.sub_type == 101) {
                headerImage.setBackgroundResource(R.drawable.ty);
            } else {
                headerImage.setBackgroundResource(R.drawable.tC);
            }
            TextView hoursView = (TextView)findViewById(R.id.RO);

            hoursView.setText(getString(R.string.c, dailyAverage));
        }



        if (achievement.sub_type != 2 && achievement.sub_type != 1) {
            TextView achievementLabel = (TextView)findViewById(R.id.RN);
            if (achievement.sub_type == 101) {
                achievementLabel.setText(getString(R.string.i));
            } else {
                achievementLabel.setText(getString(R.string.h));
            }
            TextView count = (TextView)findViewById(R.id.RL);
            if (achievement.sub_type == 101) {
                count.setText(AchievementUtils.formatAchievementValue(achievement.count, R.string.p, -1));
            } else {
                count.setText(achievementCount);
            }

        } else {
            TextView achievementLabel = (TextView)findViewById(R.id.RN);
            achievementLabel.setText(getString(R.string.k));

            TextView count = (TextView)findViewById(R.id.RL);
            count.setText(getString(R.string.l, achievement.count));
        }

        // The owner sees title and body, everyone else sees the generic variants.
        if(isLoggedInUser) {
            TextView headlineTextView = (TextView)findViewById(R.id.am);
            headlineTextView.setText(achievement.title);

            TextView bodyTextView = (TextView)findViewById(R.id.ak);
            bodyTextView.setText(achievement.body);
        } else {
            TextView headlineTextView = (TextView)findViewById(R.id.am);
            headlineTextView.setText(achievement.generic_title);

            TextView bodyTextView = (TextView)findViewById(R.id.ak);
            bodyTextView.setText(achievement.generic_body);
        }

        DetailViewEmotionSectionView emotionView = (DetailViewEmotionSectionView)findViewById(R.id.hw);
        RelativeLayout.LayoutParams emotionParams = (RelativeLayout.LayoutParams)emotionView.getLayoutParams();

        LinearLayout friendsContainer = (LinearLayout) findViewById(R.id.aj);
        if (achievement.friends == null || achievement.friends.size <= 0) {
            friendsContainer.setVisibility(View.GONE);
            findViewById(R.id.k).setVisibility(View.GONE);
            // The top margin is the pixel size of 1 dp, cast to int before multiplying by -7. At
            // density 1.5 this gives 1 * -7 = -7 px rather than -10.5.
            emotionParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()) * -7, 0, 0);
            emotionView.setLayoutParams(emotionParams);
        } else {
            // No cap here: every friend is passed on, and loadFriendAvatar ignores indices of
            // three or more.
            int index = 0;
            for (User user : achievement.friends.items) {

                String avatarUrl = user.image_mod(160,160);
                loadFriendAvatar(avatarUrl, index);
                index++;

            }
            friendsContainer.setVisibility(View.VISIBLE);
            TextView season = (TextView) findViewById(R.id.CF);
            if(achievement.friends.size > 1){
                season.setText(getString(R.string.n, achievement.friends.size));

            }else {
                season.setText(getString(R.string.o, achievement.friends.size));
            }

        }


        // The comment input is shown only once an achievement has been bound.
        setCommentInputVisible(true);

        // Emotions
        if (achievement.emotions != null
                && achievement.emotions.items != null
                && achievement.emotions.items.size() > 0) {
            ((DetailViewEmotionSectionView)findViewById(R.id.hw)).setEmotions(achievement.emotions, 13, this);
        }


        DetailViewCommentSectionView commentsView = (DetailViewCommentSectionView)findViewById(R.id.hv);
        // Replaced wholesale later by onCommentsLoaded.
        commentsView.setComments(achievement.comments);
        // Rebuilds the menu now that achievement and isLoggedInUser are set.
        invalidateOptionsMenu();
    }

    private void loadFriendAvatar(String url, final int index) {

        // Indices beyond the three slots are silently dropped.
        if (index < avatarViews.length) {
            ImageRequest.setImage(url, avatarViews[index], R.drawable.EQ);
            avatarViews[index].setVisibility(View.VISIBLE);
            avatarViews[index].setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // The friend is looked up by index when the avatar is tapped, so it follows
                    // the list held in achievement at that moment.
                    User friend = achievement.friends.items.get(index);

                    ProfileFragmentActivity.startProfile(AchievementReviewActivity.this, friend.xid, friend.name);
                }
            });
            frameLayouts[index].setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void refreshContent() {
        // Flips only the local flag, which onPrepareOptionsMenu uses for the icon and isShared
        // returns.
        achievement.shared = !achievement.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        if (comment != null) {
            // The comment is appended to the held list, and the section view is then set to show
            // only this comment, followed by a scroll to the end.
            achievement.comments.addItem(comment);
            DetailViewCommentSectionView commentsView = (DetailViewCommentSectionView)findViewById(R.id.hv);
            commentsView.showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {

            // Replaces the held list, so later postings append to the new one.
            achievement.comments = comments;
            DetailViewCommentSectionView commentsView = (DetailViewCommentSectionView)findViewById(R.id.hv);
            commentsView.setComments(achievement.comments);

    }

    @Override
    protected UpArrayList<Comment> getComments() {
        // This accessor and the next two dereference achievement, so they need it loaded.
        return achievement.comments;
    }

    @Override
    protected String getCommentTarget() {
        return achievement.type;
    }

    @Override
    protected boolean isShared() {
        return achievement.shared;
    }

    /**
     * Each helper puts the xid under "event_xid"; the ones that take a sub type also add
     * SUB_TYPE_EXTRA, which saves onCreate from looking up the stored achievement.
     */
    public static void startFromActivity(Activity activity, String xid, int requestCode, int subType) {
        Intent intent = new Intent(activity, AchievementReviewActivity.class);
        intent.putExtra("event_xid", xid);
        intent.putExtra(SUB_TYPE_EXTRA, subType);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startFromFragment(Fragment fragment, String xid, int requestCode, int subType) {
        Intent intent = new Intent(fragment.getActivity(), AchievementReviewActivity.class);
        intent.putExtra("event_xid", xid);
        intent.putExtra(SUB_TYPE_EXTRA, subType);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startFromFragmentOpenComments(Fragment fragment, String xid, int requestCode, int subType) {
        Intent intent = new Intent(fragment.getActivity(), AchievementReviewActivity.class);
        intent.putExtra("event_xid", xid);
        intent.putExtra(SUB_TYPE_EXTRA, subType);
        // Unlike startFromFragment, this also sets "extra_bool_open_comment" to true.
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * No sub type is passed, so onCreate sees -1 and reads the stored achievement to choose the
     * theme.
     */
    public static void startFromContext(Context context, String xid) {
        Intent intent = new Intent(context, AchievementReviewActivity.class);
        intent.putExtra("event_xid", xid);
        context.startActivity(intent);
    }

    public static void startFromContextWithSubType(Context context, String xid, int subType){
        Intent intent = new Intent(context, AchievementReviewActivity.class);
        intent.putExtra("event_xid", xid );
        intent.putExtra(SUB_TYPE_EXTRA, subType);
        context.startActivity(intent);
    }

    /**
     * Inflates layout A into itself and keeps the scroll view with id IB so that posted comments
     * can be scrolled into view.
     */
    private class AchievementDetailView extends LinearLayout {
        ScrollView scrollView;

        public AchievementDetailView(Context context) {
            super(context);
            WidgetUtil.inflateWithFont(getContext(), R.layout.A, this);
            WidgetUtil.applyCustomFont(findViewById(R.id.IB));
            // A LinearLayout skips its own drawing by default; clearing that flag makes it draw.
            setWillNotDraw(false);
            scrollView = (ScrollView)findViewById(R.id.IB);
        }

        public void scrollToBottom() {
            // fullScroll(FOCUS_DOWN) runs 300 ms after the call and moves to the end of the scroll
            // content.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 300);

        }
    }

    /**
     * Groups the digits by the default locale, e.g. 12345 gives "12,345" in a US locale.
     */
    private String formatDailyAverage(int dailyAverage) {
        return NumberFormat.getNumberInstance().format(dailyAverage);
    }

    /**
     * Takes seconds since the epoch; returns string qx when the date falls on today's calendar day
     * in the default time zone, otherwise an abbreviated month, the day and a four-digit year.
     */
    private String formatDate(long date) {
        Calendar today = Calendar.getInstance();
        Calendar targetDate = Calendar.getInstance();
        targetDate.setTime(new Date(date * 1000));
        // Both the year and the day of year must match, so the same day of year in another year is
        // not treated as today.
        if (today.get(Calendar.YEAR) == targetDate.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == targetDate.get(Calendar.DAY_OF_YEAR)) {
            return getString(R.string.qx);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");

        return sdf.format(targetDate.getTime());
    }
}
