/*
 * Shows an app gallery as a scrolling strip of category tabs kept in step with a ViewPager of
 * AppsPageFragment pages. On resume, if no tabs are built yet, it queues an AppPortalRequest.
 * AppsRequestHandler stores the returned AppList and calls populateTabs once. populateTabs builds
 * the tabs, fills the static tabInfo and tabEnabled tables and installs AppFragmentPagerAdapter,
 * which takes its page count and page arguments from those tables. Selecting a page moves the tab
 * and scrolls the strip, and changing a tab recolours the titles and moves the pager. openAuthUrl
 * fetches an app token and opens the resulting url with an ACTION_VIEW intent.
 */
package com.pridarix.up.apps;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.AppPortalRequest;
import com.pridarix.up.datamodel.AppGallery;
import com.pridarix.up.datamodel.AppList;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFragment extends UpFragment {

    //instance vars
    AppList appList;
    TabHost tabHost;

    protected static final String TAG = "armstrong.main.AppsFragment";

    //view vars
    private RelativeLayout rootView;
    private HorizontalScrollView tabScroller;
    private ViewPager viewPager;
    private FragmentStatePagerAdapter pagerAdapter;
    private AppsRequestHandler requestHandler;
    /**
     * Display width in pixels, refreshed in each onResume; onPageSelected compares tab edges
     * against it to decide how far to scroll.
     */
    private int screenWidth;

    /**
     * Set once populateTabs has run. While false, onResume keeps requesting the app list and
     * AppsRequestHandler builds the tabs when a list arrives.
     */
    private boolean tabsReady;

    /**
     * One empty view handed by tabContentFactory to every tab, because the real page content lives
     * in the ViewPager.
     */
    private LinearLayout tabContentView;
    private Toolbar toolbar;
    private AppsListViewHeader listHeader;

    //public status vars
    public static Boolean[] tabEnabled;  //1:1 w/ tab index, 'true' if tab is accessible
    /**
     * Static like tabEnabled and tabInfo, so every instance and AppFragmentPagerAdapter share
     * them. populateTabs creates this map but puts nothing in it. onResume walks it to re-enable
     * tabs, and the adapter reports no pages while it is null.
     */
    public static Map<Integer, List<String>> tabUrls;  //<tab index, [category url]>
    /**
     * Keys are tab indexes, and each value holds the category url at 0 and the name key at 1.
     * Entry 2 is normally the insights tab.
     */
    public static Map<Integer, List<String>> tabInfo; //<tab index, [category_url, category nameKey]>
    /**
     * Holds the pending token request from openAuthUrl; the result callback sets it back to null.
     */
    AppPortalRequest.AppTokenRequest tokenRequest =  null;

    private static final String INSIGHTS_KEY = "insights";
    /**
     * Fixed tab position that populateTabs forces the insights tab into.
     */
    private final int INSIGHTS_TAB = 2;
    private final int FIRST_TAB = 0;
    private final int SECOND_TAB = 1;

    /**
     * Keeps the tab strip following the pager: it selects the matching tab and scrolls the
     * HorizontalScrollView so the selected tab comes into view.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            JBLog.debug(TAG, "page selected: " + i);
            tabHost.setCurrentTab(i);

            int scrollPosition = tabScroller.getScrollX(); // current scroll offset
            //get x position for item right edge
            int itemRightPosition = tabHost.getTabWidget().getChildAt(i).getRight();
            //get x position for left edge
            int itemLeftPosition = tabHost.getTabWidget().getChildAt(i).getLeft();
            //test if scroll needed
            int tabLength = itemRightPosition-itemLeftPosition;
            // A tab narrower than the screen is nudged by its own width toward whichever edge it
            // crosses, and a wider tab is aligned to its left edge. Example: screenWidth 1080,
            // scrollX 0, tab from 1000 to 1300 gives length 300; the right edge 1300 is past 1080,
            // so the strip scrolls right by 300.
            if (tabLength < screenWidth) {

                if (itemRightPosition > (scrollPosition + screenWidth)) {
                    //scroll right by one tab width
                    tabScroller.scrollBy(tabLength, 0);
                }

                // If the tab starts before the visible area, scroll back by one tab width.
                if (itemLeftPosition < scrollPosition) {
                    tabScroller.scrollBy(-tabLength, 0);
                } // else don't move
            } else {
                tabScroller.scrollTo(itemLeftPosition, 0);
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreateView");

        // The root view is built once and kept in the field, so a recreated view reuses the same
        // hierarchy and skips this setup.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = (RelativeLayout) WidgetUtil.inflateWithFont(getActivity(), R.layout.apps_fragment, null);
            //set up screen real estate
            //get toolbar
            toolbar = (Toolbar) rootView.findViewById(R.id.apps_toolbar);
            //get header listView
            listHeader = new AppsListViewHeader(getActivity());
            //create tabhost
            tabHost = (TabHost) rootView.findViewById(R.id.apps_tab_host);
            // A TabHost looked up by id needs setup() before tabs can be added.
            tabHost.setup();
            //don't allow tabContent creation until we have category info, so null tab frame content
            TabHost.TabSpec spec =tabHost.newTabSpec("").setIndicator("").setContent(tabContentFactory);
            // Single blank placeholder tab. populateTabs removes it with clearAllTabs, and the
            // host stays invisible until then.
            tabHost.addTab(spec);
            tabHost.setVisibility(View.INVISIBLE);
            requestHandler = new AppsRequestHandler(getActivity());
            tabScroller = (HorizontalScrollView) rootView.findViewById(R.id.apps_tab_scroller);
            //create viewpager
            viewPager = (ViewPager) rootView.findViewById(R.id.apps_view_pager);
            // Turns off the overscroll glow at the first and last pages.
            viewPager.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
            viewPager.setOnPageChangeListener(pageChangeListener);
            rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.apps_background));
        }
        // These two calls run on every view creation, including when rootView was reused.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(tabChangeListener);
        return rootView;
    }

    /**
     * Greys every tab title, turns the current one black and moves the pager to the same position,
     * so tab taps drive the pager.
     */
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            for(int i=0;i<tabHost.getTabWidget().getTabCount();i++)
            {
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
                tv.setTextColor(Color.GRAY);
            }

            TextView tvSel = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title); //select Tab
            tvSel.setTextColor(Color.BLACK);

            viewPager.setCurrentItem(tabHost.getCurrentTab(), true);
        }
    };



    /**
     * Builds one tab per category, with insights forced into position 2. Entries are read from the
     * category list one step behind the tab index once past 2. The category whose name key is
     * insights is skipped there. Example: A,B,insights,C gives tabInfo {0:A, 1:B, 2:insights,
     * 3:C}. With A,B,C,insights, C also gets key 3.
     */
    private void populateTabs()
    {
        tabHost.clearAllTabs();
        // One more than the category count, to make room for the insights tab at position 2.
        int tabCount = appList.categories.items.size()+1;
        //we add extra tab for insights
        tabInfo = new HashMap<Integer, List<String>>(appList.categories.items.size());
        // This size covers every tab, with one spare when a category has the insights name
        // key. The loop below writes one entry per tab.
        tabEnabled = new Boolean[tabCount];
        tabUrls = new HashMap<Integer,List<String>>(appList.categories.items.size());
        //must find/separate insights first
        String insightsUrl = "";
        int insightsIndex = 0;
        // Finds the first category whose url ends in insights. If there is none, insightsUrl stays
        // empty and tab 2 is still added with that empty url.
        for (int i = 0; i < appList.categories.items.size(); i++) {
            if(appList.categories.items.get(i).url.endsWith(INSIGHTS_KEY)) {
                insightsUrl = appList.categories.items.get(i).url;
                insightsIndex = i;
                break; //better only be 1.
            }
        }
        for(int i=0;i<tabCount;i++) {

                if(i==INSIGHTS_TAB){
                    TabHost.TabSpec insightsSpec = tabHost.newTabSpec(INSIGHTS_KEY).setIndicator(INSIGHTS_KEY).setContent(tabContentFactory);
                    tabHost.addTab(insightsSpec);
                    List<String> drillPair = new ArrayList<String>(2);
                    drillPair.add(0,insightsUrl);
                    drillPair.add(1,INSIGHTS_KEY);
                    // Keys come from the widget's tab count after adding, so they stay consecutive
                    // positions even when a category is skipped.
                    tabInfo.put(tabHost.getTabWidget().getTabCount() - 1, drillPair);
                }
                else {
                    // populate indexed lookups for easy access
                    String catKey;
                    int maybeInsightsIndex = i;
                    if (i > INSIGHTS_TAB) {
                        maybeInsightsIndex -= 1;
                    }
                    catKey = appList.categories.items.get(maybeInsightsIndex).name_key;
                    if(!catKey.equals(INSIGHTS_KEY)) {
                        TabHost.TabSpec spec = tabHost.newTabSpec(catKey).setIndicator(appList.categories.items.get(maybeInsightsIndex).name).setContent(tabContentFactory);
                        tabHost.addTab(spec);
                        List<String> drillPair = new ArrayList<String>(2);
                        drillPair.add(0, appList.categories.items.get(maybeInsightsIndex).url);
                        drillPair.add(1, catKey);
                        tabInfo.put(tabHost.getTabWidget().getTabCount() - 1, drillPair);

                    }
                }
        }

        int widgetTabCount = tabHost.getTabWidget().getTabCount();

        // Styles every built tab: the first starts black to match the initial selection, the rest
        // grey, and each is marked enabled.
        for(int j=0; j<widgetTabCount; j++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(j).findViewById(android.R.id.title);
            tv.setAllCaps(true);
            if(j==0) {
                tv.setTextColor(Color.BLACK);
            } else {
                tv.setTextColor(Color.GRAY);
            }
            WidgetUtil.applyCustomFont(tabHost.getTabWidget().getChildAt(j).findViewById(android.R.id.title));
            tabHost.getTabWidget().getChildAt(j).setPadding(20, 0, 20, 0);
            tabHost.getTabWidget().getChildAt(j).setBackgroundResource(R.drawable.apps_tab_background);
            tabEnabled[j] = true;
        }
        // From here on, onResume and AppsRequestHandler stop rebuilding the tabs.
        tabsReady = true;
        tabHost.setVisibility(View.VISIBLE);
        tabHost.getTabWidget().setDividerDrawable(R.color.apps_tab_divider); //divider invisible
        // A new adapter, which sizes itself from tabInfo.size().
        pagerAdapter = new AppFragmentPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        if(pagerAdapter!=null){
           pagerAdapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(0,true);
    }

    /**
     * Creates the shared container lazily on the first request and returns that same view for
     * every tab tag.
     */
    private TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            if (tabContentView == null) {
                tabContentView = createTabContainer();
            }

            return tabContentView;
        }
    };

    private LinearLayout createTabContainer() {
        // Create linear layout to hold tabs
        tabContentView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        tabContentView.setLayoutParams(layoutParams);

        return tabContentView;
    }

    @Override
    public void onResume() {
        JBLog.debug(TAG, "onResume()");
        super.onResume();
        if (toolbar != null) {
            getUpActivity().applyToolbarStyle(toolbar, R.string.apps_title, R.color.apps_toolbar, R.drawable.apps_toolbar_icon, true);
        }
        SystemEvent.getPageViewEvent("app_gallery").save();

        // Screen width is read on every resume, so a changed display size is picked up before the
        // next page selection.
        Display dSize = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dSize.getSize(size);
        screenWidth = size.x;

        // Once tabs exist, only a stashed appGallery value is acted on. Its url is matched
        // case-insensitively against each tab's url list to enable that tab, the pages are
        // refreshed, and the stash is cleared so it is handled only once. Otherwise the app list
        // is requested again.
        if (tabsReady && tabInfo != null && tabEnabled != null && tabUrls != null) {
            AppGallery currentApp = (AppGallery) ArmstrongApplication.getInstance().takeValue("appGallery");
            if (currentApp != null) {
                for(int i=0; i<tabUrls.size();i++) {
                    List<String> categories = tabUrls.get(i);
                    if (categories != null){
                        for(String category : categories) {
                            if(category.equalsIgnoreCase(currentApp.url)) {
                                tabEnabled[i] = true;
                                break;
                            }
                        }
                    }
                }

                if(pagerAdapter!=null)
                    pagerAdapter.notifyDataSetChanged();
                // clear the stashed gallery app
                ArmstrongApplication.getInstance().stashValue("appGallery", null);
            }
        } else {
            fetchAppList(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the activity's indeterminate progress indicator when this view goes away.
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    private void fetchAppList(boolean forceRefresh) {
        fetchAppListForCategory(forceRefresh, null);
    }

    private void fetchAppListForCategory(boolean forceRefresh, String url) {

        JBLog.debug(TAG, "fetchAppList refresh " + forceRefresh + " categoryUrl " + url);
        AppPortalRequest req = new AppPortalRequest(getActivity(), requestHandler, url);
        // detach() is called before enqueue only when forceRefresh is true; fetchAppList always
        // passes false with a null category url.
        if (forceRefresh) {
            req.detach();
        }
        req.enqueue();
    }

    /**
     * Returns the url of the first category whose name_key equals key, or null when nothing
     * matches or no list has arrived yet.
     */
    private String findCategoryUrl(String key) {
        String result = null;

        if (appList != null) {
            int size = appList.categories.items.size();

            for (int i = 0; i < size; i++) {
                if (appList.categories.items.get(i).name_key.equals(key)) {
                    result = appList.categories.items.get(i).url;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Empties the options menu, so this screen shows no menu items.
        menu.clear();
    }

    // requests an app token and opens the app's authorization url
    private void openAuthUrl(View sender){
        AppGallery app = (AppGallery) sender.getTag();
        final String xid =app.xid;

        // Filled inside the callback. It stays empty if the token is null, and then no intent is
        // started.
        final StringBuffer authUrl = new StringBuffer();
        if (app != null) {
            tokenRequest = new AppPortalRequest.AppTokenRequest(
                    getActivity(),
                    new TaskHandler(getActivity()) {
                        @Override
                        public void handleResult(Object result, ArmstrongTask task) {
                            onResult((String) result, task);
                        }

                        public void onResult(String result, ArmstrongTask<String> task) {
                            if (result != null) {
                                JBLog.debug(TAG, "result token = " + result);

                                // The token is appended straight after the app site url built from
                                // the app's xid.
                                authUrl.append(NudgeUrl.getAppSiteUrl(xid)).append(result);

                                JBLog.debug(TAG, "AUTH_URL = " + authUrl.toString());
                            }
                            tokenRequest = null;

                            if (authUrl.length() > 0) {
                                Uri url = Uri.parse(authUrl.toString());
                                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                                startActivity(intent);
                            }
                        }
                    });

            tokenRequest.enqueue();
         }
    }

    /**
     * Receives the app list request result on behalf of the fragment.
     */
    private class AppsRequestHandler extends TaskHandler {

        @Override
        public void handleResult(Object result, ArmstrongTask task) {
            onAppListReceived((AppList) result, task);
        }

        public AppsRequestHandler(Context context) {
            super(context);

        }

        public void onAppListReceived(AppList result, ArmstrongTask<AppList> task) {
            // A null result leaves everything as it is. Tabs are built only from the first list
            // received; later lists just replace appList.
            if (result != null) {
                //attach to outerclass here
                appList = result;

                if(!tabsReady) {
                    populateTabs();
                }

            }
        }
    }

    private class AppFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public AppFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            int result = 0;

            // All three static tables must exist before any page is reported, so the pager stays
            // empty until populateTabs has run.
            if (tabUrls != null && tabInfo != null && tabEnabled != null) {
                result = tabInfo.size();
            }

            return result;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment result = null;

            if (tabUrls != null && tabInfo != null && tabEnabled != null) {
                // Each page gets its position plus the category url and name key stored for that
                // position in tabInfo.
                result = AppsPageFragment.newInstance(position, tabInfo.get(position).get(0),tabInfo.get(position).get(1));
            }

            return result;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence result = null;

            if (tabUrls != null && tabInfo != null && tabEnabled != null) {
                result = tabInfo.get(position).get(1);
            }

            return result;
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged recreate all pages, so changes to the
         * tables take effect.
         */
        @Override
        public int getItemPosition(Object spectrum) {
            return POSITION_NONE;
        }

    }


}
