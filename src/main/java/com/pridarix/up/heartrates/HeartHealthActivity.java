/*
 * Hosts the heart-rate screens in one of two modes: a single container that receives the trend
 * fragment when server data arrives, or a two-tab pager with a day page and a trend page. Mode,
 * starting tab and days-back live in static fields set by launch(), launchSingleDay() or
 * notification extras. They must be set before the activity starts, and they persist into later
 * instances. Each resume loads 60 days from the database and the server, and the results refresh
 * the pager. The two fragments share the days-back value through propagateDaysBack and
 * getDaysBack.
 */
package com.pridarix.up.heartrates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.HeartRates;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.ui.NonSwipeableViewPager;
import com.pridarix.up.utils.WidgetUtil;

public class HeartHealthActivity extends UpActivity {
	protected static final String TAG = HeartHealthActivity.class.getSimpleName();

	/**
	 * This field is static, so every instance shares it; the launchers, notification extras and
	 * propagateDaysBack all write it.
	 */
	private static int daysBack;

	public static String EXTRA_SHOW_RHR_NOTIFICATION = "show_rhr_notification";
	public static String EXTRA_DAYS_BACK = "number_of_days_back";
	public static String EXTRA_RHR_VALUE = "rhr_value";
	private static boolean showTrendTab = false;
	private static boolean fromNotification = false;

	public static boolean singleDayMode = false;

	private View rootView;
	private NonSwipeableViewPager viewPager;
	private TabLayout tabLayout;
	private HeartHealthFragmentPagerAdapter pagerAdapter;


	private static final int PAGE_DAY = 0;
	private static final int PAGE_TREND = 1;
	private static final int PAGE_COUNT = 2;

	/**
	 * These are created once per activity and handed back by getItem every time their page is
	 * requested.
	 */
	private final HeartHealthTrendFragment trendFragment = new HeartHealthTrendFragment();
	private final HeartHealthDayFragment dayFragment = new HeartHealthDayFragment();

	private int[] titleResIds = {
		R.string.Ea, R.string.Ei
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is requested before super.onCreate, since window features must be set before
		// content is added. The overlay lets content extend under the action bar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		actionBar.setElevation(0);

		View rootView;
		// clear data cached in HeartHealthUtils
		HeartHealthUtils.clearCaches();
		// Notification extras override earlier launch flags: they select pager mode on the trend
		// tab, and days-back defaults to 0.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_RHR_NOTIFICATION, false)) {
			daysBack = getIntent().getIntExtra(EXTRA_DAYS_BACK, 0);
			showTrendTab = false;
			fromNotification = true;
			singleDayMode = false;
		}

		if (singleDayMode) {
			rootView = WidgetUtil.inflateWithFont(this, R.layout.gm, null);
		} else {
			//full pager mode
			rootView = WidgetUtil.inflateWithFont(this, R.layout.cX, null);
			WidgetUtil.applyCustomFont(rootView.findViewById(R.id.oj));


			pagerAdapter = new HeartHealthFragmentPagerAdapter(getFragmentManager());
			viewPager = (NonSwipeableViewPager) rootView.findViewById(R.id.ok);
			viewPager.setAdapter(pagerAdapter);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// Keeps the tab indicator in line with the page the pager settled on.
					switch (position) {
						case PAGE_DAY:
							viewPager.setCurrentItem(PAGE_DAY);
							tabLayout.setScrollPosition(PAGE_DAY, 0, true);
							break;
						case PAGE_TREND:
							viewPager.setCurrentItem(PAGE_TREND);
							tabLayout.setScrollPosition(PAGE_TREND, 0, true);
							break;
					}

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			tabLayout = (TabLayout) rootView.findViewById(R.id.oj);
			tabLayout.setupWithViewPager(viewPager);

			if(showTrendTab || fromNotification) {
				this.viewPager.setCurrentItem(PAGE_TREND, true);
			} else {
				this.viewPager.setCurrentItem(PAGE_DAY, true);
			}

		}

