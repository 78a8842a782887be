/*
 * Untitled settings entry for smart alarms with help id smartalarm. Its refresh replaces the
 * settings fragment's container R.id.mM with a new SmartAlarmFragment tagged SMART_ALARM_FRAGMENT.
 */
package com.pridarix.up.settings;

import android.app.FragmentTransaction;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

public class SmartAlarmInfoView extends AbstractSettingsView
{
    private static final String logTag = "armstrong.settings.SmartAlarmInfoView";
    private final SubSettingsFragment settingsFragment;

    public SmartAlarmInfoView(SubSettingsFragment settingsFragment)
    {
        super(settingsFragment.getActivity());
        this.settingsFragment = settingsFragment;
    }


    @Override
    public String getTitle()
    {
                 return "";
    }



    @Override
    public void refresh()
    {
        JBLog.debug(logTag, "onUpdate()");

        // Each refresh builds and commits a fresh fragment, replacing whatever the container
        // showed; commit schedules the change rather than applying it at once.
        openSmartAlarmFragment();
    }

    @Override
    public String getHelpId()
    {
        return "smartalarm";
    }


    public void openSmartAlarmFragment()
    {

        JBLog.debug(logTag, "move to SmartAlarmFragment");

        if (settingsFragment != null)

        {
            SmartAlarmFragment smartAlarmFragment = new SmartAlarmFragment();
            FragmentTransaction transaction = settingsFragment.getFragmentManager().beginTransaction();
            transaction.replace(R.id.mM, smartAlarmFragment, "SMART_ALARM_FRAGMENT");
            transaction.commit();
        }
    }
}
