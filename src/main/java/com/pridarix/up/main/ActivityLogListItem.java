/*
 * List-row model for the activity log. It holds a type code and payload through ListViewItem, a
 * primary and an optional secondary timestamp, and moods and user events attached after
 * construction.
 */
package com.pridarix.up.main;

import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.ui.listviewitem.ListViewItem;

import java.util.ArrayList;

public class ActivityLogListItem extends ListViewItem {

	/**
	 * ActivityLogAdapter maps codes 22 through 28 to view-type buckets 0, 1, 2, 3, 5, 6 and 7 in
	 * that order.
	 */
	public final static int TYPE_CODE_22 = 22;
	public final static int TYPE_CODE_23 = 23;
	public final static int TYPE_CODE_24 = 24;
	public final static int TYPE_CODE_25 = 25;
	public final static int TYPE_CODE_26 = 26;
	public final static int TYPE_CODE_27 = 27;
	public final static int TYPE_CODE_28 = 28;
	
	/**
	 * Stays null when the three-argument constructor is used.
	 */
	private Long secondaryTime;
	private Long primaryTime;
	private ArrayList<Mood> moods;
	private ArrayList<UserEvent> userEvents = new ArrayList<UserEvent> ();

	public ActivityLogListItem(int typeCode, Object object, Long primaryTime) {
		super(typeCode, object);
		this.primaryTime = primaryTime;
	}
	
	public ActivityLogListItem(int typeCode, Object object, Long primaryTime, Long secondaryTime) {
		this(typeCode, object, primaryTime);
		this.secondaryTime = secondaryTime;
	}
	
	public Long getSecondaryTime() {
		return this.secondaryTime;
	}
	
	public Long getPrimaryTime() {
		return this.primaryTime;
	}
	
	/**
	 * The moods list is created on the first add, so getMoods returns null until a mood has been
	 * added.
	 */
	public void addMood(Mood mood) {
		if (this.moods == null) {
			this.moods = new ArrayList<Mood>();
		}
		this.moods.add(mood);
	}

	/**
	 * Null events are dropped; the list exists from construction and is never reassigned, so
	 * getUserEvents never returns null.
	 */
	public void addUserEvent(UserEvent userEvent) {
		if (userEvent != null) {
			this.userEvents.add(userEvent);
		}
	}
	
	public ArrayList<UserEvent> getUserEvents () {
		return this.userEvents;
	}
	
	public ArrayList<Mood> getMoods() {
		return this.moods;
	}
}
