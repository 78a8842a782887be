package galmerio;

import com.telnonex.activeband.ABPowerNap;

/**
 * Writes through to the DurationSettings it wraps. The calculated duration has no setter here and is
 * read-only.
 */
public class PowerNapAdapter implements ABPowerNap {

    private final DurationSettings settings;

    public PowerNapAdapter(DurationSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean useMXCalculatedOptimalDuration() {
        return settings.useCalculatedDuration;
    }

    @Override
    public int defaultDurationSecs() {
        return settings.defaultDurationSecs;
    }

    @Override
    public int maxDurationSecs() {
        return settings.maxDurationSecs;
    }

    @Override
    public int mxCalculatedDurationSecs() {
        return settings.calculatedDurationSecs;
    }

    @Override
    public void setUseMXCalculatedOptimalDuration(boolean duration) {
        settings.useCalculatedDuration = duration;
    }

    @Override
    public void setDefaultDurationSecs(int duration) {
        settings.defaultDurationSecs = duration;
    }

    @Override
    public void setMaxDurationSecs(int duration) {
        settings.maxDurationSecs = duration;
    }

    /**
     * Indicates whether power nap data still needs a sync to the band.
     *
     * @return True if power nap data should be synced.
     */
    public boolean needsSync() {
        // Decided by TimelineManager, not by the wrapped settings.
        SleepDatabase context = SleepDatabase.getCurrent();
        TimelineManager mgr = new TimelineManager(context);
        return mgr.hasNapDirty();
    }

    public DurationSettings getSettings() {
        return settings;
    }
}
