/*
 * Stand-in for com.google.android.now.NowAuthService (Google Now authentication client library): not the
 * library; no registry serves it. Does the library's plain work: binds to the Google app's
 * com.google.android.now.NOW_AUTH_SERVICE through the tree's BlockingServiceConnection, asks it for an auth
 * code for the client id and this package, and turns the service's error codes into the library's
 * exceptions. Without the Google app there is no service to bind and getAuthCode throws IOException.
 */
package com.google.android.now;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InterruptedIOException;

public class NowAuthService {

    private static final Intent AUTH_SERVICE_INTENT =
            new Intent("com.google.android.now.NOW_AUTH_SERVICE").setPackage("com.google.android.googlequicksearchbox");
    private static final String DESCRIPTOR = "com.google.android.now.INowAuthService";

    private static final int ERROR_UNAUTHORIZED = 0;
    private static final int ERROR_TOO_MANY_REQUESTS = 1;
    private static final int ERROR_HAVE_TOKEN_ALREADY = 2;
    private static final int ERROR_DISABLED = 3;

    /**
     * Blocks until the Google app answers; must not be called on the main thread.
     */
    public static String getAuthCode(Context context, String clientId)
            throws IOException, UnauthorizedException, TooManyRequestsException, HaveTokenAlreadyException, DisabledException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("NowAuthService cannot be called on the main thread");
        }
        final BlockingServiceConnection connection = new BlockingServiceConnection();
        if (!context.bindService(AUTH_SERVICE_INTENT, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Unable to bind to the Google Now auth service");
        }
        final Bundle response;
        try {
            response = requestAuthCode(connection.getService(), clientId, context.getPackageName());
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted while waiting for the Google Now auth service");
        } catch (RemoteException e) {
            throw new IOException("Call to the Google Now auth service failed", e);
        } finally {
            connection.unbindServiceIfConnected(context);
        }
        if (response == null) {
            throw new IOException("Unexpected response from the Google Now auth service");
        }
        if (response.containsKey("error")) {
            final int error = response.getInt("error");
            switch (error) {
                case ERROR_UNAUTHORIZED:
                    throw new UnauthorizedException();
                case ERROR_TOO_MANY_REQUESTS:
                    throw new TooManyRequestsException(response.getLong("next-retry-timestamp-millis"));
                case ERROR_HAVE_TOKEN_ALREADY:
                    throw new HaveTokenAlreadyException(response.getString("access-token"));
                case ERROR_DISABLED:
                    throw new DisabledException();
                default:
                    throw new IOException("Unexpected error from the Google Now auth service: " + error);
            }
        }
        final String authCode = response.getString("auth-code");
        if (authCode == null) {
            throw new IOException("No auth code from the Google Now auth service");
        }
        return authCode;
    }

    /** The service's one call: Bundle getAuthCode(String clientId, String packageName). */
    private static Bundle requestAuthCode(IBinder binder, String clientId, String packageName) throws RemoteException {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(clientId);
            data.writeString(packageName);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public static class UnauthorizedException extends Exception {
    }

    public static class DisabledException extends Exception {
    }

    public static class TooManyRequestsException extends Exception {
        private final long nextRetryTimestampMillis;

        public TooManyRequestsException(long nextRetryTimestampMillis) {
            this.nextRetryTimestampMillis = nextRetryTimestampMillis;
        }

        public long getNextRetryTimestampMillis() {
            return nextRetryTimestampMillis;
        }
    }

    public static class HaveTokenAlreadyException extends Exception {
        private final String accessToken;

        public HaveTokenAlreadyException(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }
}
