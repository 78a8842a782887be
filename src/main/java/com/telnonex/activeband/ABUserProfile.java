/*
 * Declares a user profile with height in meters, birth date, weight in kilograms and sex, each
 * readable and settable, plus needsSync.
 */
package com.telnonex.activeband;


/**
 * Public view of an UserProfile; implemented by galmerio.UserProfileImpl.
 */
public interface ABUserProfile {

    double heightMeters();
    int birthDate();
    double weightKg();
    boolean isFemale();
    void setHeightMeters(double newHeightMeters);
    void setBirthDate(int newBirthDate);
    void setWeightKg(double newWeightKg);
    void setIsFemale(boolean newIsFemale);
    boolean needsSync();
}
