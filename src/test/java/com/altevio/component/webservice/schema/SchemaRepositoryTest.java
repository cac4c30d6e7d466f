/*
 * Exercises schema staging and generation driven by Environment options, together with the
 * WSSchemaUtil and WSSchema helpers used on the files that result. The generation tests join a
 * SessionManager and set SchemaDir, WSDL-URL and Operation. After that the repository folder holds
 * the staged base and embedded schemas, plus one request and one response schema for each
 * operation, named after the binding, port type and operation. The generated files are validated
 * with the JDK validator against sample documents and reloaded through the Eclipse XSD model so
 * their import, include and redefine directives can be inspected. Small inline WSDLs cover parts
 * given by type and messages without parts.
 */
package com.altevio.component.webservice.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevio.component.webservice.Sessions;
import com.altevio.component.webservice.util.XMLUtils;
import com.altevio.cosmos.component.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDInclude;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SchemaRepositoryTest {

  /**
   * Sorted listing expected after staging: the copied WSDL, its one embedded schema and the three
   * base schemas.
   */
  private static final String STAGED = "[calc.wsdl, embeddedSchema0.xsd, invokerBase.xsd, invokerRequest.xsd, invokerResponse.xsd]";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void schemaDirStagesTheBaseAndEmbeddedSchemasInEitherOrder() throws Exception {
    // Staging must produce the same files whether SchemaDir is set before or after WSDL-URL.
    assertEquals(STAGED, stage(true));
    assertEquals(STAGED, stage(false));
  }

  @Test
  public void operationGeneratesRequestAndResponseSchemas() throws Exception {
    File repos = tmp.getRoot();
    // Setting Operation writes both schemas into repos and records their absolute paths as the
    // defaults of the RequestSchema and ResponseSchema options.
    Environment env = generate(repos, Sessions.copyCalcWsdl(repos), "Divide");

    File request = new File(repos, "CalcBinding.CalcPortType.Divide.request.xsd");
    File response = new File(repos, "CalcBinding.CalcPortType.Divide.response.xsd");
    assertEquals(request.getAbsolutePath(), env.getOptionMetadata("RequestSchema", "Execute").getDefaultValue());
    assertEquals(response.getAbsolutePath(), env.getOptionMetadata("ResponseSchema", "Execute").getDefaultValue());

    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    // The request schema requires both a and b inside Divide: the full pair validates, while a
    // Divide with only a must raise SAXException.
    Validator validator = factory.newSchema(request).newValidator();
    validator.validate(new StreamSource(new StringReader(divideRequest("<calc:a>12</calc:a><calc:b>4</calc:b>"))));
    try {
      validator.validate(new StreamSource(new StringReader(divideRequest("<calc:a>12</calc:a>"))));
      fail("a Divide without b is accepted");
    }
    catch (SAXException expected) {
    }
    // The response schema only has to compile; newSchema throws on an invalid one.
    factory.newSchema(response);

    XSDSchema generated = load(request);
    List directives = WSSchemaUtil.getImpInclRedef(generated);
    // The generated request schema has three directives; the map below checks two of them, the
    // imports of the embedded schema and of invokerBase.
    assertEquals(3, directives.size());
    Map map = WSSchemaUtil.hasImpInclRedef(generated);
    // hasImpInclRedef keys each referenced file by its location, and its value pairs the directive
    // kind with a level; hasImpInclRedef2 tags the same import by kind alone.
    assertEquals("XSDImport-level0", map.get("embeddedSchema0.xsd"));
    assertEquals("XSDImport-level0", map.get("invokerBase.xsd"));
    assertEquals("XSDImport", WSSchemaUtil.hasImpInclRedef2(generated).get("embeddedSchema0.xsd"));
    // A schema with no directives gives null rather than an empty map.
    assertNull(WSSchemaUtil.hasImpInclRedef(load(new File(repos, "invokerBase.xsd"))));
  }

  @Test
  public void partsGivenByTypeExtendThatType() throws Exception {
    File repos = tmp.getRoot();
    // ORDER_WSDL defines its parts by type, and its input adds a SOAP header part taken from a
    // separate message.
    generate(repos, Sessions.write(new File(repos, "order.wsdl"), ORDER_WSDL), "Place");

    File request = new File(repos, "OrderBinding.OrderPortType.Place.request.xsd");
    Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(request).newValidator();
    // The order part of type OrderType becomes a Parameter holding item directly, and the trace
    // header part puts id inside Header.
    validator.validate(new StreamSource(new StringReader(
        "<wsreq:Request xmlns:wsreq='http://www.altevio.com/schemas/gen/wsrequest.xsd' xmlns:o='urn:order'>"
        + "<wsreq:Header><o:id>t1</o:id></wsreq:Header>"
        + "<wsreq:Parameter><o:item>pen</o:item></wsreq:Parameter></wsreq:Request>")));
    File response = new File(repos, "OrderBinding.OrderPortType.Place.response.xsd");
    // In the response the part name placed becomes an unqualified element that wraps OrderType's
    // content.
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(response).newValidator().validate(new StreamSource(
        new StringReader("<wsresp:Response xmlns:wsresp='http://www.altevio.com/schemas/gen/wsresponse.xsd' xmlns:o='urn:order'>"
        + "<wsresp:Result><placed><o:item>pen</o:item></placed></wsresp:Result></wsresp:Response>")));
  }

  @Test
  public void messagesWithoutPartsGiveSchemasThatLoad() throws Exception {
    File repos = tmp.getRoot();
    // Now has an empty input message and Reset an empty output; switching Operation to Reset on
    // the same Environment generates Reset's schemas next to Now's.
    Environment env = generate(repos, Sessions.write(new File(repos, "clock.wsdl"), CLOCK_WSDL), "Now");
    env.setOption("Operation", "Reset");

    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    factory.newSchema(new File(repos, "ClockBinding.ClockPortType.Now.response.xsd"));
    factory.newSchema(new File(repos, "ClockBinding.ClockPortType.Reset.request.xsd"));
    Validator validator = factory.newSchema(new File(repos, "ClockBinding.ClockPortType.Now.request.xsd")).newValidator();
    // A Request with no children must validate for a message without parts.
    validator.validate(new StreamSource(new StringReader("<wsreq:Request xmlns:wsreq='http://www.altevio.com/schemas/gen/wsrequest.xsd'/>")));
    validator = factory.newSchema(new File(repos, "ClockBinding.ClockPortType.Reset.response.xsd")).newValidator();
    // Likewise, an empty Result must validate for Reset's empty output message.
    validator.validate(new StreamSource(new StringReader(
        "<wsresp:Response xmlns:wsresp='http://www.altevio.com/schemas/gen/wsresponse.xsd'><wsresp:Result/></wsresp:Response>")));
  }

  @Test
  public void cleaningGivesImportsTheirStagedFileAndResolvesRelativeLocations() throws Exception {
    // Inline schema with an import that has no schemaLocation and an include with a relative one.
    Element elem = XMLUtils.parseString("<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:a'>"
        + "<xsd:import namespace='urn:b'/><xsd:include schemaLocation='part.xsd'/></xsd:schema>").getDocumentElement();
    WSSchema schema = new WSSchema(WSSchemaUtil.createXSDSchema(elem));
    // A base location is set so the relative include has something to be resolved against.
    schema.getXSDSchema().setSchemaLocation("http://localhost/defs/calc.wsdl");
    Map files = new HashMap();
    files.put("urn:b", "embeddedSchema1.xsd");
    // cleanImpInclRedef gives each import the file mapped to its namespace and resolves the
    // include against the folder of the schema location, so part.xsd ends up in the same folder as
    // calc.wsdl.
    WSSchemaUtil.cleanImpInclRedef(schema, files);
    assertEquals("embeddedSchema1.xsd", ((XSDImport) schema.getImports().get("urn:b")).getSchemaLocation());
    assertEquals("http://localhost/defs/part.xsd", ((XSDInclude) schema.getIncludes().get(0)).getSchemaLocation());
    // createXSDSchema returns null for an element outside the XML Schema namespace.
    assertNull(WSSchemaUtil.createXSDSchema(elem.getOwnerDocument().createElementNS("urn:a", "schema")));
  }

  @Test
  public void importsGoAheadOfTheDeclarations() throws Exception {
    WSSchema target = new WSSchema(WSSchemaUtil.createXSDSchema(XMLUtils.parseString(
        "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:a'>"
        + "<xsd:element name='x' type='xsd:string'/></xsd:schema>").getDocumentElement()));
    WSSchema source = new WSSchema(WSSchemaUtil.createXSDSchema(XMLUtils.parseString(
        "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:b='urn:b' targetNamespace='urn:b'/>").getDocumentElement()));
    // Copying the mappings from source adds an import of its namespace with the given location;
    // the import must come first in the contents, ahead of the existing element declaration, as
    // XML Schema requires.
    target.copyQNameToNamespaceMappings(source, "b.xsd");
    assertEquals("b.xsd", ((XSDImport) target.getXSDSchema().getContents().get(0)).getSchemaLocation());
  }

  @Test
  public void schemasThatImportEachOtherAreMappedOnce() throws Exception {
    File dir = tmp.getRoot();
    // a.xsd and b.xsd import each other and each uses a type declared in the other, so walking the
    // imports leads back to the start.
    Sessions.write(new File(dir, "a.xsd"), "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:b='urn:b' targetNamespace='urn:a'>"
        + "<xsd:import namespace='urn:b' schemaLocation='b.xsd'/><xsd:element name='a' type='b:B'/>"
        + "<xsd:simpleType name='A'><xsd:restriction base='xsd:string'/></xsd:simpleType></xsd:schema>");
    Sessions.write(new File(dir, "b.xsd"), "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:a='urn:a' targetNamespace='urn:b'>"
        + "<xsd:import namespace='urn:a' schemaLocation='a.xsd'/><xsd:element name='b' type='a:A'/>"
        + "<xsd:simpleType name='B'><xsd:restriction base='xsd:string'/></xsd:simpleType></xsd:schema>");
    XSDSchema a = load(new File(dir, "a.xsd"));
    // Each file appears once, and the key order is asserted: b.xsd is reached first, then a.xsd
    // again through b's import.
    assertEquals("[b.xsd, a.xsd]", WSSchemaUtil.hasImpInclRedef(a).keySet().toString());
    assertEquals(2, WSSchemaUtil.hasImpInclRedef2(a).size());
  }

  @Test
  public void operationWithoutASchemaDirIsReportedAndWritesNothing() throws Exception {
    // Unlike generate(), no SchemaDir is set here.
    Environment env = new Environment("WebServiceInvoker");
    Sessions.join(env);
    env.setOption("WSDL-URL", Sessions.copyCalcWsdl(tmp.getRoot()));
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.err is captured because the bad option is reported there instead of being thrown.
    System.setErr(new PrintStream(printed, true, "UTF-8"));
    try {
      env.setOption("Operation", "Divide");
    }
    finally {
      System.setErr(err);
    }
    // The report names ERR_BADOPTIONVALUE, no RequestSchema default is recorded, and the folder
    // still holds only the copied WSDL.
    assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("ERR_BADOPTIONVALUE"));
    assertNull(env.getOptionMetadata("RequestSchema", "Execute").getDefaultValue());
    assertEquals("[calc.wsdl]", sorted(tmp.getRoot()));
  }

  @Test
  public void aRegularFileIsNoRepository() throws Exception {
    try {
      // A path that is a regular file is refused with WSSchemaRepositoryException.
      WSSchemaRepository.getWSSchemaRepository(tmp.newFile());
      fail();
    }
    catch (WSSchemaRepositoryException expected) {
    }
  }

  /**
   * Document-literal WSDL whose parts use type rather than element, with a trace header part taken
   * from a separate message.
   */
  private static final String ORDER_WSDL = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
      + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
      + " xmlns:o='urn:order' targetNamespace='urn:order'>"
      + "<wsdl:types><xsd:schema targetNamespace='urn:order' elementFormDefault='qualified'>"
      + "<xsd:complexType name='OrderType'><xsd:sequence><xsd:element name='item' type='xsd:string'/></xsd:sequence></xsd:complexType>"
      + "<xsd:complexType name='TraceType'><xsd:sequence><xsd:element name='id' type='xsd:string'/></xsd:sequence></xsd:complexType>"
      + "</xsd:schema></wsdl:types>"
      + "<wsdl:message name='PlaceRequest'><wsdl:part name='order' type='o:OrderType'/></wsdl:message>"
      + "<wsdl:message name='PlaceResponse'><wsdl:part name='placed' type='o:OrderType'/></wsdl:message>"
      + "<wsdl:message name='TraceHeader'><wsdl:part name='trace' type='o:TraceType'/></wsdl:message>"
      + "<wsdl:portType name='OrderPortType'><wsdl:operation name='Place'>"
      + "<wsdl:input message='o:PlaceRequest'/><wsdl:output message='o:PlaceResponse'/></wsdl:operation></wsdl:portType>"
      + "<wsdl:binding name='OrderBinding' type='o:OrderPortType'>"
      + "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
      + "<wsdl:operation name='Place'><wsdl:input><soap:body use='literal'/>"
      + "<soap:header message='o:TraceHeader' part='trace' use='literal'/></wsdl:input>"
      + "<wsdl:output><soap:body use='literal'/></wsdl:output></wsdl:operation></wsdl:binding>"
      + "<wsdl:service name='OrderService'><wsdl:port name='OrderPort' binding='o:OrderBinding'>"
      + "<soap:address location='http://localhost:8089/order'/></wsdl:port></wsdl:service></wsdl:definitions>";

  /**
   * Clock WSDL with an Empty message that has no parts, used as Now's input and as Reset's output.
   */
  private static final String CLOCK_WSDL = "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
      + " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
      + " xmlns:c='urn:clock' targetNamespace='urn:clock'>"
      + "<wsdl:types><xsd:schema targetNamespace='urn:clock' elementFormDefault='qualified'>"
      + "<xsd:element name='Time' type='xsd:string'/></xsd:schema></wsdl:types>"
      + "<wsdl:message name='Empty'/><wsdl:message name='TimeMessage'><wsdl:part name='time' element='c:Time'/></wsdl:message>"
      + "<wsdl:portType name='ClockPortType'>"
      + "<wsdl:operation name='Now'><wsdl:input message='c:Empty'/><wsdl:output message='c:TimeMessage'/></wsdl:operation>"
      + "<wsdl:operation name='Reset'><wsdl:input message='c:TimeMessage'/><wsdl:output message='c:Empty'/></wsdl:operation>"
      + "</wsdl:portType><wsdl:binding name='ClockBinding' type='c:ClockPortType'>"
      + "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
      + "<wsdl:operation name='Now'><wsdl:input><soap:body use='literal'/></wsdl:input>"
      + "<wsdl:output><soap:body use='literal'/></wsdl:output></wsdl:operation>"
      + "<wsdl:operation name='Reset'><wsdl:input><soap:body use='literal'/></wsdl:input>"
      + "<wsdl:output><soap:body use='literal'/></wsdl:output></wsdl:operation></wsdl:binding>"
      + "<wsdl:service name='ClockService'><wsdl:port name='ClockPort' binding='c:ClockBinding'>"
      + "<soap:address location='http://localhost:8089/clock'/></wsdl:port></wsdl:service></wsdl:definitions>";

  /**
   * Joins a session and sets SchemaDir, WSDL-URL and Operation in that order, which writes the
   * operation's schemas into repos; the Environment is returned so callers can set more options.
   */
  private static Environment generate(File repos, String wsdlUrl, String operation) {
    Environment env = new Environment("WebServiceInvoker");
    Sessions.join(env);
    env.setOption("SchemaDir", repos.getPath());
    env.setOption("WSDL-URL", wsdlUrl);
    env.setOption("Operation", operation);
    return env;
  }

  /**
   * Stages the calc WSDL into a fresh folder, with SchemaDir set either before or after WSDL-URL,
   * and returns the sorted file names.
   */
  private String stage(boolean schemaDirFirst) throws Exception {
    File dir = tmp.newFolder();
    Environment env = new Environment("WebServiceInvoker");
    Sessions.join(env);
    if (schemaDirFirst) {
      env.setOption("SchemaDir", dir.getPath());
    }
    env.setOption("WSDL-URL", Sessions.copyCalcWsdl(dir));
    // a value set before is no change, so this stages only when SchemaDir comes second
    env.setOption("SchemaDir", dir.getPath());
    return sorted(dir);
  }

  private static String divideRequest(String numbers) {
    // Wraps the given a and b children in a Divide parameter, with the Trace header the request
    // schema expects.
    return "<wsreq:Request xmlns:wsreq='http://www.altevio.com/schemas/gen/wsrequest.xsd' xmlns:calc='urn:calc'>"
        + "<wsreq:Header><calc:Trace>t1</calc:Trace></wsreq:Header>"
        + "<wsreq:Parameter><calc:Divide>" + numbers + "</calc:Divide></wsreq:Parameter></wsreq:Request>";
  }

  /**
   * Loads the file as an Eclipse XSD model by registering the XSD resource factory for the xsd
   * extension on a fresh resource set.
   */
  private static XSDSchema load(File file) {
    ResourceSetImpl set = new ResourceSetImpl();
    set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
    return ((XSDResourceImpl) set.getResource(URI.createFileURI(file.getAbsolutePath()), true)).getSchema();
  }

  /**
   * Sorts the names so comparisons do not depend on the order File.list returns, which is
   * unspecified.
   */
  private static String sorted(File dir) {
    String[] names = dir.list();
    Arrays.sort(names);
    return Arrays.asList(names).toString();
  }
}
