/*
 * Shows heart-rate details either as a two-page pager or as a single resting heart-rate fragment.
 * In the pager, page 0 is background heart rate and page 1 is resting heart rate. Static fields
 * carry the launch choices: launch and launchRestingOnly set them before starting the activity,
 * and onCreate reads them, revising them when the intent comes from a resting heart-rate
 * notification. onCreate picks the layout and wires the pager, adapter and tabs. onResume then
 * either installs the lone resting fragment or reruns page selection. The page listener moves the
 * tab, and the tab listener moves the pager and recolours the titles.
 */
package com.pridarix.up.heartrates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.VersionUtils;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

public class HeartRatesDetailsActivity extends UpActivity {
    protected static final String TAG = HeartRatesDetailsActivity.class.getSimpleName();
    public static String EXTRA_SHOW_RHR_NOTIFICATION = "show_rhr_notification";
    public static String EXTRA_NUMBER_OF_DAYS_BACK = "number_of_days_back";
    /**
     * Static, so the value set by launch or launchRestingOnly reaches the next onCreate and is
     * shared by every instance; the adapter and page listener read it for the day label.
     */
    public static int daysBack;
    private static boolean showRestingFirst = false;
    private static boolean launchedFromNotification = false;
    
    // static boolean for launching rhr viewer for non-bhr supported bands
    public static boolean restingOnly = false;
    /**
     * Background is page 0 and resting is page 1, matching the order of tabTitleIds and the
     * switches in getItem and getPageTitle.
     */
    private static final int POSITION_RESTING = 1;
    private static final int POSITION_BACKGROUND = 0;

    private static final int PAGE_COUNT = 2;

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;

