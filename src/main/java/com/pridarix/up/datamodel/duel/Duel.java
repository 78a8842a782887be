/*
 * Holds one duel between players as parsed and parcelled data, and derives from it the
 * viewer-relative player and opponent, the outcome, the status and the timing. getPlayer and
 * getOpponent resolve sides against the current user by uid and cache the result. getWinStatus,
 * the time getters and getCloseOutTime all read those cached sides. Times are in seconds, and
 * getMatchTime shifts system time by timeAdjustment. Call setCurrentUser and sortPlayers before
 * the first getPlayer or getOpponent, because the cached sides are not recomputed afterwards.
 */
package com.pridarix.up.datamodel.duel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Bean class for Duel */
public class Duel implements Parcelable {

    protected static final String TAG = Duel.class.getSimpleName();

    public static final String PRIVACY_PRIVATE = "private";

    /** Comparator to sort duels by close-out time */
    public static Comparator<Duel> SORT_CLOSEOUT_TIME = new Comparator<Duel>() {
        @Override
        public int compare(Duel d1, Duel d2) {
            long t1 = d1.getCloseOutTime();
            long t2 = d2.getCloseOutTime();
            return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
        }
    };
    public int length_minutes;
    public String type;
    public List<DuelPlayer> players = new ArrayList<DuelPlayer>();
    public List<DuelInvite> match_invites = new ArrayList<DuelInvite>();
    public String privacy;
    public String xid;
    public String status;
    public User mCurrentUser;
    private DuelPlayer mPlayer;
    private DuelPlayer mOpponent;
    /** The amount of time in seconds to subtract from system time in order to get the match time */
    private long timeAdjustment = 0;

    public Duel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. mCurrentUser and the cached
     * sides are not carried, so they are resolved again lazily on the new copy.
     */
    private Duel(Parcel in) {
        xid = in.readString();
        status = in.readString();
        type = in.readString();
        privacy = in.readString();
        length_minutes = in.readInt();
        players = in.createTypedArrayList(DuelPlayer.CREATOR);
        match_invites = in.createTypedArrayList(DuelInvite.CREATOR);
        timeAdjustment = in.readLong();
    }

    public DuelPlayer getOpponent() {
        // Resolved once and cached; later changes to players or to the current user do not reach
        // it.
        if (mOpponent == null) {
            if (isUserPlaying()) {
                String currentUserXid = getCurrentUser().xid;
                //Find the duel player that is not the user
                for (DuelPlayer duelPlayer : players) {
                    if (!duelPlayer.uid.equals(currentUserXid)) {
                        mOpponent = duelPlayer;
                    }
                }
                if (mOpponent == null) {
                    JBLog.warn(TAG, "Unable to find the opponent player in this duel: " + this);
                    // Reached when every player has the user's uid; the empty player keeps callers
                    // from getting null.
                    mOpponent = DuelPlayer.emptyPlayer();
                }
            } else {
                // Use the second player in the list
                if (players.size() > 1) {
                    // In the spectator case index 0 is the player and index 1 the opponent, so
                    // list order decides the sides.
                    mOpponent = players.get(1);
                } else {
                    JBLog.warn(TAG, "Unable to find the opponent player in this duel: " + this);
                    mOpponent = DuelPlayer.emptyPlayer();
                }

            }
        }
        return mOpponent;
    }

    private User getCurrentUser() {
        if (mCurrentUser == null) {
            // Loaded on first use unless setCurrentUser already supplied a user.
            mCurrentUser = User.getCurrent();
        }
        return mCurrentUser;
    }

    /**
     * Does not clear mPlayer or mOpponent, so a change made after they are cached leaves the sides
     * as they were.
     */
    public void setCurrentUser(User user) {
        mCurrentUser = user;

        // Propagate the new user to everyone in the duel
        for (DuelPlayer player : players) {
            player.setCurrentUser(user);
        }
    }

    public DuelPlayer getPlayer() {
        if (mPlayer == null) {
            if (isUserPlaying()) {
                // isUserPlaying has already found a matching uid, so the loop below always sets
                // mPlayer in this branch.
                String currentUserXid = getCurrentUser().xid;
                //Find the duel player that is the user
                for (DuelPlayer duelPlayer : players) {
                    if (duelPlayer.uid.equals(currentUserXid)) {
                        mPlayer = duelPlayer;
                    }
                }
            } else {
                // Use the first player in the list
                if (players.size() > 0) {
                    mPlayer = players.get(0);
                } else {
                    JBLog.warn(TAG, "Unable to find the player in this duel: " + this);
                    mPlayer = DuelPlayer.emptyPlayer();
                }
            }
        }
        return mPlayer;
    }

