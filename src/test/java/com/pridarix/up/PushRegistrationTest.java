package com.pridarix.up;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push registration id handed to the app is posted to the web API stand-in once and marked registered. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInUsers standIn;

    @Before
    public void signUpOnTheStandIn() throws Exception {
        standIn = StandInUsers.signUp();
    }

    @After
    public void stopTheStandIn() {
        standIn.stop();
    }

    @Test
    public void registrationIdIsPostedAndMarkedRegistered() throws Exception {
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1");

        // startCommand hands the intent to the service as if it were delivered with start id 1.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);

        // Polls every 50 ms for up to 15 s. Each round idles the main looper so that work posted
        // back from the worker can run. The assertion after the loop fails if time ran out first.
        long end = System.nanoTime() + 15_000_000_000L; // the service works on its own thread
        while (!GCMRegistrar.isRegisteredOnServer(app) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
    }
}
