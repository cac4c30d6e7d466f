package com.altevio.component.webservice;

import com.altevio.component.webservice.session.SessionManager;
import com.altevio.cosmos.component.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Joins a SessionManager to an Environment as WebServiceInvoker.initialize() does once licensed,
 * and gives each test its own copy of the stub WSDL (WSDLModelFactory keeps models by URL).
 */
public class Sessions {

  public static SessionManager join(Environment env) {
    SessionManager sm = new SessionManager(env);
    // The manager only hears option changes once it is registered. Without this, setting WSDL-URL
    // would fill none of the choices.
    env.addEnvironmentChangeListener(sm);
    return sm;
  }

  public static String copyCalcWsdl(File dir) throws Exception {
    return write(new File(dir, "calc.wsdl"), read("stubs/calc/calc.wsdl"));
  }

  public static String read(String path) throws Exception {
    // The relative path resolves against the working directory, so the tests must run from the
    // project root.
    return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
  }

  public static String write(File file, String text) throws Exception {
    // An existing file is replaced, which lets tests rewrite a copied WSDL in place.
    OutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return file.getPath();
  }
}
