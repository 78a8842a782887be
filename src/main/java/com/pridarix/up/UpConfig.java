/*
 * Holds a debug flag, which is off, and three five-entry host lists for the content, API and band
 * sync servers, each ending with localhost.
 */
package com.pridarix.up;

public class UpConfig {

    public static final boolean DEBUG = false;

    public static final String CDN_HOSTS[] = {
            "cdn1.app.example",
            "cdn2.app.example",
            "cdn3.app.example",
            "cdn2.app.example",
            "localhost"
    };

    public static final String API_HOSTS[] = {
            "api.app.example",
            "staging.app.example",
            "sandbox.app.example",
            "beta.app.example",
            "localhost"
    };

    public static final String BAND_SYNC_HOSTS[] = {
            "sync.app.example",
            "staging.app.example",
            "sandbox.app.example",
            "beta.app.example",
            "localhost"
    };
	
    
}
