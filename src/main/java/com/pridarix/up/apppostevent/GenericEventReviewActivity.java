/*
 * Shows one generic event on a detail screen. onCreate shows the loading state and then either
 * binds an event it already holds or enqueues a GetGenericEventRequest whose result comes back
 * through taskHandler. On success, the handler fades in the hidden sections and bindEvent fills in
 * the image, time, headline, title, note, emotions, partner app and comments. When the event
 * belongs to the current user, isLoggedInUser becomes true and the options menu offers delete and
 * visibility items. Static launch helpers build the intent, always with the event_xid extra.
 */
package com.pridarix.up.apppostevent;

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
import android.text.util.Linkify;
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
import com.pridarix.up.api.DeleteUserEvent;
import com.pridarix.up.api.GenericEventRequest;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.GenericEvent;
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

public class GenericEventReviewActivity extends AbstractDetailActivity {
    /**
     * Tag for the debug log lines written in onCreate.
     */
    private static final String logTag = "AppPostEventReviewActivity";
    /**
     * Receives the result of the request enqueued in onCreate; handleResult casts the raw data to
     * GenericEvent and passes it to onResult.
     */
    private TaskHandler<GenericEvent> taskHandler = new TaskHandler(this) {

        @Override
        public void handleResult(Object data, ArmstrongTask task) {
            onResult((GenericEvent) data, task);
        }

        public void onResult(GenericEvent result, ArmstrongTask<GenericEvent> task) {
            // With no event there is nothing to show, so the screen always finishes; the
            // no-network dialog is offered only when the request itself was not successful.
            if (result == null) {
                if (!((ArmstrongRequest) task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(GenericEventReviewActivity.this, true);
                }
                finish();
            } else {
                event = result;
                // Ownership test compares the event owner's xid with the current user's xid;
                // invalidateOptionsMenu makes onCreateOptionsMenu run again so the owner menu gets
                // inflated.
                if (event.user().xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                    invalidateOptionsMenu();
                }
                // The loading state is hidden and the sections are faded in before bindEvent fills
                // them; bindEvent relies on event being set just above.
                setContentVisible(false);
                detailView.revealSections();
                bindEvent(event);
            }
        }
    };
    /**
     * Built in onCreate and set to null in onDestroy.
     */
    private AppPostEventDetailView detailView;
    /**
     * Stays null until the request handler stores the loaded event; the comment and sharing
     * overrides below read it without a null check.
     */
    private GenericEvent event;
    /**
     * Null when the launching intent has no event_app_verb extra, as with launch(Context, String);
     * bindEvent then uses the name-based headline.
     */
    private String appVerb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the screen in its loading state until an event is bound.
        setContentVisible(true);
            JBLog.debug(logTag, "App Post Event Xid is " + eventXid);
            appVerb = getIntent().getStringExtra("event_app_verb");
            JBLog.debug(logTag, "App Post Event app_verb is " + appVerb);

        Drawable shadow = getResources().getDrawable(R.drawable.aD);
        // Alpha runs from 0 to 255, so 100 draws the action bar background at about 39% opacity.
        shadow.setAlpha(100);
        getSupportActionBar().setBackgroundDrawable(shadow);

        // The detail view starts with four sections invisible; revealSections fades them in once
        // data is available.
        detailView = new AppPostEventDetailView(this);
        detailView.setVisibility(View.VISIBLE);
        setBackgroundColor(Color.rgb(235, 235, 235));
        setDetailView(detailView);

        if (event != null) {
            setContentVisible(false);
            detailView.revealSections();
            bindEvent(event);
        } else {
            GenericEventRequest.GetGenericEventRequest req = new GenericEventRequest.GetGenericEventRequest(
                    this, eventXid, taskHandler);
            req.setTag(Boolean.TRUE);
            req.enqueue();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For the owner, menu k is inflated without item DZ, and true is returned so the menu
        // shows even if the superclass returned false.
        boolean result = super.onCreateOptionsMenu(menu);
        if (isLoggedInUser) {
            getMenuInflater().inflate(R.menu.k, menu);
            menu.removeItem(R.id.DZ);
            result = true;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        detailView = null;
        event = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The Ea icon reflects the shared flag (jI when shared, jJ when not); this is skipped for
        // non-owners and before the event loads.
        if (isLoggedInUser && event != null) {
            if (event.shared) {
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
                showDeleteConfirmation();
                result = true;
                break;
            case R.id.Ea:
                // Passes the current shared flag and xid to the visibility dialog; refreshContent
                // later flips the local flag so the icon can follow.
                showVisibilityDialog(event.shared, event.xid);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Deletion needs an explicit confirmation; the positive button enqueues DeleteEvent. A true
     * result finishes through finishWithEventXid, while null or false shows toast al and keeps the
     * screen open.
     */
    private void showDeleteConfirmation() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder.setMessage(R.string.aj).setTitle(R.string.ak)
                .setPositiveButton(R.string.aZ, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        (new DeleteUserEvent.DeleteEvent(GenericEventReviewActivity.this, event, new ArmstrongTask.OnTaskResultListener<Boolean>() {

                            @Override
                            public void onResult(Boolean result, ArmstrongTask<Boolean> task) {
                                if (result != null && result) {
                                    finishWithEventXid();
                                } else {
                                    Toast.makeText(GenericEventReviewActivity.this, R.string.al, Toast.LENGTH_LONG).show();
                                }
                            }
                        })).enqueue();
                    }
                }).setNegativeButton(R.string.bb, new DialogInterface.OnClickListener() {

            // Does nothing here; the dialog dismisses itself on any button click.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }

    private void bindEvent(GenericEvent event) {

        markViewed();
        // The title shows the creation date formatted in the event's own time zone, details.tz.
        setActionBarTitle(formatDateText(event.time_created, event.details.tz));

        final ImageView imageView = (ImageView) findViewById(R.id.bR);
        // A null or empty image string shows placeholder Sf instead. INVISIBLE rather than GONE
        // keeps the layout space of the hidden view.
        if (event.image != null && event.image.length() > 0) {
            findViewById(R.id.Sf).setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);
            ImageRequest.ImageListener l = new ImageRequest.ImageListener() {
                @Override
                public void onImageReady(boolean success) {
                    // CENTER_CROP is applied after the image request reports back, whether or not
                    // it succeeded.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            };

            ImageRequest.setImage(event.image, imageView, -1, l);

        } else {
            findViewById(R.id.Sf).setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
        }

        // getTimeFormat follows the device's 12/24-hour setting. That format is passed to
        // formatForTimezone with a null zone argument.
        DateFormat df = android.text.format.DateFormat.getTimeFormat(this);

        ((TextView) findViewById(R.id.NO))
                .setText(TimeZoneUtils.formatForTimezone(event.time_created, df, null));


        // Headline rule: an owner with an appVerb gets string GA plus a space plus the verb.
        // Everyone else gets string eJ filled with the first name cut to 15 characters with an
        // ellipsis. Both go through Html.fromHtml, so markup in them is rendered.
        if (event.user().xid.equals(User.getCurrent().xid)) {
            if (appVerb != null) {
                String startWith = this.getResources().getString(R.string.GA);
                ((TextView) findViewById(R.id.ca)).setText(Html.fromHtml(startWith + " " + appVerb));
            } else {
                ((TextView) findViewById(R.id.ca)).setText(Html.fromHtml(getResources().getString(R.string.eJ,
                    Common.truncateWithEllipsis(event.user().first, 15))));
            }
        } else {
            ((TextView) findViewById(R.id.ca)).setText(Html.fromHtml(getResources().getString(R.string.eJ,
                    Common.truncateWithEllipsis(event.user().first, 15))));
        }

        ((TextView) findViewById(R.id.aaA)).setText(Html.fromHtml(event.title));

        // The note block is shown only for a non-null, non-empty note; Linkify.ALL turns web,
        // email, phone and map text into links.
        if (event.note != null && !event.note.isEmpty()) {
            findViewById(R.id.hp).setVisibility(View.VISIBLE);
            final TextView note = ((TextView) findViewById(R.id.Xo));
            note.setText(Html.fromHtml(event.note));
            Linkify.addLinks(note, Linkify.ALL);
        } else {
            findViewById(R.id.hp).setVisibility(View.GONE);
        }

        setCommentInputVisible(true);

        // Emotions are set only when at least one item exists; otherwise the emotion section keeps
        // its current contents.
        if (event.emotions != null && event.emotions.items != null
                && event.emotions.items.size() > 0) {
            ((DetailViewEmotionSectionView) findViewById(R.id.hw)).setEmotions(event.emotions,
                    12, this);
        }

        (((DetailViewAppSectionView) findViewById(R.id.bK))).setPartnerApp(event.app);

        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(event.comments);
    }


    @Override
    protected void refreshContent() {
        // Only flips the local shared flag without reloading, so the next onPrepareOptionsMenu
        // picks the opposite icon.
        event.shared = !event.shared;

    }

    @Override
    protected void onCommentPosted(Comment comment) {
        // A null comment is ignored. Otherwise it is appended to the event's list, the section
        // shows just that comment, and the view scrolls to it.
        if (comment != null) {
            event.comments.addItem(comment);
            ((DetailViewCommentSectionView) findViewById(R.id.hv)).showOnlyComment(comment);
            detailView.scrollToBottom();
        }

    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
        // Replaces the whole list, discarding comments previously appended by onCommentPosted.
        event.comments = comments;
        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments(event.comments);
    }

    @Override
    protected UpArrayList<Comment> getComments() {
        return event.comments;
    }

    @Override
    protected String getCommentTarget() {
        // Comments are addressed by the event's type string.
        return (event.type);
    }

    @Override
    protected boolean isShared() {
        return event.shared;
    }

    /**
     * Each variant stores event_xid and event_app_verb and expects a result under requestCode; the
     * WithComment variant also sets extra_bool_open_comment to true.
     */
    public static void launchFromFragment(Fragment fragment, String eventXid, String appVerb,
                                          int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), GenericEventReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra("event_app_verb", appVerb);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchFromFragmentWithComment(Fragment fragment, String eventXid,
                                                     String appVerb, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), GenericEventReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra("event_app_verb", appVerb);
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchFromActivity(Activity activity, String eventXid, String appVerb, int requestCode) {
        Intent intent = new Intent(activity, GenericEventReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra("event_app_verb", appVerb);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts without a result and without an app verb, so the headline falls back to the
     * first-name string.
     */
    public static void launch(Context context, String eventXid) {
        Intent intent = new Intent(context, GenericEventReviewActivity.class);
        intent.putExtra("event_xid", eventXid);
        context.startActivity(intent);
    }

    /**
     * Inflates layout af into itself, applies the custom font to scroll view IB, and hides the
     * four sections until revealSections runs.
     */
    private class AppPostEventDetailView extends LinearLayout {
        ScrollView scrollView;

        public AppPostEventDetailView(Context context) {
            super(context);
            WidgetUtil.inflateWithFont(getContext(), R.layout.af, this);
            WidgetUtil.applyCustomFont(findViewById(R.id.IB));

            // ViewGroups skip their own drawing by default; this turns drawing back on for the
            // LinearLayout.
            setWillNotDraw(false);
            scrollView = (ScrollView) findViewById(R.id.IB);

            findViewById(R.id.bO).setVisibility(View.INVISIBLE);
            findViewById(R.id.jB).setVisibility(View.INVISIBLE);

            findViewById(R.id.hw).setVisibility(View.INVISIBLE);
            findViewById(R.id.hv).setVisibility(View.INVISIBLE);
        }

        public void revealSections() {
            revealView(R.id.jB);
            revealView(R.id.bO);
            revealView(R.id.hw);
            revealView(R.id.hv);
        }

        /**
         * Looks up the view through the outer detailView field, so it works only after onCreate
         * has assigned it. Each section fades from alpha 0 to 1 over 1000 ms.
         */
        private void revealView(int id) {
            View view = detailView.findViewById(id);
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(1000);
        }

        /**
         * The 300 ms delay lets a newly added comment be laid out first, so fullScroll reaches the
         * real bottom.
         */
        public void scrollToBottom() {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 300);
        }
    }
}
