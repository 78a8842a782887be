/*
 * Marks one user event as viewed with a POST to its view URL. It is built with a null listener and
 * defines no reply parsing of its own.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class EventViewedRequest extends ArmstrongRequest<Boolean> {

	private String eventXid;

	public EventViewedRequest(Context context, String eventXid) {
		super(context, 0, null);
		this.eventXid = eventXid;
	}

	@Override
	protected boolean isProviderAvailable() {
		if (!super.isProviderAvailable()) {
			return false;
		}
		description = NudgeUrl.getUserEventViewUrl(eventXid);
		apiRequest.withUrl(description);
		apiRequest.withMethod("POST");
		return true;
	}
}
