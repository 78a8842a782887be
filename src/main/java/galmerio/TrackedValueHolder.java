package galmerio;

/**
 * A value holder that tracks if it has been modified since it was created.
 */
public class TrackedValueHolder extends ValueHolder {

    private boolean modified;

    /**
     * Starts dirty, but modified stays false until setValue is called.
     */
    public TrackedValueHolder(final Object value) {
        this.value = value;
        dirty = true;
    }

    @Override
    public void setValue(final Object value) {
        super.setValue(value);
        this.modified = true;
    }
}
