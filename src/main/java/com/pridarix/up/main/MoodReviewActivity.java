/*
 * Shows one mood event in detail: its icon, caption, title, time, emotions, source app and
 * comments, plus a share toggle and a delete action for the owner. onCreate builds a hidden
 * MoodDetailView and queues a GetMoodRequest for eventXid. loadHandler then stores the Mood,
 * decides whether the current user owns it, fades the view in and binds the fields. The base-class
 * hooks for comments, sharing and the comment target read or change that stored mood, so they
 * depend on the load having completed. The static launchers pass the xid under the "event_xid"
 * extra.
 */
package com.pridarix.up.main;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.MoodRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.ui.DetailViewAppSectionView;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.DetailViewEmotionSectionView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;

public class MoodReviewActivity extends AbstractDetailActivity {

    private MoodDetailView detailView;

    private static final String LOG_TAG = "armstrong.move.MoodReviewActivity";

    /**
     * Null until loadHandler receives a result and again after onDestroy; the overridden hooks
     * dereference it without checks.
     */
    private Mood                  mood;

    /**
     * Inflates the detail layout into itself with the app font and keeps the scroll view so a
     * newly posted comment can be scrolled into view.
     */
    private class MoodDetailView extends LinearLayout {

        ScrollView scrollView;

        public MoodDetailView(Context context) {
            super(context);

            {
                WidgetUtil.inflateWithFont(getContext(), R.layout.en, this);
                WidgetUtil.applyCustomFont(findViewById(R.id.IB));
                // ViewGroups skip their own drawing by default; this turns drawing back on for
                // this layout.
                setWillNotDraw(false);

                scrollView = (ScrollView) findViewById(R.id.IB);
            }
        }

