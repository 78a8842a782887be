package com.pridarix.up.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.SignedIn;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.api.ApiTestServer;
import com.pridarix.up.api.AppPortalRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The partner-app gallery in the hub and the app detail screen that feed and gallery rows open. */
@RunWith(RobolectricTestRunner.class)
public class AppsScreensTest {
    private ApiTestServer server;
    /**
     * At most one of these two fields is set, depending on the test; the other stays null, so
     * tearDown checks each.
     */
    private StandInUsers standIn;

    @Before
    public void signIn() {
        // Each test starts with SignedIn's user current; the first gallery test expects stored
        // rows to carry its xid, me-1.
        User user = SignedIn.user();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (standIn != null) standIn.server.stop();
        User.setCurrent(null);
    }

    /** A local server answers every request with this envelope; the app's custom endpoint points at it. */
    private void serve(final String envelope) throws Exception {
        server = new ApiTestServer(200, envelope);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each pass so posted
     * UI work can run. It returns quietly on timeout and leaves the following asserts to report
     * the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void galleryOpensInTheHubAndBuildsOneTabPerCategory() throws Exception {
        // One app, no featured items and three categories, with insights listed last.
        serve("{\"meta\":{\"code\":200},\"data\":{"
                + "\"apps\":{\"size\":1,\"items\":[{\"xid\":\"app-1\",\"name\":\"Runner\",\"android\":true}]},"
                + "\"featured\":{\"size\":0,\"items\":[]},"
                + "\"categories\":{\"size\":3,\"items\":["
                + "{\"name\":\"Fitness\",\"name_key\":\"fitness\",\"url\":\"/apps/fitness\"},"
                + "{\"name\":\"Food\",\"name_key\":\"food\",\"url\":\"/apps/food\"},"
                + "{\"name\":\"Insights\",\"name_key\":\"insights\",\"url\":\"/apps/insights\"}]}}}");
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup().get();
        // Runs the work that setup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        home.showAppsFromCallback();
        // Idling commits the fragment transaction, so the apps fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment apps = home.getFragmentManager().findFragmentByTag("apps");
        assertTrue(apps instanceof AppsFragment);
        assertTrue(apps.isAdded());
        final TabHost tabs = (TabHost) apps.getView().findViewById(R.id.apps_tab_host);
        // The tab host turns visible once the gallery envelope has been loaded.
        waitFor(() -> tabs.getVisibility() == View.VISIBLE);

        // fitness, food, then insights forced into the third tab
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals("insights", ((TextView) tabs.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).getText().toString());
        assertEquals(3, ((ViewPager) apps.getView().findViewById(R.id.apps_view_pager)).getAdapter().getCount());
        // the list was stored for the signed-in user
        assertEquals("me-1", AppGallery.getAppGallery("app-1").user_xid);
    }

    @Test
    public void galleryWithInsightsListedFirstHasAPageForEachTab() throws Exception {
        // The same three categories with insights listed first; tabs and pages must still
        // correspond one to one.
        serve("{\"meta\":{\"code\":200},\"data\":{"
                + "\"apps\":{\"size\":1,\"items\":[{\"xid\":\"app-1\",\"name\":\"Runner\",\"android\":true}]},"
                + "\"featured\":{\"size\":0,\"items\":[]},"
                + "\"categories\":{\"size\":3,\"items\":["
                + "{\"name\":\"Insights\",\"name_key\":\"insights\",\"url\":\"/apps/insights\"},"
                + "{\"name\":\"Fitness\",\"name_key\":\"fitness\",\"url\":\"/apps/fitness\"},"
                + "{\"name\":\"Food\",\"name_key\":\"food\",\"url\":\"/apps/food\"}]}}}");
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        home.get().showAppsFromCallback();
        shadowOf(Looper.getMainLooper()).idle();
        View apps = home.get().getFragmentManager().findFragmentByTag("apps").getView();
        final TabHost tabs = (TabHost) apps.findViewById(R.id.apps_tab_host);
        waitFor(() -> tabs.getVisibility() == View.VISIBLE);

        ViewPager pages = (ViewPager) apps.findViewById(R.id.apps_view_pager);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals(3, pages.getAdapter().getCount());
        for (int i = 0; i < 3; i++) { // each page is its tab's category
            String tab = ((TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText().toString();
            // Each page's title must be the lower-case form of its tab's title.
            assertEquals(tab.toLowerCase(), pages.getAdapter().getPageTitle(i).toString());
        }
        // Runs the activity through its shutdown steps before the next test.
        home.pause().stop().destroy();
    }

    @Test
    public void drawerEntryOpensTheStandInsGalleryWithAPagePerTab() throws Exception {
        standIn = new StandInUsers();
        standIn.signIn(standIn.signUp("Ann", false), "Ann");
        HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.Md).performClick();
        StandInUsers.waitFor(() -> home.getFragmentManager().findFragmentByTag("apps") != null
                && home.getFragmentManager().findFragmentByTag("apps").getView().findViewById(R.id.apps_tab_host).getVisibility() == View.VISIBLE);
        View apps = home.getFragmentManager().findFragmentByTag("apps").getView();
        TabHost tabs = (TabHost) apps.findViewById(R.id.apps_tab_host);

        // one page for each tab, insights in the third
        assertEquals(tabs.getTabWidget().getTabCount(), ((ViewPager) apps.findViewById(R.id.apps_view_pager)).getAdapter().getCount());
        assertEquals("insights", ((TextView) tabs.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void galleryDescriptionsReadOnThePage() throws Exception {
        standIn = new StandInUsers();
        standIn.signIn(standIn.signUp("Ann", false), "Ann");
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();

        home.get().findViewById(R.id.Md).performClick();
        StandInUsers.waitFor(() -> home.get().findViewById(R.id.app_description) != null);
        TextView description = home.get().findViewById(R.id.app_description);
        View page = description;
        while (!(page.getBackground() instanceof ColorDrawable)) page = (View) page.getParent();

        // 4.5:1 is the WCAG minimum contrast for normal text.
        assertTrue(ColorUtils.calculateContrast(description.getCurrentTextColor(), ((ColorDrawable) page.getBackground()).getColor()) >= 4.5);
        home.pause().stop().destroy();
    }

    @Test
    public void eachTabsFeaturedBannerShowsItsPicture() throws Exception {
        standIn = new StandInUsers();
        standIn.signIn(standIn.signUp("Ann", false), "Ann");
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();

        home.get().findViewById(R.id.Md).performClick();
        StandInUsers.waitFor(() -> home.get().findViewById(R.id.featured_pager) != null
                && ((ViewPager) home.get().findViewById(R.id.featured_pager)).getChildCount() > 0);
        ImageView banner = (ImageView) ((ViewPager) home.get().findViewById(R.id.featured_pager)).getChildAt(0);
        // The banner image arrives asynchronously, so the test waits for a bitmap drawable that
        // holds a bitmap.
        StandInUsers.waitFor(() -> banner.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) banner.getDrawable()).getBitmap() != null);

        assertTrue("a blank banner", banner.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) banner.getDrawable()).getBitmap() != null);
        // The corner pixel must differ from the page background color.
        int shown = ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(0, 0);
        assertTrue(shown != home.get().getResources().getColor(R.color.apps_page_background)); // a picture, not the page's ground
        home.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the connected mark as drawn
    public void eachAppRowShowsItsLogoAndAConnectedAppsMark() throws Exception {
        standIn = new StandInUsers();
        String[] ann = standIn.signUp("Ann", false);
        standIn.get(ann, "apps/app-steps-csv/site"); // the end of the app's sign-in: Ann connected it
        standIn.signIn(ann, "Ann");
        ActivityController<HomeFragmentActivity> home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent()).setup();

        home.get().findViewById(R.id.Md).performClick();
        StandInUsers.waitFor(() -> home.get().findViewById(R.id.app_logo) != null);
        ImageView logo = home.get().findViewById(R.id.app_logo);
        StandInUsers.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);

        assertTrue("a blank logo", logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
        int shown = ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(0, 0);
        assertTrue(ColorUtils.calculateContrast(shown, home.get().getResources().getColor(R.color.apps_page_background)) >= 3); // a picture on the page's ground
        View row = (View) logo.getParent(), mark = row.findViewById(R.id.app_installed_status);
        assertEquals(1f, mark.getAlpha(), 0); // Steps to CSV, connected
        View screen = home.get().getWindow().getDecorView();
        // Draws the whole window into a bitmap; native graphics mode makes these pixels the real
        // rendering.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        mark.getLocationInWindow(at);
        // Compares the mark's center pixel with the pixel just left of it at the same height; 3:1
        // is the WCAG minimum for graphics.
        double contrast = ColorUtils.calculateContrast(drawn.getPixel(at[0] + mark.getWidth() / 2, at[1] + mark.getHeight() / 2),
                drawn.getPixel(at[0] - 1, at[1] + mark.getHeight() / 2)); // beside it
        assertTrue("connected at " + contrast + ":1", contrast >= 3);
        home.pause().stop().destroy();
    }

    @Test
    public void appDetailOpensFromAStoredGalleryRow() {
        AppGallery gallery = new AppGallery();
        gallery.xid = "app-2";
        gallery.name = "Sleeper";
        gallery.android = true;
        gallery.installed = false;
        gallery.screenshots = new String[]{"http://127.0.0.1/1.png", "http://127.0.0.1/2.png"};
        // The row is saved locally with two screenshots and installed set to false; the detail
        // screen reads it by xid.
        assertTrue(gallery.save());
        // as DetailViewAppSectionView and FeedNuggetView start it
        Intent intent = new Intent(ArmstrongApplication.getInstance(), AppLaunchActivity.class);
        intent.putExtra("xid", "app-2");

        AppLaunchActivity detail = Robolectric.buildActivity(AppLaunchActivity.class, intent).setup().get();

        // Two stored screenshots are expected to give three pages.
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.JN)).getAdapter().getCount());
        // With installed false, view e is shown and view f is hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.e).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.f).getVisibility());
    }

    @Test
    public void authorizeOpensTheSignInThatConnectsTheApp() throws Exception {
        standIn = new StandInUsers();
        standIn.signIn(standIn.signUp("Ann", false), "Ann");
        AppLaunchActivity detail = Robolectric.buildActivity(AppLaunchActivity.class,
                new Intent(ArmstrongApplication.getInstance(), AppLaunchActivity.class).putExtra("xid", "app-steps-csv")).setup().get();
        StandInUsers.waitFor(() -> detail.findViewById(R.id.e) != null);

        detail.findViewById(R.id.e).performClick();
        // Clicking e must start an activity whose data string is the sign-in address.
        StandInUsers.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        // the browser opens the sign-in page, with no session but the one in its address
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(detail).getNextStartedActivity().getDataString()).openConnection();
        // The address is opened with no session header and must load.
        assertEquals(200, page.getResponseCode());

        // A fresh app-info request now reports the app installed, so opening the sign-in page
        // connected it.
        AppPortalRequest.AppInfoRequest info = new AppPortalRequest.AppInfoRequest(detail, null, "app-steps-csv");
        info.run();
        assertTrue(info.getResult().installed);
    }

    @Test
    public void appDetailClosesWithoutAnApp() {
        // With no xid extra the screen has nothing to show and must finish right away.
        AppLaunchActivity detail = Robolectric.buildActivity(AppLaunchActivity.class,
                new Intent(ArmstrongApplication.getInstance(), AppLaunchActivity.class)).setup().get();

        assertTrue(detail.isFinishing());
    }
}
