/*
 * Tracks one web-service session by reacting to environment option changes: it parses the WSDL at
 * the configured URL and cascades choices from service to binding, then to port and operation,
 * refilling the allowable values of each dependent option as it goes. Choosing an operation
 * generates request and response XSD files into a schema repository, next to embedded schemas
 * staged from the WSDL. The handlers share the parsed model, the current selections, the
 * address-to-port map and the namespace-to-file map. WSDL-URL has to be handled before Service,
 * Binding or Operation, because those handlers dereference the model. SchemaDir has to be handled
 * before Operation, which writes into the repository; otherwise the handler throws and reports an
 * option error.
 */
package com.altevio.component.webservice.session;

import com.altevio.component.webservice.schema.WSRequestSchema;
import com.altevio.component.webservice.schema.WSResponseSchema;
import com.altevio.component.webservice.schema.WSSchema;
import com.altevio.component.webservice.schema.WSSchemaException;
import com.altevio.component.webservice.schema.WSSchemaFactory;
import com.altevio.component.webservice.schema.WSSchemaRepository;
import com.altevio.component.webservice.schema.WSSchemaRepositoryException;
import com.altevio.component.webservice.util.Utils;
import com.altevio.component.webservice.util.WSConstants;
import com.altevio.component.webservice.wsdl.WSDLModel;
import com.altevio.component.webservice.wsdl.WSDLModelException;
import com.altevio.component.webservice.wsdl.WSDLModelFactory;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.EnvironmentChangeEvent;
import com.altevio.cosmos.component.EnvironmentChangeListener;
import com.altevio.cosmos.component.OptionMetadata;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.util.LogLevel;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Input;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPHeader;

import org.apache.axis.wsdl.gen.Parser;

public class SessionManager implements EnvironmentChangeListener 
{	
	/**
	 * Reads the Timeout and RetryLimit options right away, so both fields hold values before any
	 * change event arrives. The retry delay has no option and stays at its default.
	 */
	public SessionManager(Environment env)
	{
		this.env = env;
		logger = Utils.getLogger();
		handleTimeoutOptionChange();
		handleRetryLimitOptionChange();
		retryDelay = WSConstants.RETRY_DELAY_DEFAULT;  // default retry delay
		embeddedSchemaCount = 0;
		embeddedSchemasStaged = false;
		// LinkedHashMap keeps ports in the order they were added to the Port option's allowable
		// values.
		portMap = new LinkedHashMap();
	}
	
	/**
	 * Parses only when no model is cached, so the url argument is ignored once a model exists;
	 * handleWSDLURLOptionChange nulls the model first to force a parse of the new URL. The current
	 * timeout is handed to the factory before parsing.
	 */
	public WSDLModel getWSDLModel(String url) throws WSDLModelException
	{
		if (wsdlModel == null)
		{
			WSDLModelFactory wsdlFactory = WSDLModelFactory.getInstance();
			wsdlFactory.setTimeout(timeout);
			wsdlModel = wsdlFactory.parseWSDL(url);
		}
		return wsdlModel;
	}
	
	public WSDLModel getWSDLModel()
	{
		return wsdlModel;
	}
	
	public Parser getParser()
	{
		// Returns null until a WSDL has been parsed.
		return wsdlModel != null ? wsdlModel.getParser() : null;
	}
	
	public int getRetryLimit()
	{
		return  retryLimit;
	}
	
	public int getRetryDelay()
	{
		return retryDelay;
	}
	
	public int getTimeout()
	{
		return timeout;
	}
	
	public String getSchemaLocation()
	{
		return schemaLocation;
	}
	
	public Binding getBinding()
	{
		return currentBinding;
	}
	
	public Service getService()
	{
		return currentService;
	}
	
	public String getServiceLocation()
	{
		return currentServiceLocation;
	}
	
	/**
	 * With no port chosen, falls back to the first port of the current service and binding. This
	 * path needs a parsed model, otherwise it throws.
	 */
	public Port getPort()
	{
		Port port = null;
		if (currentPort != null)
		{
			port = currentPort;
		}
		else
		{
			Map ports = wsdlModel.getPorts(currentService, currentBinding);
			if (ports != null && ports.size() > 0)
			{
				port = (Port) ports.values().iterator().next();
			}
		}
		return port;
	}
	