        /**
         * The 300 ms delay lets the just-added comment be laid out before the scroll view jumps to
         * its end.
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

    /**
     * A null result closes the screen, and the no-network dialog is shown first only when the
     * request itself failed. A loaded mood marks the user as owner when its user xid equals the
     * current user's xid.
     */
    private TaskHandler<Mood> loadHandler = new TaskHandler<Mood>(this) {
        @Override
        public void handleResult(Mood result, ArmstrongTask<Mood> task) {

            if (result == null) {
                if (!((ArmstrongRequest) task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(MoodReviewActivity.this, true);
                }
                MoodReviewActivity.this.finish();
            } else {
                mood = result;
                if (mood.user().xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                    // Rebuilds the menu so onCreateOptionsMenu can add the owner-only items now
                    // that isLoggedInUser is true.
                    invalidateOptionsMenu();
                }

                // Turns off the content made visible at the start of onCreate, then the detail
                // view fades in and is filled from the mood.
                setContentVisible(false);
                fadeInDetail();
                bindMood(mood);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BEFORE ANYTHING, set the content of this activity visible
        setContentVisible(true);

        JBLog.debug(LOG_TAG, "Mood Xid is " + eventXid);

        setBackgroundRes(R.drawable.tp);

        detailView = new MoodDetailView(this);
        // Starts hidden and fully transparent so fadeInDetail can animate alpha from 0 to 1.
        detailView.setVisibility(View.INVISIBLE);
        detailView.setAlpha(0.0f);

        setDetailView(detailView);

        setActionBarColorRes(R.color.ey);

        setStatusBarColor(getResources().getColor(R.color.ey));

        if (mood != null) {
            setContentVisible(false);
            fadeInDetail();
            bindMood(mood);
        } else {
            // Fetches the mood by eventXid; the result or failure arrives in loadHandler.
            MoodRequest.GetMoodRequest request = new MoodRequest.GetMoodRequest(this, eventXid, loadHandler);
            request.setTag(Boolean.valueOf(true));

            request.enqueue();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Owner-only items are added only after the load sets isLoggedInUser; item DZ is removed
        // from the inflated menu, and true is returned so the menu is shown.
        boolean retValue = super.onCreateOptionsMenu(menu);
        if (isLoggedInUser) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.k, menu);
            menu.removeItem(R.id.DZ);
            retValue = true;
        }
        return retValue;
    }
    
    @Override
    protected void onDestroy() {
       super.onDestroy();
       detailView = null;
       mood = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The mood check matters because the menu can be prepared before the load finishes; the
        // icon then reflects mood.shared.
        if (isLoggedInUser && mood != null) {
            if (mood.shared) {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jI);
            } else {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jJ);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ea opens the visibility dialog with the current shared state and xid, DY asks before
        // deleting, and all other items go to the base class.
        switch (item.getItemId()) {
            case R.id.Ea:
                showVisibilityDialog(mood.shared, mood.xid);
                return true;
            default:
                return super.onOptionsItemSelected(item);
            case R.id.DY:
                confirmDelete();
                return true;
        }
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Replaces the mood's comment list with the loaded one and redraws the comment section.
        mood.comments = comments;
        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(mood.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return mood.comments;
    }

    @Override
    protected boolean isShared() {
        return mood.shared;
    }

    @Override
    protected void refreshContent() {
        // Flips only the local shared flag, so isShared and the menu icon follow the new
        // visibility without reloading the mood.
        mood.shared = !mood.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        // A null comment is ignored; otherwise it is appended, shown in the section and scrolled
        // into view.
        if (comment != null) {
            mood.comments.addItem(comment);
            ((DetailViewCommentSectionView) findViewById(R.id.hv)).showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    /**
     * Confirming queues a delete for the loaded mood; a true result finishes with the event xid,
     * and a null or false result shows an error toast while the screen stays open. Cancelling does
     * nothing.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(R.string.fR);
        builder.setTitle(R.string.fS);
        builder.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DeleteUserEvent.DeleteEvent(MoodReviewActivity.this, mood, new ArmstrongTask.OnTaskResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean result, ArmstrongTask<Boolean> task) {
                        if (result != null && result) {
                            finishWithEventXid();
                        } else {
                            Toast.makeText(MoodReviewActivity.this, R.string.fT, Toast.LENGTH_LONG).show();
                        }
                    }
                }).enqueue();
            }
        });
        builder.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.show();
    }

    
    /**
     * Fades the detail view in over one second, then swaps the starting drawable background for
     * the plain colour bm.
     */
    private void fadeInDetail() {
        detailView.setVisibility(View.VISIBLE);
        detailView.animate().alpha(1.0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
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
     * Type 1 also gets a background behind its icon. The owner sees a fixed caption, others see
     * one formatted with the author's first name cut to 15 characters. A null title falls back to
     * ActivityUtil.getWeekdayName for the sub_type, and the title is rendered as HTML. The
     * emotions section is filled only for a non-empty list.
     */
    private void bindMood(Mood mood) {
        ImageView iconView = (ImageView) findViewById(R.id.Bj);
        if (mood.sub_type.intValue() == 1) {
            iconView.setBackgroundResource(R.drawable.io);
        }
        iconView.setImageResource(moodIconRes(mood.sub_type.intValue()));

        String captionName = isLoggedInUser ? getString(R.string.fV) : getString(R.string.fU, Common.truncateWithEllipsis(mood.user().first, 15));

        ((TextView) findViewById(R.id.acp)).setText(captionName);

        String activityName = mood.title == null ? ActivityUtil.getWeekdayName(mood.sub_type.intValue(), this) : mood.title;
        ((TextView) findViewById(R.id.Bg)).setText(Html.fromHtml(activityName));

        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(this);
        String dateString = TimeZoneUtils.formatForTimezone(mood.time_created, dateFormat, null);
        ((TextView) findViewById(R.id.NO)).setText(dateString);

        setActionBarTitle(formatDateText(mood.time_created, ""));
        setCommentInputVisible(true);

        if (mood.emotions != null && mood.emotions.items != null && mood.emotions.items.size() > 0) {
            DetailViewEmotionSectionView emotionsSection = (DetailViewEmotionSectionView) findViewById(R.id.hw);
            emotionsSection.setEmotions(mood.emotions, 8, this);
        }

        // set the event source info
        DetailViewAppSectionView appSectionView = (DetailViewAppSectionView) findViewById(R.id.bK);
        appSectionView.setPartnerApp(mood.app);

        // set any comments.
        DetailViewCommentSectionView commentsSection = (DetailViewCommentSectionView) findViewById(R.id.hv);
        commentsSection.setComments(mood.comments);
    }

    /**
     * Maps each sub_type from 1 to 8 to its own icon; any other value gets the type 8 icon.
     */
    private int moodIconRes(int type) {
        switch (type) {
            case 1:
                return R.drawable.qH;

            case 2:
                return R.drawable.qI;

            case 3:
                return R.drawable.qJ;

            case 8:
                return R.drawable.qK;

            case 4:
                return R.drawable.qL;

            case 5:
                return R.drawable.qM;

            case 6:
                return R.drawable.qN;

            case 7:
                return R.drawable.qO;

            default:
                return R.drawable.qK;
        }
    }


    /**
     * launches this activity
     * 
     * @param activity
     * @param eventXid
     * @param requestCode
     */
    public static void launchFromActivity(Activity activity, String eventXid, int requestCode) {
        // Create an intent that starts the MoodReviewActivity
        Intent intent = new Intent(activity, MoodReviewActivity.class);

        // The mood's xid travels under this extra key; the other launchers use the same key.
        intent.putExtra("event_xid", eventXid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * launches this activity
     * 
     * @param fragment
     * @param eventXid
     * @param requestCode
     */
    public static void launchFromFragment(Fragment fragment, String eventXid, int requestCode) {
        // Create an intent that starts the MoodReviewActivity
        Intent intent = new Intent(fragment.getActivity(), MoodReviewActivity.class);

        intent.putExtra("event_xid", eventXid);
       
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchOpenComment(Fragment fragment, String eventXid, int requestCode) {
        // Create an intent that starts the MoodReviewActivity
        Intent intent = new Intent(fragment.getActivity(), MoodReviewActivity.class);

        intent.putExtra("event_xid", eventXid);
        // Adds a flag asking the screen to open with the comment input, alongside the usual xid.
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * launches this activity from context
     * 
     * @param context
     * @param eventXid
     */
    public static void launchFromContext(Context context, String eventXid) {
        // Uses startActivity, so no result comes back, unlike the other launchers, which expect
        // one.
        Intent intent = new Intent(context, MoodReviewActivity.class);

        intent.putExtra("event_xid", eventXid);

        context.startActivity(intent);
    }

    @Override
    protected String getCommentTarget() {
        // Comments are addressed by the loaded mood's type field, so this needs the load to have
        // completed.
        return mood.type;
    }

}
