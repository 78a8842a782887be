package com.pridarix.up;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pridarix.stubs.webapi.WebApiServer;
import com.pridarix.up.api.SignUpRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * A user signed up through the app's own request on the web API stand-in (started on 127.0.0.1 and saved as the
 * app's custom endpoint), stored and current as sign-in leaves it. post() sends the stand-in what the app or the
 * band upload would have sent, as that user.
 */
public final class StandInUser {
    public final WebApiServer server;
    public final User user;

    private StandInUser(WebApiServer server, User user) {
        this.server = server;
        this.user = user;
    }

    public static StandInUser signUp() throws IOException {
        WebApiServer server = WebApiServer.start(0);
        String host = "127.0.0.1:" + server.port();
        NudgeUrl.setCustomEndpoint(host, host, true);
        NudgeUrl.loadOverrides();
        Context app = RuntimeEnvironment.getApplication();
        SignUpRequest request = new SignUpRequest(app, null);
        request.setSignUpFields("Ada", "Lovelace", "ada@example.org", "secret-pass");
        request.run();
        assertTrue(request.isSuccessful());
        User user = request.getResult().data.user;
        user.token = request.getResult().data.session_uid;
        assertTrue(user.insert(true));
        Utils.setUserXid(app, user.xid);
        User.setCurrent(null);
        return new StandInUser(server, user);
    }

    /** POSTs the form to the path under the API root; returns the xid of what was made. */
    public String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiRoot() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("x-nudge-token", user.token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int at = body.indexOf("\"xid\":\"", body.indexOf("\"data\"")) + 7;
            return body.substring(at, body.indexOf('"', at));
        }
    }

    public void stop() {
        User.setCurrent(null);
        server.stop();
    }

    /** Runs the main looper until done holds, in real time, as the requests run on worker threads. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + 15_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.nanoTime() < end);
    }
}
