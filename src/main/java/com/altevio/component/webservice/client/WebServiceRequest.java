package com.altevio.component.webservice.client;

import com.altevio.component.webservice.exception.WebServiceException;
import com.altevio.component.webservice.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * The WebServiceRequest holds the contents of a requested Web Service. This class is
 * constructed from a string containing an XML structure.
 *  
 * @see WebServiceResponse
 */
public class WebServiceRequest {

  private Document requestDoc;
  private List headers;
  private List parameters;
  private WebServiceInfo serviceInfo;

  /**
   * Creates the WebServiceRequest from the String containing the XML structure
   * @param requestText the XML structure in a String format
   * @throws WebServiceException if an error occurs
   */
  public WebServiceRequest(String requestText) throws WebServiceException {
    init(requestText);
  }

  /**
   * Gets the Headers from the Request
   * @return List of headers 
   */
  public List getHeaderElements() {
    return headers;
  }

  /**
   * Gets the parameters from the Request
   * @return List of parameters
   */
  public List getParameterList() {
    return parameters;
  }

  /**
   * Gets the WebServiceInfo from the Request
   * 
   * @return The WebServiceInfo if available, otherwise null
   * @see WebServiceInfo
   */
  public WebServiceInfo getServiceInfo() {
    return serviceInfo;
  }

  /**
   * Initializes the WebServiceRequest from the contents of the requestText 
   * @param requestText String containing the XML to parse
   * @throws WebServiceException if an error occurs
   */
  private void init(String requestText) throws WebServiceException {
    try {
      //-- parse the XML
      requestDoc = XMLUtils.parseString(requestText);

      // Only the direct children of the root are examined, and their names are matched without
      // regard to case. Other elements are ignored.
      Element elem = requestDoc.getDocumentElement();
      NodeList nodes = elem.getChildNodes();
      Node node = null;
      Element elemNode = null;
      String name = null;

      //-- walk the children to pull out the various elements
      for (int i = 0; i < nodes.getLength(); i++) {
        node = nodes.item(i);
        if (node instanceof Element) {
          elemNode = (Element) node;
          name = elemNode.getLocalName();
          if (name.equalsIgnoreCase("ServiceInfo")) {
            // A second ServiceInfo element replaces the first one.
            initServiceInfo(elemNode);
          }
          else if (name.equalsIgnoreCase("Header")) {
            initHeaderList(elemNode);
          }
          else if (name.matches("(?i)Parameter[0-9]*")) {
            // Several Parameter (or numbered Parameter0, Parameter1, ...) or Header elements are
            // merged into a single list, in document order.
            initParameterList(elemNode);
          }
        }
      }
    }
    catch (WebServiceException wsEx) {
      // A WebServiceException is rethrown unchanged so that it is not wrapped a second time.
      throw wsEx;
    }
    catch (Exception ex) {
      throw new WebServiceException(ex.getMessage(), ex);
    }
  }

  private void initServiceInfo(Element infoElem) {
    serviceInfo = new WebServiceInfoImpl(infoElem);
  }

  private void initParameterList(Element parmElem) {
    // The lists stay null when no such section appears, so callers must check for null as well as
    // for size.
    if (parameters == null) {
      parameters = new ArrayList();
    }
    Node child = parmElem.getFirstChild();
    while (child != null) {
      if (child instanceof Element) {
        // Only element children are added; text and comment nodes between them are skipped.
        parameters.add(child);
      }
      child = child.getNextSibling();
    }
  }

  private void initHeaderList(Element headerElem) {
    if (headers == null) {
      headers = new ArrayList();
    }
    Node child = headerElem.getFirstChild();
    while (child != null) {
      if (child instanceof Element) {
        headers.add(child);
      }
      child = child.getNextSibling();
    }
  }
}
