/*
 * The two delivery states a ChatMessage's status can hold.
 */
package com.melrotra.stranger.model;

public enum DeliveryStatus {
  SENT,
  DELIVERED
}
