/*
 * Fetches the food details for one category id with a single GET and hands the parsed FoodScanData
 * to the listener. isProviderAvailable sets the category URL and method on the shared apiRequest,
 * and parseBody turns the JSON reply into the result.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.FoodScanData;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class CategoryFoodItemSelectionRequest extends
		ArmstrongRequest<FoodScanData> {
	private static final String TAG = "armstrong.eat.CategoryFoodItemSelectionRequest";

	private String categoryId;

	public CategoryFoodItemSelectionRequest(Context context,
			String categoryId, OnTaskResultListener<FoodScanData> taskHandler) {
		super(context, 0, taskHandler);
		this.categoryId = categoryId;
	}

	@Override
	protected boolean isProviderAvailable() {
		if (!super.isProviderAvailable()) {
			return false;
		}
		description = NudgeUrl.getFoodUrl(categoryId);
		JBLog.debug(TAG, "uri = " + description.toString());
		apiRequest.withUrl(description);
		apiRequest.withMethod("GET");
		apiRequest.disableRetry();
		return true;
	}

	@Override
	protected boolean parseBody(String body) {
		JBLog.debug(TAG, "commit ");
		// An empty or missing body yields false and leaves the result unset, so the JSON parser is
		// never handed an empty string.
		if (body == null || body.length() == 0) {
			return false;
		}
		Response<FoodScanData> response = Response
				.getBuilder(FoodScanData.class).createFromJson(body);
		JBLog.debug(TAG,
				"food servings item legth = " +
				String.valueOf(response.data.servings.items.length));
		setResult(response.data);
		return true;
	}
}
