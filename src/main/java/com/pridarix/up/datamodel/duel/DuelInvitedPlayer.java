/*
 * Pairs an xid with a full User; the nested class gives such pairs a named UpArrayList type.
 */
package com.pridarix.up.datamodel.duel;

import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.datamodel.User;

public class DuelInvitedPlayer {

    public String xid;
    public User player;

    public static class DuelInvitedPlayerList extends UpArrayList<DuelInvitedPlayer> {

    }
}
