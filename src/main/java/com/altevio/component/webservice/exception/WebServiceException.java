/*
 * Base checked exception for the web-service component, with two views over the cause chain.
 * getOriginalException follows nested WebServiceException causes down to the root.
 * getDetailedStackTrace renders the creation and caller frames for this exception and then for
 * each nested WebServiceException cause.
 */
package com.altevio.component.webservice.exception;

public class WebServiceException extends Exception {

	public WebServiceException(String excpMessage) {
		// Passing an explicit null cause marks the cause as already set, so initCause cannot
		// attach one later.
		super(excpMessage,null);
	}

	public WebServiceException(String excpMessage, Throwable th) {
		super(excpMessage, th);
	}

	
	
	public final Throwable getOriginalException(){
		Throwable previousThrowable = this.getCause();
		if (previousThrowable != null){
			// Example: A caused by B, caused by an IOException, returns the IOException. If B had
			// no cause, B itself would be returned.
			if (previousThrowable instanceof WebServiceException) 
				return ((WebServiceException)previousThrowable).getOriginalException();
			else return previousThrowable;
		}
		return this;
	}
	
	public String getDetailedStackTrace(){
		// get exception caused by 
		StringBuffer stackDump = new StringBuffer();
		
		StackTraceElement[] elements = this.getStackTrace();
		// Frame 0 is where the exception was created and frame 1 is its caller. An empty trace
		// gives -1, which skips both blocks.
		int numCaptured = elements.length - 1;
		if (numCaptured>=0){ // throw
			StackTraceElement stackElement = elements[0];
			stackDump.append(stackElement+"\n");
			stackDump.append("thrown in file "+stackElement.getFileName());
			stackDump.append(" in the method "+stackElement.getMethodName());
			stackDump.append(" at line:: "+stackElement.getLineNumber());
		}
		
		if (numCaptured >=1){ // caught by the method where the exception is captured
			StackTraceElement stackElement = elements[1];
			stackDump.append("\n\tcaught in file "+stackElement.getFileName());
			stackDump.append(" in the method "+stackElement.getMethodName());
			stackDump.append(" at line:: "+stackElement.getLineNumber());
		}
		stackDump.append("\nException message::"+this.getMessage());
		
		Throwable cause = this.getCause();
		// Any other kind of cause is left out of the dump.
		if (cause !=null && cause instanceof WebServiceException){
			stackDump.append("\ncaused by ");
			stackDump.append(((WebServiceException)cause).getDetailedStackTrace());
			stackDump.append("\t");
		}
		
		return stackDump.toString();
	}
}
