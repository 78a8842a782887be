/*
 * Stand-in for the Facebook Android SDK: not the library; no registry serves it. It signs nobody in:
 * a Session (SDK 3 API) starts CREATED with no cached token, and opening it fails at once
 * (CLOSED_LOGIN_FAILED, reported to the status callback with a FacebookException).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Session {

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    Session() {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** No session was saved by this stand-in, so there is nothing to restore. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return null;
    }

    public void openForRead(OpenRequest openRequest) {
        if (isClosed()) {
            throw new UnsupportedOperationException("Cannot open a closed session");
        }
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (openRequest != null && openRequest.callback != null) {
            openRequest.callback.call(this, state, new FacebookException(
                    "Facebook login is not available: this build holds a stand-in for the Facebook SDK"));
        }
    }

    public void close() {
        if (!isClosed()) {
            state = SessionState.CLOSED;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }
}
