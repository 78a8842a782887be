/*
 * Renders one feed event as a card row. setListViewItem turns event.type into an id with
 * Common.eventTypeToId, hides the shared sections CD, CB, qK and MD, then calls the bind method
 * for that id; the bind method fills title and subtitle, time text, newest comment, emotion
 * avatars, image and insight. One click listener sends taps to the listener interfaces given to
 * the constructor, or opens and closes the picker in ki. Emotion state lives in
 * event.emotions.items, the positiveEmotions and negativeEmotions lists and the tagged avatar
 * views in kt. postEmotion and deleteEmotion write to the local database, then enqueue a request
 * whose callback rebuilds items from those lists.
 */
package com.pridarix.up.ui.listviewitem;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.NoNetworkDialog;
import com.pridarix.up.R;
import com.pridarix.up.api.EmotionsRequest;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.RecoveryRequest;
import com.pridarix.up.apps.AppLaunchActivity;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Recovery;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SmartCoachQuestion;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.feed.Achievement;
import com.pridarix.up.datamodel.feed.AppPostEvent;
import com.pridarix.up.datamodel.feed.BodyEvent;
import com.pridarix.up.datamodel.feed.CardiacEvent;
import com.pridarix.up.datamodel.feed.Conversation;
import com.pridarix.up.datamodel.feed.DuelEvent;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.datamodel.feed.FeedHeartRate;
import com.pridarix.up.datamodel.feed.FriendJoined;
import com.pridarix.up.datamodel.feed.Meal;
import com.pridarix.up.datamodel.feed.Mood;
import com.pridarix.up.datamodel.feed.Pledge;
import com.pridarix.up.datamodel.feed.Water;
import com.pridarix.up.datamodel.feed.Wellness;
import com.pridarix.up.datamodel.feed.WellnessGroupMove;
import com.pridarix.up.datamodel.feed.Workout;
import com.pridarix.up.duel.DuelListViewItem;
import com.pridarix.up.duel.DuelMessageGenerator;
import com.pridarix.up.duel.management.ActiveDuelViewHolder;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.main.SCQItemView;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.profile.ProfileFragment;
import com.pridarix.up.profile.ProfileFragmentActivity;
import com.pridarix.up.social.InspireFragment;
import com.pridarix.up.ui.JBImageView;
import com.pridarix.up.ui.JbAspectRatioFrameLayout;
import com.pridarix.up.utils.AchievementUtils;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * setListViewItem can run again on the same instance with a different event, so it hides the
 * shared sections first, and many bind methods set visibility both ways rather than relying on
 * layout defaults. Fields such as event, eventType and the two emotion lists belong to whichever
 * event was bound last.
 */
public class FeedNuggetView extends AbstractListViewItemView {
   private static final String LOG_TAG = "social."+FeedNuggetView.class.getSimpleName();

   /**
    * POSITIVE and NEGATIVE are compared with Emotion.emotion and stored in an avatar's qi and qh
    * tags. POSITIVE_GESTURE is stored in tag FR on the icon that closes the positive run of
    * avatars in kt, and getGestureIndex looks for that tag to find where the negative run begins.
    */
   private static final String POSITIVE = "positive";
   private static final String NEGATIVE = "negative";
   private static final String POSITIVE_GESTURE = "positive_gesture";
   /**
    * Thresholds for getScoreColor. A score above 8 gets cp, a score from 6 up to and including 8
    * gets cr, exactly 0 gets co, and anything else gets cq. A score of 8.0 therefore gets cr,
    * because the first test is strictly greater than.
    */
   private static final double SCORE_HIGH = 8;
   private static final double SCORE_MID = 6;
   /**
    * 16 divided by 9, used as the aspect ratio of the kA frame for app-post, meal, wellness, duel
    * and some workout images.
    */
   private static final float ASPECT_RATIO_16_9 = 1.7777778f;

   /**
    * Both lists are created on first use and then cleared, never reallocated. bindEmotions fills
    * them from event.emotions.items on every bind that has emotions. The post and delete callbacks
    * copy them back into items, so they must hold the bound event's emotions when a callback runs.
    */
   private ArrayList<Emotion> positiveEmotions;
   private ArrayList<Emotion> negativeEmotions;

   /**
    * Kept alongside getContext(); initViews passes it to Utils.dpToPx for the pre-Lollipop
    * margins.
    */
   private Context context;
   /**
    * Id of the bound event, set in setListViewItem before any bind method runs. hideImageLayout,
    * showFeedImage, bindEmotions, animateIn, resetLikeIcon and updateEmotionPlaceholder all branch
    * on it, so those helpers give wrong layouts if called before it is set.
    */
   private int eventType;

   /**
    * Any of these may be null. The click paths test authorListener, newCommentListener,
    * commentListener, eventListener and dopamineListener before use. scqListener is passed to
    * SCQItemView as it is.
    */
   private FeedListeners.AuthorListener authorListener;
   private FeedListeners.NewCommentListener newCommentListener;
   private FeedListeners.CommentListener commentListener;
   private FeedListeners.EventListener eventListener;
   private FeedListeners.DopamineFeedHeaderListener dopamineListener;
   private FeedListeners.SCQActionListener scqListener;

   /**
    * Read by bindComments and bindEmotions only. Changing it through setCommentsHidden takes
    * effect at the next setListViewItem.
    */
   private boolean commentsHidden = false;
   /**
    * Click listeners and request callbacks read this field when they run, not when they were
    * created. They therefore act on whatever event is bound at that moment.
    */
   private Event event;

   /**
    * Handler for the DeleteRecovery request sent by the recovery prompt's "no" button. It logs,
    * and when the request reports failure it calls NoNetworkDialog.showIfNeeded. Field
    * initializers run after super(ctx) returns, so getContext() already has a value here.
    */
   private TaskHandler<String> deleteRecoveryHandler = new TaskHandler<String>(getContext()) {
      @Override
      public void handleResult(String result, ArmstrongTask<String> task) {
         JBLog.debug(LOG_TAG,"Workout Request NO Selected");
         // The task delivered for a request built with this handler is an ArmstrongRequest, which
         // is what exposes isSuccessful.
         if (!((ArmstrongRequest) task).isSuccessful()) {
            NoNetworkDialog.showIfNeeded(FeedNuggetView.this.getContext(), true);
          }
      }
   };

   /**
    * The listener fields are assigned before initViews. clickListener is a field initialized
    * before this body runs, so initViews can attach it to the buttons.
    */
   public FeedNuggetView(final Context ctx, FeedListeners.AuthorListener authorListener, FeedListeners.NewCommentListener newCommentListener, FeedListeners.CommentListener commentListener,
                         FeedListeners.EventListener eventListener, FeedListeners.DopamineFeedHeaderListener dopamineListener, FeedListeners.SCQActionListener scqListener) {
      super(ctx);
      context = ctx;
      this.authorListener = authorListener;
      this.newCommentListener = newCommentListener;
      this.commentListener = commentListener;
      this.eventListener = eventListener;
      this.dopamineListener = dopamineListener;
      this.scqListener = scqListener;
      initViews();
   }

