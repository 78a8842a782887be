package com.pridarix.up.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The first screens open with their layouts from the intents the program starts them with. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launchWithoutSignedInUserRoutesToSignInAfterTimeout() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity.class);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void signInOpensWithItsForm() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class)).setup().get();

        assertTrue(signIn.findViewById(R.id.DG) instanceof ViewFlipper);
        assertTrue(signIn.findViewById(R.id.iZ) instanceof EditText);
        assertTrue(signIn.findViewById(R.id.Ew) instanceof EditText);
    }

    @Test
    public void joinOpensTheWizardOnBandSelection() {
        Intent join = new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", "SELECT_BAND_WIZARD");
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, join).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(wizard.getFragmentManager().findFragmentById(R.id.mM) instanceof SelectBandFragment);
        assertNotNull(wizard.findViewById(R.id.AD));
    }

    @Test
    public void homeOpensForSignedInUser() {
        User user = new User();
        user.xid = "oobe-test-user";
        user.first = "Ada";
        user.token = "session-token";
        User.builder.insert(ArmstrongProvider.getDatabase(), user);
        Utils.setUserXid(app, user.xid);
        User.setCurrent(user);

        Intent home = new Intent(app, HomeFragmentActivity.class).putExtra(HomeFragmentActivity.EXTRA_USER_LOGGED_IN, true);
        HomeFragmentActivity activity = Robolectric.buildActivity(HomeFragmentActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.mM));
        assertTrue(!activity.isFinishing());
    }
}
