package com.altevio.component.webservice.client;

import com.altevio.component.webservice.exception.WebServiceException;
import com.altevio.component.webservice.session.SessionManager;

/**
 * The WebServiceClientFactory class is a factory that is used to create Web Service Client
 * instances. Since there is only one implemented WebServiceClient, this class always creates and
 * returns a AxisWebServiceClient instance.
 * @see AxisWebServiceClient
 */
public class WebServiceClientFactory {
  /**
   * This constructor is private so the class cannot be instantiated; only the static factory
   * method is used.
   */
  private WebServiceClientFactory() {
  }

  /**
   * Creates and returns a WebServiceClient instance 
   * @param session the SessionManager
   * @return a WebServiceClient
   * @throws WebServiceException implementation-specific exception
   * @see AxisWebServiceClient
   */
  public static WebServiceClient getWebServiceClient(SessionManager session) throws WebServiceException {
    // Every call builds a new client, and the constructor sets up the Axis service immediately.
    return new AxisWebServiceClient(session);
  }
}
