/*
 * Wraps the team-invitation calls: listing, accepting, rejecting and sending invitations, and
 * removing a teammate. Each class sets its URL and method in isProviderAvailable and passes the
 * reply on from parseBody, either as the raw body string or as a Boolean. AcceptTeamInvitation and
 * RequestTeamInvitation take extra form values through setters, which must be called before the
 * request runs because isProviderAvailable reads them then. Three of the classes are built with a
 * null listener.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TeamInvitationTask {

    static public class GetTeamInvitations extends ArmstrongRequest<String> {

        public GetTeamInvitations(Context context, OnTaskResultListener<String> l) {
            super(context, 0, l);
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            // The raw body string is the result, left unparsed.
            setResult(body);
            return true;
        }
    }


    static public class AcceptTeamInvitation extends ArmstrongRequest<String> {

        String invitationXid = null;
        /**
         * Form values collected by the add and set methods below; the request is sent only if at
         * least one was added.
         */
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        public AcceptTeamInvitation(Context context, String invitationXid) {
            super(context, 0, null);
            this.invitationXid = invitationXid;
        }

        /**
         * Each call appends a new pair, so calling this and appendInvitationXid, or either one
         * twice, sends invitation_xid more than once.
         */
        public void addInvitationXid(String inviteeXid) {
            params.add(new BasicNameValuePair("invitation_xid", inviteeXid));
        }

        public void addTeamXid(String teamXid) {
            params.add(new BasicNameValuePair("team_xid", teamXid));
        }

        public void appendInvitationXid(String invitationXid) {
            params.add(new BasicNameValuePair("invitation_xid", invitationXid));
        }


        /**
         * No argument may be null, since toString is called on each. The values are sent as true
         * or false in the order sleep, eat, move, which differs from the argument order.
         */
        public void setHideActivities(Boolean hideSleep, Boolean hideMove, Boolean hideEat) {
            params.add(new BasicNameValuePair("hide_sleep_activity", hideSleep.toString()));
            params.add(new BasicNameValuePair("hide_eat_activity", hideEat.toString()));
            params.add(new BasicNameValuePair("hide_move_activity", hideMove.toString()));
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getAcceptTeamInvitationUrl(invitationXid);
            // With no form values, this returns false and leaves the request without a URL or
            // method.
            if (params.size() != 0) {
                apiRequest.withUrl(description).withPostParams(params).withMethod("POST");
                return true;
            }

            return false;
        }

        @Override
        protected boolean parseBody(String body) {
            setResult(body);
            return true;
        }

    }

    /**
     * Sends a DELETE for the given invitation xid and reports TRUE for any reply.
     */
    static public class RejectTeamInvitation extends ArmstrongRequest<Boolean> {

        private String invitationXid;

        public RejectTeamInvitation(Context context, String invitationXid) {
            super(context, 0, null);
            this.invitationXid = invitationXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getFriendRequestsUrl(invitationXid);

            apiRequest.withUrl(description).withMethod("DELETE");

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            setResult(Boolean.TRUE);
            return true;
        }
    }

    static public class RequestTeamInvitation extends ArmstrongRequest<String> {

        String inviteeXid = null;
        String teamXid = null;
        /**
         * Optional values set through the setters below before the request runs.
         */
        String invitationDescription = null;

        public RequestTeamInvitation(Context context, String inviteeXid) {
            super(context, 0, null);
            this.inviteeXid = inviteeXid;
        }

        public void setTeamXid(String teamXid) {
            this.teamXid = teamXid;
        }

        public void setDescription(String description) {
            this.invitationDescription = description;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getTeamInvitationsUrl(inviteeXid);
            apiRequest.withUrl(description);

            // A form body is attached only when a team xid was set, and the description goes only
            // with it; otherwise the POST is sent with no form.
            if (teamXid != null) {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("team_xid", teamXid));

                if (invitationDescription != null) {
                    params.add(new BasicNameValuePair("description", invitationDescription));
                }

                apiRequest.withPostParams(params);
            }

            apiRequest.withMethod("POST");

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            setResult(body);
            return true;
        }
    }

    static public class RemoveTeammateRequest extends ArmstrongRequest<Boolean> {

        String teammateXid;

        public RemoveTeammateRequest(Context context, String teammateXid, OnTaskResultListener<Boolean> l) {
            super(context, 0, l);
            this.teammateXid = teammateXid;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getFriendUrl(this.teammateXid);
            apiRequest.withUrl(description).withMethod("DELETE");

            return true;
        }

        @Override
        protected boolean parseBody(String body) {
            // The result starts at FALSE and becomes TRUE for a non-null body; parseBody returns
            // true either way.
            setResult(Boolean.FALSE);
            if (body != null) {
                setResult(Boolean.TRUE);
            }

            return true;
        }
    }
}
