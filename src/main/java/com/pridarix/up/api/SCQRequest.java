/*
 * Three requests work on a smart coach conversation, and each builds its URL from the conversation
 * id in isProviderAvailable. SCQConversationResponse posts whether the conversation was accepted
 * and reports a Boolean. GetSmartCoachQuestions fetches the conversation's question list.
 * SCQAnswerResponse posts the index of the chosen option. It passes no listener and does not
 * override parseBody, so it only sends the answer.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.ConversationList;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SCQRequest {
    
    protected static final String TAG = SCQRequest.class.getSimpleName();
    
    public static class SCQConversationResponse extends ArmstrongRequest<Boolean> {
        
        private String conversationId;
        /**
         * The flag is placed in the URL, not sent as a form parameter.
         */
        private boolean accepted;
        
        public SCQConversationResponse(Context c, String convoId, boolean isAccepted,
                ArmstrongTask.OnTaskResultListener<Boolean> l) {
            super(c, 0, l);
            conversationId = convoId;
            accepted = isAccepted;
        }
        
        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            } else {
                description = NudgeUrl.getConversationResponseUrl(conversationId, accepted);
                apiRequest.setUrl(description);
                apiRequest.setMethod("POST");
                return true;
            }

        }

        @Override
        protected boolean parseBody(String jsonBody) {
            // The result is true when the body parses into a valid response and false when it does
            // not. If parsing throws, the exception is only logged and no result is set. In every
            // one of these cases the method returns true, so a bad body never shows up as a failed
            // request.
            try {
                Response<Object> r = Response.getBuilder(Object.class).createFromJson(jsonBody);
                if (r != null && r.isValid()) {
                    setResult(true);
                } else {
                    setResult(false);
                }
            } catch (Exception e) {
                JBLog.debug("ArmstrongTask SCQConversationResponse ", e.getMessage());
            }
            return true;
        }
    }
    
    public static class GetSmartCoachQuestions extends ArmstrongRequest<ConversationList> {
        
        private String conversationId;
        public GetSmartCoachQuestions(Context c, String convoId, ArmstrongTask.OnTaskResultListener<ConversationList> l) {
            super(c, 0, l);
            conversationId = convoId;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            } else {
                description = NudgeUrl.getUserQuestionsUrl(conversationId);
                apiRequest.setUrl(description);
                apiRequest.setMethod("GET");
                apiRequest.setSendNudgeHeaders(true);
                return true;
            }
        }

        @Override
        protected boolean parseBody(String jsonBody) {
            // Any exception while parsing, including a null response, is logged and the request
            // reports failure with no result set.
            try {
                Response<ConversationList> r = Response.getBuilder(ConversationList.class).createFromJson(jsonBody);
                // If the response parses but has no data, null becomes the result and the request
                // still counts as success.
                setResult(r.data);
            } catch (Exception e) {
                JBLog.debug("ArmstrongTask GetSmartCoachQuestions ", e.getMessage());
                return false;
            }
            return true;
        }

    }
    
    public static class SCQAnswerResponse extends ArmstrongRequest<Boolean> {

        private String conversationId;
        private int optionNum;
        
        public SCQAnswerResponse(Context c, String convoId, int index) {
            // The superclass gets a null listener, so no caller is told how the answer post turns
            // out.
            super(c, 0, null);
            
            conversationId = convoId;
            optionNum = index;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            } else {
                description = NudgeUrl.getQuestionUrl(conversationId);

                List<NameValuePair> entity = new ArrayList<NameValuePair>();
                // The index is sent as its decimal text, for example 2 becomes "2".
                entity.add(new BasicNameValuePair("option_num", String.valueOf(optionNum)));

                apiRequest.setParams(entity);
                apiRequest.setUrl(description);
                apiRequest.setMethod("POST");
                return true;
            }
        }
    }
    
}
