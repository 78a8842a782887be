/*
 * Round-trips the app's model classes through their save, insert and query methods under
 * Robolectric, reading rows back with the same static lookups the app uses. Each test first calls
 * signIn, which inserts a user with a token and records that user's xid through Utils. The @After
 * hook and signIn both clear the current user, so User.getCurrent() has to find it again from the
 * stored xid and the users table rather than reuse an object left from earlier.
 */
package com.pridarix.up.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.SignedIn;
import com.pridarix.up.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** App models persist in armstrong.db through the framework ORM and read back as the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class ModelOrmTest {

    @After
    public void clearCurrentUser() {
        // Without this reset, the current user set or looked up in one test could carry into the
        // next test run in the same process.
        User.setCurrent(null);
    }

    private static User signIn(String xid, String token) {
        SignedIn.afterStartWork();
        User user = new User();
        user.xid = xid;
        user.name = "Name of " + xid;
        user.token = token;
        // The insert must succeed here, so a failed insert stops the test at this line instead of
        // surfacing later as a puzzling null.
        assertTrue(user.insert(true));
        Utils.setUserXid(ArmstrongApplication.getInstance(), xid);
        // Clearing the current user after recording the xid forces getCurrent to rebuild the user
        // from the table, which is the path the assertions exercise.
        User.setCurrent(null);
        return user;
    }

    @Test
    public void signedInUserIsReadBackFromTheUsersTable() {
        signIn("u-1", "session-1");

        User current = User.getCurrent();

        assertNotNull(current);
        assertEquals("Name of u-1", current.name);
        assertEquals("session-1", current.token);
    }

    @Test
    public void storedUserWithoutTokenIsNoSession() {
        // The row exists but has an empty token, and getCurrent still returns null, so a stored
        // user counts as a session only with a non-empty token.
        signIn("u-2", "");

        assertNull(User.getCurrent());
    }

    @Test
    public void workoutSavesByXidWithItsDetailsAndReplacesTheLocalMoveOfTheDay() {
        User user = signIn("u-3", "session-3");
        Workout local = new Workout();
        // setLocalXid gives an xid starting with uplocal:workouts:, and isLocal() reports true for
        // it.
        local.setLocalXid();
        local.type = "move";
        local.date = "20261215";
        local.user_xid = user.xid;
        local.details.steps = 120;
        assertTrue(local.isLocal());
        assertTrue(local.xid.startsWith("uplocal:workouts:"));
        assertTrue(local.save());
        assertEquals(120, Workout.getEvent(local.xid).details.steps);

        Workout server = new Workout();
        server.xid = "m-1";
        server.type = "move";
        server.date = "20261215";
        server.user_xid = user.xid;
        server.details.steps = 4000;
        // The server row m-1 is saved twice with different steps, so save must update by xid
        // rather than add a second row.
        assertTrue(server.save());
        server.details.steps = 4500;
        assertTrue(server.save());

        // Saving a server move for the same type and date removes the local one. The single row
        // left for the day is m-1 with the second save's 4500 steps.
        assertNull(Workout.getEvent(local.xid));
        Workout[] rows = Workout.builder.query(ArmstrongProvider.getDatabase(), null, "date = ?", new String[] {"20261215"}, null, null);
        assertEquals(1, rows.length);
        assertEquals("m-1", rows[0].xid);
        assertEquals(4500, rows[0].details.steps);
    }

    @Test
    public void mealLoadedAndSavedAgainKeepsItsFoodItems() {
        User user = signIn("u-5", "session-5");
        Food meal = new Food();
        meal.xid = "meal-1";
        meal.user_xid = user.xid;
        FoodItem item = new FoodItem();
        item.name = "Apple";
        UpArrayList<FoodItem> items = new UpArrayList<FoodItem>();
        items.addItem(item);
        meal.setItems(items);
        assertTrue(meal.save());

        Food loaded = Food.getEvent("meal-1"); // as the activity log loads it, items still unread
        loaded.note = "after lunch";
        // Saving a copy whose items were never read must not overwrite the stored items; the
        // reread below checks that Apple survives.
        assertTrue(loaded.save());

        Food reread = Food.FoodFromXid("meal-1");
        assertEquals("after lunch", reread.note);
        assertNotNull(reread.getItems());
        // getItems() comes back loosely typed, so the casts are needed to reach the first
        // FoodItem's name.
        assertEquals("Apple", ((FoodItem) ((UpArrayList) reread.getItems()).getItems()[0]).name);
    }

    @Test
    public void waterReadBackHasItsMealsAfterAnEdit() {
        User user = signIn("u-6", "session-6");
        Water water = new Water();
        water.xid = "water-1";
        water.user_xid = user.xid;
        Water.Meal glasses = new Water.Meal();
        glasses.num_water = 3;
        water.details.getMeals().add(glasses);
        assertTrue(water.save());

        Water loaded = Water.getEvent("water-1");
        assertEquals(1, loaded.details.getMeals().size());
        loaded.note = "after the run";
        // This is the same load, edit and save cycle as the meal test, here for the meals list
        // inside Water.details.
        assertTrue(loaded.save());

        assertEquals(3, Water.getEvent("water-1").details.getMeals().get(0).num_water);
    }

    @Test
    public void eventsForDateAreTheCurrentUsersRowsWithAnXid() {
        User user = signIn("u-4", "session-4");
        Workout mine = new Workout();
        mine.xid = "w-mine";
        mine.type = "workout";
        mine.date = "20261214";
        mine.user_xid = user.xid;
        assertTrue(mine.save());
        Workout other = new Workout();
        other.xid = "w-other";
        other.type = "workout";
        other.date = "20261214";
        other.user_xid = "someone-else";
        assertTrue(other.save());
        Workout otherDay = new Workout();
        otherDay.xid = "w-day";
        otherDay.type = "workout";
        otherDay.date = "20261213";
        otherDay.user_xid = user.xid;
        assertTrue(otherDay.save());

        // Of the three saved workouts, only w-mine matches both the current user and the queried
        // date; w-other differs by user and w-day by date.
        List<UserEvent> events = UserEvent.queryUserEventsForDate(Workout.builder, "20261214");

        assertEquals(1, events.size());
        assertEquals("w-mine", events.get(0).xid);
    }
}
