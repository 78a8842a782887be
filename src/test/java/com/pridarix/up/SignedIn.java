package com.pridarix.up;

import static org.junit.Assert.assertTrue;

import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Utils;

/** The user the screen tests start with: stored with a session, its xid saved, loaded again on first use, as sign-in leaves it. */
public final class SignedIn {

    private SignedIn() {
    }

    /** Lets the application's start purge end first, so that it can't hold User.lock while a test's transaction holds the database. */
    public static void afterStartWork() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == ArmstrongApplication.class) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static User user() {
        afterStartWork();
        User user = new User();
        user.xid = "me-1";
        user.first = "Ann";
        user.token = "session-1";
        assertTrue(user.insert(true));
        Utils.setUserXid(ArmstrongApplication.getInstance(), user.xid);
        User.setCurrent(null);
        return user;
    }
}
