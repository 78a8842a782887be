/*
 * Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers): not the library; no registry serves
 * it. Nothing is uploaded: each custom event is written to android.util.Log (tag "Answers").
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        if (event == null) {
            throw new NullPointerException("event must not be null");
        }
        Log.i(TAG, "Logged custom event: " + event);
    }
}
