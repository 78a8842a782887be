/*
 * Maps a band state number to a drawable id from the vertical charging set. States 22, 2, 23, 25
 * and 38 each have their own image.
 */
package com.pridarix.up.ui.bands;

import com.pridarix.up.R;

public class PottierChargingVerticalImageProvider implements ImageProvider {
	@Override
	public int getImageResource(int state) {
		// Returned whenever no case below matches, so any other state gets the default image.
		int result =  R.drawable.pottier_charging_vertical_default;
		
		switch (state) {
			case 22:
				result = R.drawable.pottier_charging_vertical_state_22;
				break;
	
			case 2:
				result = R.drawable.pottier_charging_vertical_state_2;
				break;
				
			case 23:
				result = R.drawable.pottier_charging_vertical_state_23;
				break;
				
			case 25: 
				result = R.drawable.pottier_charging_vertical_state_25;
				break;
				
			case 38: 
				result = R.drawable.pottier_charging_vertical_state_38;
				break;
		}

		return result;
	}

}
