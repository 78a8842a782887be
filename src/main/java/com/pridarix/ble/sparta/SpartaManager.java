/*
 * Keeps one device manager for Sparta bands and tracks which user owns the band data. init creates
 * the single instance from an application context, and getInstance returns it but throws until
 * init has run. The user id comes from a stored preference or a generated 'local_' id. setUser
 * switches the id; when leaving a local id for a real one, it first moves that user's DeviceInfo
 * association and raw records to the new id.
 */
package com.pridarix.ble.sparta;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.pridarix.ble.common.DeviceInfo;
import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.sparta.datamodel.RawRecord;
import com.pridarix.framework.utils.JBLog;

public class SpartaManager extends DeviceManager {

    public static final String TAG = SpartaManager.class.getSimpleName();
    public static final String USER_XID_KEY = "armstrong_user_xid";

    private SpartaManager(Context context)
    {
        super(context);

        // With no stored id, an id of local_ plus the current milliseconds is used, which
        // isTemporaryUser later recognises by its prefix.
        userXid = PreferenceManager.getDefaultSharedPreferences(context).getString(USER_XID_KEY, "local_" + System.currentTimeMillis());
        JBLog.debug(TAG, "UserXID SpartaManager:construct user_xid =" + userXid);
        registerDeviceClass(SpartaDevice.class);
    }

    Context getContext()
    {
        return context;
    }

    @Override
    protected void shutdown() {
        super.shutdown();
    }

    /**
     * Later calls keep the first instance and ignore their context.
     */
    protected static void init(Context application)
    {
        if (instance == null) {
            instance = new SpartaManager(application);
        }
    }

    protected static void release()
    {
        DeviceManager.destroy();
    }

    /**
     * Callers must run init first; until then this throws rather than returning null.
     */
    public static SpartaManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("SpartaManager not initialized");
        }
        return (SpartaManager)instance;
    }

    /**
     * A null id starts a fresh local user and deactivates all bands. A non-null id starting with
     * local is ignored. Any other id replaces the current one. Records are moved first only when
     * the current id is local, so this method never reassigns data from one real account to
     * another.
     */
    public synchronized void setUser(String newUserXid) {
        JBLog.debug(TAG, "UserXID setUser: user_xid =" + newUserXid);
        if (newUserXid == null) {
            // no user has register or logged in
            userXid = "local_" + System.currentTimeMillis();
            DeviceInfo.deactivateAll();
        } else {
            // user has any kind of user not prefixed with 'local'
            if (!newUserXid.startsWith("local")) {
                // replace local user band
                if (isTemporaryUser()) {
                    overrideLocalUserRecords(newUserXid);
                }
                userXid = newUserXid;
            }
        }
    }

    public void setBand(String xid, int serialHash) {
        JBLog.debug(TAG, "UserXID setBand: user_xid =" + xid + "serialHash =" + serialHash);
        // A reconnect scan starts only when activate reports true.
        if (DeviceInfo.activate(xid, serialHash)) {
            JBLog.debug(TAG, "AppCONNECT: setBand: startDiscovery - DiscoveryMode.RECONNECT");

            startReconnectScan();
        }
    }

    public synchronized boolean isTemporaryUser() {
        JBLog.debug(TAG, "UserXID temporaryUser: user_xid =" + userXid);
        // if user is 'local_xxxxx' then the user had no account
        return userXid.startsWith("local");
    }

    /**
     * Rewrites every raw record row whose user_xid is the old local id.
     */
    private void overrideLocalUserRecords(String newUserXid) {
        JBLog.debug(TAG, "UserXID overrideLocalUserRecords: replace this.user_xid = %s with user_xid = %s", userXid, newUserXid);
        // first update the DeviceInfo user_xid association
        DeviceInfo.setUser(userXid, newUserXid);

        // second, update the raw records of the local user
        String where = "user_xid = ?";
        String[] whereArgs = new String[] { userXid };
        SQLiteDatabase db = PridarixDatabase.getDatabase();

        ContentValues values = new ContentValues();
        values.put("user_xid", newUserXid);
        RawRecord.builder.update(db, values, where, whereArgs);
    }

    /**
     * Bands are deactivated, but userXid stays as it is until setUser changes it.
     */
    public void logout() {
        resetAll();
        DeviceInfo.deactivateAll();
    }

    void addSpartaDevice(final SpartaDevice device) {
        // Saving and the PAIRED event are deferred through postDelayed rather than run inline.
        final SpartaManager manager = this;
        postDelayed(new Runnable() {

            @Override
            public void run() {
                manager.saveDevice(device);
                onDeviceEvent(DeviceEvent.PAIRED, device);
            }

        }, 0);
    }

}