    /**
     * The outcome from the two sides: a side whose player status is cancelled surrendered,
     * otherwise the higher score wins and equal scores are a tie.
     */
    public WinStatus getWinStatus() {
        // The player's cancellation is checked first, so if both sides cancelled the result is
        // PLAYER_SURRENDERED. Example: scores 10 and 8 with neither side cancelled give
        // PLAYER_WON.
        DuelPlayer player = getPlayer();
        DuelPlayer opponent = getOpponent();
        if (player.getStatus() == DuelPlayerStatus.CANCELLED) {
            return WinStatus.PLAYER_SURRENDERED;
        }
        if (opponent.getStatus() == DuelPlayerStatus.CANCELLED) {
            return WinStatus.OPPONENT_SURRENDERED;
        }
        if (player.score > opponent.score) {
            return WinStatus.PLAYER_WON;
        }
        if (opponent.score > player.score) {
            return WinStatus.OPPONENT_WON;
        }
        return WinStatus.TIE;
    }

    /**
     * Matches on xid rather than uid and returns the first hit. It never returns null: a miss is
     * logged and yields an empty player.
     */
    public DuelPlayer findPlayer(String playerId) {
        DuelPlayer returnPlayer = null;

        for (DuelPlayer player : players) {
            if (player.xid.equals(playerId)) {
                returnPlayer = player;
                break;
            }
        }

        if (returnPlayer == null) {
            JBLog.warn(TAG, "Unable to find the player with id " + playerId + " in this duel: " + this);
            returnPlayer = DuelPlayer.emptyPlayer();
        }

        return returnPlayer;
    }

    /**
     * Sorts players in place by xid, lexicographically. For a spectator this fixes which entries
     * become player and opponent, provided it runs before they are cached.
     */
    public void sortPlayers() {
        Collections.sort(players, new Comparator<DuelPlayer>() {
            @Override
            public int compare(DuelPlayer d1, DuelPlayer d2) {
                return d1.xid.compareTo(d2.xid);
            }
        });
    }

    @Override
    public String toString() {
        return "Duel{" + "xid='" + xid + '\'' + ", status='" + status + '\'' + ", type='" + type + '\'' + ", privacy='" + privacy + '\''
                + ", length_minutes=" + length_minutes + ", players=" + players + ", match_invites=" + match_invites + ", mCurrentUser="
                + mCurrentUser + ", timeAdjustment=" + timeAdjustment + '}';
    }

