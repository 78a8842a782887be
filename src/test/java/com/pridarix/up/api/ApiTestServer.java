/*
 * Serves one fixed status and JSON envelope from a local HTTP server and saves that server as the
 * app's custom endpoint, so any app request built afterwards goes to it. The constructor starts
 * the server, then writes the endpoint preferences and reloads them. Each request that arrives
 * overwrites the recorded method, path, query, headers and body. A test reads those fields after
 * its request finishes and calls stop() when done.
 */
package com.pridarix.up.api;

import android.preference.PreferenceManager;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.utils.NudgeUrl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** A local HTTP server for one canned envelope; the app's saved custom endpoint is pointed at it. */
public class ApiTestServer {
    /**
     * Set only by the request handler, so the values are those of the latest request; they stay
     * null until one arrives.
     */
    final HttpServer server;
    String method, path, query, body;
    Map<String, List<String>> headers;

    public ApiTestServer(final int status, final String envelope) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
        // real port is read back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getQuery();
            headers = exchange.getRequestHeaders();
            // The request body is drained before the reply is sent, so the body field is complete
            // when the client's call returns.
            body = read(exchange.getRequestBody());
            byte[] out = envelope.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Sending the exact byte length (not 0, which means chunked) lets the client read the
            // envelope as one fixed-length body.
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Host and port only, with no scheme; the custom_use_http flag below makes the app use
        // plain http.
        String host = "127.0.0.1:" + server.getAddress().getPort();
        // What ClientConfigurationActivity saves for a custom http endpoint; read as the app does at start.
        PreferenceManager.getDefaultSharedPreferences(ArmstrongApplication.getInstance()).edit()
                .putBoolean("end_point_override", true).putInt("end_point_type", 2)
                .putString("custom_api_url", host).putString("custom_image_url", host)
                .putBoolean("custom_use_http", true).commit();
        // Runs after the synchronous commit, so the override is already stored when it is reloaded
        // and every URL built afterwards uses the local host.
        NudgeUrl.loadOverrides();
    }

    /**
     * Call this only after a request has arrived, because headers is null before then. It returns
     * the first value, or null when the header is absent. The server's header map matches names
     * without regard to case.
     */
    String header(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    public void stop() {
        // A delay of 0 closes the listener at once, without waiting for exchanges still in
        // progress.
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies 4 KB at a time until read reports end of stream.
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
