/*
 * Helper routines for Android picker widgets and view cleanup. Several methods reach into
 * NumberPicker and TimePicker internals to read text style, block typing, recolor text or find the
 * minute spinner. They do this either by scanning child views for the first EditText or by reading
 * private fields through reflection. recycleView walks a view tree depth-first, swapping drawables
 * for an empty one and detaching animation listeners through clearAnimations. The font methods
 * forward to FontUtil, and DateFormatter labels picker day values with the shared shortDateFormat.
 */
package com.pridarix.up.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WidgetUtil {

  private static final String logTag = WidgetUtil.class.getSimpleName();

  /**
   * Shared by every DateFormatter; in an English locale the pattern prints March 5 as "Mar 05".
   */
  public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");

  /**
   * Only the first EditText child is changed: other children just advance the index, and the first
   * match ends the loop with break. A picker without an EditText child is left as it is.
   */
  public static void disableTextInput(NumberPicker picker) {

    int child = 0;
    while (child < picker.getChildCount()) {
      View v = picker.getChildAt(child);
      if (!(v instanceof EditText)) {
        child++;
        continue;
      }

      EditText edit = (EditText) v;
      edit.clearFocus();
      edit.setKeyListener(null);
      edit.setClickable(false);
      edit.setFocusable(false);
      edit.setFocusableInTouchMode(false);
      edit.setCursorVisible(false);
      edit.setOnFocusChangeListener(null);
      edit.setFilters(new InputFilter[0]);

      edit.setRawInputType(InputType.TYPE_CLASS_TEXT);
      edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
      edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      break;
    }
  }

  /**
   * Returns null when the picker has no EditText child.
   */
  public static Typeface getTypeface(NumberPicker picker) {
    Typeface face = null;
    for (int i = 0; i < picker.getChildCount(); i++) {
      View v = picker.getChildAt(i);
      if (v instanceof EditText) {
        face = ((EditText) v).getTypeface();
        break;
      }
    }
    return face;
  }

  /**
   * The size is in pixels, as EditText.getTextSize reports it; 0 means the picker has no EditText
   * child.
   */
  public static float getTextSize(NumberPicker picker) {
    float size = 0;

    for (int i = 0; i < picker.getChildCount(); i++) {
      View v = picker.getChildAt(i);
      if (v instanceof EditText) {
        size = ((EditText) v).getTextSize();
        break;
      }
    }
    return size;
  }

  /**
   * Recursively walks the children of the given group looking for NumberPickers. When it finds
   * one, it sets the passed OnTouchListener on that picker.
   */
  public static void setTouchListenerOnPickers(ViewGroup parent, View.OnTouchListener listener) {

    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      // NumberPicker is itself a ViewGroup, so testing it first gives a picker the listener
      // without searching inside it; other groups are searched at any depth.
      if (child instanceof NumberPicker) {
        child.setOnTouchListener(listener);
      } else if (child instanceof ViewGroup) {

        setTouchListenerOnPickers((ViewGroup) child, listener);
      }
    }
  }

  /**
   * Assign a value change listener to the minute spinner.
   */
  public static void setMinuteValueChangeListener(TimePicker timePicker,
                                                  NumberPicker.OnValueChangeListener listener) {

    // Relies on the TimePicker's first child being a ViewGroup whose child at index 3 is the
    // minute spinner; if that child is absent or not a NumberPicker, no listener is set.
    ViewGroup vg = (ViewGroup) timePicker.getChildAt(0);
    if (vg != null) {
      View ms = vg.getChildAt(3);
      if (ms != null && ms instanceof NumberPicker) {
        ((NumberPicker) ms).setOnValueChangedListener(listener);
      }
    }
  }

  /**
   * This method and the font methods below only forward to FontUtil, either directly or through
   * each other.
   */
  @Deprecated
  public static View inflateWithFont(Context ctx, int id, ViewGroup parent) {
    return FontUtil.inflate(ctx, id, parent);
  }

  @Deprecated
  public static View inflateWithFont(LayoutInflater inflater, int id, ViewGroup parent) {
    return FontUtil.inflate(inflater, id, parent);
  }

  @Deprecated
  public static void applyDefaultTypeface(Context ctx, View view) {
    applyDefaultTypeface(view);
  }

  @Deprecated
  public static void applyDefaultTypeface(View view) {
    applyTypeface(view, null);
  }

  /**
   * Applies the given typeface type to the view.
   * 
   * @deprecated use {@link FontUtil#applyFont(View, FontUtil.TypefaceType)} instead
   * @param v
   *          - view
   * @param type
   *          - typeface-type to apply
   */
  @Deprecated
  public static void applyTypeface(View v, FontUtil.TypefaceType type) {

    FontUtil.applyFont(v, type);
  }

  @Deprecated
  public static void applyCustomFont(View view) {
    FontUtil.setMediumFont(view);
  }

  @Deprecated
  public static void applyAlternateFont(View view) {
    FontUtil.setBlackFont(view);
  }

  @Deprecated
  public static void applyLightFont(View view) {
    FontUtil.setBookFont(view);
  }

  @Deprecated
  public static void applyMediumFont(View view) {
    FontUtil.setXLightFont(view);
  }

  /**
   * For the passed view, flush out the views contents, background etc. in an attempt to blow away
   * all the memory allocated by the view. The same view group can be hit up recursively to do the
   * same to contained views.
   */
  public static void recycleView(View view) {

    if (view != null) {

      BitmapDrawable empty = new BitmapDrawable();

      if (view instanceof ViewGroup) {

        ViewGroup vg = (ViewGroup) view;

        view.setBackgroundDrawable(empty);
        clearAnimations(view);

        // Children are cleared first, so the removal that follows drops views whose drawables were
        // already swapped for the empty one.
        for (int i = 0; i < vg.getChildCount(); i++) {
          recycleView(vg.getChildAt(i));
        }

        // AdapterView throws UnsupportedOperationException from removeAllViews, so its children
        // are cleared but not removed.
        if (!(vg instanceof AdapterView)) {

          vg.removeAllViews();
        }
      } else {

        view.setBackgroundDrawable(empty);
        clearAnimations(view);
        if (view instanceof ImageView) {
          ((ImageView) view).setImageDrawable(empty);
        }
      }
    }
  }

  /**
   * There is no provided method for finding the minutes spinner. It is read reflectively from the
   * picker's private mMinuteSpinner field, or from that of its delegate.
   * 
   * @param picker
   * @return NumberPicker that corresponds to the minutes spinner in a TimePicker
   */
  public static NumberPicker getMinutePicker(TimePicker picker) {
    return findMinuteSpinner(picker);
  }

  /**
   * getDeclaredField looks only at the runtime class itself, not its superclasses. If the
   * mMinuteSpinner lookup fails, the method reads mDelegate and searches the delegate the same
   * way. A null delegate makes that nested call fail on both lookups and return null. When neither
   * field is found, the error is logged and null is returned.
   */
  private static NumberPicker findMinuteSpinner(Object picker) {

    NumberPicker ms = null;
    try {

      Field f = picker.getClass().getDeclaredField("mMinuteSpinner");
      f.setAccessible(true);
      ms = (NumberPicker) f.get(picker);
    } catch (Exception e) {

      JBLog.warn(logTag, "Couldn't find minute spinner - looking for a delegate instead.");
      try {

        Field f = picker.getClass().getDeclaredField("mDelegate");
        f.setAccessible(true);

        JBLog.debug(logTag, "Found the delegate...");

        ms = findMinuteSpinner(f.get(picker));
      } catch (Exception e1) {

        JBLog.error(logTag, "Field name has been changed, check grepcode", e);
      }
    }

    return ms;
  }

  /**
   * Drops the listeners before the animation so nothing calls back into a view being recycled.
   */
  private static void clearAnimations(View view) {

    Animation animation = view.getAnimation();
    if (animation != null) {
      animation.setAnimationListener(null);
    }

    view.setAnimation(null);

    ViewPropertyAnimator vpa = view.animate();
    if (vpa != null) {
      vpa.setListener(null);
    }
  }

  /**
   * Sets the color of the private mSelectorWheelPaint for the wheel, colors the first EditText
   * child and blocks typing in it the same way disableTextInput does, then returns true. A
   * reflection failure is logged and the loop tries the next EditText child with the same lookup.
   * False means there was no EditText child or every attempt failed.
   */
  public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
    final int count = numberPicker.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = numberPicker.getChildAt(i);
      if (child instanceof EditText) {
        try {
          // The field is looked up only on the exact runtime class, so a NumberPicker subclass
          // that does not declare this field always ends in false.
          Field selectorWheelPaintField = numberPicker.getClass()
                                                      .getDeclaredField("mSelectorWheelPaint");
          selectorWheelPaintField.setAccessible(true);
          ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
          if (child instanceof EditText) {
            EditText edit = (EditText) child;
            edit.setTextColor(color);
            edit.clearFocus();
            edit.setKeyListener(null);
            edit.setClickable(false);
            edit.setFocusable(false);
            edit.setFocusableInTouchMode(false);
            edit.setCursorVisible(false);
            edit.setOnFocusChangeListener(null);
            edit.setFilters(new InputFilter[0]);

            edit.setRawInputType(InputType.TYPE_CLASS_TEXT);
            edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          }
          // Redraws so the wheel shows the new paint color.
          numberPicker.invalidate();
          return true;
        } catch (NoSuchFieldException e) {
          JBLog.warn(logTag, "setNumberPickerTextColor", e);
        } catch (IllegalAccessException e) {
          JBLog.warn(logTag, "setNumberPickerTextColor", e);
        } catch (IllegalArgumentException e) {
          JBLog.warn(logTag, "setNumberPickerTextColor", e);
        }
      }
    }
    return false;
  }

  /**
   * Finds the hour, minute and amPm pickers by their framework id names. The result starts true
   * and is ANDed with each found picker's outcome, so any failure gives false, while a missing
   * picker is skipped. If none is found, the result stays true.
   */
  public static boolean setTimePickerTextColor(TimePicker tp, int textColor) {
    boolean isColored = true;
    Resources system = Resources.getSystem();
    int hourId = system.getIdentifier("hour", "id", "android");
    View view = tp.findViewById(hourId);
    if (view != null) {
      NumberPicker np = (NumberPicker) view;
      isColored &= WidgetUtil.setNumberPickerTextColor(np, textColor);
    }
    int minuteId = system.getIdentifier("minute", "id", "android");
    view = tp.findViewById(minuteId);
    if (view != null) {
      NumberPicker np = (NumberPicker) view;
      isColored &= WidgetUtil.setNumberPickerTextColor(np, textColor);
    }

    int amPmId = system.getIdentifier("amPm", "id", "android");
    view = tp.findViewById(amPmId);
    if (view != null) {
      NumberPicker np = (NumberPicker) view;
      isColored &= WidgetUtil.setNumberPickerTextColor(np, textColor);
    }

    return isColored;
  }

  /**
   * Shows todayLabel for the value that ActivityUtil.getDayNumberFromCalendar gives for the
   * present moment, and a short date for every other value.
   */
  public static class DateFormatter implements NumberPicker.Formatter {

    private final String todayLabel;

    public DateFormatter(String todayLabel) {
      this.todayLabel = todayLabel;
    }

    @Override
    public String format(int value) {

      Calendar cal = new GregorianCalendar();
      // Counts from the epoch instant in the default time zone: value 9 moves the calendar 10 days
      // past that start, and shortDateFormat prints that day's month and day.
      cal.setTimeInMillis(0);
      cal.add(Calendar.DATE, value + 1);

      return value == ActivityUtil.getDayNumberFromCalendar(new GregorianCalendar()) ? todayLabel
                                                                                    : WidgetUtil.shortDateFormat.format(cal.getTime());
    }
  }
}
