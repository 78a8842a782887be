/*
 * Draws an intensity meter as a background image with a fill image stacked on top, clipped from
 * the bottom so only part of it shows. setIntensity chooses both images by intensity, then
 * computeBounds scans the fill bitmap for its rows with visible pixels. Those rows are stored in
 * fields and read by computeLevel, which turns a level into a clip amount.
 */
package com.pridarix.up.move;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridarix.up.R;
import com.pridarix.up.utils.ActivityUtil;

public class WorkoutIntensityMeterView extends RelativeLayout {


    private static final String TAG = "armstrong." + WorkoutIntensityMeterView.class.getSimpleName();
    private ImageView backgroundView;
    private ImageView levelView;
    /**
     * Row bounds of the fill's visible pixels and the bitmap height, written by computeBounds and
     * read by computeLevel.
     */
    int topBound = 0;
    int bottomBound = 0;
    int heightPixels = 0;


    public WorkoutIntensityMeterView(Context context) {
        super(context);
        init();
    }

    public WorkoutIntensityMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WorkoutIntensityMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        backgroundView = new ImageView(getContext());
        backgroundView.setImageResource(R.drawable.intensity_meter_background);
        // The background is added first, so the level view added next draws above it.
        addView(backgroundView);

        levelView = new ImageView(getContext());
        addView(levelView);

        Drawable d = getResources().getDrawable(R.drawable.intensity_meter_fill);

        ClipDrawable dd = new ClipDrawable(d, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        // A level of 100 out of ClipDrawable's 10000 shows the bottom 1% of the fill until
        // setIntensity runs.
        dd.setLevel(100);
        levelView.setImageDrawable(dd);
    }

    public void setIntensity(Integer intensity, Integer level) {

        // A null intensity falls back to 0 and a null level to 1.
        if (intensity == null)
            intensity = 0;
        if (level == null)
            level = 1;

        int resId = ActivityUtil.getSubTypeStateIconRes(intensity, false);
        backgroundView.setImageResource(resId);

        // The same icon lookup is called with false for the background and true for the fill.
        Drawable d = getResources().getDrawable(ActivityUtil.getSubTypeStateIconRes(intensity, true));
        // Bounds must be computed before computeLevel, which reads the fields it sets.
        computeBounds(d);
        ClipDrawable dd = new ClipDrawable(d, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        levelView.setImageDrawable(dd);
        // The level is applied after the drawable is set on the view; invalidateSelf then requests
        // a redraw.
        dd.setLevel(computeLevel(level));
        dd.invalidateSelf();
    }

    private void computeBounds(Drawable drawable) {
        // Requires the fill resource to be a BitmapDrawable, otherwise the cast throws.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = bitmap.getWidth();
        heightPixels = bitmap.getHeight();

        for (int y = 0; y < heightPixels; y++) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);
                if (Color.alpha(color) > 0) {
                    topBound = y;
                    break;
                }
            }
        }
        for (int y = heightPixels-1; y > 0; y--) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);
                if (Color.alpha(color) > 0) {
                    bottomBound = y;
                    break;
                }
            }

        }
        // Ensures topBound is not above bottomBound before computeLevel takes their difference.
        if (topBound > bottomBound) {
            int temp = bottomBound;
            bottomBound = topBound;
            topBound = temp;
        }

    }

    /**
     *
     * @param level the intensity level
     * @return level for clip filter in range of 0-10000
     */
    private int computeLevel(int level) {
        // Splits the visible span into five slices and adds the transparent gap below it. For
        // example, with height 100, topBound 10 and bottomBound 90, slice is 16 and offset 10, so
        // level 3 gives (48 + 10) * 10000 / 100 = 5800, showing the bottom 58%.
        int slice = (bottomBound - topBound)/5;
        int offset = heightPixels - bottomBound;
        return ((slice *level + offset) * 10000)/heightPixels;

    }


}
