/*
 * Sizes an image view so its height always follows its measured width at a fixed 3.6:1 ratio.
 * Static helpers convert between dp and pixels, and record the screen size in shared static
 * fields.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

public class JBImageView extends AppCompatImageView {

    public static final float DEFAULT_SCALE = 2f;
    public static final float ASPECT_RATIO = 3.6f;          // image aspect ratio (w/h)

    private static int screenWidth, screenHeight;

    public JBImageView(Context context) {
        super(context);
    }

    public JBImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JBImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The height always follows the measured width at a fixed aspect ratio
        int measuredWidth = getMeasuredWidth();
        // A measured width of 720 px gives a height of 720 / 3.6 = 200 px. Whatever height the
        // parent offered is replaced.
        setMeasuredDimension(measuredWidth, toScaledInt(ASPECT_RATIO, measuredWidth));
    }

    /**
     * Divides rather than multiplies, and the cast truncates toward zero, so 100 / 3.6 = 27.7
     * gives 27.
     */
    public static int toScaledInt(float scale, int value) {
        return (int)(value / scale);
    }


    /**
     * Scales by densityDpi over the 160 dpi baseline; at 320 dpi, 10 dp becomes 20 px.
     */
    public static float dpToPx(final Context context, final float dp) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }


    public static float pxToDp(final Context context, final float px) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }


    /**
     * Writes the display size into the static fields, so the last call wins for every instance.
     */
    public static void updateScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

}
