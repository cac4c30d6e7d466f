/*
 * Stand-in for the host engine's API, which no package registry serves: the error codes that a
 * component returns to the host.
 */
package com.altevio.cosmos.component.util;

public enum ErrorCode {
  ERR_OK(0), ERR_UNSPECIFIED(1), ERR_INVALID(2), ERR_OPENERR(3), ERR_LICENSING(4), ERR_BADOPTIONVALUE(5);

  private final int value;

  private ErrorCode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
