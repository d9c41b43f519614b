/*
 * Builds the main screen and wires its four buttons to the search, settings, privacy and user-info
 * screens. It then opens the signalling socket, which other screens reach through the static
 * webSocketClient field.
 */
package com.dorlarix.starlink;

import android.content.Intent;
import android.os.Bundle;

import com.dorlarix.starlink.ui.search.SearchActivity;
import com.dorlarix.starlink.ui.setting.PrivacyActivity;
import com.dorlarix.starlink.ui.setting.SettingActivity;
import com.dorlarix.starlink.ui.userinfo.UserInfoActivity;

import org.json.JSONException;

/**
 * The main screen: the contact list, the ways to the other screens, and the signalling socket.
 */
public class MainActivity extends MyBaseActivity {
    /**
     * Shared with every screen: MyBaseActivity.logout closes it and callUser sends through it.
     * Each onCreate of this screen assigns a newly built client.
     */
    public static WebSocketClient webSocketClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_search).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.btn_setting).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        findViewById(R.id.btn_privacy).setOnClickListener(v -> startActivity(new Intent(this, PrivacyActivity.class)));
        findViewById(R.id.btn_user).setOnClickListener(v -> startActivity(new Intent(this, UserInfoActivity.class)));
        // connect reads channelURL and the session token from AppConfig, so a signed-in session
        // must already be stored; a JSONException there is only printed and the screen still
        // shows.
        webSocketClient = new WebSocketClient(this);
        try {
            webSocketClient.connect();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
