/*
 * Stand-in for the host engine's API, which no package registry serves: a message passed to a
 * component's execute().
 */
package com.altevio.cosmos.messaging;

public interface Message {
}
