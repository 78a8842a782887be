package com.pridarix.up;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back pops the activity's fragment back stack before it finishes, as Android's Activity.onBackPressed does (named in
 * robolectric.properties): Robolectric's own shadow only finishes, and the band wizard's steps return by that stack.
 */
@Implements(Activity.class)
public class BackPopsFragments extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
