/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService (GCM client helper library, gcm.jar): not the
 * library; no registry serves it. Does the library's plain work: the intents it receives from the Google
 * services framework (com.google.android.c2dm.intent.REGISTRATION / RECEIVE) are handed to onRegistered,
 * onUnregistered, onError, onMessage and onDeletedMessages; a SERVICE_NOT_AVAILABLE registration error is
 * retried with exponential backoff when onRecoverableError allows it.
 */
package com.google.android.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Unlike the library, which sends its retry alarm as a broadcast to its own retry receiver, this
 * stub points the alarm straight at this service through PendingIntent.getService.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";
    private static final int MAX_BACKOFF_MS = 1000 * 3600;
    private static int sCounter = 0;

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super(getName(senderIds));
        mSenderIds = senderIds;
    }

    private static String getName(String[] senderIds) {
        final String first = senderIds != null && senderIds.length > 0 ? senderIds[0] : "";
        synchronized (GCMBaseIntentService.class) {
            return "GCMIntentService-" + first + "-" + (++sCounter);
        }
    }

    protected String[] getSenderIds(Context context) {
        if (mSenderIds == null) {
            throw new IllegalStateException("sender id not set on constructor");
        }
        return mSenderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    public abstract void onError(Context context, String errorId);

    /** Returns true to retry the registration later; the library's default. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final Context context = getApplicationContext();
        final String action = intent.getAction();
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            final String messageType = intent.getStringExtra(GCMConstants.EXTRA_SPECIAL_MESSAGE);
            if (messageType == null) {
                onMessage(context, intent);
            } else if (GCMConstants.VALUE_DELETED_MESSAGES.equals(messageType)) {
                final String total = intent.getStringExtra(GCMConstants.EXTRA_TOTAL_DELETED);
                if (total != null) {
                    try {
                        onDeletedMessages(context, Integer.parseInt(total));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "GCM returned invalid number of deleted messages: " + total);
                    }
                }
            } else {
                Log.e(TAG, "Received unknown special message: " + messageType);
            }
        } else if (GCMConstants.INTENT_FROM_GCM_LIBRARY_RETRY.equals(action)) {
            if (GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.internalUnregister(context);
            } else {
                GCMRegistrar.internalRegister(context, getSenderIds(context));
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        final String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
        final String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
        final String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);

        if (registrationId != null) {
            GCMRegistrar.resetBackoff(context);
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
            return;
        }
        if (unregistered != null) {
            GCMRegistrar.resetBackoff(context);
            final String oldRegistrationId = GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, oldRegistrationId);
            return;
        }
        if (GCMConstants.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
            if (onRecoverableError(context, error)) {
                final int backoff = GCMRegistrar.getBackoff(context);
                scheduleRetry(context, backoff + (int) (Math.random() * backoff / 2));
                if (backoff < MAX_BACKOFF_MS) {
                    GCMRegistrar.setBackoff(context, backoff * 2);
                }
            } else {
                Log.d(TAG, "Not retrying failed operation");
            }
        } else {
            onError(context, error);
        }
    }

    private void scheduleRetry(Context context, int delayMs) {
        final Intent retry = new Intent(GCMConstants.INTENT_FROM_GCM_LIBRARY_RETRY);
        retry.setClassName(context, getClass().getName());
        final PendingIntent pending = PendingIntent.getService(context, 0, retry,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, pending);
    }

    /** Starts the app's GCM service with the intent received by GCMBroadcastReceiver. */
    static void runIntentInService(Context context, Intent intent, String className) {
        // Unlike the library, this stub takes no wake lock. The library takes a partial wake lock
        // here and releases it when onHandleIntent ends, but here the device may sleep before the
        // service handles the intent.
        intent.setClassName(context, className);
        context.startService(intent);
    }
}
