/*
 * Fetches the score for one day, named either by days back from today or by an explicit date
 * string, with an uncached GET. parseBody takes the user xid from the response meta and stores it
 * on the user metrics. For any day other than today it filters the insights, then it saves the
 * pledges and the score under that date and hands the Score to the listener.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;

public class ScoreRequest extends ArmstrongRequest<Score> {

    private static final String TAG = "ScoreRequest";

    private String date;

    public ScoreRequest(Context ctx, int daysBack, ArmstrongTask.OnTaskResultListener<Score> l) {
        super(ctx, 0, l);
        // The day count is turned into a date string. 0 gives today, which is the same call
        // parseBody uses to decide whether to filter insights.
        date = UserEventsSync.getDatefordaysback(daysBack);
    }

    public ScoreRequest(Context ctx, String date, ArmstrongTask.OnTaskResultListener<Score> l) {
        super(ctx, 0, l);
        this.date = date;
    }

    @Override
    protected boolean isProviderAvailable() {
        // The superclass result is ignored, so this method always sets up the request and returns
        // true.
        super.isProviderAvailable();

        description = NudgeUrl.getScoreUrl(date);
        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        apiRequest.setNoCache();
        apiRequest.setSendNudgeHeaders(true);
        return true;
    }

    @Override
    protected boolean parseBody(String jsonBody) {
        Response<Score> r = Response.getBuilder(Score.class).createFromJson(jsonBody);
        // A response that cannot be built, or that fails isValid, counts as failure and sets no
        // result.
        if (r == null || !r.isValid())
            return false;

        Score response = r.data;

        // The metrics are stamped with the user xid from meta before saving, which ties the stored
        // metrics to that user.
        response.user_metrics.xid = r.meta.user_xid;
        response.user_metrics.save();

        // for days other than today, drop insights of pledges that are still new
        if (response.insights.items != null && response.insights.items.length > 0 &&
                !date.equals(UserEventsSync.getDatefordaysback(0)))
            response.insights.items = filterInsights(response.insights.items);

        response.insights.savePledges();
        response.save(date);

        setResult(response);
        return true;
    }

    /**
     * Drops every item that is in the pledge group and whose pledge status is new, and keeps all
     * other items in order. An empty outcome returns null, not an empty array. For example, two
     * items that are both new pledges give null, while a new pledge plus a non-pledge item gives a
     * one-element array.
     */
    private Score.InsightItem[] filterInsights(Score.InsightItem[] items) {
        ArrayList<Score.InsightItem> validItems = new ArrayList<Score.InsightItem>();
        for (Score.InsightItem item : items) {
            if (item.group_key.equals("insights.group.pledge") && item.pledge.status.equals("new"))
                continue;
            validItems.add(item);
        }
        return (validItems.size() > 0) ? validItems
                .toArray(new Score.InsightItem[validItems.size()]) : null;
    }
}
