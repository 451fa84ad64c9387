/*
 * Robolectric tests that drive ChatActivity against a real local socket.io server started by
 * ChatServer, with extra socket clients playing the paired stranger. Each test gets a fresh server
 * and activity from startChatScreen. Most tests then call pair(), which waits for the activity's
 * search subtitle, makes a stranger emit startChat, and waits until both sides see the pairing.
 * Socket callbacks arrive on other threads, so every check of UI state goes through waitUntil,
 * which idles the main looper between polls. The activity's private socket, nextMenuItem and
 * nextClickCount are read by reflection, so renaming them breaks these tests only at run time.
 */
package com.melrotra.stranger;

import static com.melrotra.stranger.ChatServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.socket.client.Socket;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The chat screen as the app starts it, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
  private ChatServer server;
  private ActivityController<ChatActivity> controller;
  private ChatActivity activity;
  private ListView list;
  private EditText input;

  @Before
  public void startChatScreen() throws Exception {
    // The server must exist before setup(): ChatServer sets the stranger.server property, and
    // setup() runs create, start and resume, during which the activity connects.
    server = new ChatServer();
    controller = Robolectric.buildActivity(ChatActivity.class).setup();
    activity = controller.get();
    list = activity.findViewById(R.id.chat_list_view);
    input = activity.findViewById(R.id.chat_edit_text1);
  }

  @After
  public void stop() {
    // The activity is never destroyed here, so its socket is closed by hand before the server
    // process is killed.
    socket().disconnect();
    server.close();
  }

  @Test
  public void connectsSearchesAndPairs() throws Exception {
    // The connecting dialog must close before the search subtitle appears, so both are awaited in
    // this order.
    waitUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
    waitUntil(() -> "finding stranger...".equals(subtitle()));
    // Searching alone does not count as connected; only a pairing sets the flag.
    assertFalse(activity.connected);

    ChatServer.Stranger stranger = pair();
    assertEquals("Say hi to ur new friend !", status().getText().toString());
    assertEquals(View.VISIBLE, status().getVisibility());
    // The activity stores the paired client's socket id, so the server must pass each side the
    // other's id on pairing.
    assertEquals(activity.oppositeUserId, stranger.socket.id());
  }

  @Test
  public void sendRefusesBeforePairingThenSendsWithTicks() throws Exception {
    // Only searching, not paired, so the send is refused with the disconnected alert. No row is
    // added, yet the input is still cleared.
    searching();
    send("hi");
    assertEquals("You're Disconnected", title(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals(0, list.getCount());
    assertEquals("", input.getText().toString());

    ChatServer.Stranger stranger = pair();
    // Whitespace-only text sends nothing: the frequency check below finds exactly one receive
    // event, the one for hello.
    send("   ");
    send("hello");
    waitUntil(() -> stranger.got("receive"));
    assertEquals(1, Collections.frequency(stranger.events, "receive"));
    // payloads keeps only the latest payload per event, so this is the hello message with the
    // messageid the app generated.
    JSONObject sent = (JSONObject) stranger.payloads.get("receive");
    assertEquals("hello", sent.getString("message"));
    assertEquals(1, list.getCount());
    assertEquals("", input.getText().toString());
    // A new own row shows a single tick until the stranger acknowledges its messageid.
    assertEquals(R.drawable.ic_single_tick, resId(tick(0)));

    // Answering with received and the same messageid must turn that row's tick into a double tick.
    stranger.socket.emit("received", new JSONObject().put("messageid", sent.getString("messageid")));
    waitUntil(() -> resId(tick(0)) == R.drawable.ic_double_tick);

    input.setText("again");
    // The Enter key sends just as the button does: a second receive event, a second row and a
    // cleared input.
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    waitUntil(() -> Collections.frequency(stranger.events, "receive") == 2);
    assertEquals(2, list.getCount());
    assertEquals("", input.getText().toString());
  }

  @Test
  public void receivesTrimmedMessageAndAcknowledgesIt() throws Exception {
    ChatServer.Stranger stranger = pair();
    // Incoming text is trimmed before display. The app must answer with delivered carrying the
    // same messageid, m1.
    stranger.socket.emit("send", new JSONObject().put("message", "  hey there  ").put("messageid", "m1"));
    waitUntil(() -> list.getCount() == 1);
    View row = row(0);
    assertEquals("hey there", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
    assertFalse(((TextView) row.findViewById(R.id.time_text)).getText().toString().isEmpty());
    waitUntil(() -> stranger.got("delivered"));
    assertEquals("m1", ((JSONObject) stranger.payloads.get("delivered")).getString("messageid"));
  }

  @Test
  public void typingIsSentAndShown() throws Exception {
    ChatServer.Stranger stranger = pair();
    ImageView sendButton = activity.findViewById(R.id.enter_chat1);
    // Any text turns the send icon active and emits typing to the stranger; emptying the field
    // turns the icon back at once.
    input.setText("h");
    assertEquals(R.drawable.ic_chat_send_active, resId(sendButton.getDrawable()));
    waitUntil(() -> stranger.got("typing"));
    input.setText("");
    assertEquals(R.drawable.ic_chat_send, resId(sendButton.getDrawable()));

    stranger.socket.emit("typing", new JSONObject());
    waitUntil(() -> "typing...".equals(subtitle()));
    // One second of main-looper time must be enough for the typing subtitle to fall back to
    // online.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("online", subtitle());
  }

  @Test
  public void strangerLeavingClearsTheChatAndNextStrangerSearchesAgain() throws Exception {
    ChatServer.Stranger stranger = pair();
    send("hello");
    // Dropping the stranger's connection must raise disconnectDialog, clear the list, set the
    // subtitle to offline and show the status line.
    stranger.socket.disconnect();
    waitUntil(() -> activity.disconnectDialog.isShowing());
    assertEquals(0, list.getCount());
    assertEquals("offline", subtitle());
    assertEquals("disconnected, tap next stranger.", status().getText().toString());
    assertEquals(View.VISIBLE, status().getVisibility());

    // The next stranger joins the search before the positive button is tapped, so the activity's
    // new search pairs with it straight away.
    ChatServer.Stranger next = server.stranger().startChat();
    activity.disconnectDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitUntil(() -> next.got("connected") && "online".equals(subtitle()));
  }

  @Test
  public void nextStrangerConfirmsWhilePairedAndSearchesAnew() throws Exception {
    ChatServer.Stranger stranger = pair();
    send("hello");
    clickNext();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Next Stranger", title(confirm));
    // While paired, Next asks first. The neutral button keeps the pairing: no spinner action view,
    // and connected stays true.
    click(confirm, AlertDialog.BUTTON_NEUTRAL);
    assertNull(nextMenuItem().getActionView());
    assertTrue(activity.connected);

    clickNext();
    // The positive button starts a new search: the spinner action view appears, the list empties
    // and the old stranger is told disconnected. That stranger then searches again and, as the
    // only other searcher, is paired back.
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertNotNull(nextMenuItem().getActionView());
    assertEquals(0, list.getCount());
    waitUntil(() -> stranger.got("disconnected"));
    stranger.startChat();
    waitUntil(() -> activity.connected && nextMenuItem().getActionView() == null);
  }

  @Test
  public void nextStrangerSearchesWhileUnpairedAndShowsTheAdFromTheFourthTap() throws Exception {
    ChatServer.Stranger stranger = pair();
    // A stopChat from the stranger ends the chat just like a disconnect. Cancelling the dialog
    // leaves the activity unpaired.
    stranger.socket.emit("stopChat", new JSONObject());
    waitUntil(() -> activity.disconnectDialog.isShowing());
    activity.disconnectDialog.cancel();

    ChatServer.Stranger next = server.stranger().startChat();
    // When unpaired, Next searches at once with no confirm dialog and shows the spinner until the
    // pairing arrives.
    clickNext();
    assertNotNull(nextMenuItem().getActionView());
    waitUntil(() -> next.got("connected") && nextMenuItem().getActionView() == null);

    // Taps two and three happen while paired, so each raises the confirm dialog and neutral keeps
    // the pairing. nextClickCount still counts every tap: 1 after the first tap, 3 after these.
    for (int tap = 2; tap <= 3; tap++) {
      clickNext();
      click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
    }
    assertEquals(3, (int) ReflectionHelpers.getField(activity, "nextClickCount"));
    // The AdClientInterstitial in this build reports an ad received on load and closed on show, so
    // the whole ad flow on this fourth tap runs synchronously inside the click.
    clickNext();
    // The interstitial was shown (the count starts again), and its closing ran the search.
    assertEquals(0, (int) ReflectionHelpers.getField(activity, "nextClickCount"));
    assertEquals("Next Stranger", title(ShadowAlertDialog.getLatestAlertDialog()));
  }

  @Test
  public void backAsksThenLeaves() throws Exception {
    ChatServer.Stranger stranger = pair();
    // Back while paired asks with Leave Chat. Negative keeps both the activity and the socket;
    // positive finishes the activity, disconnects the socket, and the stranger is told
    // disconnected.
    activity.onBackPressed();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Leave Chat", title(confirm));
    click(confirm, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    assertTrue(socket().connected());

    activity.onBackPressed();
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
    assertFalse(socket().connected());
    waitUntil(() -> stranger.got("disconnected"));
  }

  @Test
  public void longPressCopiesEitherKindOfRow() throws Exception {
    ChatServer.Stranger stranger = pair();
    send("mine");
    stranger.socket.emit("send", new JSONObject().put("message", "yours").put("messageid", "m1"));
    waitUntil(() -> list.getCount() == 2);
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    String[] texts = {"mine", "yours"};
    for (int i = 0; i < 2; i++) {
      // The long-press listener is called directly with a freshly built row. Both an own row and
      // an incoming row must copy their text to the clipboard and show the toast.
      list.getOnItemLongClickListener().onItemLongClick(list, row(i), i, i);
      assertEquals(texts[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
      assertEquals("Message Copied.", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void networkLossWarnsAndItsReturnReconnects() throws Exception {
    searching();
    // The socket is dropped by hand, so a CONNECTED broadcast with no earlier loss must leave it
    // down. Only a DISCONNECTED broadcast followed by a CONNECTED one reconnects.
    socket().disconnect();
    network(NetworkInfo.State.CONNECTED);
    // A negative cannot be awaited with waitUntil, so a fixed pause gives any reconnect attempt on
    // the socket threads time to happen.
    Thread.sleep(500);
    assertFalse(socket().connected());

    network(NetworkInfo.State.DISCONNECTED);
    assertEquals("Internet Disconnected.", ShadowToast.getTextOfLatestToast());
    network(NetworkInfo.State.CONNECTED);
    waitUntil(() -> socket().connected());
  }

  @Test
  public void backgroundFollowsOrientation() {
    // Portrait uses background and landscape uses background2. Each configuration change must
    // re-apply the background on the window of this same activity object.
    assertEquals(R.drawable.background, background());
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    assertEquals(R.drawable.background2, background());
    RuntimeEnvironment.setQualifiers("+port");
    controller.configurationChange();
    assertEquals(R.drawable.background, background());
  }

  @Test
  @Config(qualifiers = "land")
  public void backgroundInLandscapeAtCreation() {
    // The landscape qualifier is set before creation, so the very first create must already pick
    // background2.
    assertEquals(R.drawable.background2, background());
  }

  private void searching() {
    waitUntil(() -> "finding stranger...".equals(subtitle()));
  }

  /**
   * startChat is emitted only after the search subtitle shows, so the activity is already waiting
   * at the server. The wait covers both sides: the stranger's connected event and the activity's
   * online subtitle.
   */
  private ChatServer.Stranger pair() throws Exception {
    searching();
    ChatServer.Stranger stranger = server.stranger().startChat();
    waitUntil(() -> stranger.got("connected") && "online".equals(subtitle()));
    return stranger;
  }

  private void send(String text) {
    input.setText(text);
    activity.findViewById(R.id.enter_chat1).performClick();
    // Idling runs any work the click posted to the main thread before the caller checks the UI.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void clickNext() {
    // The menu item is clicked through the activity's shadow, so onOptionsItemSelected runs
    // without any real menu being shown.
    shadowOf(activity).clickMenuItem(R.id.action_next);
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Dialog button handlers may post work, so the looper is idled before the caller checks the
    // result.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String title(AlertDialog dialog) {
    return shadowOf(dialog).getTitle().toString();
  }

  private void network(NetworkInfo.State state) {
    // The arguments give a Wi-Fi network with subtype 0 that is available, in the requested state.
    NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
    // The state travels as EXTRA_NETWORK_INFO on a CONNECTIVITY_ACTION broadcast, which reaches
    // whatever receiver the activity registered for it.
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private View row(int position) {
    // The row is built fresh from the adapter with no recycled view, so it reflects the current
    // data even though the ListView was never laid out.
    return list.getAdapter().getView(position, null, list);
  }

  private Drawable tick(int position) {
    return ((ImageView) row(position).findViewById(R.id.user_reply_status)).getDrawable();
  }

  private static int resId(Drawable drawable) {
    // Drawables are compared by the resource id they were loaded from, since each getView builds
    // new drawable objects.
    return shadowOf(drawable).getCreatedFromResId();
  }

  private int background() {
    return resId(activity.getWindow().getDecorView().getBackground());
  }

  private String subtitle() {
    CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
    // The subtitle is null until the activity first sets it, so null is passed through rather than
    // converted.
    return subtitle == null ? null : subtitle.toString();
  }

  private TextView status() {
    return activity.findViewById(R.id.chatstatus);
  }

  private MenuItem nextMenuItem() {
    return ReflectionHelpers.getField(activity, "nextMenuItem");
  }

  private Socket socket() {
    return ReflectionHelpers.getField(activity, "socket");
  }
}
