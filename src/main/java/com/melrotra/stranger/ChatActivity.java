/*
 * Runs a one-to-one chat with a random stranger over a Socket.IO connection and shows the
 * conversation in a list. The socket is created while the object is built, connected in onResume,
 * and given its handlers by bindSocketEvents; those handlers keep oppositeUserId and the connected
 * and startedChat flags up to date. findNextStranger and the "disconnected" handler clear the
 * messages, drop every handler with socket.off() and rebind them before a new "startChat" is sent.
 * Outgoing text goes through sendMessage, which emits "send" and waits for a matching "delivered";
 * each "receive" is shown through addMessage and answered with "received". A connectivity
 * receiver, registered in onResume and unregistered in onStop, reconnects the socket when the
 * network comes back.
 */
package com.melrotra.stranger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adclient.android.sdk.listeners.ClientAdListener;
import com.adclient.android.sdk.nativeads.view.SmartBannerAdView;
import com.adclient.android.sdk.type.AdType;
import com.adclient.android.sdk.type.ParamsType;
import com.adclient.android.sdk.view.AbstractAdClientView;
import com.adclient.android.sdk.view.AdClientInterstitial;
import com.crashlytics.android.Crashlytics;
import com.melrotra.stranger.model.ChatMessage;
import com.melrotra.stranger.model.DeliveryStatus;
import com.melrotra.stranger.model.MessageOrigin;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    Calendar lastTypingTime;
    /**
     * Id of the current chat partner, taken from the "oppositeuserId" event. It is sent with
     * "stopChat", "send", "received" and "typing", and is set back to null when the partner
     * disconnects.
     */
    String oppositeUserId;
    /**
     * Built once in onCreate and shown again each time the "disconnected" handler runs, so its
     * buttons must not depend on any one chat.
     */
    AlertDialog disconnectDialog;
    private ListView chatListView;
    private ArrayList<ChatMessage> messages;
    private MessageAdapter chatAdapter;
    private EditText messageInput;
    private ImageView sendButton;
    private TextView statusText;
    private Socket socket;
    private ProgressDialog connectingDialog;
    private ActionBar actionBar;
    private MenuItem nextMenuItem;
    private BroadcastReceiver networkReceiver;
    /**
     * Base status text for the action bar subtitle; showTyping puts this value back after it has
     * shown "typing...".
     */
    private String subtitle = "offline";
    /**
     * Counts "Next" taps since the last interstitial was shown. It is compared against adThreshold
     * both in onOptionsItemSelected and in the disconnect dialog's positive button.
     */
    private int nextClickCount = 0;
    private final int adThreshold = 2;
    /**
     * Set when a connectivity broadcast reports no network; the next broadcast that reports a
     * connection calls socket.connect() only while this is true.
     */
    private boolean reconnectPending = false;
    /**
     * Milliseconds that "typing..." stays in the subtitle before showTyping restores it.
     */
    int typingDelayMs = 1000;
    int pendingCount = 0;
    /**
     * True once "startChat" has been emitted for the current search. It keeps the not-connected
     * branch of findNextStranger from emitting "startChat" a second time.
     */
    boolean startedChat = false;
    boolean searchPending = false;
    /**
     * True from the server's "connected" event until the chat ends (stop, leave or
     * "disconnected"); sendMessage refuses to send while it is false.
     */
    boolean connected = false;
    SmartBannerAdView bannerAd;
    AdClientInterstitial interstitialAd;

    /**
     * Two Base64 strings that decryptBytes decodes and combines byte by byte with XOR to form the
     * key it uses.
     */
    private static final String[] xorKeyParts = {
            "oNQavjbaNNSgEqoCkT9Em4imeQQ=",
            "3o8eFOX4ri/F8fgHgiy/BS47",
    };

    /**
     * Called once in onCreate, and again after a failed load or a closed ad, so that a loaded
     * interstitial is usually ready when the tap counter passes adThreshold.
     */
    private void loadInterstitial() {
        this.interstitialAd.load();
    }

    /**
     * Starts a search for a new partner. While connected, it first asks for confirmation and then
     * ends the current chat with "stopChat". Otherwise it resets the list and handlers at once. In
     * both paths the menu item shows a spinner until the "connected" handler clears it.
     */
    public void findNextStranger() {
        try {
            statusText.setVisibility(View.GONE);
            // A live chat would be lost, so the user must confirm before it is ended.
            if (connected) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Next Stranger");
                builder.setMessage("Are you sure, you want to end this chat?");
                // Add the buttons
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.progress_layout, null);
                        // The progress layout replaces the Next icon as a busy indicator. The
                        // "connected" handler removes it, as do the No button and cancelling the
                        // dialog.
                        nextMenuItem.setActionView(view);
                        JSONObject dataToSend = new JSONObject();
                        try {
                            dataToSend.put("_oppositeUserID", oppositeUserId);
                        } catch (JSONException exc) {
                            Crashlytics.log("ChatActivity JSONException in getNextStranger");
                            Crashlytics.logException(exc);
                        }
                        // Tells the server to end the pairing with this partner before the local
                        // state is reset.
                        socket.emit("stopChat", dataToSend);
                        connected = false;
                        startedChat = false;

                        messages.clear();
                        // socket.off() removes every handler, including any per-message
                        // "delivered" listeners still waiting. bindSocketEvents then adds back
                        // only the base set, so no handler is registered twice.
                        socket.off();
                        bindSocketEvents();
                        if (null != chatAdapter) {
                            chatAdapter.notifyDataSetChanged();
                        }

                        subtitle = "offline";
                        actionBar.setSubtitle(subtitle);
                        // Starts the new search on the same connection; the socket itself is not
                        // reconnected.
                        socket.emit("startChat");
                        startedChat = true;
                    }
                });
                builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        nextMenuItem.setActionView(null);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        nextMenuItem.setActionView(null);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // No chat is active, so there is no confirmation and nothing to stop on the
                // server.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.progress_layout, null);
                nextMenuItem.setActionView(view);

                messages.clear();
                socket.off();
                bindSocketEvents();

                if (null != chatAdapter) {
                    chatAdapter.notifyDataSetChanged();
                }
                // If "startChat" is already in flight, for example from the "connect" handler,
                // only the list and handlers are reset and no second search is requested.
                if (!startedChat) {
                    socket.emit("startChat");
                    startedChat = true;
                }
            }
        } catch (Exception exc) {
            Crashlytics.log("ChatActivity Exception in getNextStranger");
            Crashlytics.logException(exc);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Leave Chat");
            builder.setMessage("Are you sure, you want to disconnect ?");
            // Add the buttons
            builder.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    connected = false;
                    startedChat = false;

                    JSONObject dataToSend = new JSONObject();
                    try {
                        dataToSend.put("_oppositeUserID", oppositeUserId);
                    } catch (JSONException e) {
                        Crashlytics.log("ChatActivity jsonException in onBackPressed");
                        Crashlytics.logException(e);
                    }
                    socket.emit("stopChat", dataToSend);
                    socket.disconnect();
                    socket.off();
                    // The qualified super call is needed inside the anonymous listener to reach
                    // the activity's own default back handling, which finishes the screen.
                    ChatActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //nothing
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception exc) {
            Crashlytics.log("ChatActivity exception in onBackPressed");
            Crashlytics.logException(exc);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_next) {
            if (nextClickCount > adThreshold) {
                if (interstitialAd.isAdLoaded()) {
                    // The counter is reset only when an ad is actually shown.
                    nextClickCount = 0;
                    interstitialAd.show();
                } else {
                    // No ad is ready, so the search runs without raising the counter, and the next
                    // tap checks for an ad again.
                    findNextStranger();
                }
            } else {
                findNextStranger();
                nextClickCount++;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.actionbar_menu, menu);
            // Saved because findNextStranger and the "connected" handler set or clear this item's
            // action view.
            nextMenuItem = menu.findItem(R.id.action_next);
        } catch (Exception e) {
            Crashlytics.log("onCreateOptionsMenu Exception");
            Crashlytics.logException(e);
        }
        return true;
    }

    /**
     * Decodes both key parts from Base64 and sets key byte i to part1[i] XOR part2[i]. It then
     * passes the raw bytes of the input string and that key, with the flag false, to
     * AppUtils.decodeAndXor and returns its result. The instance initializer uses it to get the
     * server address.
     */
    public byte[] decryptBytes(String encoded) {
        final byte[] xorKeyPart1 = Base64.decode(xorKeyParts[0], Base64.DEFAULT);
        final byte[] xorKeyPart2 = Base64.decode(xorKeyParts[1], Base64.DEFAULT);

        final byte[] xorKey = new byte[xorKeyPart1.length];
        for (int i = 0; i < xorKeyPart2.length; i++) {
            xorKey[i] = (byte) (xorKeyPart1[i] ^ xorKeyPart2[i]);
        }

        final byte[] encryptedBytes = encoded.getBytes();
        return AppUtils.decodeAndXor(encryptedBytes, xorKey, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setBackgroundDrawableResource(R.drawable.background2);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().setBackgroundDrawableResource(R.drawable.background);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setBackgroundDrawableResource(R.drawable.background2);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().setBackgroundDrawableResource(R.drawable.background);
        }

        // The dialog cannot be cancelled, so it blocks the screen until the "connect" handler
        // dismisses it, or until onResume finds the socket already connected.
        connectingDialog = new ProgressDialog(this);
        connectingDialog.setMessage("Connecting");
        connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectingDialog.setCancelable(false);
        try {
            connectingDialog.show();
        } catch (Exception exc) {
            Crashlytics.log("ChatActivity progress.Show in onCreate");
            Crashlytics.logException(exc);
        }
        setContentView(R.layout.chat_main);
        // connected is always false on a newly built activity, so any handlers already on the
        // socket are removed before the base set is bound.
        if (!connected) {
            socket.off();
        }

        bindSocketEvents();

        bannerAd = (SmartBannerAdView) findViewById(R.id.adBannerChat);
        // The banner callbacks only log failures and clicks to Crashlytics; loading and refreshes
        // are left to the ad view.
        bannerAd.setListener(new SmartBannerAdView.SmartBannerAdViewListener() {
            @Override
            public void onBannerRefreshed(SmartBannerAdView smartBannerAdView, String s) {

            }

            @Override
            public void onBannerImpression(SmartBannerAdView smartBannerAdView) {

            }

            @Override
            public void onBannerFailed(SmartBannerAdView smartBannerAdView, String s) {
                Crashlytics.log("ChatActivity banner failed");
            }

            @Override
            public void onBannerClicked(SmartBannerAdView smartBannerAdView) {
                Crashlytics.log("ChatActivity banner clicked");
            }

            @Override
            public void onBannerLoading(SmartBannerAdView smartBannerAdView, boolean b, String s) {

            }
        });
        bannerAd.load(this);

        actionBar = getSupportActionBar();
        actionBar.setTitle("Stranger");
        actionBar.setSubtitle(subtitle);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pink)));
        // If the font asset cannot be loaded, the plain "Stranger" title set above stays.
        try {
        /* Setting the title font */
            final Typeface font = Typeface.createFromAsset(
                    this.getAssets(), "fonts/caligraphy.ttf");
            final SpannableStringBuilder sb = new SpannableStringBuilder("Stranger");
            sb.setSpan(new CustomTypefaceSpan("", font), 0, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(sb);
        } catch (Exception exc) {
            Crashlytics.log("ChatActivity Spannable string exception");
            Crashlytics.logException(exc);
        }

        // The "Next Stranger" button uses the same counter and threshold as the menu item, so a
        // restart from this dialog also counts toward showing an interstitial.
        AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
        builder.setTitle("Disconnected");
        builder.setMessage("Stranger disconnected the chat. Please tap Next Stranger to start again.");
        builder.setCancelable(true);
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Next Stranger", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (nextClickCount > adThreshold) {
                    if (interstitialAd.isAdLoaded()) {
                        nextClickCount = 0;
                        interstitialAd.show();
                    } else {
                        findNextStranger();
                    }
                } else {
                    findNextStranger();
                    nextClickCount++;
                }
            }
        });
        disconnectDialog = builder.create();


        // The listener keeps the interstitial cycle going: each failure starts a new load, and
        // closing an ad loads the next one and then starts the search that the ad was shown in
        // place of.
        interstitialAd = new AdClientInterstitial(this);
        HashMap<ParamsType, Object> params = new HashMap<ParamsType, Object>();
        params.put(ParamsType.AD_PLACEMENT_KEY, "YOUR_AD_PLACEMENT_KEY");
        params.put(ParamsType.ADTYPE, AdType.INTERSTITIAL.toString());
        params.put(ParamsType.AD_SERVER_URL, "http://appservestar.com/");
        interstitialAd.setConfiguration(params);
        interstitialAd.addClientAdListener(new ClientAdListener() {
            @Override
            public void onReceivedAd(AbstractAdClientView view) {
                Log.d("TestApp", "--> Ad received callback (interstitial).");
            }

            @Override
            public void onFailedToReceiveAd(AbstractAdClientView view) {
                loadInterstitial();
                Crashlytics.log("Failed to Receive Interstitial");
            }

            @Override
            public void onClickedAd(AbstractAdClientView view) {
                Crashlytics.log("Interstitial Clicked");
            }

            @Override
            public void onLoadingAd(AbstractAdClientView view, String info) {
                if (interstitialAd.isAdLoaded()) {
                    Crashlytics.log("Interstitial Loaded");
                } else {
                    Crashlytics.log("Interstitial not Loaded");
                }
            }

            @Override
            public void onClosedAd(AbstractAdClientView view) {
                Crashlytics.log("Interstitial ad closed");
                loadInterstitial();
                // The tap that showed the ad never searched, so the search runs here once the ad
                // is closed.
                findNextStranger();
            }
        });
        loadInterstitial();

        // The status bar can only be coloured from Lollipop on, so older versions keep the theme's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.pink_dark));
        }
        // Stored in a static field of AppUtils so that other classes can read the status bar
        // height without an activity.
        AppUtils.statusBarHeight = getStatusBarHeight();
        // This list is shared with MessageAdapter. Every change to it is followed by
        // notifyDataSetChanged on the UI thread so that the ListView redraws.
        messages = new ArrayList<ChatMessage>();
        chatListView = (ListView) findViewById(R.id.chat_list_view);
        messageInput = (EditText) findViewById(R.id.chat_edit_text1);
        sendButton = (ImageView) findViewById(R.id.enter_chat1);
        statusText = (TextView) findViewById(R.id.chatstatus);
        chatAdapter = new MessageAdapter(messages, this);
        chatListView.setAdapter(chatAdapter);
        messageInput.setOnKeyListener(inputKeyListener);
        sendButton.setOnClickListener(sendClickListener);
        messageInput.addTextChangedListener(inputWatcher);
        chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Copies the tapped message to the clipboard. The text view is the third child of the
            // row's first child layout, or, when that layout has no third child, the second child
            // of its first child. getChildAt returns null for an index out of range, and that null
            // is what picks the second path. A cast that does not fit is caught and logged.
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    ViewGroup layout = (ViewGroup) view;
                    ViewGroup childLayout = (ViewGroup) layout.getChildAt(0);
                    TextView messageText = null;
                    if (null != childLayout.getChildAt(2)) {
                        messageText = (TextView) childLayout.getChildAt(2);
                    } else {
                        ViewGroup childchildLayout = (ViewGroup) childLayout.getChildAt(0);
                        messageText = (TextView) childchildLayout.getChildAt(1);
                    }
                    ClipData clip = null;
                    if (null != messageText) {
                        clip = ClipData.newPlainText("text", messageText.getText().toString());
                    } else {
                        clip = ClipData.newPlainText("text", "");
                    }
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(asActivity(), "Message Copied.", Toast.LENGTH_SHORT).show();
                } catch (Exception exc) {
                    Crashlytics.log("ChatActivity Exception in onItemLongClick");
                    Crashlytics.logException(exc);
                }
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    /**
     * Builds a 5-character id from a 62-symbol alphabet, which gives 62^5 = 916,132,832 possible
     * ids. Math.random() returns a value in [0, 1), so the index is always 0 to 61. For example,
     * 0.5 × 62 = 31 selects 'f'. The else branch falls back to 'A'.
     */
    private String randomMessageId() {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int randomIndex = (int) Math.floor(Math.random() * chars.length);
            if (randomIndex >= 0 && randomIndex < chars.length) {
                char c = chars[randomIndex];
                sb.append(c);
            } else {
                char c = chars[0];
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing for blank text. When there is no partner, it shows a dialog and returns.
     * Otherwise it emits "send" with the partner id, a fresh message id and the untrimmed text,
     * and appends the message to the list with status SENT. Outgoing messages are tagged with
     * whatever origin the caller passes; both input listeners pass MessageOrigin.OTHER.
     */
    private void sendMessage(String message, MessageOrigin origin) {
        if (message.trim().length() == 0) return;
        if (!connected) {
            AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
            builder.setTitle("You're Disconnected");
            builder.setMessage("Please tap Next Stranger.");
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception exc) {
                Crashlytics.log("ChatActivity alertDisconnected.show in sendMessage");
                Crashlytics.logException(exc);
            }
            return;
        }
        // If a put fails, the failure is logged and "send" is still emitted with the fields that
        // were added.
        JSONObject dataToSend = new JSONObject();
        final String messageId = randomMessageId();
        try {
            dataToSend.put("oppUserId", oppositeUserId);
            dataToSend.put("messageid", messageId);
            dataToSend.put("message", message);
        } catch (JSONException e) {
            Crashlytics.log("ChatActivity JSONException in sendMessage dataToSend");
            Crashlytics.logException(e);
        }
        socket.emit("send", dataToSend);

        final ChatMessage chatMessage = new ChatMessage();
        // The status stays SENT until a "delivered" event carrying this messageId changes it.
        chatMessage.setStatus(DeliveryStatus.SENT);
        chatMessage.setText(message);
        chatMessage.setOrigin(origin);
        Date date = new Date();
        chatMessage.setTime(date.getTime());
        messages.add(chatMessage);
        statusText.setVisibility(View.GONE);
        if (null != chatAdapter)
            chatAdapter.notifyDataSetChanged();

        // A listener is added for each sent message. It handles only the delivered event that
        // carries this message's id, and then removes itself.
        socket.on("delivered", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                try {
                    if (!messageId.equals(((JSONObject) objects[0]).optString("messageid")))
                        return;
                    socket.off("delivered", this);
                    // chatMessage is the same object held in messages, so changing its status and
                    // refreshing the adapter redraws that row.
                    chatMessage.setStatus(DeliveryStatus.DELIVERED);
                    // Socket.IO callbacks run off the UI thread, so the adapter refresh is posted
                    // to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != chatAdapter)
                                chatAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception exc) {
                    Crashlytics.log("ChatActivity Exception in sendMessage delivered event");
                    Crashlytics.logException(exc);
                }
            }
        });
    }

    private void addMessage(String message, MessageOrigin origin) {
        // Blank text is ignored, and the rest is trimmed before display. Incoming text from the
        // "receive" handler arrives here on the UI thread and is tagged MessageOrigin.SELF.
        if (message.trim().length() == 0) return;
        message = message.trim();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setStatus(DeliveryStatus.SENT);
        chatMessage.setText(message);
        chatMessage.setOrigin(origin);
        Date date = new Date();
        chatMessage.setTime(date.getTime());
        messages.add(chatMessage);
        if (null != chatAdapter)
            chatAdapter.notifyDataSetChanged();
    }

    /**
     * Registers the base set of server events. Socket.IO calls these listeners on its own event
     * thread, so every change to views is posted with runOnUiThread. findNextStranger and onCreate
     * call this only after socket.off(), which keeps each event with a single handler.
     */
    private void bindSocketEvents() {
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // Each time the socket connects or reconnects, a new search starts and the
                // connecting dialog is dismissed.
                socket.emit("startChat");
                startedChat = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connectingDialog.dismiss();
                        } catch (Exception exc) {
                            Crashlytics.log("ChatActivity Exception in bindEvents startChat");
                            Crashlytics.logException(exc);
                        }
                    }
                });
            }
        });
        socket.on("oppositeuserId", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // The partner id is the first event argument, stored as its string form.
                oppositeUserId = objects[0].toString();
            }
        });
        socket.on("connected", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                try {
                    // The flag is set on the socket thread, so sendMessage accepts text from this
                    // point on.
                    connected = true;
                    subtitle = "online";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.setSubtitle(subtitle);
                            // Removes the spinner that findNextStranger put on the Next item.
                            nextMenuItem.setActionView(null);
                            statusText.setText("Say hi to ur new friend !");
                            statusText.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception exc) {
                    Crashlytics.log("ChatActivity Exception in bindEvents connected");
                    Crashlytics.logException(exc);
                }
            }
        });
        socket.on("typing", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTyping();
                    }
                });
            }
        });
        // Connection errors are ignored here; the connecting dialog stays up until a "connect"
        // event arrives.
        socket.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {

            }
        });
        socket.on("connecting", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // While the server reports "connecting", the base subtitle becomes "finding
                // stranger...", which showTyping also restores to.
                subtitle = "finding stranger...";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionBar.setSubtitle(subtitle);
                    }
                });
            }
        });
        socket.on("disconnected", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // Removes every handler, "connect" and "receive" included, so nothing more is
                // handled until findNextStranger calls bindSocketEvents again.
                socket.off();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messages.clear();
                        if (null != chatAdapter)
                            chatAdapter.notifyDataSetChanged();
                        subtitle = "offline";
                        actionBar.setSubtitle(subtitle);
                        statusText.setText("disconnected, tap next stranger.");
                        statusText.setVisibility(View.VISIBLE);
                        try {
                            disconnectDialog.show();
                        } catch (Exception exc) {
                            Crashlytics.log("ChatActivity Exception in bindEvents disconnected alertDisconnect.show");
                            Crashlytics.logException(exc);
                        }
                        // The partner id and flags are reset on the UI thread after the dialog, so
                        // sendMessage rejects any text sent after this point.
                        oppositeUserId = null;
                        connected = false;
                        startedChat = false;
                    }
                });
            }
        });
        socket.on("receive", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // org.json getString throws JSONException when a key is missing. A payload without
                // "message" or "messageid" is therefore logged, and no "received" acknowledgement
                // is sent for it.
                JSONObject dataReceived = (JSONObject) objects[0];
                String messageId = "";
                try {
                    if (dataReceived.getString("message") != null && !dataReceived.getString("message").isEmpty()) {
                        final String message = dataReceived.getString("message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addMessage(message, MessageOrigin.SELF);
                            }
                        });
                    }
                    if (dataReceived.getString("messageid") != null && !dataReceived.getString("messageid").isEmpty()) {
                        messageId = dataReceived.getString("messageid");
                    }
                    // The acknowledgement echoes the message id, which stays empty when the sender
                    // gave none, together with the current partner id.
                    JSONObject data = new JSONObject();
                    data.put("messageid", messageId);
                    data.put("oppUserId", oppositeUserId);
                    socket.emit("received", data);
                } catch (JSONException e) {
                    Crashlytics.log("ChatActivity JSONException in bindEvents receive");
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when no such resource exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (interstitialAd != null) {
            interstitialAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        socket.disconnect();
        socket.off();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNetworkReceiver();
        if (socket.connected()) {
            try {
                connectingDialog.dismiss();
            } catch (Exception exc) {
                Crashlytics.log("ChatActivityActivity onResume exception");
                Crashlytics.logException(exc);
            }

        } else {
            socket.connect();
        }
        if (bannerAd != null) {
            bannerAd.resume(this);
        }
        if (interstitialAd != null) {
            interstitialAd.resume();
        }
    }

    /**
     * Returns the activity for code inside anonymous listeners, where this refers to the listener.
     */
    private Activity asActivity() {
        return this;
    }

    /**
     * Shows "typing..." and schedules a restore of the base subtitle after typingDelayMs. Each
     * event schedules its own restore, so with events at 0 ms and 600 ms the subtitle reverts at
     * 1000 ms and again at 1600 ms. new Handler() binds to the calling thread's looper, and the
     * "typing" handler calls this method on the UI thread.
     */
    private void showTyping() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionBar.setSubtitle("typing...");
                }
            });
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.setSubtitle(subtitle);
                        }
                    });
                }
            }, typingDelayMs);
        } catch (Exception exc) {
            Crashlytics.log("ChatActivity setIsTyping");
            Crashlytics.logException(exc);
        }
    }

    private View.OnKeyListener inputKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {

            // Enter on key down sends the text and clears the field. Enter on key up is consumed
            // as well, so the field never receives a newline. Every other key, Back included,
            // falls through to normal handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                EditText editText = (EditText) view;
                if (view == messageInput) {
                    sendMessage(editText.getText().toString(), MessageOrigin.OTHER);
                }
                messageInput.setText("");
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            }
            return false;
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The field is cleared after each tap, even when sendMessage rejected the text as
            // blank or because there is no partner.
            if (view == sendButton) {
                sendMessage(messageInput.getText().toString(), MessageOrigin.OTHER);
            }
            messageInput.setText("");
        }
    };

    private final TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Every change that leaves the field non-empty emits one "typing" event with the
            // partner id, so the partner gets one event per keystroke.
            if (!messageInput.getText().toString().equals("")) {
                try {
                    // Tell the other user that we are typing
                    sendButton.setImageResource(R.drawable.ic_chat_send);
                    lastTypingTime = Calendar.getInstance();
                    JSONObject obj = new JSONObject();
                    obj.put("_oppositeUserID", oppositeUserId);
                    socket.emit("typing", obj);
                } catch (JSONException exc) {
                    Crashlytics.log("ChatActivity jsonException in onTextChanged");
                    Crashlytics.logException(exc);
                } catch (Exception exc) {
                    Crashlytics.log("ChatActivity Exception in onTextChanged");
                    Crashlytics.logException(exc);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The send icon shows as active only while the field holds text.
            if (editable.length() == 0) {
                sendButton.setImageResource(R.drawable.ic_chat_send);
            } else {
                sendButton.setImageResource(R.drawable.ic_chat_send_active);
            }
        }
    };

    private void registerNetworkReceiver() {
        // Listens for network connectivity broadcasts; the receiver is created in an instance
        // initializer so it exists before onResume registers it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Any exception thrown by the unregister call is caught and logged, so a problem there
            // does not stop onStop.
            this.unregisterReceiver(networkReceiver);
        } catch (Exception exc) {
            Crashlytics.log("ChatActivity unregisterReceiver in onStop");
            Crashlytics.logException(exc);
        }
    }

    {
        try {
            // Instance initializers run during construction, before onCreate, so socket is set
            // when onCreate first calls socket.off(). IO.socket does not connect; the first
            // connect happens in onResume. The system property stranger.server, when set, names
            // the chat server in place of the address held here.
            socket = IO.socket(System.getProperty("stranger.server", new String(decryptBytes("Fi9w2ukNtcpT0Xw3JyDVr5GuLjFLaj6S4xqq1A==\n"))));
        } catch (URISyntaxException e) {
            Crashlytics.log("ChatActivity URISyntaxException in mSocket");
            Crashlytics.logException(e);
        }
    }

    {
        // A lost connection shows a toast and sets reconnectPending. When the network returns, the
        // socket is reconnected only if a loss was seen and the socket is not already connected,
        // and the flag is then cleared. Broadcasts that report a connection without a prior loss
        // change nothing.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
                    if (!socket.connected() && reconnectPending) {
                        socket.connect();
                    }
                    reconnectPending = false;
                } else {
                    try {
                        Toast.makeText(asActivity(), "Internet Disconnected.", Toast.LENGTH_SHORT).show();
                    } catch (Exception exc) {
                        Crashlytics.log("ChatActivity onReceive Toast.makeText");
                        Crashlytics.logException(exc);
                    }
                    reconnectPending = true;
                }
            }
        };
    }
}
