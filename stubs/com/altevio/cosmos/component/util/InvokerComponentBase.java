/*
 * Stand-in for the host engine's API, which no package registry serves: the base class of an
 * invoker component. The host hands in the environment, then calls initialize() and execute().
 */
package com.altevio.cosmos.component.util;

import com.altevio.cosmos.component.Environment;
import com.altevio.cosmos.messaging.Message;

public abstract class InvokerComponentBase {

  private Environment environment;

  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  public Environment getEnvironment() {
    return environment;
  }

  public abstract int initialize();

  public abstract int execute(Message source, Message target);
}
