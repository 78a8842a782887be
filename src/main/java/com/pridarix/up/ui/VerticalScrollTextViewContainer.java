/*
 * Displays a number of two or three digits as three TextViews that each scroll vertically to the
 * line for one digit. setValue splits the value into digits, decides which columns changed, and
 * starts an AutoScrollAsyncTask for each changed column on the shared thread pool. Each task waits
 * in the background until its text is laid out, then posts small scrollBy steps to the UI thread
 * through the activity until it reaches the target line's offset. The tasks share scrollDelay,
 * cachedLineHeight, layoutPending and scrolling with the container, and onFinishInflate must look
 * up the views before any setValue call.
 */
package com.pridarix.up.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget that displays a 2 or 3 digit number.
 * 
 * It will auto scroll up to the correct digit when its value is changed
 * 
 */
public class VerticalScrollTextViewContainer extends LinearLayout
{
    private TextView hundredsView;
    private TextView tensView;
    private TextView onesView;
    private Activity activity;
    /**
     * Pause in milliseconds between scroll steps; setScrollDelay maps values of zero or less to
     * 65.
     */
    private long scrollDelay;

    private int stepSize;

    private int onesDigit = 0;
    private int tensDigit = 0;
    private int hundredsDigit = 0;
    private int lastValue;

    /**
     * Shared by all tasks: it starts true and is cleared by the first task whose text has lines,
     * after which no task waits for layout.
     */
    private boolean layoutPending = true;
    private boolean scrolling = false;

    private int spareCounter = 0;
    private int value = 0;

    /**
     * True from onFinishInflate until the first setValue, which then treats both lower columns as
     * changed.
     */
    private boolean initialized = false;
    /**
     * Line height cached by the first scroll step on the UI thread and reused by every later task.
     */
    private int cachedLineHeight = 0;

    private boolean hundredsChanged = false;
    private boolean tensChanged = false;
    private boolean onesChanged = false;

    public VerticalScrollTextViewContainer(Context context)
    {
        super(context);
        inflateLayout(context);
    }

