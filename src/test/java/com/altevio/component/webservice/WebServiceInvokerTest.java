/*
 * Checks that initializing the invoker in a plain test Environment fails with the licensing error
 * code.
 */
package com.altevio.component.webservice;

import static org.junit.Assert.assertEquals;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;

import org.junit.Test;

public class WebServiceInvokerTest {

  @Test
  public void initializeUnderTheHostIsRefusedItsLicence() {
    WebServiceInvoker invoker = new WebServiceInvoker();
    invoker.setEnvironment(new Environment("WebServiceInvoker"));
    // initialize() reports failure as an int code, so the test compares it with the ErrorCode
    // value instead of expecting an exception.
    assertEquals(ErrorCode.ERR_LICENSING.getValue(), invoker.initialize());
  }
}
