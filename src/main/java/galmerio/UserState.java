package galmerio;

/**
 * Represents everything we know about the user.
 */
public class UserState {

    /* The unique id of the user in the local database */
    public long userId;

    /* Snooze duration, in minutes */
    public int snoozeDurMins;

    /* Given data entered by the user */
    public UserProfile profile = new UserProfile();

    /* Goal settings */
    public ScheduleThresholds goal = new ScheduleThresholds();

    /* Activity alert settings */
    public TimeRule alert = new TimeRule();

    /* Nap-related settings */
    public DurationSettings nap = new DurationSettings();

    /* The user's alarms */
    public AlarmList alarms = new AlarmList();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getName() + " with: ");
        builder.append("\n\tid = " + this.userId);
        builder.append("\n\tuser = " + this.profile.toString());
        builder.append("\n\tgoal = " + this.goal.toString());
        builder.append("\n\talert = " + this.alert.toString());
        builder.append("\n\nnap = " + this.nap.toString());
        builder.append("\n\talarms = " + this.alarms.toString());
        builder.append("\n\tsnoozeDurMins = " + this.snoozeDurMins);
        return builder.toString();
    }

    /**
     * Initializes this userState as a copy of the given userState.
     * @param src the state to copy
     */
    public void copyFrom(UserState src) {

        // profile, goal, alert and nap are copied into this object's existing instances. alarms is
        // replaced by a new list of new Schedule objects, so later edits to src's alarms do not
        // reach this one.
        this.userId = src.userId;
        this.profile.copyFrom(src.profile);
        this.goal.copyFrom(src.goal);
        this.alert.copyFrom(src.alert);
        this.nap.copyFrom(src.nap);
        this.alarms = new AlarmList(src.alarms);
        this.snoozeDurMins = src.snoozeDurMins;
    }
}
