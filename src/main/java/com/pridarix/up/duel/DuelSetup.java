/*
 * Carries the choices for starting a duel (an opponent, a length in minutes and two flags) and
 * lets them travel between Android components as a Parcelable. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, with each boolean stored as a single
 * byte, so the two methods must change together.
 */
package com.pridarix.up.duel;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridarix.up.datamodel.duel.DuelOpponent;

/**
 * Holds data to start a duel.
 */
public class DuelSetup implements Parcelable {

    public DuelOpponent opponent;
    /**
     * Defaults to 4320 minutes, three days, which is one of the durations SelectADuelFragment
     * highlights.
     */
    public int durationMinutes = 24 * 60 * 3;
    public boolean enabled = true;
    public boolean ready;

    /**
     * @return true if all the required data to start a duel is present
     */
    public boolean isValid() {
        // A setup with no opponent, or with zero or negative minutes, is not ready to start a
        // duel.
        return opponent != null && durationMinutes > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private DuelSetup(Parcel source) {
        opponent = source.readParcelable(DuelOpponent.class.getClassLoader());
        durationMinutes = source.readInt();
        enabled = source.readByte() == 1;
        ready = source.readByte() == 1;
    }

    public DuelSetup() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(opponent, 0);
        dest.writeInt(durationMinutes);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (ready ? 1 : 0));
    }

    public static Creator<DuelSetup> CREATOR = new Creator<DuelSetup>() {
        @Override
        public DuelSetup createFromParcel(Parcel source) {
            return new DuelSetup(source);
        }

        @Override
        public DuelSetup[] newArray(int size) {
            return new DuelSetup[size];
        }
    };
}
