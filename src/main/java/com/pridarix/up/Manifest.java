package com.pridarix.up;

/**
 * Permission names declared in the app manifest
 */
public final class Manifest {
	/**
	 * These names must match the manifest declarations character for character.
	 */
	public static final class permission {
	    public static final String C2D_MESSAGE_PERMISSION= "com.pridarix.up.permission.C2D_MESSAGE";
	    public static final String MAPS_RECEIVE_PERMISSION = "com.pridarix.up.permission.MAPS_RECEIVE";
	}
}
