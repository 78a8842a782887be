/*
 * Maps a band state number to a drawable id from the Armstrong wrist set. States 6, 19, 38, 9, 1,
 * 80, 83 and 2 each have their own image.
 */
package com.pridarix.up.ui.bands;

import com.pridarix.up.R;

public class ArmstrongWristImageProvider implements ImageProvider {

	@Override
	public int getImageResource(int state) {
		// Unlike the other cases, this fallback and state 23 return images from the Pottier wrist
		// set.
		int result =  R.drawable.pottier_wrist_state_3;
		switch (state) {
			case 6:
				result = R.drawable.armstrong_wrist_state_6;
				break;
	
			case 19:
				result = R.drawable.armstrong_wrist_state_19;
				break;
				
			case 38:
				result = R.drawable.armstrong_wrist_state_38;
				break;
				
			case 9: 
				result = R.drawable.armstrong_wrist_state_9;
				break;
				
			case 1: 
				result = R.drawable.armstrong_wrist_state_1;
				break;
	
			case 80:
				result = R.drawable.armstrong_wrist_state_80;
				break;
	
			case 83: 
				result = R.drawable.armstrong_wrist_state_83;
				break;
	
			case 2: 
				result = R.drawable.armstrong_wrist_state_2;
				break;
	
			case 23:
				result = R.drawable.pottier_wrist_state_23;
				break;
	
			default:
				break;
		}

		return result;
	}

}
