/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): not the library; no registry serves it. It sends
 * nothing anywhere: with(...) keeps the kits and app identifier and logs them to android.util.Log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";
    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;
    private final String appIdentifier;

    Fabric(Context context, List<Kit> kits, String appIdentifier) {
        this.context = context;
        this.kits = kits;
        this.appIdentifier = appIdentifier;
    }

    /** Installs the given Fabric as the process-wide one; the first call wins, as in the library. */
    public static Fabric with(Fabric fabric) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = fabric;
                    for (Kit kit : fabric.kits) {
                        Log.i(TAG, "Initializing " + kit.getIdentifier() + " for " + fabric.appIdentifier
                                + " (stand-in: reports stay on the device log)");
                    }
                }
            }
        }
        return singleton;
    }

    /** The kit of the given class that was handed to with(...), or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        final Fabric fabric = singleton;
        if (fabric != null) {
            for (Kit kit : fabric.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private List<Kit> kits = Collections.emptyList();
        private String appIdentifier;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = Arrays.asList(kits);
            return this;
        }

        public Builder appIdentifier(String appIdentifier) {
            this.appIdentifier = appIdentifier;
            return this;
        }

        public Fabric build() {
            final String id = appIdentifier != null ? appIdentifier : context.getPackageName();
            return new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context, kits, id);
        }
    }
}
