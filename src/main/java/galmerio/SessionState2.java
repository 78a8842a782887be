package galmerio;

/**
 * Holds a status, a progress value and a finished flag.
 */
public class SessionState2 {
    
    /**
     * 1 is the reset value; isActive returns true for every other status, including 0.
     */
    public int status;
    public int progress;
    public boolean finished;

    public SessionState2() {
        reset();
    }

    public SessionState2(final int status,
                         final int progress,
                         final boolean done) {
        this.status = status;
        this.progress = progress;
        this.finished = done;
    }

    /**
     * Field-by-field copy; a null argument throws NullPointerException.
     */
    public SessionState2(final SessionState2 pt) {
        status = pt.status;
        progress = pt.progress;
        finished = pt.finished;
    }

    public boolean isActive() {
        return (status != 1);
    }

    public void reset() {
        status = 1;
        progress = 0;
        finished = false;
    }

    /**
     * Compares all three fields and throws NullPointerException on null.
     */
    public boolean isSameAs(final SessionState2 pt) {
        return status == pt.status &&
               progress == pt.progress &&
               finished == pt.finished;
    }
}
