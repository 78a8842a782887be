/*
 * Four request types for match invitations, grouped as nested classes: read one invitation, send a
 * new one, change an invitation's status and list pending invitations. Reading one invitation and
 * updating its status share the match invite url; the read uses GET, and the update uses POST with
 * a status pair. Sending posts to the default matches url and needs setParams called first,
 * because its body list is built only there. Each class parses a non-empty reply into a Response
 * wrapper and sets its data as the result; an empty reply returns false.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.DuelInvite;
import com.pridarix.up.datamodel.duel.DuelInviteList;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/***
 * Requests to read, send and answer duel invitations.
 ***/

public final class DuelInvitationRequest
{
    
    /**
     * 
     * getMatchInvite
     * 
     *       {@code
     *      DuelInvitationRequest.GetDuelInvitationRequest handler = new  DuelInvitationRequest.GetDuelInvitationRequest( context,  invitationXid,
     *              new OnTaskResultListener<DuelInvite>()
     *              {
     *                 public void taskCompleted( DuelInvite result )
     *                 {
     *                         ...
     *                 }
     *
     *              } );
     *
     *      handler.start();
     *
     *       }
     * 
     **/
    public static class GetDuelInvitationRequest extends  ArmstrongRequest<DuelInvite>
    {
        /**
         * Invitation xid used in the match invite url; fixed at construction.
         */
        final private String  invitationXid;
        public GetDuelInvitationRequest(Context context, String invitation_xid,
                ArmstrongTask.OnTaskResultListener<DuelInvite> listener)
        {
            super( context, 0, listener );
            this.invitationXid = invitation_xid;
        }

        @Override
        protected boolean isProviderAvailable()
        {
            super.isProviderAvailable();
            // Same url that UpdateDuelInvitationRequest posts to; this request only reads it.
            description = NudgeUrl.getMatchInviteUrl( invitationXid );
            JBLog.debug("ArmstrongTask", "uri = "+description.toString());
            apiRequest.setUrl( description );
            apiRequest.setMethod( "GET" );
            return true;
        }

        @Override
        protected boolean parseBody( String body )
        {
            // A null or empty body returns false; any other body is read as one DuelInvite.
            if( body != null && body.length() != 0 )
            {
                Response<DuelInvite> resp = Response.getBuilder( DuelInvite.class )
                        .createFromJson( body );
                setResult( resp.data );
                return true;
            }
            return false;
        }

    }
    
    
    /**
     * sendMatchInvite
     * 
     *       {@code
     *      DuelInvitationRequest.SendDuelInvitationRequest handler = new  DuelInvitationRequest.SendDuelInvitationRequest( context,
     *              new OnTaskResultListener<DuelInvite>()
     *              {
     *                 public void taskCompleted( DuelInvite result )
     *                 {
     *                         ...
     *                 }
     *
     *              } );
     *       handler.setParams( user1_xid,  other_user_xid, length_minutes,  is_private);
     *
     *      handler.start();
     *
     *       }
     **/
    public static class SendDuelInvitationRequest extends  ArmstrongRequest<DuelInvite>
    {
        /**
         * Stays null until setParams runs; isProviderAvailable passes whatever is here, so
         * setParams must be called before the request starts.
         */
        private List<NameValuePair> params     = null;

        public SendDuelInvitationRequest(Context context,
                ArmstrongTask.OnTaskResultListener<DuelInvite> listener)
        {
            super( context, 0, listener );
        }       
               
        /**
         * @param user1_xid String
         * @param user2_xid String
         * @param length_minutes int
         * @param is_private boolean, true sends privacy "private", false "public"
         * @return this request
         */
        public SendDuelInvitationRequest setParams(String user1_xid,String user2_xid,
                int length_minutes, boolean is_private
                )
        {
            
            // Each call replaces the whole list, so calling setParams twice keeps only the second
            // set.
            params = new ArrayList<NameValuePair>();
            
            // Both players go under the same name user_xid, user1 first and then user2, so the
            // body carries two pairs with one key.
            params.add( newPair("user_xid", user1_xid ) );
            params.add( newPair("user_xid", user2_xid ) );
            // Minutes are sent as decimal text with no range check: 30 becomes "30".
            params.add( newPair("length_minutes", Integer.toString( length_minutes ) ) );
            // Example: users a and b, 30 minutes, not private gives user_xid=a, user_xid=b,
            // length_minutes=30, privacy=public.
            if (is_private ) {
                params.add( newPair("privacy", "private") ); 
            }else {
                params.add( newPair("privacy", "public") );
            }

            return this;
            
        }
        
        /**
         * Wraps a name and a value into a BasicNameValuePair for the list above.
         */
        static NameValuePair newPair( final String n, final String v)
        {
            return new BasicNameValuePair( n,v);
        }
        
