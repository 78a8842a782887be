/*
 * Turns the state of one duel and its history events into localized display strings. Each method
 * reads players and scores from the Duel given at construction, picks a string resource by who
 * leads, whether the viewer is spectating or is one of the players, and how much time is left, and
 * formats it through the Context. getEventMessage sends a history event by type to one private
 * builder, while the public time helpers compare a time in epoch seconds with the device clock at
 * the moment of the call. The generator holds no state beyond its two final fields.
 */
package com.pridarix.up.duel;

import android.content.Context;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.duel.Duel;
import com.pridarix.up.datamodel.duel.DuelHistoryItem;
import com.pridarix.up.datamodel.duel.DuelPlayer;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DuelMessageGenerator {

    private final Context context;
    private final Duel    duel;

    public DuelMessageGenerator(Context context, Duel duel) {
        this.context = context;
        this.duel = duel;
    }

    /**
     * Types with no case fall through to the empty string, and a null type makes the switch throw
     * NullPointerException.
     */
    public String getEventMessage(DuelHistoryItem event) {
        switch (event.type) {
            case SCORE:
                return scoreMessage(event);
            case BIG_MOVE:
                return bigMoveMessage(event);
            case INITIAL_LEAD:
                return initialLeadMessage(event);
            case LEAD_CHANGE:
                return leadChangeMessage(event);
            case SCORE_CLOSE:
                return scoreCloseMessage(event);
            case DUEL_ENDED:
                return duelEndedMessage(event);
            case DUEL_SURRENDERED:
                return surrenderedMessage(event);
        }

        return "";
    }

    private String bigMoveMessage(DuelHistoryItem event) {
        // Looks up the player named by the event's period_xid; spectators and the opponent case
        // get that player's first name, while the viewer's own move uses a string with no
        // arguments.
        DuelPlayer player = duel.findPlayer(event.period_xid);

        if (duel.isSpectating()) {
            return context.getString(R.string.wW, player.first);
        } else if (player.isMe()) {
            return context.getString(R.string.xa);
        } else {
            return context.getString(R.string.wV, player.first);
        }
    }

    private String surrenderedMessage(DuelHistoryItem event) {
        DuelPlayer surrenderer = duel.findPlayer(event.surrendered_xid);
        DuelPlayer winner;

        // The winner is whichever of the two players does not share the surrenderer's xid,
        // compared with equals.
        if (duel.getPlayer().xid.equals(surrenderer.xid)) {
            winner = duel.getOpponent();
        } else {
            winner = duel.getPlayer();
        }

        if (duel.isSpectating()) {
            return context.getString(R.string.yZ, surrenderer.first, winner.first);
        } else if (surrenderer.isMe()) {
            return context.getString(R.string.za, winner.first);
        } else {
            return context.getString(R.string.yY, surrenderer.first);
        }
    }

    private String duelEndedMessage(DuelHistoryItem event) {
        int opponentScore = event.getScore(duel.getOpponent().xid);
        int playerScore = event.getScore(duel.getPlayer().xid);
        String message;

        // A 0–0 finish gets its own string whoever the players are.
        if (opponentScore == 0 && playerScore == 0) {
            message = context.getString(R.string.Aa);
        } else {
            DuelPlayer winner;

            // Any tie other than 0–0 falls to the else branch, so 300–300 names the opponent as
            // winner.
            if (playerScore > opponentScore) {
                winner = duel.getPlayer();
            } else {
                winner = duel.getOpponent();
            }

            if (winner.isMe()) {
                message = context.getString(R.string.xx);
            } else {
                message = context.getString(R.string.xw, winner.first);
            }
        }

        return message;
    }

    private String scoreMessage(DuelHistoryItem event) {
        String message = "";
        DuelPlayer opponent = duel.getOpponent();
        DuelPlayer leadingPlayer;
        DuelPlayer trailingPlayer;
        int opponentScore = event.getScore(opponent.xid);
        int playerScore = event.getScore(duel.getPlayer().xid);

        // On equal scores both this test and the trailing test below pick the opponent, so with
        // 200–200 leadingPlayer and trailingPlayer are the same player.
        if (playerScore > opponentScore) {
            leadingPlayer = duel.getPlayer();
        } else {
            leadingPlayer = duel.getOpponent();
        }

        if (playerScore < opponentScore) {
            trailingPlayer = duel.getPlayer();
        } else {
            trailingPlayer = duel.getOpponent();
        }

        long hoursRemaining = event.hours_remaining;
        long daysRemaining = event.days_remaining;

        // Only whole-day counts 6 to 1 and the final hour (0 days, 1 hour) have text; any other
        // combination, such as 7 days or 0 days 3 hours, returns the empty string.
        if (duel.isSpectating()) {
            if (daysRemaining == 6) {
                message = context.getString(R.string.AQ);
            } else if (daysRemaining == 5) {
                // The five-day spectator string is the only one that names anyone, and it names
                // the trailing player.
                message = context.getString(R.string.AP, trailingPlayer.first);
            } else if (daysRemaining == 4) {
                message = context.getString(R.string.AO);
            } else if (daysRemaining == 3) {
                message = context.getString(R.string.AN);
            } else if (daysRemaining == 2) {
                message = context.getString(R.string.AM);
            } else if (daysRemaining == 1) {
                message = context.getString(R.string.AL);
            } else if ((daysRemaining == 0) && (hoursRemaining == 1)) {
                message = context.getString(R.string.AK);
            }
        } else {
            // For participants, days 6 to 2 differ by whether the viewer leads, while day 1 and
            // the final hour use one string for both sides.
            if (daysRemaining == 6) {
                if (leadingPlayer.isMe()) {
                    message = context.getString(R.string.AV);
                } else {
                    message = context.getString(R.string.AJ);
                }
            } else if (daysRemaining == 5) {
                if (leadingPlayer.isMe()) {
                    message = context.getString(R.string.AU);
                } else {
                    message = context.getString(R.string.AI);
                }
            } else if (daysRemaining == 4) {
                if (leadingPlayer.isMe()) {
                    message = context.getString(R.string.AT);
                } else {
                    message = context.getString(R.string.AH);
                }
            } else if (daysRemaining == 3) {
                if (leadingPlayer.isMe()) {
                    message = context.getString(R.string.AS);
                } else {
                    message = context.getString(R.string.AG);
                }
            } else if (daysRemaining == 2) {
                if (leadingPlayer.isMe()) {
                    message = context.getString(R.string.AR);
                } else {
                    message = context.getString(R.string.AF);
                }
            } else if (daysRemaining == 1) {
                message = context.getString(R.string.AB);
            } else if ((daysRemaining == 0) && (hoursRemaining == 1)) {
                message = context.getString(R.string.AA);
            }
        }

        return message;
    }

    private String scoreCloseMessage(DuelHistoryItem event) {
        int opponentScore = event.getScore(duel.getOpponent().xid);
        int playerScore = event.getScore(duel.getPlayer().xid);
        DuelPlayer leadingPlayer;

        // A tie counts as the opponent leading.
        if (playerScore > opponentScore) {
            leadingPlayer = duel.getPlayer();
        } else {
            leadingPlayer = duel.getOpponent();
        }

        if (duel.isSpectating()) {
            return context.getString(R.string.AD, leadingPlayer.first);

        } else if (leadingPlayer.isMe()) {
            return context.getString(R.string.AE);
        } else {
            // When the leader is not the viewer, the string takes duel.getOpponent()'s first name,
            // not leadingPlayer's.
            return context.getString(R.string.AC, duel.getOpponent().first);
        }
    }

    private String initialLeadMessage(DuelHistoryItem event) {
        int opponentScore = event.getScore(duel.getOpponent().xid);
        int playerScore = event.getScore(duel.getPlayer().xid);
        DuelPlayer leadingPlayer;

        // A tie counts as the opponent leading; spectators see the leader's first name,
        // participants get a string with no arguments.
        if (playerScore > opponentScore) {
            leadingPlayer = duel.getPlayer();
        } else {
            leadingPlayer = duel.getOpponent();
        }

        if (duel.isSpectating()) {
            return context.getString(R.string.zj, leadingPlayer.first);
        } else if (leadingPlayer.isMe()) {
            return context.getString(R.string.BP);
        } else {
            return context.getString(R.string.zk);
        }
    }

    /**
     * Formats both scores with the default-locale number format, player first, opponent second: in
     * an English locale 1234 and 987 become "1,234" and "987".
     */
    public String formatScores(DuelHistoryItem event) {
        int player = event.getScore(duel.getPlayer().xid);
        int opponent = event.getScore(duel.getOpponent().xid);
        NumberFormat format = NumberFormat.getNumberInstance();

        return context.getString(R.string.Af, format.format(player), format.format(opponent));
    }

    private String leadChangeMessage(DuelHistoryItem event) {
        String message;
        int opponentScore = event.getScore(duel.getOpponent().xid);
        int playerScore = event.getScore(duel.getPlayer().xid);
        DuelPlayer leadingPlayer;

        if (playerScore > opponentScore) {
            leadingPlayer = duel.getPlayer();
        } else {
            leadingPlayer = duel.getOpponent();
        }

        if (duel.isSpectating()) {
            // lead_count 1 marks the first lead; later lead changes for spectators choose between
            // two strings by whether the leader is duel.getPlayer(), compared by xid.
            if (event.lead_count == 1) {
                message = context.getString(R.string.zE, leadingPlayer.first);
            } else {
                if (leadingPlayer.xid.equals(duel.getPlayer().xid)) {
                    message = context.getString(R.string.zG, leadingPlayer.first);
                } else {
                    message = context.getString(R.string.zF, leadingPlayer.first);
                }
            }
        } else {
            // Participants get a first-versus-repeated string only when they take the lead
            // themselves; losing the lead always uses the same string.
            if (leadingPlayer.isMe()) {
                if (event.lead_count == 1) {
                    message = context.getString(R.string.zI);
                } else {
                    message = context.getString(R.string.zJ);
                }
            } else {
                message = context.getString(R.string.zH);
            }
        }

        return message;
    }

    /**
     * Reads the raw player_1_score and player_2_score fields instead of looking scores up by xid;
     * both zero selects one string, anything else the other.
     */
    public String scorelessMessage(DuelHistoryItem event) {
        String message;

        if (event.player_1_score == 0 && event.player_2_score == 0) {
            message = context.getString(R.string.xb);
        } else {
            message = context.getString(R.string.An);
        }

        return message;
    }

    /**
     * period_duration is in seconds and is truncated to whole minutes, then split into hours and
     * leftover minutes: 5430 s gives 90 min, that is 1 h 30 min and the hours-and-minutes string;
     * 7200 s gives 2 h 0 min and the hours-only string; 1500 s gives 0 h 25 min.
     */
    public String durationMessage(DuelHistoryItem event) {
        final NumberFormat format = NumberFormat.getInstance();
        final long totalMinutes = TimeUnit.SECONDS.toMinutes(event.period_duration);
        final long hours = TimeUnit.MINUTES.toHours(totalMinutes);
        final long minutes = totalMinutes - TimeUnit.HOURS.toMinutes(hours);
        final String score = format.format(event.period_score);
        String message = "";

        if (hours > 0 && minutes > 0) {
            message = context.getString(R.string.wY, score, hours, minutes);
        } else if (hours > 0) {
            message = context.getString(R.string.wX, score, hours);
        } else {
            // Under an hour, including 0 minutes for durations below 60 s, the minutes-only string
            // is used.
            message = context.getString(R.string.wZ, score, minutes);
        }

        return message;
    }

    /**
     * timestamp is in epoch seconds: it is multiplied by 1000 for Joda, and ago is its age in
     * seconds.
     */
    public String getRelativeTimeMessage(long timestamp) {
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // Despite its name, today is this moment one day back, so the date check below matches
        // events on the previous calendar day in the default time zone.
        org.joda.time.DateTime today = new org.joda.time.DateTime().minusDays(1);
        org.joda.time.DateTime date = new DateTime(timestamp * 1000);
        long ago = now - timestamp;
        String message;

        // Buckets by age: under a minute (including future timestamps, whose ago is negative),
        // under an hour in whole minutes, under a day in whole hours, then yesterday, then under a
        // week in whole days; 7300 s ago gives 2 hours.
        if (ago < 60) {
            message = context.getString(R.string.zD);
        } else if (ago < 60 * 60) {
            message = context.getString(R.string.ye, TimeUnit.SECONDS.toMinutes(ago));
        } else if (ago < 60 * 60 * 24) {
            message = context.getString(R.string.yd, TimeUnit.SECONDS.toHours(ago));
        } else if (date.toLocalDate().isEqual(today.toLocalDate())) {
            message = context.getString(R.string.BO);
        } else if (ago < 60 * 60 * 24 * 7) {
            message = context.getString(R.string.ya, TimeUnit.SECONDS.toDays(ago));
        } else {
            // Past a week, the date shows month and day, with the year added only when it differs
            // from the current year.
            final org.joda.time.DateTime now_t = new DateTime(System.currentTimeMillis());

            if (now_t.getYear() == date.getYear()) {
                message = new SimpleDateFormat("MMM dd").format(date.toDate());
            } else {
                message = new SimpleDateFormat("MMM dd, yyyy").format(date.toDate());
            }
        }

        return message;
    }

    /**
     * endTime is in epoch seconds; 60 s or less, including times already past, gives a fixed
     * string, under an hour whole minutes, under a day whole hours.
     */
    public String timeRemainingMessage(long endTime) {
        long timeLeft = endTime - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        String message;

        if (timeLeft <= 60) {
            message = context.getString(R.string.yw);
        } else if (timeLeft < 60 * 60) {
            message = context.getString(R.string.yv, TimeUnit.SECONDS.toMinutes(timeLeft));
        } else if (timeLeft < 60 * 60 * 24) {
            message = context.getString(R.string.yu, TimeUnit.SECONDS.toHours(timeLeft));
        } else {
            // Days come from whole hours and round to nearest: 36 h 30 min truncates to 36 h,
            // which is 1.5 days and rounds to 2.
            float daysLeftExact = (float) TimeUnit.SECONDS.toHours(timeLeft) / 24;
            int daysLeft = Math.round(daysLeftExact);
            message = context.getString(R.string.yt, daysLeft);
        }

        return message;
    }

    /**
     * Uses the same buckets and day rounding as timeRemainingMessage but has no separate
     * last-minute string, so 40 s left formats as 0 minutes.
     */
    public String spectatorTimeRemainingMessage(long endTime) {
        long timeLeft = endTime - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        String message;

        if (timeLeft < 60 * 60) {
            message = context.getString(R.string.zi, TimeUnit.SECONDS.toMinutes(timeLeft));
        } else if (timeLeft < 60 * 60 * 24) {
            message = context.getString(R.string.zh, TimeUnit.SECONDS.toHours(timeLeft));
        } else {
            float daysLeftExact = (float) TimeUnit.SECONDS.toHours(timeLeft) / 24;
            int daysLeft = Math.round(daysLeftExact);
            message = context.getString(R.string.zg, daysLeft);
        }

        return message;
    }

    /**
     * Counts down to duel.getCloseOutTime() in epoch seconds; over a day it shows whole days,
     * truncated.
     */
    public String closeOutTimeMessage() {
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long closeOutTime = duel.getCloseOutTime();
        long secondsLeft = closeOutTime - now;
        String message;

        if (secondsLeft <= 60) {
            message = context.getString(R.string.zL);
        } else if (secondsLeft < 60 * 60) {
            message = context.getString(R.string.zY, TimeUnit.SECONDS.toMinutes(secondsLeft));
        } else if (secondsLeft < 60 * 60 * 24) {
            long hours = TimeUnit.SECONDS.toHours(secondsLeft);
            // Leftover minutes decide the string: 7250 s is 2 h 0 min and uses the hours-only
            // string, while 7500 s is 2 h 5 min and uses the hours-and-minutes one.
            long minutes = TimeUnit.SECONDS.toMinutes(secondsLeft) - TimeUnit.HOURS.toMinutes(hours);

            if (minutes <= 0) {
                message = context.getString(R.string.zb, hours);
            } else {
                message = context.getString(R.string.zc, hours, minutes);
            }
        } else {
            message = context.getString(R.string.xW, TimeUnit.SECONDS.toDays(secondsLeft));
        }

        return message;
    }

    /**
     * Picks the player whose side status messages take: duel.getPlayer() if that is the viewer; if
     * both players are friends, duel.getPlayer() when it is the owner and otherwise the opponent;
     * otherwise the single friend, with the opponent as the fallback when neither is a friend.
     */
    private DuelPlayer getMainPlayer() {
        DuelPlayer mainPlayer;

        if (duel.getPlayer().isMe()) {
            mainPlayer = duel.getPlayer();
        } else if (duel.getPlayer().friend && duel.getOpponent().friend) {
            if (duel.getPlayer().isOwner()) {
                mainPlayer = duel.getPlayer();
            } else {
                mainPlayer = duel.getOpponent();
            }
        } else if (duel.getPlayer().friend) {
            mainPlayer = duel.getPlayer();
        } else {
            mainPlayer = duel.getOpponent();
        }

        return mainPlayer;
    }

    /**
     * Checks in order: ended, grace period, under an hour left, under a day left, just started,
     * then the running score gap, and each branch passes a viewer string and a third-person string
     * to playerMessage. Minutes remaining are truncated, so 59 min 59 s counts as 59.
     */
    public String matchStatusMessage() {
        DuelPlayer mainPlayer = getMainPlayer();
        DuelPlayer otherPlayer = duel.getOtherPlayer(mainPlayer);
        long secondsRemaining = duel.getMatchEndTime() - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long minutesRemaining = TimeUnit.SECONDS.toMinutes(secondsRemaining);
        String message;

        if (duel.getStatus() == Duel.Status.ENDED) {
            // A tie at the end takes the not-ahead strings.
            if (mainPlayer.score > otherPlayer.score) {
                message = playerMessage(mainPlayer, R.string.yS, R.string.yG);
            } else {
                message = playerMessage(mainPlayer, R.string.yO, R.string.yC);
            }
        } else if (duel.getStatus() == Duel.Status.GRACE_PERIOD) {
            message = playerMessage(mainPlayer, R.string.yN, R.string.yy);
        } else if (minutesRemaining <= 59) {
            message = playerMessage(mainPlayer, R.string.yQ, R.string.yE);
        } else if (minutesRemaining <= 23 * 60 + 59 && duel.length_minutes > TimeUnit.DAYS.toMinutes(1)) {
            message = playerMessage(mainPlayer, R.string.yP, R.string.yD);
        } else if (duel.justStarted()) {
            message = playerMessage(mainPlayer, R.string.yR, R.string.yF);
        } else {
            // With 1800 against 1200 the difference is 600, above 500, and gets the big-gap
            // string; 1300 against 1200 gives 100 and the close string.
            int difference = Math.abs(mainPlayer.score - otherPlayer.score);

            if (mainPlayer.score > otherPlayer.score) {
                if (difference > 500) {
                    message = playerMessage(mainPlayer, R.string.yL, R.string.yz);
                } else {
                    message = playerMessage(mainPlayer, R.string.yT, R.string.yx);
                }

            } else {
                if (difference > 500) {
                    message = playerMessage(mainPlayer, R.string.yM, R.string.yB);
                } else {
                    // A close deficit or a tie names the other player through the two-player
                    // overload.
                    message = playerMessage(mainPlayer, otherPlayer);
                }
            }
        }

        return message;
    }

    /**
     * The viewer form names only the other player; the third-person form names both, main player
     * first.
     */
    private String playerMessage(DuelPlayer player, DuelPlayer otherPlayer) {
        if (player.isMe()) {
            return context.getString(R.string.yU, otherPlayer.first);
        } else {
            return context.getString(R.string.yA, player.first, otherPlayer.first);
        }
    }

    /**
     * The viewer resource is formatted with no arguments, the third-person one with the player's
     * first name.
     */
    private String playerMessage(DuelPlayer player, int meStringResource, int othersStringResource) {
        if (player.isMe()) {
            return context.getString(meStringResource);
        } else {
            return context.getString(othersStringResource, player.first);
        }
    }

    /**
     * Grace period and just-started are checked first; otherwise the gap is absolute, so it is the
     * same whichever side comes first, and the lead or trail string follows getMainPlayer.
     */
    public String leadMessage() {
        String message;

        if (duel.getStatus() == Duel.Status.GRACE_PERIOD) {
            message = context.getString(R.string.yI);
        } else if (duel.justStarted()) {
            message = context.getString(R.string.yH);
        } else {
            DuelPlayer mainPlayer = getMainPlayer();
            DuelPlayer otherPlayer = duel.getOtherPlayer(mainPlayer);
            int difference = Math.abs(duel.getPlayer().score - duel.getOpponent().score);
            NumberFormat format = NumberFormat.getIntegerInstance();

            // A tie takes the trailing string with a gap of 0.
            if (mainPlayer.score > otherPlayer.score) {
                message = context.getString(R.string.yJ, format.format(difference));
            } else {
                message = context.getString(R.string.yK, format.format(difference));
            }
        }

        return message;
    }
}
