/*
 * Holds a remote notification payload in short-named public fields, next to several constant
 * tables for reading it. The tables are: user event and pledge codes as strings, refresh-section
 * values that are powers of two, and int notification type codes grouped as general, duel and
 * recovery. No method here reads or writes the fields, so all interpretation is left to callers.
 */
package com.pridarix.up.datamodel;

public class RemoteNotification {
    /**
     * String codes, numbered differently from Notifications.InboxNotification's ints: meal is "2"
     * here but 4 there, so the two must not be mixed.
     */
    public static final String USER_EVENT_TYPE_WORKOUT = "1";
    public static final String USER_EVENT_TYPE_MEAL = "2";
    public static final String USER_EVENT_TYPE_SLEEP = "3";
    public static final String USER_EVENT_TYPE_MOVE = "4";
    public static final String USER_EVENT_TYPE_MOOD = "5";
    public static final String USER_EVENT_TYPE_GENERIC = "6";
    public static final String USER_EVENT_TYPE_BODY = "7";
    public static final String USER_EVENT_TYPE_CARDIAC = "8";
    public static final String USER_EVENT_TYPE_ACHIEVEMENT = "9";
    
    /**
     * PLEDGE_CATAGORY_WATER holds "eat", not "water", so compare against the constant rather than
     * its name.
     */
    public static final String PLEDGE_CATAGORY_MOVE = "move";
    public static final String PLEDGE_CATAGORY_SLEEP = "sleep";
    public static final String PLEDGE_CATAGORY_WATER = "eat";
    public static final String PLEDGE_CATAGORY_WORKOUT = "workout";
    
    /**
     * Codes are strings and are matched as text, so "3" matches PLEDGE_TYPE_MOVE but "03" matches
     * nothing.
     */
    public static final String PLEDGE_TYPE_MOVE = "3";
    public static final String PLEDGE_TYPE_SLEEP = "2";
    public static final String PLEDGE_TYPE_WATER = "1";
    
	public int t;
	
	public String uid; // user id
	public String tz; // timezone
	public String st;
	public String et;
	public int at;
	/**
	 * Integer rather than int, so it can be null when absent, unlike the int fields that default
	 * to 0.
	 */
	public Integer ref;
	public String sid;
	public String pid; // pledge id
	public String pt;// pledge type
	public String wid; // workout id
	public String uet; // user event type
	public String rid;
	public String ueid; // user event id
	public String wcid;
	public String ixid;
	public String aid;
	public String mid;
	public String match_id;
	
	public int v;

	/**
	 * Distinct powers of two, so several sections can be combined into one int with OR and tested
	 * with AND. For example, 1 | 4 = 5 holds the feed and insights sections.
	 */
	public static final int kRemoteNotificationFeedRefreshSection  = 1;
	public static final int kRemoteNotificationFriendsRefreshSection  = 2;
	public static final int kRemoteNotificationInsightsRefreshSection  = 4;
	public static final int kRemoteNotificationTrendsRefreshSection  = 8;

	// Notification types
	public static final int kRemoteNotificationTypeCheer  = 1; 
	/**
	 * Declaration order is not numeric order: Refresh is 8 and FeedComment is 7. Values 29, 30 and
	 * 32 are not assigned in this class.
	 */
	public static final int kRemoteNotificationTypeWorkoutStarted  = 2;
	public static final int kRemoteNotificationTypeTextMessage  = 3;
	public static final int kRemoteNotificationTypeFriendRequest  = 4;
	public static final int kRemoteNotificationTypeChallengeRequest  = 5;
	public static final int kRemoteNotificationTypeTeamRequest  = 6;
	public static final int kRemoteNotificationTypeRefresh  = 8;
	public static final int kRemoteNotificationTypeFeedComment  = 7;
	public static final int kRemoteNotificationTypeUserEventComment  = 9;
	public static final int kRemoteNotificationTypeFriendAccepted  = 10;
	public static final int kRemoteNotificationTypeExternalFriendJoined  = 11;
	public static final int kRemoteNotificationTypeFeedEmotion  = 12;
	public static final int kRemoteNotificationTypeUserEventEmotion  = 13;
	public static final int kRemoteNotificationTypeCustomMessage  = 14;
	public static final int kRemoteNotificationTypeTwitterFriendJoined  = 15;
	public static final int kRemoteNotificationTypeFeedMention  = 16;
	public static final int kRemoteNotificationTypeUserEventMention  = 17;
	public static final int kRemoteNotificationTypeRaceStarted  = 18;
	public static final int kRemoteNotificationTypeRaceEnded  = 19;
	public static final int kRemoteNotificationTypeAchievement  = 20;
	public static final int kRemoteNotificationTypePledge  = 21;
	public static final int kRemoteNotificationTypePledgeComment  = 22;
	public static final int kRemoteNotificationTypePledgeEmotion  = 23;
	public static final int kRemoteNotificationTypePledgeMention  = 24;
	public static final int kRemoteNotificationTypeSleepRecap  = 25;
	public static final int kRemoteNotificationTypeWorkoutRecap  = 26;
	public static final int kRemoteNotificationTypeMoveRecap  = 27;
	public static final int kRemoteNotificationTypeActivityAlert  = 28;
	public static final int kRemoteNotificationTypeWellnessMention  = 31;
	
	// Duel notification types
	public static final int REMOTE_NOTIFICATION_INVITE_SENT  = 33;
	public static final int REMOTE_NOTIFICATION_MATCH_ENDED  = 34;
	public static final int REMOTE_NOTIFICATION_NEARING_END  = 35;
	public static final int REMOTE_NOTIFICATION_INVITE_ACCEPTED  = 36;
	public static final int REMOTE_NOTIFICATION_COMMENT_POSTED  = 37;
	public static final int REMOTE_NOTIFICATION_PLAYER_WINNING  = 38;
	public static final int REMOTE_NOTIFICATION_INVITE_REJECTED  = 39;
	public static final int REMOTE_NOTIFICATION_INVITE_NEAR_EXPIRATION  = 40;
	public static final int REMOTE_NOTIFICATION_MATCH_COMPLETED  = 41;
	public static final int REMOTE_NOTIFICATION_NEW_FRIEND_ACCEPTED_DUELS  = 49;
	
	// Recovery sequence types
	public static final int kRemoteNotificationTypeSleepRecovery = 42;
	public static final int kRemoteNotificationTypeWorkoutRecovery = 43;
	
}
