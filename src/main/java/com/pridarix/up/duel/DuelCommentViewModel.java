package com.pridarix.up.duel;

import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelComment;
import com.pridarix.up.datamodel.duel.DuelPlayer;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Describes the data required for a specific duel comment and its parent duel.
 */
public class DuelCommentViewModel implements Serializable {

	/**
	 * Serializable: every field, including Duel and DuelPlayer, must be serializable too for an
	 * instance to be written.
	 */
	private final Duel duel;
	private final String commentXid;
	private final DuelPlayer player;
	private final DuelPlayer opponent;
	private HashMap<String, String> playerImages = new HashMap<String, String>();

	public DuelCommentViewModel(Duel duel, String commentXid) {
		this.duel = duel;
		this.commentXid = commentXid;

		player = duel.getPlayer();
		opponent = duel.getOpponent();

		// Create map of player images.
		for (DuelPlayer p : duel.players) {
			playerImages.put(p.xid, p.image);
		}
	}

	/**
	 * Returns true if the passed in xid is that of the current player in this
	 * duel.
	 * 
	 * @param playerXid The xid to test equality to the current player.
	 * @return True if the playerXid passed in is the xid of the current player.
	 */
	public boolean isPlayerXid(String playerXid) {
		// Case-sensitive comparison. Returns false for a null argument.
		return player.xid.equals(playerXid);
	}

	/**
	 * Returns the image URL for a player. If player not found,
	 * returns null.
	 */
	public String getPlayerImage(String playerXid) {
		return playerImages.get(playerXid);
	}

	/**
	 * Returns true if the logged in participant is one of the
	 * players allowed to make a comment on.
	 */
	public boolean canComment() {
		return player.isMe();
	}
	
	public String getCommentXid() {
		return commentXid;
	}
	
	public String getDuelXid() {
		return duel.xid;
	}
	
	/**
	 * Creates a new DuelComment object with the provided message and
	 * default parameters.  Note that this method does not perform a POST!
	 */
	public DuelComment createComment(String message) {
		// Callers should check canComment first, because this throws instead of returning null.
		if (!canComment()) {
			throw new RuntimeException("You cannot comment on a duel that you are not in.");
		}
		
		DuelComment dc = new DuelComment();
		dc.match_xid = duel.xid;
		dc.player_xid = player.xid;
		dc.message = message;
		// Whole seconds since the epoch, truncated. For example, 5,999 ms becomes 5.
		dc.time_created = System.currentTimeMillis() / 1000L;
		return dc;
	}
}
