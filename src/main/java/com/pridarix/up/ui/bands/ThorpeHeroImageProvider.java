package com.pridarix.up.ui.bands;

import com.pridarix.up.R;

public class ThorpeHeroImageProvider implements ImageProvider {
    @Override
    public int getImageResource(int state) {
        // One image for every band state.
        return R.drawable.thorpe_hero_default;
    }
}
