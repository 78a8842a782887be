/*
 * Restarts the sampler's KeepAlive on a received broadcast when none exists or the current one has
 * stopped running.
 */
package galmerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SensorRestartReceiver extends BroadcastReceiver
{
    final AccelerometerSampler tracker;
    
    SensorRestartReceiver(AccelerometerSampler t)
    {
        this.tracker = t;
    }
    
    @Override public void onReceive(Context context, Intent intent)
    {
        // The intent is not inspected, so every broadcast triggers this check.
        if((tracker.keepAlive == null) || (!tracker.keepAlive.isRunning()))
        {
            tracker.keepAlive = tracker.new KeepAlive();
            tracker.keepAlive.start();
        }
    }
}
