package com.pridarix.up.datamodel.feed;

public class DuelEvent extends Event
{
    public Details details;

    public DuelEvent()
    {
        super();
        // Sets the "type" field used to choose the class when deserializing.
        type = "duel";
    }

    /**
     * The duel as a feed item shows it: the match xid and status and both players' summaries.
     */
    public static class Details
    {
        public String xid;
        public String duel_status;
        public String user1_xid;
        public String user1_first_name;
        public String user1_image_uri;
        public String user1_status;
        public int user1_score;
        public int user1_updated_time;
        public String user2_xid;
        public String user2_first_name;
        public String user2_image_uri;
        public String user2_status;
        public int user2_score;
        public int user2_updated_time;
    }
}
