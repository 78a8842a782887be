/*
 * Shows one day's background heart rate: the latest reading and its time, a resting rate, a daily
 * average and a graph of 144 ten-minute slots. On resume it reads daysBack from
 * HeartRatesDetailsActivity, requests insights and calls updateData(true), which loads the day's
 * HeartRatesItem rows. When the insights arrive, the handler renders them, builds the slot map
 * from those rows with buildGraphData and calls updateData(false), which hands the slots, map,
 * rows and resting rate to the recording view. dayHeartRates must therefore be loaded before the
 * insight result is handled, and graphData, timeSlots and latestHr change only in that later step.
 */
package com.pridarix.up.heartrates;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.HeartRatesItem.HrTick;
import com.pridarix.up.datamodel.Score.InsightItem;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.main.InsightItemView;
import com.pridarix.up.ui.recordingviews.BackgroundHeartRateRecordingView;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class BackgroundHeartRateFragment extends AbstractHeartRateFragment {

    private static final String LOG_TAG =BackgroundHeartRateFragment.class.getSimpleName();

    private View rootView = null;
    private BackgroundHeartRateRecordingView recordingView;
    /**
     * Rows for the selected day, loaded by updateData(true). buildGraphData reads their ticks, and
     * the resting label reads the last row.
     */
    private List<HeartRatesItem> dayHeartRates;
    /**
     * Replaced by an empty list on every updateData call. buildGraphData adds the rows dated on or
     * before the selected day whose resting rate is nonzero.
     */
    private List<HeartRatesItem> restingItems;
    private LinearLayout restingContainer;
    private LinearLayout averageContainer;
    /**
     * Maps a slot's end time in epoch seconds to the point drawn there; null when the day has no
     * ticks.
     */
    private HashMap<Long, HeartHealthDayFragment.HeartrateGraphDataPoint> graphData;
    private ArrayList<Long> timeSlots;
    /**
     * Last heart rate of the day from buildGraphData. Zero means none, which switches the resting
     * and average labels to their empty text.
     */
    private int latestHr = 0;
    /**
     * The recording view is given this before it is reloaded from queryHeartRateForDate, so the
     * view gets the value from the previous updateData call.
     */
    private int restingHr = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once and reused, so later calls keep the existing views and their
        // state.
        if (rootView != null) {
            return rootView;
        }

        createViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read from the activity's static field on every resume so the fragment follows the day
        // picked there; 0 is today.
        this.daysBack =  HeartRatesDetailsActivity.daysBack;

        // Request insights for the selected day
        HeartRatesUtils.requestHeartRates(this.getActivity(), daysBack, new HeartRatesInsightRequestHandler());

        updateData(true);
    }

    @Override
    protected void createViews() {
        // Inflate the layout for this fragment
        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.aB, null);
        recordingView = (BackgroundHeartRateRecordingView)rootView.findViewById(R.id.co);
        restingContainer = (LinearLayout) rootView.findViewById(R.id.vL);
        averageContainer = (LinearLayout) rootView.findViewById(R.id.EM);
    }

    @Override
    protected void updateData(boolean reload) {

        // selectedDate is a yyyyMMdd string. If parsing fails, homeScreenDate stays null and
        // cal.setTime throws.
        Date homeScreenDate = null;
        String selectedDate = UserEventsSync.getDatefordaysback(daysBack);
        try {
            homeScreenDate = new SimpleDateFormat("yyyyMMdd").parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(homeScreenDate);
        JBLog.debug(LOG_TAG, "<Heart Rate>  BHR screen: homeScreen Date is :" + homeScreenDate);

        if (reload) {
            // The query takes the end of the selected day in seconds and the current user's xid.
            // The first-visit tip is offered only when rows exist.
            long endOfDaySeconds = HeartRatesUtils.getEndOfDaySeconds(homeScreenDate);
            this.dayHeartRates = HeartRatesItem.queryHeartRatesForGraphData(endOfDaySeconds, User.getCurrent().xid);
            if (this.dayHeartRates.size() > 0) {
                showFirstVisitTipIfNeeded();
            }
        }

        restingItems = new ArrayList<HeartRatesItem>();

        // On the second pass, gC is hidden, nt is shown and the graph gets its data. The first
        // pass hides the sections and reverses gC and nt until the insight handler calls back.
        if (!reload) {
            rootView.findViewById(R.id.gC).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.nt).setVisibility(View.VISIBLE);

            recordingView.setDaysBack(daysBack);
            recordingView.setRestingHr(restingHr);
            recordingView.setHeartRates(dayHeartRates);
            recordingView.setTimeSlots(timeSlots);
            recordingView.setDataPoints(graphData);

        } else {
            setSectionsVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.gC).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.nt).setVisibility(View.INVISIBLE);
        }

        if (restingItems != null && restingItems.size() > 0) {

            // Assign graph
            recordingView.setDaysBack(daysBack);
            recordingView.setRestingHr(restingHr);
            recordingView.setHeartRates(dayHeartRates);
            recordingView.setTimeSlots(timeSlots);
            recordingView.setDataPoints(graphData);

            // Assign resting & average containers
            if (restingContainer == null || averageContainer == null) {
                restingContainer = (LinearLayout) rootView.findViewById(R.id.vL);
                averageContainer = (LinearLayout) rootView.findViewById(R.id.EM);
            }
        }

        // set resting heart rate
        restingHr = HeartRatesItem.queryHeartRateForDate(selectedDate);
        // latestHr holds the value from the last graph build, or 0 before any build, so on a
        // reload pass it can belong to the previously shown day.
        if (latestHr > 0) {
            ((TextView) restingContainer.findViewById(R.id.vJ)).setText(HeartRatesUtils.formatHtmlString(
                    getActivity(), getString(R.string.Df), getString(R.string.Dr)));
            ((TextView) restingContainer.findViewById(R.id.vJ)).setTextColor(getResources().getColor(R.color.cY));
            ((ImageView) restingContainer.findViewById(R.id.vI)).setImageResource(R.drawable.lx);
        }
        else {
            ((TextView) restingContainer.findViewById(R.id.vJ)).setText(HeartRatesUtils.formatHtmlString(
                    getActivity(), getString(R.string.De), ""));

            ((TextView) restingContainer.findViewById(R.id.vJ)).setTextColor(getResources().getColor(R.color.dl));
            ((ImageView) restingContainer.findViewById(R.id.vI)).setImageResource(R.drawable.lw);
        }

        // Use the resting heart rate of the selected day if there is one
        if (dayHeartRates.size() > 0) {
            // The stored resting rate replaces the label only when the last row is for the
            // selected date and is above zero. Example: a final row for that day with
            // resting_heartrate 58 shows 58 with the Dr suffix in colour cY.
            if (dayHeartRates.get(dayHeartRates.size()-1).date.equals(UserEventsSync.getDatefordaysback(daysBack))
                    && dayHeartRates.get(dayHeartRates.size()-1).resting_heartrate > 0 ) {
                ((TextView) restingContainer.findViewById(R.id.vJ)).setText(HeartRatesUtils.formatHtmlString(
                        getActivity(), String.valueOf(dayHeartRates.get(dayHeartRates.size()-1).resting_heartrate),
                        getString(R.string.Dr)));
                ((TextView) restingContainer.findViewById(R.id.vJ)).setTextColor(getResources().getColor(R.color.cY));
                ((ImageView) restingContainer.findViewById(R.id.vI)).setImageResource(R.drawable.lx);
            }

        }

        // set average heart rate
        int bhr = HeartRatesItem.queryAverageBhrForDate(selectedDate);
        // A positive average wins. Otherwise a latest reading shows the Df text, and with neither
        // the De text appears alone in colour dl.
        if (bhr > 0) {
            ((TextView) averageContainer.findViewById(R.id.EK)).setText(HeartRatesUtils.formatHtmlString(
                    getActivity(), String.valueOf(bhr), getString(R.string.Dr)));
            ((TextView) averageContainer.findViewById(R.id.EK)).setTextColor(getResources().getColor(R.color.cY));
        } else if (latestHr > 0) {
            ((TextView) averageContainer.findViewById(R.id.EK)).setText(HeartRatesUtils.formatHtmlString(
                    getActivity(),  getString(R.string.Df), getString(R.string.Dr)));
            ((TextView) averageContainer.findViewById(R.id.EK)).setTextColor(getResources().getColor(R.color.cY));
        } else {
            ((TextView) averageContainer.findViewById(R.id.EK)).setText(HeartRatesUtils.formatHtmlString(
                    getActivity(),  getString(R.string.De), ""));
            ((TextView) averageContainer.findViewById(R.id.EK)).setTextColor(getResources().getColor(R.color.dl));
        }
        ((TextView) rootView.findViewById(R.id.kx)).setText(getString(R.string.Qa));
        ((TextView) rootView.findViewById(R.id.FJ)).setText(getString(R.string.Gn));
        ((TextView) rootView.findViewById(R.id.Mc)).setText(getString(R.string.BD));

        // The typeface is reapplied to the three value views after their text is set.
        WidgetUtil.applyDefaultTypeface(rootView.findViewById(R.id.dd));
        WidgetUtil.applyDefaultTypeface(restingContainer.findViewById(R.id.vJ));
        WidgetUtil.applyDefaultTypeface(averageContainer.findViewById(R.id.EK));

        getUpActivity().setActionBarTitle(getResources().getString(R.string.Db));

    }

    /**
     * Shows or hides all five content sections together; used for the loading pass and for the
     * no-data state.
     */
    private void setSectionsVisibility(int visibility) {
        rootView.findViewById(R.id.dd).setVisibility(visibility);
        rootView.findViewById(R.id.de).setVisibility(visibility);
        rootView.findViewById(R.id.dg).setVisibility(visibility);
        rootView.findViewById(R.id.En).setVisibility(visibility);
        rootView.findViewById(R.id.kD).setVisibility(visibility);
    }

    /**
     * Runs when the insight request completes and drives the second pass, so the graph is rebuilt
     * each time insights return.
     */
    private class HeartRatesInsightRequestHandler extends TaskHandler<InsightItem[]> {

        public HeartRatesInsightRequestHandler() {
            super(BackgroundHeartRateFragment.this.getActivity());
        }

        @Override
        public void handleResult(InsightItem[] result, ArmstrongTask<InsightItem[]> task) {
            handleInsights(result, task);
        }

        public void handleInsights(InsightItem[] items, ArmstrongTask<InsightItem[]> task) {
            showInsights(items);
            Date homeScreenDate = null;
            String selectedDate = UserEventsSync.getDatefordaysback(BackgroundHeartRateFragment.this.daysBack);
            try {
                homeScreenDate = new SimpleDateFormat("yyyyMMdd").parse(selectedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(homeScreenDate);
            // Built from the rows loaded by updateData(true); null when the day has no ticks.
            graphData = buildGraphData(cal, BackgroundHeartRateFragment.this.dayHeartRates);
            updateData(false);
        }
    }

    /**
     * Merges each row's background and resting ticks and sorts them. It keeps the ticks at or
     * after the later of the first tick and the selected day's local midnight, and sets latestHr
     * from the last kept tick. It then fills 144 ten-minute slots and collects resting rows. It
     * changes view visibility, so call it on the UI thread after createViews.
     */
    private HashMap<Long, HeartHealthDayFragment.HeartrateGraphDataPoint> buildGraphData(Calendar cal, List<HeartRatesItem> listHRItems) {

        latestHr = 0;
        HrTick[] tempAllItems = new HrTick[]{};
        for (HeartRatesItem hr : listHRItems) {
            if (tempAllItems.length == 0) {
                tempAllItems = mergeTicks(tempAllItems, mergeTicks(hr.getBackgroundHrTicks(), hr.getRestingHrTicks()));
                continue;
            }
            tempAllItems = mergeTicks(tempAllItems, mergeTicks(hr.getBackgroundHrTicks(), hr.getRestingHrTicks()));
        }
        // read the list from db if no item found return
        if (tempAllItems.length == 0) {
            JBLog.info(LOG_TAG, "<Heart Rate> BHR screen: no hr ticks from db, returning");
            return null;
        }

        ArrayList<HrTick> allItems = new ArrayList<HrTick>(Arrays.asList(tempAllItems));
        // The code below takes the first element as the earliest tick and the last as the latest,
        // so HrTick's ordering must be by time.
        Collections.sort(allItems);
        if (allItems.size() > 0) {
            JBLog.info(LOG_TAG, "<Heart Rate> BHR screen: # of hr ticks from db:" + allItems.size());
        }
        // determine actual start time to draw based on first tick in db for the date
        long ticktime = allItems.get(0).time;
        long daystartSeconds = getDayStartSeconds(this.daysBack);
        // Example: midnight at 1000 and a first tick at 1300 give a cutoff of 1300; a first tick
        // at 700 gives 1000. There is no upper bound, so ticks after the selected day are kept.
        long dayCompSeconds = ticktime > daystartSeconds ? ticktime : daystartSeconds;

        // filter out the items for current date
        ArrayList<HrTick> currentDateItems = new ArrayList<HrTick>();
        int averageHr = 0;
        for (int count = 0; count < allItems.size(); count++) {
            if (allItems.get(count).time >= dayCompSeconds) {
                currentDateItems.add(allItems.get(count));
                averageHr += allItems.get(count).hr;
            }
        }


        // No ticks on or after the cutoff: the sections hide, zB shows, and latestHr stays 0.
        if (currentDateItems.size() <= 0) {
            JBLog.info(LOG_TAG, "<Heart Rate> BHR screen: # of hr ticks for current day, returning");
            setSectionsVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.zB).setVisibility(View.VISIBLE);
            return  null;
        }

        JBLog.info(LOG_TAG, "<Heart Rate> BHR screen: # of hr ticks for current day:" + currentDateItems.size());
        latestHr = currentDateItems.get(currentDateItems.size() - 1).hr;
        // A zero reading counts as no reading and gets the same layout as no ticks.
        if (latestHr >0) {
            setSectionsVisibility(View.VISIBLE);
            TextView temperatureTempView = (TextView) rootView.findViewById(R.id.dd);
            temperatureTempView.setText(String.valueOf(latestHr));
            rootView.findViewById(R.id.zB).setVisibility(View.GONE);
            String time = TimeZoneUtils
                    .formatForTimezone(currentDateItems.get(currentDateItems.size() - 1).time,
                            DateFormat.getTimeFormat(getActivity()), null).toString();
            TextView dateTimeStampView = (TextView) rootView.findViewById(R.id.En);
            dateTimeStampView.setText(time);
        } else {
            setSectionsVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.zB).setVisibility(View.VISIBLE);
        }
        // build a list of all 10 min slots
        timeSlots = new ArrayList<Long>();
        // 144 slots of 10 minutes cover 24 hours. Slot n ends at midnight plus 10·n minutes, so
        // the first key is 00:10 and the last is the next midnight.
        for (int count = 0; count < 144; count++) {
            timeSlots.add(getSlotTimeSeconds(count + 1));
        }

        // build the map for graph data
        int numOfMarkers = 0;
        HashMap<Long, HeartHealthDayFragment.HeartrateGraphDataPoint> bhrSlotData = new HashMap<>();
        // Each slot starts at zero and takes every remaining tick at or before its end. The last
        // match in list order wins, and matched ticks are removed, so each tick lands only in the
        // first slot that reaches it. Example: sorted ticks at 00:03 and 00:07 both fall in the
        // 00:10 slot, which keeps 00:07.
        for (int count = 0; count < timeSlots.size(); count++) {
            HeartHealthDayFragment.HeartrateGraphDataPoint dataKey = new HeartHealthDayFragment.HeartrateGraphDataPoint();
            dataKey.heartRate = 0;
            dataKey.timestamp = 0;
            dataKey.timeLabel = null;
            bhrSlotData.put(timeSlots.get(count), dataKey);
            ListIterator<HrTick> itr = currentDateItems.listIterator();
            while (itr.hasNext()) {
                HrTick tick = itr.next();
                if (timeSlots.get(count) >= tick.time) {
                    dataKey.heartRate = tick.hr;
                    dataKey.timestamp = tick.time;
                    dataKey.timeLabel = Utils.formatTime(tick.time, null, getActivity());
                    bhrSlotData.put(timeSlots.get(count), dataKey);
                    // Counts ticks used, not slots filled.
                    numOfMarkers++;
                    itr.remove();
                }
            }
        }

        if (numOfMarkers > 0) {
            JBLog.info(LOG_TAG, "<Heart Rate> BHR screen: # of data pts to be drawn on graph:" + numOfMarkers);
        }

        // Assign resting heart rates
        for (HeartRatesItem item : listHRItems) {
            Date homeScreenDate = null;
            String selectedDate = item.date;
            try {
                homeScreenDate = new SimpleDateFormat("yyyyMMdd").parse(selectedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar updateCal = Calendar.getInstance();
            updateCal.setTime(homeScreenDate);

            if (updateCal.before(cal) || updateCal.compareTo(cal) == 0) {
                if (item.resting_heartrate != 0) {
                    restingItems.add(item);
                }
            }
        }
        return bhrSlotData.size() > 0 ? bhrSlotData : null;
    }

    /**
     * Holds one slot's values, with equality over hr, time and label. label must be non-null,
     * because equals and hashCode call it directly.
     */
    public class BhrGraphData {
        // Heart rate, tick time and time label of one graph slot
        public int hr;
        public long time;
        public String label;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BhrGraphData hrStats = (BhrGraphData) o;

            if (hr != hrStats.hr) return false;
            if (time != hrStats.time) return false;
            return label.equals(hrStats.label);

        }

        @Override
        public int hashCode() {
            int result = hr;
            // Folds the 64-bit time into an int by XORing its two halves.
            result = 31 * result + (int) (time ^ (time >>> 32));
            result = 31 * result + label.hashCode();
            return result;
        }
    }

    /**
     * Returns local midnight of the day daysBack days before now, in epoch seconds; zero or
     * negative daysBack gives today. Milliseconds are not reset, but the integer division by 1000
     * drops them.
     */
    public long getDayStartSeconds(int daysBack) {
        Calendar mCurrent;
        //Generate time range
        Date date = Calendar.getInstance().getTime();
        mCurrent = Calendar.getInstance();

        mCurrent.setTime(date);
        if(daysBack > 0) {
            mCurrent.add(Calendar.DAY_OF_YEAR, -daysBack);
        }

        mCurrent.set(Calendar.HOUR_OF_DAY, 0);
        mCurrent.set(Calendar.MINUTE, 0);
        mCurrent.set(Calendar.SECOND, 0);
        long endSeconds = mCurrent.getTimeInMillis() / 1000;
        return endSeconds;
    }

    /**
     * Returns the selected day's midnight plus slotCount·10 minutes, in epoch seconds, using the
     * daysBack field rather than a parameter. Calendar's leniency rolls minutes past 59 into
     * hours: slot 7 sets minute 70, which becomes 01:10.
     */
    public long getSlotTimeSeconds(int slotCount) {
        Calendar mCurrent;
        //Generate time range
        Date date = Calendar.getInstance().getTime();
        mCurrent = Calendar.getInstance();

        mCurrent.setTime(date);
        if (daysBack > 0) {
            mCurrent.add(Calendar.DAY_OF_YEAR, -daysBack);
        }
        mCurrent.set(Calendar.HOUR_OF_DAY, 0);
        mCurrent.set(Calendar.MINUTE, (slotCount*10));
        mCurrent.set(Calendar.SECOND, 0);
        long endSeconds = mCurrent.getTimeInMillis() / 1000;
        return endSeconds;
    }

    @Override
    protected void showInsights(final InsightItem[] items) {
        final InsightItemView insightView =
                (InsightItemView) rootView.findViewById(R.id.oy);
        // A null items array leaves the view unchanged. Every item with the day key is rendered
        // into the same view, so the last match is the one that stays.
        if (items != null) {

            for (InsightItem item : items) {
                if (item.display_location.equals(KEY_SUMMARY_HR_DAY)) {
                    insightView.setVisibility(View.VISIBLE);
                    insightView.setInsight(item, false);

                    // Tapping pA opens the shown insight's action.
                    insightView.findViewById(R.id.pA).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JBLog.debug(LOG_TAG, "showOrHideSmartCoach()");
                            insightView.openInsightAction();
                        }
                    });
                }
            }
        }
    }

    /**
     * Appends tick2 after tick1 in a new array without sorting. If either argument is null, the
     * other array itself is returned, which may also be null.
     */
    public HrTick[] mergeTicks(HrTick[] tick1, HrTick[] tick2) {

        if (tick1 == null) {
            return tick2;
        }
        if (tick2 == null) {
            return tick1;
        }


        int first_length = tick1 != null ? tick1.length : 0;
        int second_length = tick2 != null ? tick2.length : 0;
        HrTick[] merged = new HrTick[first_length + second_length];
        if (tick1 != null) {
            System.arraycopy(tick1, 0, merged, 0, first_length);
        } else {
            return tick1;
        }
        if (tick2 != null) {
            System.arraycopy(tick2, 0, merged, first_length, second_length);
        } else {
            return tick2;
        }

        return merged;
    }

}
