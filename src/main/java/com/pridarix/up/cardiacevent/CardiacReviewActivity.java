/*
 * Shows one cardiac event (photo, heart rate, blood pressure, emotions, comments and partner app)
 * inside the detail screen that AbstractDetailActivity provides. onCreate builds a
 * CardiacEventDetailView with most sections hidden, then requests the event by eventXid.
 * eventHandler stores the result in the event field, enables the owner menu when the current user
 * posted it, reveals the sections and calls bindEvent. The comment callbacks and the visibility
 * and delete menu actions all read or change that same event field, so they expect the fetch to
 * have completed first.
 */
package com.pridarix.up.cardiacevent;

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
import com.pridarix.up.api.CardiacRequest;
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.CardiacEvent;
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
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;

public class CardiacReviewActivity extends AbstractDetailActivity {

    private final static String TAG = "CardiacEventReviewActivity";
    private CardiacEventDetailView detailView;
    /**
     * Set only by eventHandler once the request returns and cleared in onDestroy; every menu and
     * comment callback below reads it.
     */
    private CardiacEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called with true before any data exists and with false once the event has been bound.
        setContentVisible(true);

        JBLog.debug(TAG, "Cardiac Post Event Xid is " + eventXid);
        detailView = new CardiacEventDetailView(this);
        detailView.setVisibility(View.VISIBLE);
        // Only the image section starts visible; the other four stay INVISIBLE, keeping their
        // layout space, until fadeInContent reveals them.
        detailView.findViewById(R.id.eK).setVisibility(View.VISIBLE);
        detailView.findViewById(R.id.eI).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.jB).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.hw).setVisibility(View.INVISIBLE);
        detailView.findViewById(R.id.hv).setVisibility(View.INVISIBLE);

        Drawable actionBarBg = getResources().getDrawable(R.drawable.aD);
        // Alpha runs from 0 to 255, so 100 makes the action-bar drawable about 39 percent opaque.
        actionBarBg.setAlpha(100);
        getSupportActionBar().setBackgroundDrawable(actionBarBg);
        this.setBackgroundColor(Color.rgb(235, 235, 235));
        setDetailView(detailView);

        if(event != null) {
            setContentVisible(false);
            fadeInContent();
            bindEvent(event);
        } else {
            CardiacRequest.GetCardiacRequest request = new CardiacRequest.GetCardiacRequest(this, eventXid, eventHandler );
            request.setTag(true);
            request.enqueue();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);

        // The owner menu is inflated only for the poster; eventHandler calls invalidateOptionsMenu
        // after setting isLoggedInUser, which makes this method run again.
        if(isLoggedInUser) {
            getMenuInflater().inflate(R.menu.k, menu);
            // DZ is dropped from the inflated menu so this screen never offers it.
            menu.removeItem(R.id.DZ);
            res = true;
        }

        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detailView = null;
        event = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ea's icon follows event.shared; nothing changes until the event has loaded.
        if(isLoggedInUser && event != null) {
            if(event.shared) {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jI);
            } else {
                menu.findItem(R.id.Ea).setIcon(R.drawable.jJ);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        // Ea opens the visibility dialog and then still returns whatever the superclass reports,
        // while DY is consumed here and always returns true.
        switch(item.getItemId()) {
            case R.id.Ea:
                showVisibilityDialog(event.shared, event.xid);
                // falls through to the default handling

            default:
                res = super.onOptionsItemSelected(item);
                break;

            case R.id.DY:
                showDeleteConfirmation();
                res = true;
                break;

        }

        return res;
    }

    private TaskHandler<CardiacEvent> eventHandler = new TaskHandler<CardiacEvent>(this) {

        @Override
        public void handleResult(CardiacEvent cardEvent, ArmstrongTask<CardiacEvent> task) {
            // A null result closes the screen; the no-network dialog appears only when the request
            // itself failed, not when it succeeded without an event.
            if(cardEvent == null) {
                if(!((ArmstrongRequest) task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(CardiacReviewActivity.this, true);
                }

                finish();

            } else {
                event = cardEvent;
                // Ownership is decided by comparing the poster's xid with the current user's xid;
                // a match rebuilds the menu so the owner actions appear.
                if(event.user().xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                    invalidateOptionsMenu();
                }

                setContentVisible(false);
                fadeInContent();
                bindEvent(event);
            }
        }
    };


    /**
     * Deletion starts only from the positive button; only a non-null true result closes the screen
     * through finishWithEventXid, while null or false shows a long toast and leaves the screen
     * open.
     */
    private void showDeleteConfirmation() {
        AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this);

        dialogBuilder.setMessage(R.string.aj);
        dialogBuilder.setTitle(R.string.ak);

        dialogBuilder.setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteUserEvent.DeleteEvent(CardiacReviewActivity.this, event, new ArmstrongTask.OnTaskResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean arg, ArmstrongTask<Boolean> task) {
                        if(arg != null && arg.booleanValue() == true) {
                            finishWithEventXid();
                        } else {
                            Toast.makeText(CardiacReviewActivity.this, R.string.al, Toast.LENGTH_LONG).show();
                        }
                    }
                }).enqueue();
            }
        });

        // The listener is empty, so the negative button only dismisses the dialog.
        dialogBuilder.setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogBuilder.show();
    }

    /**
     * resetViews runs first because a previous bind may have hidden a vital-sign label, and each
     * vital missing from this event hides its label again.
     */
    private void bindEvent(CardiacEvent event) {
        resetViews();

        // The title uses time_completed in the event's own timezone, not the device's.
        setActionBarTitle(formatDateText(event.time_completed, event.details.tz));

        ImageView image = (ImageView) findViewById(R.id.eK);

        // The image is requested only for a non-empty value; otherwise the ImageView keeps what
        // the layout gives it.
        if (event.image != null && event.image.length() > 0) {
            ImageRequest.setImage(event.image, image);
        }

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        TextView eventTimeCreated = (TextView) findViewById(R.id.NO);
        // The creation time follows the device's 12- or 24-hour setting but is shown in the
        // event's timezone.
        eventTimeCreated.setText(TimeZoneUtils.formatForTimezone(event.time_created, timeFormat, event.details.tz));

        TextView eventText = (TextView)findViewById(R.id.eN);
        String joinedText =  getResources().getString(R.string.Ev, event.user().first);
        eventText.setText(Html.fromHtml(joinedText));

        // heart_rate is boxed, so a missing reading is null; formatCount receives its int value
        // and the label string.
        if(event.heart_rate != null) {
            String str = getResources().getString(R.string.Es);
            CharSequence html = formatCount(event.heart_rate.intValue(), str);
            TextView text = (TextView)findViewById(R.id.aau);
            text.setText(html);
        } else {
            TextView text = (TextView)findViewById(R.id.aau);
            text.setVisibility(View.INVISIBLE);
        }

        // Both pressures must be present; for example 120 and 80 are joined into the text "120/80"
        // before formatHtmlPair adds the label.
        if(event.systolic_pressure != null && event.diastolic_pressure != null) {
            String str = getResources().getString(R.string.Ey);
            CharSequence html = formatHtmlPair(event.systolic_pressure + "/" + event.diastolic_pressure, str);
            TextView text = (TextView)findViewById(R.id.aav);
            text.setText(html);

        } else {
            TextView text = (TextView)findViewById(R.id.aav);
            text.setVisibility(View.INVISIBLE);
        }

        setCommentInputVisible(true);

        // The emotion section is filled only when the emotions list has at least one item.
        if (event.emotions != null && event.emotions.items != null && event.emotions.items.size() > 0) {
            ((DetailViewEmotionSectionView) findViewById(R.id.hw)).setEmotions(event.emotions, 12, this);
        }

        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(event.comments);
        ((DetailViewAppSectionView)findViewById(R.id.bK)).setPartnerApp(event.app);
    }


    /**
     * Shows the heart-rate and pressure labels again, which an earlier bind may have hidden.
     */
    private void resetViews() {
        findViewById(R.id.aau).setVisibility(View.VISIBLE);
        findViewById(R.id.aav).setVisibility(View.VISIBLE);
    }

    /**
     * Undoes the INVISIBLE settings from onCreate and animates the detail view's alpha to 1 over
     * 1000 ms.
     */
    private void fadeInContent() {
        detailView.setVisibility(View.VISIBLE);
        detailView.animate().alpha(1.0f).setDuration(1000);
        detailView.findViewById(R.id.eI).setVisibility(View.VISIBLE);
        detailView.findViewById(R.id.jB).setVisibility(View.VISIBLE);
        detailView.findViewById(R.id.hw).setVisibility(View.VISIBLE);
        detailView.findViewById(R.id.hv).setVisibility(View.VISIBLE);

    }

    @Override
    protected void refreshContent() {
        // Flips the local shared flag without refetching, so the Ea icon picks up the new value
        // the next time the menu is prepared.
        event.shared = !event.shared;
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        if(comment != null) {
            // The new comment is appended to the event's list, then shown on its own and scrolled
            // into view.
            event.comments.addItem(comment);

            ((DetailViewCommentSectionView) findViewById(R.id.hv)).showOnlyComment(comment);
            detailView.scrollToBottom();
        }

    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // The loaded list replaces the event's comments, so getComments returns it from then on.
        event.comments = comments;
        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(event.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return event.comments;
    }

    @Override
    protected String getCommentTarget() {
        return event.type;
    }

    @Override
    protected boolean isShared() {
        return event.shared;
    }

    /**
     * Inflates layout au into itself and keeps the ScrollView IB so that scrollToBottom can scroll
     * it.
     */
    private class CardiacEventDetailView extends LinearLayout {
        ScrollView scrollView;

        public CardiacEventDetailView(Context context) {
            super(context);
            WidgetUtil.inflateWithFont(getContext(), R.layout.au, this);
            WidgetUtil.applyCustomFont(findViewById(R.id.IB));
            setWillNotDraw(false);
            scrollView = (ScrollView)findViewById(R.id.IB);
        }

        public void scrollToBottom() {
            // The 300 ms delay lets the newly added comment be laid out before fullScroll measures
            // the content.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 300);

        }
    }

    /**
     * Each starter passes the xid under the "event_xid" extra; only this one and the next report a
     * result back to reqCode.
     */
    public static void startForResultFromFragment(Fragment fragment, String xid, int reqCode) {
        Intent intent = new Intent(fragment.getActivity(), CardiacReviewActivity.class);
        intent.putExtra("event_xid", xid);
        fragment.startActivityForResult(intent, reqCode);
    }

    public static void startForResultFromActivity(Activity activity, String xid, int reqCode) {
        Intent intent = new Intent(activity, CardiacReviewActivity.class);
        intent.putExtra("event_xid", xid);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startFromContext(Context context, String xid) {
        Intent intent = new Intent(context, CardiacReviewActivity.class);
        intent.putExtra("event_xid", xid);
        context.startActivity(intent);
    }
}
