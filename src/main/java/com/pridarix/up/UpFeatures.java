/*
 * Two integer constants, 0 and 1, for the first and second features.
 */
package com.pridarix.up;

/**
 * Feature identifiers.
 */
public class UpFeatures {
	public static final int FEATURE_FIRST = 0;
	
	public static final int FEATURE_SECOND = 1;
	
}
