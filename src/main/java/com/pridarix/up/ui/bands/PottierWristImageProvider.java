/*
 * Maps a band state number to a drawable id from the Pottier wrist set. States 3, 19 and 82 share
 * one image, 38, 23, 2 and 25 each have one, and others get the default.
 */
package com.pridarix.up.ui.bands;

import com.pridarix.up.R;

public class PottierWristImageProvider implements ImageProvider {

	@Override
	public int getImageResource(int state) {
		int result = R.drawable.pottier_wrist_default;

		switch (state) {
			case 3:
			case 19:
			case 82:
				result = R.drawable.pottier_wrist_state_3;
				break;
				
			case 38:
				result = R.drawable.pottier_wrist_state_38;
				break;
				
			case 23: 
				result = R.drawable.pottier_wrist_state_23;
				break;
	
			case 2: 
				result = R.drawable.pottier_wrist_state_2;
				break;
	
			case 25:
				result = R.drawable.pottier_wrist_state_25;
				break;

		}

		return result;
	}

}