		WidgetUtil.applyDefaultTypeface(rootView);
		setContentView(rootView);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both fetches ask for 60 days, and the database result and the server result each trigger
		// a refresh.
		HeartHealthUtils.fetchHeartRatesFromDb(60, new HeartRatesQueryHandler());
		HeartHealthUtils.fetchHeartRatesFromServer(this, 60,
			new HeartRatesRequestHandler());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the cancelling flag in HeartHealthUtils whenever the activity leaves the
		// foreground.
		HeartHealthUtils.odhrCancelling = false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;
		}
		// Only the home button is consumed, by finishing the activity; other items go to the
		// superclass.
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onContentChanged() {
		WidgetUtil.applyDefaultTypeface(this, this.findViewById(android.R.id.content).getRootView());
  	}


	/**
	 * Resets the notification and single-day flags so values from an earlier start do not carry
	 * over. launchSingleDay leaves showTrendTab and fromNotification as they were.
	 */
	public static void launch(Context ctx, int daysBack, boolean showTrendTab) {
		HeartHealthActivity.daysBack = daysBack;
		HeartHealthActivity.showTrendTab = showTrendTab;
		HeartHealthActivity.fromNotification = false;
		HeartHealthActivity.singleDayMode = false;
		Intent i = new Intent(ctx, HeartHealthActivity.class);
		ctx.startActivity(i);
	}

	public static void launchSingleDay(Context ctx, int daysBack) {
		HeartHealthActivity.daysBack = daysBack;
		HeartHealthActivity.singleDayMode = true;
		Intent i = new Intent(ctx, HeartHealthActivity.class);
		ctx.startActivity(i);
	}

	private synchronized int getPageCount() {
		return PAGE_COUNT;
	}

	private class HeartRatesQueryHandler extends TaskHandler<HeartRatesItem[]> {

		public HeartRatesQueryHandler() {
			super(HeartHealthActivity.this);
		}

		@Override
		public void handleResult(HeartRatesItem[] result, ArmstrongTask<HeartRatesItem[]> task) {
			onItemsLoaded(result, task);
		}

		public void onItemsLoaded(HeartRatesItem[] results, ArmstrongTask<HeartRatesItem[]> task) {
			// pagerAdapter is null in single-day mode, so database results change nothing there.
			if (pagerAdapter != null) {
				pagerAdapter.notifyDataSetChanged();
			}
		}
	}

	private class HeartRatesRequestHandler extends TaskHandler {

		public HeartRatesRequestHandler() {
			super(HeartHealthActivity.this);
		}

		@Override
		public void handleResult(Object result, ArmstrongTask task) {
			onRatesLoaded((HeartRates) result, task);
		}

		public void onRatesLoaded(HeartRates result, ArmstrongTask<HeartRates> task) {
			// In single-day mode, each server result replaces the container's content with the
			// trend fragment.
			if (singleDayMode) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.mM, trendFragment);
				fragmentTransaction.commit();
			} else {
				pagerAdapter.notifyDataSetChanged();
			}
		}

	}

	private class HeartHealthFragmentPagerAdapter extends FragmentPagerAdapter {

		public HeartHealthFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			//determine page count
			return getPageCount();
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 and 1 are requested, since getCount returns PAGE_COUNT; any other
			// position yields null.
			AbstractHeartHealthFragment fragment = null;
			JBLog.debug(TAG, "getting fragment for position: " + position);
			switch (position) {
				case PAGE_DAY:
					fragment = dayFragment;
					break;
				case PAGE_TREND:
					fragment = trendFragment;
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

			String title = null;
			switch (position) {
				case PAGE_DAY:
					title = getString(R.string.Ea);
					break;
				case PAGE_TREND:
					title = getString(R.string.Ei);
					break;
			}

			return title;
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged drop and re-add every page, so the fragments'
		 * views are rebuilt.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}


	}

	/**
	 * Forwards a days-back change from one fragment to the other: a trend change updates the day
	 * page, and a day change updates the trend page. Assigning through this still writes the
	 * static field.
	 */
	void propagateDaysBack(int daysBack, Fragment source) {
		this.daysBack = daysBack;

		if (source instanceof HeartHealthTrendFragment) {
			dayFragment.setPosition(daysBack);
		}

		if (source instanceof HeartHealthDayFragment) {
			trendFragment.setPosition(daysBack);
		}
	}

	int getDaysBack() {
		return daysBack;
	}


}
