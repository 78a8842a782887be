/*
 * Shows a two-page screen (team page at position 0, leaderboard at position 1) in a ViewPager,
 * with a TabHost above it acting as the page selector. A swipe reaches onPageSelected, which moves
 * the tab, saves a page-view event and turns the options menu on only for the team page. A tab
 * click reaches TabChangeListener, which recolours the titles and scrolls the pager. The adapter
 * stores each page fragment it creates or restores in teamFragment and leaderBoardFragment, which
 * refresh, refreshTeam and onDetach then use. setCurrentPage may run before onCreateView, because
 * the requested page is kept in currentPage and applied once the pager exists.
 */
package com.pridarix.up.duel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.WidgetUtil;

/**
 * This is a pager fragment for the view that has two different pages:
 * 
 * - Page 0: Team
 * - Page 1: Leaderboard
 */
public class TeamPagerFragment extends UpFragment {
    public static final int TEAM_PAGE = 0;
    private static final int LEADERBOARD_PAGE = 1;

    private ViewPager viewPager;

    protected static final String TAG = TeamPagerFragment.class.getSimpleName();

    /**
     * Indexed by tab position in setupTabs, so it needs at least getPageCount() entries or
     * setupTabs throws ArrayIndexOutOfBoundsException.
     */
    private int[] tabTitleIds = {
        R.string.VO,
        R.string.VP
    };
    
    private View tabContentView;

    private FragmentPagerAdapter pagerAdapter;

    private TabHost tabHost;

    TabHost.OnTabChangeListener tabChangeListener = new TabChangeListener();

    private Toolbar toolbar;
    /**
     * Page requested through setCurrentPage; it stays 0 (TEAM_PAGE) until that is called.
     */
    private int currentPage;

    private ViewPager.OnPageChangeListener pageChangeListener =  new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            JBLog.debug(TAG, "page selected: " + position);
            // The tab listener then asks the pager for the page it already shows, so the round
            // trip stops after one step.
            tabHost.setCurrentTab(position);    
            
