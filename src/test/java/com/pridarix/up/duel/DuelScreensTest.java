package com.pridarix.up.duel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.duel.detail.DuelDetailActivity;
import com.pridarix.up.duel.management.DuelAchievementActivity;
import com.pridarix.up.duel.management.DuelRulesActivity;
import com.pridarix.up.oobe.SignInActivity;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each duel screen opens with its layout from the intent the app starts it with. */
@RunWith(RobolectricTestRunner.class)
public class DuelScreensTest {
    private final Context context = ArmstrongApplication.getInstance();

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    private static void signIn() {
        User user = SignedIn.user();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void duelDetailOpensFromTheNotificationIntent() {
        signIn();
        Intent intent = new Intent(context, DuelDetailActivity.class);
        DuelDetailActivity.putDuelXidExtra(intent, "duel-1");

        assertNotNull(open(DuelDetailActivity.class, intent).findViewById(R.id.gM));
    }

    @Test
    public void duelInvitationOpensFromTheNotificationIntent() {
        signIn();
        Intent intent = new Intent(context, DuelInvitationActivity.class);
        DuelInvitationActivity.putDuelXidExtra(intent, "duel-1");

        assertNotNull(open(DuelInvitationActivity.class, intent).findViewById(R.id.duel_invitation_root));
    }

    @Test
    public void duelHistoryOpensWithItsList() {
        signIn();
        assertNotNull(open(DuelHistoryActivity.class, new Intent(context, DuelHistoryActivity.class)).findViewById(R.id.ih));
    }

    @Test
    public void startADuelShowsTheSetupFragment() {
        signIn();
        StartADuelActivity activity = open(StartADuelActivity.class, new Intent(context, StartADuelActivity.class));

        assertNotNull(activity.getFragmentManager().findFragmentByTag(StartADuelFragment.TAG));
    }

    @Test
    public void startADuelWithoutSessionGoesToSignIn() {
        StartADuelActivity activity = Robolectric.buildActivity(StartADuelActivity.class,
                new Intent(context, StartADuelActivity.class)).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void duelRulesAndStatisticsOpen() {
        signIn();
        assertNotNull(open(DuelRulesActivity.class, new Intent(context, DuelRulesActivity.class)).findViewById(R.id.nN));
        assertNotNull(open(DuelAchievementActivity.class, new Intent(context, DuelAchievementActivity.class)).findViewById(R.id.Iy));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarBorderCropsToARingedCircle() {
        Bitmap square = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);

        Bitmap round = new RoundedBorderTransformation(Color.RED).transform(square);

        assertEquals(60, round.getWidth());
        assertEquals(60, round.getHeight());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.BLUE, round.getPixel(30, 30));
        assertEquals(Color.RED, round.getPixel(30, 1));
    }
}
