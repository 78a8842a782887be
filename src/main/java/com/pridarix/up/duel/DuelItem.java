package com.pridarix.up.duel;

import com.pridarix.up.datamodel.duel.WinStatus;

import org.joda.time.DateTime;

/**
 * Flat row model for a duel list. type selects between header rows, duel and invite rows, and a
 * loading row.
 */
public class DuelItem {

    public String xid;
    public int position;
    public String myName;
    public String myFirst;
    public String opponentFirst;
    public String opponentName;
    public int myScore;
    public int opponentScore;
    public String opponentProfileUrl;
    public String myProfileUrl;
    public DateTime time;
    public Type type;
    public String winLoss;
    public WinStatus winStatus;
    public String inviteXid;
    public boolean enabled;
    public String myXid;

    public enum Type {
        PendingInvitesHeader, ActiveDuelsHeader, EndedDuelsHeader, SegmentHeader, ActiveDuel, EndedDuel, ConfirmInvite, InviteSent, Loading
    }

    public boolean hasTime() {
        // time must be set before calling; a null time throws NullPointerException.
        return time.Z();
    }

    @Override
    public String toString() {
        // Leaves out position, myFirst, time, winStatus, enabled and myXid.
        return "DuelItem{" +
                "xid='" + xid + '\'' +
                ", myName='" + myName + '\'' +
                ", opponentFirst='" + opponentFirst + '\'' +
                ", opponentName='" + opponentName + '\'' +
                ", myScore=" + myScore +
                ", opponentScore=" + opponentScore +
                ", opponentProfileUrl='" + opponentProfileUrl + '\'' +
                ", myProfileUrl='" + myProfileUrl + '\'' +
                ", type=" + type +
                ", winLoss='" + winLoss + '\'' +
                ", inviteXid='" + inviteXid + '\'' +
                '}';
    }
}
