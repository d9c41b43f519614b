/*
 * Tests the web-call screen that hosts the app's HTML page in a WebView. It covers the session
 * data injected when the page loads, how bus messages reach the page or close it, the Native
 * bridge the page calls into, the periodic signal-strength line, and what the screen posts when
 * destroyed. Each test goes through open, which signs in, stores a bitrate setting, connects the
 * app and registers an Events collector on the default EventBus. Only then is the activity built,
 * so every event the screen posts is captured.
 */
package com.dorlarix.starlink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dorlarix.starlink.AppTest;
import com.dorlarix.starlink.ui.web.WebActivity;

import java.time.Duration;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AppConfig;
import unnamed.JoinEvent;
import unnamed.MessageEvent;
import unnamed.RecordEvent;

public class WebActivityTest extends AppTest {
    /**
     * The asset page with its route and query after the '#'. It is passed as the url extra and
     * expected back unchanged as the WebView's loaded URL.
     */
    private static final String URL = "file:///android_asset/index.html#/conferenceDetail?id=u1&roomId=r1&channelID=r1_u1_0";

    /**
     * Kept so a test can destroy the activity and observe the events posted on teardown.
     */
    private ActivityController<WebActivity> controller;

    private WebActivity open(Events events) throws Exception {
        signIn("zhangsan", "123456");
        HashMap<String, String> settings = new HashMap<>();
        // A bitrate other than the settings default of 1024000, so the injected maxBitrate value
        // can be told apart from it.
        settings.put(AppConfig.KEY_MAX_BITRATE, "2048000");
        AppConfig.getInstance(app()).saveSettings(settings);
        connectApp();
        // Registered before the activity is built, so events posted during creation are collected
        // too.
        EventBus.getDefault().register(events);
        controller = Robolectric.buildActivity(WebActivity.class, new Intent(app(), WebActivity.class).putExtra("url", URL));
        return controller.setup().get();
    }

    @Test
    public void pageGetsSessionOnceAndBusMessages() throws Exception {
        Events events = new Events();
        WebActivity page = open(events);
        ShadowWebView web = shadowOf(page.webView);
        assertEquals(URL, web.getLastLoadedUrl());

        // onPageFinished is called directly to trigger the session injection.
        page.pageClient.onPageFinished(page.webView, URL);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("localStorage.setItem('maxBitrate', '2048000')"));
        // The signal server address matches the stub server's port 6002 and its /ws route.
        assertTrue(script.contains("localStorage.setItem('signalServer', 'ws://127.0.0.1:6002/ws')"));
        assertTrue(script.contains("localStorage.setItem('token', '" + AppConfig.getInstance(app()).getUser().getToken() + "')"));
        assertTrue(script.contains("\"username\":\"zhangsan\""));

        EventBus.getDefault().post(new MessageEvent("{\"n\":1}", MessageEvent.Type.DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        // A DEFAULT message is handed to the page's onReceiveMessage with its JSON unquoted, so
        // the page receives it as an object literal.
        assertEquals("onReceiveMessage({\"n\":1}); true", web.getLastEvaluatedJavascript());
        page.pageClient.onPageFinished(page.webView, URL);
        // A second page-finished call injects nothing, since the last evaluated script is still
        // the message call. The session is therefore set only once per screen.
        assertEquals("onReceiveMessage({\"n\":1}); true", web.getLastEvaluatedJavascript());

        EventBus.getDefault().post(new MessageEvent("{}", MessageEvent.Type.INVITE));
        shadowOf(Looper.getMainLooper()).idle();
        // An INVITE message finishes the screen.
        assertTrue(page.isFinishing());

        // The native bridge is for the app's own pages only
        assertNotNull(web.getJavascriptInterface("Native"));
        EventBus.getDefault().post(new MessageEvent("https://example.com/", MessageEvent.Type.ACCEPT));
        // This is asserted straight after post without idling, so the interface is removed during
        // the post itself. An ACCEPT that carries an outside URL leaves the page without the
        // Native bridge.
        assertNull(web.getJavascriptInterface("Native"));

        // Earlier events are dropped so that next() sees only what destroy posts, and in this
        // order.
        events.received.clear();
        controller.destroy();
        assertEquals(MessageEvent.Type.FINISH, events.next(MessageEvent.class).type);
        assertEquals(RecordEvent.RecordAction.SCREEN_RECORD_STOP, events.next(RecordEvent.class).action);
        // and rejoins the home room
        assertEquals(JoinEvent.State.JOINING, events.next(JoinEvent.class).state);
        // SUCCESS depends on the stub server's join answer, which it gives only for a non-empty
        // roomId.
        assertEquals(JoinEvent.State.SUCCESS, events.next(JoinEvent.class).state);
    }

    @Test
    public void nativeBridgeAndSignalLine() throws Exception {
        Events events = new Events();
        WebActivity page = open(events);
        // The bridge is built directly instead of through page script. Its effects on the UI are
        // checked only after the main looper has been idled.
        WebActivity.NativeBridge bridge = page.new NativeBridge(page);
        // A second signalling client, signed in as lisi, receives what the bridge sends to u2.
        Peer lisi = new Peer("lisi", "123456");

        bridge.showBitrate("512kbps");
        bridge.setScreenLANDSCAPE();
        bridge.showToast("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Mobile data first (no signal reading: weak), then Wi-Fi, each shown 2 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The bitrate shown is the last value passed to showBitrate. A mobile reading of -1 also
        // triggers the weak-signal toast.
        assertEquals("当前为移动信号，强度为：-1;当前传输数据为:512kbps", page.rssiText.getText().toString());
        assertEquals("当前信号弱", ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each tick reads the active network again, so switching it to Wi-Fi with RSSI -55 changes
        // the line without restarting the screen.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setRssi(-55);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("当前为WIFI信号，强度为：-55;当前传输数据为:512kbps", page.rssiText.getText().toString());

        bridge.startRecord();
        bridge.screenshot();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordEvent.RecordAction.SCREEN_RECORD_START, events.next(RecordEvent.class).action);
        // The record events arrive in the same order the bridge methods were called.
        assertEquals(RecordEvent.RecordAction.SCREENSHOT, events.next(RecordEvent.class).action);

        bridge.sendWSMsg("{\"type\":\"command\",\"cmd\":\"direction\",\"payload\":{\"type\":\"hangup\",\"userId\":\"u2\"}}");
        // sendWSMsg puts the text on the app's signalling socket, and lisi's client receives it
        // because payload.userId is u2.
        assertEquals("hangup", lisi.next().getJSONObject("payload").getString("type"));

        bridge.goBack("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // goBack shows a dialog first and finishes the screen only later, so the test waits
        // instead of asserting right away.
        idleUntil(page::isFinishing);
        assertTrue(page.isFinishing());
    }
}
