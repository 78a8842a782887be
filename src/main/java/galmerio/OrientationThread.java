/*
 * Receives raw orientation-sensor readings and averages each of the three values over a sliding
 * window of the last eight readings. Each averaged reading goes out as an EventPacket through
 * deposit to the ConsumerThread base, and process passes packets on to the MotionTracker2
 * listener. init must run before start or stop, since it obtains the SensorManager. start picks a
 * delay for the requested period, clears the window and registers; stop unregisters. No packet is
 * produced until eight readings have filled the ring.
 */
package galmerio;

import android.hardware.SensorListener;
import android.hardware.SensorManager;

import com.telnonex.support.AppContext;
import com.telnonex.support.ConsumerThread;

class OrientationThread extends ConsumerThread implements SensorListener {
    private SensorManager sensorManager;

    private long lastTimestamp;

    /**
     * Slot whose reading drops out of the sums next; once the ring is filled, it moves in step
     * with ringIndex.
     */
    private int oldestIndex;

    /**
     * Counts readings until the ring holds eight, after which filled is set and packets begin.
     */
    private int fillCount;

    private int ringIndex;

    private boolean filled;

    /**
     * Running sums of the window per value; sumX holds values[0], the azimuth.
     */
    private float sumX;

    private float sumY;

    private float sumZ;

    private float lastAzimuth;

    /**
     * Readings remaining during which the azimuth average uses the wrap-corrected path.
     */
    private int cooldown;

    private final float[] zHistory = new float[8];

    private final float[] yHistory = new float[8];

    private final float[] xHistory = new float[8];

    private final MotionTracker2 listener;

    private int sampleRate = 25;

    OrientationThread(MotionTracker2 listener) {
        super(false, 4, null);
        this.listener = listener;
    }

    void init(String name) {
        sensorManager = AppContext.getSensorManager();
    }

    void stop() {
        sensorManager.unregisterListener(this, SensorManager.SENSOR_ORIENTATION_RAW);
    }

    @Override
    protected void process(Object e, int sequence) {
        listener.deposit((EventPacket) e);
    }

    void start(int period) {
        int rate;
        // Unregistering first lets a repeated start change the delay and restart the window.
        sensorManager.unregisterListener(this, SensorManager.SENSOR_ORIENTATION_RAW);
        // Only the three exact period values map to faster delays; any other value falls back to
        // SENSOR_DELAY_NORMAL.
        switch (period) {
            case 5000:
                rate = SensorManager.SENSOR_DELAY_FASTEST;
                break;
            case 25000:
                rate = SensorManager.SENSOR_DELAY_GAME;
                break;
            case 100000:
                rate = SensorManager.SENSOR_DELAY_UI;
                break;
            default:
                rate = SensorManager.SENSOR_DELAY_NORMAL;
                break;
        }

        sumX = 0;
        sumY = 0;
        sumZ = 0;
        oldestIndex = 0;
        fillCount = 0;
        ringIndex = 0;
        filled = false;
        sensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION_RAW, rate);
    }

    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(int sensor, float[] values) {
        long now = System.currentTimeMillis();
        if (lastTimestamp == 0) {
            lastTimestamp = now;
        }
        // The cast applies before the multiply, so this is milliseconds since the previous reading
        // times 1000; the first reading yields 0.
        int delta = (int) (now - lastTimestamp) * 1000;
        lastTimestamp = now;
        // The new reading is added before the oldest is subtracted, so after the subtraction the
        // sums cover the current reading plus the seven most recent stored ones.
        sumZ += values[2];
        sumY += values[1];
        sumX += values[0];
        if (filled) {
            sumZ -= zHistory[oldestIndex];
            sumY -= yHistory[oldestIndex];
            sumX -= xHistory[oldestIndex];
            if (++oldestIndex == 8) {
                oldestIndex = 0;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            // A jump of more than 270 between consecutive azimuths is treated as a crossing of
            // 0/360. It arms eight readings of corrected averaging, enough to flush the whole
            // window.
            if (Math.abs(values[0] - lastAzimuth) > 270) {
                cooldown = 8;
            }
            float sum = sumX;
            if (cooldown != 0) {
                // azimuth wrapped around 0/360: average with large angles shifted below zero
                sum = 0;
                for (int i = 0; i < 8; i++) {
                    // The slot at ringIndex still holds the reading being dropped, so the current
                    // value stands in for it.
                    float v = i == ringIndex ? values[0] : xHistory[i];
                    if (v > 45) {
                        v -= 360;
                    }
                    sum += v;
                }
            }
            float avg = sum / 8;
            // Example: six readings at 350 and two at 10 shift to (-60 + 20) / 8 = -5, which
            // becomes 355.
            if (avg < 0) {
                avg += 360;
            }
            lastAzimuth = values[0];
            EventPacket packet = new EventPacket(sumZ / 8, sumY / 8, avg, delta);
            deposit(packet);
        }

        // Stored only after the average is computed, so this reading becomes the newest slot for
        // the next call.
        zHistory[ringIndex] = values[2];
        yHistory[ringIndex] = values[1];
        xHistory[ringIndex] = values[0];
        if (++ringIndex == 8) {
            ringIndex = 0;
        }
        // Short-circuiting stops fillCount at 8.
        if (fillCount < 8 && ++fillCount == 8) {
            filled = true;
        }
    }


}
