package com.altevio.component.webservice.client;

import com.altevio.component.webservice.exception.WebServiceException;
import com.altevio.component.webservice.session.SessionManager;
import com.altevio.component.webservice.wsdl.WSDLModel;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The AxisWebServiceClient is an internal implementation of the WebServiceClient. This
 * implementation uses the Apache Axis SOAP engine to perform the actual Web Service invocation.
 * This implementation is instantiated by the WebServiceClientFactory.
 * @see WebServiceClient
 * @see WebServiceClientFactory
 */
class AxisWebServiceClient implements WebServiceClient {

  /**
   * The session manager supplies the service, port, endpoint, credentials and operation for every
   * call this client makes.
   */
  private SessionManager sm;
  private Call call;
  private Service axisService;

  /**
   * The constructor
   * 
   * @param sm - the SessionManager associated with this client
   * @throws WebServiceException if an error occurs
   */
  AxisWebServiceClient(SessionManager sm) throws WebServiceException {
    //-- save the session manager
    this.sm = sm;
    try {
      // Any failure building the Axis service or call is wrapped, so the factory only ever throws
      // WebServiceException.
      initCallDefaults();
    }
    catch (Exception exc) {
      throw new WebServiceException(exc.getMessage(), exc);
    }
  }

  /**
   * Invokes the web service
   * 
   * @param request the WebServiceRequest
   * @return a WebServiceResponse 
   * @see com.altevio.component.webservice.client.WebServiceResponse
   * @throws WebServiceException if an error occurs
   */
  public WebServiceResponse invoke(WebServiceRequest request) throws WebServiceException {
    WebServiceResponse resp = null;
    // This runs outside the try block, so a runtime error while refreshing settings is not wrapped
    // in WebServiceException.
    updateCallSettings();
    try {
      resp = internalInvoke(request);
    }
    catch (Exception soapEx) {
      throw new WebServiceException(soapEx.getMessage(), soapEx);
    }

    return resp;
  }

  /*
   * initialize the Axis call object with default values from the session manager
   */
  private void initCallDefaults() throws Exception {
    //-- create the Axis service from the session manager info
    axisService = new Service(sm.getParser(), sm.getService().getQName());
    // Session maintenance is turned on so that the Axis call keeps session state across
    // invocations on this reused call object.
    axisService.setMaintainSession(true);

    //-- create the Axis call 
    call = (Call) axisService.createCall(QName
        .valueOf(sm.getPort().getName()));

    //-- set the other call info; the endpoint and credentials are set before each call by
    //-- updateCallSettings
    // The session timeout is in seconds and Axis expects milliseconds; for example 30 becomes
    // 30000.
    call.setTimeout(new Integer(sm.getTimeout() * 1000));
    //-- set the style and use defaults
    call.setOperationStyle(Style.DOCUMENT);
    call.setOperationUse(Use.LITERAL);

  }

  /**
   * The purpose of the updateCallSettings is to allow updates or modifications of the values in the
   * Axis call object.
   * 
   * @see AxisWebServiceClient#initCallDefaults()
   */
  private void updateCallSettings() {

    //-- a request's service info may have replaced the endpoint and credentials of this shared
    //-- call, so the session's are set again; empty credentials leave the Axis defaults, and the
    //-- message context, which Axis keeps from call to call, loses the last ones
    String username = sm.getUserName();
    String password = sm.getPassword();
    call.setTargetEndpointAddress(sm.getServiceLocation());
    call.setUsername(username != null && username.length() > 0 ? username : null);
    call.setPassword(password != null && password.length() > 0 ? password : null);
    call.getMessageContext().setUsername(null);
    call.getMessageContext().setPassword(null);

    //-- always set the operation for this call
    call.clearHeaders();
    // Headers and the operation are cleared before each call because the call object is shared;
    // without this, settings from one call would carry into the next.
    call.clearOperation();
    call.setOperation(sm.getOperation().getName());

    //-- if there's a SOAPActionURI,use it.
    WSDLModel model = sm.getWSDLModel();
    String soapActionURI = model.getSoapActionURI(sm.getBindingOperation());
    // The SOAPAction is set only when the binding defines one. A value set earlier does not remain:
    // setOperation above clears it when the soap:operation has none, and without a soap:operation
    // this gives "".
    if (soapActionURI != null) {
      call.setUseSOAPAction(true);
      call.setSOAPActionURI(soapActionURI);
    }
  }

  /*
   * internal invoke 
   */
  private WebServiceResponse internalInvoke(WebServiceRequest request) throws Exception {
    // Header and body elements are imported into this envelope's document, when it has one, before
    // they are wrapped.
    SOAPEnvelope reqenv = new SOAPEnvelope();
    Document soapDoc = reqenv.getOwnerDocument();

    //-- get the service info from the Request. This may not be set, indicating that the defaults
    //-- should be used.
    WebServiceInfo wsInfo = request.getServiceInfo();
    Element elem = null;

    //-- if the serviceInfo exists in the request, use it.
    if (wsInfo != null) {
      String loc = wsInfo.getLocation();
      if (loc != null && loc.length() > 0) {
        call.setTargetEndpointAddress(loc);
      }
      String user = wsInfo.getUserName();
      if (user != null && user.length() > 0) {
        call.setUsername(user);
        // The password is set only when a username is present, and may be null.
        call.setPassword(wsInfo.getPassword());
      }
    }

    //-- add any headers
    List headers = request.getHeaderElements();
    if (headers != null && headers.size() > 0) {
      for (int i = 0; i < headers.size(); i++) {
        elem = (Element) headers.get(i);
        if (soapDoc != null) {
          elem = (Element) soapDoc.importNode(elem, true);
        }
        reqenv.addHeader(new SOAPHeaderElement(elem));
      }
    }

    //-- add any SOAP body elements
    List parms = request.getParameterList();
    if (parms != null && parms.size() > 0) {
      for (int i = 0; i < parms.size(); i++) {
        elem = (Element) parms.get(i);
        if (soapDoc != null) {
          elem = (Element) soapDoc.importNode(elem, true);
        }
        reqenv.addBodyElement(new SOAPBodyElement(elem));
      }
    }

    WebServiceResponse response = null;

    //-- invoke the call
    try {
      SOAPEnvelope respenv = call.invoke(reqenv);
      response = new WebServiceResponse(respenv);
    }
    catch (AxisFault fault) {
      // An AxisFault is turned into a normal response that is flagged as a fault, rather than
      // being rethrown; other exceptions still propagate.
      response = new WebServiceResponse(fault);
    }

    return response;
  }
}
