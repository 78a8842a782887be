/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (GCM client helper library, gcm.jar): not the library; no
 * registry serves it. Does the library's plain work: sends the REGISTER/UNREGISTER intents to the Google
 * services framework (package com.google.android.gsf) and keeps the registration id and the "registered on
 * server" flag in SharedPreferences. The id only ever comes from the framework's REGISTRATION intent (handled
 * by GCMBaseIntentService); where the framework is missing, register() can get no id and says so in the log.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
    private static final String BACKOFF_MS = "backoff_ms";
    /** Default time a "registered on server" mark stays valid: 7 days, as in the library. */
    public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * 3600 * 24 * 7;
    static final int DEFAULT_BACKOFF_MS = 3000;

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device has no Google services framework, as the library. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GCMConstants.GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GCMConstants.GSF_PACKAGE);
        }
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        resetBackoff(context);
        internalRegister(context, senderIds);
    }

    static void internalRegister(Context context, String... senderIds) {
        final StringBuilder senders = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; i++) {
            senders.append(',').append(senderIds[i]);
        }
        final Intent intent = new Intent(GCMConstants.INTENT_TO_GCM_REGISTRATION);
        intent.setPackage(GCMConstants.GSF_PACKAGE);
        intent.putExtra(GCMConstants.EXTRA_APPLICATION_PENDING_INTENT, appPendingIntent(context));
        intent.putExtra(GCMConstants.EXTRA_SENDER, senders.toString());
        if (context.startService(intent) == null) {
            Log.w(TAG, "Cannot register: the Google services framework is not on this device, so no registration id is issued");
        }
    }

    public static void unregister(Context context) {
        resetBackoff(context);
        internalUnregister(context);
    }

    static void internalUnregister(Context context) {
        final Intent intent = new Intent(GCMConstants.INTENT_TO_GCM_UNREGISTRATION);
        intent.setPackage(GCMConstants.GSF_PACKAGE);
        intent.putExtra(GCMConstants.EXTRA_APPLICATION_PENDING_INTENT, appPendingIntent(context));
        if (context.startService(intent) == null) {
            Log.w(TAG, "Cannot unregister: the Google services framework is not on this device");
        }
    }

    /** The library unregisters its retry receiver here; this stand-in retries through the service and holds none. */
    public static void onDestroy(Context context) {
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(PROPERTY_ON_SERVER, flag);
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + DEFAULT_ON_SERVER_LIFESPAN_MS);
        editor.apply();
    }

    /** True while the app has marked the id as registered on its server and the mark has not expired. */
    public static boolean isRegisteredOnServer(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        final boolean onServer = prefs.getBoolean(PROPERTY_ON_SERVER, false);
        if (onServer) {
            final long expiration = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
            if (expiration != -1 && System.currentTimeMillis() > expiration) {
                Log.v(TAG, "flag expired on: " + expiration);
                return false;
            }
        }
        return onServer;
    }

    static String setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        final String oldRegistrationId = prefs.getString(PROPERTY_REG_ID, "");
        prefs.edit().putString(PROPERTY_REG_ID, regId).apply();
        return oldRegistrationId;
    }

    static String clearRegistrationId(Context context) {
        return setRegistrationId(context, "");
    }

    static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF_MS);
    }

    static int getBackoff(Context context) {
        return getPreferences(context).getInt(BACKOFF_MS, DEFAULT_BACKOFF_MS);
    }

    static void setBackoff(Context context, int backoff) {
        getPreferences(context).edit().putInt(BACKOFF_MS, backoff).apply();
    }

    private static PendingIntent appPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
