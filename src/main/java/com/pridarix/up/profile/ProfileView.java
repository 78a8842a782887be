/*
 * Shows a user's profile as a ListView whose first row is a ProfileHealthCreditView header sized
 * to the list's full height, followed by rows from the caller's adapter. setProfileAdapter must be
 * called before bindProfile or loadProfileImage, because it creates the header that those methods
 * fill with scores, name, member-since date, invite button state and mutual friends. The inner
 * header class reads the outer list's userXid and click listeners. Its invite button therefore
 * sends a team invitation for that user, and its other buttons forward clicks to listeners set on
 * the list. Touches restore animated feed nugget rows, and updateInsightViews walks a view tree to
 * report visible insight items.
 */
package com.pridarix.up.profile;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.ImageRequest;
import com.pridarix.up.api.TeamInvitationTask;
import com.pridarix.up.datamodel.Profile;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.ui.listviewitem.FeedNuggetView;
import com.pridarix.up.ui.listviewitem.ShowMoreItemView;
import com.pridarix.up.utils.ScoreCalculator;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProfileView extends ListView implements AbsListView.RecyclerListener {

    /**
     * Xid of the profile's user; the header's invite listener sends it with the team invitation
     * request, so it must be set before the invite button can be tapped.
     */
    private String userXid;

    ProfileHealthCreditView healthCreditView;

    private OnClickListener creditClickListener = null;

    private OnClickListener showMoreClickListener = null;


    /************************** Constructor ***************************/

    public ProfileView(Context context) {
        super(context);
        initView();
    }
    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // A cache hint of 0 is fully transparent, so the list draws no solid colour behind rows
        // while scrolling.
        setCacheColorHint(0);
        setDivider(null);
        setFadingEdgeLength(0);
        setDrawSelectorOnTop(true);

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Runs on every touch before the list handles it; returning false lets the list
                // still scroll and dispatch clicks.
                refreshNuggets();

                return false;
            }
        });
    }

    /**
     * Calls restoreCardAnimated on each FeedNuggetView currently attached as a child; rows
     * scrolled off screen are not children and are skipped.
     */
    public void refreshNuggets() {
        if(this != null) {

            for (int i = 0; i < this.getChildCount(); i++) {
                View view = this.getChildAt(i);
                if (view != null && view instanceof FeedNuggetView) {
                    FeedNuggetView nuggetView = (FeedNuggetView) view;
                    nuggetView.restoreCardAnimated();
                }
            }
        }
    }

    /************************** Property ***************************/

    public void setUserXid(String userXid) {
        this.userXid = userXid;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // As a RecyclerListener callback, only FeedNuggetView rows release their inner views when
        // moved to the scrap heap; other row types are left as they are.
        if(view instanceof FeedNuggetView) {
            FeedNuggetView nuggetView = (FeedNuggetView) view;
            nuggetView.releaseViews();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    public void setProfileAdapter(BaseAdapter profileAdapter) {
        // Each call builds and adds a new header and replaces healthCreditView, so calling it
        // twice leaves two headers in the list.
        healthCreditView = new ProfileHealthCreditView(getContext());
        // The header is added before the adapter is set, because older ListView versions reject
        // addHeaderView after setAdapter.
        this.addHeaderView(healthCreditView);
        super.setAdapter(profileAdapter);


        View showMoreView = healthCreditView.findViewById(R.id.mutual_friends_view);
        showMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks on the mutual friends row are reported with this list as the source view;
                // with no listener set they are ignored.
                if (showMoreClickListener != null)
                    showMoreClickListener.onClick(ProfileView.this);
            }
        });


    }

    public void setCreditClickListener(OnClickListener listener) {
        creditClickListener = listener;
    }

    public void setShowMoreClickListener(OnClickListener listener) {
        showMoreClickListener = listener;
    }

    /**
     * Fills the header from profile; setProfileAdapter must have run first, because
     * healthCreditView is dereferenced below without a check.
     */
    public void bindProfile(Profile profile) {

        ScoreCalculator.Overall overall;

        // create placeholders for unloaded data.
        if(profile == null) {
            // The placeholder takes the stored Score for UserEventsSync.getDatefordaysback(0) and
            // User.getCurrent(), so a null profile shows that user's figures.
            Score score = Score.getScore(UserEventsSync.getDatefordaysback(0));
            overall = new ScoreCalculator.Overall(score);
            profile = new Profile();
            profile.user = User.getCurrent();
        } else {
            overall = new ScoreCalculator.Overall(profile.score);
        }

        // if the sleep goal is reached show the reached view, else show the number
        if (overall.sleep.isGoalReached()) {
            this.findViewById(R.id.sleep_goal_reached).setVisibility(View.VISIBLE);
            this.findViewById(R.id.sleep_score_layout).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.sleep_goal_reached).setVisibility(View.GONE);
            this.findViewById(R.id.sleep_score_layout).setVisibility(View.VISIBLE);
            ((TextView)this.findViewById(R.id.sleep_score_text)).setText(String.valueOf(overall.sleep.getScore()));
        }

        // if the move goal is reached show the reached view, else show the number
        if (overall.move.isGoalReached()) {
            this.findViewById(R.id.move_goal_reached).setVisibility(View.VISIBLE);
            this.findViewById(R.id.move_score_layout).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.move_goal_reached).setVisibility(View.GONE);
            this.findViewById(R.id.move_score_layout).setVisibility(View.VISIBLE);
            ((TextView)this.findViewById(R.id.move_score_text)).setText(String.valueOf(overall.move.getScore()));
        }

        // show name
        User user = profile.user;

        ((TextView)this.findViewById(R.id.profile_name)).setText(user.name);

        // A null up_member_since counts as 0; zero makes the line INVISIBLE rather than GONE, so
        // its space in the header stays.
        long up_member_since = (user.up_member_since == null) ? 0 : user.up_member_since;
        if (up_member_since != 0) {
            // The value is treated as seconds and Date takes milliseconds, so 1,400,000,000
            // becomes 1,400,000,000,000.
            Date up_member_since_date = new Date(up_member_since * 1000);

            // The pattern uses the default locale, so month names follow the device language.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
            String formattedDate = format.format(up_member_since_date);

            String member_since_text = getContext().getString(R.string.member_since_format , formattedDate);

            ((TextView)this.findViewById(R.id.member_since)).setText(member_since_text);
            ((TextView)this.findViewById(R.id.member_since)).setVisibility(View.VISIBLE);
        }
        else
            ((TextView)this.findViewById(R.id.member_since)).setVisibility(View.INVISIBLE);

        // show invite button
        healthCreditView.updateInviteButton(profile.user.friendShipStatus(), profile.user.primary_team_xid);

        //if mutual friends
        if(profile.user.friendShipStatus() != 1) {
            // Status 1 shows the own-profile view instead. Mutual friends are therefore filled in
            // only for other statuses, and only when the items list is present.
            if (profile.mutual_friends != null && profile.mutual_friends.items !=null) {
                ShowMoreItemView showMoreItemView = (ShowMoreItemView) this.findViewById(R.id.mutual_friends_view);
                showMoreItemView.showFriends(profile.mutual_friends.items);
            }
        }


    }

    /************************** Load Profile  ***************************/


    public void loadProfileImage(Profile profile) {
        /* load image */
        if(profile == null)
            return;
        // profile.score.user_metrics and profile.user are read without checks, so both must be
        // present. The female or male default drawable is passed to ImageRequest.setImage together
        // with the adjusted URL.
        ImageView profileImageView = (ImageView)this.findViewById(R.id.profile_image);
        int defaultResourceId = profile.score.user_metrics.isFemale() ? R.drawable.default_profile_female : R.drawable.default_profile_male;
        String imgUrl = profile.user.image;
        ImageRequest.setImage(
                Utils.getModdedImageUrl(imgUrl),
                profileImageView,
                defaultResourceId
        );

        healthCreditView.invalidate();
    }

    public void clearProfileImage() {
        ImageView profileImageView = (ImageView)this.findViewById(R.id.profile_image);
        // Leaves the view empty rather than showing a default drawable.
        profileImageView.setImageDrawable(null);
    }


    /**
     * Non-static inner class: each instance belongs to a ProfileView and reads its size, userXid
     * and click listeners.
     */
    public class ProfileHealthCreditView extends RelativeLayout {

        private static final String logTag = "armstrong.profile.ProfileHealthCreditView";

        View contentView = null;

        public ProfileHealthCreditView(Context ctx) {
            super(ctx);
            inflateContent();
        }

        public ProfileHealthCreditView(Context ctx, AttributeSet attrs) {
            super(ctx, attrs);
            inflateContent();
        }


        private void inflateContent() {
            // The layout is inflated with this view as its parent, which is why ids such as
            // invite_button are looked up through this view's findViewById.
            contentView = WidgetUtil.inflateWithFont(getContext(), R.layout.profile_health_credit, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // the header fills the whole list height
            int height = ProfileView.this.getHeight();
            // The header takes the list's current size instead of the offered specs.
            // super.onMeasure then measures the children against exactly that height and sets the
            // final size. Before the list has been laid out, getHeight returns 0.
            setMeasuredDimension(ProfileView.this.getWidth(),
                    height);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        }

        View.OnClickListener inviteClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                JBLog.debug(logTag, "Invite to team request");

                // The request targets the outer list's userXid as it stands when the button is
                // tapped.
                TeamInvitationTask.RequestTeamInvitation requestTeamInvitation =
                        new TeamInvitationTask.RequestTeamInvitation(getContext(), userXid);


                requestTeamInvitation.setListener(new TaskHandler(getContext()) {
                    @Override
                    public void handleResult(Object result, ArmstrongTask task) {
                        // The result arrives as Object and is cast to String, so a result of any
                        // other type would throw here.
                        onResult((String)result, task);
                    }

                    public void onResult(String result, ArmstrongTask<String> task) {
                        // A null result, or a response whose meta.code is not 200, leaves the
                        // button and its listener unchanged so it can be tapped again.
                        if (result != null) {

                            JBLog.debug(logTag, "OnTeaminvitation request"+result);
                            Response res = Response.getBuilder(Object.class).createFromJson(result);

                            if(res.meta.code == 200){
                                // Switches to state 3, which disables the button and removes its
                                // listener, so the invitation cannot be sent twice from this
                                // button.
                                updateInviteButton(3,null);
                            }
                        }
                    }
                });

                requestTeamInvitation.enqueue();

            }
        };
        View.OnClickListener forwardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the click with the ProfileView as the source view, not the button;
                // nothing happens when no listener is set.
                if (creditClickListener != null)
                    creditClickListener.onClick(ProfileView.this);
            }
        };
        /**
         * friendship 1 shows the own-profile view and hides mutual friends and the invite button;
         * every other value shows mutual friends and a visible invite button. Value 3 greys and
         * disables it, 4 forwards clicks and stores buddyXid as its tag, and 2 sends an
         * invitation. Any other value only resets the text colour and keeps the previous text and
         * listener.
         */
        private void updateInviteButton(int friendship, String buddyXid) {
            if (friendship == 1) {
                this.findViewById(R.id.mutual_friends_view).setVisibility(View.GONE);
                this.findViewById(R.id.own_profile_view).setVisibility(View.VISIBLE);
                // INVISIBLE keeps the button's space in the header layout.
                this.findViewById(R.id.invite_button).setVisibility(View.INVISIBLE);

            } else {

                this.findViewById(R.id.mutual_friends_view).setVisibility(View.VISIBLE);
                this.findViewById(R.id.own_profile_view).setVisibility(View.GONE);

                Button inviteButton = (Button)this.findViewById(R.id.invite_button);
                // White is set first and case 3 overrides it with grey, so leaving state 3 brings
                // back the normal colour.
                inviteButton.setTextColor(Color.WHITE);
                if (friendship == 3) {
                    inviteButton.setText("+  " + getContext().getText(R.string.team_invite_sent));
                    inviteButton.setTextColor(Color.rgb(200, 200, 200));
                    inviteButton.setEnabled(false);
                    inviteButton.setOnClickListener(null);
                } else if(friendship == 4){
                    inviteButton.setText("+  " + getContext().getText(R.string.team_friend_action));
                    inviteButton.setEnabled(true);
                    inviteButton.setOnClickListener(forwardClickListener);
                    inviteButton.setTag(buddyXid);

                }else if (friendship == 2) {
                    inviteButton.setText("+  " + getContext().getText(R.string.team_invite));
                    inviteButton.setOnClickListener(inviteClickListener);

                }
                inviteButton.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Searches depth first. A visible InsightItemView is reported with trackVisibility(this, true)
     * and its children are not visited. Any other ViewGroup is searched child by child, and plain
     * views are ignored.
     */
    public void updateInsightViews(View view) {

        if (view instanceof InsightItemView && view.getVisibility() == View.VISIBLE)
            ((InsightItemView) view).trackVisibility(this, true);
        else if(view instanceof ViewGroup){
            ViewGroup group = (ViewGroup) view;
            for(int i = 0; i < group.getChildCount(); i++){
                updateInsightViews(group.getChildAt(i));
            }
        }



    }

}
