/*
 * Names a reaction as HOORAY or BOO, parsed case-insensitively with UNKNOWN for anything else, and
 * printed in lower case.
 */
package com.pridarix.up.datamodel.duel;

/** Enum for dopamines */
public enum Dopamine {
    HOORAY, BOO, UNKNOWN;

    public static Dopamine fromString(String str) {
        for (Dopamine dopamine : Dopamine.values()) {
            if (dopamine.name().equalsIgnoreCase(str)) {
                return dopamine;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
