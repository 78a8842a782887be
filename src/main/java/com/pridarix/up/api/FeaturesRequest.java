/*
 * Fetches the features with a GET request and, once the response parses, hands on the value from
 * Features.getFeatures() as the result.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class FeaturesRequest extends ArmstrongRequest<Features>
{
	public FeaturesRequest(Context context,
			ArmstrongTask.OnTaskResultListener<Features> onTaskResultListener)
	{
		super(context, 0, onTaskResultListener);
	}

	@Override
	protected boolean isProviderAvailable()
	{
		if (!super.isProviderAvailable())
		{
			return false;
		}

		description = NudgeUrl.getFeaturesUrl();
		apiRequest.withMethod("GET").disableRetry().withMaxStale(300).withUrl(description);

		return true;
	}

	@Override
	protected boolean parseBody(String body)
	{
		Response<Features> rsp = Response.getBuilder(Features.class).createFromJson(body);
		if (rsp == null)
		{
			return false;
		}

		Features features = rsp.data;

		// The result comes from Features.getFeatures() rather than from rsp.data; the parsed
		// response is only checked for null here.
		setResult(Features.getFeatures());

		return true;
	}
}
