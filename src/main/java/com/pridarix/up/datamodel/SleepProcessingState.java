/*
 * Holds one sleep onset state as a string.
 */
package com.pridarix.up.datamodel;

public class SleepProcessingState {
	public String sleep_onset_state;

}
