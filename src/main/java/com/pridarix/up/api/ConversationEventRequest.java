/*
 * Fetches a single feed item by its conversation id with a GET and delivers the parsed Event to
 * the listener.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class ConversationEventRequest extends ArmstrongRequest<Event> {

	private String conversationId;

	public ConversationEventRequest(Context context, String id,
			OnTaskResultListener<Event> taskHandler) {
		super(context, 0, taskHandler);
		conversationId = id;
	}

	@Override
	protected boolean isProviderAvailable() {
		if (!super.isProviderAvailable()) {
			return false;
		}
		// The conversation id is passed as the feed item id when the URL is built.
		String urlPath = NudgeUrl.getFeedItemUrl(conversationId);
		description = urlPath;
		apiRequest.withUrl(description);
		apiRequest.withMethod("GET");
		return true;
	}

	@Override
	protected boolean parseBody(String body) {
		// The result is whatever data the JSON wrapper holds, and the method reports success
		// whatever that contains.
		Response<Event> response = Response
				.getBuilder(Event.class).createFromJson(body);
		setResult(response.data);
		return true;
	}
}
