/*
 * Represents one participant in a duel: ids, image, score, four long timestamps, status and role
 * strings, name parts, gender and a friend flag. Parcel order runs from uid to friend, and
 * writeToParcel and the private constructor must stay matched. getStatus turns the status text
 * into a DuelPlayerStatus, isOwner tests the role text, and isMe compares this player with the
 * current user, whom it caches on first use. emptyPlayer builds a placeholder whose text fields
 * are empty strings.
 */
package com.pridarix.up.datamodel.duel;

import android.os.Parcel;
import android.os.Parcelable;

import com.pridarix.up.datamodel.User;

@SuppressWarnings("UnusedDeclaration") public class DuelPlayer implements Parcelable {

    public String uid;
    public String xid;
    public String image;
    public int score;
    public long start_time;
    public long end_time;
    public long closeout_time;
    public long last_updated_time;
    public String status;
    public String first;
    public String last;
    public int gender;
    public String role;
    public boolean friend;

    /**
     * Cache for the current user; it is not written to the Parcel, so a rebuilt player fetches it
     * again on first use.
     */
    private User mCurrentUser;

    @Override public String toString() {
        return "DuelPlayer{" + "uid='" + uid + '\'' + ", xid='" + xid + '\'' + ", image='" + image
                + '\'' + ", score=" + score + ", start_time=" + start_time + ", end_time=" + end_time
                + ", closeout_time=" + closeout_time + ", last_updated_time=" + last_updated_time
                + ", status='" + status + '\'' + ", first='" + first + '\'' + ", last='" + last + '\''
                + ", gender=" + gender + ", role='" + role + '\'' + ", friend=" + friend
                + ", mCurrentUser=" + mCurrentUser + '}';
    }

    /**
     * Compares uid, not xid, against the current user's xid.
     */
    public boolean isMe() {
        return uid.equals(getCurrentUser().xid);
    }

    /**
     * Lazily calls User.getCurrent() once and reuses the result while it stays non-null.
     */
    private User getCurrentUser() {
        if (mCurrentUser == null) {
            mCurrentUser = User.getCurrent();
        }
        return mCurrentUser;
    }

    /**
     * Lets a caller supply the user in advance, so isMe uses that user instead of calling
     * User.getCurrent().
     */
    public void setCurrentUser(User mCurrentUser) {
        this.mCurrentUser = mCurrentUser;
    }

    /**
     * Unrecognised or null status text maps to NONE; for example "Waiting" gives MATCHMAKING
     * because matching ignores case.
     */
    public DuelPlayerStatus getStatus() {
        return DuelPlayerStatus.fromCode(status);
    }

    /**
     * Plain concatenation with one space: first "Ann" and last "Lee" give "Ann Lee"; a null part
     * prints as "null".
     */
    public String name() {
        return first + " " + last;
    }

    /**
     * The constant is the receiver of equals, so a null role returns false.
     */
    public boolean isOwner() {
        return "match_owner".equals(role);
    }

    /**
     * The anonymous subclass makes isMe always false, so the placeholder's null uid is never
     * compared; with empty strings, name() yields " " and getStatus() yields NONE.
     */
    public static DuelPlayer emptyPlayer() {
        DuelPlayer player = new DuelPlayer(){
            @Override public boolean isMe() {
                return false;
            }
        };
        player.image = "";
        player.first = "";
        player.last = "";
        player.status = "";
        return player;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.xid);
        dest.writeString(this.image);
        dest.writeInt(this.score);
        dest.writeLong(this.start_time);
        dest.writeLong(this.end_time);
        dest.writeLong(this.closeout_time);
        dest.writeLong(this.last_updated_time);
        dest.writeString(this.status);
        dest.writeString(this.first);
        dest.writeString(this.last);
        dest.writeInt(this.gender);
        dest.writeString(this.role);
        // The boolean travels as one byte, 1 or 0, and is read back as true for any nonzero byte.
        dest.writeByte(this.friend ? (byte) 1 : (byte) 0);
    }

    public DuelPlayer() {
    }

    private DuelPlayer(Parcel in) {
        this.uid = in.readString();
        this.xid = in.readString();
        this.image = in.readString();
        this.score = in.readInt();
        this.start_time = in.readLong();
        this.end_time = in.readLong();
        this.closeout_time = in.readLong();
        this.last_updated_time = in.readLong();
        this.status = in.readString();
        this.first = in.readString();
        this.last = in.readString();
        this.gender = in.readInt();
        this.role = in.readString();
        this.friend = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DuelPlayer> CREATOR = new Parcelable.Creator<DuelPlayer>() {
        public DuelPlayer createFromParcel(Parcel source) {
            return new DuelPlayer(source);
        }

        public DuelPlayer[] newArray(int size) {
            return new DuelPlayer[size];
        }
    };
}
