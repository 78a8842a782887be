/*
 * Shows a user's teammates either as a single TeammatesView or, for another user, as two tabs
 * whose content comes from a ViewPager of TeamMatesPageFragments. The mode is chosen from the
 * user_xid and mutual-only extras read in onCreate. In the tabbed mode each tab gets a zero-height
 * placeholder as content, and the TabHost and ViewPager listeners keep the selected tab and the
 * visible page in step. The pager adapter hands out the two fragments built in onCreate, which are
 * created before the adapter is set.
 */
package com.pridarix.up.profile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.teammates.TeammatesView;
import com.pridarix.up.utils.WidgetUtil;

/*
 * TeamMates can be launched in 3 ways
 * EXTRA_USER_XID == xid & EXTRA_SHOW_ONLY_MUTUAL == true -> Show mutual friends
 * EXTRA_USER_XID == null (or) == user.xid -> Show all friends
 * otherwise -> tabs with all friends and mutual friends of that user
 */
public class TeamMatesActivity extends UpActivity{

    private static final String logTag = "armstrong.profile.TeamMatesActivity";
    public static final String EXTRA_USER_XID = "user_xid";
    public static final String EXTRA_SHOW_ONLY_MUTUAL = "param_show_only_mutual";

    String userXid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The progress feature must be requested before any content is set, which is why it comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        userXid = intent.getStringExtra(EXTRA_USER_XID);
        boolean showMutual = intent.getBooleanExtra(EXTRA_SHOW_ONLY_MUTUAL,false);
        // The mutual-only flag is ignored without a user xid, so such a launch falls through to
        // the all-friends view for "@me".
        if (showMutual && userXid != null) {

            TeammatesView teamView = new TeammatesView(this, this);
            teamView.showMutualFriends(userXid);
            setContentView(teamView);
        }
        else {
            // A missing xid becomes "@me", which the check below treats like the current user's
            // own xid.
            if (userXid == null)
                userXid = "@me";

            JBLog.debug(logTag, "Showing teammates for user : " + userXid);
            // Both the current user's xid and "@me" get one list of all friends, without tabs or a
            // pager.
            if (userXid.equals(User.getCurrent().xid) || userXid.equals("@me")) {
                TeammatesView teamView = new TeammatesView(this, this);
                teamView.showFriends(userXid);
                setContentView(teamView);
            }
            else{

                setContentView(R.layout.activity_team_mates);
                tabHost = (TabHost)findViewById(R.id.tab_host);
                // setup must run before addTab on a TabHost taken from a layout.
                tabHost.setup();

                JBLog.debug(logTag, "Showing teammates for user : " + userXid);

                TabHost.TabSpec spec;
                Bundle args;

                //All Friends
                spec = tabHost.newTabSpec(TAB_ALL_FRIENDS)
                        .setIndicator(getString(R.string.all_friends_tab))
                        .setContent(tabContentFactory);
                // The tab's content is only a placeholder; the matching page is shown by the
                // ViewPager below.
                tabHost.addTab(spec);

                allFriendsFragment = new TeamMatesPageFragment();
                args = new Bundle();
                // Both fragments get the same KeyUserId and differ only in KeyTag: TAB_ALL_FRIENDS
                // here and TAB_MUTUAL_FRIENDS for the second.
                args.putString("KeyTag", TAB_ALL_FRIENDS);
                args.putString("KeyUserId", userXid);
                allFriendsFragment.setArguments(args);


                //Mutual Friends
                spec = tabHost.newTabSpec(TAB_MUTUAL_FRIENDS)
                        .setIndicator(getString(R.string.mutual_friends_tab))
                        .setContent(tabContentFactory);
                tabHost.addTab(spec);

                mutualFriendsFragment = new TeamMatesPageFragment();
                args = new Bundle();
                args.putString("KeyTag", TAB_MUTUAL_FRIENDS);
                args.putString("KeyUserId", userXid);
                mutualFriendsFragment.setArguments(args);


                // Set tab's default backgrounds and text colors and tab-divider color
                TextView tabTextAchievements = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                WidgetUtil.applyCustomFont(tabTextAchievements);
                // Tab 0 starts selected, so its title is black and tab 1's is grey, matching what
                // onTabChanged sets later.
                tabTextAchievements.setTextColor(Color.BLACK);
                tabHost.getTabWidget().getChildAt(0).setBackground(getResources().getDrawable(R.drawable.tab_background));
                TextView tabTextAllAchievements = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                WidgetUtil.applyCustomFont(tabTextAllAchievements);
                tabTextAllAchievements.setTextColor(Color.GRAY);
                tabHost.getTabWidget().getChildAt(1).setBackground(getResources().getDrawable(R.drawable.tab_background));
                tabHost.getTabWidget().setDividerDrawable(R.color.tab_divider);

                // Keep the pager in step with the selected tab
                tabHost.setOnTabChangedListener(tabChangeListener);

                // Add the ViewPager for the tabs
                viewPager = (ViewPager) findViewById(R.id.view_pager);
                viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
                viewPager.setOnPageChangeListener(pageChangeListener);
                pagerAdapter = new TeamMatesPagerAdapter(getFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                // A limit of 1 with only two pages keeps both fragments alive while either one is
                // shown.
                viewPager.setOffscreenPageLimit(1);
                // Page 0 matches the initially selected tab 0.
                viewPager.setCurrentItem(0, true);
            }
        }
    }

