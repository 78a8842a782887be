package com.pridarix.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singleton class for Logging Android Logcat content to FileSystem.
 * 
 * Logging is turned on through a shared preference (see {@link #setEnabled(Context, boolean)}).
 * Logs are dumped to &lt;external storage&gt;/UPLogs/UP_BLE_Log.uptxt
 * 
 * The logcat tags to dump are selected with the {@link #addTags(String...)} and
 * {@link #addTagFilter(String, String...)} methods (should be called before starting)
 * 
 */
public class LogDump {
	
	
	public static final int CODE_ZERO = 0;
	public static final int CODE_ONE = 1;
	public static final int CODE_FIVE = 5;
	public static final int CODE_SEVEN = 7;
	
	private static final String TAG = LogDump.class.getSimpleName();
	private File logFile;
	private static LogDump instance;
	
	/**
	 * Captured at class load, before any setOut here, and used to restore stdout.
	 */
	public static final PrintStream originalOut = System.out;
	private Map<String, Set<String>> tagFilters = new HashMap<String, Set<String>>();
	
	private Thread dumpThread = null;
	private boolean running = false;
	private Process logcatProcess = null;
	
	/** Total lines written for truncating later on request */
	private int lineCount = 0;
	
	/**
	 * Until the first logcat line at or after lastLogTime arrives, replayed lines are dropped. It
	 * is never reset to true, so this happens once per instance.
	 */
	private boolean ignoreOldLines = true;
	private long lastLogTime = 0;
	private long lastRotateTime = 0;
	/**
	 * The target size for getTruncatedLogUri, 4,194,304 bytes.
	 */
	public static final int MAX_FILE_SIZE = 4 * 1024 * 1024;
	
	/** Preference variable, whether to enable logging to filesystem **/
	private static final String PREF_ENABLE_LOGGING = "SP_LOG_DUMP_ENABLE_LOGGING";
	private final String fileName = "UP_BLE_Log.uptxt";
	private PrintStream fileStream = null;
	
	public static final String [] BLUETOOTH_TAGS = {
		"BtGatt.GattService",
		"BtGatt.ScanManager",
		"bt-btif",
		"bt_btif_config",
		"BluetoothAdapter",
		"BluetoothLeScanner",
	};
	
    
    private LogDump() {}
    
    /**
	 * Open log file and rewrite log file, eliminating logs older than 24 hrs from now
	 * @return true if the log file was opened for writing
	 */
	private boolean openLogFile() {
		// Points System.out at the log file, so anything the process prints to stdout lands there
		// while the file is open. An existing file is rewritten first, keeping only lines from the
		// last 24 hours.
		boolean result = false;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "UPLogs"; 
		File dir = new File(path); 
			
		dir.mkdirs();
		
		if(dir.canWrite()) {
			File backupFile = new File(dir, "UP_BLE_Log.backup"); 
			File upLog = new File(dir, fileName);
			
			// The previous stream is closed and stdout restored before its file is rewritten.
			if (fileStream != null) {
				System.setOut(originalOut);
				fileStream.flush();
				fileStream.close();
				fileStream = null;
			}
			
			// File exists, rewrite it
			if (upLog.exists()) {
				lineCount = 0;
				// Set only when the file exists. Otherwise it stays 0, so the next logcat line
				// triggers another open.
				lastRotateTime = System.currentTimeMillis();
				// 24 * 60 * 60000 = 86,400,000 ms. Lines whose timestamp fails to parse count as 0
				// and are dropped.
				long yesterday = lastRotateTime - 24 * 60 * 60000;
				try {
					FileReader fr = new FileReader(upLog);
					BufferedReader br = new BufferedReader(fr);
					
					FileWriter fw = new FileWriter(backupFile);
					BufferedWriter bw = new BufferedWriter(fw);
					String str;
					String lastLine = null;
					
					while ((str = br.readLine()) != null) {
						long lineTime = parseTimestamp(str);
						if (lineTime >= yesterday) {
							bw.write(str); 
							bw.newLine();	
							lineCount++;
							lastLine = str;
						}
					}
					br.close();
					
					bw.flush();
					bw.close();
					
					upLog.delete();
					backupFile.renameTo(upLog);
					// If no line was kept, lastLine is null and this yields 0, so no incoming line
					// is skipped.
					lastLogTime = parseTimestamp(lastLine);
				} catch (IOException e) {
					e.printStackTrace();
					lastLogTime = 0;
				}
			}
			try {
				logFile = new File(dir, fileName);
				// Append mode, so new lines follow the rewritten ones.
				fileStream = new PrintStream(new FileOutputStream(logFile, true));
				System.setOut(fileStream);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	
	public synchronized static LogDump getInstance() {
		if(instance == null) {
			instance = new LogDump();
		}
		return instance;
	}
	
	
	/**
	 * Add Android system tag and optional filters to dump.
	 * 
	 * @param tag the system log tag to dump, for e.g. <code>ActivityManager</code>
	 * @param filters optional filter list; if given, only lines of this tag whose message's
	 * first word is in the list are dumped.
	 */
	public void addTagFilter(String tag, String...filters) {

		Set<String> filterSet = null;
		// A null or empty filter list stores null, which lets every line of the tag through.
		// Calling again for the same tag replaces its entry.
		if (filters != null && filters.length > 0) {
			filterSet = new HashSet<String>();
			for (String filter: filters) {
				filterSet.add(filter);
			}
		}
		tagFilters.put(tag, filterSet);
	}
	
	public void addTags(String... tags) {
		for (String tag : tags) {
			// A null tags array throws NullPointerException here.
			addTagFilter(tag, null);
		}
	}
	
	
	private String getFilterSpec() {
		StringBuilder sb = new StringBuilder();

		for (String tag: tagFilters.keySet()) {
			// For example, "bt-btif:D BluetoothAdapter:D ". Together with "*:S" this silences
			// every other tag. Order follows the HashMap.
			sb.append(tag).append(":D ");
		}
		
		return sb.toString();
	}

	/**
	 * Simple tokenizing log + basic filters.
	 * Add logic here if you want to filter logs further.
	 * 
	 *
	 * @param log logcat line, we ignore anything beyond 100th char.
	 * @return true if this logline should be printed to file
	 */
	private boolean shouldPrint(String log) {
		
		boolean result = false;
		
		if (log == null || log.length() == 0) {
			return false;
		}
		
		// Only the first 100 characters are tokenized.
		int cursor = log.length() > 100 ? 100 : log.length();
		String prefix = log.substring(0, cursor);
		
		String [] tokens = prefix.split(" +");
		
		if (ignoreOldLines) {
			long newLogTime = parseTimestamp(tokens);
			if (newLogTime < lastLogTime) {
				return false;
			}
			ignoreOldLines = false;
		}
		
		// Lines with fewer than eight tokens are dropped. tokens[5], without a trailing colon, is
		// looked up as the tag and the first word of the message (tokens[7], or tokens[6] when the
		// colon is joined to a long tag) is checked against its filter set. A tag with no entry or
		// no filters passes.
		if (tokens != null && tokens.length > 7) {
			String tag = tokens[5];
			String level = tokens[7];
			if (tag.endsWith(":")) {
				tag = tag.substring(0, tag.length() - 1);
				level = tokens[6];
			}
			
			if (tag == null) {
				result = false;
			} else {
				Set<String> filterSet = tagFilters.get(tag);
				if (filterSet == null || filterSet.size() == 0) {
					result = true;
				} else if (level == null) {
					result = false;
				} else {
					result = filterSet.contains(level);
				}
			}
		}
		return result;
	}
	
	private long parseTimestamp(String sLine) {
		if (sLine == null || sLine.length() == 0) {
			return 0;
		}
		
		int cursor = sLine.length() > 100 ? 100 : sLine.length();
		String prefix = sLine.substring(0, cursor);
		String [] tokens = prefix.split(" +");
		return parseTimestamp(tokens);
	}
	
	/**
	 * @param tokens tokenized string array
	 * @return Unix ms since 1970
	 */
	private long parseTimestamp(String[] tokens) {
		long ms = 0;
		if (tokens != null && tokens.length > 1) {
			String date = tokens[0];
			String time = tokens[1];
			
			
			// "S" parses the fraction as a number, so ".071" gives 71 ms.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			
			try {
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				
				// Logcat dates have no year, so the current year is prepended. A parse failure is
				// printed and yields 0.
				Date d = format.parse(year + "-" + date + " " + time);
				ms = d.getTime();
				
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		return ms;
	}

    
    
	public synchronized void start(Context context) {
		
		// A disabled preference deletes the file instead of starting.
		if (!isEnabled(context)) {
			deleteLogFile();
			return;
		}
		
		if (running) {
			JBLog.error(TAG, "LogDump thread already started");
			return;
		}
		
		JBLog.info(TAG, "Starting LogDump thread ...");
		running = true;
		dumpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				openLogFile();
				JBLog.info(TAG, "LogDump thread started!");
				Process process = null;
				BufferedReader reader = null;
				try {

					// For example, "logcat -v threadtime bt-btif:D  *:S". With no tags, only "*:S"
					// remains.
					String cmd = String.format("logcat -v threadtime %s *:S", getFilterSpec());
					process = Runtime.getRuntime().exec(cmd);
					synchronized (LogDump.this) {
						if (dumpThread == Thread.currentThread()) {
							logcatProcess = process;
						}
					}
					reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					// stop() clears running and destroys the logcat process, which ends the
					// blocked read.
					while(running && dumpThread == Thread.currentThread()) {
						line = reader.readLine();
						if(line == null)
							break;
						
						// reopen the log file every 12 hours to drop old lines
						if (lastRotateTime + 43200000 < System.currentTimeMillis()) {
							openLogFile();
						}
						
						if (shouldPrint(line)) {
							lineCount++;
							// System.out is the file stream from openLogFile. If opening failed,
							// lines go to the original stdout.
							System.out.println(line);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (process != null) {
						process.destroy();
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				JBLog.info(TAG, "LogDump thread stopped!");
				// Cleared here too, unless a newer thread has taken over, so start() can run
				// again after logcat exits.
				synchronized (LogDump.this) {
					if (dumpThread == Thread.currentThread()) {
						running = false;
						logcatProcess = null;
					}
				}
			}
		});
		
		dumpThread.start();
		
	}
	
	public synchronized void stop() {
		
		JBLog.info(TAG, "Stopping LogDump thread ...");
		
		if(dumpThread != null && dumpThread.isAlive() ) {
			dumpThread.interrupt();
		}
		if (logcatProcess != null) {
			logcatProcess.destroy();
			logcatProcess = null;
		}

		running = false;
		dumpThread = null;
		System.setOut(originalOut);
		if (fileStream != null) {
			fileStream.close();
			fileStream = null;
		}
	}
	
	/**
	 * Returns a truncated version of the logfile, keeping the most recent lines so that
	 * the result is about 4MB at most.
	 * @return Uri to a file, pointed by truncated log from this current session
	 */
	public Uri getTruncatedLogUri() {
		Uri uri = null;
		if (logFile != null && logFile.length() != 0) {
			int lines = lineCount;
			// Keeps the last lineCount * 4 MB / fileSize lines. For example, 10,000 lines in 8 MB
			// keeps 5,000. Files under 4 MB are copied whole.
			int truncatedLines = (int) (((float) lines * MAX_FILE_SIZE) / logFile.length());
			try {
				File path = Environment.getExternalStorageDirectory();
				File dir = new File(path.getAbsolutePath() + "/" + "UPLogs"); 
				
				File truncated = new File(dir, "UP_BLE_Log_truncated.uptxt");
				// Removed when the process's VM exits.
				truncated.deleteOnExit();
				BufferedWriter writer = new BufferedWriter(new FileWriter(truncated));
				
				BufferedReader reader = new BufferedReader(new FileReader(logFile));
				int counter = 0;
				String str = reader.readLine();
				while (str != null) {
					if (counter++ >= lines - truncatedLines) {
						writer.write(str); 
						writer.newLine();	
					}
					str = reader.readLine();
				}
				writer.close();
				reader.close();
				uri = Uri.fromFile(truncated);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uri;
	}
	
	/**
	 * Check if Log file write enabled
	 * @param context
	 * @return True if enabled, else False
	 */
	public static boolean isEnabled(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(PREF_ENABLE_LOGGING, false);
	}
	
	/**
	 * Set if the Logfile dump should be enabled or not
	 * @param context
	 * @param yes
	 */
	public static void setEnabled(Context context, boolean yes) {
		// Only a change of value starts or stops the dump. Storing the same value does nothing
		// more. commit() writes synchronously.
		boolean wasEnabled = isEnabled(context);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_ENABLE_LOGGING, yes).commit();
		if (wasEnabled && !yes) {
			getInstance().stop();
			getInstance().deleteLogFile();
		} else if(!wasEnabled && yes){
			getInstance().start(context);
		}
	}

	
	private void deleteLogFile() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "UPLogs"; 
		File dir = new File(path); 
			
		// Creates the UPLogs directory even when only deleting.
		dir.mkdirs();
		
		if(dir.canWrite()) {
			File upLog = new File(dir, fileName);
			
			if (upLog.exists()) {
				upLog.delete();
			}
		}
	}
}
