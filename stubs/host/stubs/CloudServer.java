/*
 * Replacement of the app's cloud server (util/Config, sync/*), which can't be reached here: a JDK
 * HTTP server on loopback that does the real work. It issues tokens (issueToken, for the login
 * that the JS side makes), answers errorCode 901 to a token it did not issue or has expired,
 * keeps per user what it is sent, and returns the records and workouts of a time range, paged
 * with "next".
 * See README.md, "stubs/".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class CloudServer {
    public static final int PAGE_SIZE = 100;

    /** What the server keeps for one user. */
    public static final class User {
        public final int id;
        /** Records by "epochtime:type". */
        public final TreeMap<String, JSONObject> records = new TreeMap<>();
        public final List<JSONObject> workouts = new ArrayList<>();
        public final List<byte[]> workoutZips = new ArrayList<>();
        public final List<JSONObject> logs = new ArrayList<>();
        public final JSONObject profile = new JSONObject();
        public JSONObject current;
        public JSONObject goal;
        public JSONObject pushToken;
        public JSONObject deviceSettings;

        User(int id) {
            this.id = id;
        }
    }

    private final HttpServer mServer;
    private final Map<String, User> mTokens = new HashMap<>();
    /**
     * Users, their tokens and all they send are kept only in memory and are lost when the server
     * stops or the process ends, unlike a cloud server, whose data outlives a restart.
     */
    private final Map<Integer, User> mUsers = new HashMap<>();

    public CloudServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized String issueToken(int userId) {
        User user = user(userId);
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user);
        return token;
    }

    public synchronized void expireToken(String token) {
        mTokens.remove(token);
    }

    public synchronized User user(int userId) {
        User user = mUsers.get(userId);
        if (user == null) {
            user = new User(userId);
            mUsers.put(userId, user);
        }
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.startsWith("/files/workout/")) {
                byte[] zip = workoutZip(path);
                reply(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip, "application/zip");
                return;
            }
            User user;
            synchronized (this) {
                user = mTokens.get(exchange.getRequestHeaders().getFirst("liquid-life-access-token"));
            }
            JSONObject result = user == null ? new JSONObject().put("success", false).put("errorCode", 901)
                    : serve(user, method, path, exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
            reply(exchange, result == null ? 404 : 200, String.valueOf(result).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, new byte[0], "text/plain");
        }
    }

    private JSONObject serve(User user, String method, String path, URI uri, String contentType, byte[] body) throws JSONException {
        synchronized (user) {
            String text = new String(body, StandardCharsets.UTF_8);
            switch (method + " " + path) {
                case "POST /v2/me/records": {
                    JSONArray datas = new JSONObject(text).getJSONArray("datas");
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject record = datas.getJSONObject(i);
                        user.records.put(String.format("%012d:%d", record.getLong("epochtime"), record.getInt("type")), record);
                    }
                    return ok();
                }
                case "GET /v2/me/records":
                    return page(new ArrayList<>(user.records.values()), "epochtime", "epochtime", query(uri));
                case "PUT /me/current":
                    user.current = new JSONObject(text);
                    return ok();
                case "PUT /me/profile": {
                    JSONObject profile = new JSONObject(text);
                    for (java.util.Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        user.profile.put(key, profile.get(key));
                    }
                    return ok();
                }
                case "POST /me/workout": {
                    Multipart form = new Multipart(contentType, body);
                    JSONObject workout = new JSONObject().put("type", form.fields.get("type"))
                            .put("timeStart", Integer.parseInt(form.fields.get("timeStart")))
                            .put("timeEnd", Integer.parseInt(form.fields.get("timeEnd")))
                            .put("fileUrl", url() + "/files/workout/" + user.id + "/" + user.workouts.size() + ".zip");
                    user.workouts.add(workout);
                    user.workoutZips.add(form.files.get("fileUpload"));
                    return ok();
                }
                case "GET /me/workout":
                    return page(new ArrayList<>(user.workouts), "timeStart", "timeEnd", query(uri));
                case "PUT /v2/me/token":
                    user.pushToken = new JSONObject(text);
                    return ok();
                case "PUT /v2/me/goal":
                    user.goal = new JSONObject(text);
                    return ok();
                case "PUT /v2/me/device/settings":
                    user.deviceSettings = new JSONObject(text);
                    return ok();
                case "POST /v2/me/log": {
                    if (contentType != null && contentType.startsWith("multipart/")) {
                        Multipart form = new Multipart(contentType, body);
                        user.logs.add(new JSONObject(form.fields).put("fileSize", form.files.get("fileUpload").length));
                    } else {
                        user.logs.add(new JSONObject(text));
                    }
                    return ok();
                }
                default:
                    return null;
            }
        }
    }

    /** The items whose start and end fall in [timeStart, timeEnd], PAGE_SIZE at a time. */
    private static JSONObject page(List<JSONObject> items, String startKey, String endKey, Map<String, String> query) throws JSONException {
        long timeStart = Long.parseLong(query.get("timeStart"));
        long timeEnd = Long.parseLong(query.get("timeEnd"));
        int after = query.containsKey("after") ? Integer.parseInt(query.get("after")) : 0;
        List<JSONObject> inRange = new ArrayList<>();
        for (JSONObject item : items) {
            if (item.getLong(startKey) >= timeStart && item.getLong(endKey) <= timeEnd) {
                inRange.add(item);
            }
        }
        JSONArray datas = new JSONArray();
        for (int i = after; i < Math.min(after + PAGE_SIZE, inRange.size()); i++) {
            datas.put(inRange.get(i));
        }
        JSONObject result = ok().put("datas", datas);
        if (after + PAGE_SIZE < inRange.size()) {
            result.put("next", String.valueOf(after + PAGE_SIZE));
        }
        return result;
    }

    private synchronized byte[] workoutZip(String path) {
        String[] parts = path.substring("/files/workout/".length()).replace(".zip", "").split("/");
        User user = mUsers.get(Integer.parseInt(parts[0]));
        int index = Integer.parseInt(parts[1]);
        return user == null || index >= user.workoutZips.size() ? null : user.workoutZips.get(index);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return query;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
