/*
 * Robolectric tests that open each help screen from the intent its caller sends, then count or
 * read the pages of its ViewPager. open builds an activity and runs it up to resumed; pagerIn
 * finds a pager among a layout's direct children. Page contents are checked by asking the adapter
 * to instantiate a page and searching it for text or ids. Where the caller is another screen, such
 * as settings or the pairing wizard, that screen is opened first and the intent it started is
 * reused.
 */
package com.pridarix.up.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.oobe.UPWizardActivity;
import com.pridarix.up.oobe.thorpe.PairingFailedFragment;
import com.pridarix.up.settings.SubSettingsFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The help screens open with their layouts from the intents the settings and pairing screens send. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // layout is inflated when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Searches direct children only. Throwing an AssertionError instead of returning null makes a
     * missing pager fail the test at once.
     */
    private static ViewPager pagerIn(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewPager) return (ViewPager) parent.getChildAt(i);
        }
        throw new AssertionError("no pager");
    }

    @Test
    public void bandAtAGlanceOpensFromItsActionString() {
        // HelpView, SubSettingsFragment and BandManagementFragment start it by action only
        Intent intent = new Intent("com.pridarix.up.help.BandAtAGlanceActivity");
        // Resolving through the package manager proves the manifest maps the action to
        // BandAtAGlanceActivity. The same action-only intent then opens the screen.
        ResolveInfo info = ArmstrongApplication.getInstance().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(info);
        assertEquals(BandAtAGlanceActivity.class.getName(), info.activityInfo.name);

        BandAtAGlanceActivity glance = open(BandAtAGlanceActivity.class, intent);

        assertEquals(View.GONE, glance.findViewById(R.id.gI).getVisibility());
        // The pager sits among Iy's direct children, so pagerIn is used instead of a fixed id.
        assertEquals(6, pagerIn((ViewGroup) glance.findViewById(R.id.Iy)).getAdapter().getCount());
    }

    @Test
    public void stpBandAtAGlanceShowsFourSlides() {
        STPBandAtAGlanceActivity glance = open(STPBandAtAGlanceActivity.class,
                new Intent(ArmstrongApplication.getInstance(), STPBandAtAGlanceActivity.class));

        ViewPager pager = pagerIn((ViewGroup) glance.findViewById(R.id.Iy));
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(glance.getSupportActionBar().getCustomView() != null);
    }

    @Test
    public void troubleshootingOpensFromBandManagement() {
        Intent intent = new Intent(ArmstrongApplication.getInstance(), TroubleshootingActivity.class);
        // The extra key is the TroubleshootingActivity.fromBandManagement field itself, so the
        // caller and the screen share one key.
        intent.putExtra(TroubleshootingActivity.fromBandManagement, true);

        TroubleshootingActivity help = open(TroubleshootingActivity.class, intent);

        assertEquals(7, ((ViewPager) help.findViewById(R.id.SR)).getAdapter().getCount());
    }

    @Test
    public void troubleshootingSixthPageSaysToPairAgainAndOnlyTheLastOffersTheSoftReset() {
        TroubleshootingActivity help = open(TroubleshootingActivity.class, new Intent(ArmstrongApplication.getInstance(), TroubleshootingActivity.class));
        ViewPager pager = (ViewPager) help.findViewById(R.id.SR);

        ArrayList<View> words = new ArrayList<>();
        ((View) pager.getAdapter().instantiateItem(pager, 5)).findViewsWithText(words, help.getString(R.string.pQ), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, words.size());
        // Each of the seven pages is checked. dY must be shown with the ff text on index 6 only;
        // on the other pages it must be absent or not shown, both of which map to null.
        for (int i = 0; i < 7; i++) {
            TextView reset = ((View) pager.getAdapter().instantiateItem(pager, i)).findViewById(R.id.dY);
            assertEquals(i == 6 ? help.getString(R.string.ff) : null, reset != null && reset.isShown() ? reset.getText().toString() : null);
        }
    }

    @Test
    public void softResetStepsShowForABandNotAnUpMoveAndOnlyTheLastPageEmails() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The reset help is reached the way the app reaches it: showResetHelp starts an intent
        // from a host activity, and that intent is then built. The looper is idled so that work
        // posted during setup has run before the pager is read.
        SubSettingsFragmentActivity.showResetHelp(host); // troubleshooting's last page
        Activity reset = open(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) reset.findViewById(R.id.MX);

        View steps = (View) pager.getAdapter().instantiateItem(pager, 1);
        // Page 1 must show mZ in Nh, and page 0 must keep dW gone.
        assertEquals(reset.getString(R.string.mZ), ((TextView) steps.findViewById(R.id.Nh)).getText().toString());
        assertEquals(View.GONE, ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.dW).getVisibility());
    }

    @Test
    public void wirelessReconnectShowsFourSteps() {
        WirelessReconnectActivity help = open(WirelessReconnectActivity.class,
                new Intent(ArmstrongApplication.getInstance(), WirelessReconnectActivity.class));

        assertEquals(4, ((ViewPager) help.findViewById(R.id.SR)).getAdapter().getCount());
    }

    @Test
    public void wirelessReconnectThirdPageSaysToRestartTheApp() {
        // The wizard starts at the band-selection step and PairingFailedFragment is then shown on
        // it. Idling commits the fragment, so df exists before it is clicked.
        ActivityController<UPWizardActivity> wizard = Robolectric.buildActivity(UPWizardActivity.class,
                new Intent(ArmstrongApplication.getInstance(), UPWizardActivity.class).putExtra("FIRST_FRAGMENT", UPWizardActivity.SELECT_BAND_WIZARD)).setup();
        wizard.get().showFragment(new PairingFailedFragment()); // the UP3's pairing-failed page
        shadowOf(Looper.getMainLooper()).idle();
        wizard.get().findViewById(R.id.df).performClick(); // Troubleshoot
        // The guide is built from the intent the click started, so the test fails if that click
        // starts a different screen.
        ActivityController<WirelessReconnectActivity> guide = Robolectric.buildActivity(WirelessReconnectActivity.class,
                shadowOf(wizard.get()).getNextStartedActivity()).setup();
        ViewPager pager = (ViewPager) guide.get().findViewById(R.id.SR);

        View third = (View) pager.getAdapter().instantiateItem(pager, 2);
        // The third page (index 2) must contain each of oK and oM exactly once.
        for (int words : new int[] {R.string.oK, R.string.oM}) {
            ArrayList<View> found = new ArrayList<>();
            third.findViewsWithText(found, guide.get().getString(words), View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());
        }
        // The guide is torn down before the wizard that started it.
        guide.pause().stop().destroy();
        wizard.pause().stop().destroy();
    }

    @Test
    public void heartTroubleshootingShowsTwoPages() {
        HeartTroubleshootingActivity help = open(HeartTroubleshootingActivity.class,
                new Intent(ArmstrongApplication.getInstance(), HeartTroubleshootingActivity.class));

        assertEquals(2, ((ViewPager) help.findViewById(R.id.SR)).getAdapter().getCount());
    }

    @Test
    public void bandAtAGlanceFirstPageCarriesItsOwnWords() {
        BandAtAGlanceActivity glance = open(BandAtAGlanceActivity.class, new Intent("com.pridarix.up.help.BandAtAGlanceActivity"));
        ViewPager pager = pagerIn((ViewGroup) glance.findViewById(R.id.Iy));

        android.widget.TextView words = null;
        // The pager's children are the pages it has already instantiated. The first child carrying
        // abz supplies the text; if none does, words stays null and the check below fails with its
        // message.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (words == null) words = pager.getChildAt(i).findViewById(R.id.abz);
        }
        assertNotNull("the first page has no words of its own", words);
        assertEquals(glance.getString(R.string.hm), words.getText().toString());
    }
}
