/*
 * Gathers string constants in one place so other code can name each string instead of repeating a
 * literal. Most values are lowercase snake_case text that repeats the constant name, but a few do
 * not: QUERY, MESSAGE_TYPE, PLACE_ACCURACY and the three camelCase alarm entries. Each field is a
 * compile-time constant, so the compiler copies its text into every class that reads it. A changed
 * value therefore reaches a caller only after that caller is recompiled.
 */
package com.pridarix.up.utils;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers
 * written on every line below add nothing. A class that implements JSONDef can also use each name
 * without the JSONDef prefix.
 */
public interface JSONDef {
    /**
     * String comparison in Java is case-sensitive and exact, so each value must keep its spelling,
     * underscores included, to match the text it is compared with. Renaming a constant is free,
     * but changing its quoted value is not.
     */
    public static final String ACTIVITY_XID = "activity_xid";
    public static final String COMMENT = "comment";
    public static final String COMMENTS = "comments";
    public static final String DATE = "date";
    public static final String DURATION = "duration";
    public static final String KM = "km";
    public static final String IMAGE = "image";
    public static final String DATA = "data";
    public static final String META = "meta";
    public static final String FEED = "feed";
    public static final String REACTION = "reaction";
    /**
     * The four TIME_ names keep the time_ prefix inside their values as well, while the plain TIME
     * further down is just "time", so all five strings are distinct.
     */
    public static final String TIME_STARTED = "time_started";
    public static final String TIME_CREATED = "time_created";
    public static final String TIME_UPDATED = "time_updated";
    public static final String TIME_COMPLETED = "time_completed";
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String NOTE = "note";
    public static final String USER = "user";
    public static final String XID = "xid";
    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String RECIPIENT = "recipient";
    public static final String TEAM = "team";
    public static final String OWNER = "owner";
    public static final String PLAN = "plan";
    public static final String PLANS = "plans";
    /**
     * MESSAGE_TYPE, declared further down, holds this same text. The two constants are equal under
     * equals and even under ==, since equal string constants are interned, and a switch that
     * listed both as case labels would not compile.
     */
    public static final String MESSAGE = "message";
    public static final String NEXT = "next";
    public static final String LINKS = "links";
    public static final String MILESTONES_TYPE = "milestones_type";
    public static final String SIZE = "size";
    public static final String ITEMS = "items";
    public static final String RANK = "rank";



    /**
     * Several lines from here on have a space before the semicolon. Whitespace outside the quotes
     * is not part of a value, so HEALTH_CREDITS is exactly "health_credits" with no trailing
     * space.
     */
    public static final String MOVE_PERCENT = "move_percent";
    public static final String SLEEP_PERCENT = "sleep_percent";
    public static final String EAT_PERCENT = "eat_percent";
    public static final String HEALTH_CREDITS = "health_credits" ;
    public static final String FRIENDS = "friends" ;
    public static final String AUTHOR_NAME = "author_name" ;
    public static final String MUTUAL_FRIENDS = "mutual_friends" ;
    public static final String UP_LAST_SYNC = "up_last_sync" ;
    public static final String USER_IS_FRIEND = "user_is_friend" ;
    public static final String USER_SENT_INVITE = "user_sent_invite" ;
    public static final String USER_RECEIVED_INVITE = "user_received_invite" ;
    public static final String CODE = "code" ;
    public static final String PRIMARY_TEAM_XID = "primary_team_xid" ;
    public static final String NETWORKS = "networks" ;
    /**
     * The value is the single letter q rather than the constant name, so searching for the text
     * query will not find this value.
     */
    public static final String QUERY = "q" ;
    public static final String RESULTS = "results" ;
    public static final String SELF = "self" ;
    public static final String USER_XID = "user_xid" ;
    public static final String MEALS = "meals" ;
    public static final String GOALS = "goals";

    /**
     * Names in this group carry an area prefix in their values (move_, sleep_, body_, eat_). The
     * unprefixed forms declared below, such as STEPS or CALCIUM, are separate strings, so
     * "eat_calcium" and "calcium" never compare equal.
     */
    public static final String SCORE = "score";
    public static final String MOVE_STEPS = "move_steps" ;
    public static final String MOVE_WORKOUT_TIME = "move_workout_time" ;
    public static final String SLEEP_TOTAL = "sleep_total" ;
    public static final String BODY_WEIGHT = "body_weight" ;
    public static final String BODY_WEIGHT_INTENT = "body_weight_intent" ;
    public static final String BODY_WEIGHT_TRACKING = "body_weight_tracking" ;
    public static final String SLEEP_BEDTIME = "sleep_bedtime" ;
    public static final String SLEEP_DEEP = "sleep_deep" ;
    public static final String EAT_CALCIUM = "eat_calcium" ;
    public static final String EAT_CARBS= "eat_carbs" ;
    public static final String EAT_FIBER = "eat_fiber" ;
    public static final String EAT_SODIUM = "eat_sodium" ;
    public static final String EAT_PROTEIN = "eat_protein" ;
    public static final String EAT_SUGAR = "eat_sugar" ;
    public static final String EAT_SAT_FAT = "eat_sat_fat" ;
    public static final String EAT_UNSAT_FAT = "eat_unsat_fat" ;
    public static final String EAT_CHOLESTEROL = "eat_cholesterol" ;

