package com.altevio.component.webservice.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDInclude;
import org.eclipse.xsd.XSDRedefine;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A wrapper class that provides WS-specific behaviors around an XSDSchema.
 * The WSSchema keeps a separate reference to the XSD model's xsd namespace and prefix
 * values so they don't have to be looked up every time they are needed.
 *
 */
public class WSSchema {

	/**
	 * The given schema is wrapped, not copied, so changes made here show up in the caller's model.
	 */
	WSSchema(XSDSchema xsdSchema) throws NullPointerException {
		if (xsdSchema == null) throw new NullPointerException("Source XSDSchema can't be null");
		this.xsdSchema = xsdSchema;
		commonInit();
	}
	
	WSSchema(WSSchema original) throws NullPointerException {
		if (original == null) throw new NullPointerException("Source WSSchema can't be null");
		// A deep clone, so edits to the copy leave the original model unchanged. updateElement
		// then rebuilds the DOM that createElement and commonInit read from.
		xsdSchema = (XSDSchema)(original.getXSDSchema().cloneConcreteComponent(true,false));
		xsdSchema.updateElement(true);
		commonInit();
	}
	
	WSSchema(Map schemaMap, String targetNS){
		if (schemaMap == null || targetNS == null) throw new NullPointerException("Neither schema map nor target namespace can be null");
		// TODO: WSSchema.WSSchema(Map,String) implement method
	}
	
	public String getTargetNamespace() { return xsdSchema.getTargetNamespace(); }
	
	/**
	 * The result is cached; pass refresh=true after contents change, or the map misses imports
	 * added since.
	 */
	public Map getImports(boolean refresh){
		if (importMap == null || refresh) refreshImportMap();
		return importMap;
	}
	
	public Map getImports(){
		return getImports(false);
	}
	
	public List getIncludes(boolean refresh){
		if (includeList == null || refresh) refreshIncludeList();
		return includeList;
	}
	
	public List getIncludes(){
		return getIncludes(false);
	}
	
	public List getRedefines(boolean refresh){
		if (redefList == null || refresh) refreshRedefineList();
		return redefList;
	}
	
	public List getRedefines(){
		return getRedefines(false);
	}
	
	/**
	 * Imports each namespace mapped in the source schema that this schema does not import yet. The
	 * source's own namespace points at schemaLoc, and other namespaces reuse the source import's
	 * location.
	 */
	public void copyQNameToNamespaceMappings(WSSchema schema, String schemaLoc){
		// this method doesn't carry over map entries for namespaces that are not imported anywhere in the
		// source model, so a namespace mapping for a namespace that's never imported but is used elsewhere
		// (like, say, an external schema that was provided as input) won't get copied to this model
		String schTNS = schema.getTargetNamespace();
		Map nsMapping = schema.getXSDSchema().getQNamePrefixToNamespaceMap();
		Map schImports = schema.getImports();

		Iterator entryIter = nsMapping.entrySet().iterator();
		String key = null;
		String nsuri = null;
		XSDImport srcXSDImport = null;
		Map myImports = null;
		
		while (entryIter.hasNext()){
			Map.Entry entry = (Map.Entry)entryIter.next();
			key = (String)entry.getKey();
			nsuri = (String)entry.getValue();
			
			// Refreshed on every entry because addImport may have added an import in an earlier
			// pass.
			myImports = getImports(true);
			
			if (myImports.get(nsuri) != null) continue; // got it
			else {
				if (nsuri.equals(schTNS)){
					// the namespace is the source schema's own target namespace, so import the source schema
					addImport(key, nsuri, schemaLoc);
				}
				else {
					// need the schemaLocation from the source import
					srcXSDImport = (XSDImport)schImports.get(nsuri);
					if (srcXSDImport != null){
						addImport(key, nsuri, srcXSDImport.getSchemaLocation());
					}
				}
			}
		}
	}
	
