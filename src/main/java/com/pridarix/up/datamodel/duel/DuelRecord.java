/*
 * Counts wins, losses and ties for one uid; it implements Serializable rather than Parcelable, so
 * it travels by Java serialization.
 */
package com.pridarix.up.datamodel.duel;

import java.io.Serializable;

@SuppressWarnings("UnusedDeclaration") public class DuelRecord implements Serializable {

    public String uid;
    public int wins;
    public int losses;
    public int ties;

    @Override public String toString() {
        return "DuelRecord{" + "uid='" + uid + '\'' + ", wins=" + wins + ", losses=" + losses
                + ", ties=" + ties + '}';
    }
}
