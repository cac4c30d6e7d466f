/*
 * Checks how WebServiceException unwraps its causes. getOriginalException skips nested
 * WebServiceExceptions and returns the first other cause, or the exception itself when there is
 * none. getDetailedStackTrace lists the message of each nested exception.
 */
package com.altevio.component.webservice.exception;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class WebServiceExceptionTest {

  @Test
  public void originalExceptionIsTheFirstCauseThatIsNotAWebServiceException() {
    IOException io = new IOException("disk");
    WebServiceException outer = new WebServiceException("outer", new WebServiceException("inner", io));
    assertSame(io, outer.getOriginalException());
    WebServiceException alone = new WebServiceException("alone");
    assertSame(alone, alone.getOriginalException());
  }

  @Test
  public void detailedStackTraceFollowsNestedWebServiceExceptions() {
    String trace = new WebServiceException("outer", new WebServiceException("inner")).getDetailedStackTrace();
    assertTrue(trace, trace.contains("Exception message::outer"));
    assertTrue(trace, trace.contains("caused by "));
    assertTrue(trace, trace.contains("Exception message::inner"));
    // The trace also names the method in which the exception was created, here this test method.
    assertTrue(trace, trace.contains("in the method detailedStackTraceFollowsNestedWebServiceExceptions"));
  }
}
