/*
 * Shows a horizontally scrolling bar chart of two chosen metrics per day, week or month, with one
 * tab per period. onResume enqueues a database request and a server request for each period. Their
 * handlers store the date-keyed trend map in that period's TrendsView, then fetch the maximum
 * trends for both metrics; the secondary-metric answer calls refresh, which redraws the list or
 * shows the empty state, but only for the tab in view. Each BarView works out its own date from
 * its offset from the newest bar, looks up the trend for that date key and sizes its two bars
 * against the stored maxima. Scrolling selects the bar at the right edge of the screen, fills the
 * metric panels from it and, once the scroller stops, snaps that bar into line; the number pickers
 * change which metrics are drawn and reload the maxima for all three periods.
 */
package com.pridarix.up.trends;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.api.TrendsRequest.GetMaxTrendFromDb;
import com.pridarix.up.api.TrendsRequest.GetTrendsFromDb;
import com.pridarix.up.api.TrendsRequest.GetTrendsFromServer;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.Trend;
import com.pridarix.up.datamodel.Trends;
import com.pridarix.up.datamodel.Trends.GraphType;
import com.pridarix.up.datamodel.Trends.Metric;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.HorizontalListView;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that owns all views and the three TrendsView models; the inner classes read its fields
 * directly, so currentView, barWidth and the metric choices are shared by the adapter, the bars
 * and the handlers.
 */
public class TrendsFragment extends UpFragment {

	public static final String TAG = "TrendsActivity";
	
	/**
	 * Each view type value doubles as the number of bars the adapter offers for that tab (see
	 * getCount) and as the base for a bar's offset, so changing one changes how far back that
	 * tab's chart reaches.
	 */
	private static final int DAILY_VIEW_TYPE = 738;
	private static final int WEEKLY_VIEW_TYPE = 112;
	private static final int MONTHLY_VIEW_TYPE = 32;
	
	/**
	 * Passed as the last argument of each server range request in onResume, the same for all three
	 * periods.
	 */
	private static final int HISTORY_DAYS = 730;
	/**
	 * Number of bars on screen at once; initView uses it so the list starts scrolled to the last
	 * eight bars. It agrees with SIDE_WIDTH_RATIO of 1/8.
	 */
	private static final int VISIBLE_BARS = 8;
	
	private static final int MENU_ITEM_TOGGLE = Menu.FIRST;
	
	/**
	 * Fraction of the screen width given to one bar; with 1/8 and a 1080 px screen, barWidth is
	 * ceil(135.0) = 135.
	 */
	private static final float SIDE_WIDTH_RATIO = 1f / 8;

	private RelativeLayout rootLayout;
	private android.support.v7.widget.Toolbar toolbar;
	private TrendsListView trendsList;
	
	private FrameLayout chartContainer;
	
	private View emptyStateView;
	private TextView emptyStateText;
	private ImageView emptyStateIcon;
	
	/**
	 * Floating panels that show the selected bar's metric icon, name, value and a clipped bar;
	 * BarView.setSelected positions and fills them.
	 */
	private View primaryMetricPanel;
	private ImageView primaryMetricIcon;
	private TextView primaryMetricName;
	private TextView primaryMetricValue;
	private ImageView primaryMetricBar;
	
	private View secondaryMetricPanel;
	private ImageView secondaryMetricIcon;
	private TextView secondaryMetricName;
	private TextView secondaryMetricValue;
	private ImageView secondaryMetricBar;
	
	/**
	 * Holds the two metric wheels; its visibility also sets the menu icon and decides whether the
	 * list accepts move events.
	 */
	private View pickerPanel;
	private NumberPicker primaryPicker;
	private NumberPicker secondaryPicker;
	private TabHost tabHost;

	private DailyTrendsHandler dailyHandler;
	private WeeklyTrendsHandler weeklyHandler;
	private MonthlyTrendsHandler monthlyHandler;
	
	/**
	 * Count of enqueued trend requests not yet answered; onResume adds six and each handler call
	 * that passes the token check removes one.
	 */
	private int pendingRequests;
	
	private void beginLoading() {
		++pendingRequests;
	}
	
	/**
	 * Hides the progress spinner once every outstanding request has answered; the clamp to zero
	 * keeps extra calls from driving the count negative, so a later beginLoading still counts up
	 * from zero.
	 */
	private void endLoading() {
		if (--pendingRequests <= 0) {
			pendingRequests = 0;
			getActivity().setProgressBarIndeterminateVisibility(false);	
		}
	}
	
	/**
	 * Receives both the database and the server result for the daily tab, so whichever non-null
	 * map arrives later replaces the earlier one in dailyView.
	 */
	private class DailyTrendsHandler extends TaskHandler {

		public DailyTrendsHandler() {
			super(TrendsFragment.this);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void handleResult(Object result, ArmstrongTask task) {
			handleTrends((Map<String, Trend>) result, (ArmstrongTask<Map<String, Trend>>) task);
		}
		
		/**
		 * Runs only when Utils.handleInvalidToken returns false for the task. In that case the
		 * loading count drops even for a null result, but only a non-null map is stored and starts
		 * the max-trend lookups that end in a refresh.
		 */
		public void handleTrends(final Map<String, Trend> trends, ArmstrongTask<Map<String, Trend>> task) {
			if (!Utils.handleInvalidToken(getActivity(), task)){
				endLoading();
				if (trends != null) {
					dailyView.trends = trends;
					loadDailyMaxTrends();
				}
			}
		}
	}
	
	/**
	 * Same flow as DailyTrendsHandler, writing weeklyView and loading the weekly maxima.
	 */
	private class WeeklyTrendsHandler extends TaskHandler {

