/*
 * Checks how WebServiceRequest reads a request document. It covers the ServiceInfo fields, the
 * Header children, and parameters given either as repeated Parameter elements or as numbered
 * Parameter0, Parameter1 elements. It also checks that text which is not XML is refused with a
 * WebServiceException.
 */
package com.altevio.component.webservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.altevio.component.webservice.exception.WebServiceException;

import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

public class WebServiceRequestTest {

  /**
   * Opening tag shared by the tests, binding the request, base and calc prefixes; each test adds
   * the body and the closing tag.
   */
  private static final String OPEN = "<wsreq:Request xmlns:wsreq='http://www.altevio.com/schemas/gen/wsrequest.xsd'"
      + " xmlns:invbase='http://www.altevio.com/schemas/invokerBase' xmlns:calc='urn:calc'>";

  @Test
  public void readsServiceInfoHeadersAndParameters() throws Exception {
    WebServiceRequest req = new WebServiceRequest(OPEN
        + "<wsreq:ServiceInfo><invbase:Location>http://localhost:1/calc</invbase:Location>"
        + "<invbase:UserName>ann</invbase:UserName><invbase:Password>secret</invbase:Password></wsreq:ServiceInfo>"
        + "<wsreq:Header><calc:Trace>t1</calc:Trace></wsreq:Header>"
        + "<wsreq:Parameter><calc:Divide/></wsreq:Parameter><wsreq:Parameter><calc:Other/></wsreq:Parameter>"
        + "</wsreq:Request>");
    WebServiceInfo info = req.getServiceInfo();
    assertEquals("http://localhost:1/calc", info.getLocation());
    assertEquals("ann", info.getUserName());
    assertEquals("secret", info.getPassword());
    // getHeaderElements returns the children of Header, so the first entry is Trace itself rather
    // than the Header element.
    assertEquals("Trace", ((Element) req.getHeaderElements().get(0)).getLocalName());
    // Each Parameter contributes its child element, in document order.
    assertNames(req.getParameterList(), "Divide", "Other");
  }

  @Test
  public void takesNumberedParametersOfTheGeneratedSchemaInOrder() throws Exception {
    WebServiceRequest req = new WebServiceRequest(OPEN
        + "<wsreq:Parameter0><calc:First/></wsreq:Parameter0><wsreq:Parameter1><calc:Second/></wsreq:Parameter1>"
        + "</wsreq:Request>");
    // Numbered parameters are returned in the order Parameter0, Parameter1.
    assertNames(req.getParameterList(), "First", "Second");
  }

  @Test
  public void textThatIsNotXmlIsRefused() {
    try {
      new WebServiceRequest("not xml");
      fail();
    }
    catch (WebServiceException expected) {
    }
  }

  /**
   * Asserts there are exactly two elements, with the given local names in that order.
   */
  private static void assertNames(List elements, String first, String second) {
    assertEquals(2, elements.size());
    assertEquals(first, ((Element) elements.get(0)).getLocalName());
    assertEquals(second, ((Element) elements.get(1)).getLocalName());
  }
}
