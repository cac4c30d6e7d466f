package com.altevio.component.webservice.client;

import com.altevio.component.webservice.exception.WebServiceException;
import com.altevio.component.webservice.util.XMLUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeader;
import org.apache.axis.message.SOAPHeaderElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The WebServiceResponse holds the response from a requested Web Service. Its XML form,
 * obtained through toString(), is set as the text of the target message by the invoker.
 * 
 * @see WebServiceRequest
 */
public class WebServiceResponse {
  private Document respDoc;
  private SOAPEnvelope origResp;
  private AxisFault origFault;

  /**
   * These maps are shared across all instances and filled lazily under the class lock.
   */
  private static Properties nsMap;
  private static Properties envNSMap;

  private static final String RESPONSE_ROOT_STRING = 
        "<?xml version=\"1.0\"?>\n"
        + "<wsresp:Response xmlns:wsresp=\"http://www.altevio.com/schemas/gen/wsresponse.xsd\""
        + " xmlns:invresp=\"http://www.altevio.com/schemas/invokerResponse\""
        + " xmlns:invbase=\"http://www.altevio.com/schemas/invokerBase\">\n"
        + "<wsresp:ComponentInfo>\n"
        + "<invbase:Name>Web Service Invoker</invbase:Name>\n"
        + "<invbase:Version>1.0.0</invbase:Version>\n"
        + "<invbase:Vendor>Pervasive Software, Inc.</invbase:Vendor>\n"
        + "</wsresp:ComponentInfo>\n"
        + "</wsresp:Response>";
  
  /**
   * Constructs a WebServiceResponse from a SOAFault
   * @param fault the SOAPFault to use
   * @throws WebServiceException if an error occurs
   */
  public WebServiceResponse(AxisFault fault) throws WebServiceException {
    // commonInit must run first because it creates respDoc and nsMap, which initFault and
    // initNormal depend on.
    commonInit();
    initFault(fault);
    // A non-null origFault is what marks this response as a fault in isSOAPFault.
    origFault = fault;
  }

  /**
   * Construct a WebServiceResponse from a SOAPEnvelope
   * 
   * @param respEnv the SOAP Envelope returns from calling the Axis SOAP engine
   * @see com.altevio.component.webservice.client.AxisWebServiceClient
   * @throws WebServiceException if an error occurs
   */
  public WebServiceResponse(SOAPEnvelope respEnv) throws WebServiceException {
    commonInit();
    initNormal(respEnv);
    origResp = respEnv;
  }

  /**
   * Returns true if the original WebServiceResponse is a SOAP Fault, false otherwise.
   * 
   * @return true if it's a SOAP Fault
   */
  public boolean isSOAPFault() {
    return (origFault != null);
  }

  /**
   * Returns this WebServiceResponse formatted as an XML structure in a String 
   * 
   * @return A string containing an XML structure
   */
  @Override
  public String toString() {
    Writer writer = new StringWriter();
    try {
      // respDoc always exists once construction has succeeded.
      XMLUtils.print(respDoc, writer);
    }
    catch (Exception exc) {
      // Printing errors are rethrown unchecked because toString cannot declare checked exceptions.
      throw new RuntimeException(exc.getMessage(), exc);
    }
    return writer.toString();
  }

