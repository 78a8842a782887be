package com.pridarix.up;

import static org.junit.Assert.assertTrue;

import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Utils;

/** The user the screen tests start with: stored with a session, its xid saved, loaded again on first use, as sign-in leaves it. */
public final class SignedIn {

    private SignedIn() {
    }

    public static User user() {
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