		public WeeklyTrendsHandler() {
			super(TrendsFragment.this);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void handleResult(Object result, ArmstrongTask task) {
			handleTrends((Map<String, Trend>) result, (ArmstrongTask<Map<String, Trend>>) task);
		}

		public void handleTrends(final Map<String, Trend> trends, ArmstrongTask<Map<String, Trend>> task) {
			if (!Utils.handleInvalidToken(getActivity(), task)) {
				endLoading();
				if (trends != null) {
					weeklyView.trends = trends;
					loadWeeklyMaxTrends();
				}
			}
		}
	}

	/**
	 * Same flow as DailyTrendsHandler, writing monthlyView and loading the monthly maxima.
	 */
	private class MonthlyTrendsHandler extends TaskHandler {

		public MonthlyTrendsHandler() {
			super(TrendsFragment.this);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleResult(Object result, ArmstrongTask task) {
			handleTrends((Map<String, Trend>) result, (ArmstrongTask<Map<String, Trend>>) task);
		}

		public void handleTrends(final Map<String, Trend> trends, ArmstrongTask<Map<String, Trend>> task) {
			if (!Utils.handleInvalidToken(getActivity(), task)) {
				endLoading();
				if (trends != null) {
					monthlyView.trends = trends;
					loadMonthlyMaxTrends();
				}	
			}
		}
	}

	/**
	 * Screen width in pixels and the width of one bar, both set in onCreateView before any BarView
	 * or scroll arithmetic uses them.
	 */
	private int screenWidth;
	private int barWidth;

	/**
	 * Key formats use Locale.US so the keys looked up in the trend maps come out with ASCII digits
	 * whatever the device locale; the display formats below use the default locale. Daily and
	 * weekly maps are looked up by yyyyMMdd keys, monthly by yyyyMM.
	 */
	private SimpleDateFormat dayKeyFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	private SimpleDateFormat monthKeyFormat = new SimpleDateFormat("yyyyMM", Locale.US);
	private SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEE");
	private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
	private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
	private SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MMM d");
	
	/**
	 * Ordinals of the chosen GraphType values, kept in step with the picker values so syncPickers
	 * can put them back on the wheels.
	 */
	private int primaryGraphType = GraphType.TotalTimeSleep.ordinal();
	private int secondaryGraphType = GraphType.StepsMove.ordinal();
	
	/**
	 * One model per tab; currentView points at the one whose data the adapter and the bars read.
	 */
	private TrendsView dailyView = new TrendsView(DAILY_VIEW_TYPE);
	private TrendsView weeklyView = new TrendsView(WEEKLY_VIEW_TYPE);
	private TrendsView monthlyView = new TrendsView(MONTHLY_VIEW_TYPE);
	private TrendsView currentView = dailyView;
	
	/**
	 * Metrics matching the default graph types; the picker listener replaces them, and their names
	 * are passed to the max-trend queries.
	 */
	private Metric primaryMetric = Trends.getMetricForGraphType(GraphType.TotalTimeSleep);
	private Metric secondaryMetric = Trends.getMetricForGraphType(GraphType.StepsMove);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Handlers are created once per fragment and reused by every load in onResume.
		dailyHandler = new DailyTrendsHandler();
		weeklyHandler = new WeeklyTrendsHandler();
		monthlyHandler = new MonthlyTrendsHandler();
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		
		JBLog.debug(TAG, "onCreateView");
		
		DisplayMetrics metrics = new DisplayMetrics();		
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		// Rounding up keeps eight bars from falling short of the screen width; a 1081 px screen
		// gives 135.125, rounded up to 136.
		barWidth = (int) Math.ceil(screenWidth * SIDE_WIDTH_RATIO);

		// Inflate the layout with the Holo Light theme.
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
		LayoutInflater li = LayoutInflater.from(ctw);
		rootLayout = (RelativeLayout) li.inflate(R.layout.trends_fragment, null, false);
		toolbar = (android.support.v7.widget.Toolbar) rootLayout.findViewById(R.id.toolbar_container_view);

		// The list is built in code so it can be handed this fragment, which initView and the
		// touch and draw code read, and the adapter. It is then added at index 0 of
		// chartContainer, so the panels and empty state already in that FrameLayout draw above it.
		trendsList = new TrendsListView(getActivity());
		trendsList.setFragment(this);
		trendsList.setListAdapter(new TrendsAdapter());
		trendsList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f));
		
		chartContainer = (FrameLayout) rootLayout.findViewById(R.id.chart_container);
		
		emptyStateView = chartContainer.findViewById(R.id.empty_state);
		emptyStateText = (TextView) emptyStateView.findViewById(R.id.empty_state_text);
		emptyStateIcon = (ImageView) emptyStateView.findViewById(R.id.empty_state_icon);
		
		primaryMetricPanel = chartContainer.findViewById(R.id.primary_metric_panel);
		primaryMetricIcon = (ImageView) primaryMetricPanel.findViewById(R.id.primary_metric_icon);
		primaryMetricName = (TextView) primaryMetricPanel.findViewById(R.id.primary_metric_name);
		WidgetUtil.applyCustomFont(primaryMetricName);
		primaryMetricValue = (TextView) primaryMetricPanel.findViewById(R.id.primary_metric_value);
		WidgetUtil.applyCustomFont(primaryMetricValue);
		primaryMetricBar = (ImageView) primaryMetricPanel.findViewById(R.id.primary_metric_bar);
		// Tints the panel bar for the default primary metric; the picker listener repeats this
		// whenever the metric changes.
		setBarColor(primaryMetricBar, Trends.getBarColor(primaryMetric.activityType));
		
		secondaryMetricPanel = chartContainer.findViewById(R.id.secondary_metric_panel);
		secondaryMetricIcon = (ImageView) secondaryMetricPanel.findViewById(R.id.secondary_metric_icon);
		secondaryMetricName = (TextView) secondaryMetricPanel.findViewById(R.id.secondary_metric_name);
		secondaryMetricValue = (TextView) secondaryMetricPanel.findViewById(R.id.secondary_metric_value);
		secondaryMetricBar = (ImageView) secondaryMetricPanel.findViewById(R.id.secondary_metric_bar);
		setBarColor(secondaryMetricBar, Trends.getBarColor(secondaryMetric.activityType));

