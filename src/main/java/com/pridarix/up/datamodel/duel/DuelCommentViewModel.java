/*
 * Holds what a comment list needs to know about one duel: which player sits on the left, each
 * player's image and which comment is selected. The constructor puts the duel's own player on the
 * left and the opponent on the right. It also indexes image URLs by xid, so rows need no scan of
 * the players.
 */
package com.pridarix.up.datamodel.duel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Encapsulates dynamic state needed by the views in order to properly display information
 * about comments.
 */
public class DuelCommentViewModel implements Serializable {

    private final Duel mDuel;
    private final DuelPlayer mLeftPlayer;
    private final DuelPlayer mRightPlayer;
    private final String     mSelectedCommentXid;

    /**
     * Maps player xid to image URL; if an xid repeats, the image of the later player in
     * duel.players is kept.
     */
    private HashMap<String, String> mPlayerXidImages = new HashMap<String, String>();

    public DuelCommentViewModel(Duel duel, String selectedComment) {
        this.mDuel = duel;
        this.mSelectedCommentXid = selectedComment;

        this.mLeftPlayer = mDuel.getPlayer();
        this.mRightPlayer = mDuel.getOpponent();

        // preload the image urls for the comments
        for (DuelPlayer p : duel.players ) {
            mPlayerXidImages.put(p.xid, p.image);
        }

    }

    public boolean isShowOnLeft(String playerXid) {
        return mLeftPlayer.xid.equals(playerXid);
    }

    public String getPlayerImage(String playerXid) {
        return mPlayerXidImages.get(playerXid);
    }

    public boolean isMyDuel() {
        return mLeftPlayer.isMe();
    }

    public String getSelectedCommentXid() {
        return mSelectedCommentXid;
    }

    public String getMatchXid() {
        return mDuel.xid;
    }

    /**
     * Only the left player may write a comment. time_created is in whole seconds, so 5,999 ms
     * becomes 5.
     */
    public DuelComment createNewComment(String msg) {
        if (!isMyDuel()) {
            throw new RuntimeException("You cannot comment on a duel that you are not in.");
        }
        DuelComment comment = new DuelComment();
        comment.match_xid = mDuel.xid;
        comment.player_xid = mLeftPlayer.xid;
        comment.message = msg;
        comment.time_created = System.currentTimeMillis() / 1000;

        return comment;
    }
}
