/*
 * Hosts a WebView that shows either a bundled page or a URL passed in the intent or in an ACCEPT
 * event, and connects it to the native side. Pages from app assets get a NativeBridge named
 * Native. Through it, script can log, toast, change orientation, report bitrate, trigger recording
 * or screenshots through EventBus, talk to the shared WebSocket client and close the screen. After
 * each load from a file URL, injectPageScript seeds localStorage with server settings and the
 * session. EventBus messages are relayed into the page, and a Handler loop refreshes a
 * signal-strength line every two seconds until onDestroy stops it and notifies the rest of the
 * app.
 */
package com.dorlarix.starlink.ui.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarix.starlink.MainActivity;
import com.dorlarix.starlink.MyBaseActivity;
import com.dorlarix.starlink.R;
import com.dorlarix.starlink.WebSocketClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.AppConfig;
import unnamed.StringUtils;
import unnamed.MessageEvent;
import unnamed.RecordEvent;

@SuppressLint("Registered")
public class WebActivity extends MyBaseActivity {

    public WebView webView;
    public TextView rssiText;
    public Dialog loadingDialog;
    /**
     * Default start page; a non-empty url intent extra replaces it in onCreate, and so does the
     * data of an ACCEPT event.
     */
    public String homeUrl = "file:///android_asset/index.html";
    /**
     * Makes injectPageScript run once per load; initWebView resets it.
     */
    public boolean scriptInjected = false;
    public final int timeoutMillis = 5000;
    /**
     * One-element holder for the latest bitrate text from the page, written by the bridge and read
     * by handleRssi. Both run on the UI thread, and it reads as null until the page first reports.
     */
    public final String[] transferData = new String[1];

