/*
 * Process-wide singleton over one SharedPreferences file. getInstance creates it on first use with
 * the application context and calls init, which opens sp for every other method. The stored server
 * IP feeds getServerConfig, which derives all endpoint URLs. The session JSON stored at login
 * feeds getUser, getProfile, getSelfInfo and the bearer token used by request.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorlarix.starlink.model.User;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state: the server address that IpSettingActivity writes, the session that
 * login stores and the meeting settings, all in SharedPreferences SP_SERVER_INFO.
 */
public class AppConfig {
    public static final String KEY_MODE = "SP_MODE";
    public static final String KEY_COLOR = "SP_COLOR";
    public static final String KEY_MAX_BITRATE = "SP_MAX_BITRATE";
    public static final String FRAME_TYPE_KEY = "SP_FRAME_TYPE";
    public static final String SCREEN_CODE_KEY = "SP_SCREEN_CODE";
    /**
     * getSettings reads exactly these keys, while saveSettings writes whatever keys its map holds.
     */
    private static final String[] SETTING_KEYS = {KEY_MODE, KEY_COLOR, KEY_MAX_BITRATE, FRAME_TYPE_KEY, SCREEN_CODE_KEY};
    private static final String USER_KEY = "SP_USER";

    /**
     * Set once by getInstance and reused for the rest of the process.
     */
    public static AppConfig instance;

    private final Context context;
    private SharedPreferences sp;

    private AppConfig(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads can't both see null and create separate instances.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than whichever activity first asked.
            instance = new AppConfig(context.getApplicationContext());
            instance.init();
        }
        return instance;
    }

    public void init() {
        sp = context.getSharedPreferences("SP_SERVER_INFO", Context.MODE_PRIVATE);
    }

    public String getServerIp() {
        return sp.getString("SP_SERVER_IP", "");
    }

    /**
     * The server's addresses, all on the stored address and port 6002.
     */
    public JSONObject getServerConfig() throws JSONException {
        String host = getServerIp() + ":6002";
        JSONObject config = new JSONObject();
        config.put("baseURL", "http://" + host);
        config.put("authURL", "http://" + host);
        config.put("channelURL", "ws://" + host + "/ws");
        return config;
    }

    public String getBaseUrl() throws JSONException {
        return getServerConfig().getString("baseURL");
    }

    public String getTurnAddress() {
        return "turn:" + getServerIp();
    }

    /**
     * The signed-in user's JSON as the server sent it at login, or null when signed out.
     */
    public String getUserData() {
        return sp.getString(USER_KEY, null);
    }

    public void setUserData(String userData) {
        // apply writes asynchronously. Putting null removes the key, which getUserData then
        // reports as signed out.
        sp.edit().putString(USER_KEY, userData).apply();
    }

    public User getUser() {
        // Gson.fromJson returns null for null JSON, so getUser is null when signed out; callers
        // such as getSelfInfo need a session.
        return new Gson().fromJson(getUserData(), User.class);
    }

    public JSONObject getProfile() throws JSONException {
        return new JSONObject(getUserData());
    }

    public JSONObject getSelfInfo() throws JSONException {
        User user = getUser();
        JSONObject self = new JSONObject();
        self.put("uid", user.getUid());
        self.put("usercode", user.getUsercode());
        self.put("username", user.getUsername());
        self.put("name", user.getName());
        return self;
    }

    /**
     * Every setting, "" where none is stored.
     */
    public HashMap<String, String> getSettings() {
        HashMap<String, String> settings = new HashMap<>();
        for (String key : SETTING_KEYS) {
            // An unsaved key reads as an empty string, so the map always holds all five keys.
            settings.put(key, sp.getString(key, ""));
        }
        return settings;
    }

    public void saveSettings(HashMap<String, String> settings) {
        SharedPreferences.Editor editor = sp.edit();
        // Only keys present in the map are written; all other keys keep their stored values.
        for (String key : settings.keySet()) {
            editor.putString(key, settings.get(key));
        }
        editor.apply();
    }

    /**
     * 0 on mobile data, 1 on Wi-Fi (ConnectivityManager's types), -1 with no network.
     */
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Other kinds of network return their own ConnectivityManager type numbers.
        return info == null ? -1 : info.getType();
    }

    /**
     * GETs baseUrl + path with the session's token; returns {"code": HTTP status, "data": body
     * text}, or null when the server can't be reached.
     */
    public JSONObject request(String baseUrl, String path)
            throws JSONException, NoSuchAlgorithmException, KeyManagementException {
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .addHeader("Authorization", "Bearer " + getUser().getToken())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject result = new JSONObject();
            // Every status is returned, not only 2xx, so callers must check code themselves.
            result.put("code", response.code());
            // The body is read as text inside try-with-resources, before the response closes.
            result.put("data", response.body().string());
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // null marks a network failure, as distinct from an HTTP error status.
            return null;
        }
    }
}
