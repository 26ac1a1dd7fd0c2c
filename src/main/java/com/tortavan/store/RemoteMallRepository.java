package com.tortavan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mall server's data as it last sent it. Syncs and submits run off the main thread and answer
 * on it; the server answers each with the whole new data, or an error status with {"error": ...}.
 */
final class RemoteMallRepository {
    private static RemoteMallRepository instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private JSONObject data = new JSONObject();
    private long lastSyncedAt;
    private String connectionError = "";

    private RemoteMallRepository(Context context) {
        this.context = context;
    }

    /** One per application. */
    static synchronized RemoteMallRepository get(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new RemoteMallRepository(application);
        }
        return instance;
    }

    /** The "apiBaseUrl" preference when set, else the build's server. */
    String endpoint() {
        return context.getSharedPreferences("mall", Context.MODE_PRIVATE).getString("apiBaseUrl", BuildConfig.API_BASE_URL);
    }

    JSONObject snapshot() {
        try {
            return new JSONObject(data.toString()).put("lastSyncedAt", lastSyncedAt).put("connectionError", connectionError);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Fetches the data; a failure keeps the last data and sets connectionError. */
    void sync(Runnable done) {
        send("/mall", null, failure -> done.run());
    }

    /** Sends one action; done receives null on success, else the failure's message. */
    void submit(String action, JSONObject arguments, Consumer<String> done) {
        send("/mall/" + action, arguments, done);
    }

    private void send(String path, JSONObject body, Consumer<String> done) {
        worker.execute(() -> {
            JSONObject answer = null;
            String failure = null;
            try {
                answer = request(path, body);
            } catch (IOException | JSONException error) {
                failure = error.getMessage();
            }
            JSONObject next = answer;
            String message = failure;
            main.post(() -> {
                if (next != null) {
                    data = next;
                    lastSyncedAt = System.currentTimeMillis();
                    connectionError = "";
                } else if (body == null) {
                    connectionError = message;
                }
                done.accept(message);
            });
        });
    }

    /** GET, or POST of body when there is one, answered with the server's JSON. */
    JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint() + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        try {
            int status;
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
            } catch (IOException error) {
                throw new IOException("The mall server can't be reached (" + error.getMessage() + ").", error);
            }
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                JSONObject answer = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                if (status >= 400) {
                    throw new IOException(answer.optString("error", "The mall server answered " + status + "."));
                }
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }
}
