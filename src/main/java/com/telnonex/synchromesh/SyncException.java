/*
 * Unchecked exception holding a ResultCode in its public error field, optionally wrapping a cause;
 * handlers read error.
 */
package com.telnonex.synchromesh;

/**
 * An exception that carries a Synchromesh-related error.
 */
public final class SyncException extends RuntimeException {
    public final ResultCode error;

    public SyncException(final ResultCode error, final Throwable cause) {
        super(cause);
        this.error = error;
    }

    public SyncException(final ResultCode error) {
        this.error = error;
    }
}
