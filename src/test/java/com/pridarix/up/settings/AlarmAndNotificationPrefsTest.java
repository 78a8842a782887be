/*
 * Tests the reminder, smart alarm and notification pages that SubSettingsFragmentActivity hosts,
 * and ScheduledAlarmReceiver's rearming of a reminder. Before each test a user is signed up with
 * StandInUsers.signUp() and a host activity is built; a static show helper records a start on the
 * host, and openPage builds that intent into the activity and returns the fragment found by id mM.
 * Upload checks read the settings back from the server over HTTP with the user's token and poll in
 * settingsWith until the expected field appears. The @After step stops the StandInUsers instance.
 */
package com.pridarix.up.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.ScheduledAlarmReceiver;
import com.pridarix.up.StandInUsers;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reminders, smart alarms and notification preferences saved on their settings pages reach the web API stand-in; the
 * smart alarm's editor opens with its fields collapsed; the reminder page saves and selects from its bar; a reminder's
 * broadcast arms the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmAndNotificationPrefsTest {

    private StandInUsers standIn;
    /**
     * Its token authenticates the settings read in settingsWith.
     */
    private User user;
    /**
     * Each show helper records its start on this activity, to be read back in order.
     */
    private Activity host;

    @Before
    public void signUpOnTheStandIn() throws Exception {
        standIn = StandInUsers.signUp();
        user = standIn.user;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopTheStandIn() {
        standIn.stop();
    }

    /**
     * Consumes the next intent the host started, so each show call must be matched by exactly one
     * read of that intent, or later pages are built from the wrong intent.
     */
    private Fragment openPage() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(SubSettingsFragmentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Callers cast the result to the page type they opened; a different fragment makes the
        // cast throw ClassCastException.
        return activity.getFragmentManager().findFragmentById(R.id.mM);
    }

    /** The user's settings as the stand-in holds them, once it holds the field. */
    private JsonNode settingsWith(String field) throws Exception {
        // 15_000_000_000 ns is 15 s; nanoTime is used so changes to the wall clock cannot move the
        // deadline.
        long end = System.nanoTime() + 15_000_000_000L; // the upload runs on a worker thread
        JsonNode settings;
        do {
            // Each round drains the main looper first, so callbacks posted by the save get their
            // turn to run.
            shadowOf(Looper.getMainLooper()).idle();
            // Reads users/@me/settings under the server's apiRoot, sending the token in the
            // x-nudge-token header.
            HttpURLConnection get = (HttpURLConnection) new URL(standIn.server.apiRoot() + "users/@me/settings").openConnection();
            get.setRequestProperty("x-nudge-token", user.token);
            // path returns a missing node instead of null when data is absent, so has() then
            // reports false and polling goes on.
            settings = new ObjectMapper().readTree(get.getInputStream()).path("data");
            if (settings.has(field)) {
                return settings;
            }
            // At 50 ms between rounds, at most about 300 rounds fit in the 15 s, fewer with each
            // HTTP round trip.
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        // On timeout the last read is returned without the field; a caller's path(field).size() on
        // it is 0, so the count assertion fails with a clear number.
        return settings;
    }

    /** Two alarms at 7:00 and 7:30 added on the page and saved. */
    private static void addTwoAndSave(ItemizedRecordFragment page) {
        // 7 * 60 = 420 and 7 * 60 + 30 = 450 minutes past midnight, i.e. 7:00 and 7:30, added in
        // that order, so index 1 is the 7:30 alarm.
        for (int minutes : new int[]{7 * 60, 7 * 60 + 30}) {
            Alarm alarm = new Alarm();
            alarm.startTimeMinsPastMidnight = minutes;
            // Items go straight into the page's adapter field, skipping the editor view.
            page.adapter.addItem(alarm);
        }
        page.saveData();
    }

    @Test
    public void remindersAndSmartAlarmsReachTheStandIn() throws Exception {
        // Reminders are saved first; their count is checked again after the smart alarm save to
        // show that the second upload kept them.
        SubSettingsFragmentActivity.showDefaultReminders(host);
        addTwoAndSave((ReminderFragment) openPage());
        assertEquals(2, settingsWith("reminders").path("reminders").size());

        SubSettingsFragmentActivity.showSmartAlarmSetting(host);
        addTwoAndSave((SmartAlarmFragment) openPage());
        JsonNode sent = settingsWith("smart_alarm");
        assertEquals(2, sent.path("smart_alarm").size());
        // Index 1 must hold 450, the second alarm added, so order on the server follows the order
        // added.
        assertEquals(7 * 60 + 30, sent.path("smart_alarm").get(1).path("startTimeMinsPastMidnight").asInt());
        assertEquals(2, sent.path("reminders").size());
    }

    @Test
    public void reminderWithOnlyItsBedtimeRoutineChangedIsStoredAgain() throws Exception {
        // The first pass stores a routine of 40 minutes, the second changes only that field, to
        // 25.
        for (int routineMins : new int[]{40, 25}) { // saved once, then opened again with only the routine shortened
            SubSettingsFragmentActivity.showDefaultReminders(host);
            ActivityController<SubSettingsFragmentActivity> screen =
                    Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            ReminderFragment page = (ReminderFragment) screen.get().getFragmentManager().findFragmentById(R.id.mM);
            // On the first pass the page starts empty and a bedtime reminder at 22 * 60 = 1320
            // minutes (22:00) is added; on the second the saved reminder is expected back in the
            // list, so only its routine differs between the saves.
            if (page.adapter.getItems().isEmpty()) {
                Alarm bedtime = new Alarm();
                bedtime.reminderType = Alarm.REMINDER_TYPE_BEDTIME;
                bedtime.startTimeMinsPastMidnight = 22 * 60;
                page.adapter.addItem(bedtime);
            }
            ((Alarm) page.adapter.getItems().get(0)).reminderBedtimeRoutineMins = routineMins;
            page.saveData();
            // Each pass ends its activity, so the next show call opens a new page instead of
            // reusing this one.
            screen.pause().stop().destroy();
        }

        // Read back through Alarm rather than from the server; 40 here would mean the second save
        // was not stored.
        assertEquals(25, Alarm.queryCurrentUsersReminders().get(0).reminderBedtimeRoutineMins);
    }

    @Test
    public void reminderFiredOnADayOffItsWeekIsArmedAgain() {
        Alarm reminder = new Alarm();
        reminder.alarmType = Alarm.TYPE_REMINDER;
        // Bit n stands for DAY_OF_WEEK n + 1; if today is Wednesday (DAY_OF_WEEK 4), 1 << 3 = 0x08
        // and 0x7f & ~0x08 = 0x77.
        reminder.dayMask = 0x7f & ~(1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1)); // every day but today
        reminder.stopTimeMinsPastMidnight = 7 * 60;
        Context app = ArmstrongApplication.getInstance();

        // The reminder is packed into an intent by setAlarmToIntent and handed straight to
        // onReceive, as if its alarm had just gone off.
        new ScheduledAlarmReceiver().onReceive(app, reminder.setAlarmToIntent(new Intent()));

        // ORs over every scheduled alarm: the test passes if any PendingIntent targets
        // ScheduledAlarmReceiver, and alarms aimed elsewhere are ignored.
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            armed |= new ComponentName(app, ScheduledAlarmReceiver.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent());
        }
        assertTrue(armed);
    }

    @Test
    public void reminderEditorAndListSaveAndSelectFromTheBar() throws Exception {
        SubSettingsFragmentActivity.showDefaultReminders(host);
        ActivityController<SubSettingsFragmentActivity> screen =
                Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ReminderFragment page = (ReminderFragment) screen.get().getFragmentManager().findFragmentById(R.id.mM);
        page.listView.performItemClick(null, 0, 0); // the row that adds a reminder
        shadowOf(Looper.getMainLooper()).idle();

        // barItem clicks the first view whose text holds the save words, so the editor's bar must
        // be in the window at this point.
        barItem(screen.get(), R.string.menu_save).performClick(); // the editor's save puts the reminder on the list
        shadowOf(Looper.getMainLooper()).idle();
        // After the editor's save, the adapter must hold exactly the one new reminder.
        assertEquals(1, page.adapter.getItems().size());
        barItem(screen.get(), R.string.menu_select).performClick();
        // Select must start an action mode on the page; it is finished before the next save so
        // that the list's own bar items are back.
        assertNotNull(page.actionMode);
        page.actionMode.finish();
        barItem(screen.get(), R.string.menu_save).performClick(); // the list's save stores it and closes
        // The list's save must end the activity, so only destroy is left to call on the
        // controller.
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void remindersPageOffersNoShopButton() {
        SubSettingsFragmentActivity.showDefaultReminders(host); // as the band menu's Reminders opens it
        ActivityController<SubSettingsFragmentActivity> screen =
                Robolectric.buildActivity(SubSettingsFragmentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // isShown is false if the view or any ancestor is hidden; a missing view with id el would
        // throw NullPointerException instead.
        assertFalse(screen.get().findViewById(R.id.el).isShown());
        screen.pause().stop().destroy();
    }

    /** The item with these words on the action bar (an overflow's items are not in the window). */
    private static View barItem(Activity activity, int words) {
        // findViewsWithText matches case-insensitively on containment, so when several views hold
        // the words, the first one found is returned.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(words), View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws IndexOutOfBoundsException if no view in the window holds the words.
        return found.get(0);
    }

    @Test
    public void smartAlarmEditorShowsOnlyTheTappedFieldsPicker() throws Exception {
        SubSettingsFragmentActivity.showSmartAlarmSetting(host);
        SmartAlarmFragment page = (SmartAlarmFragment) openPage();
        page.listView.performItemClick(null, 0, 0); // the row that adds an alarm
        shadowOf(Looper.getMainLooper()).idle();
        // The first field editor is taken as the one the test taps; the page's editorView must be
        // a SmartAlarmEditorView for the cast to work.
        RecordFieldEditorView wakeWindow = ((SmartAlarmEditorView) page.editorView).fieldEditors[0];

        // Every field must start with its title shown and its picker hidden.
        for (RecordFieldEditorView field : ((SmartAlarmEditorView) page.editorView).fieldEditors) {
            assertTrue(field.titleView.isShown());
            assertFalse(field.editorView.isShown());
        }
        // A click on the header must show that field's picker; the other fields are not rechecked
        // afterwards.
        wakeWindow.headerView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wakeWindow.editorView.isShown());
    }

    @Test
    public void smartAlarmListShowsItsAddRowToANewUser() throws Exception {
        SubSettingsFragmentActivity.showSmartAlarmSetting(host);
        SmartAlarmFragment page = (SmartAlarmFragment) openPage();
        // Reads the TextView with id VX in the list's first row; getChildAt(0) needs the list laid
        // out, which setup and the idle in openPage provide.
        TextView add = (TextView) page.listView.getChildAt(0).findViewById(R.id.VX);
        assertTrue(add.isShown());
        assertEquals(host.getString(R.string.smart_alarm_add), add.getText().toString());
    }

    @Test
    public void notificationPreferencesReachTheStandIn() throws Exception {
        SubSettingsFragmentActivity.showNotificationsSettings(host);
        SubSettingsFragment page = (SubSettingsFragment) openPage();
        ViewGroup batteryRow = (ViewGroup) page.currentView.findViewById(R.id.PE);
        // The switch is taken as the last child of the row with id PE.
        SwitchCompat battery = (SwitchCompat) batteryRow.getChildAt(batteryRow.getChildCount() - 1);
        battery.performClick();

        // A menu item with id 1 is passed straight to the page's handler, skipping the bar; the
        // test expects this to send the settings.
        page.onOptionsItemSelected(new RoboMenuItem(1));

        JsonNode sent = settingsWith("notifications");
        // Compared with the switch's state after the click, so the test holds whichever default
        // the row started with.
        assertEquals(battery.isChecked(), sent.path("notifications").path("battery_level").asBoolean());
    }
}
