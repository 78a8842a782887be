package com.telnonex.hareband.service.impl;

import com.telnonex.support.Logger;

/**
 * Declares only a logger and a private static self-typed slot left null; no behaviour.
 */
public class ServiceSingleton {

	private static final Logger log = Logger.forClass(ServiceSingleton.class);

	@SuppressWarnings("unused")
	private static ServiceSingleton instance = null;
	
}
