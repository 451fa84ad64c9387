/*
 * A plain mutable holder for one chat row. Every field starts unset (null, or 0 for the time)
 * until its setter runs, and nothing here checks or derives a value. The time is written through
 * setTime and read back through getTimestamp.
 */
package com.melrotra.stranger.model;

/**
 * One row of the chat: its text, who it belongs to, its delivery status and when it was made.
 */
public class ChatMessage {
  private String text;
  private MessageOrigin origin;
  private DeliveryStatus status;
  private long time;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public MessageOrigin getOrigin() {
    return origin;
  }

  public void setOrigin(MessageOrigin origin) {
    this.origin = origin;
  }

  public DeliveryStatus getStatus() {
    return status;
  }

  public void setStatus(DeliveryStatus status) {
    this.status = status;
  }

  /** Milliseconds since the epoch, as given to setTime. */
  public long getTimestamp() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }
}
