/*
 * Holds the user and session_uid parsed through the shared builder. The string constants name
 * error values for callers to compare against.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.Builder;
import com.pridarix.up.utils.JSONDef;

public class Login implements JSONDef
{
    public static final String AUTH_FAIL = "auth_fail";
    public static final String INVALID_EMAIL = "invalid_email";
    public static final String INVALID_PASSWORD = "invalid_password";

    public static final Builder<Login> builder = new Builder<Login>(Login.class);

    public User user;
    public String session_uid;

}
