/*
 * Stand-in for the host engine that loads the component, one short example of its part: it makes
 * an Environment, hands it to a WebServiceInvoker and calls initialize(); on ERR_OK it sets the
 * options given as name=value arguments and runs execute() on the request read from standard
 * input, printing the response. Under this stand-in the licence is always refused.
 */
package com.altevio.cosmos;

import com.altevio.component.webservice.WebServiceInvoker;
import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.messaging.TextMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Host {

  public static void main(String[] args) throws Exception {
    Environment env = new Environment("WebServiceInvoker");
    WebServiceInvoker invoker = new WebServiceInvoker();
    invoker.setEnvironment(env);
    int code = invoker.initialize();
    if (code == ErrorCode.ERR_OK.getValue()) {
      for (int i = 0; i < args.length; i++) {
        int eq = args[i].indexOf('=');
        env.setOption(args[i].substring(0, eq), args[i].substring(eq + 1));
      }
      TextMessage target = new TextMessage(null);
      code = invoker.execute(new TextMessage(readAll(System.in)), target);
      System.out.println(target.getText());
    }
    System.out.println("code " + code);
    System.exit(code == ErrorCode.ERR_OK.getValue() ? 0 : 1);
  }

  private static String readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toString("UTF-8");
  }
}
