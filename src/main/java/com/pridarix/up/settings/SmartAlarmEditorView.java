/*
 * Editor for one smart alarm made of three field editors: a wake time, a lead offset chosen from
 * preset minute values, and a day-of-week selection. bindValue pushes an Alarm copy into every
 * field through its value binder, and readValue pulls the fields back into a record. On the way
 * back, the time binder stores the picked time as the stop time and subtracts the selected offset
 * to get the start time. The offset binder reverses this by matching stop minus start against the
 * presets. Offset and day changes call notifyChanged.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;

class SmartAlarmEditorView extends ItemizedRecordFragment.EditorView
{
	public SmartAlarmEditorView(final Context context, final ItemizedRecordFragment parent)
    {
        // super runs before leadOffsets and offsetLabels are initialized; Java runs field
        // initializers after it returns, so both arrays exist by the loop below.
        super(context, parent);

        // labels for the preset lead times; the first entry means no lead time
        for (int i = 0; i < leadOffsets.length; ++i)
        {
            if (i == 0)
            {
                offsetLabels[i] = context.getString(R.string.mL).toUpperCase();
            }
            else
            {
                // Each other label formats its minute count into the string; for example, index 2
                // passes 20.
                offsetLabels[i] = context.getString(R.string.Ja, leadOffsets[i]);
            }
        }

        timeLabel = context.getString(R.string.mN);
        daysLabel = context.getString(R.string.mM);
        offsetLabelText = context.getString(R.string.mO);

        // The array order is the order in which bindValue and readValue visit the fields. It
        // differs from the on-screen order set below.
        fieldEditors = new RecordFieldEditorView[3];
        // The fields must be created after the labels above are set, since each create method
        // takes its title from them and the offset field also reads offsetLabels.
        timeField = createTimeField(context);
        offsetField = createOffsetField(context);
        daysField = createDaysField(context);
        fieldEditors[0] = offsetField;
        fieldEditors[1] = timeField;
        fieldEditors[2] = daysField;

        for (int i = 0; i < fieldEditors.length; ++i)
        {
            // All three fields share the base class's click listener.
            fieldEditors[i].setOnFieldClickListener(this.fieldClickListener);
        }


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Each field gets a 1-pixel top margin; setMargins takes pixels, not dp.
        lp.setMargins(0, 1, 0, 0);

        // Clearing the children first lets the add calls below fix the on-screen order as time,
        // offset, days, then the help text.
        this.removeAllViews();
        this.addView(this.timeField);
        this.timeField.setLayoutParams(lp);

        this.addView(this.offsetField);
        this.offsetField.setLayoutParams(lp);

        this.addView(this.daysField);
        this.daysField.setLayoutParams(lp);

        // move the help text from the fragment below the field editors
        header = (TextView) parent.contentView.findViewById(R.id.gj);
        ((ViewGroup) header.getParent()).removeView(header);

        WidgetUtil.applyDefaultTypeface(context, header);

        // The header was detached from its old parent above because a View can have only one
        // parent, and addView would otherwise throw.
        addView(header);

    }

	private RecordFieldEditorView createTimeField(final Context context)
	{
		// The binder below casts editorView to TimePicker, so this field's editor must be one.
		final RecordFieldEditorView timeField = new RecordFieldEditorView(context, 2);
		timeField.setTitle(timeLabel);
        timeField.hintVisible = false;
        // Until bindValue runs, the subtitle shows the current time of day.
        timeField.setSubtitle(Alarm.getTimeStringFromHourAndMin(context, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE)));
        timeField.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final TimePicker timePicker = (TimePicker)timeField.editorView;
        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        // keep keyboard input away from the picker
        timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        timeField.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
        {

            @Override
            public void readFromView(View view, Object record)
            {
                // Both checks make the binder do nothing for any other view or record type.
                if (view instanceof TimePicker && record instanceof Alarm)
                {
                	TimePicker tp = (TimePicker)timeField.editorView;
                    Alarm alarm = (Alarm)record;

                    // the picked time is the alarm's stop time; the start time
                    // is derived from it using the selected lead offset
                    alarm.stopTimeMinsPastMidnight = tp.getCurrentHour() * 60 + tp.getCurrentMinute();
                    // The offset comes from the picker's current index, so the offset field's
                    // state at read time decides the start time. For example, 06:30 with index 2
                    // gives stop 390 and start 390 - 20 = 370.
                    NumberPicker np = (NumberPicker)offsetField.editorView;
                    int offset = leadOffsets[np.getValue()];
                    alarm.startTimeMinsPastMidnight = alarm.stopTimeMinsPastMidnight - offset;
                    JBLog.debug("smartAlarm", " smartAlarm timePicker View");
                }
            }

            @Override
            public void writeToView(Object record, View view)
            {
                if (view instanceof TimePicker && record instanceof Alarm)
                {
                	TimePicker tp = (TimePicker)timeField.editorView;
                    Alarm alarm = (Alarm)record;
                    int stopTime = alarm.stopTimeMinsPastMidnight % (24*60); // just guard in case we have a 24:00

                    // For example, a stop of 1440 becomes 0 and shows 00:00, and 425 gives h = 7,
                    // m = 5.
                    int h = stopTime / 60; 
                    int m =  stopTime % 60;

                    tp.setCurrentHour(h);
                    tp.setCurrentMinute(m);
                    
                    // Only the time subtitle is refreshed here; the offset subtitle is set by its
                    // own binder and change listener.
                    timeField.setSubtitle(ReminderFragment.formatTime(context, h, m));
                }
            }
        });

        return timeField;
	}


	private RecordFieldEditorView createOffsetField(final Context context)
    {
        // The binder and listener cast editorView to NumberPicker, so this field's editor must be
        // one.
        final RecordFieldEditorView offsetField = new RecordFieldEditorView(context, 0);
        offsetField.setTitle(offsetLabelText);
        offsetField.hintVisible = false;

        final NumberPicker offsetPicker = (NumberPicker)offsetField.editorView;

        // Together with the blocked descendant focus below, this keeps the picker from taking
        // focus when touched.
        offsetPicker.setFocusableInTouchMode(false);
        offsetPicker.setDisplayedValues(offsetLabels);

        // Indices 0 to 3 map one-to-one onto leadOffsets and offsetLabels.
        offsetPicker.setMaxValue((offsetLabels.length - 1));
        offsetPicker.setMinValue(0); // default

        // keep keyboard input away from the picker
        offsetPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        offsetPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // newVal is a preset index, so the subtitle shows that preset's label.
                offsetField.setSubtitle(offsetLabels[newVal]);
                SmartAlarmEditorView.this.notifyChanged();
            }
        });

        offsetField.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
        {

            @Override
            public void readFromView(View view, Object record)
            {
                // the start time is written by the time field's binder
            }

            @Override
            public void writeToView(Object record, View view)
            {
                // match the alarm's interval with one of the offsets
                // and show that offset

                if (view instanceof NumberPicker && record instanceof Alarm)
                {
                    Alarm alarm = (Alarm)record;

                    NumberPicker np = (NumberPicker)view;

                    // For example, stop 420 and start 400 give 20, which matches index 2, and an
                    // interval of 0 selects index 0. An interval that matches no preset, such as
                    // 15, leaves the picker and subtitle as they were.
                    int interval = alarm.stopTimeMinsPastMidnight - alarm.startTimeMinsPastMidnight;

                    if (interval != 0)
                    {
                        // walk the offsets looking for a match
                        for (int i = 0; i < offsetLabels.length; ++i)
                        {
                            if (leadOffsets[i] == interval)
                            {
                                np.setValue(i);
                                offsetField.setSubtitle(offsetLabels[i]);
                                break;
                            }
                        }
                    }
                    else
                    {
                        offsetField.setSubtitle(offsetLabels[0]);
                        ((NumberPicker)offsetField.editorView).setValue(0);
                    }
                }
            }
        });

        return offsetField;
    }

    private RecordFieldEditorView createDaysField(final Context context)
    {
        // The binders cast editorView to DayOfWeekView, so this field's editor must be one.
        final RecordFieldEditorView daysField = new RecordFieldEditorView(context, 1);
        daysField.setTitle(daysLabel);
        daysField.setHintVisible(false);

        // a changed subtitle means the selected days changed
        daysField.subtitleView.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // This can also fire while bindValue fills the fields and loading is true, when
                // formatDays changes the subtitle text.
                SmartAlarmEditorView.this.notifyChanged();
            }
        });

        daysField.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
        {

            @Override
            public void readFromView(View view, Object record)
            {
                if (view instanceof DayOfWeekView && record instanceof Alarm)
                {
                    Alarm alarm = (Alarm)record;
                    DayOfWeekView dayOfWeekView = (DayOfWeekView)view;

                    // A non-empty mask turns the alarm on; an empty mask leaves enable as it was.
                    alarm.dayMask = dayOfWeekView.getSelectedMask();
                    if (alarm.dayMask != 0)
                    {
                        alarm.enable = true;
                    }
                }
            }

            @Override
            public void writeToView(Object record, View view)
            {
                if (view instanceof DayOfWeekView && record instanceof Alarm)
                {
                    Alarm alarm = (Alarm)record;
                    DayOfWeekView dayOfWeekView = (DayOfWeekView)view;
                    dayOfWeekView.setSelectedMask(alarm.dayMask);
                    // Writing the subtitle text here is what can trigger the watcher above.
                    DayOfWeekView.formatDays(context, daysField.subtitleView, alarm.dayMask);
                }
            }
        });

        return daysField;
    }


    @Override
    public void bindValue(Object record)
    {
        // loading is true only while the fields are being filled from a record.
        loading = true;

        // The fields are filled from a copy, not the passed record; the cast throws
        // ClassCastException for a non-Alarm record.
        Alarm alarm = ((Alarm)record).copyForOriginalModel();

        for (RecordFieldEditorView field : fieldEditors)
        {
            // Runs in fieldEditors order: offset, then time, then days.
            field.setValue(alarm);
        }

        loading = false;
    }

    @Override
    public Object readValue(Object o)
    {
        for (RecordFieldEditorView field : fieldEditors)
        {
            // Each binder writes into o directly; the offset binder writes nothing, and the time
            // binder sets both the stop and start times.
            field.readValue(o);
        }

       // Returns the same object it was given, now updated.
       return o;
    }

    @Override
    public void setValueChangeListener(ItemizedRecordFragment.EditViewValueChangeListener listener)
    {
        // Replaces any listener set earlier.
        valueChangeListener = listener;
    }

    /**
     * Title strings, read in the constructor before the fields that use them are built.
     */
    String timeLabel;
    String daysLabel;
    String offsetLabelText;

    RecordFieldEditorView timeField;
    RecordFieldEditorView offsetField;
    RecordFieldEditorView daysField;
    RecordFieldEditorView[] fieldEditors;

    /**
     * Preset lead times in minutes, subtracted from the stop time's minutes past midnight to get
     * the start time.
     */
    int[] leadOffsets = {0, 10, 20, 30};
    /**
     * Parallel to leadOffsets: index i labels leadOffsets[i] and is also the picker value for that
     * preset.
     */
    String[] offsetLabels = new String[leadOffsets.length];
}
