/*
 * Lets a signed-in user change the password: initViews wires the toolbar and the submit button,
 * and onSubmitClicked checks both fields locally and, if they pass, disables the button and starts
 * PasswordUpdateTask. The task sends a PUT with the old and new password and a bearer token, then
 * maps the response to either null or a message to show. Back on the UI thread the button is
 * re-enabled. On failure a toast appears; on success a non-cancelable dialog is shown and the
 * user-info screen that opened this one is finished. Confirming the dialog calls logout.
 */
package com.dorlarix.starlink.ui.updatepwd;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.model.User;
import com.dorlarix.starlink.ui.userinfo.UserInfoActivity;

import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppConfig;
import unnamed.InputHintUtils;
import unnamed.JsonMedia;
import unnamed.StringUtils;

public class UpdatePwdActivity extends MyBaseActivity {

    /**
     * Kept as a field because PasswordUpdateTask turns clicks off before the request and back on
     * when it completes.
     */
    public Button submitButton;

    /**
     * Must run after setContentView, since every lookup here reads from the inflated layout; both
     * password fields get the same hint, and the click lambda captures both layouts.
     */
    public final void initViews() {

        MaterialToolbar toolbar = findViewById(R.id.top_app_bar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        TextInputLayout inputOld = findViewById(R.id.input_old_password);
        TextInputLayout inputNew = findViewById(R.id.input_new_password);

        InputHintUtils.setHint((TextInputEditText) inputOld.getEditText(), getString(R.string.password_cannot_be_empty));
        InputHintUtils.setHint((TextInputEditText) inputNew.getEditText(), getString(R.string.password_cannot_be_empty));

        submitButton = findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(b -> onSubmitClicked(inputOld, inputNew, b));
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onSubmitClicked(TextInputLayout oldPasswordLayout, TextInputLayout newPasswordLayout, View view) {

        EditText oldPasswordEditText = Objects.requireNonNull(oldPasswordLayout.getEditText());
        String oldPassword = oldPasswordEditText.getText().toString();

        EditText newPasswordEditText = Objects.requireNonNull(newPasswordLayout.getEditText());
        String newPassword = newPasswordEditText.getText().toString();

        // Errors are collected so both fields can show a message in one pass; for example an empty
        // old password with new password "abc" marks both fields and sends nothing.
        boolean hasError = false;

        if (StringUtils.isEmpty(oldPassword)) {
            oldPasswordLayout.setError(getString(R.string.password_cannot_be_empty));
            hasError = true;
        }

        // An empty new password returns at once, skipping the length check so its error is not
        // replaced; any old-password error set above stays visible.
        if (StringUtils.isEmpty(newPassword)) {
            newPasswordLayout.setError(getString(R.string.password_cannot_be_empty));
            return;
        }

        // Minimum length is 6 characters, so "12345" fails and "123456" passes.
        if (newPassword.length() < 6) {
            newPasswordLayout.setError(getString(R.string.password_must_be_at_least_6_characters));
            hasError = true;
        }

        if (hasError) {
            return;
        }

        // Turning off clicks blocks a second request while one is in flight; onPostExecute turns
        // them back on for either outcome.
        submitButton.setClickable(false);
        // Argument order matters: the task reads params[0] as the old password and params[1] as
        // the new one.
        new PasswordUpdateTask().execute(oldPassword, newPassword);
    }


    /**
     * A non-static inner task, so it can reach submitButton and the activity; doInBackground runs
     * off the UI thread and onPostExecute runs back on it.
     */
    @SuppressLint("StaticFieldLeak")
    public class PasswordUpdateTask extends AsyncTask<String, String, String> {

        // Returns null on success, otherwise the message to show.
        @Override
        public String doInBackground(String... params) {
            try {
                JSONObject requestBody = new JSONObject();
                requestBody.put("oldPassword", params[0]);
                requestBody.put("newPassword", params[1]);

                RequestBody body = RequestBody.create(requestBody.toString(), JsonMedia.JSON);
                OkHttpClient client = new OkHttpClient();
                // The token comes from the logged-in user, and the endpoint is AppConfig's base
                // URL plus /user/password.
                Request request = new Request.Builder()
                        .addHeader("Authorization", "Bearer " + getCurrentUser(UpdatePwdActivity.this).getToken())
                        .url(AppConfig.getInstance(UpdatePwdActivity.this).getBaseUrl() + "/user/password")
                        .put(body)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    String responseBody = Objects.requireNonNull(response.body()).string();
                    // Checks run in a fixed order: status 423 wins, then the two body phrases are
                    // matched whatever the status, and only then does 200 mean success. A 400
                    // whose body contains "password not match" therefore yields the
                    // wrong-old-password message.
                    if (response.code() == 423) {
                        return "账号已被冻结";
                    }
                    if (responseBody.indexOf("password not change") > -1) {
                        return "不允许新、旧密码相同";
                    }
                    if (responseBody.indexOf("password not match") > -1) {
                        return "旧密码错误";
                    }
                    if(response.code()==200){
                        return null;
                    }else{
                        return "密码修改失败";
                    }
                }
            } catch (IOException | JSONException e) {
                // Network and JSON failures collapse into one generic message instead of reaching
                // the UI thread as exceptions.
                e.printStackTrace();
                return "未知异常，请稍后再试";
            }
        }


        @Override
        public void onPostExecute(String errorMsg) {
            submitButton.setClickable(true);
            // Null and empty both count as success, matching what doInBackground returns when the
            // request succeeds.
            if (StringUtils.isEmpty(errorMsg)) {
                onPasswordUpdated(UpdatePwdActivity.this);
                // Closes the user-info screen underneath through the static instance it set in its
                // own onCreate.
                UserInfoActivity.instance.finish();
            } else {
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static User getCurrentUser(UpdatePwdActivity activity) {
        return activity.getLoginUser();
    }

    public static void onPasswordUpdated(UpdatePwdActivity activity) {
        activity.showSuccessDialog();
    }

    public final void showSuccessDialog() {
        // Not cancelable, so the dialog closes only through its button, which always leads to
        // logout.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("密码修改成功")
                .setMessage("赶快去登陆吧")
                .setIcon(R.drawable.ic_success)
                .setCancelable(false)
                .setPositiveButton("确定", this::onLogoutConfirmed);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        // Calls the base class logout with an empty string; the dialog and button index are
        // unused.
        logout("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_update_pwd);
        initViews();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
