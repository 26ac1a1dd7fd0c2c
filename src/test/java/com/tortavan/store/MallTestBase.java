package com.tortavan.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in server, points the app at it, and waits for the app's answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class MallTestBase {
    static {
        // The map's tile URL stays as written: https tiles come from the stand-in of the running test.
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    if (!"tile.openstreetmap.org".equals(url.getHost())) throw new IOException("No network here: " + url);
                    return new URL(System.getProperty("tiles.url") + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Another sandbox of this JVM set it first.
        }
    }

    MallServer server;
    Application app;

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MallServer(new File(System.getProperty("mall.data", "stubs/mall-data.json")));
        System.setProperty("tiles.url", server.url());
        app.getSharedPreferences("mall", Context.MODE_PRIVATE).edit().putString("apiBaseUrl", server.url()).commit();
    }

    @After public void stopServer() {
        server.close();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The workspace, started as the launcher starts it, after its first sync. */
    MallActivity workspace() throws InterruptedException {
        MallActivity activity = Robolectric.buildActivity(MallActivity.class).setup().get();
        idleUntil(() -> RemoteMallRepository.get(app).snapshot().optLong("lastSyncedAt") > 0
                || !RemoteMallRepository.get(app).snapshot().optString("connectionError").isEmpty());
        return activity;
    }

    /** The shown TextView (or Button) whose text starts with prefix, or null. */
    static TextView view(View root, String prefix) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = view(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String prefix) {
        view(root, prefix).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MallDialog dialog() {
        return (MallDialog) ShadowDialog.getLatestDialog();
    }

    static View content(MallDialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Presses Confirm (or a dialog's other positive button) and waits for the server's answer. */
    static void confirm(MallDialog dialog) throws InterruptedException {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
