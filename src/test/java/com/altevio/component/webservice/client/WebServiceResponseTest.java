/*
 * Runs WebServiceResponse.main on a SOAP envelope file and checks the XML it prints. The output
 * must have a Response root in the response namespace, a ComponentInfo naming the invoker, and a
 * Result that holds the envelope's Header first and then its body payload.
 */
package com.altevio.component.webservice.client;

import static org.junit.Assert.assertEquals;

import com.altevio.component.webservice.Sessions;
import com.altevio.component.webservice.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

public class WebServiceResponseTest {

  private static final String WSRESP = "http://www.altevio.com/schemas/gen/wsresponse.xsd";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mainPrintsTheResponseBuiltFromAnEnvelopeFile() throws Exception {
    String file = Sessions.write(new File(tmp.getRoot(), "envelope.xml"),
        "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/' xmlns:calc='urn:calc'>"
        + "<soapenv:Header><calc:Trace>t1</calc:Trace></soapenv:Header>"
        + "<soapenv:Body><calc:DivideResponse><calc:quotient>3</calc:quotient></calc:DivideResponse></soapenv:Body>"
        + "</soapenv:Envelope>");
    // System.out is swapped for a buffer to capture what main prints, and it is restored in
    // finally so a failure does not leave later tests writing into the buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      WebServiceResponse.main(new String[] { file });
    }
    finally {
      System.setOut(out);
    }
    // The buffer was written as UTF-8, so it is decoded the same way before parsing.
    Element root = XMLUtils.parseString(printed.toString("UTF-8")).getDocumentElement();
    assertEquals("{" + WSRESP + "}Response", "{" + root.getNamespaceURI() + "}" + root.getLocalName());
    Element info = (Element) root.getElementsByTagNameNS(WSRESP, "ComponentInfo").item(0);
    assertEquals("Web Service Invoker", info.getElementsByTagNameNS("http://www.altevio.com/schemas/invokerBase", "Name")
        .item(0).getTextContent());
    Element result = (Element) root.getElementsByTagNameNS(WSRESP, "Result").item(0);
    // A wildcard lookup returns descendants in document order, so item 0 is the first child
    // element of Result.
    Element header = (Element) result.getElementsByTagNameNS("*", "*").item(0);
    assertEquals("Header", header.getLocalName());
    assertEquals("t1", header.getElementsByTagNameNS("urn:calc", "Trace").item(0).getTextContent());
    // The output must place DivideResponse directly after Header; a whitespace text node between
    // them would have a null local name.
    assertEquals("DivideResponse", header.getNextSibling().getLocalName());
  }
}
