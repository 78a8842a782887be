/*
 * Sends taps on feed rows to the matching screen. FeedListenersImpl is bound to its host Fragment
 * and to the signed-in user's xid. For an Event it tests the subtypes with instanceof in a fixed
 * order, and the first match wins. For most types it logs a page-view SystemEvent, whose prefix
 * depends on whether the host is a ProfileFragment, and then starts a review, conversation or
 * profile screen with a request code, so results return to that fragment. For event types that
 * have no comment screen, it opens a CommentDialogFragment and keeps the event in pendingEvent
 * until the dialog reports back. Other callbacks refresh the host's list or prune rows from it.
 */
package com.pridarix.up.ui.listviewitem;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.CommentDialogFragment;
import com.pridarix.up.api.CommentsRequest;
import com.pridarix.up.R;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.cardiacevent.CardiacReviewActivity;
import com.pridarix.up.conversation.ConversationActivity;
import com.pridarix.up.datamodel.Recovery;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Dopamine;
import com.pridarix.up.datamodel.feed.Achievement;
import com.pridarix.up.datamodel.feed.AppPostEvent;
import com.pridarix.up.datamodel.feed.BodyEvent;
import com.pridarix.up.datamodel.feed.CardiacEvent;
import com.pridarix.up.datamodel.feed.DuelEvent;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.datamodel.feed.FeedHeartRate;
import com.pridarix.up.datamodel.feed.FeedSleepRecovery;
import com.pridarix.up.datamodel.feed.FriendJoined;
import com.pridarix.up.datamodel.feed.Meal;
import com.pridarix.up.datamodel.feed.Message;
import com.pridarix.up.datamodel.feed.Mood;
import com.pridarix.up.datamodel.feed.Move;
import com.pridarix.up.datamodel.feed.Pledge;
import com.pridarix.up.datamodel.feed.Sleep;
import com.pridarix.up.datamodel.feed.UserJoined;
import com.pridarix.up.datamodel.feed.Water;
import com.pridarix.up.datamodel.feed.Wellness;
import com.pridarix.up.datamodel.feed.WellnessGroupMove;
import com.pridarix.up.datamodel.feed.Workout;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.eat.FoodReviewActivity;
import com.pridarix.up.eat.WaterReviewActivity;
import com.pridarix.up.heartrates.HeartHealthActivity;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.main.MoodReviewActivity;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.move.WorkoutReviewActivity;
import com.pridarix.up.pledge.PledgeProgressActivity;
import com.pridarix.up.pledge.PledgeReviewActivity;
import com.pridarix.up.profile.ProfileFragment;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.profile.ProfileViewAdapter;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.social.FeedFragment;
import com.pridarix.up.social.FeedRecyclerViewAdapter;
import com.pridarix.up.social.InspireFragment;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.weight.WeightEventReviewActivity;
import com.pridarix.up.wellness.WellnessReviewActivity;
import com.pridarix.up.wellnessgroupmove.WellnessGroupMoveReviewActivity;

import java.util.List;

public class FeedListeners {

    /**
     * REQUEST_CONVERSATION and REQUEST_REVIEW both lie within
     * REQUEST_CODE_BASE..REQUEST_CODE_LAST, which is 30..35.
     */
    public static final int REQUEST_CONVERSATION = 33;
    public static final int REQUEST_REVIEW = 34;
    public static final int REQUEST_CODE_BASE = 30;
    public static final int REQUEST_CODE_LAST = 35;

    public interface AuthorListener {
        void onAuthorClicked(User user);
    }

    public interface NewCommentListener {
        void onNewCommentClicked(Event event);
    }

    public interface EventListener {
        void onEventClicked(Event event);
    }

    public interface DopamineFeedHeaderListener {
        void onDopamineFeedHeaderClicked(Event event);
    }

    public interface CommentListener {
        void onCommentClicked(Event event);
    }

    public interface SCQActionListener {
        void onScqDeclined(final String eventXid);
    }

