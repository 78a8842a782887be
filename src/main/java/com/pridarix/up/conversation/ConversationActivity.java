/*
 * Shows one conversation feed event and its comments on top of AbstractDetailActivity: either a
 * "user_joined" entry or another event with author image, title and an optional team-owner icon.
 * onCreate rebuilds the event from the "activity_json" saved state or else requests it by
 * activityXid. Both paths end in showContent and bindEvent, and onSaveInstanceState writes the
 * same JSON back. The event field is shared by binding, the comment callbacks and the click
 * listeners, which open the author's or the team owner's profile.
 */
package com.pridarix.up.conversation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridarix.framework.orm.Builder;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.ConversationEventRequest;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.datamodel.feed.FriendJoined;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.move.AbstractDetailActivity;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.ui.DetailViewCommentSectionView;
import com.pridarix.up.ui.listviewitem.FeedListeners;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;

public class ConversationActivity extends AbstractDetailActivity {

    private static final String TAG = "ConversationActivity";
    private ConversationDetailView detailView;
    private Event event = null;
    public static final int DEFAULT_SIZE = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentVisible(true);

        detailView = new ConversationDetailView(this);
        // The view starts hidden and fully transparent so that showContent's alpha animation fades
        // it in from 0 to 1 over one second.
        detailView.setVisibility(View.INVISIBLE);
        detailView.setAlpha(0.0f);

        setBackgroundRes(R.drawable.pJ);
        setDetailView(detailView);

        if(activityXid == null) {
            finish();
        }

        // Restoring the saved JSON rebuilds the event after the activity is recreated, with no new
        // request.
        if(savedInstanceState != null) {
            final String json = savedInstanceState.getString("activity_json");
            if (json != null) {
                event = Event.getBuilder().createFromJson(json);
            }
        }

        if(event != null) {
            setContentVisible(false);
            showContent();
            bindEvent(event);
        } else {
            ConversationEventRequest request = new ConversationEventRequest( this, activityXid, eventHandler );
            // the tag tells the handler to scroll to the bottom
            request.setTag(true);
            request.enqueue();
        }

        // kV stays hidden until there is an event; showContent makes it visible again.
        if (event == null) {
            findViewById(R.id.kV).setVisibility(View.GONE);
        }
        // These sections of the shared layout are always hidden on this screen, and ka also loses
        // its background.
        findViewById(R.id.ks).setVisibility(View.GONE);
        findViewById(R.id.kC).setVisibility(View.GONE);
        findViewById(R.id.jP).setVisibility(View.GONE);
        findViewById(R.id.vI).setVisibility(View.GONE);
        findViewById(R.id.ka).setVisibility(View.GONE);
        findViewById(R.id.ka).setBackgroundResource(0);

