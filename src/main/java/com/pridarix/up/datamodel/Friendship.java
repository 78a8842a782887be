/*
 * Groups the friend-related types: a Friend is a User with an email hash and score, FriendsList
 * bundles friends, pending requests and an unacknowledged count, and Friends and Users are plain
 * UpArray lists. External pairs external friends with the networks they came from; its three
 * checks each scan networks for one exact, case-sensitive name and stop at the first match.
 * phoneContacts is JsonIgnore, so it is never filled from JSON.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.up.datamodel.friends.AddressBookContact;

import java.util.List;

public class Friendship {
    
    public static class Friend extends User {
        public String email_hash;
        public Score score;
    }
    
    public static class FriendsList {
        public UpArray<Friendship.Friend> friends;
        public UpArray<FriendshipRequest> requests;
        public int unacknowledged_count;
    }
    
    public static class FriendshipRequest {
        public String description;
        public User user;
        public long time_created;
        public String xid;
    }
    
    public static class Friends extends UpArray<Friendship.Friend> {}
    
    public static class External {
        public Friends friends;
        @JsonIgnore
        public List<AddressBookContact> phoneContacts;
        public String[] networks;
        
        /**
         * A null networks array makes the loop throw NullPointerException, as does a null entry
         * met before a match; an empty array gives false. The other two checks behave the same
         * way.
         */
        public boolean isFacebook() {
            boolean isFacebook = false;
            for (String network : networks) {
                if (network.equals("facebook")) {
                    isFacebook = true;
                    break;
                }
            }
            return isFacebook;
        }
        
        public boolean isAddressBook() {
            boolean isAddressBook = false;
            for (String network : networks) {
                if (network.equals("addressbook")) {
                    isAddressBook = true;
                    break;
                }
            }
            return isAddressBook;
        }
        
        public boolean isTwitter() {
            boolean isTwitter = false;
            for (String network : networks) {
                if (network.equals("twitter")) {
                    isTwitter = true;
                    break;
                }
            }
            return isTwitter;
        }
    }
    
    public static class Users extends UpArray<User> {}
}
