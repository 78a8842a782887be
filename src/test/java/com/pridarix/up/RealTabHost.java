package com.pridarix.up;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code in the tests (named in robolectric.properties): Robolectric's own shadow keeps tabs
 * in a list and answers no TabWidget, which the trends and team screens set up.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs too: the shadow's keep the indicator to themselves. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
