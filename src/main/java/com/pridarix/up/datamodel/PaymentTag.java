/*
 * Plain data holder for a payment tag: service URLs, a state string, a previously_linked flag and
 * card details in the nested Info class, with no logic.
 */
package com.pridarix.up.datamodel;

public class PaymentTag {

	public String appstore_url;
	public String info_url;
	public String type;
	public String state;
	public String faq_url;
	public String app_url;
	public boolean previously_linked;
	public String tag_id;
	public Info info;
	
	/**
	 * Possible values of state. They are plain strings, so callers compare them with equals
	 * against these constants.
	 */
	public static final String TAG_STATE_LINKED = "linked";
	public static final String TAG_STATE_UNLINKED = "unlinked";
	public static final String TAG_STATE_SUSPENDED = "suspended";
	public static final String TAG_STATE_LINK_PENDING = "link_pending";
	
	public static class Info {
		public String last_digits;
		public String customer_name;
		public String expiration_date;
		public String image_url;
		public String card_name;
		public String source;
	}
	
}
