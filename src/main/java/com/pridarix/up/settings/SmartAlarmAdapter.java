/*
 * Backs the smart alarm list of an itemized record screen with the same row scheme as the
 * reminders list: stored alarms, then an add row standing for a default alarm while there are
 * fewer than 4 and selection mode is off. Each item row's ViewHolder shows a title derived from
 * the alarm's start-to-stop span, the stop time and the days, and wires the enable switch to the
 * stored Alarm and notifyFragmentChanged. In selection mode a checkbox takes the switch's place,
 * and its changes are written to the inherited selected array by row position.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

class SmartAlarmAdapter extends ItemizedRecordFragment.ItemRecordAdapter
{

    /**
     * Each call returns a newly built default alarm, not a row the user picked.
     */
    @Override
    public Object getSelectedItem()
    {
        return createDefaultAlarm();
    }

    @Override
    public Object getItem(int position)
    {
        return getAlarm(position);
    }

    private void setItemChecked(int position, boolean isChecked)
    {
        this.selected[position] = isChecked;
    }

    public SmartAlarmAdapter(Context context, List items, ItemizedRecordFragment fragment)
    {
        super(context, items, fragment);
    }


    /**
     * Stop time is 8 * 60 = 480 minutes past midnight, 08:00, and start equals stop, so bind shows
     * the fixed title rather than a span. The result is never added to items.
     */
    public Alarm createDefaultAlarm()
    {
        // default smart alarm
        Alarm alarm = new Alarm();
        alarm.alarmType = 0;
        alarm.dayMask = 62;
        alarm.alarmType = 0;
        alarm.stopTimeMinsPastMidnight = 8 * 60;
        alarm.startTimeMinsPastMidnight = alarm.stopTimeMinsPastMidnight;
        alarm.enable = true;
        return alarm;
    }


    @Override
    public int getCount()
    {
        // With 3 stored alarms and selection off there are 4 rows, the last being the add row;
        // with 4 or more alarms, or in selection mode, only stored alarms are counted.
        return (!selectionMode) ? items.size() < 4 ? items.size() + 1 : items.size() : items.size();
    }

    public Alarm getAlarm(int position)
    {
        // The add row's position, equal to items.size(), gives a new default alarm rather than an
        // index error.
        return (position >= items.size()) ? createDefaultAlarm() : (Alarm) items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The add row uses its own layout and gets no holder and no listeners.
        if (position == items.size())
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.gM, null);
            TextView tv = (TextView)convertView.findViewById(R.id.VX);
            WidgetUtil.applyDefaultTypeface(context, tv);
        }
        else
        {
            // A new view is inflated on each call; the passed convertView is not reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.gL, null);
            WidgetUtil.applyDefaultTypeface(context, convertView);

            Alarm alarm = getAlarm(position);
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            if (viewHolder == null)
            {
                viewHolder = new ViewHolder(convertView);
            }

            viewHolder.bind(alarm, position);

            convertView.setTag(viewHolder);

            // The listener captures this row's final position parameter, the same index bind uses
            // to read selected.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    setItemChecked(position, b);
                }
            });
        }
        return convertView;
    }

    class ViewHolder
    {
        TextView nameView;
        ImageView iconView;
        TextView timeView;
        TextView dayView;
        CheckBox checkBox;
        SwitchCompat toggle;

        int position;

        /**
         * Uses the adapter's context field; the switch is created in code and added to the row's
         * RelativeLayout rather than inflated.
         */
        ViewHolder(View view)
        {
            nameView = (TextView) view.findViewById(R.id.VW);
            WidgetUtil.applyDefaultTypeface(context, nameView);
            iconView = (ImageView) view.findViewById(R.id.tt);
            timeView = (TextView) view.findViewById(R.id.Wa);
            WidgetUtil.applyDefaultTypeface(context, timeView);
            dayView = (TextView) view.findViewById(R.id.VY);
            WidgetUtil.applyDefaultTypeface(context, dayView);
            checkBox = (CheckBox) view.findViewById(R.id.eQ);

            RelativeLayout home = (RelativeLayout) view.findViewById(R.id.PH);

            toggle = MaterialUIUtils.createSwitchCompat(context, R.style.iW);
            home.addView(toggle);

        }

        public void bind(Alarm alarm, int position)
        {
            this.position = position;

            // Set the smart alarm description
            if (alarm.startTimeMinsPastMidnight == alarm.stopTimeMinsPastMidnight)
            {
                // Taken when start equals stop; otherwise the span in minutes fills the format
                // string, so start 450 and stop 480 pass 30.
                nameView.setText(R.string.mH);
            }
            else
            {
                String title = context.getString(R.string.mI, alarm.stopTimeMinsPastMidnight - alarm.startTimeMinsPastMidnight);
                nameView.setText(title);
            }

            // The row's time is the stop time, formatted by ReminderFragment.
            timeView.setText(ReminderFragment.formatMinutesPastMidnight(context, alarm.stopTimeMinsPastMidnight));

            // The stored state is shown before this bind's listener is attached, so displaying it
            // does not call notifyFragmentChanged.
            toggle.setChecked(alarm.enable);
            JBLog.debug("reminder", "reminder set enabled " + alarm.enable);

            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Reads the holder's position, which is updated at the top of bind. Every
                    // toggle marks the screen changed through notifyFragmentChanged.
                    Alarm alarm = getAlarm(ViewHolder.this.position);
                    alarm.enable = isChecked;
                    JBLog.debug("reminder", "reminder set enabled " + alarm.enable);
                    notifyFragmentChanged();
                }
            });

            DayOfWeekView.formatDays(context, dayView, alarm.dayMask);

            // In selection mode the checkbox is set from selected[position] before getView
            // attaches its listener, so restoring it does not write back into selected.
            if (selectionMode)
            {
                checkBox.setChecked(selected[position]);
                checkBox.setVisibility(View.VISIBLE);
                toggle.setVisibility(View.GONE);
            }
            else
            {
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
                toggle.setVisibility(View.VISIBLE);
            }
        }

    }
}
