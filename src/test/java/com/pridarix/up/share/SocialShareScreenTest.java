/*
 * Opens the share screen through its intent action, passing an event xid and a sharing title, and
 * checks that the title view shows the title and that a click on the share_wechat icon swaps in
 * its "on" drawable.
 */
package com.pridarix.up.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share screen, started by its action, shows the title it is handed and marks the network tapped. */
@RunWith(RobolectricTestRunner.class)
public class SocialShareScreenTest {

    @Before
    public void signIn() {
        // Runs before each test so the screen starts with a current user; signOut clears that user
        // afterwards so no test inherits another's sign-in.
        SignedIn.user();
    }

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    @Test
    public void tappingWechatSelectsIt() {
        Intent intent = new Intent("com.pridarix.up.share.SocialShareActivity")
                .putExtra(SocialShareActivity.EXTRA_EVENT_XID, "ev-1")
                .putExtra(SocialShareActivity.EXTRA_SHARING_TITLE, "Share your sleep");
        // Resolving the action through the package manager ties the test to the manifest: if no
        // activity declares the action, the component set here is null.
        intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        Activity screen = Robolectric.buildActivity(SocialShareActivity.class, intent).setup().get();
        // Runs the main-looper work queued during setup so the views read below hold their bound
        // values.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Share your sleep", ((TextView) screen.findViewById(R.id.sharing_title)).getText().toString());
        ImageView wechat = screen.findViewById(R.id.share_wechat);
        assertTrue(wechat.isShown());
        assertTrue(wechat.performClick());
        // getCreatedFromResId names the resource the shown drawable was built from, so the check
        // proves the click replaced the image rather than only changed the view's state.
        assertEquals(R.drawable.share_wechat_on, shadowOf(wechat.getDrawable()).getCreatedFromResId());
    }
}
