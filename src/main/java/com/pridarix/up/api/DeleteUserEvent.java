/*
 * Deletes a user event. Events known to the server get a DELETE to their object URL, and the local
 * copy is deleted once a reply body arrives. Local-only events never reach the network:
 * isProviderAvailable handles them itself and returns false.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

public class DeleteUserEvent {
	public static class DeleteEvent extends ArmstrongRequest<Boolean> {
		UserEvent userEvent;
		Context context3;

		public DeleteEvent(Context context, UserEvent userEvent,
				OnTaskResultListener<Boolean> taskHandler) {
			super(context, 0, taskHandler);
			this.userEvent = userEvent;
			context3 = context;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable()) {
				return false;
			}
			// A local event has no server copy, so parseBody is called directly with an empty
			// body. That call deletes the event and sets true, and returning false stops the
			// network request.
			if (!userEvent.isLocal()){
			String urlPath = NudgeUrl.getObjectUrl(userEvent.xid,userEvent.type);
			description = urlPath;
			apiRequest.withUrl(description);
			apiRequest.withMethod("DELETE");
			 }
			else{
				parseBody("");
				setResult(true);
				return false;		 
			}
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			// Any non-null body counts as success, including the empty one passed for local
			// events.
			if (body != null) {
				setResult(true);
				userEvent.delete();
			}
			return true;
		}
	}
}
