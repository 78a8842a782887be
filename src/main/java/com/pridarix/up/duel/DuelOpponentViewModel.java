/*
 * Holds the display data for one row of the opponent list, whose kind is fixed by the Type passed
 * to the constructor. Header, loading, empty and invite rows use this class as well as rows for
 * people. Holders read its names, image url, gender and click listener, and store the loaded
 * avatar bitmap back into it. toDuelOpponent copies the person fields into a new DuelOpponent.
 */
package com.pridarix.up.duel;

import android.graphics.Bitmap;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pridarix.up.datamodel.duel.DuelOpponent;

public class DuelOpponentViewModel {

    public enum Type {
        CONNECTION,
        SEARCH_RESULT,
        CONNECTION_HEADER,
        SUGGESTION_HEADER,
        SEARCH_NO_RESULT,
        NO_CONNECTIONS, LOADING, CONNECT_CONTACTS, SUGGESTION, INVITE_EMAIL
    }


    ;

    private Bitmap                    bitmap;

    private String                    firstName;

    private String                    lastName;

    private String                    xid;

    private String                    image;

    private boolean                   male;

    /**
     * Final, so a row's kind cannot change after construction.
     */
    private final Type                type;

    public boolean                    selected;

    private View.OnClickListener      clickListener;

    private String                    subtitle;

    private ClickableSpan             clickSpan;

    /**
     * Boxed, so null means no count was set.
     */
    private Integer                   count;

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public Type getType() {
        return type;
    }

    public DuelOpponent toDuelOpponent() {
        DuelOpponent opponent = new DuelOpponent();
        opponent.first = this.firstName;
        opponent.last = this.lastName;
        // Gender maps to 0 when male is true and to 1 otherwise, so a row with male false yields
        // gender 1.
        opponent.gender = this.male ? 0 : 1;
        opponent.image = this.image;
        opponent.xid = this.xid;
        return opponent;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ClickableSpan getClickSpan() {
        return clickSpan;
    }

    public void setClickSpan(ClickableSpan clickSpan) {
        this.clickSpan = clickSpan;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Type is the only value given at construction; all other fields start null or false until
     * set.
     */
    public DuelOpponentViewModel(Type type) {
        this.type = type;
    }

}
