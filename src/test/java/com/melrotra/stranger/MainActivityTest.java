/*
 * Robolectric tests of the home screen. The first walks MainActivity through create and then start
 * and resume. It checks the action bar title and the banner view type, and that the chat button
 * gets one animation at create and a different one at resume. The second clicks the chat button
 * and takes the intent it would start. It then starts ChatServer before building ChatActivity from
 * that intent, so the activity connects to it. Its Connecting progress dialog closing shows the
 * connection succeeded.
 */
package com.melrotra.stranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.adclient.android.sdk.nativeads.view.SmartBannerAdView;

import io.socket.client.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void homeScreenShowsTitleBannerAndAButtonThatShakesOnCreateAndResume() {
    // Only create runs at first, so the animation from create can be told apart from the one
    // resume starts.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
    MainActivity activity = controller.get();
    assertEquals("Stranger", activity.getSupportActionBar().getTitle().toString());
    // The layout must inflate the banner class; in this build it is an empty FrameLayout that
    // loads nothing.
    assertTrue(activity.findViewById(R.id.adView) instanceof SmartBannerAdView);
    Button chatButton = activity.findViewById(R.id.chatButton);
    assertEquals(View.VISIBLE, chatButton.getVisibility());
    Animation onCreate = chatButton.getAnimation();
    assertNotNull(onCreate);
    controller.start().resume();
    assertNotNull(chatButton.getAnimation());
    // Resume must start a new animation object rather than leave the one from create in place.
    assertNotSame(onCreate, chatButton.getAnimation());
  }

  @Test
  public void chatButtonOpensChatScreenThatConnectsToTheSetServer() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.chatButton).performClick();
    // Robolectric records the started intent without launching anything, so the chat screen is
    // built by hand below.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

    // try-with-resources closes the server, clearing the property and killing the process, even
    // when an assertion fails.
    try (ChatServer server = new ChatServer()) {
      ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog instanceof ProgressDialog);
      // The progress dialog's message is read through its shadow, since ProgressDialog offers no
      // public getter for it.
      assertEquals("Connecting", ((ShadowProgressDialog) Shadow.extract(dialog)).getMessage());
      ChatServer.waitUntil(() -> !dialog.isShowing());
      // The chat activity is never destroyed, so its socket is closed by hand before the server
      // shuts down.
      ReflectionHelpers.<Socket>getField(chat, "socket").disconnect();
    }
  }
}