    /**
     * Checks whether the current user is one of the players in this duel
     *
     * @return true if the current user is playing
     */
    private boolean isUserPlaying() {
        String currentUser = getCurrentUser().xid;
        //Find the duel player that is the user
        for (DuelPlayer duelPlayer : players) {
            if (duelPlayer.uid.equals(currentUser)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when no player reports isMe, including when players is empty.
     */
    public boolean isSpectating() {
        for (DuelPlayer duelPlayer : players) {
            if (duelPlayer.isMe()) {
                return false;
            }
        }

        return true;

    }

    private boolean isInGracePeriod() {
        // Only a raw status of active can be in grace. It becomes grace once the system clock
        // reaches the end time, which is in seconds and so is scaled to milliseconds.
        // timeAdjustment is not applied here.
        if (!"active".equals(status)) {
            return false;
        }
        long endTime = TimeUnit.SECONDS.toMillis(getMatchEndTime());
        long timeUntilEndOfMatch = endTime - System.currentTimeMillis();
        return timeUntilEndOfMatch <= 0;
    }

    /**
     * @return true if the duel just started, false otherwise
     */
    public boolean justStarted() {
        // Both scores must be at most 750. getStatus must also give ACTIVE, which excludes an
        // active duel that is past its end.
        return getStatus() == Status.ACTIVE && getPlayer().score <= 750 && getOpponent().score <= 750;
    }

    /**
     * Calculates the percent of time remaining in the duel
     *
     * @return the percent of time remaining between 0 and 1
     */
    public float getPercentRemaining() {
        return getPercentRemaining(getMatchTime());
    }

    /**
     * Example for ACTIVE: start 0, end 1000 and matchTimeNow 250 give 750 / 1000 = 0.75, and a
     * time past the end leaves 0. CANCELLED gives 1. ENDED gives 1 minus the played share of
     * length_minutes, so 720 of 1440 minutes gives 0.5. Every other status gives 0.
     */
    public float getPercentRemaining(long matchTimeNow) {
        final long matchStartTime = getMatchStartTime();

        float percentRemaining = 0;
        if (Status.ACTIVE == getStatus()) {
            long endTime = getMatchEndTime();
            if (matchTimeNow <= endTime) {
                percentRemaining = (float) (endTime - matchTimeNow) / (endTime - matchStartTime);
            }
        } else if (Status.CANCELLED == getStatus()) {
            percentRemaining = 1;
        } else if (Status.ENDED == getStatus()) {
            long actualMinutes = getActualMatchLengthMinutes();
            percentRemaining = (1 - (float) actualMinutes / length_minutes);
        }
        return percentRemaining;
    }

    /**
     * Get the current match time that players are performing against
     *
     * @return seconds
     */
    public long getMatchTime() {
        // System time in whole seconds minus the offset; 5000 s with timeAdjustment 60 gives 4940.
        return System.currentTimeMillis() / 1000 - timeAdjustment;
    }

    public Status getStatus() {
        // The grace period overrides the parsed status; unknown or null text maps to NONE.
        return isInGracePeriod() ? Status.GRACE_PERIOD : Status.fromCode(status);
    }

    public long getMatchEndTime() {
        // Pull from match invites if it is a matchmaking or cancelled match
        long end;
        // Compares the raw status text case-sensitively. Matchmaking and cancelled duels take the
        // first invite's expiration_time, so match_invites must not be empty for those statuses.
        if (Status.MATCHMAKING.status.equals(status) || Status.CANCELLED.status.equals(status)) {
            end = match_invites.get(0).expiration_time;
        } else {
            DuelPlayer player = getPlayer();
            DuelPlayer opponent = getOpponent();
            // A surrender ends the duel at the cancelling side's closeout_time, with the player
            // checked before the opponent. Otherwise the player's own end_time is used.
            if (player.getStatus() == DuelPlayerStatus.CANCELLED) {
                end = player.closeout_time;
            } else if (opponent.getStatus() == DuelPlayerStatus.CANCELLED) {
                end = opponent.closeout_time;
            } else {
                end = getPlayer().end_time;
            }
        }

        return end;
    }

    public long getMatchStartTime() {
        // Pull from match invites if it is a matchmaking or cancelled match
        long start;
        // Decides by getStatus, so the status text matches in any case. Matchmaking and cancelled
        // duels take the first invite's time_created.
        if (Status.MATCHMAKING.equals(getStatus()) || Status.CANCELLED.equals(getStatus())) {
            start = match_invites.get(0).time_created;
        } else {
            start = getPlayer().start_time;
        }
        return start;
    }

    public long getCloseOutTime() {
        long closeOutTime;
        // Picks the later of the two closeout_time values; on a tie the opponent's equal value is
        // returned.
        if (getPlayer().closeout_time > getOpponent().closeout_time) {
            closeOutTime = getPlayer().closeout_time;
        } else {
            closeOutTime = getOpponent().closeout_time;
        }
        return closeOutTime;
    }

    public long getLastUpdatedTime() {
        // Starts at -1, so with no players the result is -1; otherwise it is the largest
        // last_updated_time.
        long lastUpdatedTime = -1;

        for (DuelPlayer duelPlayer : players) {
            if (duelPlayer.last_updated_time > lastUpdatedTime) {
                lastUpdatedTime = duelPlayer.last_updated_time;
            }
        }

        return lastUpdatedTime;
    }

    public long getActualMatchLengthMinutes() {
        long start = getMatchStartTime();
        long end = getMatchEndTime();
        // Gives whole minutes rounded down, so 5400 s gives 90 and 119 s gives 1.
        return TimeUnit.SECONDS.toMinutes(end - start);
    }

    public DuelPlayer getOtherPlayer(DuelPlayer notPlayer) {
        // Compares by xid against getPlayer: the player's own entry yields the opponent, and any
        // other player yields the player.
        if (getPlayer().xid.equals(notPlayer.xid)) {
            return getOpponent();
        } else {
            return getPlayer();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, or values land in the
        // wrong fields when read back.
        dest.writeString(xid);
        dest.writeString(status);
        dest.writeString(type);
        dest.writeString(privacy);
        dest.writeInt(length_minutes);
        dest.writeTypedList(players);
        dest.writeTypedList(match_invites);
        dest.writeLong(timeAdjustment);
    }

    public String getDuelTitle(Context context) {
        // Counts whole days. 10080 minutes is 7 days and picks BG, 4320 minutes is 3 days and
        // picks BI, and anything shorter picks BH.
        int days = length_minutes / (24 * 60);
        if (days >= 7) {
            return context.getString(R.string.BG);
        } else if (days >= 3) {
            return context.getString(R.string.BI);
        }
        return context.getString(R.string.BH);
    }

    public boolean isPrivate() {
        // The match ignores case, and a null privacy counts as not private.
        return privacy != null && PRIVACY_PRIVATE.equalsIgnoreCase(privacy);
    }

    public enum Status {
        ACTIVE("active"), MATCHMAKING("matchmaking"), ENDED("ended"), CANCELLED("cancelled"), GRACE_PERIOD(
                "grace_period"), NONE("");

        private String status;

        Status(String type) {
            this.status = type;
        }

        public boolean isActive() {
            return this == ACTIVE;
        }

        /**
         * Matches the wire text case-insensitively; null or unmatched text yields NONE.
         */
        public static Status fromCode(String status) {
            for (Status s : Status.values()) {
                if (s.status.equalsIgnoreCase(status)) {
                    return s;
                }
            }
            return NONE;
        }
    }

    /**
     * Parcelable factory that rebuilds a Duel through the private Parcel constructor.
     */
    public static final Creator<Duel> CREATOR = new Creator<Duel>() {
        @Override
        public Duel createFromParcel(Parcel in) {
            return new Duel(in);
        }

        @Override
        public Duel[] newArray(int size) {
            return new Duel[size];
        }
    };
}
