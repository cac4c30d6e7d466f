/*
 * Stand-in for the host engine's API, which no package registry serves: told of each option
 * whose value changes in the Environment.
 */
package com.altevio.cosmos.component;

public interface EnvironmentChangeListener {

  void environmentChanged(EnvironmentChangeEvent event);
}
