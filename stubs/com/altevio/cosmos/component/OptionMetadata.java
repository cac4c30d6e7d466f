/*
 * Stand-in for the host engine's API, which no package registry serves: what the host shows of
 * one option, its allowable values, default value and alias.
 */
package com.altevio.cosmos.component;

import java.util.ArrayList;
import java.util.List;

public class OptionMetadata {

  private List allowableValues = new ArrayList();
  private String defaultValue;
  private String alias;
  private boolean dirty;

  /**
   * One allowable value of an option: a name shown to the user and the value it sets.
   */
  public static class AllowableValue {
    private String name;
    private String value;

    AllowableValue(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public void addAllowableValue(String name, String value) {
    allowableValues.add(new AllowableValue(name, value));
  }

  public void clearAllowableValues() {
    allowableValues.clear();
  }

  public int getAllowableValueCount() {
    return allowableValues.size();
  }

  public AllowableValue getAllowableValue(int index) {
    return (AllowableValue) allowableValues.get(index);
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }
}
