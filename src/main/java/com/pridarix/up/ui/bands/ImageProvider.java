/*
 * Contract for turning a numeric band state into a drawable resource id from one image set.
 */
package com.pridarix.up.ui.bands;

public interface ImageProvider {

	public int getImageResource(int state);
}
