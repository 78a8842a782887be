/*
 * Describes a duel opponent: id, names, image, gender code and a list of DuelStat values. It is
 * Parcelable, so writeToParcel and the private constructor must keep the same field order, with
 * the stats list last. containsStat and getStat both scan that list for a stat type, so a caller
 * can first check presence and then read the value.
 */
package com.pridarix.up.datamodel.duel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DuelOpponent implements Parcelable {

    public String xid;
    public String first;
    public String last;
    public String name;
    public String image;
    public int gender;

    /**
     * Starts as an empty list, so readTypedList has a target to fill and the two lookups work on a
     * new instance.
     */
    public List<DuelStat> stats = new ArrayList<>();


    @Override public String toString() {
        return "DuelOpponent{" + "xid='" + xid + '\'' + ", first='" + first + '\'' + ", last='"
                + last + '\'' + ", name='" + name + '\'' + ", image='" + image + '\'' + ", gender="
                + gender + ", stats=" + stats + '}';
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.xid);
        dest.writeString(this.first);
        dest.writeString(this.last);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeInt(this.gender);
        // writeTypedList stores each DuelStat through its own writeToParcel; readTypedList with
        // DuelStat.CREATOR reverses it.
        dest.writeTypedList(stats);
    }

    public DuelOpponent() {
    }

    private DuelOpponent(Parcel in) {
        this.xid = in.readString();
        this.first = in.readString();
        this.last = in.readString();
        this.name = in.readString();
        this.image = in.readString();
        this.gender = in.readInt();
        in.readTypedList(stats, DuelStat.CREATOR);
    }

    public static final Parcelable.Creator<DuelOpponent> CREATOR = new Parcelable.Creator<DuelOpponent>() {
        public DuelOpponent createFromParcel(Parcel source) {
            return new DuelOpponent(source);
        }

        public DuelOpponent[] newArray(int size) {
            return new DuelOpponent[size];
        }
    };

    /**
     * Linear scan comparing enum identity; with duplicate types the first match decides.
     */
    public boolean containsStat(DuelStat.Type duelStatType) {

        for (DuelStat stat : stats){
            if (stat.stat_type == duelStatType)
                return true;
        }

        return false;
    }

    /**
     * Returns the first matching value, or -1 when the type is absent; a stored -1 looks the same,
     * so containsStat is the way to tell them apart.
     */
    public int getStat(DuelStat.Type duelStatType) {

        for (DuelStat stat : stats){
            if (stat.stat_type == duelStatType)
                return  stat.value;
        }

        return -1;
    }
}
