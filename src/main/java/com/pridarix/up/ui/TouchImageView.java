/*
 * Shows a bitmap that the user can pan with one finger and pinch-zoom with two, under a fixed
 * square crop box as wide as the view and centred vertically, with the strips above and below it
 * darkened. onLayout rebuilds the box and mask rectangles and refits the image, which also sets
 * the zoom floor to the fit scale. onTouch edits the shared matrix and starts each gesture from
 * the copy kept in savedMatrix, while mode records whether a move pans, zooms or does nothing.
 * getCroppedBitmap renders the image through the current matrix into a bitmap the size of the box,
 * so it needs a layout pass and a bitmap set first.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pridarix.framework.utils.JBLog;

public class TouchImageView extends AppCompatImageView implements View.OnTouchListener {

    private static final String TAG = "com.pridarix.up.eat.TouchImageView";

    // We can be in one of these 3 states
    static final int MODE_NONE = 0;
    static final int MODE_DRAG = 1;
    static final int MODE_ZOOM = 2;

    /**
     * Zoom ceiling for pinches; minScale is overwritten with the fit scale whenever a bitmap is
     * laid out.
     */
    private float maxScale = 4f;
    private float minScale = 0.25f;

    // These matrices will be used to move and zoom image
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken at the start of a gesture; each move rebuilds matrix from it, so
     * offsets and scale ratios are measured from the gesture start and do not pile up event by
     * event.
     */
    Matrix savedMatrix = new Matrix();

    Bitmap bitmap;

    Paint paint = new Paint();
    Rect cropRect = null;

    int mode = MODE_NONE;

    /**
     * Scratch buffer for Matrix.getValues, reused so a zoom move does not allocate.
     */
    private float[] matrixValues = new float[9];

    // Remember some things for zooming
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; each zoom move divides the current spacing by it.
     */
    float oldDist = 1f;

    Context context;
    Rect topMaskRect;
    Rect bottomMaskRect;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;

        // Matrix for the bitmap
        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);

        setScaleType(ScaleType.MATRIX); // Scale type

        // Color of the drawn rectangle
        paint.setColor(0xffbbbbbb);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        setOnTouchListener(this);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Draw box rect
        canvas.drawRect(cropRect, paint);
        // Darken the areas below and above the box
        canvas.clipRect(bottomMaskRect, Region.Op.REPLACE);
        canvas.drawARGB(0xa0, 0x00, 0x00, 0x00);

        canvas.clipRect(topMaskRect, Region.Op.REPLACE);
        canvas.drawARGB(0xa0, 0x00, 0x00, 0x00);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        // Square box as wide as the view, centred vertically
        int diff = (height - width) / 2;
        cropRect = new Rect(0, diff, 0 + width, diff + width);
        topMaskRect = new Rect(0, 0, 0 + width, diff - 1);
        bottomMaskRect = new Rect(0, diff + width + 1, 0 + width, height);

        fitImageToView(width, height);
        JBLog.debug(TAG, "onLayout -- Width :" + width + " Height :" + height);
    }

    /**
     * Keeps the bitmap for fitting and cropping; the fit is applied only on the next onLayout.
     */
    public void setBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
    }

    /**
     * Scales the bitmap to fill one dimension of the view and centres it. Both ratios use integer
     * division, so a bitmap larger than the view in both directions gives 0 for each and the width
     * branch is taken. For example, a 2000x1500 bitmap in a 1080x1920 view gets scale 0.54, is
     * drawn at 1080x810, and dy of 1110 centres it 555 px down.
     */
    private void fitImageToView(int width, int height) {
        if (bitmap != null) {
            float scale;
            final int widthScale = width / bitmap.getWidth();
            final int heightScale = height / bitmap.getHeight();
            if (heightScale >= widthScale) {
                scale = width / (float) bitmap.getWidth();
            } else {
                scale = height / (float) bitmap.getHeight();
            }

            // The fit scale becomes the pinch floor, so the user cannot zoom out below it.
            minScale = scale;

            float initScale = scale;

            // Create ZOOM matrix first
            savedMatrix.set(matrix);
            matrix.set(savedMatrix);
            // setScale replaces the whole matrix and scales about midPoint, which stays at 0,0
            // until a pinch has set it.
            matrix.setScale(initScale, initScale, midPoint.x, midPoint.y);
            setImageMatrix(matrix);

            float dy = height - (bitmap.getHeight() * initScale);
            float dx = width - (bitmap.getWidth() * initScale);

            // Create DRAG matrix
            savedMatrix.set(matrix);
            matrix.set(savedMatrix);
            // Half of the leftover space on each axis centres the scaled bitmap.
            matrix.postTranslate(dx / 2, dy / 2);
            setImageMatrix(matrix);
        }
    }

    /**
     * Writes the action name, the pointer id for pointer-down and pointer-up events, and each
     * pointer's id and position to the debug log.
     */
    private void logTouchEvent(MotionEvent event) {
        // Helper method to handle logging events
        String[] names = {"DOWN", "UP", "MOVE", "CANCEL",
                "OUTSIDE", "POINTER_DOWN", "POINTER_UP",
                "7?", "8?", "9?"};
        StringBuilder sb = new StringBuilder();
        int a = event.getAction();
        // The mask strips the pointer-index bits, so the low action code can index names.
        int action = a & MotionEvent.ACTION_MASK;

        sb.append("event ACTION_").append(names[action]);
        if (action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(a >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i));
            sb.append(")=").append((int) event.getX(i));
            sb.append(",").append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";");
        }
        sb.append("]");
        JBLog.debug(TAG, sb.toString());
    }

    /**
     * Determine the space between the first two fingers
     */
    private float getFingerSpacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Return the part of the image inside the cropRect.
     * The image is resampled to a bitmap of the same size as cropRect
     */
    public Bitmap getCroppedBitmap() {
        Paint paint = new Paint();
        // Filtering smooths the resampling when the matrix scales the bitmap.
        paint.setFilterBitmap(true);
        Bitmap retVal = Bitmap.createBitmap(cropRect.width(),
                cropRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retVal);

        // Working on a copy leaves the on-screen matrix untouched. Shifting up by cropRect.top
        // maps the box's top-left corner to 0,0 of the output, and no x shift is needed because
        // the box always starts at x = 0.
        Matrix matrix = new Matrix(this.matrix);
        matrix.postTranslate(0, -cropRect.top);

        canvas.drawBitmap(bitmap,
                matrix,
                paint);

        return retVal;
    }

    @Override
    public boolean onTouch(View v, MotionEvent rawEvent) {
        MotionEvent event = rawEvent;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts by snapshotting the matrix and the touch point, and later
                // moves are measured from both.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());

                JBLog.debug(TAG, "mode=DRAG");
                mode = MODE_DRAG;
                break;

            case MotionEvent.ACTION_UP:
                // Take care of single touch click

                int x = (int) Math.abs(event.getX() - startPoint.x);
                int y = (int) Math.abs(event.getY() - startPoint.y);
                if (x < 8 && y < 8) {
                    performClick();
                }
                // fall through: lifting the last finger also ends the current mode

            case MotionEvent.ACTION_POINTER_UP:
                // After any finger lifts, mode is NONE, so a remaining finger neither pans nor
                // zooms until the next ACTION_DOWN.
                mode = MODE_NONE;
                JBLog.debug(TAG, "mode=NONE");
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = getFingerSpacing(event);
                JBLog.debug(TAG, "oldDist=" + oldDist);
                // Pinches whose fingers are 10 px apart or less are ignored; a tiny oldDist would
                // turn small finger movements into large scale ratios.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    mode = MODE_ZOOM;
                    JBLog.debug(TAG, "mode=ZOOM");
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    matrix.set(savedMatrix);
                    // The offset is the whole distance from startPoint, applied to the snapshot,
                    // not an increment per event.
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (mode == MODE_ZOOM) {
                    float newDist = getFingerSpacing(event);

                    JBLog.debug(TAG, "newDist=" + newDist);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Example: oldDist 100 and newDist 300 give 3. With MSCALE_X at 2 the
                        // product 6 exceeds maxScale 4, so scale becomes 4 / 2 = 2 and the
                        // resulting zoom is exactly 4.
                        float scale = newDist / oldDist;
                        matrix.getValues(matrixValues);
                        // Reads the x scale from the snapshot and treats it as the uniform zoom,
                        // which holds because only equal x and y scales and translations are
                        // applied.
                        float currentScale = matrixValues[Matrix.MSCALE_X];

                        // check constraints
                        if (scale * currentScale > maxScale) {
                            scale = maxScale / currentScale;
                        } else if (scale * currentScale < minScale) {
                            scale = minScale / currentScale;
                        }

                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }

        // Applied after every event so the view redraws with the current matrix; returning true
        // keeps the rest of the gesture coming to this listener.
        setImageMatrix(matrix);
        return true; // indicate event was handled
    }
}
