package com.altevio.component.webservice.wsdl;

import com.altevio.component.webservice.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.wsdl.Definition;

import org.apache.axis.wsdl.gen.Parser;

/**
 * A factory class to obtain new or existing WSDLModel for supplied WSDL url or
 * file path. Parsed models are cached in a map shared by all instances.
 */

public class WSDLModelFactory {

	// private constructor
	private WSDLModelFactory() {
		// The cache is static and created lazily by the first instance, under the class lock that
		// getInstance holds, so all factories share parsed models for the life of the class.
		if (wsdlMap == null)
			wsdlMap = Collections.synchronizedMap(new HashMap());
		logger = Utils.getLogger();
	}

	/**
	 * Obtain a new instance of WSDLModelFactory.
	 * 
	 * @return an instance of this class.
	 */
	public static synchronized WSDLModelFactory getInstance() {
		// Each call builds a new factory, so synchronized parseWSDL only locks that instance; the
		// synchronized map keeps single operations consistent, but two factories can parse the
		// same WSDL at once.
		return new WSDLModelFactory();
	}

	/**
	 * Set timeout (in seconds) for parse operation.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns a new or existing wsdlModel for given WSDL url or file path.
	 * 
	 * @param wsdl
	 *            the url or filepath of WSDL to be parsed.
	 * @return a wsdlModel for given WSDL url or file path.
	 */
	public synchronized WSDLModel parseWSDL(String wsdl)
			throws WSDLModelException {
		WSDLModel wsdlModel;
		// The cache key is the exact string given, so a URL and an equivalent file path are parsed
		// separately; cached models ignore the current timeout.
		if (wsdlMap.containsKey(wsdl))
			wsdlModel = (WSDLModel) wsdlMap.get(wsdl);

		else {
			try {
				// proceed with parse
				wsdlModel = parse(wsdl);
				logger.finer("successfully parsed " + wsdl);

				// make new entry on the map
				wsdlMap.put(wsdl, wsdlModel);
			} catch (Exception excp) {
				String message = excp.getMessage();

				logger.severe(excp.getMessage());
				// Failed parses are not cached, so the next call retries.
				throw new WSDLModelException("Failed to parse document "
						+ wsdl + ".\n" + "Reason:  "
						+ (message == null ? "(unknown)" : message), excp);
			}
		}
		return wsdlModel;
	}

	/**
	 * Perform WSDL Parser to parse a given WSDL url or file path.
	 * 
	 * @param wsdl
	 *            the url or filepath of the WSDL.
	 * @return a WSDLModel object.
	 */
	private WSDLModel parse(String wsdl) throws Exception {
		Parser wsdlParser = new Parser();

		wsdlParser.setImports(true);

		// Timeout is stored in seconds and the parser expects milliseconds; a never-set timeout
		// stays 0.
		wsdlParser.setTimeout(timeout * 1000L);
		wsdlParser.run(wsdl);

		Definition definition = wsdlParser.getCurrentDefinition();
		return new WSDLModel(definition, wsdlParser);
	}

	private static Map wsdlMap = null;
	private static String IMPORT_DOC = "javax.wsdl.importDocuments";
	private Logger logger;
	private int timeout;

}
