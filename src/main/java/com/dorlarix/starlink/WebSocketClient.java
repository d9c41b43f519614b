/*
 * Holds one OkHttp WebSocket to the signalling server and turns its traffic into event-bus posts.
 * connect must run before sendMessage, join or close, since they all use the socket it stores.
 * When the socket opens, it announces the network as up and joins HOME_ROOM. Incoming text is
 * parsed by handle into a JoinEvent or a MessageEvent, and an invite also launches AcceptActivity.
 * An accepted call becomes this user's own meeting URL.
 */
package com.dorlarix.starlink;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dorlarix.starlink.model.User;
import com.dorlarix.starlink.ui.accept.AcceptActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import unnamed.AppConfig;
import unnamed.JoinEvent;
import unnamed.MessageEvent;
import unnamed.NetworkEvent;

/**
 * The signalling socket to the server's channelURL. Its state is posted on the event bus from the
 * socket's thread, the messages it receives from the main thread, where the meeting page's
 * WebView takes them.
 */
public class WebSocketClient extends WebSocketListener {
    public static final String HOME_ROOM = "starlink3";

    private final Context context;
    /**
     * Moves received messages onto the main thread, because OkHttp calls the listener on its own
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebSocket webSocket;

    public WebSocketClient(Context context) {
        // The application context outlives any screen and lets handle start AcceptActivity from
        // outside an activity, which is why NEW_TASK is added there.
        this.context = context.getApplicationContext();
    }

    public void connect() throws JSONException {
        AppConfig config = AppConfig.getInstance(context);
        Request request = new Request.Builder()
                .url(config.getServerConfig().getString("channelURL"))
                .addHeader("Authorization", "Bearer " + config.getUser().getToken())
                .build();
        // Builds a new OkHttpClient on every connect. The returned socket is kept for send, join
        // and close, and this object receives its callbacks.
        webSocket = new OkHttpClient().newWebSocket(request, this);
    }

    public void close() {
        // 1000 is the normal-closure status code of the WebSocket protocol.
        webSocket.close(1000, null);
    }

    public void sendMessage(String message) {
        // OkHttp queues the text, and returns false without sending if the socket is closed or its
        // outgoing buffer is full.
        webSocket.send(message);
    }

    public void join(String code) {
        // JOINING is posted before the command is sent; the server's join reply later becomes a
        // SUCCESS or FAIL JoinEvent in handle.
        EventBus.getDefault().post(new JoinEvent(JoinEvent.State.JOINING));
        try {
            JSONObject payload = new JSONObject();
            payload.put("roomId", code);
            JSONObject message = new JSONObject();
            message.put("type", "command");
            message.put("cmd", "join");
            message.put("payload", payload);
            sendMessage(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        EventBus.getDefault().post(new NetworkEvent(true));
        // Every time the socket opens, it joins HOME_ROOM straight away.
        join(HOME_ROOM);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        EventBus.getDefault().post(new NetworkEvent(false));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failure posts the same down event as a clean close, so listeners can't tell the two
        // apart.
        EventBus.getDefault().post(new NetworkEvent(false));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // handle runs on the main thread too, because an invite starts an activity and EventBus
        // subscribers receive on the posting thread by default.
        mainHandler.post(() -> EventBus.getDefault().post(handle(text)));
    }

    private Object handle(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String cmd = message.optString("cmd");
            JSONObject payload = message.optJSONObject("payload");
            if (cmd.equals("join")) {
                // Anything other than result "success" counts as a failure, including a missing
                // result.
                boolean joined = payload.optString("result").equals("success");
                return new JoinEvent(joined ? JoinEvent.State.SUCCESS : JoinEvent.State.FAIL);
            }
            if (cmd.equals("direction")) {
                // Direction types other than the four below fall through to the DEFAULT event at
                // the end.
                switch (payload.optString("type")) {
                    case "invite":
                        Intent intent = new Intent(context, AcceptActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The caller's display name comes from the from object that callUser fills
                        // with getSelfInfo. The whole payload, room id included, travels along as
                        // a string extra.
                        intent.putExtra("message", payload.getJSONObject("from").optString("name"));
                        intent.putExtra("payload", payload.toString());
                        context.startActivity(intent);
                        return new MessageEvent(text, MessageEvent.Type.INVITE);
                    case "accept":
                        // The callee's accept reply carries the roomId the caller chose, so the
                        // caller's own meeting URL can be built now.
                        return new MessageEvent(meetingUrl(payload.getString("roomId")), MessageEvent.Type.ACCEPT);
                    case "deny":
                        return new MessageEvent(text, MessageEvent.Type.REFUSE);
                    case "hangup":
                        return new MessageEvent(text, MessageEvent.Type.HANGUP);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Invalid JSON, an unknown cmd or a missing required field all end here as a DEFAULT event
        // carrying the raw text.
        return new MessageEvent(text, MessageEvent.Type.DEFAULT);
    }

    /**
     * Our own page in the room, built as AcceptActivity builds the callee's.
     */
    private String meetingUrl(String roomId) {
        User user = AppConfig.getInstance(context).getUser();
        // For example, room abc and uid 42 give channelID abc_42_0.
        String channelId = roomId + "_" + user.getUid() + "_0";
        return "file:///android_asset/index.html#/conferenceDetail?id=" + user.getUid() + "&roomId=" + roomId + "&channelID=" + channelId;
    }
}
