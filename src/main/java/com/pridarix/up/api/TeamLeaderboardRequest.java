/*
 * Fetches a team leaderboard from the server. isProviderAvailable builds a GET request to the
 * friend-aggregates URL for teamId, and parseBody turns the JSON reply into a TeamLeaderboard
 * result. The constructor without a team id leaves teamId null, and that null is passed unchanged
 * to the URL builder.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.TeamLeaderboard;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class TeamLeaderboardRequest extends ArmstrongRequest<TeamLeaderboard> {

    private final String teamId;

    public TeamLeaderboardRequest(Context context,
                                  final ArmstrongTask.OnTaskResultListener<TeamLeaderboard> listener) {
        super(context, 0, listener);
        teamId = null;
    }

    public TeamLeaderboardRequest(Context context, final String teamId,
                                  final ArmstrongTask.OnTaskResultListener<TeamLeaderboard> listener) {
        super(context, 0, listener);
        this.teamId = teamId;
    }

    @Override
    protected boolean isProviderAvailable() {
        // The request is set up whatever the provider check returns
        final boolean available = super.isProviderAvailable();
        // The URL is built here rather than in a constructor, so teamId is read only when the
        // provider check runs.
        description = NudgeUrl.getFriendAggregatesUrl(teamId);
        JBLog.debug("ArmstrongTask", "team leaderboard uri = " + description);
        apiRequest.setUrl(description).setMethod("GET");
        return available;
    }

    @Override
    protected boolean parseBody(final String body) {
        // A null or empty body returns false with no result set; any other body returns true and
        // sets the response's data field as the result.
        if (body == null || body.length() == 0) {
            return false;
        } else {
            final Response<TeamLeaderboard> response =
                    Response.getBuilder(TeamLeaderboard.class).createFromJson(body);
            setResult(response.data);
            return true;
        }
    }

}
