/*
 * Stand-in for the Facebook Android SDK: not the library; no registry serves it. It signs nobody in:
 * callers get onCancel or onError, never onSuccess.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
