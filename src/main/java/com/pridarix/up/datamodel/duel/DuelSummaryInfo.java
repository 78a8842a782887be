package com.pridarix.up.datamodel.duel;

import com.pridarix.framework.utils.JBLog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * This class encapsulates interpreting the details of the duel summary.  It is responsible for
 * answering questions about which scores applied when and to whom, and which comments exist.
 */
public class DuelSummaryInfo {

    private DuelDetails mDetails;
    private Duel mDuel;

    // reusable search information for faster queries against player scores
    private DuelDetails.PlayerScore seekScore = new DuelDetails.PlayerScore();
    /**
     * One time-ordered tree per player xid, rebuilt on each processDetails call.
     */
    private HashMap<String, TreeSet<DuelDetails.PlayerScore>> mScoreTrees;

    public DuelSummaryInfo(Duel duel) {
        this.mScoreTrees = new HashMap<String, TreeSet<DuelDetails.PlayerScore>>();
        this.mDuel = duel;
    }

    /**
     * Replaces any earlier details and all score trees.
     */
    public void processDetails(DuelDetails details) {
        this.mDetails = details;

        /* process the scores as they come in */
        processPlayerScores();
    }

    public int getMyScore(long time) {
        return getScoreForPlayer(mDuel.getPlayer(), time);
    }

    public int getOpponentScore(long time) {
        return getScoreForPlayer(mDuel.getOpponent(), time);
    }

    /**
     * Calls must not overlap, because seekScore is shared between them.
     */
    private int getScoreForPlayer(final DuelPlayer player, long time) {
        if (mDetails == null) {
            // Before any details arrive, the duel's own stored score is used.
            return player.score;
        } else {
            // see which time bucket this score belongs in (it might be up to the last one)
            seekScore.time = time;

            TreeSet<DuelDetails.PlayerScore> playerTree = mScoreTrees.get(player.xid);
            // The latest score at or before the given time is used. For scores 3 at time 10 and 5
            // at time 20, time 15 gives 3, time 25 gives 5, and time 5 gives 0. The details must
            // hold scores for this player's xid.
            DuelDetails.PlayerScore activeScore = playerTree.floor(seekScore);
            return (activeScore != null) ? activeScore.score : 0;
        }
    }

    /**
     * Goes through the player scores and sorts them into list that are optimized for searching so
     * we know what the right score is to display at the current time.
     */
    private void processPlayerScores() {
        // Cleared first so players absent from new details do not keep stale trees.
        this.mScoreTrees.clear();
        DuelScoreComparator scoreComparator = new DuelScoreComparator();

        // player_scores must not be null here.
        for (DuelDetails.DuelPlayerScores pscore : mDetails.player_scores) {
            TreeSet<DuelDetails.PlayerScore> scores = new TreeSet<DuelDetails.PlayerScore>(scoreComparator);
            // Scores with equal times compare as equal, so only the first one added is kept.
            scores.addAll(Arrays.asList(pscore.scores));

            // put the score list into the map
            this.mScoreTrees.put(pscore.xid, scores);
        }

        JBLog.debug("DuelSummaryInfo", "Player scores have been loaded for " + mScoreTrees.size() + " players.");
    }

    /**
     * Returns all the comments for a given player or null if there are no comments associated
     * with that player.
     *
     * @param xid - player xid
     * @return player comments, or null if none match the xid
     */
    public DuelDetails.DuelPlayerComments getPlayerComments(String xid) {
        // Requires processDetails to have been called with non-null player_comments. Unlike
        // getPlayerScores, the xid match ignores case.
        for (DuelDetails.DuelPlayerComments comments : mDetails.player_comments) {
            if (comments.xid.equalsIgnoreCase(xid)) {
                return comments;
            }
        }
        return null;
    }

    /**
     * Returns true if any player of the duel has any comments.
     */
    public boolean hasComments() {
        if (mDetails == null || mDetails.player_comments == null) {
            return false;
        }

        for (DuelDetails.DuelPlayerComments comments : mDetails.player_comments) {
            // Each entry's comments array must not be null.
            if (comments.comments.length > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Orders scores by ascending time.
     */
    public static class DuelScoreComparator implements Comparator<DuelDetails.PlayerScore> {
        @Override
        public int compare(DuelDetails.PlayerScore lhs, DuelDetails.PlayerScore rhs) {
            return (int)(lhs.time - rhs.time);
        }
    }
}
