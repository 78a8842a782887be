/*
 * Sends weight body events to the server and stores the server's copies locally.
 * GetAllWeightLogged downloads pages of body events and saves each one. UpdateWeightRequest posts
 * changes to an event that already has a server xid. LogWeightRequest turns a locally created
 * weight into a server one, swapping the local row for the server's. Each request sets up its URL,
 * method and parameters in isProviderAvailable and handles the reply in parseBody, and none of
 * them is retried.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.RequestManager;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightRequest {

	protected static final String LOG_TAG = WeightRequest.class.getSimpleName();
	
	/**
	 * Fetches up to 50 body events for the given user and saves each parsed item. The task result
	 * is always true once the response has data.
	 */
	public static class GetAllWeightLogged extends ArmstrongRequest<Boolean> {
		private static final String PAGE_SIZE = "50";
		
		private String userXid;
		
		public GetAllWeightLogged(Context context,
				String userXid,
				ArmstrongTask.OnTaskResultListener<Boolean> taskListener) 
		{
			super(context, 0, taskListener);
			this.userXid = userXid;
		}
		
		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable())
				return false; 

			description = NudgeUrl.getBodyEventsUrl(PAGE_SIZE, userXid);

			apiRequest.withUrl(description); 
			apiRequest.withMethod("GET"); 
		
			apiRequest.disableRetry(); 
			
			return true;
		}

		@Override
		protected boolean parseBody(String responseBody) {

			boolean result = true;

			Response<BodyEvent> response = Response.getBuilder(BodyEvent.class)
					.createFromJson(responseBody);
			
			// A missing response or null data is the only case that reports failure; JSON errors
			// below are logged and still count as success.
			if (response==null || response.data == null) {
				return false;
			}

			try {
				JSONObject json_object = new JSONObject(responseBody);
				JSONObject data_object = json_object.getJSONObject("data");
				JSONArray array = data_object.getJSONArray("items");

				for(int i = 0; i < array.length(); i++) {
					JSONObject object = (JSONObject)array.get(i);
					
					Common.eventTypeToId(object.getString("type"));

					BodyEvent bevt = BodyEvent.builder.createFromJson(object.toString());
										
					if (bevt != null) {
						bevt.save();
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}

			setResult(true);

			return result;
		}
	}

	/**
	 * Sends weight, body fat and update time for an existing body event, then clears its need-sync
	 * bit once a reply arrives.
	 */
	public static class UpdateWeightRequest extends ArmstrongRequest<Boolean> {

		private List<NameValuePair> params = new ArrayList<NameValuePair>();
		private BodyEvent weightEvent;

		public UpdateWeightRequest(Context context, BodyEvent weight,
				ArmstrongTask.OnTaskResultListener<Boolean> taskListener) {
			super(context, weight.request_id, taskListener);
			this.weightEvent = weight;
			stopThreading();
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable())
				return false;

			// we need to inject the weight info into the payload

			ArrayList<NameValuePair> post_params = new ArrayList<NameValuePair>();

			post_params.add(new BasicNameValuePair("weight", String.valueOf(weightEvent.weight)));
			post_params.add(new BasicNameValuePair("body_fat", String.valueOf(weightEvent.body_fat)));
			post_params.add(new BasicNameValuePair("time_updated", String.valueOf(weightEvent.time_updated)));
			
			description = NudgeUrl.getBodyEventPartialUpdateUrl(weightEvent.xid);
			apiRequest.withPostParams(post_params);
			apiRequest.withUrl(description); 
			apiRequest.withMethod("POST");

			// Saving the request id on the event before sending ties the pending request to this
			// row.
			weightEvent.request_id = requestId;
			
			weightEvent.save();

			apiRequest.disableRetry();

			return true;
		}

		/**
		 * A null body leaves the event untouched and still reports success; a failed save makes
		 * parseBody return false.
		 */
		@Override
		protected boolean parseBody(String responseBody) {
			JBLog.debug("ArmstrongTask", "update weight processing finished.");

			// clear the need-sync flag of the saved weight
			if(responseBody!=null) {
				// Clears only bit 0; for example, sync_state 5 becomes 4.
				weightEvent.sync_state &= ~1;
				weightEvent.request_id = new String();
				weightEvent.last_sync = System.currentTimeMillis() / 1000;
				if(!weightEvent.save())
					return false;
			}

			return true;		
		}
	}

	
	/**
	 * Asks the server to create a body event from a local weight, keyed by the local xid captured
	 * at construction.
	 */
	public static class LogWeightRequest
	extends ArmstrongRequest<Boolean> {
		
		String xid;
		public LogWeightRequest(Context context, BodyEvent weightEvent,
				ArmstrongTask.OnTaskResultListener<Boolean> taskListener) {
			super(context, weightEvent.request_id, taskListener);
			xid = weightEvent.xid;
			stopThreading();
		}

		@Override
		protected boolean isProviderAvailable() {

			if (!super.isProviderAvailable())
				return false;

			boolean result = false;
			BodyEvent weightEvent = null;
			// Checks and marks the event inside one transaction. Each early return runs
			// endTransaction without setTransactionSuccessful, so Android rolls back and nothing
			// is saved.
			SQLiteDatabase database = ArmstrongProvider.getDatabase();
			database.beginTransaction();
			try {
				// load the body event from the database
				weightEvent = BodyEvent.builder.query(database, xid);
				// The request is skipped when the row is gone, when it already has a server xid,
				// when bit 0x4 is clear, or when bit 0x20 is set and its stored request id is
				// still pending.
				if (weightEvent == null) {
					JBLog.error("ArmstrongTask", "NewWeight >>> weight not found");
					return false; // nothing to do here
				}

				if (!weightEvent.isLocal()) {
					// the weight already has a server xid, skip
					JBLog.error("ArmstrongTask", "NewWeight >>> weight does not have a local xid");
					return false;
				}

				// check if we should still perform this new xid request
				if ((weightEvent.sync_state & 4) == 0) {
					// xid not needed, skip
					JBLog.error("ArmstrongTask", "NewWeight >>> weight doesn't need a new XID");
					return false;
				}

				if (((weightEvent.sync_state & 0x20) != 0)
						&& RequestManager.isPending(weightEvent.request_id)) {
					// a new xid request is already in progress, ignore
					JBLog.error("ArmstrongTask", "NewWeight >>> weight new XID request already pending");
					return false;
				}

				// mark sync state, request_id & schedule
				weightEvent.sync_state |= 0x20;
				weightEvent.request_id = requestId;
				if(!weightEvent.save())
					return false;
				database.setTransactionSuccessful();

			} catch (Throwable t) {
		        JBLog.error("ArmstrongTask", "NewWeight >>> Exception: " + t.getMessage());
		        return false;
			} finally {
				database.endTransaction();
			}

			// Sends time_created rather than time_updated, since the server is creating a new
			// event.
			ArrayList<NameValuePair> post_params = new ArrayList<NameValuePair>();

			post_params.add(new BasicNameValuePair("weight", String.valueOf(weightEvent.weight)));
			post_params.add(new BasicNameValuePair("body_fat", String.valueOf(weightEvent.body_fat)));
			post_params.add(new BasicNameValuePair("time_created", String.valueOf(weightEvent.time_created)));
			
			description = NudgeUrl.getUserBodyEventsUrl();
			apiRequest.withPostParams(post_params);
			apiRequest.withUrl(description); 
			apiRequest.withMethod("POST");

			// don't auto retry this request
			apiRequest.disableRetry();

			result = true;

			return result;
		}
		
		/**
		 * Only a reply with a non-empty xid commits. The user's latest weight xid is saved, the
		 * local row is deleted and the server event is saved, all within one transaction. Any
		 * other reply rolls back and returns false.
		 */
		@Override
		protected boolean parseBody(String responseBody) {
			boolean result = true;

			// parse the response
			Response<BodyEvent> response = Response.getBuilder(BodyEvent.class).createFromJson(responseBody);

			SQLiteDatabase database = ArmstrongProvider.getDatabase();
			database.beginTransaction();
			try {
				if (response != null && response.data != null && response.data.xid.length() != 0) {
					BodyEvent new_weight = response.data;

					// a valid xid was allocated
					User user = User.getCurrent();
					user.latest_weight_xid = new_weight.xid;
					user.saveLatestWeightXid();
					
					// replace the local weight with the one from the server
					BodyEvent old_weight = BodyEvent.builder.query(database, xid);
					if (old_weight != null) {
						old_weight.delete();
					}

					new_weight.save();

				} else {
					JBLog.error("ArmstrongTask", "NewWeight > commit >>> Invalid XID");
					result = false;
				}

				// setTransactionSuccessful is called only on success, so an invalid xid rolls back
				// everything written in this block.
				if (result)
					database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			return result;
		}
	}
}
