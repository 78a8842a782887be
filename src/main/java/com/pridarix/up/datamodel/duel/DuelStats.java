package com.pridarix.up.datamodel.duel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list of DuelStat values with the same presence check and value lookup as DuelOpponent,
 * and can be sent as a Parcelable.
 */
public class DuelStats implements Parcelable{

    public List<DuelStat> stats = new ArrayList<>();

    public boolean containsStat(DuelStat.Type type){

        for(DuelStat stat : stats){
            if (stat.stat_type == type)
                return true;
        }

        return false;
    }

    /**
     * Returns the first match's value or -1 when absent, so containsStat separates a missing stat
     * from a stored -1.
     */
    public int getStat(DuelStat.Type type){

        for(DuelStat stat : stats){
            if (stat.stat_type == type)
                return stat.value;
        }

        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList records each element as a tagged value; the constructor reads it back through
        // DuelStat's class loader.
        dest.writeList(stats);
    }

    private DuelStats(Parcel in){
        stats = new ArrayList<>();
        in.readList(stats, DuelStat.class.getClassLoader());
    }

    public DuelStats() {
    }

    public static final Parcelable.Creator<DuelStats> CREATOR = new Parcelable.Creator<DuelStats>() {
        public DuelStats createFromParcel(Parcel source) {
            return new DuelStats(source);
        }

        public DuelStats[] newArray(int size) {
            return new DuelStats[size];
        }
    };
}
