/*
 * Holds a user search query, its page of matching users with links, and a time value.
 */
package com.pridarix.up.datamodel;

public class Search {
    public String q;
    public Results results;
    public int time;
    
    public static class Results extends UpArray<User> {
        public Links links;
    }
}
