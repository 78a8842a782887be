/*
 * Holds one typed statistic value. JSON input uses TypeDeserializer to turn the stat_type text
 * into a Type. Parcels carry the type as its ordinal followed by the int value.
 */
package com.pridarix.up.datamodel.duel;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;

public class DuelStat implements Parcelable {

    /**
     * Matching ignores case, and any name not in Type becomes UNKNOWN rather than failing
     * deserialization.
     */
    @JsonDeserialize(using = TypeDeserializer.class)
    public Type stat_type;
    public int value;

    public DuelStat(Type type, int stat){
        stat_type = type;
        value = stat;
    }

    public DuelStat(){

    }

    public enum Type {
        AVG_STEPS, CURRENT_STREAK, LONGEST_STREAK, WINS, LOSSES, SEVEN_DAY_STEP_RECORD, THREE_DAY_STEP_RECORD, ONE_DAY_STEP_RECORD, UNKNOWN;

        /**
         * For example, "wins" gives WINS and "steps" gives UNKNOWN; null text also falls through
         * to UNKNOWN.
         */
        public static Type fromString(String text) {
            for (Type b : Type.values()) {
                if (b.name().equalsIgnoreCase(text)) {
                    return b;
                }
            }
            return UNKNOWN;
        }
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its ordinal, with -1 for null, so reordering or inserting Type
        // constants changes what existing parcels decode to.
        dest.writeInt(
                stat_type == null ? -1 : stat_type.ordinal()
        );
        dest.writeInt(this.value);
    }

    private DuelStat(Parcel in) {
        int tmpStat_type = in.readInt();
        // Reverses the ordinal encoding: -1 restores null and any other value indexes
        // Type.values().
        this.stat_type = tmpStat_type == -1 ? null : Type.values()[tmpStat_type];
        this.value = in.readInt();
    }

    public static final Parcelable.Creator<DuelStat> CREATOR = new Parcelable.Creator<DuelStat>() {
        public DuelStat createFromParcel(Parcel source) {
            return new DuelStat(source);
        }

        public DuelStat[] newArray(int size) {
            return new DuelStat[size];
        }
    };

    public static class TypeDeserializer extends JsonDeserializer<Type> {
        @Override public Type deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            String type = jp.getText();
            return Type.fromString(type);
        }
    }
}
