/*
 * Reports a WSDL model failure as a WebServiceException; WSDLModelFactory throws it when parsing
 * fails, passing the original exception as the cause.
 */
package com.altevio.component.webservice.wsdl;

import com.altevio.component.webservice.exception.WebServiceException;

public class WSDLModelException extends WebServiceException {

	public WSDLModelException(String excpMessage) {
		super(excpMessage);
	}

	public WSDLModelException(String excpMessage, Throwable cause)
	{
		super(excpMessage,cause);
	}
}
