package galmerio;

/**
 * A value holder that tracks if it has been changed.
 */
public class ValueHolder {

    Object value;
    boolean dirty;

    public Object getValue() {
        return value;
    }

    /**
     * Marks dirty on every call, even when the same value is stored again.
     */
    public void setValue(final Object value) {
        this.value = value;
        dirty = true;
    }
}
