/*
 * Wraps one private SharedPreferences file named at construction, reading through it directly and
 * writing through one Editor obtained once and reused. Each put, remove or clear stages its change
 * and persists it at once. AppContext.setContext must have run before construction, since the
 * constructor dereferences its context.
 */
package com.telnonex.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

/*******************************************************************************
*
*               Instance data
*
*******************************************************************************/

    private final SharedPreferences prefs;
    /**
     * Edits staged on this reused editor go out with the next commit() call.
     */
    private final SharedPreferences.Editor editor;
    private boolean writesEnabled;
    private boolean applyAsync;

/*******************************************************************************
*
*               Construction
*
******************************************************************************/

    public PreferenceStore(String name) {
        prefs = AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
        writesEnabled = true;
        applyAsync = false;
    }

/*******************************************************************************
*
*               Implementation
*
******************************************************************************/

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    public int getInt(String key, int defaultVal) {
        return prefs.getInt(key, defaultVal);
    }

    public void putInt(String key, int val) {
        editor.putInt(key, val);
        this.commit();
    }

    public void putString(String key, String val) {
        editor.putString(key, val);
        this.commit();
    }

    public void remove(String key) {
        editor.remove(key);
        this.commit();
    }

    public void clear() {
        editor.clear();
        this.commit();
    }

    /**
     * With applyAsync false, editor.commit() writes synchronously and its result is ignored;
     * apply() would write in the background.
     */
    private void commit() {
        if (writesEnabled) {
            if (applyAsync) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }

}
