package com.pridarix.up.cardiacevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMConstants;
import com.pridarix.stubs.webapi.StoredEvents;
import com.pridarix.up.GCMIntentService;
import com.pridarix.up.R;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.apppostevent.GenericEventReviewActivity;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.main.HomeFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A comment push on a partner-app event (heart reading, app post) opens its review screen, which shows the event the web API serves. */
@RunWith(RobolectricTestRunner.class)
public class PartnerEventPushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInUsers standIn;
    private User me;

    @Before
    public void signUpAtTheStandIn() throws Exception {
        standIn = StandInUsers.signUp();
        me = standIn.user;
        User.setCurrent(me);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** Delivers a "commented on your event" push (type 12) and opens what its notification opens. */
    private Activity openFromPush(String userEventType, String eventXid, Class<? extends Activity> screen) throws Exception {
        Intent push = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE)
                .putExtra("alert", "Grace commented on your post")
                .putExtra("custom", "{\"t\":12,\"uet\":\"" + userEventType + "\",\"ueid\":\"" + eventXid + "\"}");
        // onHandleIntent is called directly, so the notification is posted before the next line
        // reads it.
        Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the intent that the first posted notification's PendingIntent would send.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, tap).setup().get();
        // Polls up to 100 times at 50 ms while mO stays visible, idling the looper each time so
        // the load's posted result can run.
        for (int i = 0; i < 100 && activity.findViewById(R.id.mO).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A screen that finished itself is taken to mean the event failed to load.
        assertFalse("the event never loaded", activity.isFinishing());
        return activity;
    }

    @Test
    public void sleepRecoveryPushWithoutItsTimesOpensHome() throws Exception {
        Intent push = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE)
                .putExtra("alert", "Did you sleep last night?")
                .putExtra("custom", "{\"t\":42,\"rid\":\"rec-1\"}");
        Robolectric.buildService(GCMIntentService.class, push).create().get().onHandleIntent(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(HomeFragmentActivity.class.getName(), tap.getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // The view must be on screen, not only hold text.
        assertTrue(view.isShown());
        return view.getText().toString();
    }

    @Test
    public void heartReadingShowsItsValues() throws Exception {
        String xid = StoredEvents.put(standIn.server, me.xid,
                "{\"type\":\"cardiac\",\"heart_rate\":62,\"systolic_pressure\":120,\"diastolic_pressure\":80,\"details\":{\"tz\":\"UTC\"}}");
        // A uet of 8 must lead to CardiacReviewActivity.
        Activity screen = openFromPush("8", xid, CardiacReviewActivity.class);
        assertTrue(text(screen, R.id.eN).contains("Ada"));
        assertTrue(text(screen, R.id.aau).contains("62"));
        // The pressures are shown together, so the stored 120 and 80 must appear as 120/80.
        assertTrue(text(screen, R.id.aav).contains("120/80"));
    }

    @Test
    public void appPostShowsTitleAndNote() throws Exception {
        String xid = StoredEvents.put(standIn.server, me.xid,
                "{\"type\":\"generic\",\"title\":\"Ran 5 km\",\"note\":\"Easy pace\",\"details\":{\"tz\":\"UTC\"}}");
        // A uet of 6 must lead to GenericEventReviewActivity.
        Activity screen = openFromPush("6", xid, GenericEventReviewActivity.class);
        assertEquals("Ran 5 km", text(screen, R.id.aaA));
        assertEquals("Easy pace", text(screen, R.id.Xo));
    }
}
