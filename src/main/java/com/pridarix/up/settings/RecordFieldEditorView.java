/*
 * A collapsible form row: a header with a title, an optional subtitle and an arrow, above a
 * content area holding one editor that slides open and shut. The constructor picks one of the
 * editors already in the inflated layout by fieldType and starts with the content hidden. Values
 * pass through a ViewValueBinder: setValue uses it to write into the editor and readValue uses it
 * to read back. Header taps go only to the OnFieldClickListener; toggle, open and close run the
 * drawer animation and, for an EditText editor, show or hide the soft keyboard.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pridarix.up.R;
import com.pridarix.up.ui.VerticalDrawerAnimator;
import com.pridarix.up.utils.WidgetUtil;

public class RecordFieldEditorView extends LinearLayout {

    public static final String TAG = RecordFieldEditorView.class.getName();

    /**
     * Selectors for the constructor's editor choice; any other value falls back to the number
     * picker, like TYPE_NUMBER.
     */
    public static final int TYPE_NUMBER = 0x00;
    public static final int TYPE_DAY_OF_WEEK = 0x01;
    public static final int TYPE_TIME = 0x02;
    public static final int TYPE_CUSTOM = 0x03;

    protected int fieldType;
    /**
     * Read only when the content expands, so changing it takes effect on the next expand.
     */
    boolean hintVisible = true;

    protected TextView titleView;
    protected TextView subtitleView;
    protected View headerView;
    protected ImageView arrowView;
    protected LinearLayout contentContainer;
    protected View editorView;
    protected TextView hintView;
    OnFieldClickListener fieldClickListener;
    protected ViewValueBinder valueBinder;
    protected boolean editable = true; // Can be set to false to prevent editing of field values
    /**
     * The last value given to setValue, kept even when no binder is set.
     */
    protected Object value;

    /**
     * Text colour from resources, applied to the number and time pickers.
     */
    int color;

    /**
     * Converts between a value object and the editor; readFromView fills the given target in place
     * rather than returning a new object.
     */
    public interface ViewValueBinder {

        public void writeToView(Object value, View view);

        public void readFromView(View view, Object targetValue);
    }

    public interface OnFieldClickListener {

        public void onFieldClick(RecordFieldEditorView fieldView);
    }

    public RecordFieldEditorView(Context context, int fieldType) {
        super(context);
        WidgetUtil.inflateWithFont(getContext(), R.layout.gQ, this);

        headerView = findViewById(R.id.lc);

        titleView = (TextView) findViewById(R.id.UL);
        subtitleView = (TextView) findViewById(R.id.WO);
        arrowView = (ImageView) findViewById(R.id.rO);
        contentContainer = (LinearLayout) findViewById(R.id.iC);
        hintView = (TextView) findViewById(R.id.iF);

        WidgetUtil.applyDefaultTypeface(context, this);

        color = getResources().getColor(R.color.N);

        // Header tap listener
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fieldClickListener != null) {
                    fieldClickListener.onFieldClick(RecordFieldEditorView.this);
                }
            }
        });

        this.fieldType = fieldType;

        // Create appropriate field editor view
        switch (fieldType) {
            case TYPE_NUMBER:
                editorView = findViewById(R.id.iG);
                WidgetUtil.setNumberPickerTextColor((NumberPicker) editorView, color);
                break;
            case TYPE_DAY_OF_WEEK:
                editorView = findViewById(R.id.iD);
                ((DayOfWeekView) editorView).setSummaryView(subtitleView);
                break;
            case TYPE_TIME:
                editorView = findViewById(R.id.iI);
                WidgetUtil.setTimePickerTextColor((TimePicker) editorView, color);
                break;
            case TYPE_CUSTOM:
                editorView = findViewById(R.id.iE);
                break;
            default:
                editorView = editorView = findViewById(R.id.iG);
                WidgetUtil.setNumberPickerTextColor((NumberPicker) editorView, color);
                break;
        }

        // Only the chosen editor is made visible here.
        editorView.setVisibility(View.VISIBLE);

        // A custom editor keeps its natural width and is centred; the other editors fill the
        // content area.
        if (fieldType == TYPE_CUSTOM) {
            editorView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            contentContainer.setGravity(Gravity.CENTER);
        } else {

            editorView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        contentContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The content starts collapsed, and open depends on that because it only expands from
        // GONE.
        contentContainer.setVisibility(View.GONE);
    }

    /**
     * Returns targetValue itself, filled in by the binder; with no binder or no editor it comes
     * back untouched.
     */
    public Object readValue(Object targetValue) {

        if (valueBinder != null && editorView != null) {
            valueBinder.readFromView(editorView, targetValue);
        }

        return targetValue;
    }

    public void setValue(Object value) {
        this.value = value;

        if (valueBinder != null && editorView != null) {
            valueBinder.writeToView(value, editorView);
        }
    }

    /**
     * Removes every view in the content area, the built-in editor included, and does not rewrite
     * the stored value into the new view; call setValue afterwards to show it there. Does nothing
     * if the content area is missing.
     */
    public void setEditorView(View view) {
        if (contentContainer != null) {
            editorView = view;
            contentContainer.removeAllViews();
            contentContainer.addView(editorView);
        }
    }

    public void setOnFieldClickListener(OnFieldClickListener listener) {
        fieldClickListener = listener;
    }

    /**
     * Closing works even when the field is not editable, but opening needs editable; unlike open,
     * toggle never shows the keyboard.
     */
    public void toggle() {

        if (contentContainer.getVisibility() == View.VISIBLE) {
            close(null);
        } else if (editable) {
            expand(null);
        }
    }

    /**
     * Does nothing unless the content is visible. For an EditText editor, the keyboard is hidden
     * and focus cleared before the slide begins, so the keyboard does not stay up over a collapsed
     * field.
     */
    public void close(Runnable endCallback) {
        if (contentContainer.getVisibility() == View.VISIBLE) {

            // Hide the keyboard if it is editing an EditText editor
            if (editorView instanceof EditText) {
                EditText edit = (EditText) editorView;
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editorView.getWindowToken(), 0);
                edit.clearFocus();
            }

            collapse(endCallback);
        }
    }

    /**
     * Expands only when editable and fully collapsed. The keyboard is forced up in the callback
     * handed to the animator, after the EditText has taken focus.
     */
    public void open() {
        if (editable && contentContainer.getVisibility() == View.GONE) {
            expand(new Runnable() {
                @Override
                public void run() {
                    // Show the keyboard if it is editing an EditText editor
                    if (editorView instanceof EditText) {
                        EditText edit = (EditText) editorView;
                        edit.requestFocus();
                        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        imm.toggleSoftInputFromWindow(editorView.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            });
        }
    }

    public void setEditable(boolean flag) {
        editable = flag;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A null subtitle hides the subtitle view instead of clearing its text.
     */
    public void setSubtitle(String subtitle) {
        if (subtitleView != null && subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
        }
    }

    public ViewValueBinder getValueBinder() {
        return valueBinder;
    }

    public void setValueBinder(ViewValueBinder valueBinder) {
        this.valueBinder = valueBinder;
    }

    /**
     * collapse and expand each swap the arrow image and slide the content area in their direction,
     * using the same animator setup.
     */
    private void collapse(Runnable endCallback) {
        arrowView.setImageResource(R.drawable.jm);
        VerticalDrawerAnimator drawerAnimator = new VerticalDrawerAnimator(getResources(), 25);
        drawerAnimator.slideDrawer(false, getRootView(), contentContainer, endCallback, findViewById(R.id.lb));
    }

    private void expand(Runnable endCallback) {
        arrowView.setImageResource(R.drawable.jp);

        VerticalDrawerAnimator drawerAnimator = new VerticalDrawerAnimator(getResources(), 25);
        drawerAnimator.slideDrawer(true, getRootView(), contentContainer, endCallback, findViewById(R.id.lb));

        // The hint's visibility follows hintVisible at each expand.
        int visibility = View.VISIBLE;
        if (!hintVisible) {
            visibility = View.GONE;
        }

        hintView.setVisibility(visibility);
    }

    public TextView getHintView() {
        return hintView;
    }

    public boolean isHintVisible() {
        return hintVisible;
    }

    public void setHintVisible(boolean hintVisible) {
        this.hintVisible = hintVisible;
    }
}
