/*
 * Models help links read from JSON. LinkType maps a text code to an enum value, HelpLink pairs a
 * link value with its type, and the string constants name help topics.
 */
package com.pridarix.up.datamodel;

import org.json.JSONObject;

public class BandHelpLinks {

    public enum LinkType {

        web("web"),
        video_youtube("video_youtube"),
        video_youku("video_youku"),
        hide("hide"),
        unknown("");

        private String link_type;

        LinkType(String type) {
            link_type = type;
        }

        /**
         * Case-insensitive match on the code, so "WEB" gives web. Null or any code not listed
         * gives unknown, and so does an empty string, which matches unknown's own code.
         */
        public static LinkType fromCode(String link_type) {
            for(LinkType type : LinkType.values()) {
                if (type.link_type.equalsIgnoreCase(link_type))
                    return type;
            }
            return unknown;
        }
    }

    public static class HelpLink {

        public final String link_value;
        public final LinkType link_type;

        public final static String CHARGING = "charging";
        public final static String PAYMENTS = "payments";
        public final static String WEARING = "wearing";
        public final static String SLEEP_MODE = "sleep_mode";
        public final static String SOFT_RESET = "soft_reset";
        public final static String STOPWATCH_MODE = "stopwatch_mode";

        public HelpLink(String linkValue, LinkType linkType) {
            this.link_value = linkValue;
            this.link_type = linkType;
        }

        @Override
        public String toString() {
            return "HelpLink{" +
                    "link_value='" + link_value + '\'' +
                    ", link_type=" + link_type +
                    '}';
        }

        /**
         * Returns null for a null object. Missing keys give an empty link_value and a link_type of
         * unknown, because optString returns an empty string.
         */
        public static HelpLink fromJson(JSONObject jo) {

            if (jo != null) {
                String link_value = jo.optString("link_value");
                LinkType link_type = LinkType.fromCode(jo.optString("link_type"));

                return new HelpLink(link_value, link_type);
            }

            return null;
        }
    }

}
