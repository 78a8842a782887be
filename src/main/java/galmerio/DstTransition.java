/*
 * Mutable triple of status, progress and a finished flag, where status 1 means inactive; the
 * no-argument constructor and reset both restore status 1, progress 0 and not finished.
 */
package galmerio;

/**
 * Holds a status, a progress value and a finished flag.
 */
public class DstTransition {
    
    public int status;
    public int progress;
    public boolean finished;

    public DstTransition() {
        reset();
    }

    public DstTransition(final int status,
                         final int progress,
                         final boolean done) {
        this.status = status;
        this.progress = progress;
        this.finished = done;
    }

    public DstTransition(final DstTransition pt) {
        status = pt.status;
        progress = pt.progress;
        finished = pt.finished;
    }

    /**
     * A new instance returns false here until status is set to any value other than 1.
     */
    public boolean isActive() {
        return (status != 1);
    }

    public void reset() {
        status = 1;
        progress = 0;
        finished = false;
    }

    /**
     * Compares all three fields by value; the argument must not be null.
     */
    public boolean isSameAs(final DstTransition pt) {
        return status == pt.status &&
               progress == pt.progress &&
               finished == pt.finished;
    }
}
