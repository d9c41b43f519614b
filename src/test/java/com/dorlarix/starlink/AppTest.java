/*
 * Base class for the Robolectric tests that talk to StubServer on port 6002. The StubServer is
 * started once per JVM, and before each test the app's static singletons and the default EventBus
 * are cleared, AsyncTasks are made to run inline and the server host is stored in preferences.
 * Helpers log in over HTTP, store the user, connect the app's socket and drive the main looper
 * until a condition holds. Events records everything posted on the bus, and Peer acts as a second
 * user with its own socket, so one test can play both ends of a call.
 */
package com.dorlarix.starlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.dorlarix.starlink.database.AppDatabase;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StubServer;
import unnamed.AppConfig;
import unnamed.JoinEvent;
import unnamed.NetworkEvent;

/**
 * Runs each test behind the server's licence gate: the stand-in server from stubs/ is up on
 * 127.0.0.1:6002 and its address is stored, as IpSettingActivity stores it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Base URL for direct HTTP calls. It must agree with the port passed to start and with the
     * host stored in resetApp.
     */
    public static final String SERVER = "http://127.0.0.1:6002";

    @BeforeClass
    public static void startServer() {
        try {
            // start throws IOException when the port is already bound, which happens when an
            // earlier test class in the same JVM started the server. That is taken as the server
            // being up, so one server serves every class.
            new StubServer().start(6002);
        } catch (IOException alreadyRunning) {
            // started by an earlier test class
        }
    }

    @Before
    public void resetApp() throws Exception {
        // Clearing these singletons makes the next getInstance build fresh objects for this test's
        // application. Otherwise a user, database or socket from an earlier test would leak into
        // this one.
        AppConfig.instance = null;
        AppDatabase.instance = null;
        MainActivity.webSocketClient = null;
        // EventBus.getDefault caches its bus in the private static field defaultInstance. Setting
        // it to null makes the next getDefault build a new bus, so collectors and activities
        // registered by earlier tests no longer receive events.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // With this executor, AsyncTask work runs at once on the thread that executes it, so
        // results are ready after the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit writes synchronously, so the address is stored before the test body starts the
        // app.
        app().getSharedPreferences("SP_SERVER_INFO", Context.MODE_PRIVATE).edit()
                .putString("SP_SERVER_IP", "127.0.0.1").commit();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in at the stand-in as the login screen does and returns the user JSON it answers. */
    public static JSONObject login(String username, String password) throws Exception {
        JSONObject body = new JSONObject().put("username", username).put("password", password);
        Request request = new Request.Builder().url(SERVER + "/api/v1/auth/login")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // getJSONObject throws JSONException when the answer has no "data" object, so a
            // refused login fails the calling test right here. try-with-resources closes the
            // response.
            return new JSONObject(response.body().string()).getJSONObject("data");
        }
    }

    /** Makes username the app's signed-in user. */
    public static JSONObject signIn(String username, String password) throws Exception {
        JSONObject user = login(username, password);
        // getInstance after resetApp creates a fresh AppConfig, so the user is stored only for
        // this test.
        AppConfig.getInstance(app()).setUserData(user.toString());
        return user;
    }

    /** Runs the main looper until check holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> check) throws Exception {
        // 500 rounds of 20 ms give about ten seconds. The check is tested before each idle, and
        // when time runs out the method returns without failing, leaving the caller's assertion to
        // fail.
        for (int i = 0; i < 500 && !check.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs tasks posted during the last round, even when the check already held
        // on the first call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects the app's signalling socket as the main screen does, once it is open and in the home room. */
    public static Events connectApp() throws Exception {
        Events events = new Events();
        // The collector is registered before connecting so that the first NetworkEvent is not
        // posted while no one listens.
        EventBus.getDefault().register(events);
        // The client is stored in MainActivity's static field so that app code reading that field
        // uses this connection.
        MainActivity.webSocketClient = new WebSocketClient(app());
        MainActivity.webSocketClient.connect();
        // The three events must come in this order: socket open, then JOINING, then SUCCESS. next
        // returns null on a timeout, which makes these lines throw and fail the test.
        assertTrue(events.next(NetworkEvent.class).connected);
        assertEquals(JoinEvent.State.JOINING, events.next(JoinEvent.class).state);
        assertEquals(JoinEvent.State.SUCCESS, events.next(JoinEvent.class).state);
        return events;
    }

    /** Collects what the app posts on the event bus. */
    public static class Events {
        /**
         * onEvent may run on socket threads while the test thread polls, so a thread-safe blocking
         * queue holds the events.
         */
        public final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Subscribe
        public void onEvent(Object event) {
            // An Object parameter receives every event class, because the default bus also
            // delivers an event to subscribers of its supertypes.
            received.add(event);
        }

        /** The next event of that kind, skipping others, running the main looper meanwhile. */
        public <T> T next(Class<T> kind) throws Exception {
            // 250 rounds of 20 ms give about five seconds, idling the main looper each round so
            // posts meant for it are delivered. Events of other kinds are taken off the queue and
            // dropped, and null means nothing matched in time.
            for (int i = 0; i < 250; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object event = received.poll(20, TimeUnit.MILLISECONDS);
                if (kind.isInstance(event)) {
                    return kind.cast(event);
                }
            }
            return null;
        }
    }

    /** The other side of a call: a user's own socket to the stand-in, collecting what it gets. */
    public static class Peer extends WebSocketListener {
        /**
         * OkHttp calls onMessage on its reader thread, so a blocking queue hands the messages to
         * the test thread.
         */
        public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        public final WebSocket socket;
        public final JSONObject user;
        private final CountDownLatch opened = new CountDownLatch(1);

        public Peer(String username, String password) throws Exception {
            user = login(username, password);
            // The bearer token comes from this user's login answer, so the server treats the
            // socket as that user's.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:6002/ws")
                    .addHeader("Authorization", "Bearer " + user.getString("token")).build(), this);
            opened.await(5, TimeUnit.SECONDS);
            // The server answers a join only once it has registered this socket for relays
            socket.send("{\"type\":\"command\",\"cmd\":\"join\",\"payload\":{\"roomId\":\"starlink3\"}}");
            // The join reply is read off the queue here, so each later next() starts with the
            // messages that come after joining.
            assertEquals("join", next().getString("cmd"));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            opened.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
        }

        public JSONObject next() throws Exception {
            // Waits at most five seconds and gives null when nothing arrived.
            String text = received.poll(5, TimeUnit.SECONDS);
            return text == null ? null : new JSONObject(text);
        }
    }
}
