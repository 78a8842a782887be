/*
 * Android service that hosts one band controller as its binder. The first start command or bind
 * creates the controller lazily, and START_STICKY asks the system to restart the service after it
 * is killed. On creation it publishes itself as the app context and installs a process-wide crash
 * handler. That handler dumps logcat into the files directory before handing the crash to the
 * previous default handler. A nested receiver starts the service after boot or after this package
 * is replaced.
 */
package com.telnonex.hareband.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telnonex.support.AppContext;
import com.telnonex.support.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class HareBandService extends Service {

	private static final Logger log = Logger.forClass(HareBandService.class);
	
	/**
	 * Static counter shared by all instances; each new service takes the next value as its
	 * instanceId.
	 */
	private static int instanceCount = 0;

	public class CrashHandler implements Thread.UncaughtExceptionHandler {

		private final Thread.UncaughtExceptionHandler defaultHandler;
		private final String filesDir;
		
		public CrashHandler(String filesDir) {
			// The handler current at install time is kept so the crash still reaches it after the
			// log dump.
			this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			this.filesDir = filesDir;
		}

		@Override
		public void uncaughtException(Thread thread, final Throwable e) {
			System.out.println("CustomExceptionHandler uncaughtException e: " + e.getMessage());
			e.printStackTrace();
			
			Throwable cause = e.getCause();
			if(cause != null) {
				System.out.println("CustomExceptionHandler uncaughtException cause throwable: " + cause.getMessage());
				cause.printStackTrace();
			}

			// The dump runs before delegating, because the default handler may end the process.
			writeLogcat(filesDir);
			
		    defaultHandler.uncaughtException(thread, e); 
		}
		
	}
	
	void writeLogcat(String filesDir) {
		
		try {
			// The System.currentTimeMillis() suffix gives each crash its own file, so successive
			// crashes do not overwrite each other.
			String path = filesDir + File.separator + "crash.log." + System.currentTimeMillis();
			if (path != null && path.length() != 0) {
				// logcat with -d dumps the current buffer and exits, writing to the file given by
				// -f; the started process is not waited for.
				Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime", "-d", "-f", path});
			}
		} catch (final IOException e) {
		} catch (Exception e) {
		}	
	}
	
	private boolean bound;
	private int instanceId = instanceCount++;

	private BandController service;
	
	private final Calendar calendar = Calendar.getInstance();
	
	@SuppressWarnings("unused")
	private ServiceSingleton holder = null;

	public HareBandService() {
		super();
	}

	@Override  
	public int onStartCommand(Intent intent, int startType, int startId) {
		ensureBinder();
		return Service.START_STICKY;
	}

	@Override
	public synchronized IBinder onBind(Intent intent) {
		ensureBinder();
		// Every bind returns the same controller instance, created on first use.
		return service;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		this.bound = false;
		service.onTerminate();
		super.onUnbind(intent);
		// Returning true asks the system to call onRebind rather than onBind when a client binds
		// again.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		this.bound = true;
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		AppContext.setContext(this);
		installCrashHandler();
	}

	@Override
	public void onDestroy() {
		// Dropping the reference makes a later ensureBinder build a fresh controller; the band's
		// static once-per-process initialization is not repeated.
		service = null;
		super.onDestroy();
	}

	void ensureBinder() {
		if(this.service == null) {
			this.service = new BandController();
		}
	}
	
	void installCrashHandler() {		
		String path = this.getFilesDir().getAbsolutePath();
		// The instanceof check stops repeated onCreate calls from chaining a crash handler onto
		// another one.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(path));
		}
	}
	
	int startFlag = Service.START_STICKY;

	public static class Receiver extends BroadcastReceiver {

		private static final Logger log = Logger.forClass(Receiver.class);
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only boot completion and replacement of this package start the service; other
			// actions are ignored.
			if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
				context.startService(new Intent(context, HareBandService.class));
			}
		}
	}	

}
