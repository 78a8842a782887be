/*
 * Adds two commands to the app terminal once registerCommands has been called. "bledb" runs any
 * SQL typed after the command name against PridarixDatabase, and "epochs" dumps the epochs table.
 * Both print their rows through AppTerminalUtils.printCursor and close the cursor in a finally
 * block.
 */
package com.pridarix.ble.common;

import android.database.Cursor;

import com.pridarix.framework.appterminal.AppCommand;
import com.pridarix.framework.appterminal.AppTerminalUtils;

import java.io.PrintWriter;

public class TerminalCmd {

	public static void registerCommands() {
		
		AppCommand.registerCommand("bledb", new AppCommand.CommandHandler() {
			@Override
			public void execute(String[] args, PrintWriter out) {
				String query = "";
				// Starts at index 1, so args[0] is left out. Each word gets a trailing space, for
				// example {"bledb", "select", "1"} gives "select 1 ". With no further arguments
				// the query is the empty string.
				for (int i = 1; i < args.length; i ++) {
					query += args[i] + " "; 
				}
				
				Cursor cursor = null;
				try {
					cursor = PridarixDatabase.getDatabase().rawQuery(query, null);
					AppTerminalUtils.printCursor(cursor, out);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			@Override
			public void printHelp(PrintWriter out) {
				out.println("bledb : <SQL Query>");
				out.println("        Run sql query on jble db");
			}
		});
		
		AppCommand.registerCommand("epochs", new AppCommand.CommandHandler() {
			@Override
			public void execute(String[] args, PrintWriter out) {
				Cursor cursor = null;
				try {
					cursor = PridarixDatabase.getDatabase().rawQuery("select * from epochs", null);
					AppTerminalUtils.printCursor(cursor, out);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			@Override
			public void printHelp(PrintWriter out) {
				out.println("epocs : dump the epochs table");
			}
		});
	}
	
}
