/*
 * Sign-in screen. The button checks that both fields are filled, then a background task posts the
 * credentials as JSON to authURL's login endpoint. On HTTP 200 the response's data object is
 * stored as the session through AppConfig, and MainActivity replaces this screen. Otherwise the
 * server's message, or a fallback, is shown as a toast. The button stays unclickable while a
 * request runs, so a second tap can't start another.
 */
package com.dorlarix.starlink.ui.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;

import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonMedia;
import unnamed.StringUtils;

/**
 * Signs in with user name and password; the server's answer becomes the session.
 */
public class LoginActivity extends MyBaseActivity {
    public Button loginButton;

    public final void initViews() {
        TextInputLayout usernameLayout = findViewById(R.id.input_username);
        TextInputLayout passwordLayout = findViewById(R.id.input_password);
        loginButton = findViewById(R.id.bt_login);
        loginButton.setOnClickListener(b -> {
            // The user name is trimmed, but the password is kept exactly as typed, spaces
            // included.
            String username = ((EditText) Objects.requireNonNull(usernameLayout.getEditText())).getText().toString().trim();
            String password = ((EditText) Objects.requireNonNull(passwordLayout.getEditText())).getText().toString();
            // Both errors are set or cleared on every tap, so a corrected field loses its old
            // error.
            usernameLayout.setError(StringUtils.isEmpty(username) ? getString(R.string.username_cannot_be_empty) : null);
            passwordLayout.setError(StringUtils.isEmpty(password) ? getString(R.string.password_cannot_be_empty) : null);
            if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                // onPostExecute makes the button clickable again, whatever the outcome.
                loginButton.setClickable(false);
                new LoginTask().execute(username, password);
            }
        });
    }

    /**
     * Non-static so that it can reach appConfig, loginButton and the activity's own methods.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoginTask extends AsyncTask<String, String, String> {

        // Returns null once the session is stored, otherwise the message to show.
        @Override
        public String doInBackground(String... params) {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("username", params[0]);
                requestBody.put("password", params[1]);
                Request request = new Request.Builder()
                        .url(appConfig.getServerConfig().getString("authURL") + "/api/v1/auth/login")
                        .post(RequestBody.create(requestBody.toString(), JsonMedia.JSON))
                        .build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    // The body is parsed before the status check because error responses also
                    // carry a JSON message; a body that isn't JSON goes to the catch below.
                    JSONObject result = new JSONObject(Objects.requireNonNull(response.body()).string());
                    if (response.code() != 200) {
                        // Uses the server's message field, or a fixed fallback text when the field
                        // is absent.
                        return result.optString("message", "登录失败");
                    }
                    // Only the data object is stored. getUser later parses it with Gson into a
                    // User, whose token the socket and request calls send.
                    appConfig.setUserData(result.getJSONObject("data").toString());
                    return null;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Network errors and malformed JSON both report the same cannot-connect message.
                return "无法连接服务器";
            }
        }

        @Override
        public void onPostExecute(String errorMsg) {
            loginButton.setClickable(true);
            // A null result from doInBackground means the session was stored.
            if (StringUtils.isEmpty(errorMsg)) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish keeps the login screen out of the back stack.
                finish();
            } else {
                showError(errorMsg);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
    }
}
