package galmerio;

/**
 * Failure with an optional cause.
 */
public class DeviceException extends Failure {

    public DeviceException() {
        super();
    }

    /**
     * Hands the cause to Failure; the no-argument constructor passes none.
     */
    public DeviceException(final Throwable error) {
        super(error);
    }
}
