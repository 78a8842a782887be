/*
 * Runs a started service that floats a bug icon in its own system-alert window at the bottom-left
 * of the screen for as long as the service lives. A touch down on the icon opens BugDialogFragment
 * over the activity the application reports as current. onDestroy removes the icon window, so the
 * window's lifetime follows the service.
 */
package com.pridarix.up;

import android.app.FragmentTransaction;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TableLayout;

public class DebugService extends Service {

    /**
     * Set to null after onDestroy removes it from the window manager.
     */
    BugIcon bugIcon;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bugIcon = new BugIcon(this);
        bugIcon.setLayoutParams(new TableLayout.LayoutParams(32, 32));//values in pixels
        // 40dp in pixels, for example 80px at density 2, used for both the window's width and
        // height.
        int bugButtonDimens = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        // Not focusable, so key input stays with the app beneath. Not touch modal, so touches
        // outside the icon reach the windows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(bugButtonDimens, bugButtonDimens, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        WindowManager wm = ((WindowManager) getSystemService(WINDOW_SERVICE));
        wm.addView(bugIcon, params);
    }

    class BugIcon extends AppCompatImageView
    {
        public BugIcon(Context context) {
            super(context);
            setImageResource(R.drawable.CZ);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Only a down event inside the bounds tested here opens the dialog. Every event
            // returns true, so the icon consumes every touch it receives.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(event.getX() > getX() && event.getX() < (getX() + getWidth()) && event.getY() > getY() && event.getY() < (getY() + getHeight())) {
                    //Show bug dialog
                    FragmentTransaction ft = ArmstrongApplication.getInstance().getCurrentActivity().getFragmentManager().beginTransaction();
                    BugDialogFragment bugDialogFragment = new BugDialogFragment();
                    bugDialogFragment.show(ft, "BugDialog");
                }

            }
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check prevents removing the view twice or removing one that was never added.
        if(bugIcon != null) {
            WindowManager wm = ((WindowManager) getSystemService(WINDOW_SERVICE));
            wm.removeView(bugIcon);
            bugIcon = null;
        }
    }
}
