package com.pridarix.up.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.ui.BandSyncActivity;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen that lists the user's smart alarms. It saves edits locally, to the server and to
 * the band.
 */
public class SmartAlarmFragment extends ItemizedRecordFragment
{
    List originalAlarms;
    List<SystemEvent> pendingEvents;

    ImageView primaryImage;
    ImageView secondaryImage;

    @Override
    public void onResume()
    {
        super.onResume();
        getUpActivity().setActionBarTitleRes(com.pridarix.up.R.string.VM);
        getUpActivity().getSupportActionBar().setIcon(com.pridarix.up.R.drawable.cY);
        getUpActivity().getSupportActionBar().setHomeButtonEnabled(false);
    }


    @Override
    public ItemRecordAdapter createAdapter(Context context, List records)
    {
        return new SmartAlarmAdapter(context, records, this);
    }

    /**
     * Loads the current user's smart alarms and keeps unchanged copies of them.
     *
     * @return the current user's smart alarms
     */
    @Override
    public List getItems()
    {
        String userXid = Utils.getUserXid((Context) getActivity());
        List<Alarm> alarms = Alarm.querySmartAlarms(ArmstrongProvider.getDatabase(), userXid);

        // Copies, not the listed objects, are kept as the baseline for hasUnsavedChanges,
        // getRecords and isEditAllowed.
        originalAlarms = new ArrayList();
        for (Alarm a : alarms)
        {
            Alarm alarm = a.copyForOriginalModel();
            originalAlarms.add(alarm);
        }

        return alarms;
    }


    /**
     * Compares the edited alarms with the original ones and builds one
     * system event per alarm. When nothing changed the alarms are saved.
     *
     * @return true if any alarm was added, changed or deleted
     */
    @Override
    public boolean hasUnsavedChanges()
    {
        List alarms = adapter.getItems();

        pendingEvents = new ArrayList();

        boolean changed = false;

        int originalsCount = originalAlarms == null ? 0 : originalAlarms.size();
        int modifiedCount =  alarms == null ? 0 : alarms.size();

        // the count will be how many we have to check on
        int max = modifiedCount > originalsCount ? modifiedCount : originalsCount;

        for (int i = 0; i < max; ++i)
        {
            Alarm orig = null;
            if (originalsCount > i)
            {
                orig = (Alarm)originalAlarms.get(i);
            }

            Alarm alarm = null;

            if (modifiedCount > i)
            {
                alarm = (Alarm)alarms.get(i);
            }

            if (alarm == null)
            {
                // the alarm is gone from the list, so it was deleted
                if (orig != null)
                {
                    // A deleted alarm is reported from its original, with enable passed as false.
                    SystemEvent event = SystemEvent.getBandSmartAlarmSavedEvent(orig, false, true);
                    pendingEvents.add(event);
                    changed = true;
                }
            }
            else
            {
                // new or modified alarm
                if (orig == null || !orig.equals(alarm))
                {
                    // The last argument marks the alarm as changed. Unchanged alarms still get an
                    // event with false, so pendingEvents holds one event per non-null alarm.
                    SystemEvent event = SystemEvent.getBandSmartAlarmSavedEvent(alarm, alarm.enable, true);
                    pendingEvents.add(event);
                    changed = true;
                }
                else
                {
                    SystemEvent event = SystemEvent.getBandSmartAlarmSavedEvent(alarm, alarm.enable, false);
                    pendingEvents.add(event);
                }
            }
        }

        // Alarms are stored here only when nothing changed. Changed alarms are stored by
        // saveData.
        if (!changed)
        {
            User current = User.getCurrent();
            current.setSmartAlarm(adapter.getItems());
            Alarm.saveAlarms(getActivity(), User.getCurrent().xid, 0, current.smartAlarm());
        }

        JBLog.debug("reminders", " reminders checkAnyChanged " + changed);

        return changed;
    }


    @Override
    public List getRecords()
    {
        return originalAlarms;
    }


    @Override
    public View createContentView(Context context)
    {
        View view = LayoutInflater.from(context).inflate(com.pridarix.up.R.layout.gN, null);
        ImageView img = (ImageView)view.findViewById(com.pridarix.up.R.id.HE);

        JBand band = BandManager.getInstance().getCurrentBand();

        // The default header image is replaced only for these two band types.
        if (band != null &&
           (band.getBandType() == BandManager.BandType.Thorpe || band.getBandType() == BandManager.BandType.Sky))
        {
            img.setImageResource(com.pridarix.up.R.drawable.Ds);
        }

        return view;
    }


