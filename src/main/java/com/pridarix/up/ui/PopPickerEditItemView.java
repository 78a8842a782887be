/*
 * A picker row that never expands inline and instead shows its picker in an alert dialog.
 * setupPicker is redirected to setupDialog with a fixed style, and the dialog is built with the
 * shared internalListener so the subtitle still updates. Each time the row is selected, the dialog
 * is shown, the picker is looked up inside it, and the stored selected value is applied again.
 */
package com.pridarix.up.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import com.pridarix.up.R;
import com.pridarix.up.utils.MaterialUIUtils;

public class PopPickerEditItemView extends PickerEditItemView {

    public PopPickerEditItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopPickerEditItemView(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
    }

    @Override
    public boolean isExpandable() {
        return false;
    }


    AlertDialog dialog;

    @Override
    public void onContentSelected() {
        if (dialog != null) {
            dialog.show();
            // The picker is looked up after show(). Storing it in picker lets setSelectedValue
            // range-check the value and set it.
            picker = (android.widget.NumberPicker) dialog.findViewById(R.id.CE);
            setSelectedValue(selectedValue);
        }
    }

    public void setupDialog(int dialogResId,
                            String[] displayedValues, int minValue, int maxValue, android.widget.NumberPicker.Formatter formatter, android.widget.NumberPicker.OnValueChangeListener listener) {
        this.displayedValues = displayedValues;
        this.formatter = formatter;
        this.userListener = listener;

        // Unlike the parent, nothing is added to the expandable content and selectedValue is not
        // applied here; that happens in onContentSelected.
        dialog = MaterialUIUtils.createNumberPickerDialog(getContext(), dialogResId, minValue, maxValue, displayedValues, formatter, internalListener);
    }

    @Override
    public void setupPicker(String[] displayedValues, int minValue, int maxValue, android.widget.NumberPicker.Formatter formatter, android.widget.NumberPicker.OnValueChangeListener listener) {
        setupDialog(R.style.hx, displayedValues, minValue, maxValue, formatter, listener);
    }
}