	public BindingOperation getBindingOperation()
	{
		return currentBindingOperation;
	}
	
	public Operation getOperation()
	{
		return currentOperation;
	}
	
	public String getUserName()
	{
		return username;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * Treats null as an empty string, so a change from null to "" or from "" to null counts as no
	 * change and is not dispatched.
	 */
	public void environmentChanged(EnvironmentChangeEvent event)
	{
		if (event != null)
		{
			String oldValue = (event.getOldValue() != null) ? event.getOldValue() : "";
			String newValue = (event.getNewValue() != null) ? event.getNewValue() : "";
			if (!newValue.equals(oldValue))
				internalEnvironmentChanged(event);
		}
	}
	
	private void internalEnvironmentChanged(EnvironmentChangeEvent event)
	{
		// Option names match case-insensitively. RequestSchema and ResponseSchema only store the
		// new name and trigger no schema generation.
		String optName = event.getOptionName();
		env.logMessage(LogLevel.LT_DEBUG, ErrorCode.ERR_OK, "Optioned changed:" + optName);
		if (optName.equalsIgnoreCase("WSDL-URL"))
			handleWSDLURLOptionChange();
		else if (optName.equalsIgnoreCase("Service"))
			handleServiceOptionChange();
		else if (optName.equalsIgnoreCase("SchemaDir"))
			handleSchemaLocationOptionChange();
		else if (optName.equalsIgnoreCase("Timeout"))
			handleTimeoutOptionChange();
		else if (optName.equalsIgnoreCase("RetryLimit"))
			handleRetryLimitOptionChange();
		else if (optName.equalsIgnoreCase("Binding"))
			handleBindingOptionChange();
		else if (optName.equalsIgnoreCase("Port"))
			handlePortOptionChange();
		else if (optName.equalsIgnoreCase("Operation"))
			handleOperationOptionChange();
		else if (optName.equalsIgnoreCase("username"))
			handleUserNameOptionChange();
		else if (optName.equalsIgnoreCase("password"))
			handlePasswordOptionChange();
		else if (optName.equalsIgnoreCase("RequestSchema"))
    	    requestSchemaName = event.getNewValue();
		else if (optName.equalsIgnoreCase("ResponseSchema"))
	        responseSchemaName = event.getNewValue();
		else 
		{
			logger.warning("No matching option found ");
		}
	}
	
	/**
	 * An absent or empty option sets the default. A value that is not an integer, or is zero or
	 * less, is logged and the previous timeout is kept. For example, " 30 " becomes 30 after
	 * trimming, while "0" or "abc" changes nothing.
	 */
	private void handleTimeoutOptionChange()
	{
		String toSt = env.getOption("Timeout");
		if (toSt != null && toSt.length() > 0)
		{
			try
			{
				int tmpTO = Integer.parseInt(toSt.trim());
				if (tmpTO <= 0)
				{
        		    logger.warning("Invalid timeout value " + tmpTO + " ignored.");				    
				}
				else
				{
				    timeout = tmpTO;
				}
			}
			catch(NumberFormatException nfe)
			{
        		    logger.warning("Timeout value of \"" + toSt + "\" is not a valid integer");				    
			}
		}
		else
		{    // default timeout
		    logger.fine("Timeout option not set.Initializing to default value of 60");
            timeout = WSConstants.TIMEOUT_DEFAULT;			 
		}
	}
	
	private void handleSchemaLocationOptionChange()
	{
		// schemaLocation is stored even when opening the repository fails.
		schemaLocation = env.getOption("SchemaDir");
		try
		{
			repos = WSSchemaRepository.getWSSchemaRepository(schemaLocation);
			// If no WSDL has been parsed yet, staging does nothing and leaves the staged flag
			// false, so handleWSDLURLOptionChange stages the schemas later.
			stageEmbeddedSchemas();
		}
		catch(WSSchemaRepositoryException exc)
		{
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_BADOPTIONVALUE, true, 
				    		getOptChangeErrorMessage(exc, "SchemaDir"));
		}
	}
	
