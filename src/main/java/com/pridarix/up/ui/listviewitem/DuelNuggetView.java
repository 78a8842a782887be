/*
 * Builds a fixed-height row view for one two-player duel event, showing each player's score and
 * avatar, a bar whose height reflects the standings, and a summary line. Every constructor records
 * the current user's xid and then calls bindEvent. bindEvent inflates the layout, looks up the
 * child views, arranges the two players so that a taking-part current user sits on the left, and
 * fills in the views. getStatusText derives a separate status message from the same arranged
 * players and the duel's status string.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.feed.DuelEvent;
import com.pridarix.up.utils.ImageUtils;

public class DuelNuggetView extends RelativeLayout
{

    private static final String TAG = "DuelNuggetView";
    /**
     * In an active duel, a score gap of at most this many points counts as a tie; for example,
     * 5100 against 5000 is a tie, while 5101 against 5000 is a lead.
     */
    private static final int TIE_THRESHOLD = 100;

    /**
     * Assigned in every constructor before bindEvent runs, because bindEvent reads it both to
     * decide whether the user is in the duel and to order the players.
     */
    private final String currentUserXid;

    private TextView player1ScoreText;
    private ImageView leftAvatar;
    private View leftBar;
    private TextView player2ScoreText;
    private ImageView rightAvatar;
    private View rightBar;
    private TextView summaryText;

    private Duel details;
    private boolean userInDuel;

    private PlayerData leftPlayer;
    private PlayerData rightPlayer;

    public DuelNuggetView(DuelEvent event, final Context context) {
        super(context);
        currentUserXid = User.getCurrent().xid;
        bindEvent(event);
    }

    public DuelNuggetView(DuelEvent event, final Context context, final AttributeSet attrs)
    {
        super(context,attrs);
        currentUserXid = User.getCurrent().xid;
        bindEvent(event);
    }

    public DuelNuggetView(DuelEvent event, final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context,attrs,defStyle);
        currentUserXid = User.getCurrent().xid;
        bindEvent(event);
    }

    private void bindEvent(final DuelEvent event) {
        details = event.details;
        // Only the first two entries of players are examined, so the duel is expected to list at
        // least two.
        userInDuel = currentUserXid.equals(details.players.get(0).xid) || currentUserXid.equals(details.players.get(1).xid);
        // The steps run in this order because findViews needs the inflated layout, and populate
        // reads both the view fields and the PlayerData built just before it.
        inflate(getContext(), R.layout.bs, this);
        findViews();
        buildPlayers();
        populate();

        // The height is forced to 420 pixels whether or not layout params already exist.
        if (getLayoutParams() == null)
        {
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 210 * 2));
        }
        else getLayoutParams().height = 210 * 2;
    }

    private void findViews()
    {
        player1ScoreText    = (TextView)findViewById(R.id.uQ);
        leftAvatar          = (ImageView)findViewById(R.id.uP);
        leftBar             = findViewById(R.id.uN);
        player2ScoreText    = (TextView)findViewById(R.id.zh);
        rightAvatar         = (ImageView)findViewById(R.id.zg);
        rightBar            = findViewById(R.id.CT);
        summaryText         = (TextView)findViewById(R.id.hz);
    }

    private void populate() {
        player1ScoreText.setText(Integer.toString(leftPlayer.score));
        player2ScoreText.setText(Integer.toString(rightPlayer.score));
        ImageUtils.loadImage(getContext(), leftPlayer.imageUri, leftAvatar);
        ImageUtils.loadImage(getContext(), rightPlayer.imageUri, rightAvatar);
        // Each bar starts at 135 for a positive score and at 99 otherwise, then the strict
        // leader's bar is raised to 201; equal scores keep both base heights. Example: 300 against
        // 0 gives 201 on the left and 99 on the right.
        leftBar.getLayoutParams().height = leftPlayer.score > 0 ? 135 : 99;
        rightBar.getLayoutParams().height =  rightPlayer.score > 0 ? 135 : 99;
        if (leftPlayer.score > rightPlayer.score) {
            leftBar.getLayoutParams().height = 201;
        } else if (rightPlayer.score > leftPlayer.score) {
            rightBar.getLayoutParams().height = 201;
        }

        setSummaryText();

    }

    public String getStatusText() {
        String alternateText;
        boolean inProgress;
        String duelStatus = details.status;
        inProgress = duelStatus.equalsIgnoreCase("active");
        boolean isInactive = duelStatus.equalsIgnoreCase(Duel.Status.ENDED.toString());
        // Because a taking-part current user is always placed on the left, a positive diff means
        // that user leads whenever userInDuel is true.
        int diff = leftPlayer.score - rightPlayer.score;
        // close scores of an active duel count as a tie
        if (inProgress && Math.abs(diff) <= TIE_THRESHOLD) {
            diff = 0;
        }

        // A participant's message names the opponent only when behind, while an onlooker's message
        // names whichever player leads. A status that is neither active nor ended takes the
        // non-active strings.
        if (userInDuel) {
            if (diff > 0)
                alternateText = getContext().getString(inProgress ? R.string.yz : R.string.yG);
            else if (diff < 0)
                alternateText = getContext().getString(inProgress ? R.string.yr : R.string.ys, rightPlayer.firstName);
            else
                alternateText = getContext().getString(inProgress ? R.string.yb : R.string.yd);
        } else {
            if (diff > 0)
                alternateText = getContext().getString(inProgress ? R.string.yr : R.string.ys, leftPlayer.firstName);
            else if (diff < 0)
                alternateText = getContext().getString(inProgress ? R.string.yr : R.string.ys, rightPlayer.firstName);
            else
                alternateText = getContext().getString(inProgress ? R.string.yb : R.string.yd);
        }
        // In an ended duel, a cancelled player overrides the score message; the right player is
        // checked last, so if both cancelled, the right player's message wins.
        if (isInactive) {
            if (leftPlayer.isCancelled()) {
                alternateText = userInDuel ? getContext().getString(R.string.yF) :
                        getContext().getString(R.string.yq, leftPlayer.firstName);
            }
            if (rightPlayer.isCancelled()) {
                alternateText = getContext().getString(R.string.yq, rightPlayer.firstName);
            }
        }

        return alternateText;
    }

    private void setSummaryText() {
        // A participant's summary names only the opponent, who always sits on the right; an
        // onlooker's summary names both players.
        String text = userInDuel ? getContext().getString(R.string.BU, rightPlayer.firstName) :
                getContext().getString(R.string.Ad, leftPlayer.firstName, rightPlayer.firstName);
        summaryText.setText(text);
    }

    private void buildPlayers() {
        // Copies the first two players into immutable PlayerData, casting last_updated_time to
        // int.
        PlayerData p1 = new PlayerData(
                details.players.get(0).xid,
                details.players.get(0).first,
                details.players.get(0).image,
                details.players.get(0).status,
                details.players.get(0).score,
                (int) details.players.get(0).last_updated_time);
        PlayerData p2 = new PlayerData(
                details.players.get(1).xid,
                details.players.get(1).first,
                details.players.get(1).image,
                details.players.get(1).status,
                details.players.get(1).score,
                (int) details.players.get(1).last_updated_time);

        // only flip the sides for the current user if he is in the duel
        if (userInDuel && !currentUserXid.equals(p1.xid)) {
            // This puts the current user on the left whenever they take part, while onlookers see
            // the duel's own order.
            leftPlayer = p2;
            rightPlayer = p1;
        } else {
            leftPlayer = p1;
            rightPlayer = p2;
        }
    }

    // clears the images of both avatars
    public void clearAvatars() {
        leftAvatar.setImageBitmap(null);
        rightAvatar.setImageBitmap(null);
    }

    private static class PlayerData {
        public final String xid;
        public final String firstName;
        public final String imageUri;
        public final String status;
        public final int score;
        public final int updatedTime;

        public PlayerData(String xid, String firstName, String imageUri, String status, int score, int updatedTime) {
            this.xid = xid;
            this.firstName = firstName;
            this.imageUri = imageUri;
            this.status = status;
            this.score = score;
            this.updatedTime = updatedTime;
        }

        /**
         * A null status counts as not cancelled, and the comparison ignores case.
         */
        public boolean isCancelled() {
            return status == null ? false : status.equalsIgnoreCase(Duel.Status.CANCELLED.toString());
        }
    }
}