    public WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        // Every finished load tries injection; the flag and the URL check inside decide whether
        // anything happens.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                onPageLoaded(WebActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public static void onPageLoaded(WebActivity activity) throws JSONException {
        activity.injectPageScript();
    }

    public class NativeBridge {
        public Context context;

        public NativeBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showLog(String msg) {
            System.out.println("----------------------------vue message:" + msg);
        }

        @JavascriptInterface
        public void showToast(String msg) {
            runOnUiThread(() -> displayToast(msg));
        }

        private void displayToast(String msg) {
            Toast.makeText(WebActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void sendWSMsg(String msg) {
            MainActivity.webSocketClient.sendMessage(msg);
        }

        @JavascriptInterface
        public void setScreenUNSPECIFIED() {
            runOnUiThread(this::setUnspecified);
        }

        private void setUnspecified() {
            WebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        @JavascriptInterface
        public void setScreenLANDSCAPE() {
            runOnUiThread(this::setLandscape);
        }

        private void setLandscape() {
            WebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @JavascriptInterface
        public void setScreenPORTRAIT() {
            runOnUiThread(this::setPortrait);
        }

        private void setPortrait() {
            WebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @JavascriptInterface
        public void setScreenSENSOR() {
            runOnUiThread(this::setSensor);
        }

        private void setSensor() {
            WebActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        @JavascriptInterface
        public void showBitrate(String bitrate) {
            runOnUiThread(() -> setBitrate(bitrate));
        }

        private void setBitrate(String bitrate) {
            // Only stores the value; the text view picks it up on the next two-second tick.
            transferData[0] = bitrate;
        }

        @JavascriptInterface
        public void startRecord() {
            runOnUiThread(this::startScreenRecord);
        }

        @JavascriptInterface
        public void stopRecord() {
            runOnUiThread(this::stopScreenRecord);
        }

        @JavascriptInterface
        public void goBack(String msg) {
            // The msg argument is ignored; closing goes through a five-second processing dialog
            // instead of finishing at once.
            runOnUiThread(this::closeWithDelay);
        }

        private void closeWithDelay() {
            finishAfterDelay(WebActivity.this);
        }

        @JavascriptInterface
        public void join(String code) {
            MainActivity.webSocketClient.join(code);
        }

        @JavascriptInterface
        public void screenshot() {
            runOnUiThread(this::captureScreenshot);
        }

        /**
         * Recording and screenshots are not done here; they are posted as RecordEvent actions for
         * whatever subscriber handles them.
         */
        public void startScreenRecord() {
            EventBus.getDefault().post(new RecordEvent(RecordEvent.RecordAction.SCREEN_RECORD_START));
        }

        public void stopScreenRecord() {
            EventBus.getDefault().post(new RecordEvent(RecordEvent.RecordAction.SCREEN_RECORD_STOP));
        }

        public void captureScreenshot() {
            EventBus.getDefault().post(new RecordEvent(RecordEvent.RecordAction.SCREENSHOT));
        }
    }

    public static void finishAfterDelay(WebActivity activity) {
        activity.showProcessingDialog();
    }

    private void sendMessageToPage(String message) {
        // Runs the given script text in the page and discards the result.
        webView.evaluateJavascript(message, WebActivity::ignoreResult);
    }

    private static void ignoreResult(String s) {
    }

    private void refreshRecords() {
        // The trailing true gives evaluateJavascript a simple value to return; the page must
        // define refreshRecordList.
        webView.evaluateJavascript("refreshRecordList(); true", WebActivity::ignoreRecordResult);
    }

    private static void ignoreRecordResult(String s) {
    }

    // Hands the server settings and session to local pages through localStorage, once per load.
    public final void injectPageScript() throws JSONException {
        if (scriptInjected) {
            return;
        }

        // Only file URLs are seeded; for any other page, or before a URL exists, this method
        // writes nothing.
        String pageUrl = webView.getUrl();
        if (pageUrl == null || !pageUrl.startsWith("file:///")) {
            return;
        }

        JSONObject serverConfig = appConfig.getServerConfig();

        // Set before the script runs, so a second onPageFinished for the same load returns early.
        // A JSONException from a missing server key above leaves it false, so the next finished
        // load tries again.
        scriptInjected = true;

        // Adds a fixed half-scale, non-zoomable viewport and clears localStorage so no keys from
        // an earlier session remain. It then writes each value as a single-quoted string literal;
        // the trailing true gives the call a plain result, which is ignored.
        webView.evaluateJavascript("const meta = document.createElement('meta'); \n" +
                "          meta.setAttribute('content', 'initial-scale=0.5, maximum-scale=0.5, user-scalable=0'); \n" +
                "          meta.setAttribute('name', 'viewport'); \n" +
                "          document.getElementsByTagName('head')[0].appendChild(meta);\n" +
                "          localStorage.clear();\n" +
                "          localStorage.setItem('authHost', '" + serverConfig.getString("authURL") + "');\n" +
                "          localStorage.setItem('signalServer', '" + serverConfig.getString("channelURL") + "');\n" +
                "          localStorage.setItem('serverIp', '" + serverConfig.getString("baseURL") + "');\n" +
                "          localStorage.setItem('turnAddress', '" + AppConfig.getInstance(this).getTurnAddress() + "');\n" +
                "          localStorage.setItem('token', '" + AppConfig.getInstance(this).getUser().getToken() + "');\n" +
                "          localStorage.setItem('frameType', '" + AppConfig.getInstance(this).getSettings().get(AppConfig.FRAME_TYPE_KEY) + "');\n" +
                "          localStorage.setItem('screenCode', '" + AppConfig.getInstance(this).getSettings().get(AppConfig.SCREEN_CODE_KEY) + "');\n" +
                "          localStorage.setItem('maxBitrate', '" + AppConfig.getInstance(this).getSettings().get(AppConfig.KEY_MAX_BITRATE) + "');\n" +
                "          localStorage.setItem('user', '" + AppConfig.getInstance(this).getUserData() + "');\n" +
                "          true", WebActivity::ignoreScriptResult);
    }

    private static void ignoreScriptResult(String s) {
    }

    /**
     * Shows a non-cancelable loading dialog. After timeoutMillis (5000 ms) a Timer dismisses it,
     * cancels itself and finishes the activity; each call creates a new Timer.
     */
    public final void showProcessingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("正在处理信息中,请稍候...");
        View dialogView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                timer.cancel();
                finish();
            }
        }, timeoutMillis);
    }

    @Subscribe
    public void handleMessageEvent(MessageEvent evt) {
        if (evt.type == MessageEvent.Type.ACCEPT) {
            homeUrl = evt.data;
            initWebView();
            return;
        }

        if (evt.type == MessageEvent.Type.DEFAULT) {
            // evt.data is placed into the call as is, so it must already be a valid script
            // expression, such as a JSON object literal.
            final String message = "onReceiveMessage(" + evt.data + "); true";
            runOnUiThread(() -> sendMessageToPage(message));
        } else if (evt.type == MessageEvent.Type.REFUSE) {
            runOnUiThread(this::refreshRecords);
        } else if (evt.type == MessageEvent.Type.INVITE) {
            runOnUiThread(this::finish);
        }
    }

    /**
     * A plain Handler with no overrides; it is created in onCreate, so it uses the main thread's
     * looper and the loop below runs on the UI thread.
     */
    public class WebHandler extends Handler {

    }

    public WebHandler rssiHandler;
    /**
     * Re-posts itself 2000 ms after each run, so it keeps ticking until onDestroy removes it.
     */
    public final Runnable rssiRunnable = new Runnable() {

        @Override
        public void run() {
            handleRssi();
            rssiHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Network type 0 reads getMobileDbm and warns at -1 or below -90, for example at -95. Type 1
     * reads getWifi and warns only below -100. Other types leave the text as it is.
     */
    public void handleRssi() {
        int networkType = AppConfig.getInstance(this).getNetworkType();
        if (0 == networkType) {
            int mobileDbm = getMobileDbm();
            rssiText.setText("当前为移动信号，强度为：" + mobileDbm + ";当前传输数据为:" + transferData[0]);
            if (mobileDbm == -1 || mobileDbm < -90) {
                Toast.makeText(this, "当前信号弱", Toast.LENGTH_SHORT).show();
            }
        } else if (1 == networkType) {
            int wifi = getWifi();
            rssiText.setText("当前为WIFI信号，强度为：" + wifi + ";当前传输数据为:" + transferData[0]);

            if (wifi < -100) {
                Toast.makeText(this, "当前信号弱", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            runOnUiThread(() -> grantPermission(request));
        }

        // Only pages loaded from local files get their permission requests granted.
        private void grantPermission(PermissionRequest request) {
            String origin = request.getOrigin().toString();
            if (origin.equals("file:///")) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        scriptInjected = false;
        webView.loadUrl(homeUrl);
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        // Only the app's own pages get the native bridge.
        if (homeUrl.startsWith("file:///android_asset/")) {
            webView.addJavascriptInterface(new NativeBridge(this), "Native");
        } else {
            // Removing the bridge for other URLs drops one added by an earlier asset load.
            webView.removeJavascriptInterface("Native");
        }
        WebSettings webSettings = webView.getSettings();
        // Script and DOM storage are needed by the pages and by the localStorage seeding. Caching
        // is off so each load fetches fresh content, and media may start without a tap.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(true);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.web_view);
        rssiText = findViewById(R.id.rssi);
        Intent intent = getIntent();

        // An absent or empty url extra keeps the bundled page.
        if (intent.hasExtra("url") && StringUtils.isEmpty(intent.getStringExtra("url")) == false) {
            homeUrl = intent.getStringExtra("url");
        }

        initWebView();
        // Registered after webView is assigned and set up, so an ACCEPT event handled here always
        // finds it.
        EventBus.getDefault().register(this);
        rssiHandler = new WebHandler();
        // Starts the two-second signal loop immediately.
        rssiHandler.post(rssiRunnable);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps this screen from receiving the events it posts next. Other
        // parts of the app are then told it finished, any recording is stopped, and the socket
        // rejoins the home room.
        EventBus.getDefault().unregister(this);
        rssiHandler.removeCallbacks(rssiRunnable);
        EventBus.getDefault().post(new MessageEvent(null, MessageEvent.Type.FINISH));
        EventBus.getDefault().post(new RecordEvent(RecordEvent.RecordAction.SCREEN_RECORD_STOP));
        webView.clearCache(true);
        MainActivity.webSocketClient.join(WebSocketClient.HOME_ROOM);
        super.onDestroy();
    }

    /**
     * Back is swallowed, so the screen closes only through the bridge's goBack, an INVITE event or
     * the processing-dialog timer.
     */
    @Override
    public void onBackPressed() {
    }
}
