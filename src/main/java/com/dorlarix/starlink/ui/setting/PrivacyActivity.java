/*
 * Shows the privacy text from the bundled "privacy.txt" asset in a TextView, with a toolbar arrow
 * that closes the screen.
 */
package com.dorlarix.starlink.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class PrivacyActivity extends MyBaseActivity {
    /**
     * Set to the newest instance in onCreate.
     */
    public static PrivacyActivity instance;

    /**
     * Decodes the stream as UTF-8 line by line and adds a newline after each line, so text ending
     * without one gains one and CRLF endings become plain newlines. A read error returns whatever
     * was read before it.
     */
    public static String readStream(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private void onNavigateBack(View view) {
        finish();
    }

    /**
     * Returns null when the asset can't be opened; try-with-resources closes the stream either
     * way.
     */
    public String readPrivacyText() {
        String privacyText = null;
        try (InputStream asset = getAssets().open("privacy.txt")) {
            privacyText = readStream(asset);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return privacyText;
    }

    public final void initViews() {
        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(
                view -> onNavigateBack(view));
        TextView textPrivacy = findViewById(R.id.privacyText);
        // The asset is read on the main thread during onCreate.
        textPrivacy.setText(readPrivacyText());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        instance = this;

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
