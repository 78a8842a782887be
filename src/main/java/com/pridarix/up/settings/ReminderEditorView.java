/*
 * Builds the editor panel for one reminder Alarm out of five RecordFieldEditorView rows: a type
 * wheel, a day-of-week picker, a time picker, a bedtime-routine minutes wheel and a name box.
 * bindValue copies the Alarm and hands the copy to every row, whose value binders write it into
 * the widgets; readValue later runs each binder's readFromView, in fieldViews order, against the
 * Alarm it is given. While editing, the type, time and routine listeners change the bound copy and
 * call notifyChanged. For a bedtime reminder the stored stop time is the picked time minus the
 * routine length, and the time row's writeToView adds the routine back for display.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.utils.WidgetUtil;

import java.util.Calendar;

class ReminderEditorView extends ItemizedRecordFragment.EditorView
{

	/**
	 * Minutes offered for the bedtime routine. Routine wheel index i stores minutesOptions[i] and
	 * shows minutesLabels[i], so both arrays must keep the same length and order; index 0 (no
	 * routine) is the state a type change resets to.
	 */
	int[] minutesOptions = new int[]
			{0, 10, 20, 30, 40, 50, 60};
	/**
	 * Filled in the constructor by formatting each option into R.string.Ja, so index 3 gets the
	 * label for 30 minutes.
	 */
	String[] minutesLabels = new String[minutesOptions.length];
	String bedtimeLabel;
	String[] typeLabels;
	String[] typeDetailLabels;
	String timeLabel;
	String dayLabel;
	String typeTitle;
	String bedtimeRoutineTitle;
	String timeTitle;
	String nameTitle;

	RecordFieldEditorView[] fieldViews;

	RecordFieldEditorView typeField;
	RecordFieldEditorView dayField;
	RecordFieldEditorView timeField;
	RecordFieldEditorView bedtimeRoutineField;
	RecordFieldEditorView nameField;

	public ReminderEditorView(Context context, ItemizedRecordFragment fragment)
	{
		super(context, fragment);

		for (int i = 0; i < minutesOptions.length; i++)
		{
			minutesLabels[i] = context.getString(R.string.Ja, minutesOptions[i]);
		}

		// The suggested bedtime is treated as minutes past midnight: 1350 splits into hour 22 and
		// minute 30 before formatting, and the result goes into the time row's hint.
		int time = WhatsNew.getWhatsNew().getConfiguration().getUserSuggestedBedtime();
		bedtimeLabel = ReminderFragment.formatTime(context, time / 60, time % 60);

		// Indexed by reminderType, so the type wheel's range 0..4 and every
		// typeLabels[reminderType] lookup rest on these five entries; typeDetailLabels below must
		// match index for index.
		typeLabels = new String[5];
		typeLabels[0] = context.getString(R.string.Si);
		typeLabels[1] = context.getString(R.string.Sl);
		typeLabels[2] = context.getString(R.string.Sk);
		typeLabels[3] = context.getString(R.string.Sm);
		typeLabels[4] = context.getString(R.string.Sj);

		typeDetailLabels = new String[5];
		typeDetailLabels[0] = context.getString(R.string.RQ);
		typeDetailLabels[1] = context.getString(R.string.RT);
		typeDetailLabels[2] = context.getString(R.string.RS);
		typeDetailLabels[3] = context.getString(R.string.RU);
		typeDetailLabels[4] = context.getString(R.string.RR);

		timeLabel = context.getString(R.string.RX);
		dayLabel = context.getString(R.string.Sc);
		typeTitle = context.getString(R.string.Se);
		bedtimeRoutineTitle = context.getString(R.string.Sb);
		timeTitle = context.getString(R.string.Sd);
		nameTitle = context.getString(R.string.Sa);

		// The order here is the order that bindValue and readValue visit fields. Type must be
		// read before bedtime routine, which checks reminderType. Time must be read before bedtime
		// routine, which subtracts the routine from the stop time that time just wrote. Name must
		// be bound after type, because updateForType clears the name text.
		fieldViews = new RecordFieldEditorView[5];

		typeField = createTypeField(context);
		dayField = createDayField(context);
		timeField = createTimeField(context);
		bedtimeRoutineField = createBedtimeRoutineField(context);
		nameField = createNameField(context);

		fieldViews[0] = typeField;
		fieldViews[1] = dayField;
		fieldViews[2] = timeField;
		fieldViews[3] = bedtimeRoutineField;
		fieldViews[4] = nameField;

		for (int i = 0; i < fieldViews.length; i++)
		{
			fieldViews[i].setOnFieldClickListener(this.fieldClickListener);
		}

		// Zero-margin params go on every row except the type row and the header, which keep the
		// params addView gives them.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layout.setMargins(0, 0, 0, 0);

		removeAllViews();

		// Screen order (type, day, time, name, routine, header) differs from fieldViews order,
		// where name comes last; only fieldViews drives binding and reading.
		addView(typeField);
		addView(dayField);
		dayField.setLayoutParams(layout);
		addView(timeField);
		timeField.setLayoutParams(layout);
		addView(nameField);
		nameField.setLayoutParams(layout);
		addView(bedtimeRoutineField);
		bedtimeRoutineField.setLayoutParams(layout);

		// The header is taken from the fragment's content view and detached first, because an
		// Android view that has a parent cannot be added to another;
		// ReminderFragment.createEditorView looks up the same id right after this constructor
		// returns.
		header = (TextView)fragment.contentView.findViewById(R.id.gj);
		((ViewGroup)header.getParent()).removeView(header);

		WidgetUtil.applyDefaultTypeface(context, header);
		addView(header);
	}

	/**
	 * Brings the wheel, subtitles, hint texts and row visibility in line with reminderType. Both
	 * the type wheel listener and the type binder's writeToView call it; each call empties the
	 * name box and resets the name subtitle to the type label.
	 */
	private void updateForType(int reminderType)
	{
		NumberPicker typeWheel = (NumberPicker)typeField.editorView;
		// NumberPicker.setValue does not fire the change listener, so calling this from inside
		// onValueChange does not loop.
		typeWheel.setValue(reminderType);

		typeField.setSubtitle(typeLabels[reminderType]);
		// 更新提醒名称
		nameField.setSubtitle(typeLabels[reminderType]);

		typeField.getHintView().setText(typeDetailLabels[reminderType]);
		((EditText)nameField.editorView).setText("");

		// type 0 is the bedtime reminder, which has a bedtime routine
		if (reminderType == 0)
		{
			bedtimeRoutineField.setVisibility(View.VISIBLE);
			nameField.setVisibility(View.GONE);
			timeField.setTitle(timeLabel);
			timeField.setHintVisible(true);
			bedtimeRoutineField.setHintVisible(true);
		}
		else
		{
			// Non-bedtime types show the name row instead of the routine row and hide the hints
			// under the time and routine rows.
			bedtimeRoutineField.setVisibility(View.GONE);
			nameField.setVisibility(View.VISIBLE);
			timeField.setTitle(timeTitle);
			timeField.setHintVisible(false);
			bedtimeRoutineField.setHintVisible(false);
		}
	}

	/**
	 * The second constructor argument picks the editor widget; the casts in this class pair 0 with
	 * NumberPicker, 1 with DayOfWeekView, 2 with TimePicker and 3 with EditText.
	 */
	private RecordFieldEditorView createTypeField(final Context context)
	{
		final RecordFieldEditorView field = new RecordFieldEditorView(context, 0);

		field.setTitle(typeTitle);
		field.setSubtitle(typeLabels[0]);

		NumberPicker typeWheel = (NumberPicker)field.editorView;
		typeWheel.setFocusableInTouchMode(false);
		typeWheel.setDisplayedValues(typeLabels);
		typeWheel.setMaxValue(typeLabels.length - 1);
		typeWheel.setMinValue(0);
		// Blocking descendant focus keeps the wheel's inner text box from taking focus, so the
		// wheel is scrolled rather than typed into.
		typeWheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		typeWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				int reminderType = newVal;
				Alarm alarm = (Alarm)field.value;
				// field.value is null until bindValue runs, so picker changes before then are
				// ignored.
				if (alarm != null) // initialized already
				{
					// Changing type drops any routine: the Alarm's minutes, the routine wheel, its
					// subtitle and its hint all return to the zero state, while the start and stop
					// times stay as they were.
					alarm.reminderType = reminderType;
					alarm.reminderBedtimeRoutineMins = 0;

					((NumberPicker)bedtimeRoutineField.editorView).setValue(0);
					bedtimeRoutineField.setSubtitle(minutesLabels[0]);
					bedtimeRoutineField.getHintView().setText(context.getString(R.string.RP));

					updateForType(reminderType);
					notifyChanged();
				}
			}
		});

		// Set before any value is bound; the listener does not run for it.
		typeWheel.setValue(0);

		field.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
		{
			@Override
			public void writeToView(Object value, View view)
			{
				// The instanceof checks make a null or non-Alarm value a no-op for this row; every
				// binder below uses the same guard.
				if ((view instanceof NumberPicker) && (value instanceof Alarm))
				{
					Alarm alarm = (Alarm)value;
					NumberPicker typeWheel = (NumberPicker)view;
					typeWheel.setValue(alarm.reminderType);
					updateForType(alarm.reminderType);
				}
			}

			@Override
			public void readFromView(View view, Object value)
			{
				if ((view instanceof NumberPicker) && (value instanceof Alarm))
				{
					NumberPicker typeWheel = (NumberPicker)view;
					Alarm alarm = (Alarm)value;
					alarm.reminderType = typeWheel.getValue();
				}
			}
		});

		return field;
	}

	/**
	 * Formats a 12-hour clock with fixed AM/PM text, used only for the time row's first subtitle
	 * before a value is bound. Hour 0 gives 12 AM, 12 gives 12 PM, 13 gives 1 PM, and hour 9 with
	 * minute 5 gives "9:05 AM".
	 */
	private String formatClock(int hour, int minute)
	{
		String ampm = "AM";
		if (hour - 12 >= 0)
		{
			ampm = "PM";
			if (hour > 12)
			{
				hour -= 12;
			}
		}
		else if (hour == 0)
		{
			hour = 12;
		}

		return hour + ":" + (minute < 10 ? "0" : "") + minute + " " + ampm;
	}

	private RecordFieldEditorView createTimeField(final Context context)
	{
		final RecordFieldEditorView field = new RecordFieldEditorView(context, 2);
		field.setTitle(timeLabel);

		field.setSubtitle(formatClock(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
				Calendar.getInstance().get(Calendar.MINUTE)));

		field.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		TextView hintText = field.getHintView();
		// The hint names the suggested bedtime computed in the constructor.
		hintText.setText(context.getString(R.string.RN, bedtimeLabel));

		TimePicker timePicker = (TimePicker)field.editorView;
		// The wheel follows the device's 12/24-hour setting, unlike the formatClock subtitle set
		// above.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this.getContext()));
		timePicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				// bindValue hands the same copy to every row, so reading it through typeField
				// reaches the Alarm this row was bound to.
				Alarm alarm = (Alarm)ReminderEditorView.this.typeField.value;
				if (alarm != null) // initialized already
				{
					// 更新tab上的时间显示
					field.setSubtitle(ReminderFragment.formatTime(context, hourOfDay, minute));
					// The picked time is stored as both start and stop. For a bedtime reminder,
					// readValue later moves stop back by the routine length.
					int minutesPastMidnight = hourOfDay * 60 + minute;

					alarm.startTimeMinsPastMidnight = minutesPastMidnight;
					alarm.stopTimeMinsPastMidnight = alarm.startTimeMinsPastMidnight;

					updateBedtimeLabel(context, alarm);
					notifyChanged();
				}
			}
		});

		field.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
		{
			@Override
			public void writeToView(Object value, View view)
			{
				if ((view instanceof TimePicker) && (value instanceof Alarm))
				{
					TimePicker timePicker = (TimePicker)ReminderEditorView.this.timeField.editorView;
					Alarm alarm = (Alarm)value;

					// Display time is stop plus routine for a bedtime reminder, wrapped into one
					// day: stop 1430 (23:50) with a 20-minute routine gives 1450, and 1450 % 1440
					// = 10, shown as 0:10. This undoes the subtraction in the routine row's
					// readFromView.
					int time = alarm.stopTimeMinsPastMidnight;
					if (alarm.reminderType == 0)
					{
						time += alarm.reminderBedtimeRoutineMins;
					}
					time %= (24 * 60);

					int hours = time / 60;
					int minutes = time % 60;

					timePicker.setCurrentHour(hours);
					timePicker.setCurrentMinute(minutes);

					field.setSubtitle(ReminderFragment.formatTime(context, hours, minutes));
				}
			}

			@Override
			public void readFromView(View view, Object value)
			{
				if ((view instanceof TimePicker) && (value instanceof Alarm))
				{
					TimePicker timePicker = (TimePicker)ReminderEditorView.this.timeField.editorView;
					Alarm alarm = (Alarm)value;

					// Stores the picked time unadjusted: 0:10 is stored as 10 here and becomes
					// 1430 once the routine row subtracts a 20-minute routine.
					alarm.stopTimeMinsPastMidnight =
							timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
				}
			}
		});

		return field;
	}

	// bedtime 的设置
	private RecordFieldEditorView createBedtimeRoutineField(final Context context)
	{
		// Wheel whose index selects from minutesOptions, starting at index 0.
		final RecordFieldEditorView field = new RecordFieldEditorView(context, 0);
		field.setTitle(bedtimeRoutineTitle);
		field.setSubtitle(minutesLabels[0]);

		NumberPicker numberPicker = (NumberPicker)field.editorView;
		numberPicker.setFocusableInTouchMode(false);
		numberPicker.setDisplayedValues(minutesLabels);
		numberPicker.setMaxValue(minutesLabels.length - 1);
		numberPicker.setMinValue(0);
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				Alarm alarm = (Alarm)ReminderEditorView.this.typeField.value;
				if (alarm != null) // initialized already
				{
					alarm.reminderBedtimeRoutineMins = minutesOptions[newVal];
					field.setSubtitle(minutesLabels[newVal]);
					// updateBedtimeLabel takes the time from the time picker, so the hint follows
					// the picked time rather than the stored stop time.
					updateBedtimeLabel(context, alarm);
					JBLog.debug("reminder", "reminder getBedTimeSelect new value "+ newVal);
					notifyChanged();
				}
			}
		});

		field.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
		{
			@Override
			public void writeToView(Object value, View view)
			{
				if (view instanceof NumberPicker && value instanceof Alarm)
				{
					Alarm alarm = (Alarm)value;
					NumberPicker numberPicker = (NumberPicker)view;

					// updateBedtimeLabel reads the time picker, so this relies on the time row
					// having been written first; fieldViews puts the time row before this one.
					Alarm timeAlarm = (Alarm)ReminderEditorView.this.timeField.value;
					// Only an exact match selects a wheel entry; a stored minute count not in
					// minutesOptions, such as 15, leaves the wheel, subtitle and hint as they
					// were.
					for (int i = 0; i < minutesLabels.length; i++)
					{
						if (minutesOptions[i] == alarm.reminderBedtimeRoutineMins)
						{
							numberPicker.setValue(i);
							field.setSubtitle(minutesLabels[i]);
							updateBedtimeLabel(context, timeAlarm);
							return;
						}
					}
				}
			}

			@Override
			public void readFromView(View view, Object value)
			{
				if (view instanceof NumberPicker && value instanceof Alarm)
				{
					Alarm alarm = (Alarm)value;
					NumberPicker numberPicker = (NumberPicker)view;

					JBLog.debug("reminder", "reminder setViewValueBinder  reminderBedtimeRoutineMins "
							+ numberPicker.getValue());
					// Only bedtime reminders take the routine; for other types the stored minutes
					// and the stop time pass through unchanged.
					if (alarm.reminderType == 0)
					{
						alarm.reminderBedtimeRoutineMins = minutesOptions[numberPicker.getValue()];
						alarm.stopTimeMinsPastMidnight -= alarm.reminderBedtimeRoutineMins;
						// Wraps a negative result into the previous day: 15 - 30 = -15, plus 1440
						// gives 1425 (23:45).
						if (alarm.stopTimeMinsPastMidnight < 0)
						{
							alarm.stopTimeMinsPastMidnight += (24 * 60);
						}
					}

					// Runs for every type, so start always equals the (adjusted) stop time after
					// readValue.
					alarm.startTimeMinsPastMidnight = alarm.stopTimeMinsPastMidnight;
				}
			}
		});

		return field;
	}


	/**
	 * Free-text name row, hidden until a non-bedtime type is chosen; the length filter caps input
	 * at 20 characters.
	 */
	private RecordFieldEditorView createNameField(final Context context)
	{
		final RecordFieldEditorView field = new RecordFieldEditorView(context, 3);
		field.setTitle(nameTitle);
		field.setSubtitle(typeLabels[0]);
		field.setSubtitle(typeLabels[0]);
		field.setHintVisible(false);

		final EditText editText = (EditText)field.editorView;
		editText.setFilters(new InputFilter[]
				{ new InputFilter.LengthFilter(20) });

		// Only the IME Done action is handled and consumed; any other action returns false so
		// default handling applies. Done closes the row and passes close a Runnable that reports a
		// click on this row to fieldClickListener.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					String str = editText.getText().toString();
					// An empty entry leaves the subtitle unchanged, but notifyChanged() is still
					// reported.
					if (str.length() > 0)
					{
						field.setSubtitle(editText.getText().toString());
					}
					notifyChanged();
					field.close(new Runnable()
					{
						public void run()
						{
							fieldClickListener.onFieldClick(field);
						}
					});
					return true;
				}
				return false;
			}
		});

		field.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
		{
			public void writeToView(Object value, View view)
			{
				if (view instanceof EditText && value instanceof Alarm)
				{
					Alarm alarm = (Alarm)value;

					String name;
					// A null or empty name falls back to the type label for the subtitle and
					// leaves the box as updateForType emptied it.
					if (alarm.reminderName != null && alarm.reminderName.length() > 0)
					{
						name = alarm.reminderName;

						EditText nameEdit = (EditText)nameField.editorView;
						nameEdit.setText(name);
					}
					else
					{
						name = typeLabels[alarm.reminderType];
					}

					nameField.setSubtitle(name);

				}
			}

			public void readFromView(View view, Object value)
			{
				if (view instanceof EditText && value instanceof Alarm)
				{
					Alarm alarm = (Alarm)value;

					EditText editText = (EditText)nameField.editorView;
					// Stores the text as typed, so a blank box saves an empty name, which
					// writeToView later shows as the type label.
					alarm.reminderName = editText.getText().toString();
				}
			}
		});

		field.setVisibility(View.GONE);

		return field;
	}

	/**
	 * Day-of-week row; the chosen days are kept as the bit mask DayOfWeekView returns.
	 */
	private RecordFieldEditorView createDayField(final Context context)
	{
		final RecordFieldEditorView field = new RecordFieldEditorView(context, 1);
		field.setTitle(dayLabel);
		field.setHintVisible(false);
		// Any subtitle change counts as an edit, including the formatDays call in writeToView
		// during bindValue.
		field.subtitleView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				notifyChanged();
			}
		});

		field.setValueBinder(new RecordFieldEditorView.ViewValueBinder()
		{
			@Override
			public void writeToView(Object value, View view)
			{
				if ((view instanceof DayOfWeekView) && (value instanceof Alarm))
				{
					Alarm alarm = (Alarm)value;
					DayOfWeekView daysPicker = (DayOfWeekView)view;

					daysPicker.setSelectedMask(alarm.dayMask);
					DayOfWeekView.formatDays(context, field.subtitleView, alarm.dayMask);
				}
			}

			@Override
			public void readFromView(View view, Object value)
			{
				if ((view instanceof DayOfWeekView) && (value instanceof Alarm))
				{
					DayOfWeekView daysPicker = (DayOfWeekView)view;
					Alarm alarm = (Alarm)value;

					alarm.dayMask = daysPicker.getSelectedMask();
					// A non-empty mask switches the reminder on; an empty mask leaves enable as it
					// was rather than turning it off.
					if (alarm.dayMask != 0)
					{
						alarm.enable = true;
					}

					JBLog.debug("reminder", "reminder bineded daymask " + alarm.dayMask);
				}
			}
		});

		return field;
	}

	@Override
	public void bindValue(Object value)
	{
		// Field listeners fire notifyChanged() while values are written. The flag marks these writes as
		// binding rather than user edits.
		loading = true;

		Alarm alarm = (Alarm)value;
		// Fields bind to a copy, so picker listeners mutate the copy and not the record held by
		// the list. readValue writes into the object it is given.
		alarm = alarm.copyForOriginalModel();
		// Every row receives the same copied object, which is why listeners on other rows can
		// reach it through typeField.value.
		for (RecordFieldEditorView fieldView : fieldViews)
		{
			fieldView.setValue(alarm);
		}

		loading = false;
	}

	/**
	 * Runs each row's readFromView on the caller's object and returns that same object; every
	 * value comes from what the widgets show now, not from the bound copy the listeners changed.
	 */
	@Override
	public Object readValue(Object value)
	{
		for (RecordFieldEditorView fieldView : fieldViews)
		{
			fieldView.readValue(value);
		}

		return value;
	}

	@Override
	public void setValueChangeListener(ItemizedRecordFragment.EditViewValueChangeListener listener)
	{
		valueChangeListener = listener;
	}

	/**
	 * Sets the routine row's hint: with a routine, R.string.RO filled with the time picker's time
	 * formatted by alarm.getDisplayTimeString and the minute count as text; with none,
	 * R.string.RP. Only reminderBedtimeRoutineMins is read from alarm to choose.
	 */
	private void updateBedtimeLabel(Context context, Alarm alarm)
	{
		if (alarm.reminderBedtimeRoutineMins != 0)
		{
			TimePicker timePicker = (TimePicker)ReminderEditorView.this.timeField.editorView;

			int timeMinsPastMidnight = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
			final TextView bedTimeHint = bedtimeRoutineField.getHintView();
			String bedtimeStr = alarm.getDisplayTimeString(context, timeMinsPastMidnight);
			bedTimeHint.setText(context.getString(R.string.RO, bedtimeStr, "" + alarm.reminderBedtimeRoutineMins));
		}
		else
		{
			final TextView bedTimeHint = bedtimeRoutineField.getHintView();
			bedTimeHint.setText(context.getString(R.string.RP));
		}
	}
}
