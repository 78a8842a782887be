/*
 * Shows one day of heart-rate data as a graph with summary labels, where the shared field position
 * counts days back from today (0 is today). onCreateView builds the views once through loadData,
 * and onResume, the day buttons, the day label and setPosition then call reloadData. reloadData
 * runs loadGraphData, which sorts the day's cached ticks into ten-minute slots, merges in
 * on-demand readings and trims empty slots at both ends, then runs setLoading, which fills the
 * labels and passes the data to the graph container. timeSlots and graphDataPoints must describe
 * the same slots, because the graph receives both.
 */
package com.pridarix.up.heartrates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.ui.HeartHealthDayGraphContainer;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class HeartHealthDayFragment extends AbstractHeartHealthFragment {

    /**
     * A layout id resource is used as the request code, so startActivityForResult in the measure
     * button and the check in onActivityResult compare the same value.
     */
    public static final int odhrRequestCode = R.id.De;

    private static final String tag = HeartHealthDayFragment.class.getSimpleName();

    private TextView summaryTextView;

    private View rootView = null;

    /**
     * Only findLatestDataPoint writes this, so a day with no readings keeps the value from the
     * last day that had one. setLoading uses it to choose which placeholder text the empty labels
     * show.
     */
    private int latestHeartRate = 0;

    private ImageView nextDayButton;
    private ImageView previousDayButton;
    private TextView dayLabel;

    private LinearLayout previousDayLayout;
    private LinearLayout dayLayout;
    private RelativeLayout onDemandContainer;
    private LinearLayout onDemandNoteLayout;
    private Button onDemandButton;

    private HeartHealthDayGraphContainer graphContainer;

    /**
     * Set in setLoading from the cached item's resting_heartrate (0 when there is none) and passed
     * to the graph as its start value. The local of the same name inside setLoading is a different
     * number.
     */
    private int restingHeartRate = 0;

    /**
     * Cleared when the measure button is pressed and set in onActivityResult. reloadData reads it
     * to decide whether to invalidate the root view.
     */
    private boolean odhrResultReceived = false;

    /**
     * Filled only from the result extras in onActivityResult, each defaulting to 0 when the extra
     * is absent.
     */
    private int odhrValue;
    private long odhrTimestamp;
    private int odhrBandType;

    /**
     * End times in epoch seconds of the day's graph slots, kept in step with the keys of
     * graphDataPoints. Extra on-demand readings can add their own exact timestamps, and
     * finalizeGraphData trims empty entries from both ends.
     */
    private ArrayList<Long> timeSlots;

    /**
     * Index, in ascending key order, of the last bucket whose heart rate is above 0. loadGraphData
     * treats 0 as no data and returns null.
     */
    private int latestGraphLocation = 0;

    /**
     * Result of the last loadGraphData call, or null when the day has nothing to draw.
     * populateGraph and the scrubber toggles check it for null and size first.
     */
    private HashMap<Long, HeartrateGraphDataPoint> graphDataPoints;

    /**
     * Written in onPause and cleared by reloadData right after loadGraphData has read it. A saved
     * value is therefore used by one reload at most.
     */
    private String lastSummaryText = null;

    /**
     * Stays true until loadGraphData first shows a latest rate. Before that, any saved summary
     * text is ignored.
     */
    private boolean firstSummaryShown = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only once and returned again on later calls, so views, listeners
        // and the on-demand state chosen in loadData survive when the fragment's view is
        // recreated.
        if (rootView != null)
            return rootView;

        loadData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Here -1 means position has not been set yet, so it is read from the activity before the
        // first label update.
        if (position == -1) {
            position = ((HeartHealthActivity) getActivity()).getDaysBack();

            updateDayLabel();

            // The label is set again in a posted runnable, which runs after the current message,
            // and then invalidated so the new text is redrawn.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateDayLabel();
                    dayLabel.invalidate();
                }
            });
        }

        // This runs on every resume. An on-demand result delivered through onActivityResult, which
        // Android calls before onResume, is therefore shown by this reload.
        reloadData();

    }

    @Override
    public void onPause() {
        super.onPause();

        // The scrubber is hidden only when there is graph data, because without data the container
        // has nothing set.
        if (graphDataPoints != null && graphDataPoints.size() > 0) {
            graphContainer.setScrubberVisible(false);
        }

        // An empty summary does not overwrite the saved text. A later reload can then restore the
        // last value shown.
        if (summaryTextView.getText().length() != 0) {
            lastSummaryText = summaryTextView.getText().toString();
        }

    }

    @Override
    protected void loadData() {
        // Every view lookup in this fragment depends on rootView being assigned here first, so
        // loadData must run before reloadData, setLoading or any button handler.
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.cY, null);
        FontUtil.applyFont(rootView, FontUtil.TypefaceType.GothamMedium);

        position = ((HeartHealthActivity) getActivity()).getDaysBack();

        dayLabel = (TextView) rootView.findViewById(R.id.oG);

        // Tapping the date jumps straight to today, tells the activity the new day count, reloads,
        // and greys out the next-day arrow, since position is 0.
        dayLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rootView != null) {
                    position = 0;

                    ((HeartHealthActivity) getActivity()).propagateDaysBack(position, HeartHealthDayFragment.this);
                    reloadData();

                    updateDayLabel();
                    updateNextDayButton();
                }
            }
        });

        updateDayLabel();

        previousDayButton = (ImageView) rootView.findViewById(R.id.BS);
        setupPreviousDayButton();

        nextDayButton = (ImageView) rootView.findViewById(R.id.BR);
        updateNextDayButton();

        summaryTextView = (TextView) rootView.findViewById(R.id.dg);

        graphContainer = (HeartHealthDayGraphContainer) rootView.findViewById(R.id.oc);

        onDemandContainer = (RelativeLayout) rootView.findViewById(R.id.CW);

        final JBand connectedBand = BandManager.getInstance().getCurrentBand();

        // The on-demand panel is shown only when the named feature is enabled and a current band
        // exists that reports on-demand support. In every other case it is hidden, and the button
        // and note are never looked up.
        if ((!Features.getFeatures().isEnabled("disabled_on_client_up_ondemand_hr"))
                || (connectedBand == null || !connectedBand.getBandCapabilities().supportsOnDemandHeartRate())) {
            onDemandContainer.setVisibility(View.GONE);

        } else {
            onDemandContainer.setVisibility(View.VISIBLE);

            onDemandButton = (Button) rootView.findViewById(R.id.Aq);

            onDemandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared before launching, so only a result from this new request
                    // can set it again.
                    odhrResultReceived = false;
                    UserPreference pref = UserPreference.fetchUserPreference();
                    // An immediate reading is requested only after the user has seen the
                    // first-reading screen. Otherwise the launched activity is started without
                    // that request.
                    if (pref.odhr_first_reading_screen_already_displayed)
                        HeartHealthUtils.requestCurrentHeartRate("after measure-heart-rate button click");

                    Intent odhrIntent = new Intent(getActivity(), OnDemandHeartRateActivity.class);
                    odhrIntent.putExtra(OnDemandHeartRateActivity.EXTRA_REQUEST_EXISTS, true);
                    // The start time is passed in whole seconds, dividing the milliseconds by
                    // 1000.
                    odhrIntent.putExtra(OnDemandHeartRateActivity.EXTRA_REQUEST_START_TS, System.currentTimeMillis()/1000);
                    startActivityForResult(odhrIntent, HeartHealthDayFragment.odhrRequestCode);

                    getActivity().overridePendingTransition(R.anim.F, R.anim.y);
                }
            });

            onDemandNoteLayout = (LinearLayout) rootView.findViewById(R.id.CV);
            String caption = null;
            int iconResId;

            Activity activity = getActivity();

            // getActiveNetworkInfo returns null when no network is active, which counts as not
            // connected here.
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();

            ImageView imageView = (ImageView) rootView.findViewById(R.id.CN);

            // The checks run in this order and the first one that matches picks the caption and
            // icon. For example, with Bluetooth off and no network, only the Bluetooth caption is
            // shown. A branch that leaves caption null leaves the button visible.
            if (!BandUtils.isBluetoothEnabled()) {
                //Do not show the Measure Now CTA if bluetooth is turned off
                JBLog.debug(tag, "<Heart Rate> ODHR: no button displayed: no bluetooth");
                caption = getString(R.string.Ko);
                iconResId = R.drawable.lB;
                imageView.setImageResource(iconResId);

            } else if (!isConnected) {
                // Disable measure-heart-rate button if there is no network connectivity
                JBLog.debug(tag, "<Heart Rate> ODHR: no button displayed: no internet");
                caption = getString(R.string.Kq);
                iconResId = R.drawable.lN;
                imageView.setImageResource(iconResId);

            } else if (connectedBand == null) {
                // Disable measure-heart-rate button if there is no band paired
                JBLog.debug(tag, "<Heart Rate> ODHR: no button displayed: no band paired");
                caption = getString(R.string.Kr);
                iconResId = R.drawable.lN;
                imageView.setImageResource(iconResId);

            } else if (connectedBand == null || (!connectedBand.getBandCapabilities().supportsOnDemandHeartRate())) {
                // Connected band doesn't support ondemand HR: no caption

            } else if (connectedBand.isBatteryLow()) {
                // Disable measure-heart-rate button if band battery is low
                JBLog.debug(tag, "<Heart Rate> ODHR: no button displayed: low battery");
                caption = getString(R.string.Kp);
                iconResId = R.drawable.lN;
                imageView.setImageResource(iconResId);

            } else if (!connectedBand.isConnected()) {
                // Disable measure-heart-rate button if band isn't connected
                JBLog.debug(tag, "<Heart Rate> ODHR: no button displayed: no band connected");
                caption = getString(R.string.Ka);
                iconResId = R.drawable.lN;
                imageView.setImageResource(iconResId);

            } else {
                // Band is ready: the caption stays null so the Measure Now CTA is shown

            }

            //If the caption is null we want to show the CTA, else we don't
            if (caption == null) {
                // The button and the note are shown in place of each other, never both at once.
                onDemandButton.setVisibility(View.VISIBLE);
                onDemandNoteLayout.setVisibility(View.GONE);

            } else {
                //Hide the Measure Now CTA and show the caption instead
                onDemandButton.setVisibility(View.GONE);
                TextView currentTextView = (TextView) rootView.findViewById(R.id.CO);
                currentTextView.setText(caption);
                onDemandNoteLayout.setVisibility(View.VISIBLE);
            }
        }

        // These two layouts are the previous-day and selected-day columns that setLoading fills.
        // setLoading looks them up again if they are still null.
        previousDayLayout = (LinearLayout) rootView.findViewById(R.id.xm);

        dayLayout = (LinearLayout) rootView.findViewById(R.id.Iu);

        // The root view is handed to the base class's scroll setup after all its views have been
        // wired.
        setupScrollListener(rootView);

    }

    /**
     * Moves one day back. A negative position is clamped to 0 first, so from position -1 the next
     * day shown is 1 (yesterday), not 0.
     */
    private void setupPreviousDayButton() {
        previousDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording state is reset before the day changes, and the recording is hidden
                // after the reload at the end.
                graphContainer.resetRecording();

                if (rootView != null) {

                    if (position <= 0) {
                        position = 0;
                    }

                    goToPreviousDay();

                    ((HeartHealthActivity) getActivity()).propagateDaysBack(position, HeartHealthDayFragment.this);

                    if (graphDataPoints != null && graphDataPoints.size() > 0) {
                        graphContainer.setScrubberVisible(false);
                    }

                    reloadData();
                    updateDayLabel();
                    // This runs after the position change, so the next-day arrow becomes active
                    // once the user has left today.
                    updateNextDayButton();

                    graphContainer.setRecordingVisible(false);
                }
            }
        });
    }

    private void updateNextDayButton() {

        // At today or earlier, the forward arrow is dimmed to 30% opacity and has no listener, so
        // the user cannot move past today.
        if (position <= 0) {
            position = 0;
            nextDayButton.setAlpha(0.3f);
            nextDayButton.setOnClickListener(null);

        } else {
            nextDayButton.setAlpha(1.0f);
            nextDayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    graphContainer.resetRecording();

                    if (rootView != null) {
                        // Moves one day forward. The clamp below keeps position from going under 0
                        // and disables the arrow once today is reached.
                        goToNextDay();

                        ((HeartHealthActivity) getActivity()).propagateDaysBack(position, HeartHealthDayFragment.this);

                        if (graphDataPoints != null && graphDataPoints.size() > 0) {
                            graphContainer.setScrubberVisible(false);
                        }

                        // At 0 or above the new day is loaded. Reaching today also runs the reload
                        // inside the clamp block below.
                        if (position >= 0) {
                            reloadData();
                        }

                        updateDayLabel();

                        if (position <= 0) {
                            position = 0;
                            nextDayButton.setAlpha(0.3f);
                            nextDayButton.setOnClickListener(null);

                            if (position == 0) {
                                reloadData();
                            }
                        }

                        graphContainer.setRecordingVisible(false);
                    }
                }
            });
        }
    }

    /**
     * Negative positions show today's label. Positions 0 and 1 use the fixed strings from
     * getDayLabelText, and anything further back shows a month-and-day date from formatDate.
     */
    private void updateDayLabel() {
        if (position < 0) {
            dayLabel.setText(getDayLabelText(0));
        } else if (position == 0 || position == 1) {
            dayLabel.setText(getDayLabelText(position));
        } else {
            dayLabel.setText(formatDate(position));
        }
    }

    @Override
    protected void setLoading(boolean loading) {
        // Called as setLoading(false) from reloadData after graphDataPoints has been replaced, so
        // populateGraph draws the new day.
        JBLog.debug(tag, "<Heart Rate>  BHR screen: homeScreen Date is :" + TimeUtils.getDateStringForDaysBack(position));

        // Reads the cached item for the selected day. A null result leaves restingHeartRate at 0
        // and makes each label below fall back to placeholder text.
        HeartRatesItem heartRate = HeartHealthUtils.getCachedHeartRate(position);

        if (heartRate != null) {
            markScreenVisited();
        }

        restingHeartRate = heartRate == null ? 0 : heartRate.resting_heartrate;
        // The ids gP and ot swap visibility: the first is visible while loading and the second
        // when not loading.
        if (!loading) {
            rootView.findViewById(R.id.gP).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.ot).setVisibility(View.VISIBLE);
            populateGraph(heartRate);
        } else {
            rootView.findViewById(R.id.gP).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ot).setVisibility(View.INVISIBLE);
        }

        if (heartRate != null) {
            populateGraph(heartRate);
            if (previousDayLayout == null || dayLayout == null) {
                previousDayLayout = (LinearLayout) rootView.findViewById(R.id.xm);
                dayLayout = (LinearLayout) rootView.findViewById(R.id.Iu);
            }
        }

        // Average heart rate of the previous day
        HeartRatesItem nextHeartRate = HeartHealthUtils.getCachedHeartRate(position + 1);
        // This local shadows the field. It holds the previous day's background average (position +
        // 1 days back), not a resting rate.
        int restingHeartRate = nextHeartRate == null ? 0 : nextHeartRate.background_hr_stats.avg;
        // A positive average is shown as the number with a unit string in color cV. Otherwise,
        // when latestHeartRate is positive, the Cm view's visibility picks between the Ef text in
        // color dm and the Eg text with the unit. With no latest rate, the Ef text in color dm is
        // always used.
        if (restingHeartRate > 0) {
            ((TextView) previousDayLayout.findViewById(R.id.xk)).setText(
                            HeartHealthUtils.formatHtmlString(getActivity(),
                            String.valueOf(restingHeartRate),
                            getString(R.string.Es))
                    );
            ((TextView) previousDayLayout.findViewById(R.id.xk)).setTextColor(
                            getResources().getColor(R.color.cV)
                    );

        } else {
            if (latestHeartRate > 0) {
                if (rootView.findViewById(R.id.Cm).getVisibility() == View.VISIBLE) {
                    ((TextView) previousDayLayout.findViewById(R.id.xk)).setText(
                            HeartHealthUtils.formatHtmlString(getActivity(),
                                    getString(R.string.Ef),
                                    "")
                    );
                    ((TextView) previousDayLayout.findViewById(R.id.xk)).setTextColor(
                            getResources().getColor(R.color.dm)
                    );
                } else {
                    ((TextView) previousDayLayout.findViewById(R.id.xk)).setText(
                            HeartHealthUtils.formatHtmlString(getActivity(),
                                    getString(R.string.Eg),
                                    getString(R.string.Es))
                    );
                    ((TextView) previousDayLayout.findViewById(R.id.xk)).setTextColor(
                            getResources().getColor(R.color.cV)
                    );
                }

            } else {
                ((TextView) previousDayLayout.findViewById(R.id.xk)).setText(
                                HeartHealthUtils.formatHtmlString(getActivity(),
                                getString(R.string.Ef),
                                "")
                        );
                ((TextView) previousDayLayout.findViewById(R.id.xk)).setTextColor(
                                getResources().getColor(R.color.dm)
                        );
            }
        }

        // Same choice as above for the selected day, using its own background average.
        int restingHeartRateDay = heartRate == null ? 0 : heartRate.background_hr_stats.avg;
        if (restingHeartRateDay > 0) {
            ((TextView) dayLayout.findViewById(R.id.Is)).setText(HeartHealthUtils.formatHtmlString(getActivity(), String.valueOf(restingHeartRateDay), getString(R.string.Es)));
            ((TextView) dayLayout.findViewById(R.id.Is)).setTextColor(getResources().getColor(R.color.cV));

        } else {
            if (latestHeartRate > 0) {

                if (rootView.findViewById(R.id.Cm).getVisibility() == View.VISIBLE) {
                    ((TextView) dayLayout.findViewById(R.id.Is)).setText(HeartHealthUtils.formatHtmlString(getActivity(), getString(R.string.Ef), ""));
                    ((TextView) dayLayout.findViewById(R.id.Is)).setTextColor(getResources().getColor(R.color.dm));
                } else {
                    ((TextView) dayLayout.findViewById(R.id.Is)).setText(HeartHealthUtils.formatHtmlString(getActivity(), getString(R.string.Eg), getString(R.string.Es)));
                    ((TextView) dayLayout.findViewById(R.id.Is)).setTextColor(getResources().getColor(R.color.cV));
                }

            } else {
                ((TextView) dayLayout.findViewById(R.id.Is)).setText(HeartHealthUtils.formatHtmlString(getActivity(), getString(R.string.Ef), ""));
                ((TextView) dayLayout.findViewById(R.id.Is)).setTextColor(getResources().getColor(R.color.dm));
            }
        }

        // Column titles: at position 0 the previous column gets Eq and the day column gets DT. At
        // position 1 the day column gets Eq, so Eq always labels the column for one day back. From
        // 2 onward, both columns show a date followed by EA.
        if (position >= 1) {
            if (position == 1) {
                ((TextView) previousDayLayout.findViewById(R.id.xl)).setText(formatDate(position + 1) + getResources().getText(R.string.EA));
                ((TextView) dayLayout.findViewById(R.id.It)).setText(getResources().getText(R.string.Eq));
            } else {
                ((TextView) previousDayLayout.findViewById(R.id.xl)).setText(formatDate(position + 1) + getResources().getText(R.string.EA));
                ((TextView) dayLayout.findViewById(R.id.It)).setText(formatDate(position) + getResources().getText(R.string.EA));
            }
        } else {
            ((TextView) previousDayLayout.findViewById(R.id.xl)).setText(getResources().getText(R.string.Eq));
            ((TextView) dayLayout.findViewById(R.id.It)).setText(getResources().getText(R.string.DT));
        }

        // The custom font is applied to the three value views again after their text changes. The
        // action bar title and the tinted icon are also set again on every call.
        WidgetUtil.applyCustomFont(summaryTextView);
        WidgetUtil.applyCustomFont(previousDayLayout.findViewById(R.id.xk));
        WidgetUtil.applyCustomFont(dayLayout.findViewById(R.id.Is));
        getUpActivity().setActionBarTitleWithColor(getResources().getString(R.string.Ec), true);
        Drawable drawable =  getResources().getDrawable(R.drawable.w);
        drawable.setColorFilter(getResources().getColor(R.color.Y), PorterDuff.Mode.SRC_ATOP);
        getUpActivity().getSupportActionBar().setIcon(drawable);

    }

    /**
     * Does nothing unless graphDataPoints holds data. Because that map is built from the same
     * cached item, a non-null heartRate is what normally reaches setHeartRates here. Data points
     * are set last, after the timestamps they are keyed by.
     */
    private void populateGraph(HeartRatesItem heartRate) {
        if (graphDataPoints != null && graphDataPoints.size() > 0) {
            // The highlight index is the bucket count, and the zoom level is the raw day offset.
            graphContainer.setHighlightIndex(graphDataPoints.size());
            graphContainer.setValueLabel(summaryTextView);
            graphContainer.setZoomLevel(position);
            graphContainer.setGraphStart(restingHeartRate);
            graphContainer.setHeartRates(Arrays.asList(heartRate));
            graphContainer.setGraphEnd(latestGraphLocation);
            graphContainer.setTimestamps(timeSlots);
            graphContainer.setDataPoints(graphDataPoints);
        }
    }

    /**
     * Returns local midnight, milliseconds included, of the day position days back. Position 0
     * skips the date shift.
     */
    private Date getDayStartDate() {

        Calendar localCalendar = new GregorianCalendar();
        if (position != 0) {
            localCalendar.add(Calendar.DAY_OF_YEAR, -position);
        }
        localCalendar.set(Calendar.HOUR_OF_DAY, 0);
        localCalendar.set(Calendar.MINUTE, 0);
        localCalendar.set(Calendar.SECOND, 0);
        localCalendar.set(Calendar.MILLISECOND, 0);

        return localCalendar.getTime();
    }

    /**
     * One plotted point: a heart rate, its tick time in seconds, a formatted time label, and
     * whether it came from an on-demand reading. A point with heartRate 0 and a null label marks
     * an empty slot.
     */
    public static class HeartrateGraphDataPoint {
        public int heartRate;
        public long timestamp;
        public String timeLabel;
        public boolean isOnDemand = false;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HeartrateGraphDataPoint that = (HeartrateGraphDataPoint) o;

            // All four fields must match. The label comparison treats two null labels as equal and
            // a null label against a non-null one as unequal.
            return heartRate == that.heartRate
                    && timestamp == that.timestamp
                    && isOnDemand == that.isOnDemand
                    && !(timeLabel != null ? !timeLabel.equals(that.timeLabel) : that.timeLabel != null);

        }

        @Override
        public int hashCode() {
            int result = heartRate;
            // The timestamp is folded to an int by XOR-ing its high and low 32 bits. Each field is
            // then mixed in with the usual multiply-by-31 step, so equal points give equal hashes.
            result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
            result = 31 * result + (timeLabel != null ? timeLabel.hashCode() : 0);
            result = 31 * result + (isOnDemand ? 1 : 0);
            return result;
        }
    }

    /**
     * Returns the keyed buckets for the selected day, or null when there is nothing to plot. It
     * also sets timeSlots, latestHeartRate, latestGraphLocation, the summary text and the
     * visibility of oi, Cm and the graph, so it must run before setLoading.
     */
    private HashMap<Long, HeartrateGraphDataPoint> loadGraphData() {
        JBLog.debug(tag, "<Heart Rate>  BHR screen: homeScreen Date is :" + TimeUtils.getDateStringForDaysBack(position));

        List<HeartRatesItem.HrTick> ticks = new ArrayList<>();
        List<HeartRatesItem.HrTick> odhrTicks = new ArrayList<>();

        // Background ticks from the move and sleep arrays are pooled and sorted by HrTick's
        // natural order. On-demand ticks are kept in a separate sorted list.
        HeartRatesItem heartRate = HeartHealthUtils.getCachedHeartRate(position);
        if (heartRate != null) {
            rootView.findViewById(R.id.oi).setVisibility(View.VISIBLE);
            ticks.addAll(Arrays.asList(heartRate.bg_move_day_hr_ticks));
            ticks.addAll(Arrays.asList(heartRate.bg_sleep_day_hr_ticks));
            java.util.Collections.sort(ticks);

            odhrTicks.addAll(Arrays.asList(heartRate.ondemand_hr_ticks));
            java.util.Collections.sort(odhrTicks);
        }

        // With no ticks of either kind, the Cm view is shown, the graph and oi are hidden, and
        // null is returned. reloadData then keeps no graph data.
        if (ticks.isEmpty() && odhrTicks.isEmpty()) {

            JBLog.debug(tag, "<Heart Rate> BHR screen: no bhr+rhr AND odhr ticks for current day, returning");

            rootView.findViewById(R.id.Cm).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.oi).setVisibility(View.INVISIBLE);
            graphContainer.setVisibility(View.INVISIBLE);

            return null;

        } else {
            graphContainer.setVisibility(View.VISIBLE);

            if (ticks.size() > 0)
                JBLog.debug(tag, "<Heart Rate> BHR screen: # of bhr+rhr ticks for current day:---" + ticks.size() + "---");
            else
                JBLog.debug(tag, "<Heart Rate> BHR screen: no bhr+rhr ticks for current day");

            if (odhrTicks.size() > 0)
                JBLog.debug(tag, "<Heart Rate> BHR screen: # of odhr ticks for current day:---" + odhrTicks.size() + "---");
            else
                JBLog.debug(tag, "<Heart Rate> BHR screen: no odhr ticks for current day");

            // This is the same list object as ticks, and getBucketPoint removes ticks from it as
            // they are used.
            List<HeartRatesItem.HrTick> hrTicks = ticks;

            // 144 ten-minute slots for the day
            timeSlots = new ArrayList<>();
            // Slot ends come from getSlotTimestamp(1..144), that is minutes 10, 20 ... 1440 after
            // midnight. For example, the first slot ends at 00:10 and the last at the next
            // midnight.
            for (int i = 0; i < 144; i++) {
                timeSlots.add(getSlotTimestamp(i + 1));
            }

            // Keys are slot end times. Each slot covers (previous end, end], and the first slot
            // has start 0, so it also takes any tick earlier than 00:10.
            HashMap<Long, HeartrateGraphDataPoint> buckets = new HashMap<>();
            if (hrTicks != null && hrTicks.size() > 0) {

                for (int i = 0; i < timeSlots.size(); i++) {

                    long endTime = timeSlots.get(i);
                    long startTime;
                    if (i == 0) {
                        startTime = 0l;
                    } else {
                        startTime = timeSlots.get(i - 1);
                    }

                    HeartrateGraphDataPoint bucketDataPoint = getBucketPoint(startTime, endTime, hrTicks);
                    buckets.put(endTime, bucketDataPoint);

                }
            }
            else {
                // Without background ticks, every slot gets an empty point so the on-demand merge
                // below always finds an entry to compare against.
                for (int i = 0; i < timeSlots.size(); i++) {
                    HeartrateGraphDataPoint bucketDataPoint = new HeartrateGraphDataPoint();
                    bucketDataPoint.heartRate = 0;
                    bucketDataPoint.timestamp = 0;
                    bucketDataPoint.timeLabel = null;
                    bucketDataPoint.isOnDemand = false;
                    buckets.put(timeSlots.get(i), bucketDataPoint);
                }
            }

            // Every on-demand tick goes into the first slot whose end is at or after its time, and
            // is removed so it is placed only once. Ticks later than the last slot end are never
            // placed.
            if (odhrTicks != null && odhrTicks.size() > 0) {

                // Counts on-demand readings that share a slot with another on-demand reading. Each
                // one later gets a slot of its own.
                int extraOdhrPoints = 0;
                ArrayList<HeartRatesItem.HrTick> extraOdhrTicks = new ArrayList<>();
                for (int i = 0; i < timeSlots.size(); i++) {
                    long endTime = timeSlots.get(i);

                    HeartrateGraphDataPoint odhrDataPoint = new HeartrateGraphDataPoint();
                    odhrDataPoint.heartRate = 0;
                    odhrDataPoint.timestamp = 0;
                    odhrDataPoint.timeLabel = null;
                    odhrDataPoint.isOnDemand = true;

                    // One new point is made per slot. After the first tick in that slot fills it,
                    // the bucket holds this same on-demand object, so any further tick in the slot
                    // takes the else branch.
                    ListIterator<HeartRatesItem.HrTick> iter = odhrTicks.listIterator();
                    while (iter.hasNext()) {
                        HeartRatesItem.HrTick tick = iter.next();
                        if (endTime >= tick.time) {
                            HeartrateGraphDataPoint existingDataPoint = buckets.get(endTime);
                            // An on-demand reading replaces an empty point or a background point
                            // in its slot, so that slot's background median is dropped.
                            if ( existingDataPoint == null || existingDataPoint.timeLabel == null || !existingDataPoint.isOnDemand) {
                                odhrDataPoint.heartRate = tick.hr;
                                odhrDataPoint.timestamp = tick.time;
                                odhrDataPoint.timeLabel = Utils.formatTime(tick.time, null, getActivity());
                                JBLog.debug(tag, "<Heart Rate> BHR screen: adding odhr data point to hashmap: hr:" + odhrDataPoint.heartRate + ", ts:" + odhrDataPoint.timeLabel);
                                buckets.put(endTime, odhrDataPoint);
                            }
                            else {
                                extraOdhrPoints++;
                                HeartRatesItem.HrTick extraOdhrTick = new HeartRatesItem.HrTick();
                                extraOdhrTick.time = tick.time;
                                extraOdhrTick.hr = tick.hr;

                                // The slot keeps the newest on-demand reading and the older one
                                // becomes the extra. For example, with readings at 09:03 and 09:07
                                // in the 09:10 slot, the bucket ends up at 09:07 and 09:03 becomes
                                // the extra.
                                if (tick.time > existingDataPoint.timestamp) {
                                    extraOdhrTick.time = existingDataPoint.timestamp;
                                    extraOdhrTick.hr = existingDataPoint.heartRate;

                                    existingDataPoint.timestamp = tick.time;
                                    existingDataPoint.heartRate = tick.hr;
                                    existingDataPoint.timeLabel = Utils.formatTime(tick.time, null, getActivity());
                                    existingDataPoint.isOnDemand = true;
                                    buckets.put(endTime, existingDataPoint);
                                }

                                extraOdhrTicks.add(extraOdhrTick);
                                JBLog.debug(tag, "<Heart Rate> BHR screen: found extra odhr tick in same 10 min bucket, hr:" + extraOdhrTick.hr + ", ts:" + Utils.formatTime(extraOdhrTick.time, null, getActivity()));
                            }
                            iter.remove();
                        }
                    }
                }

                if (extraOdhrTicks.size() > 0) {
                    // For each extra reading, one slot is removed from the end of the day, along
                    // with its bucket. For example, two extras drop the 23:50 and 24:00 slots,
                    // which keeps the slot count at 144.
                    if (extraOdhrPoints > 0 && extraOdhrPoints < timeSlots.size()) {
                        int lastIndex = timeSlots.size();
                        for (int i = 1; i <= extraOdhrPoints; i++) {
                            Long oldTimeStamp = timeSlots.remove(lastIndex - i);
                            buckets.remove(oldTimeStamp);
                        }
                    }

                    // Each extra's own timestamp is added as a slot, and the list is re-sorted so
                    // the readings sit in time order between the regular slot ends.
                    ListIterator<HeartRatesItem.HrTick> iter = extraOdhrTicks.listIterator();
                    while (iter.hasNext()) {
                        HeartRatesItem.HrTick tick = iter.next();
                        long endTime = tick.time;
                        timeSlots.add(endTime);
                    }
                    java.util.Collections.sort(timeSlots);

                    // Extras are stored under their exact timestamps, matching the entries just
                    // added to timeSlots.
                    iter = extraOdhrTicks.listIterator();
                    while (iter.hasNext()) {
                        HeartRatesItem.HrTick tick = iter.next();

                        HeartrateGraphDataPoint odhrDataPoint = new HeartrateGraphDataPoint();
                        odhrDataPoint.heartRate = tick.hr;
                        odhrDataPoint.timestamp = tick.time;
                        odhrDataPoint.timeLabel = Utils.formatTime(tick.time, null, getActivity());
                        odhrDataPoint.isOnDemand = true;

                        JBLog.debug(tag, "<Heart Rate> BHR screen: adding extra odhr data point to hashmap: hr:" + odhrDataPoint.heartRate + ", ts:" + odhrDataPoint.timeLabel);
                        buckets.put(odhrDataPoint.timestamp, odhrDataPoint);

                        iter.remove();
                    }
                }
            }

            // Sets latestHeartRate and latestGraphLocation from the untrimmed buckets. These
            // values decide the summary text below, and finalizeGraphData recomputes them after
            // trimming.
            findLatestDataPoint(buckets);

            // When no bucket has a positive rate, null is returned and the summary text and
            // visibility are left as they were.
            if (latestGraphLocation == 0) {
                JBLog.debug(tag, "<Heart Rate>  BHR screen: no lastLoggedDataPointLocation, buckets hashmap is empty, returning");
                return null;
            }

            if (latestHeartRate > 0) {
                // The first load shows the latest rate. The load after returning restores the text
                // saved in onPause, so a scrubbed value survives leaving and returning.
                if (!firstSummaryShown && lastSummaryText != null) {
                    // lastSummaryText is used only once firstSummaryShown is false. reloadData
                    // clears it after this call returns.
                    summaryTextView.setText(lastSummaryText);
                } else {
                    summaryTextView.setText(String.valueOf(latestHeartRate));
                    firstSummaryShown = false;
                }

                rootView.findViewById(R.id.Cm).setVisibility(View.GONE);
                graphContainer.setVisibility(View.VISIBLE);
            } else if (buckets.size() == 0){
                // With no buckets at all, the empty-day state is shown in the same way as when
                // there are no ticks.
                rootView.findViewById(R.id.Cm).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.oi).setVisibility(View.INVISIBLE);
                graphContainer.setVisibility(View.INVISIBLE);

                return null;
            } else {
                graphContainer.setVisibility(View.VISIBLE);
            }

            // A non-empty map is trimmed and re-scanned before it is returned.
            return buckets.size() > 0 ? finalizeGraphData(buckets) : null;
        }
    }

    private void findLatestDataPoint(HashMap<Long, HeartrateGraphDataPoint> buckets) {
        // find last data point with a heart rate

        Object[] timestamps = buckets.keySet().toArray();
        // The keys are Long values, so the Object array sorts them in ascending time order. The
        // index i found below is a position in this order, not in timeSlots.
        java.util.Arrays.sort(timestamps);

        // Scans from the newest slot down and stops at the first positive rate. If no rate is
        // positive, neither field is changed.
        for (int i = timestamps.length - 1; i >= 0; i--) {
            HeartrateGraphDataPoint dataPoint = buckets.get((Long) timestamps[i]);

            if (dataPoint.heartRate > 0) {
                latestHeartRate = dataPoint.heartRate;
                latestGraphLocation = i;
                JBLog.debug(tag, "<Heart Rate> BHR screen: setting latestGraphDataPointLocation to " + latestGraphLocation);
                break;
            }
        }
    }

    /**
     * Collects every remaining tick in (bucketStart, bucketEnd] and removes it from hrTicks, so
     * each tick lands in one slot only. The list shrinks as later slots are scanned.
     */
    private HeartrateGraphDataPoint getBucketPoint(long bucketStart, long bucketEnd, List<HeartRatesItem.HrTick> hrTicks) {
        HeartrateGraphDataPoint dataPoint = new HeartrateGraphDataPoint();
        dataPoint.heartRate = 0;
        dataPoint.timestamp = 0;
        dataPoint.timeLabel = null;
        dataPoint.isOnDemand = false;

        List<HeartrateGraphDataPoint> bucketTicks = new ArrayList<>();
        ListIterator<HeartRatesItem.HrTick> iter = hrTicks.listIterator();

        // For the first slot only, a tick exactly at the slot end is returned at once. Ticks
        // already collected for this slot are removed from the list and dropped with it.
        if (bucketStart == 0) {
            while (iter.hasNext()) {
                HeartRatesItem.HrTick tick = iter.next();
                if (bucketEnd == tick.time) {
                    dataPoint.heartRate = tick.hr;
                    dataPoint.timestamp = tick.time;
                    dataPoint.timeLabel = Utils.formatTime(tick.time, null, getActivity());
                    iter.remove();
                    return dataPoint;
                }
                else if (bucketStart < tick.time && bucketEnd >= tick.time) {
                    // A new point is made for each matching tick, so the list holds separate
                    // points in the same order as hrTicks.
                    dataPoint = new HeartrateGraphDataPoint();
                    dataPoint.heartRate = tick.hr;
                    dataPoint.timestamp = tick.time;
                    dataPoint.timeLabel = Utils.formatTime(tick.time, null, getActivity());
                    bucketTicks.add(dataPoint);
                    iter.remove();
                }
            }
        }
        else {
            while (iter.hasNext()) {
                HeartRatesItem.HrTick tick = iter.next();
                if (bucketStart < tick.time && bucketEnd >= tick.time) {
                    dataPoint = new HeartrateGraphDataPoint();
                    dataPoint.heartRate = tick.hr;
                    dataPoint.timestamp = tick.time;
                    dataPoint.timeLabel = Utils.formatTime(tick.time, null, getActivity());
                    bucketTicks.add(dataPoint);
                    iter.remove();
                }
            }
        }

        // pick the median tick of the bucket
        dataPoint = (bucketTicks.size() == 0) ? dataPoint : (bucketTicks.size() == 1) ? bucketTicks.get(0) : (bucketTicks.size() % 2 == 0) ? bucketTicks.get(bucketTicks.size() / 2 - 1) : bucketTicks.get(bucketTicks.size() / 2);

        // Picks the middle tick by list order, not the middle heart-rate value: one tick gives
        // itself, four give index 1, five give index 2. An empty slot returns the zero point made
        // at the start.
        return dataPoint;
    }

    private HashMap<Long, HeartrateGraphDataPoint> finalizeGraphData(HashMap<Long, HeartrateGraphDataPoint> buckets) {

        // remove end buckets with no data points
        trimTrailingEmptySlots(buckets);

        // Trimming from the back of the reversed list removes leading empty slots, and the second
        // reverse restores ascending order. For example, rates [0,0,72,0,80,0] become [72,0,80];
        // the gap between readings stays.
        Collections.reverse(timeSlots);
        // remove beginning buckets with no data points
        trimTrailingEmptySlots(buckets);
        Collections.reverse(timeSlots);

        // find last logged data point
        findLatestDataPoint(buckets);

        // The same map is returned after trimming, with latestGraphLocation now counted over the
        // remaining keys.
        return buckets;
    }


    /**
     * Walks timeSlots from its last entry and drops each slot, and its bucket, whose rate is 0,
     * stopping at the first slot with a reading.
     */
    private void trimTrailingEmptySlots(HashMap<Long, HeartrateGraphDataPoint> buckets) {
        for (int i = timeSlots.size() - 1; i >= 0; i--) {
            long timestamp = timeSlots.get(i);
            HeartrateGraphDataPoint bucket = buckets.get(timestamp);

            if (bucket.heartRate == 0) {
                buckets.remove(timestamp);
                timeSlots.remove(i);
            } else {
                break;
            }
        }
    }

    /**
     * Returns local midnight of the day daysBack days ago, in epoch seconds. Values of 0 or below
     * mean today. The millisecond field is not reset, but dividing by 1000 drops it.
     */
    public long getDayStartTimestamp(int daysBack) {
        long currentTimeInMillis = new GregorianCalendar().getTime().getTime();
        Calendar localCalendar = new GregorianCalendar();
        localCalendar.setTime(new Date(currentTimeInMillis));
        if (daysBack > 0) {
            localCalendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        }

        localCalendar.set(Calendar.HOUR_OF_DAY, 0);
        localCalendar.set(Calendar.MINUTE, 0);
        localCalendar.set(Calendar.SECOND, 0);
        return  localCalendar.getTimeInMillis() / 1000;
    }

    /**
     * Returns the end of slot index for the selected day in epoch seconds. A non-positive position
     * means today.
     */
    public long getSlotTimestamp(int index) {
        long currentTimeInMillis = new GregorianCalendar().getTime().getTime();
        Calendar localCalendar = new GregorianCalendar();
        localCalendar.setTime(new Date(currentTimeInMillis));
        if (position > 0) {
            localCalendar.add(Calendar.DAY_OF_YEAR, -position);
        }
        localCalendar.set(Calendar.HOUR_OF_DAY, 0);
        // The minute field is set to values above 59, and the default lenient Calendar rolls them
        // into hours. For example, index 7 gives 70 minutes, which becomes 01:10, and index 144
        // becomes midnight of the next day.
        localCalendar.set(Calendar.MINUTE, index * 10);
        localCalendar.set(Calendar.SECOND, 0);

        return localCalendar.getTimeInMillis() / 1000;
    }

    @Override
    protected void showInsights(Score.InsightItem[] insightItems) {

        // Insights match when their display location is the day-summary one and their timestamp
        // falls on the same date string as the selected day.
        final String date = TimeUtils.getDateStringForDaysBack(position);
        final InsightItemView insightView = (InsightItemView) rootView.findViewById(R.id.py);

        // A null array leaves the insight view as it is.
        if (insightItems != null) {
            boolean displayInsight = false;
            for (Score.InsightItem item : insightItems) {

                // Each match overwrites the view's insight, so the last matching item is the one
                // shown.
                if (item.display_location.equals("summary_hr_day") && date.equalsIgnoreCase(TimeUtils.getDateString(item.timestamp))) {
                    displayInsight = true;
                    insightView.setInsight(item, false);

                    (insightView.findViewById(R.id.qJ)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JBLog.debug(tag, "showOrHideSmartCoach()");

                            insightView.openInsightAction();
                        }
                    });
                }
            }

            // The view is hidden when the array has no match for this day.
            if (displayInsight) {
                insightView.setVisibility(View.VISIBLE);
            } else {
                insightView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whichever array is non-null when only one is given, null when both are null, and
     * otherwise a new array with the move ticks followed by the sleep ticks. For example, lengths
     * 3 and 2 give length 5 with sleep ticks at indices 3 and 4. The result is not sorted.
     */
    public HeartRatesItem.HrTick[] mergeTicks(HeartRatesItem.HrTick[] bgMoveDayTicks, HeartRatesItem.HrTick[] bgSleepDayTicks) {

        HeartRatesItem.HrTick[] merged = bgMoveDayTicks == null ? bgSleepDayTicks : bgMoveDayTicks;

        if (bgMoveDayTicks == null) {
            merged = bgSleepDayTicks;
        }

        if (bgMoveDayTicks != null) {
            merged = bgSleepDayTicks == null ? bgMoveDayTicks : merged;
        }

        if (bgMoveDayTicks != null) {
            if (bgSleepDayTicks != null) {

                int moveLength = bgMoveDayTicks != null ? bgMoveDayTicks.length : 0;
                int sleepLength = bgSleepDayTicks != null ? bgSleepDayTicks.length : 0;

                HeartRatesItem.HrTick[] concatenated = new HeartRatesItem.HrTick[moveLength + sleepLength];

                if (bgMoveDayTicks != null) {
                    System.arraycopy(bgMoveDayTicks, 0, concatenated, 0, moveLength);
                    if (bgSleepDayTicks != null) {
                        System.arraycopy(bgSleepDayTicks, 0, concatenated, moveLength, sleepLength);
                        merged = concatenated;
                    }
                }
            }
        }

        return merged;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for the on-demand request is read. The values are kept in fields and
        // the flag is set, and the following onResume reload acts on the flag.
        if (requestCode == odhrRequestCode && resultCode == getActivity().RESULT_OK) {
            odhrValue = data.getIntExtra("odhr_value", 0);
            odhrTimestamp = data.getLongExtra("odhr_timestamp", 0l);
            odhrBandType = data.getIntExtra("odhr_band_type", 0);

            JBLog.debug(tag, "<Heart Rate> ODHR: odhr from server, hr:" + odhrValue);
            JBLog.debug(tag, "<Heart Rate> ODHR: odhr from server, ts: :" + odhrTimestamp);
            JBLog.debug(tag, "<Heart Rate> ODHR: odhr from server, band_type: :" + odhrBandType);

            odhrResultReceived = true;
        }
    }

    /**
     * Larger position means further in the past, so going back one day increments it. Callers
     * clamp it and propagate it to the activity.
     */
    public void goToPreviousDay() {
        position++;
    }

    public void goToNextDay() {
        position--;
    }

    /**
     * Returns the fixed strings for 0 and 1. Any other value gives the full weekday name, in the
     * default locale, of the day position days back.
     */
    public String getDayLabelText(int daysBack) {
        Date date;
        String dateStr;

        if (daysBack == 0) {
            dateStr = getActivity().getResources().getString(R.string.eT);
        } else if (daysBack == 1) {
            dateStr = getActivity().getResources().getString(R.string.eU);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -position);
            date = calendar.getTime();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE");
            dateStr = dateFormatter.format(date);
        }
        return dateStr;
    }

    /**
     * Formats the date daysBack days before now as an abbreviated month followed by a two-digit
     * day, using the default locale.
     */
    public String formatDate(int daysBack) {
        Date date;
        String dateStr;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysBack);
        date = calendar.getTime();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd");
        dateStr = dateFormatter.format(date);

        return dateStr;
    }

    /**
     * The base class stores the new position first, so the reload reads the updated day.
     */
    @Override
    public void setPosition(int position) {
        super.setPosition(position);

        reloadData();
    }

    private void reloadData() {
        // Insights are refreshed from the cache before the graph is rebuilt.
        showInsights(HeartHealthUtils.getCachedInsights());

        // graphDataPoints must be replaced before setLoading, because populateGraph reads this
        // field. lastSummaryText is cleared only after loadGraphData has had its chance to restore
        // it.
        graphDataPoints = loadGraphData();
        lastSummaryText = null;

        setLoading(false);

        // The scrubber is shown only when the new day has plotted data. The onPause and day-change
        // paths hide it.
        if (graphDataPoints != null && graphDataPoints.size() > 0) {
            graphContainer.setScrubberVisible(true);
        }

        // runOnUiThread runs the invalidate at once when called on the UI thread, and otherwise
        // posts it there.
        if (odhrResultReceived) {
            getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        rootView.invalidate();
                    }
                }
            );
        }
    }
}
