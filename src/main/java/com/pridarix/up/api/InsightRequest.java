/*
 * Groups four requests, each POSTing one action on the insight named by insightId: feedback with
 * types and a comment, dislike or undislike, like or unlike, and marking as read. Each builds its
 * call in isProviderAvailable only after the base check passes, takes the URL from NudgeUrl and
 * disables retry. Each parseBody sets Boolean.TRUE when a body arrives and returns true either
 * way, so a null body leaves the result unset without failing the parse.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.orm.Builder;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InsightRequest {
	/*
	 * Send feedback
	 */

	public static class SendInsightFeedback extends ArmstrongRequest<Boolean>
	{
		/**
		 * Filled in isProviderAvailable and attached as the POST parameters.
		 */
		List<NameValuePair> params;

		public static final String[] FEEDBACK_OPTIONS = { "irrelevant", "inaccurate", "editor" };


		private static final String FEEDBACK_TYPES_KEY = "feedback_types";
		private static final String COMMENT_KEY = "comment";

		private ArrayList feedbackTypes;
		private String insightId;
		private String comment;

		public SendInsightFeedback(Context context, ArrayList feedbackTypes, String insightId, String comment, ArmstrongTask.OnTaskResultListener<Boolean> listener)
		{
			super(context, 0, listener);
			this.feedbackTypes = feedbackTypes;
			this.insightId = insightId;
			this.comment = comment;
			params = new ArrayList<NameValuePair>();
		}

		@Override
		protected boolean isProviderAvailable() {
			boolean result = false;
			if(super.isProviderAvailable()){
				description = NudgeUrl.getInsightFeedbackUrl(insightId);
				apiRequest.withMethod("POST").withUrl(description);

				// The feedback_types parameter is added only for a non-empty list, as the JSON
				// that Builder.generateJson makes from its elements. For example, "irrelevant" and
				// "editor" go together in one parameter. The comment parameter is always added,
				// even when comment is null.
				if (feedbackTypes.size() > 0) {
					String feedbackTypesToJSON = Builder.generateJson(feedbackTypes.toArray());

					BasicNameValuePair feedbackList  = new BasicNameValuePair(FEEDBACK_TYPES_KEY, feedbackTypesToJSON);
					params.add(feedbackList);
				}
				params.add(new BasicNameValuePair(COMMENT_KEY, comment));
				// Repeats the method and URL from the earlier call and adds the parameters.
				apiRequest.withMethod("POST").withUrl(description).withPostParams(params);
				apiRequest.disableRetry();
				result = true;
			}
			return result;
		}

		@Override
		protected boolean parseBody(String body) {
			if (body != null)
			{
				setResult(Boolean.TRUE);
			}
			return true;
		}

	}

	public static class InsightDislikeUnDislike extends ArmstrongRequest<Boolean>
	{
		private String insightId;
		private boolean dislike;

		public InsightDislikeUnDislike(Context context, boolean dislike, String insightId, ArmstrongTask.OnTaskResultListener<Boolean> listener)
		{
			super(context, 0, listener);
			this.dislike = dislike;
			this.insightId = insightId;
		}

		@Override
		protected boolean isProviderAvailable() {
			boolean result = false;
			if(super.isProviderAvailable()){
				// True selects the dislike URL and false the undislike URL for the same insight.
				if(dislike) {
					description = NudgeUrl.getInsightDislikeUrl(insightId);
				} else{
					description = NudgeUrl.getInsightUndislikeUrl(insightId);
				}
				apiRequest.withMethod("POST").withUrl(description);
				apiRequest.disableRetry();
				result = true;
			}
			return result;
		}

		@Override
		protected boolean parseBody(String body) {
			if (body != null)
			{
				setResult(Boolean.TRUE);
			}
			return true;
		}

	}

	public static class InsightLikeUnLike extends ArmstrongRequest<Boolean>
	{
		private String insightId;
		private boolean like;

		public InsightLikeUnLike(Context context, boolean like, String insightId, ArmstrongTask.OnTaskResultListener<Boolean> listener)
		{
			super(context, 0, listener);
			this.like = like;
			this.insightId = insightId;
		}

		@Override
		protected boolean isProviderAvailable() {
			boolean result = false;
			if(super.isProviderAvailable()){
				// True selects the like URL and false the unlike URL for the same insight.
				if(like) {
					description = NudgeUrl.getInsightLikeUrl(insightId);
				} else {
					description = NudgeUrl.getInsightUnlikeUrl(insightId);
				}
				apiRequest.withMethod("POST").withUrl(description);
				apiRequest.disableRetry();
				result = true;
			}
			return result;
		}

		@Override
		protected boolean parseBody(String body) {
			if (body != null)
			{
				setResult(Boolean.TRUE);
			}
			return true;
		}

	}

	public static class PostInsightRead extends ArmstrongRequest<Boolean>
	{
		private String insightId;

		public PostInsightRead(Context context, String insightId, ArmstrongTask.OnTaskResultListener<Boolean> listener)
		{
			super(context, 0, listener);
			this.insightId = insightId;
		}

		@Override
		protected boolean isProviderAvailable() {
			boolean result = false;
			if(super.isProviderAvailable()){
				// No parameters are sent; the insight id is carried only in the URL.
				description = NudgeUrl.getInsightReadUrl(insightId);
				apiRequest.withMethod("POST").withUrl(description);
				apiRequest.disableRetry();
				result = true;
			}
			return result;
		}

		@Override
		protected boolean parseBody(String body) {
			if (body != null)
			{
				setResult(Boolean.TRUE);
			}
			return true;
		}
	}
}
