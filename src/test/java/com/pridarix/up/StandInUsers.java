package com.pridarix.up;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.ble.common.DeviceInfo;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.stubs.webapi.WebApiServer;
import com.pridarix.up.api.SignUpRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Users made on the web API stand-in through its own paths (sign-up, photo, teammates, events), and the app signed in
 * as one of them with the stand-in as its custom endpoint, as ClientConfigurationActivity saves it. signUp() signs a
 * user up through the app's own request instead, stored and current as sign-in leaves it.
 */
public final class StandInUsers {
    public final WebApiServer server;
    /** The user signUp() made, with its session token. */
    public User user;

    public StandInUsers() throws IOException {
        server = WebApiServer.start(0);
        String host = "127.0.0.1:" + server.port();
        NudgeUrl.setCustomEndpoint(host, host, true);
        NudgeUrl.loadOverrides();
    }

    /** Starts the stand-in and signs Ada up through the app's SignUpRequest, stored and current as sign-in leaves it. */
    public static StandInUsers signUp() throws IOException {
        StandInUsers standIn = new StandInUsers();
        Context app = RuntimeEnvironment.getApplication();
        SignUpRequest request = new SignUpRequest(app, null);
        request.setSignUpFields("Ada", "Lovelace", "ada@example.org", "secret-pass");
        request.run();
        assertTrue(request.isSuccessful());
        User user = request.getResult().data.user;
        user.token = request.getResult().data.session_uid;
        SignedIn.afterStartWork();
        assertTrue(user.insert(true));
        Utils.setUserXid(app, user.xid);
        User.setCurrent(null);
        standIn.user = user;
        return standIn;
    }

    /** A user, with a photo if asked: {xid, token, photo path or ""}. */
    public String[] signUp(String first, boolean withPhoto) throws Exception {
        JsonNode s = call("POST", "users", null, "email=" + first + "@example.org&pwd=secret1&firstname=" + first + "&lastname=Lee", null);
        String token = s.path("session_uid").asText();
        if (!withPhoto) return new String[]{s.path("user").path("xid").asText(), token, ""};
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        String photo = call("POST", "users/@me/photo", token, null, jpg.toByteArray()).asText();
        return new String[]{s.path("user").path("xid").asText(), token, photo};
    }

    /** The second user asks the first to be a teammate; with accept, the first says yes. */
    public void team(String[] to, String[] from, boolean accept) throws Exception {
        JsonNode inv = call("POST", "users/" + to[0] + "/teamInvitations", from[1], "description=join", null);
        if (accept) call("POST", "users/@me/acceptTeamInvitation", to[1], "invitation_xid=" + inv.path("xid").asText(), null);
    }

    public JsonNode post(String[] user, String path, String form) throws Exception {
        return call("POST", path, user[1], form, null);
    }

    /** GETs the path under the API root as the user; returns its data. */
    public JsonNode get(String[] user, String path) throws Exception {
        return call("GET", path, user[1], null, null);
    }

    /** POSTs the form to the path under the API root as the user signUp() made; returns the xid of what was made. */
    public String post(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiRoot() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("x-nudge-token", user.token);
        c.setRequestProperty("Client-Timezone", TimeZone.getDefault().getID()); // as the app sends it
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

    /** GETs the path under the API root as the user signUp() made; returns its data. */
    public JsonNode get(String path) throws Exception {
        return call("GET", path, user.token, null, null);
    }

    public void stop() {
        User.setCurrent(null);
        server.stop();
    }

    /** Signs the app in as the user, as sign-in leaves it. */
    public void signIn(String[] user, String first) {
        SignedIn.afterStartWork();
        User u = new User();
        u.xid = user[0];
        u.first = first;
        u.token = user[1];
        u.insert(true);
        Utils.setUserXid(ArmstrongApplication.getInstance(), u.xid);
        User.setCurrent(null);
    }

    /**
     * What pairing a UP3 (a serial ending in 7) leaves behind for the current user: the band SDK's device row with its
     * key, the app's band row, the user's bid. Returns the current user.
     */
    public static User pairedUp3(String serial, int serialHash) {
        User user = User.getCurrent();
        SpartaManager.getInstance().setUser(user.xid);
        DeviceInfo device = new DeviceInfo();
        device.userXid = user.xid;
        device.active = true;
        device.key = "pairing-key";
        device.serialNumber = serial;
        device.serialHash = serialHash;
        device.batteryPercent = -1; // no battery reading yet, as the pairing saves the device
        assertTrue(device.save());
        Band band = new Band();
        band.bid = serial;
        band.serialHash = serialHash;
        band.type = BandManager.BandType.Thorpe.ordinal();
        band.user_xid = user.xid;
        assertTrue(band.save());
        user.bid = serial;
        return user;
    }

    /** Runs the main looper until done holds, for up to 15 s of real time (requests run on worker threads). */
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

    private JsonNode call(String method, String path, String token, String form, byte[] photo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiRoot() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("x-nudge-token", token);
        c.setRequestProperty("Client-Timezone", TimeZone.getDefault().getID());
        if (form != null || photo != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", photo == null ? "application/x-www-form-urlencoded" : "multipart/form-data; boundary=XX");
            try (OutputStream out = c.getOutputStream()) {
                if (photo == null) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                } else {
                    out.write("--XX\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    out.write(photo);
                    out.write("\r\n--XX--\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        if (c.getResponseCode() >= 300) throw new AssertionError(method + " " + path + " -> " + c.getResponseCode());
        return new ObjectMapper().readTree(c.getInputStream()).path("data");
    }
}
