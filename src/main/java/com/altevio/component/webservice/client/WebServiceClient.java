package com.altevio.component.webservice.client;

import com.altevio.component.webservice.exception.WebServiceException;

/**
 * The WebServiceClient interface defines a Web Service Invoker Client. At present
 * there is a single implementation - AxisWebServiceClient which is an internal implementation
 * that uses the Apache Axis SOAP engine to perform the actual invocation
 * @see AxisWebServiceClient
 */
public interface WebServiceClient {
  /**
   * Invokes a Web Service. Implemented by at least the com.altevio.component.webservice.client.AxisWebServiceClient.
   * @param request The WebServiceRequest 
   * @return The WebServiceResponse 
   * @throws WebServiceException implementation-specific exception
   *  
   */
  public WebServiceResponse invoke(WebServiceRequest request) throws WebServiceException;
}
