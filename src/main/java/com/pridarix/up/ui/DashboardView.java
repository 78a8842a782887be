/*
 * Shows one row per dashboard day, built in onLayout from the data given to setData: each row gets
 * a bar whose width scales with the day's value against right_edge, a date, an optional resting
 * heart rate label and a click handler. While rows are placed, two paths are collected, a dashed
 * goal line and a solid average line, which dispatchDraw strokes over the children, and the goal
 * and average labels are placed beside those lines at the top. Every layout pass first removes the
 * previous rows and resets both paths, so rows and lines do not pile up.
 */
package com.pridarix.up.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.api.DashBoardrequest;
import com.pridarix.up.datamodel.DailyDashBoard;
import com.pridarix.up.datamodel.DashBoardDay;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.sleep.SleepActivity;
import com.pridarix.up.sleep.SleepReviewActivity;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.WidgetUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DashboardView extends LinearLayout {
	private DailyDashBoard dashboardData;
	private ArrayList<View> dayViews;
	private Paint goalPaint;
	private Paint averagePaint;
	private Path goalPath;
	private Path averagePath;
	/**
	 * Added to each row's index to form the days-back value stored in its tag; an offset of 7
	 * gives the third row a tag of 9.
	 */
	private int dayOffset;
	private Activity hostActivity;
	/**
	 * Pixels per dp, used to turn the fixed dp spacings below into pixels.
	 */
	private float density;
	/**
	 * True when at least one day has a positive resting heart rate; recomputed by setData and read
	 * in onLayout to show or hide the heart rate column.
	 */
	private boolean hasRestingHeartRate;

	public DashboardView(Context context) {
		super(context);
		initView();
	}

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DashboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	protected void initView() {
		Resources resources = getResources();
		WidgetUtil.inflateWithFont(getContext(), R.layout.hv, this);

		goalPaint = new Paint();
		goalPaint.setStyle(Paint.Style.STROKE);
		density = TypedValue
				.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 1, resources
								.getDisplayMetrics());
		goalPaint.setStrokeWidth(density * 1);
		// Goal line is dashed 15 px on, 5 px off; the average line is solid in the same color.
		goalPaint.setPathEffect(new DashPathEffect(new float[] { 15, 5 }, 0));
		goalPaint.setColor(resources.getColor(R.color.aY));

		averagePaint = new Paint();
		averagePaint.setStyle(Paint.Style.STROKE);
		averagePaint.setColor(resources.getColor(R.color.aY));
		averagePaint.setStrokeWidth(density * 1);

		goalPath = new Path();
		averagePath = new Path();

		dayViews = new ArrayList<View>();

		View restingLayout = findViewById(R.id.Yi);
		WidgetUtil.applyDefaultTypeface(restingLayout);

		// the title depends on the hosting activity
		if (getContext() instanceof MoveReviewActivity) {
			TextView title = (TextView) findViewById(R.id.Pw);
			title.setText(getResources().getString(R.string.Ji));
		} else {
			TextView title = (TextView) findViewById(R.id.Pw);
			title.setText(getResources().getString(R.string.Ug));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Rows from the last pass are removed before new ones are added, because onLayout can run
		// many times for one data set.
		clearDayViews();

		if (dashboardData != null && dashboardData.days != null) {
			// layout days
			int currentTop = findViewById(R.id.Pw).getBottom()
					+ (int) (50 * density);
			int dateOffset = findViewById(R.id.Pw).getBottom()
					+ (int) (15 * density);

			int dayCount = 0;

			DashBoardDay[] days = dashboardData.days;
			TextView dateView = null;
			for (DashBoardDay day : days) {
				View dayView = WidgetUtil.inflateWithFont(getContext(), R.layout.aF, null);
				TextView textDayLabel = (TextView) dayView
						.findViewById(R.id.ZA);
				LinearLayout restingLayout = (LinearLayout) findViewById(R.id.gU);
				RelativeLayout row = (RelativeLayout) dayView
						.findViewById(R.id.nI);
				if (hasRestingHeartRate) {
					restingLayout.setVisibility(View.VISIBLE);
					textDayLabel.setVisibility(View.VISIBLE);
					// A day without a positive reading gets an empty label rather than a hidden
					// one.
					if (day.resting_heartrate > 0)
						textDayLabel.setText(getResources().getString(
								R.string.TQ, day.resting_heartrate));
					else
						textDayLabel.setText("");
				} else {
					LinearLayout.LayoutParams barLayout = (LinearLayout.LayoutParams) row
							.getLayoutParams();
					// Without a heart rate column the bar row's weight is set to 0.8.
					barLayout.weight = 0.8f;

					restingLayout.setVisibility(View.GONE);
					textDayLabel.setVisibility(View.GONE);
				}
				// Read back in the click handler as the days-back extra for SleepActivity.
				dayView.setTag(new Integer(dayOffset + dayCount));

				ImageView barView = (ImageView) dayView.findViewById(R.id.uF);

				String goalText;
				String averageText;

				if (day.type == DashBoardrequest.dashboardEventType.TYPE_SLEEP
						.ordinal()) {
					barView.setBackgroundResource(R.drawable.fq);
					// Goal text comes from the first day for every row, since only the first row's
					// pass places the goal label.
					goalText = ActivityUtil.formatDurationHtml((long) days[0].goal,
							getContext()).toString();
					averageText = ActivityUtil.formatDurationHtml(
							(long) dashboardData.average,
							getContext()).toString();

					// Sleep rows with no value, or with a sleep recovery record, hide the bar and
					// show the uD image instead.
					if (day.value == 0 || day.sleep_recovery != null) {
						barView.setVisibility(View.GONE);
						ImageView newSleep = (ImageView) dayView
								.findViewById(R.id.uD);
						newSleep.setVisibility(View.VISIBLE);
					}
				} else {
					NumberFormat formatter = NumberFormat.getInstance();
					goalText = formatter.format(days[0].goal);
					averageText = getResources().getString(R.string.bZ,
							formatter.format(dashboardData.average));
				}

				dateView = (TextView) dayView.findViewById(R.id.XG);
				String dayText = formatDate(days[dayCount].date);
				dateView.setText(dayText);
				// formatDate returns the R.string.ca text for today, so this check picks out
				// today's row.
				if (dateView.getText().toString()
						.equals(getResources().getString(R.string.ca))) {
					dateView.setTextColor(getResources().getColor(
							android.R.color.black));
				}

				LinearLayout.LayoutParams dateLayout = (LinearLayout.LayoutParams) dateView
						.getLayoutParams();

				// This first measure gives the row its width so the bar width can be derived; the
				// row is measured again after the bar width changes.
				dayView.measure(
						MeasureSpec.makeMeasureSpec(r - l - getPaddingLeft()
								- getPaddingRight(),
								MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (50 * density),
								MeasureSpec.AT_MOST));

				// Bar width is value over right_edge of the row width, shifted by the row's left
				// edge and the date padding, less 1 dp. A 600 px row with value 300, right_edge
				// 600 and no padding gives 300 px plus that shift.
				int width = (int) ((row.getMeasuredWidth() * day.value - dayView
						.getPaddingRight())
						/ dashboardData.right_edge
						+ (row.getLeft() + dateView.getPaddingRight() - 1 * density));

				RelativeLayout.LayoutParams barLayout = (RelativeLayout.LayoutParams) barView
						.getLayoutParams();
				barLayout.width = width;
				barView.setLayoutParams(barLayout);
				// When the value meets or passes the goal, the met-goal image takes the bar's
				// layout params and so covers the same width.
				if (day.value >= day.goal) {
					ImageView metGoal = (ImageView) dayView
							.findViewById(R.id.uB);
					metGoal.setLayoutParams(barLayout);
					metGoal.setVisibility(View.VISIBLE);
				}

				dayView.measure(MeasureSpec.makeMeasureSpec(r - l
						- dayView.getPaddingLeft()
						- dayView.getPaddingRight(),
						MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (50 * density),
								MeasureSpec.AT_MOST));

				addView(dayView);
				dayViews.add(dayView);

				// Rows are laid out by hand one under another; this must happen before the path
				// code below reads dayView.getBottom().
				dayView.layout(dayView.getPaddingLeft(), currentTop, r - l
						- dayView.getPaddingRight(),
						currentTop + dayView.getMeasuredHeight());
				
				dayView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// For sleep data, a day with a value opens its review by xid, and any
						// other day opens SleepActivity for that many days back, passing a copy of
						// the sleep recovery times through the application stash when present. For
						// other data only days with a value open a review.
						if (dashboardData.type == DashBoardrequest.dashboardEventType.TYPE_SLEEP
								.ordinal()) {
							if (day.value > 0) {
								SleepReviewActivity.launchFromActivity(
										hostActivity,
										day.xid,
										100);
							} else {
								Intent intent = new Intent(getContext(),
										SleepActivity.class);
								intent.putExtra("extra_param_days_back",
										(Integer) view.getTag());
								
								if (day.sleep_recovery != null) {
									SleepRecovery sleepRecovery = new SleepRecovery();
									sleepRecovery.timezone = day.sleep_recovery.timezone;
									sleepRecovery.start_time = day.sleep_recovery.start_time;
									sleepRecovery.end_time = day.sleep_recovery.end_time;
									ArmstrongApplication.getInstance().stashValue(
											SleepActivity.EXTRA_SLEEP_RECOVERY, sleepRecovery);
									intent.putExtra(SleepActivity.EXTRA_FOR_SLEEP_RECOVERY, true);
								}
								
								hostActivity.startActivityForResult(intent,
										100);
							}
						} else {
							if (day.value > 0) {
								MoveReviewActivity.launchForEvent(getContext(),
										day.xid);
							}
						}
					}
				});

				// Set up the paths for goal and average
				int origin = row.getLeft()
						+ dateView.getPaddingRight();
				int goalPoint = origin
						+ (row.getMeasuredWidth() * day.goal - dayView
								.getPaddingRight())
								/ dashboardData.right_edge;
				int averagePoint = origin
						+ (row.getMeasuredWidth() * dashboardData.average - dayView
								.getPaddingRight())
								/ dashboardData.right_edge;
				goalPath.moveTo(goalPoint, dayView.getBottom());
				averagePath.moveTo(averagePoint, dayView.getBottom());
				// The first row's segments run up to dateOffset, where the goal, average and heart
				// rate labels are placed.
				if (dayCount == 0) {
					goalPath.lineTo(goalPoint, dateOffset);
					averagePath.lineTo(averagePoint, dateOffset);

					// special handling for goal
					int labelMargin = (int) (5 * density);

					TextView goalLabel = (TextView) findViewById(R.id.XJ);
					TextView goalValueLabel = (TextView) findViewById(R.id.XK);
					goalValueLabel.setText(goalText);
					goalValueLabel.measure(
							MeasureSpec.makeMeasureSpec(800,
									MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
					// Labels face away from each other: with the goal at or left of the average,
					// goal labels go left of the goal line and average labels right of the average
					// line; otherwise the sides swap. Equal points put goal labels left and
					// average labels right.
					if (goalPoint <= averagePoint) {
						goalLabel.layout(goalPoint - labelMargin
								- goalLabel.getMeasuredWidth(), dateOffset,
								goalPoint - labelMargin, dateOffset
										+ goalLabel.getMeasuredHeight());

						goalValueLabel.layout(goalPoint - labelMargin
								- goalValueLabel.getMeasuredWidth(), dateOffset
								+ goalLabel.getMeasuredHeight(), goalPoint
								- labelMargin,
								dateOffset + goalLabel.getMeasuredHeight()
										+ goalValueLabel.getMeasuredHeight());
					} else {
						// place the goal labels to the right of the goal line
						goalLabel.layout(goalPoint + labelMargin, dateOffset,
								goalPoint + labelMargin
										+ goalLabel.getMeasuredWidth(),
								dateOffset + goalLabel.getMeasuredHeight());

						goalValueLabel.layout(goalPoint + labelMargin, dateOffset
								+ goalLabel.getMeasuredHeight(), goalPoint
								+ labelMargin + goalValueLabel.getMeasuredWidth(),
								dateOffset + goalLabel.getMeasuredHeight()
										+ goalValueLabel.getMeasuredHeight());
					}

					// special handling for average
					TextView averageLabel = (TextView) findViewById(R.id.XH);
					TextView averageValueLabel = (TextView) findViewById(R.id.XI);
					averageValueLabel.setText(averageText);
					averageValueLabel
							.measure(MeasureSpec
									.makeMeasureSpec(800, MeasureSpec.AT_MOST),
									MeasureSpec.makeMeasureSpec(100,
											MeasureSpec.AT_MOST));
					if (averagePoint < goalPoint) {
						averageLabel.layout(averagePoint - labelMargin
								- averageLabel.getMeasuredWidth(), dateOffset,
								averagePoint - labelMargin, dateOffset
										+ averageLabel.getMeasuredHeight());

						averageValueLabel.layout(averagePoint - labelMargin
								- averageValueLabel.getMeasuredWidth(), dateOffset
								+ averageLabel.getMeasuredHeight(),
								averagePoint - labelMargin, dateOffset
										+ averageLabel.getMeasuredHeight()
										+ averageValueLabel.getMeasuredHeight());
					} else {
						// place the average labels to the right of the average line
						averageLabel.layout(averagePoint + labelMargin,
								dateOffset, averagePoint + labelMargin
										+ averageLabel.getMeasuredWidth(),
								dateOffset + averageLabel.getMeasuredHeight());

						averageValueLabel.layout(averagePoint + labelMargin,
								dateOffset + averageLabel.getMeasuredHeight(),
								labelMargin + averagePoint
										+ averageValueLabel.getMeasuredWidth(),
								dateOffset + averageLabel.getMeasuredHeight()
										+ averageValueLabel.getMeasuredHeight());
					}
					
					// layout resting heartrate on first entry only
					if (hasRestingHeartRate){
						// The heart rate header is measured unconstrained and centered over the
						// first row's heart rate label: a label from 500 to 560 px and an 80 px
						// header give an x of 490.
						restingLayout.measure(0, 0);
						int left = textDayLabel.getLeft();
						int xOffset = (textDayLabel.getRight() + left) / 2 - restingLayout.getMeasuredWidth() / 2;
						restingLayout
								.layout(xOffset, dateOffset,
										xOffset + restingLayout.getMeasuredWidth(), dateOffset
										+ restingLayout.getMeasuredHeight());
					}

				} else {
					goalPath.lineTo(goalPoint, dateLayout.topMargin
							+ currentTop);
					averagePath.lineTo(averagePoint, dateLayout.topMargin
							+ currentTop);
				}

				currentTop += dayView.getMeasuredHeight();
				dayCount++;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		canvas.drawPath(goalPath, goalPaint);
		canvas.drawPath(averagePath, averagePaint);
	}

	public void setData(final DailyDashBoard data, final int offset,
			final Activity hostActivity) {
		this.dashboardData = data;
		this.dayOffset = offset;
		this.hostActivity = hostActivity;
		
		checkRestingHeartRate();

		requestLayout();
	}
	
	private void checkRestingHeartRate(){
		// Reset first so new data without heart rates clears a value left from earlier data.
		hasRestingHeartRate = false;
		if (dashboardData == null || dashboardData.days == null)
			return;
		
		for (DashBoardDay day: dashboardData.days){
			if (day.resting_heartrate > 0){
				hasRestingHeartRate = true;
				break;
			}
		}
	}

	/**
	 * Reads the int's decimal digits as yyyyMMdd in the US locale and returns the day as "EEE d"
	 * upper-cased in the default locale, the R.string.ca text when it falls on today's year and
	 * day of year, or null when the digits do not parse.
	 */
	private String formatDate(final int date) {
		String dateText = new Date().toString();
		SimpleDateFormat outputFormat = null;
		try {
			Date dateObject = new SimpleDateFormat("yyyyMMdd", Locale.US)
					.parse(String.valueOf(date));
			outputFormat = new SimpleDateFormat("EEE d");
			dateText = outputFormat.format(dateObject).toUpperCase();
			Calendar today = Calendar.getInstance();
			Calendar dateToFormat = Calendar.getInstance();
			dateToFormat.setTime(dateObject);
			if (today.get(Calendar.YEAR) == dateToFormat.get(Calendar.YEAR)
					&& today.get(Calendar.DAY_OF_YEAR) == dateToFormat
							.get(Calendar.DAY_OF_YEAR)) {
				dateText = getResources().getString(R.string.ca);
			}

		} catch (ParseException pe) {
			pe.printStackTrace();
			dateText = null;
		}
		return dateText;
	}

	private void clearDayViews() {
		for (int i = 0; i < dayViews.size(); i++) {
			removeView(dayViews.get(i));
		}
		dayViews.clear();
		goalPath.reset();
		averagePath.reset();
	}
}
