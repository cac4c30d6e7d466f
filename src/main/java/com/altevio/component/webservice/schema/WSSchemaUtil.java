package com.altevio.component.webservice.schema;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.extensions.schema.Schema;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDInclude;
import org.eclipse.xsd.XSDRedefine;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSchemaDirective;
import org.eclipse.xsd.util.XSDConstants;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class WSSchemaUtil {

	private WSSchemaUtil() {
		//prevents direct instantiation 
	}
	
	/**
	 * Creates and returns a <code>XSDSchema</code> instance that is built on
	 * the schema element of the source <code>Schema</code> instance provided.
	 * The schema location is taken from the document base URI, a missing target
	 * namespace is taken from the document element, and namespace prefix
	 * declarations of the document element that are missing on the schema
	 * element are added to it.
	 *  
	 * @param wsdlSchema The <code>Schema</code> instance from which
	 * to build the XSDSchema.
	 * @param copyImpIncRed Currently not used.
	 * @return The XSDSchema built from the source <code>Schema</code>.
	 */
	public static XSDSchema wsdlSchemaToXSDSchema(Schema wsdlSchema, boolean copyImpIncRed) {
		if(wsdlSchema == null) {
			throw new NullPointerException("Source WSDL Schema instance cannot be null");
		}
		
		Element schElem = wsdlSchema.getElement();
		// If schElem is not an XSD schema element, createXSDSchema returns null, and the next line
		// then throws NullPointerException.
		XSDSchema xsdSchema = createXSDSchema(schElem);
		
		if(wsdlSchema.getDocumentBaseURI() != null) {
			xsdSchema.setSchemaLocation(wsdlSchema.getDocumentBaseURI());
		}
		
		// A targetNamespace is taken from the enclosing document element (for example, WSDL
		// definitions) only when the schema declares none of its own.
		if(xsdSchema.getTargetNamespace() == null) {
			Element docElem = schElem.getOwnerDocument().getDocumentElement();
			if(docElem != schElem) {
				String tns = docElem.getAttributeNS(null, "targetNamespace");
				if(tns != null && tns.length() > 0) {
					xsdSchema.setTargetNamespace(tns);
				}
			}
		}

		// This step changes the DOM element in place, after the XSDSchema has been bound to it.
		Element docElem = schElem.getOwnerDocument().getDocumentElement();
		NamedNodeMap docAttrs = docElem.getAttributes();
		NamedNodeMap schAttrs = schElem.getAttributes();

		// copy prefixed namespace declarations of the document element
		// onto the schema element where they are missing
		if(docAttrs != null && schAttrs != null) {
			Attr attr = null;
			for(int i = 0; i < docAttrs.getLength(); i++) {
				attr = (Attr)docAttrs.item(i);
				String name = attr.getName();
				if(name != null && name.startsWith("xmlns")) {
					int index = name.indexOf(":");
					// Only prefixed declarations such as "xmlns:tns" are copied. A bare default
					// "xmlns" has no colon and is skipped.
					if(index >= 0) {
						Attr schAttr = (Attr)schAttrs.getNamedItem(name);
						if(schAttr == null) {
							schElem.setAttribute(name, attr.getValue());
						}
					}
				}
			}
		}
	
		return xsdSchema;
	}
	
	/**
	 * Creates an <code>XSDSchema</code> instance that is built from
	 * the passed-in <code>org.w3c.dom.Element</code> instance, which
	 * must correspond to a schema element.
	 * @param element The source <code>Element</code> instance from which
	 * to build the XSDSchema.  This must correspond to a schema element.
	 * @return The XSDSchema built from the source <code>Element</code>, 
	 * or <code>null</code> if <code>element</code> is not a schema element.
	 */
	public static XSDSchema createXSDSchema(Element element) {
	      registerResourceFactory();
	      // getLocalName returns null for DOM Level 1 nodes, which would throw
	      // NullPointerException here.
	      if (element.getLocalName().equals("schema"))
	      {
	         if (XSDConstants.isSchemaForSchemaNamespace(element.getNamespaceURI()))
	         {
	            XSDSchema xsdSchema = XSDFactory.eINSTANCE.createXSDSchema();
	            xsdSchema.setElement(element);
	            return xsdSchema;
	         }
	      }
	      return null;
	   }

	/**
	 * Cleans up the include, import and redefine elements that are found
	 * in the <code>WSSchema</code> instance being passed in.
	 * @param wsSchema The <code>WSSchema</code> instance needing cleansing.
	 * @param extMap Maps namespaces to schema locations for imports without one.
	 */
	public static void cleanImpInclRedef(WSSchema wsSchema, Map extMap) {
		if(wsSchema == null) {
			throw new NullPointerException("cleanImpInclRedef:  Null Schema");
		}
		cleanImports(wsSchema, extMap);
		cleanInclRedef(wsSchema);
	}
	
	/**
	 * Retrieves a list of all contents of the given <code>XSDSchema</code> which
	 * identify imports/includes/redefines for that schema.
	 * @param schema The schema instance from which to determine if there are any
	 * imports/includes/redefines present.
	 * @return A <code>List</code> of <code>XSDSchemaContent</code> instances, if 
	 * there are any imports/includes/redefines.  Otherwise, the <code>List</code> 
	 * will be empty.
	 */
	public static List getImpInclRedef(XSDSchema schema) {
		if(schema == null) {
			throw new NullPointerException("getImpInclRedef:  null schema");
		}
		List list = new ArrayList();
		Iterator contents = schema.getContents().iterator();
		while(contents.hasNext()) {
			XSDSchemaContent content =(XSDSchemaContent)contents.next();
			if(content instanceof XSDSchemaDirective) {
				XSDSchemaDirective directive = (XSDSchemaDirective)content;
				if(directive instanceof XSDImport ||
				   directive instanceof XSDInclude ||
				   directive instanceof XSDRedefine) {
					list.add(directive);
				   }
			}
		}
		return list;
	}
	
	/**
	 * Maps the schema locations of all directives of the schema, followed
	 * recursively, to their kind and level.
	 * @return The map, or <code>null</code> if there are no directives.
	 */
	public static HashMap hasImpInclRedef(XSDSchema schema) {
		if(null == schema) {
			throw new NullPointerException("hasImpInclRedef called with null schema");
		}
		// A LinkedHashMap keeps the directives in the order they were found. A location reached
		// twice keeps its first position but takes the kind and level from the last visit.
		HashMap hash = new LinkedHashMap();
		mapImpInclRedef(schema, hash, 0);
		// Callers must handle null, not an empty map.
		if(hash.size() == 0) 
			return null;
		return hash;
	}

	/**
	 * Maps the schema locations of the directives of all schemas in the
	 * resource set of the given schema, followed recursively, to their kind.
	 * @return The map, or <code>null</code> if there are no directives.
	 */
	public static HashMap hasImpInclRedef2(XSDSchema schema) {
		if(null == schema) {
			throw new IllegalArgumentException("hasImpInclRedef2 called with null schema");
		}
		HashMap hash = new HashMap();
		
		Resource currentResource = schema.eResource();
		// This throws NullPointerException if the schema is not attached to a resource in a
		// resource set.
		ResourceSet resourceSet = currentResource.getResourceSet();

		Iterator resources = resourceSet.getResources().iterator();
		while (resources.hasNext())
		{
			Resource resource = (Resource) resources.next();
			if (resource instanceof XSDResourceImpl)
			{
				XSDResourceImpl xsdResource = (XSDResourceImpl) resource;
				
				XSDSchema otherSchema = xsdResource.getSchema();
				Iterator contents = otherSchema.getContents().iterator();

				while(contents.hasNext()) {
					XSDSchemaContent content =(XSDSchemaContent)contents.next();
					if(content instanceof XSDSchemaDirective) {
						XSDSchemaDirective schemaDirective = (XSDSchemaDirective)content;
						String type = null;
						
						if(content instanceof XSDImport)
							type = "XSDImport";
						else if(content instanceof XSDInclude)
							type = "XSDInclude";
						else if(content instanceof XSDRedefine)
							type = "XSDRedefine";
						else
							type = "unknown";

						// A "-unresolved" suffix is added, for example giving
						// "XSDInclude-unresolved".
						if(schemaDirective.getResolvedSchema() == null)
							type = type + "-unresolved";
						
						hash.put(schemaDirective.getSchemaLocation(), type);
						XSDSchema nextSchema = schemaDirective.getResolvedSchema();
						if(null != nextSchema)
							mapImpInclRedef(nextSchema, hash, 1);
					}
				}
			}
		}

		if(hash.size() == 0) 
			return null;
		return hash;
	}
	
	/**
	 * Puts the schema location of each directive of the schema into the map,
	 * with its kind and level, and recurses into resolved schemas.
	 */
	public static void mapImpInclRedef(XSDSchema schema, HashMap hash, int level) {
		Iterator schemaContents = schema.getContents().iterator();
		while(schemaContents.hasNext()) {
			XSDSchemaContent schemaContent =(XSDSchemaContent)schemaContents.next();
			if(schemaContent instanceof XSDSchemaDirective) {
				XSDSchemaDirective schemaDirective = (XSDSchemaDirective)schemaContent;
				String type = null;
				if(schemaContent instanceof XSDImport)
					type = "XSDImport-level" + level;
				else if(schemaContent instanceof XSDInclude)
					type = "XSDInclude-level" + level;
				else if(schemaContent instanceof XSDRedefine)
					type = "XSDRedefine-level" + level;
				else
					type = "unknown-level" + level;
				if(schemaDirective.getResolvedSchema() == null)
					type = type + "-unresolved";
				// The kind is recorded with its depth, for example "XSDInclude-level2-unresolved".
				// A location already in the map is not followed again, so schemas that reach each
				// other end the recursion.
				boolean seen = hash.containsKey(schemaDirective.getSchemaLocation());
				hash.put(schemaDirective.getSchemaLocation(), type);
				XSDSchema nextSchema = schemaDirective.getResolvedSchema();
				if(null != nextSchema && !seen)
					mapImpInclRedef(nextSchema, hash, level+1);
			}
		}
	}
	
	/**
	 * Cleans up the import elements by adjusting their schemaLocation
	 * attributes to a format suitable for use outside of a Web Service.
	 * @param wsSchema The <code>WSSchema</code> instance needing cleansing.
	 * @param extMap Maps namespaces to schema locations for imports without one.
	 */
	public static void cleanImports(WSSchema wsSchema, Map extMap) {
		if(wsSchema == null) {
			throw new NullPointerException("cleanImpInclRedef:  Null Schema");
		}
		
		Map importMap = wsSchema.getImports(true);
		String docBase = wsSchema.getXSDSchema().getSchemaLocation();
		
		String ns = null;
		XSDImport imp = null;
		String loc = null;
		Iterator keyIter = importMap.keySet().iterator();
		while(keyIter.hasNext()) {
			ns = (String)keyIter.next();
			imp = (XSDImport)importMap.get(ns);
			loc = imp.getSchemaLocation();
			// A blank location is filled only from extMap. If extMap has no entry for the
			// namespace, the import is left unchanged.
			if(loc == null || loc.trim().equals("")) {
				if(extMap != null) {
					String filename = (String)extMap.get(ns);
					if(filename != null) {
						imp.setSchemaLocation(filename);
					}
				}
			}
			else {
				imp.setSchemaLocation(fixSchemaLocation(docBase, loc));				
			}
		}
	}

	/**
	 * Cleans up the include and redefine elements by adjusting the 
	 * schemaLocation attributes to a format suitable for use outside
	 * of a Web Service.
	 * @param wsSchema The <code>WSSchema</code> instance needing
	 * cleansing.
	 */
	public static void cleanInclRedef(WSSchema wsSchema) {
		if(wsSchema == null) {
			throw new NullPointerException("cleanImpInclRedef:  Null Schema");
		}
		String docBase = wsSchema.getXSDSchema().getSchemaLocation();
		List irList = new ArrayList();
		List tmpList = wsSchema.getIncludes(true);
		if(tmpList.size() > 0) {
			irList.addAll(tmpList);
		}
		tmpList = wsSchema.getRedefines(true);
		if(tmpList.size() > 0) {
			irList.addAll(tmpList);
		}
		
		XSDSchemaDirective dir = null;
		String loc = null;
		Iterator irIter = irList.iterator();
		while(irIter.hasNext()) {
			dir = (XSDSchemaDirective)irIter.next();
			loc = dir.getSchemaLocation();
			// A null location would throw NullPointerException in fixSchemaLocation.
			dir.setSchemaLocation(fixSchemaLocation(docBase, loc));
		}
	}
	

	/**
	 * Resolves the schema location against the "docBase" URL.  The location is
	 * returned unchanged if there is no docBase, if it is an existing file while
	 * docBase is a file URL, or if it can't be resolved.
	 */
	private static String fixSchemaLocation(String docBase, String loc) {
		String newSchemaLocation = loc;
		if(docBase != null) {
			// String.matches must match the entire string, so this pattern matches only a bare
			// scheme such as "http:". Nearly every location, absolute URLs included, therefore
			// goes on to be resolved.
			if(!loc.matches("^[a-zA-Z]+:")) {
				if(docBase.toLowerCase().startsWith("file:")) {
					File testNoDocBase = new File(loc); 
					// An existing path is tested relative to the process working directory, not to
					// docBase.
					if(testNoDocBase.exists()) {
						return newSchemaLocation;
					}
				}
				try {
					URL docBaseURL = new URL(docBase);
					// A relative location is resolved against docBase: "file:/a/b.wsdl" with
					// "c.xsd" gives "file:/a/c.xsd".
					URL fullURL = new URL(docBaseURL, loc);
					newSchemaLocation = fullURL.toExternalForm();
				}
				catch(Exception exc) {
					// silently absorb and return loc
				}
			}
		}
		return newSchemaLocation;
	}
    
	/**
	 * Registers the XSD resource factory for the "xsd" extension if none is registered yet.
	 */
    private static void registerResourceFactory() {
        Map factMap = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap() ;
        if(!factMap.containsKey("xsd"))
        {
           Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
        }
    }
}