   /**
    * Inflates layout cj into this view through WidgetUtil so its fonts apply, and sets the custom
    * font on five text views. It then attaches the single clickListener to every tappable child;
    * clickListener tells them apart by comparing view identity or id.
    */
   private void initViews() {
      WidgetUtil.inflateWithFont(getContext(), R.layout.cj, this);
      WidgetUtil.applyCustomFont(findViewById(R.id.jU));
      WidgetUtil.applyCustomFont(findViewById(R.id.kO));
      WidgetUtil.applyCustomFont(findViewById(R.id.qN));
      WidgetUtil.applyCustomFont(findViewById(R.id.qZ));
      WidgetUtil.applyCustomFont(findViewById(R.id.jV));
      findViewById(R.id.hV).setOnClickListener(clickListener);
      findViewById(R.id.hW).setOnClickListener(clickListener);
      findViewById(R.id.hZ).setOnClickListener(clickListener);
      findViewById(R.id.hU).setOnClickListener(clickListener);
      findViewById(R.id.hX).setOnClickListener(clickListener);

      findViewById(R.id.ka).setOnClickListener(clickListener);

      findViewById(R.id.kf).setOnClickListener(clickListener);

      findViewById(R.id.ke).setOnClickListener(clickListener);

      findViewById(R.id.jQ).setOnClickListener(clickListener);
      findViewById(R.id.jX).setOnClickListener(clickListener);
      // Reports to dopamineListener for every touch event ks receives. Returning false leaves the
      // touch unconsumed, so normal click handling on ks can still run.
      findViewById(R.id.ks).setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if( dopamineListener != null){
               dopamineListener.onDopamineFeedHeaderClicked(FeedNuggetView.this.event);
            }
            return false;
         }
      });

      // Before Lollipop, CD and MD get negative top margins (-5 and -6 passed through
      // Utils.dpToPx), which pulls them up over the view above. From Lollipop on, showShadow
      // shows eG instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
         // A missing view, or a parent that does not supply RelativeLayout.LayoutParams, throws
         // here. The exception is printed and the default margins stay.
         try {
            RelativeLayout card = (RelativeLayout) findViewById(R.id.CD);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) card.getLayoutParams();
            // The negative dp value becomes negative pixels, and the int cast truncates toward
            // zero. For example, -5 dp at density 1.5 gives -7.5, which becomes -7.
            params.setMargins(0, (int) Utils.dpToPx(-5.0f, context), 0, 0);
            card.setLayoutParams(params);

            RelativeLayout card_content = (RelativeLayout) findViewById(R.id.MD);
            RelativeLayout.LayoutParams param_content = (RelativeLayout.LayoutParams) card_content.getLayoutParams();
            param_content.setMargins(0, (int) Utils.dpToPx(-6.0f, context), 0, 0);
            card_content.setLayoutParams(param_content);

         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Handles every click wired in initViews, plus ks when distributeEmotions attaches it.
    * event.type is read first, so a click before setListViewItem has run would dereference a null
    * event. For interest ids the picker state decides the outcome before the shared routing below.
    */
   View.OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
         if (view != null) {
            JBLog.debug(LOG_TAG, "FEED NUGGET CLICKED");

            // Only ids accepted by isInterestType have the hV picker. For every other id the tap
            // goes straight to the app, comment, event and author routing further down.
            if (isInterestType(Common.eventTypeToId(event.type))) {

               // isShown is true only when ki and all its ancestors are visible and the view is
               // attached. While the picker is on screen, every tap lands in this branch.
               if (findViewById(R.id.ki).isShown()) {
                  if (view == findViewById(R.id.hZ)) {
                     // The card is restored first, which hides ki and brings kc back.
                     // handleEmotionSelection then adds, moves or withdraws your avatar in kt and
                     // posts or deletes the emotion to match.
                     restoreAfterEmotion(POSITIVE, true);
                     handleEmotionSelection(POSITIVE);
                  } else if (view == findViewById(R.id.hU)) {
                     restoreAfterEmotion(NEGATIVE, true);
                     handleEmotionSelection(NEGATIVE);
                  } else if (view == findViewById(R.id.hX)) {
                     restoreCardAnimated();
                     if (newCommentListener != null) {
                        newCommentListener.onNewCommentClicked(event);
                     }
                  } else {
                     restoreCardAnimated();
                  }
                  // Ends handling while the picker was open, so the routing below never sees
                  // picker taps.
                  return;
               } else {

                  // Picker closed: hV reports to dopamineListener and then opens the picker, and
                  // hW closes it.
                  if (view == findViewById(R.id.hV)) {
                     JBLog.debug(LOG_TAG, "Dopamine Button Clicked");
                     if (dopamineListener != null) {
                        dopamineListener.onDopamineFeedHeaderClicked(event);
                     }
                     // The raw type string is passed on, and showInterestAnimation converts it to
                     // an id again.
                     showInterestAnimation(event.type);
                  } else if (view == findViewById(R.id.hW)) {
                     JBLog.debug(LOG_TAG, "Dopamine Close Clicked");
                     restoreCardAnimated();

                  } else if (view == findViewById(R.id.ks)) {
                     // This branch needs a click on ks. ks also reports through its touch listener
                     // from initViews.
                     if (commentListener != null) {
                        JBLog.debug(LOG_TAG, "GESTURE SECTION CLICKED");
                        commentListener.onCommentClicked(event);
                     }
                  }
               }
            }

            // The app is launched only when app_xid is non-null and non-empty. AppLaunchActivity
            // receives it as the "xid" extra.
            if (view == findViewById(R.id.ke) &&
                    event.app_xid != null && event.app_xid.length() > 0) {
               Intent i = new Intent(getContext(), AppLaunchActivity.class);
               i.putExtra("xid", event.app_xid);
               getContext().startActivity(i);
            }

            // Runs for every tap that reaches it, including interest-type taps that fell through
            // above, and only the first matching branch fires. The authorListener cases apply only
            // when neither the ka test with a commentListener nor the kf test with an
            // eventListener matched.
            if (view.getId() == R.id.ka && commentListener != null) {
               commentListener.onCommentClicked(event);
            } else if (view.getId() == R.id.kf && eventListener != null) {
               eventListener.onEventClicked(event);
            } else if (authorListener != null) {
               if (view.getId() == R.id.jQ) {
                  authorListener.onAuthorClicked(event.user);
               } else if (view.getId() == R.id.jX) {
                  // bindComments loads the avatar of this same last comment into jX, so the tap
                  // resolves to the user whose picture is shown.
                  Comment comment = event.comments.items.get(event.comments.items.size() - 1);
                  authorListener.onAuthorClicked(comment.user);
               }
            }
         }
      }
   };

   /**
    * Returns true for exactly the 14 ids listed. Any other id, including any id eventTypeToId
    * returns for an unknown type, gives false. showInterestAnimation and getNegativeIcon have a
    * case for each of these ids.
    */
   private boolean isInterestType(int eventType) {
      switch (eventType) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 8:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 20:
         case 23:
            return true;
         default:
            return false;
      }
   }

   /**
    * Package-private access to the bound event for other classes in this package.
    */
   Event getEvent() {
      return event;
   }

   /**
    * Only stores the flag. The row changes when the next setListViewItem calls bindComments and
    * bindEmotions.
    */
   public void setCommentsHidden(boolean hidden) {
      commentsHidden = hidden;
   }

   /**
    * showSmartCoachQuestion and bindInsight make MD visible. bindInsight hides it again when there
    * is no insight, and setListViewItem hides it at the start of every bind.
    */
   private void hideSubLayout() {
      findViewById(R.id.MD).setVisibility(View.GONE);
   }

   private void showSubLayout() {
      findViewById(R.id.MD).setVisibility(View.VISIBLE);
   }

   /**
    * setListViewItem hides CD at the start of each bind. Cases that never call this, such as 17,
    * 22, or 18 and 19 without a recovery, leave the top section hidden.
    */
   private void showTopLayout() {
      findViewById(R.id.CD).setVisibility(View.VISIBLE);
   }

   private void hideTopLayout() {
      findViewById(R.id.CD).setVisibility(View.GONE);
   }

   /**
    * Entry point for every bind. event and eventType must be set first because every helper reads
    * them. CB, qK, CD and MD are then hidden without animation so nothing from the previous event
    * stays on screen. After that comes the per-id bind and, for cases that break, the shared badge
    * and avatar tail.
    */
   @Override
   public void setListViewItem(ListViewItem item) {
      Event feedEvent = (Event) item.getData();
      event = feedEvent;
      // The string type is mapped once and cached in eventType. Only getNegativeIcon,
      // getPositiveIcon and showInterestAnimation map event.type again.
      eventType = Common.eventTypeToId(feedEvent.type);

      // Banner and footer are hidden with animated set to false, so binding a row never starts a
      // slide.
      hideTopLayout();
      hideBanner(false);
      hideFooter(false);
      hideSubLayout();

      // A mood card hides jQ and shows jR; other types show jQ again. Duel cards manage jQ
      // themselves.
      if (eventType != 8 && eventType != 16 && findViewById(R.id.jR).getVisibility() == View.VISIBLE) {
         findViewById(R.id.jQ).setVisibility(View.VISIBLE);
         findViewById(R.id.jR).setVisibility(View.GONE);
      }

      // Each case chooses whether hV and ks show, whether CD shows, and which bind method runs.
      // Cases that break fall through to updateAppBadge and the avatar load. Cases 15, 16, 17 and
      // 21 and the default return early. Cases 18, 19 and 22 skip showTopLayout here because their
      // bind methods decide it.
      switch (eventType) {
         case 1:
            showLikeButton();
            showTopLayout();
            bindWorkout();
            break;
         case 2:
            showLikeButton();
            showTopLayout();
            bindMeal();
            break;
         case 3:
            showLikeButton();
            showTopLayout();
            bindGoal();
            break;
         case 4:
            showLikeButton();
            showTopLayout();
            bindStepGoal();
            break;
         case 5:
            hideLikeButton();
            showTopLayout();
            bindFriendJoined();
            break;
         case 6:
            hideLikeButton();
            showTopLayout();
            bindPlan();
            break;
         case 7:
            hideLikeButton();
            showTopLayout();
            bindMessage();
            break;
         case 8:
            showLikeButton();
            showTopLayout();
            bindMood();
            break;
         case 9:
            hideLikeButton();
            showTopLayout();
            bindPrompt();

            // For your own prompt, jQ gets your profile image at 160 by 160. When that image is
            // null or empty, it gets a default chosen by basic_info().isFemale(). The tail below
            // loads avatars only for other users, so this is the only place case 9 sets jQ for
            // you.
            User user = User.getCurrent();
            if (event.user.xid.equals(user.xid)) {
               int defaultPicId = (user.basic_info().isFemale()) ? R.drawable.EO : R.drawable.EQ;

               if (user.image != null && user.image.length() > 0) {
                  loadImage(user.image_mod(160, 160), R.id.jQ);
               } else {
                  ((ImageView) findViewById(R.id.jQ)).setImageDrawable(getResources().getDrawable(defaultPicId));
               }
            }
            break;
         case 10:
            showLikeButton();
            showTopLayout();
            bindBodyEvent();
            break;
         case 11:
            showLikeButton();
            showTopLayout();
            bindCardiacEvent();
            break;
         case 12:
            showLikeButton();
            showTopLayout();
            bindAppPost();
            break;
         case 13:
            showLikeButton();
            showTopLayout();
            bindAchievement();
            break;
         case 14:
            showLikeButton();
            showTopLayout();
            bindPledge();
            break;
         case 15:
            showLikeButton();
            showTopLayout();
            bindWellness();
            updateAppBadge();
            // Returns before the tail, so jQ keeps the program logo instead of being replaced by
            // event.user's picture.
            loadImage(((Wellness) event).logo, R.id.jQ);
            return;
         case 16:
            // With the up_duel feature off, the card only hides kL and returns. CD was hidden by
            // the reset above, so nothing else of the card shows.
            if (Features.getFeatures().isEnabled("up_duel")) {
               hideLikeButton();
               showTopLayout();
               bindDuel((DuelEvent) event);
               return;
            }
            findViewById(R.id.kL).setVisibility(View.GONE);
            return;
         // Insight-only card: no showTopLayout, badge or avatar. bindInsightOnly decides
         // everything else, and the early return skips the tail.
         case 17:
            hideLikeButton();
            bindInsightOnly();
            return;
         case 18:
            hideLikeButton();
            bindSleepPeriod();
            break;
         case 19:
            hideLikeButton();
            bindRecoveryPrompt();
            break;
         case 20:
            hideLikeButton();
            showTopLayout();
            bindHeartRate();
            break;
         // restoreCardAnimated replaces hideLikeButton here. animateIn skips id 21, so hV is not
         // animated in, and bindWellnessGroupMove then sets hV GONE. Because of the early return,
         // jQ keeps the group logo.
         case 21:
            restoreCardAnimated();
            showTopLayout();
            bindWellnessGroupMove();
            updateAppBadge();
            loadImage(((WellnessGroupMove) event).logo, R.id.jQ);
            return;
         case 22:
            hideLikeButton();
            bindConversation();
            break;
         case 23:
            showLikeButton();
            showTopLayout();
            bindWater();
            break;
         // Unknown ids show the literal title "unhandled" with the raw type string as subtitle.
         // They return before the tail.
         default:
            setTitleAndSubtitle("unhandled", event.type);
            JBLog.debug(LOG_TAG, "This activity type is not handled : " + feedEvent.type);
            return;
      }

      // Shared tail for cases that break: private badge and app logo first, then the author's
      // avatar.
      updateAppBadge();

      // Other users' avatars are loaded into jQ at 160 by 160. Your own events keep the type icon
      // their bind method set. Mood, id 8, is skipped because it shows jR instead of jQ.
      if (!event.user.xid.equals(User.getCurrent().xid) && 8 != eventType) {
         loadImage(event.user.image_mod(160, 160), R.id.jQ);
      }
   }

   /**
    * Makes CB visible and stores the string as CB's tag rather than as text.
    */
   public void showBanner(String banner) {
      View section = findViewById(R.id.CB);
      section.setVisibility(View.VISIBLE);
      section.setTag(banner);
   }

   public void hideBannerAnimated() {
      hideBanner(true);
   }

   /**
    * Acts only when CB is VISIBLE. When animated it calls Utils.slideUp with 500 as the duration
    * argument; otherwise it sets GONE at once. setListViewItem uses the unanimated form.
    */
   public void hideBanner(boolean animated) {
      View section = findViewById(R.id.CB);
      if (section.getVisibility() == View.VISIBLE) {
         if (animated) {
            Utils.slideUp(section, 500, getContext());
         } else {
            section.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Same pattern as showBanner, applied to qK: the section is shown and the string is kept as its
    * tag.
    */
   public void showFooter(String footer) {
      View section = findViewById(R.id.qK);
      section.setVisibility(View.VISIBLE);
      section.setTag(footer);
   }

   public void hideFooterAnimated() {
      hideFooter(true);
   }

   /**
    * Same rule as hideBanner: nothing happens unless qK is VISIBLE, and animated chooses slideUp
    * over an immediate GONE.
    */
   public void hideFooter(boolean animated) {
      View section = findViewById(R.id.qK);
      if (section.getVisibility() == View.VISIBLE) {
         if (animated) {
            Utils.slideUp(section, 500, getContext());
         } else {
            section.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Does nothing before Lollipop. On those versions the negative margins set in initViews are
    * used instead.
    */
   public void showShadow() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
         findViewById(R.id.eG).setVisibility(View.VISIBLE);
      }

   }

   /**
    * Has no version check, so it hides eG on every API level.
    */
   public void hideShadow() {
      findViewById(R.id.eG).setVisibility(View.GONE);

   }

   /**
    * Title comes from EO and subtitle from EN filled with rhr. Text is white over a cX-coloured kC
    * strip at aspect ratio 3. jQ is set to the iF icon, and for other users the tail in
    * setListViewItem then replaces it with their avatar. ka is hidden here and bindComments is
    * never called, so comments do not show on this card.
    */
   private void bindHeartRate (){
      FeedHeartRate activity = (FeedHeartRate) event;
      String title = getContext().getString(R.string.EO);
      String rate = getContext().getString(R.string.EN,activity.rhr);
      setTitleAndSubtitle(title, rate);
      setTextColorAll(android.R.color.white);
      bindTimeAndApp();
      showImageLayout();

      // An aspect ratio of 3 makes the strip one third as tall as it is wide, shallower than the
      // 16:9 image frames.
      JbAspectRatioFrameLayout background = (JbAspectRatioFrameLayout) findViewById(R.id.kC);
      background.setBackgroundColor(getResources().getColor(R.color.cX));
      background.setAspectRatio(3f);

      ImageView iconView = (ImageView) findViewById(R.id.jQ);
      iconView.setImageResource(R.drawable.iF);

      bindInsight(event.insight);

      findViewById(R.id.kH).setVisibility(View.GONE);

      findViewById(R.id.ka).setVisibility(View.GONE);

   }

   /**
    * bindInsight runs first, so an insight can show even without a recovery. With recovery null,
    * CD stays hidden from the reset and only the MD insight is visible.
    */
   private void bindRecoveryPrompt() {
      bindInsight(event.insight);
      if (event.recovery != null) {
         showTopLayout();
         bindTimeAndApp();

         // Changes the event model: showFeedImage reads its URL through
         // event.imageTransparencyHack(), which runs after this assignment.
         event.image = event.recovery.image_url;
         showFeedImage();

         FrameLayout background = (FrameLayout) findViewById(R.id.kC);
         background.setBackgroundResource(R.drawable.tA);

         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.iK);

         String subtitle = getContext().getString(R.string.dw);
         // formatDuration treats its argument as seconds. An end_time minus start_time of 5400
         // gives 1 hour and 30 minutes, formatted through cf and then inserted into Yb.
         String runtime = getContext().getString(R.string.Yb, formatDuration((int) (event.recovery.end_time - event.recovery.start_time)));
         setTitleAndSubtitle(subtitle, runtime);

         findViewById(R.id.kH).setVisibility(View.GONE);
         findViewById(R.id.ks).setVisibility(View.GONE);
         findViewById(R.id.ka).setVisibility(View.GONE);

         findViewById(R.id.aeq).setVisibility(View.VISIBLE);

         TextView yes = (TextView) findViewById(R.id.Xd);
         yes.setAllCaps(true);
         WidgetUtil.applyCustomFont(yes);
         // The "yes" action reads event.recovery when tapped and hands its times, timezone and xid
         // to openRecoveryWorkout with subType 0.
         yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

               JBLog.debug(LOG_TAG, "YES CLICKED");

               int subType = 0;
               Recovery recovery = event.recovery;
               JBLog.debug(LOG_TAG, "recovery_xid :" + recovery.xid);
               openRecoveryWorkout(recovery.start_time, recovery.end_time, recovery.timezone, subType, recovery.xid);

            }
         });

         TextView no = (TextView) findViewById(R.id.Xb);
         no.setAllCaps(true);
         WidgetUtil.applyCustomFont(no);
         // The "no" action needs both the recovery and its xid. It enqueues DeleteRecovery and
         // calls refreshFeed at once, without waiting for the request's result.
         no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               Recovery recovery = event.recovery;
               if (recovery != null && recovery.xid != null) {
                  JBLog.debug(LOG_TAG, "NO CLICKED:recovery_xid= " + recovery.xid);
                  (new RecoveryRequest.DeleteRecovery(getContext(), 0, recovery.xid, deleteRecoveryHandler)).enqueue();

                  refreshFeed();
               }
            }
         });
      }
   }

   /**
    * Starts WorkoutSetupActivity with the recovery xid, the start and end times, the timezone
    * under "time_zone", and CACHE_WORKOUT set to false.
    */
   private void openRecoveryWorkout(long start_time, long end_time, String timezone, int subType, String recovery_xid) {

      Intent intent = new Intent(getContext(), WorkoutSetupActivity.class);
      intent.putExtra("recovery_xid", recovery_xid);
      intent.putExtra("start_time", start_time);
      intent.putExtra("end_time", end_time);
      intent.putExtra("time_zone", timezone);
      intent.putExtra("CACHE_WORKOUT", false);

      getContext().startActivity(intent);
   }

   /**
    * Without a recovery only the insight binds and CD stays hidden. With one, kC becomes a Br
    * strip at aspect ratio 3, and the subtitle is the start and end times joined by " - ".
    */
   private void bindSleepPeriod() {
      bindInsight(event.insight);

      if (event.recovery != null) {
         showTopLayout();
         bindTimeAndApp();

         showImageLayout();

         JbAspectRatioFrameLayout background = (JbAspectRatioFrameLayout) findViewById(R.id.kC);
         background.setBackgroundResource(R.drawable.Br);
         background.setAspectRatio(3f);

         Recovery recovery = event.recovery;
         // Uses the device's time format, 12 or 24 hour. TimeZoneUtils.formatForTimezone receives
         // null as its third argument for both times.
         DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
         String timeStart = TimeZoneUtils.formatForTimezone(recovery.start_time, df, null);
         String timeFinish = TimeZoneUtils.formatForTimezone(recovery.end_time, df, null);
         String subtitle = getResources().getString(R.string.mc);
         setTitleAndSubtitle(subtitle, (timeStart + " - " + timeFinish));

         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.iP);

         // Hides hV and the kH, ks and ka sections, so this card has no picker, emotions or
         // comments.
         findViewById(R.id.hV).setVisibility(View.GONE);
         findViewById(R.id.kH).setVisibility(View.GONE);
         findViewById(R.id.ks).setVisibility(View.GONE);
         findViewById(R.id.ka).setVisibility(View.GONE);

      }
   }

   /**
    * kH, ke, ks, ka and kd are hidden only when an insight exists. With a null insight,
    * bindInsight has already hidden MD and CD stays hidden, so none of the card's sections show.
    */
   private void bindInsightOnly() {
      bindInsight(event.insight);
      if(event.insight != null) {
         hideTopLayout();

         findViewById(R.id.kH).setVisibility(View.GONE);
         findViewById(R.id.ke).setVisibility(View.GONE);
         findViewById(R.id.ks).setVisibility(View.GONE);
         findViewById(R.id.ka).setVisibility(View.GONE);
         findViewById(R.id.kd).setVisibility(View.GONE);
      }
   }

   /**
    * The smart-coach question goes into MI and the other card sections are hidden. CD is never
    * shown for this id, because case 22 does not call showTopLayout.
    */
   private void bindConversation() {
      Conversation conversation = (Conversation)event;
      showSmartCoachQuestion(conversation);
      if(conversation != null) {
         findViewById(R.id.kH).setVisibility(View.GONE);
         findViewById(R.id.ke).setVisibility(View.GONE);
         findViewById(R.id.ks).setVisibility(View.GONE);
         findViewById(R.id.ka).setVisibility(View.GONE);
         findViewById(R.id.kd).setVisibility(View.GONE);
      }
   }

   /**
    * Stage comes from SmartCoachQuestion.getStatus for the conversation's xid. A value below 0
    * leaves the item's current stage. The item is marked with event source "feed" and receives
    * scqListener for its actions.
    */
   private void showSmartCoachQuestion(Conversation question) {
      final SCQItemView itemView = (SCQItemView) findViewById(R.id.MI);
      if (question != null) {
         showSubLayout();
         int status = SmartCoachQuestion.getStatus(question.conversation.xid);
         if (status > -1) {
            itemView.setStage(status);
         }
         itemView.setConversation(question.conversation);
         itemView.setActionListener(scqListener);
         itemView.setEventSource("feed");
         itemView.setVisibility(View.VISIBLE);
      }
   }


   /**
    * Text is white. Sub type selects the kf background, the subtitle shown in kR and your icon.
    * Sub types 1 and 2 use cS with reaction, 101 goes through AchievementUtils with cU and cV, and
    * 102 uses cT. Any other sub type leaves subtitle null, and setText(null) shows kR empty. Icon
    * iP is kept only for 2 and 102.
    */
   private void bindAchievement() {
      String title;
      String subtitle = null;

      int iconId = R.drawable.iP;
      Achievement activity = (Achievement) event;
      TextView titleView = (TextView) findViewById(R.id.kQ);
      titleView.setTextColor(Color.WHITE);

      TextView bioView = (TextView) findViewById(R.id.kO);
      bioView.setTextColor(Color.WHITE);
      TextView nudge = (TextView) findViewById(R.id.kN);
      nudge.setTextColor(Color.WHITE);

      RelativeLayout achievement = (RelativeLayout) findViewById(R.id.kf);

      switch (activity.sub_type) {
         case 1:
            subtitle = getContext().getString(R.string.cS, activity.reaction);
            achievement.setBackgroundResource(R.drawable.tD);
            // Called on every bind of a sub type 1 card, not once per event.
            SystemEvent.moveStreakDisplay(event.xid);
            iconId = R.drawable.iW;
            break;
         case 2:
            subtitle = getContext().getString(R.string.cS, activity.reaction);
            achievement.setBackgroundResource(R.drawable.Bw);
            break;
         case 101:
            subtitle = AchievementUtils.formatAchievementValue(activity.reaction, R.string.cU, R.string.cV);
            achievement.setBackgroundResource(R.drawable.tz);
            iconId = R.drawable.iW;
            break;
         case 102:
            subtitle = getContext().getString(R.string.cT, activity.reaction);
            achievement.setBackgroundResource(R.drawable.Bo);
            break;
         default:
            iconId = R.drawable.iW;
            break;
      }

      TextView bio = (TextView) findViewById(R.id.kR);
      bio.setText(subtitle);

      findViewById(R.id.jN).setVisibility(View.VISIBLE);
      findViewById(R.id.kR).setVisibility(View.VISIBLE);

      // Your own achievement gets the cX title and the chosen icon in jQ. Others get cW with their
      // first name, and the tail then loads their avatar into jQ.
      if (event.user.xid.equals(User.getCurrent().xid)) {
         title = getContext().getString(R.string.cX);
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(iconId);

      } else {
         title = getContext().getString(R.string.cW, activity.user.first);
      }

      // A null subtitle hides kO, so this card's second line is kR, filled above.
      setTitleAndSubtitle(title, null);
      bindTimeAndApp();

      bindComments();

      bindEmotions();

      hideImageLayout();

      bindInsight(event.insight);

   }



   /**
    * The title always uses vr with the author's first name, even for your own event. The subtitle
    * is the event's own title field.
    */
   private void bindCardiacEvent() {
      String title, subtitle;

      CardiacEvent activity = (CardiacEvent) event;
      subtitle = activity.title;
      title = getContext().getString(R.string.vr, event.user.first);

      setTitleAndSubtitle(title, subtitle);
      bindTimeAndApp();
      bindComments();
      bindEmotions();
      hideImageLayout();
      bindInsight(event.insight);

   }



   /**
    * Your own post's title is the GA string, a space and app_verb, with the iL icon. Others get
    * their first name, a space and app_verb. The image goes in the 16:9 kA frame; showFeedImage
    * loads id 12 into kz rather than kx.
    */
   private void bindAppPost() {
      AppPostEvent activity = (AppPostEvent) event;

      if (event.user.xid.equals(User.getCurrent().xid)) {
         setTitleAndSubtitle(getContext().getString(R.string.GA) + " " + activity.app_verb, activity.title);
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.iL);
      } else {
         setTitleAndSubtitle(activity.user.first + " " + activity.app_verb, activity.title);
      }

      setTextColorAll(android.R.color.black);
      bindTimeAndApp();
      bindComments();
      bindEmotions();

      // Only a non-null, non-empty image gets the frame. Otherwise hideImageLayout hides kC and
      // clears kx.
      if (activity.image != null && activity.image.length() > 0) {
         JbAspectRatioFrameLayout frameLayout = (JbAspectRatioFrameLayout) findViewById(R.id.kA);
         frameLayout.setAspectRatio(ASPECT_RATIO_16_9);
         frameLayout.setVisibility(View.VISIBLE);

         ImageView image = (ImageView) findViewById(R.id.kz);
         image.setBackgroundColor(getContext().getResources().getColor(R.color.es));
         image.setScaleType(ImageView.ScaleType.CENTER_CROP);
         showFeedImage();

         // Zeroes kz's margins so the image fills the 16:9 frame edge to edge. The null check
         // covers a view that has no layout params yet.
         ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
         if (params != null) {
            params.setMargins(0, 0, 0, 0);
            image.setLayoutParams(params);
         }
      } else {
         hideImageLayout();
      }

      // Fixed icons for hV and hW and a white kc. bindEmotions later sets hV to iD again for id
      // 12.
      ImageView heart = (ImageView) findViewById(R.id.hV);
      heart.setImageResource(R.drawable.iD);

      ImageView moveIcon = (ImageView) findViewById(R.id.hW);
      moveIcon.setImageResource(R.drawable.gm);

      RelativeLayout move = (RelativeLayout) findViewById(R.id.kc);
      move.setBackgroundColor(Color.WHITE);

   }

   /**
    * Your own body event gets the cR title and jb icon; others get first name plus app_verb. With
    * an image, showFeedImage loads into kx at half the cv width, unless the event is app-generated
    * with no suggested sub types. Without one, hideImageLayout runs.
    */
   private void bindBodyEvent() {

      BodyEvent activity = (BodyEvent) event;
      ImageView heart = (ImageView) findViewById(R.id.hV);
      heart.setImageResource(R.drawable.iD);

      if (event.user.xid.equals(User.getCurrent().xid)) {
         setTitleAndSubtitle(getContext().getString(R.string.cR), activity.title);
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.jb);
      } else {
         setTitleAndSubtitle(activity.user.first + " " + activity.app_verb, activity.title);
      }

      setTextColorAll(android.R.color.black);
      bindTimeAndApp();
      bindComments();
      bindEmotions();

      if (activity.image != null && activity.image.length() > 0) {
         showFeedImage();
      } else {
         hideImageLayout();
      }

      ImageView heart2 = (ImageView) findViewById(R.id.hV);
      heart2.setImageResource(R.drawable.iD);

      ImageView moveIcon = (ImageView) findViewById(R.id.hW);
      moveIcon.setImageResource(R.drawable.gm);

      RelativeLayout move = (RelativeLayout) findViewById(R.id.kc);
      move.setBackgroundColor(Color.WHITE);

   }


   /**
    * hV and ks are shown and hidden as a pair. bindEmotions and the emotion helpers may hide ks
    * again afterwards.
    */
   private void showLikeButton() {
      findViewById(R.id.hV).setVisibility(View.VISIBLE);
      findViewById(R.id.ks).setVisibility(View.VISIBLE);
   }

   private void hideLikeButton() {
      findViewById(R.id.hV).setVisibility(View.GONE);
      findViewById(R.id.ks).setVisibility(View.GONE);
   }

   /**
    * vI shows exactly when the event is private. The app logo in ut is shown when app_name is
    * non-null, capped to the aB dimension in both width and height, and loaded from app_logo.
    */
   private void updateAppBadge() {

      if (event.is_private) {
         findViewById(R.id.vI).setVisibility(View.VISIBLE);
      } else {
         findViewById(R.id.vI).setVisibility(View.GONE);
      }

      ImageView appImageView = (ImageView) findViewById(R.id.ut);
      if (event.app_name != null) {
         int px = (int) getResources().getDimension(R.dimen.aB);
         appImageView.setAdjustViewBounds(true);
         appImageView.setMaxWidth(px);
         appImageView.setMaxHeight(px);
         appImageView.setVisibility(View.VISIBLE);

         ImageRequest.setImage(event.app_logo, appImageView);
      } else {
         appImageView.setVisibility(View.GONE);
      }
   }

   /**
    * kc keeps the ug background here, because hideImageLayout skips the transparent reset for id
    * 9. kQ is INVISIBLE, so it keeps its space, and the prompt text goes in kO. bindEmotions is
    * not called for prompts.
    */
   private void bindPrompt() {

      RelativeLayout move = (RelativeLayout) findViewById(R.id.kc);
      move.setBackgroundResource(R.drawable.ug);
      move.setVisibility(View.VISIBLE);
      findViewById(R.id.kQ).setVisibility(View.INVISIBLE);

      TextView bio = (TextView) findViewById(R.id.kO);

      User currentUser = User.getCurrent();
      // With no current user, or when you are the author, the text is cN. Otherwise it is Cv
      // filled with the author's first name.
      String text = (currentUser == null || event == null || event.user.xid.equals(currentUser.xid)) ?
              getResources().getString(R.string.cN) :
              getResources().getString(R.string.Cv, event.user.first);

      bio.setText(text);
      bio.setVisibility(View.VISIBLE);
      WidgetUtil.applyDefaultTypeface(getContext(), bio);

      findViewById(R.id.Bc).setVisibility(View.INVISIBLE);

      bindTimeAndApp();

      bindComments();

      hideImageLayout();
   }

   /**
    * kf background and the jR icon come from sub_type. The mood title is event.title, or the
    * weekday name for sub_type when title is null.
    */
   private void bindMood() {

      String title;
      String subtitle;

      Mood activity = (Mood) event;

      RelativeLayout move = (RelativeLayout) findViewById(R.id.kf);
      move.setBackgroundResource(getMoodBackground(activity.sub_type));

      // ActivityUtil.getWeekdayName receives the mood sub_type as its number argument.
      title = (event.title == null) ? ActivityUtil.getWeekdayName(activity.sub_type, getContext()) : event.title;

      if (activity.user.xid.equals(User.getCurrent().xid)) {
         subtitle = getContext().getString(R.string.dy);
      } else {
         subtitle = getContext().getString(R.string.dq, event.user.first);
      }

      // The arguments are in swapped order: the you or first-name line goes into kQ, and the mood
      // title into kO.
      setTitleAndSubtitle(subtitle, title);

      // jQ is made INVISIBLE and jR visible. The tail skips loadImage for id 8, so jQ stays hidden
      // for this card.
      findViewById(R.id.jQ).setVisibility(View.INVISIBLE);
      findViewById(R.id.jR).setVisibility(View.VISIBLE);
      ImageView moodImage = (ImageView) findViewById(R.id.jR);
      moodImage.setImageResource(getMoodIcon(activity.sub_type));

      findViewById(R.id.Bc).setVisibility(View.INVISIBLE);
      TextView moodDate = (TextView) findViewById(R.id.kO);
      moodDate.setSingleLine(false);

      bindTimeAndApp();

      bindComments();

      bindEmotions();

      hideImageLayout();
      bindInsight(event.insight);
   }

   /**
    * Sub types 1 to 8 each have their own drawable. Any other value, including 0, falls back to
    * in.
    */
   private int getMoodBackground(int moodType) {
      int background = R.drawable.in;
      switch (moodType) {
         case 1:
            background = R.drawable.tg;
            break;
         case 2:
            background = R.drawable.tn;
            break;
         case 3:
            background = R.drawable.tj;
            break;
         case 4:
            background = R.drawable.tm;
            break;
         case 5:
            background = R.drawable.ti;
            break;
         case 6:
            background = R.drawable.tk;
            break;
         case 7:
            background = R.drawable.to;
            break;
         case 8:
            background = R.drawable.tl;
            break;
      }

      return background;
   }

   /**
    * Covers sub types 1 to 7 only. Sub type 8 and every other value get br, although
    * getMoodBackground has a case for 8.
    */
   private int getMoodIcon(final int moodType) {
      int icon = R.drawable.br;
      switch (moodType) {
         case 1:
            icon = R.drawable.bm;
            break;
         case 2:
            icon = R.drawable.bt;
            break;
         case 3:
            icon = R.drawable.bp;
            break;
         case 4:
            icon = R.drawable.bs;
            break;
         case 5:
            icon = R.drawable.bo;
            break;
         case 6:
            icon = R.drawable.bq;
            break;
         case 7:
            icon = R.drawable.bn;
            break;
      }
      return icon;
   }

   /**
    * Your own goal gets dv when reached and dE otherwise, with the iP icon. Others get dj or ds
    * filled with their first name. App-generated goals change the hV, hW and kc visuals; the
    * others lay out kx inside a Br kC with the kD badge.
    */
   private void bindGoal() {
      if (event.user.xid.equals(User.getCurrent().xid)) {
         if (event.reached_goal) {
            setTitleAndSubtitle(getContext().getString(R.string.dv), event.title);
         } else {
            setTitleAndSubtitle(getContext().getString(R.string.dE), event.title);
         }
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.iP);
      } else {

         int subtext = (event.reached_goal) ? R.string.dj : R.string.ds;
         setTitleAndSubtitle(getContext().getString(subtext, event.user.first), event.title);
      }

      bindTimeAndApp();

      bindComments();

      bindEmotions();

      showFeedImage();
      // For app-generated goals, showFeedImage has already loaded the image into kz and hidden kC.
      // Only the icons and the kc background change here.
      if (event.app_generated) {
         ImageView heart = (ImageView) findViewById(R.id.hV);
         heart.setImageResource(R.drawable.gb);

         ImageView moveIcon = (ImageView) findViewById(R.id.hW);
         moveIcon.setImageResource(R.drawable.gm);

         RelativeLayout move = (RelativeLayout) findViewById(R.id.kc);
         move.setBackgroundResource(R.drawable.Br);
      } else {
         ImageView mImage = (ImageView) findViewById(R.id.kx);
         JbAspectRatioFrameLayout background = (JbAspectRatioFrameLayout) findViewById(R.id.kC);
         background.setBackgroundResource(R.drawable.Br);

         ImageView goalReachedIcon = (ImageView) findViewById(R.id.kD);
         if (event.reached_goal) {
            goalReachedIcon.setImageResource(R.drawable.BT);
            goalReachedIcon.setVisibility(View.VISIBLE);
         } else {
            goalReachedIcon.setImageDrawable(null);
            goalReachedIcon.setVisibility(View.GONE);
         }

         FrameLayout.LayoutParams params;
         // contains is called directly on this result, so it must not be null here. showFeedImage,
         // by contrast, tests for null.
         String imageUrl = event.imageTransparencyHack();
         // A URL without "/ver/static/" gets cu side margins on kx and aspect ratio 2. A static
         // URL gets no margins and the shallower ratio 3.
         if (!imageUrl.contains("/ver/static/")) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int margin = (int) getResources().getDimension(R.dimen.cu);
            params.setMargins(margin, 0, margin, 0);
            background.setAspectRatio(2f);
         } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            background.setAspectRatio(3f);
         }
         mImage.setLayoutParams(params);
      }

      bindInsight(event.insight);

   }

   /**
    * duration is in seconds. Whole hours come first and the rest becomes minutes, with leftover
    * seconds dropped. 3725 gives 1 hour and 2 minutes through cf, and 125 gives 0 hours, so ch
    * receives 2. Html.fromHtml lets the string resources carry markup.
    */
   protected Spanned formatDuration(long duration) {
      int hours = (int) (duration / 3600);
      int min = (int) ((duration - hours * 3600) / 60);
      if (hours > 0) {
         return Html.fromHtml(getContext().getString(R.string.cf, hours, min));
      } else {
         return Html.fromHtml(getContext().getString(R.string.ch, min));
      }
   }

   /**
    * Fills cj with the two strings and parses the result as HTML.
    */
   protected Spanned formatHtmlPair(String duration, String calories) {
      return Html.fromHtml(getContext().getString(R.string.cj, duration, calories));
   }

   /**
    * Builds the title from sub_type and authorship. It then picks a background drawable, a
    * duration line and your icon for each known sub type, and binds the image area. Sub type 0
    * with suggested sub types shows a picker of up to three options instead of the insight.
    */
   private void bindWorkout() {
      final Workout workoutPost = (Workout) event;

      Spanned formattedDuration = formatDuration((long) workoutPost.duration);

      boolean isYou = workoutPost.user.xid.equals(User.getCurrent().xid);
      String first = event.user.first;
      String title;

      // Three title groups: sub type 0; sub types 1, 2, 24 and 29; and all the rest. The default
      // case below can overwrite this choice.
      if (workoutPost.sub_type == 0) {
         if (isYou) {
            title = getContext().getString(R.string.dF);
         } else {
            title = getContext().getString(R.string.dt, first);
         }

      } else if (workoutPost.sub_type == 1 || workoutPost.sub_type == 2 ||
              workoutPost.sub_type == 24 || workoutPost.sub_type == 29) {
         if (isYou) {
            title = getContext().getString(R.string.dC);
         } else {
            title = getContext().getString(R.string.dp, first);
         }

      } else {
         if (isYou) {
            title = getContext().getString(R.string.dB);
         } else {
            title = getContext().getString(R.string.do__2, first);
         }
      }


      String hardcodeduration;
      int image_res;
      int iconId;
      // Each listed sub type fixes three values. image_res is used only in the static or
      // app-generated image branch; hardcodeduration is the subtitle, built from
      // formattedDuration; iconId is jQ's icon when you are the author.
      switch (workoutPost.sub_type) {
         case 0:
            image_res = R.drawable.IA;
            hardcodeduration = getContext().getString(R.string.Yb, formattedDuration);
            iconId = R.drawable.iK;
            break;
         case 1:
            image_res = R.drawable.IJ;
            hardcodeduration = getContext().getString(R.string.Yc, formattedDuration);
            iconId = R.drawable.ja;
            break;
         case 2:
            image_res = R.drawable.IC;
            hardcodeduration = getContext().getString(R.string.XV, formattedDuration);
            iconId = R.drawable.iN;
            break;
         case 3:
            image_res = R.drawable.IK;
            hardcodeduration = getContext().getString(R.string.Yd, formattedDuration);
            iconId = R.drawable.jc;
            break;
         case 4:
            image_res = R.drawable.Iw;
            hardcodeduration = getContext().getString(R.string.XO, formattedDuration);
            iconId = R.drawable.iB;
            break;
         case 6:
            image_res = R.drawable.IL;
            hardcodeduration = getContext().getString(R.string.Ye, formattedDuration);
            iconId = R.drawable.jd;
            break;
         case 7:
            image_res = R.drawable.IB;
            hardcodeduration = getContext().getString(R.string.XU, formattedDuration);
            iconId = R.drawable.iM;
            break;
         case 11:
            image_res = R.drawable.IM;
            hardcodeduration = getContext().getString(R.string.Yf, formattedDuration);
            iconId = R.drawable.je;
            break;
         case 13:
            image_res = R.drawable.IG;
            hardcodeduration = getContext().getString(R.string.XZ, formattedDuration);
            iconId = R.drawable.iS;
            break;
         case 14:
            image_res = R.drawable.Iu;
            hardcodeduration = getContext().getString(R.string.XM, formattedDuration);
            iconId = R.drawable.iA;
            break;
         case 15:
            image_res = R.drawable.Iy;
            hardcodeduration = getContext().getString(R.string.XQ, formattedDuration);
            iconId = R.drawable.iE;
            break;
         case 18:
            image_res = R.drawable.IH;
            hardcodeduration = getContext().getString(R.string.Ya, formattedDuration);
            iconId = R.drawable.iU;
            break;
         case 19:
            image_res = R.drawable.Is;
            hardcodeduration = getContext().getString(R.string.XL, formattedDuration);
            iconId = R.drawable.iz;
            break;
         case 21:
            image_res = R.drawable.IE;
            hardcodeduration = getContext().getString(R.string.XX, formattedDuration);
            iconId = R.drawable.iQ;
            break;
         case 22:
            image_res = R.drawable.ID;
            hardcodeduration = getContext().getString(R.string.XW, formattedDuration);
            iconId = R.drawable.iO;
            break;
         case 23:
            image_res = R.drawable.Ix;
            hardcodeduration = getContext().getString(R.string.XP, formattedDuration);
            iconId = R.drawable.iC;
            break;
         case 24:
            image_res = R.drawable.Iz;
            hardcodeduration = getContext().getString(R.string.XS, formattedDuration);
            iconId = R.drawable.iG;
            break;
         case 26:
            image_res = R.drawable.IF;
            hardcodeduration = getContext().getString(R.string.XY, formattedDuration);
            iconId = R.drawable.iR;
            break;
         case 27:
            image_res = R.drawable.Iv;
            hardcodeduration = getContext().getString(R.string.XN, formattedDuration);
            iconId = R.drawable.iH;
            break;
         case 28:
            image_res = R.drawable.II;
            hardcodeduration = getContext().getString(R.string.XR, formattedDuration);
            iconId = R.drawable.iZ;
            break;
         case 29:
            image_res = R.drawable.IA;
            hardcodeduration = getContext().getString(R.string.XT, formattedDuration);
            iconId = R.drawable.iK;
            break;
         // Any sub type without a case, for example 5, 8 or 25, gets the dC or dp title in place
         // of the one chosen above, the Yb line and the iK icon.
         default:
            image_res = R.drawable.IA;
         if (isYou) {
            title = getContext().getString(R.string.dC);
         } else {
            title = getContext().getString(R.string.dp, first);
         }
         hardcodeduration = getContext().getString(R.string.Yb, formattedDuration);
         iconId = R.drawable.iK;

      }

      // Only your own workouts get the type icon. For others the tail in setListViewItem loads
      // their avatar into jQ.
      if (isYou) {
         ((ImageView) findViewById(R.id.jQ)).setImageResource(iconId);
      }

      setTitleAndSubtitle(title, hardcodeduration);
      bindTimeAndApp();
      bindComments();
      bindEmotions();

      final int subTypes[] = event.suggested_sub_types;
      // Taken by workouts that are not app-generated and by app-generated ones that carry
      // suggested sub types. Text is white over an It background in kC. The else branch is for
      // app-generated workouts without suggestions: black text and, only when an image exists, the
      // 16:9 kA frame.
      if (!event.app_generated || (subTypes != null && subTypes.length > 0)) {

         findViewById(R.id.kA).setVisibility(View.GONE);

         setTextColorAll(android.R.color.white);
         showFeedImage();
         ImageView mImage = (ImageView) findViewById(R.id.kx);

         FrameLayout background = (FrameLayout) findViewById(R.id.kC);
         background.setBackgroundResource(R.drawable.It);
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

         // The custom photo, with cu side margins, shows only for a non-static URL on a workout
         // that is not app-generated. Otherwise kx is hidden and kC shows this sub type's
         // image_res.
         String imageUrl = event.imageTransparencyHack();
         if (!imageUrl.contains("/ver/static/") && !workoutPost.app_generated) {
            int margin = (int) getResources().getDimension(R.dimen.cu);
            params.setMargins(margin, 0, margin, 0);
         } else {
            params.setMargins(0, 0, 0, 0);

            mImage.setVisibility(View.GONE);
            background.setBackgroundResource(image_res);
         }
         mImage.setLayoutParams(params);


         ImageView heart = (ImageView) findViewById(R.id.hV);
         heart.setImageResource(R.drawable.gb);

         ImageView moveIcon = (ImageView) findViewById(R.id.hW);
         moveIcon.setImageResource(R.drawable.gl);

      } else {

         // The kA frame and icons are set only when an image exists. Without one, the image area
         // keeps whatever state it already had.
         setTextColorAll(android.R.color.black);

         if (workoutPost.image != null && workoutPost.image.length() > 0) {
            JbAspectRatioFrameLayout frameLayout = (JbAspectRatioFrameLayout) findViewById(R.id.kA);
            frameLayout.setAspectRatio(ASPECT_RATIO_16_9);
            frameLayout.setVisibility(View.VISIBLE);

            ImageView image = (ImageView) findViewById(R.id.kz);
            image.setBackgroundResource(R.drawable.It);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            showFeedImage();

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
            if (params != null) {
               params.setMargins(0, 0, 0, 0);
               image.setLayoutParams(params);
            }

            ImageView heart = (ImageView) findViewById(R.id.hV);
            heart.setImageResource(R.drawable.iD);

            ImageView moveIcon = (ImageView) findViewById(R.id.hW);
            moveIcon.setImageResource(R.drawable.gm);
         }

      }

      // The picker shows only for sub type 0 with at least one suggestion on a workout that is not
      // manual. MD is hidden and bindInsight is skipped, so the picker replaces the insight.
      if (workoutPost.sub_type == 0 && subTypes != null && subTypes.length > 0 && !workoutPost.is_manual) {

         hideSubLayout();
         findViewById(R.id.aer).setVisibility(View.VISIBLE);
         WidgetUtil.applyCustomFont(findViewById(R.id.VK));

         // length is at least 1 because of the test above. The second and third options appear
         // only for arrays of 2 or 3, and entries past the third are not shown.
         int length = subTypes.length;
         if (length >= 1) {
            String actLabel = ActivityUtil.getSubTypeLabel(getContext(), subTypes[0]);
            TextView actText1 = (TextView) findViewById(R.id.Wm);
            actText1.setText(actLabel.toUpperCase());
            WidgetUtil.applyCustomFont(actText1);
            int resId = ActivityUtil.getSubTypeBackgroundRes(subTypes[0]);
            ((ImageView) findViewById(R.id.tB)).setImageResource(resId);
            // Each listener captures the final subTypes array and workoutPost, so a tap opens
            // setup for this event even after a rebind.
            findViewById(R.id.wN).setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  openWorkoutSetup(workoutPost.xid, subTypes[0]);
               }
            });
         }

         if (length >= 2) {
            String actLabel = ActivityUtil.getSubTypeLabel(getContext(), subTypes[1]);
            TextView actText2 = (TextView) findViewById(R.id.Wn);
            actText2.setText(actLabel.toUpperCase());
            WidgetUtil.applyCustomFont(actText2);
            int resId = ActivityUtil.getSubTypeBackgroundRes(subTypes[1]);
            ((ImageView) findViewById(R.id.tC)).setImageResource(resId);

            // wO and wP are made visible or GONE explicitly each time. Option one, wN, only gets
            // its listener.
            View opt2View = findViewById(R.id.wO);
            opt2View.setVisibility(View.VISIBLE);
            opt2View.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  openWorkoutSetup(workoutPost.xid, subTypes[1]);
               }
            });
         } else {
            findViewById(R.id.wO).setVisibility(View.GONE);
         }

         if (length >= 3) {
            String actLabel = ActivityUtil.getSubTypeLabel(getContext(), subTypes[2]);
            TextView actText3 = (TextView) findViewById(R.id.Wo);
            actText3.setText(actLabel.toUpperCase());
            WidgetUtil.applyCustomFont(actText3);
            int resId = ActivityUtil.getSubTypeBackgroundRes(subTypes[2]);
            ((ImageView) findViewById(R.id.tD)).setImageResource(resId);

            View opt3View = findViewById(R.id.wP);
            opt3View.setVisibility(View.VISIBLE);
            opt3View.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  openWorkoutSetup(workoutPost.xid, subTypes[2]);
               }
            });
         } else {
            findViewById(R.id.wP).setVisibility(View.GONE);
         }

         ((TextView) findViewById(R.id.VK)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               openWorkoutSetup(workoutPost.xid, 0);
            }
         });

      } else {
         // Without the picker, aer is hidden and the insight binds as usual.
         findViewById(R.id.aer).setVisibility(View.GONE);
         bindInsight(event.insight);
      }

   }


   /**
    * Does nothing when xid is null or empty. When no local Workout matches xid, the xid goes to
    * WorkoutSetupActivity as recovery_xid together with the chosen sub type. When one matches, its
    * sub_type and is_manual are changed in memory and the object is passed through
    * ArmstrongApplication's stash under "workout".
    */
   private void openWorkoutSetup(String xid, int subType) {

      JBLog.debug(LOG_TAG,"workoutXid" + " " + xid + " " + "subType" + " " + subType);

      if (xid != null && !xid.isEmpty()) {
         com.pridarix.up.datamodel.Workout workout = com.pridarix.up.datamodel.Workout.getEvent(xid);
         JBLog.debug(LOG_TAG,"workout" + " " + workout);
         if (workout == null) {
            Intent intent = new Intent(getContext(), WorkoutSetupActivity.class);
            intent.putExtra("recovery_xid", xid);
            intent.putExtra("sub_type", subType);
            intent.putExtra("CACHE_WORKOUT", false);
            getContext().startActivity(intent);
         } else {
            // Changes the object returned by getEvent before stashing it. Nothing here writes the
            // change to the database.
            workout.sub_type = subType;
            workout.is_manual = false;
            Intent intent = new Intent(getContext(), WorkoutSetupActivity.class);
            intent.putExtra("CACHE_WORKOUT", false);
            ArmstrongApplication.getInstance().stashValue("workout", workout);
            getContext().startActivity(intent);
         }
      }
   }

   /**
    * The parameter shadows the field, but both refer to the same object here. ij is looked up
    * first: when it is absent, the duel layout is inflated and the one-time setup runs. On a later
    * duel bind of this row, ij is found, so only the data is bound again.
    */
   private void bindDuel(final DuelEvent event) {
      View layout = findViewById(R.id.ij);
      boolean isCreated = false;

      if (layout == null) {
         layout = inflate(getContext(), R.layout.at, null);
         isCreated = true;
      }

      // One-time setup: jQ hidden and il shown, title and subtitle on two lines with ellipsis, ka
      // and kq hidden, and the layout added into the 16:9 kA frame.
      if (isCreated) {
         WidgetUtil.applyDefaultTypeface(layout);

         ((ImageView) findViewById(R.id.jQ)).setVisibility(View.INVISIBLE);
         ((ImageView) findViewById(R.id.il)).setVisibility(View.VISIBLE);

         TextView title = (TextView) findViewById(R.id.kQ);
         title.setMaxLines(2);
         title.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
         title.setHorizontallyScrolling(false);

         TextView subTitle = (TextView) findViewById(R.id.kO);
         subTitle.setMaxLines(2);
         subTitle.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
         subTitle.setHorizontallyScrolling(false);
         subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cL));
         subTitle.setEllipsize(TextUtils.TruncateAt.END);

         findViewById(R.id.ka).setVisibility(View.GONE);
         findViewById(R.id.kq).setVisibility(View.GONE);

         // Removes the padding on the inflated layout's own ij view.
         layout.findViewById(R.id.ij).setPadding(0, 0, 0, 0);

         final JbAspectRatioFrameLayout frameLayout = (JbAspectRatioFrameLayout) findViewById(R.id.kA);
         frameLayout.setAspectRatio(ASPECT_RATIO_16_9);
         frameLayout.setVisibility(View.VISIBLE);
         // Adding the layout into kA is what lets the findViewById(R.id.ij) at the top find it on
         // later binds.
         frameLayout.addView(layout);

         setTextColorAll(android.R.color.black);
         RelativeLayout card = (RelativeLayout) findViewById(R.id.kc);
         card.setVisibility(View.VISIBLE);
      }

      // Players are sorted in place on event.details before the holder binds them. A new holder is
      // made on every bind.
      ActiveDuelViewHolder viewHolder = new ActiveDuelViewHolder(getContext(), layout);
      event.details.sortPlayers();
      viewHolder.bindItem(new DuelListViewItem(4, event.details));

      DuelMessageGenerator messageGenerator = new DuelMessageGenerator(getContext(), event.details);
      // The click reads FeedNuggetView.this.event when tapped, not the parameter, so it reports
      // whichever event is bound at that time.
      layout.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View view) {
            if (eventListener != null) {
               eventListener.onEventClicked(FeedNuggetView.this.event);
            }
         }
      });
      ((TextView) findViewById(R.id.kN)).setText(messageGenerator.getRelativeTimeMessage(event.details.getLastUpdatedTime()));
      // Title is the match status and subtitle the lead message. kN gets the relative time of the
      // duel's last update, not event.time_updated.
      setTitleAndSubtitle(messageGenerator.matchStatusMessage(), messageGenerator.leadMessage());
   }

   /**
    * Each view is null-checked, so a layout without Go or Gm is accepted.
    */
   private void clearImages() {
      ImageView viewA = (ImageView) findViewById(R.id.Go);
      if (viewA != null) {
         viewA.setImageBitmap(null);
      }

      ImageView viewB = (ImageView) findViewById(R.id.Gm);
      if (viewB != null) {
         viewB.setImageBitmap(null);
      }
   }

   private void replaceView(int viewId, View newView) {
      View current = findViewById(viewId);
      ViewGroup parent = ((ViewGroup) (current.getParent()));
      int index = parent.indexOfChild(current);

      removeView(current);
      parent.addView(newView, index);
   }

   /**
    * Title is eJ filled with program_name. Time text comes from bindWellnessTime, so the sponsor
    * is named rather than the app. The image, when non-empty, goes in the 16:9 kA frame; for id
    * 15, showFeedImage loads it into kz.
    */
   private void bindWellness() {

      Wellness activity = (Wellness) event;

      setTitleAndSubtitle(getResources().getString(R.string.eJ, activity.program_name), activity.title);

      setTextColorAll(android.R.color.black);
      // bindWellnessTime casts event to Wellness, which holds for id 15, the only id that calls
      // bindWellness.
      bindWellnessTime();

      bindComments();

      bindEmotions();

      if (activity.image != null && activity.image.length() > 0) {
         JbAspectRatioFrameLayout frameLayout = (JbAspectRatioFrameLayout) findViewById(R.id.kA);
         frameLayout.setAspectRatio(ASPECT_RATIO_16_9);
         frameLayout.setVisibility(View.VISIBLE);

         ImageView image = (ImageView) findViewById(R.id.kz);
         image.setBackgroundColor(getContext().getResources().getColor(R.color.es));
         image.setScaleType(ImageView.ScaleType.CENTER_CROP);

         showFeedImage();
      } else {
         hideImageLayout();
      }

      bindInsight(event.insight);

      ImageView appear = (ImageView) findViewById(R.id.hV);
      appear.setImageResource(R.drawable.iD);

      ImageView moveIcon = (ImageView) findViewById(R.id.hW);
      moveIcon.setImageResource(R.drawable.gm);

      RelativeLayout move = (RelativeLayout) findViewById(R.id.kc);
      move.setBackgroundColor(Color.WHITE);
   }

   /**
    * The title depends on steps: 10000 or more gives Xg, 8000 to 9999 gives Xs, and less gives dr,
    * each filled with group_name. For example, 9500 steps gives Xs. The subtitle is Xp with the
    * step count, shown on up to three lines.
    */
   private void bindWellnessGroupMove() {
      String title, subtitle;
      WellnessGroupMove activity = (WellnessGroupMove) event;

      int totalSteps = activity.steps;

      if (totalSteps >= 10000) {
         title = getResources().getString(R.string.Xg, activity.group_name);
      } else if (totalSteps >= 8000) {
         title = getResources().getString(R.string.Xs, activity.group_name);
      } else {
         title = getResources().getString(R.string.dr, activity.group_name);
      }

      subtitle = getResources().getString(R.string.Xp, totalSteps);
      // The multiline form lets kO wrap to three lines, where setTitleAndSubtitle leaves its line
      // settings alone.
      setTitleAndBodyMultiline(title, subtitle);

      loadImage(activity.logo, R.id.jQ);


      // bindTime shows only the relative time in black, without an app name.
      bindTime();

      showFeedImage();

      FrameLayout background = (FrameLayout) findViewById(R.id.kC);
      background.setBackgroundResource(R.drawable.tA);

      bindInsight(event.insight);
      findViewById(R.id.hV).setVisibility(View.GONE);
      findViewById(R.id.kH).setVisibility(View.GONE);
      findViewById(R.id.ks).setVisibility(View.GONE);
      findViewById(R.id.ka).setVisibility(View.GONE);

   }


   /**
    * Your own meal gets the dz title and iI icon; others get dm with their first name. kq shows
    * the rounded food score on a coloured background. The photo, when present, goes in the 16:9 kA
    * frame, and showFeedImage loads id 2 into kz.
    */
   private void bindMeal() {

      Meal activity = (Meal) event;

      if (event.user.xid.equals(User.getCurrent().xid)) {
         setTitleAndSubtitle(getContext().getString(R.string.dz), event.title);
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.iI);
      } else {
         setTitleAndSubtitle(getContext().getString(R.string.dm, event.user.first), event.title);
      }

      setTextColorAll(android.R.color.black);

      findViewById(R.id.kq).setVisibility(View.VISIBLE);

      // A food_score of exactly 0 hides kq. Any other value is rounded with a 0.1 step and
      // coloured by getScoreColor.
      if (activity.details.food_score != 0) {
         findViewById(R.id.kq).setVisibility(View.VISIBLE);
         float score = Utils.round((float) activity.details.food_score, 0.1f);
         ((TextView) findViewById(R.id.kq)).setText(String.valueOf(score));
         findViewById(R.id.kq).setBackgroundResource(getScoreColor(score));
      } else {
         findViewById(R.id.kq).setVisibility(View.GONE);
      }

      bindTimeAndApp();

      bindComments();

      bindEmotions();

      // Only a null image takes the else branch. The else branch hides kA and clears kz's bitmap
      // so an earlier photo does not stay on screen.
      if (event.image != null) {
         JbAspectRatioFrameLayout frameLayout = (JbAspectRatioFrameLayout) findViewById(R.id.kA);
         frameLayout.setAspectRatio(ASPECT_RATIO_16_9);
         frameLayout.setVisibility(View.VISIBLE);

         ImageView image = (ImageView) findViewById(R.id.kz);
         image.setBackgroundColor(getContext().getResources().getColor(R.color.es));
         image.setScaleType(ImageView.ScaleType.CENTER_CROP);
         showFeedImage();

         ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)image.getLayoutParams();
         if (params != null) {
            params.setMargins(0, 0, 0, 0);
            image.setLayoutParams(params);
         }

      } else {
         hideImageLayout();

         findViewById(R.id.kA).setVisibility(View.GONE);
         ImageView image = (ImageView) findViewById(R.id.kz);
         if(image != null) {
            image.setImageBitmap(null);
         }
      }

      bindInsight(event.insight);

      ImageView appear = (ImageView) findViewById(R.id.hV);
      appear.setImageResource(R.drawable.iD);

      ImageView moveIcon = (ImageView) findViewById(R.id.hW);
      moveIcon.setImageResource(R.drawable.gm);
      RelativeLayout move = (RelativeLayout) findViewById(R.id.kc);
      move.setBackgroundColor(Color.WHITE);
   }

   /**
    * Worked cases: 8.3 gives cp, 8.0 and 6.0 give cr, 5.9 gives cq, and 0 gives co.
    */
   private int getScoreColor(double score) {
      int resource = R.color.cq;
      if (score > SCORE_HIGH) {
         resource = R.color.cp;
      } else if (score >= SCORE_MID) {
         resource = R.color.cr;
      } else if (score == 0) {
         resource = R.color.co;
      }
      return resource;
   }

   /**
    * Title is dk with the author's first name, and the body is event.message. kO is set to
    * multi-line so a long message wraps.
    */
   private void bindMessage() {

      setTitleAndSubtitle(getContext().getString(R.string.dk, event.user.first), event.message);

      TextView text = (TextView) findViewById(R.id.kO);
      text.setSingleLine(false);

      bindTimeAndApp();

      bindComments();

      bindEmotions();

      hideImageLayout();

   }

   /**
    * Title and subtitle come straight from the plan and the event. No emotions are bound for this
    * card.
    */
   private void bindPlan() {

      setTitleAndSubtitle(event.plan.title, event.subtitle);

      bindTimeAndApp();

      bindComments();

      hideImageLayout();
   }

   /**
    * The local variable shadows the field and is used only to reach team.owner. The other lines
    * read this.event. kQ and kO are hidden and the text goes in kR.
    */
   private void bindFriendJoined() {
      FriendJoined event = (FriendJoined) this.event;

      findViewById(R.id.kd).setBackgroundResource(R.drawable.CT);

      findViewById(R.id.kQ).setVisibility(View.GONE);
      findViewById(R.id.kO).setVisibility(View.GONE);

      TextView subtitle = (TextView) findViewById(R.id.kR);
      WidgetUtil.applyCustomFont(subtitle);
      subtitle.setVisibility(View.VISIBLE);
      // Your own card gets dA with the event title and the iT icon. Others get dn with their first
      // name and the title. kI then shows the team owner's avatar.
      if (this.event.user.xid.equals(User.getCurrent().xid)) {
         subtitle.setText(getContext().getString(R.string.dA, this.event.title));
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.iT);

      } else {
         subtitle.setText(getContext().getString(R.string.dn, this.event.user.first, this.event.title));
      }

      bindTimeAndApp();

      bindComments();

      hideImageLayout();

      // kI is made visible before loadImage, which also sets it visible.
      findViewById(R.id.kI).setVisibility(View.VISIBLE);
      loadImage(event.team.owner.image_mod(160, 160), R.id.kI);

   }

   /**
    * Same shape as bindGoal, but your own unfinished goal uses dD, others use dj or dr, and your
    * icon is iJ. kC always gets tA here. The kD badge shows only when reached_goal is true.
    */
   private void bindStepGoal() {

      if (event.user.xid.equals(User.getCurrent().xid)) {
         if (event.reached_goal) {
            setTitleAndSubtitle(getContext().getString(R.string.dv), event.title);
         } else {
            setTitleAndSubtitle(getContext().getString(R.string.dD), event.title);
         }
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(R.drawable.iJ);
      } else {
         // reached_goal picks dj or dr. The chosen string is filled with the author's first name.
         int subtext = (event.reached_goal) ? R.string.dj : R.string.dr;
         setTitleAndSubtitle(getContext().getString(subtext, event.user.first), event.title);
      }

      bindTimeAndApp();

      bindComments();

      bindEmotions();

      showFeedImage();
      FrameLayout background = (FrameLayout) findViewById(R.id.kC);
      background.setBackgroundResource(R.drawable.tA);

      ImageView goalReachedIcon = (ImageView) findViewById(R.id.kD);
      if (event.reached_goal) {
         goalReachedIcon.setImageResource(R.drawable.BT);
         goalReachedIcon.setVisibility(View.VISIBLE);
      } else {
         goalReachedIcon.setImageDrawable(null);
         goalReachedIcon.setVisibility(View.GONE);
      }

      bindInsight(event.insight);

   }

   /**
    * kf gets DQ. Eight or more glasses counts as the goal: the kM badge shows and the title is du.
    * Below 8, the badge is cleared and the title is WJ when num_water is above 1, else WI. For
    * example, 3 gives WJ and 1 gives WI.
    */
   private void bindWater() {
      Water activity = (Water) event;
      View rootLayout = findViewById(R.id.kf);
      ImageView goalImage = (ImageView) findViewById(R.id.kM);

      String subtitle;
      String title;
      rootLayout.setBackgroundResource(R.drawable.DQ);

      // Your own 8 or more uses dx with the count. For others, dl receives their first name and
      // the count.
      if (activity.num_water >= 8) {
         goalImage.setImageResource(R.drawable.BT);
         goalImage.setVisibility(View.VISIBLE);
         title = getContext().getString(R.string.du);

         if (activity.user.xid.equals(User.getCurrent().xid)) {
            subtitle = getContext().getString(R.string.dx, activity.num_water);
         } else {
            subtitle = getContext().getString(R.string.dl, activity.user.first, activity.num_water);
         }

      } else {
         goalImage.setImageDrawable(null);
         goalImage.setVisibility(View.GONE);
         title = activity.num_water > 1 ? getContext().getString(R.string.WJ, activity.num_water) : getContext().getString(R.string.WI, activity.num_water);
         subtitle = (activity.user.xid.equals(User.getCurrent().xid)) ? getContext().getString(R.string.WL) : getContext().getString(R.string.WK, activity.user.first);
      }

      findViewById(R.id.jN).setVisibility(View.GONE);
      ((ImageView) findViewById(R.id.jQ)).setImageResource(R.drawable.iY);

      // Arguments are in swapped order, as in bindMood: the you or first-name line goes into kQ
      // and the count title into kO.
      setTitleAndSubtitle(subtitle, title);

      bindTimeAndApp();

      bindComments();

      bindEmotions();

      hideImageLayout();

      bindInsight(event.insight);
   }

   /**
    * Both goal images are cleared first, so only the branch below decides which one shows. Type is
    * compared without case to pick the kf background: bedtime Br, stepgoal tA, calorie ye,
    * anything else DQ.
    */
   private void bindPledge() {

      Pledge pledgeEvent = (Pledge) event;

      View rootLayout = findViewById(R.id.kf);

      ImageView goalImage = (ImageView) findViewById(R.id.kM);
      goalImage.setImageDrawable(null);
      goalImage.setVisibility(View.GONE);

      ImageView failureImage = (ImageView) findViewById(R.id.kb);
      failureImage.setImageDrawable(null);
      failureImage.setVisibility(View.GONE);

      String subTitle = null;
      String message = pledgeEvent.title;

      // equalsIgnoreCase means "PLEDGE_BEDTIME" also matches here. Later checks in bindEmotions
      // and getNegativeIcon use equals and are case-sensitive.
      if (pledgeEvent.pledge.type.equalsIgnoreCase("pledge_bedtime")) {
         rootLayout.setBackgroundResource(R.drawable.Br);
      } else if (pledgeEvent.pledge.type.equalsIgnoreCase("pledge_stepgoal")) {
         rootLayout.setBackgroundResource(R.drawable.tA);
      } else if (pledgeEvent.pledge.type.equalsIgnoreCase("pledge_calorie")) {

         rootLayout.setBackgroundResource(R.drawable.ye);
      } else {
         rootLayout.setBackgroundResource(R.drawable.DQ);
      }

      // Completed statuses, compared without case, get the dd or dc subtitle. A calorie pledge
      // then shows the yj image rotated 180 degrees with the Cr message; any other pledge type
      // shows the BT badge.
      if (pledgeEvent.pledge.status.equalsIgnoreCase("completed_expired")
              || pledgeEvent.pledge.status.equalsIgnoreCase("completed_active")) {

         subTitle = pledgeEvent.pledge.user.xid.equals(User.getCurrent().xid) ?
                 getContext().getString(R.string.dd) :
                 getContext().getString(R.string.dc, pledgeEvent.pledge.user.first);

         findViewById(R.id.jN).setVisibility(View.GONE);
         // PledgeUtils decides which completed pledges count as calorie pledges here and in the
         // branches below.
         if (PledgeUtils.isCalorieFeedPledge(pledgeEvent)) {
            message = getContext().getString(R.string.Cr);
            failureImage.setImageResource(R.drawable.yj);
            failureImage.setRotation(180f);
            failureImage.setVisibility(View.VISIBLE);
         } else {
            goalImage.setImageResource(R.drawable.BT);
            goalImage.setVisibility(View.VISIBLE);
         }
      } else if (pledgeEvent.pledge.status.equals("new")
              || pledgeEvent.pledge.status.equals("in_progress")
              || pledgeEvent.pledge.status.equals("incomplete_expired")
              || pledgeEvent.pledge.status.equals("incomplete_pending_data")) {
         // The new, in_progress and incomplete statuses are compared with exact case. Each status
         // then picks its own subtitle. A status outside both groups leaves subTitle null.
         findViewById(R.id.jN).setVisibility(View.GONE);

         if (pledgeEvent.pledge.status.equals("new")) {
            subTitle = pledgeEvent.pledge.user.xid.equals(User.getCurrent().xid) ?
                    getContext().getString(R.string.di) :
                    getContext().getString(R.string.dh, pledgeEvent.pledge.user.first);

            if (PledgeUtils.isCalorieFeedPledge(pledgeEvent)) {
               message = pledgeEvent.pledge.content.detail_status;
            }
         }

         if (pledgeEvent.pledge.status.equals("incomplete_expired")
                 || pledgeEvent.pledge.status.equals("incomplete_pending_data")) {
            subTitle = pledgeEvent.pledge.user.xid.equals(User.getCurrent().xid) ?
                    getContext().getString(R.string.cZ) :
                    getContext().getString(R.string.cY, pledgeEvent.pledge.user.first);

            if (PledgeUtils.isCalorieFeedPledge(pledgeEvent)) {
               message = getContext().getString(R.string.Cq, pledgeEvent.pledge.value);
            }
         }

         if (pledgeEvent.pledge.status.equals("in_progress")) {
            subTitle = pledgeEvent.pledge.user.xid.equals(User.getCurrent().xid) ?
                    getContext().getString(R.string.db) :
                    getContext().getString(R.string.da, pledgeEvent.pledge.user.first);
            if (PledgeUtils.isCalorieFeedPledge(pledgeEvent)) {
               // Remaining amount is goal minus value. With goal 500 and value 320, the message is
               // Cs with 180. When value reaches or passes goal, the pledge title is kept.
               int propagression_to_goal = pledgeEvent.pledge.goal - pledgeEvent.pledge.value;
               if (propagression_to_goal > 0) {
                  message = getContext().getString(R.string.Cs, (propagression_to_goal));
               }
            }
         }
      }

      // Your own pledge gets a type icon: iX for bedtime, iW for stepgoal, iV for calorie,
      // otherwise iY. The tail loads other users' avatars.
      if (pledgeEvent.pledge.user.xid.equals(User.getCurrent().xid)) {
         int pledgeAvatar = R.drawable.iY;
         if (pledgeEvent.pledge.type.equalsIgnoreCase("pledge_bedtime")) {
            pledgeAvatar = R.drawable.iX;
         } else if (pledgeEvent.pledge.type.equalsIgnoreCase("pledge_stepgoal")) {
            pledgeAvatar = R.drawable.iW;
         } else if (pledgeEvent.pledge.type.equalsIgnoreCase("pledge_calorie")) {
            pledgeAvatar = R.drawable.iV;
         }
         ImageView iconView = (ImageView) findViewById(R.id.jQ);
         iconView.setImageResource(pledgeAvatar);
      }

      // subTitle goes into kQ and message into kO.
      setTitleAndSubtitle(subTitle, message);

      bindTimeAndApp();

      bindComments();

      bindEmotions();

      hideImageLayout();

      bindInsight(event.insight);
   }

   /**
    * Shows the kC image area and hides kg. hideImageLayout is where kg can show again.
    */
   private void showImageLayout() {
      findViewById(R.id.kC).setVisibility(View.VISIBLE);
      findViewById(R.id.kg).setVisibility(View.GONE);
   }

   /**
    * Hides kC and clears kx's bitmap. kc is set transparent except for prompts, id 9, whose ug
    * background from bindPrompt must stay. The kg and kh pair is left alone for achievements, id
    * 13. Pledges show kh when completed and kg otherwise, mood hides both, and every other id
    * shows kg.
    */
   private void hideImageLayout() {
      findViewById(R.id.kC).setVisibility(View.GONE);
      ((ImageView) findViewById(R.id.kx)).setImageBitmap(null);
      // Leaving out id 9 keeps the background bindPrompt just set, since bindPrompt calls this
      // afterwards.
      if (eventType != 9) {
         findViewById(R.id.kc).setBackgroundColor(Color.TRANSPARENT);
      }

      // The pledge status test is case-insensitive, matching the completed group in bindPledge.
      if (eventType != 13) {
         if (eventType == 14) {
            Pledge pledgeEvent = (Pledge) event;
            if (pledgeEvent.pledge.status.equalsIgnoreCase("completed_expired")
                    || pledgeEvent.pledge.status.equalsIgnoreCase("completed_active")) {
               findViewById(R.id.kh).setVisibility(View.VISIBLE);
               findViewById(R.id.kg).setVisibility(View.GONE);
            } else {
               findViewById(R.id.kg).setVisibility(View.VISIBLE);
               findViewById(R.id.kh).setVisibility(View.GONE);
            }
         } else if (eventType == 8) {
            findViewById(R.id.kg).setVisibility(View.GONE);
            findViewById(R.id.kh).setVisibility(View.GONE);
         } else {
            findViewById(R.id.kg).setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Does nothing when the view is absent. Otherwise it makes the view visible and hands the URL
    * to ImageRequest with EQ as the drawable argument.
    */
   private void loadImage(String url, int resourceId) {
      ImageView image = ((ImageView) findViewById(resourceId));
      if (image != null) {
         image.setVisibility(View.VISIBLE);
         ImageRequest.setImage(url, image, R.drawable.EQ);
      }
   }

   /**
    * Shows kC and clears kx, then chooses where the image loads. App-generated events with no
    * suggested sub types, and ids 2, 12 and 15, load into kz at the full cv width with factor 2.0.
    * These also call hideImageLayout, which hides kC again. Everything else loads into kx at half
    * the cv width with factor 3.6.
    */
   private void showFeedImage() {
      showImageLayout();
      ImageView image = (ImageView) findViewById(R.id.kx);

      image.setImageBitmap(null);
      image.setVisibility(View.VISIBLE);

      int px;
      int height;


      // A null or empty suggested_sub_types counts as having no suggestions.
      boolean appgeneratedwithoutIntent = event.app_generated && (event.suggested_sub_types == null || event.suggested_sub_types.length <= 0);
      if ( appgeneratedwithoutIntent || (eventType == 2) || (eventType == 12) || (eventType == 15)) {
         px = (int) getResources().getDimension(R.dimen.cv);
         height = JBImageView.toScaledInt(2.0f, px);

         hideImageLayout();
         image = (ImageView) findViewById(R.id.kz);
         image.setVisibility(View.VISIBLE);


      } else {
         // Integer division: a cv of 101 px gives a width of 50.
         px = (int) getResources().getDimension(R.dimen.cv) / 2;
         height = JBImageView.toScaledInt(3.6f, px);

      }



      // A null URL skips loading, so the image view keeps the null bitmap set above.
      String imageUrl = event.imageTransparencyHack();
      if (imageUrl != null) {
         String modUrl = Utils.getModdedImageUrl(imageUrl, px, height);

         // A URL containing "Sleep_Feed_Manual" is never loaded, and the view keeps its null
         // bitmap.
         if (!modUrl.contains("Sleep_Feed_Manual")) {
            ImageRequest.setImage(modUrl, image);
         }
      }
   }

   /**
    * Both views are made visible. kO is set to wrap up to three lines, which setTitleAndSubtitle
    * does not do.
    */
   private void setTitleAndBodyMultiline(String title, String subtitle) {
      ((TextView) findViewById(R.id.kQ)).setText(Html.fromHtml(title));
      ((TextView) findViewById(R.id.kQ)).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.kO)).setText(Html.fromHtml(subtitle));
      ((TextView) findViewById(R.id.kO)).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.kO)).setSingleLine(false);
      ((TextView) findViewById(R.id.kO)).setMaxLines(3);
   }

   /**
    * Both strings are parsed with Html.fromHtml, so markup in event text is rendered rather than
    * shown as text. A null subtitle hides kO instead of clearing it.
    */
   private void setTitleAndSubtitle(String title, String subtitle) {
      ((TextView) findViewById(R.id.kQ)).setText(Html.fromHtml(title));
      ((TextView) findViewById(R.id.kQ)).setVisibility(View.VISIBLE);
      // Callers pass null on purpose to drop the second line, as bindAchievement does when it uses
      // kR instead.
      if (subtitle != null) {
         ((TextView) findViewById(R.id.kO)).setText(Html.fromHtml(subtitle));
         ((TextView) findViewById(R.id.kO)).setVisibility(View.VISIBLE);
      } else {
         ((TextView) findViewById(R.id.kO)).setVisibility(View.GONE);
      }
   }

   /**
    * Expects a color resource id such as android.R.color.white, resolved through
    * getResources().getColor. It is not a packed color value, which the Color.WHITE calls
    * elsewhere set directly.
    */
   private void setTextColorAll(int color) {
      ((TextView) findViewById(R.id.kQ)).setTextColor(getResources().getColor(color));
      ((TextView) findViewById(R.id.kO)).setTextColor(getResources().getColor(color));
      ((TextView) findViewById(R.id.kN)).setTextColor(getResources().getColor(color));
   }

   /**
    * Relative time comes from time_updated and the event's tz. With an app_name, both are
    * formatted together through WC; otherwise kN shows the time alone.
    */
   private void bindTimeAndApp() {

      String nudge = ActivityUtil.getRelativeTimeString(getContext(), event.time_updated, event.tz);

      // Only app_name is tested here. updateAppBadge loads the logo from app_logo.
      if (event.app_name != null) {
         ((TextView) findViewById(R.id.kN)).setText(getContext().getString(R.string.WC, nudge, event.app_name));
      } else {
         ((TextView) findViewById(R.id.kN)).setText(nudge);
      }
   }

   /**
    * Like bindTimeAndApp, but it names sponsor_name and forces black text. It requires event to be
    * a Wellness.
    */
   private void bindWellnessTime() {
      String nudge = ActivityUtil.getRelativeTimeString(getContext(), event.time_updated, event.tz);
      Wellness wellness = (Wellness) event;

      TextView nudgeView = (TextView) findViewById(R.id.kN);

      if (wellness.sponsor_name != null) {
         nudgeView.setText(getContext().getString(R.string.WC, nudge, wellness.sponsor_name));
      } else {
         nudgeView.setText(nudge);
      }

      nudgeView.setTextColor(Color.BLACK);
   }

   /**
    * Plain relative time in black, with no app or sponsor.
    */
   private void bindTime() {
      String nudge = ActivityUtil.getRelativeTimeString(getContext(), event.time_updated, event.tz);

      TextView nudgeView = (TextView) findViewById(R.id.kN);
      nudgeView.setText(nudge);
      nudgeView.setTextColor(Color.BLACK);
   }

   /**
    * Writes the same relative time into qT. bindInsight calls it whenever an insight is shown.
    */
   private void bindTimeQt() {

      String nudge = ActivityUtil.getRelativeTimeString(getContext(), event.time_updated, event.tz);
      ((TextView) findViewById(R.id.qT)).setText(nudge);
   }

   /**
    * Hidden when commentsHidden is set or when there are no loaded items. bindEmotions repeats
    * this test and reads the jV text written below, so it must run after this method.
    */
   private void bindComments() {
      if (commentsHidden || event.comments == null || event.comments.items == null || event.comments.items.size() <= 0) {
         findViewById(R.id.ka).setVisibility(View.GONE);
         return;
      }

      // jV shows comments.size, the total, which can be larger than the number of loaded items.
      // bindEmotions compares the two.
      findViewById(R.id.ka).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.jV)).setText(String.valueOf(event.comments.size));

      // The newest comment is the last element of items. Its text, author name and 160 by 160
      // avatar fill jU, jW and jX.
      Comment comment = event.comments.items.get(event.comments.items.size() - 1);
      ((TextView) findViewById(R.id.jU)).setText(comment.comment);
      ((TextView) findViewById(R.id.jW)).setText(comment.user.first);

      loadImage(comment.user.image_mod(160, 160),
              R.id.jX);
   }

   /**
    * Makes kQ and kO multi-line and sets Bc INVISIBLE. With emotions, it chooses the hV and hZ
    * icons, rebuilds kt from items split into the two side lists, and lays them out with
    * distributeEmotions. Without emotions, it empties the lists, resets the icons, and decides
    * from the comment state whether kt and ks stay.
    */
   private void bindEmotions() {
      TextView titleView = (TextView) findViewById(R.id.kQ);
      if (titleView != null) {
         titleView.setSingleLine(false);
      }
      TextView bodyView = (TextView) findViewById(R.id.kO);
      if (bodyView != null) {
         bodyView.setSingleLine(false);
      }

      // Bc is set INVISIBLE rather than GONE, so it keeps its space in the layout.
      findViewById(R.id.Bc).setVisibility(View.INVISIBLE);

      // Each level is null-checked, so an event without an emotions object, or with an empty list,
      // takes the else branch.
      if (event != null
              && event.emotions != null
              && event.emotions.items != null
              && event.emotions.items.size() > 0) {

         View gestureSection = findViewById(R.id.ks);
         if (gestureSection != null) {
            gestureSection.setVisibility(View.VISIBLE);
         }

         ImageView likeButton = (ImageView) findViewById(R.id.hV);
         ImageView positiveButton = (ImageView) findViewById(R.id.hZ);

         // All four branches set the same pair, gb on hV and gc on hZ. With emotions present, the
         // result does not depend on sub type or pledge state.
         if ((eventType == 13)||(eventType == 14)) {
            Achievement achievement = null;
            Pledge pledge = null;
            if (eventType == 13) {
               achievement = (Achievement) event;
            } else {
               pledge = (Pledge) event;
            }
            if ((achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 2))
                    || (pledge != null && pledge.pledge.type.equals("pledge_bedtime")
                    && (pledge.pledge.status.equals("completed_expired")
                    || pledge.pledge.status.equals("completed_active")))) {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.gc);
            } else if ((achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 1))
                    || (pledge != null && pledge.pledge.type.equals("pledge_stepgoal")
                    && (pledge.pledge.status.equals("completed_expired")
                    || pledge.pledge.status.equals("completed_active")))) {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.gc);

            } else if ((pledge != null && pledge.pledge.type.equals("pledge_water")) &&
                    ((pledge.pledge.status.equals("completed_expired")
                            || pledge.pledge.status.equals("completed_active")))) {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.gc);

            } else {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.gc);
            }

         } else if (eventType == 2 || eventType == 10 || eventType == 12 || eventType == 15) {
            // Ids 2, 10, 12 and 15 use iD on hV. Every other id uses gb.
            likeButton.setImageResource(R.drawable.iD);
         } else {
            likeButton.setImageResource(R.drawable.gb);
         }

         // kt is emptied before distributing, so its children are rebuilt from the current items
         // rather than added to the old ones.
         clearEmotionViews();

         ArrayList<Emotion> emotions = event.emotions.items;

         if (positiveEmotions == null) {
            positiveEmotions = new ArrayList<Emotion>();
         }

         if (negativeEmotions == null) {
            negativeEmotions = new ArrayList<Emotion>();
         }

         positiveEmotions.clear();
         negativeEmotions.clear();

         // Entries whose emotion is null, or is neither string constant, are dropped from both
         // lists.
         for (Emotion emotion : emotions) {
            if (emotion.emotion != null) {
               if (emotion.emotion.equals(POSITIVE)) {
                  positiveEmotions.add(emotion);
               } else if (emotion.emotion.equals(NEGATIVE)) {
                  negativeEmotions.add(emotion);
               }
            }
         }

         distributeEmotions(positiveEmotions, negativeEmotions);

      } else {

         // Both lists are emptied so the post and delete callbacks do not copy an earlier event's
         // emotions into this one.
         if (positiveEmotions != null) {
            positiveEmotions.clear();
         }
         if (negativeEmotions != null) {
            negativeEmotions.clear();
         }

         ImageView likeButton = (ImageView) findViewById(R.id.hV);
         // Without emotions, hZ differs by case. Achievement sub types 2 and 102, or a completed
         // bedtime pledge, get gr. Sub type 1, or a completed stepgoal pledge, gets gq. A
         // completed water pledge gets gp, and anything else gets go.
         if ((eventType == 13) || (eventType== 14)) {
            ImageView positiveButton = (ImageView) findViewById(R.id.hZ);
            Achievement achievement = null;
            Pledge pledge = null;

            if (eventType == 13) {
               achievement = (Achievement) event;
            } else {
               pledge = (Pledge) event;
            }

            if ((achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 2))
                    || (pledge != null && pledge.pledge.type.equals("pledge_bedtime")
                    && (pledge.pledge.status.equals("completed_expired")
                    || pledge.pledge.status.equals("completed_active")))) {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.gr);

            } else if ((achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 1))
                    || (pledge != null && pledge.pledge.type.equals("pledge_stepgoal")
                    && (pledge.pledge.status.equals("completed_expired")
                    || pledge.pledge.status.equals("completed_active")))) {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.gq);
            } else if ((pledge != null && pledge.pledge.type.equals("pledge_water")) &&
                    ((pledge.pledge.status.equals("completed_expired")
                            || pledge.pledge.status.equals("completed_active")))) {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.gp);

            } else {
               likeButton.setImageResource(R.drawable.gb);
               positiveButton.setImageResource(R.drawable.go);
            }

         } else {
            likeButton.setImageResource(R.drawable.gb);
         }

         // Same test as bindComments. Without comments, kt is cleared, ks hidden and the card
         // restored without animation.
         if (commentsHidden || event.comments == null || event.comments.items == null || event.comments.items.size() <= 0) {
            clearEmotionViews();
            View gestureSection = findViewById(R.id.ks);
            if (gestureSection != null) {
               gestureSection.setVisibility(View.GONE);
            }

            restoreCard();

         } else {
            // jV was set in this bind, because bindComments only skips it under the test just
            // above. A total of 5 with 3 loaded items differs, so kt is cleared and ks hidden.
            // When the two match, ks is hidden only if kt has no children.
            String existingComments = ((TextView) findViewById(R.id.jV)).getText().toString();
            if (!(existingComments != null && Integer.valueOf(existingComments) == event.comments.items.size())) {
               clearEmotionViews();
               View gestureSection = findViewById(R.id.ks);
               if (gestureSection != null) {
                  gestureSection.setVisibility(View.GONE);
               }
               restoreCard();

            } else {
               ViewGroup emotionsSection = (ViewGroup) findViewById(R.id.kt);
               int emotionCount = emotionsSection.getChildCount();

               if (emotionCount == 0) {
                  findViewById(R.id.ks).setVisibility(View.GONE);
               }
            }
         }
      }
   }

   /**
    * Hides the picker and brings kc and hV back without animation. isShown is false when any
    * ancestor is hidden or the view is detached, so during a bind this can set kc VISIBLE even
    * when it already is.
    */
   private void restoreCard() {
      findViewById(R.id.ki).setVisibility(View.INVISIBLE);
      View moveFrame = findViewById(R.id.kc);
      // hV is re-shown only together with kc. When kc already counts as shown, hV keeps the
      // visibility its bind gave it.
      if (!moveFrame.isShown()) {
         moveFrame.setVisibility(View.VISIBLE);
         findViewById(R.id.hV).setVisibility(View.VISIBLE);
      }
   }

   /**
    * Public counterpart of restoreCard. hV comes back through animateIn, which leaves it alone for
    * the ids listed there.
    */
   public void restoreCardAnimated() {
      findViewById(R.id.ki).setVisibility(View.INVISIBLE);
      View moveFrame = findViewById(R.id.kc);
      if (!moveFrame.isShown()) {
         moveFrame.setVisibility(View.VISIBLE);
         animateIn(findViewById(R.id.hV));
      }
   }

   /**
    * For the listed ids, and for duels while up_duel is enabled, hV is neither made visible nor
    * animated, so their binds' hidden like button stays hidden. Others get R.anim.s.
    */
   private void animateIn(View view) {
      if (view != null && eventType != 5 &&
              eventType != 6 &&
              eventType != 7 &&
              eventType != 9 &&
              eventType != 17 &&
              eventType != 18 &&
              eventType != 19 &&
              eventType != 20 &&
              eventType != 21 &&
              !(eventType == 16 && Features.getFeatures().isEnabled("up_duel")) ) {
         view.setVisibility(View.VISIBLE);
         view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.s));
      }
   }

   /**
    * Swaps kc for the ki picker and hides hV. The negative button hU gets an icon chosen from the
    * id and, for achievements and pledges, from sub type or pledge type and status. hX, hU and hZ
    * are then animated in.
    */
   private void showInterestAnimation(String activityType) {
      findViewById(R.id.kc).setVisibility(View.INVISIBLE);
      findViewById(R.id.ki).setVisibility(View.VISIBLE);

      // The local variable shadows the field and is recomputed from the string passed by
      // clickListener. For the bound event the two values are the same.
      int eventType = Common.eventTypeToId(activityType);

      ImageView negativeButton = (ImageView) findViewById(R.id.hU);
      // clickListener calls this only for isInterestType ids, and each of them has a case here.
      // The default return is not reached from that path.
      switch (eventType) {
         case 1:
         case 4:
         case 10:
         case 11:
         case 12:
         case 15:
         case 16:
         case 20:
            findViewById(R.id.hV).setVisibility(View.GONE);
            negativeButton.setImageResource(R.drawable.fX);
            break;
         case 2:
         case 23:
            findViewById(R.id.hV).setVisibility(View.GONE);
            negativeButton.setImageResource(R.drawable.fU);
            break;
         case 3:
            findViewById(R.id.hV).setVisibility(View.GONE);
            negativeButton.setImageResource(R.drawable.fZ);
            break;
         case 8:
            findViewById(R.id.hV).setVisibility(View.GONE);
            negativeButton.setImageResource(R.drawable.fW);
            break;
         case 13:
         case 14:
            findViewById(R.id.hV).setVisibility(View.GONE);
            if (eventType == 13) {
               // Achievement sub types other than 102 and 2 get fX, and those two get fZ.
               // Completed pledges go by type: bedtime fZ, stepgoal fX, water fU. Unfinished
               // pledges also go by type, with anything other than stepgoal or bedtime getting fU.
               if ((((Achievement) event).sub_type != 102)
                       && (((Achievement) event).sub_type != 2)) {
                  negativeButton.setImageResource(R.drawable.fX);
               } else {
                  negativeButton.setImageResource(R.drawable.fZ);
               }
            } else if (((Pledge) event).pledge.type.equals("pledge_bedtime")
                    && (((Pledge) event).pledge.status.equals("completed_expired")
                    || ((Pledge) event).pledge.status.equals("completed_active"))) {
               negativeButton.setImageResource(R.drawable.fZ);
            } else if (((Pledge) event).pledge.type.equals("pledge_stepgoal")
                    && (((Pledge) event).pledge.status.equals("completed_expired")
                    || ((Pledge) event).pledge.status.equals("completed_active"))) {
               negativeButton.setImageResource(R.drawable.fX);
            } else if (((Pledge) event).pledge.type.equals("pledge_water")
                    && (((Pledge) event).pledge.status.equals("completed_expired")
                    || ((Pledge) event).pledge.status.equals("completed_active"))) {
               negativeButton.setImageResource(R.drawable.fU);
            } else {
               if (((Pledge) event).pledge.type.equals("pledge_stepgoal")) {
                  negativeButton.setImageResource(R.drawable.fX);

               } else if (((Pledge) event).pledge.type.equals("pledge_bedtime")) {
                  negativeButton.setImageResource(R.drawable.fZ);

               } else {
                  negativeButton.setImageResource(R.drawable.fU);
               }
            }
            break;
         default:
            JBLog.debug(LOG_TAG, "non interest type");
            return;
      }

      // Each button gets its own animation resource, q, r or t, started together.
      animateButtons(findViewById(R.id.hX), findViewById(R.id.hU), findViewById(R.id.hZ));
   }

   private void animateButtons(View commentButton, View negativeButton, View positiveButton) {


      commentButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.q));

      negativeButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.r));

      positiveButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.t));

   }

   /**
    * Chooses the animated or plain restore of the card. The emotion argument does not affect which
    * runs.
    */
   private void restoreAfterEmotion(String emotion, boolean animate) {
      if (animate) {
         restoreCardAnimated();
      } else {
         restoreCard();
      }
   }

   /**
    * kt holds your positive avatar at index 0, then other positives, the positive icon (tagged
    * FR), then negatives and the negative icon. Your negative avatar heads the negative run at
    * getGestureIndex. A tap on your current side withdraws your emotion, a tap on the other side
    * moves your avatar there, and every change posts or deletes on the server.
    */
   private void handleEmotionSelection(final String emotionType) {

      ViewGroup section = (ViewGroup) findViewById(R.id.kt);

      int emotionCount = section.getChildCount();

      findViewById(R.id.ks).setVisibility(View.VISIBLE);

      // Empty kt: your avatar plus the chosen side's icon are added, giving two children, and the
      // emotion is posted.
      if (emotionCount == 0) {
         if (emotionType.equals(POSITIVE)) {
            addOwnEmotion(0, section, POSITIVE, null);
            addEmotionIcon(1, section, POSITIVE_GESTURE, R.drawable.fT);
            postEmotion(POSITIVE, event.activity_xid);

         } else {
            addOwnEmotion(0, section, NEGATIVE, null);
            addEmotionIcon(1, section, null, getNegativeIcon());
            postEmotion(NEGATIVE, event.activity_xid);
         }

      } else if (emotionCount > 0) {

         // Your avatar is recognised by its plain tag, your xid. Avatars of other users never get
         // that tag, so for them firstXidTag is null.
         View firstView = section.getChildAt(0);

         ImageView firstImage = (ImageView) firstView.findViewById(R.id.kj);

         String firstXidTag = (String) firstImage.getTag();
         String positiveTag = (String) firstImage.getTag(R.id.qi);
         String negativeTag = (String) firstImage.getTag(R.id.qh);

         // Your avatar is first. qi set means you are positive; qh set means you are negative with
         // no positive run before you.
         if (firstXidTag != null && firstXidTag.equals(User.getCurrent().xid)) {
            if (positiveTag != null && positiveTag.equals(POSITIVE)) {
               if (emotionType.equals(POSITIVE)) {
                  // qg holds a value only after postEmotion's callback, or when the avatar was
                  // built from a loaded emotion; until then this reads null.
                  String emotion_xid = (String) firstImage.getTag(R.id.qg);
                  deleteEmotion(emotion_xid);

                  // Two children means kt was your avatar and one icon, so withdrawing empties kt
                  // and updateEmotionPlaceholder hides ks.
                  if (emotionCount == 2) {
                     section.removeAllViews();
                     updateEmotionPlaceholder();

                  } else {

                     // A gesture index of 2 means kt began with you and then the positive icon, so
                     // both go. For [you+, icon+, B-, icon-] the result is [B-, icon-].
                     if (getGestureIndex() == 2) {
                        section.removeViewAt(0);
                        section.removeViewAt(0);
                     } else {
                        section.removeViewAt(0);
                     }

                     resetLikeIcon(false);
                  }

               } else {
                  // With only [you, icon], switching retags your avatar as negative and swaps the
                  // icon image in place instead of rebuilding kt.
                  if (emotionCount == 2) {
                     firstImage.setTag(R.id.qi, null);
                     firstImage.setTag(R.id.qh, NEGATIVE);

                     View negativeView = section.getChildAt(1);
                     int negativeIcon = getNegativeIcon();

                     ImageView negativeImage = (ImageView) negativeView.findViewById(R.id.kj);
                     negativeImage.setImageResource(negativeIcon);

                     postEmotion(NEGATIVE, event.activity_xid);

                  } else {

                     // Moves you to the negative side. For [you+, icon+, B-, icon-], with gesture
                     // index 2, an own avatar is inserted at 2; index 0 is removed twice, leaving
                     // [you-, B-, icon-], and the negative is posted.
                     int gestureIndex = getGestureIndex();
                     if (gestureIndex > 0) {

                        // diff counts the children after the positive icon. 0 means no negative
                        // run yet, so its icon is added after your new avatar.
                        int diff = emotionCount - gestureIndex;
                        if (diff > 0) {
                           addOwnEmotion(gestureIndex, section, NEGATIVE, null);

                        } else {
                           addOwnEmotion(gestureIndex, section, NEGATIVE, null);
                           addEmotionIcon(gestureIndex + 1, section, null, getNegativeIcon());
                        }

                        section.removeViewAt(0);

                        if (gestureIndex == 2) {
                           section.removeViewAt(0);
                        }

                        postEmotion(NEGATIVE, event.activity_xid);
                     }
                  }
               }
            } else if (negativeTag != null && negativeTag.equals(NEGATIVE)) {
               // Tapping negative again withdraws your negative. With only [you-, icon] kt is
               // emptied; otherwise only your avatar goes.
               if (emotionType.equals(NEGATIVE)) {
                  String emotion_xid = (String) firstImage.getTag(R.id.qg);
                  deleteEmotion(emotion_xid);

                  // This path leaves the qg tag unread when it is null, and deleteEmotion then
                  // receives null.
                  if (emotionCount == 2) {
                     section.removeAllViews();
                     updateEmotionPlaceholder();

                  } else {

                     section.removeViewAt(0);
                     resetLikeIcon(false);

                  }


               } else {
                  // Flips [you-, icon-] to positive in place: the icon becomes fT and gets the FR
                  // tag, padding and hidden kk that addEmotionIcon gives a positive icon.
                  if (emotionCount == 2) {
                     firstImage.setTag(R.id.qi, POSITIVE);
                     firstImage.setTag(R.id.qh, null);

                     View positiveView = section.getChildAt(1);
                     ImageView positiveIcon = (ImageView) positiveView.findViewById(R.id.kj);
                     positiveIcon.setImageResource(R.drawable.fT);

                     positiveIcon.setTag(R.id.FR, POSITIVE_GESTURE);

                     positiveView.setPadding(0, 0, getGestureMargin(), 0);

                     positiveView.findViewById(R.id.kk).setVisibility(View.GONE);

                     postEmotion(POSITIVE, event.activity_xid);



                  } else {
                     // With more negatives after you, your avatar is retagged positive and the
                     // positive icon is inserted at 1. For example, [you-, B-, icon-] becomes
                     // [you+, icon+, B-, icon-].
                     firstImage.setTag(R.id.qi, POSITIVE);
                     firstImage.setTag(R.id.qh, null);
                     addEmotionIcon(1, section, POSITIVE_GESTURE, R.drawable.fT);
                     postEmotion(POSITIVE, event.activity_xid);
                  }
               }
            }
         } else {
            // Your avatar is not first. A positive tap adds you at 0, adds the positive icon only
            // if there was none, posts, and then removeOwnEmotion takes away any negative avatar
            // of yours.
            if (emotionType.equals(POSITIVE)) {

               int gestureIndex = getGestureIndex();
               if (gestureIndex > 0) {
                  addOwnEmotion(0, section, POSITIVE, null);
                  postEmotion(POSITIVE, event.activity_xid);
               } else {
                  addOwnEmotion(0, section, POSITIVE, null);
                  addEmotionIcon(1, section, POSITIVE_GESTURE, R.drawable.fT);
                  postEmotion(POSITIVE, event.activity_xid);
               }

               // Trace: [A+, icon+, you-, icon-] becomes [you+, A+, icon+, you-, icon-].
               // removeOwnEmotion then sees a gesture index of 3 and two children after it, and
               // removes both, leaving [you+, A+, icon+].
               removeOwnEmotion();

            } else {
               // Negative tap with you not first. Your negative, if present, heads the negative
               // run at the gesture index.
               int gestureIndex = getGestureIndex();
               int diff = emotionCount - gestureIndex;

               if (diff > 0) {

                  View negativeHeadView = section.getChildAt(gestureIndex);
                  ImageView negativeHeadImage = (ImageView) negativeHeadView.findViewById(R.id.kj);

                  String negativeHeadXidTag = (String) negativeHeadImage.getTag();

                  // Already negative, so this withdraws. A diff of 2 means your avatar and the
                  // icon were the whole negative run, and both go.
                  if (negativeHeadXidTag != null && negativeHeadXidTag.equals(User.getCurrent().xid)) {
                     String emotion_xid = (String) negativeHeadImage.getTag(R.id.qg);

                     deleteEmotion(emotion_xid);

                     if (diff == 2) {
                        section.removeViewAt(gestureIndex);
                        section.removeViewAt(gestureIndex);
                        updateEmotionPlaceholder();

                     } else {

                        section.removeViewAt(gestureIndex);
                        resetLikeIcon(false);

                     }


                  } else {
                     addOwnEmotion(gestureIndex, section, NEGATIVE, null);
                     postEmotion(NEGATIVE, event.activity_xid);
                  }

               } else {
                  // No negative run yet, so your avatar and the negative icon are added after the
                  // positive icon.
                  addOwnEmotion(gestureIndex, section, NEGATIVE, null);
                  addEmotionIcon(gestureIndex + 1, section, null, getNegativeIcon());
                  postEmotion(NEGATIVE, event.activity_xid);
               }

            }
         }
      }
   }

   /**
    * Inflates cN, sets the icon, and tags FR only for the positive gesture. The negative icon
    * therefore never matches getGestureIndex. An index of -1 appends the icon at the end of kt.
    */
   private void addEmotionIcon(int index, ViewGroup section, final String emotionType, final int iconId) {
      View emotionView = inflateGestureView();
      ImageView gestureImage = ((ImageView) emotionView.findViewById(R.id.kj));
      gestureImage.setImageResource(iconId);

      if (emotionType != null && emotionType.equals(POSITIVE_GESTURE)) {
         gestureImage.setTag(R.id.FR, emotionType);
      }

      emotionView.setPadding(0, 0, getGestureMargin(), 0);
      emotionView.findViewById(R.id.kk).setVisibility(View.GONE);

      // Callers pass 1, gestureIndex + 1 or -1, so the icon lands directly after the avatar added
      // just before it, or at the end.
      if (index != -1) {
         section.addView(emotionView, index);
      } else {
         section.addView(emotionView);
      }
   }

   /**
    * Adds nothing when index is negative or section or emotion is null. The avatar is your image
    * at 44 by 44, tagged with your xid. Exactly one of qi or qh is set from emotion, so the
    * polarity checks in handleEmotionSelection read a single tag.
    */
   private void addOwnEmotion(int index, ViewGroup section, final String emotion, String emotion_xid) {
      if (index >= 0 && section != null && emotion != null) {

         View emotionView = inflateEmotionView();

         final ImageView imageView = (ImageView) emotionView.findViewById(R.id.kj);
         ImageRequest.setImage(User.getCurrent().image_mod(44, 44), imageView, R.drawable.EQ);

         // This plain tag is how handleEmotionSelection, removeOwnEmotion, isOwnEmotionFirst and
         // the postEmotion callback find your avatar.
         imageView.setTag(User.getCurrent().xid);

         if (emotion.equals(POSITIVE)) {
            imageView.setTag(R.id.qh, null);
            imageView.setTag(R.id.qi, emotion);

         } else if (emotion.equals(NEGATIVE)) {
            imageView.setTag(R.id.qh, emotion);
            imageView.setTag(R.id.qi, null);
         }

         // qg gets a value here only when the avatar comes from a loaded emotion. For a new tap,
         // postEmotion's callback fills it in later.
         if (emotion_xid != null) {
            imageView.setTag(R.id.qg, emotion_xid);
         }


         section.addView(emotionView, index);
      }
   }

   /**
    * Removes your avatar from the negative run. When the run is exactly one avatar plus its icon,
    * both are removed, provided the avatar is yours. Otherwise the run is scanned for your first
    * avatar, which is removed alone. In both cases the placeholder state is refreshed.
    */
   private void removeOwnEmotion() {
      ViewGroup emotionSection = (ViewGroup) findViewById(R.id.kt);
      int emotionCount = emotionSection.getChildCount();

      int start = getGestureIndex();
      int diff = emotionCount - start;

      // diff of 2 is one avatar followed by the negative icon. If that avatar is not yours,
      // nothing is removed.
      if (diff == 2) {
         View passiveView = emotionSection.getChildAt(start);
         ImageView passiveImage = (ImageView) passiveView.findViewById(R.id.kj);
         String xidTag = (String) passiveImage.getTag();

         if (xidTag != null && xidTag.equals(User.getCurrent().xid)) {
            emotionSection.removeViewAt(start);
            emotionSection.removeViewAt(start);
         }
      } else {
         // The loop stops at the first removal, so the shifting indexes after removeViewAt are not
         // walked.
         for (int i = start; i < emotionCount; i++) {

            View passiveView = emotionSection.getChildAt(i);
            ImageView passiveImage = (ImageView) passiveView.findViewById(R.id.kj);

            String xidTag = (String) passiveImage.getTag();
            if (xidTag != null && xidTag.equals(User.getCurrent().xid)) {
               emotionSection.removeViewAt(i);
               break;
            }
         }
      }

      updateEmotionPlaceholder();
   }

   /**
    * Returns the position just after the view tagged POSITIVE_GESTURE, which is also where the
    * negative run starts, or 0 when there is none. For [A+, B+, icon+, C-, icon-] it returns 3.
    */
   private int getGestureIndex() {
      ViewGroup emotionSection = (ViewGroup) findViewById(R.id.kt);
      int emotionCount = emotionSection.getChildCount();

      for (int i = 0; i < emotionCount; i++) {
         View view = emotionSection.getChildAt(i);
         ImageView image = (ImageView) view.findViewById(R.id.kj);

         String gestureTag = (String) image.getTag(R.id.FR);
         if (gestureTag != null && gestureTag.equals(POSITIVE_GESTURE)) {
            return (i + 1);
         }
      }

      return 0;
   }

   /**
    * A non-empty kt keeps ks and resets icons according to isOwnEmotionFirst. An empty kt hides ks
    * and resets hV: iD for ids 2, 10, 12 and 15, gb for every other id.
    */
   private void updateEmotionPlaceholder() {
      ViewGroup emotionSection = (ViewGroup) findViewById(R.id.kt);
      if (emotionSection.getChildCount() > 0) {
         resetLikeIcon(isOwnEmotionFirst());
      } else {
         findViewById(R.id.ks).setVisibility(View.GONE);

         ImageView positiveImageView = (ImageView) findViewById(R.id.hV);

         // For achievements and pledges, all four branches set gb, so the result does not depend
         // on sub type or pledge state.
         if ((eventType == 13)||(eventType == 14)) {
            Achievement achievement = null;
            Pledge pledge = null;

            if (eventType == 13) {
               achievement = (Achievement) event;
            } else {
               pledge = (Pledge) event;
            }
            if ((achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 2))
                    || (pledge != null && pledge.pledge.type.equals("pledge_bedtime")
                    && (pledge.pledge.status.equals("completed_expired")
                    || pledge.pledge.status.equals("completed_active")))) {
               positiveImageView.setImageResource(R.drawable.gb);
            } else if ((achievement != null && (achievement.sub_type == 101 || achievement.sub_type == 1))
                    || (pledge != null && pledge.pledge.type.equals("pledge_stepgoal")
                    && (pledge.pledge.status.equals("completed_expired")
                    || pledge.pledge.status.equals("completed_active")))) {
               positiveImageView.setImageResource(R.drawable.gb);
            } else if ((pledge != null && pledge.pledge.type.equals("pledge_water"))
                    && (pledge.pledge.status.equals("completed_expired")
                    || pledge.pledge.status.equals("completed_active"))) {
               positiveImageView.setImageResource(R.drawable.gb);
            } else {
               positiveImageView.setImageResource(R.drawable.gb);
            }
         } else if (eventType == 2 || eventType == 10 || eventType == 12 || eventType == 15) {
            positiveImageView.setImageResource(R.drawable.iD);
         } else {
            positiveImageView.setImageResource(R.drawable.gb);
         }
      }
   }

   /**
    * Hides ki (GONE) and shows kd. hV is reset only when your avatar is not first in kt; when it
    * is, the current hV icon is kept.
    */
   private void resetLikeIcon(boolean isOwnEmotionFirst) {

      findViewById(R.id.ki).setVisibility(View.GONE);
      findViewById(R.id.kd).setVisibility(View.VISIBLE);

      // For ids 13 and 14, every branch sets gb. Ids 2, 10, 12 and 15 get iD.
      if (!isOwnEmotionFirst) {
         ImageView positiveImageView = (ImageView) findViewById(R.id.hV);

         if ((eventType == 13)||(eventType == 14)) {
            Achievement achievement = null;
            Pledge pledge = null;

            if (eventType == 13) {
               achievement = (Achievement) event;
            } else {
               pledge = (Pledge) event;
            }

            if ((achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 2))
                    || (pledge != null && pledge.pledge.type.equals("pledge_bedtime")
                    && pledge.pledge.status.equals("completed_expired")
                    && pledge.pledge.status.equals("completed_active"))) {
               positiveImageView.setImageResource(R.drawable.gb);
            } else if ((achievement != null && (achievement.sub_type == 101 || achievement.sub_type == 1))
                    || (pledge != null && pledge.pledge.type.equals("pledge_bedtime")
                    && (pledge.pledge.status.equals("completed_expired") && pledge.pledge.status.equals("completed_active")))) {
               positiveImageView.setImageResource(R.drawable.gb);
            } else {
               positiveImageView.setImageResource(R.drawable.gb);
            }
         } else if (eventType == 2 || eventType == 10 || eventType == 12 || eventType == 15) {
            positiveImageView.setImageResource(R.drawable.iD);
         } else {
            positiveImageView.setImageResource(R.drawable.gb);
         }
      }
   }

   /**
    * Maps the id to the negative icon used in kt and by handleEmotionSelection. Ids without a case
    * return -1. Every id that isInterestType accepts has a case.
    */
   private int getNegativeIcon() {
      int activityType = Common.eventTypeToId(event.type);
      int negativeIcon = -1;
      switch (activityType) {
         case 1:
         case 4:
         case 10:
         case 11:
         case 12:
         case 15:
         case 16:
         case 20:
            negativeIcon = R.drawable.fR;
            break;
         case 2:
         case 23:
            negativeIcon = R.drawable.fP;
            break;
         case 3:
            negativeIcon = R.drawable.fS;
            break;
         case 8:
            negativeIcon = R.drawable.fQ;
            break;
         case 13:
         case 14:
            Achievement achievement = null;
            Pledge pledge = null;
            if (activityType == 14) {
               pledge = (Pledge) event;
            } else {
               achievement = (Achievement) event;
            }

            // For achievements, sub types 102 and 2 get fS, 101 and 1 get fR, and the rest get fP.
            // For pledges only the type counts here, not the status: bedtime fS, stepgoal fR,
            // others fP.
            if ((achievement != null && (achievement.sub_type == 102 || achievement.sub_type == 2))
                    || (pledge != null && pledge.pledge.type.equals("pledge_bedtime"))) {
               negativeIcon = R.drawable.fS;
            } else if ((achievement != null && (achievement.sub_type == 101 || achievement.sub_type == 1))
                    || (pledge != null && pledge.pledge.type.equals("pledge_stepgoal"))) {
               negativeIcon = R.drawable.fR;
            } else {
               negativeIcon = R.drawable.fP;
            }
            break;
      }

      return negativeIcon;
   }

   /**
    * Same layout as getNegativeIcon, but with no case for ids 20 or 23, which return -1. Pledge
    * choices here do depend on completed status.
    */
   private int getPositiveIcon() {
      int activityType = Common.eventTypeToId(event.type);
      int positiveIcon = -1;
      switch (activityType) {
         case 1:
         case 4:
         case 10:
         case 11:
         case 12:
         case 15:
         case 16:
            positiveIcon = R.drawable.fX;
            break;
         case 2:
            positiveIcon = R.drawable.fU;
            break;
         case 3:
            positiveIcon = R.drawable.fZ;
            break;
         case 8:
            positiveIcon = R.drawable.fW;
            break;
         case 13:
         case 14:

            if (activityType == 13) {

               if ((((Achievement) this.event).sub_type != 102)
                       && (((Achievement) this.event).sub_type != 2)) {
                  positiveIcon = R.drawable.fY;
               } else {
                  positiveIcon = R.drawable.ga;
               }
            } else {

               if (((Pledge) (this.event)).pledge.type.equals("pledge_bedtime")
                       && (((Pledge) (this.event)).pledge.status.equals("completed_expired")
                       || ((Pledge) (this.event)).pledge.status.equals("completed_active"))) {
                  positiveIcon = R.drawable.ga;

               } else if (((Pledge) (this.event)).pledge.type.equals("pledge_stepgoal")
                       && (((Pledge) (this.event)).pledge.status.equals("completed_expired")
                       || ((Pledge) (this.event)).pledge.status.equals("completed_active"))) {

                  positiveIcon = R.drawable.fY;

               } else if (((Pledge) (this.event)).pledge.type.equals("pledge_water")
                       && (((Pledge) (this.event)).pledge.status.equals("completed_expired")
                       || ((Pledge) (this.event)).pledge.status.equals("completed_active"))) {

                  positiveIcon = R.drawable.fV;
               } else {
                  if (((Pledge) (this.event)).pledge.type.equals("pledge_bedtime")) {
                     positiveIcon = R.drawable.fZ;
                  } else if (((Pledge) (this.event)).pledge.type.equals("pledge_stepgoal")) {
                     positiveIcon = R.drawable.fX;
                  } else {
                     positiveIcon = R.drawable.fU;
                  }
               }
            }
            break;
      }

      return positiveIcon;
   }

   /**
    * Inflating with a null root means the layout's root layout_ attributes are not applied. kt's
    * addView supplies default parameters instead.
    */
   private View inflateEmotionView() {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return inflater.inflate(R.layout.cb, null);
   }

   private View inflateGestureView() {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      return inflater.inflate(R.layout.cN, null);
   }

   /**
    * Adds the first allowedCount positives. distributeEmotions never asks for more than the list
    * holds. Your own emotion goes to index 0 with its server xid in qg, so yours leads the run;
    * others are appended with their image at 44 by 44. The positive icon closes the run.
    */
   private void addPositiveEmotions(ArrayList<Emotion> emotions, int allowedCount) {
      ViewGroup section = (ViewGroup) findViewById(R.id.kt);
      final String currentXid = User.getCurrent().xid;

      for (int i = 0; i < allowedCount; i++) {
         final Emotion emotion = emotions.get(i);
         // restoreCard runs right after your avatar is added, so a card showing your emotion comes
         // back from the picker.
         if (currentXid.equals(emotion.user.xid)) {
            JBLog.debug(LOG_TAG, "LEFT:updating OWN image icon, xid = " + User.getCurrent().xid);
            JBLog.debug(LOG_TAG, "LEFT:OWN image icon, emotion xid = " + emotion.xid);
            addOwnEmotion(0, section, POSITIVE, emotion.xid);
            restoreAfterEmotion(POSITIVE, false);

         } else {
            View emotionView = inflateEmotionView();

            ImageView avatarImage = (ImageView) emotionView.findViewById(R.id.kj);
            ImageRequest.setImage(Utils.getModdedImageUrl(emotion.user.image,
                    44, 44), avatarImage, R.drawable.EQ);


            section.addView(emotionView);
         }
      }

      // Appended with index -1, after every avatar just added. getGestureIndex later finds this
      // view by its FR tag.
      addEmotionIcon(-1, section, POSITIVE_GESTURE, R.drawable.fT);
   }

   /**
    * Same as addPositiveEmotions for the negative run, ending with the negative icon from
    * getNegativeIcon.
    */
   private void addNegativeEmotions(ArrayList<Emotion> emotions, int allowedCount) {
      ViewGroup section = (ViewGroup) findViewById(R.id.kt);
      // Read once before the loop. That count already includes the positive run and its icon, so
      // your negative avatar is inserted at the head of the negative run.
      int existingOptions = section.getChildCount();
      final String currentXid = User.getCurrent().xid;

      for (int i = 0; i < allowedCount; i++) {
         final Emotion emotion = emotions.get(i);
         if (currentXid.equals(emotion.user.xid)) {
            JBLog.debug(LOG_TAG, "RIGHT:updating OWN image icon, xid = " + User.getCurrent().xid);
            JBLog.debug(LOG_TAG, "RIGHT:OWN image icon, emotion xid = " + emotion.xid);
            addOwnEmotion(existingOptions, section, NEGATIVE, emotion.xid);
            restoreAfterEmotion(NEGATIVE, false);
         } else {
            View emotionView = inflateEmotionView();

            ImageView avatarImage = (ImageView) emotionView.findViewById(R.id.kj);
            ImageRequest.setImage(Utils.getModdedImageUrl(emotion.user.image,
                    44, 44), avatarImage, R.drawable.EQ);

            section.addView(emotionView);
         }
      }

      addEmotionIcon(-1, section, null, getNegativeIcon());
   }

   /**
    * Null-checked, so it does nothing when kt cannot be found.
    */
   private void clearEmotionViews() {
      ViewGroup emotionSection = (ViewGroup) findViewById(R.id.kt);
      if (emotionSection != null) {
         emotionSection.removeAllViews();
      }
   }

   // Fits the avatars into the available space; each non-empty side also needs a slot for its gesture icon.
   private void distributeEmotions(ArrayList<Emotion> positiveEmotions, ArrayList<Emotion> negativeEmotions) {

      // Each non-empty side needs one extra slot for its icon. For example, 3 positives and no
      // negatives need 4 slots.
      int positiveCount = positiveEmotions.size();
      int negativeCount = negativeEmotions.size();


      int positiveSlots = (positiveCount > 0) ? positiveCount + 1 : 0;
      int negativeSlots = (negativeCount > 0) ? negativeCount + 1 : 0;

      int avatarViewHeight = getAvatarSize();
      int gestureViewHeight = getResources().getDimensionPixelSize(R.dimen.cv);
      int emotionViewHeight = avatarViewHeight - (int) getResources().getDimension(R.dimen.ce);

      BitmapFactory.Options bMapOptions = new BitmapFactory.Options();
      bMapOptions.inJustDecodeBounds = true;
      int gestureIconHeight = bMapOptions.outHeight;

      // Available pixels are the avatar size minus the ce and ch dimensions. One slot is cg pixels
      // tall.
      int totalHeight = emotionViewHeight - (int) getResources().getDimension(R.dimen.ch);
      int totalSize = positiveSlots + negativeSlots;
      int distViewHeight = (int) getResources().getDimension(R.dimen.cg);
      int eventViewHeight = totalHeight / distViewHeight;
      int totalViewHeight = totalSize * distViewHeight;

      // Overflow case. With totalHeight 300 and cg 40, totalAllowed is 7; without an emotion of
      // yours it drops to 6. For 5 positives (6 slots) and 3 negatives (4 slots), the shares are
      // 3.6 and 2.4, giving 3 and 2. Their sum is 5, one less than allowed, so the larger side
      // drops to 2, and 2 avatars per side are shown.
      if (totalViewHeight > totalHeight) {

         int totalAllowed = totalHeight / distViewHeight;

         // When none of these emotions is yours, one fewer slot is allowed.
         if (!hasCurrentUserEmotion(positiveEmotions, negativeEmotions)) {
            totalAllowed--;
         }

         // Shares are proportional to slot counts and truncated. A non-empty side gets at least 1
         // even when its share is below 1.
         int positiveAllowed = 0;
         if (positiveSlots > 0) {
            float share = (float) (positiveSlots * totalAllowed) / totalSize;
            positiveAllowed = (int) (share < 1.0 ? 1.0f : share);
         }

         int negativeAllowed;
         if (negativeSlots > 0) {
            float share = (float) (negativeSlots * totalAllowed) / totalSize;
            negativeAllowed = (int) (share < 1.0 ? 1.0f : share);
         } else {
            negativeAllowed = 0;
         }

         // When the truncated shares use every allowed slot, each non-empty side gives one back,
         // but not below 1.
         if ((positiveAllowed + negativeAllowed) == totalAllowed) {
            if (positiveAllowed > 0) {
               positiveAllowed = positiveAllowed > 1 ? positiveAllowed - 1 : 1;
            }
            if (negativeAllowed > 0) {
               negativeAllowed = negativeAllowed > 1 ? negativeAllowed - 1 : 1;
            }
         } else if (positiveAllowed + negativeAllowed == totalAllowed - 1) {
            // With exactly one slot left over, only the larger side gives one back. On a tie it is
            // the negative side.
            if (positiveAllowed > negativeAllowed) {
               if (positiveAllowed > 0) {
                  positiveAllowed = positiveAllowed > 1 ? positiveAllowed - 1 : 1;
               }
            } else if (negativeAllowed > 0) {
               negativeAllowed = negativeAllowed > 1 ? negativeAllowed - 1 : 1;
            }
         }

         JBLog.debug(LOG_TAG, "positive ADJUSTED ALLOWED = %d", positiveAllowed);
         JBLog.debug(LOG_TAG, "negative ADJUSTED ALLOWED = %d", negativeAllowed);

         if (positiveAllowed > 0) {
            addPositiveEmotions(positiveEmotions, positiveAllowed);
         }

         if (negativeAllowed > 0) {
            addNegativeEmotions(negativeEmotions, negativeAllowed);
         }

         // kw becomes visible and kr shows the full count, positives plus negatives, including any
         // avatars not drawn.
         findViewById(R.id.kw).setVisibility(View.VISIBLE);
         ((TextView) findViewById(R.id.kr)).setText(String.valueOf(positiveCount + negativeCount));
         // Only in the overflow case does tapping ks reach clickListener, which passes it to
         // commentListener when the picker is closed.
         findViewById(R.id.ks).setOnClickListener(clickListener);

      } else {
         // Everything fits, so every emotion gets an avatar, kw is hidden and ks's click listener
         // is removed.
         JBLog.debug(LOG_TAG, "WE DON'T NEED DISTRIBUTION");

         if (positiveEmotions.size() > 0) {
            addPositiveEmotions(positiveEmotions, positiveEmotions.size());
         }

         if (negativeEmotions.size() > 0) {
            addNegativeEmotions(negativeEmotions, negativeEmotions.size());
         }

         findViewById(R.id.kw).setVisibility(View.GONE);
         findViewById(R.id.ks).setOnClickListener(null);
      }
   }

   /**
    * Returns false when there is no current xid. Otherwise it returns true as soon as either list
    * holds an emotion whose user xid is yours.
    */
   private boolean hasCurrentUserEmotion(ArrayList<Emotion> positiveEmotions, ArrayList<Emotion> negativeEmotions) {
      final String xidTag = User.getCurrent().xid;

      if (xidTag != null) {
         for (Emotion emotion : positiveEmotions) {
            if (xidTag.equals(emotion.user.xid)) {
               return true;
            }
         }

         for (Emotion emotion : negativeEmotions) {
            if (xidTag.equals(emotion.user.xid)) {
               return true;
            }
         }
      }

      return false;

   }

   /**
    * True when kt's first child carries your xid as its plain tag, which is where addOwnEmotion
    * and addPositiveEmotions place your positive avatar. An empty kt gives false.
    */
   private boolean isOwnEmotionFirst() {
      ViewGroup section = (ViewGroup) findViewById(R.id.kt);
      int childCount = section.getChildCount();
      if (childCount == 0) {
         return false;
      }

      View view = section.getChildAt(0);
      ImageView image = (ImageView) view.findViewById(R.id.kj);

      String xidTag = (String) image.getTag();

      if (xidTag != null && xidTag.equals(User.getCurrent().xid)) {
         return true;
      }

      int gestureIndex = getGestureIndex();
      if (gestureIndex > 0) {
         view = section.getChildAt(0);
         image = (ImageView) view.findViewById(R.id.kj);

         xidTag = (String) image.getTag();

         if (xidTag != null && xidTag.equals(User.getCurrent().xid)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The cv dimension, also used for the gesture view height and as the image width in
    * showFeedImage.
    */
   private int getAvatarSize() {
      return (int) getResources().getDimension(R.dimen.cv);
   }

   /**
    * The eP dimension, used as right padding after each icon.
    */
   private int getGestureMargin() {
      return (int) getResources().getDimension(R.dimen.eP);
   }

   /**
    * Returns without doing anything for a null or empty activity_xid or a null type. It writes
    * locally first, keyed on activity_xid, then enqueues the request; its callback stores the
    * server xid on your avatar and rebuilds event.emotions.items.
    */
   public void postEmotion(String type, String activity_xid) {
      if (activity_xid == null || activity_xid.length() == 0 || type == null) {
         return;
      }

      Emotion emotion = new Emotion();
      emotion.emotion = type;
      emotion.activity_xid = activity_xid;
      emotion.user_xid = User.getCurrent().xid;
      // ORs 4 into sync_state so any bits already set on the new object are kept.
      emotion.sync_state |= 4;



      // The update and any insert happen in one transaction. endTransaction in finally commits
      // only when setTransactionSuccessful was reached, and an exception rolls the write back.
      SQLiteDatabase db = ArmstrongProvider.getDatabase();
      db.beginTransaction();

      try {

         // The update matches on activity_xid. When it reports false the emotion is inserted as a
         // new row instead.
         if (!Emotion.builder.updateWhereEquals(db, emotion, "activity_xid")) {
            JBLog.debug(LOG_TAG, "EmotionsRequest updateWhereEquals is false!!");
            Emotion.builder.insert(ArmstrongProvider.getDatabase(), emotion);
         }
         db.setTransactionSuccessful();

      } finally {
         db.endTransaction();
      }


      // emotion.id is read after the local write and passed to the request with the xid and type.
      EmotionsRequest.PostEmotion postEmotion = new EmotionsRequest.PostEmotion(getContext(),
              emotion.id, emotion.activity_xid, emotion.emotion, new TaskHandler<Emotion>(getContext()) {
         @Override
         public void handleResult(Emotion newEmotion, ArmstrongTask<Emotion> task) {

            // A null result changes nothing: items and the avatar tags stay as they were.
            if (newEmotion != null) {
               JBLog.debug(LOG_TAG, "EmotionsRequest handleResult()");


               // items is emptied, then refilled from the side lists that bindEmotions filled at
               // bind time, and finally merged with newEmotion.
               if (event.emotions != null
                       && event.emotions.items != null) {
                  event.emotions.items.clear();
               }

               ViewGroup section = (ViewGroup) findViewById(R.id.kt);

               int emotionCount = section.getChildCount();
               final String currentXid = User.getCurrent().xid;

               // Stores the server xid on your first avatar so a later withdrawal can pass it to
               // deleteEmotion.
               for (int i = 0; i < emotionCount; i++) {
                  View view = section.getChildAt(i);
                  ImageView image = (ImageView) view.findViewById(R.id.kj);

                  String xid_tag = (String) image.getTag();
                  if (xid_tag != null && xid_tag.equals(currentXid)) {

                     JBLog.debug(LOG_TAG, "emotion_xid = " + newEmotion.xid);
                     image.setTag(R.id.qg, newEmotion.xid);

                     break;
                  }
               }

               // Adds positives first and negatives after, the same order distributeEmotions uses
               // to build kt.
               if (positiveEmotions != null && positiveEmotions.size() > 0) {
                  for (Emotion emotion : positiveEmotions) {
                     event.emotions.items.add(emotion);
                  }
               }

               if (negativeEmotions != null && negativeEmotions.size() > 0) {
                  for (Emotion emotion : negativeEmotions) {
                     event.emotions.items.add(emotion);
                  }
               }

               if (event.emotions != null
                       && event.emotions.items != null) {

                  final int length = event.emotions.items.size();
                  // When both side lists were empty, newEmotion becomes the only item, and the
                  // side lists are not updated.
                  if (length == 0) {
                     event.emotions.items.add(0, newEmotion);
                     return;
                  }

                  String ownXid = User.getCurrent().xid;

                  ArrayList<Emotion> emotions = event.emotions.items;


                  // If an item already belongs to you, it is replaced in place by newEmotion,
                  // whatever its type. Only when none does is newEmotion appended to items and to
                  // its side list.
                  for (int i = 0; i < length; i++) {
                     if (ownXid.equals(emotions.get(i).user.xid)) {
                        event.emotions.items.set(i, newEmotion);
                        return;
                     }
                  }

                  // newEmotion.emotion is read without a null check. Anything other than POSITIVE
                  // goes to the negative list.
                  if (newEmotion.emotion.equals(POSITIVE)) {
                     positiveEmotions.add(newEmotion);
                  } else {
                     negativeEmotions.add(newEmotion);
                  }

                  event.emotions.items.add(newEmotion);

               }
            }
         }
      });

      JBLog.debug(LOG_TAG, "postEmotion() : type = " + type + " ,activity_xid = " + activity_xid);
      postEmotion.enqueue();
   }

   /**
    * The same local-first write as postEmotion, keyed on activity_xid, followed by a delete
    * request. On success, items is rebuilt from the side lists and your first entry removed.
    */
   public void deleteEmotion(String emotion_xid) {

      // emotion_xid may be null when qg was never set. This object's emotion field is not
      // assigned, and the same activity_xid-keyed update or insert as in postEmotion is used.
      Emotion emotion = new Emotion();
      emotion.xid = emotion_xid;
      emotion.activity_xid = event.activity_xid;
      emotion.user_xid = User.getCurrent().xid;
      emotion.sync_state |= 4;



      SQLiteDatabase db = ArmstrongProvider.getDatabase();
      db.beginTransaction();

      try {
         // The update matches the row on activity_xid, as in postEmotion, so a local emotion for
         // the same activity gets this object's values.
         if (!Emotion.builder.updateWhereEquals(db, emotion, "activity_xid")) {
            JBLog.debug(LOG_TAG, "DELETE EmotionsRequest updateWhereEquals is false!!");
            Emotion.builder.insert(ArmstrongProvider.getDatabase(), emotion);
         }
         db.setTransactionSuccessful();

      } finally {
         db.endTransaction();
      }


      // The request carries the local id, the server xid, which may be null, and the activity xid.
      EmotionsRequest.DeleteEmotion deleteEmotion = new EmotionsRequest.DeleteEmotion(getContext(),
              emotion.id, emotion.xid, emotion.activity_xid, new TaskHandler<String>(getContext()) {
         @Override
         public void handleResult(String emotionXid, ArmstrongTask<String> task) {
            // Only a non-null returned xid changes items. A null result leaves items as it was.
            if (emotionXid != null) {
               JBLog.debug(LOG_TAG, "EmotionDeletion handleResult() : emotion_xid = %s", emotionXid);

               if (event.emotions != null
                       && event.emotions.items != null) {
                  event.emotions.items.clear();
               }

               // items is rebuilt from the side lists in positive-then-negative order before your
               // entry is looked for.
               if (positiveEmotions != null && positiveEmotions.size() > 0) {
                  for (Emotion emotion : positiveEmotions) {
                     event.emotions.items.add(emotion);
                  }
               }

               if (negativeEmotions != null && negativeEmotions.size() > 0) {
                  for (Emotion emotion : negativeEmotions) {
                     event.emotions.items.add(emotion);
                  }
               }

               if (event.emotions != null
                       && event.emotions.items != null) {
                  final int length = event.emotions.items.size();
                  if (length > 0) {
                     String currentXid = User.getCurrent().xid;

                     ArrayList<Emotion> emotions = event.emotions.items;

                     // Only the first entry with your user xid is removed, and the loop stops
                     // there. The side lists keep their own copy.
                     for (int i = 0; i < length; i++) {
                        if (currentXid.equals(emotions.get(i).user.xid)) {
                           event.emotions.items.remove(i);
                           break;
                        }
                     }
                  }
               }
            }
         }
      });

      JBLog.debug(LOG_TAG, "deleteEmotion() : emotion_xid = %s", emotion_xid);
      deleteEmotion.enqueue();
   }

   /**
    * Drops the bitmaps in kx and kD and the backgrounds of kd, kf, kc and kC, then the Go and Gm
    * images. The next bind sets backgrounds again only for the types that use them.
    */
   public void releaseViews() {
      ((ImageView) findViewById(R.id.kx)).setImageBitmap(null);
      ((ImageView) findViewById(R.id.kD)).setImageBitmap(null);
      findViewById(R.id.kd).setBackground(null);
      findViewById(R.id.kf).setBackground(null);
      findViewById(R.id.kc).setBackground(null);
      findViewById(R.id.kC).setBackground(null);
      clearImages();
   }

   /**
    * Hides jP. Nothing in this class makes it visible again, so a later bind does not bring the
    * header back.
    */
   public void hideHeader() {
      findViewById(R.id.jP).setVisibility(View.GONE);
   }

   /**
    * A non-null item shows MD and ML, sets the insight with false as its second argument, writes
    * qT's time, and wires qJ to openInsightAction. A null item hides MD. Most bind methods call
    * this last, so its MD choice is the one that stays.
    */
   private void bindInsight(final Score.InsightItem item) {
      final InsightItemView insightItemView = (InsightItemView) findViewById(R.id.ML);
      if(item != null) {
         showSubLayout();
         insightItemView.setVisibility(View.VISIBLE);
         insightItemView.setInsight(item, false);
         bindTimeQt();


         // The click handler captures insightItemView, the view found at bind time.
         insightItemView.findViewById(R.id.qJ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               JBLog.debug(LOG_TAG, "showOrHideSmartCoach()");
               insightItemView.openInsightAction();
            }
         });
      } else {
         // Also hides anything else shown inside MD, such as a smart-coach question, when the
         // insight is null.
         hideSubLayout();
      }
   }


   /**
    * What gets refreshed depends on the context's type. In a HomeFragmentActivity, the attached
    * fragment is refreshed if it is an InspireFragment or a ProfileFragment. In a
    * ProfileFragmentActivity, its profile fragment is refreshed. Any other context does nothing.
    */
   private void refreshFeed() {
      JBLog.debug(LOG_TAG, "refreshFeed()");
      // The fragment is looked up when this runs, so the refresh reaches whichever fragment is
      // attached at that moment.
      if(getContext() instanceof HomeFragmentActivity) {
         Fragment fragment = ((HomeFragmentActivity) getContext()).findAttachedFragment();
         if (fragment != null && (fragment instanceof InspireFragment)) {
            ((InspireFragment) fragment).refreshFeeds();
         } else if (fragment != null && fragment instanceof ProfileFragment) {
            ((ProfileFragment) fragment).refreshProfileList();
         }
      } else if(getContext() instanceof ProfileFragmentActivity) {
         ProfileFragment fragment = ((ProfileFragmentActivity) getContext()).getProfileFragment();
         if(fragment != null) {
            fragment.refreshProfileList();
         }
      }
   }

   /**
    * The parameter is named hide: true makes uE INVISIBLE and false makes it VISIBLE.
    */
   public void setSpinnerVisible(boolean hide) {
      if (hide)
         findViewById(R.id.uE).setVisibility(View.INVISIBLE);
      else
         findViewById(R.id.uE).setVisibility(View.VISIBLE);
   }

   /**
    * false hides hb. true shows it and writes TT only when both the timestamp and the timezone are
    * non-null, otherwise leaving TT's previous text.
    */
   public void showTimestamp(boolean show, Long timestamp, String timezone){
      final View timestampView = findViewById(R.id.hb);
      if(show){
         timestampView.setVisibility(View.VISIBLE);
         // Utils.formatRelativeDay turns the timestamp into a day label in the given timezone.
         if (!(timestamp == null) && !(timezone == null)) {
            TextView timestampText = ((TextView)findViewById(R.id.TT));
            WidgetUtil.applyCustomFont(timestampText);
            timestampText.setText(Utils.formatRelativeDay(timestamp, timezone, getContext()));
         }
      } else {
         timestampView.setVisibility(View.GONE);
      }

   }
}
