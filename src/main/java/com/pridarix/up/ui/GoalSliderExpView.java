/*
 * Draws a goal slider whose seek bar carries a shaded band between two values, edged by vertical
 * lines, with a text label centered over the band. initViews inflates the layout. onMeasure then
 * sizes the view to the header plus the seek bar, onLayout puts the seek bar under the header and
 * places the label, and onDraw paints the band; both use valueToX to turn seek bar values into x
 * positions. showSleepGoal and showMoveGoal set the goal type that refreshThumb later reads to
 * restore the matching thumb.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class GoalSliderExpView extends RelativeLayout {

    private static final String logTag = GoalSliderView.class.getSimpleName();

    /**
     * These public goal bounds put the default of 480 inside the 420 to 4000 range.
     */
    public static final int MAX_GOAL = 4000;

    public static final int MIN_GOAL = 420;

    public static final int DEFAULT_GOAL = 480;

    private enum GoalType {
        MOVE,
        SLEEP
    };

    private int maxValue = 10;

    private TextView valueLabel;

    private Paint linePaint;

    private SeekBar seekBar;

    private TextView headerLabel;

    private View contentView;

    private int rangeStart;

    private int rangeEnd;

    private Paint rangePaint;

    private GoalType goalType;

    public GoalSliderExpView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();

    }

    public GoalSliderExpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        contentView =
                WidgetUtil.inflateWithFont(getContext(), R.layout.cR, null);
        WidgetUtil.applyCustomFont((TextView) contentView.findViewById(R.id.nz));
        WidgetUtil.applyCustomFont((TextView) contentView.findViewById(R.id.oM));
        WidgetUtil.applyCustomFont((TextView) contentView.findViewById(R.id.VL));
        addView(contentView);

        ImageView iconView = (ImageView) findViewById(R.id.ns);
        // The icon in the shared layout is hidden, and this class never shows it again.
        iconView.setVisibility(GONE);

        seekBar = (SeekBar) findViewById(R.id.Kv);
        seekBar.setMax(maxValue);
        seekBar.setThumb(getResources().getDrawable(R.drawable.qc));
        // Stops the seek bar from saving and restoring its own progress, so its position comes
        // from setProgressValue calls rather than from saved state.
        seekBar.setSaveEnabled(false);

        headerLabel = (TextView) findViewById(R.id.nx);
        // INVISIBLE, not GONE, so the header still has a measured height, which onMeasure and
        // onLayout use to place the seek bar beneath it.
        headerLabel.setVisibility(INVISIBLE);

        valueLabel = (TextView) findViewById(R.id.ny);
        valueLabel.setText(getResources().getText(R.string.UE));

        linePaint = new Paint();
        linePaint.setStrokeWidth(4);
        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.cC));

        rangePaint = new Paint();
        rangePaint.setColor(ContextCompat.getColor(getContext(), R.color.cD));

        // ViewGroups skip onDraw by default; without this the band and its edge lines would not be
        // painted.
        setWillNotDraw(false);
    }

    public void setMaximum(int amount) {
        seekBar.setMax(amount);
    }

    public void setSeekChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setProgressValue(int value) {
        seekBar.setProgress(value);
    }

    /**
     * The range ends are only stored here; they take effect on the next layout and draw pass.
     */
    public void setRangeStart(int start) {
        rangeStart = start;
    }

    public void setRangeEnd(int end) {
        rangeEnd = end;
    }

    public void showSleepGoal() {
        goalType = GoalType.SLEEP;
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.Ah));
        seekBar.setThumb(getResources().getDrawable(R.drawable.qc));
        WidgetUtil.applyCustomFont((TextView) contentView.findViewById(R.id.nz));
        WidgetUtil.applyCustomFont((TextView) contentView.findViewById(R.id.oM));
    }

    public void showMoveGoal() {
        goalType = GoalType.MOVE;
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.Ag));
        seekBar.setThumb(getResources().getDrawable(R.drawable.pZ));
        WidgetUtil.applyDefaultTypeface(findViewById(R.id.nq));
        WidgetUtil.applyDefaultTypeface(findViewById(R.id.NZ));
        WidgetUtil.applyDefaultTypeface(findViewById(R.id.Oa));
    }

    public void applyDefaultThumb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBar.setThumb(getResources().getDrawable(R.drawable.pV));
        }
    }

    /**
     * showSleepGoal or showMoveGoal must have run first: while goalType is still null, the switch
     * throws a NullPointerException on API 16 and above.
     */
    public void refreshThumb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (goalType) {
                case SLEEP:
                    seekBar.setThumb(getResources().getDrawable(R.drawable.qc));
                    break;
                case MOVE:
                    seekBar.setThumb(getResources().getDrawable(R.drawable.pZ));
                    break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The 4-pixel start line is drawn first, and the band begins 2 pixels to its right, at the
        // line's right edge, instead of painting over it. The end line is drawn after the band so
        // it stays on top.
        int startX = valueToX(rangeStart);
        canvas.drawLine(startX, seekBar.getTop(), startX, seekBar.getBottom(), linePaint);

        int endX = valueToX(rangeEnd);
        canvas.drawRect(startX + 2, seekBar.getTop(), endX, seekBar.getBottom(), rangePaint);
        canvas.drawLine(endX, seekBar.getTop(), endX, seekBar.getBottom(), linePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is just the header plus the seek bar; the width from the RelativeLayout pass is
        // kept.
        int measuredHeight = seekBar.getMeasuredHeight() + headerLabel.getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        contentView.layout(0, 0, r - l, b - t);

        int totalHeight = headerLabel.getMeasuredHeight() + seekBar.getMeasuredHeight();
        // Moves the seek bar directly under the header and keeps its horizontal bounds from the
        // normal layout.
        seekBar.layout(seekBar.getLeft(), headerLabel.getMeasuredHeight(),
                       seekBar.getRight(), totalHeight);

        layoutValueLabel();
    }

    /**
     * Spreads the padded track width evenly over the seek bar maximum. Example: a width of 500,
     * padding of 20 on each side and a maximum of 10 give 46 per step, so value 3 lands at 46 × 3
     * + 20 = 158.
     */
    private int valueToX(int value) {
        int seekbarWidth = seekBar.getWidth();

        int extraPadding = seekBar.getPaddingLeft() + seekBar.getPaddingRight();
        float valueWidth = (float) (seekbarWidth - extraPadding) / seekBar.getMax();
        return (int) (valueWidth * value + seekBar.getPaddingLeft());
    }

    /**
     * Centers the label on the midpoint of the band, one label height down from the top. Example:
     * ends at 158 and 342 give a center of 250, and a label 60 wide then starts at 220. Before the
     * label's first layout its width and height read 0, so it starts at the center x and at y 0.
     */
    private void layoutValueLabel() {
        int leftX = valueToX(rangeStart);
        int rightX = valueToX(rangeEnd);

        int centerX = leftX + ((rightX - leftX) / 2);
        int startX = centerX - (valueLabel.getWidth() / 2);

        int startY = valueLabel.getHeight();
        valueLabel.layout(startX, startY, startX + valueLabel.getMeasuredWidth(),
                          startY + valueLabel.getMeasuredHeight());
    }
}
