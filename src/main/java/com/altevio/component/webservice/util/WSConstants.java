/*
 * Gathers the option keys, option values, defaults, schema file names and XML node names that the
 * web service invoker refers to by constant. Because they are declared in an interface, every
 * field is implicitly public, static and final.
 */
package com.altevio.component.webservice.util;

public interface WSConstants {
	String FEATURE_CODE = "QAWSINV01";

	String INTERACTION_TYPE = "Interaction-Type";
	String EXECUTE_ACTION = "Execute";
	String RPC = "rpc-style";

	String INVOCATION_TYPE = "Invocation-Type";
	String WSDL_INTERFACE = "wsdl-interface";
	String DOCUMENT_WSDL = "document-wsdl";
	String XSD_SCHEMA = "xsd-schema";

	String REQ_SCHEMA_OPT = "RequestSchema";
	String RESP_SCHEMA_OPT = "ResponseSchema";
	String SCHEMA_LOCATION_OPT = "SchemaDir";
	String DYNAMIC = "dynamic";
	String STUB = "stub";
	String ATTACHMENT_URL = "Attachment-URL";
	String REQUIRES_ATTACHMENT = "Requires-Attachment";

	String WSDL_URL = "WSDL-URL";
	String OPERATION_OPT = "Operation";
	String PORT_OPT = "Port";
	String PORT_OPT_FULLNAME = "Service Location";
	String SERVICE_OPT = "Service";
	String BINDING_OPT = "Binding";
	String TIMEOUT_OPT = "Timeout";
	/**
	 * Primitive and String constants like this are inlined into calling classes at compile time,
	 * so changing a value means recompiling the code that uses it.
	 */
	int TIMEOUT_DEFAULT = 60;
	String RETRY_LIMIT_OPT = "RetryLimit";
	int RETRY_LIMIT_DEFAULT = 3;
	int RETRY_DELAY_DEFAULT = 5;

	String LOGGER_KEY = "WebServiceInvoker";

	// base schemas file name
	String BASE_SCHEMA = "invokerBase.xsd";
	String BASE_REQUEST_SCHEMA = "invokerRequest.xsd";
	String BASE_RESPONSE_SCHEMA = "invokerResponse.xsd";

	String REQUEST_TEMPLATE = "requestTemplate.xsd";
	String RESPONSE_TEMPLATE = "responseTemplate.xsd";

	String EMBEDDED_SCHEMA_SURNAME = "embeddedSchema";

	String USERNAME_OPT = "username";
	String PASSWORD_OPT = "password";

	/**
	 * These four name the request document's nodes, and the three after them name the response
	 * side.
	 */
	String REQUEST_NODE = "Request";
	String SERVICEINFO_NODE = "ServiceInfo";
	String PARAMETER_NODE = "Parameter";
	String HEADER_NODE = "Header";

	String RESPONSE_NODE = "Response";
	String COMPONENTINFO_NODE = "ComponentInfo";
	String RESULT_NODE = "Result";

	String NO_SUPPORTED_BINDINGS = "No document style SOAP bindings found";
}
