/*
 * Holds one duel invitation between a sender and a recipient: their ids, names, images and gender
 * codes, plus a status string and two long timestamps. It implements Parcelable, so writeToParcel
 * and the private Parcel constructor copy every field in one fixed order, and CREATOR rebuilds an
 * instance from that stream. Both sides must change together, because a Parcel has no field names
 * and a field out of place shifts every read after it. isFromMe is the only method that looks
 * outside the object, comparing the sender id with the current user.
 */
package com.pridarix.up.datamodel.duel;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridarix.up.datamodel.User;

public class DuelInvite implements Parcelable {

    public String xid;
    public String status;
    public String from_uid;
    public String to_uid;
    public String from_first;
    public String from_image;
    public int from_gender;
    public String to_first;
    public String from_last;
    public String to_last;
    public int to_gender;
    public String to_image;
    public long time_created;
    public long expiration_time;


    /**
     * True only when the current user's xid equals from_uid; it calls User.getCurrent() on each
     * call and caches nothing.
     */
    public boolean isFromMe(){
        return User.getCurrent().xid.equals(from_uid);
    }

    @Override public String toString() {
        return "DuelInvite{" + "xid='" + xid + '\'' + ", status='" + status + '\''
                + ", from_uid='" + from_uid + '\'' + ", to_uid='" + to_uid + '\'' + ", from_first='"
                + from_first + '\'' + ", from_image='" + from_image + '\'' + ", from_gender=" + from_gender
                + ", to_first='" + to_first + '\'' + ", from_last='" + from_last + '\'' + ", to_last='"
                + to_last + '\'' + ", to_gender=" + to_gender + ", to_image='" + to_image + '\''
                + ", time_created=" + time_created + ", expiration_time=" + expiration_time + '}';
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Strings, ints and longs are written in declaration order except that from_last and to_last
     * follow to_first; the constructor below reads them in exactly this sequence.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.xid);
        dest.writeString(this.status);
        dest.writeString(this.from_uid);
        dest.writeString(this.to_uid);
        dest.writeString(this.from_first);
        dest.writeString(this.from_image);
        dest.writeInt(this.from_gender);
        dest.writeString(this.to_first);
        dest.writeString(this.from_last);
        dest.writeString(this.to_last);
        dest.writeInt(this.to_gender);
        dest.writeString(this.to_image);
        dest.writeLong(this.time_created);
        dest.writeLong(this.expiration_time);
    }

    public DuelInvite() {
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; a swap between the two would
     * silently assign values to the wrong fields.
     */
    private DuelInvite(Parcel in) {
        this.xid = in.readString();
        this.status = in.readString();
        this.from_uid = in.readString();
        this.to_uid = in.readString();
        this.from_first = in.readString();
        this.from_image = in.readString();
        this.from_gender = in.readInt();
        this.to_first = in.readString();
        this.from_last = in.readString();
        this.to_last = in.readString();
        this.to_gender = in.readInt();
        this.to_image = in.readString();
        this.time_created = in.readLong();
        this.expiration_time = in.readLong();
    }

    /**
     * Android finds this public static field by its name CREATOR to rebuild instances and typed
     * arrays from a Parcel.
     */
    public static final Creator<DuelInvite> CREATOR = new Creator<DuelInvite>() {
        public DuelInvite createFromParcel(Parcel source) {
            return new DuelInvite(source);
        }

        public DuelInvite[] newArray(int size) {
            return new DuelInvite[size];
        }
    };

    /**
     * Constant names are lowercase, so their name() text is lowercase too.
     */
    public enum Status {
        invited, accepted, rejected, cancelled, expired
    }
}