            switch (position) {
                case TEAM_PAGE:
                    SystemEvent.getPageViewEvent("team").save();

                    setHasOptionsMenu(true);
                    break;
                case LEADERBOARD_PAGE:
                    SystemEvent.getPageViewEvent("team.leaderboard").save();

                    setHasOptionsMenu(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(String tag) {
            // All tabs share this one view, whose height is 0, so the TabHost content area takes
            // no space and the pages appear only in the ViewPager.
            if (tabContentView == null)
            {
                tabContentView = new LinearLayout(getActivity());
                tabContentView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0));
            }
            return tabContentView;
        }
    };

    /* Fragments. */
    private TeamFragment teamFragment;
    private LeaderBoardFragment leaderBoardFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class TabChangeListener implements TabHost.OnTabChangeListener {

        @Override
        public void onTabChanged(String tabId) {
            // Greys every title first and then blackens the current one, so exactly one title is
            // black; tab index i matches pager position i because setupTabs adds tabs in page
            // order.
            for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.GRAY);
            }

            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title);
            tv.setTextColor(Color.BLACK);

            // change the current page in the pager when a tab is clicked
            viewPager.setCurrentItem(tabHost.getCurrentTab(), true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hE, container, false);
        
        toolbar = (Toolbar) view.findViewById(R.id.RX);
        
        /* Setup the view pager to which the tabs will be linked. */
        viewPager = (ViewPager)view.findViewById(R.id.mL);
        viewPager.setOverScrollMode( View.OVER_SCROLL_NEVER );
        viewPager.setOnPageChangeListener( pageChangeListener );
        // Page fragments go into this fragment's own manager, not a child manager, so onDetach
        // must remove them itself.
        pagerAdapter = new TeamFragmentPagerAdapter( getFragmentManager() );
        viewPager.setAdapter( pagerAdapter );
        // With two pages a limit of 1 keeps both page fragments alive, so teamFragment stays
        // usable while the leaderboard is shown.
        viewPager.setOffscreenPageLimit( 1 );

        tabHost = (TabHost) view.findViewById(R.id.Qz);

        tabHost.setup();

        // Temporary tab with an empty tag and indicator; setupTabs removes it again through
        // clearAllTabs.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("").setIndicator("").setContent(tabContentFactory);
        tabHost.addTab(tabSpec);
        tabHost.getTabWidget()
            .setDividerDrawable(R.color.hq);

        setupTabs();
        tabHost.setOnTabChangedListener( tabChangeListener );
        // Applies a page requested through setCurrentPage before the view existed.
        viewPager.setCurrentItem(currentPage, true);
        
        WidgetUtil.applyDefaultTypeface(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (toolbar != null) {
            // Visible pages are synced by hand because ViewPager calls onPageSelected only when
            // the page changes, not when the fragment returns to the foreground.
            getUpActivity().applyToolbarStyle(toolbar, R.string.VN,
                    R.color.Q, R.drawable.mB, true);
        }

        /* Sync the tab, page view event and options menu with the current page. */
        pageChangeListener.onPageSelected( viewPager.getCurrentItem() );
        
        /* Refresh the pages of the adapter. */
        pagerAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onViewStateRestored( Bundle bundle ) {
        super.onViewStateRestored( bundle );
    }
    
    public void setCurrentPage(int page) {
        this.currentPage = page;
        
        // Before onCreateView the pager is null; the stored page is applied in onCreateView
        // instead.
        if (viewPager != null) {
            viewPager.setCurrentItem(currentPage, true);
        }
    }
    
    public void refresh() {
        setCurrentPage(TEAM_PAGE);
            
        // Null until the adapter has created or restored the team page, in which case only the
        // page switch happens.
        if (teamFragment != null) {
            teamFragment.getTeammatesView().loadTeammates(false, true);
        }
    }

    /**
     * Sets up the tabs in the tab bar initially.
     */
    private void setupTabs()
    {
        // Also removes the placeholder tab added in onCreateView, so tab i ends up at index i.
        tabHost.clearAllTabs();

        /* Get the titles and the number of the tabs. */
        Resources res = getActivity().getResources();
        int tabCount = getPageCount();

        for( int index = 0; index < tabCount; index++ )
        {
            /* Setup a new tab. */
            String text = res.getString( tabTitleIds[ index ] );
            TabHost.TabSpec tabSpec = tabHost.newTabSpec( text )
                    .setIndicator( text )
                    .setContent( tabContentFactory );

            tabHost.addTab( tabSpec );
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt( index ).findViewById( android.R.id.title );
            // Tab 0 starts black to match the pager's default page; TabChangeListener recolours
            // the titles after later changes.
            if ( index == 0 )
            {
                tv.setTextColor( Color.BLACK );
            }
            else
            {
                tv.setTextColor( Color.GRAY );
            }
            WidgetUtil.applyCustomFont(tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title));
            tabHost.getTabWidget().getChildAt( index ).setBackgroundResource( R.drawable.CJ );
        }
    }
    
    /**
     * Asks the team page to refresh its team.
     */
    public void refreshTeam() {
        // Does nothing if the team page was never instantiated.
        if (teamFragment != null) {
            teamFragment.refreshLoginTeammate();
        }
    }

    @Override
    public void onDetach() {
        try {
            // Removes the page fragments from the shared manager so they do not outlive this
            // fragment; commit throws IllegalStateException if the activity state is already
            // saved, which is logged and skipped.
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            
            if (teamFragment != null) {
                trans.remove(teamFragment);
            }
            
            if (leaderBoardFragment != null) {
                trans.remove(leaderBoardFragment);
            }
            
            trans.commit();
            
        } catch (Exception e) {
            JBLog.error(TAG, "Unable to detach child fragments", e);
        }
        
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Must equal the length of tabTitleIds and cover TEAM_PAGE and LEADERBOARD_PAGE; the adapter
     * and setupTabs both use it.
     */
    private synchronized int getPageCount() {
        return 2;
    }

    // ======================
    // Adapter
    // ======================

    private class TeamFragmentPagerAdapter extends FragmentPagerAdapter {
        public TeamFragmentPagerAdapter(FragmentManager fragmentManager ) {
            super( fragmentManager );
        }

        @Override
        public CharSequence getPageTitle(int pagePosition) {
            // Stays null for any position other than the two page constants.
            String pageTitle = null;

            switch (pagePosition) {
                case TEAM_PAGE:
                    pageTitle = getString(R.string.VO);
                    break;
                case LEADERBOARD_PAGE:
                    pageTitle = getString(R.string.VP);
                    break;
            }

            return pageTitle;
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when its manager holds no fragment for the
            // position; instantiateItem catches the restored case.
            JBLog.debug(TAG, "getting fragment for position: " + position);

            // Stays null for an unknown position.
            UpFragment fragment = null;

            switch (position) {
                case TEAM_PAGE:
                    teamFragment = new TeamFragment();
                    fragment = teamFragment;
                    break;
                case LEADERBOARD_PAGE:
                    leaderBoardFragment = new LeaderBoardFragment();
                    fragment = leaderBoardFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);

            // Also covers page fragments restored by the manager, for which getItem is not called.
            switch (position) {
                case TEAM_PAGE:
                    teamFragment = (TeamFragment) item;
                    break;
                case LEADERBOARD_PAGE:
                    leaderBoardFragment = (LeaderBoardFragment) item;
                    break;
            }

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {

            // FragmentPagerAdapter detaches rather than removes the fragment, so the stored page
            // references stay valid and are reused on the next instantiateItem.
            super.destroyItem(container, position, object);
        }
    }
}
