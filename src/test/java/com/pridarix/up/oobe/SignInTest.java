package com.pridarix.up.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pridarix.stubs.webapi.WebApiServer;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.api.SignUpRequest;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.utils.NudgeUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Sign-in through SignInActivity against the web API stand-in, for a user made by the app's sign-up request. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String EMAIL = "ada@example.org";
    private static final String PASSWORD = "secret-pass";

    private final Context app = RuntimeEnvironment.getApplication();
    private WebApiServer server;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports.
        server = WebApiServer.start(0);
        // Saved as ClientConfigurationActivity saves a custom endpoint, then read as the next start reads it.
        String host = "127.0.0.1:" + server.port();
        NudgeUrl.setCustomEndpoint(host, host, true);
        // The overrides have to be reloaded after saving, or requests keep the endpoint read
        // earlier.
        NudgeUrl.loadOverrides();
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    @Test
    public void signedUpUserSignsInAndReachesHome() {
        String xid = signUp();

        SignInActivity signIn = submitSignIn(PASSWORD);

        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertNotNull("sign-in opened no screen", next);
        assertEquals(HomeFragmentActivity.class.getName(), next.getComponent().getClassName());
        // Signing in has to set the current user to the one created by signUp.
        assertEquals(xid, User.getCurrent().xid);
        User stored = User.builder.query(ArmstrongProvider.getDatabase(), xid);
        // The stored token must be non-empty and match the current user's, so sign-in wrote the
        // session it received back to the database.
        assertFalse(stored.token.isEmpty());
        assertEquals(stored.token, User.getCurrent().token);
    }

    @Test
    public void wrongPasswordStaysOnSignInWithError() {
        signUp();

        SignInActivity signIn = submitSignIn("not-the-password");

        // A wrong password must start no screen, keep the sign-in page open and show an alert.
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(signIn.isFinishing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error shown", error);
        assertTrue(error.isShowing());
    }

    /** The app's own sign-up request, then its settings upload as the wizard sends it; returns the new user's xid. */
    private String signUp() {
        SignUpRequest request = new SignUpRequest(app, null);
        request.setSignUpFields("Ada", "Lovelace", EMAIL, PASSWORD);
        // Runs the request directly on the test thread, so its result is ready on the next line.
        request.run();
        assertTrue(request.isSuccessful());
        User user = request.getResult().data.user;
        // The session id from the sign-up reply becomes the user's token for the authenticated
        // settings upload.
        user.token = request.getResult().data.session_uid;
        user.sync_state |= 0x10; // basic info to upload
        assertTrue(User.builder.insert(ArmstrongProvider.getDatabase(), user));
        User.setCurrent(user);
        SettingsRequest.UpdateSettings settings = new SettingsRequest.UpdateSettings(app, user.xid, null);
        settings.run();
        assertTrue(settings.isSuccessful());
        // A blank current user, so that sign-in begins signed out and has to set the user itself.
        User.setCurrent(new User());
        return user.xid;
    }

    /** Opens the form, types the credentials, taps sign in and waits for the answer to be handled. */
    private SignInActivity submitSignIn(String password) {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(app, SignInActivity.class)).setup().get();
        signIn.findViewById(R.id.DN).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) signIn.findViewById(R.id.iZ)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.Ew)).setText(password);
        signIn.findViewById(R.id.VO).performClick();
        // Stops at whichever comes first: a started activity or an alert dialog.
        waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return signIn;
    }

    private static void waitFor(BooleanSupplier done) {
        // The deadline is 15 seconds of wall-clock time. If it passes, the loop just ends, and the
        // caller's assertions report the failure.
        long end = System.nanoTime() + 15_000_000_000L; // real time: the request runs on a worker thread
        do {
            // Each round runs whatever the worker thread posted to the main looper, so completion
            // callbacks are delivered on the paused looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.nanoTime() < end);
    }
}
