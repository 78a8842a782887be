/*
 * Shares or unshares one user event with a POST whose URL depends on the visible flag, and sets
 * true as the result when a reply body arrives.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class EventVisiblitySettingRequest extends ArmstrongRequest<Boolean> {

	private boolean visible;
	private String eventXid;

	public EventVisiblitySettingRequest(Context context, boolean visible,
			String xid, OnTaskResultListener<Boolean> taskHandler) {
		super(context, 0, taskHandler);
		this.visible = visible;
		eventXid = xid;
	}

	@Override
	protected boolean isProviderAvailable() {
		if (!super.isProviderAvailable()) {
			return false;
		}
		// true picks the share URL and false picks the unshare URL; both requests are POSTs with
		// no form fields.
		if (visible) {
			description = NudgeUrl.getUserEventShareUrl(eventXid);
		} else {
			description = NudgeUrl.getUserEventUnshareUrl(eventXid);
		}
		apiRequest.withMethod("POST").withUrl(description);
		return true;
	}

	@Override
	protected boolean parseBody(String body) {
		// A null body leaves the result unset but still returns true.
		if (body != null) {
			setResult(true);
		}
		return true;
	}
}
