/*
 * An edit row whose expandable content is a platform NumberPicker and whose subtitle shows the
 * picked value as text. setupPicker replaces the content with a new picker built from the given
 * range, labels and formatter. Value changes go through internalListener, which updates the
 * subtitle before calling the caller's listener. selectedValue can be set before or after
 * setupPicker: if set before, it is applied when the picker is built; if set after,
 * setSelectedValue applies it to the live picker.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class PickerEditItemView extends EditItemVIew implements View.OnClickListener {

    android.widget.NumberPicker picker;
    android.widget.NumberPicker.Formatter formatter;
    String[] displayedValues;

    android.widget.NumberPicker.OnValueChangeListener userListener;

    public PickerEditItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerEditItemView(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
    }

    @Override
    public boolean isExpandable() {
        // The row becomes expandable only after setupPicker has created a picker.
        return picker != null;
    }

    @Override
    public void onContentSelected() {
    }


    /**
     * Subclasses reuse this listener for their own pickers, so the subtitle behaves the same way
     * there.
     */
    android.widget.NumberPicker.OnValueChangeListener internalListener = new android.widget.NumberPicker.OnValueChangeListener() {

        @Override
        public void onValueChange(android.widget.NumberPicker picker, int old, int nv) {
            // formatter takes precedence. displayedValues is indexed by the value minus minValue.
            // With neither set, the subtitle is blanked.
            String newValue = "";
            if (formatter != null)
                newValue = formatter.format(nv);
            else if (displayedValues != null)
                newValue = displayedValues[nv - picker.getMinValue()];
            setSubtitle(newValue);
            // The caller's listener runs after setSubtitle, so it sees the row already showing the
            // new value.
            if (userListener != null) userListener.onValueChange(picker, old, nv);
        }
    };

    public void setupPicker(String[] displayedValues, int minValue, int maxValue, android.widget.NumberPicker.Formatter formatter, android.widget.NumberPicker.OnValueChangeListener listener) {
        this.displayedValues = displayedValues;
        this.formatter = formatter;
        this.userListener = listener;

        // Removes the picker from any earlier setupPicker call, so only one picker is ever shown.
        getExpandableContent().removeAllViews();

        picker = new android.widget.NumberPicker(getContext());

        // The picker is full width with a fixed height of 400 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400);

        picker.setBackgroundColor(getContext().getResources().getColor(R.color.hN));
        picker.setLayoutParams(layoutParams);

        picker.setWrapSelectorWheel(false);
        // When displayedValues is given, it needs maxValue - minValue + 1 entries, because both
        // the listener and the code below index it by value minus minValue.
        picker.setDisplayedValues(displayedValues);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(formatter);
        WidgetUtil.setNumberPickerTextColor(picker, getContext().getResources().getColor(R.color.N));
        picker.setOnValueChangedListener(internalListener);

        getExpandableContent().addView(picker);

        // -1 means nothing is selected. An out-of-range value leaves the picker at its default and
        // the subtitle unchanged. For example, with range 1..12, labels and selectedValue 3, the
        // subtitle shows labels[2].
        if (selectedValue != -1 && selectedValue >= minValue && selectedValue <= maxValue) {
            picker.setValue(selectedValue);
            setSubtitle(formatter != null ? formatter.format(selectedValue)
                    : displayedValues != null ? displayedValues[selectedValue - minValue] : "");
        }
    }

    int selectedValue = -1;

    /**
     * The value is always stored for a later setupPicker. The live picker changes only when the
     * value is in its range, and this method never sets the subtitle itself.
     */
    public void setSelectedValue(int val) {
        selectedValue = val;
        if (picker != null && val >= picker.getMinValue() && val <= picker.getMaxValue()) {
            picker.setValue(val);
        }
    }

}