    public VerticalScrollTextViewContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout(context);
    }

    public VerticalScrollTextViewContainer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    public VerticalScrollTextViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    private void startScrolling()
    {
        setScrollDelay(65);
        setStepSize(1);
    }

    public void setScrollDelay(long delay)
    {
        // Zero or negative falls back to the 65 ms default.
        if (delay <= 0)
        {
            this.scrollDelay = 65;
        }
        else
        {
            this.scrollDelay = delay;
        }
    }

    public void setStepSize(int stepwise)
    {
        // Clamped to at least 1.
        if (stepwise < 1)
        {
            this.stepSize = 1;
        }
        else
        {
            this.stepSize = stepwise;
        }
    }

    private void inflateLayout(Context context)
    {
        // The context must be an Activity, since the tasks post their steps through runOnUiThread;
        // any other context fails this cast.
        activity = (Activity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ic, this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        hundredsView = (TextView) findViewById(R.id.acM);
        tensView = (TextView) findViewById(R.id.acN);
        onesView = (TextView) findViewById(R.id.acO);
        initialized = true;
        // Applies the default 65 ms delay and a step size of 1.
        startScrolling();
    }

    public void runScrollTask(AutoScrollAsyncTask task)
    {
        // The thread pool lets the columns' tasks run at the same time instead of one after
        // another on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setValue(int value)
    {
        // Repeating the current value does nothing. Values outside 10 to 999 leave the previous
        // digits in place, because splitDigits returns early for them.
        if (this.value != value)
        {
            //step 1
            splitDigits(value);

            //step 2
            if (hundredsDigit != -1)
            {
                // hundredsDigit is -1 only for two-digit values, so every three-digit value
                // scrolls the hundreds column again.
                hundredsChanged = true;
            }

            // Compares with the old value's digits. A missing old digit counts as changed.
            if (!initialized)
            {
                // Rebuilds the previous value's digits the same way, and a missing digit becomes
                // -1 so it never matches. Example: going from 42 to 47 compares old 2 and 4 with
                // new 7 and 4, so only the ones column scrolls.
                List<Integer> digits = new ArrayList<Integer>();
                int oldValue = this.value;
                while (oldValue > 0)
                {
                    digits.add(oldValue % 10);
                    oldValue /= 10;
                }

                int tensDigit = digits.size() > 1 ? digits.get(1) : -1;
                int onesDigit = digits.size() > 0 ? digits.get(0) : -1;

                if (tensDigit != this.tensDigit)
                {
                    tensChanged = true;
                }

                if (onesDigit != this.onesDigit)
                {
                    onesChanged = true;
                }
            }
            else
            {
                // The first call after inflation scrolls both lower columns whatever the old value
                // was.
                tensChanged = true;
                onesChanged = true;
                initialized = false;
            }

            //step 3
            if (hundredsChanged)
            {
                hundredsView.setVisibility(VISIBLE);
                AutoScrollAsyncTask asyncTask = new AutoScrollAsyncTask(hundredsView, hundredsDigit);
                runScrollTask(asyncTask);
            }
            else
            {
                // Reached only for two-digit values, since every three-digit value sets
                // hundredsChanged.
                hundredsView.setVisibility(GONE);
            }

            if (tensChanged)
            {
                AutoScrollAsyncTask asyncTask = new AutoScrollAsyncTask(tensView, tensDigit);

                runScrollTask(asyncTask);
            }

            if (onesChanged)
            {
                AutoScrollAsyncTask asyncTask = new AutoScrollAsyncTask(onesView, onesDigit);
                runScrollTask(asyncTask);
            }

            // The flags are reset so that the next call works them out afresh.
            hundredsChanged = false;
            tensChanged = false;
            onesChanged = false;

            this.value = value;
        }
    }

    /**
     * Collects digits least significant first; for example, 257 gives 7, 5, 2, so onesDigit is 7,
     * tensDigit 5 and hundredsDigit 2 - 1 = 1. Zero, negatives and values with one digit or more
     * than three return before anything changes.
     */
    private void splitDigits(int value)
    {
        List<Integer> digits = new ArrayList<Integer>();
        int currentValue = value;
        while (currentValue > 0)
        {
            digits.add(currentValue % 10);
            currentValue /= 10;
        }

        int size = digits.size();
        if (size < 2 || size > 3)
        {
            return;
        }
        onesDigit = digits.get(0);
        tensDigit = digits.get(1);

        if (size == 2) hundredsDigit = -1;
        else if (size == 3) hundredsDigit = digits.get(2) - 1;
        if (size <= 2)
        {
            hundredsView.setVisibility(GONE);
        }
        else hundredsView.setVisibility(VISIBLE);
    }

    /**
     * Scrolls one TextView down to the offset of targetLine lines, looping in doInBackground and
     * posting each step to the UI thread.
     */
    public class AutoScrollAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private final TextView textView;
        private final int targetLine;
        /**
         * One third of a line per step, so each line takes three steps.
         */
        private int  scrollStep;
        private int totalScrolled = 0;
        /**
         * Scroll offset past the last line, set on the UI thread once the text has lines; a step
         * at or beyond it wraps the view back to 0.
         */
        private int maxScrollY;
        private int pauseCount = 0;
        private boolean finished = false;
        private boolean paused = false;
        private boolean reachedTarget = false;
        private int lineHeight;

        public AutoScrollAsyncTask(TextView v, int targetLine)
        {
            this.textView = v;
            this.targetLine = targetLine;
            lineHeight = textView.getLineHeight();
            scrollStep = lineHeight / 3;
        }

        protected Void scrollInBackground(Void... params)
        {
            // waitForLayout only posts its check and returns the current flag, so this loop polls
            // once a second until a posted check has cleared layoutPending.
            while (waitForLayout())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            while (!finished)
            {
                if (!paused)
                {
                    reachedTarget = false;
                }
                while (!reachedTarget && !finished && !paused)
                {
                    try
                    {
                        // Each pass sleeps and then posts one step; the loop stops once a posted
                        // step has set reachedTarget or finished.
                        Thread.sleep(scrollDelay);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The first step of any task caches the line height and recomputes the
                            // step from it.
                            if (cachedLineHeight == 0)
                            {
                                cachedLineHeight = textView.getLineHeight();
                                scrollStep = cachedLineHeight / 3;
                            }
                            final int targetY = cachedLineHeight * targetLine;
                            if (targetY <= totalScrolled)
                            {
                                if(targetY <= totalScrolled)
                                {
                                    reachedTarget = true;
                                    scrolling = false;
                                    // Snaps exactly onto the target line, since totalScrolled can
                                    // overshoot it.
                                    textView.scrollTo(0, targetY);
                                    finished = true;
                                }
                                
                            }
                            else
                            {
                                if (textView.getScrollY() >= maxScrollY)
                                {
                                    // Wraps to the top; totalScrolled does not grow on this step.
                                    textView.scrollTo(0, 0);
                                }
                                else
                                {
                                    textView.scrollBy(0, scrollStep);
                                    if (totalScrolled == 0)
                                    {
                                        totalScrolled = scrollStep;
                                    }
                                    else
                                    {
                                        totalScrolled += scrollStep;
                                    }
                                }
                                textView.invalidate();
                            }
                        }
                    });
                }
            }
            return null;
        }

        private boolean waitForLayout()
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (textView.getLineCount() > 0)
                    {
                        int lineHeight = textView.getLineHeight();
                        int lineCount = textView.getLineCount();
                        maxScrollY = lineHeight * lineCount;
                        layoutPending = false;
                    }
                }
            });
            return layoutPending;
        }


        @Override
        protected Void doInBackground(Void... params)
        {
            return scrollInBackground(params);
        }
    }

}
