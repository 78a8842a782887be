package com.pridarix.up.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.main.AppUpgradeActivity;
import com.pridarix.up.oobe.armstrong.PluginBandFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The first screens: launch routing, the forced upgrade and the plug-in step of the band wizard. */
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
    public void forcedUpgradeButtonOpensTheStoreAndCloses() {
        // as SignInActivity and HomeFragmentActivity start it when the app's version is turned off
        AppUpgradeActivity upgrade = Robolectric.buildActivity(AppUpgradeActivity.class, new Intent(app, AppUpgradeActivity.class)).setup().get();
        ViewGroup page = (ViewGroup) upgrade.findViewById(R.id.Rh).getParent();
        Button update = (Button) page.getChildAt(page.getChildCount() - 1);
        assertTrue(update.length() > 0);

        update.performClick();

        assertEquals(Intent.ACTION_VIEW, shadowOf(upgrade).getNextStartedActivity().getAction());
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void plugInStepShowsItsHeadline() {
        Intent join = new Intent(app, UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD);
        UPWizardActivity wizard = Robolectric.buildActivity(UPWizardActivity.class, join).setup().get();
        // the step the UP band's selection shows
        wizard.showFragment(new PluginBandFragment());
        shadowOf(Looper.getMainLooper()).idle();

        TextView headline = (TextView) wizard.findViewById(R.id.aaN);
        assertTrue(headline.isShown() && headline.length() > 0);
    }
}
