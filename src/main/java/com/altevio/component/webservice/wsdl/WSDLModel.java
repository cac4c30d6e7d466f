package com.altevio.component.webservice.wsdl;

import com.altevio.component.webservice.schema.WSSchema;
import com.altevio.component.webservice.schema.WSSchemaFactory;
import com.altevio.component.webservice.schema.WSSchemaUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;

import org.apache.axis.wsdl.gen.Parser;

/**
 * defines access methods for a wsdl document.
 */
public class WSDLModel {

	private List definitions = new ArrayList();
	private Definition definition;

	private Parser parser;

	/**
	 * parsed embedded wsdl schemas, keyed by target namespace
	 */
	private Map embeddedSchemaMap;

	/**
	 * includes filenames
	 */
	private Map nsToFileMap;

	private static final String DOC_STYLE = "document";

	public WSDLModel(Definition definition, Parser parser) {
		// The root definition goes in first so its bindings and services take precedence
		// order-wise; imported definitions are appended after it by flattenImports.
		this.definitions.add(definition);
		this.definition = definition;
		this.parser = parser;
		// Recursion follows nested imports; a document already listed is not followed again.
		this.flattenImports(definition);
	}

	public WSDLModel(Definition definition) {
		this(definition, null);
	}

	public String getTargetNamespace() {
		return definition.getTargetNamespace();
	}

	/**
	 * obtain all Bindings reachable by this wsdl
	 */
	public Map getBindings() {
		// Later definitions overwrite earlier entries with the same QName, because putAll replaces
		// existing keys.
		Map bindingsMap = new LinkedHashMap();

		Iterator defIter = definitions.iterator();
		Definition definition;
		Map tmpMap;
		while (defIter.hasNext()) {
			definition = (Definition) defIter.next();
			tmpMap = definition.getBindings();

			// put all bindings into a collective map
			if (tmpMap != null && tmpMap.size() > 0)
				bindingsMap.putAll(tmpMap);
		}
		return bindingsMap;
	}

	/**
	 * get only the Bindings owned by the specified Service
	 * 
	 * @param service
	 */
	public Map getBindings(Service service) {
		Map bindingsMap = new LinkedHashMap();
		if (service != null) {
			Map portMap = this.getPorts(service);
			Iterator portIter = portMap.values().iterator();
			Port port = null;
			Binding binding = null;

			while (portIter.hasNext()) {
				port = (Port) portIter.next();
				binding = port.getBinding();
				bindingsMap.put(binding.getQName(), binding);
			}
		}
		return bindingsMap;
	}

	/**
	 * only returns bindings whose soap binding or any of its operations is
	 * document-style.
	 * 
	 * @return The Binding list
	 */
	public Map getBindingsWithSOAPBinding() {
		return getBindingsWithSOAPBinding(null);
	}

	/**
	 * applies same functionality as getBindingsWithSOAPBinding to only return
	 * bindings owned by the specified service
	 * 
	 * @param service
	 * @return The Binding list
	 */
	public Map getBindingsWithSOAPBinding(Service service) {
		// A null service means every binding from every reachable definition is considered.
		Map bindings = (service == null) ? getBindings() : getBindings(service);
		Map soapBindings = new LinkedHashMap();
		Iterator keyIter = bindings.keySet().iterator();
		Object key = null;
		Binding binding = null;
		while (keyIter.hasNext()) {
			key = keyIter.next();
			binding = (Binding) bindings.get(key);
			SOAPBinding soapBinding = (SOAPBinding) getExtElement(binding,
					SOAPBinding.class);
			if (soapBinding != null) {
				String style = soapBinding.getStyle();

				// fall back to the style of the soap operations
				if (style == null) {
					List bindingOps = getBindingOperations(binding);
					Iterator opIter = bindingOps.iterator();
					String tmpStyle;
					while (opIter.hasNext()) {
						BindingOperation bindingOp = (BindingOperation) opIter
								.next();
						tmpStyle = this.getSoapOperationStyle(bindingOp);
						if (tmpStyle != null
								&& tmpStyle.trim().equalsIgnoreCase(DOC_STYLE)) {
							style = tmpStyle;
							break;
						}
					}
				}

				// only add if it supports document style
				if (style != null && style.trim().equalsIgnoreCase(DOC_STYLE))
					soapBindings.put(key, binding);
			}
		}
		return soapBindings;
	}

