package com.altevio.component.webservice.util;

import java.util.logging.Logger;

/**
 * Helpers shared by the Web Service Invoker classes.
 */
public class Utils {

	private Utils() {
		// prevents direct instantiation
	}

	/**
	 * Returns the logger of the Web Service Invoker, named by WSConstants.LOGGER_KEY.
	 */
	public static Logger getLogger() {
		// Every caller gets the logger registered under this one name, so its level and handlers
		// apply to all callers.
		return Logger.getLogger(WSConstants.LOGGER_KEY);
	}
}
