/*
 * Shows the hours and minutes left until a match time in a TextView, refreshed once a second
 * through a Handler on the context's main looper. Each tick redraws and posts the next tick while
 * the match is still ahead. The constructor draws once without ticking; resume starts the ticks
 * and pause cancels the pending one.
 */
package com.pridarix.up.duel;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class CountdownClock {

    private static final String TAG = "DuelCountdownClock";

    private final Handler handler;
    private final TextView countdownText;
    private final DateTime matchTime;
    /**
     * True while ticking is stopped; it starts as true, and scheduleNextTick posts only when it is
     * false.
     */
    private boolean running = true;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            refreshNow();
        }
    };

    public CountdownClock(Context ctx, DateTime matchTime, TextView countdownText) {
        this.handler = new Handler(ctx.getMainLooper());
        this.matchTime = matchTime;
        this.countdownText = countdownText;

        refreshNow();
    }

    public void resume() {
        if (running) {
            running = false;
            refreshNow();
        }
    }

    public void pause() {
        running = true;
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * Pauses the clock and shows the time remaining as of the given time in seconds.
     */
    public void setMatchTime(long time) {
        // Pausing first keeps the given time on screen, because no tick is pending and none is
        // posted.
        pause();
        updateText(new DateTime(time * 1000L));
    }

    private void scheduleNextTick() {
        if (!running) {
            handler.postDelayed(tickRunnable, 1000L);
        }
    }

    private void refreshNow() {
        updateText(DateTime.now());
    }

    private void updateText(DateTime now) {

        String timeStr;
        String hours, mins;

        if (now.isBefore(matchTime)) {
            int nHrs = Math.abs(Hours.hoursBetween(now, matchTime).getHours());
            // Hours hold the whole hours and minutes the remainder. With 1 h 5 min 30 s left, nHrs
            // is 1 and nMins is 65 % 60 = 5, shown as 01:05.
            int nMins =  Math.abs(Minutes.minutesBetween(now, matchTime).getMinutes()) % 60;
            int nSecs =  Math.abs(Seconds.secondsBetween(now, matchTime).getSeconds()) % 60;

            hours = String.format("%02d",nHrs);
            mins = String.format("%02d",nMins);

            scheduleNextTick();
        } else {
            JBLog.debug(TAG, "This match is relativeTime closed!");
            hours = "00";
            mins = "00";
        }

        timeStr = hours + ":" + mins;


        if (!timeStr.equals(countdownText.getText())) {
            // only update text if it changed
            countdownText.setText(timeStr);
        }
    }
}
