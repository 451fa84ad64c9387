/*
 * Which side of the chat a row belongs to; any constant added here raises the ordinal range the
 * adapter must accept.
 */
package com.melrotra.stranger.model;

/**
 * MessageAdapter uses the ordinal as the view type, so it must stay below its getViewTypeCount().
 */
public enum MessageOrigin {
  SELF,
  OTHER
}
