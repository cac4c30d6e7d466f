/*
 * Stand-in for the host engine's API, which no package registry serves: a message holding text.
 */
package com.altevio.cosmos.messaging;

import com.altevio.cosmos.CosmosException;

public class TextMessage implements Message {

  private String text;

  public TextMessage(String text) {
    this.text = text;
  }

  public String getText() throws CosmosException {
    return text;
  }

  public void setText(String text) throws CosmosException {
    this.text = text;
  }
}