        @Override
        protected boolean isProviderAvailable()
        {
            super.isProviderAvailable();

            // A new invitation is created by posting to the default matches url; no invitation xid
            // is involved.
            apiRequest.setUrl( NudgeUrl.getDefaultMatchesUrl() );
            apiRequest.setMethod( "POST" );
            apiRequest.setParams( params );
            return true;
        }

        @Override
        protected boolean parseBody( String body )
        {
            // Logs a fixed marker only, not the body.
            JBLog.debug( "ArmstrongTask", "commit" );
            
            if( body != null && body.length() != 0 )
            {
                // The reply is read as one DuelInvite and its data becomes the result.
                Response<DuelInvite> resp = Response.getBuilder( DuelInvite.class ).createFromJson( body );
                setResult( resp.data );
                return true;
            }
            else
            {
                return false;
            }            
        }
    }
       
    
    
    /**
     * updateMatchInvite
     * 
     *       {@code
     *      DuelInvitationRequest.UpdateDuelInvitationRequest handler = new  DuelInvitationRequest.UpdateDuelInvitationRequest( context,  invitationXid,status,
     *              new OnTaskResultListener<DuelInvite>()
     *              {
     *                 public void taskCompleted( DuelInvite result )
     *                 {
     *                         ...
     *                 }
     *
     *              } );
     *
     *      handler.start();
     *
     *       }
     *
     * @param invitation_xid
     * @param accept new status of the invitation, sent in lower case
     * 
     **/
    public static class UpdateDuelInvitationRequest extends  ArmstrongRequest<DuelInvite>
    {
        /**
         * Invitation to change; it goes into the url, not the body.
         */
        final private String invitationXid;
        /**
         * Status text worked out once in the constructor and already in lower case.
         */
        final private String status;
        public UpdateDuelInvitationRequest(Context context,String invitation_xid, 
                DuelInvite.Status accept, ArmstrongTask.OnTaskResultListener<DuelInvite> listener)
        {
            super( context, 0, listener );
            this.invitationXid = invitation_xid;
            // Converted at construction, so a null accept throws here rather than when sending; a
            // status whose toString is "Accepted" is stored as "accepted".
            this.status = accept.toString().toLowerCase();

        }
        @Override
        protected boolean isProviderAvailable()
        {
            super.isProviderAvailable();

            description = NudgeUrl.getMatchInviteUrl( this.invitationXid );
            
            JBLog.debug("ArmstrongTask", "uri = "+this.description.toString());
            
            
            // Built on each call with a single status pair; the list is not kept in a field.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add( new BasicNameValuePair("status", this.status) );

            apiRequest.setUrl( description );
            // POST to the same url that GetDuelInvitationRequest reads with GET.
            apiRequest.setMethod( "POST" );
            apiRequest.setParams( params);
            return true;
        }

        @Override
        protected boolean parseBody( String body )
        {
            // A null or empty body returns false; otherwise the returned DuelInvite's data is set
            // as the result.
            if( body != null && body.length() != 0 )
            {
                Response<DuelInvite> resp = Response.getBuilder( DuelInvite.class )
                        .createFromJson( body );
                setResult( resp.data );
                return true;
            }
            return false;
        }
    }
    
    
    /**
     * getDuelInviteList, returns the invitations with status 'invited'.
     * 
     *       {@code
     *      DuelInvitationRequest.GetDuelInviteListRequest handler = new  DuelInvitationRequest.GetDuelInviteListRequest( context,
     *              new OnTaskResultListener<DuelInviteList>()
     *              {
     *                 public void taskCompleted( DuelInviteList result )
     *                 {
     *                         ...
     *                 }
     *
     *              } );
     *
     *      handler.start();
     *
     *       }
    */
    public static class GetDuelInviteListRequest extends  ArmstrongRequest<DuelInviteList>
    {
        /**
         * Takes no filter argument; the status filter is fixed inside isProviderAvailable.
         */
        public GetDuelInviteListRequest(Context context,
                ArmstrongTask.OnTaskResultListener<DuelInviteList> listener)
        {
            super( context, 0, listener );
        }    
               
        @Override
        protected boolean isProviderAvailable()
        {
            super.isProviderAvailable();
            // The filter is the toString text of the invited constant, passed to
            // getMatchInvitesUrl as is.
            description = NudgeUrl.getMatchInvitesUrl( DuelInvite.Status.invited.toString() );
            JBLog.debug( "ArmstrongTask", "uri = " + description );
            apiRequest.setUrl( this.description );
            apiRequest.setMethod( "GET" );
            return true;
        }
        @Override
        protected boolean parseBody( String body )
        {
            if( body != null && body.length() != 0 )
            {
                // The whole reply is parsed as one DuelInviteList object, not as an array.
                Response<DuelInviteList> resp = Response.getBuilder( DuelInviteList.class )
                        .createFromJson( body );
                setResult( resp.data ); 
                return true;
            }
            return false;
        }
    }

}
