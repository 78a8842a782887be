/*
 * Stand-in for the Facebook Android SDK: not the library; no registry serves it. It signs nobody in:
 * this is the error that login callbacks receive.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
