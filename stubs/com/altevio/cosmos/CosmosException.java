/*
 * Stand-in for the host engine's API, which no package registry serves: the checked exception
 * of the host's messaging calls.
 */
package com.altevio.cosmos;

public class CosmosException extends Exception {

  public CosmosException(String message) {
    super(message);
  }
}
