// Stand-in for the app's server (login, contacts, password change, WebSocket signalling),
// used by the README's run and by the tests. Users are read from stubs/users.json.
package server;

import com.google.gson.*;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubServer {
    private static final String[] CONTACT_FIELDS =
            {"uid", "accountID", "usercode", "username", "id", "hospital", "department", "name", "type", "state"};
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>(); // username -> user as in the file
    private final Map<String, String> passwords = new ConcurrentHashMap<>(); // uid -> current password
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>(); // token -> user
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>(); // uid -> open socket
    private final MockWebServer server = new MockWebServer();

    public static void main(String[] args) throws IOException {
        new StubServer().start(6002);
        System.out.println("Stub server listening on http://127.0.0.1:6002");
    }

    public void start(int port) throws IOException {
        for (JsonElement e : JsonParser.parseString(Files.readString(Path.of("stubs/users.json"))).getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "username"), u);
            passwords.put(str(u, "uid"), str(u, "password"));
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest req) {
                return handle(req);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse handle(RecordedRequest req) {
        String path = req.getRequestUrl().encodedPath();
        if (path.equals("/")) return reply(403, json(403, "forbidden")); // licence gate: always refuses
        String route = req.getMethod() + " " + path;
        if (route.equals("POST /api/v1/auth/login")) return login(body(req));
        String auth = req.getHeader("Authorization");
        JsonObject me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        boolean known = route.equals("GET /api/v1/user/groupUsers") || route.equals("PUT /user/password") || route.equals("GET /ws");
        if (!known) return reply(404, json(404, "not found"));
        if (me == null) return reply(401, json(401, "未登录"));
        if (route.equals("GET /ws")) return new MockResponse().withWebSocketUpgrade(socket(str(me, "uid")));
        return route.equals("PUT /user/password") ? changePassword(me, body(req)) : groupUsers(me);
    }

    private MockResponse login(JsonObject body) {
        JsonObject u = users.get(str(body, "username"));
        if (u == null || !passwords.get(str(u, "uid")).equals(str(body, "password"))) {
            return reply(401, json(401, "用户名或密码错误"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        JsonObject data = u.deepCopy();
        data.remove("password");
        data.remove("frozen");
        data.addProperty("token", token);
        return ok(data);
    }

    private MockResponse groupUsers(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonObject u : users.values()) {
            if (u == me) continue;
            JsonObject c = new JsonObject();
            for (String f : CONTACT_FIELDS) c.add(f, u.get(f));
            list.add(c);
        }
        return ok(list);
    }

    private MockResponse changePassword(JsonObject me, JsonObject body) {
        String uid = str(me, "uid"), current = passwords.get(uid), next = str(body, "newPassword");
        if (me.get("frozen").getAsBoolean()) return reply(423, json(423, "account frozen"));
        if (!current.equals(str(body, "oldPassword"))) return reply(400, json(400, "password not match"));
        if (current.equals(next)) return reply(400, json(400, "password not change"));
        if (!passwords.replace(uid, current, next)) return reply(400, json(400, "password not match"));
        return reply(200, json(200, null)); // {"code":200}
    }

    /** The listener of one WebSocket connection, that of user uid. */
    private WebSocketListener socket(String uid) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                sockets.put(uid, ws);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonObject msg = JsonParser.parseString(text) instanceof JsonObject o ? o : new JsonObject();
                JsonObject payload = msg.get("payload") instanceof JsonObject p ? p : new JsonObject();
                if (!str(msg, "type").equals("command")) return;
                if (str(msg, "cmd").equals("direction")) {
                    WebSocket target = sockets.get(str(payload, "userId"));
                    if (target != null) target.send(text);
                } else if (str(msg, "cmd").equals("join")) {
                    String room = str(payload, "roomId");
                    JsonObject answer = new JsonObject();
                    answer.addProperty("roomId", room);
                    answer.addProperty("result", room.isEmpty() ? "fail" : "success");
                    JsonObject out = new JsonObject();
                    out.addProperty("type", "command");
                    out.addProperty("cmd", "join");
                    out.add("payload", answer);
                    ws.send(out.toString());
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                sockets.remove(uid, ws);
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                sockets.remove(uid, ws);
            }
        };
    }

    private static JsonObject body(RecordedRequest req) {
        return JsonParser.parseString(req.getBody().readUtf8()) instanceof JsonObject o ? o : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** 200 {"code":200,"data":data}. */
    private static MockResponse ok(JsonElement data) {
        JsonObject o = json(200, null);
        o.add("data", data);
        return reply(200, o);
    }

    /** {"code":code}, plus "message" when one is given. */
    private static JsonObject json(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static MockResponse reply(int code, JsonObject json) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
    }
}
