/*
 * Holds two requests against the URL from NudgeUrl.getGoogleNowUrl. GoogleNowRefreshToken gets an
 * auth code from NowAuthService for one account and POSTs it as auth_code. It refuses to do so for
 * an hour after the service reports too many requests. GoogleNowCheckRefreshToken GETs the same
 * URL and stores the decoded GoogleNowRefresh data as its result. Both configure their request
 * inside isProviderAvailable and turn retries off.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.google.android.now.NowAuthService;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.datamodel.GoogleNowRefresh;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoogleNowRequest {

	public static class GoogleNowRefreshToken extends ArmstrongRequest<Workout> {

        protected static final String TAG = "GoogleNow";
        String accountName;
		/**
		 * Static, so throttling spans all instances. After TooManyRequestsException, the setup refuses
		 * for one hour (3,600,000 ms).
		 */
		private static long lastThrottledAt = 0;
		
		/**
		 * Runs with no delay, and accountName selects which account NowAuthService issues a code
		 * for.
		 */
		public GoogleNowRefreshToken(Context context,
				String accountName,
				OnTaskResultListener<Workout> listener) {
			
			super(context, 0, listener);
			
			this.accountName = accountName;
		}
	
		@Override
		protected boolean isProviderAvailable() {

			// The base check runs first, so the throttle and the auth call are skipped when it
			// fails.
			if (!super.isProviderAvailable()) {
				return false;
			}

			String authCode = null;
			// Example: throttled at time T, a call at T plus 30 minutes is refused, while one at T
			// plus 61 minutes passes and clears the mark.
			if (lastThrottledAt > 0 && System.currentTimeMillis() - lastThrottledAt < 60 * 60 * 1000) {
			    JBLog.debug(TAG, "Throttling.... ignoring the request");
			    return false;
			} else {
			    lastThrottledAt = 0;
			}
			
            try {
                // Every other caught exception leaves authCode null, so the setup fails.
                // HaveTokenAlreadyException still supplies a code.
                authCode = NowAuthService.getAuthCode(ArmstrongApplication.getInstance(), accountName);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NowAuthService.UnauthorizedException e) {
                e.printStackTrace();
            } catch (NowAuthService.TooManyRequestsException e) {
                e.printStackTrace();
                JBLog.debug(TAG, "Throttling.... new requests will be ignored for next hour");
                // The mark is set only here, so only this exception starts the one-hour refusal.
                lastThrottledAt = System.currentTimeMillis(); 
            } catch (NowAuthService.HaveTokenAlreadyException e) {
                authCode = e.getAccessToken();
                e.printStackTrace();
            } catch (NowAuthService.DisabledException e) {
                e.printStackTrace();
            }
            
            if (authCode != null) {
                JBLog.debug(TAG, "Got a token!, sending it to the server");
    			description = NudgeUrl.getGoogleNowUrl();
    			final List<NameValuePair> params = new ArrayList<NameValuePair>();
    			// The code travels as a single form parameter named auth_code.
    			params.add(new BasicNameValuePair("auth_code", authCode));
    
    			apiRequest.setUrl(description);
    			apiRequest.setMethod("POST");
    			apiRequest.setParams(params);
                apiRequest.disableRetry();
			} else {
			    // Without a code this returns false, so run logs "Failed to setup" and nothing is
			    // sent.
			    return false;
			}
            return true;
	    }

		@Override
		protected boolean parseBody(String body) {
			return super.parseBody(body);
		}
	}

    public static class GoogleNowCheckRefreshToken extends ArmstrongRequest<GoogleNowRefresh> {

        protected static final String TAG = "GoogleNow";
        
        public GoogleNowCheckRefreshToken(Context context,
	            OnTaskResultListener<GoogleNowRefresh> listener) {
            
            super(context, 0, listener);
        }
    
        @Override
        protected boolean isProviderAvailable() {

            if (!super.isProviderAvailable()) {
                return false;
            }
            
            // Uses the same URL as GoogleNowRefreshToken, but with GET and no parameters.
            description = NudgeUrl.getGoogleNowUrl();
            apiRequest.setUrl(description);
            apiRequest.setMethod("GET");
            apiRequest.disableRetry();
            
            return true;
        }

        @Override
        protected boolean parseBody(String body) {

            // parseStream calls this only after a successful meta code.
            Response<GoogleNowRefresh> response = Response.getBuilder(GoogleNowRefresh.class).createFromJson(body);
            // Only the data part of the reply is kept, and the method returns true whatever that
            // data holds.
            GoogleNowRefresh resp = response.data;
            setResult(resp);
            
            return true;
        }
    }

		
}
