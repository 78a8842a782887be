/*
 * Carries one comment on a duel; isDopamine is true whenever a feeling is set, even alongside a
 * message.
 */
package com.pridarix.up.datamodel.duel;

public class DuelComment {
    public String match_xid;
    public String player_xid;
    public String xid;
    public long time_created;
    public Dopamine feeling;
    public String message;
    public String uid;
    public String parent_xid;

    public boolean isDopamine() {
        return feeling != null;
    }
}
