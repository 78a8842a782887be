/*
 * Holds one row of a duel's history as parsed from JSON, together with display flags that
 * DuelHistory.setupViews sets and views read. Score and upload lookups choose the player 1 or
 * player 2 field by matching an id. The type and feeling fields go through custom deserializers
 * that match text case-insensitively and fall back to UNKNOWN. The current user is loaded lazily
 * for isMe unless it is supplied with setCurrentUser.
 */
package com.pridarix.up.datamodel.duel;

import android.view.View;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;

import java.io.IOException;

public class DuelHistoryItem {
    public static final String TAG = DuelHistoryItem.class.getSimpleName();

    /**
     * Single shared instances; setupViews skips filler types, so it never changes their flags.
     */
    public static final DuelHistoryItem TOP_FILLER = new DuelHistoryItem(DuelHistoryItemType.TOP_FILLER);
    public static final DuelHistoryItem BOTTOM_FILLER = new DuelHistoryItem(DuelHistoryItemType.BOTTOM_FILLER);

    public String period_xid;
    public String player_2_xid;
    public boolean player_2_uploaded;
    public String player_1_xid;
    public boolean player_1_uploaded;
    public int period_score;
    public String leader_xid;
    public int player_2_score;
    public String comment_xid;

    public String commenter_image;
    public String commenter_first;
    public String commenter_xid;
    public int commenter_gender;

    public String surrendered_xid;
    /**
     * Defaults to empty rather than null when the JSON omits the key.
     */
    public String comment = "";

    @JsonDeserialize(using = DopamineDeserializer.class)
    public Dopamine feeling;
    public long time;

    @JsonDeserialize(using = TypeDeserializer.class)
    public DuelHistoryItemType type;

    public int hours_remaining;
    public int days_remaining;
    public View.OnClickListener onClickListener;

    public int player_1_score;
    public int lead_count;
    public int period_duration;

    /**
     * This flag and the name, carrot and margin flags start false until DuelHistory.setupViews
     * sets them.
     */
    private boolean isTimeVisible;

    private User mCurrentUser;
    private boolean mNameVisible;
    private boolean mCarrotBackground;
    private boolean mTopMarginVisible;

    public DuelHistoryItem() {
    }

    public DuelHistoryItem(DuelHistoryItemType type) {
        this.type = type;
    }

    public int getDopamineImage() {
        // Only HOORAY picks gu; BOO, UNKNOWN and a null feeling all pick fL.
        return (feeling == Dopamine.HOORAY ? R.drawable.gu : R.drawable.fL);
    }

    public boolean isTimeVisible() {
        return isTimeVisible;
    }

    public void setTimeVisible(boolean timeVisible) {
        isTimeVisible = timeVisible;
    }

    public int getScore(String duelXid) {
        // Example: with player_1_xid "a" and player_2_xid "b", getScore("b") returns
        // player_2_score. An id that matches neither is logged as an error and returns 0.
        if (duelXid.equals(player_1_xid)) {
            return player_1_score;
        } else if (duelXid.equals(player_2_xid)) {
            return player_2_score;
        } else {
            JBLog.error(TAG, duelXid + " is not in this duel history item");
        }
        return 0;
    }

    public boolean hasUploaded(String duelXid) {
        // Uses the same lookup as getScore; an unknown id is logged and returns false.
        if (duelXid.equals(player_1_xid)) {
            return player_1_uploaded;
        } else if (duelXid.equals(player_2_xid)) {
            return player_2_uploaded;
        } else {
            JBLog.error(TAG, duelXid + " is not in this duel history item");
        }
        return false;
    }

    public void setNameVisible(boolean nameVisible) {
        mNameVisible = nameVisible;
    }

    public boolean isNameVisible() {
        return mNameVisible;
    }

    public void setCarrotBackground(boolean carrotBackground) {
        mCarrotBackground = carrotBackground;
    }

    public boolean isCarrotBackground() {
        return mCarrotBackground;
    }

    public void setTopMarginVisible(boolean topMarginVisible) {
        mTopMarginVisible = topMarginVisible;
    }

    public boolean isTopMarginVisible() {
        return mTopMarginVisible;
    }

    private User getCurrentUser() {
        if (mCurrentUser == null) {
            // Fetched once from User.getCurrent unless setCurrentUser ran first.
            mCurrentUser = User.getCurrent();
        }
        return mCurrentUser;
    }

    public void setCurrentUser(User user) {
        mCurrentUser = user;
    }

    public boolean isMe() {
        return commenter_xid.equals(getCurrentUser().xid);
    }

    public static class TypeDeserializer extends JsonDeserializer<DuelHistoryItemType> {
        @Override
        public DuelHistoryItemType deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            // Reads the token's raw text, so any value that does not name a constant, in any case,
            // becomes UNKNOWN.
            return DuelHistoryItemType.fromString(jsonParser.getText());
        }
    }

    public static class DopamineDeserializer extends JsonDeserializer<Dopamine> {
        @Override
        public Dopamine deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            // Text that does not name a Dopamine constant, in any case, becomes UNKNOWN instead of
            // failing the parse.
            return Dopamine.fromString(jsonParser.getText());
        }
    }
}
