package com.pridarix.up.datamodel.duel;

/**
 * Carries a single email address and has no behaviour.
 */
public class FriendContactItem {

    public String email;

}
