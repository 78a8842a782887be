package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.SignedIn;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbframework.UpActivity;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings hub and each page it links to open with their layouts from the program's intents. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Activity host;

    @Before
    public void signIn() {
        User user = SignedIn.user();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void signOut() {
        User.setCurrent(null);
    }

    /** Starts the page the launcher asked for and returns the view SubSettingsFragment built. */
    private AbstractSettingsView openPage() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SubSettingsFragmentActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SubSettingsFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SubSettingsFragment fragment = (SubSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.mM);
        assertNotNull(fragment.currentView);
        return fragment.currentView;
    }

    @Test
    public void mainSettingsOpensFromHomeArguments() {
        // as HomeFragmentActivity.replaceFragmentWithSettingsData hands it over
        UpActivity activity = Robolectric.buildActivity(UpActivity.class).setup().get();
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString("data", Uri.parse("settings://com.pridarix.up").toString());
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getView() instanceof MainSettingsView);
        assertNotNull(fragment.getView().findViewById(R.id.aco));
    }

    @Test
    public void userSettingsOpens() {
        SubSettingsFragmentActivity.showUsersSettings(host);
        assertTrue(openPage() instanceof UserSettingsView);
    }

    @Test
    public void privacyOpens() {
        SubSettingsFragmentActivity.showPrivacySettings(host);
        assertTrue(openPage() instanceof PrivacyView);
    }

    @Test
    public void notificationSettingsOpen() {
        SubSettingsFragmentActivity.showNotificationsSettings(host);
        assertTrue(openPage() instanceof NotificationSettingsView);
    }

    @Test
    public void applicationSettingsOpen() {
        SubSettingsFragmentActivity.showApplicationSettings(host);
        assertTrue(openPage() instanceof ApplicationSettingsView);
    }

    @Test
    public void aboutOpens() {
        SubSettingsFragmentActivity.showAboutHelp(host);
        assertTrue(openPage() instanceof AboutView);
    }

    @Test
    public void gettingStartedOpens() {
        SubSettingsFragmentActivity.showGettingStarted(host);
        assertTrue(openPage() instanceof GettingStartedView);
    }

    @Test
    public void faqOpens() {
        SubSettingsFragmentActivity.showFaq(host, "armstrong.settings.SettingsFragment");
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
        assertNotNull(activity.findViewById(android.R.id.content));
    }

    @Test
    public void findBandWithoutBandOnlyWarns() {
        // no band has synced a location: the launcher toasts and starts nothing
        SubSettingsFragmentActivity.showFindBand(host);
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void remindersListOpens() {
        // RemindeInfoView swaps a ReminderFragment into the page container
        SubSettingsFragmentActivity.showDefaultReminders(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(SubSettingsFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ReminderFragment fragment = (ReminderFragment) activity.getFragmentManager().findFragmentByTag("REMINDER_FRAGMENT");
        assertNotNull(fragment);
        assertNotNull(activity.findViewById(R.id.yu));
        // no reminders stored yet: only the add row is listed
        assertEquals(1, fragment.adapter.getCount());
    }
}
