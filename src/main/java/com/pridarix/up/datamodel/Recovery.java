/*
 * Plain data holder for one recovery record, with no logic.
 */
package com.pridarix.up.datamodel;

public class Recovery {

	public  String xid;
	public  long start_time;
	public  long end_time;
	public  String timezone;
	public  String image_url;
	public  int value;
	public  int goal;
	public  int recovery_type;
}
