/*
 * Shows two feed tabs (a user feed and a social feed) in a ViewPager under a collapsing,
 * scroll-driven app bar that holds the health credit view. The app bar offset listener sets the
 * toolbar background alpha and switches the menu and navigation icons between a light and a dark
 * set. The fields darkIconShown, bandIconResId and optionsMenu carry that icon state between the
 * listener, onPrepareOptionsMenu and the band event handler. A floating actions menu, with a
 * touch-catching overlay that dims the rest of the screen, opens the logging screens. Band and
 * user listeners are registered in onResume and removed in onPause, which also reports how long
 * the current tab was shown.
 */
package com.pridarix.up.social;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.VersionUtils;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandSparta;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserUpdateListener;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.healthmeter.HealthCreditStatusView;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.main.MeFragment;
import com.pridarix.up.move.WorkoutSetupActivity;
import com.pridarix.up.ui.JRateDialog;
import com.pridarix.up.ui.floatingactionbutton.FloatingActionButton;
import com.pridarix.up.ui.floatingactionbutton.FloatingActionsMenu;
import com.pridarix.up.ui.listviewitem.FeedNuggetView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.LogWeightFragmentActivity;

import java.util.List;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;

/**
 * Home feed screen built on MeFragment; it uses the inherited daysBack, healthCreditView and
 * refreshPending, and it receives expand and collapse callbacks from the floating actions menu.
 */
