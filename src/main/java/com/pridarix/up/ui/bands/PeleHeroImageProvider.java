/*
 * Maps a band state number to a drawable id from the Pele hero set. States 2, 6, 19 and 83 have
 * their own images, and every other state falls through to the default branch, which keeps the
 * initial result.
 */
package com.pridarix.up.ui.bands;

import com.pridarix.up.R;

public class PeleHeroImageProvider implements ImageProvider {
    @Override
    public int getImageResource(int state) {

        int result = R.drawable.pele_hero_default;

        switch (state) {
            case 2:
                result = R.drawable.pele_hero_state_2;
                break;

            case 6:
                result = R.drawable.pele_hero_state_6;
                break;

            case 19:
                result = R.drawable.pele_hero_state_19;
                break;

            case 83:
                result = R.drawable.pele_hero_state_83;
                break;

            default:
                break;
        }

        return result;
    }
}
