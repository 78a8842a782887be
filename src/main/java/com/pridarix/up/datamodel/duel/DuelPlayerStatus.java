/*
 * Maps status text codes to player states. fromCode matches codes ignoring case, and toString
 * returns the code rather than the constant name.
 */
package com.pridarix.up.datamodel.duel;

public enum DuelPlayerStatus {
    ACTIVE("active"), MATCHMAKING("waiting"), ENDED("ended"), CANCELLED("cancelled"), ENDING(
            "ending"), NONE("");

    private String mCode;

    DuelPlayerStatus(String code) {
        mCode = code;
    }

    public boolean isActive() {
        return this == ACTIVE;
    }

    /**
     * Returns the first code that equals the text ignoring case; null or unknown text returns
     * NONE, and so does an empty string.
     */
    public static DuelPlayerStatus fromCode(String value) {
        for (DuelPlayerStatus type : values()) {
            if (type.mCode.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NONE;
    }

    @Override public String toString() {
        return mCode;
    }
}