public class InspireFragment extends MeFragment implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    protected static final String TAG = "armstrong.main.InspireFragment";
    // link to parent activity
    private HomeFragmentActivity homeActivity;
    /**
     * Cached view hierarchy: onCreateView builds it only while this is null and returns the same
     * instance on every later call.
     */
    private View rootView;

    /**
     * Reset value for a FeedFragment's tab index; onTabSelected compares against it to decide
     * whether the health credit must be refreshed.
     */
    private static final int TAB_NONE = 0;
    private final static int TAB_PRIMARY = 1;
    private final static int TAB_SECONDARY = 2;
    private final static int DEFAULT_INDEX = 0;
    /**
     * ColorDrawable alpha runs from 0 (fully transparent) to 255 (fully opaque); the offset
     * listener uses both ends.
     */
    private static final int OPAQUE_ALPHA = 255;

    private RelativeLayout headerContainer;
    private CoordinatorLayout coordinatorLayout;
    private SmoothAppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private TextView titleView;
    private TabLayout tabLayout;
    private FeedFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private FeedFragment primaryFeedFragment;
    private FeedFragment secondaryFeedFragment;
    private int pendingTab;
    /**
     * Position of the selected tab, written in onTabSelected; it starts at 0, which matches the
     * first page the ViewPager shows.
     */
    private int currentTab;
    private FloatingActionsMenu fabMenu;
    private View overlayView;
    private RelativeLayout fabContainer;
    /**
     * Drawable id of the band status icon; 0 means not computed yet. It is written by
     * updateBandIcon and onBandEvent and read when the menu is prepared and when the light or dark
     * icons are applied.
     */
    int bandIconResId;
    /**
     * Last menu passed to onPrepareOptionsMenu; showLightIcon and showDarkIcon do nothing until it
     * is set.
     */
    private Menu optionsMenu;
    /**
     * Records which icon set is on screen, so the offset listener switches icons only when the
     * state actually changes, not on every scroll frame.
     */
    private boolean darkIconShown;

    private List<FeedNuggetView> nuggetViews;
    /**
     * Action bar height, read again at the end of every onCreateView call; it is subtracted from
     * the total scroll range to find where the dark icons begin.
     */
    private int headerHeight;
    private int collapsibleRange;
    private int totalScrollRange;
    private int currentOffset;
    /**
     * One drawable is reused for the toolbar background; its color and alpha are changed and then
     * set on the toolbar again.
     */
    private ColorDrawable toolbarBackground = new ColorDrawable();

    /**
     * Created in onCreate on the main thread; onBandEvent uses it for the delayed reset of the
     * sync progress.
     */
    private Handler handler;
    /**
     * Reference to this fragment for use inside anonymous classes and the inner adapter, where
     * this means another object.
     */
    private InspireFragment self = this;
    private LinearLayout titleContainer;
    private String titleText = null;

    /**
     * The offset is 0 when the bar is fully expanded and grows more negative as it collapses.
     * Example: totalScrollRange 400 and headerHeight 56 give collapsibleRange 344; an offset of
     * -100 gives a transparent background and light icons; -350 switches to the dark icons; -400
     * also makes the toolbar opaque.
     */
    public AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout
            .OnOffsetChangedListener
            () {
        int lastOffset = 0;
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Callbacks can arrive after the fragment is detached; ContextCompat.getColor needs
            // the activity as a context.
            if (getActivity() != null) {
                // Both ranges are recomputed on each callback because the scroll range can change
                // when the layout changes.
                totalScrollRange = appBarLayout.getTotalScrollRange();
                collapsibleRange = totalScrollRange - headerHeight;

                currentOffset = Math.abs(offset);

                // The totalScrollRange > 0 check stops a bar that cannot scroll (range 0, offset
                // 0) from being treated as fully collapsed and painted opaque.
                if (currentOffset >= totalScrollRange && totalScrollRange > 0) {
                    toolbarBackground.setColor(ContextCompat.getColor(getActivity(), R.color.cj));
                    toolbarBackground.setAlpha(OPAQUE_ALPHA);
                    if (toolbar != null) {
                        toolbar.setBackground(toolbarBackground);
                    }
                }

                // Between collapsibleRange and totalScrollRange the background keeps whatever
                // alpha it last had, and only the icons switch to dark.
                if (currentOffset >= collapsibleRange) {
                    if (!darkIconShown)
                    {
                        showDarkIcon();
                    }
                } else if (currentOffset < collapsibleRange) {
                    // Alpha 0 keeps the toolbar transparent while the header is still partly
                    // expanded, so the header content shows through.
                    toolbarBackground.setColor(ContextCompat.getColor(getActivity(), R.color.cj));
                    toolbarBackground.setAlpha(0);

                    if (toolbar != null) {
                        toolbar.setBackground(toolbarBackground);
                    }

                    //Set icons back
                    if (darkIconShown)
                    {
                        showLightIcon();
                    }
                }

                lastOffset = currentOffset;
            }
        }
    };

    /**
     * If the cast fails, the exception is swallowed and homeActivity stays null; the user-update
     * listener and the NFC runnable check for that null before using it.
     */
    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        JBLog.debug(TAG, "onAttach()");

        try {
            // get the attaching activity
            homeActivity = (HomeFragmentActivity) a;
        } catch (ClassCastException ex) {
        }
    }

    /**
     * setHasOptionsMenu makes onPrepareOptionsMenu run for this fragment, which is where the band
     * icon and the light or dark icons are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        handler = new Handler();

        JRateDialog.applyStoredConfig();
        JRateDialog.recordLaunch(getActivity());

        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        // The rating prompt can appear only when WhatsNew data exists and the named feature is
        // enabled; a null WhatsNew skips it.
        if (whatsNew != null && whatsNew.getFeatures().isEnabled("up_android_ratings_prompt")) {
            JRateDialog.maybeShow(getActivity());
        }
    }

    /**
     * Only the first call builds views, wires the tabs and the FAB menu, and registers the offset
     * listener, so none of these are repeated when the view is recreated; headerHeight is still
     * refreshed on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreateView");
        if (rootView == null) {
            // The result of the superclass call is ignored; this fragment inflates and returns its
            // own layout.
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.dI, container, false);

            toolbar = (Toolbar) rootView.findViewById(R.id.RX);
            titleView = (TextView) rootView.findViewById(R.id.RZ);
            titleContainer = (LinearLayout) rootView.findViewById(R.id.RY);

            // Apply the font right away.
            WidgetUtil.applyCustomFont(titleView);

            fabContainer = (RelativeLayout) rootView.findViewById(R.id.yx);

            coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.gh);
            appBarLayout = (SmoothAppBarLayout) rootView.findViewById(R.id.bv);
            collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.fy);


            // Setup the ViewPager and PagerAdapter
            viewPager = (ViewPager) rootView.findViewById(R.id.acI);
            // The adapter uses the activity's FragmentManager, not a child manager, to hold the
            // two feed fragments.
            pagerAdapter = new FeedFragmentPagerAdapter(getFragmentManager());
            viewPager.setAdapter(pagerAdapter);


            // Bind the TabLayout to the ViewPager and give each tab its custom view
            tabLayout = (TabLayout)rootView.findViewById(R.id.Qn);
            // setupWithViewPager creates one tab for each adapter page, two here, and keeps the
            // tab selection and the page in step.
            tabLayout.setupWithViewPager(viewPager);
            // Child 0 of TabLayout is the strip that holds one view per tab, so its child count is
            // the number of tabs; getTabAt is still checked for null.
            ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
            int tabChildCount = vg.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                final TabLayout.Tab tab = tabLayout.getTabAt(j);
                if(tab != null) {
                    tab.setCustomView(createTabView(j));
                }
            }

            // The second tab starts in the unselected color because the pager opens on page 0; the
            // tab listeners swap the two colors after that.
            setTabTextColor(tabLayout.getTabAt(1), R.color.gY);


            // Listener for AppBar offset changes
            appBarLayout.addOnOffsetChangedListener(offsetListener);

            headerContainer =(RelativeLayout) rootView.findViewById(R.id.yZ);

            RelativeLayout.LayoutParams creditParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The shared health credit view may still belong to an earlier parent, and
            // ViewGroup.addView throws IllegalStateException for a child that already has one, so
            // it is detached first.
            if(healthCreditView.getParent() != null) {
                ((ViewGroup)healthCreditView.getParent()).removeView(healthCreditView);
            }
            headerContainer.addView(healthCreditView, creditParams);

            // The overlay is inflated without a parent; it is added to fabContainer below and
            // stays hidden until the menu expands.
            overlayView = WidgetUtil.inflateWithFont(getActivity(), R.layout.dW, null);

            // Returning true consumes the touch, so while the menu is open, taps on the dimmed
            // content only collapse the menu and never reach the views below.
            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    JBLog.debug(TAG, "alpha touch");
                    fabMenu.collapse();
                    return true;
                }
            });

            View fabView = WidgetUtil.inflateWithFont(getActivity(), R.layout.ch, null);

            FloatingActionButton workoutButton = (FloatingActionButton)fabView.findViewById(R.id.lH);
            workoutButton.setSize(0);
            workoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JBLog.debug(TAG, "FAB1");
                    SystemEvent.floatingButtonActionEvent("workout");
                    FloatingActionsMenu menu = (FloatingActionsMenu) coordinatorLayout.findViewById(R.id.lD);
                    fabMenu.collapse();

                    Intent workoutIntent = new Intent(getActivity(), WorkoutSetupActivity.class);
                    // Passes the inherited daysBack to the workout setup screen under the key it
                    // reads.
                    workoutIntent.putExtra("extra_param_days_back", daysBack);
                    startActivity(workoutIntent);
                }
            });

            FloatingActionButton moodButton = (FloatingActionButton)fabView.findViewById(R.id.lE);
            moodButton.setSize(0);
            moodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JBLog.debug(TAG, "FAB2");
                    SystemEvent.floatingButtonActionEvent("mood");
                    FloatingActionsMenu menu = (FloatingActionsMenu) coordinatorLayout.findViewById(R.id.lD);
                    fabMenu.collapse();
                    openMoodActivity();
                }
            });

            FloatingActionButton foodButton = (FloatingActionButton)fabView.findViewById(R.id.lC);
            foodButton.setSize(0);
            foodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JBLog.debug(TAG, "FAB3");
                    FloatingActionsMenu menu = (FloatingActionsMenu) coordinatorLayout.findViewById(R.id.lD);
                    fabMenu.collapse();
                    openFoodLogging();
                }
            });

            FloatingActionButton weightButton = (FloatingActionButton)fabView.findViewById(R.id.lG);
            weightButton.setSize(0);
            weightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JBLog.debug(TAG, "FAB4");
                    FloatingActionsMenu menu = (FloatingActionsMenu) coordinatorLayout.findViewById(R.id.lD);
                    fabMenu.collapse();

                    SystemEvent.floatingButtonActionEvent("weight");
                    // The cast assumes the host is a HomeFragmentActivity, because startLogWeight
                    // takes that type.
                    LogWeightFragmentActivity.startLogWeight((HomeFragmentActivity) getActivity(), false);

                }
            });

            FloatingActionButton sleepButton = (FloatingActionButton)fabView.findViewById(R.id.lF);
            sleepButton.setSize(0);
            sleepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JBLog.debug(TAG, "FAB5");
                    SystemEvent.floatingButtonActionEvent("sleep");
                    FloatingActionsMenu menu = (FloatingActionsMenu) coordinatorLayout.findViewById(R.id.lD);
                    fabMenu.collapse();
                    openSleep(true);
                }
            });

            // fabMenu is assigned after the button listeners are created; the listeners read the
            // field only when clicked, and by then it is set.
            fabMenu = (FloatingActionsMenu) fabView.findViewById(R.id.lD);
            // This fragment receives onMenuExpanded and onMenuCollapsed for the overlay and
            // dimming logic.
            fabMenu.setOnFloatingActionsMenuUpdateListener(this);

            // The overlay is added before fabView, so RelativeLayout draws the buttons above the
            // overlay and they stay tappable while everything else is covered.
            fabContainer.addView(overlayView);
            overlayView.setVisibility(View.GONE);
            fabContainer.addView(fabView);
        }
        // getUpActivity is used here on every call, so this line requires the host activity to be
        // present whenever the view is requested.
        headerHeight = getUpActivity().getActionBarHeight();
        return rootView;
    }

    /**
     * Sets the color of the text for a particular tab. Called on tab selected/unselected to
     * update the color.
     * @param tab the tab to change the text color
     * @param color the color to update the tab text to
     */
    private void setTabTextColor(TabLayout.Tab tab, int color) {
        // No-op for a null tab or a detached fragment; it expects the custom view from
        // createTabView, which contains the R.id.Qq text view.
        if (tab != null && getActivity() != null) {
            View tabView = tab.getCustomView();
            TextView vg = (TextView)tabView.findViewById(R.id.Qq);
            vg.setTextColor(ContextCompat.getColor(getActivity(), color));
        }
    }

    /**
     * Utility function for creating a tab view
     * @param position the position of the tab
     * @return the created view
     */
    private View createTabView(int position) {
        // Positions other than 0 and 1 keep the empty title.
        String tabTitle = "";
        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.aE, null);
        TextView title = (TextView) tabView.findViewById(R.id.Qq);
        // Apply the font right away.
        WidgetUtil.applyCustomFont(title);

        switch(position) {
            case 0:
                tabTitle = getString(R.string.Yr);
                break;
            case 1:
                tabTitle = getString(R.string.Dj);
                break;
        }
        title.setText(tabTitle);
        return tabView;
    }

    /**
     * Animates the indicator view of the first tab in.
     */
    public void showTabHint() {
        // Slides the first tab's R.id.Qp view down over 500 ms; tabLayout must already exist, so
        // this may only be called after onCreateView.
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if(tab != null) {
            View tabView = tab.getCustomView();
            if(tabView != null) {
                View v = tabView.findViewById(R.id.Qp);
                Utils.slideDown(v, 500, getActivity());
            }
        }
    }

    /**
     * Animates the indicator view of the first tab out.
     */
    public void updateBandState() {
        // Slides the same R.id.Qp view back up over 500 ms, reversing showTabHint.
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if(tab != null) {
            View tabView = tab.getCustomView();
            if(tabView != null) {
                View v = tabView.findViewById(R.id.Qp);
                Utils.slideUp(v, 500, getActivity());
            }
        }
    }

    /**
     * Disables the tab strip and makes every tab view unclickable; startAnimationTimer reverses
     * this. It does nothing before the view exists.
     */
    public void setupCreditView() {
        //Disable tab layout, to disable all touches within
        if (tabLayout != null) {
            LinearLayout tabLayoutParent = (LinearLayout) tabLayout.getChildAt(0);
            tabLayoutParent.setEnabled(false);
            for (int i = 0; i < tabLayoutParent.getChildCount(); i++) {
                View tabView = tabLayoutParent.getChildAt(i);
                tabView.setClickable(false);
            }
        }
    }

    /**
     * Re-enables the tab strip and every tab view that setupCreditView turned off.
     */
    public void startAnimationTimer() {
        //Enable tab layout again, to allow touches within
        if (tabLayout != null) {
            LinearLayout tabLayoutParent = (LinearLayout) tabLayout.getChildAt(0);
            tabLayoutParent.setEnabled(true);
            for (int i = 0; i < tabLayoutParent.getChildCount(); i++) {
                View tabView = tabLayoutParent.getChildAt(i);
                tabView.setClickable(true);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                JBLog.debug(TAG, "HOME Options button");
                break;
            default:
                JBLog.debug(TAG, "Unknown Options button");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Invalidating makes onPrepareOptionsMenu run again, which recomputes the band icon and
        // applies the light or dark set that matches the current scroll state.
        getActivity().invalidateOptionsMenu();

    }

    /**
     * Returns the app bar's measured height plus the action bar height, or 0 before the view
     * exists; the local headerHeight shadows the field and leaves it unchanged.
     */
    public int emptyHook() {
        if (appBarLayout != null) {
            appBarLayout.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int headerHeight = appBarLayout.getMeasuredHeight();
            int headerY = getUpActivity().getActionBarHeight();

            return headerHeight + headerY;
        }
        return 0;
    }

    /**
     * getFeedFragment goes through the adapter's getItem, so reporting can create the feed
     * fragment if it does not exist yet; no event is sent while the adapter is null, and indexes
     * other than 0 and 1 send an empty tab name.
     */
    private void reportTabDwell(int tabIndex) {
        FeedFragment ff = getFeedFragment(tabIndex);
        if (ff != null) {
            float dwell = ff.getElapsedSeconds();
            String tabName = "";
            switch (tabIndex) {
                case 0:
                    tabName = getString(R.string.Cz);
                    break;
                case 1:
                    tabName = getString(R.string.Cy);
                    break;
            }
            SystemEvent.homeTabDwellEvent(tabName, dwell);
        }
    }

    /**
     * Every listener added here is removed in onPause; both methods must change together, or
     * listeners will pile up or leak.
     */
    @Override
    public void onResume() {
        super.onResume();

        JBLog.debug(TAG, "onResume()");

        // Restarts the dwell timer of the visible tab, so the time reported in onPause covers only
        // this visible period.
        FeedFragment ff = getFeedFragment(currentTab);
        if (ff != null) {
            ff.resetStartTime();
        }

        // titleText is applied only when it is non-null; otherwise the title view keeps its
        // current text.
        if (titleView != null && titleText != null) {
                titleView.setText(titleText);
        }

        // Subscribe for band changes
        BandManager.getInstance().addBandListener(this);

        if (User.getCurrent() != null) {
            User.getCurrent().addUserUpdateListener(userUpdateListener);
        }

        // Reset title to blank for the tab
        if (collapsingToolbar != null) {
            // Sets a blank title so the collapsing toolbar does not show a title of its own.
            collapsingToolbar.setTitle(" ");
        }

        if (toolbar != null) {
            // titleContainer comes from the same layout as toolbar, so the toolbar null check also
            // covers it.
            titleContainer.setVisibility(View.VISIBLE);
            getUpActivity().setToolbarStyle(toolbar, R.color.hq, R.drawable.mC, true);
        }

        ((HomeFragmentActivity) getActivity()).showSyncProgress();
        // Sets the action bar icon and hides the host's home bar overlay, which onMenuExpanded and
        // onPause also keep hidden.
        getUpActivity().setActionBarIcon(R.drawable.sT);
        setHomeBarVisible(false);

        // Each feed fragment keeps a reference back to this fragment; it is set again on every
        // resume.
        if(primaryFeedFragment != null) {
            primaryFeedFragment.setInspireFragment(self);
        }
        if(secondaryFeedFragment != null) {
            secondaryFeedFragment.setInspireFragment(self);
        }

        // A new listener replaces the previous one on each resume; its
        // ViewPagerOnTabSelectedListener base changes the page, so each override must call super.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // TabLayout calls onTabUnselected for the old tab before calling this, so
                // currentTab still holds the old position when dwell is reported and is updated
                // here.
                currentTab = tab.getPosition();
                FeedFragment fragment = getFeedFragment(currentTab);
                if (fragment != null) {
                    fragment.resetStartTime();
                    try {
                        fragment.scrollToTop();
                        if (titleView != null) {
                            titleView.setText(" ");
                        }
                        // refreshUi sets the tab index to daysBack. Example: with daysBack 3,
                        // selecting a tab resets the index to 0 and refreshes the credit, then
                        // resets daysBack to 0 and refreshes it again.
                        if (fragment.getTabIndex() != TAB_NONE) {
                            fragment.setTabIndex(TAB_NONE);
                            updateHealthCredit(false);
                        }
                        if (daysBack != 0) {
                            setDaysBack(0);
                            fragment.setTabIndex(TAB_NONE);
                            updateHealthCredit(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                setTabTextColor(tab, R.color.gX);
                if (toolbar != null) {
                    toolbar.setTitle(" ");

                }
                // Offset 0 is the fully expanded position in the offset listener's terms, so each
                // newly selected feed starts with the header expanded and the light icons.
                appBarLayout.syncOffset(0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                // The feed that is being left is refreshed.
                FeedFragment fragment = getFeedFragment(tab.getPosition());
                if (fragment != null) {
                    fragment.refreshRecyclerView();
                }
                setTabTextColor(tab, R.color.gY);
                if (toolbar != null) {
                    toolbar.setTitle(" ");
                }
                appBarLayout.syncOffset(0);
                // Dwell is reported only for the tab that was being tracked, which, because of the
                // callback order, is the tab being left.
                if (currentTab == tab.getPosition()) {
                    reportTabDwell(tab.getPosition());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });
    }

    /**
     * Simply returns the title view, which is null until onCreateView has run.
     */
    public TextView cancelFirstAnimRunnable() {
        return titleView;
    }

    /**
     * Undoes the subscriptions made in onResume, reports the current tab's dwell time and
     * dismisses any open rating dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        JBLog.debug(TAG, "onPause()");

        // Unsubscribe from band changes
        BandManager.getInstance().removeBandListener(this);

        if (User.getCurrent() != null) {
            User.getCurrent().removeUserUpdateListener(userUpdateListener);
        }

        setHomeBarVisible(false);
        // Hide sync progress circle
        ((HomeFragmentActivity) getActivity()).hideSyncProgress();
        reportTabDwell(currentTab);

        JRateDialog.dismissDialog();
    }


    /**
     * Order matters: the band icon is recomputed first, the menu is stored so the icon helpers can
     * reach it, the plain band icon is set, and then the light or dark set is applied again, which
     * puts back the flipped icon when darkIconShown is true.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateBandIcon();
        optionsMenu = menu;

        JBand band = BandManager.getInstance().getCurrentBand();
        if (menu != null && band == null) {
            menu.findItem(R.id.Qh).setIcon(R.drawable.qp);//band state : disconnect

        } else if (bandIconResId != 0 && menu != null) {
            MenuItem item = menu.findItem(R.id.Qh);
            if(item != null) {
                item.setIcon(bandIconResId);//band state : active
            }
        }

        //Also set the menu to light/dark icon depending on the offset
        if (darkIconShown)
        {
            showDarkIcon();
        }
        else
        {
            showLightIcon();
        }
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Shows the overlay, dims all content under the coordinator to 30 percent, hides the action
     * bar and keeps the home bar hidden.
     */
    @Override
    public void onMenuExpanded() {
        JBLog.debug(TAG, "onMenuExpanded");
        SystemEvent.floatingButtonExpandEvent();
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
            setChildrenAlpha(.3f, coordinatorLayout);
            ActionBar ab = getUpActivity().getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
            setHomeBarVisible(false);
        }
    }

    /**
     * Hides the overlay and restores full alpha and the action bar; the home bar is left hidden.
     */
    @Override
    public void onMenuCollapsed() {
        JBLog.debug(TAG, "onMenuCollapsed");
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
            setChildrenAlpha(1f, coordinatorLayout);
            ActionBar ab = getUpActivity().getSupportActionBar();
            if (ab != null) {
                ab.show();
            }
        }
    }

    /**
     * Recurses through view groups and sets alpha only on leaf views, never on groups, skipping
     * the overlay. Example: with alpha 0.3, a TextView inside a LinearLayout becomes 0.3 and the
     * LinearLayout itself stays at 1.
     */
    public void setChildrenAlpha(float alpha, ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup && child != overlayView) {
                setChildrenAlpha(alpha, (ViewGroup) child);
            } else {
                // Views whose alpha is already 0 are skipped, so views that were deliberately
                // invisible stay at 0 when the alpha is later restored to 1.
                if (child != overlayView && child.getAlpha() > 0)
                    child.setAlpha(alpha);
            }
        }
    }

    /**
     * INVISIBLE hides the host's overlay view but keeps the space it takes in the layout.
     */
    public void setHomeBarVisible(boolean visible) {
        if (visible) {
            ((HomeFragmentActivity) getActivity()).getOverlayView().setVisibility(View.VISIBLE);
        } else {
            ((HomeFragmentActivity) getActivity()).getOverlayView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One try block covers both calls, so an exception while releasing the secondary feed is
     * printed and the primary feed is then not released.
     */
    @Override
    public void release() {
        super.release();
        try {
            if (secondaryFeedFragment != null) {
                secondaryFeedFragment.release();
            }
            if (primaryFeedFragment != null) {
                primaryFeedFragment.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * As in release, one try block covers both refreshes, so an exception from the first skips the
     * second.
     */
    public void refreshFeeds() {
        try {
            if (secondaryFeedFragment != null) {
                secondaryFeedFragment.refreshRecyclerView();
            }
            if (primaryFeedFragment != null) {
                primaryFeedFragment.refreshRecyclerView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the health credit, then stores daysBack as the current feed's tab index;
     * onTabSelected later checks that index against TAB_NONE.
     */
    @Override
    public void refreshUi() {

        updateHealthCredit(true);

        FeedFragment ff = getCurrentFeedFragment();
        if (ff != null) {
            ff.setTabIndex(daysBack);
        }
    }

    /**
     * Records when the view was destroyed; rootView is kept, so the next onCreateView returns the
     * same hierarchy.
     */
    @Override
    public void onDestroyView() {
        JBLog.debug(TAG, "onDestroyView()");
        super.onDestroyView();

        long currentTimeInMillis = System.currentTimeMillis();
        Utils.saveLastDestroyTime(currentTimeInMillis);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        JBLog.debug(TAG, "onDestroy()");

    }

    public void handleStringList(String event, List<String> feeds) {
    }

    public HealthCreditStatusView getHealthCreditStatusView() {
        return healthCreditView;
    }

    /**
     * Reacts only to a change of current band, by invalidating the menu so onPrepareOptionsMenu
     * picks up the new band status icon.
     */
    private final UserUpdateListener userUpdateListener = new UserUpdateListener() {

        @Override
        public void onCurrentBandChanged() {
            //invalidate the option menu, to show new status icon, when this changes
            JBLog.debug(TAG, "Detected current band changed.  Updating band state.");

            if ( homeActivity != null )
            {
                homeActivity.invalidateOptionsMenu();
            }
        }
    };

    /**
     * Sets the inherited refreshPending flag.
     */
    public void setRefreshPending(boolean refresh) {
        refreshPending = refresh;
    }

    /**
     * With no current band the disconnected icon is used; otherwise the icon is chosen from the
     * band's current event, through the same helper onBandEvent uses.
     */
    private void updateBandIcon() {
        // Init current band state
        JBand currentBand = BandManager.getInstance().getCurrentBand();
        JBLog.info(TAG, "Process initial band sate, currentBand = " + currentBand);
        if (currentBand == null) {
            bandIconResId = R.drawable.qp; //band state : disconnect
        } else {
            JBLog.debug(TAG, "Current band is not null. Looking up the icon.");
            bandIconResId = getBandIconRes(currentBand.getCurrentEvent(), currentBand);
        }
    }

    /**
     * darkIconShown is cleared only when a menu exists, so before the first onPrepareOptionsMenu
     * call the flag keeps its old value.
     */
    private void showLightIcon()
    {
        if ( optionsMenu != null ) {
            JBLog.debug(TAG, "setLightIconRes");
            MenuItem item = optionsMenu.findItem(R.id.Qh);
            if ( item != null ) {
                item.setIcon(bandIconResId);
            }
            if ( toolbar != null ) {
                toolbar.setNavigationIcon( R.drawable.mC );
            }

            darkIconShown  = false;

        }
    }

    /**
     * When Utils.getFlippedDrawable returns null, the icons and darkIconShown stay as they were,
     * so the offset listener tries again on its next callback.
     */
    private void showDarkIcon()
    {
        if ( optionsMenu != null ) {
            JBLog.debug(TAG, "setDarkIconRes");
            Integer darkIcon = Utils.getFlippedDrawable(bandIconResId);
            if ( darkIcon != null ) {
                MenuItem item = optionsMenu.findItem(R.id.Qh);
                if ( item != null ) {
                    item.setIcon(darkIcon.intValue());
                }
                if ( toolbar != null ) {
                    toolbar.setNavigationIcon( R.drawable.mB );
                }

                darkIconShown = true;
            }
        }
    }

    /**
     * Progress is split across two phases: the sync events cover 0 to 90 and the data import
     * events cover 90 to 100. Each case builds at most one runnable, which runOnUiThread runs at
     * once on the main thread or posts to it from any other thread.
     */
    @Override
    public void onBandEvent(final BandManager.BandEvent event, final JBand band) {

        Runnable actionRunnable = null;
        // Only connection and unhandled events refresh the band icon
        boolean refreshIcon = false;

        switch (event) {
            case MAYBE_CONNECTED:
                break;
            case DATA_IMPORT_PROGRESS:

                // Update the sync progress during data import.
                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Example: getCalories() returning 40 gives 40 * 0.1 + 90 = 94 percent,
                        // and 100 gives 100 percent.
                        int percent = (int) (band.getCalories() * 0.1f + 90);
                        homeActivity.setSyncProgress(percent);
                    }
                };
                break;
            case DATA_IMPORT_START:
                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        homeActivity.setSyncProgress(90);
                    }
                };
                break;
            case DATA_IMPORT_END:
                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        homeActivity.setSyncProgress(100);
                        // Reset the progress after half a second
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                homeActivity.setSyncProgress(0);
                                homeActivity.setProgressBarVisibility(false);
                            }
                        }, 500);

                        homeActivity.refreshRightMenu();
                        homeActivity.invalidateOptionsMenu();

                        try {
                            // A failure while updating the credit is printed and swallowed, so the
                            // refresh steps before it still take effect.
                            updateHealthCredit(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                break;
            case SYNC_START:
                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Update the sync progress.
                        homeActivity.setSyncProgress(0);
                    }
                };
                break;
            case SYNC_PROGRESS:
                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Update the sync progress.
                        int percent = (int) (band.getDistance() * 0.9f);
                        // Example: getDistance() returning 50 gives 50 * 0.9 = 45 percent; 100
                        // reaches the 90 that SYNC_SUCCEEDED sets.
                        homeActivity.setSyncProgress(percent);
                    }
                };
                break;
            case SYNC_SUCCEEDED:
                actionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Update the sync progress.
                        homeActivity.setSyncProgress(90);
                    }
                };
                break;
            case NFC_ID:
                // The right menu opens only for a BandSparta that has an NFC string and when
                // Utils.isInternalUser() is true; otherwise the event does nothing.
                if ((band instanceof BandSparta) &&
                        ((BandSparta) band).getNfcString() != null &&
                        Utils.isInternalUser()) {

                    actionRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Bring up the right menu of the activity.
                            if ( homeActivity != null )
                                homeActivity.openRightMenu();
                        }
                    };
                }
                break;
            // Whatever the firmware check finds, CONNECTED always leads to an icon refresh.
            case CONNECTED:
                if(band != null && band.getBandType() == BandManager.BandType.Pottier
                                && !(VersionUtils.isGreaterVersion(band.getVersion(), "7-3.0.21"))) {
                    if(band.firmwareStageProgress != 0.0 && band.firmwareStageProgress == 100.0) {
                        // no action is taken for this state
                    }
                }
                refreshIcon = true;
                break;
            // Every event not listed above, like CONNECTED, refreshes the icon; MAYBE_CONNECTED
            // does nothing.
            default:
                refreshIcon = true;
                break;
        }

        // Only CONNECTED and the default case reach this block, and neither has built a runnable;
        // the menu is invalidated on the calling thread, and the right menu is refreshed on the UI
        // thread.
        if (refreshIcon) {
            bandIconResId = getBandIconRes(event, band);

            JBLog.debug(TAG, "band inspiring onBandEvent " + event + " bandIconResId " + bandIconResId);

            homeActivity.invalidateOptionsMenu();
            actionRunnable = new Runnable() {
                @Override
                public void run() {
                    homeActivity.refreshRightMenu();
                }
            };
        }

        if (actionRunnable != null) {
            getActivity().runOnUiThread(actionRunnable);
        }
    }

    /**
     * Passes the event and band to BandUtils with two fixed flags; the same helper serves both
     * updateBandIcon and onBandEvent.
     */
    public static int getBandIconRes(final BandManager.BandEvent event, final JBand band) {
        return BandUtils.getBandStatusIcon(event , band, true, false);
    }

    /**
     * Example: 3725 seconds gives 1 hour and (3725 - 3600) / 60 = 2 minutes and uses the
     * hours-and-minutes string; 45 seconds gives 0 hours and 0 minutes and uses the minutes-only
     * string. Negative input truncates toward zero, and the minutes are clamped at 0.
     */
    protected Spanned formatHoursMinutes(long totalSeconds) {
        final int hours = (int) (totalSeconds / 60 / 60);
        final int minutes = Math.max(0, (int) ((totalSeconds - hours * 60 * 60) / 60));
        if (hours > 0) {
            return Html.fromHtml(getActivity().getString(R.string.cf, hours, minutes));
        } else {
            return Html.fromHtml(getActivity().getString(R.string.ch, minutes));
        }
    }

    public int getDaysBack() {
        return daysBack;
    }

    /**
     * The FAB menu is shown while isLoading is true, and collapsed then hidden when it is false;
     * the local fabMenu, found inside fabContainer, shadows the field.
     */
    @Override
    public void setCreditLoading(boolean isLoading) {
        if(fabContainer != null) {
            FloatingActionsMenu fabMenu = (FloatingActionsMenu) fabContainer.findViewById(R.id.lD);
            if(fabMenu != null) {
                if (isLoading) {
                    fabMenu.setVisibility(View.VISIBLE);
                } else {
                    fabMenu.collapse();
                    fabMenu.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Only a user-type feed binds the score; when the social tab is current the score is dropped.
     */
    @Override
    public void setScore(Score score) {
        FeedFragment feedFragment = getCurrentFeedFragment();
        if (feedFragment != null) {
            if (feedFragment.getFeedType() == FeedRecyclerView.TYPE_USER) {
                feedFragment.bindScore(score);
            }
        }
    }

    private FeedFragment getCurrentFeedFragment() {
        return viewPager != null ? getFeedFragment(viewPager.getCurrentItem()) : null;
    }

    /**
     * Calls the adapter's getItem directly, so a missing feed fragment is created here; indexes
     * other than 0 and 1 give null.
     */
    private FeedFragment getFeedFragment(int index) {
        if (pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getItem(index);
            return fragment instanceof  FeedFragment ? (FeedFragment) fragment : null;
        }

        return null;
    }

    public void setNuggetViews(List<FeedNuggetView> nuggetViews) {
        this.nuggetViews = nuggetViews;
    }

    /**
     * This is the pagerAdapter used with the {@link ViewPager} which holds the
     * two feed tabs.
     */
    private class FeedFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public FeedFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each feed fragment is created once and cached in the outer fields, which release,
         * refreshFeeds and onResume reach directly. Page 0 gets the user feed type and page 1 the
         * social type, and the arguments are set before the fragment is added.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch(position) {
                case 0:
                    if(primaryFeedFragment == null) {
                        primaryFeedFragment = new FeedFragment();
                        primaryFeedFragment.setInspireFragment(self);
                        Bundle args = new Bundle();
                        args.putInt(FeedRecyclerView.FEED_TYPE_KEY, FeedRecyclerView.TYPE_USER);
                        primaryFeedFragment.setArguments(args);
                    }
                    fragment = primaryFeedFragment;
                    break;
                case 1:
                    if(secondaryFeedFragment == null) {
                        secondaryFeedFragment = new FeedFragment();
                        secondaryFeedFragment.setInspireFragment(self);
                        Bundle args = new Bundle();
                        args.putInt(FeedRecyclerView.FEED_TYPE_KEY, FeedRecyclerView.TYPE_SOCIAL);
                        secondaryFeedFragment.setArguments(args);
                    }
                    fragment = secondaryFeedFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // This must match the cases handled in getItem.
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as removed on each
            // notifyDataSetChanged and add them again, reusing the cached fragments through
            // getItem.
            return POSITION_NONE;
        }
    }
}
