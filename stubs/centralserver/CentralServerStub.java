/*
 * Serves the app's calls over HTTP on the loopback address, choosing the reply by the query
 * parameter call: users, their evaluation windows and their assignments come from a JSON data file
 * read once in the constructor, and posted marks are held in memory by type and MID until the
 * process ends. Every request passes through handle, which parses the query, reads the body and
 * hands both to answer; any exception on that path becomes a 400 reply carrying the exception's
 * message. answer is synchronized, so the shared marks map changes for one request at a time.
 */
package centralserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the central evaluation server that the app calls at MyApplication.url, which can't
 * be had here. It answers the calls the app makes (POST, the call and its parameters in the query
 * string): GetUser, CheckEvalDate, GetAbstractforEvaluation and SyncICMarks / SyncFPMarks /
 * SyncVTMarks. Users, their evaluation windows and their assignments come from a JSON data file;
 * marks posted to it are kept in memory for as long as it runs.
 */
public class CentralServerStub {
    public static final int DEFAULT_PORT = 18473;
    public static final String DEFAULT_DATA = "stubs/central-server-data.json";

    private final HttpServer server;
    private final JSONArray users;
    /** Marks received, by type then MID. */
    private final Map<String, Map<String, JSONObject>> marks = new HashMap<>();

    public CentralServerStub(int port, Path dataFile) throws IOException, JSONException {
        users = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getJSONArray("users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        new CentralServerStub(port, data).start();
        System.out.println("Central server stand-in on http://127.0.0.1:" + port + "/Sync2016.ashx?");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(query, body);
        } catch (Exception e) {
            status = 400;
            answer = "Bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(Map<String, String> query, String body) throws JSONException {
        String call = query.getOrDefault("call", "");
        switch (call) {
            case "GetUser":
                return getUser(query.get("email"), query.get("pwd")).toString();
            case "CheckEvalDate":
                return user(query.get("UserId")).getJSONArray("windows").toString();
            case "GetAbstractforEvaluation":
                JSONArray assigned = user(query.get("UserId")).getJSONObject("assignments").optJSONArray(query.get("AbsType"));
                return (assigned == null ? new JSONArray() : assigned).toString();
            case "SyncICMarks":
                return syncMarks("IC", query.get("UserId"), body).toString();
            case "SyncFPMarks":
                return syncMarks("FP", query.get("UserId"), body).toString();
            case "SyncVTMarks":
                return syncMarks("VT", query.get("UserId"), body).toString();
            default:
                throw new IllegalArgumentException("unknown call '" + call + "'");
        }
    }

    /** An unknown email or a wrong password gets a user with an empty email. */
    private JSONObject getUser(String email, String pwd) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("email").equalsIgnoreCase(String.valueOf(email)) && u.getString("pwd").equals(pwd)) {
                return new JSONObject().put("UserId", u.getInt("UserId")).put("Name", u.getString("Name"))
                        .put("email", u.getString("email")).put("IsEvaluator", u.getInt("IsEvaluator"));
            }
        }
        return new JSONObject().put("UserId", 0).put("Name", "").put("email", "").put("IsEvaluator", 0);
    }

    private JSONObject user(String userId) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (String.valueOf(users.getJSONObject(i).getInt("UserId")).equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("unknown UserId '" + userId + "'");
    }

    /** Keeps each posted mark by MID, then answers with every mark held for that user and type. */
    private JSONArray syncMarks(String type, String userId, String body) throws JSONException {
        user(userId);
        Map<String, JSONObject> held = marks.computeIfAbsent(type, t -> new LinkedHashMap<>());
        if (!body.trim().isEmpty()) {
            JSONArray posted = new JSONArray(body);
            for (int i = 0; i < posted.length(); i++) {
                JSONObject mark = posted.getJSONObject(i);
                mark.put("UserID", userId);
                if (!mark.has("Comments")) {
                    mark.put("Comments", "");
                }
                held.put(mark.getString("MID"), mark);
            }
        }
        JSONArray answer = new JSONArray();
        for (JSONObject mark : held.values()) {
            if (mark.getString("UserID").equals(userId)) {
                answer.put(mark);
            }
        }
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
