/*
 * Manages this device's push registration with GCMRegistrar and with the server's alias records.
 * init must run before getInstance, which otherwise throws. register gets a registration id and,
 * when the server does not yet know it, sends it as an alias; registerListener then either records
 * success or undoes the device registration. unregister fetches the user's aliases and asks the
 * server to remove those of type 16. It then blocks on lock until the listeners report that no
 * removals remain, and only after that clears the local registration.
 */
package com.pridarix.up.push;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.api.AliasesRequests;
import com.pridarix.up.datamodel.Alias;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;

public class GCMClient {

    public final String senderId;

    private final Context context;
    private Object lock = new Object();
    private static GCMClient instance;

    private GCMClient(Context context) {
        // Holding the application context keeps the singleton from keeping alive an Activity that
        // was passed to init.
        this.context = context.getApplicationContext();
        senderId = context.getString(com.pridarix.up.R.string.Dk);
    }

    public static void init(Context context) {
        // Each call replaces the previous instance.
        instance = new GCMClient(context);
    }

    public static GCMClient getInstance() {
        if (instance == null) {
            throw new RuntimeException("GCMClient is not initialized");
        }

        return instance;
    }

    /**
     * Does nothing unless there is a signed-in user with a token and Google services are
     * available.
     */
    public void register() {
        if (User.getCurrent() == null ||
            User.getCurrent().token == null ||
            !ArmstrongApplication.getInstance().hasGoogleServices()) {
            return;
        }

        GCMRegistrar.checkDevice(context);

        String registrationId = GCMRegistrar.getRegistrationId(context);
        // An empty id means the device has no registration yet, so GCMRegistrar is asked to
        // register with senderId; otherwise the id is sent to the server only when GCMRegistrar
        // has not marked it as registered there.
        if (registrationId.equals("")) {
            GCMRegistrar.register(context, new String[] { senderId });
        } else if (GCMRegistrar.isRegisteredOnServer(context)) {
            JBLog.info("GCM", "Device is already registered on server");
        } else {
            new AliasesRequests.RegisterAlias(context, registrationId, registerListener).enqueue();
        }
    }

    public final ArmstrongTask.OnTaskResultListener<Alias> registerListener = new ArmstrongTask.OnTaskResultListener<Alias>() {

        @Override
        public void onResult(Alias result, ArmstrongTask<Alias> task) {
            if (result != null) {
                JBLog.info("GCM", "Device is registered on server");
                GCMRegistrar.setRegisteredOnServer(context, true);
            } else {
                JBLog.error("GCM", "Device is not registered on server");
                // A null result means the alias was not stored, so the device registration is
                // dropped as well.
                GCMRegistrar.unregister(context);
            }
        }
    };

    /**
     * Count of unregister requests still outstanding, shared by the two listeners below.
     */
    private int pendingCount;

    private ArmstrongTask.OnTaskResultListener<Alias.Aliases> aliasesListener = new ArmstrongTask.OnTaskResultListener<Alias.Aliases>() {

        @Override
        public void onResult(Alias.Aliases response, ArmstrongTask<Alias.Aliases> task) {
            if (response != null && response.size != 0 && response.items != null && response.items.length != 0) {
                for (Alias alias : response.items) {
                    // For example, three items of which two have type 16 raise pendingCount to 2
                    // and send two unregister requests.
                    if (alias.type == 16) {
                        pendingCount++;
                    }
                }

                if (pendingCount == 0) {
                    synchronized (lock) {
                        lock.notify();
                    }
                } else {
                    for (Alias alias : response.items) {
                        if (alias.type == 16) {
                            new AliasesRequests.UnregisterAlias(context, alias.xid, unregisterListener).enqueue();
                        }
                    }
                }
            } else {
                // A null or empty alias list releases the waiting unregister call at once.
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    };

    private ArmstrongTask.OnTaskResultListener<Boolean> unregisterListener = new ArmstrongTask.OnTaskResultListener<Boolean>() {

        @Override
        public void onResult(Boolean result, ArmstrongTask<Boolean> task) {
            // Every result, whether true, false or null, counts as one finished request, so the
            // waiter wakes after the last reply whatever its outcome.
            pendingCount--;

            if (pendingCount == 0) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    };

    public void unregister() {
        if (!ArmstrongApplication.getInstance().hasGoogleServices()) {
            return;
        }

        synchronized (lock) {
            // Sent while holding the lock, so a listener's notify cannot come before the wait.
            new AliasesRequests.GetAliases(context, aliasesListener).enqueue();
            try {
                // Blocks the calling thread until one of the listeners calls notify.
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Local state is cleared after the server-side cleanup, whether or not the wait was
        // interrupted.
        GCMRegistrar.setRegisteredOnServer(context, false);
        GCMRegistrar.unregister(context);
        GCMRegistrar.onDestroy(context);
    }
}
