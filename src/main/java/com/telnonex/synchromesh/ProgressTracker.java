/*
 * Turns accumulated work units into a whole percentage of a total and calls the listener only when
 * that percentage changes; the no-argument form uses a total of 100 and no listener.
 */
package com.telnonex.synchromesh;

import com.telnonex.support.Logger;

public class ProgressTracker {
    private static final Logger log = Logger.forClass(ProgressTracker.class);

    public interface ProgressListener {
        void onProgress(int percent);
    }
    private ProgressListener listener;
    private int percent;
    private final int total;
    private int accumulated;
    
    public ProgressTracker(int total, ProgressListener listener) {
        this.total = total;
        this.listener = listener;
    }
    
    public ProgressTracker() {
        this.total = 100;
        this.listener = null;
    }
    
    public void reset() {
        // Setting percent to 1 first makes the following update to 0 always reach the listener.
        percent = 1;
        accumulated = 0;
        updatePercent(0);
    }
    
    public void complete() {
        updatePercent(100);
    }

    public void addProgress(int x) {
      accumulated += x;
      // Integer division truncates: total 200 after adds of 50 and 30 gives 8000/200 = 40; a total
      // of zero makes this throw ArithmeticException.
      int p = (accumulated*100);
      updatePercent(p/total);
    }

    private void updatePercent(int p) {
        if (percent != p) {
            if (listener != null) listener.onProgress(p);
            percent = p;
        }
    }
}