        // Both image clicks go to clickListener, which tells them apart by view id.
        findViewById(R.id.jQ).setOnClickListener(clickListener);
        findViewById(R.id.kI).setOnClickListener(clickListener);

    }


    private TaskHandler<Event> eventHandler = new TaskHandler<Event>(this) {
        @Override
        public void handleResult(Event retEvent, ArmstrongTask<Event> task) {
            // A null result closes the screen; the no-network dialog is shown only when the
            // request itself failed.
            if(retEvent == null) {
                if(!((ArmstrongRequest) task).isSuccessful()) {
                    NoNetworkDialog.showIfNeeded(ConversationActivity.this, true);
                }

                finish();
            } else {
                if (retEvent.user.xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                }

                event = retEvent;
                if (event.user.xid.equals(User.getCurrent().xid)) {
                    isLoggedInUser = true;
                }
                // The Boolean tag set in onCreate decides whether the freshly loaded content is
                // scrolled to the bottom.
                boolean shouldScroll = (Boolean) task.getTag();
                invalidateOptionsMenu();

                if (shouldScroll) {
                    detailView.scrollToBottom();
                }
                // The content is revealed and bound before setContentVisible(false) is called, the
                // reverse of the order in the restore path in onCreate.
                showContent();
                bindEvent(event);
                setContentVisible(false);
            }
        }
    };

    private void showContent() {
        detailView.setVisibility(View.VISIBLE);
        findViewById(R.id.kV).setVisibility(View.VISIBLE);

        detailView.animate().alpha(1.0f).setDuration(1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current event as JSON under the same key that onCreate reads back.
        outState.putString("activity_json", Builder.generateJson(event));
    }

    /**
     * Unless the early return for a missing jQ or kI view fires, both branches fall through to the
     * time, the kg section, comment input and the comment list.
     */
    private void bindEvent(Event event) {
        // Any other type (friend_joined, message) shares one layout; only FriendJoined has a team icon.
        if(event.type.equals("user_joined")) {
            // A joined entry hides the author text, image and name views used by other types, and
            // instead shows kP in the default typeface with a fixed gem drawable in kH.
            findViewById(R.id.jS).setVisibility(View.GONE);
            findViewById(R.id.kQ).setVisibility(View.GONE);
            findViewById(R.id.kO).setVisibility(View.GONE);

            TextView text = (TextView)findViewById(R.id.kP);
            text.setVisibility(View.VISIBLE);
            WidgetUtil.applyDefaultTypeface(getApplicationContext(), text);

            ImageView gemImage = (ImageView)findViewById(R.id.kH);
            gemImage.setImageResource(R.drawable.im);
            gemImage.setVisibility(View.VISIBLE);

            // -- Don't show the date label
            findViewById(R.id.Bc).setVisibility(View.INVISIBLE);

        } else {
            // Events that are not FriendJoined yield null here, which skips the team icon below.
            FriendJoined friendJoinedEvent = event instanceof FriendJoined ? (FriendJoined) event : null;

            ImageView imageView = (ImageView)findViewById(R.id.jQ);
            // Returning here also skips the time, the comment input and the comment binding
            // further down.
            if (imageView == null) {
            	return;
            }
            imageView.setVisibility(View.VISIBLE);
            // The author image is requested at 160 by 160, with drawable EQ passed as the third
            // argument.
            ImageRequest.setImage(event.user.image_mod(160, 160), imageView, R.drawable.EQ);

            // The poster sees string dA without a name; other viewers see dn formatted with the
            // author's first name.
            if (isLoggedInUser) {
                TextView eventText = (TextView)findViewById(R.id.kQ);
                String joinedText =  getResources().getString(R.string.dA);
                eventText.setText(Html.fromHtml(joinedText));

            } else {
                TextView eventText = (TextView)findViewById(R.id.kQ);
                String joinedText =  getResources().getString(R.string.dn, event.user.first);
                eventText.setText(Html.fromHtml(joinedText));

            }



            // The title is parsed as HTML; when it is missing, kO is hidden instead.
            if (event.title != null) {
                TextView nameText = (TextView)findViewById(R.id.kO);
                nameText.setText(Html.fromHtml(event.title));
            } else {
                (findViewById(R.id.kO)).setVisibility(View.GONE);
            }

            findViewById(R.id.kJ).setVisibility(View.VISIBLE);
        	ImageView icon = (ImageView) findViewById(R.id.kI);

            if (icon == null) {
            	return;
            }

            // Only FriendJoined events carry a team, so only they show the team owner's image in
            // kI.
            if (friendJoinedEvent != null) {
                icon.setVisibility(View.VISIBLE);
                ImageRequest.setImage(friendJoinedEvent.team.owner.image_mod(160, 160), icon, R.drawable.EQ);
            }


            // -- Hide date label
            ImageView dateLabel = (ImageView)findViewById(R.id.hV);
            dateLabel.setVisibility(View.GONE);
        }


        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        TextView time = (TextView)findViewById(R.id.kN);
        // null is passed as the timezone, whereas the cardiac screen passes the event's timezone.
        time.setText(TimeZoneUtils.formatForTimezone(event.time_created, timeFormat, null));

        findViewById(R.id.kg).setVisibility(View.VISIBLE);

        setCommentInputVisible(true);

        ((DetailViewCommentSectionView) findViewById(R.id.hv)).setComments((event).comments);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view tree is recycled before the references are dropped.
        WidgetUtil.recycleView(detailView);
        detailView = null;
        event = null;
        activityXid = null;
    }

    /**
     * This and the next starter send both xids; this one also adds the flag that asks for the
     * comment input to open.
     */
    public static void startForResultFromFragment(Fragment fragment, String eventXid, String activityXid, int reqCode) {
        Intent intent = new Intent(fragment.getActivity(), ConversationActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra(AbstractDetailActivity.EXTRA_PARAM_FEED_ACTIVITY_XID, activityXid);
        fragment.startActivityForResult(intent, reqCode);
    }

    public static void startWithCommentFromFragment(Fragment fragment, String eventXid, String activityXid, int reqCode) {
        Intent intent = new Intent(fragment.getActivity(), ConversationActivity.class);
        intent.putExtra("event_xid", eventXid);
        intent.putExtra(AbstractDetailActivity.EXTRA_PARAM_FEED_ACTIVITY_XID, activityXid);
        intent.putExtra("extra_bool_open_comment", true);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * This and the next starter send only the feed activity xid, which is all that onCreate needs
     * to load the event.
     */
    public static void startForResultFromActivity(Activity activity, String activityXid, int reqCode) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra(AbstractDetailActivity.EXTRA_PARAM_FEED_ACTIVITY_XID, activityXid);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void startFromActivity(Activity activity, String activityXid) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra(AbstractDetailActivity.EXTRA_PARAM_FEED_ACTIVITY_XID, activityXid);
        activity.startActivity(intent);
    }

    @Override
    protected void refreshContent() {
        // refresh does nothing
    }

    @Override
    protected void onCommentPosted(Comment comment) {
        if(comment != null) {
            event.comments.addItem(comment);

            ((DetailViewCommentSectionView) findViewById(R.id.hv)).showOnlyComment(comment);
            detailView.scrollToBottom();
        }

    }

    @Override
    protected void onCommentsLoaded(UpArrayList<Comment> comments) {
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
        // Conversations always report themselves as not shared.
        return false;
    }

    private class ConversationDetailView extends LinearLayout {
        ScrollView scrollView;

        public ConversationDetailView(Context context) {
            super(context);
            WidgetUtil.inflateWithFont(getContext(), R.layout.aD, this);
            WidgetUtil.applyCustomFont(findViewById(R.id.IB));
            setWillNotDraw(false);
            scrollView = (ScrollView)findViewById(R.id.IB);
        }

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
     * jQ opens the author's profile, and kI opens the team owner's profile; bindEvent makes kI
     * visible only for FriendJoined events.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v != null) {
                if (v.getId() == R.id.jQ) {
                    authorListener.onAuthorClicked(event.user);
                }
                if (v.getId() == R.id.kI) {
                    eventListener.onEventClicked((FriendJoined) event);
                }
            }
        }
    };

    /**
     * A null user is ignored; otherwise the profile opens with the user's xid and name.
     */
    private FeedListeners.AuthorListener authorListener = new FeedListeners.AuthorListener(){
        @Override
        public void onAuthorClicked(User user) {
            if(user != null) {
                ProfileFragmentActivity.startProfile(ConversationActivity.this, user.xid, user.name);
            }
        }
    };

    private FeedListeners.EventListener eventListener = new FeedListeners.EventListener(){
        @Override
        public void onEventClicked(Event eventGone) {
            if(eventGone != null) {
                // The team owner's xid and name come from the FriendJoined event's team.
                ProfileFragmentActivity.startProfile(ConversationActivity.this, ((FriendJoined) eventGone).team.owner.xid, ((FriendJoined) eventGone).team.owner.name);
            }
        }
    };

}
