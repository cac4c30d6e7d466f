/*
 * Stand-in for the host engine's API, which no package registry serves: the levels of a logged
 * message or error.
 */
package com.altevio.cosmos.util;

public enum LogLevel {
  LT_DEBUG, LT_INFO, LT_WARN, LT_ERROR
}