	/**
	 * Same rules as Timeout: empty or absent selects the default, and non-integer or non-positive
	 * values are logged and leave the previous limit in place.
	 */
	private void handleRetryLimitOptionChange()
	{
		String rlSt = env.getOption("RetryLimit");
		if (rlSt != null && rlSt.length() > 0)
		{
			try
			{
				int tmpRL = Integer.parseInt(rlSt.trim());
				if (tmpRL <= 0)
				{
        		    logger.warning("Invalid retry limit value " + tmpRL + " ignored.");				    
				}
				else
				{
				    retryLimit = tmpRL;
				}
			}
			catch(NumberFormatException nfe)
			{
        		    logger.warning("Retry limit value of \"" + rlSt + "\" is not a valid integer");				    
			}
		}
	    else
		{    // initial retry limit set to 3
		    logger.fine("Retry limit option not set.Initializing to default value of 3");
			retryLimit = WSConstants.RETRY_LIMIT_DEFAULT;   			 
		}
	}
	
	/**
	 * Rebuilds everything that depends on the WSDL: it clears the selections, reparses, fills the
	 * Service choices and starts the service-to-operation cascade. Every failure, including a WSDL
	 * without SOAP bindings, ends in the catch and is reported as a bad WSDL URL value.
	 */
	private void handleWSDLURLOptionChange()
	{
		logger.finer("option name is WSDL-URL");
		try
		{
			OptionMetadata omd = null;
			String wsdlName = env.getOption("WSDL-URL");
			logger.finer("WSDL-URL option value is :" + wsdlName);
			parser = null;
		    currentService = null;
		    currentBinding = null;
		    currentPort = null;
		    portMap.clear();
		    currentServiceLocation = null;
		    currentPortType = null; 
		    currentBindingOperation = null;
		    currentOperation = null;
		    nsToFileMap = null;
		    embeddedSchemasStaged = false;
		    // Nulling the cached model is what makes getWSDLModel parse the new URL instead of
		    // returning the old model.
		    wsdlModel = null;
		    // Removing the dependent metadata drops allowable values left over from the previous
		    // WSDL; later handlers define it again.
		    String[] dynopts = { "Binding", "Port", "Operation", 
                                 "RequestSchema", "ResponseSchema" };
            for(int i=0; i<dynopts.length; i++)
            {
                omd = env.getOptionMetadata(dynopts[i], "Execute");
                if(omd != null)
                    env.removeOptionMetadata(dynopts[i], "Execute");
            }
		    
			wsdlModel = getWSDLModel(wsdlName);
			logger.finer("Obtained wsdlmodel");
			
			Map soapBindings = wsdlModel.getBindingsWithSOAPBinding();
			
			if (soapBindings != null && soapBindings.size() > 0)
			{    
				Map services = wsdlModel.getServices();
				
				// Service metadata is fetched, not defined, so it must already exist; otherwise
				// clearAllowableValues throws and the WSDL URL error is reported.
				omd = env.getOptionMetadata("Service",
						"Execute");
				logger.finer("Obtained OMD for Binding:" + omd); 
				omd.clearAllowableValues();
				
				for (Iterator iter = services.values().iterator(); iter.hasNext();)
				{
					String current = ((Service) iter.next()).getQName().getLocalPart();
					logger.finer("Adding options for Binding:" + current);
					omd.addAllowableValue(current, current);
				}
				
				if (omd.getAllowableValueCount() > 0)
				{
			    	// The first service in iteration order becomes the default and the current
			    	// service.
			    	String localName = omd.getAllowableValue(0).getValue();
			    	omd.setDefaultValue(localName);
			        currentService = wsdlModel.getService(localName);
			        // An unchanged value fires no change event, so the cascade is run here.
			        if (localName.equals(env.getOption("Service")))
			            handleServiceOptionChange();
			        else
			            env.setOption("Service", localName);
				}
				
			    omd.setDirty(true);
                // schemas were staged when the SchemaLocation was set
                // but if no wsdl model was available then, they are loaded now
			    if ((!embeddedSchemasStaged) && (repos != null))
			        stageEmbeddedSchemas();
				}
			else
			{
			    // Thrown only so that the catch below reports this case like any other failure.
			    throw new Exception("No document style SOAP bindings found");			
			}
		}
		catch (Exception exc)
		{
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_BADOPTIONVALUE, true, 
					getOptChangeErrorMessage(exc, "WSDL URL"));
		}
	}
	
	/**
	 * Looks up the chosen service, defines the Binding option with that service's SOAP bindings
	 * and makes the first one the default, which continues the cascade. A null model or an unknown
	 * service name fails inside the try and is reported as a bad Service value.
	 */
	private void handleServiceOptionChange()
	{
		try
		{
			String serviceName = env.getOption("Service");
			logger.finer( "Service option value is :" + serviceName);
			Service service = wsdlModel.getService(serviceName);
			currentService = service;
			
			Map bindings = wsdlModel.getBindingsWithSOAPBinding(service);
			String current = null;
			
			OptionMetadata omd = env.defineOptionMetadata("Binding", 
								1, "Execute");
			logger.finer("Obtained OMD for Binding:" + omd); 
			omd.clearAllowableValues();
			
			if (bindings.size() > 0)
			{
				for (Iterator iter = bindings.values().iterator(); iter.hasNext();)
				{
					current = ((Binding) iter.next()).getQName().getLocalPart();
					logger.finer("Adding options for Binding:" + current);
					omd.addAllowableValue(current, current);
				}
				String localName = omd.getAllowableValue(0).getValue();
				omd.setDefaultValue(localName);
				currentBinding = wsdlModel.getBinding(localName);
				if (localName.equals(env.getOption("Binding")))
				    handleBindingOptionChange();
				else
				    env.setOption("Binding", localName);
			}
			else
			{
					currentBinding = null;
					// This placeholder text must match the literal that handleBindingOptionChange
					// checks, so that selecting it is ignored.
					omd.addAllowableValue("No document style SOAP bindings found", "No document style SOAP bindings found");
				    omd.setDefaultValue("No document style SOAP bindings found");
			}
		    omd.setDirty(true);
		}
		catch (Exception exc)
		{
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_BADOPTIONVALUE, true, 
					getOptChangeErrorMessage(exc, "Service"));
		}
	}
	
	/**
	 * Ignores blank values and the no-bindings placeholder. An unknown name sets currentBinding to
	 * null and skips both refreshes, so the Port and Operation lists keep their previous contents.
	 */
	private void handleBindingOptionChange()
	{
		logger.finer("Binding option value changed");
		try
		{
            String bindingOpt = env.getOption("Binding");
            
			if ( (bindingOpt != null && !bindingOpt.trim().equals("")) &&
				    !bindingOpt.trim().equals("No document style SOAP bindings found"))
			{
				currentBinding = wsdlModel.getBinding(bindingOpt);
				if (currentBinding != null)
				{
				    currentPortType = currentBinding.getPortType();
				    logger.finer("Binding option value is:" + bindingOpt);
		    		    
	    			// The port list is rebuilt before the operation list. Both use currentService
	    			// and currentBinding as set by this point.
	    			updateServiceLocationOption();
				    updateOperationOption();
				}
			}
		}
		catch (Exception exc)
		{
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_BADOPTIONVALUE, true, 
					getOptChangeErrorMessage(exc, "Binding"));
		}
	}
	
	private void handleUserNameOptionChange()
	{
	    // A null option keeps the previous name, but an empty string replaces it.
	    String username = env.getOption("username");
		if (username != null)
		{
		    this.username = username;
		}
	}
	
	private void handlePasswordOptionChange()
	{
	    // Same rule as the user name: null is ignored and an empty string is stored.
	    String password = env.getOption("password");
		if (password != null)
		{
		    this.password = password;
		}
	}
	
	/**
	 * Rebuilds the Port option, shown as Service Location, from the ports of the current service
	 * and binding, keyed by SOAP address URI. Ports without a SOAP address are skipped. A later
	 * port with the same address replaces the earlier one in portMap. The first listed address
	 * becomes the default and currentPort.
	 */
	private void updateServiceLocationOption()
	{
		logger.finer("Update or define the service location option");
		
		try
		{
			OptionMetadata pmd = env.defineOptionMetadata("Port", 3, "Execute");
			pmd.setAlias("Service Location");
			logger.finer("Obtained OMD for service locations: " + pmd);
			pmd.clearAllowableValues();
			
			portMap.clear();
			currentPort = null;
			for (Iterator portIter = wsdlModel.getPorts(currentService, currentBinding).values().iterator(); portIter.hasNext(); )
			{
				Port port = (Port)portIter.next();
				List extElems = port.getExtensibilityElements();
				String current = null;
				// Only the first SOAPAddress among a port's extensibility elements is used.
				for (int i = 0; i < extElems.size(); i++)
				{
					Object tmp = extElems.get(i);
					if (tmp instanceof SOAPAddress)
					{
						current = ((SOAPAddress) tmp).getLocationURI();
						break;
					}
				}
				if (current != null)
				{
					portMap.put(current, port);
					pmd.addAllowableValue(current, current);
					env.logMessage(LogLevel.LT_INFO, ErrorCode.ERR_OK, "added option value " + current + " to Ports");
				}
			}
			if (pmd.getAllowableValueCount() > 0)
			{
				String value = pmd.getAllowableValue(0).getValue();
				currentPort = (Port)portMap.get(value);
				pmd.setDefaultValue(value);
			}
			logger.finer("Updated service location option");
		}
		catch(Exception exc)
		{
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_BADOPTIONVALUE, true, 
					getOptInitErrorMessage(exc, "Service Location"));
		}
	}
	
	/**
	 * Lists the operations of the current binding but sets no default, so nothing is generated
	 * until an Operation value is actually chosen.
	 */
	private void updateOperationOption()
	{
		logger.finer("Update or define the operation option");
		
		try
		{
			OptionMetadata omd = env.defineOptionMetadata("Operation", 1, "Execute");
			omd.clearAllowableValues();
			for (Iterator operIter = wsdlModel.getOperations(currentBinding).iterator(); operIter.hasNext(); )
			{		    
				String operName = ((Operation)operIter.next()).getName();
				omd.addAllowableValue(operName, operName);
				env.logMessage(LogLevel.LT_INFO, ErrorCode.ERR_OK, "added option value " + operName + " to Operations");
			}
			logger.finer("Updated operation option");
		}
		catch(Exception exc)
		{
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_BADOPTIONVALUE, true, 
					getOptInitErrorMessage(exc, "Operation"));
		}
	}
	
	private void handlePortOptionChange()
	{
		logger.finer("Service Location option changed");
		// The raw option value is recorded even when it matches no known address; in that case
		// currentPort keeps its previous value.
		currentServiceLocation = env.getOption("Port");
	    Port port = (Port)portMap.get(currentServiceLocation);
		if (port != null)
		{
			currentPort = port;
		}
		
		logger.finer("Service Location option value is:" + currentServiceLocation);
	}
	
	/**
	 * Resolves both the binding operation and the port-type operation, then generates both schema
	 * files and sets their option defaults. For example, with repository location /schemas,
	 * binding B, port type PT and operation Get, the request default is
	 * /schemas/B.PT.Get.request.xsd on a system whose separator is '/'.
	 */
	private void handleOperationOptionChange()
	{
		logger.finer("option name is Operation");
		try
		{
		    String operationName = env.getOption("Operation");
		    if (operationName != null && operationName.trim().length() > 0)
		    {		    
			    logger.finer("Operation option value is:" + operationName);
			    currentBindingOperation = wsdlModel.getBindingOperation(currentBinding, operationName);
			    currentOperation = wsdlModel.getOperation(currentPortType, operationName);
		        logger.fine("Current operation:" + currentOperation);
			    OptionMetadata reqSchema = env.defineOptionMetadata("RequestSchema", 3, "Execute");
			    // The schema name must be set before generateRequestSchema, which writes the file
			    // under requestSchemaName.
			    requestSchemaName = getRequestSchemaName(operationName);
	            generateRequestSchema();
			    reqSchema.setDefaultValue(repos.getLocationString() + File.separator + requestSchemaName);
			    OptionMetadata respSchema = env.defineOptionMetadata("ResponseSchema", 3, "Execute");
				responseSchemaName = getResponseSchemaName(operationName);
			    generateResponseSchema();
				respSchema.setDefaultValue(repos.getLocationString() + File.separator + responseSchemaName);
		    }
		}
		catch (Exception exc)
		{
			env.setError(LogLevel.LT_ERROR, ErrorCode.ERR_BADOPTIONVALUE, true, 
					getOptChangeErrorMessage(exc, "Operation"));
		}	
	}
	
	/**
	 * Builds binding.portType.operation.request.xsd from local names, for example
	 * B.PT.Get.request.xsd. Needs currentBinding and currentPortType to be non-null.
	 */
	private String getRequestSchemaName(String operationName)
	{
	    return 
	        currentBinding.getQName().getLocalPart() +  
	        '.' +
	        currentPortType.getQName().getLocalPart() +
	        '.' +
	        operationName + ".request.xsd";
	}
	
	/**
	 * Same pattern as the request name, ending in .response.xsd.
	 */
	private String getResponseSchemaName(String operationName)
	{
	    return 
	        currentBinding.getQName().getLocalPart() +  
	        '.' +
	        currentPortType.getQName().getLocalPart() +
	        '.' +
	        operationName + ".response.xsd";
	}
	
	/**
	 * Builds the request schema from a template. For each embedded schema it copies the
	 * QName-to-namespace mappings together with that namespace's staged file name, then adds the
	 * input SOAP header part and the input message parts, builds the definition and writes it into
	 * the repository.
	 */
	private void generateRequestSchema() throws WSSchemaException
	{
	    WSSchemaFactory factory = WSSchemaFactory.getInstance();
	    WSRequestSchema reqSchema = factory.getRequestSchemaTemplate();
        // The file names come from nsToFileMap, filled in by stageEmbeddedSchemas, so staging must
        // run before this method whenever the WSDL has embedded schemas.
        Map schemaMap = wsdlModel.getEmbeddedSchemaMap(null, null);
	    String ns = null;
	    for(Iterator nsIter = schemaMap.keySet().iterator(); nsIter.hasNext(); )
	    {
	        ns = (String)nsIter.next();
	        reqSchema.copyQNameToNamespaceMappings((WSSchema)schemaMap.get(ns), (String)nsToFileMap.get(ns));
	    }
	            
	    if (currentBindingOperation != null)
	    {
	        SOAPHeader soapHdr = wsdlModel.getInputSoapHeader(currentBindingOperation);
	        Part part = wsdlModel.getSOAPHeaderMessagePart(soapHdr);
		    reqSchema.addHeaderPart(part);
	    }
		       
		if (currentOperation != null)
		{
			Input opInput = currentOperation.getInput();
				
			if (opInput != null)
			{
			    List parts = wsdlModel.getInputParts(opInput);
				reqSchema.addParameterTypeParts(parts);
			}
		}
		    
	    reqSchema.buildRequestDefinition();
		repos.copy(reqSchema, requestSchemaName, false);
	}
	
	/**
	 * Mirrors generateRequestSchema on the output side: it uses the output SOAP header, and the
	 * result type is taken from currentOperation instead of from the input parts.
	 */
	private void generateResponseSchema() throws WSSchemaException
	{
	    WSSchemaFactory factory = WSSchemaFactory.getInstance();
	    WSResponseSchema respSchema = factory.getResponseSchemaTemplate();
        Map schemaMap = wsdlModel.getEmbeddedSchemaMap(null, null);
	    String ns = null;
	    for(Iterator nsIter = schemaMap.keySet().iterator(); nsIter.hasNext(); )
	    {
	        ns = (String)nsIter.next();
	        respSchema.copyQNameToNamespaceMappings((WSSchema)schemaMap.get(ns), (String)nsToFileMap.get(ns));
	    }
	            
	    if (currentBindingOperation != null)
	    {
	        SOAPHeader soapHdr = wsdlModel.getOutputSoapHeader(currentBindingOperation);
	        Part part = wsdlModel.getSOAPHeaderMessagePart(soapHdr);
		    respSchema.addHeaderPart(part);
	    }
		       
        respSchema.addResultType(currentOperation);
	    respSchema.buildResponseDefinition();
		repos.copy(respSchema, responseSchemaName, false);
	}
	
	/**
	 * Uses the exception message, or the exception class name when the message is null, with one
	 * trailing newline. The first stack frame is appended only when debug is true.
	 */
	private String getOptInitErrorMessage(Throwable t, String optName)
	{
		StringBuffer buf = new StringBuffer();
		String msg = t.getMessage();
		
    	if (msg != null)
    		buf.append(msg + "\n");
    	else	
    	{
    		buf.append("Exception " + t.getClass().getName() + " thrown.\n");
    	}
		
    	// debug is initialized false and never changed in this class, so only the message line is
    	// produced.
    	if (debug)
    	{
    		StackTraceElement[] stes = t.getStackTrace();
	    		
    		if (stes != null && stes.length > 0)
    		{
    			StackTraceElement ste = stes[0];
	    			
    			buf.append("File " + ste.getFileName()+ ", class " + ste.getClassName() + ", method " +
    					ste.getMethodName() + ", line number " + ste.getLineNumber() + " ");
    		}
    	}
		
		return buf.toString();
	}
	
	/**
	 * Builds the same text as getOptInitErrorMessage; the two are used for option changes and for
	 * option-list rebuilds respectively.
	 */
	private String getOptChangeErrorMessage(Throwable t, String optName)
	{
		StringBuffer buf = new StringBuffer();
		String msg = t.getMessage();
		
    	if (msg != null)
    		buf.append(msg + "\n");
    	else	
    	{
    		buf.append("Exception " + t.getClass().getName() + " thrown.\n");
    	}
		
    	if (debug)
    	{
    		StackTraceElement[] stes = t.getStackTrace();
	    		
    		if (stes != null && stes.length > 0)
    		{
    			StackTraceElement ste = stes[0];
	    			
    			buf.append("File " + ste.getFileName()+ ", class " + ste.getClassName() + ", method " +
    					ste.getMethodName() + ", line number " + ste.getLineNumber() + " ");
    		}
    	}
		
		return buf.toString();
	}
	
	/**
	 * Requests names from the "embeddedSchema#.xsd" pattern into nsToFileMap, keyed by namespace,
	 * and copies each embedded schema into the repository under that name. nsToFileMap is kept
	 * until the WSDL URL changes. Does nothing while no WSDL is parsed.
	 */
	private void stageEmbeddedSchemas() throws WSSchemaRepositoryException
	{
	    if (wsdlModel != null)
	    {
	        if (nsToFileMap == null) 
	            nsToFileMap = new LinkedHashMap();
	        Map schemaMap = wsdlModel.getEmbeddedSchemaMap("embeddedSchema#.xsd", nsToFileMap);
	        Iterator keys = schemaMap.keySet().iterator();
	        String ns = null;
	        String file = null;
	        while (keys.hasNext())
	        {
	            ns = (String)keys.next();
	            file = (String)nsToFileMap.get(ns);
	            repos.copy((WSSchema)schemaMap.get(ns), file, false);
	        }
	        embeddedSchemasStaged = true;
	    }
	}
	/**
	 * Cached parse of the current WSDL. It is null before the first WSDL-URL change and again
	 * while a new URL is being handled.
	 */
	private WSDLModel wsdlModel;
	private Parser parser;
	private Environment env;
	/**
	 * Null until a SchemaDir option has been handled successfully.
	 */
	private WSSchemaRepository repos;
	private int embeddedSchemaCount;
	/**
	 * True once the current WSDL's embedded schemas have been copied into the repository. A
	 * WSDL-URL change resets it.
	 */
	private boolean embeddedSchemasStaged;
	private Map session;
	
	private Service currentService;
	private Binding currentBinding;
	private String currentServiceLocation;
	private Port currentPort;
	/**
	 * Maps SOAP address URIs to ports for the current service and binding, in the same order as
	 * the Port option's values.
	 */
	private Map portMap;
	private PortType currentPortType; 
	private BindingOperation currentBindingOperation;
	private Operation currentOperation;
	/**
	 * Maps namespaces to the file names their embedded schemas were staged under. The schema
	 * generators read it.
	 */
	private Map nsToFileMap;
	private Logger logger;
	private String username;
	private String password;
	private String schemaLocation;
	private String requestSchemaName;
	private String responseSchemaName;
	private int retryLimit;
	private int retryDelay;
	private int timeout;
	private boolean debug = false;
}
