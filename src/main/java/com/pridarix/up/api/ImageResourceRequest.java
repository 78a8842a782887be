package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.ImageResource;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.io.IOException;

/**
 * This module is for loading image resource descriptions from the server
 */
public class ImageResourceRequest extends ArmstrongRequest<ImageResource> {

	public static final String TAG = ImageResourceRequest.class.getSimpleName();
	private final String resourceName;
	private final String resourceVariant;

	// The first request bypasses the cache; later ones accept stale data
	private static boolean bypassCache = true;

	/**
	 * Constructor class for the image resource request
	 * @param listener to handle image request and parse
	 * @param resourceName Unique resource name
	 * @param resourceVariant Variant of resource
	 */
	public ImageResourceRequest(Context context, ArmstrongTask.OnTaskResultListener<ImageResource> listener,
			String resourceName, String resourceVariant)
	{
		super(context, 0, listener);
		this.resourceName = resourceName;
		this.resourceVariant = resourceVariant;
	}

	@Override
	protected boolean isProviderAvailable() {
		boolean result = false;
		if(super.isProviderAvailable()) {
			description = NudgeUrl.getAssetConfigurationUrl(resourceName, resourceVariant);
			JBLog.debugToLogcat(TAG, "ImageResourceRequest setUp uri " + description);
			apiRequest.withUrl(description);
			apiRequest.withMethod("GET");
			apiRequest.disableRetry();
			if (bypassCache) {
				apiRequest.withNoCache();
			} else {
				apiRequest.withMaxStale(300);
			}
			result = true;
		}
		return result;
	}

	@Override
	protected boolean parseBody(String body) {
		JBLog.debug(TAG, "ImageResourceRequest commit");
		if (body == null)
		{
			return false;
		}

		bypassCache = false;

		Response<ImageResource> response;
		response = Response.getBuilder(ImageResource.class).createFromJson(body);
		JBLog.debugToLogcat(TAG, "ImageResourceRequest JSON data = " + (response == null ? null : response.data));
		if(response == null || response.data == null) {
			return false;
		}
		try {
			response.data.save();
			setResult(response.data);
		} catch (IOException e) {
			JBLog.error(TAG, "Error parsing ImageResuest response", e);
			return false;
		}
		return true;
	}

}
