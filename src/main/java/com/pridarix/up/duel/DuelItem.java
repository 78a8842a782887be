/*
 * Plain data for one row of a duel list, whose kind is chosen by type: a header, a duel, an invite
 * or a loading row. Fields are public and set directly by callers, and hasTime tests whether
 * endTime is still in the future.
 */
package com.pridarix.up.duel;

import com.pridarix.up.datamodel.duel.WinStatus;

import org.joda.time.DateTime;

public class DuelItem {

    public String matchXid;
    public int position;
    public String myName;
    public String userFirstName;
    public String opponentFirstName;
    public String opponentName;
    public int userScore;
    public int opponentScore;
    public String opponentImage;
    public String userImage;
    public DateTime endTime;
    public Type type;
    public String winLoss;
    public WinStatus winStatus;
    public String inviteXid;
    public boolean enabled;
    public String userXid;
    public String opponentXid;
    public int lengthMinutes;
    public boolean isPrivate;

    /**
     * Nine kinds of row, four of which end in Header.
     */
    public enum Type {
        PendingInvitesHeader, ActiveDuelsHeader, EndedDuelsHeader, SegmentHeader, ActiveDuel, EndedDuel, ConfirmInvite, InviteSent, Loading
    }

    /**
     * True only when endTime is after the current moment, so an end time equal to now counts as
     * out of time.
     */
    public boolean hasTime() {
        // endTime must be set before calling; a null time throws NullPointerException.
        return endTime.isAfterNow();
    }

    @Override
    public String toString() {
        // Leaves out position, userFirstName, endTime, winStatus, enabled and userXid.
        return "DuelItem{" +
                "matchXid='" + matchXid + '\'' +
                ", myName='" + myName + '\'' +
                ", opponentFirstName='" + opponentFirstName + '\'' +
                ", opponentName='" + opponentName + '\'' +
                ", userScore=" + userScore +
                ", opponentScore=" + opponentScore +
                ", opponentImage='" + opponentImage + '\'' +
                ", userImage='" + userImage + '\'' +
                ", type=" + type +
                ", winLoss='" + winLoss + '\'' +
                ", inviteXid='" + inviteXid + '\'' +
                '}';
    }
}
