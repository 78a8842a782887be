/*
 * Receives headset plug broadcasts and passes them to a static list of listeners. An unplug (state
 * 0) is always forwarded, a plug (state 1) only when the headset reports a microphone, and any
 * other state is dropped.
 */
package com.telnonex.modem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class HeadsetPlugReceiver extends BroadcastReceiver {
		
	/**
	 * register adds each listener at most once; unregister removes it.
	 */
	private static final ArrayList listeners = new ArrayList();

	private final String tag = "HeadsetPlugReceiver";
	
	public static synchronized void register(HeadsetStateListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}		
	}
	
	public static synchronized void unregister(HeadsetStateListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public synchronized void onReceive(Context context, Intent intent)  {
		Bundle extras = intent.getExtras();		
		// The -1 defaults make a missing extra count as an unknown state, so nothing is sent.
		int plug = extras.getInt("state", -1);
		int microphone = extras.getInt("microphone", -1);

		boolean notify = false;		
		boolean plugged = false;
		
		if(plug == 0) {			
			notify = true;
			plugged = false;
		}
		
		else if(plug == 1) {
			if(microphone == 1) {
				notify = true;
				plugged = true;
			}
		}
		
		if(notify) {
			int size = listeners.size();
			// Listeners are called in registration order on the receiver's thread.
			for(int i = 0; i < size; i++) {
				HeadsetStateListener l = (HeadsetStateListener)listeners.get(i);	
				l.onHeadsetState(plugged);
			}
		}
		
		return;
	}

}
