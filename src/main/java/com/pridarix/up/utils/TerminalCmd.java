/*
 * Registers four named terminal commands with AppCommand; each handler writes its output to the
 * PrintWriter it is given and supplies its own help text. "get" sends a GET request through
 * AppTerminalGetRequest and prints the reply, indented when it parses as a JSON object.
 * "invalid_token" overwrites the current user's token and "kick" asks UPService to sync. "andb"
 * joins its arguments into one SQL string and prints the cursor that comes back from the analytics
 * database.
 */
package com.pridarix.up.utils;

import android.database.Cursor;

import com.pridarix.framework.AnalyticsDatabase;
import com.pridarix.framework.appterminal.AppCommand;
import com.pridarix.framework.appterminal.AppTerminalUtils;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.UPService;
import com.pridarix.up.api.AppTerminalGetRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;

import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalCmd {
    public static void registerCommands() {
        AppCommand.registerCommand("get", new AppCommand.CommandHandler() {

            @Override
            public void execute(String[] args, final PrintWriter writer) {
                // Reads only args[1], so calling with no argument throws
                // ArrayIndexOutOfBoundsException; any further words are ignored.
                String url = args[1];
                writer.println(url);

                // The listener captures the writer, which is why it is final, and writes to it
                // when the result is delivered. A null result prints nothing beyond the echoed
                // URL.
                new AppTerminalGetRequest(ArmstrongApplication.getInstance(), url,
                        new ArmstrongTask.OnTaskResultListener<String>() {
                            @Override
                            public void onResult(String result, ArmstrongTask task) {
                                if (result != null) {

                                    try {
                                        // Text that is not a JSON object, such as plain text or a
                                        // top-level array, throws JSONException and is printed
                                        // unchanged. Objects are printed with a three-space
                                        // indent.
                                        JSONObject obj = new JSONObject(result);
                                        if (obj != null) {
                                            writer.println(obj.toString(3));
                                        }

                                    } catch (JSONException e) {
                                        writer.println(result);
                                    }
                                }
                            }
                        }).run();
            }

            @Override
            public void printHelp(final PrintWriter writer) {
                writer.println("get : <url>");
                writer.println("      executes a get request");
            }
        });

        AppCommand.registerCommand("invalid_token", new AppCommand.CommandHandler() {

            @Override
            public void execute(String[] args, final PrintWriter writer) {
                // Only the token field of the in-memory current user is changed; nothing here
                // saves it.
                User.getCurrent().token = "bad_token";
                writer.println("User token set to invalid, interact with the app");
            }

            @Override
            public void printHelp(final PrintWriter writer) {
                writer.println("invalid_token");
                writer.println("      Invalidates user's authentication token");
            }
        });

        AppCommand.registerCommand("kick", new AppCommand.CommandHandler() {

            @Override
            public void execute(String[] args, final PrintWriter writer) {
                UPService.triggerSync();
                writer.println("Service kicked to upload pending data");
            }

            @Override
            public void printHelp(final PrintWriter writer) {
                writer.println("kick");
                writer.println("      Kick the service to upload pending data");
            }
        });

        AppCommand.registerCommand("andb", new AppCommand.CommandHandler() {

            @Override
            public void execute(String[] args, final PrintWriter writer) {
                String query = "";
                // Starts at 1 to skip the command word, and adds a space after each argument:
                // "andb select * from t" becomes "select * from t ". With no arguments the query
                // is an empty string.
                for (int i=1; i < args.length; i++) {
                    query += args[i] + " ";
                }
                // The null second argument means there are no bind arguments; the query text runs
                // as given.
                final Cursor cursor = AnalyticsDatabase.getDatabase().rawQuery(query, null);
                AppTerminalUtils.printCursor(cursor, writer);
            }

            @Override
            public void printHelp(final PrintWriter writer) {
                writer.println("andb : <SQL Query>");
                writer.println("        Run sql query on Analytics db");
            }
        });
    }
}
