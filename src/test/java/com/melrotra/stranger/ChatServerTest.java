package com.melrotra.stranger;

import static com.melrotra.stranger.ChatServer.waitUntil;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pairing rules of the chat server stand-in that the chat screen relies on. */
@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {

  @Test
  public void pairsEachWaitingUserOnceAndNeverWithItself() throws Exception {
    try (ChatServer server = new ChatServer()) {
      // A repeated startChat leaves one waiting once, never to be paired with itself.
      ChatServer.Stranger a = server.stranger().startChat().startChat();
      ChatServer.Stranger b = server.stranger().startChat();
      waitUntil(() -> a.got("connected") && b.got("connected"));
      assertEquals(b.socket.id(), a.payloads.get("oppositeuserId"));
      assertEquals(a.socket.id(), b.payloads.get("oppositeuserId"));
      ChatServer.Stranger c = server.stranger().startChat();
      ChatServer.Stranger d = server.stranger().startChat();
      waitUntil(() -> d.got("connected"));
      assertEquals(c.socket.id(), d.payloads.get("oppositeuserId"));
    }
  }
}
