/*
 * Static helpers for Android widgets. Number and time pickers are adjusted through their child
 * views or through reflection on private fields. Four app typefaces are loaded from assets into
 * static fields and applied down a view tree. Views are torn down by clearing backgrounds,
 * animations and children. loadFonts must run before any typeface getter or font-applying method,
 * since until then the typeface fields are null.
 */
package com.pridarix.framework.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

public class WidgetUtil{

	private static final String logTag = WidgetUtil.class.getSimpleName();

	/**
	 * Formats a short month name and a two-digit day, for example "Mar 05"; month names follow the
	 * default locale.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");

	/**
	 * This field and the three below are filled only by loadFonts and are compared by reference in
	 * isAppTypeface.
	 */
	public static Typeface normalTypeface = null;
	
	public static Typeface boldTypeface = null;	
	
	public static Typeface blackTypeface = null;
	
	public static Typeface mediumTypeface = null;	

	/**
	 * Makes the text field inside the picker read-only.
	 */
	public static void disablePickerEditing( final NumberPicker np ) {
		final int count = np.getChildCount();
		for ( int i = 0; i < count; i++ ) {

			final View child = np.getChildAt( i );

			// Only the picker's first EditText child is changed, and the loop stops after it.
			if ( child instanceof EditText ) {
				final EditText et = (EditText)child;

				et.clearFocus();
				// Dropping the key listener, focus, cursor and filters, and resetting the input
				// type and IME action, keeps the field from taking typed text.
				et.setKeyListener( null );
				et.setClickable( false );
				et.setFocusable( false );
				et.setFocusableInTouchMode( false );
				et.setCursorVisible( false );
				et.setOnFocusChangeListener( null );
				et.setFilters( new InputFilter[] {});
				et.setRawInputType( InputType.TYPE_CLASS_TEXT );
				et.setImeOptions( EditorInfo.IME_ACTION_DONE );
				et.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );

				break;
			}// end if
		}
	}

	/**
	 * Sets a touch listener for every numberpicker
	 */
	public static void setTouchListenerOnPickers(ViewGroup layout, View.OnTouchListener listener) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// NumberPicker is tested before ViewGroup, so a picker's own inner children are never
			// visited.
			if (child instanceof NumberPicker) {
				child.setOnTouchListener(listener);
			} else if (child instanceof ViewGroup) {
				WidgetUtil.setTouchListenerOnPickers((ViewGroup) child, listener);
			}
		}
	}

	/**
	 * Sets a value change listener on the minute spinner of the time picker
	 */
	public static void setMinuteChangeListener(TimePicker timePicker, NumberPicker.OnValueChangeListener listener) {
		// Expects the TimePicker's first child to be a ViewGroup whose child at index 3 is the
		// minute NumberPicker; if either is missing, the method returns without setting anything.
		ViewGroup parentView = (ViewGroup) timePicker.getChildAt(0);
		if (parentView == null)
			return;
		View minuteSpinner = (View) parentView.getChildAt(3);
		if (minuteSpinner == null || !(minuteSpinner instanceof NumberPicker))
			return;
		((NumberPicker) minuteSpinner).setOnValueChangedListener(listener);

	}

	/**
	 * Returns the typeface of the picker's first EditText child, or null when it has none.
	 */
	public static Typeface getPickerTypeface( final NumberPicker np ) {

		for ( int i = 0; i < np.getChildCount(); i++ ) {

			final View child = np.getChildAt( i );

			if ( child instanceof EditText ) {
				return ((EditText) child).getTypeface();
			}
		}

		return null;
	}

	/**
	 * Returns that field's text size in pixels, or 0 when the picker has no EditText child.
	 */
	public static float getPickerTextSize( final NumberPicker np ) {

		for ( int i = 0; i < np.getChildCount(); i++ ) {

			final View child = np.getChildAt( i );

			if ( child instanceof EditText ) {
				return ((EditText) child).getTextSize();
			}
		}

		return 0;
	}
	
	/**
	 * Each call creates new Typeface objects, so views set from an earlier call are no longer
	 * recognised by isAppTypeface.
	 */
	public static void loadFonts(Context context){
		normalTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Book.otf");
		mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Medium.otf");
		boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Bold.otf");
		blackTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Black.otf");
	}
	
	public static enum GothamTypefaceType{
		GothamNormal,
		GothamMedium,
		GothamBold,
		GothamBlack
	}
	
	/**
	 * A null type throws NullPointerException in the switch; the default branch is not reached for
	 * any current enum constant.
	 */
	public static Typeface getTypeface(WidgetUtil.GothamTypefaceType type){
		Typeface typeface;
        
		switch (type) {
		case GothamNormal:
			typeface = normalTypeface;
			break;
		case GothamMedium:
			typeface = mediumTypeface;
			break;
		case GothamBold:
			typeface = boldTypeface;
			break;
		case GothamBlack:
			typeface = blackTypeface;
			break;

		default:
			typeface = normalTypeface;
			break;
		}		
		
		return typeface;
	}

    /**
     * With a non-null root, the inflated layout is attached and root itself is returned, so fonts
     * are applied to the whole root, including children it already had.
     */
    public static View inflateWithFonts(Context ctx, int resource, ViewGroup root) {
        View v = View.inflate(ctx, resource, root);
        applyFontsRecursive(v);

        return v;
    }

    public static View inflateWithFonts(LayoutInflater layoutInflater, int resource, ViewGroup root) {
        View v = layoutInflater.inflate(resource, root);
        applyFontsRecursive(v);
        
        return v;
    }

    public static void applyFonts(Context ctx, View v) {
        applyFontsRecursive(v);
    }

    /**
     * Compares by identity, so only the exact objects created by loadFonts count, not equal
     * typefaces made elsewhere.
     */
    private static boolean isAppTypeface(Typeface t) {
        return t == normalTypeface
                || t == boldTypeface
                || t == mediumTypeface
                || t == blackTypeface
        ;
    }

    /**
     * Walks the tree depth-first and gives every TextView, including subclasses such as buttons
     * and edit fields, one of the app typefaces.
     */
    public static void applyFontsRecursive(View v) {
        try {

            // Checked before the ViewGroup case, so pickers and their text fields keep their own
            // font.
            if (v instanceof NumberPicker) return;

            if(v instanceof ViewGroup){
                ViewGroup vg = (ViewGroup)v;

                for(int i = 0; i < vg.getChildCount(); i++){
                    View child = vg.getChildAt(i);

                    applyFontsRecursive(child);
                }

            }else if (v instanceof TextView) {

                TextView textView = (TextView) v;
                Typeface currentTypeface = textView.getTypeface();

                // For example, a bold system font becomes the medium typeface, a plain one or null
                // becomes normal, and a view already using an app typeface is left unchanged.
                if (currentTypeface != null) {
                    if (!isAppTypeface(currentTypeface)) {
                        if (currentTypeface.isBold()) {
                            textView.setTypeface(mediumTypeface);
                        } else {
                            textView.setTypeface(normalTypeface);
                        }
                    }
                } else {
                    textView.setTypeface(normalTypeface);
                }

            }
        } catch (Exception e) {
            // Each recursive call has its own try, so a failure in one child is printed and its
            // siblings are still processed.
            e.printStackTrace();
        }
    }
	
	/**
	 * Null views and views that are not TextViews are ignored; the two methods below follow the
	 * same rule.
	 */
	public static void setNormalFont(View v){
		if(null != v){
			if(v instanceof TextView ){
				((TextView)v).setTypeface(normalTypeface);
			}
		}
	}
	
	public static void setMediumFont(View v){
		if(null != v){
			if(v instanceof TextView ){
				((TextView)v).setTypeface(mediumTypeface);
			}
		}
	}	
	
	public static void setBlackFont(View v){
		if(null != v){
			if(v instanceof TextView ){
				((TextView)v).setTypeface(blackTypeface);
			}
		}
	}
	
	/**
	 * Detaches animation listeners so no callbacks fire on a view being torn down.
	 */
	private static void clearAnimations( final View view ) {
		final Animation animation = view.getAnimation();
		if ( animation != null ) {
			animation.setAnimationListener( null );
		}
		view.setAnimation( null );

		// animate() creates an animator if the view has none, so the null check rarely matters.
		final ViewPropertyAnimator vpa = view.animate();
		if ( vpa != null ) {
			vpa.setListener( null );
		}
	}
	
	/**
	 * Depth-first teardown: each view loses its background and animations, and image views lose
	 * their drawable.
	 */
	public static void recycleViews( final View view ) {
		if ( view != null ) {

			if ( view instanceof ViewGroup ) {

				final ViewGroup vGroup = (ViewGroup) view;

				view.setBackgroundDrawable( null );

				WidgetUtil.clearAnimations( view );

				// Children are recycled before removeAllViews, so every detached view has already
				// been cleared.
				for ( int idx = 0; idx < vGroup.getChildCount(); idx++ ) {
					final View innerView = vGroup.getChildAt( idx );
					WidgetUtil.recycleViews( innerView );
				}

				// AdapterView throws UnsupportedOperationException on removeAllViews, so its
				// children are cleared but left attached.
				if ( !(vGroup instanceof AdapterView<?>) ) {
					vGroup.removeAllViews();
				}
			} else {
				view.setBackgroundDrawable( null );
				WidgetUtil.clearAnimations( view );

				if ( view instanceof ImageView ) {
					((ImageView) view).setImageDrawable( null );
				}
			}
		}
	}
	
	/**
	 * Returns null when no minute spinner can be found by reflection.
	 */
	public static NumberPicker getMinutePicker(TimePicker timePicker){
		return findMinuteSpinner(timePicker);
	}

	private static NumberPicker findMinuteSpinner(Object timePicker) {
		NumberPicker minutePicker;

		try {
			// getDeclaredField only sees fields declared on the object's own class, not inherited
			// ones.
			Field f = timePicker.getClass().getDeclaredField("mMinuteSpinner");
			f.setAccessible(true);
			minutePicker = (NumberPicker)f.get(timePicker);
		}
		catch(Exception e) {
			JBLog.warn(logTag, "Couldn't find minute spinner - looking for a delegate instead.");
			try {
				// When the field is absent, the TimePicker's delegate object is searched instead
				// by the same method, recursively.
				Field f = timePicker.getClass().getDeclaredField("mDelegate");
				f.setAccessible(true);
				JBLog.debug(logTag, "Found the delegate...");
				minutePicker = findMinuteSpinner(f.get(timePicker));
			}
			catch(Exception err) {
				JBLog.error(logTag, "Field name has been changed, check grepcode", e);
				// Reached only when neither field can be read; the caller then gets null.
				minutePicker = null;
			}
		}
		return minutePicker;
	}
	
	/**
	 * Alter the color of the text within a picker.
	 * @return true if the color was set, false otherwise.
	 */
	public static boolean setPickerTextColor(NumberPicker numberPicker, final int color){
	    final int count = numberPicker.getChildCount();
	    for(int i = 0; i < count; i++){
	         View child = numberPicker.getChildAt(i);
	         // Acts on the first EditText child; on a reflection failure the loop moves on to any
	         // later EditText child.
	         if(child instanceof EditText) {
	             try{
	                 // The paint field is looked up on the runtime class, so a NumberPicker
	                 // subclass that does not declare it throws NoSuchFieldException.
	                 Field selectorWheelPaintField = numberPicker.getClass()
	                     .getDeclaredField("mSelectorWheelPaint");
	                 selectorWheelPaintField.setAccessible(true);
	                 ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
	                 // Besides the colour, this applies the same read-only settings as
	                 // disablePickerEditing.
	                 if( child instanceof EditText ){
	                     final EditText et = (EditText)child;
	                     et.setTextColor(color);
		                 et.clearFocus();
		         	     et.setKeyListener( null );
		         	     et.setClickable( false );
		         	     et.setFocusable( false );
		         	     et.setFocusableInTouchMode( false );
		         	     et.setCursorVisible( false );
		         	     et.setOnFocusChangeListener( null );
		         	     et.setFilters( new InputFilter[] {});
		         	     et.setRawInputType( InputType.TYPE_CLASS_TEXT );
		         	     et.setImeOptions( EditorInfo.IME_ACTION_DONE );
		         	     et.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
	                 }
	                 // Redraws the picker so the wheel picks up the new paint colour at once.
	                 numberPicker.invalidate();
	                 return true;
	             }
	             catch(NoSuchFieldException e){
	                 JBLog.warn(logTag, "setNumberPickerTextColor", e);
	             }
	             catch(IllegalAccessException e){
	            	 JBLog.warn(logTag, "setNumberPickerTextColor", e);
	             }
	             catch(IllegalArgumentException e){
	            	 JBLog.warn(logTag, "setNumberPickerTextColor", e);
	             }
	         }
	     }
		// Returned when there is no EditText child or every attempt failed.
		return false;
	}
	
	/**
	 * Set the text color of every picker on a timepicker.
	 */
	public static boolean setTimePickerTextColor(TimePicker timePicker, final int color){
		// The hour, minute and AM/PM pickers are found by the framework's own ids, looked up by
		// name in the "android" package.
		Resources resources = Resources.getSystem();
		// Pickers that are not found leave ok unchanged; for example, hour set, minute failing and
		// no AM/PM picker gives false.
		boolean ok = true;
		  int hourNumberPickerId = resources.getIdentifier("hour", "id", "android");
		  View hourNumberPicker = timePicker.findViewById(hourNumberPickerId);
		  if(hourNumberPicker != null) 
			  ok &= setPickerTextColor((NumberPicker) hourNumberPicker, color);
	
		  int minuteNumberPickerId = resources.getIdentifier("minute", "id", "android");
		  View minuteNumberPicker = timePicker.findViewById(minuteNumberPickerId);
		  if(minuteNumberPicker != null) 
			  ok &= setPickerTextColor((NumberPicker) minuteNumberPicker, color);
		  
		  int amPmNumberPickerId = resources.getIdentifier("amPm", "id", "android");
		  View amPmNumberPicker = timePicker.findViewById(amPmNumberPickerId);
		  if(amPmNumberPicker != null) 
			  ok &= setPickerTextColor((NumberPicker) amPmNumberPicker, color);

		  return ok;
	}

}
