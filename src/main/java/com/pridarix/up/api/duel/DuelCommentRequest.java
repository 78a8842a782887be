/*
 * Three request types for duel comments, grouped as nested classes: two read with GET and one
 * writes with POST. Each overrides the same pair of hooks. isProviderAvailable sets the url,
 * method and any body pairs on the inherited apiRequest. parseBody turns the returned text into a
 * Response wrapper, and that wrapper's data field becomes the result through setResult. The
 * posting request needs its pairs ready before isProviderAvailable runs, so its constructor fills
 * them at once through setComment and setFields.
 */
package com.pridarix.up.api.duel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.duel.Dopamine;
import com.pridarix.up.datamodel.duel.DuelComment;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Only a holder for the nested request classes; it has no state or methods of its own.
 */
public class DuelCommentRequest
{

    /**
     * Fetches the comments of a match.
     *
     * <pre>
     * {@code
     *      DuelCommentRequest.GetDuelCommentsRequest handlerComments = new DuelCommentRequest.GetDuelCommentsRequest(
     *              context, comments_xid,
     *              new OnTaskResultListener<DuelComment[]>()
     *              {
     *                  public void taskCompleted( DuelComment[] result ) 
     *                  {
     *                      ...
     *                  }
     *              } );
     *      handlerComments.start();
     * }
     * </pre>
    */
    public static class GetDuelCommentsRequest extends ArmstrongRequest<DuelComment[]> 
    {
        /**
         * Match xid stored at construction and read only when the url is built, so it cannot
         * change between construction and sending.
         */
        final private String        commentsXid;
        /**
         * 
         * @param context Context to use 
         * @param comments_xid String match to query
         * @param listener OnTaskResultListener<DuelComment[]> to pass result
         */
        public GetDuelCommentsRequest(Context context, String comments_xid, ArmstrongTask.OnTaskResultListener<DuelComment[]> listener) 
        {
            // Only stores inputs; the url is not built until isProviderAvailable runs.
            super(context, 0, listener);
            this.commentsXid = comments_xid;

        }
            
        @Override
        protected boolean isProviderAvailable()
        {
            // The base implementation is still invoked, but its return value is discarded, so this
            // override returns true once the GET is configured.
            super.isProviderAvailable();
            
            // description keeps the built url so the debug line and setUrl use the same text.
            description = NudgeUrl.getMatchCommentsUrl( this.commentsXid );
            JBLog.debug("ArmstrongTask", "uri = "+description);
            
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;

        }
        
        @Override
        protected boolean parseBody(String body)
        {
            // A null or empty body returns false and leaves the result untouched; any other body
            // is parsed.
            if (body != null && body.length() != 0) {
                // Parsed as an array type, so the JSON data must be a list of comments; resp.data
                // reaches setResult without a null check.
                Response<DuelComment[]> resp = Response.getBuilder( DuelComment[].class )
                        .createFromJson( body );
                setResult( resp.data );
                return true;
            } else {
                return false;
            }        
        }

    }
    
    /**
     * Fetches a single duel comment.
     *
     * <pre>
     * {@code
     *      DuelCommentRequest.GetDuelCommentRequest handlerComments = new DuelCommentRequest.GetDuelCommentRequest(
     *              context, comment_xid,
     *              new OnTaskResultListener<DuelComment>()
     *              {
     *                  public void taskCompleted( DuelComment result ) 
     *                  {
     *                      ...
     *                  }
     *              } );
     *      handlerComments.start();
     * }
     * </pre>
    */
    public static class GetDuelCommentRequest extends ArmstrongRequest<DuelComment> 
    {  
        /**
         * Comment xid for the single-comment url, fixed at construction.
         */
        final private String        commentXid;
        /**
         * 
         * @param context Context to use 
         * @param comment_xid String comment to query
         * @param listener OnTaskResultListener<DuelComment> to pass result
         */
        public GetDuelCommentRequest(Context context, String comment_xid,     ArmstrongTask.OnTaskResultListener<DuelComment> listener) 
        {
            super(context, 0, listener);
            this.commentXid = comment_xid;

        }
            
        @Override
        protected boolean isProviderAvailable()
        {
            super.isProviderAvailable();
            
            // Uses the per-comment url, unlike the list request, which uses the match comments
            // url.
            description = NudgeUrl.getDuelCommentUrl( this.commentXid );
            JBLog.debug("ArmstrongTask", "uri = "+description);
            
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            return true;

        }

        @Override
        protected boolean parseBody(String body)
        {
            // Same empty-body rule as the list request, but here data is parsed as one DuelComment
            // object.
            if (body != null && body.length() != 0) {
                Response<DuelComment> resp = Response.getBuilder( DuelComment.class )
                        .createFromJson( body );
                setResult( resp.data );
                return true;
            } else {
                return false;
            }            
        }
    }
    /**
     * Posts a new comment on a duel.
     * 
     * @note
     * Body fields: match_xid, player_xid, and optionally feeling and message.
    */
    public static class AddDuelCommentRequest extends ArmstrongRequest<DuelComment> 
    {  
        /**
         * Body pairs for the POST; every setFields call replaces the whole list, so the last call
         * wins.
         */
        private List<NameValuePair> params     = null;  

        public AddDuelCommentRequest(Context context, DuelComment comment,
                ArmstrongTask.OnTaskResultListener<DuelComment> listener) {
            super(context, 0, listener);
            // Fills params immediately, so the request can be sent without a separate setter call;
            // comment must not be null because its fields are read directly.
            setComment(comment);
        }
        
        public AddDuelCommentRequest setComment( DuelComment comment)
        {
            // Passes message before feeling to match setFields' parameter order; the resulting
            // pairs still put feeling before message.
            return setFields( comment.match_xid, comment.player_xid, comment.message, comment.feeling );
        }  
        
        /**
         * setFields
         * @param match_xid  String
         * @param player_xid String
         * @param msg added only when not null
         * @param feeling added only when not null
         *
         * @return this request
         */
        public AddDuelCommentRequest setFields(final String match_xid,final String player_xid,
                final String msg, final Dopamine feeling )
        {
            // A new list is built rather than clearing the old one, so a list set earlier is not
            // changed by this method.
            params = new ArrayList<NameValuePair>();
            
            // match_xid and player_xid are always added, even when null; example: match m1, player
            // p1, no feeling, message "gg" gives match_xid=m1, player_xid=p1, message=gg.
            params.add( newPair("match_xid", match_xid ) );
            params.add( newPair("player_xid", player_xid ) );
            if (feeling != null)
            {
                // The feeling is sent as its toString text.
                params.add( newPair("feeling", feeling.toString() ) );
            }
            if (msg != null) 
            {
                params.add( newPair("message", msg) );
            }
            
            return this;
        }   
            
        /**
         * Wraps a name and a value into a BasicNameValuePair.
         */
        static NameValuePair newPair( final String n, final String v)
        {
            return new BasicNameValuePair( n,v);
        }

        @Override
        protected boolean isProviderAvailable()
        {
            super.isProviderAvailable();
            // Posts to the comments base url; the target match travels in the body, not in the
            // url.
            apiRequest.setUrl( NudgeUrl.getDuelCommentsBaseUrl() );
            apiRequest.setMethod("POST");
            // Sends whatever list the latest setFields call built.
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
                // The reply is read as one DuelComment and its data becomes the result.
                Response<DuelComment> resp = Response.getBuilder( DuelComment.class ).createFromJson( body );
                setResult( resp.data );
                return true;
            }
            else
            {
                return false;
            }            
        }         
    }
    
}