    @Override
    public EditorView createEditorView(View fragmentView)
    {
    	SmartAlarmEditorView editorView;
    	LinearLayout panel = (LinearLayout)fragmentView.findViewById(com.pridarix.up.R.id.gk);

    	editorView = new SmartAlarmEditorView(getActivity(), this);
    	editorView.setVisibility(View.GONE);

		// inserting at 0 puts the editor first in the panel
		panel.addView(editorView, 0);

		return editorView;
    }


    @Override
    public ListView createListView(View container)
    {
        return (ListView)container.findViewById(com.pridarix.up.R.id.xE);
    }


    @Override
    public void bindItem(Object record)
    {
        // nothing to do here
    }

    @Override
    public Object getCurrentItem()
    {
    	return null;
    }


    @Override
    public boolean isSaveNeeded()
    {
        User current = User.getCurrent();

        // The band receives smart alarms and reminders together, so reminders are reloaded before
        // setBandAlarms.
        current.setSmartAlarm(adapter.getItems());

        current.setReminders(Alarm.queryCurrentUsersReminders());

        return current.setBandAlarms();
    }


    @Override
    public boolean isEditAllowed()
    {
        User current = User.getCurrent();

        // Puts the alarms back on the band as they were when loaded.
        current.setSmartAlarm(originalAlarms);
        return current.setBandAlarms();
    }


    /**
     * Saves the edited alarms locally, marks the user's settings as pending
     * and sends the settings to the server.
     */
    @Override
    public void saveData()
    {
        // A pending reset discards the edits instead of saving them.
        if (finishRequested)
        {
            finishRequested = false;
            restoreState();
        }
        else
        {
            User current = User.getCurrent();

            // this sets the smart alarm
            current.setSmartAlarm(adapter.getItems());

            Alarm.saveAlarms(getActivity(), current.xid,
                    0, current.smartAlarm());

            // commitTempUser writes to the database only when this bit is set.
            current.sync_state |= 0x1000;

            commitTempUser(current);

            // make the call to save up on the server
            new SettingsRequest.UpdateSettings(getActivity(), User.getCurrent().xid, new ArmstrongTask.OnTaskResultListener<Boolean>()
            {
                @Override
                public void onResult(Boolean result, ArmstrongTask task)
                {
                    boolean success = result;
                    if (success)
                    {
                        finishAfterSync();
                    }
                    else
                    {
                        Toast.makeText(SmartAlarmFragment.this.getActivity(), com.pridarix.up.R.string.eH, 2000).show();

                        // On failure the edits are reset and the screen stays open.
                        restoreState();
                    }
                }
            }).enqueue();
        }
    }



    private void finishAfterSync()
    {
        // The listener is removed before the activity finishes.
        BandManager.getInstance().removeBandListener(this);
        getActivity().finish();
    }


    /**
     * Marks the stored current user as having pending settings and makes
     * it the current user.
     *
     * @param tempUser user whose pending flag was set in memory
     */
    private void commitTempUser(User tempUser)
    {
        // Only the 0x1000 bit is copied to the stored user row. tempUser's other fields are not
        // written.
        if (tempUser != null && (tempUser.sync_state & 0x1000) != 0)
        {
            SQLiteDatabase database = ArmstrongProvider.getDatabase();
            database.beginTransaction();

            try
            {
                User diskUser = User.builder.query(database, User.getCurrent().xid);
                if (diskUser != null)
                {
                    diskUser.sync_state |= 0x1000;
                    // The transaction is committed, and the current user replaced, only if the
                    // update succeeds. Otherwise endTransaction rolls back and the current user
                    // stays as it was.
                    if (User.builder.updateWhereEquals(database, diskUser, "xid"))
                    {
                        User.setCurrent(diskUser);
                        database.setTransactionSuccessful();
                        JBLog.debug("smartalarm", " smartalarm commitTempUser successful");
                    }
                }
            }
            finally
            {
                database.endTransaction();
            }
        }
    }


    /**
     * Handles a finished alarm sync with the band.
     *
     * @param event band event
     * @param band  current band
     */
    @Override
    public void onBandEvent(BandManager.BandEvent event, JBand band)
    {
        switch (event)
        {
        case SYNC_ALARM_SUCCEEDED:
            JBLog.debug("com.pridarix.up.settings.ItemizedRecordFragment", "Smart Alarm onBandEvent SYNC_ALARM_SUCCEEDED");
            // A finished alarm sync goes through onActivityResult with request code 8883. super
            // still receives every event, this one included.
            onActivityResult(BandSyncActivity.REQUEST_CODE_SYNC, 0, null);
            break;
        default:
            break;
        }

        super.onBandEvent(event, band);
    }
}
