package com.telnonex.hareband.service.impl;

import com.telnonex.support.Logger2;

/**
 * Has no methods; the static slot is never assigned here.
 */
public class ServiceSingleton {

	private static final Logger2 log = Logger2.forClass(ServiceSingleton.class);

	@SuppressWarnings("unused")
	private static ServiceSingleton instance = null;
	
}
