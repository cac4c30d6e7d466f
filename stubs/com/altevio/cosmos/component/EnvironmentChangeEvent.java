/*
 * Stand-in for the host engine's API, which no package registry serves: the change of one
 * option's value.
 */
package com.altevio.cosmos.component;

public class EnvironmentChangeEvent {

  private String optionName;
  private String oldValue;
  private String newValue;

  public EnvironmentChangeEvent(String optionName, String oldValue, String newValue) {
    this.optionName = optionName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public String getOptionName() {
    return optionName;
  }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }
}
