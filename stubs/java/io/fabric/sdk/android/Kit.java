/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK): not the library; no registry serves it. Only what the
 * app's code uses: a kit handed to Fabric.Builder.kits(...).
 */
package io.fabric.sdk.android;

public abstract class Kit {

    /** Name under which the kit logs. */
    public abstract String getIdentifier();
}
