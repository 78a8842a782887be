/*
 * Stores band tick readings in the gsr_ticks table: time offset and completion time, two ambient
 * and two skin temperature values, non_stillness, tonic and phasic values, and charging and
 * removal flags. Two static query overloads fetch ticks with parameterised selections through the
 * shared builder, and generateJson turns a list of ticks into one JSON string with the shared
 * mapper from Builder.
 */
package com.pridarix.up.datamodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.utils.Utils;

import java.io.IOException;
import java.util.List;

@DatabaseTable(name = "gsr_ticks")
public class GSRTick extends BandTick {
    
    @DatabaseField
    public int time_offset;

    @JsonProperty("time_completed")
    @DatabaseField(name = "time_completed")
    public long time_completed;
    
    @DatabaseField
    public int ambient_temp0;
    @DatabaseField
    public int ambient_temp1;
   
    @DatabaseField
    public int skin_temp0;
    @DatabaseField
    public int skin_temp1;
    
    @DatabaseField
    public int non_stillness;
    @DatabaseField
    public int tonic_gsr;
    @DatabaseField
    public int phasic_gsr;
    
    @DatabaseField
    public int is_charging;
    @DatabaseField
    public int band_removed;
    
    /**
     * Stored locally but left out of JSON; the second query filters on it.
     */
    @JsonIgnore
    @DatabaseField
    public boolean background;
    
    public static final DatabaseTableBuilder<GSRTick> builder = new DatabaseTableBuilder<GSRTick>(GSRTick.class);
    
    /**
     * Queries a GSRTick set by its event_xid instead of its local _id
     */
    public static GSRTick[] query(SQLiteDatabase db, long id) {
        // The numeric id is bound as its decimal text, so 42 becomes "42", and compared with
        // event_xid; rows come back sorted by _id ascending.
        String selection = "event_xid = ?";
        
        String[] selectionArgs = { Long.toString(id) };
        
        return GSRTick.builder.query(db, null, selection, selectionArgs, "_id ASC", null);
    }
    
    /**
     * Queries a GSRTick set by the saved user_xid, the background flag and a time range
     */
    public static GSRTick[] query(Context context,SQLiteDatabase db, long startTime, long endTime, boolean forBackground) {
        
        // The user xid comes from Utils for the given context, so only ticks of that user match.
        String userXid = Utils.getUserXid(context);
        String background = Boolean.toString(forBackground);
        String start = Long.toString(startTime);
        String end = Long.toString(endTime);
        // Both bounds are inclusive: with startTime 100 and endTime 200, ticks at time 100 and at
        // time 200 are returned, sorted by time ascending.
        String selection = "user_xid = ? AND background = ? AND time >= ? AND time <= ?";
        
        String[] selectionArgs = { userXid, background, start, end };
        
        return GSRTick.builder.query(db, null, selection, selectionArgs, "time ASC", null);
    }
    
    
    /**
     * Uses the shared mapper from Builder so tick JSON follows its settings; an IOException is
     * printed and null is returned, so callers must handle null.
     */
    public static String generateJson(List<GSRTick> ticks) {
        ObjectWriter jsonWriter = Builder.mapper.writer();
        
        try {
            String json = jsonWriter.writeValueAsString(ticks);
            return json;
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