		pickerPanel = chartContainer.findViewById(R.id.picker_panel);
		chartContainer.addView(trendsList, 0);
				
		// Populate graph type pickers
		
		primaryPicker = (NumberPicker) pickerPanel.findViewById(R.id.primary_picker);		
		// Picker values are GraphType ordinals from 0 to the last, so a value maps straight back
		// through GraphType.values().
		primaryPicker.setMinValue(0);
		primaryPicker.setMaxValue(GraphType.values().length - 1);
		primaryPicker.setDisplayedValues(Trends.getMetricNames(getActivity()));
		primaryPicker.setValue(GraphType.TotalTimeSleep.ordinal());
		primaryPicker.setOnValueChangedListener(pickerListener);
		WidgetUtil.disableTextInput(primaryPicker);
		
		secondaryPicker = (NumberPicker) pickerPanel.findViewById(R.id.secondary_picker);		
		secondaryPicker.setMinValue(0);
		secondaryPicker.setMaxValue(GraphType.values().length - 1);
		secondaryPicker.setDisplayedValues(Trends.getMetricNames(getActivity()));
		secondaryPicker.setValue(GraphType.StepsMove.ordinal());
		secondaryPicker.setOnValueChangedListener(pickerListener);
		WidgetUtil.disableTextInput(secondaryPicker);
		
		// Resize number picker width to fit text on API 15 and below.

		if (Build.VERSION.SDK_INT <= 15) {
			// Measures a sample string with the picker's own text size and typeface, then adds 3
			// dp of slack; 100 px of text at density 2 gives 106 px, applied to both pickers.
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(WidgetUtil.getTextSize(primaryPicker));
			paint.setTypeface(WidgetUtil.getTypeface(primaryPicker));
			float width = paint.measureText(getString(R.string.trends_picker_width_text));
			width += 3 * metrics.density;
			
			ViewGroup.LayoutParams params = primaryPicker.getLayoutParams();
			params.width = (int) width;
			primaryPicker.setLayoutParams(params);
			
			params = secondaryPicker.getLayoutParams();
			params.width = (int) width;
			secondaryPicker.setLayoutParams(params);
		}

		// Setup tabs
		
		tabHost = (TabHost) rootLayout.findViewById(R.id.trends_tab_host);
		// setup() has to run before tabs are added, because this TabHost comes from an inflated
		// layout.
		tabHost.setup();
		setupTabs();
		tabHost.setVisibility(View.VISIBLE);
		// Tab 0 is the days tab, which matches currentView starting as dailyView.
		tabHost.setCurrentTab(0);
		// The listener is attached only after the tabs are added and selected, so that setup does
		// not run onTabChanged.
		tabHost.setOnTabChangedListener(tabChangeListener);
		tabHost.getTabWidget().setDividerDrawable(R.color.trends_tab_divider);
		
		return rootLayout;
	}
	