  /* main for testing: prints the response built from a SOAP envelope file */
  public static void main(String[] args) {
    try {

      if (args != null && args.length > 0) {
        //-- read the xml from the file and create a SOAP Envelope
        InputStream is = new FileInputStream(args[0]);
        SOAPEnvelope env = null;
        try {
          env = new SOAPEnvelope(is);
        }
        finally {
          is.close();
        }

        //-- create the WebServiceResponse
        WebServiceResponse resp = new WebServiceResponse(env);

        //-- write it out
        System.out.println(resp.toString());
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  /*
   * initialize the response from a SOAPEnvelope created by Axis
   */
  private void initNormal(SOAPEnvelope respenv) throws WebServiceException {
    try {
      Element docElem = respDoc.getDocumentElement();
      // Each response gets a single Result element under the root, containing the headers followed
      // by the body or fault details.
      Element resultElem = createElement(nsMap.getProperty("wsresp"), "wsresp", "Result");
      docElem.appendChild(resultElem);

      Element copy = null;

      //-- handle all the SOAP headers
      SOAPHeader soapHeader = (SOAPHeader) respenv.getHeader();
      if (soapHeader != null) {
        Iterator hdrIter = soapHeader.examineAllHeaderElements();
        // A Header element is added only when at least one SOAP header is present, so a response
        // without headers has no empty Header element.
        if (hdrIter.hasNext()) {
          //-- only create the Headers if there are some in the SOAP response
          Element hdrElem = createElement(nsMap.getProperty("wsresp"), "wsresp", "Header");
          resultElem.appendChild(hdrElem);
          SOAPHeaderElement soapHdrElem = null;
          while (hdrIter.hasNext()) {
            soapHdrElem = (SOAPHeaderElement) hdrIter.next();

            //-- it has to be imported in order to be appended
            copy = (Element) respDoc.importNode(soapHdrElem, true);
            hdrElem.appendChild(copy);
          }
        }
      }

      //-- now put in all the body elements
      Vector bodyElems = respenv.getBodyElements();
      if (bodyElems != null && bodyElems.size() > 0) {
        SOAPBodyElement bodyElem = null;
        for (int i = 0; i < bodyElems.size(); i++) {
          bodyElem = (SOAPBodyElement) bodyElems.get(i);

          //-- it has to be imported in order to be appended
          copy = (Element) respDoc.importNode(bodyElem, true);
          resultElem.appendChild(copy);
        }
      }
    }
    catch (Exception ex) {
      throw new WebServiceException(ex.getMessage(), ex);
    }

  }

  /*
   * initialize the response elements from an AxisFault
   */
  private void initFault(AxisFault fault) throws WebServiceException {
    try {
      Element docElem = respDoc.getDocumentElement();
      Element resultElem = createElement(nsMap.getProperty("wsresp"), "wsresp", "Result");
      docElem.appendChild(resultElem);

      Element copy = null;

      //-- process any headers in the fault
      List soapHeaders = fault.getHeaders();
      if (soapHeaders != null && soapHeaders.size() > 0) {
        Iterator hdrIter = soapHeaders.iterator();
        if (hdrIter.hasNext()) {
          //-- only create the Headers if there are some in the SOAP response
          Element hdrElem = createElement(nsMap.getProperty("wsresp"), "wsresp", "Header");
          resultElem.appendChild(hdrElem);
          SOAPHeaderElement soapHdrElem = null;
          while (hdrIter.hasNext()) {
            soapHdrElem = (SOAPHeaderElement) hdrIter.next();

            //-- it has to be imported in order to be appended
            copy = (Element) respDoc.importNode(soapHdrElem, true);
            hdrElem.appendChild(copy);
          }
        }
      }

      //-- process any fault details
      Element[] faultElems = fault.getFaultDetails();
      if (faultElems != null && faultElems.length > 0) {
        for (int i = 0; i < faultElems.length; i++) {

          //-- it has to be imported in order to be appended
          copy = (Element) respDoc.importNode(faultElems[i], true);
          resultElem.appendChild(copy);
        }
      }

    }
    catch (Exception ex) {
      throw new WebServiceException(ex.getMessage(), ex);
    }

  }

  private void commonInit() throws WebServiceException {

    synchronized (WebServiceResponse.class) {
      if (nsMap == null) {
        nsMap = new Properties();
        nsMap.setProperty("wsresp", "http://www.altevio.com/schemas/gen/wsresponse.xsd");
        nsMap.setProperty("invbase", "http://www.altevio.com/schemas/invokerBase");
        nsMap.setProperty("invresp", "http://www.altevio.com/schemas/invokerResponse");
      }

      if (envNSMap == null) {
        envNSMap = new Properties();
        envNSMap.setProperty("http://schemas.xmlsoap.org/soap/envelope/", "soap");
        envNSMap.setProperty("http://www.w3.org/2001/XMLSchema", "schema");
        envNSMap.setProperty("http://www.w3.org/2001/XMLSchema-instance", "xsi");
      }
    }
    //-- initialize the Response doc
    respDoc = XMLUtils.parseString(WebServiceResponse.RESPONSE_ROOT_STRING);
  }

  private Element createElement(String nsURI, String prefix, String localPart) {
    // The qualified name is built as prefix:localPart, for example "wsresp:Result".
    String name = prefix + ":" + localPart;
    return respDoc.createElementNS(nsURI, name);
  }

  private Element createElement(QName qname) {
    return createElement(qname.getNamespaceURI(), qname.getPrefix(), qname.getLocalPart());
  }
}
