/*
 * Exercises IpSettingActivity against StubServer and the SP_SERVER_INFO preferences that resetApp
 * fills. The connect helper types an address, presses the button and waits for the first toast.
 * The tests check that the stored address is filled in, that with the address cleared the refusal
 * toast appears and nothing is saved, that unreachable or port-suffixed addresses are reported as
 * invalid, and that a blank field gets an inline error without any request.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.ui.ipsetting.IpSettingActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class IpSettingTest extends AppTest {
    private IpSettingActivity connect(String address) throws Exception {
        IpSettingActivity activity = Robolectric.buildActivity(IpSettingActivity.class).setup().get();
        TextInputLayout layout = activity.findViewById(R.id.serverIpTextLayout);
        layout.getEditText().setText(address);
        activity.connectButton.performClick();
        // Any toast ends the wait, so a caller checking a second attempt must reset toasts first.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void storedAddressIsFilledIn() {
        IpSettingActivity activity = Robolectric.buildActivity(IpSettingActivity.class).setup().get();
        EditText field = ((TextInputLayout) activity.findViewById(R.id.serverIpTextLayout)).getEditText();
        assertEquals("127.0.0.1", field.getText().toString());
    }

    @Test
    public void unlicensedServerIsRefused() throws Exception {
        // Clearing the stored address is what makes this attempt meet the refusal.
        app().getSharedPreferences("SP_SERVER_INFO", Context.MODE_PRIVATE).edit().clear().commit();
        IpSettingActivity activity = connect("127.0.0.1");
        assertEquals("服务未授权", ShadowToast.getTextOfLatestToast());
        // The button must be usable again after a refusal, and nothing may be saved.
        assertTrue(activity.connectButton.isClickable());
        assertEquals("", app().getSharedPreferences("SP_SERVER_INFO", Context.MODE_PRIVATE).getString("SP_SERVER_IP", ""));
    }

    @Test
    public void addressWithoutServerIsInvalid() throws Exception {
        connect("127.0.0.2");
        assertEquals("ip 设置无效", ShadowToast.getTextOfLatestToast());
        // An address typed with its own port is no valid host either
        ShadowToast.reset();
        IpSettingActivity withPort = connect("127.0.0.1:6002");
        assertEquals("ip 设置无效", ShadowToast.getTextOfLatestToast());
        // After a failure the button must be usable again.
        assertTrue(withPort.connectButton.isClickable());
    }

    @Test
    public void emptyAddressShowsFieldError() {
        IpSettingActivity activity = Robolectric.buildActivity(IpSettingActivity.class).setup().get();
        TextInputLayout layout = activity.findViewById(R.id.serverIpTextLayout);
        // Whitespace alone counts as empty; the error is set synchronously, so no idling is
        // needed.
        layout.getEditText().setText("  ");
        activity.connectButton.performClick();
        assertEquals(activity.getString(R.string.start_page_field_error), layout.getError());
    }
}