    /**
     * These drop the prefix: WORKOUT_TIME is "workout_time" while MOVE_WORKOUT_TIME is
     * "move_workout_time", and BEDTIME differs from SLEEP_BEDTIME in the same way. Picking the
     * wrong one of a pair yields a different string.
     */
    public static final String STEPS = "steps";
    public static final String WORKOUT_TIME = "workout_time";
    public static final String TOTAL = "total";
    public static final String BEDTIME = "bedtime";

    public static final String SOUND = "sound";
    public static final String CALCIUM = "calcium";
    public static final String CARBS = "carbs";
    public static final String FIBER = "fiber";
    public static final String SODIUM = "sodium";
    public static final String PROTEIN = "protein";
    public static final String SUGAR = "sugar";
    public static final String SAT_FAT = "sat_fat";
    public static final String UNSAT_FAT = "unsat_fat";
    public static final String USER_METRICS = "user_metrics";
    public static final String ACTIVE_TIME = "active_time";
    public static final String BG_STEPS = "bg_steps";
    public static final String HIDDEN = "hidden";
    public static final String QUALITIES = "qualities";
    public static final String WEIGHT = "weight";
    public static final String HEIGHT = "height";
    public static final String DOB = "dob";
    public static final String GENDER = "gender";
    public static final String TZ = "tz";
    /**
     * UMM_XIDS and UMM_XID differ only by the trailing s, as do COMMENTS and COMMENT or PLANS and
     * PLAN above. A one-letter slip in the constant name therefore silently selects the other
     * string instead of failing to compile.
     */
    public static final String UMM_XIDS = "umm_xids";
    public static final String UMM_XID = "umm_xid";
    public static final String TIME = "time";
    public static final String BID = "bid";
    public static final String CALORIES = "calories";
    public static final String BIRTH_YEAR = "birth_year";
    public static final String BIRTH_MONTH = "birth_month";

    public static final String BAND_IDS = "band_ids";
    public static final String SUGGESTED_START_TIME = "suggested_start_time";
    public static final String SUGGESTED_END_TIME = "suggested_end_time";
    public static final String IS_MANUAL = "is_manual";

    public static final String EAT = "eat";
    public static final String MEAL = "meal";
    public static final String WORKOUT = "workout";
    public static final String WORKOUT_RECOVERY = "workout_recovery";
    public static final String SLEEP = "sleep";
    public static final String SLEEP_RECOVERY= "sleep_recovery";
    public static final String MOVE = "move";
    public static final String MOVE_LOCAL = "move_local";
    public static final String GSR_TEMPERATURE = "gsr_temperature";
    public static final String GSR_TEMPERATURE_LOCAL = "gsr_temperature_local";
    public static final String MIXED = "mixed";
    public static final String FRIEND_JOINED = "friend_joined";
    public static final String PLAN_JOINED = "plan_joined";
    public static final String MESSAGE_TYPE = "message";
    public static final String MOOD = "mood";
    public static final String WATER = "water";
    public static final String BODY = "body";
    public static final String CARDIAC = "cardiac";
    public static final String APP_POST = "app_post";
    public static final String APP_EVENT = "app_event";
    public static final String ACHIEVEMENT = "achievement";


    public static final String PLEDGE = "pledge";

    public static final String BIRTH_DAY = "birth_day";
    public static final String UP_GOALS = "up_goals" ;
    public static final String ERROR = "error";
    public static final String RC = "rc";
    public static final String TOKEN = "token";
    public static final String PLACE_NAME = "place_name";
    public static final String REFERENCE_XID = "reference_xid";
    public static final String PLACE_LAT = "place_lat";
    public static final String PLACE_LON = "place_lon";

    public static final String SHARE = "share";
    public static final String PHOTO = "photo";


    public static final String SUB_TYPE = "sub_type";

    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String DISTANCE = "distance";
    public static final String ADDRESS = "address";
    public static final String INTENSITY = "intensity";
    public static final String DETAILS = "details";
    public static final String SNAPSHOT = "snapshot";
    public static final String ASLEEP_TIME = "asleep_time";
    public static final String AWAKE = "awake";
    public static final String LIGHT = "light";
    public static final String QUALITY = "quality";
    public static final String BUCKET = "bucket";
    /**
     * The value is the shortened place_acc, unlike PLACE_LAT and PLACE_LON above, whose values
     * spell out their names. This one cannot be derived from the constant name by lowercasing.
     */
    public static final String PLACE_ACCURACY = "place_acc";
    public static final String EARLIEST = "earliest";

