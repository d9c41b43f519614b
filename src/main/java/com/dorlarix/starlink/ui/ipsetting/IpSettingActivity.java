/*
 * Asks for the server address and checks it before login. A connect click disables the button,
 * reads the trimmed address into serverIp and runs ServerCheckTask, which sends one GET to port
 * 6002 off the main thread. On a 200 answer onPostExecute saves the address in the
 * "SP_SERVER_INFO" preferences and opens LoginActivity; otherwise it shows a toast and enables the
 * button again. The serverIp field is how the address reaches onPostExecute.
 */
package com.dorlarix.starlink.ui.ipsetting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.ui.login.LoginActivity;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.AppConfig;
import unnamed.StringUtils;

public class IpSettingActivity extends AppCompatActivity {
    /**
     * Made unclickable while a check runs, so repeated taps start no further checks.
     */
    public Button connectButton;
    /**
     * Set on each connect click and read later by onPostExecute when saving.
     */
    public String serverIp;

    private void onConnectClick(TextInputLayout serverIpLayout, View currentView) {
        connectButton.setClickable(false);
        EditText editText = serverIpLayout.getEditText();
        Objects.requireNonNull(editText);
        serverIp = editText.getText().toString().trim();
        if (StringUtils.isEmpty(serverIp)) {
            serverIpLayout.setError(getString(R.string.start_page_field_error));
            // Empty input starts no task, so the button is enabled again here.
            connectButton.setClickable(true);
        } else {
            ServerCheckTask serverCheckTask = new ServerCheckTask();
            serverCheckTask.execute(serverIp);
        }
    }

    public final void initViews() {
        TextInputLayout serverIpLayout = findViewById(R.id.serverIpTextLayout);
        // Prefills the field with the address the config already holds; this local does not touch
        // the serverIp field.
        String serverIp = AppConfig.getInstance(this).getServerIp();
        if (!StringUtils.isEmpty(serverIp)) {
            EditText editText = serverIpLayout.getEditText();
            Objects.requireNonNull(editText);
            editText.setText(serverIp);
        }

        connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(view -> onConnectClick(serverIpLayout, view));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_setting);

        // Runs before initViews, which reads the saved address from the same config.
        AppConfig.getInstance(this).init();

        initViews();
    }

    @SuppressLint("StaticFieldLeak")
    public class ServerCheckTask extends AsyncTask<String, String, Integer> {
        // Result: 2 = server reachable, -2 = service not authorized, -1 = unreachable or other status
        @Override
        public Integer doInBackground(String... strings) {
            // The port is fixed; the user types only the host.
            String url = "http://" + strings[0] + ":6002";

            // Connect, write and read are each capped at one second, so an unreachable host fails
            // quickly.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .writeTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .build();
            // Text that makes no host, such as one with its own port or a space, gives no URL.
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                return -1;
            }
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .build();
            // Try-with-resources closes the response on every path.
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 200) {
                    return 2;
                }
                if (response.code() == 403) {
                    return -2;
                }
            } catch (IOException e) {
                // Timeouts and refused connections land here and fall through to -1.
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        public void onPostExecute(Integer status) {
            // Runs on the main thread, so it may touch views and start activities.
            if (status == 2) {
                SharedPreferences spServerInfo =
                        getSharedPreferences("SP_SERVER_INFO", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = spServerInfo.edit();
                editor.putString("SP_SERVER_IP", serverIp);
                editor.apply();

                Intent intent = new Intent(IpSettingActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so going back from login does not return here.
                finish();
            } else {
                if (status == -1) {
                    Toast.makeText(IpSettingActivity.this, "ip 设置无效", Toast.LENGTH_SHORT).show();
                } else if (status == -2) {
                    Toast.makeText(IpSettingActivity.this, "服务未授权", Toast.LENGTH_SHORT).show();
                }
                // Both failure results re-enable the button so the user can correct the address.
                connectButton.setClickable(true);
            }
        }
    }
}
