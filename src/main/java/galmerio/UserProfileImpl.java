/*
 * Exposes a stored UserProfile through the band profile interface, writing every change straight
 * into the shared profile object that getProfileData returns. Height is converted between
 * centimetres and metres in both directions. needsSync asks a TimelineManager on the current
 * database.
 */
package galmerio;

import com.telnonex.activeband.ABUserProfile;

public class UserProfileImpl implements ABUserProfile {

    private final UserProfile profileData;

    public UserProfileImpl(UserProfile profile) {
        this.profileData = profile;
    }

    @Override
    public double heightMeters() {
        // Divides by 100.0 so the result keeps its fraction: 175 cm reads as 1.75 m.
        return profileData.heightCm / 100.0;
    }

    @Override
    public int birthDate() {
        // The stored birth time is narrowed to int, so a value outside int range wraps around.
        return (int)profileData.birthTime;
    }

    @Override
    public double weightKg() {
        return profileData.weightKg;
    }

    @Override
    public boolean isFemale() {
        return profileData.isFemale;
    }

    @Override
    public void setHeightMeters(double newHeightMeters) {
        // Multiplies by 100, so 1.75 m is stored as 175.0 cm.
        profileData.heightCm = newHeightMeters * 100;
    }

    @Override
    public void setBirthDate(int newBirthDate) {
        profileData.birthTime = newBirthDate;
    }

    @Override
    public void setWeightKg(double newWeightKg) {
        profileData.weightKg = newWeightKg;
    }

    @Override
    public void setIsFemale(boolean newIsFemale) {
        profileData.isFemale = newIsFemale;
    }

    @Override
    public boolean needsSync() {
        SleepDatabase db = SleepDatabase.getCurrent();
        return new TimelineManager(db).hasCalDirty();
    }

    public UserProfile getProfileData(){
        return profileData;
    }

}
