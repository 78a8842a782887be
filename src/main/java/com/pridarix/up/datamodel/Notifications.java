/*
 * Holds a deserialized inbox response: read and unread counters plus an array of InboxNotification
 * entries. Each entry turns its raw type and user_event_type strings into the int constants
 * declared next to them. The two converting getters are marked JsonIgnore, so Jackson does not
 * treat them as extra JSON properties.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.utils.JBLog;

public class Notifications {
	public static final Builder<Notifications> builder = new Builder<Notifications>(
			Notifications.class);
	public Links links;
	public int total_count;
	public int read_count;
	public int unacknowledged_count;
	public int notifications_total_count;
	public int notifications_read_count;
	public int notifications_unread_count;
	public int requests_total_count;
	public int requests_read_count;
	public int requests_unread_count;
	public int unread_count;
	/**
	 * Stays null when the response has no inbox field, since Jackson leaves absent fields at their
	 * default.
	 */
	public InboxNotification inbox[];

	/**
	 * Shared with the nested class, which logs under this tag from both getters.
	 */
	public static final String TAG = "armstrong.datamodel.Notifications";

	/**
	 * One inbox entry. is_read is an int flag rather than a boolean.
	 */
	public static class InboxNotification {

		public String xid;
		public String type;
		public User sender;
		public User user;
		public String comment;
		public String user_event_type;
		public String activity_xid;
		public long time_created;
		public long time_updated;
		public int is_read;
		public String emotion;
		public String mention;

		/**
		 * Returned by getNotificationType when type is null or matches none of the listed strings.
		 */
		public static final int TYPE_UNKNOWN = 0;
		public static final int TYPE_FRIEND_ACCEPTED_NOTIFICATION = 0x1;
		public static final int TYPE_FEED_COMMENT_NOTIFICATION = 0x2;
		public static final int TYPE_USER_EVENT_COMMENT_NOTIFICATION = 0x3;
		public static final int TYPE_PRIMARY_TEAM_INVITATION = 0x4;
		public static final int TYPE_WALL_POST_NOTIFICATION = 0x5;
		public static final int TYPE_USER_EVENT_EMOTION_NOTIFICATION = 0x6;
		public static final int TYPE_PLEDGE_COMMENT_NOTIFICATION = 0x7;
		public static final int TYPE_PLEDGE_EMOTION_NOTIFICATION = 0x8;
		public static final int TYPE_PLEDGE_MENTION_NOTIFICATION = 0x9;
		public static final int TYPE_USER_EVENT_MENTION_NOTIFICATION = 0xa;
		public static final int TYPE_FEED_MENTION_NOTIFICATION = 0xb;
		public static final int TYPE_DUEL_INVITE_NOTIFICATION = 0xc;
		public static final int TYPE_WELLNESS_COMMENT_NOTIFICATION = 0xd;
		public static final int TYPE_WELLNESS_EMOTION_NOTIFICATION = 0xe;
		public static final int TYPE_WELLNESS_MENTION_NOTIFICATION = 0xf;
		public static final int TYPE_WELLNESS_ADMIN_NOTIFICATION = 0x10;
		/**
		 * These user event numbers are local to this class. RemoteNotification uses a different
		 * string numbering, for example sleep is 2 here but "3" there, so values from the two must
		 * not be compared directly.
		 */
		public static final int USER_EVENT_TYPE_WORKOUT = 0x1;
		public static final int USER_EVENT_TYPE_SLEEP = 0x2;
		public static final int USER_EVENT_TYPE_MOVE = 0x3;
		public static final int USER_EVENT_TYPE_MEAL = 0x4;
		public static final int USER_EVENT_TYPE_MOOD = 0x5;
		public static final int USER_EVENT_TYPE_BODY = 0x6;
		public static final int USER_EVENT_TYPE_GENERIC = 0x7;
		public static final int USER_EVENT_TYPE_CARDIAC = 0x8;
		public static final int USER_EVENT_TYPE_ACHIEVEMENT = 0x9;

		@JsonIgnore
		public int getNotificationType() {
			int type = TYPE_UNKNOWN;
			// Logs the raw string on every call, including when it is null.
			JBLog.debug(TAG, "getNotificationType() type = " + this.type);
			if (this.type != null) {
				if (this.type.equals("friend_accepted_notification"))
					type = TYPE_FRIEND_ACCEPTED_NOTIFICATION;
				else if (this.type.equals("feed_comment_notification"))
					type = TYPE_FEED_COMMENT_NOTIFICATION;
				else if (this.type.equals("user_event_comment_notification"))
					type = TYPE_USER_EVENT_COMMENT_NOTIFICATION;
				else if (this.type.equals("primary_team_invitation"))
					type = TYPE_PRIMARY_TEAM_INVITATION;
				else if (this.type.equals("wall_post_notification"))
					type = TYPE_WALL_POST_NOTIFICATION;
				else if (this.type.equals("user_event_emotion_notification"))
					type = TYPE_USER_EVENT_EMOTION_NOTIFICATION;
				else if (this.type.equals("pledge_comment_notification"))
					type = TYPE_PLEDGE_COMMENT_NOTIFICATION;
				else if (this.type.equals("pledge_emotion_notification"))
					type = TYPE_PLEDGE_EMOTION_NOTIFICATION;
				else if (this.type.equals("pledge_mention_notification"))
					type = TYPE_PLEDGE_MENTION_NOTIFICATION;
				else if (this.type.equals("user_event_mention_notification"))
					type = TYPE_USER_EVENT_MENTION_NOTIFICATION;
				else if (this.type.equals("feed_mention_notification"))
					type = TYPE_FEED_MENTION_NOTIFICATION;
				else if (this.type.equals("duel_invite_notification"))
					type = TYPE_DUEL_INVITE_NOTIFICATION;
				else if (this.type
						.equals("wellness_communication_comment_notification"))
					type = TYPE_WELLNESS_COMMENT_NOTIFICATION;
				else if (this.type
						.equals("wellness_communication_emotion_notification"))
					type = TYPE_WELLNESS_EMOTION_NOTIFICATION;
				else if (this.type
						.equals("wellness_communication_mention_notification"))
					type = TYPE_WELLNESS_MENTION_NOTIFICATION;
				else if (this.type
						.equals("wellness_communication_admin_notification"))
					type = TYPE_WELLNESS_ADMIN_NOTIFICATION;
			}
			return type;
		}

		@JsonIgnore
		public int getUserEventType() {
			int eventType = 0;
			JBLog.debug(TAG, "getUserEventType() userEventType = "
					+ this.user_event_type);
			if (this.user_event_type != null) {
				if (this.user_event_type.equals("workout"))
					eventType = USER_EVENT_TYPE_WORKOUT;
				else if (this.user_event_type.equals("move"))
					eventType = USER_EVENT_TYPE_MOVE;
				else if (this.user_event_type.equals("sleep"))
					eventType = USER_EVENT_TYPE_SLEEP;
				else if (this.user_event_type.equals("meal"))
					eventType = USER_EVENT_TYPE_MEAL;
				else if (this.user_event_type.equals("mood"))
					eventType = USER_EVENT_TYPE_MOOD;
				else if (this.user_event_type.equals("body"))
					eventType = USER_EVENT_TYPE_BODY;
				else if (this.user_event_type.equals("generic"))
					eventType = USER_EVENT_TYPE_GENERIC;
				else if (this.user_event_type.equals("cardiac"))
					eventType = USER_EVENT_TYPE_CARDIAC;
				else if (this.user_event_type.equals("achievement"))
					eventType = USER_EVENT_TYPE_ACHIEVEMENT;
			}
			return eventType;
		}
	}

}
