/*
 * Snapshots a view's drawing cache, scales it down, blurs it with RenderScript and shows the
 * result in a target view. An ImageView receives it as its image, and any other view receives it
 * as its background. Each instance creates its own RenderScript context, and release destroys it,
 * so release must come after the last blurInto. clearBlur removes the image or makes the
 * background transparent.
 */
package com.pridarix.up.duel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.renderscript.RenderScript;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.utils.ImageUtils;

public class ScreenBlurrer {
    private static final String logTag = ScreenBlurrer.class.getSimpleName();

    private Context context;
    private RenderScript renderScript;
    private View targetView;

    public ScreenBlurrer(Activity activity) {
        // The application context is kept, not the Activity, and the captured view is the first
        // child of the window's content frame.
        this(activity.getWindow(), activity.getApplicationContext());
    }

    public ScreenBlurrer(Window window, Context c) {
        this(((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0), c);
    }

    public ScreenBlurrer(View target, Context c) {
        this.context = c;
        this.targetView = target;
        // The RenderScript context is created once per instance and reused by every blurInto until
        // release is called.
        this.renderScript = RenderScript.create(context);
    }

    public void blurInto(View viewToFill) {
        // The snapshot is already scaled down before the single blur pass below.
        Bitmap sentBitmap = captureBlurredBitmap();

        Bitmap blurredBitmap = ImageUtils.blurBitmapTimes(
                renderScript, sentBitmap, 1);

        if (viewToFill instanceof ImageView) {
            JBLog.debug(logTag, "Applying blurred image to an imageview.");
            ((ImageView) viewToFill).setImageBitmap(blurredBitmap);
        } else {
            JBLog.debug(logTag, "Applying blurred image as a background.");

            // API 16 and above use setBackground; older devices fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                viewToFill.setBackground(new BitmapDrawable(context.getResources(), blurredBitmap));
            } else {
                viewToFill.setBackgroundDrawable(new BitmapDrawable(context.getResources(), blurredBitmap));
            }
        }
    }

    private Bitmap captureBlurredBitmap() {
        targetView.setDrawingCacheEnabled(true);
        targetView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);

        targetView.buildDrawingCache(true);
        // The cache is taken at the view's current size; for example, 1080 by 1920 is scaled below
        // to 180 by 320, with integer division truncating.
        Bitmap sentBitmap = targetView.getDrawingCache(true);

        // Downscale to 1/6 before blurring.
        sentBitmap = Bitmap.createScaledBitmap(
                sentBitmap, sentBitmap.getWidth() / 6, sentBitmap.getHeight() / 6, true);

        Canvas canvas = new Canvas(sentBitmap);

        // The drawing cache is turned off again only after the scaled copy exists, because the
        // blur works on that copy.
        targetView.setDrawingCacheEnabled(false);
        return sentBitmap;
    }

    /**
     * The context is nulled after being destroyed, so any blurInto after this point has no
     * RenderScript to use.
     */
    public void release() {
        renderScript.destroy();
        renderScript = null;
    }

    public void clearBlur(View viewToFill) {
        // This mirrors blurInto: an ImageView loses its image, and any other view gets a
        // transparent background color in place of the blurred drawable.
        if (viewToFill instanceof ImageView) {
            ((ImageView) viewToFill).setImageBitmap(null);
        } else {
            viewToFill.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Draws a view at its full current size into a new ARGB_8888 bitmap. The view must already be
     * laid out, because createBitmap rejects a width or height of zero.
     */
    class Screenshot
    {
        private final View view;

        public Screenshot(View view) {
            this.view = view;
        }

        public Screenshot(Activity activity) {
            this.view = activity.findViewById(android.R.id.content).getRootView();
        }

        public Bitmap capture() {
            Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);

            view.draw(canvas);

            return image;
        }
    }
}
