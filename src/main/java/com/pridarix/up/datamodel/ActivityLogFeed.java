package com.pridarix.up.datamodel;

import java.util.ArrayList;

/**
 * This class represents a list of activity feeds, with pagination information.
 */
@SuppressWarnings("unused")
public class ActivityLogFeed {

    /**
     * A pagination class that enables you to page through results
     */
    public Links links;

    /**
     * A list of events
     */
    public ArrayList<ActivityLogFeedItem> items;

    /**
     * A list events that have been deleted.
     */
    public Events deleted;

    /**
     * Xids of deleted events, by event type.
     */
    public static class Events {
        /**
         * Each array lists the xids deleted for that event type. Types not sent stay null, so
         * check before iterating.
         */
        public String[] workout;
        public String[] achievement;
        public String[] sleep;
        public String[] meal;
        public String[] move;
        public String[] body;
        public String[] mood;
        public String[] pledge;
    }
}
