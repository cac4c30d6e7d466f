/*
 * Web-service exception for the schema package. Its constructors pass the message, and any cause,
 * straight to WebServiceException.
 */
package com.altevio.component.webservice.schema;

import com.altevio.component.webservice.exception.WebServiceException;

public class WSSchemaException extends WebServiceException {

    public WSSchemaException(String msg){
        super(msg);
    }

    public WSSchemaException(String msg, Throwable cause){
        super(msg,cause);
    }
}
