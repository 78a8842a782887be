package com.pridarix.up.datamodel.duel;

/**
 * Carries a user's id, image, first and last name, short and full name, and a type string, and
 * toString prints all seven.
 */
@SuppressWarnings("UnusedDeclaration") public class DuelUser {

    public String xid;
    public String image;
    public String first;
    public String last;
    public String short_name;
    public String name;
    public String type;

    @Override public String toString() {
        return "DuelUser{" + "xid='" + xid + '\'' + ", image='" + image + '\'' + ", first='" + first
                + '\'' + ", last='" + last + '\'' + ", short_name='" + short_name + '\'' + ", name='"
                + name + '\'' + ", type='" + type + '\'' + '}';
    }
}