	/**
	 * get only Bindings owned by the specified PortType
	 */
	public Map getBindings(PortType portType) {
		Map map = new LinkedHashMap();
		Map bindingMap = this.getBindings();
		Iterator bindingIter = bindingMap.values().iterator();
		Binding binding = null;
		while (bindingIter.hasNext()) {
			binding = (Binding) bindingIter.next();
			if (binding.getPortType().equals(portType))
				map.put(binding.getQName(), binding);
		}
		// Returns null rather than an empty map when nothing matches, so callers must check for
		// null.
		return (map.size() > 0 ? map : null);
	}

	/**
	 * 
	 * @param tns
	 *            Target namespace uri
	 * @param bindingName
	 *            Name of binding
	 */
	public Binding getBinding(String tns, String bindingName) {
		Map map = this.getBindings();
		// Only an exact namespace and local name match is found.
		return (Binding) map.get(new QName(tns, bindingName));
	}

	/**
	 * @param localName
	 *            The name of the binding that requires to be searched
	 * @return the binding that has a QName matching the localName
	 */
	public Binding getBinding(String localName) {
		// The first binding in definition order whose local part matches is returned, even if
		// other namespaces hold the same name.
		Iterator bindings = this.getBindings().values().iterator();
		Binding b;
		while (bindings.hasNext()) {
			b = (Binding) bindings.next();
			if (b.getQName().getLocalPart().equals(localName)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param binding
	 *            Binding of which SOAP binding style is required
	 * @return returned SOAP binding style
	 */
	public String getSoapBindingStyle(Binding binding) {
		String bindingStyle = null;
		if (binding != null) {
			SOAPBinding soapBinding = (SOAPBinding) getExtElement(binding,
					SOAPBinding.class);
			bindingStyle = (soapBinding != null) ? soapBinding.getStyle()
					: null;
		}
		return bindingStyle;
	}

	/**
	 * 
	 * @param binding
	 *            Binding of which SOAP transport is required
	 * @return returned SOAP transport
	 */
	public String getSoapBindingTransport(Binding binding) {
		String bindingTransport = null;
		if (binding != null) {
			SOAPBinding soapBinding = (SOAPBinding) getExtElement(binding,
					SOAPBinding.class);
			bindingTransport = (soapBinding != null) ? soapBinding
					.getTransportURI() : null;
		}
		return bindingTransport;
	}

	/**
	 * obtain all <service>'s reachable by this wsdl
	 */
	public Map getServices() {

		Map servicesMap = new LinkedHashMap();

		Iterator defIter = definitions.iterator();
		Definition definition;
		Map tmpMap;
		while (defIter.hasNext()) {
			definition = (Definition) defIter.next();
			tmpMap = definition.getServices();

			// put all services into a collective map
			if (tmpMap != null && tmpMap.size() > 0)
				servicesMap.putAll(tmpMap);
		}
		return servicesMap;
	}

	/**
	 * get a specific <service> reachable by this wsdl
	 * 
	 * @param tns
	 *            Target namespace URI
	 * @param serviceName
	 *            service name
	 */
	public Service getService(String tns, String serviceName) {
		Map map = getServices();
		return (Service) map.get(new QName(tns, serviceName));
	}

	/**
	 * get a specific <service> reachable by this wsdl
	 * 
	 * @param serviceNameLocalPart
	 *            service name
	 */
	public Service getService(String serviceNameLocalPart) {
		Service service = null;
		Map map = getServices();
		Collection services = map.values();

		Iterator iter = services.iterator();
		while (iter.hasNext()) {
			service = (Service) iter.next();
			if (service.getQName().getLocalPart().equals(serviceNameLocalPart))
				break;
			else
				service = null;
		}

		return service;
	}

	/**
	 * obtain all <port>s used by a <service>
	 */
	public Map getPorts(String tns, String serviceNameLocal) {
		Service service = getService(tns, serviceNameLocal);
		return getPorts(service);
	}

	/**
	 * obtain all <port>s used by a <service>
	 */
	public Map getPorts(String serviceNameLocal) {
		Service service = getService(serviceNameLocal);
		return getPorts(service);
	}

	/**
	 * obtain all <port>s used by a <service>
	 */
	public Map getPorts(Service service) {
		// Null service yields null, so callers that iterate the result without a check will fail
		// on an unknown service.
		return (service != null ? service.getPorts() : null);
	}

	/**
	 * get only ports that share the <binding> specified
	 */
	public Map getPorts(Binding binding) {
		Map map = new LinkedHashMap();

		Map serviceMap = getServices();
		Map servPorts;
		Iterator servIter = serviceMap.values().iterator();
		Iterator portIter = null;
		Port port = null;
		while (servIter.hasNext()) {
			servPorts = getPorts((Service) servIter.next());
			portIter = servPorts.values().iterator();

			while (portIter.hasNext()) {
				port = (Port) portIter.next();
				if (port.getBinding().equals(binding))
					map.put(new QName(port.getName()), port);
			}
		}

		// Returns null instead of an empty map when no port uses the binding.
		return ((map.size() > 0) ? map : null);
	}

	/**
	 * get only ports owned by <service> that share the <binding>
	 */
	public Map getPorts(Service service, Binding binding) {
		Map map = null;
		if (service != null) {
			map = new LinkedHashMap();
			Map servPorts = getPorts(service);
			Iterator portIter = servPorts.values().iterator();
			Port port = null;
			while (portIter.hasNext()) {
				port = (Port) portIter.next();
				if (port.getBinding().equals(binding))
					map.put(new QName(port.getName()), port);
			}
		} else
			map = getPorts(binding);

		return (map != null && map.size() > 0) ? map : null;
	}

	/**
	 * get a port owned by a service
	 */
	public Port getPort(Service service, String portNameLocal) {
		Port port = null;
		Port tmpPort = null;
		Iterator portIter = this.getPorts(service).values().iterator();
		while (portIter.hasNext()) {
			tmpPort = (Port) portIter.next();
			if (tmpPort.getName().equals(portNameLocal)) {
				port = tmpPort;
				break;
			}
		}
		return port;
	}

	/**
	 * obtain first portType declared in wsdl
	 * 
	 */
	public PortType getPortType() {
		Map portType = definition.getPortTypes();
		Collection values = portType.values();
		if (values.isEmpty()) {
			return null;
		} else {
			return (PortType) (values.iterator().next());
		}
	}

	/**
	 * obtain the portType of the first port of the named service
	 * 
	 */
	public PortType getPortType(String servicename, String bindingName) {
		// The bindingName argument is not used; a missing service gives null.
		Service service = this.getService(servicename);
		if (service == null)
			return null;
		Map servicePorts = service.getPorts();
		Set keys = servicePorts.keySet();
		Iterator iter = keys.iterator();
		Map portTypes = new LinkedHashMap();

		while (iter.hasNext()) {
			Port port = service.getPort((String) iter.next());
			Binding binding = port.getBinding();
			PortType portType = binding.getPortType();
			portTypes.put(portType.getQName(), portType);

		}
		Collection values = portTypes.values();
		if (values.isEmpty()) {
			return null;
		} else {
			return (PortType) (values.iterator().next());
		}
	}

	/**
	 * obtain a particular portType
	 * 
	 */
	public PortType getPortType(Service service, String portTypeName) {
		PortType portType = null;
		Map servicePorts = service.getPorts();
		Set keys = servicePorts.keySet();
		Iterator iter = keys.iterator();

		while (iter.hasNext()) {
			Port port = service.getPort((String) iter.next());
			Binding binding = port.getBinding();
			portType = binding.getPortType();
			// Port type names are compared ignoring case, and the first port whose port type
			// matches wins.
			if (portType.getQName() != null
					&& portType.getQName().getLocalPart().equalsIgnoreCase(
							portTypeName)) {
				break;
			} else {
				portType = null;
			}
		}
		return portType;
	}

	/**
	 * get the <binding-operation>'s for a given <binding>
	 */
	public List getBindingOperations(Binding binding) {
		return (binding != null ? binding.getBindingOperations() : null);
	}

	/**
	 * get a particular binding operation
	 */
	public BindingOperation getBindingOperation(Binding binding, String name) {
		return (binding != null ? binding.getBindingOperation(name, null, null)
				: null);
	}

	/**
	 * get the <soap-operation>'s soapAction URI for the <soapBinding> section
	 */
	public String getSoapActionURI(BindingOperation bindingOp) {
		// Returns an empty string, not null, when there is no operation or no soap:operation
		// element.
		String soapActionURI = "";
		if (bindingOp != null) {
			SOAPOperation soapOp = (SOAPOperation) getExtElement(bindingOp,
					SOAPOperation.class);
			soapActionURI = (soapOp != null ? soapOp.getSoapActionURI() : "");
		}
		return soapActionURI;
	}

	/**
	 * get the <soap-operation>'s style for the <soapBinding> section of the
	 * <binding-operation>
	 */
	public String getSoapOperationStyle(BindingOperation bindingOp) {
		String style = null;
		if (bindingOp != null) {
			SOAPOperation soapOp = (SOAPOperation) getExtElement(bindingOp,
					SOAPOperation.class);
			style = (soapOp != null ? soapOp.getStyle() : null);
		}
		return style;
	}

	/**
	 * get input <soap-header> elements for a given binding-operation
	 */
	public SOAPHeader getInputSoapHeader(BindingOperation bindingOp) {
		SOAPHeader rtnHeader = null;
		if (bindingOp != null) {
			BindingInput bInput = bindingOp.getBindingInput();
			if (bInput != null)
				rtnHeader = (SOAPHeader) getExtElement(bInput, SOAPHeader.class);
		}
		return rtnHeader;
	}

	/**
	 * get the input <message>'s associated <part> for the <soap-header> input
	 */
	public Part getSOAPHeaderMessagePart(SOAPHeader soapHeader) {
		Part part = null;
		if (soapHeader != null) {
			QName msgQName = soapHeader.getMessage();
			// Looks the message up only in the root definition, so a header message declared in an
			// imported document is not found.
			Message msg = definition.getMessage(msgQName);
			if (msg != null) {
				part = msg.getPart(soapHeader.getPart());
			}
		}
		return part;
	}

	/**
	 * get input <soap-body> elements for a given binding-operation
	 */
	public SOAPBody getInputSoapBody(BindingOperation bindingOp) {
		SOAPBody rtnBody = null;
		if (bindingOp != null) {
			BindingInput bInput = bindingOp.getBindingInput();
			if (bInput != null)
				rtnBody = (SOAPBody) getExtElement(bInput, SOAPBody.class);
		}
		return rtnBody;
	}

	/**
	 * get output <soap-header> elements for a given binding-operation
	 */
	public SOAPHeader getOutputSoapHeader(BindingOperation bindingOp) {
		SOAPHeader rtnHeader = null;
		if (bindingOp != null) {
			BindingOutput bOutput = bindingOp.getBindingOutput();
			if (bOutput != null)
				rtnHeader = (SOAPHeader) getExtElement(bOutput,
						SOAPHeader.class);
		}
		return rtnHeader;
	}

	/**
	 * get output <soap-body> elements for a given binding-operation
	 */
	public SOAPBody getOutputSoapBody(BindingOperation bindingOp) {
		SOAPBody rtnBody = null;
		if (bindingOp != null) {
			BindingOutput bOutput = bindingOp.getBindingOutput();
			if (bOutput != null)
				rtnBody = (SOAPBody) getExtElement(bOutput, SOAPBody.class);
		}
		return rtnBody;
	}

	/**
	 * extract an ordered list of operations from a <portType>
	 */
	public List getOperations(String serviceName, String portName) {
		Service service = getService(serviceName);
		Port port = service.getPort(portName);
		return getOperations(port);
	}

	/**
	 * get a list of operations of a <binding>
	 */
	public List getOperations(Binding binding) {
		PortType portType = binding.getPortType();
		return getOperations(portType);
	}

	/**
	 * get <operation>s for a given <port> via its <binding> and <portType>
	 */
	public List getOperations(Port port) {
		Binding binding = port.getBinding();
		return getOperations(binding);
	}

	/**
	 * get a list of operations for a given <portType>
	 */
	public List getOperations(PortType portType) {
		return portType.getOperations();
	}

	/**
	 * returns a particular operation
	 */
	public Operation getOperation(PortType portType, String operationName) {
		return portType.getOperation(operationName, null, null);
	}

	/**
	 * get the <operation> of a particular <binding-operation>
	 */
	public Operation getOperation(Binding binding, String operationName) {
		Operation op = null;
		BindingOperation bOp = getBindingOperation(binding, operationName);
		if (bOp != null) {
			op = bOp.getOperation();
		}
		return op;
	}

	/**
	 * get input <part>'s in the correct order
	 */
	public List getInputParts(Input input) {
		List list = null;
		if (input != null) {
			Message msg = input.getMessage();
			// Passing null to getOrderedParts returns all parts in declared order.
			list = msg.getOrderedParts(null);
		}
		return list;
	}

	/**
	 * extract the soap fault from the binding-fault node
	 */
	public SOAPFault getSoapFault(BindingFault bindingFault) {
		SOAPFault rtnFault = null;
		if (bindingFault != null) {
			rtnFault = (SOAPFault) getExtElement(bindingFault, SOAPFault.class);
		}
		return rtnFault;
	}

	public List getTypes() {
		List typesList = new ArrayList();

		Iterator defIter = definitions.iterator();
		Definition definition;
		Types types;
		while (defIter.hasNext()) {
			definition = (Definition) defIter.next();
			types = definition.getTypes();

			if (types != null) {
				typesList.add(types);
			}
		}
		return typesList;
	}

	/**
	 * obtains all reachable embedded schemas
	 * 
	 * returns map of embedded schemas, key = namespace, value = WSSchema
	 * 
	 * note that for a schema to be embedded, it must exist within the <types> in
	 * the <definition>
	 */
	public Map getEmbeddedSchemaMap(String namePattern, Map nameMap) {
		// Built once and cached; later calls ignore a different namePattern and return the first
		// result.
		if (embeddedSchemaMap == null) {
			// extract possible lists of <types>
			List typesList = getTypes();

			embeddedSchemaMap = new LinkedHashMap();
			nsToFileMap = new LinkedHashMap();

			// includes filenames, key = WSSchema targetNamespace, value =
			// filename

			// will append counter to filename
			int nameCount = 0;
			// temporary helpers
			Types types;
			List extElems;
			String ns = null;
			String fileName = null;

			for (int i = 0; i < typesList.size(); i++) {
				types = (Types) typesList.get(i);

				WSSchemaFactory factory = WSSchemaFactory.getInstance();
				if (types != null) {
					extElems = types.getExtensibilityElements();

					// only extract if exists
					if (extElems != null && extElems.size() > 0) {
						Iterator iter = extElems.iterator();
						while (iter.hasNext()) {
							// loop thru all extension elements, keeping only
							// the <schema> ones
							Object elem = iter.next();
							if (elem instanceof Schema) {
								WSSchema wsSchema = factory
										.getWSSchema((Schema) elem);
								ns = wsSchema.getTargetNamespace();
								// Two schemas with the same target namespace keep only the last,
								// though the counter still advanced for the first.
								embeddedSchemaMap.put(ns, wsSchema);
								// if filenamePattern was actually supplied
								if (namePattern != null) {
									// The first run of '#' in the pattern is replaced by a counter
									// starting at 0, e.g. "schema#.xsd" gives "schema0.xsd", then
									// "schema1.xsd".
									fileName = namePattern.replaceFirst("#+",
											"" + (nameCount++));
									nsToFileMap.put(ns, fileName);
								}
							}
						}
					}
				}
			}

			// clean import, include, redefine nodes using the ns->filename map
			Iterator schIter = embeddedSchemaMap.values().iterator();
			WSSchema schema;
			while (schIter.hasNext()) {
				schema = (WSSchema) schIter.next();
				WSSchemaUtil.cleanImpInclRedef(schema, nsToFileMap);
			}
		}
		// nsToFileMap stays empty when no pattern was supplied on the first call.
		if (nameMap != null)
			nameMap.putAll(nsToFileMap);
		return embeddedSchemaMap;
	}

	/**
	 * returns embedded schema iterator
	 */
	public Iterator getEmbeddedSchemaIterator(String namePattern,
			Map nameMap) {
		return getEmbeddedSchemaMap(namePattern, nameMap).values()
				.iterator();
	}

	/**
	 * replaces the current definition
	 * 
	 * @param definition
	 *            New WSDL Defintion
	 */
	public void setDefinition(Definition definition) {
		// Only the root definition changes; the flattened list from construction is kept, so
		// collective lookups still see the old documents.
		this.definition = definition;
	}

	public Parser getParser() {
		return parser;
	}

	/** ===================== private member methods ===================== **/

	private void flattenImports(Definition currentDefinition) {
		Import wsdlImp;
		Map wsdlImports = currentDefinition.getImports();
		if (wsdlImports != null && wsdlImports.size() > 0) {
			Set impSet = wsdlImports.entrySet();

			if (impSet != null && impSet.size() > 0) {
				Iterator impIter = impSet.iterator();
				Map.Entry impEntry = null;
				while (impIter.hasNext()) {
					impEntry = (Map.Entry) impIter.next();
					List impList = (List) impEntry.getValue();
					for (int i = 0; i < impList.size(); i++) {
						wsdlImp = (Import) impList.get(i);
						Definition impDef = wsdlImp.getDefinition();
						if (!definitions.contains(impDef)) {
							definitions.add(impDef);
							flattenImports(impDef);
						}
					}
				}
			}
		}
	}

	/**
	 * get the first ExtensibilityElement of the given class
	 * 
	 * @param elemExtensible
	 *            element that can have extensibility elements
	 * @param extElemClass
	 *            class of the wanted extensibility element
	 * @return Extension Element
	 */
	private ExtensibilityElement getExtElement(
			ElementExtensible elemExtensible, Class extElemClass) {

		ExtensibilityElement extElem = null;
		if (elemExtensible != null && extElemClass != null) {
			List extElems = elemExtensible.getExtensibilityElements();

			// Returns the first element assignable to the class, so subclasses match as well.
			for (int i = 0; i < extElems.size(); i++) {
				Object tmp = extElems.get(i);
				if (extElemClass.isAssignableFrom(tmp.getClass())) {
					extElem = (ExtensibilityElement) tmp;
					break;
				}
			}
		}
		return extElem;
	}
}
