/*
 * Checked web-service exception that carries only a message, never a cause.
 */
package com.altevio.component.webservice.exception;

public class WSClientNotFoundException extends WebServiceException {

    public WSClientNotFoundException(String excpMessage) {
        super(excpMessage);
    }

}
