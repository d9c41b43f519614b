/*
 * Incoming-call screen: it wakes the device, shows the message passed in the intent and rings the
 * default ringtone until the user acts. Accept and Deny each parse the intent's JSON "payload",
 * send a "direction" command over MainActivity.webSocketClient, stop the ringtone and finish;
 * Accept also opens WebActivity on the conference page. The activity stays subscribed to EventBus
 * from onCreate to onDestroy, and a HANGUP MessageEvent closes it with a toast.
 */
package com.dorlarix.starlink.ui.accept;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.ui.web.WebActivity;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.AppConfig;
import unnamed.MessageEvent;

public class AcceptActivity extends Activity {
    public TextView messageView;
    public Button acceptButton;
    public Button denyButton;

    public Ringtone ringtone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = this.getWindow();
        // These flags let the call screen light up and appear over the lock screen, and keep the
        // screen on while it waits for an answer.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setFinishOnTouchOutside(false); // 点击外部不可销毁

        setContentView(R.layout.activity_accept);

        messageView = findViewById(R.id.tv_message);
        acceptButton = findViewById(R.id.btn_accept);
        denyButton = findViewById(R.id.btn_deny);

        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        String messageText = intent.getStringExtra("message");
        // The payload stays unparsed until a button is pressed; it must be JSON with "from"."uid"
        // and "roomId".
        String payload = intent.getStringExtra("payload");


        messageView.setText(messageText);

        acceptButton.setOnClickListener(
                (e) -> onAcceptClicked(payload, e)
        );

        denyButton.setOnClickListener(
                (e) -> onDenyClicked(payload, e)
        );

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Read access on the ringtone URI is granted to the system UI package before playback.
        this.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ringtone = RingtoneManager.getRingtone(this, uri);
        // Null when the device has no usable ringtone: the call then shows without ringing.
        if (ringtone == null) {
            return;
        }
        // setLooping is only available from API 28; on older devices the ringtone plays once and
        // then stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
    }

    /**
     * The message sent is {type:"command", cmd:"direction", payload:{type:"accept", userId:<caller
     * uid>, from:<self info>, roomId}}, so the caller is told who accepted and in which room.
     */
    private void onAcceptClicked(String payload, View view) {
        try {
            JSONObject offer = new JSONObject(payload);
            JSONObject from = offer.getJSONObject("from");
            String to = from.getString("uid");
            String roomId = offer.getString("roomId");

            JSONObject directionMessage = new JSONObject();
            directionMessage.put("type", "command");
            directionMessage.put("cmd", "direction");

            JSONObject val = new JSONObject();
            val.put("type", "accept");
            val.put("userId", to);
            val.put("from", AppConfig.getInstance(AcceptActivity.this).getSelfInfo());
            val.put("roomId", roomId);

            directionMessage.put("payload", val);

            MainActivity.webSocketClient.sendMessage(directionMessage.toString());

            Intent intent = new Intent(this, WebActivity.class);

            String userId = AppConfig.getInstance(AcceptActivity.this).getUser().getUid();
            // For roomId "r1" and own uid "u2", channelId is "r1_u2_0" and the URL fragment is
            // "#/conferenceDetail?id=u2&roomId=r1&channelID=r1_u2_0".
            String channelId = roomId + "_" + userId + "_0";

            String url = "file:///android_asset/" + "index.html" + "#/conferenceDetail?id=" + userId + "&roomId=" + roomId + "&channelID=" + channelId;
            intent.putExtra("url", url);

            startActivity(intent);

        } catch (Exception e) {
            // A missing key or a null payload lands here and skips both the reply and WebActivity,
            // but the ringtone still stops and the screen still closes.
            e.printStackTrace();
        }
        if (ringtone != null) ringtone.stop();
        finish();
    }

    private void onPeerHangUp() {
        Toast.makeText(this, "对方已挂断" ,Toast.LENGTH_SHORT).show();
        if (ringtone != null) ringtone.stop();
        finish();
    }

    /**
     * Same message shape as onAcceptClicked with type "deny", and no navigation afterwards.
     */
    private void onDenyClicked(String payload, View view) {
        try {
            JSONObject offer = new JSONObject(payload);
            JSONObject from = offer.getJSONObject("from");
            String to = from.getString("uid");
            String roomId = offer.getString("roomId");

            JSONObject directionMessage = new JSONObject();
            directionMessage.put("type", "command");
            directionMessage.put("cmd", "direction");

            JSONObject val = new JSONObject();
            val.put("type", "deny");
            val.put("userId", to);
            val.put("from", AppConfig.getInstance(AcceptActivity.this).getSelfInfo());
            val.put("roomId", roomId);

            directionMessage.put("payload", val);

            MainActivity.webSocketClient.sendMessage(directionMessage.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ringtone != null) ringtone.stop();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so this screen can only close through Accept, Deny or a peer hang-up.
        return;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // 消息事件回调
    @Subscribe
    public void handleMessageEvent(MessageEvent messageEvent) {

        if (messageEvent.type == MessageEvent.Type.HANGUP) {
            // EventBus calls default subscribers on the posting thread, so the Toast and finish()
            // are moved to the UI thread.
            runOnUiThread(() -> {
                onPeerHangUp();
            });
        }
    }

}
