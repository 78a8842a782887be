package galmerio;

/**
 * Recording control commands.
 */
public interface RecordingControl {

    /**
     * Each command takes one int argument; for startRecording it is a maximum duration.
     */
    void startRecording(int maxDuration);

    void pause(int duration);

    void stop(int duration);
}