    /**
     * It implements every listener interface above plus the comment dialog callback, so one
     * instance can be given both to feed rows and to the dialog it opens.
     */
    public static class FeedListenersImpl implements EventListener, CommentListener, NewCommentListener,
            DopamineFeedHeaderListener, CommentDialogFragment.CommentDialogListener, AuthorListener, SCQActionListener {

        /**
         * The fragment does two jobs: it starts activities for result, and its concrete type
         * (ProfileFragment, InspireFragment, FeedFragment) decides what each callback does.
         */
        private final Fragment fragment;
        /**
         * Only the fallback branch of onNewCommentClicked sets this. onCommentSubmitted reads it
         * for ProfileFragment hosts, and submitting or cancelling the dialog does not clear it.
         */
        private Event pendingEvent;
        /**
         * When this is null, tapping any author opens that author's profile.
         */
        private String currentUserXid = null;

        public FeedListenersImpl(Fragment fragment, String currentUserXid) {
            this.fragment = fragment;
            this.currentUserXid = currentUserXid;
        }

        public Event getPendingEvent() {
            return pendingEvent;
        }

        public void clearPendingEvent() {
            pendingEvent = null;
        }

        @Override
        public void onAuthorClicked(User user) {
            if (user != null) {
                // Tapping your own name does nothing. user.xid must be non-null because equals is
                // called on it.
                if ((currentUserXid == null || !user.xid.equals(currentUserXid))) {
                    ProfileFragmentActivity.startProfile(fragment.getActivity(), user.xid, user.name);
                }
            }
        }

        @Override
        public void onNewCommentClicked(Event event) {
            if (event != null) {
                String prefix = "detail.";
                if (fragment instanceof ProfileFragment) {
                    prefix = "my.detail.";
                }
                if (event instanceof Meal) {
                    SystemEvent.getPageViewEvent(prefix + "meal").save();
                    FoodReviewActivity.startWithComment(fragment, event.xid, REQUEST_REVIEW);
                } else if (event instanceof Workout) {
                    SystemEvent.getPageViewEvent(prefix + "workout").save();
                    WorkoutReviewActivity.startWithCommentOpen(fragment, event.xid, REQUEST_REVIEW);
                } else if (event instanceof Sleep) {
                    SystemEvent.getPageViewEvent(prefix + "sleep").save();
                    SleepReviewActivity.launchWithComment(fragment, event.xid, REQUEST_REVIEW);
                } else if (event instanceof Move) {
                    SystemEvent.getPageViewEvent(prefix + "move").save();
                    MoveReviewActivity.launchWithComment(fragment, event.xid, REQUEST_REVIEW);
                } else if (event instanceof Message || event instanceof UserJoined) {
                    ConversationActivity.startWithCommentFromFragment(fragment, event.xid, event.activity_xid, REQUEST_CONVERSATION);
                } else if (event instanceof Mood) {
                    SystemEvent.getPageViewEvent(prefix + "mood").save();
                    MoodReviewActivity.launchOpenComment(fragment, event.xid, REQUEST_REVIEW);
                } else if (event instanceof AppPostEvent) {
                    SystemEvent.getPageViewEvent(prefix + "appevent.generic").save();
                    GenericEventReviewActivity.launchFromFragmentWithComment(fragment, event.xid, ((AppPostEvent)event).app_verb, REQUEST_REVIEW);
                } else if (event instanceof Achievement) {
                    SystemEvent.getPageViewEvent(prefix + "achievement").save();
                    AchievementReviewActivity.startFromFragmentOpenComments(fragment, event.xid, REQUEST_REVIEW, ((Achievement)event).sub_type);
                } else if (event instanceof Pledge) {
                    SystemEvent.getPageViewEvent(prefix + "pledge").save();
                    // Only a pledge whose category is "eat" and whose type is "pledge_calorie",
                    // both compared ignoring case, goes to the progress screen. Both fields must
                    // be non-null.
                    if (((Pledge)event).pledge.category.equalsIgnoreCase("eat")
                            && ((Pledge)event).pledge.type.equalsIgnoreCase("pledge_calorie")) {
                        PledgeProgressActivity.startForResult(fragment, event.xid, REQUEST_REVIEW, ((Pledge)event).pledge.category);
                    } else {
                        PledgeReviewActivity.startForResultFromFragment(fragment, event.xid, REQUEST_REVIEW, ((Pledge)event).pledge.category);
                    }
                } else if (event instanceof Water) {
                    SystemEvent.getPageViewEvent(prefix + "water").save();
                    WaterReviewActivity.startWithCommentOpen(fragment, event.xid, REQUEST_REVIEW);

                } else if (event instanceof Wellness) {
                    SystemEvent.getPageViewEvent(prefix + "wellness_message").save();
                    WellnessReviewActivity.launchWithCommentsForResult(fragment, event.xid, REQUEST_REVIEW);
                } else if (event instanceof BodyEvent) {
                    SystemEvent.getPageViewEvent(prefix + "bodyevent_message").save();
                    WeightEventReviewActivity.launchWithCommentFromFragment(fragment, event.xid, REQUEST_REVIEW);
                } else {
                    // The event is stored before the dialog is shown, so onCommentSubmitted can
                    // find it when the text comes back.
                    pendingEvent = event;
                    final FragmentTransaction ft = fragment.getActivity().getFragmentManager().beginTransaction();
                    final CommentDialogFragment commentFragment = new CommentDialogFragment();
                    commentFragment.setHint(fragment.getString(R.string.af));
                    // Setting this object as listener sends the dialog's submit and cancel back to
                    // onCommentSubmitted and onCommentCancelled.
                    commentFragment.setListener(this);
                    commentFragment.show(ft, "dialog");
                }
            }
        }

        @Override
        public void onCommentClicked(Event event) {
            if (event != null) {
                if (event instanceof FriendJoined) {
                    ConversationActivity.startForResultFromFragment(fragment, event.xid, event.activity_xid, REQUEST_CONVERSATION);
                } else {
                    onEventClicked(event);
                }
            }
        }

        @Override
        public void onEventClicked(Event event) {

            String prefix = "detail.";
            if (fragment instanceof ProfileFragment) {
                prefix = "my.detail.";
            }
            if (event instanceof Meal) {
                SystemEvent.getPageViewEvent(prefix + "meal").save();
                FoodReviewActivity.startForResult(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof Workout) {
                SystemEvent.getPageViewEvent(prefix + "workout").save();
                WorkoutReviewActivity.startForResultFromFragment(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof Sleep) {
                SystemEvent.getPageViewEvent(prefix + "sleep").save();
                SleepReviewActivity.launchFromFragment(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof Move) {
                SystemEvent.getPageViewEvent(prefix + "move").save();
                MoveReviewActivity.launchForFragment(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof WellnessGroupMove) {
                SystemEvent.getPageViewEvent(prefix + "wellness_group_move").save();
                WellnessGroupMoveReviewActivity.start(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof Message || event instanceof UserJoined) {
                ConversationActivity.startForResultFromFragment(fragment, event.xid, event.activity_xid, REQUEST_CONVERSATION);
            } else if (event instanceof Mood) {
                SystemEvent.getPageViewEvent(prefix + "mood").save();
                MoodReviewActivity.launchFromFragment(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof FriendJoined) {
                // This opens the team owner's profile and logs no page view. team and team.owner
                // must be set.
                ProfileFragmentActivity.startProfile(fragment.getActivity(), ((FriendJoined) event).team.owner.xid, ((FriendJoined) event).team.owner.name);
            } else if (event instanceof BodyEvent) {
                SystemEvent.getPageViewEvent(prefix + "appevent.body").save();
                WeightEventReviewActivity.launchFromFragment(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof AppPostEvent) {
                SystemEvent.getPageViewEvent(prefix + "appevent.generic").save();
                GenericEventReviewActivity.launchFromFragment(fragment, event.xid, ((AppPostEvent)event).app_verb, REQUEST_REVIEW);
            } else if (event instanceof CardiacEvent) {
                // Cardiac events open their review without logging a page view.
                CardiacReviewActivity.startForResultFromFragment(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof Achievement) {
                SystemEvent.getPageViewEvent(prefix + "achievement").save();
                AchievementReviewActivity.startFromFragment(fragment, event.xid, REQUEST_REVIEW, ((Achievement)event).sub_type);

            } else if (event instanceof Pledge) {
                SystemEvent.getPageViewEvent(prefix + "pledge").save();
                if (((Pledge)event).pledge.category.equalsIgnoreCase("eat")
                        && ((Pledge)event).pledge.type.equalsIgnoreCase("pledge_calorie")) {
                    PledgeProgressActivity.startForResult(fragment, event.xid, REQUEST_REVIEW, ((Pledge)event).pledge.category);
                } else {
                    PledgeReviewActivity.startFromFragmentForResult(fragment, event.xid, REQUEST_REVIEW, ((Pledge)event).pledge.category);
                }
            } else if (event instanceof Water) {
                SystemEvent.getPageViewEvent(prefix + "water").save();
                WaterReviewActivity.start(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof Wellness) {
                SystemEvent.getPageViewEvent(prefix + "wellness_message").save();
                WellnessReviewActivity.launchForResult(fragment, event.xid, REQUEST_REVIEW);
            } else if (event instanceof DuelEvent) {
                // The duel screen is keyed by the duel's own details.xid, not by the event xid.
                Intent i = new Intent(fragment.getActivity(), DuelDetailActivity.class);
                DuelDetailActivity.putDuelXidExtra(i, ((DuelEvent) event).details.xid);
                fragment.startActivityForResult(i, REQUEST_REVIEW);
            } else if (event instanceof FeedSleepRecovery) {
                // Without a recovery object this tap does nothing.
                Recovery recovery = event.recovery;
                if (recovery != null) {
                    Intent intent = new Intent(fragment.getActivity(), SleepActivity.class);
                    // Create SleepRecovery object to stash
                    SleepRecovery sleepRecovery = new SleepRecovery();
                    sleepRecovery.timezone = recovery.timezone;
                    sleepRecovery.xid = recovery.xid;
                    sleepRecovery.start_time = recovery.start_time;
                    sleepRecovery.end_time = recovery.end_time;
                    ArmstrongApplication.getInstance().stashValue(SleepActivity.EXTRA_SLEEP_RECOVERY, sleepRecovery);
                    intent.putExtra(SleepActivity.EXTRA_FOR_SLEEP_RECOVERY, true);
                    JBLog.debug("FeedListeners", "sleep recovery: end_time = " + sleepRecovery.end_time);
                    JBLog.debug("FeedListeners", "sleep recovery: timezone = " + sleepRecovery.timezone);
                    // end_time is in seconds. Multiplying by 1000L turns it into milliseconds in
                    // long arithmetic, so a value such as 1,500,000,000 cannot overflow int.
                    intent.putExtra("extra_param_days_back", Utils.getDaysBack(sleepRecovery.end_time * 1000L));
                    intent.putExtra("recovery_xid", recovery.xid);
                    fragment.startActivityForResult(intent, REQUEST_REVIEW);
                }
            } else if (event instanceof FeedHeartRate) {
                // time_created is also in seconds and is scaled the same way as the sleep end_time
                // above.
                int daysBack = Utils.getDaysBack(event.time_created * 1000L);
                // The static flag is set before launch. The screen is started from the activity
                // with no request code, so no result comes back to this fragment.
                HeartHealthUtils.odhrCancelling = true;
                HeartHealthActivity.launch(fragment.getActivity(), daysBack, true);
            }
        }

        @Override
        public void onDopamineFeedHeaderClicked(Event event) {
            // An InspireFragment host refreshes its whole UI and a ProfileFragment host reloads
            // its profile list. Any other host does nothing.
            if (fragment != null) {
                if (fragment instanceof InspireFragment) {
                    JBLog.debug("FeedListeners:", "OnDopamineFeedHeaderClicked()");
                    ((InspireFragment) fragment).refreshUi();
                } else if (fragment instanceof ProfileFragment) {
                    JBLog.debug("FeedListeners:", "Profile : OnDopamineFeedHeaderClicked()");
                    ((ProfileFragment) fragment).refreshProfileList();
                }
            }
        }

        @Override
        public void onCommentSubmitted(String text, List<String> tagList, Dopamine component) {
            // The Inspire screen's feed (FeedFragment) posts without an event, as a message on the
            // user's own feed (mentions are not sent there), ProfileFragment posts against
            // pendingEvent, which is null once cleared, and any other fragment drops the text.
            if (fragment instanceof InspireFragment || fragment instanceof FeedFragment) {
                JBLog.debug("FeedListeners:", "OnDopamineFeedHeaderClicked()");
                // Passing null gives the request no event to attach to. setUserFeedMessage then
                // supplies the text and the signed-in user's xid.
                CommentsRequest.PostComment post = new CommentsRequest.PostComment(fragment.getActivity(), null);
                post.setUserFeedMessage(text, Utils.getUserXid(fragment.getActivity()));
                post.enqueue();
            } else if (fragment != null && fragment instanceof ProfileFragment) {
                // pendingEvent is read but left set. Only clearPendingEvent or a later fallback
                // tap changes it.
                JBLog.debug("FeedListeners:", "OnDopamineFeedHeaderClicked()");
                ((ProfileFragment) fragment).postComment(text, getPendingEvent(), tagList);
            }
        }

        @Override
        public void onCommentCancelled() { }

        @Override
        public void onScqDeclined(String eventXid) {
            JBLog.debug("onSCQDeclined", "onSCQDeclined");

            // It removes the row with this xid from the host's adapter. A FeedFragment uses
            // removeEvent and a ProfileFragment uses removeItem. A null xid, a null fragment, a
            // null adapter or any other host type makes it do nothing.
            if (eventXid != null) {
                if (fragment != null) {
                    if (fragment instanceof FeedFragment) {
                        FeedRecyclerViewAdapter adapter = ((FeedFragment) fragment).getAdapter();
                        if (adapter != null) {
                            adapter.removeEvent(eventXid);
                        }
                    } else if (fragment instanceof ProfileFragment) {
                        ProfileViewAdapter adapter = ((ProfileFragment) fragment).getAdapter();
                        if (adapter != null) {
                            adapter.removeItem(eventXid);
                        }
                    }
                }
            }
        }
    }
}
