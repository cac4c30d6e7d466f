/*
 * Stand-in for a web service to call: a small SOAP 1.1 server for the calculator that calc.wsdl
 * describes. It answers Divide with DivideResponse, a zero divisor with a SOAP Fault whose detail
 * holds a DivideFault, and input it can't read with a Client fault; it copies the request's SOAP
 * header entries into its response. It listens on localhost only.
 */
package calc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CalcServer implements HttpHandler {

  static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  static final String CALC_NS = "urn:calc";

  /**
   * Starts the server on localhost at the given port (0 takes a free one), path /calc.
   */
  public static HttpServer start(int port) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/calc", new CalcServer());
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("Calculator service at http://localhost:" + server.getAddress().getPort() + "/calc");
  }

  public void handle(HttpExchange exchange) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document resp = factory.newDocumentBuilder().newDocument();
      Element env = (Element) resp.appendChild(resp.createElementNS(SOAP_NS, "soapenv:Envelope"));
      Element body = resp.createElementNS(SOAP_NS, "soapenv:Body");
      int status = 200;
      try {
        Document req = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element header = child(req.getDocumentElement(), SOAP_NS, "Header");
        if (header != null) {
          env.appendChild(resp.importNode(header, true));
        }
        Element divide = child(child(req.getDocumentElement(), SOAP_NS, "Body"), CALC_NS, "Divide");
        int a = Integer.parseInt(child(divide, CALC_NS, "a").getTextContent().trim());
        int b = Integer.parseInt(child(divide, CALC_NS, "b").getTextContent().trim());
        if (b == 0) {
          status = 500;
          Element detail = fault(body, "soapenv:Server", "Division by zero");
          text(detail, "DivideFault", "cannot divide " + a + " by " + b);
        }
        else {
          Element result = (Element) body.appendChild(resp.createElementNS(CALC_NS, "calc:DivideResponse"));
          text(result, "quotient", String.valueOf(a / b));
        }
      }
      catch (Exception exc) {
        status = 500;
        fault(body, "soapenv:Client", "Unreadable request: " + exc);
      }
      env.appendChild(body);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(resp), new StreamResult(out));
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      exchange.sendResponseHeaders(status, out.size());
      OutputStream os = exchange.getResponseBody();
      out.writeTo(os);
      os.close();
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    finally {
      exchange.close();
    }
  }

  /** Adds a SOAP Fault to the body and returns its (empty) detail element. */
  private static Element fault(Element body, String code, String reason) {
    Document doc = body.getOwnerDocument();
    Element fault = (Element) body.appendChild(doc.createElementNS(SOAP_NS, "soapenv:Fault"));
    fault.appendChild(doc.createElementNS(null, "faultcode")).setTextContent(code);
    fault.appendChild(doc.createElementNS(null, "faultstring")).setTextContent(reason);
    return (Element) fault.appendChild(doc.createElementNS(null, "detail"));
  }

  private static void text(Element parent, String name, String value) {
    parent.appendChild(parent.getOwnerDocument().createElementNS(CALC_NS, "calc:" + name)).setTextContent(value);
  }

  /** The first child element with the namespace and local name, or null. */
  private static Element child(Element parent, String ns, String name) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && ns.equals(node.getNamespaceURI()) && name.equals(node.getLocalName())) {
        return (Element) node;
      }
    }
    return null;
  }
}
