/*
 * Drives LoginActivity against StubServer. A correct login stores the user in AppConfig and starts
 * MainActivity, whose four buttons must each start their own screen. A wrong password shows the
 * server's message and stores no user, while empty fields get inline errors and nothing is
 * started. The logIn helper only types and clicks, so each test waits for its own outcome.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.ui.login.LoginActivity;
import com.dorlarix.starlink.ui.search.SearchActivity;
import com.dorlarix.starlink.ui.setting.PrivacyActivity;
import com.dorlarix.starlink.ui.setting.SettingActivity;
import com.dorlarix.starlink.ui.userinfo.UserInfoActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppConfig;

public class LoginTest extends AppTest {
    /**
     * Returns right after the click; the login request completes later, so callers idle until its
     * outcome.
     */
    private LoginActivity logIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.input_username)).getEditText().setText(username);
        ((TextInputLayout) activity.findViewById(R.id.input_password)).getEditText().setText(password);
        activity.loginButton.performClick();
        return activity;
    }

    @Test
    public void loginOpensMainScreenWhichOpensTheOthers() throws Exception {
        LoginActivity login = logIn("zhangsan", "123456");
        // The activity finishes once login succeeds, which marks that the user is stored and the
        // next screen started.
        idleUntil(login::isFinishing);
        assertEquals("u1", AppConfig.getInstance(app()).getUser().getUid());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the very intent login started, with the user already stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Buttons and screens are paired by index. getNextStartedActivity removes each intent it
        // returns, so every check sees only its own click.
        int[] buttons = {R.id.btn_search, R.id.btn_setting, R.id.btn_privacy, R.id.btn_user};
        Class<?>[] screens = {SearchActivity.class, SettingActivity.class, PrivacyActivity.class, UserInfoActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void wrongPasswordShowsServersRefusal() throws Exception {
        logIn("zhangsan", "wrong-password");
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast repeats the text from the server's refusal.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // A failed login must leave no user data behind.
        assertNull(AppConfig.getInstance(app()).getUserData());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        // Both errors appear together after one click, and no activity starts because no request
        // is made.
        LoginActivity activity = logIn("", "");
        assertEquals(activity.getString(R.string.username_cannot_be_empty),
                ((TextInputLayout) activity.findViewById(R.id.input_username)).getError());
        assertEquals(activity.getString(R.string.password_cannot_be_empty),
                ((TextInputLayout) activity.findViewById(R.id.input_password)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
