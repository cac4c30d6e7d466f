package com.altevio.component.webservice.client;

/**
 * The WebServiceInfo interface is internal interface used to hold Web Service connection details. It is
 * obtained from the ServiceInfo element of the request.
 */
public interface WebServiceInfo {

  /**
   * Gets the vendor of the service provider
   * 
   * @return the Vendor of the service provider
   */
  public String getVendor();

  /**
   * Gets the name of the service provider
   * 
   * @return the NAme of the service 
   */
  public String getName();

  /**
   * Gets the URL endpoint for the service
   * 
   * @return the URL endpoint
   */
  public String getLocation();

  /**
   * Gets the username used for authentication
   * 
   * @return the username
   */
  public String getUserName();

  /**
   * Gets the password used for authentication
   * 
   * @return the password
   */
  public String getPassword();
}
