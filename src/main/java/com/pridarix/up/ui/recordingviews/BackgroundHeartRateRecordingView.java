/*
 * Plots heart rate per time slot as dots joined by lines, with an optional grey resting-rate line,
 * and turns touches into a highlighted slot. Callers set the slot keys with setTimestamps, then
 * the rates with setDataPoints, which are looked up by those keys. onDraw scales the y axis from
 * the values present. onMeasure widens the view by the zoom level. A touch picks the slot under
 * the finger and passes its value and x to the listener.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.heartrates.HeartHealthDayFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Background heart-rate graph of one day: one point per time slot, joined by a line. It is fed by
 * HeartHealthDayGraphContainer (data points keyed by timestamps). The highlighted point is the
 * selected value shown by the scrubber; a touch moves the highlight and reports it.
 */
public class BackgroundHeartRateRecordingView extends BhrAbstractRecordingView {

    public interface OnGraphChangedListener {
        /**
         * Called from onTouchEvent with the selected rate as text, possibly empty, and the touch x
         * in view pixels.
         */
        void onGraphChanged(BackgroundHeartRateRecordingView graph, String value, int scroll);
    }

    private OnGraphChangedListener listener;
    private Paint linePaint;
    private Paint pointPaint;
    private Paint restingPaint;

    private int daysBack;
    private int restingHr;
    private List<HeartRatesItem> heartRates;
    private ArrayList<Long> keys;
    private HashMap<Long, Integer> rates = new HashMap<Long, Integer>();
    /**
     * -1 means no selection; setDataPoints then moves it to the last slot.
     */
    private int highlightIndex = -1;
    private int zoomLevel = 1;
    private int graphStart;
    private int graphEnd;
    private boolean recordingVisible = true;

    public BackgroundHeartRateRecordingView(Context context) {
        super(context);
    }

