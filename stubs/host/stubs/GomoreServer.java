/*
 * Replacement of the Gomore web service (gomore/GomoreRequest via gomore.Constants), which can't be
 * reached here: a JDK HTTP server on loopback. It issues user ids and tokens, checks tokens, keeps
 * the users and the uploaded workouts, and computes the heart-rate figures of an uploaded workout.
 * What only the vendor can compute it leaves out: the checksum request (the vendor's licence data)
 * gets a non-zero status, and a workout's answer has no stamina or recovery. See README.md,
 * "stubs/".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class GomoreServer {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_LICENSED = 20002;
    public static final int STATUS_BAD_TOKEN = 10001;
    public static final int TOKEN_DAYS = 30;

    private final HttpServer mServer;
    private final Map<String, String> mUserIds = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, LocalDate> mExpiries = new HashMap<>();
    /** Each user's last edit. */
    public final Map<String, Map<String, String>> users = new HashMap<>();
    public final List<byte[]> workouts = new ArrayList<>();

    public GomoreServer() throws IOException {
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

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        try {
            Multipart form = new Multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            answer = serve(exchange.getRequestURI().getPath(), form).toString();
        } catch (JSONException | RuntimeException e) {
            answer = "{\"status\":400}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject serve(String path, Multipart form) throws JSONException {
        if (path.equals("/login/login.php")) {
            String socialId = form.fields.get("social_id");
            String userId = mUserIds.get(socialId);
            if (userId == null) {
                userId = String.valueOf(1000 + mUserIds.size());
                mUserIds.put(socialId, userId);
            }
            String token = UUID.randomUUID().toString();
            mTokens.put(token, userId);
            LocalDate expiration = LocalDate.now().plusDays(TOKEN_DAYS);
            mExpiries.put(token, expiration);
            return status(STATUS_OK).put("user_id", userId).put("token", token).put("expiration_date", expiration.toString());
        }
        String userId = mTokens.get(form.fields.get("token"));
        if (userId == null) {
            return status(STATUS_BAD_TOKEN).put("days", 0);
        }
        switch (path) {
            case "/login/check_user_token.php":
                return status(STATUS_OK).put("days",
                        ChronoUnit.DAYS.between(LocalDate.now(), mExpiries.get(form.fields.get("token"))));
            case "/user/type.php":
                return status(STATUS_NOT_LICENSED);
            case "/user/edit.php":
                users.put(userId, new HashMap<>(form.fields));
                return status(STATUS_OK);
            case "/workout/upload.php":
                workouts.add(form.files.get("file_zip"));
                return status(STATUS_OK).put("user_workout_id", workouts.size());
            case "/workout/calculate.php":
                return status(workout(form) != null ? STATUS_OK : 404);
            case "/workout/single.php": {
                byte[] zip = workout(form);
                if (zip == null) {
                    return status(404);
                }
                return status(STATUS_OK).put("data", new JSONArray().put(heartRate(zip)));
            }
            default:
                return status(404);
        }
    }

    private byte[] workout(Multipart form) {
        int id = Integer.parseInt(form.fields.get("user_workout_id"));
        return id >= 1 && id <= workouts.size() ? workouts.get(id - 1) : null;
    }

    /** Average, minimum and maximum of the non-zero "heartrate" samples of the workout. */
    private static JSONObject heartRate(byte[] zip) throws JSONException {
        int sum = 0, count = 0, min = Integer.MAX_VALUE, max = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.getName().startsWith("file_STA_HR_Kcal_original")) {
                    continue;
                }
                JSONArray samples = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < samples.length(); i++) {
                    int hr = samples.getJSONObject(i).optInt("heartrate", 0);
                    if (hr > 0) {
                        sum += hr;
                        count++;
                        min = Math.min(min, hr);
                        max = Math.max(max, hr);
                    }
                }
            }
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
        JSONObject data = new JSONObject();
        if (count > 0) {
            data.put("heartrate_avg", Math.round((float) sum / count)).put("heartrate_min", min).put("heartrate_max", max);
        }
        return data;
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
