package com.altevio.component.webservice.exception;

/**
 * Exception that indicates an invalid JDBC or ODBC driver
 * 
 */
public class DriverNotFoundException extends WebServiceException {

	/**
	 * 
	 * @param excpMessage - the exception message describing the exception
	 */
	public DriverNotFoundException(String excpMessage) {
		// The cause is left unset, so getOriginalException on this exception returns the exception
		// itself.
		super (excpMessage);
	}

	/**
	 * 
	 * @param excpMessage - the exception message describing the exception
	 * @param th - the original cause of the exception
	 */
	public DriverNotFoundException(String excpMessage, Throwable th) {
		super(excpMessage, th);
	}

}
