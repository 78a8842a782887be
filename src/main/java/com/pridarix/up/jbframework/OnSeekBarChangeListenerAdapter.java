/*
 * Gives empty implementations of all three SeekBar callbacks, so a listener can extend this and
 * override only the ones it needs.
 */
package com.pridarix.up.jbframework;

import android.widget.SeekBar;

public class OnSeekBarChangeListenerAdapter implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
