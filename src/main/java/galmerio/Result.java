/*
 * Carries the outcome of an operation, either a value with its CacheEntry handler or a Failure,
 * built through the two factory methods. isSuccess tells the two apart by whether failure is null,
 * so ofFailure(null) reports success.
 */
package galmerio;

import galmerio.callbacks.CacheEntry;

public class Result {

	/**
	 * This class never sets the flag; it is public and starts false.
	 */
	public                   boolean consumed = false;
	public final             Object  value;
	public final CacheEntry    handler;
	public final Failure     failure;

	public static Result ofValue( Object value, CacheEntry handler ) {
		return new Result( value, handler );
	}

	public static Result ofFailure( Failure failure ) {
		return new Result( failure );
	}

	private Result( Failure failure ) {
		this.value = null;
		this.handler = null;
		this.failure = failure;
	}

	private Result( Object value, CacheEntry handler ) {
		this.value = value;
		this.handler = handler;
		this.failure = null;
	}

	public boolean isSuccess() {
		return this.failure == null;
	}

	public interface Callback {
		public void onValue( Object value );
	}

	public interface Listener {
		public void onFailure( Failure failure );
	}
}
