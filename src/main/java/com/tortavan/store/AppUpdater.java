/*
 * Checks the update server for a newer version code, downloads its package to the app's files
 * directory, verifies the SHA-256 and opens the package installer on it through the nested
 * provider. check and manualDownload both go through start, which refuses to run while busy,
 * resets progress and hands a task to the single worker thread. That task returns the final status
 * string. Every change to status, message and progress is posted to the main looper through
 * change, which then notifies the listeners. snapshot reads those fields back as JSON for the UI.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds a newer release of this app on the update server, downloads it, checks its SHA-256 and
 * hands it to Android's package installer. Network, file and hash work runs on a worker thread;
 * state changes and listeners run on the main thread.
 */
public final class AppUpdater {
    /**
     * Used both by the install intent and by Files.getType, so the installer receives the package
     * with its archive MIME type.
     */
    private static final String PACKAGE_TYPE = "application/vnd.android.package-archive";
    private static AppUpdater instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keeps listeners in the order they were added, and adding the same Runnable twice registers
     * it once.
     */
    private final Set<Runnable> listeners = new LinkedHashSet<>();
    /**
     * Starts empty, so until a check succeeds snapshot reports latestVersionCode 0 and an empty
     * latestVersionName.
     */
    private JSONObject release = new JSONObject();
    /**
     * Set in this class to idle, checking, available, waiting_wifi, downloading, verifying, ready
     * or error.
     */
    private String status = "idle";
    private String message = "";
    private boolean busy;
    private long totalBytes, bytesDownloaded;

    private AppUpdater(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // Automatic updates start a check as soon as the instance is built.
        if (enabled()) {
            check();
        }
    }

