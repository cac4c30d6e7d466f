/*
 * Builds the request half of an operation's XSD as complex types for message parts, followed by a
 * Request element that refers to them. Parts are added through addParameterTypeParts or
 * addParameterType, and headers through the inherited addHeaderPart. Each call appends a complex
 * type to the schema contents and records usesParameter, usesHeader or the highest part number.
 * buildRequestDefinition must run last, because it reads that state to choose which Header and
 * Parameter elements the Request lists.
 */
package com.altevio.component.webservice.schema;

import java.util.List;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDForm;
import org.eclipse.xsd.XSDSchema;
import org.w3c.dom.Element;

public class WSRequestSchema extends WSSchema {
	
	WSRequestSchema(XSDSchema reqSchema) {
		super(reqSchema);
		init();
	}

	/**
	 * The parent clones the source schema, and init then resets the parameter state, so the copy
	 * starts with no parameters recorded.
	 */
	WSRequestSchema(WSRequestSchema original) throws NullPointerException {
		super(original);
		init();
	}

	public void addParameterTypeParts(List parts) {
		if (parts == null) return;
		
		// Several parts are numbered from 0, giving ParameterType0, ParameterType1 and so on. A
		// single part stays unnumbered as ParameterType, matching the lone Parameter element. An
		// empty list adds nothing.
		if (parts.size() > 1){
			for (int i = 0; i < parts.size(); i++){
				addParameterTypePart((Part)parts.get(i),i);
			}		
		}
		else if (parts.size() == 1) {
			addParameterType((Part)parts.get(0));
		}
	}
	
	public void addParameterType(Part part){
		addParameterTypePart(part,-1);
	}
	
	public void addParameterTypePart(Part part, int seqnum){
		// what kind of part is this?
		boolean elemRef = false;
		if (part.getElementName() != null) elemRef = true;
		
		// build the schema element
		Element compType = createElement(xsdNS,xsdPrefix,"complexType");
		XSDComplexTypeDefinition defn = xsdFactory.createXSDComplexTypeDefinition();
		defn.setElement(compType);
		EList contents = xsdSchema.getContents();
		contents.add(defn);
		// A seqnum of -1, as passed by addParameterType, leaves the name bare, while a seqnum of 2
		// gives ParameterType2.
		compType.setAttribute("name","ParameterType"+(seqnum>=0?String.valueOf(seqnum):""));
		
		Element compCont = createElement(xsdNS,xsdPrefix,"complexContent");
		compType.appendChild(compCont);
		
		Element ext = createElement(xsdNS,xsdPrefix,"extension");
		String prefix = null;
		// An element part yields a type that extends invbase:ContentType with one ref to that
		// element. A type part yields a type that extends the part's own type directly and adds no
		// content.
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
			prefix = (prefix != null && prefix.length() > 0 ? prefix : elemName.getPrefix());
			// Example: a namespace mapped to tns gives tns:Order. With no mapping and an empty
			// QName prefix, the name stays unprefixed as Order.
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
		
		// Only the highest number is kept, so parts may arrive in any order. The -1 from
		// addParameterType never raises it.
		if (seqnum > maxParmSeqNum) maxParmSeqNum = seqnum;
		usesParameter = true;
	}

	/**
	 * Call after all addParameterType and addHeaderPart calls, because it reads usesHeader,
	 * usesParameter and maxParmSeqNum.
	 */
	public void buildRequestDefinition(){
		Element elem = createElement(xsdNS,xsdPrefix,"element");
		XSDElementDeclaration reqElem = xsdFactory.createXSDElementDeclaration();
		reqElem.setElement(elem);
		EList contents = xsdSchema.getContents();
		contents.add(reqElem);
		elem.setAttribute("name","Request");
		
		Element compType = createElement(xsdNS,xsdPrefix,"complexType");
		elem.appendChild(compType);
		
		Element compCont = createElement(xsdNS,xsdPrefix,"complexContent");
		compType.appendChild(compCont);
		
		Element restrict = createElement(xsdNS,xsdPrefix,"restriction");
		restrict.setAttribute("base","invreq:RequestType"); // invoke operation request base class
		compCont.appendChild(restrict);
		
		Element seq = createElement(xsdNS,xsdPrefix,"sequence");
		restrict.appendChild(seq);
		
		Element elemEl = createElement(xsdNS,xsdPrefix,"element");
		elemEl.setAttribute("name","ServiceInfo");
		elemEl.setAttribute("type","invbase:ServiceInfoType");
		elemEl.setAttribute("minOccurs","0");
		seq.appendChild(elemEl);
		
		if (usesHeader){
			elemEl = createElement(xsdNS,xsdPrefix,"element");
			elemEl.setAttribute("name","Header");
			elemEl.setAttribute("type","wsreq:HeaderType");
			seq.appendChild(elemEl);
		}
		
		// A single part leaves maxParmSeqNum at -1 and gets one unnumbered Parameter. With three
		// parts it is 2, so Parameter0 to Parameter2 are emitted. With no part, neither
		// branch emits one.
		if (usesParameter && maxParmSeqNum < 1) {
			elemEl = createElement(xsdNS,xsdPrefix,"element");
			elemEl.setAttribute("name","Parameter");
			elemEl.setAttribute("type","wsreq:ParameterType");
			seq.appendChild(elemEl);
		}
		else {
			// Parameter i is typed wsreq:ParameterTypei, which pairs it with the complex type
			// built for the same seqnum.
			for (int i = 0; i <= maxParmSeqNum;i++){
				elemEl = createElement(xsdNS,xsdPrefix,"element");
				elemEl.setAttribute("name","Parameter"+i);
				elemEl.setAttribute("type","wsreq:ParameterType"+i);
				seq.appendChild(elemEl);
			}
		}
		
	}
	
	
	private void init() {
		xsdSchema.setElementFormDefault(XSDForm.QUALIFIED_LITERAL);
		xsdSchema.setAttributeFormDefault(XSDForm.UNQUALIFIED_LITERAL);
		// A value of -1 means that no numbered part exists yet.
		maxParmSeqNum = -1;
		usesParameter = false;
	}

	private int maxParmSeqNum;
	private boolean usesParameter;
	
}
