/*
 * Holds a user's body measurements, birth time, age and identity strings; toString lists every
 * field, sameAs compares all of them, and copyFrom copies them from another profile.
 */
package galmerio;

public class UserProfile {
    public int age;
    public double birthTime;
    public String displayName;
    public double heightCm;
    public int heightInches;
    public boolean isFemale;
    public String teamName;
    public String uuid;
    public double weightKg;
    public int weightLbs;

    @Override // java.lang.Object
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getName() + " with: ");
        sb.append("\n\t\theightCm = " + this.heightCm);
        sb.append("\n\t\theightInches = " + this.heightInches);
        sb.append("\n\t\tbirthTime = " + this.birthTime);
        sb.append("\n\t\tage = " + this.age);
        sb.append("\n\t\tweightKg = " + this.weightKg);
        sb.append("\n\t\tweightLbs = " + this.weightLbs);
        sb.append("\n\t\tisFemale = " + this.isFemale);
        sb.append("\n\t\tuuid = " + this.uuid);
        sb.append("\n\t\tdisplayName = " + this.displayName);
        sb.append("\n\t\tteamName = " + this.teamName);
        return sb.toString();
    }

    /**
     * Numbers are compared with ==, and uuid with equals on this object's value, so this.uuid must
     * not be null; displayName and teamName may be null on either side and match only when both
     * are null or equal.
     */
    public boolean sameAs(UserProfile other) {
        return this.heightCm == other.heightCm && this.heightInches == other.heightInches && this.birthTime == other.birthTime && this.age == other.age && this.weightKg == other.weightKg && this.weightLbs == other.weightLbs && this.isFemale == other.isFemale && this.uuid.equals(other.uuid) && (this.displayName == null ? other.displayName == null : this.displayName.equals(other.displayName)) && (this.teamName == null ? other.teamName == null : this.teamName.equals(other.teamName));
    }

    /**
     * Strings are copied by reference; they are immutable, so the two profiles share nothing that
     * can change.
     */
    public void copyFrom(UserProfile src) {
        this.heightCm = src.heightCm;
        this.heightInches = src.heightInches;
        this.birthTime = src.birthTime;
        this.age = src.age;
        this.weightKg = src.weightKg;
        this.weightLbs = src.weightLbs;
        this.isFemale = src.isFemale;
        this.uuid = src.uuid;
        this.displayName = src.displayName;
        this.teamName = src.teamName;
    }
}