    /** One per application; automatic updates check when it starts. */
    static synchronized AppUpdater get(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the instance, and the new instance runs its own
        // check in its constructor.
        if (instance == null || instance.context != application) {
            instance = new AppUpdater(application);
        }
        return instance;
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private boolean enabled() {
        return preferences.getBoolean("enabled", false);
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), "update.apk");
    }

    JSONObject snapshot() {
        try {
            return new JSONObject()
                    .put("supported", "release".equals(BuildConfig.BUILD_TYPE))
                    .put("busy", busy)
                    .put("status", status)
                    .put("enabled", enabled())
                    .put("canInstall", "ready".equals(status) && file(context).isFile())
                    .put("currentVersionCode", BuildConfig.VERSION_CODE)
                    .put("currentVersionName", BuildConfig.VERSION_NAME)
                    .put("latestVersionCode", release.optInt("versionCode"))
                    .put("latestVersionName", release.optString("versionName"))
                    .put("message", message)
                    .put("lastCheckedAt", preferences.getLong("lastCheckedAt", 0))
                    .put("snoozedUntil", preferences.getLong("snoozedUntil", 0))
                    .put("totalBytes", totalBytes)
                    .put("bytesDownloaded", bytesDownloaded)
                    .put("progressPercent", totalBytes > 0 ? (int) (bytesDownloaded * 100 / totalBytes) : 0);
        } catch (JSONException error) {
            // Only booleans, strings, ints and longs are put here, so no checked failure is
            // expected and it is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Asks for the latest release. With automatic downloads on, an update downloads at once on an
     * unmetered network and waits for one on a metered network.
     */
    void check() {
        start("checking", () -> {
            JSONObject latest;
            try {
                // A null body makes request send a GET for this app's id.
                latest = RemoteMallRepository.get(context).request("/app-updates/" + BuildConfig.APPLICATION_ID, null);
            } catch (IOException | JSONException error) {
                // start catches this and shows the message with its "The update check failed:"
                // prefix.
                throw new IOException("The update check failed: " + error.getMessage(), error);
            }
            // The release and lastCheckedAt are recorded even when no newer version exists.
            change(() -> {
                release = latest;
                preferences.edit().putLong("lastCheckedAt", System.currentTimeMillis()).apply();
            });
            // With a current version code of 12, a server answer of 12 ends as idle and 13 goes
            // on.
            if (latest.optInt("versionCode") <= BuildConfig.VERSION_CODE) {
                return "idle";
            }
            if (!enabled()) {
                return "available";
            }
            // The download runs inside the same worker task, so the status moves from checking to
            // downloading without a second start.
            return context.getSystemService(ConnectivityManager.class).isActiveNetworkMetered() ? "waiting_wifi" : download(latest);
        });
    }

    /** Downloads the release found by the last check on whatever network there is. */
    void manualDownload() {
        // Captured on the main thread when called, so a later check can't change which release
        // this download uses.
        JSONObject latest = release;
        start("downloading", () -> download(latest));
    }

    void setEnabled(boolean value) {
        preferences.edit().putBoolean("enabled", value).apply();
        if (value) {
            check();
        }
    }

    /** Hides the update for one day. */
    void snooze() {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, computed as a long. The value is only stored and
        // reported by snapshot. check and download don't read it.
        preferences.edit().putLong("snoozedUntil", System.currentTimeMillis() + 24L * 60 * 60 * 1000).apply();
        // No worker is involved, so listeners are told at once.
        changed();
    }

    /** Opens Android's package installer on the verified package; it asks the user to confirm. */
    void install(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".updates/update.apk"), PACKAGE_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private void start(String phase, Callable<String> work) {
        // A second request while busy is silently dropped, for example a download tap during a
        // check.
        if (busy) {
            return;
        }
        busy = true;
        status = phase;
        message = "";
        totalBytes = 0;
        bytesDownloaded = 0;
        // Listeners see the new phase before the worker begins.
        changed();
        worker.execute(() -> {
            String end;
            String failure = "";
            try {
                end = work.call();
            } catch (Exception error) {
                end = "error";
                failure = error.getMessage();
            }
            String next = end;
            String detail = failure;
            // busy clears on the main thread together with the final status, so a new start can
            // begin only after listeners have seen the end.
            change(() -> {
                busy = false;
                status = next;
                message = detail;
            });
        });
    }

    /** Runs on the worker: downloads the release's file, then checks it against its SHA-256. */
    private String download(JSONObject latest) throws Exception {
        // Reached from both check and manualDownload, so the status is set here as well as in
        // start.
        change(() -> status = "downloading");
        File file = file(context);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(latest.optString("url")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("the server answered " + connection.getResponseCode());
            }
            // Prefers the release's declared size. Content-Length is -1 when unknown, which keeps
            // progressPercent at 0 because totalBytes > 0 fails.
            long total = latest.optLong("size", connection.getContentLengthLong());
            // FileOutputStream truncates any earlier update.apk before writing.
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                // read returns -1 at the end of the stream, which stops the loop.
                for (int count; (count = input.read(buffer)) > 0; ) {
                    output.write(buffer, 0, count);
                    // Each chunk posts one update: a 1 MiB file read in full 16,384-byte chunks
                    // posts 64.
                    long progress = done += count;
                    change(() -> {
                        totalBytes = total;
                        bytesDownloaded = progress;
                    });
                }
            }
        } catch (IOException error) {
            // A partial file is removed, so canInstall can't offer it.
            file.delete();
            throw new IOException("The download failed: " + error.getMessage(), error);
        } finally {
            if (connection != null) {
                // Runs on both success and failure, once the body has been read or the error
                // thrown.
                connection.disconnect();
            }
        }
        change(() -> status = "verifying");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads the written file back through the digest and discards the bytes, so the hash
        // covers exactly what the installer will get.
        try (InputStream input = new DigestInputStream(new FileInputStream(file), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        // Signum 1 keeps the BigInteger positive, and %064x pads to 64 hex digits so leading zero
        // bytes survive. The comparison ignores case, so uppercase hex from the server matches. A
        // release with no sha256 gives an empty string, which never matches.
        if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(latest.optString("sha256"))) {
            file.delete();
            throw new IOException("The downloaded file does not match the release's SHA-256 checksum, so it was deleted.");
        }
        return "ready";
    }

    private void change(Runnable update) {
        // Posting to the main looper keeps every field write on one thread.
        main.post(() -> {
            update.run();
            changed();
        });
    }

    private void changed() {
        // Iterates over a copy, so a listener may add or remove listeners while they are being
        // notified.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    /** Serves the verified package to the installer at content://{application id}.updates/. */
    public static final class Files extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ignores the URI path and the mode, and always opens update.apk read-only. It throws
            // FileNotFoundException when no package is on disk.
            return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            return PACKAGE_TYPE;
        }

        /**
         * Read-only provider: query, insert, delete and update do nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }
}
