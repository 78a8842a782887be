/*
 * Bridges a local band object to a remote binder client. Construction, and a register call with a
 * non-null callback, attach this controller as the band's listener. The band itself is initialized
 * once per process. register stores the client callback and connects; unregister clears it and
 * disconnects. Status payloads from the band arrive in onStat and are forwarded to the current
 * client, while request passes a request straight to the band and wraps the record it returns.
 */
package com.telnonex.hareband.service.impl;

import android.os.DeadObjectException;

import com.telnonex.support.Logger;

import galmerio.ClientMessage;
import galmerio.IHareBand;
import galmerio.IHareBandClient;
import galmerio.LocalBand;
import galmerio.LocalBandListener;
import galmerio.PayloadWrapper;
import galmerio.Record;
import galmerio.Request;
import galmerio.Response;

class BandController extends IHareBand.Stub implements LocalBandListener {

	private static final Logger log = Logger.forClass(BandController.class);
	private static boolean initialized = false;

	private LocalBand manager = null;
	private IHareBandClient listener;

	/**
	 * The flag is static, so band initialisation runs once per process; each controller binds itself as listener.
	 */
	private void ensureInitialized() {
		if(manager == null) {
			manager = LocalBand.getInstance();
			manager.setListener(this);
		}
		if(!initialized) {
			initialized = true;
			manager.initialize(false);
		}
	}

	public BandController() {
		ensureInitialized();
	}

	@Override
	public synchronized void register(IHareBandClient callback) {
		// A null callback keeps any previous listener but still connects.
		if(callback != null) {
			listener = callback;
			ensureInitialized();
		}
		manager.connect();
	}

	@Override
	public synchronized void unregister() {
		listener = null;
		manager.disconnect();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void onStat(PayloadWrapper wrap) {
		// The field is read once so a concurrent unregister cannot null it between the check and
		// the call.
		IHareBandClient client = listener;
		if(client != null) {
			try {
				client.onMessage(new ClientMessage(wrap));
			}
			catch(DeadObjectException e) {
				// A dead client process drops the listener, but only if no newer register has
				// already replaced it.
				synchronized(this) {
					if(listener == client) {
						listener = null;
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onInit() {
	}

	@Override
	public void onTerminate() {
	}

	@Override
	public Response request(Request request) {
		// The band handles the request on the calling binder thread and its record is wrapped
		// unchanged.
		Record record = manager.processRequest(request.getRequest());
		return new Response(record);
	}	
}
