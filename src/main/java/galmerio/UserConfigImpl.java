/*
 * Builds the band user configuration from a stored UserState by wrapping each part in its adapter,
 * and lets callers replace any part through the setters. toData reverses this, building a new
 * UserState from the parts. It casts each part back to the adapter class that the constructor
 * uses, so a part replaced by another implementation makes toData throw ClassCastException.
 * Instances are made only through the static create factory. needsSync asks a TimelineManager on
 * the current SleepDatabase and does not look at this object's fields.
 */
package galmerio;

import com.telnonex.activeband.ABActiveAlert;
import com.telnonex.activeband.ABGoal;
import com.telnonex.activeband.ABPowerNap;
import com.telnonex.activeband.ABSmartAlarmManifest;
import com.telnonex.activeband.ABUserConfig;
import com.telnonex.activeband.ABUserProfile;

public class UserConfigImpl implements ABUserConfig {

    /**
     * Copied from userId and written back unchanged by toData, since no setter changes it.
     */
    private long configId;
    private ABUserProfile userProfile;
    private ABGoal goal;
    private ABSmartAlarmManifest alarmManifest;
    private ABActiveAlert activeAlert;
    private ABPowerNap powerNap;

    private UserConfigImpl(UserState options) {
        configId = options.userId;
        userProfile = new UserProfileImpl(options.profile);
        goal = new GoalAdapter(options.goal);
        // The snooze duration is kept in the manifest alongside the alarms and is read back from
        // it separately in toData.
        alarmManifest = new SmartAlarmManifestImpl(options.alarms, options.snoozeDurMins);
        activeAlert = new AlertAdapter(options.alert);
        powerNap = new PowerNapAdapter(options.nap);
    }

    @Override
    public ABUserProfile user() {
        return userProfile;
    }

    @Override
    public ABGoal goal() {
        return goal;
    }

    @Override
    public ABSmartAlarmManifest alarms() {
        return alarmManifest;
    }

    @Override
    public ABActiveAlert alert() {
        return activeAlert;
    }

    @Override
    public ABPowerNap nap() {
        return powerNap;
    }

    @Override
    public void setUser(ABUserProfile user) {
        userProfile = user;
    }

    @Override
    public void setGoal(ABGoal goal) {
        this.goal = goal;
    }

    @Override
    public void setAlarms(ABSmartAlarmManifest alarms) {
        alarmManifest = alarms;
    }

    @Override
    public void setAlert(ABActiveAlert alert) {
        activeAlert = alert;
    }

    @Override
    public void setNap(ABPowerNap nap) {
        powerNap = nap;
    }

    @Override
    public boolean needsSync() {
        SleepDatabase db = SleepDatabase.getCurrent();
        // A fresh TimelineManager on the current database answers this, so the result does not
        // depend on the parts held here.
        return new TimelineManager(db).needsRecalculation();
    }

    public UserState toData(){
        UserState data = new UserState();
        data.userId = configId;
        data.profile = ((UserProfileImpl)userProfile).getProfileData();
        GoalAdapter g = (GoalAdapter)goal;
        data.goal = g.getGoalData();
        data.alert = ((AlertAdapter)activeAlert).toRecord();
        SmartAlarmManifestImpl m = (SmartAlarmManifestImpl)alarmManifest;
        data.alarms = m.toData();
        // The AlarmList from toData carries only the alarms, so the snooze duration is read
        // separately through the manifest interface.
        data.snoozeDurMins = alarmManifest.getSnoozeDurationMins();
        ABPowerNap p = powerNap;
        data.nap = ((PowerNapAdapter)p).getSettings();
        return data;
    }

    public static ABUserConfig create(UserState options) {
        return new UserConfigImpl(options);
    }
}
