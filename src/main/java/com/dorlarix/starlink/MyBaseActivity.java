/*
 * Base screen that loads the AppConfig singleton in onCreate and gives subclasses the session
 * user, error toasts, sign-out, signal readings and outgoing calls. logout and callUser both go
 * through MainActivity's static socket client, so they rely on the main screen having created it.
 * Subclasses that override onCreate must call super so that appConfig is set before they use it.
 */
package com.dorlarix.starlink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlarix.starlink.model.User;
import com.dorlarix.starlink.ui.login.LoginActivity;
import com.dorlarix.starlink.ui.web.WebActivity;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.StringUtils;

/**
 * What the signed-in screens share: the app's config, the session, messages and calls.
 */
public class MyBaseActivity extends AppCompatActivity {
    /**
     * Set by initBase during onCreate and null before that.
     */
    public AppConfig appConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBase();
    }

    public void initBase() {
        appConfig = AppConfig.getInstance(this);
    }

    public User getLoginUser() {
        return appConfig.getUser();
    }

    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the session and opens the login screen, showing message there when it has one.
     */
    public void logout(String message) {
        // Clearing the stored user JSON first makes getUserData return null from here on, which
        // the app treats as signed out.
        appConfig.setUserData(null);
        if (MainActivity.webSocketClient != null) {
            MainActivity.webSocketClient.close();
        }
        // A null or empty message signs out without a toast.
        if (!StringUtils.isEmpty(message)) {
            showError(message);
        }
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every screen in the task, so Back from the
        // login screen can't return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The mobile signal in dBm, -1 when there is none.
     */
    public int getMobileDbm() {
        // getSignalStrength and getCellSignalStrengths need API 29 (Q), so older systems report
        // -1, the same as a missing signal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1;
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength strength = manager.getSignalStrength();
        if (strength == null) {
            return -1;
        }
        List<CellSignalStrength> cells = strength.getCellSignalStrengths();
        // When the device reports several cells, only the first cell's reading is used.
        return cells.isEmpty() ? -1 : cells.get(0).getDbm();
    }

    /**
     * The Wi-Fi RSSI in dBm.
     */
    public int getWifi() {
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.getConnectionInfo().getRssi();
    }

    /**
     * Invites the user to a new room over the signalling socket and opens the meeting page, which
     * loads the meeting once the callee accepts.
     */
    public void callUser(String uid, String userCode, String username, String name) {
        // A fresh random UUID names the room, so each call gets its own room. The same id goes
        // into both the invite and the page URL, so both sides end up in the same room.
        String roomId = UUID.randomUUID().toString();
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "invite");
            payload.put("userId", uid);
            // getSelfInfo builds uid, usercode, username and name from the stored session; the
            // receiving client's WebSocketClient.handle reads from.name for its accept screen.
            payload.put("from", appConfig.getSelfInfo());
            payload.put("roomId", roomId);
            JSONObject message = new JSONObject();
            message.put("type", "command");
            message.put("cmd", "direction");
            message.put("payload", payload);
            // The invite is wrapped as a "direction" command, the same shape that
            // WebSocketClient.handle parses on the receiving side.
            MainActivity.webSocketClient.sendMessage(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, nothing is sent and the meeting page is not opened.
            return;
        }
        Intent intent = new Intent(this, WebActivity.class);
        // Only name is URL-encoded. uid and roomId go in as they are; the UUID holds only hex
        // digits and hyphens.
        intent.putExtra("url", "file:///android_asset/index.html#/call?userId=" + uid + "&roomId=" + roomId
                + "&name=" + Uri.encode(name));
        startActivity(intent);
    }
}
