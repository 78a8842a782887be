/*
 * Carries the name of an activity to launch as a DataMappable on the wear link path
 * "/WEAR/launchRequest". toDataMap writes the single field under the "activity" key, and
 * fromDataMap reads it back.
 */
package com.pridarix.up.model;

import com.google.android.gms.wearable.DataMap;
import com.pridarix.framework.wearlink.DataMappable;

public class LaunchActivityRequest implements DataMappable {
    private static final String ACTIVITY_KEY = "activity";
    private String activity;

    public LaunchActivityRequest() {

    }

    @Override
    public String getPath() {
        return "/WEAR/launchRequest";
    }

    @Override
    public void toDataMap(DataMap data) {
        data.putString(ACTIVITY_KEY, activity);
    }

    @Override
    public DataMappable fromDataMap(DataMap data) {
        // A missing key leaves the field null. The method returns this same instance so the result
        // can be used in a chain.
        activity = data.getString(ACTIVITY_KEY);

        return this;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }
}
