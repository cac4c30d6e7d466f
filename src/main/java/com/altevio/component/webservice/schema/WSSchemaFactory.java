package com.altevio.component.webservice.schema;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.extensions.schema.Schema;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;

/**
 * Every instance shares the static template and package-location caches, so the first instance to
 * load a template fixes it for all later instances in the class loader.
 */
public class WSSchemaFactory {

	private static String packageLocation;
	private static WSRequestSchema masterRequestTemplate; 
	private static WSResponseSchema masterResponseTemplate;
	
	/**
	 * Instances hold no state of their own; getInstance is the only way to get one.
	 */
	private WSSchemaFactory() {/** prevent direct instantiation */}
	
	/**
	 * Returns an instance that can be used to create an arbitrary WSSchema 
	 * as well as WSRequestSchema, and WSResponseSchema objects that are built
	 * from templates.
	 */
	public static WSSchemaFactory getInstance() {
		return new WSSchemaFactory();
	}
	
	/**
	 * Constructs a WSSchema instance from the <code>Schema</code> instance that
	 * is passed in.
	 * @param schema A <code>Schema</code> instance.
	 * @return A WSSchema instance built from the source <code>Schema</code>,
	 * or <code>null</code> if no XSDSchema could be built from it.
	 */
	public WSSchema getWSSchema(Schema schema) {
		// The second argument is false, and wsdlSchemaToXSDSchema does not read it.
		XSDSchema xsdSchema = WSSchemaUtil.wsdlSchemaToXSDSchema(schema, false);
		return xsdSchema != null ? new WSSchema(xsdSchema) : null;
	}
	
	/**
	 * Retrieves a request schema based on the template contained in the classpath 
	 * within this package.
	 * 
	 * @return A WSRequestSchema instance.
	 */
	public WSRequestSchema getRequestSchemaTemplate() {
		// The template is parsed once and cached. Callers always get a new WSRequestSchema built
		// from the cached master, not the master itself.
		if(masterRequestTemplate == null) {
			String reqTemplate = getPackageLocation() + "/" + "requestTemplate.xsd";
			ClassLoader loader = getClass().getClassLoader();
			URL reqURL = loader.getResource(reqTemplate);
			// If requestTemplate.xsd is not on the classpath, the master stays null and the lookup
			// is retried on every call. The return below then passes null to the constructor.
			if(reqURL != null) {
				XSDSchema xsdReq = parseSchema(reqURL.toString());
				masterRequestTemplate = new WSRequestSchema(xsdReq);
			}
		}
		// The constructor is given the master each time so that callers can change their copy
		// without changing the shared template.
		return new WSRequestSchema(masterRequestTemplate);
	}
	
	/**
	 * Retrieves a response schema based on the template contained in the classpath 
	 * within this package.
	 * 
	 * @return A WSResponseSchema instance.
	 */
	public WSResponseSchema getResponseSchemaTemplate() {
		// This is cached and retried the same way as the request template. If responseTemplate.xsd
		// is missing, null reaches the constructor below.
		if(masterResponseTemplate == null) {
			String respTemplate = getPackageLocation() + "/" + "responseTemplate.xsd";
			ClassLoader loader = getClass().getClassLoader();
			URL resURL = loader.getResource(respTemplate);
			if(resURL != null) {
				XSDSchema xsdResp = parseSchema(resURL.toString());
				masterResponseTemplate = new WSResponseSchema(xsdResp);
			}
		}
		return new WSResponseSchema(masterResponseTemplate);
	}


	/**
	 * Parses an XSDSchema from the given URL String. 
	 */
	private XSDSchema parseSchema(String uri) {
		XSDSchema xsdSchema = null;
		
		// Registering the "xsd" extension in the global EMF registry lets getResource below choose
		// the XSD resource factory for a ".xsd" URI. It is added only when no factory is
		// registered yet, so an existing registration is kept.
		Map factMap = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap() ;
		if(!factMap.containsKey("xsd")) {
			Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
		}
		ResourceSet resourceSet = new ResourceSetImpl();
		// Passing true as the second argument makes EMF load the resource at once. This cast
		// assumes the XSD factory was chosen.
		XSDResourceImpl xsdSchemaResource = 
			(XSDResourceImpl)resourceSet.getResource(URI.createURI(uri), true);				
		// The result comes from the first XSD resource in the set, not from the variable returned
		// by getResource. If no resource matches, null is returned.
		Iterator resources = resourceSet.getResources().iterator();
		while(resources.hasNext()) {
			Resource resource = (Resource)resources.next();
			if(resource instanceof XSDResourceImpl) {
				XSDResourceImpl xsdResource = (XSDResourceImpl)resource;
				xsdSchema = xsdResource.getSchema();
				break;
			}
		}
		return xsdSchema;
	}

    
    /* private helper methods */
    
    /**
     * <Prolog>
     * <br><b>Description</b>:
     * Returns the class path location of this class's package.
     * <br><b>Arguments</b>:
     * none
     * <br><b>Returns</b>:
     * String -- the package name with '/' as separator
     * </Prolog>
     */
    private String getPackageLocation()
    {
    	if(packageLocation == null) {
    	    Class clazz = getClass();
    	    // The example package "a.b.c" becomes "a/b/c", which is the form
    	    // ClassLoader.getResource expects.
    	    packageLocation = clazz.getPackage().getName().replace('.','/');
    	}
	    return packageLocation;
    }
    
}
