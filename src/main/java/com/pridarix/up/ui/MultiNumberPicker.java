/*
 * Wraps two NumberPicker widgets from an inflated layout and reconfigures them for one kind of
 * input at a time. The modes are a two-value picker over genderLabels, height with a
 * feet-and-inch/centimetre switch, and weight with a kilogram/pound switch. The others are feet
 * plus inches, centimetres, pounds or kilograms alone, and decades plus minutes. Each set method
 * shows the pickers it needs, sets ranges and labels, stores the caller's listener and installs
 * change listeners that report both values. The static label arrays are shared by all instances
 * and filled by the constructor, so one must be built before indexOfHeight is used.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.pridarix.up.R;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.WidgetUtil;

public class MultiNumberPicker extends LinearLayout {

	// api
	public static final int MODE_PRIMARY = 0;
	/**
	 * MODE_PRIMARY is what setHeightPicker passes as the listener's second argument.
	 */
	public static final int MODE_SECONDARY = 1;
	/**
	 * Gets the primary picker's value first. The second argument is the secondary picker's value,
	 * -1, or MODE_PRIMARY, depending on the mode.
	 */
	public static interface OnPickerChangedListener { 
		void onValueChanged(int newValue0, int newValue1); 
	}

	// picker minimum and maximum values
	public static final int[] feetRange = new int[] {3, 8}; 
	/**
	 * Each pair is an inclusive {min, max} passed to setMinValue and setMaxValue. For labelled
	 * pickers, the span matches the label count, e.g. 0..11 for the 12 inch labels and 3..8 for
	 * the 6 feet labels.
	 */
	public static final int[] inchRange = new int[] {0, 11};
	/**
	 * 91..272 gives 182 centimetre values, the range the height unit switch converts into and out
	 * of.
	 */
	public static final int[] centimeterRange = new int[] {91, 272};
	public static final int[] kilogramRange = new int[] {70, 999};
	public static final int[] poundRange = new int[] {32, 453};
	public static final int[] decadeRange = new int[] { 0, 4 };
	public static final int[] minuteIndexRange = new int[] { 0, 3 };
	public static final int[] unitRange = new int[] { 0, 1 };
	/**
	 * Used as an index range into heightLabels: 0..71 spans the 72 feet-and-inch labels, from 3'
	 * 0" at 0 to 8' 11" at 71.
	 */
	public static final int[] ageRange = new int[] { 0, 71 };
	public static final int[] unitIndexRange = new int[] { 0, 1 };
	
	// all feet labels (DO NOT SHADOW THIS)
	public static final String[] feetLabels = new String[] {"3'", "4'", "5'", "6'", "7'", "8'" };
	// all inch labels (DO NOT SHADOW THIS)
	public static final String[] inchLabels = new String[] {"0\"", "1\"", "2\"", "3\"", "4\"", "5\"",
        "6\"", "7\"", "8\"", "9\"", "10\"", "11\""};
	// all decade labels (DO NOT SHADOW THIS)
	public static final String[] decadeLabels = new String[] {"0", "1", "2", "3", "4" };
	// minute labels (DO NOT SHADOW THIS)
	public static final String[] minuteLabels = new String[] {"0", "15", "30", "45"};
	
	/**
	 * Built by the constructor from every feet label joined with every inch label. It stays null
	 * until the first instance is created.
	 */
	public static String[] heightLabels;
	
	// all genders labels (DO NOT SHADOW THIS)
	public static String[] genderLabels;
	/**
	 * Two-entry unit label arrays from string resources, indexed by the secondary picker's 0..1
	 * unit values.
	 */
	public static String[] weightUnitLabels;
	public static String[] heightUnitLabels;
	
	
	// the widgets
	private NumberPicker primaryPicker;
	private NumberPicker secondaryPicker;

	private OnPickerChangedListener listener;

	// init the view
	public MultiNumberPicker(final Context context) {
		super(context);

		// These static arrays are rewritten on each construction, so every instance sees the
		// strings from the latest context.
		weightUnitLabels =  new String[] {getResources().getString(R.string.gt), getResources().getString(R.string.gu)};
		heightUnitLabels =  new String[] {getResources().getString(R.string.gr), getResources().getString(R.string.gs)};
		// Gender labels.
		genderLabels = new String[] {getResources().getString(R.string.Mq), getResources().getString(R.string.Mr)};
		
		WidgetUtil.inflateWithFont(context, R.layout.er, this);

		primaryPicker = (NumberPicker) findViewById(R.id.EQ);
		secondaryPicker = (NumberPicker) findViewById(R.id.ES);
    // All three widgets start hidden; each set method makes visible the pickers its mode uses.
    findViewById(R.id.EQ).setVisibility(View.GONE);
    findViewById(R.id.ES).setVisibility(View.GONE);
    findViewById(R.id.ER).setVisibility(View.GONE);
		heightLabels = buildHeightLabels();
		// Stops child views, including the pickers' inner text fields, from taking focus.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Shows only the primary picker, with the two genderLabels at values 1 and 2. It reports the
	 * chosen value with MODE_PRIMARY as the second argument.
	 */
	public void setHeightPicker(final OnPickerChangedListener listener) {
		this.listener = listener;

    primaryPicker.setVisibility(View.VISIBLE);

    primaryPicker.setMinValue(1);
		primaryPicker.setMaxValue(2);
		primaryPicker.setDisplayedValues(genderLabels);
    
    primaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (MultiNumberPicker.this.listener != null) {
          MultiNumberPicker.this.listener.onValueChanged(newVal, MODE_PRIMARY);
        }
      }
    });
	}
	
	/**
	 * unitValue 0 starts in feet-and-inch mode, where the primary value is an index into
	 * heightLabels; any other value starts in centimetres. The secondary picker is the unit switch
	 * and converts the primary value when it changes.
	 */
	public void setHeightPickerWithUnit(final OnPickerChangedListener listener, int unitValue) {
		this.listener = listener;
	    primaryPicker.setVisibility(View.VISIBLE);
	    
	    if(unitValue == 0){
	    	primaryPicker.setMinValue(ageRange[0]);
			primaryPicker.setMaxValue(ageRange[1]);
			primaryPicker.setDisplayedValues(heightLabels);
	    }
	    else{
	    	// Labels are cleared before the range widens to 182 centimetre values, which the 72
	    	// height labels cannot cover.
	    	primaryPicker.setDisplayedValues(null);
	    	primaryPicker.setMinValue(centimeterRange[0]);
	    	primaryPicker.setMaxValue(centimeterRange[1]);
	    }
	    primaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	      @Override
	      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	        if (MultiNumberPicker.this.listener != null) {
	          MultiNumberPicker.this.listener.onValueChanged(newVal, secondaryPicker.getValue());
	        }
	      }
	    });
	    
	    secondaryPicker.setVisibility(View.VISIBLE);
	    secondaryPicker.setMinValue(unitRange[0]);
	    secondaryPicker.setMaxValue(unitRange[1]);
	    secondaryPicker.setDisplayedValues(heightUnitLabels);
	    secondaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	      @Override
	      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	    	primaryPicker.setDisplayedValues(null);
	        if (newVal == 0) { // convert primary to meters and back to feet and inches
	        	// The primary value is still in centimetres here; for example, 170 becomes 1.70
	        	// metres before conversion to feet and inches.
	        	float meters = primaryPicker.getValue() / 100.f;
	        	int[] result = Common.metersToFeetAndInches(meters);
	        	primaryPicker.setMinValue(ageRange[0]);
	        	primaryPicker.setMaxValue(ageRange[1]);
	        	primaryPicker.setDisplayedValues(heightLabels);
	        	// Moves to the matching label index. indexOfHeight yields 0 (3' 0") when no label
	        	// matches, such as for heights outside 3' 0" to 8' 11".
	        	primaryPicker.setValue(indexOfHeight(result[0], result[1]));
	        }
	        else {
	        	// The label 5' 7" loses its space to become 5'7", then splits on the foot and inch
	        	// marks into 5 and 7. split drops the trailing empty piece.
	        	String [] temp = heightLabels[primaryPicker.getValue()].replaceAll("\\s", "").split("['\\\"]");
	        	float meters = Common.feetAndInchesToMeters(Integer.valueOf(temp[0]), Integer.valueOf(temp[1]));
	        	primaryPicker.setMinValue(centimeterRange[0]);
	        	primaryPicker.setMaxValue(centimeterRange[1]);
	        	// Metres back to whole centimetres; for example, 1.70 gives 170.
	        	primaryPicker.setValue(Math.round(meters * 100));
	        }
	        // guarantee that picker is refreshed
	        primaryPicker.invalidate();
	        // Reports after conversion, so the listener sees the value in the new unit.
	        if (MultiNumberPicker.this.listener != null) {
	          MultiNumberPicker.this.listener.onValueChanged(primaryPicker.getValue(), newVal);
	        }
	      }
	    });
	}
	
	/**
	 * Builds the label text for the given feet and inches and scans heightLabels for it. For
	 * example, (5, 7) matches 5' 7" at index (5-3)*12+7 = 31. heightLabels is null until an
	 * instance has been constructed.
	 */
	public static int indexOfHeight(int feet, int inches){
		int result = 0;
		String key = String.valueOf(feet) + "' " + String.valueOf(inches) + "\"";
		for(int i = 0; i < heightLabels.length; i++){
			if(key.equals(heightLabels[i])){
				result = i;
				break;
			}
		}
		return result;
	}
	
	private String[] buildHeightLabels(){
		int c = 0;
		// Feet-major order: 6 feet labels times 12 inch labels gives 72 entries, so an index is
		// (feet - 3) * 12 + inches.
		String[] result = new String[feetLabels.length * inchLabels.length];
		for(int i = 0; i < feetLabels.length; i++){
			for(int j = 0; j < inchLabels.length; j++){
				result[c] = feetLabels[i] + " " + inchLabels[j];
				c++;
			}
		}
		return result;
	}

	/**
	 * unitValue 0 starts in kilograms (70..999) and any other value in pounds (32..453). The
	 * secondary picker switches the unit and converts the primary value.
	 */
	public void setWeightPicker(final OnPickerChangedListener listener, int unitValue) {
		this.listener = listener;
	    primaryPicker.setVisibility(View.VISIBLE);
	    
	    if(unitValue == 0){
	    	primaryPicker.setMinValue(kilogramRange[0]);
	    	primaryPicker.setMaxValue(kilogramRange[1]);
	    }
	    else{
	    	primaryPicker.setMinValue(poundRange[0]);
	    	primaryPicker.setMaxValue(poundRange[1]);
	    }
	    primaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	      @Override
	      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	        if (MultiNumberPicker.this.listener != null) {
	          MultiNumberPicker.this.listener.onValueChanged(newVal, secondaryPicker.getValue());
	        }
	      }
	    });
	    
	    secondaryPicker.setVisibility(View.VISIBLE);
	    secondaryPicker.setMinValue(unitIndexRange[0]);
	    secondaryPicker.setMaxValue(unitIndexRange[1]);
	    secondaryPicker.setDisplayedValues(weightUnitLabels);
	    secondaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	      @Override
	      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	    	// Clears labels an earlier mode may have left on the shared primary picker before its
	    	// range changes.
	    	primaryPicker.setDisplayedValues(null);
	        // Unit index 0 selects the kilogram range. The current value is converted through
	        // Common, rounded, and set after the range switch.
	        if (newVal == 0) { // convert primary to kg
	        	int pounds = primaryPicker.getValue();
	        	float kg = Common.kgToPounds(pounds);
	        	primaryPicker.setMinValue(kilogramRange[0]);
	        	primaryPicker.setMaxValue(kilogramRange[1]);
	        	primaryPicker.setValue(Math.round(kg));
	        }
	        else {
	        	int kg = primaryPicker.getValue();
	        	float pounds = Common.poundsToKg(kg);
	        	primaryPicker.setMinValue(poundRange[0]);
	        	primaryPicker.setMaxValue(poundRange[1]);
	        	primaryPicker.setValue(Math.round(pounds));
	        }
	        // guarantee that picker is refreshed
	        primaryPicker.invalidate();
	        if (MultiNumberPicker.this.listener != null) {
	          MultiNumberPicker.this.listener.onValueChanged(primaryPicker.getValue(), newVal);
	        }
	      }
	    });
	}
	
  /**
   * Feet 3..8 on the primary picker and inches 0..11 on the secondary, each shown through its
   * label array. A change on either reports both values.
   */
  public void setFeetInchPicker(final OnPickerChangedListener listener) {
    this.listener = listener;

    primaryPicker.setVisibility(View.VISIBLE);

    primaryPicker.setMinValue(feetRange[0]);
    primaryPicker.setMaxValue(feetRange[1]);
    primaryPicker.setDisplayedValues(feetLabels);
    primaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (MultiNumberPicker.this.listener != null) {
          MultiNumberPicker.this.listener.onValueChanged(newVal, secondaryPicker.getValue());
        }
      }
    });

    secondaryPicker.setVisibility(View.VISIBLE);
    secondaryPicker.setMinValue(inchRange[0]);
    secondaryPicker.setMaxValue(inchRange[1]);
    secondaryPicker.setDisplayedValues(inchLabels);
    secondaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (MultiNumberPicker.this.listener != null) {
          MultiNumberPicker.this.listener.onValueChanged(primaryPicker.getValue(), newVal);
        }
      }
    });

  }
  
  /**
   * A single unlabelled centimetre picker, so the listener's second argument is -1.
   */
  public void setCentimeterPicker(final OnPickerChangedListener listener) {
	    this.listener = listener;
	    
	    primaryPicker.setVisibility(View.VISIBLE);
	    primaryPicker.setMinValue(centimeterRange[0]);
	    primaryPicker.setMaxValue(centimeterRange[1]);
	    primaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	      @Override
	      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	        if (MultiNumberPicker.this.listener != null) {
	          MultiNumberPicker.this.listener.onValueChanged(newVal, -1);
	        }
	      }
	    });
	  }
  
  /**
   * true selects the pound range and false the kilogram range. No unit switch is shown, and the
   * second argument is -1.
   */
  public void setImperialWeightPicker(final OnPickerChangedListener listener, boolean imperial){
	  this.listener = listener;
	  
	  primaryPicker.setVisibility(View.VISIBLE);
	  if(imperial){
		  primaryPicker.setMinValue(poundRange[0]);
		  primaryPicker.setMaxValue(poundRange[1]);
	  }
	  else{
		  primaryPicker.setMinValue(kilogramRange[0]);
		  primaryPicker.setMaxValue(kilogramRange[1]);
	  }
	  
	  primaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	      @Override
	      public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	        if (MultiNumberPicker.this.listener != null) {
	          MultiNumberPicker.this.listener.onValueChanged(newVal, -1);
	        }
	      }
	  });
  }

	/**
	 * The primary picker chooses 0..4 shown as decade labels; the secondary chooses 0..3 shown as
	 * 0, 15, 30 and 45. The listener gets the two indices, not minutes.
	 */
	public void setAgePicker(final OnPickerChangedListener listener) {
		this.listener = listener;

		primaryPicker.setVisibility(View.VISIBLE);
		primaryPicker.setMinValue(decadeRange[0]);
		primaryPicker.setMaxValue(decadeRange[1]);
		primaryPicker.setDisplayedValues(decadeLabels);
		primaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (MultiNumberPicker.this.listener != null) {
					MultiNumberPicker.this.listener.onValueChanged(newVal, secondaryPicker.getValue());
				}
			}
		});

		secondaryPicker.setVisibility(View.VISIBLE);
		secondaryPicker.setMinValue(minuteIndexRange[0]);
		secondaryPicker.setMaxValue(minuteIndexRange[1]);
		secondaryPicker.setDisplayedValues(minuteLabels);
		secondaryPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (MultiNumberPicker.this.listener != null) {
					MultiNumberPicker.this.listener.onValueChanged(primaryPicker.getValue(), newVal);
				}
			}
		});

	}

  /**
   * A negative argument leaves that picker unchanged, so single-picker modes can pass -1 for the
   * secondary.
   */
  public void setSelection(int primary, int secondary) {
    if (primary > -1) {
      primaryPicker.setValue(primary);
    }

    if (secondary > -1) {
      secondaryPicker.setValue(secondary);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Enables or disables both pickers together with this layout.
    super.setEnabled(enabled);
    primaryPicker.setEnabled(enabled);
    secondaryPicker.setEnabled(enabled);
  }
}
