/*
 * Checks how SessionManager follows option changes in the Environment it is joined to. Setting
 * WSDL-URL loads the WSDL and fills in Service and Binding as well as the allowed values of Port
 * and Operation. Further cases cover a reload with a changed address, WSDLs that import each
 * other, an unreadable file and a WSDL whose only binding is RPC. The last test checks that
 * numeric connection options keep their previous value when given bad text, and that credentials
 * and Port are read back unchanged.
 */
package com.altevio.component.webservice.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altevio.component.webservice.Sessions;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.OptionMetadata;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Field initializers give every test its own Environment and joined manager, because JUnit
   * creates a new instance for each test.
   */
  private Environment env = new Environment("WebServiceInvoker");
  private SessionManager sm = Sessions.join(env);

  @Test
  public void wsdlUrlFillsTheChoicesInCascade() throws Exception {
    env.setOption("WSDL-URL", Sessions.copyCalcWsdl(tmp.getRoot()));
    // The calc WSDL's only service and binding are chosen automatically, both as option values and
    // as the manager's model objects.
    assertEquals("CalcService", env.getOption("Service"));
    assertEquals("CalcService", sm.getService().getQName().getLocalPart());
    assertEquals("CalcBinding", env.getOption("Binding"));
    assertEquals("CalcBinding", sm.getBinding().getQName().getLocalPart());
    OptionMetadata port = env.getOptionMetadata("Port", "Execute");
    // Port is offered under the alias Service Location, with the WSDL's soap address as its one
    // allowed value.
    assertEquals("Service Location", port.getAlias());
    assertEquals(1, port.getAllowableValueCount());
    assertEquals("http://localhost:8089/calc", port.getAllowableValue(0).getValue());
    assertEquals("CalcPort", sm.getPort().getName());
    OptionMetadata operation = env.getOptionMetadata("Operation", "Execute");
    assertEquals(1, operation.getAllowableValueCount());
    assertEquals("Divide", operation.getAllowableValue(0).getValue());
  }

  @Test
  public void aSecondWsdlOfTheSameServiceFillsTheChoicesAgain() throws Exception {
    env.setOption("WSDL-URL", Sessions.copyCalcWsdl(tmp.getRoot()));
    // The second copy goes in a new folder and differs only in its address port, so it declares
    // the same service and binding names as the first.
    String second = Sessions.copyCalcWsdl(tmp.newFolder());
    Sessions.write(new File(second), Sessions.read(second).replace("8089", "8090"));
    env.setOption("WSDL-URL", second);
    assertEquals("CalcBinding", sm.getBinding().getQName().getLocalPart());
    OptionMetadata port = env.getOptionMetadata("Port", "Execute");
    assertEquals(1, port.getAllowableValueCount());
    // The allowed Port value now comes from the second WSDL, so loading it under the same service
    // replaced the earlier choices.
    assertEquals("http://localhost:8090/calc", port.getAllowableValue(0).getValue());
    OptionMetadata operation = env.getOptionMetadata("Operation", "Execute");
    assertEquals("Divide", operation.getAllowableValue(0).getValue());
  }

  @Test
  public void wsdlsThatImportEachOtherLoad() throws Exception {
    String calc = Sessions.copyCalcWsdl(tmp.getRoot());
    // calc.wsdl now imports a.wsdl, which imports b.wsdl, which imports a.wsdl back; loading must
    // still finish and pick CalcBinding.
    Sessions.write(new File(calc), Sessions.read(calc).replace("<wsdl:types>",
        "<wsdl:import namespace='urn:a' location='a.wsdl'/><wsdl:types>"));
    Sessions.write(new File(tmp.getRoot(), "a.wsdl"), importing("urn:a", "urn:b", "b.wsdl"));
    Sessions.write(new File(tmp.getRoot(), "b.wsdl"), importing("urn:b", "urn:a", "a.wsdl"));
    env.setOption("WSDL-URL", calc);
    assertEquals("CalcBinding", env.getOption("Binding"));
  }

  /**
   * Builds a WSDL whose only content is one import of namespace ns from location.
   */
  private static String importing(String tns, String ns, String location) {
    return "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' targetNamespace='" + tns + "'>"
        + "<wsdl:import namespace='" + ns + "' location='" + location + "'/></wsdl:definitions>";
  }

  @Test
  public void aWsdlThatCantBeReadLeavesNoModel() {
    env.setOption("WSDL-URL", new File(tmp.getRoot(), "missing.wsdl").getPath());
    // A file that cannot be read leaves getWSDLModel null rather than making setOption throw.
    assertNull(sm.getWSDLModel());
  }

  @Test
  public void aWsdlWithOnlyAnRpcBindingOffersNoService() throws Exception {
    String rpc = Sessions.copyCalcWsdl(tmp.getRoot());
    // Switching the binding style to rpc leaves no document binding, so no Service is offered or
    // chosen.
    Sessions.write(new File(rpc), Sessions.read(rpc).replace("style=\"document\"", "style=\"rpc\""));
    env.setOption("WSDL-URL", rpc);
    assertEquals(0, env.getOptionMetadata("Service", "Execute").getAllowableValueCount());
    assertNull(env.getOption("Service"));
    assertNull(sm.getService());
  }

  @Test
  public void connectionOptionsKeepTheLastGoodValue() {
    // Defaults before any option is set: a timeout of 60 and a retry limit of 3.
    assertEquals(60, sm.getTimeout());
    assertEquals(3, sm.getRetryLimit());
    env.setOption("Timeout", "5");
    env.setOption("RetryLimit", "7");
    // -1 and non-numeric text are not taken, so the earlier 5 and 7 are kept.
    env.setOption("Timeout", "-1");
    env.setOption("RetryLimit", "many");
    assertEquals(5, sm.getTimeout());
    assertEquals(7, sm.getRetryLimit());
    // The credential options have lower-case names, and Port is what getServiceLocation returns.
    env.setOption("username", "ann");
    env.setOption("password", "secret");
    env.setOption("Port", "http://localhost:1/calc");
    assertEquals("ann", sm.getUserName());
    assertEquals("secret", sm.getPassword());
    assertEquals("http://localhost:1/calc", sm.getServiceLocation());
  }
}
