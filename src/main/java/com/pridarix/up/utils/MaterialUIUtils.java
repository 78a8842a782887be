package com.pridarix.up.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.pridarix.up.R;

/**
 * Helpers that build themed switches and picker dialogs, choosing how the theme is applied by API
 * level.
 */
public class MaterialUIUtils {

    /**
     * Wrapping ctx in themeId lets the switch take its look from that theme rather than from ctx's
     * own theme. The params are RelativeLayout ones, so the switch is meant for a RelativeLayout
     * parent.
     */
    public static SwitchCompat createSwitchCompat(Context ctx, int themeId) {
        ContextThemeWrapper switchContext = new ContextThemeWrapper(ctx, themeId);
        SwitchCompat switchButton = new SwitchCompat(switchContext);
        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Padding is in raw pixels, not dp.
        switchButton.setPadding(4, 0, 4, 0);
        switchButton.setLayoutParams(switchParams);
        return switchButton;
    }

    /**
     * Create time picker dialog with specific theme
     *
     * @param act          Context used to create the dialog
     * @param themeId      theme res id, only valid after API 21
     * @param listener     Time set call back listener
     * @param minOfDay     Time to indicate initial time in minutes of day, example noon is set in 12 * 60 = 720
     * @param is24HourMode whether use 24 hour mode or apm pm mode
     * @return Result dialog
     */
    public static TimePickerDialog createTimePickerDialog(Context act, int themeId, TimePickerDialog.OnTimeSetListener listener, int minOfDay, boolean is24HourMode) {
        TimePickerDialog dialog;
        // Below API 21 themeId is ignored and the fixed R.style.hG theme is applied through a
        // wrapped context instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Context contextThemeWrapper = new ContextThemeWrapper(act, R.style.hG);
            // Hour and minute come from integer division and remainder, e.g. 870 gives 14:30.
            // minOfDay is expected in 0..1439; larger or negative values are not wrapped here.
            dialog = new TimePickerDialog(contextThemeWrapper, listener, minOfDay / 60, minOfDay % 60, is24HourMode);
        } else {
            dialog = new TimePickerDialog(act, themeId, listener, minOfDay / 60, minOfDay % 60, is24HourMode);
        }
        return dialog;
    }

    /**
     * Create time picker dialog with specific theme
     *
     * @param act        Context used to create the dialog
     * @param themeId    theme res id, only valid after API 21
     * @param listener   Time set call back listener
     * @param minuteOfDay Time to indicate initial time in minutes of day, example noon is set in 12 * 60 = 720
     * @return Result dialog
     */
    public static TimePickerDialog createTimePickerDialog(Context act, int themeId, TimePickerDialog.OnTimeSetListener listener, int minuteOfDay) {
        // 12 or 24 hour mode follows the device setting read through act.
        return createTimePickerDialog(act, themeId, listener, minuteOfDay, DateFormat.is24HourFormat(act));
    }

    /**
     * Create number picker dialog with specific theme
     *
     * @param act          Context used to create the dialog
     * @param themeId      theme res id
     * @param min          minimum value of number picker, also the initial value
     * @param max          maximum value of number picker
     * @param display      string array to display of number picker, this is a special case of format, format would be ignored when this is set
     * @param fmt          format of number picker
     * @param valueChange  listener called with the picked value when the positive button is clicked
     * @return Result dialog
     */
    public static AlertDialog createNumberPickerDialog(Context act, int themeId, int min, int max, String[] display, NumberPicker.Formatter fmt, final NumberPicker.OnValueChangeListener valueChange) {
        AlertDialog.Builder alertBuilder;
        LayoutInflater inflater = LayoutInflater.from(act);

        // Inflated with no parent because setView attaches it; layout params on the XML root are
        // not applied.
        View contentView = inflater.inflate(R.layout.eG, null);
        final NumberPicker picker = (NumberPicker) contentView.findViewById(R.id.CE);
        picker.setWrapSelectorWheel(false);
        // The picker shows display[value - min], so when given it needs at least max - min + 1
        // entries.
        if (display != null) {
            picker.setDisplayedValues(display);
        }
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(fmt);
        // The picker always starts at min; there is no parameter for another initial value.
        picker.setValue(min);
        WidgetUtil.setNumberPickerTextColor(picker, act.getResources().getColor(R.color.N));

        // Build the dialog with specific theme
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Unlike the time and date dialogs, themeId is honoured on every API level; below 21
            // it goes through a wrapped context.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(act, themeId);
            alertBuilder = new AlertDialog.Builder(contextThemeWrapper);
        } else {
            alertBuilder = new AlertDialog.Builder(act, themeId);
        }
        alertBuilder.setView(contentView).setTitle(R.string.tm)
                .setPositiveButton(R.string.sh, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // oldVal is always passed as 0, not the previous value; only newVal
                        // carries the pick. The listener fires only on the positive button, never
                        // as the wheel moves.
                        valueChange.onValueChange(picker, 0, picker.getValue());
                    }
                })
                .setNegativeButton(R.string.sg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel() rather than dismiss(), so an OnCancelListener on the dialog is
                        // also notified.
                        dialogInterface.cancel();
                    }
                });
        return alertBuilder.create();
    }

    /**
     * Create date picker dialog with specific theme
     * @param act Context used to create the dialog
     * @param themeId theme res id, only valid after API 21
     * @param listener date set callback listener
     * @param year initial value of year
     * @param month initial value of month
     * @param day initial value of day
     * @param title title if not provided, DatePickerDialog will use its default
     * @return Result dialog
     */
    public static DatePickerDialog createDatePickerDialog(Context act, int themeId, DatePickerDialog.OnDateSetListener listener, int year, int month, int day, final String title) {
        DatePickerDialog dialog;
        // Below API 21, R.style.hG replaces themeId.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Context contextThemeWrapper = new ContextThemeWrapper(act, R.style.hG);
            // The override pins the caller's title: when title is non-null, every setTitle call,
            // including ones the dialog makes itself, shows title instead.
            dialog = new DatePickerDialog(contextThemeWrapper, listener, year, month, day) {
                @Override
                public void setTitle(CharSequence newTitle) {
                    if (title != null)
                        super.setTitle(title);
                    else
                        super.setTitle(newTitle);
                }
            };
            // Set explicitly so the title shows from the start, not only after a later setTitle
            // call.
            if (title != null)
                dialog.setTitle(title);
        } else {
            // On API 21 and above title is not applied and the dialog keeps its default. month is
            // 0-based, as DatePickerDialog expects.
            dialog = new DatePickerDialog(act, themeId, listener, year, month, day);
        }
        return dialog;
    }
}
