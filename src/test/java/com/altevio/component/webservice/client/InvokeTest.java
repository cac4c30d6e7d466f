/*
 * Runs WebServiceClient.invoke end to end against a local CalcServer. Each test joins a
 * SessionManager to a fresh Environment, then sets SchemaDir, WSDL-URL (a per-test copy of the
 * calc WSDL), Port and finally Operation, so the session knows the WSDL and service address before
 * the operation is chosen. Every request carries a Trace header and a Divide of 12 by b. Answers
 * are checked by parsing the response text and looking inside its Result element.
 */
package com.altevio.component.webservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altevio.component.webservice.Sessions;
import com.altevio.component.webservice.session.SessionManager;
import com.altevio.component.webservice.util.XMLUtils;
import com.altevio.cosmos.component.Environment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import calc.CalcServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class InvokeTest {

  /**
   * Namespace of the response wrapper; Result and the echoed Header are looked up in it.
   */
  private static final String WSRESP = "http://www.altevio.com/schemas/gen/wsresponse.xsd";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private Environment env;
  private SessionManager sm;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; url() reads the real one back.
    server = CalcServer.start(0);
    env = new Environment("WebServiceInvoker");
    sm = Sessions.join(env);
    // SchemaDir has to be set before Operation, because setting Operation without it is reported
    // as a bad option value and no schemas are generated.
    env.setOption("SchemaDir", new File(tmp.getRoot(), "repos").getPath());
    env.setOption("WSDL-URL", Sessions.copyCalcWsdl(tmp.getRoot()));
    env.setOption("Port", url(server));
    env.setOption("Operation", "Divide");
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void invokesTheServiceWithItsHeaders() throws Exception {
    // 12 divided by 4 gives quotient 3, and the Trace header t1 sent with the request comes back
    // inside the Result's Header element.
    WebServiceResponse resp = divide("", 4);
    assertFalse(resp.isSOAPFault());
    Element result = result(resp);
    Element header = (Element) result.getElementsByTagNameNS(WSRESP, "Header").item(0);
    assertEquals("t1", header.getElementsByTagNameNS("urn:calc", "Trace").item(0).getTextContent());
    assertEquals("3", result.getElementsByTagNameNS("urn:calc", "quotient").item(0).getTextContent());
  }

  @Test
  public void aSoapFaultGivesItsDetails() throws Exception {
    // b = 0 makes the stub service answer with a SOAP fault, whose DivideFault detail text is
    // checked.
    WebServiceResponse resp = divide("", 0);
    assertTrue(resp.isSOAPFault());
    assertEquals("cannot divide 12 by 0",
        result(resp).getElementsByTagNameNS("urn:calc", "DivideFault").item(0).getTextContent());
  }

  @Test
  public void serviceInfoLocationSendsTheCallThere() throws Exception {
    // The session's own Port server is stopped before the call, so it can only succeed if the
    // ServiceInfo Location replaces the session address.
    HttpServer second = CalcServer.start(0);
    server.stop(0);
    try {
      WebServiceResponse resp = divide("<ServiceInfo><Location>" + url(second) + "</Location></ServiceInfo>", 4);
      assertEquals("3", result(resp).getElementsByTagNameNS("urn:calc", "quotient").item(0).getTextContent());
    }
    finally {
      second.stop(0);
    }
  }

  @Test
  public void aSharedClientGoesBackToTheSessionSettingsAfterServiceInfo() throws Exception {
    // Collects the SOAPAction and Authorization headers of each call that reaches the /seen
    // context.
    final List seen = new ArrayList();
    server.createContext("/seen", new HttpHandler() {
      public void handle(HttpExchange exchange) {
        seen.add(exchange.getRequestHeaders().getFirst("SOAPAction") + " " + exchange.getRequestHeaders().getFirst("Authorization"));
        new CalcServer().handle(exchange);
      }
    });
    // With the session Port pointed at /seen, only calls made with the session settings are
    // recorded; the first invoke goes to the second server through ServiceInfo.
    env.setOption("Port", url(server).replace("/calc", "/seen"));
    HttpServer second = CalcServer.start(0);
    try {
      // One client serves both calls, so any state left by the first call would show up in the
      // second.
      WebServiceClient client = WebServiceClientFactory.getWebServiceClient(sm);
      client.invoke(request("<ServiceInfo><Location>" + url(second) + "</Location><UserName>ann</UserName>"
          + "<Password>secret</Password></ServiceInfo>", 4));
      WebServiceResponse resp = client.invoke(request("", 4));
      assertEquals("3", result(resp).getElementsByTagNameNS("urn:calc", "quotient").item(0).getTextContent());
      // Exactly one call reached /seen, with the Divide SOAPAction and no Authorization header, so
      // the shared client did not keep the credentials from the first call's ServiceInfo.
      assertEquals("[\"urn:calc#Divide\" null]", seen.toString());
    }
    finally {
      second.stop(0);
    }
  }

  private WebServiceResponse divide(String serviceInfo, int b) throws Exception {
    return WebServiceClientFactory.getWebServiceClient(sm).invoke(request(serviceInfo, b));
  }

  /**
   * The wrapper elements carry no namespace; serviceInfo is spliced in ahead of the Header, and an
   * empty string sends none.
   */
  private static WebServiceRequest request(String serviceInfo, int b) throws Exception {
    return new WebServiceRequest(
        "<Request xmlns:calc='urn:calc'>" + serviceInfo + "<Header><calc:Trace>t1</calc:Trace></Header>"
        + "<Parameter><calc:Divide><calc:a>12</calc:a><calc:b>" + b + "</calc:b></calc:Divide></Parameter></Request>");
  }

  private static Element result(WebServiceResponse resp) throws Exception {
    // Returns the first Result element in the response namespace, or null if the response has
    // none.
    return (Element) XMLUtils.parseString(resp.toString()).getElementsByTagNameNS(WSRESP, "Result").item(0);
  }

  private static String url(HttpServer server) {
    // Builds the service URL from the port the server actually bound.
    return "http://localhost:" + server.getAddress().getPort() + "/calc";
  }
}
