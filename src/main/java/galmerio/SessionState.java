/*
 * Mutable session record whose span object is created once and reused; reset and clear zero every
 * field, and copyFrom copies values into that span instead of sharing the source's.
 */
package galmerio;

public class SessionState {
    public int count;
    public int flags;
    public int kind;
    public long lastTime;
    public final TimeSpan span;

    public SessionState() {
        this.span = new TimeSpan(0, 0);
        reset();
    }

    public void reset() {
        TimeSpan timeSpan = this.span;
        TimeSpan timeSpan2 = this.span;
        this.lastTime = 0L;
        timeSpan2.end = 0L;
        timeSpan.start = 0L;
        this.kind = 0;
        this.count = 0;
        this.flags = 0;
    }

    public void clear() {
        reset();
    }

    /**
     * Emptiness is judged only by span.start being 0, whatever the other fields hold.
     */
    public boolean isEmpty() {
        return this.span.start == 0;
    }

    public void copyFrom(SessionState src) {
        this.span.copyFrom(src.span);
        this.count = src.count;
        this.kind = src.kind;
        this.lastTime = src.lastTime;
        this.flags = src.flags;
    }
}
