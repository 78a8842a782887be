/*
 * Holds the friends who can be picked as duel opponents, each with an xid, name parts and an
 * image.
 */
package com.pridarix.up.datamodel.duel;

import com.pridarix.up.datamodel.UpArray;

public class DuelOpponents {

    public UpArray<DuelOpponent> friends;

    public static class DuelOpponent {
        public String xid;
        public String first;
        public String last;
        public String name;
        public String image;

        @Override
        public String toString() {
            // Lists every field with its value in single quotes, so a null field shows as 'null'.
            return "DuelOpponent{" +
                    "xid='" + xid + '\'' +
                    ", first='" + first + '\'' +
                    ", last='" + last + '\'' +
                    ", name='" + name + '\'' +
                    ", image='" + image + '\'' +
                    '}';
        }
    }
}
