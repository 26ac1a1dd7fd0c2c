/*
 * Drives the app-update dialog end to end against the test server. Each test opens the workspace,
 * presses the floating updates button, and then steps the updater by pressing the dialog's
 * positive button. open() registers a listener that records each distinct status in order. press()
 * waits until the snapshot's busy flag clears, so assertions read a settled snapshot and the
 * dialog's texts. Between presses, the server's release entry is edited to serve a newer, older,
 * missing or changed file.
 */
package com.tortavan.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AppUpdateTest extends MallTestBase {
    MallActivity activity;
    MallDialog updates;
    /**
     * Status transitions seen by the listener, with consecutive repeats dropped, so a state
     * reported several times in a row appears once.
     */
    final List<String> statuses = new ArrayList<>();

    /** The App updates dialog, opened from the workspace's floating button. */
    void open() throws Exception {
        activity = workspace();
        activity.getWindow().getDecorView().findViewWithTag("floating-app-updates").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        updates = dialog();
        // The listener is registered only after the dialog is open, so the statuses list starts
        // empty and the first press is the first transition it sees.
        AppUpdater.get(app).addListener(() -> {
            String status = state().optString("status");
            if (statuses.isEmpty() || !status.equals(statuses.get(statuses.size() - 1))) statuses.add(status);
        });
    }

    JSONObject state() {
        return AppUpdater.get(app).snapshot();
    }

    Button primary() {
        return updates.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses the primary button and waits until the updater is idle again. */
    void press() throws Exception {
        primary().performClick();
        // Clicking only starts the work. Waiting for busy to clear lets the next assertion see the
        // final status rather than a transitional one.
        idleUntil(() -> !state().optBoolean("busy"));
    }

    String shown(String prefix) {
        return view(content(updates), prefix).getText().toString();
    }

    File update() {
        return new File(app.getFilesDir(), "update.apk");
    }

    void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test public void checksForAnUpdate() throws Exception {
        open();
        press();
        assertTrue(view(content(updates), "A new version is available") != null);
        assertEquals("Latest version: 0.3.0", shown("Latest version"));
        // Lowering the served release to version code 2 makes the next check report that no newer
        // version exists.
        server.state().getJSONObject("release").put("versionCode", 2).put("versionName", "0.2.0");
        click(content(updates), "Check for updates");
        idleUntil(() -> !state().optBoolean("busy"));
        assertTrue(view(content(updates), "Your app is up to date") != null);
        // The date part must read as a word, a day number and a comma, such as a month name
        // followed by the day.
        assertTrue(shown("Last checked").matches("Last checked \\w+ \\d+, .*"));
    }

    @Test public void downloadsAndVerifiesTheUpdate() throws Exception {
        open();
        press();
        assertEquals("Download · mobile data allowed", primary().getText().toString());
        press();
        // The first press runs the check (checking, available). The second runs the download,
        // which passes through verifying before ready.
        assertEquals(List.of("checking", "available", "downloading", "verifying", "ready"), statuses);
        assertEquals("Install now", primary().getText().toString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/update-0.3.0.apk").toPath()), Files.readAllBytes(update().toPath()));
    }

    @Test public void installHandsTheFileToTheInstaller() throws Exception {
        open();
        press();
        press();
        // The third press, now on Install now, starts the installer.
        primary().performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The intent carries a content URI rather than a file path. Reading it through the content
        // resolver must return exactly the downloaded bytes.
        try (InputStream input = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(update().toPath()), input.readAllBytes());
        }
    }

    @Test public void automaticDownloadsRunAtStartAndWaitForAnUnmeteredNetwork() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        // With automatic downloads enabled and Wi-Fi active, just opening the workspace downloads
        // the update to ready with no press.
        preferences.edit().putBoolean("enabled", true).commit();
        network(ConnectivityManager.TYPE_WIFI);
        open();
        idleUntil(() -> "ready".equals(state().optString("status")));
        // Switching to mobile data before re-enabling the switch makes the updater stop at
        // waiting_wifi. The primary button then offers mobile data instead.
        network(ConnectivityManager.TYPE_MOBILE);
        Switch automatic = (Switch) view(content(updates), "Automatic Wi-Fi downloads");
        automatic.setChecked(false);
        assertFalse(preferences.getBoolean("enabled", true));
        automatic.setChecked(true);
        idleUntil(() -> "waiting_wifi".equals(state().optString("status")));
        assertEquals("Use mobile data now", primary().getText().toString());
        assertTrue(preferences.getBoolean("enabled", false));
    }

    @Test public void laterHidesTheBannerForADay() throws Exception {
        open();
        press();
        View banner = view(activity.getWindow().getDecorView(), "View app update");
        assertTrue(banner.isShown());
        updates.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(updates.isShowing());
        assertFalse(banner.isShown());
        long day = state().getLong("snoozedUntil") - System.currentTimeMillis();
        // The snooze deadline must fall between 23 and 24 hours from now, which allows for the
        // time spent since Later was pressed.
        assertTrue(day > 23 * 3600_000L && day <= 24 * 3600_000L);
    }

    @Test public void failuresSayWhatFailed() throws Exception {
        open();
        // Pointing the release at a file the server lacks makes the check fail with a server
        // message that names that file.
        server.state().getJSONObject("release").put("file", "missing.apk");
        press();
        assertEquals("error", state().getString("status"));
        assertTrue(shown("The update check failed: The server failed: ").contains("missing.apk"));
        assertEquals("Try checking again", primary().getText().toString());
        // With the server closed, the retry fails with the unreachable message instead.
        server.close();
        press();
        assertTrue(shown("The update check failed: The mall server can't be reached") != null);
    }

    @Test public void aMismatchedFileIsDeletedAndReadyNeedsTheFile() throws Exception {
        File release = File.createTempFile("release", ".apk");
        Files.write(release.toPath(), new byte[] {1, 2, 3});
        server.state().getJSONObject("release").put("file", release.getAbsolutePath());
        open();
        press();
        // The checksum was taken at check time from the three-byte file. Changing the last byte
        // before the download makes the downloaded file mismatch it.
        Files.write(release.toPath(), new byte[] {1, 2, 4});
        press();
        assertEquals("The downloaded file does not match the release's SHA-256 checksum, so it was deleted.", state().getString("message"));
        assertFalse(update().exists());
        // A fresh check picks up the new checksum, and the next press downloads a matching file.
        press();
        press();
        assertEquals("Install now", primary().getText().toString());
        update().delete();
        // Ready depends on the file still existing. Once it is deleted, canInstall is false and
        // the dialog shows a disabled checking button.
        assertFalse(state().getBoolean("canInstall"));
        activity.getWindow().getDecorView().findViewWithTag("floating-app-updates").performClick();
        assertEquals("Checking download…", primary().getText().toString());
        assertFalse(primary().isEnabled());
    }
}
