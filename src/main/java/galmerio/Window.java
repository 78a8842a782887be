/*
 * Holds a min, an enabled flag, a max and a current value. current can be replaced only once
 * through setInitialValue, while max can change at any time.
 */
package galmerio;

import com.telnonex.support.Logger;

public class Window
{
    private final static Logger log = Logger.forClass(Window.class);

    /**
     * Cleared by the first setInitialValue.
     */
    private boolean initialized = true;

    private final int min;

    private final boolean enabled;

    private int max;

    private int current;

    public Window(int min, int current, boolean enabled, int max)
    {
        this.min = min;
        this.current = current;
        this.enabled = enabled;
        this.max = max;
    }

    /**
     * Only the first call takes effect; later calls, even with a different value, leave current
     * unchanged.
     */
    public void setInitialValue(int times) {
        if (initialized) {
           initialized = false;
           this.current = times;
        }
    }

    public void setMax(int valTimes32) {
        this.max = valTimes32;
    }

    /** The value set by the constructor or setInitialValue; the band's schema version. */
    public int getSchemaVersion()
    {
        return current;
    }

    public int getMin()
    {
        return min;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public int getMax()
    {
        return max;
    }

}
