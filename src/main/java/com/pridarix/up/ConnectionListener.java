/*
 * Keeps a process-wide static flag saying whether the device has an active, connected network,
 * re-read from ConnectivityManager each time a broadcast arrives. All reads and writes go through
 * one static lock. A connected result also clears NoNetworkDialog.networkDown, while a
 * disconnected result leaves that flag as it is.
 */
package com.pridarix.up;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pridarix.framework.utils.JBLog;

public class ConnectionListener extends BroadcastReceiver {

    private static Object lock = new Object();
    /**
     * False until updateConnectionState first runs.
     */
    private static boolean connected;

    public static boolean isConnected() {
    	
        synchronized(lock) {
            return connected;
        }
    }
    
    public static void updateConnectionState(Context context) {
    	
        synchronized(lock) {
            
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
            
                JBLog.info("NetworkConnectionListener > ", "Connected");
                ConnectionListener.connected = true;
                NoNetworkDialog.networkDown = false;
            }
            else {
            
                JBLog.info("NetworkConnectionListener > ", "Disconnected");
                ConnectionListener.connected = false;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // The intent is not inspected; the state is queried again on every broadcast.
        ConnectionListener.updateConnectionState(context);
    }
}
