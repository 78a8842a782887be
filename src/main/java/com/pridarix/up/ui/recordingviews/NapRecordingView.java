/*
 * Draws a nap's sleep ticks as a row of colored bars, one per tick, each as wide as its share of
 * the session duration. setSleepSession stores the session and sets the Spitz band flag.
 * layoutContent then rebuilds every child view from the ticks and stores the y positions of the
 * depth divider lines in lineYs. dispatchDraw reads those positions through init() and draws the
 * lines over the bars. Bars carry their tick index as a tag, so getChildAtX can find the bar under
 * an x position while skipping filler and box views.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;

public class NapRecordingView extends AbstractRecordingView {
    private static final String LOG_TAG = "ui.recordingviews.NapRecordingView";

    private SleepSession sleepSession;
    /**
     * Divider y positions set by layoutContent. The standard layout fills all three entries; a
     * Spitz band session fills only indexes 1 and 2, and index 0 stays 0 and is not drawn.
     */
    private int[] lineYs;

    private boolean ready = true;

    private Paint linePaint = null;
    /**
     * Chooses between the two band tables in getDepthTopOffset and getDepthHeight, and decides
     * which divider lines are computed and drawn.
     */
    private boolean spitzBand;

    public NapRecordingView(Context context) {
        super(context);
        setupDrawing();
    }

    public NapRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    public NapRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDrawing();
    }

    @Override
    protected void setupDrawing() {
        disableInteraction();
        // Black paint that dispatchDraw uses for the divider lines.
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(android.R.color.black));
    }

    public void setSleepSession(SleepSession sleepSession) {
        JBLog.debug(LOG_TAG, "PARAM:setSleepSession");
        this.sleepSession = sleepSession;

        invalidateLayout();

        // The flag is recomputed on every call, so a null session clears it.
        if (sleepSession != null && sleepSession.isSpitzBand()) {
            spitzBand = true;
        } else {
            spitzBand = false;
        }
    }

    @Override
    protected void layoutContent(int left, int top, int right, int bottom) {
        JBLog.debug(LOG_TAG, "PARAM:layoutRecordingView()");
        // This clears the bars before returning, so nothing from an earlier session stays in place.
        if (sleepSession == null || sleepSession.sleep_ticks == null) {
            removeAllViews();
            return;
        }

        JBLog.debug(LOG_TAG, "layoutRecordingView(): show regular sleep entry!");

        // Earlier bars are removed before the rebuild, so repeated layouts do not stack views.
        removeAllViews();

        SleepTick[] ticks = sleepSession.sleep_ticks;
        int numTicks = ticks.length;
        // An empty tick array adds no bars and leaves lineYs unchanged.
        if (numTicks == 0) {
            return;
        }

        int width = right - left;
        int height = bottom - top;
        // Tick times and duration share one unit; each bar's width is its time span divided by
        // this duration.
        float duration = sleepSession.details.duration;

        // Running left edge of the next bar, starting inside the left padding.
        float interval_x = getPaddingLeft();
        int textHeight = (int) getResources().getDimension(R.dimen.eT);
        // The area below the top padding and text is split into four lineHeight rows; height 220,
        // top padding 10 and text 10 give lineHeight 50.
        int lineHeight = (height - getPaddingTop() - textHeight) / 4;

        SleepTick lastTick = ticks[0];
        boolean stpSleep = sleepSession.isStpSleep();
        // Height below the first row that the depth bands share. In the example above it is 150,
        // and the bands start at y 70.
        int availableHeight = height - getPaddingTop() - textHeight - lineHeight;
        // Divider lines sit on band edges: Spitz at 10% and 55% of availableHeight, otherwise at
        // 10%, 40% and 70%, which is y 85, 130 and 175 in the example.
        if (spitzBand) {
            lineYs = new int[3];
            lineYs[1] = getPaddingTop() + textHeight + lineHeight + getDepthTopOffset(2, availableHeight);
            lineYs[2] = getPaddingTop() + textHeight + lineHeight + getDepthTopOffset(3, availableHeight);
        } else {
            lineYs = new int[4];
            lineYs[0] = getPaddingTop() + textHeight + lineHeight + getDepthTopOffset(4, availableHeight);
            lineYs[1] = getPaddingTop() + textHeight + lineHeight + getDepthTopOffset(2, availableHeight);
            lineYs[2] = getPaddingTop() + textHeight + lineHeight + getDepthTopOffset(5, availableHeight);
        }

        for (int i = 0; i < numTicks; i++) {
            View vertView = new View(getContext());

            float boxWidth;
            SleepTick tick = null;

            // Each bar spans from its own tick to the next one; width 300, duration 100 and ticks
            // at 0 and 25 give a first bar 75 wide.
            if (i + 1 < numTicks) {
                tick = ticks[i + 1];
                boxWidth = width * ((float) (tick.time - lastTick.time)) / duration;
            } else {
                // The last tick has no successor, so its bar takes the width left over; interval_x
                // minus the left padding is the width already used.
                boxWidth = width - interval_x + getPaddingLeft();
            }

            // The color comes from lastTick, the tick where this bar starts, not from the next
            // tick.
            int color = getDepthColor(lastTick.depth);

            vertView.setBackgroundColor(color);
            // The index tag marks this view as a tick bar for getChildAtX; filler and box views
            // get no tag.
            vertView.setTag(R.id.LY, i);
            addView(vertView);

            // Non-stp sessions use bars rising from the bottom, lineHeight tall per depth level:
            // depth 1 is 50 tall and depth 4 is 200 in the example.
            if (!stpSleep) {
                // Vertical line scaled by depth.
                vertView.layout((int) interval_x,
                        height - lineHeight * lastTick.depth,
                        (int) (interval_x + boxWidth),
                        height);
            } else {
                // Spitz bands: depth 1 spans 0–10% of the band height, depth 2 spans 10–55% and
                // depth 3 spans 55–100%. Any other depth gets zero offset and zero height.
                if (spitzBand) {
                    int top_offset = height - getPaddingTop() - textHeight - lineHeight;
                    int topY = getPaddingTop() + textHeight + lineHeight;
                    // Bottom edge of the bar; the filler below it runs from here to the view
                    // bottom.
                    int heightZ = topY + getDepthTopOffset(lastTick.depth, top_offset) + getDepthHeight(lastTick.depth, top_offset);

                    vertView.layout((int) interval_x,
                            topY + getDepthTopOffset(lastTick.depth, top_offset),
                            (int) (interval_x + boxWidth),
                            heightZ);

                    // Filler in color gm that covers the space between the bar and the view
                    // bottom.
                    View horizView = new View(getContext());
                    horizView.setBackgroundColor(getResources().getColor(R.color.gm));
                    addView(horizView);
                    horizView.layout((int) interval_x,
                            heightZ,
                            (int) (interval_x + boxWidth),
                            height);
                } else {
                    // The standard table gives depth 3 no offset of its own, so it is drawn across
                    // the depth 4 band (10–40%) and the depth 5 band (70–100%), with a gm filler
                    // between them over 40–70%.
                    if (lastTick.depth == 3) {
                        // Two stacked boxes for depths 4 and 5.
                        View upperBox = new View(getContext());
                        View lowerBox = new View(getContext());
                        upperBox.setBackgroundResource(R.drawable.Cn);
                        lowerBox.setBackgroundResource(R.drawable.Cn);
                        addView(upperBox);
                        addView(lowerBox);

                        int topY = getPaddingTop() + textHeight + lineHeight + getDepthTopOffset(4, height - getPaddingTop() - textHeight - lineHeight);
                        int drawHeight = getDepthHeight(4, height - getPaddingTop() - textHeight - lineHeight);
                        upperBox.layout((int) interval_x,
                                topY,
                                (int) (interval_x + boxWidth),
                                topY + drawHeight);

                        int lowerTopY = getPaddingTop() + textHeight + lineHeight + getDepthTopOffset(5, height - getPaddingTop() - textHeight - lineHeight);
                        lowerBox.layout((int) interval_x,
                                lowerTopY,
                                (int) (interval_x + boxWidth),
                                lowerTopY + getDepthHeight(5, height - getPaddingTop() - textHeight - lineHeight));

                        View horizView = new View(getContext());
                        horizView.setBackgroundColor(getResources().getColor(R.color.gm));
                        addView(horizView);
                        horizView.layout((int) interval_x,
                                topY + drawHeight,
                                (int) (interval_x + boxWidth),
                                lowerTopY);

                    } else {
                        // Standard bands: depth 1 spans 0–10%, depth 4 10–40%, depth 2 40–70% and
                        // depth 5 70–100% of top_offset. A gm filler runs from the bar down to the
                        // view bottom.
                        int top_offset = height - getPaddingTop() - textHeight - lineHeight;
                        int topY = getPaddingTop() + textHeight + lineHeight;
                        int drawHeight =  getDepthHeight(lastTick.depth, top_offset);

                        // Vertical
                        vertView.layout((int) interval_x,
                            topY + getDepthTopOffset(lastTick.depth, top_offset),
                            (int) (interval_x + boxWidth),
                            topY + getDepthTopOffset(lastTick.depth, top_offset) + drawHeight);

                        // Horizontal
                        View horizView = new View(getContext());
                        horizView.setBackgroundColor(getResources().getColor(R.color.gm));
                        addView(horizView);
                        horizView.layout((int) interval_x,
                            topY + getDepthTopOffset(lastTick.depth, top_offset) + drawHeight,
                            (int) (interval_x + boxWidth),
                            height);
                    }
                }
            }

            // tick is null only on the final pass, after which the loop ends.
            lastTick = tick;
            interval_x += boxWidth;
        }
    }

    /**
     * Returns the divider positions only while a session with ticks is set; the result can still
     * be null if layoutContent has not yet computed lineYs.
     */
    public int[] init() {
        if (sleepSession != null &&
                sleepSession.sleep_ticks != null) {
            return this.lineYs;
        }

        return null;
    }

    /**
     * Returns a band's top edge as a fraction of totalHeight, using the table that spitzBand
     * selects. Depths outside the table return 0, for example depth 1 in either table.
     */
    private int getDepthTopOffset(int depth, int totalHeight) {
        int offset = 0;
        if (spitzBand) {
            // Spitz.
            switch (depth) {
                case 2: return (int) (totalHeight * 0.1f);
                case 3: return (int) (totalHeight * 0.55f);
            }
        } else {
            switch (depth) {
                case 2: return (int) (totalHeight * 0.4f);
                case 4: return (int) (totalHeight * 0.1f);
                case 5: return (int) (totalHeight * 0.7f);
            }
        }
        return offset;
    }

    /**
     * Returns a band's height as a fraction of totalHeight. Together with getDepthTopOffset, the
     * standard bands for depths 1, 4, 2 and 5 tile 0–100% in that order. Unlisted depths give 0.
     */
    private int getDepthHeight(int depth, int totalHeight) {

        if (spitzBand) {
            // Spitz.
            switch (depth) {
                case 1: return (int) (totalHeight * 0.1f);
                case 2:
                case 3: return (int) (totalHeight * 0.45f);
            }
        } else {
            switch (depth) {
                case 1: return (int) (totalHeight * 0.1f);
                case 2:
                case 3:
                case 4:
                case 5: return (int) (totalHeight * 0.3f);
            }
        }
        return 0;
    }

    /**
     * Both touch callbacks are empty, so touches change nothing in this view.
     */
    @Override
    public void onTouchAt(float xVal, float yVal) {
    }

    @Override
    public void onTouchReleased() {
    }

    /**
     * Takes a tick index, not a depth: it looks up that tick and maps its depth 1–5 to a string. A
     * null index, a null tick or any other depth gives null.
     */
    private String getDepthLabel(Integer depth) {
        String label = null;

        if (depth != null) {
            SleepTick tick = sleepSession.sleep_ticks[depth];

            if (tick != null) {
                switch (tick.depth) {
                    case 1:
                        label = getContext().getString(R.string.mB);
                        break;
                    case 2:
                        label = getContext().getString(R.string.mA);
                        break;
                    case 3:
                        label = getContext().getString(R.string.lV);
                        break;
                    case 4:
                        label = getContext().getString(R.string.lP);
                        break;
                    case 5:
                        label = getContext().getString(R.string.lR);
                        break;
                    default:
                        break;
                }
            }
        }

        return label;
    }

    /**
     * Returns the time of the first tick whose depth is not 1, or 0 when every tick has depth 1 or
     * there are no ticks.
     */
    private long getFirstSleepTime() {
        int numTicks = sleepSession.sleep_ticks.length;
        for (int i = 0; i < numTicks; i++) {
            if (sleepSession.sleep_ticks[i].depth != 1) {
                return sleepSession.sleep_ticks[i].time;
            }
        }
        return 0;
    }

    /**
     * Depths 3 and 5 share one color; any depth outside 1–5 keeps the initial fallback value.
     */
    private int getDepthColor(int depth) {
        int color = 0xFFFF00FF;
        switch(depth) {
            case 1:
                color = getResources().getColor(R.color.gl);
                break;
            case 2:
                color = getResources().getColor(R.color.go);
                break;
            case 3:
            case 5:
                color = getResources().getColor(R.color.gn);
                break;
            case 4:
                color = getResources().getColor(R.color.gp);
                break;
        }
        return color;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the divider lines appear on top of the bars.
        super.dispatchDraw(canvas);

        int[] lines = init();
        // Lines are drawn only for stp sessions that are not manual, from the left padding to
        // getRight().
        if (lines != null && sleepSession != null && sleepSession.isStpSleep() && !sleepSession.is_manual) {
            // Spitz layouts leave lineYs[0] unset, so only the two lower lines are drawn.
            if (!spitzBand) {
                canvas.drawLine(getPaddingLeft(), lines[0], getRight(), lines[0], linePaint);
            }
            canvas.drawLine(getPaddingLeft(), lines[1], getRight(), lines[1], linePaint);
            canvas.drawLine(getPaddingLeft(), lines[2], getRight(), lines[2], linePaint);
        }
    }

    /**
     * Returns the first tagged bar whose horizontal span contains xPos, with both edges inclusive,
     * so a shared edge resolves to the earlier bar. Returns null if no bar matches.
     */
    public View getChildAtX(float xPos) {
        int position = (int) xPos;

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getTag(R.id.LY) != null) {
                if (position >= child.getX() && position <= child.getX() + child.getWidth()) {
                    return child;
                }
            }
        }

        return null;
    }
}
