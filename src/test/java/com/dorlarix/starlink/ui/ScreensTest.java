/*
 * Drives four screens through Robolectric after signing in through AppTest: settings validation
 * and persistence, the privacy notice, the user-info page and the call-record detail. Each test
 * builds its activity with setup(), so the activity is created, started and resumed before its
 * views are read. Results are checked through view text, the latest toast, the next
 * started-activity intent and the settings held by AppConfig. Values such as user code 1002 belong
 * to the account that was signed in.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.ui.historydetail.HistoryDetailActivity;
import com.dorlarix.starlink.ui.setting.PrivacyActivity;
import com.dorlarix.starlink.ui.setting.SettingActivity;
import com.dorlarix.starlink.ui.updatepwd.UpdatePwdActivity;
import com.dorlarix.starlink.ui.userinfo.UserInfoActivity;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppConfig;

public class ScreensTest extends AppTest {
    /**
     * Casts the found view to TextView. An id that is missing, or that names another kind of view,
     * fails the test with an exception rather than a failed assertion.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsLoadCheckAndSave() throws Exception {
        signIn("zhangsan", "123456");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // These are defaults shown before any save. The stored colour checked after the two
        // refused saves is still empty, so these values are not read back from saved settings.
        assertEquals("44ffb8", screen.colorInput.getText().toString());
        assertEquals("1024000", screen.maxBitrateInput.getText().toString());

        // A five-digit colour is refused. Once the colour is valid, an empty bitrate is refused
        // next, so the colour is checked first and the bitrate after it.
        screen.colorInput.setText("12345");
        screen.saveButton.performClick();
        assertEquals("请输入正确的16进制颜色值！", ShadowToast.getTextOfLatestToast());
        screen.colorInput.setText("123456");
        screen.maxBitrateInput.setText("");
        screen.saveButton.performClick();
        assertEquals("请输入正确的最大码率！", ShadowToast.getTextOfLatestToast());
        // Neither refused save wrote anything, so the stored colour is still empty.
        assertEquals("", AppConfig.getInstance(app()).getSettings().get(AppConfig.KEY_COLOR));

        screen.modeGroup.check(R.id.modeResolution);
        screen.maxBitrateInput.setText("2048000");
        screen.saveButton.performClick();
        assertEquals("设置保存成功！", ShadowToast.getTextOfLatestToast());
        // A fresh instance proves the values were persisted and loaded again on creation, not just
        // left in the first screen's views.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("123456", again.colorInput.getText().toString());
        assertEquals("2048000", again.maxBitrateInput.getText().toString());
        assertEquals(R.id.modeResolution, again.modeGroup.getCheckedRadioButtonId());
        // The colour is stored with a leading '#', but the input shows it without one. The screen
        // therefore drops the '#' when it loads the value.
        assertEquals("#123456", AppConfig.getInstance(app()).getSettings().get(AppConfig.KEY_COLOR));
    }

    @Test
    public void privacyShowsTheNotice() throws Exception {
        signIn("zhangsan", "123456");
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        try (InputStream notice = app().getAssets().open("privacy.txt")) {
            // The text on screen must equal the asset as read through the activity's own
            // readStream, character for character.
            assertEquals(PrivacyActivity.readStream(notice), text(screen, R.id.privacyText));
        }
        assertTrue(text(screen, R.id.privacyText).startsWith("隐私政策\n"));
    }

    @Test
    public void userInfoShowsUserAvatarByTypeAndOpensPasswordChange() throws Exception {
        signIn("lisi", "123456");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("lisi", text(screen, R.id.name));
        assertEquals("1002", text(screen, R.id.code));
        assertEquals("V1.0", text(screen, R.id.version_name));
        ImageView avatar = screen.findViewById(R.id.avater);
        // This compares the resource id the drawable was created from. It passes only if the
        // avatar was set from that resource as a BitmapDrawable; any other drawable type fails the
        // cast.
        assertEquals(R.drawable.empty_avatar_default, shadowOf(((BitmapDrawable) avatar.getDrawable())).getCreatedFromResId());

        screen.findViewById(R.id.update_pwd).performClick();
        assertEquals(UpdatePwdActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordDetailShowsFieldsAndDuration() throws Exception {
        signIn("zhangsan", "123456");
        String record = "{\"username\":\"lisi\",\"usercode\":\"1002\",\"startTime\":\"2026-12-01 10:00:00\",\"endTime\":\"2026-12-01 11:02:05\"}";
        HistoryDetailActivity screen = Robolectric.buildActivity(HistoryDetailActivity.class,
                new Intent(app(), HistoryDetailActivity.class).putExtra("record", record)).setup().get();
        assertEquals("lisi", text(screen, R.id.username));
        assertEquals("1002", text(screen, R.id.userCode));
        assertEquals("2026-12-01 10:00:00", text(screen, R.id.startTime));
        // Worked example: 10:00:00 to 11:02:05 is 1 hour, 2 minutes and 5 seconds. Hours are shown
        // without padding, and minutes and seconds as two digits each.
        assertEquals("1时02分05秒", text(screen, R.id.duration));

        String open = "{\"username\":\"lisi\",\"startTime\":\"2026-12-01 10:00:00\"}";
        HistoryDetailActivity unfinished = Robolectric.buildActivity(HistoryDetailActivity.class,
                new Intent(app(), HistoryDetailActivity.class).putExtra("record", open)).setup().get();
        // A record with no endTime (and no usercode) gives an empty duration instead of an error.
        assertEquals("", text(unfinished, R.id.duration));
    }
}
