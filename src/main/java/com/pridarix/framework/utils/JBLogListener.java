package com.pridarix.framework.utils;

/**
 * 
 * An interface that allows you to implement your own sanitize method that will
 * filter out any personal information before it logged.
 * For example if you have a method that prints user name and the full string
 * is:  "The user name is: Joe Nobody"
 * your implementation can detect a pattern and replace the "Joe Nobody"
 * with "Obfuscated".
 * 
 */
public interface JBLogListener {

	/**
	 * Returns the text to log in place of message, with personal details replaced.
	 */
	public String sanitize(String message);
}
