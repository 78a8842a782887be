/*
 * Shows one body measurement event (weight, BMI, body fat, photo, emotions, comments and partner
 * app) and lets its owner delete it or change its visibility. onCreate builds the detail view with
 * its sections hidden and requests the event by eventXid. loadHandler receives the event, records
 * ownership, fades the sections in and calls bindEvent to fill them. The menu, the comment
 * callbacks and refreshContent all read or change the fetched BodyEvent held in bodyEvent.
 */
package com.pridarix.up.bodyevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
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
import com.pridarix.up.api.BodyEventRequest;
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.Comment;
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
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;

public class BodyEventReviewActivity extends AbstractDetailActivity {

    private static final String TAG = "armstrong.bodyevent.BodyEventReviewActivity";

    private BodyEventDetailView detailView;

    private BodyEvent bodyEvent;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content flag is set while the event loads and cleared once the event is bound.
        setContentVisible(true);

        JBLog.debug(TAG, "Body Event Xid is " + eventXid);

        detailView = new BodyEventDetailView(this);
        detailView.setVisibility(View.VISIBLE);

        // These four sections start invisible but keep their layout space; fadeIn reveals them
        // later.
        detailView.findViewById(R.id.dA).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.jB).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.hw).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.hv).setVisibility(View.INVISIBLE);

        Drawable d = getResources().getDrawable(R.drawable.aD);
        // An alpha of 100 out of 255 makes the action bar background partly see-through.
        d.setAlpha(100);

        getSupportActionBar().setBackgroundDrawable(d);
        setBackgroundColor(Color.rgb(235,235,235));
        setActionBarColorRes(Color.rgb(235,235,235));

        setDetailView(detailView);

        if (bodyEvent != null) {
            setContentVisible(false);
            fadeInSections();
            bindEvent(bodyEvent);
        } else {
            // The fetched event goes to loadHandler, which either binds it or closes the activity.
            BodyEventRequest.GetBodyEventRequest bodyEventRequest = new BodyEventRequest.GetBodyEventRequest(this, eventXid, loadHandler);
            bodyEventRequest.enqueue();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Only the event's owner gets this menu, and the DZ item is removed from it after
        // inflation.
        if (isLoggedInUser) {
            getMenuInflater().inflate(R.menu.k, menu);
            menu.removeItem(R.id.DZ);

            result = true;
        }

        return result;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops the references to the view and the event once the activity is destroyed.
        detailView = null;
        bodyEvent = null;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        if (isLoggedInUser && bodyEvent != null) {
            // The visibility item's icon follows the shared flag and is refreshed whenever the
            // menu is invalidated.
            if (bodyEvent.shared) {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jI);
            } else {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jJ);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.DY:
                result = true;
                showDeleteDialog();
                break;

            case R.id.Ea:
                result = true;
                showVisibilityDialog(bodyEvent.shared, bodyEvent.xid);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);

        builder.setMessage(R.string.aU);
        builder.setTitle(R.string.aV);

        builder.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null or false result counts as a failure: the activity stays open and shows a
                // long toast. Success leaves through finishWithEventXid.
                new DeleteUserEvent.DeleteEvent(BodyEventReviewActivity.this, bodyEvent, new ArmstrongTask.OnTaskResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean result, ArmstrongTask<Boolean> task) {
                        if (result == null || !result) {
                            Toast.makeText(BodyEventReviewActivity.this,
                                    R.string.aX, Toast.LENGTH_LONG).show();
                        } else {
                            finishWithEventXid();
                        }
                    }
                }).enqueue();
            }
        });

        builder.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // Do nothing
            }
        });

        builder.show();
    }

    private void fadeInSections() {
        fadeIn(R.id.dA);
        fadeIn(R.id.jB);
        fadeIn(R.id.hw);
        fadeIn(R.id.hv);
    }

    private void fadeIn(int resId) {
        final View v = detailView.findViewById(resId);
        // Setting alpha to 0 before making the view visible stops it flashing at full opacity; the
        // animation then raises it to 1 over 1000 ms.
        v.setAlpha(0);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1.0f).setDuration(1000);
    }

    /**
     * Fills every section from the event. It is called only once an event is held, from onCreate
     * or from loadHandler.
     */
    private void bindEvent(BodyEvent detailBodyEvent) {
        markViewed();

        setActionBarTitle(formatDateText(detailBodyEvent.time_created, detailBodyEvent.details.tz));

        final ImageView imageView = (ImageView) findViewById(R.id.dD);

        // Only a non-empty image string is requested. The callback runs on success or failure, and
        // either way it switches to center crop and hides Sf.
        if (detailBodyEvent.image != null && detailBodyEvent.image.length() > 0) {
            ImageRequest.setImage(detailBodyEvent.image, imageView, R.drawable.Fo, new ImageRequest.ImageListener() {
                @Override
                public void onImageReady(boolean success) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    findViewById(R.id.Sf).setVisibility(View.INVISIBLE);
                }
            });
        }

        // Uses the device's time format and passes no timezone, while the title is formatted with
        // details.tz.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        ((TextView) findViewById(R.id.NO)).setText(TimeZoneUtils.formatForTimezone(detailBodyEvent.time_created, timeFormat, null));

        ((TextView) findViewById(R.id.dE)).setText(Html.fromHtml(getResources().getString(R.string.aW, Common.truncateWithEllipsis(detailBodyEvent.user().first, 15))));

        // A non-zero metric setting shows the stored weight with unit aT; zero converts it with
        // Common.kgToPounds and uses aS. Both keep one decimal, so 72.46 shows as 72.5.
        int metric = User.getCurrent().basic_info().metric();
        if (metric != 0) {
            ((TextView) findViewById(R.id.WS)).setText(formatHtmlPair(String.format("%.1f", detailBodyEvent.weight),getString(R.string.aT)));
        } else {
            ((TextView) findViewById(R.id.WS)).setText(formatHtmlPair(String.format("%.1f", Common.kgToPounds(detailBodyEvent.weight)), getString(R.string.aS)));
        }

        // Math.round rounds halves up, so a BMI of 23.5 shows as 24 and 23.4 shows as 23.
        String formattedBmi = String.valueOf(Math.round(detailBodyEvent.bmi));
        ((TextView)findViewById(R.id.Tv)).setText(formatHtmlPair(formattedBmi, getString(R.string.aR)));

        // Body fat that rounds to zero or below, such as 0.4, hides both the value and the aat
        // view instead of showing 0%.
        if (Math.round(detailBodyEvent.body_fat)>0) {
            String formattedFatPerc = String.valueOf(Math.round(detailBodyEvent.body_fat));
            ((TextView)findViewById(R.id.Ue)).setText(formatHtmlPair(formattedFatPerc, "%"));
        }
        else{
            findViewById(R.id.Ue).setVisibility(View.INVISIBLE);
            findViewById(R.id.aat).setVisibility(View.INVISIBLE);
        }

        setCommentInputVisible(true);

        // The emotion section is filled only when there is at least one emotion; the comment and
        // app sections are always set.
        if (detailBodyEvent.emotions != null && detailBodyEvent.emotions.items != null && detailBodyEvent.emotions.items.size() > 0) {
            ((DetailViewEmotionSectionView)findViewById(R.id.hw)).setEmotions(detailBodyEvent.emotions, 10, this);
        }

        ((DetailViewCommentSectionView)findViewById(R.id.hv)).setComments(detailBodyEvent.comments);

        ((DetailViewAppSectionView) findViewById(R.id.bK)).setPartnerApp(detailBodyEvent.app);
    }

    /**
     * Root view of the detail screen, inflated with the custom font and wrapping the ScrollView
     * that scrollToBottom drives.
     */
    private class BodyEventDetailView extends LinearLayout {
        ScrollView scrollView;

        public BodyEventDetailView(Context context) {

            super(context);

            WidgetUtil.inflateWithFont(getContext(), R.layout.ao, this);
            WidgetUtil.applyCustomFont(findViewById(R.id.IB));

            // ViewGroups skip their own drawing by default; clearing this flag lets this layout
            // draw.
            setWillNotDraw(false);
            scrollView = (ScrollView) findViewById(R.id.IB);
        }

        public void scrollToBottom() {

            // The 300 ms delay lets a newly added comment finish layout before scrolling, so the
            // scroll reaches the real bottom.
            scrollView.postDelayed(new Runnable() {
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 300);
        }
    }

    /**
     * Each launcher passes the xid under the event_xid extra. The two variants started for a
     * result let the caller receive one back; launchFromContext does not.
     */
    public static void launchFromFragment(Fragment fragment, String xid, int requestCode) {
        Intent i = new Intent(fragment.getActivity(), BodyEventReviewActivity.class);
        i.putExtra("event_xid", xid);
        fragment.startActivityForResult(i, requestCode);
    }

    public static void launchFromActivity(Activity fragment, String xid, int requestCode) {
        Intent i = new Intent(fragment, BodyEventReviewActivity.class);
        i.putExtra("event_xid", xid);
        fragment.startActivityForResult(i, requestCode);
    }

    public static void launchFromContext(Context context, String xid) {
        Intent i = new Intent(context, BodyEventReviewActivity.class);
        i.putExtra("event_xid", xid);
        context.startActivity(i);
    }

    @Override
    protected void refreshContent() {
        // Flips the cached shared flag instead of reloading, so onPrepareOptionsMenu and isShared
        // see the new visibility.
        bodyEvent.shared = !bodyEvent.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        // A null comment is ignored. The new comment is added to the cached list so getComments
        // stays current, and the section shows only that comment before scrolling to it.
        if (comment != null) {
            bodyEvent.comments.addItem(comment);
            ((DetailViewCommentSectionView)findViewById(R.id.hv)).showOnlyComment(comment);
            detailView.scrollToBottom();
        }
    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Replaces the cached list, so later posts are appended to the loaded comments.
        bodyEvent.comments = comments;
        ((DetailViewCommentSectionView)findViewById(R.id.hv)).setComments(bodyEvent.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return bodyEvent.comments;
    }

    @Override
    protected String getCommentTarget() {
        // Comments are targeted by the event's type string, not by its xid.
        return bodyEvent.type;
    }

    @Override
    protected boolean isShared() {
        return bodyEvent.shared;
    }

    private TaskHandler<BodyEvent> loadHandler = new TaskHandler<BodyEvent>(this) {
        public void handleResult(BodyEvent result, ArmstrongTask<BodyEvent> task) {
            // With no event, the no-network dialog is offered only when the request itself failed;
            // the activity closes in both cases.
            if (result == null) {
                if (! ((ArmstrongRequest)task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(BodyEventReviewActivity.this, true);
                }
                BodyEventReviewActivity.this.finish();
                return;
            }

            bodyEvent = result;

            // Ownership is known only after loading, so the menu is invalidated to run
            // onCreateOptionsMenu again with isLoggedInUser set.
            if (bodyEvent.user().xid.equals(User.getCurrent().xid)) {
                isLoggedInUser = true;
                invalidateOptionsMenu();
            }

            setContentVisible(false);
            fadeInSections();
            bindEvent(bodyEvent);
        }
    };
}
