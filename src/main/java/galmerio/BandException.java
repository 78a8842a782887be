/*
 * Failure subtype built empty, from a cause, or from a NetworkResponse.
 */
package galmerio;

public class BandException extends Failure {

    public BandException() { }

    public BandException(Throwable cause) {
        super(cause);
    }

    public BandException(NetworkResponse info) {
        super(info);
    }

}