    public BackgroundHeartRateRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setupViews() {
        setWillNotDraw(false);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.rgb(235, 80, 80));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(1f, 2 * getDensity()));
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(Color.rgb(235, 80, 80));
        restingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        restingPaint.setColor(Color.rgb(160, 160, 160));
        restingPaint.setStrokeWidth(Math.max(1f, getDensity()));
    }

    @Override
    protected void layoutContent(int left, int top, int right, int bottom) {
        invalidate();
    }

    @Override
    protected void onTouchStateChanged() {
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        int count = keys == null ? 0 : keys.size();
        if (count > 0 && getWidth() > 0) {
            // Maps x linearly onto slots: with width 960 and 48 slots, x 250 gives 250*48/960 =
            // 12.5, truncated to slot 12. The clamp covers drags past either edge, where x is
            // negative or beyond the width.
            int index = (int) (event.getX() * count / getWidth());
            setHighlightIndex(Math.max(0, Math.min(count - 1, index)));
            if (listener != null) {
                listener.onGraphChanged(this, getSelectedValue(), (int) event.getX());
            }
        }
        // The touch still goes to the superclass, whose return value decides whether later events
        // of the gesture arrive.
        return super.onTouchEvent(event);
    }

    public void setOnGraphChangedListener(OnGraphChangedListener listener) {
        this.listener = listener;
    }

    public void setRecordingVisible(boolean visible) {
        recordingVisible = visible;
        invalidate();
    }

    public void setDaysBack(int daysBack) {
        this.daysBack = daysBack;
    }

    public void setRestingHr(int restingHr) {
        this.restingHr = restingHr;
        invalidate();
    }

    public void setHeartRates(List<HeartRatesItem> heartRates) {
        this.heartRates = heartRates;
    }

    public void setTimeSlots(ArrayList<Long> timeSlots) {
        setTimestamps(timeSlots);
    }

    public void setTimestamps(ArrayList<Long> timestamps) {
        keys = timestamps;
        markLayoutDirty();
    }

    public void setDataPoints(HashMap<Long, HeartHealthDayFragment.HeartrateGraphDataPoint> dataPoints) {
        rates.clear();
        if (dataPoints != null) {
            for (Long key : dataPoints.keySet()) {
                rates.put(key, dataPoints.get(key).heartRate);
            }
        }
        // Only an unset highlight moves to the newest slot, so a slot the user picked survives new
        // data. Keys must be set first, or it stays -1.
        if (highlightIndex < 0 && keys != null) {
            highlightIndex = keys.size() - 1;
        }
        invalidate();
    }

    public void setHighlightIndex(int index) {
        highlightIndex = index;
        invalidate();
    }

    public void setZoomLevel(int zoomLevel) {
        // Values below 1 become 1, so the measured width is never less than the offered width.
        this.zoomLevel = Math.max(1, zoomLevel);
        markLayoutDirty();
    }

    public void setGraphStart(int graphStart) {
        this.graphStart = graphStart;
    }

    public void setGraphEnd(int graphEnd) {
        this.graphEnd = graphEnd;
    }

    /**
     * The heart rate at the highlighted slot as text, or an empty string when that slot has none.
     */
    public String getSelectedValue() {
        // Guards against an index past the end, since setHighlightIndex does not clamp.
        if (keys == null || highlightIndex < 0 || highlightIndex >= keys.size()) {
            return "";
        }
        Integer hr = rates.get(keys.get(highlightIndex));
        return (hr == null || hr <= 0) ? "" : String.valueOf(hr);
    }

    public void reset() {
        rates.clear();
        keys = null;
        // With the highlight back at -1, the next setDataPoints selects the last slot again.
        highlightIndex = -1;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored: with zoom 3 and 360px offered, the view measures 1080px wide
        // and exactly as tall as offered.
        int width = MeasureSpec.getSize(widthMeasureSpec) * zoomLevel;
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = keys == null ? 0 : keys.size();
        if (!recordingVisible || count == 0 || getHeight() == 0) {
            return;
        }
        // Only positive rates count toward the range. If there are none, max stays below min and
        // nothing is drawn.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (Long key : keys) {
            Integer hr = rates.get(key);
            if (hr != null && hr > 0) {
                min = Math.min(min, hr);
                max = Math.max(max, hr);
            }
        }
        if (max < min) {
            return;
        }
        // The resting line shares the same scale, so it may widen the range.
        if (restingHr > 0) {
            min = Math.min(min, restingHr);
            max = Math.max(max, restingHr);
        }
        // A margin of 10 bpm keeps the line off the edges.
        min -= 10;
        max += 10;
        // Rates map linearly into 0..height. With values from 60 to 100 and no resting rate, the
        // range is 50..110, so at height 300 a rate of 80 sits at 300 - 30*300/60 = 150. The
        // margin keeps max - min at least 20, so the division is never by zero.
        float height = getHeight() - getPaddingBottom();
        float step = (float) getWidth() / count;
        float lastX = -1;
        float lastY = -1;
        for (int i = 0; i < count; i++) {
            Integer hr = rates.get(keys.get(i));
            if (hr == null || hr <= 0) {
                // A missing or zero rate breaks the line, and the next point starts a new segment.
                lastX = -1;
                continue;
            }
            // Each point sits in the middle of its slot: 960px and 48 slots put slot 0 at x 10.
            float x = step * i + step / 2;
            float y = height - (hr - min) * height / (max - min);
            if (lastX >= 0) {
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            }
            // The highlighted slot gets the larger dot; its rate is what getSelectedValue returns.
            float radius = (i == highlightIndex ? 5 : 2) * Math.max(1f, getDensity());
            canvas.drawCircle(x, y, radius, pointPaint);
            lastX = x;
            lastY = y;
        }
        if (restingHr > 0) {
            float y = height - (restingHr - min) * height / (max - min);
            canvas.drawLine(0, y, getWidth(), y, restingPaint);
        }
    }
}
