package com.altevio.component.webservice.util;

import com.altevio.component.webservice.exception.WebServiceException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.wsdl.extensions.schema.Schema;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.xsd.XSDConcreteComponent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM parsing and printing helpers.
 */
public class XMLUtils {

	private XMLUtils() {
		// prevents direct instantiation
	}

	/**
	 * Parses the XML text into a namespace aware DOM document.
	 * @throws WebServiceException if the text is not well-formed XML
	 */
	public static Document parseString(String xml) throws WebServiceException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, getLocalName and getElementsByTagNameNS on the result
			// find nothing, and callers match elements by namespace.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception exc) {
			// Every failure here becomes a WebServiceException that keeps the cause, including
			// badly formed text and a null string.
			throw new WebServiceException(exc.getMessage(), exc);
		}
	}

	/**
	 * Returns the text content of the element.
	 */
	public static String getTextValue(Element elem) {
		return elem.getTextContent();
	}

	/**
	 * Writes the node as XML to the writer, which is flushed but left open.
	 */
	public static void print(Node node, Writer writer) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// A transformer made without a stylesheet copies the node as it is.
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		writer.flush();
	}

	/**
	 * Writes the element as UTF-8 XML to the stream, and closes the stream.
	 */
	public static void print(Element elem, OutputStream stream) throws Exception {
		// The writer fixes the encoding. Closing it in finally also closes the stream, even when
		// printing fails.
		Writer writer = new OutputStreamWriter(stream, "UTF-8");
		try {
			print(elem, writer);
		}
		finally {
			writer.close();
		}
	}

	/**
	 * Writes the schema element of a WSDL schema to the stream, and closes the stream.
	 */
	public static void print(Schema schema, OutputStream stream) throws Exception {
		print(schema.getElement(), stream);
	}

	/**
	 * Writes the DOM element of the XSD component, brought up to date with the model, to the stream,
	 * and closes the stream.
	 */
	public static void print(XSDConcreteComponent comp, OutputStream stream) throws Exception {
		// This brings the DOM element up to date with the XSD model, so edits made through the
		// model appear in the output.
		comp.updateElement();
		print(comp.getElement(), stream);
	}
}
