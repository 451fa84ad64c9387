/*
 * Test helper that runs a Node socket.io server script as a child process on a free port and waits
 * for its first output line to say listening. It then publishes the server's URL in the
 * stranger.server system property; close clears the property and kills the process. Each Stranger
 * is a separate socket.io client whose listeners record event names and payloads in thread-safe
 * collections. The tests poll these from the main thread through waitUntil.
 */
package com.melrotra.stranger;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Runs the chat server stand-in (stubs/chat-server) on a free local port and points the app's
 * stranger.server setting at it; strangers are further clients of it.
 */
final class ChatServer implements AutoCloseable {
  final String url;
  private final Process process;

  ChatServer() throws Exception {
    int port;
    // Binding port 0 lets the OS choose a free port; the socket is closed again so node can bind
    // the same number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    process = new ProcessBuilder("node", "stubs/chat-server/server.js", String.valueOf(port))
        .redirectErrorStream(true).start();
    // stderr is merged into stdout, so a start-up error arrives as this first line and ends up in
    // the assertion message. readLine blocks until node prints a line, or returns null if it exits
    // first.
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    assertTrue("chat server did not start: " + line, line != null && line.contains("listening"));
    url = "http://127.0.0.1:" + port;
    // The property is process-wide, so each new ChatServer overwrites the URL for any activity
    // that connects later.
    System.setProperty("stranger.server", url);
  }

  @Override
  public void close() {
    System.clearProperty("stranger.server");
    process.destroy();
  }

  /** A second chat user, with its own connection, recording what the server sends it. */
  Stranger stranger() throws Exception {
    return new Stranger(url);
  }

  static final class Stranger {
    final Socket socket;
    final List<String> events = new CopyOnWriteArrayList<>();
    final Map<String, Object> payloads = new ConcurrentHashMap<>();

    Stranger(String url) throws Exception {
      IO.Options options = new IO.Options();
      // forceNew gives each Stranger its own connection instead of sharing a manager with other
      // clients of the same URL, so two strangers are two users to the server.
      options.forceNew = true;
      socket = IO.socket(url, options);
      // Only these events are recorded; anything else the server sends a stranger is ignored.
      for (String event : new String[] {"oppositeuserId", "connected", "receive", "delivered",
          "typing", "disconnected"}) {
        socket.on(event, args -> {
          if (args.length > 0) {
            // An event with no arguments keeps its older payload, if any. events below keeps every
            // occurrence in order, so Collections.frequency can count repeats.
            payloads.put(event, args[0]);
          }
          events.add(event);
        });
      }
      socket.connect();
      // The constructor blocks until the client is connected, failing after waitUntil's ten
      // seconds.
      waitUntil(socket::connected);
    }

    /** Joins the search, as the app does on connecting. */
    Stranger startChat() {
      // Emitted with no arguments; the pairing itself is awaited by the caller.
      socket.emit("startChat");
      return this;
    }

    boolean got(String event) {
      return events.contains(event);
    }
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void waitUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      // The main looper is idled before each check, so work that socket callbacks posted to the
      // main thread is visible to the condition.
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      // The deadline is checked only after a failed check, so a condition that holds on the first
      // pass succeeds even if the call started late.
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      try {
        // The short sleep lets socket threads make progress between polls instead of spinning.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
