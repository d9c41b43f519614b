/*
 * Covers the password-change screen: the local field checks, each refusal the server can give, and
 * the success path that closes the user-info screen, signs out and opens login. Tests go through
 * open, which signs in and builds UserInfoActivity before the screen itself. They then use submit,
 * which fills both fields, taps submit and waits for the server's answer.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.ui.login.LoginActivity;
import com.dorlarix.starlink.ui.updatepwd.UpdatePwdActivity;
import com.dorlarix.starlink.ui.userinfo.UserInfoActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppConfig;

public class UpdatePwdTest extends AppTest {
    private UpdatePwdActivity screen;

    /**
     * Returns the text of the toast shown for this submission, or null when the server accepted
     * the change and a dialog appeared instead.
     */
    private String submit(String oldPassword, String newPassword) throws Exception {
        ((TextInputLayout) screen.findViewById(R.id.input_old_password)).getEditText().setText(oldPassword);
        ((TextInputLayout) screen.findViewById(R.id.input_new_password)).getEditText().setText(newPassword);
        // Clearing old toasts first keeps an earlier submission's toast from being returned. It is
        // also what lets a null result mean success.
        ShadowToast.reset();
        screen.submitButton.performClick();
        // The request is answered asynchronously, so this waits for either outcome: a toast for a
        // refusal or an alert dialog for success.
        idleUntil(() -> ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void open(String username, String password) throws Exception {
        signIn(username, password);
        // UserInfoActivity is created first so that UserInfoActivity.instance is set, because the
        // success path must finish it.
        Robolectric.buildActivity(UserInfoActivity.class).setup();
        screen = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
    }

    @Test
    public void eachServerAnswerAndSuccessLogsOut() throws Exception {
        open("room1", "room1234");
        // The refusals run first because they leave the stored password unchanged. The same old
        // password therefore still works for the successful change that follows.
        assertEquals("旧密码错误", submit("not-mine", "abcdefg"));
        assertEquals("不允许新、旧密码相同", submit("room1234", "room1234"));

        assertNull(submit("room1234", "room5678"));
        assertTrue(UserInfoActivity.instance.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码修改成功", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Signing out clears the saved user data. The stub server now accepts only the new
        // password and returns the same uid as before.
        assertNull(AppConfig.getInstance(app()).getUserData());
        assertEquals("u4", login("room1", "room5678").getString("uid"));
    }

    @Test
    public void frozenAccountIsRefused() throws Exception {
        open("wangwu", "654321");
        // The stub server answers 423 for a frozen account before it compares passwords. This
        // toast therefore shows even with the correct old password.
        assertEquals("账号已被冻结", submit("654321", "abcdefg"));
    }

    @Test
    public void fieldChecks() throws Exception {
        open("zhangsan", "123456");
        TextInputLayout oldLayout = screen.findViewById(R.id.input_old_password);
        TextInputLayout newLayout = screen.findViewById(R.id.input_new_password);
        // With both fields empty, each layout gets its own error, so the checks don't stop at the
        // first empty field.
        screen.submitButton.performClick();
        assertEquals(screen.getString(R.string.password_cannot_be_empty), oldLayout.getError());
        assertEquals(screen.getString(R.string.password_cannot_be_empty), newLayout.getError());
        ((TextInputLayout) screen.findViewById(R.id.input_old_password)).getEditText().setText("123456");
        newLayout.getEditText().setText("12345");
        screen.submitButton.performClick();
        assertEquals(screen.getString(R.string.password_must_be_at_least_6_characters), newLayout.getError());
        // A refusal by the local checks leaves the button clickable for another try.
        assertTrue(screen.submitButton.isClickable());
    }
}
