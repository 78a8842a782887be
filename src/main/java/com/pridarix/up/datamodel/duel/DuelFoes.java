/*
 * Groups the sources of opponents: network names kept as raw strings, plus connection and
 * suggestion lists of DuelOpponent.
 */
package com.pridarix.up.datamodel.duel;

import com.pridarix.up.datamodel.UpArrayList;

import java.util.ArrayList;
import java.util.List;

public class DuelFoes {
    public List<String> networks = new ArrayList<String>();
    public UpArrayList<DuelOpponent> connections = new UpArrayList<DuelOpponent>();
    public UpArrayList<DuelOpponent> suggestion = new UpArrayList<DuelOpponent>();

    /**
     * Parses each stored name with Network.fromString, so asking for UNKNOWN succeeds when any
     * name is unrecognised. An empty list gives false.
     */
    public boolean containsNetwork(Network network) {
        for (String dataNetwork : networks) {
            if (network == Network.fromString(dataNetwork)) {
                return true;
            }
        }
        return false;
    }

    public static enum Network {
        UP, ADDRESSBOOK, UNKNOWN;

        public static Network fromString(String str) {
            for (Network network : Network.values()) {
                if (network.name().equalsIgnoreCase(str)) {
                    return network;
                }
            }
            return UNKNOWN;
        }
    }
}
