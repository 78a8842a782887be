/*
 * Draws a goal slider with an icon and a bottom label placed at one seek bar value and a top label
 * placed at another, each label joined to the seek bar by a vertical line. onLayout stacks the
 * seek bar under the top label, then places the icon and both labels through valueToX; onDraw
 * paints the connecting lines. The apply…Style methods switch the bar, thumb, fonts and colors,
 * while setInitialProgress and setLabelValue choose the two marked values.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class GoalSliderView extends RelativeLayout {

    /**
     * The value under the icon and the bottom label; it sets the seek bar's starting progress only
     * in initViews.
     */
    private int initialProgress = 8;

    /**
     * The value at which the top label is centered.
     */
    private int labelValue = 3;

    private int maxValue = 10;

    private Paint linePaint;

    private ImageView iconView;

    private SeekBar seekBar;

    private TextView bottomLabel;

    private TextView topLabel;

    private View contentView;

    public GoalSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public GoalSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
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

        iconView = (ImageView) findViewById(R.id.ns);

        seekBar = (SeekBar) findViewById(R.id.Kv);
        seekBar.setMax(maxValue);
        seekBar.setThumb(getResources().getDrawable(R.drawable.qc));
        // This runs in the constructor, before any setter can change initialProgress, so the bar
        // always starts at 8 of 10.
        seekBar.setProgress(initialProgress);
        seekBar.setSaveEnabled(false);

        topLabel = (TextView) findViewById(R.id.nx);
        bottomLabel = (TextView) findViewById(R.id.ny);

        linePaint = new Paint();
        // The paint keeps the default black color until applySleepStyle or applyMoveStyle sets
        // one.
        linePaint.setStrokeWidth(2);
        setWillNotDraw(false);
    }

    public void setMaximum(int amount) {
        seekBar.setMax(amount);
    }

    public void setSeekChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setLabelValue(int value) {
        labelValue = value;
    }

    /**
     * Only records the value for the next layout; the seek bar itself moves only through
     * setProgressValue.
     */
    public void setInitialProgress(int value) {
        initialProgress = value;
    }

    public void setProgressValue(int value) {
        seekBar.setProgress(value);
    }

    public void applySleepStyle() {
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.Ah));
        seekBar.setThumb(getResources().getDrawable(R.drawable.qc));
        WidgetUtil.applyCustomFont((TextView) contentView.findViewById(R.id.nz));
        WidgetUtil.applyCustomFont((TextView) contentView.findViewById(R.id.oM));
        topLabel.setTextColor(getResources().getColor(R.color.cE));
        linePaint.setColor(getResources().getColor(R.color.cE));
    }

    public void applyMoveStyle() {
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.Ag));
        seekBar.setThumb(getResources().getDrawable(R.drawable.pZ));
        WidgetUtil.applyDefaultTypeface(findViewById(R.id.nq));
        WidgetUtil.applyDefaultTypeface(findViewById(R.id.NZ));
        WidgetUtil.applyDefaultTypeface(findViewById(R.id.Oa));
        topLabel.setTextColor(getResources().getColor(R.color.cA));
        linePaint.setColor(getResources().getColor(R.color.cA));
    }

    public void applyEmptyStyle() {
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.Af));
        seekBar.setThumb(getResources().getDrawable(R.drawable.pX));
        bottomLabel.setVisibility(GONE);
        topLabel.setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each line runs from the horizontal middle of a label down to the seek bar top. The top
        // label's line starts above its bottom padding so that it reaches the text area.
        int leftX = topLabel.getLeft() + (topLabel.getWidth() / 2);
        canvas.drawLine(leftX, topLabel.getBottom() - topLabel.getPaddingBottom(),
                        leftX, seekBar.getTop(),
                        linePaint);

        int rightX = bottomLabel.getLeft() + (bottomLabel.getWidth() / 2);
        canvas.drawLine(rightX, bottomLabel.getBottom(),
                        rightX, seekBar.getTop(),
                        linePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is the top label plus the seek bar; the width from the RelativeLayout pass is
        // kept.
        int measuredHeight = seekBar.getMeasuredHeight() + topLabel.getMeasuredHeight();
        setMeasuredDimension(getMeasuredWidth(), measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        contentView.layout(0, 0, r - l, b - t);

        int totalHeight = topLabel.getMeasuredHeight() + seekBar.getMeasuredHeight();
        // Puts the seek bar directly below the top label and keeps its horizontal bounds.
        seekBar.layout(seekBar.getLeft(), topLabel.getMeasuredHeight(),
                       seekBar.getRight(), totalHeight);

        // The icon's left edge goes at initialProgress's x, and its top at the seek bar top.
        float thumbX = valueToX(initialProgress);

        int iconTop = seekBar.getTop();

        iconView.layout((int) thumbX, iconTop,
                        (int) thumbX + iconView.getMeasuredWidth(),
                        iconTop + iconView.getMeasuredHeight());

        layoutLabels();
    }

    /**
     * Maps a value the same way as a plain track mapping, but shifted left by the thumb offset so
     * that positions line up with the thumb. Example: a width of 500, padding of 20 on each side,
     * a maximum of 10 and a thumb offset of 16 give 46 × 8 + 20 − 16 = 372 for value 8.
     */
    private int valueToX(int value) {
        int seekbarWidth = seekBar.getWidth();

        int extraPadding = seekBar.getPaddingLeft() + seekBar.getPaddingRight();
        float valueWidth = (float) (seekbarWidth - extraPadding) / seekBar.getMax();
        return (int) ((valueWidth * value + seekBar.getPaddingLeft()) - seekBar.getThumbOffset());
    }

    private void layoutLabels() {
        int centerX = valueToX(initialProgress);

        int bottomY = bottomLabel.getHeight();
        // Adding half the icon width centers the label on the icon, whose left edge sits at
        // centerX. Example: centerX 372, label width 60 and icon width 32 give 372 − 30 + 16 =
        // 358. The label is placed one of its own heights from the top, and its sizes read 0
        // before its first layout.
        int bottomX = centerX - (bottomLabel.getWidth() / 2) + (iconView.getMeasuredWidth() / 2);
        bottomLabel.layout(bottomX, bottomY, bottomX + bottomLabel.getMeasuredWidth(),
                           bottomY + bottomLabel.getMeasuredHeight());

        centerX = valueToX(labelValue);
        int topX = centerX - (topLabel.getWidth() / 2) + (iconView.getMeasuredWidth() / 2);
        topLabel.layout(topX, 0, topX + topLabel.getMeasuredWidth(), topLabel.getMeasuredHeight());
    }
}
