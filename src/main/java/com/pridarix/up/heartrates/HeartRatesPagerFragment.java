/*
 * Hosts team and leaderboard fragments in a two-page ViewPager with a TabHost strip, keeping page
 * and tab in step in both directions. selectPage stores the wanted page and applies it at once if
 * the view exists; otherwise onCreateView applies it. Each page selection saves a page-view event,
 * and turns the options menu on for the team page and off for the leaderboard. The adapter keeps
 * the team fragment it creates, so selectFirstPage and refreshTeam can reach it; both skip that
 * step until page 0 has been built.
 */
package com.pridarix.up.heartrates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.duel.LeaderBoardFragment;
import com.pridarix.up.duel.TeamFragment;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.utils.WidgetUtil;

public class HeartRatesPagerFragment extends UpFragment {
    protected static final String TAG = HeartRatesPagerFragment.class.getSimpleName();
    
    public static final int PAGE_TEAM = 0;
    private static final int PAGE_LEADERBOARD = 1;
    
    /**
     * Page index asked for by selectPage. It starts at 0 (PAGE_TEAM) and is applied in
     * onCreateView, which may run after selectPage.
     */
    private int selectedPage;

    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private TeamFragment teamFragment;

    private TabHost tabHost;

    public static HeartRatesPagerFragment newInstance() {
        return new HeartRatesPagerFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.dd, container, false);
        
        viewPager = (ViewPager) view.findViewById(R.id.lY);
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPager.setOnPageChangeListener(pageChangeListener);
        
        pagerAdapter = new TeamFragmentPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps the one neighbouring page created, so both fragments stay alive while the view
        // exists.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(selectedPage, true);
        
        tabHost = (TabHost) view.findViewById(R.id.nk);
        
        // setup() must come before addTab; the placeholder tab added next is removed by
        // clearAllTabs in setupTabs.
        tabHost.setup();
        final TabHost.TabSpec tabSpec = tabHost.newTabSpec("");

        tabSpec.setIndicator("");
        tabSpec.setContent(tabContentFactory);
        tabHost.addTab(tabSpec);

        tabHost.getTabWidget().setDividerDrawable(R.color.gH);
       
        setupTabs();
        
        // Set after setupTabs, so building the tabs does not fire it.
        tabHost.setOnTabChangedListener(tabChangeListener);
        
        WidgetUtil.applyDefaultTypeface(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reruns the page handling for the index from viewPager.getCurrentItem(). This also logs a page view
        // event and sets the options menu flag for that page, in addition to the "team" event
        // below.
        pageChangeListener.onPageSelected(viewPager.getCurrentItem());
        pagerAdapter.notifyDataSetChanged();

        SystemEvent.getPageViewEvent("team").save();
    }

    @Override
    public void onViewStateRestored(final Bundle savedState) {
        super.onViewStateRestored(savedState);
    }
    
    public void selectPage(final int page) {
        selectedPage = page;
        // Before onCreateView there is no pager; the stored index is applied once it is built.
        if (viewPager != null) {
            viewPager.setCurrentItem(selectedPage, true);
        }
    }

    public void selectFirstPage() {
        selectPage(PAGE_TEAM);
        // teamFragment stays null until the adapter creates page 0, and only the reload is skipped
        // then.
        if (teamFragment != null) {
            teamFragment.getTeammatesView().loadTeammates(false, true);
        }
    }
    
    private static final int TAB_COUNT = 2;
    
    private synchronized int getTabCount() {
        return TAB_COUNT;
    }
    
    /**
     * getItem runs only for pages the FragmentManager does not already hold; the team instance it
     * makes is kept in teamFragment.
     */
    private class TeamFragmentPagerAdapter extends FragmentPagerAdapter {
        public TeamFragmentPagerAdapter(final FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            return getTabCount();
        }
        
        @Override
        public Fragment getItem(final int position) {
        	JBLog.debug(TAG, "getting fragment for position: " + position);
            Fragment fragment = null;
            switch (position) {
            case PAGE_TEAM:
                teamFragment = new TeamFragment();
                fragment = teamFragment;
                break;
            case PAGE_LEADERBOARD:
                fragment = new LeaderBoardFragment();
                break;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
            case PAGE_TEAM:
                title = getString(R.string.Re);
                break;
            case PAGE_LEADERBOARD:
                title = getString(R.string.Rf);
                break;
            }
            return title;
        }
        
    }
    
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            JBLog.debug(TAG, "page selected: " + position);
            // Moves the tab to the swiped page; the tab listener then asks the pager for the same
            // page, which ends the exchange.
            tabHost.setCurrentTab(position);
            switch (position) {
                case PAGE_TEAM:
                    SystemEvent.getPageViewEvent("team").save();
                    // The options menu shows while the team page is selected and is hidden on the
                    // leaderboard.
                    setHasOptionsMenu(true);
                    break;
                case PAGE_LEADERBOARD:
                    SystemEvent.getPageViewEvent("team.leaderboard").save();
                    setHasOptionsMenu(false);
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
    
    /**
     * The first title starts black and the others gray, the same colours tabChangeListener uses
     * for selected and unselected tabs. Resources come from getActivity(), so the fragment must be
     * attached.
     */
    private void setupTabs() {
        tabHost.clearAllTabs();

        final Resources resources = getActivity().getResources();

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
                title.setTextColor(Color.BLACK);
            } else {
                title.setTextColor(Color.GRAY);
            }

            WidgetUtil.applyDefaultTypeface(tabHost.getTabWidget().getChildAt(ii)
                    .findViewById(android.R.id.title));

            tabHost.getTabWidget().getChildAt(ii)
                    .setBackgroundResource(R.drawable.zL);
        }
    }
    
    /**
     * setupTabs reads index ii for tab ii, from 0 up to getTabCount() minus one.
     */
    private int[] tabTitleIds = {
            R.string.Re, R.string.Rf, R.string.Qz
    };

    /**
     * Every tab shares one zero-height LinearLayout, created on first use, so only the pager shows
     * page content.
     */
    private TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory() {
        @Override
        public View createTabContent(final String tag) {
            if (tabContentView == null) {
                tabContentView = new LinearLayout(getActivity());
                tabContentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }
            
            return tabContentView;
        }
    };
    
    private View tabContentView;
    
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(final String tabId) {
            // Grays every title, turns the selected one black, then moves the pager to that tab.
            for (int tabNum = 0; tabNum < tabHost.getTabWidget().getTabCount(); tabNum++) {
                ((TextView) tabHost.getTabWidget().getChildAt(tabNum).findViewById(android.R.id.title))
                        .setTextColor(Color.GRAY);
            }

            ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                    .findViewById(android.R.id.title)).setTextColor(Color.BLACK);

            viewPager.setCurrentItem(tabHost.getCurrentTab(), true);
        }
    };
    
    public void refreshTeam() {
        if (teamFragment != null) {
            teamFragment.refreshLoginTeammate();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // When this view goes away, the action bar subtitle is cleared and its icon is set to a
        // fixed drawable.
        getActivity().getActionBar().setSubtitle(null);
        getActivity().getActionBar().setIcon(R.drawable.lp);
    }
}
