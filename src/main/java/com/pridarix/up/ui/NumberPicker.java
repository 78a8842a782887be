package com.pridarix.up.ui;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;

/**
 * Widget that lets users pick a number from a given range.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {

    /**
     * Optional hook that turns a value into its display text; when none is set, String.valueOf is
     * used.
     */
    public interface Formatter {
        String format(int value);
    }

    ;

    /**
     * A formatter that formats an integer with a minimum of two digits.
     */
    public static final Formatter twoDigitFormatter = new Formatter() {
        // The builder, java.util.Formatter and argument array are shared by every call on this
        // single static instance, so it must only be used from one thread at a time.
        final StringBuilder builder = new StringBuilder();
        final java.util.Formatter formatter = new java.util.Formatter(builder);
        final Object[] args = new Object[1];

        @Override
        public String format(int value) {
            args[0] = value;
            // Clear the builder first because the formatter appends to it. Without this,
            // formatting 5 and then 12 would return "0512" instead of "12".
            builder.delete(0, builder.length());
            formatter.format("%02d", args);
            return formatter.toString();
        }
    };

    /**
     * Interface to listen for changes of the current value.
     */
    public interface OnChangedListener {

        void onValueChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private final EditText editText;
    private final InputFilter numberFilter;
    /**
     * Value before the latest change; it is passed to the listener as oldVal.
     */
    private int previousValue;

    private OnChangedListener onChangedListener;
    private Formatter formatter;
    private int minValue;
    private int maxValue;
    private int value;
    private NumberPickerButton incrementButton;
    private NumberPickerButton decrementButton;
    private String[] displayedValues;
    private static final char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private boolean incrementing;
    private boolean decrementing;
    /**
     * Milliseconds between steps while a button is held.
     */
    private long repeatDelay = 300;

    private final Handler handler;
    /**
     * Steps once per run and reschedules itself while a flag is set. Clearing both flags ends the
     * chain at the next run.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (incrementing) {
                changeValue(value + 1);
                handler.postDelayed(this, repeatDelay);
            } else if (decrementing) {
                changeValue(value - 1);
                handler.postDelayed(this, repeatDelay);
            }
        }
    };

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.eF, this, true);

        handler = new Handler();

        NumberPickerInputFilter inputFilter = new NumberPickerInputFilter();
        numberFilter = new NumberRangeKeyListener();

        incrementButton = (NumberPickerButton) findViewById(R.id.qy);
        incrementButton.setOnClickListener(this);
        incrementButton.setOnLongClickListener(this);
        incrementButton.setPicker(this);

        decrementButton = (NumberPickerButton) findViewById(R.id.hi);
        decrementButton.setOnClickListener(this);
        decrementButton.setOnLongClickListener(this);
        decrementButton.setPicker(this);

        editText = (EditText) findViewById(R.id.CG);
        editText.setOnFocusChangeListener(this);
        // All typed or pasted text goes through NumberPickerInputFilter. When no displayedValues
        // are set, it hands the check to numberFilter.
        editText.setFilters(new InputFilter[]{inputFilter});
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // A disabled state from attributes is pushed down to the buttons and the text field
        // through the setEnabled override.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    public void setOnChangedListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Set the range of numbers allowed for the number picker. The current value
     * will be automatically set to the start.
     *
     * @param start the start of the range (inclusive)
     * @param end   the end of the range (inclusive)
     */
    public void setRange(int start, int end) {
        minValue = start;
        maxValue = end;
        // value resets to start. Any displayedValues from an earlier setRangeWithValues stay in
        // use and are indexed with the new range.
        value = start;
        updateView();
    }

    /**
     * Set the range of numbers allowed for the number picker. The current value
     * will be automatically set to the start. Also provide a mapping for values
     * used to display to the user.
     *
     * @param start           the start of the range (inclusive)
     * @param end             the end of the range (inclusive)
     * @param displayedValues the values displayed to the user.
     */
    public void setRangeWithValues(int start, int end, String[] displayedValues) {
        // displayedValues must hold at least end - start + 1 entries, because updateView reads
        // displayedValues[value - start].
        this.displayedValues = displayedValues;
        minValue = start;
        maxValue = end;
        value = start;
        updateView();
    }

    /**
     * Sets the current value of this NumberPicker.
     *
     * @param current the current value
     */
    public void setValue(int current) {
        // Out-of-range input is clamped here rather than wrapped as in changeValue. With range
        // 1..12, setValue(20) gives 12, and the listener is not called.
        if (current < minValue) {
            value = minValue;
        } else if (current > maxValue) {
            value = maxValue;
        } else {
            value = current;
        }
        updateView();
    }

    /**
     * Sets the speed at which the numbers will scroll when the +/- buttons are
     * longpressed. Default is one entry every 300ms.
     *
     * @param delay the speed of the increment in milliseconds
     */
    public void setRepeatDelay(long delay) {
        repeatDelay = delay;
    }

    @Override
    public void onClick(View v) {
        // Commit any typed text first, so the step starts from it rather than from the previous
        // value.
        applyEditText(editText);
        if (!editText.hasFocus()) {
            editText.requestFocus();
        }
        // The clicked view is matched by the ids the buttons were looked up with in the
        // constructor.
        if (R.id.qy == v.getId()) {
            changeValue(value + 1);
        } else if (R.id.hi == v.getId()) {
            changeValue(value - 1);
        }
    }

    private String formatValue(int valueToFormat) {
        return (formatter != null) ? formatter.format(valueToFormat) : String.valueOf(valueToFormat);
    }

    /**
     * Steps wrap around the ends: with range 1..12, 12 + 1 gives 1 and 1 - 1 gives 12. The
     * listener runs before the text is refreshed. It is called even when the wrapped value equals
     * the old one, as when min equals max.
     */
    private void changeValue(int newValue) {
        if (newValue > maxValue) {
            newValue = minValue;
        } else if (newValue < minValue) {
            newValue = maxValue;
        }
        previousValue = value;
        value = newValue;
        notifyChanged();
        updateView();
    }

    private void notifyChanged() {
        if (onChangedListener != null) {
            onChangedListener.onValueChanged(this, previousValue, value);
        }
    }

    private void updateView() {
        if (displayedValues == null) {
            editText.setText(formatValue(value));
        } else {
            // The entry for value sits at offset value - minValue.
            editText.setText(displayedValues[value - minValue]);
        }
        // Keep the cursor after the last character.
        editText.setSelection(editText.getText().length());
    }

    /**
     * Accepts only digits and rejects input that would exceed the maximum value.
     */
    private class NumberRangeKeyListener extends NumberKeyListener {

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        protected char[] getAcceptedChars() {
            return DIGITS;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // super.filter returns null when every character was accepted and the source is kept
            // as is.
            CharSequence intercepted = super.filter(source, start, end, dest, dstart, dend);

            if (intercepted == null) {
                intercepted = source.subSequence(start, end);
            }

            // The text the field would hold if this edit were accepted.
            String result = "" + dest.subSequence(0, dstart) + intercepted + dest.subSequence(dend, dest.length());
            // An empty field is allowed so the user can clear it before typing. applyEditText
            // restores the value on commit.
            if ("".equals(result)) {
                return result;
            }

            int value;
            try {
                value = parseValue(result);
            } catch (NumberFormatException e) {
                return "";
            }

            // Only the maximum is checked while typing, because a prefix of a valid number can be
            // below minValue. For example, "1" is on the way to "15" with range 10..20. The
            // minimum is enforced in applyInputText.
            return value > maxValue ? "" : intercepted;
        }
    }

    /**
     * Out-of-range text leaves value and the listener untouched; updateView then puts the current
     * value back in the field.
     */
    private void applyInputText(CharSequence input) {
        int value = parseValue(input.toString());
        if (value >= minValue && value <= maxValue) {
            previousValue = this.value;
            this.value = value;
            notifyChanged();
        }
        updateView();
    }

    /**
     * Restricts input to prefixes of the displayed values, or to digits in range otherwise.
     */
    private class NumberPickerInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (displayedValues == null) {
                return numberFilter.filter(source, start, end, dest, dstart, dend);
            } else {
                CharSequence result = String.valueOf(source.subSequence(start, end));
                // The whole resulting text is matched as a prefix, ignoring case, and returning ""
                // drops the edit. Deleting down to an empty field always matches while
                // displayedValues has an entry.
                String test = String.valueOf("" + dest.subSequence(0, dstart) + result + dest.subSequence(dend, dest.length())).toLowerCase();
                for (String val : displayedValues) {
                    if (val.toLowerCase().startsWith(test)) {
                        return result;
                    }
                }
            }
            return "";
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus commits whatever was typed.
        if (!hasFocus) {
            applyEditText(v);
        }
    }

    private void applyEditText(View v) {
        TextView tv = (TextView) v;
        String input = String.valueOf(tv.getText());
        if ("".equals(input)) {
            updateView();
        } else {
            applyInputText(input);
        }
    }

    @Override
    public boolean onLongClick(View v) {

        /*
         * The text view may still have focus so clear it's focus which will
		 * trigger the on focus changed and any typed values to be pulled.
		 */
        editText.clearFocus();

        // Posting the repeater makes the first step run at once. Returning true keeps a click from
        // also firing when the press ends.
        if (R.id.qy == v.getId()) {
            incrementing = true;
            handler.post(repeater);
        } else if (R.id.hi == v.getId()) {
            decrementing = true;
            handler.post(repeater);
        }
        return true;
    }

    /**
     * The repeater stops at its next run instead of rescheduling.
     */
    public void stopIncrementing() {
        incrementing = false;
    }

    public void stopDecrementing() {
        decrementing = false;
    }

    /**
     * Helper method to translate displayed values to integer.
     *
     * @param input the text to translate
     * @return the integer from the widget value
     */
    private int parseValue(String input) {
        // Returns minValue plus the index of the first displayed value that starts with the input,
        // ignoring case. With {"Jan", "Feb", ...} and minValue 1, "fe" maps to 2. If nothing
        // matches, digits are parsed, and any other text gives minValue.
        if (displayedValues != null) {
            for (int i = 0; i < displayedValues.length; i++) {
                input = input.toLowerCase();
                if (displayedValues[i].toLowerCase().startsWith(input)) {
                    return i + minValue;
                }
            }

            try {
                return Integer.parseInt(input);
            } catch (NumberFormatException e) {
                return minValue;
            }
        } else {
            // Without displayedValues the input filter lets only digits through, and applyEditText
            // handles empty text before this point.
            return Integer.parseInt(input);
        }
    }

    /**
     * @return the current value.
     */
    public int getValue() {
        return value;
    }
}
