/*
 * Callback contract for a mode's lifecycle: start, progress updates as an int, stop, and error
 * reports carrying an int code.
 */
package com.telnonex.synchromesh;

public interface ModeListener {
    void onStart();

    void onProgress(final int progress);

    void onStop();

    void onError(final int code);
}
