/*
 * Maps a band state number to a drawable id from the capped image set. States 3, 19 and 82 share
 * one image, and 9, 38, 80, 1 and 2 each have their own.
 */
package com.pridarix.up.ui.bands;

import com.pridarix.up.R;

public class ArmstrongCappedImageProvider implements ImageProvider {

    @Override
    public int getImageResource(int state) {
        // Returned whenever no case below matches, so any other state gets the default image.
        int result = R.drawable.armstrong_capped_default;

        switch (state) {
            case 3:
            case 19:
            case 82:
                result = R.drawable.armstrong_capped_state_3;
                break;

            case 9:
                result = R.drawable.armstrong_capped_state_9;
                break;

            case 38:
                result = R.drawable.armstrong_capped_state_38;
                break;

            case 80:
                result = R.drawable.armstrong_capped_state_80;
                break;

            case 1:
                result = R.drawable.armstrong_capped_state_1;
                break;

            case 2:
                result = R.drawable.armstrong_capped_state_2;
                break;
        }

        return result;
    }
}
