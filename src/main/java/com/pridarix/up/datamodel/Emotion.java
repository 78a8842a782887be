/*
 * Describes one emotion entry linked to an activity through activity_xid and stored in the
 * emotions table through the shared builder. Sync state, owner and request id are kept in the
 * database but left out of JSON.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;

@DatabaseTable(name = "emotions")
public class Emotion  extends Table {
    @DatabaseField
    public String xid;
    @DatabaseField
    public String emotion;
    @DatabaseField
    public String activity_xid;
    @JsonIgnore
    @DatabaseField(name = "sync_state")
    public int sync_state;
    @JsonIgnore
    @DatabaseField(name = "user_xid")
    public String user_xid;
    @JsonIgnore
    @DatabaseField(name = "request_id")
    public String request_id;
    /**
     * These two fields carry no DatabaseField annotation, unlike the fields above.
     */
    public long time_created;
    public User user;

    public static final DatabaseTableBuilder<Emotion> builder = new
            DatabaseTableBuilder<Emotion>(Emotion.class);

    public static class Emotions extends UpArrayList<Emotion> {

    }
}
