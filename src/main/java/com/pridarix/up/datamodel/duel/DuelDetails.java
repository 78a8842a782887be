/*
 * Holds one duel's per-player scores over time and its per-player and per-user comments, with a
 * lookup for one player's score list.
 */
package com.pridarix.up.datamodel.duel;

public class DuelDetails {

    public DuelPlayerScores[] player_scores;
    public DuelPlayerComments[] player_comments;
    public DuelUserComments[] user_comments;

    public static class DuelUserComments {
        public String xid;
        public DuelComment comments[];
    }

    /**
     * The timed scores reported for one player.
     */
    public static class DuelPlayerScores {

        public String xid;
        public PlayerScore[] scores;
    }

    public static class PlayerScore {
        public int score;
        public long time;
    }

    /**
     * The comments that are associated with a player.
     */
    public static class DuelPlayerComments {
        public String xid;
        public DuelComment comments[];
    }

    /**
     * Scans player_scores in order and returns the first entry whose xid matches. It returns null
     * when the array is null or no xid matches.
     */
    public PlayerScore[] getPlayerScores(String playerXid) {
        if (player_scores == null) {
            return null;
        }

        for (DuelPlayerScores ps : player_scores) {
            if (playerXid.equals(ps.xid)) {
                return ps.scores;
            }
        }
        return null;

    }

}
