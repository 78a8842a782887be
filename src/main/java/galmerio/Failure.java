package galmerio;

/**
 * Base failure of the HTTP layer: a cause, or the network response that failed.
 */
public class Failure extends Exception {

    public final NetworkResponse response;

    public Failure() {
        this.response = null;
    }

    public Failure(Throwable cause) {
        super(cause);
        this.response = null;
    }

    public Failure(NetworkResponse response) {
        super("HTTP " + response.statusCode);
        this.response = response;
    }
}
