/*
 * Fetches the list of duel opponents with a single GET and delivers the parsed DuelFoes to the
 * listener.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelFoes;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class DuelFoesRequest extends ArmstrongRequest<DuelFoes> {

	public DuelFoesRequest(Context context,
			OnTaskResultListener<DuelFoes> taskHandler) {
		super(context, 0, taskHandler);
	}

	@Override
	protected boolean isProviderAvailable() {
		// The URL and method are set even when the provider check fails; the saved result of that
		// check is what gets returned.
		boolean available = super.isProviderAvailable();
		description = NudgeUrl.getDuelFoesUrl();
		JBLog.debug("ArmstrongTask" , "duel opponents uri = " + description);
		apiRequest.withUrl(description);
		apiRequest.withMethod("GET");
		apiRequest.disableRetry();
		return available;
	}

	@Override
	protected boolean parseBody(String body) {
		// An empty or missing body fails without setting a result.
		if (body == null || body.length() == 0) {
			return false;
		}
		Response<DuelFoes> response = Response
				.getBuilder(DuelFoes.class).createFromJson(body);
		setResult(response.data);
		return true;
	}
}
