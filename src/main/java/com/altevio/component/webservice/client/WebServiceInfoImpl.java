/*
 * Builds connection details from a ServiceInfo element by reading its direct child elements and
 * matching each local name, ignoring case, against vendor, name, location, username and password,
 * keeping that child's text. A field stays null when no matching child appears, and a repeated
 * child overwrites the earlier value, so the last one wins. The setters are private, so the values
 * are fixed once construction ends.
 */
package com.altevio.component.webservice.client;

import com.altevio.component.webservice.util.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WebServiceInfoImpl implements WebServiceInfo {
  private String location;
  private String name;
  private String username;
  private String password;
  private String vendor;

  WebServiceInfoImpl(Element infoElem) {

    // A null element fails at once instead of yielding an object whose fields are all null.
    if (infoElem == null) {
      throw new NullPointerException("ServiceInfo element can't be null");
    }
    //-- the name of the element itself is not verified
    NodeList nodes = infoElem.getChildNodes();
    if (nodes != null) {
      String name = null;
      Element elem = null;
      Node node = null;
      String textValue = null;
      // Only direct children are read, so an element nested one level deeper is skipped, and text
      // and comment nodes are ignored.
      for (int i = 0; i < nodes.getLength(); i++) {
        node = nodes.item(i);
        if (node instanceof Element) {
          elem = (Element) node;
          name = elem.getLocalName();
          textValue = XMLUtils.getTextValue(elem);
          // Matching ignores case, so "UserName" and "USERNAME" both set the username; any other
          // name is ignored.
          if (name.equalsIgnoreCase("vendor")) {
            setVendor(textValue);
          }
          else if (name.equalsIgnoreCase("name")) {
            setName(textValue);
          }
          else if (name.equalsIgnoreCase("location")) {
            setLocation(textValue);
          }
          else if (name.equalsIgnoreCase("username")) {
            setUserName(textValue);
          }
          else if (name.equalsIgnoreCase("password")) {
            setPassword(textValue);
          }
        }
      }
    }
  }

  private void setLocation(String location) {
    this.location = location;
  }

  public String getLocation() {
    return location;
  }

  private void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  private void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  private void setUserName(String username) {
    this.username = username;
  }

  public String getUserName() {
    return username;
  }

  private void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getVendor() {
    return vendor;
  }
}