	@Override
	public void onDestroyView() {
		
		JBLog.debug(TAG, "onDestroyView");
		
		// The spinner may still be on if requests are outstanding, so it is switched off as the
		// view goes away.
		getActivity().setProgressBarIndeterminateVisibility(false);
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();

		if (toolbar != null) {
			getUpActivity().applyToolbarStyle(toolbar, R.string.trends_title, android.R.color.white, R.drawable.ic_toolbar_navigation, true);
		}
		
		// Turned on here and turned off by endLoading once all six requests below have answered.
		getActivity().setProgressBarIndeterminateVisibility(true);

		((ImageView) rootLayout.findViewById(R.id.empty_state_icon)).setImageResource(currentView == weeklyView
				? R.drawable.trends_empty_weekly
				: currentView == monthlyView ? R.drawable.trends_empty_monthly : R.drawable.trends_empty_daily);

		// Load trends
		
		String today = dayKeyFormat.format(Calendar.getInstance().getTimeInMillis());
		
		// Each period gets a local database read and a server request that share one handler;
		// every enqueue is preceded by a beginLoading, so the count matches the handler calls.
		beginLoading();
		new GetTrendsFromDb(getActivity(), 'd', dailyHandler).enqueue();
		
		beginLoading();
		GetTrendsFromServer req = new GetTrendsFromServer(getActivity(), dailyHandler);
		// The range starts from today's yyyyMMdd key; the second argument carries the period
		// letter, which differs for the weekly and monthly requests.
		req.setTrendRange(today, 'd', 'd', HISTORY_DAYS);
		req.enqueue();
		
		beginLoading();
		new GetTrendsFromDb(getActivity(), 'w', weeklyHandler).enqueue();
		
		beginLoading();
		req = new GetTrendsFromServer(getActivity(), weeklyHandler);
		req.setTrendRange(today, 'w', 'd', HISTORY_DAYS);
		req.enqueue();
		
		beginLoading();
		new GetTrendsFromDb(getActivity(), 'm', monthlyHandler).enqueue();
		
		beginLoading();
		req = new GetTrendsFromServer(getActivity(), monthlyHandler);
		req.setTrendRange(today, 'm', 'd', HISTORY_DAYS);
		req.enqueue();
        
        // Record current view
        
 		SystemEvent.getPageViewEvent("trends_daily").save();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		((ImageView) rootLayout.findViewById(R.id.empty_state_icon)).setImageDrawable(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		
		// The menu is rebuilt from scratch each time with a single toggle item whose icon shows
		// whether the pickers are open; the invalidateOptionsMenu calls in hidePickers and
		// showPickers trigger this rebuild.
		menu.clear();
		if (pickerPanel != null && pickerPanel.getVisibility() == View.VISIBLE) {
			MenuItem item = menu.add(0, MENU_ITEM_TOGGLE, 0, getString(R.string.trends_menu_metrics));
			item.setIcon(R.drawable.ic_menu_pickers_open);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItem item = menu.add(0, MENU_ITEM_TOGGLE, 0, getString(R.string.trends_menu_metrics));
			item.setIcon(R.drawable.ic_menu_pickers_closed);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean consumed = true;
		
		switch(item.getItemId()) {
		// Opens or closes the picker panel depending on its current visibility.
		case MENU_ITEM_TOGGLE:
			if (pickerPanel.getVisibility() == View.VISIBLE) {
				hidePickers();
			} else {
				showPickers();
			}
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}
	
	private void hidePickers() {

		// The panel stays visible while it animates out and is set invisible only when the
		// animation ends; the menu is rebuilt at that point so the closed icon appears after the
		// panel is gone.
		Animation pickerOut = AnimationUtils.loadAnimation(getActivity(), R.anim.picker_out);
		pickerOut.setAnimationListener(new AnimationListener() {
			
			public void onAnimationEnd(Animation animation) {
				pickerPanel.setVisibility(View.INVISIBLE);
				getFragmentManager().invalidateOptionsMenu();
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		pickerPanel.startAnimation(pickerOut);
	}
	
	private void showPickers() {
			
		// Visibility is set before the animation starts so the panel is drawn while it animates
		// in; syncPickers then puts the stored graph types back on the wheels.
		Animation pickerIn = AnimationUtils.loadAnimation(getActivity(), R.anim.picker_in);
		pickerPanel.setVisibility(View.VISIBLE);
		pickerPanel.startAnimation(pickerIn);
		
		syncPickers();
		
		getFragmentManager().invalidateOptionsMenu();
	}

	public void syncPickers() {
		
		primaryPicker.setValue(primaryGraphType);
		secondaryPicker.setValue(secondaryGraphType);		
	}
	
	/**
	 * newVal is a GraphType ordinal because each picker's range runs from 0 to the last ordinal.
	 * Changing a metric recolours its panel bar and reloads that metric's maxima for all three
	 * periods. The per-period trend maps are kept, because each bar passes the chosen graph type
	 * to Trends.getMetricLevel with the same Trend.
	 */
	private OnValueChangeListener pickerListener = new OnValueChangeListener() {
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (picker == primaryPicker) {
				primaryGraphType = newVal;
				primaryMetric = Trends.getMetricForGraphType(GraphType.values()[newVal]);
				setBarColor(primaryMetricBar, Trends.getBarColor(primaryMetric.activityType));
				loadPrimaryMaxTrends();
			} else if (picker == secondaryPicker) {
				secondaryGraphType = newVal;
				secondaryMetric = Trends.getMetricForGraphType(GraphType.values()[newVal]);
				setBarColor(secondaryMetricBar, Trends.getBarColor(secondaryMetric.activityType));
				loadSecondaryMaxTrends();
			}
		}
	};
	
	/**
	 * Queries the stored maximum of the primary metric for each period and refreshes that period's
	 * view as each answer arrives; refresh redraws only when that view is the current one.
	 */
	private void loadPrimaryMaxTrends() {
		
		new GetMaxTrendFromDb(getActivity(), 'd', primaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				dailyView.maxPrimaryTrend = trend;
				dailyView.refresh();
			}
		}).enqueue();
		
		new GetMaxTrendFromDb(getActivity(), 'w', primaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				weeklyView.maxPrimaryTrend = trend;
				weeklyView.refresh();
			}
		}).enqueue();
		
		new GetMaxTrendFromDb(getActivity(), 'm', primaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				monthlyView.maxPrimaryTrend = trend;
				monthlyView.refresh();
			}
		}).enqueue();
	}
	
	/**
	 * Mirror of loadPrimaryMaxTrends for the secondary metric, writing maxSecondaryTrend in each
	 * view.
	 */
	private void loadSecondaryMaxTrends() {
		
		new GetMaxTrendFromDb(getActivity(), 'd', secondaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				dailyView.maxSecondaryTrend = trend;
				dailyView.refresh();
			}
		}).enqueue();
		
		new GetMaxTrendFromDb(getActivity(), 'w', secondaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				weeklyView.maxSecondaryTrend = trend;
				weeklyView.refresh();
			}
		}).enqueue();
		
		new GetMaxTrendFromDb(getActivity(), 'm', secondaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				monthlyView.maxSecondaryTrend = trend;
				monthlyView.refresh();
			}			
		}).enqueue();
	}

	/**
	 * Called after a daily trend map arrives. Both maxima are queried, but only the secondary
	 * answer calls refresh, so the primary maximum is drawn by that refresh if it has arrived by
	 * then, or else by a later one.
	 */
	private void loadDailyMaxTrends() {
		
		new GetMaxTrendFromDb(getActivity(), 'd', primaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				dailyView.maxPrimaryTrend = trend;
			}
		}).enqueue();
				
		new GetMaxTrendFromDb(getActivity(), 'd', secondaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				dailyView.maxSecondaryTrend = trend;
				dailyView.refresh();
			}
		}).enqueue();
	}

	/**
	 * Same two queries as loadDailyMaxTrends, for the weekly period and weeklyView.
	 */
	private void loadWeeklyMaxTrends() {

		new GetMaxTrendFromDb(getActivity(), 'w', primaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				weeklyView.maxPrimaryTrend = trend;
			}
		}).enqueue();
				
		new GetMaxTrendFromDb(getActivity(), 'w', secondaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				weeklyView.maxSecondaryTrend = trend;
				weeklyView.refresh();
			}
		}).enqueue();
	}

	/**
	 * Same two queries as loadDailyMaxTrends, for the monthly period and monthlyView.
	 */
	private void loadMonthlyMaxTrends() {

		new GetMaxTrendFromDb(getActivity(), 'm', primaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				monthlyView.maxPrimaryTrend = trend;
			}
		}).enqueue();
				
		new GetMaxTrendFromDb(getActivity(), 'm', secondaryMetric.name, new TaskHandler(this){

			@Override
			public void handleResult(Object result, ArmstrongTask task) {
				onResult((Trend) result, (ArmstrongTask<Trend>) task);
			}
			
			public void onResult(Trend trend, ArmstrongTask<Trend> task) {
				monthlyView.maxSecondaryTrend = trend;
				monthlyView.refresh();
			}
		}).enqueue();
	}

	/**
	 * Labels follow the tab in view, not the bar, so every bar uses currentView.viewType. Daily
	 * shows the day number, or the month and day uppercased on the 1st, with the lowercased
	 * weekday below. Weekly shows a span from the first day to six days later, with the month name
	 * on a month's first week. Monthly shows the month uppercased, with the year under January.
	 */
	private void setBarLabels(Calendar cal, TextView dayLabel, TextView weekLabel) {
		
		dayLabel.setText("");
		weekLabel.setText("");
		
		if (currentView.viewType == DAILY_VIEW_TYPE) {
			String weekday = weekdayFormat.format(cal.getTimeInMillis()).toLowerCase();
			if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
				dayLabel.setText(dayMonthFormat.format(cal.getTimeInMillis()).toUpperCase());
			} else {
				dayLabel.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
			}
			weekLabel.setText(weekday);
		} else if (currentView.viewType == WEEKLY_VIEW_TYPE) {
			// For a week starting on the 28th of a 31-day month, the end day is the 3rd, so the
			// label reads 28-3.
			Calendar weekEnd = new GregorianCalendar();
			weekEnd.setTimeInMillis(cal.getTimeInMillis());
			weekEnd.add(Calendar.DAY_OF_YEAR, 6);
			dayLabel.setText(String.format("%d-%d", cal.get(Calendar.DAY_OF_MONTH), weekEnd.get(Calendar.DAY_OF_MONTH)));
			if (cal.get(Calendar.DAY_OF_MONTH) <= 7) {

				// First week of a month.
				
				weekLabel.setText(monthFormat.format(cal.getTimeInMillis()).toLowerCase());
			}
		} else if (currentView.viewType == MONTHLY_VIEW_TYPE) {
			dayLabel.setText(monthFormat.format(cal.getTimeInMillis()).toUpperCase());
			if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
				weekLabel.setText(yearFormat.format(cal.getTimeInMillis()).toUpperCase());
			}
		}
	}
	
	/**
	 * Builds a fresh tinted copy of the metric bar. mutate gives this drawable its own state, so
	 * the MULTIPLY filter does not tint other users of the same resource, and the ClipDrawable
	 * lets setBarLevel show only a vertical fraction of it.
	 */
	@SuppressWarnings("deprecation")
	private void setBarColor(ImageView bar, int res) {
		
		Drawable orig = getResources().getDrawable(R.drawable.trends_metric_bar);
		Drawable c = orig.mutate();
		ClipDrawable cd = new ClipDrawable(c, Gravity.TOP, ClipDrawable.VERTICAL);
		cd.setColorFilter(getResources().getColor(res), Mode.MULTIPLY);
		bar.setImageDrawable(cd);
	}
	
	/**
	 * Per-tab model: the date-keyed trend map, the two maxima the bars are scaled against, and
	 * viewType, which is both the tab's identity and its bar count.
	 */
	private class TrendsView {
		
		Trend maxPrimaryTrend;
		Trend maxSecondaryTrend;
		Map<String, Trend> trends;
		int emptyCount;
		
		final int viewType;
		
		TrendsView(int viewType) {
			this.viewType = viewType;
		}
		
		/**
		 * Does nothing for a tab that is not in view; onTabChanged calls refresh again for the tab
		 * it shows.
		 */
		void refresh() {
			
			if (this == currentView) {
				// A null map counts as not empty and shows the list. The empty state appears only
				// when the count of empty refreshes reaches 2, so a single empty result
				// does not show it. emptyCount is only ever incremented.
				if (trends != null && trends.size() <= 0) {
					++emptyCount;
					if (emptyCount >= 2) {
						setHasOptionsMenu(false);
						trendsList.setVisibility(View.INVISIBLE);
						primaryMetricPanel.setVisibility(View.INVISIBLE);
						secondaryMetricPanel.setVisibility(View.INVISIBLE);
						if (viewType == DAILY_VIEW_TYPE) {
							emptyStateIcon.setImageResource(R.drawable.trends_empty_daily);
							emptyStateText.setText(R.string.trends_empty_daily);
						} else if (viewType == WEEKLY_VIEW_TYPE) {
							emptyStateIcon.setImageResource(R.drawable.trends_empty_weekly);
							emptyStateText.setText(R.string.trends_empty_weekly);
						} else if (viewType == MONTHLY_VIEW_TYPE) {
							emptyStateIcon.setImageResource(R.drawable.trends_empty_monthly);
							emptyStateText.setText(R.string.trends_empty_monthly);
						}
						emptyStateView.setVisibility(View.VISIBLE);
					}
				} else {
					// A non-empty map, or a map still null, brings the chart back and makes the
					// adapter rebuild its bars.
					setHasOptionsMenu(true);
					emptyStateView.setVisibility(View.INVISIBLE);
					trendsList.setVisibility(View.VISIBLE);
					primaryMetricPanel.setVisibility(View.VISIBLE);
					secondaryMetricPanel.setVisibility(View.VISIBLE);
					((TrendsAdapter) trendsList.getListAdapter()).notifyDataSetChanged();
					trendsList.postInvalidate();
				}
			}
		}
	}
	
	/**
	 * One column of the chart for a single day, week or month, with two bar areas and date labels.
	 * It holds no data of its own: setSelected works out its date from offset and reads everything
	 * else from currentView.
	 */
	private class BarView extends LinearLayout {
		
		private View primarySpacer;
		private View primaryAnchor;
		private ImageView primaryBar;
		private View secondarySpacer;
		private View secondaryAnchor;
		private ImageView secondaryBar;
		private TextView dayLabel;
		private TextView weekLabel;
		
		private int offset;
		
		public BarView(Context context) {
			super(context);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			setLayoutParams(params);
			
			setGravity(Gravity.CENTER_HORIZONTAL);
			setOrientation(LinearLayout.VERTICAL);
			// Content height is taken from the list's measured height at the moment the bar is
			// built.
			int height = trendsList.getMeasuredHeight();
			
			LinearLayout content = (LinearLayout) WidgetUtil.inflateWithFont(context, R.layout.trends_bar, null);
			content.setLayoutParams(new LinearLayout.LayoutParams(barWidth, height));
			addView(content);

			primarySpacer = findViewById(R.id.primary_spacer);
			primaryAnchor = findViewById(R.id.primary_anchor);
			primaryBar = (ImageView) findViewById(R.id.primary_bar);
			
			secondarySpacer = findViewById(R.id.secondary_spacer);
			secondaryAnchor = findViewById(R.id.secondary_anchor);
			secondaryBar = (ImageView) findViewById(R.id.secondary_bar);
			
			dayLabel = (TextView) findViewById(R.id.day_label);
			weekLabel = (TextView) findViewById(R.id.week_label);
		}	
		
		/**
		 * Splits the space between the bar and its spacer by weight; a level of 0.25 gives the bar
		 * weight 0.25 and the spacer 0.75. The parent is asked to lay out again so the new weights
		 * take effect.
		 */
		private void setBarWeight(ImageView bar, View filler, float level) {
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
			params.weight = level;
			bar.setLayoutParams(params);
			
			params = (LinearLayout.LayoutParams) filler.getLayoutParams();
			params.weight = 1 - level;
			filler.setLayoutParams(params);

			bar.getParent().requestLayout();
		}
		
		/**
		 * ClipDrawable levels run from 0 to 10000. For the current date the level stays full;
		 * otherwise it is the spacer's height over the target bar's height, capped at 1, so a 60
		 * px spacer and a 200 px bar give 0.3 and a level of 3000.
		 */
		private void setBarLevel(ImageView bar, View filler, boolean isCurrentDate) {
			
			ClipDrawable cd = (ClipDrawable) bar.getDrawable();
			float level = 1;
			if (!isCurrentDate && filler.getHeight() < bar.getHeight()) {
				level = (float) filler.getHeight() / bar.getHeight();
			} 
			cd.setLevel((int) (level * 10000));
			cd.invalidateSelf();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width is forced to barWidth whatever the list offers, while the height is taken from
			// the spec as given.
			super.onMeasure(MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(barWidth, height);
		}

		/**
		 * Called for every bar from getView and onScrolled, selected or not, so it redoes the
		 * whole bar each time: panel placement, date, labels, a reset to full empty bars, the
		 * selection style and, when data exists, the scaling.
		 */
		@Override
		public void setSelected(boolean selected) {
			super.setSelected(selected);
			
			// Show metric panels
			
			if (primaryAnchor.getTop() > 0) {
				primaryMetricPanel.setPadding(0, primaryAnchor.getTop() - 25, barWidth / 2, 0);
				primaryMetricPanel.setVisibility(View.VISIBLE);
				primaryMetricIcon.setImageResource(Trends.getGraphMetricIcon(primaryMetric.activityType));
				primaryMetricName.setText(Trends.getMetricName(getContext(), primaryMetric.graphType));
			}
			if (secondaryAnchor.getTop() > 0) {
				secondaryMetricPanel.setPadding(0, secondaryAnchor.getTop() - 25, barWidth / 2, 0);
				secondaryMetricPanel.setVisibility(View.VISIBLE);
				secondaryMetricIcon.setImageResource(Trends.getGraphMetricIcon(secondaryMetric.activityType));
				secondaryMetricName.setText(Trends.getMetricName(getContext(), secondaryMetric.graphType));
			}
			
			// Compute the date this bar stands for
			
			if (currentView != null) {
				// Starts from now and steps back offset units: days for daily, weeks counted from
				// the most recent Monday for weekly, months for monthly. Offset 0 is the current
				// day, week or month.
				Calendar cal = new GregorianCalendar();
				if (currentView.viewType == DAILY_VIEW_TYPE) {
					cal.add(Calendar.DAY_OF_YEAR, -offset);
				} else if (currentView.viewType == WEEKLY_VIEW_TYPE) {
					// Walks back to Monday so every weekly bar's date, and so its key, falls on a
					// Monday; on a Wednesday this takes two steps.
					while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
						cal.add(Calendar.DAY_OF_MONTH, -1);
					}
					cal.add(Calendar.WEEK_OF_MONTH, -offset);
				} else if (currentView.viewType == MONTHLY_VIEW_TYPE) {
					cal.add(Calendar.MONTH, -offset);
				}
				
				// Date labels
				
				setBarLabels(cal, dayLabel, weekLabel);
				
				// Setup bar views
				
				secondaryBar.setBackgroundColor(Color.TRANSPARENT);
				// Both bars start at full weight with no colour, so a bar with no trend, no
				// maximum or a zero level shows only its empty image.
				setBarWeight(secondaryBar, secondarySpacer, 1);
				primaryBar.setBackgroundColor(Color.TRANSPARENT);	
				setBarWeight(primaryBar, primarySpacer, 1);
				
				// For the selected bar, the panel values start as the text for a null trend and
				// the panel bars at full level; the scaling below replaces them when it finds a
				// positive level.
				if (isSelected()) {
					Typeface typeface = dayLabel.getTypeface();
					dayLabel.setTypeface(typeface, Typeface.BOLD);
					dayLabel.setTextColor(Color.BLACK);
					
					typeface = weekLabel.getTypeface();
					weekLabel.setTypeface(typeface, Typeface.BOLD);
					weekLabel.setTextColor(Color.BLACK);

					primaryBar.setImageResource(R.drawable.trends_bar_selected_empty);
					primaryMetricValue.setText(Trends.getMetricValue(null, primaryMetric.graphType, getActivity()));
					setBarLevel(primaryMetricBar, primarySpacer, true);
					
					secondaryBar.setImageResource(R.drawable.trends_bar_selected_empty);
					secondaryMetricValue.setText(Trends.getMetricValue(null, secondaryMetric.graphType, getActivity()));
					setBarLevel(secondaryMetricBar, secondarySpacer, true);
				} else {
					Typeface typeface = dayLabel.getTypeface();
					dayLabel.setTypeface(typeface, Typeface.NORMAL);
					dayLabel.setTextColor(Color.DKGRAY);
					
					typeface = weekLabel.getTypeface();
					weekLabel.setTypeface(typeface, Typeface.NORMAL);
					weekLabel.setTextColor(Color.DKGRAY);

					primaryBar.setImageResource(R.drawable.trends_bar_unselected);
					secondaryBar.setImageResource(R.drawable.trends_bar_unselected);
				}
				
				// With no map yet, the bar keeps its labels and its empty look.
				if (currentView.trends == null) {
					return;
				}
				
				// Scale bars
				
				String key = dayKeyFormat.format(cal.getTimeInMillis());
				// Monthly maps are keyed by year and month only, the others by the full day key.
				if (currentView.viewType == MONTHLY_VIEW_TYPE) {
					key = monthKeyFormat.format(cal.getTimeInMillis());
				}
				Trend trend = currentView.trends.get(key);
				
				// A bar is drawn only when its date has a trend and the matching maximum is known;
				// getMetricLevel gives its height as a fraction of that maximum.
				if (trend != null) {
					if (currentView.maxPrimaryTrend != null) {
						float level = Trends.getMetricLevel(trend, currentView.maxPrimaryTrend, primaryMetric.graphType);
						if (level > 0) {
							// The colour resource is chosen from the bar's offset as well as the
							// metric's activity type.
							primaryBar.setBackgroundColor(getResources().getColor(Trends.getBarColor(offset, primaryMetric.activityType)));
							setBarWeight(primaryBar, primarySpacer, level);
							
							if (isSelected()) {
								primaryBar.setImageResource(R.drawable.trends_bar_selected);
								primaryMetricValue.setText(Trends.getMetricValue(trend, primaryMetric.graphType, getActivity()));
								// The panel bar is clipped to the spacer-to-bar height ratio, read
								// from the current layout sizes.
								setBarLevel(primaryMetricBar, primarySpacer, false);
							} else {
								primaryBar.setImageDrawable(null);
							}
						}
					}

					if (currentView.maxSecondaryTrend != null) {
						float level = Trends.getMetricLevel(trend, currentView.maxSecondaryTrend, secondaryMetric.graphType);
						if (level > 0) {
							secondaryBar.setBackgroundColor(getResources().getColor(Trends.getBarColor(offset, secondaryMetric.activityType)));
							setBarWeight(secondaryBar, secondarySpacer, level);
							
							if (isSelected()) {
								secondaryBar.setImageResource(R.drawable.trends_bar_selected);
								secondaryMetricValue.setText(Trends.getMetricValue(trend, secondaryMetric.graphType, getActivity()));
								setBarLevel(secondaryMetricBar, secondarySpacer, false);
							} else {
								secondaryBar.setImageDrawable(null);
							}
						}
					}
				}
			}
		}

		/**
		 * Set by getView before setSelected, so the date computed there matches the bar's
		 * position.
		 */
		void setOffset(int offset) {
			this.offset = offset;
		}
	}
	
	/**
	 * Tab content is an empty zero-height layout; the tabs only switch periods, and the chart
	 * itself lives in chartContainer.
	 */
	private TabContentFactory tabContentFactory = new TabContentFactory() {
		
		public View createTabContent(String tag) {
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
			
			return ll;
		}
	};
	
	/**
	 * Serves BarViews for the current tab and tracks the selected one. A single selection is kept
	 * across tab switches, and viewCache maps each position to the last BarView handed out for it,
	 * which is how onScrolled finds the bar to select.
	 */
	private class TrendsAdapter extends BaseAdapter implements ListAdapter {
		
		private int selectedPosition;
		private BarView selectedView;
		private SparseArray<BarView> viewCache = new SparseArray<BarView>();
		
		public int getCount() {
			// The count is the tab's viewType, so the daily tab offers 738 bars.
			return currentView == null ? 0 : currentView.viewType;
		}

		public Object getItem(int position) {
			// Bars fetch their own data through their offset, so no item object is exposed.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			BarView view = convertView instanceof BarView ? (BarView) convertView : new BarView(getActivity());
			// Position 0 is the oldest bar and the last position has offset 0; for daily, position
			// 737 gives offset 0 and position 0 gives offset 737.
			view.setOffset(currentView.viewType - 1 - position);
			
			// Only one bar stays selected: the previous selected view is cleared before this one
			// is marked.
			if (position == selectedPosition) {
				if (selectedView != null) {
					selectedView.setSelected(false);
				}
				selectedView = view;
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}

			viewCache.put(position, view);
			
			return view;
		}
		
		/**
		 * Maps a scroll position to the bar whose span holds the right screen edge, rounding by
		 * half a bar. With a 1080 px screen, 135 px bars and scrollX 98550, (1080 + 98550 + 67) /
		 * 135 floors to 738, which gives position 737, the newest daily bar.
		 */
		public void onScrolled(float scrollX) {
			
			int position = (int) Math.floor((screenWidth + scrollX + (barWidth / 2)) / barWidth) - 1;

			if (selectedView != null) {
				selectedView.setSelected(false);
			}

			selectedPosition = position;
			// A position with no cached view leaves nothing selected until getView reaches it.
			selectedView = viewCache.get(position);
			if (selectedView != null) {
				selectedView.setSelected(true);
			}
		}
		
		/**
		 * Gap between the screen's right edge and the selected bar's right edge; 0 when nothing is
		 * selected.
		 */
		public int getScrollCorrection() {
			return selectedView == null ? 0 : screenWidth - selectedView.getRight();
		}
	};
	
	/**
	 * Turns every tab title gray, switches currentView and refreshes it, logs a page view for the
	 * tab, then marks the current tab's title black.
	 */
	OnTabChangeListener tabChangeListener = new OnTabChangeListener() {

		public void onTabChanged(String tabId) {

			for (int i = 0; i < tabHost.getTabWidget().getTabCount(); ++i) {
				TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(
						android.R.id.title);
				tv.setTextColor(Color.GRAY);
			}
			
			// tabId is compared with the same tag literals used in setupTabs.
			if (tabId == "days") {
				currentView = dailyView;
				dailyView.refresh();
				SystemEvent.getPageViewEvent("trends_daily").save();
			} else if (tabId == "weeks") {
				currentView = weeklyView;
				weeklyView.refresh();
				SystemEvent.getPageViewEvent("trends_weekly").save();
			} else if (tabId == "months") {
				currentView = monthlyView;
				monthlyView.refresh();
				SystemEvent.getPageViewEvent("trends_monthly").save();
			}
			
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(
					android.R.id.title);
			tv.setTextColor(Color.BLACK);
		}
	};
	
	/**
	 * Adds the tabs in the order days, weeks, months, so index 0 is the daily view; the first
	 * title starts black and the others gray, the same colouring onTabChanged keeps.
	 */
	private void setupTabs() {

		tabHost.clearAllTabs();
		
		TabSpec tabSpec = tabHost.newTabSpec("days")
				.setIndicator(getString(R.string.trends_tab_days))
				.setContent(tabContentFactory);
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("weeks")
				.setIndicator(getString(R.string.trends_tab_weeks))
				.setContent(tabContentFactory);
		tabHost.addTab(tabSpec);
		tabSpec = tabHost.newTabSpec("months")
				.setIndicator(getString(R.string.trends_tab_months))
				.setContent(tabContentFactory);
		tabHost.addTab(tabSpec);
		
		for (int i = 0, count = tabHost.getTabWidget().getTabCount(); i < count; ++i) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(
					android.R.id.title);
			if (i == 0) {
				tv.setTextColor(Color.BLACK);
			} else {
				tv.setTextColor(Color.GRAY);
			}
			WidgetUtil.applyCustomFont(tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title));
			tabHost.getTabWidget().getChildAt(i).setPadding(20, 0, 20, 0);
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.trends_tab_background);
		}
		
		tabHost.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Static and with an AttributeSet constructor, so it can be created without a fragment
	 * instance; it reaches the fragment only through setFragment, and initView, the touch handling
	 * and onDraw skip their fragment-specific work until that is set.
	 */
	public static class TrendsListView extends HorizontalListView {

		private TrendsFragment fragment;
		
		/**
		 * Snaps the list so the selected bar's right edge meets the screen edge; a bar ending at
		 * 1000 px on a 1080 px screen gives a correction of 80 and a scroll of -80 from currentX.
		 */
		private Runnable scrollRunnable = new Runnable() {
			
			public void run() {
				int offset = ((TrendsAdapter) getListAdapter()).getScrollCorrection();
				JBLog.error(TAG, "offset = " + offset);
				if (offset != 0) {
					scroller.startScroll(currentX, 0, -offset, 0);
					requestLayout();
				}
			}
		};
		
		void setFragment(TrendsFragment fragment) {
			this.fragment = fragment;
		}
		
		public TrendsListView(Context context) {
			super(context);
			// Drawing is enabled because onDraw drives the selection updates and the snap.
			setWillNotDraw(false);
		}

		public TrendsListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected synchronized void initView() {
			super.initView();
			
			// Start at the end of the list
			
			if (fragment != null && fragment.currentView != null) {
				rightViewIndex = fragment.currentView.viewType - VISIBLE_BARS;
				leftViewIndex = rightViewIndex - 1;
				currentX = rightViewIndex * fragment.barWidth;
				nextX = currentX;
				scroller.setFinalX(nextX);
			}
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent evt) {
			// While the pickers are open, move events are swallowed so the chart does not scroll
			// under them; down, up and other events still pass through.
			return evt.getAction() == MotionEvent.ACTION_MOVE && fragment != null
					&& fragment.pickerPanel.getVisibility() == View.VISIBLE ? true : super.dispatchTouchEvent(evt);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			
			// A pending scroll cancels any queued snap; once the scroller has stopped, a snap is
			// queued for 250 ms later.
			if (nextX != currentX) {
				removeCallbacks(scrollRunnable);
			} else if (scroller.isFinished()) {
				postDelayed(scrollRunnable, 250);
			}
			
			super.onLayout(changed, l, t, r, b);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			// Without a fragment or a current view there is no selection to update. Otherwise each
			// draw reselects the bar from nextX and, once the scroller has settled at currentX,
			// queues a snap.
			if (fragment == null || fragment.currentView == null) {
				return;
			}
			
			((TrendsAdapter) getListAdapter()).onScrolled(nextX);
			
			if (scroller.isFinished() && currentX == scroller.getCurrX()) {
				postDelayed(scrollRunnable, 250);
			}
		}
	}
}
