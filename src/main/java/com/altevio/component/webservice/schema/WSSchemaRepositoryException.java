package com.altevio.component.webservice.schema;

/**
 * This class represents exceptions that have occurred as a result
 * of a problem in attempting to utilize a WSSchemaRepository.
 */
public class WSSchemaRepositoryException extends WSSchemaException {

	/**
	 * This form carries no cause.
	 */
	public WSSchemaRepositoryException(String msg) {
		super(msg);
	}
	
	public WSSchemaRepositoryException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
