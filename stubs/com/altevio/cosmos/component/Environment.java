/*
 * Stand-in for the host engine's API, which no package registry serves: the environment the host
 * hands to a component, holding its options and their metadata, its licence and its log.
 * It stands for the licence server too, and refuses every licence.
 */
package com.altevio.cosmos.component;

import com.altevio.cosmos.component.util.ErrorCode;
import com.altevio.cosmos.util.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Environment {

  private String name;
  private Map options = new HashMap();
  private Map metadata = new HashMap();
  private List listeners = new ArrayList();

  public Environment(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The licence server's answer for a feature: always 0, no licence.
   */
  public int getLicenseValue(String featureCode) {
    return 0;
  }

  public void addEnvironmentChangeListener(EnvironmentChangeListener listener) {
    listeners.add(listener);
  }

  public String getOption(String optionName) {
    return (String) options.get(optionName);
  }

  /**
   * Stores the value and, when it changed, tells each listener at once.
   */
  public void setOption(String optionName, String value) {
    String oldValue = (String) options.put(optionName, value);
    if (value == null ? oldValue != null : !value.equals(oldValue)) {
      EnvironmentChangeEvent event = new EnvironmentChangeEvent(optionName, oldValue, value);
      for (int i = 0; i < listeners.size(); i++) {
        ((EnvironmentChangeListener) listeners.get(i)).environmentChanged(event);
      }
    }
  }

  /**
   * The metadata of an option for an action. The host declares a component's fixed options, so
   * metadata asked for is made on first use.
   */
  public OptionMetadata getOptionMetadata(String optionName, String action) {
    String key = action + '/' + optionName;
    OptionMetadata omd = (OptionMetadata) metadata.get(key);
    if (omd == null) {
      omd = new OptionMetadata();
      metadata.put(key, omd);
    }
    return omd;
  }

  public OptionMetadata defineOptionMetadata(String optionName, int type, String action) {
    return getOptionMetadata(optionName, action);
  }

  public void removeOptionMetadata(String optionName, String action) {
    metadata.remove(action + '/' + optionName);
  }

  public void setError(LogLevel level, ErrorCode code, boolean flag, String message) {
    logMessage(level, code, message);
  }

  public void logMessage(LogLevel level, ErrorCode code, String message) {
    System.err.println(name + " " + level + " " + code + ": " + message);
  }
}