    private TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is set, so this runs first; overlay
        // mode with the transparent background set next lets the layout draw under the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0));
        // Notification launch: daysBack comes from the extra (default 0), and
        // launchedFromNotification makes setupTabs open the resting page. restingOnly is
        // recomputed only for Thorpe or Sky bands with a known version; for other bands it keeps
        // its previous static value.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_RHR_NOTIFICATION, false)) {
            daysBack = getIntent().getIntExtra(EXTRA_NUMBER_OF_DAYS_BACK, 0);
            showRestingFirst = false;
            launchedFromNotification = true;
            // figure out if the band supports getting bhr
            JBand band = BandManager.getInstance().getCurrentBand();
            if (band != null && band.getVersion() != null
                    && (band.getBandType() == BandManager.BandType.Thorpe || band.getBandType() == BandManager.BandType.Sky)) {
                // True unless VersionUtils.isGreaterVersion reports "1.2.0" as greater than the
                // band's version.
                boolean bandSupportsBhr = !VersionUtils.isGreaterVersion("1.2.0", band.getVersion());
                long currentDateForBhrChart = System.currentTimeMillis() / 1000L;
                User currentUser = User.getCurrent();

                List<HeartRatesItem> bhrItems = HeartRatesItem.queryHeartRatesForGraphData(
                        currentDateForBhrChart, currentUser.xid);
                // With no stored items, a fetch of the DAYS_PER_REQUEST days up to daysBack is
                // enqueued with no result listener; onCreate does not wait for it.
                if (bhrItems == null || bhrItems.size() <= 0) {
                    HeartRatesUtils.requestHeartRates(this, daysBack, null);
                }
                if (bandSupportsBhr) {
                    restingOnly = false;
                    JBLog.debug(TAG,
                            "<Heart Rate><Rhr Notifications> activity with support for RHR and BHR launched from RHR notification");
                } else {
                    // just launch the rhr fragment and don't show a viewpager
                    restingOnly = true;
                    JBLog.debug(TAG,
                            "<Heart Rate><Rhr Notifications> activity with support for ONLY -RHR- launched from RHR notification");
                }
            }
        }
        final View viewHierarchy;
        // The resting-only layout has no pager or tabs, so viewPager, pagerAdapter and tabHost
        // stay null; onResume checks for the missing pager.
        if (restingOnly) {
            viewHierarchy = WidgetUtil.inflateWithFont(this, R.layout.fV, null);
        } else {
            viewHierarchy = WidgetUtil.inflateWithFont(this,
                    R.layout.dd, null);

            viewPager = (ViewPager) viewHierarchy.findViewById(R.id.lY);
            viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
            viewPager.setOnPageChangeListener(pageChangeListener);

            pagerAdapter = new HeartRatesFragmentPagerAdapter(getFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);

            tabHost = (TabHost) viewHierarchy.findViewById(R.id.nk);

            // setup() must run before tabs are added; the placeholder tab added next is removed
            // again by clearAllTabs in setupTabs.
            tabHost.setup();
            final TabHost.TabSpec tabSpec = tabHost.newTabSpec("");

            tabSpec.setIndicator("");
            tabSpec.setContent(tabContentFactory);
            tabHost.addTab(tabSpec);

            tabHost.getTabWidget().setDividerDrawable(R.color.gH);

            // viewPager must already be set here, because setupTabs also selects the starting
            // page.
            setupTabs();

            // Registered after setupTabs, so adding tabs there does not run tabChangeListener.
            tabHost.setOnTabChangedListener(tabChangeListener);
        }
        WidgetUtil.applyDefaultTypeface(viewHierarchy);
        setContentView(viewHierarchy);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (viewPager == null) {
            // a RHR fragment by itself
            if (restingOnlyFragment == null) {
                // Created once per activity instance, so each resume puts the same fragment back
                // into the container.
                restingOnlyFragment = new RestingHeartRateFragment();
            }
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.lZ, restingOnlyFragment);
            transaction.commit();
        } else {
            // Reruns the page handling for the index from viewPager.getCurrentItem(), so the selected tab and
            // the day label are refreshed on every resume.
            pageChangeListener.onPageSelected(viewPager.getCurrentItem());
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private RestingHeartRateFragment restingOnlyFragment = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onContentChanged() {
        WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
    }
    
    /**
     * Clears launchedFromNotification and restingOnly so an earlier notification or resting-only
     * launch does not carry over. The Intent's action is the class name, so the manifest must
     * declare that action.
     */
    public static void launch(final Context context, int daysBack, final boolean showRestingFirst) {
        HeartRatesDetailsActivity.daysBack = daysBack;
        HeartRatesDetailsActivity.showRestingFirst = showRestingFirst;
        launchedFromNotification = false;
        restingOnly = false;
        context.startActivity(new Intent(HeartRatesDetailsActivity.class.getName()));
    }

    /**
     * Leaves showRestingFirst and launchedFromNotification as earlier launches set them; only
     * setupTabs reads them, and the resting-only layout never calls it.
     */
    public static void launchRestingOnly(final Context context, int daysBack) {
        HeartRatesDetailsActivity.daysBack = daysBack;
        restingOnly = true;
        context.startActivity(new Intent(HeartRatesDetailsActivity.class.getName()));
    }
    
    /**
     * The FragmentManager calls getItem only for pages it does not already hold, so
     * restingFragment and backgroundFragment hold the latest instances created.
     */
    private class HeartRatesFragmentPagerAdapter extends FragmentPagerAdapter {
        public HeartRatesFragmentPagerAdapter(final FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            return getTabCount();
        }
        
        @Override
        public Fragment getItem(final int position) {
        	JBLog.debug(TAG, "getting fragment for position: " + position);
            AbstractHeartRateFragment fragment = null;
            
            // Positions other than 0 and 1 yield null. getCount() reports 2 pages.
            switch (position) {
            case POSITION_RESTING:
                restingFragment = new RestingHeartRateFragment();
                fragment = restingFragment;
                break;
            case POSITION_BACKGROUND:
                backgroundFragment = new BackgroundHeartRateFragment();
                fragment = backgroundFragment;
                break;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
        
        /**
         * Page 0's title follows daysBack; for example, 3 gives the date three days ago as "MMM
         * dd" in upper case. Page 1 uses a fixed string.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            
            switch (position) {
            case POSITION_BACKGROUND:
                title = HeartRatesUtils.getDayLabel(HeartRatesDetailsActivity.this, daysBack);
                break;
            case POSITION_RESTING:
                title = getString(R.string.Di);
            	break;
            }
            return title;
        }
        
    }
    
    private RestingHeartRateFragment restingFragment = null;
    private BackgroundHeartRateFragment backgroundFragment = null;
    
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(final int position) {
            // Keeps the tab in step with the swiped page; tabChangeListener then asks the pager
            // for the same index, so the exchange stops there.
            tabHost.setCurrentTab(position);
            switch (position) {
                case POSITION_BACKGROUND:
                    // Each time page 0 is selected, including from onResume, its tab is relabelled
                    // with the day label in place of its tabTitleIds text.
                    TextView header = ((TextView) tabHost.getTabWidget()
                            .getChildAt(position).findViewById(android.R.id.title));
                    header.setText(HeartRatesUtils.getDayLabel(HeartRatesDetailsActivity.this, daysBack));
                    break;
                case POSITION_RESTING:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    
    private int[] tabTitleIds = {
            R.string.Dn, R.string.Di,
    };
    
    /**
     * Builds one tab per page, all sharing the empty content view. The first title starts white
     * and the rest at alpha 153 of 255, which is 60% opacity.
     */
    private void setupTabs() {
        tabHost.clearAllTabs();

        final Resources resources = getResources();

        int count = getTabCount();
        for (int ii = 0; ii < count; ++ii) {
            final String label = resources.getString(tabTitleIds[ii]);
            final TabHost.TabSpec tabSpec = tabHost.newTabSpec(label);
            tabSpec.setIndicator(label);

            tabSpec.setContent(tabContentFactory);

            tabHost.addTab(tabSpec);

            TextView title = (TextView) tabHost.getTabWidget().getChildAt(ii)
                    .findViewById(android.R.id.title);
            if (ii == 0) {
                title.setTextColor(Color.WHITE);
            } else {
                title.setTextColor(Color.argb(153, 255, 255, 255));// 60%
            }

            WidgetUtil.applyDefaultTypeface(tabHost.getTabWidget().getChildAt(ii)
                    .findViewById(android.R.id.title));

            tabHost.getTabWidget().getChildAt(ii)
                    .setBackgroundResource(R.drawable.jY);
            // Requests the same start page on every pass: resting for showRestingFirst or a
            // notification launch, otherwise background.
            if (showRestingFirst || launchedFromNotification) {
                viewPager.setCurrentItem(POSITION_RESTING, true);
            } else {
                viewPager.setCurrentItem(POSITION_BACKGROUND, true);
            }
        }
    }
    
    private View tabContentView;
    
    /**
     * Every tab gets the same zero-height LinearLayout, created on first use, so the tab area
     * holds only indicators and the pager shows the pages.
     */
    private TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(final String tag) {
            if (tabContentView == null) {
                tabContentView = new LinearLayout(HeartRatesDetailsActivity.this);
                tabContentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }

            return tabContentView;
        }
    };
    
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(final String tabId) {
            // Dims every title to 60% white, brightens the selected one, then moves the pager to
            // that tab's index.
            for (int tabNum = 0; tabNum < tabHost.getTabWidget().getTabCount(); tabNum++) {
                ((TextView) tabHost.getTabWidget().getChildAt(tabNum).findViewById(android.R.id.title))
                        .setTextColor(Color.argb(153, 255, 255, 255));// 60%
            }

            ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                    .findViewById(android.R.id.title)).setTextColor(Color.WHITE);

            viewPager.setCurrentItem(tabHost.getCurrentTab(), true);
        }
    };
    
    private synchronized int getTabCount() {
        return PAGE_COUNT;
    }
}
