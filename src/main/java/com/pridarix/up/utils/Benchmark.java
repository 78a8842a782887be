/*
 * Keeps a static name-to-long map, but start and stop have empty bodies, so calls do nothing.
 */
package com.pridarix.up.utils;

import java.util.HashMap;

public class Benchmark {
    private static final String TAG = Benchmark.class.getSimpleName();

    private static final HashMap<String, Long> timers = new HashMap<String, Long>();

    public static void start(final String name) {
    }

    public static void stop(final String name) {
    }

}
