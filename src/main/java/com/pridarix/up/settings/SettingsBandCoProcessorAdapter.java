/*
 * Provides one shared instance, created when the class loads, through getInstance; it holds a
 * Context supplied by setContext and a package-visible live-step field that starts null.
 */
package com.pridarix.up.settings;

import android.content.Context;

import com.pridarix.up.bands.JBand;

public class SettingsBandCoProcessorAdapter
{
    private final static String TAG = SettingsBandCoProcessorAdapter.class.getSimpleName();
    private final static SettingsBandCoProcessorAdapter instance = new SettingsBandCoProcessorAdapter();

    public static SettingsBandCoProcessorAdapter getInstance()
    {
        return instance;
    }

    private Context context;

    JBand.LiveStep liveStep = null;

    public void setContext(Context context)
    {
        this.context = context;
    }

}
