/*
 * Groups the feed comment requests: GetComments reads the comments of a feed item, PostComment
 * sends a message or a comment with optional mentions, and DeleteComment removes one comment by
 * id. Each PostComment setter fills description and the form params that isProviderAvailable later
 * hands to apiRequest, and that method refuses the request while description is null, so a setter
 * must run first. Each parseBody reports the parsed JSON or the deleted id through setResult.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Comment;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommentsRequest {
	public static class GetComments extends ArmstrongRequest<Comment.Comments> {
		String feedItemId;

		public GetComments(Context context, String feedItemId,
				OnTaskResultListener<Comment.Comments> taskHandler) {
			super(context, 0, taskHandler);
			this.feedItemId = feedItemId;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable()) {
				return false;
			}
			// The feed item id goes straight into the path; for example, id "42" gives
			// "feeditems/42/comments/" after the API root.
			String urlPath = String.format("feeditems/%s/comments/", feedItemId);
			description = NudgeUrl.getApiRoot() + urlPath;
			apiRequest.withUrl(description);
			apiRequest.withMethod("GET");
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			Response<Comment.Comments> response = Response
					.getBuilder(Comment.Comments.class).createFromJson(body);
			if (response == null || response.data == null) {
				return false;
			}
			setResult(response.data);
			return true;
		}
	}

	public static class PostComment extends ArmstrongRequest<Comment> {

		/**
		 * Form fields collected by the setters. Every setter appends to this list, so calling two
		 * setters on one instance sends both sets of fields, while only the last URL is kept.
		 */
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		public PostComment(Context context,
				OnTaskResultListener<Comment> taskHandler) {
			super(context, 0, taskHandler);
		}

		public void setUserFeedMessage(String message, String userXid) {
			String urlPath = String.format("users/%s/feed/", userXid);
			description = NudgeUrl.getApiRoot() + urlPath;
			params.add(new BasicNameValuePair("message", message));
		}

		public void setPlanFeedMessage(String message, String planId) {
			String path = String.format("plans/%s/feed/", planId);
			description = NudgeUrl.getApiRoot() + path;
			params.add(new BasicNameValuePair("message", message));
		}

		public void setPlanFeedPost(String message, String feedItemId) {
			String path = String.format("plans/%s/feed/", feedItemId);
			description = NudgeUrl.getApiRoot() + path;
			params.add(new BasicNameValuePair("message", message));
		}

		/**
		 * Comments use different field names from feed messages: the text goes in "comment" and
		 * any mentions go in "mention_xids".
		 */
		public void setFeedItemComment(String message, String id,
				List<String> userXids) {
			String urlPath = String.format("feeditems/%s/comments", id);
			description = NudgeUrl.getApiRoot() + urlPath;
			params.add(new BasicNameValuePair("comment", message));
			if (userXids != null) {
				params.add(new BasicNameValuePair("mention_xids",
						joinMentions(userXids)));
			}
		}

		public void setCommentOnTarget(String message, String targetId,
				String objectType, List<String> userXids) {
			// When getObjectUrl gives null, the method returns before adding params, and
			// isProviderAvailable then refuses the request because description is null.
			description = NudgeUrl.getObjectUrl(targetId, objectType);
			if (description == null) {
				JBLog.debug("ArmstrongTask",
						"Invalid request to post comment");
				return;
			}
			description += "/comments";
			params.add(new BasicNameValuePair("comment", message));
			if (userXids != null) {
				params.add(new BasicNameValuePair("mention_xids",
						joinMentions(userXids)));
			}
		}

		@Override
		protected boolean isProviderAvailable() {
			if (description == null || !super.isProviderAvailable()) {
				return false;
			}
			apiRequest.withPostParams(params);
			apiRequest.withUrl(description);
			apiRequest.withMethod("POST");
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			Response<Comment> response = Response
					.getBuilder(Comment.class).createFromJson(body);
			if (response == null || response.data == null) {
				return false;
			}
			setResult(response.data);
			return true;
		}

		/**
		 * Joins ids with commas and no trailing separator; for example, ["a","b","c"] gives
		 * "a,b,c", and an empty list gives an empty string.
		 */
		private String joinMentions(List<String> userXids) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < userXids.size(); i++) {
				builder.append(userXids.get(i));
				if (i < userXids.size() - 1) {
					builder.append(",");
				}
			}
			return builder.toString();
		}
	}

	public static class DeleteComment extends ArmstrongRequest<String> {
		private String commentId;

		public DeleteComment(Context context, String commentId,
				OnTaskResultListener<String> taskHandler) {
			super(context, 0, taskHandler);
			this.commentId = commentId;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable()) {
				return false;
			}
			String urlPath = NudgeUrl.getFeedItemCommentsUrl(commentId);
			description = urlPath;
			apiRequest.withUrl(description);
			apiRequest.withMethod("DELETE");
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			// Any non-null body, even an empty one, counts as success and echoes the comment id. A
			// null body leaves the result unset but still returns true.
			if (body != null) {
				setResult(commentId);
			}
			return true;
		}
	}
}