	/**
	 * Only one HeaderType is ever created here; a second call adds another complex type with the
	 * same name.
	 */
	public void addHeaderPart(Part part){
		if (part == null) return;
		
		// what kind of part is this?
		boolean elemRef = false;
		if (part.getElementName() != null) elemRef = true;
		
		// build the schema element
		Element compType = createElement(xsdNS,xsdPrefix,"complexType");
		XSDComplexTypeDefinition defn = xsdFactory.createXSDComplexTypeDefinition();
		defn.setElement(compType);
		EList contents = xsdSchema.getContents();
		contents.add(defn);
		compType.setAttribute("name","HeaderType");
		
		Element compCont = createElement(xsdNS,xsdPrefix,"complexContent");
		compType.appendChild(compCont);
		
		Element ext = createElement(xsdNS,xsdPrefix,"extension");
		String prefix = null;
		if (elemRef) {
			ext.setAttribute("base","invbase:ContentType");
			compCont.appendChild(ext);
			Element seq = createElement(xsdNS,xsdPrefix,"sequence");
			ext.appendChild(seq);
			Element elemEl = createElement(xsdNS,xsdPrefix,"element");
			QName elemName = part.getElementName();
			prefix = getQNamePrefixForNSURI(elemName.getNamespaceURI());
			// use the prefix mapped for the namespace if there is one, otherwise
			// the prefix that came with the part's QName
			prefix = ((prefix != null && prefix.length() > 0) ? prefix : elemName.getPrefix());
			prefix = (prefix) + (prefix.length() > 0 ? ":" : "");
			String refQName = prefix + elemName.getLocalPart();
			elemEl.setAttribute("ref",refQName);
			seq.appendChild(elemEl);
		}
		else {
			QName typeName = part.getTypeName();
			prefix = getQNamePrefixForNSURI(typeName.getNamespaceURI());
			prefix = (prefix != null && prefix.length() > 0 ? prefix : typeName.getPrefix());
			prefix = prefix + (prefix.length() > 0 ? ":" : "");
			String typQName = prefix + typeName.getLocalPart();
			ext.setAttribute("base",typQName);
			compCont.appendChild(ext);
		} 
		
		// Read by the request and response builders to decide whether a Header element is emitted.
		usesHeader = true;
	}
	

	public XSDSchema getXSDSchema(){ return xsdSchema; }
	
	/**
	 * Creates an element in the schema's DOM document with the given namespace URI,
	 * using the qualified name prefix:localPart.
	 * 
	 * @param nsURI
	 * @param prefix
	 * @param localPart
	 * @return the new element
	 */
	protected Element createElement(String nsURI, String prefix, String localPart){
		// The prefix is joined as given, so a null prefix gives "null:localPart".
		String name = prefix + ":" + localPart;
		return schemaDoc.createElementNS(nsURI,name);
	}
	
	protected Element createElement(QName qname){
		return createElement(qname.getNamespaceURI(), qname.getPrefix(), qname.getLocalPart());
	}
	
	/**
	 * Returns the first prefix for the specified namespace URI, or null if no prefix is mapped.
	 * If multiple prefixes are mapped, then the first one in the Map.entrySet order is returned;
	 * if a particular prefix needs to be specified (because it is used in the model), then the
	 * model itself should be searched instead.
	 * 
	 * @param nsuri
	 * @return the mapped prefix, or null
	 */
	protected String getQNamePrefixForNSURI(String nsuri){
		String prefix = null;
		Map myNsMapping = xsdSchema.getQNamePrefixToNamespaceMap();
		Iterator iter = myNsMapping.entrySet().iterator();
		Map.Entry pair = null;
		
		while (iter.hasNext()){
			pair = (Map.Entry)iter.next();
			// Entries are compared by value, so a null namespace value throws
			// NullPointerException.
			if (((String)pair.getValue()).equals(nsuri)){
				prefix = (String)pair.getKey();
				break;
			}
		}
		
		return prefix;
	}
	
