/*
 * Builds the response half of an operation's XSD. addResultType turns the output message and each
 * fault message into alternatives of a ResultType complex type. buildResponseDefinition adds a
 * Response element whose Result has that type. ResultType gets a Header only if addHeaderPart ran
 * before addResultType, because usesHeader is read there.
 */
package com.altevio.component.webservice.schema;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Fault;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDForm;
import org.eclipse.xsd.XSDSchema;
import org.w3c.dom.Element;

public class WSResponseSchema extends WSSchema {

	WSResponseSchema(XSDSchema respSchema) {
		super(respSchema);
		init();
	}
	
	/**
	 * The parent clones the source schema and resets usesHeader, and init reapplies the form
	 * defaults to the copy.
	 */
	WSResponseSchema(WSResponseSchema original) throws NullPointerException {
		super(original);
		init();
	}

	public void addResultType(Operation oper){

		// build the schema element
		Element compType = createElement(xsdNS,xsdPrefix,"complexType");
		XSDComplexTypeDefinition defn = xsdFactory.createXSDComplexTypeDefinition();
		defn.setElement(compType);
		EList contents = xsdSchema.getContents();
		contents.add(defn);
		compType.setAttribute("name","ResultType");
		
		Element compCont = createElement(xsdNS,xsdPrefix,"complexContent");
		compType.appendChild(compCont);
		
		Element ext = createElement(xsdNS,xsdPrefix,"extension");
		// This is null when the operation or its output is missing. In that case, as with an
		// output of no parts, ResultType stays an empty extension and faults are never examined.
		List partslist = getOutputParts(oper);
		ext.setAttribute("base","invbase:ContentType");
		compCont.appendChild(ext);
		if (partslist != null && partslist.size() > 0){
			Element seq = createElement(xsdNS,xsdPrefix,"sequence");
			ext.appendChild(seq);
			
			if (usesHeader){
				Element hdrEl = createElement(xsdNS,xsdPrefix,"element");
				hdrEl.setAttribute("name","Header");
				hdrEl.setAttribute("type","wsresp:HeaderType");
				seq.appendChild(hdrEl);
			}

			// The choice lets a result hold either the output parts or the parts of one fault, and
			// the output sequence is its first branch.
			Element choice1 = createElement(xsdNS,xsdPrefix,"choice");
			seq.appendChild(choice1);
			
			Element seq2 = createPartsSequence(partslist);
			choice1.appendChild(seq2);
			
			Map faultMap = oper.getFaults();
			// Fault branches follow the iteration order of the map that getFaults returns.
			Iterator faultIter = faultMap.values().iterator();
			Fault fault = null;
			while (faultIter.hasNext()){
				fault = (Fault)faultIter.next();
				partslist = getFaultParts(fault);
				seq2 = createPartsSequence(partslist);
				choice1.appendChild(seq2);
			}
		}
	}
	
	/**
	 * Reads no state, so its result does not depend on earlier calls. ServiceInfo and
	 * ComponentInfo are optional, and Result is required.
	 */
	public void buildResponseDefinition(){
		Element elem = createElement(xsdNS,xsdPrefix,"element");
		XSDElementDeclaration respElem = xsdFactory.createXSDElementDeclaration();
		respElem.setElement(elem);
		EList contents = xsdSchema.getContents();
		contents.add(respElem);
		elem.setAttribute("name","Response");
		
		Element compType = createElement(xsdNS,xsdPrefix,"complexType");
		elem.appendChild(compType);
		
		Element compCont = createElement(xsdNS,xsdPrefix,"complexContent");
		compType.appendChild(compCont);
		
		Element restrict = createElement(xsdNS,xsdPrefix,"restriction");
		restrict.setAttribute("base","invresp:ResponseType"); // invoke operation response base class
		compCont.appendChild(restrict);
		
		Element seq = createElement(xsdNS,xsdPrefix,"sequence");
		restrict.appendChild(seq);
		
		Element elemEl = createElement(xsdNS,xsdPrefix,"element");
		elemEl.setAttribute("name","ServiceInfo");
		elemEl.setAttribute("type","invbase:ServiceInfoType");
		elemEl.setAttribute("minOccurs","0");
		seq.appendChild(elemEl);
		
		elemEl = createElement(xsdNS,xsdPrefix,"element");
		elemEl.setAttribute("name","ComponentInfo");
		elemEl.setAttribute("type","invbase:ComponentInfoType");
		elemEl.setAttribute("minOccurs","0");
		seq.appendChild(elemEl);
		
		elemEl = createElement(xsdNS,xsdPrefix,"element");
		elemEl.setAttribute("name","Result");
		elemEl.setAttribute("type","wsresp:ResultType");
		seq.appendChild(elemEl);	
	}
	
	private List getOutputParts(Operation oper){
		List parts = null;
		
		if (oper != null){
			Output output = oper.getOutput();
			if (output != null){
				Message outmsg = output.getMessage();
				// A null order list yields every part in the message's defined order, so the
				// sequence follows the WSDL message.
				parts = outmsg.getOrderedParts(null);
			}
		}
		
		return parts;
	}
	
	/**
	 * A null fault gives null, which createPartsSequence turns into an empty sequence.
	 */
	private List getFaultParts(Fault fault){
		List parts = null;
		
		if (fault != null){
			Message faultmsg = fault.getMessage();
			parts = faultmsg.getOrderedParts(null);
		}
		
		return parts;
	}
	
	/**
	 * A part that names an element gives a ref to it; a part that names a type gives an
	 * unqualified element named after the part, of that type. A null list gives an empty
	 * sequence.
	 */
	private Element createPartsSequence(List parts){
		Element sequence = createElement(xsdNS,xsdPrefix,"sequence");
		QName elemName = null;
		String prefix = null;
		Part part = null;
		
		if (parts != null){
			for (int i = 0; i < parts.size(); i++){
				part = (Part)parts.get(i);
				// what kind of part is this?
				boolean elemRef = (part.getElementName() != null);
				elemName = (elemRef ? part.getElementName() : part.getTypeName());
				Element partElem = createElement(xsdNS,xsdPrefix,"element");
				// If several prefixes map to the namespace, the first in the map's iteration order
				// is used.
				prefix = getQNamePrefixForNSURI(elemName.getNamespaceURI());
				// use the prefix mapped for the namespace if there is one, otherwise
				// the prefix that came with the part's QName
				prefix = (prefix != null && prefix.length() > 0 ? prefix : elemName.getPrefix());
				prefix = (prefix) + (prefix.length() > 0 ? ":" : "");
				if (elemRef) {
					partElem.setAttribute("ref",prefix+elemName.getLocalPart());
				}
				else {
					// Example: a part named amount with local type decimal, in a namespace mapped
					// to xsd, gives name amount, form unqualified and type xsd:decimal.
					partElem.setAttribute("name",part.getName());
					partElem.setAttribute("form","unqualified");
					partElem.setAttribute("type",prefix+elemName.getLocalPart());
				}
				sequence.appendChild(partElem);
			}
		}
		
		return sequence;
	}

	/**
	 * Only form defaults are set, because this schema keeps no counters to reset.
	 */
	private void init() {
		xsdSchema.setElementFormDefault(XSDForm.QUALIFIED_LITERAL);
		xsdSchema.setAttributeFormDefault(XSDForm.UNQUALIFIED_LITERAL);
	}
}
