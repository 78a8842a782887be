/*
 * Backs the alarm reminder list of an itemized record screen, adding a trailing add row that
 * stands for a new bedtime reminder. getCount and getView decide row count and layout from
 * items.size() and selectionMode, and getAlarm turns a row position into a stored Alarm or a
 * freshly built template. Each item row gets a ViewHolder whose bind fills the texts and icon,
 * wires the enable switch to write into the stored Alarm and call notifyFragmentChanged, and swaps
 * the switch for a selection checkbox in selection mode. Checkbox changes are written to the
 * inherited selected array at the row's position.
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
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.utils.MaterialUIUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.List;

class RemindersAdapter extends ItemizedRecordFragment.ItemRecordAdapter
{

    /**
     * Returns a newly built bedtime alarm on each call, not a row the user picked; which rows are
     * picked is held only in selected.
     */
    @Override
    public Object getSelectedItem()
    {
        return createBedtimeAlarm();
    }

    @Override
    public Object getItem(int position)
    {
        return getAlarm(position);
    }

    /**
     * Only item rows attach the listener that calls this, so position is below items.size() and
     * indexes selected in step with items.
     */
    private void setItemChecked(int position, boolean isChecked)
    {
        this.selected[position] = isChecked;
    }

    public RemindersAdapter(Context context, List alarms, ItemizedRecordFragment fragment)
    {
        super(context, alarms, fragment);
    }



    /**
     * Builds a template that is never added to items, so getAlarm and getSelectedItem each get a
     * new one and changes to it are not kept here. It sets alarmType, while bind picks the icon
     * and fallback name from reminderType.
     */
    public Alarm createBedtimeAlarm()
    {

        Alarm alarm = new Alarm();
        alarm.alarmType = 1;
        alarm.reminderName = "Bedtime";
        alarm.dayMask = 62;
        // start the bedtime routine before the suggested bedtime, wrapping around midnight
        alarm.stopTimeMinsPastMidnight =  WhatsNew.getWhatsNew().getConfiguration().getUserSuggestedBedtime() - Alarm.DEFAULT_BEDTIME_ROUTINE_MIN;
        // Adds one day of minutes when the subtraction drops below midnight: a result of -15
        // becomes 1425, which is 23:45 the evening before.
        if( alarm.stopTimeMinsPastMidnight < 0 ) alarm.stopTimeMinsPastMidnight+= 24*60;
        alarm.reminderBedtimeRoutineMins = Alarm.DEFAULT_BEDTIME_ROUTINE_MIN;

        alarm.startTimeMinsPastMidnight = alarm.stopTimeMinsPastMidnight;
        alarm.enable = true;


        return alarm;
    }


    @Override
    public int getCount()
    {
        // Outside selection mode an add row follows the alarms while there are fewer than 4: 2
        // alarms give 3 rows, 4 alarms give 4 rows and no add row. In selection mode only stored
        // alarms are counted, so the add row can never be selected.
        return (!selectionMode) ? items.size() < 4 ? items.size() + 1 : items.size() : items.size();
    }

    public Alarm getAlarm(int position)
    {
        // Positions at or past the end, such as the add row, give a new bedtime template instead
        // of an index error.
        return (position >= items.size()) ? createBedtimeAlarm() : (Alarm) items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The add row sits just past the last item; getCount only includes it outside selection
        // mode with fewer than 4 items.
        if (position == items.size())
        {
            // A new view is inflated on every call; the passed convertView is not reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.gK, null);
            TextView tv = (TextView)convertView.findViewById(R.id.VA);
            WidgetUtil.applyDefaultTypeface(context, tv);
        }
        else
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.gJ, null);
            WidgetUtil.applyDefaultTypeface(context, convertView);

            Alarm alarm = getAlarm(position);
            // A holder is built when the view carries none, and after bind it is stored as the
            // view's tag.
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            if (viewHolder == null)
            {
                viewHolder = new ViewHolder(context, convertView);
            }

            // bind sets the checkbox state before the checkbox listener below is attached, so
            // restoring a selection does not write back into selected.
            viewHolder.bind(alarm, position);

            convertView.setTag(viewHolder);


            // Runs after bind and after the holder's applyDefaultTypeface call on the same view,
            // so it is the last font call made on the time text.
            WidgetUtil.applyCustomFont(viewHolder.timeView);

            // The listener captures this row's position. selected is indexed the same way as
            // items.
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

    /**
     * Caches one item row's child views and the position it was last bound to, which the switch
     * listener reads to find its Alarm.
     */
    class ViewHolder
    {
        TextView nameView;
        ImageView iconView;
        TextView timeView;
        TextView dayView;
        CheckBox checkBox;
        SwitchCompat toggle;

        int position;


        ViewHolder(Context context, View view)
        {
            nameView = (TextView) view.findViewById(R.id.Vz);

            // the reminder name is set on the bind() method. called whenever something changes
            // so we apply the font here
            WidgetUtil.applyDefaultTypeface(context, nameView);

            iconView = (ImageView) view.findViewById(R.id.th);

            timeView = (TextView) view.findViewById(R.id.VD);
            WidgetUtil.applyDefaultTypeface(context, timeView);

            dayView = (TextView) view.findViewById(R.id.VB);
            WidgetUtil.applyDefaultTypeface(context, dayView);

            checkBox = (CheckBox) view.findViewById(R.id.eP);

            RelativeLayout home = (RelativeLayout) view.findViewById(R.id.PH);

            // The switch is created in code from a style resource and added to the row's
            // RelativeLayout, not taken from the inflated layout.
            toggle = MaterialUIUtils.createSwitchCompat(context, R.style.iW);
            home.addView(toggle);

        }

        public void bind(Alarm alarm, int position)
        {
            int iconId = R.drawable.nN;

            this.position = position;


            nameView.setText(alarm.reminderName);

            // The name is first set from reminderName; type 0 always replaces it with a fixed
            // string, types 1 to 4 replace it only when the name is null or empty, and any other
            // type keeps the raw name and the default icon.
            switch (alarm.reminderType)
            {
                case 0:
                    iconId = R.drawable.nP;
                    nameView.setText(R.string.Si);
                    break;
                case 1:
                    iconId = R.drawable.nT;
                    if (alarm.reminderName == null || alarm.reminderName.length() == 0)
                    {
                        nameView.setText(R.string.Sl);
                    }
                    break;
                case 2:
                    iconId = R.drawable.nR;
                    if (alarm.reminderName == null || alarm.reminderName.length() == 0)
                    {
                        nameView.setText(R.string.Sk);
                    }
                    break;
                case 3:
                    iconId = R.drawable.nS;
                    if (alarm.reminderName == null || alarm.reminderName.length() == 0)
                    {
                        nameView.setText(R.string.Sm);
                    }
                    break;
                case 4:
                    iconId = R.drawable.nN;
                    if (alarm.reminderName == null || alarm.reminderName.length() == 0)
                    {
                        nameView.setText(R.string.Sj);
                    }
                    break;
            }

            iconView.setImageResource(iconId);


            timeView.setText(ReminderFragment.formatMinutesPastMidnight(context, alarm.stopTimeMinsPastMidnight));

            // The stored state is shown before this bind's listener is attached, so displaying it
            // does not reach notifyFragmentChanged.
            toggle.setChecked(alarm.enable);

            JBLog.debug("reminder", "reminder set enabled " + alarm.enable);

            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Looks up the alarm by the holder's position, which bind updates first. Every
                    // toggle marks the screen changed through notifyFragmentChanged.
                    Alarm alarm = getAlarm(ViewHolder.this.position);
                    alarm.enable = isChecked;

                    JBLog.debug("reminder", "reminder set enabled " + alarm.enable);
                    notifyFragmentChanged();
                }
            });

            DayOfWeekView.formatDays(context, dayView, alarm.dayMask);

            // In selection mode the checkbox shows selected[position] and takes the switch's
            // place; otherwise it is cleared and hidden and the switch comes back.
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
