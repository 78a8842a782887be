/*
 * Holds the profile answers gathered during setup in one shared instance that is created eagerly,
 * and tells a single registered listener after most field changes. Each notifying setter stores
 * its value first and then calls the listener synchronously with this object. isComplete checks
 * that name, email, phone and zip code are filled in and that the ready flag is set. reset puts
 * the fields back to their starting values.
 */
package com.pridarix.up.oobe.model;

import com.pridarix.up.utils.Utils;

public class UserProfileSelection {

    public enum UnitMeasure {
        IMPERIAL, METRIC;

        /**
         * METRIC maps to 1 and every other constant, which here is only IMPERIAL, maps to 0.
         */
        public int getCode() {
            switch (this) {
                case METRIC:
                    return 1;

                default:
                    return 0;
            }
        }
    }

    private String gender;
    private float height;
    private float weight;
    private UnitMeasure units = UnitMeasure.IMPERIAL;
    private long startTime;
    private String name;
    private String email;
    private String phone;
    private String zipCode;
    private String referral;
    private boolean ready;
    /**
     * Starts true and reset sets it back to true. setPending does not notify the listener.
     */
    private boolean pending = true;
    private Utils.WeightGoalType weightGoalType;
    private int stepGoal;
    private float weightGoal;
    private String nickname;
    /**
     * There is only one listener slot, so setListener replaces any earlier listener rather than
     * adding another.
     */
    private ChangeListener<UserProfileSelection> listener;
    private int age;

    private static UserProfileSelection instance =
            new UserProfileSelection();

    public static UserProfileSelection getInstance() {
        return instance;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
        notifyChanged();
    }

    /**
     * Flips a gender that is already chosen and does nothing while none is chosen. The null
     * argument has no effect, because selectGender uses its target only when gender is null.
     */
    public void toggleGender() {
        if (gender != null)
            selectGender(null);
    }

    /**
     * With no gender yet, this stores targetGender as given, which may be null. Once a gender is
     * set, the argument is ignored and the value flips: "Female" becomes "Male", and "Male" or any
     * other string becomes "Female".
     */
    public void selectGender(String targetGender) {
        if (gender == null) {
            setGender(targetGender);
        } else {
            if ("Female".equals(gender))
                setGender("Male");
            else
                setGender("Female");
        }
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
        notifyChanged();
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
        notifyChanged();
    }

    public UnitMeasure getUnits() {
        return units;
    }

    public void setUnits(UnitMeasure units) {
        this.units = units;
        notifyChanged();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        notifyChanged();
    }

    public void setAge(int age) {
        this.age = age;
        notifyChanged();
    }

    public int getAge() {
        return age;
    }

    public void setStepGoal(int stepGoal) {
        this.stepGoal = stepGoal;
        notifyChanged();
    }

    public int getStepGoal() {
        return stepGoal;
    }

    public Utils.WeightGoalType getWeightGoalType() {
        return weightGoalType;
    }

    public float getWeightGoal() {
        return weightGoal;
    }

    /**
     * Stores type and goal together and, unlike most setters, does not call the listener.
     */
    public void setWeightGoal(Utils.WeightGoalType type, float goal) {
        weightGoalType = type;
        weightGoal = goal;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
        notifyChanged();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        notifyChanged();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        notifyChanged();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        notifyChanged();
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        notifyChanged();
    }

    public boolean isReady() {
        return ready;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setReferral(String referral) {
        this.referral = referral;
    }

    public String getReferral() {
        return referral;
    }

    /**
     * Writes the fields directly, so the listener is not notified. weightGoalType becomes
     * DISABLE_GOAL, while nickname, weightGoal and the listener keep their values.
     */
    public void reset() {
        gender = null;
        height = 0;
        weight = 0;
        units = UnitMeasure.IMPERIAL;
        startTime = 0;
        name = null;
        email = null;
        phone = null;
        zipCode = null;
        referral = null;
        ready = false;
        pending = true;
        weightGoalType = Utils.WeightGoalType.DISABLE_GOAL;
        stepGoal = 0;
        age = 0;
    }

    public boolean isComplete() {
        // The non-short-circuit & evaluates both sides. For example, name "Ann" with email "   "
        // gives false, because the email trims to empty.
        return allNotBlank(name, email, phone, zipCode) & ready;
    }

    /**
     * An empty argument list returns true. A single null or whitespace-only string makes the
     * result false.
     */
    private boolean allNotBlank(String... strings) {
        for (String s : strings) {
            if (s == null || s.trim().isEmpty())
                return false;
        }

        return true;
    }

    /**
     * Runs the callback on the caller's thread before the setter returns.
     */
    private void notifyChanged() {
        if (listener != null)
            listener.onChanged(this);
    }

    public void setListener(ChangeListener<UserProfileSelection> listener) {
        this.listener = listener;
    }

    /**
     * Clears the slot only when the given object is the very one registered (reference equality),
     * so a stale listener cannot remove a newer one.
     */
    public void clearListener(ChangeListener<UserProfileSelection> listener) {
        if (this.listener == listener)
            this.listener = null;
    }
}
