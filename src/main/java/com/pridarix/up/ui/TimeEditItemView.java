package com.pridarix.up.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TimePicker;

import com.pridarix.up.R;
import com.pridarix.up.utils.MaterialUIUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 *	Provides an easy way to allow a time value to be selected from a TimePickerDialog
 */
public class TimeEditItemView extends EditItemVIew {

	int minutes;

	int formatResId = R.string.y;

	TimePickerDialog dialog;

	TimePicker.OnTimeChangedListener changeListener;

	/**
	 * minutes counts from midnight and is the dialog's starting value.
	 */
	public TimeEditItemView(Context context) {
		super(context);
	}

	public TimeEditItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeEditItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			// Index 0 of the styleable is the format string. If the attribute is absent,
			// getResourceId returns 0 and the plain time is shown.
			TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.dZ, 0, 0);

			try {
				formatResId = array.getResourceId(0, 0);
			} finally {
				array.recycle();
			}
		}
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	@Override
	public void onContentSelected() {
		if (dialog == null) {
			MaterialUIUtils.createTimePickerDialog(getContext(), R.style.hH, timeSetListener, minutes).show();
		}
	}

	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
			Calendar cal = new GregorianCalendar();
			// Only the time of day is shown, so the date is pinned. The calendar uses the local
			// time zone.
			cal.set(1970, 0, 1, hours, minutes);
			displayTime(cal.getTime());
			TimeEditItemView.this.minutes = hours * 60 + minutes;

			if (changeListener != null) {
				changeListener.onTimeChanged(timePicker, hours, minutes);
			}
		}
	};

	public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener listener) {
		changeListener = listener;
	}

	/**
	 * Set the format resource Id if the format string includes the time in it.  In that case, the interpretation
	 * of the string would use String.format() function with the first argument being the time.  If no format is
	 * specified, just the time itself will be displayed in the subtitle.
	 */
	public void setFormatResId(int id) {
		formatResId = id;
	}

	public void displayTime(Date date) {

		String dateStr = null;

		if (formatResId != 0) {
			// The formatted time is passed as the first format argument of the string resource.
			dateStr = getResources().getString(formatResId, DateFormat.getTimeFormat(getContext()).format(date));
		} else {
			dateStr = DateFormat.getTimeFormat(getContext()).format(date);
		}

		this.setSubtitle(dateStr);
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;

		Calendar cal = new GregorianCalendar();
		// Splits minutes into hours and minutes, e.g. 450 gives 7:30.
		cal.set(1970, 0, 1, minutes / 60, minutes % 60);
		displayTime(cal.getTime());
	}

}
