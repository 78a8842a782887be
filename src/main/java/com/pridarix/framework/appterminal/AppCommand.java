/*
 * A background thread that serves one-line text commands on a TCP port bound to the loopback
 * address. Each connection sends one line, which is split on whitespace. The word "help" prints
 * help from every registered handler. Any other first word is looked up as a handler name, and
 * that handler gets the full token array, command name included. Replies go back over the same
 * socket, and the socket closes after that one command. Handlers sit in a concurrent map, so
 * commands can be registered while the server is running. startInstance must come first, because
 * registerCommand drops registrations while there is no instance.
 */
package com.pridarix.framework.appterminal;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * AppCommand is a simple application server passively listens for client connections and process command.
 */

public class AppCommand extends Thread {

    private static final String LOG_TAG = "AppTerminal";
    private ServerSocket serverSocket = null;

    /**
     * Overwritten by the constructor; startInstance passes the same value.
     */
    private int port = 54424;
    ConcurrentMap<String, CommandHandler> commandHandlers = new ConcurrentHashMap<String, CommandHandler>();

    public interface CommandHandler{
        /**
         * print help message to output stream
         */
        public void printHelp(PrintWriter out);

        /**
         * execute a specific command
         */
        public void execute(String[] args, PrintWriter out);
    };

    AppCommand(int p) {
        port = p;
        setName("App Terminal");
    }

    /**
     * Main worker thread - listens for client connections and runs commands
     */
    public void run() {
        Log.d(LOG_TAG, "AppTerminal server started...");
        try {
            // The backlog is 50, and InetAddress.getByName(null) resolves to the loopback address,
            // so only connections from the same device are accepted.
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));
            while (true) {
                Socket socket = serverSocket.accept();
                try {

                InputStreamReader inputStreamReader = new InputStreamReader(socket.getInputStream());
                // Autoflush is on, so each println reaches the client at once.
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader stdIn = new BufferedReader(inputStreamReader);

                String line = stdIn.readLine();
                // line is null when the client closes without sending anything. Otherwise "db
                // query x" becomes ["db","query","x"]. An empty or blank line yields [""], which
                // falls through to the unknown-command reply.
                String[] params = line == null ? null : line.trim().split("\\s+");
                if (params != null && params.length > 0) {
                    if (params[0].equals("help")) {
                        // Process "help" as a special case
                        for(String k : commandHandlers.keySet()){
                            CommandHandler ch = commandHandlers.get(k);
                            // A handler that throws has its stack trace sent to the client, and
                            // the remaining handlers still print.
                            try {
                                ch.printHelp(out);
                            }catch(Exception ex){
                                ex.printStackTrace(out);
                                out.println();
                            }
                        }
                    } else {
                        CommandHandler ch = commandHandlers.get(params[0]);
                        if(ch != null){
                            try {
                                // params[0] is the command name, so handler arguments start at
                                // index 1.
                                ch.execute(params,out);
                            }catch(Exception ex){
                                ex.printStackTrace(out);
                                out.println();
                            }
                        } else {
                            out.println(": Unknown command \"" + params[0] + "\" type help for list of commands");
                        }
                    }
                }

                stdIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "AppTerminal server stopped...");
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static AppCommand instance;

    /**
     * starts the AppCommand server thread
     * only has effect once
     */
    public static void startInstance(){
        // Only the first call creates and starts the thread; later calls do nothing.
        if(instance == null){
            instance = new AppCommand(54424);
            instance.start();
        }
    }

    /**
     * Registers a command.
     * If the main AppCommand thread not running (see startInstance), call has no effect
     */
    public static void registerCommand(String name, CommandHandler cmd){
        if(instance != null){
            // putIfAbsent keeps the first handler registered under a name and ignores later ones.
            instance.commandHandlers.putIfAbsent(name,cmd);
        }
    }

}