    private LinearLayout placeholderLayout;

    @Override
    public void onResume() {
        super.onResume();

        ActionBar ab = getSupportActionBar();
        setActionBarStyleRes(R.string.team_title, R.color.action_bar_color , R.drawable.action_bar_background, true);
        ab.setHomeButtonEnabled(true);
        // Runs on every resume, so the "team" page-view event is saved each time the screen
        // returns to the front.
        SystemEvent.getPageViewEvent("team").save();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionBar actionbar = getSupportActionBar();
        CharSequence title = null;
        // A null CharSequence clears any subtitle left on the action bar.
        actionbar.setSubtitle(title);
    }

    /**
     * Creates a zero-height placeholder used as the content of every tab.
     */
    private View createTabPlaceholder() {
        // Stores the layout in placeholderLayout, so tabContentFactory hands this same view to
        // both tabs.
        placeholderLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        placeholderLayout.setLayoutParams(layoutParam);
        return placeholderLayout;
    }


    private TabHost tabHost;

    public static final String TAB_ALL_FRIENDS = "all_friends";
    public static final String TAB_MUTUAL_FRIENDS = "mutual_friends";

    private final int firstPageIndex = 1;
    private final int secondPageIndex = 2;

    private ViewPager viewPager;

    private FragmentPagerAdapter pagerAdapter;

    private TeamMatesPageFragment allFriendsFragment;
    private TeamMatesPageFragment mutualFriendsFragment;

    /**
     * Selecting a page by swipe selects the tab at the same index. TabHost ignores a request for
     * the tab it already shows, which keeps the two listeners from calling each other without end.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            JBLog.debug(logTag,"page selected: "+position);

            tabHost.setCurrentTab(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener(){

        public void onTabChanged(String tabId) {

            // Reset tab selection colors
            for(int i=0;i<tabHost.getTabWidget().getTabCount();i++)
            {
                TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.GRAY);
            }
            // Inside this callback getCurrentTab already points at the new tab, so its title ends
            // black and all the others grey.
            TextView tv = (TextView)tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title);
            tv.setTextColor(Color.BLACK);


            // Moves the pager to the tab's index; when the change came from a swipe, the pager is
            // already on that page and ignores the request.
            viewPager.setCurrentItem(tabHost.getCurrentTab(),true);

        }};
    private TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory(){
        public View createTabContent(String arg0) {
            // Creates the placeholder on first use and returns the same one afterwards, whatever
            // tag is asked for.
            return(placeholderLayout == null ? createTabPlaceholder() : placeholderLayout);
        }};



    /**
     * Serves the two fragments built in onCreate at positions 0 and 1; getCount is fixed at 2, and
     * any other position gets null.
     */
    private class TeamMatesPagerAdapter extends FragmentPagerAdapter {
        public TeamMatesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public android.app.Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for that position yet, so these instances are used the first time each page is
            // created.
            Fragment fragment;
            switch(position){
                case 0:
                    fragment = TeamMatesActivity.this.allFriendsFragment;
                    break;
                case 1:
                    fragment = TeamMatesActivity.this.mutualFriendsFragment;
                    break;
                default:
                    fragment = null;
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence tag;
            switch(position){
                case 0:
                    // This is the tag the FragmentManager gave the fragment when it was added, not
                    // the KeyTag argument, and it is null before the fragment has been added.
                    tag = TeamMatesActivity.this.allFriendsFragment.getTag();
                    break;
                case 1:
                    tag = TeamMatesActivity.this.mutualFriendsFragment.getTag();
                    break;
                default:
                    tag = null;
            }

            return tag;
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; only the home item finishes the activity.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return true;
	}

	/**
	 * Change typeface
	 */
	@Override
	public void onContentChanged() {
    	// Runs each time content is set, once per mode in onCreate, and applies the default
    	// typeface to the whole view tree.
    	WidgetUtil.applyDefaultTypeface(this, findViewById(android.R.id.content).getRootView());
	}

}
