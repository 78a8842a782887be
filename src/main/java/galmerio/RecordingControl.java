package galmerio;

/**
 * Recording control commands.
 */
public interface RecordingControl {

    /**
     * Each command takes one int argument; for start3 it is a maximum duration.
     */
    void start3(int maxDuration);

    void pause(int duration);

    void stop(int duration);
}
