package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Test side of the web API stand-in: keeps an event that a partner app or the service itself made (the app never posts these types). */
public final class StoredEvents {

    private StoredEvents() {
    }

    /** Stores the event JSON for its owner under a new xid, as GET {type}_events/{xid} then serves it; returns the xid. */
    public static String put(WebApiServer server, String ownerXid, String json) throws Exception {
        ObjectNode ev = (ObjectNode) WebApiServer.M.readTree(json);
        String xid = Store.newXid();
        ev.put("xid", xid).put("time_created", Store.now()).put("time_completed", Store.now()).put("time_updated", Store.now());
        ev.putObject("user").put("xid", ownerXid);
        server.store.events.put(xid, ev);
        return xid;
    }
}
