/*
 * Delivers one headset plug change to the owner's listener off the broadcast thread. An
 * EventListener has audioModem raised on plug or cleared on unplug; a plain listener gets
 * onSuccess on plug and onFailure on unplug.
 */
package com.telnonex.modem;

import galmerio.EventCode;
import galmerio.EventListener;

class StateNotifyThread extends Thread {

	final HeadsetAudioRecorder owner;
	final boolean plugged;
	
	StateNotifyThread(HeadsetAudioRecorder owner, boolean plugged) {
		this.owner = owner;
		this.plugged = plugged;
	}

	@Override
	public void run() {
		// The owner's callback is read when the thread runs, not when it was created.
		if(owner.callback instanceof EventListener) {
			
			if(plugged) {
				((EventListener)owner.callback).onEvent(EventCode.audioModem);
			}
			else {
				((EventListener)owner.callback).onEventCleared(EventCode.audioModem);
			}			
		}
		
		else if(plugged == true) {
			owner.callback.onSuccess();
		}			
			
		else {
			owner.callback.onFailure();
		}
	}
	
}
