/*
 * Edits three stored settings: mode, color and maximum bitrate. initViews reads the current values
 * from AppConfig.getSettings into a radio group and two fields, with fallbacks when a value is
 * empty. The save button validates the fields, builds a new map and hands it to
 * AppConfig.saveSettings. Static accessors let the anonymous click listener reach the views and
 * error helpers.
 */
package com.dorlarix.starlink.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppConfig;

public class SettingActivity extends MyBaseActivity {
    /**
     * Set to the newest instance in onCreate.
     */
    public static SettingActivity instance;

    public RadioGroup modeGroup;
    public EditText colorInput;
    public EditText maxBitrateInput;

    public Button saveButton;

    private void onNavigateBack(View view) {
        finish();
    }

    public final void initViews() {
        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(
                view -> onNavigateBack(view));

        initBase();

        modeGroup = findViewById(R.id.modeGroup);
        colorInput = findViewById(R.id.colorInput);
        maxBitrateInput = findViewById(R.id.maxBitrateInput);
        saveButton = findViewById(R.id.saveButton);

        // Each of the three values read from this map is dereferenced, so the map must hold a
        // non-null value for all of them.
        HashMap<String, String> spSetting = AppConfig.getInstance(this).getSettings();
        String colorString = spSetting.get(AppConfig.KEY_COLOR);
        String maxBitrateString = spSetting.get(AppConfig.KEY_MAX_BITRATE);
        // Stored color carries a leading '#', the input shows only the hex digits
        if (colorString.length() > 0) {
            // E.g. "#44ffb8" shows as "44ffb8".
            colorInput.setText(colorString.substring(1));
        } else {
            colorInput.setText("44ffb8");
        }
        if (maxBitrateString.length() > 0) {
            maxBitrateInput.setText(maxBitrateString);
        } else {
            maxBitrateInput.setText("1024000");
        }

        String mode = spSetting.get(AppConfig.KEY_MODE);

        // Matched ignoring case; any other mode leaves the group as the layout set it.
        if (mode.equalsIgnoreCase("maintain-framerate")) {
            modeGroup.check(R.id.modeFramerate);
        } else if (mode.equalsIgnoreCase("maintain-resolution")) {
            modeGroup.check(R.id.modeResolution);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> settingMap = new HashMap<>();
                int modeId = getModeGroup(SettingActivity.this).getCheckedRadioButtonId();
                // With neither button checked, the map gets no mode key.
                if (modeId == R.id.modeFramerate) {
                    settingMap.put(AppConfig.KEY_MODE, "maintain-framerate");
                } else if (modeId == R.id.modeResolution) {
                    settingMap.put(AppConfig.KEY_MODE, "maintain-resolution");
                }
                String color = getColorInput(SettingActivity.this).getText().toString().trim();
                String maxBitrate = getMaxBitrateInput(SettingActivity.this).getText().toString().trim();
                // Only the length is checked: "44ffb8" passes, while "fff" or "44ffb8a" is
                // rejected before anything is saved.
                if (color.length() == 0 || color.length() != 6) {
                    showColorError(SettingActivity.this, "请输入正确的16进制颜色值！");
                    return;
                }
                if (maxBitrate.length() == 0) {
                    showBitrateError(SettingActivity.this, "请输入正确的最大码率！");
                    return;
                }
                // Restores the '#' that initViews strips, so "44ffb8" is saved as "#44ffb8".
                color = "#" + color;
                settingMap.put(AppConfig.KEY_COLOR, color);
                settingMap.put(AppConfig.KEY_MAX_BITRATE, maxBitrate);

                // Nothing is saved unless both fields passed their checks.
                AppConfig.getInstance(SettingActivity.this).saveSettings(settingMap);
                Toast.makeText(SettingActivity.this, "设置保存成功！", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        instance = this;

        initViews();
    }

    @Override
    public void onDestroy() {
        // Unregisters this activity from the default EventBus before the base teardown.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Static accessors for the click listener; they return the fields set in initViews, which are
     * null before it runs.
     */
    public static RadioGroup getModeGroup(SettingActivity activity) {
        return activity.modeGroup;
    }

    public static EditText getColorInput(SettingActivity activity) {
        return activity.colorInput;
    }

    public static EditText getMaxBitrateInput(SettingActivity activity) {
        return activity.maxBitrateInput;
    }

    /**
     * Both error helpers route to the same showError, so they differ only in the message passed.
     */
    public static void showColorError(SettingActivity activity, String errMsg) {
        activity.showError(errMsg);
    }

    public static void showBitrateError(SettingActivity activity, String errMsg) {
        activity.showError(errMsg);
    }
}
