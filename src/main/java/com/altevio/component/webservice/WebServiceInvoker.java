package com.altevio.component.webservice;

import com.altevio.component.webservice.client.WebServiceClient;
import com.altevio.component.webservice.client.WebServiceClientFactory;
import com.altevio.component.webservice.client.WebServiceRequest;
import com.altevio.component.webservice.client.WebServiceResponse;
import com.altevio.component.webservice.exception.WebServiceException;
import com.altevio.component.webservice.session.SessionManager;
import com.altevio.component.webservice.util.Utils;
import com.altevio.cosmos.CosmosException;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.component.util.InvokerComponentBase;
import com.altevio.cosmos.messaging.Message;
import com.altevio.cosmos.messaging.TextMessage;
import com.altevio.cosmos.util.LogLevel;

import java.util.logging.Logger;

/**
 * Cosmos Web Service Invoker is the implementation of the Cosmos Component Web Service Invoker.
 */
public class WebServiceInvoker extends InvokerComponentBase {

  private WebServiceClient wsClient;
  private SessionManager sessionManager;
  private Environment env;
  private Logger logger;

  /**
   * initialize() is called when the Web Service Invoker is being loaded
   * 
   * @return integer error code
   * @see com.altevio.cosmos.component.util.ErrorCode
   */
  public int initialize() {
    int errCode = ErrorCode.ERR_OK.getValue();

    //-- check licensing
    errCode = checkLicence("QAWSINV01", getEnvironment());

    // Only a licensed component goes on to set up the environment, logger and session manager; on
    // any other code those fields stay null and the code is returned unchanged.
    if (errCode == ErrorCode.ERR_OK.getValue()) {

      env = getEnvironment();

      env.logMessage(LogLevel.LT_INFO, ErrorCode.ERR_OK, "starting init()");

      // A logger failure is logged and swallowed so that initialization still succeeds; the logger
      // field then stays null.
      try {
        //-- initialize the logger
        initializeLogger();
      }
      catch (Throwable t) {
        env.logMessage(LogLevel.LT_ERROR, ErrorCode.ERR_UNSPECIFIED, "Web Service Invoker Logger Not initialized."
            + t.getMessage());
      }

      //-- initialize the Session Manager. The SessionManager is not ready for use at this point.
      //-- It is ready for use *after* the environment variables have been set.
      sessionManager = new SessionManager(env);

      //-- have to add a listener to the Environment so that the SessionManager can be notified of
      //-- and changes in the environment. In this case, that would be when the environment
      //-- variables are set.
      env.addEnvironmentChangeListener(sessionManager);
    }
    return errCode;
  }

  /**
   * Invokes a Web Service
   * @param source The message containing the request 
   * @param target The message containing the response 
   * @return integer error code 
   * @see com.altevio.cosmos.component.util.ErrorCode
   */
  public int execute(Message source, Message target) {

    int rtncode = ErrorCode.ERR_OK.getValue();

    try {
      // Both messages must be TextMessage instances; any other type fails the cast and is reported
      // as ERR_UNSPECIFIED by the last catch block.
      TextMessage txtsrc = (TextMessage) source;
      TextMessage txttgt = (TextMessage) target;

      // Parsing happens before the client exists, so a malformed request fails with ERR_OPENERR
      // without ever creating a client.
      WebServiceRequest req = new WebServiceRequest(txtsrc.getText());

      //-- create a webserviceclient if it's the first time through this code
      if (wsClient == null) {
        // The client is created once and reused for every later call, so the timeout read when
        // it is built stays fixed for its lifetime; it takes the other session settings anew for
        // each call.
        wsClient = WebServiceClientFactory.getWebServiceClient(sessionManager);
      }

      WebServiceResponse resp = wsClient.invoke(req);
      // The response text is written to the target even for a SOAP fault, so the caller receives
      // the fault details along with the error code.
      txttgt.setText(resp.toString());
      if (resp.isSOAPFault()) {
        // A SOAP fault is reported at warning level but still returns ERR_OPENERR, the same code
        // used for transport failures.
        env.setError(LogLevel.LT_WARN, ErrorCode.ERR_OPENERR, true, "Web Service invocation resulted in a SOAP fault");
        rtncode = ErrorCode.ERR_OPENERR.getValue();
      }
    }
    catch (CosmosException cEx) {
      // CosmosException is caught before the general Exception handler so that it maps to
      // ERR_INVALID rather than ERR_UNSPECIFIED.
      env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_INVALID, true, cEx.getMessage());
      rtncode = ErrorCode.ERR_INVALID.getValue();
    }
    catch (WebServiceException wsEx) {
      env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_OPENERR, true, wsEx.getMessage());
      rtncode = ErrorCode.ERR_OPENERR.getValue();
    }
    catch (Exception exc) {
      env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_UNSPECIFIED, true, exc.getMessage());
      rtncode = ErrorCode.ERR_UNSPECIFIED.getValue();
    }

    return rtncode;
  }

  private void initializeLogger() throws Exception {
    logger = Utils.getLogger();
  }

  private int checkLicence(final String featureCode, Environment env) {
    String compName = env.getName();
    int rtn = ErrorCode.ERR_OK.getValue();
    // make sure the account is licensed for this feature
    if (env.getLicenseValue(featureCode) == 0) {
      rtn = ErrorCode.ERR_LICENSING.getValue();
      env.setError(
          LogLevel.LT_ERROR,
          ErrorCode.ERR_LICENSING,
          true,
          "Component " + compName + " is not licensed.\n" + "Please contact your Pervasive sales representative\n"
              + "to obtain licensing information.");
    }
    return rtn;
  }
}
