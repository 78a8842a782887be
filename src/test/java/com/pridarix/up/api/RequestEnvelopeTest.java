/*
 * Checks the app's request layer end to end against an ApiTestServer. Each test starts a server
 * with a status and envelope, runs one app request synchronously, then checks both what the server
 * recorded and what the request parsed. tearDown stops the server and clears the current user, so
 * no test inherits a session. The last test starts no server and checks that the live https hosts
 * are used by default.
 */
package com.pridarix.up.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.UpConfig;
import com.pridarix.up.datamodel.Login;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.NudgeUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests reach a local server through the saved custom endpoint and parse its envelope. */
@RunWith(RobolectricTestRunner.class)
public class RequestEnvelopeTest {
    /**
     * Stays null in the test that starts no server, which is why tearDown checks it.
     */
    private ApiTestServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Undoes the User.setCurrent of the expired-session test, so later tests start with nobody
        // signed in.
        User.setCurrent(null);
    }

    @Test
    public void loginPostsHashedFormAndParsesEnvelopeWithNobodySignedIn() throws Exception {
        server = new ApiTestServer(200, "{\"meta\":{\"code\":200},"
                + "\"data\":{\"user\":{\"xid\":\"u1\",\"first\":\"Ann\",\"email\":\"ann@example.com\"},\"session_uid\":\"tok-1\"}}");
        // Confirms that the constructor has redirected the API root to the local plain-http server
        // before any request is made.
        assertTrue(NudgeUrl.getApiRoot().startsWith("http://127.0.0.1:"));

        LoginRequest request = new LoginRequest(ArmstrongApplication.getInstance(), null);
        request.setCredentials("ann@example.com", "secret");
        // run() finishes the whole exchange before it returns, so the server's recorded fields can
        // be read right after.
        request.run();

        assertEquals("POST", server.method);
        assertEquals("/nudge/api/v.1.59/users/login", server.path);
        assertTrue(server.header("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // SHA-1 of "secret", lowercase hex.
        assertTrue(server.body.contains("hash_pwd=e5e9fa1ba31ecd1ae84f75caaa474f3a663f05f4"));
        // The '@' in the address arrives form-encoded as %40.
        assertTrue(server.body.contains("email=ann%40example.com"));
        assertNotNull(server.header("x-nudge-request-id"));
        assertNotNull(server.header("x-nudge-device-id"));
        // With no current user the request carries no session token header.
        assertNull(server.header("x-nudge-token"));

        Response<Login> result = request.getResult();
        assertEquals(200, result.meta.code);
        assertEquals("tok-1", result.data.session_uid);
        assertEquals("Ann", result.data.user.first);
    }

    @Test
    public void expiredSessionIsReportedUnauthorizedWithoutResult() throws Exception {
        // A 401 whose envelope names the error type; data is an empty object.
        server = new ApiTestServer(401, "{\"meta\":{\"code\":401,\"error_type\":\"authentication_error\"},\"data\":{}}");
        User user = new User();
        user.xid = "u1";
        user.token = "old-token";
        User.setCurrent(user);

        ScoreRequest request = new ScoreRequest(ArmstrongApplication.getInstance(), "20240102", null);
        request.run();

        assertEquals("GET", server.method);
        assertEquals("/nudge/api/v.1.59/users/@me/score", server.path);
        // The date passed to the constructor travels as the query string of a GET, not as a body.
        assertEquals("date=20240102", server.query);
        assertEquals("old-token", server.header("x-nudge-token"));
        assertEquals("no-cache", server.header("Cache-Control"));
        // A 401 marks the request unauthorized and unsuccessful, and leaves the result null even
        // though the server sent an envelope.
        assertTrue(request.isUnauthorized());
        assertEquals("authentication_error", request.getErrorType());
        assertFalse(request.isSuccessful());
        assertNull(request.getResult());
    }

    @Test
    public void withoutSavedEndpointTheLiveHttpsHostsAreUsed() {
        // No ApiTestServer is created here, so no endpoint override is saved, and both URLs use
        // the first entry of the built-in host lists.
        assertEquals("https://" + UpConfig.API_HOSTS[0] + "/nudge/api/v.1.59/users/login", NudgeUrl.getLoginUrl());
        assertEquals("https://" + UpConfig.CDN_HOSTS[0] + "/", NudgeUrl.getBaseUri().toString());
    }
}
