/*
 * Loads the user's workout or meal plans as one flat array of challenges. GetChallengesFromServer
 * picks the URL from a numeric type. parseBody reads a list of plan instances, each holding its
 * own challenge list, and copies each plan's title and xid onto its challenges before flattening
 * them into one array. Data and Instance only give the JSON parser its shape.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Challenge;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.UpArray;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

public class ChallengeRequest {

	public static class GetChallengesFromServer extends
			ArmstrongRequest<Challenge[]> {
		private final String userXid;
		private final int challengeType;

		public GetChallengesFromServer(Context context, String xid,
				final int type,
				OnTaskResultListener<Challenge[]> taskHandler) {
			super(context, 0, taskHandler);
			userXid = xid;
			challengeType = type;
		}

		@Override
		protected boolean isProviderAvailable() {
			if (!super.isProviderAvailable()) {
				return false;
			}
			// Type 1 selects workout plans and 2 selects meal plans; any other value returns false
			// before the URL or method is set.
			switch (challengeType) {
			case 1:
				description = NudgeUrl.getUserWorkoutPlansUrl();
				break;
			case 2:
				description = NudgeUrl.getUserMealPlansUrl();
				break;
			default:
				return false;
			}
			apiRequest.withUrl(description);
			apiRequest.withMethod("GET");
			return true;
		}

		@Override
		protected boolean parseBody(String body) {
			Response<Data> response = Response
					.getBuilder(Data.class).createFromJson(body);
			// A missing or empty item list counts as failure and leaves the result unset.
			if (response == null || response.data == null
					|| response.data.items == null
					|| response.data.items.length == 0) {
				return false;
			}
			List<Challenge> challenges = new ArrayList<Challenge>();
			for (Instance i : response.data.items) {
				// Instances without a challenge list are skipped, so the result can be an empty
				// array even when items exist.
				if(i.challenges != null && i.challenges.items != null) {
					for (Challenge c : i.challenges.items) {
						// Each challenge takes its parent's title and xid, replacing whatever the
						// JSON gave it; for example, two challenges under a plan titled "A" both
						// end up titled "A".
						c.title = i.title;
						c.xid = i.xid;
						challenges.add(c);
					}
				}
			}
			setResult(challenges.toArray(new Challenge[challenges.size()]));
			return true;
		}
	}

	private static class Data extends UpArray<Instance> {
	}

	private static class Instance {
		public String xid;
		public String title;
		public UpArray<Challenge> challenges;
	}
}
