/*
 * Callbacks for turning next and back navigation on or off.
 */
package com.pridarix.up.oobe;

public interface OobeFragmentActionListener {
	public void setNextEnabled(boolean enable);
	public void setBackEnabled(boolean enable);
}
