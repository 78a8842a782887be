/*
 * Callback through which a vessel view reports its changed amount and displacement figures to a
 * listener.
 */
package com.pridarix.up.eat;

public interface NutritionUpdateInterface {
	public void onNutritionChanged(double displacement, int index, double availableDisplacement, double mOldDisp, double fullHeight);
}
