/*
 * Posts and deletes the emotion attached to a feed activity while keeping a local Emotion row in
 * step. Before going to the server, each request claims the row inside a database transaction by
 * setting a pending bit in sync_state and storing its requestId, so a second request for the same
 * activity is refused while that bit is set. When a reply arrives, parseBody deletes the local row
 * by activity_xid. logEmotions only prints the stored rows.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Emotion;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.TaskHandler;
import com.pridarix.up.utils.NudgeUrl;

import java.util.HashMap;
import java.util.Map;

public class EmotionsRequest {

	private static final String logTag = "EmotionsRequest";

	/**
	 * Reads every Emotion row for one activity xid and logs the count, then the xid and type of
	 * each row; it writes nothing.
	 */
	private static void logEmotions(String activityId) {
		String[] selectionArgs = { activityId };
		Emotion[] emotionObjs = Emotion.builder.query(
				ArmstrongProvider.getDatabase(), null, "activity_xid = ?",
				selectionArgs, null, null);
		if (emotionObjs != null) {
			JBLog.debug(logTag, "database size = %d", emotionObjs.length);
			for (Emotion emotionObj : emotionObjs) {
				JBLog.debug(logTag, "emotionObj xid = " + emotionObj.xid);
				JBLog.debug(logTag, "emotionObj type = " + emotionObj.emotion);
			}
		}
	}

	public static class PostEmotion extends ArmstrongRequest<Emotion> {

		private String activityXid;
		private String emotionType;
		private long activityId;

		public PostEmotion(Context context, long activityId,
				String activityXid, String emotionType,
				TaskHandler<Emotion> taskHandler) {
			super(context, 0, taskHandler);
			this.activityId = activityId;
			this.activityXid = activityXid;
			this.emotionType = emotionType;
		}

		/**
		 * Same as the other constructor, but passes a string tag to the base task instead of 0.
		 */
		public PostEmotion(Context context, long activityId,
				String activityXid, String emotionType, String tag,
				TaskHandler<Emotion> taskHandler) {
			super(context, tag, taskHandler);
			this.activityId = activityId;
			this.activityXid = activityXid;
			this.emotionType = emotionType;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable()) {
				return false;
			}
			// Both the new emotion type and the activity xid are needed to find the row and build
			// the form.
			if (emotionType == null || activityXid == null) {
				return false;
			}

			Emotion emotion;
			SQLiteDatabase database = ArmstrongProvider.getDatabase();
			// The check and the flag update are committed together, or rolled back together when
			// anything below fails.
			database.beginTransaction();
			try {
				String[] selectionArgs = { activityXid };
				// Only the first row for the activity is used. An empty query result throws here,
				// and the catch below turns that into false.
				emotion = Emotion.builder.query(database, null,
						"activity_xid = ?", selectionArgs, null, null)[0];

				// Returning here skips setTransactionSuccessful, so endTransaction in the finally
				// block rolls back and the row is left untouched.
				if (emotion == null) {
					return false;
				}
				// 0x20 marks a request already pending for this emotion
				if ((emotion.sync_state & 0x20) != 0) {
					JBLog.error("ArmstrongTask",
							"Emotions Not Request Pending");
					return false;
				}
				// The new type is written before the post, so the local row shows it while the
				// request is pending.
				emotion.emotion = emotionType;
				emotion.request_id = requestId;
				emotion.sync_state |= 0x20;
				Emotion.builder.updateWhereEquals(database, emotion,
						"activity_xid");
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				JBLog.error("ArmstrongTask",
						"EmotionsRequest >>> Exception: " + e.getMessage());
				return false;
			} finally {
				database.endTransaction();
			}

			// The post goes to the activity's feed item; for example, activity_xid "abc" gives
			// "feeditems/abc/emotions" after the API root.
			String actionXid = emotion.activity_xid; // It is activity_xid
			String postEmotionPath = String.format("feeditems/%s/emotions",
					actionXid);
			description = NudgeUrl.getApiRoot() + postEmotionPath;
			JBLog.debug("ArmstrongTask", "POST emotion uri = %s", description.toString());
			String type = emotion.emotion;
			JBLog.debug("ArmstrongTask", "type = %s", type);
			JBLog.debug("ArmstrongTask", "request_id = %s", emotion.request_id);
			JBLog.debug("ArmstrongTask", "activity_xid = %s", emotion.activity_xid);
			// The emotion type is the only form field sent.
			Map<String, String> map = new HashMap<String, String>();
			map.put("emotion", type);
			apiRequest.withFormFields(map);
			apiRequest.withUrl(description);
			apiRequest.withMethod("POST");
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			JBLog.debug("ArmstrongTask", "RESPONSE received!");
			Response<Emotion> response = Response
					.getBuilder(Emotion.class).createFromJson(body);

			SQLiteDatabase mDb = ArmstrongProvider.getDatabase();
			mDb.beginTransaction();
			try {
				// A parsed reply deletes the local row for the activity, and the pending bit goes
				// with it. A missing reply returns false, the transaction rolls back, and the row
				// keeps its pending bit.
				if (response != null && response.data != null) {
					String[] selectionArgs = { activityXid };
					int deleteStatus = Emotion.builder.delete(mDb,
							"activity_xid = ?", selectionArgs);
					// A status of zero is only logged; the request still succeeds.
					if (deleteStatus == 0) {
						JBLog.debug("ArmstrongTask", "Dopamine POST response Delete Error");
					} else {
						JBLog.debug("ArmstrongTask", "Dopamine POST response Delete SUCCESS");
					}
					mDb.setTransactionSuccessful();
				} else {
					return false;
				}
			} finally {
				mDb.endTransaction();
			}
			// The result is the server's Emotion, not the local row.
			setResult(response.data);
			return true;
		}
	}

	public static class DeleteEmotion extends ArmstrongRequest<String> {

		private String activityXid;
		/**
		 * Server id of the emotion. It is copied onto the local row and then used to build the
		 * DELETE URL.
		 */
		private String serverXid;
		/**
		 * Row read in isProviderAvailable and kept for parseBody, which needs it to be non-null
		 * before deleting and reads its xid for the result.
		 */
		Emotion emotion;
		private long clientId;

		public DeleteEmotion(Context context, long activityId,
				String emotionId, String activityXid,
				TaskHandler<String> taskHandler) {
			super(context, 0, taskHandler);
			this.clientId = activityId;
			this.activityXid = activityXid;
			this.serverXid = emotionId;
		}

		public DeleteEmotion(Context context, long activityId,
				String emotionId, String activityXid, String tag,
				TaskHandler<String> taskHandler) {
			super(context, tag, taskHandler);
			this.clientId = activityId;
			this.activityXid = activityXid;
			this.serverXid = emotionId;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable()) {
				return false;
			}
			if (activityXid == null) {
				return false;
			}
			SQLiteDatabase database = ArmstrongProvider.getDatabase();
			database.beginTransaction();

			try {
				String[] selectionArgs = { activityXid };
				emotion = Emotion.builder.query(database, null,
						"activity_xid = ?", selectionArgs, null, null)[0];
				if (emotion == null) {
					return false;
				}
				// 0x20 marks a request already pending for this emotion
				if ((emotion.sync_state & 0x20) != 0) {
					JBLog.error("ArmstrongTask",
							"Emotions Deletion Not Request Pending");
					return false;
				}
				// The row takes the server xid and drops its type, so locally the emotion reads as
				// removed while the delete is pending.
				emotion.xid = serverXid;
				emotion.emotion = null;
				emotion.request_id = requestId;
				emotion.sync_state |= 0x20;
				Emotion.builder.updateWhereEquals(database, emotion,
						"activity_xid");
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				JBLog.error("ArmstrongTask",
						"EmotionsRequest >>> Exception: " + e.getMessage());
				return false;
			} finally {
				database.endTransaction();
			}

			// emotion.xid now equals serverXid, so the URL targets the server's copy.
			description = NudgeUrl.getEmotionUrl(emotion.xid);
			JBLog.debug("ArmstrongTask", "emotion DELETE uri = "
					+ description.toString());
			apiRequest.withUrl(description);
			apiRequest.withMethod("DELETE");
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			// The local row is deleted only when a body arrived and isProviderAvailable found a
			// row; the method returns true either way.
			if (body != null && null != emotion) {
				SQLiteDatabase database = ArmstrongProvider.getDatabase();
				database.beginTransaction();
				try {
					String[] selectionArgs = { activityXid };
					int deleteStatus = Emotion.builder.delete(database,
							"activity_xid = ?", selectionArgs);

					if (deleteStatus == 0) {
						JBLog.debug("ArmstrongTask",
								"Dopamine DELETE response Delete Error");
					} else {
						JBLog.debug("ArmstrongTask",
								"Dopamine DELETE response Delete SUCCESS");
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				// The result is the server xid of the deleted emotion.
				setResult(emotion.xid);

			}
			return true;
		}
	}
}
