/*
 * Base for events a user records, stored as table rows through DatabaseField and exchanged as JSON
 * through Jackson. Fields marked JsonIgnore (request_id, sync_state, last_sync, user_xid) stay
 * local and hold sync bookkeeping, with sync_state carrying the bit flags declared first. setUser
 * keeps the user reference and user_xid together, and the constructor from a feed Event goes
 * through it. Static helpers delete an event by xid across the workout, sleep and food tables,
 * query one builder's rows for a date and the current user, and tell whether an event belongs to
 * the current user.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.feed.Event;

import java.util.List;

public abstract class UserEvent extends Xid {	
	
	
	// sync_state flag bits
	public static final int NewTicks = 0x0002;
	/**
	 * Each constant is a distinct bit from 0x1 to 0x20, so states combine with OR in sync_state,
	 * e.g. NewTicks | NeedsXID is 0x6.
	 */
	public static final int NewTicksRequestPending = 0x0010;
	
	public static final int PartialUpdateDirty = 0x0001;
	public static final int PartialUpdateRequestPending = 0x0008;
	
	public static final int NeedsXID = 0x0004;
	public static final int NeedsXIDRequestPending = 0x0020;
	
	public static final String DESC_TAG = "DESCRIBE";
	public void debugDescribe()
	{
		return;
	}
	
	@JsonProperty("user")
	public User user() 
	{
		return user;
	}
	@JsonProperty("user")
	public void setUser(User user) {
		// Copying the xid keeps the stored user_xid column in step with user; a null user clears
		// user but leaves the previous user_xid in place.
		if (null != user) user_xid = user.xid;
		this.user = user;
	}	
	
	public static class PartnerApp
	{
		@DatabaseField
		public String description;
		@DatabaseField
		public String image;
		@DatabaseField
		public String learn_more_url;
		@DatabaseField
		public String logo;
		@DatabaseField
		public String long_description;
		@DatabaseField
		public String name;
		/**
		 * The partner app's xid is stored as app_xid, apart from the xid column that
		 * queryUserEventsForDate filters on.
		 */
		@DatabaseField(name="app_xid")
		public String xid;
	}
	
	public UserEvent()
	{

	}
	
	public UserEvent(Event event)
	{
		// Going through setUser keeps user_xid in step with event.user; the comments and emotions
		// lists below are shared with the event, not copied.
		setUser(event.user);
		xid = event.xid;
		
		time_created = event.time_created;
		time_updated = event.time_updated;
		
		reaction = event.reaction;
		
		this.type = event.type;
		this.comments = event.comments;
		this.emotions = event.emotions;
	}
	
	@DatabaseField
	public long time_removed;
	
	@JsonIgnore
	@DatabaseField(name="request_id")
	public String request_id;
	
	@JsonIgnore
	@DatabaseField(name="sync_state")
	public int sync_state;
	
	@JsonIgnore
	@DatabaseField
	public long last_sync;

	@JsonIgnore
	@DatabaseField(name="user_xid")
	public String user_xid;
	/**
	 * Starts as a new User, so user() is non-null until setUser(null); user_xid stays null until
	 * setUser runs with a non-null user.
	 */
	private User user = new User();

	@DatabaseField(name="time_created")
	@JsonProperty("time_created")
	public long time_created;
	
	@DatabaseField
	public long time_updated;
	
	@DatabaseField(name="reaction")
	@JsonProperty("reaction")
	public Integer reaction;
	
	@DatabaseField(name="sub_type")
	@JsonProperty("sub_type")
	public Integer sub_type;
	
	@DatabaseField(name="place_lon")
	@JsonProperty("place_lon")
	public double place_lon;
	
	@DatabaseField(name="place_lat")
	@JsonProperty("place_lat")
	public double place_lat;
	
	@DatabaseField(name="time_completed")
	@JsonProperty("time_completed")
	public long time_completed;
	
	
	@DatabaseField(name="title")
	@JsonProperty("title")
	public String title;
	
	@DatabaseField(nested=true)
	public PartnerApp app;

	@DatabaseField
	public String date;

	@DatabaseField
	public boolean shared;

	@DatabaseField
	public boolean is_manual;

	@DatabaseField
	public boolean app_generated;

	@DatabaseField
	public String type;

	@DatabaseField
	public String image;

	/**
	 * Both lists start empty rather than null, so callers can add to them at once.
	 */
	public UpArrayList<Comment> comments = new UpArrayList<Comment>();
	public UpArrayList<Emotion> emotions = new UpArrayList<Emotion>();

	/**
	 * Tries the workout, sleep and food tables in that order and stops at the first that reports a
	 * deleted row; the food result is not checked.
	 */
	public static  void deleteUserEvent(final String xid)
	{
		final SQLiteDatabase db = ArmstrongProvider.getDatabase();

		// check workout builder
		int deleted = Workout.builder.delete(db, xid);
		if (deleted>0)
		{
			return;
		}

		// check sleep builder
		deleted = SleepSession.builder.delete(db, xid);
		if (deleted>0)
		{
			return;
		}

		// check food builder
		Food.builder.delete(db, xid);
	}

	public static List<UserEvent> queryUserEventsForDate(final DatabaseTableBuilder<?> builder, final String date)
	{
		// Rows must match the date, the current user's xid and a non-null xid; the unchecked cast
		// relies on the builder producing UserEvent subclasses.
		return (List<UserEvent>) builder.queryAsList(
                ArmstrongProvider.getDatabase(),
				null,
				"date == ? and user_xid = ? and xid is not null",
				new String[]{
						date,
						User.getCurrent().xid},
				null, null);
	}

	@JsonIgnore
	public boolean isLocalUserEvent()
	{
		// The null check keeps equals off a null user_xid; if the current user's xid is null,
		// equals returns false.
		return user_xid != null && user_xid.equals(User.getCurrent().xid);
	}
}