    /**
     * Every constant in the pledge, race and wellness groups below ends its value with
     * _notification, matching its name. That suffix tells these strings apart from
     * WELLNESS_COMMUNICATION and the other bare words.
     */
    public static final String PLEDGE_COMMENT_NOTIFICATION = "pledge_comment_notification";
    public static final String PLEDGE_EMOTION_NOTIFICATION = "pledge_emotion_notification";
    public static final String PLEDGE_MENTION_NOTIFICATION = "pledge_mention_notification";

    public static final String RACE_STARTED_NOTIFICATION = "race_started_notification";
    public static final String RACE_ENDED_NOTIFICATION = "race_ended_notification";

    public static final String WELLNESS_COMMUNICATION_COMMENT_NOTIFICATION = "wellness_communication_comment_notification";
    public static final String WELLNESS_COMMUNICATION_EMOTION_NOTIFICATION = "wellness_communication_emotion_notification";
    public static final String WELLNESS_COMMUNICATION_MENTION_NOTIFICATION = "wellness_communication_mention_notification";
    public static final String WELLNESS_COMMUNICATION_ADMIN_NOTIFICATION = "wellness_communication_admin_notification";

    public static final String SHARING = "sharing";
    public static final String URL = "url";
    public static final String LOGO = "logo";
    public static final String INSTALLED = "installed";
    public static final String AUTH_URL = "auth_url";
    public static final String CONTAINER = "container";
    public static final String DESCRIPTION = "description";
    public static final String APP_SHARING = "app_sharing";
    public static final String SCREENSHOTS = "screenshots";
    public static final String TIMESERIES_DATA = "timeseries_data";
    /**
     * These three values are camelCase (alarmType, reminderName, alarmOrder) instead of the
     * snake_case used elsewhere, so they must be copied exactly rather than derived from the
     * constant name.
     */
    public static final String ALARM_TYPE = "alarmType";
    public static final String REMINDER_NAME = "reminderName";
    public static final String ALARM_ORDER = "alarmOrder";
    public static final String MAX_ACTIVE = "max_active";
    public static final String TAG_ID = "tag_id";
    public static final String BAND_ID = "band_id";
    public static final String LINK_TYPE = "link_type";
    public static final String DUEL = "duel";
    public static final String INSIGHT = "insight";
    public static final String GENERIC = "generic";
    public static final String PLAN_COMPLETED_COMPETITIVE = "plan_completed_competitive";
    public static final String PLAN_COMPLETED_COLLABORATIVE = "plan_completed_collaborative";
    public static final String PLAN_COMPLETED = "plan_completed";
    public static final String TEAM_JOINED = "team_joined";



    /**
     * FACEBOOK, ADDRESSBOOK and TWITTER hold single lowercase words. ADDRESSBOOK has no underscore
     * in its value, even though other compound names here do.
     */
    public static final String FACEBOOK = "facebook";
    public static final String ADDRESSBOOK = "addressbook";

    public static final String TWITTER = "twitter";

    public static final String FRIEND_ACCEPTED_NOTIFICATION = "friend_accepted_notification";
    public static final String FEED_MENTION_NOTIFICATION = "feed_mention_notification";
    public static final String FRIEND_SUGGESTION_NOTIFICATION = "friend_suggestion_notification";
    public static final String DUEL_INVITE_NOTIFICATION = "duel_invite_notification";
    /**
     * WELLNESS_COMMUNICATION is the bare prefix of the four
     * wellness_communication_..._notification values above, so a startsWith test against it
     * matches all five strings, not only this one.
     */
    public static final String WELLNESS_COMMUNICATION = "wellness_communication";
    public static final String RECOVERY_XID = "recovery_xid";
    public static final String HEARTRATE = "heartrate";
    public static final String WELLNESS_GROUP_MOVE = "wellness_group_move";
    public static final String CONVERSATION = "conversation";
    public static final String USER_EVENT_MENTION_NOTIFICATION = "user_event_mention_notification";
    public static final String USER_EVENT_COMMENT_NOTIFICATION = "user_event_comment_notification";
    public static final String FEED_COMMENT_NOTIFICATION = "feed_comment_notification";
    public static final String WALL_POST_NOTIFICATION = "wall_post_notification";


    public static final String PRIMARY_TEAM_INVITATION = "primary_team_invitation";

    public static final String USER_JOINED = "user_joined";

    public static final String USER_EVENT_EMOTION_NOTIFICATION = "user_event_emotion_notification";

    public static final String LINK_VALUE = "link_value";


    /**
     * FEED_ID and FEED_TIMESTAMP begin with the same text as FEED, declared near the top, so a
     * prefix test on "feed" would also match them and FEED_READ.
     */
    public static final String FEED_ID = "feed_id";
    public static final String FEED_TIMESTAMP = "feed_timestamp";

    public static final String FEED_READ = "feed_read";

    /**
     * The three scq_ names share that prefix in their values, and no other value in this interface
     * uses it.
     */
    public static final String SCQ_XID = "scq_xid";
    public static final String SCQ_TIMESTAMP = "scq_timestamp";
    public static final String SCQ_STAGE = "scq_stage";
}
