package com.pridarix.stubs.webapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Test side of the web API stand-in: turns a feature of its app configuration on or off, e.g. to reach the other side of an A/B switch. */
public final class StandInFeatures {

    private StandInFeatures() {
    }

    public static void set(WebApiServer server, String feature, boolean on) {
        ((ObjectNode) server.store.config.path("features")).putArray(feature).add(on ? "on" : "off");
    }
}
