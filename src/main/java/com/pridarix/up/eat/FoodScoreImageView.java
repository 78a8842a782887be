package com.pridarix.up.eat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pridarix.up.R;

/**
 * a specialized image view that has a percentage for indicating how much of the image should be static color
 * use setFill to change what this view displays
 */
public class FoodScoreImageView extends AppCompatImageView {

    private int fillPercent;
    private boolean showFill;

    public FoodScoreImageView(Context context) {
        super(context);
    }

    public FoodScoreImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoodScoreImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only stores the values; the band is drawn on the next onDraw.
     */
    public void setFill(boolean showFill, int percent) {
        this.showFill = showFill;
        this.fillPercent = percent;
    }

    /**
     * Fills a band from the top edge down over the drawn image. With height 200 and fillPercent
     * 30, top is 60, so rows 0 to 60 are covered.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showFill) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // Uses the measured height, so the fill is a share of the view's full height, not of
            // the image bounds.
            int height = getMeasuredHeight();
            int top = (fillPercent * height) / 100;
            paint.setColor(getResources().getColor(R.color.cv));

            canvas.drawRect(0, 0, getWidth(), top, paint);
        }
    }
}
