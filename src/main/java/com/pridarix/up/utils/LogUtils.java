/*
 * Masks each email-like substring in a log message with a fixed string and returns messages
 * without a match unchanged.
 */
package com.pridarix.up.utils;

import com.pridarix.framework.utils.JBLogListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Log listener that masks all emails found.
 * 
 */
public class LogUtils implements JBLogListener {

	/**
	 * Passed to replaceAll as the replacement, so a dollar sign or backslash here would be read as
	 * special.
	 */
	public static String MASK_REPLACEMENT = "XXX@XXX.COM";
	
	private String emailPatternString = null;
	private String EMAIL_REGEX = "\\b[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]\\w*";
	private Pattern emailPattern = null;

	
	public LogUtils() {
		// precompile the pattern for faster processing
		emailPattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
		emailPatternString = emailPattern.pattern();
	}
	
	
    @Override
    public String sanitize(String message) {
        String sanitizedMessage = message;
        
        Matcher matcher = emailPattern.matcher(message);
        if (matcher.find()) {
        	sanitizedMessage = message.replaceAll(emailPatternString, MASK_REPLACEMENT);
        }
        
        return sanitizedMessage;
    }


}
