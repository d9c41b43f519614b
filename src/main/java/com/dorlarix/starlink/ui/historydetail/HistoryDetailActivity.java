/*
 * Shows one call-history record passed in as JSON. onCreate inflates the layout, then showRecord
 * decodes the record, fills the name, code and time fields, and derives a duration from the two
 * timestamps. The toolbar's back arrow closes the screen.
 */
package com.dorlarix.starlink.ui.historydetail;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.model.Record;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import unnamed.StringUtils;

public class HistoryDetailActivity extends MyBaseActivity {

    private void onNavigateBack(View view) {
        finish();
    }

    /**
     * Must run after setContentView, since every view lookup here goes into that layout.
     */
    public final void showRecord() {
        ((MaterialToolbar) findViewById(R.id.historyDetailToolbar)).setNavigationOnClickListener(
                view -> onNavigateBack(view));

        ImageView iconProfile = findViewById(R.id.userIcon);
        TextView textUsername = findViewById(R.id.username);
        TextView textUserCode = findViewById(R.id.userCode);
        TextView textStartTime = findViewById(R.id.startTime);
        TextView textEndTime = findViewById(R.id.endTime);
        TextView textDuration = findViewById(R.id.duration);

        // The record arrives as a JSON string under the "record" extra and is mapped onto Record
        // by Gson.
        String record = getIntent().getStringExtra("record");
        Gson gson = new Gson();

        Record recordBean = gson.fromJson(record, Record.class);

        iconProfile.setImageDrawable(getDrawable(R.drawable.ic_logo_rect));
        textUsername.setText(recordBean.getUsername());
        textUserCode.setText(recordBean.getUsercode());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both times are parsed in the same fixed UTC zone, so their difference isn't shifted by
        // local daylight-saving changes.
        formatter.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
        String duration = "";
        // With either time empty, or either one failing to parse, the duration field is left
        // blank.
        if (!StringUtils.isEmpty(recordBean.getStartTime())
                && !StringUtils.isEmpty(recordBean.getEndTime())) {
            Date startTime;
            Date endTime;
            try {
                // Duration is shown as [hours]时MM分SS秒; the hour part only when non-zero
                startTime = formatter.parse(recordBean.getStartTime());
                endTime = formatter.parse(recordBean.getEndTime());
                // Whole seconds between the two times; e.g. 10:00:00 to 12:00:00 gives 7200.
                int sec = (int) ((endTime.getTime() - startTime.getTime()) / 1000);
                int seconds = sec % 60;
                duration =
                        (seconds < 10 ? "0" : "") + seconds + "秒";
                sec -= seconds;
                int minutes = (sec / 60) % 60;
                duration =
                        (minutes < 10 ? "0" : "") + minutes + "分" + duration;
                sec -= minutes;
                // Continuing 7200: seconds 0 gives "00秒", minutes (7200/60)%60 = 0 gives "00分",
                // hours 7200/3600 = 2, so the text is "2时00分00秒".
                int hours = sec / 60 / 60;
                duration = hours > 0 ? hours + "时" + duration : duration;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The raw strings are shown as received, whether or not they parsed.
        textStartTime.setText(recordBean.getStartTime());
        textEndTime.setText(recordBean.getEndTime());
        textDuration.setText(duration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        showRecord();
    }
}
