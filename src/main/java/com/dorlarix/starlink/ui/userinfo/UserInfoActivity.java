/*
 * Shows the logged-in user's name, code, avatar and app version, and opens the password-change
 * screen. onCreate publishes itself in the static instance field so the password screen can finish
 * it after a successful change. populateViews fills the views, and reload simply repeats it.
 */
package com.dorlarix.starlink.ui.userinfo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.model.User;
import com.dorlarix.starlink.ui.updatepwd.UpdatePwdActivity;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;


public class UserInfoActivity extends MyBaseActivity {

    /**
     * Holds the most recently created screen; written in onCreate and read by UpdatePwdActivity.
     */
    public static UserInfoActivity instance;

    public final void populateViews() {

        MaterialToolbar topAppBar = findViewById(R.id.user_top_app_bar);
        topAppBar.setNavigationOnClickListener(this::onBackClicked);

        User user = getLoginUser();

        ImageView avatar = findViewById(R.id.avater);
        TextView name = findViewById(R.id.name);
        TextView code = findViewById(R.id.code);
        TextView version = findViewById(R.id.version_name);

        try {
            JSONObject device = appConfig.getProfile();
            // Profile type 0 and type 1 pick different placeholder drawables, and any other value
            // leaves the avatar as the layout defines it; a missing key is rethrown unchecked.
            int deviceType = device.getInt("type");
            if (deviceType == 0) {
                avatar.setImageDrawable(getDrawable(R.drawable.empty_avatar));
            } else if (deviceType == 1) {
                avatar.setImageDrawable(getDrawable(R.drawable.empty_avatar_default));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        name.setText(user.getUsername());
        code.setText(user.getUsercode());

        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            // Shown with a V prefix, so versionName 2.3.1 appears as V2.3.1; if the package lookup
            // fails, the text is left unchanged.
            version.setText("V" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user);
        // Set before populateViews, so the reference exists even if filling the views throws.
        instance = this;
        populateViews();
        findViewById(R.id.update_pwd).setOnClickListener(v -> startActivity(new Intent(this, UpdatePwdActivity.class)));
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void reload() {
        populateViews();
    }
}
