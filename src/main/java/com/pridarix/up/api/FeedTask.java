/*
 * Builds paged GET requests for a user's social feed and feed pages, and cleans the returned event
 * list before handing it on. Both request classes choose their URL in the same order: a next-page
 * path set with setNextUrl comes first, then a time-bounded URL derived from daysBack, then the
 * first page. Each parsed feed goes through removeUnsupportedEvents, which drops null entries in
 * place, so the result holds no null events.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Social;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.feed.Event;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.Iterator;

public class FeedTask
{
    private static final String TAG = "FeedTask";

    public static class GetSocialFeed extends ArmstrongRequest<Social>
    {
        String userXid;
        String nextUrl = null;
        private final boolean includeFriends;
        private int daysBack = 0;

        public GetSocialFeed(Context context, String userXid, int daysBack, boolean includeFriends,
                ArmstrongTask.OnTaskResultListener<Social> onTaskResultListener)
        {
            super(context, 0, onTaskResultListener);
            this.daysBack = daysBack;
            this.userXid = userXid;
            this.includeFriends = includeFriends;
        }

        public GetSocialFeed(Context context, String userXid, int daysBack,
                ArmstrongTask.OnTaskResultListener<Social> onTaskResultListener)
        {
            this(context, userXid, daysBack, true, onTaskResultListener);
        }

        @Override
        protected boolean isProviderAvailable()
        {
            if (!super.isProviderAvailable())
            {
                return false;
            }

            // getDatefordaysback may return null, in which case the undated social URL below is
            // used; a pending next-page path takes priority over both.
            String timefordaysback = UserEventsSync.getDatefordaysback(daysBack);
            if (nextUrl != null)
            {
                // The next-page path is appended to the base URL unchanged, so it is used relative
                // to that base.
                description = NudgeUrl.getBaseUrl() + nextUrl;
            }
            else if (timefordaysback != null)
            {
                description = NudgeUrl.getDatedSocialUrl(userXid, timefordaysback);
            }
            else
            {
                description = NudgeUrl.getSocialUrl(userXid);
            }

            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");
            apiRequest.disableRetry();
            return true;
        }

        @Override
        protected boolean parseBody(String body)
        {
            Response<Social> rsp = Response.getBuilder(Social.class).createFromJson(body);
            if (rsp == null || rsp.data == null)
            {
                return false;
            }

            Social social = rsp.data;
            // Null events are removed from social.feed before the result is set, so the listener
            // receives the cleaned list.
            removeUnsupportedEvents(social);
            // rsp.data is the same object as social, so the result already reflects the removal.
            setResult(rsp.data);
            return true;
        }

        /**
         * Setting a path switches the next preparation of this request from the first or dated
         * page to that page.
         */
        public void setNextUrl(String url)
        {
            nextUrl = url;
        }
    }

    public static class GetUserFeed extends ArmstrongRequest<Social>
    {
        String userXid;
        String nextUrl = null;
        private final boolean includeFriends;
        private int daysBack = 0;

        public GetUserFeed(Context context, String userXid, boolean includeFriends,
                ArmstrongTask.OnTaskResultListener<Social> onTaskResultListener)
        {
            super(context, 0, onTaskResultListener);
            this.userXid = userXid;
            this.includeFriends = includeFriends;
        }

        public GetUserFeed(Context context, String userXid,
                ArmstrongTask.OnTaskResultListener<Social> onTaskResultListener)
        {
            this(context, userXid, true, onTaskResultListener);
        }

        public GetUserFeed(Context context, String userXid, int daysBack,
                ArmstrongTask.OnTaskResultListener<Social> onTaskResultListener)
        {
            // This constructor sets daysBack after delegating, so includeFriends is always true
            // for it.
            this(context, userXid, true, onTaskResultListener);
            this.daysBack = daysBack;
        }

        @Override
        protected boolean isProviderAvailable()
        {
            if (!super.isProviderAvailable())
            {
                return false;
            }

            if (nextUrl != null)
            {
                description = NudgeUrl.getBaseUrl() + nextUrl;
            }
            else if (daysBack > 0)
            {
                long timefordaysback = UserEventsSync.getTimefordaysback(daysBack);
                description = NudgeUrl.getFeedPageUrl(userXid, String.valueOf(timefordaysback));
            }
            else
            {
                description = NudgeUrl.getFeedFirstPageUrl(userXid);
            }

            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");
            // Unlike GetSocialFeed, retry is not disabled here, so the base request's retry
            // behaviour applies.
            return true;
        }

        @Override
        protected boolean parseBody(String body)
        {
            Response<Social> rsp = Response.getBuilder(Social.class).createFromJson(body);
            if (rsp == null || rsp.data == null)
            {
                return false;
            }

            Social social = rsp.data;
            removeUnsupportedEvents(social);
            setResult(rsp.data);
            return true;
        }

        public void setNextUrl(String url)
        {
            nextUrl = url;
        }

    }

    /**
     * Walks the feed with an explicit iterator because removing through it is what lets entries be
     * dropped mid-loop without a ConcurrentModificationException; a null Social or a null feed
     * list leaves nothing to do.
     */
    private static void removeUnsupportedEvents(Social social)
    {
        if (social == null || social.feed == null)
            return;

        Iterator<Event> it = social.feed.iterator();
        while (it.hasNext())
        {
            if (it.next() == null)
            {
                // we don't understand this kind of event
                JBLog.debug(TAG, "Dropping unsupported event");
                it.remove();
            }
        }
    }
}