	// maps the prefix to the namespace and adds an import placed right after the last
	// include, import or redefine in the schema contents
	protected void addImport(String prefix, String nsuri, String schemaLoc) {
		Map myNsMapping = xsdSchema.getQNamePrefixToNamespaceMap();
		EList contents = xsdSchema.getContents();
		// Returns -1 when there are no directives, so the import then goes to position 0.
		int lastIncImpRedIndex = findLastIncImpRedIndex();
		XSDImport xsdImport = xsdFactory.createXSDImport();
		// An existing mapping for the same prefix is replaced.
		myNsMapping.put(prefix,nsuri);
		xsdImport.setNamespace(nsuri);
		xsdImport.setSchemaLocation(schemaLoc);
		contents.add(xsdImport);
		lastIncImpRedIndex++;
		// The import is appended, then moved to just after the last directive, because XSD
		// requires imports ahead of other declarations.
		contents.move(lastIncImpRedIndex, xsdImport);
		xsdSchema.updateElement(true);
	}
	private void refreshImportMap(){
		importMap = new LinkedHashMap();
		XSDImport xsdImport = null;
		
		List contents = xsdSchema.getContents();
	
		XSDSchemaContent content = null;
		Iterator iter = contents.iterator();
		while (iter.hasNext()){
			content = (XSDSchemaContent)iter.next();
			if (content instanceof XSDImport){
				xsdImport = (XSDImport)content;
				// Keyed by namespace, so a second import of the same namespace replaces the first
				// in the map.
				importMap.put(xsdImport.getNamespace(), xsdImport);
			}
		}
	}
	
	private void refreshIncludeList(){
		includeList = new ArrayList();
		XSDInclude xsdInclude = null;
		
		List contents = xsdSchema.getContents();
		
		XSDSchemaContent content = null;
		Iterator iter = contents.iterator();
		while (iter.hasNext()){
			content = (XSDSchemaContent)iter.next();
			if (content instanceof XSDInclude){
				xsdInclude = (XSDInclude)content;
				includeList.add(xsdInclude);
			}
		}
	}
	
	private void refreshRedefineList(){
		redefList = new ArrayList();
		XSDRedefine xsdRedefine = null;
		
		List contents = xsdSchema.getContents();
		
		XSDSchemaContent content = null;
		Iterator iter = contents.iterator();
		while (iter.hasNext()){
			content = (XSDSchemaContent)iter.next();
			if (content instanceof XSDRedefine) {
				xsdRedefine = (XSDRedefine)content;
				redefList.add(xsdRedefine);
			}
		}
		
	}
	
	private int findLastIncImpRedIndex(){
		EList contents = xsdSchema.getContents();
		int lastIndex = -1;
		XSDSchemaContent content = null;
		for (int i = 0; i < contents.size(); i++){
			content = (XSDSchemaContent)contents.get(i);
			// include, redefine and import must come first in a schema; remember the
			// index of the last one found
			if (content instanceof XSDRedefine || content instanceof XSDInclude || content instanceof XSDImport){
				lastIndex = i;
			}
		}
		
		return lastIndex;
	}
	
	/**
	 * Caches the DOM document and the XSD namespace and prefix that every createElement call uses.
	 */
	private void commonInit(){
		Element elem = xsdSchema.getElement();
		schemaDoc = elem.getOwnerDocument();
		xsdNS = xsdSchema.getSchemaForSchemaNamespace();
		xsdPrefix = xsdSchema.getSchemaForSchemaQNamePrefix();
		usesHeader = false;
	}
	
	protected XSDSchema xsdSchema;
	protected Map schemaMap;
	protected Map importMap;
	protected List includeList;
	protected List redefList;
	private Document schemaDoc;
	protected XSDFactory xsdFactory = XSDFactory.eINSTANCE;
	protected String xsdNS;
	protected String xsdPrefix;
	protected boolean usesHeader;
}
