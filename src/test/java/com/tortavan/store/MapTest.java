/*
 * Exercises the map screen against the test server, whose tiles arrive through the https handler
 * installed in the base class. map() syncs the repository first and then builds MapActivity from
 * the given extras; location() adds a location id and name. Tests read the centre from the visible
 * "Center:" label and find the tile view by its content description. draw() forces tile fetches
 * and waits on the view's private pending set. The server's counters and the files under
 * filesDir/maps show how many tiles were fetched, revalidated and stored.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends MallTestBase {
    /** The map as the workspace opens it, after the app's first sync. */
    ActivityController<MapActivity> map(Intent extras) throws Exception {
        // Syncing and waiting for lastSyncedAt means the activity starts with the repository
        // already holding the server's data.
        RemoteMallRepository.get(app).sync(() -> {});
        idleUntil(() -> RemoteMallRepository.get(app).snapshot().optLong("lastSyncedAt") > 0);
        return Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtras(extras)).setup();
    }

    ActivityController<MapActivity> location(String id) throws Exception {
        return map(new Intent().putExtra("locationId", id).putExtra("locationName", "Cebu City Hub"));
    }

    static String center(Activity activity) {
        return view(activity.getWindow().getDecorView(), "Center:").getText().toString();
    }

    static View tiles(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches the content description by substring, ignoring case, and the
        // first match is taken as the tile view.
        activity.getWindow().getDecorView().findViewsWithText(found, "Map centered", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Draws the map as the screen would, which fetches the visible tiles, and waits for them. */
    static void draw(Activity activity, String status) throws Exception {
        View map = tiles(activity);
        // Reflection reads the view's private pending set, so renaming that field breaks every
        // test that draws.
        Field field = map.getClass().getDeclaredField("pending");
        field.setAccessible(true);
        Set<?> pending = (Set<?>) field.get(map);
        // Drawing into an offscreen bitmap of the view's size makes the view request the tiles it
        // covers.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // Requiring both an empty pending set and the status text keeps the wait from ending while
        // fetches are still running.
        idleUntil(() -> pending.isEmpty() && view(activity.getWindow().getDecorView(), status) != null);
    }

    int cached(String ending) {
        File[] files = new File(app.getFilesDir(), "maps").listFiles((folder, name) -> name.endsWith(ending));
        // listFiles returns null when the maps folder does not exist yet, which counts as zero.
        return files == null ? 0 : files.length;
    }

    @Test public void opensOnTheLocationAndFetchesItsTiles() throws Exception {
        MapActivity activity = location("loc-cebu").get();
        assertEquals("Center: 10.315700, 123.885400 · Zoom 14", center(activity));
        draw(activity, "OpenStreetMap · Online");
        assertTrue(server.tileRequests.get() > 0);
        // Each fetched tile leaves one .png and one .properties file, so both counts equal the
        // request count.
        assertEquals(server.tileRequests.get(), cached(".png"));
        assertEquals(server.tileRequests.get(), cached(".properties"));
        // loc-new opens at the asserted coordinates at zoom 6, a wider view than zoom 14 for
        // loc-cebu.
        assertEquals("Center: 12.879700, 121.774000 · Zoom 6", center(location("loc-new").get()));
    }

    @Test public void tileCacheFollowsTheServersHeaders() throws Exception {
        // max-age=0 makes the first batch stale at once. The second activity therefore revalidates
        // each tile, and the server answers not modified for as many tiles as were first fetched.
        server.tileCacheControl = "max-age=0";
        draw(location("loc-cebu").get(), "OpenStreetMap · Online");
        int tiles = server.tileRequests.get();
        server.tileCacheControl = "max-age=3600";
        draw(location("loc-cebu").get(), "OpenStreetMap · Online");
        assertEquals(tiles, server.tilesNotModified.get());
        // Those 304 responses carried max-age=3600, so a third activity draws entirely from cache
        // and requests stay at twice the first count. "Center:" serves as the awaited text because
        // it is already shown.
        MapActivity fresh = location("loc-cebu").get();
        draw(fresh, "Center:");
        assertEquals(2 * tiles, server.tileRequests.get());
        // With no-store, zooming in fetches new tiles that are not saved, so the .png count stays
        // at the first batch.
        server.tileCacheControl = "no-store";
        click(fresh.getWindow().getDecorView(), "+");
        draw(fresh, "OpenStreetMap · Online");
        assertTrue(server.tileRequests.get() > 2 * tiles);
        assertEquals(tiles, cached(".png"));
    }

    @Test public void dragsZoomsRecentresAndRetries() throws Exception {
        MapActivity activity = location("loc-cebu").get();
        View root = activity.getWindow().getDecorView(), map = tiles(activity);
        long now = SystemClock.uptimeMillis();
        // A 40-pixel drag to the left moves the centre 0.003433 degrees east, which equals 40 ×
        // 360 / (256 × 2^14) at zoom 14.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 100, 0));
        assertEquals("Center: 10.315700, 123.888833 · Zoom 14", center(activity));
        // Five zoom-ins from 14 stop at 17, so the zoom is capped there. The following zoom-out
        // gives 16.
        for (int i = 0; i < 5; i++) click(root, "+");
        assertTrue(center(activity).endsWith("Zoom 17"));
        click(root, "−");
        // Area recentres on the location but keeps the current zoom of 16.
        click(root, "Area");
        assertEquals("Center: 10.315700, 123.885400 · Zoom 16", center(activity));
        server.close();
        // With the server closed, tile fetches fail and the unavailable status shows.
        draw(activity, "Map tiles unavailable");
        // The new server has a new URL, so tiles.url is reset; the base-class handler reads that
        // property on each connection. Replacing the field also lets stopServer close the new
        // server.
        server = new MallServer(new File("stubs/mall-data.json"));
        System.setProperty("tiles.url", server.url());
        click(root, "Retry");
        draw(activity, "OpenStreetMap · Online");
    }

    @Test public void goesToTypedCoordinatesOnlyWhenValid() throws Exception {
        MapActivity activity = location("loc-cebu").get();
        View root = activity.getWindow().getDecorView();
        EditText latitude = (EditText) view(root, "10.3157"), longitude = (EditText) view(root, "123.8854");
        latitude.setText("14.5995");
        longitude.setText("120.9842");
        click(root, "Go");
        assertEquals("Center: 14.599500, 120.984200 · Zoom 14", center(activity));
        // "north" is not a number and 95 is beyond the ±90 latitude range. Both open a warning
        // dialog and leave the centre where Go last put it.
        for (String typed : new String[] {"north", "95"}) {
            latitude.setText(typed);
            click(root, "Go");
            assertTrue(dialog().isShowing());
            assertTrue(view(content(dialog()), "Check coordinates") != null);
            dialog().dismiss();
            assertEquals("Center: 14.599500, 120.984200 · Zoom 14", center(activity));
        }
    }

    @Test public void savesTheChosenPin() throws Exception {
        // In pick mode, Save pin finishes with RESULT_OK and returns the pin's coordinates as
        // extras.
        MapActivity activity = map(new Intent().putExtra("pick", true).putExtra("latitude", 10.0).putExtra("longitude", 124.0)).get();
        click(activity.getWindow().getDecorView(), "Save pin");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(10.0, shadowOf(activity).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(124.0, shadowOf(activity).getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test public void centresOnTheDestination() throws Exception {
        MapActivity activity = map(new Intent().putExtra("locationId", "loc-cebu")
                .putExtra("destinationLatitude", 10.25).putExtra("destinationLongitude", 123.95)).get();
        // The destination extras take precedence over the location's own centre, while the zoom
        // stays 14.
        assertEquals("Center: 10.250000, 123.950000 · Zoom 14", center(activity));
    }

    @Test public void rotationKeepsTheMapAndDarkModeWaitsForTyping() throws Exception {
        ActivityController<MapActivity> controller = location("loc-cebu");
        View root = controller.get().getWindow().getDecorView();
        click(root, "+");
        ((EditText) view(root, "10.3157")).setText("11.5");
        root.findViewWithTag("floating-app-updates").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate simulates rotation. The zoom of 15 from one "+", the typed latitude and the
        // open updates dialog must all survive it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MapActivity rotated = controller.get();
        assertEquals("Center: 10.315700, 123.885400 · Zoom 15", center(rotated));
        assertTrue(view(rotated.getWindow().getDecorView(), "11.5") != null);
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        controller.windowFocusChanged(true);
        // With focus on the typed field, the night-mode change must not finish the activity, so
        // unsaved typing is kept.
        shadowOf(rotated).setCurrentFocus(view(rotated.getWindow().getDecorView(), "11.5"));
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rotated.isFinishing());
        shadowOf(rotated).setCurrentFocus(null);
        // Once focus is cleared, pressing Go lets the deferred restart happen: the old instance is
        // destroyed and the new one is dark.
        click(rotated.getWindow().getDecorView(), "Go");
        assertTrue(rotated.isDestroyed());
        assertTrue(AppAppearance.isDark(controller.get()));
    }

    @Test public void copyrightLinkOpensABrowserOrShowsTheAddress() throws Exception {
        MapActivity activity = location("loc-cebu").get();
        click(activity.getWindow().getDecorView(), "© OpenStreetMap");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.openstreetmap.org/copyright", browser.getDataString());
        // checkActivities(true) makes startActivity fail when nothing resolves the intent. The
        // screen then falls back to a toast that shows the address.
        shadowOf(app).checkActivities(true);
        click(activity.getWindow().getDecorView(), "© OpenStreetMap");
        assertEquals("https://www.openstreetmap.org/copyright", ShadowToast.getTextOfLatestToast());
    }

    @Test public void appUpdatesInstallWaitsForTheWorkspace() throws Exception {
        AppUpdater updater = AppUpdater.get(app);
        updater.check();
        idleUntil(() -> "available".equals(updater.snapshot().optString("status")));
        // The update is made installable before the map opens, so the map's dialog starts at
        // Install now.
        updater.manualDownload();
        idleUntil(() -> updater.snapshot().optBoolean("canInstall"));
        MapActivity activity = location("loc-cebu").get();
        activity.getWindow().getDecorView().findViewWithTag("floating-app-updates").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MallDialog updates = dialog();
        assertEquals("Install now", updates.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        updates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // From the map, installing is refused with a message and no installer intent is started.
        assertTrue(view(content(dialog()), "Finish using the map first") != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
