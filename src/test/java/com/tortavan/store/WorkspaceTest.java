/*
 * Drives MallActivity under Robolectric against the local test server, covering the first sync and
 * the offline screen, the updates dialog's lifecycle, the order-update inbox, device notifications
 * that reopen the alerts, the map launch and, without any server, the rules of LiveUpdateInbox.
 * Most tests change the server's JSON state through server.state() and press Refresh so the app
 * syncs again, and changeOnServer wraps that with a wait for the new unread notice. synced builds
 * the plain snapshot shape that inboxRules feeds to the inbox directly.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WorkspaceTest extends MallTestBase {
    /** Changes an order's status on the server, then syncs the workspace again. */
    void changeOnServer(View page, String id, String status) throws Exception {
        // The state object is the one the server answers GET /mall with, so this edit is what
        // Refresh fetches; the wait below ends only once an unread notice for that order shows.
        Ui.find(server.state().getJSONArray("orders"), id).put("status", status);
        click(page, "Refresh");
        idleUntil(() -> view(page, "● New · " + id) != null);
    }

    @Test public void startsAndSyncsWithTheMall() throws Exception {
        View page = workspace().getWindow().getDecorView();
        assertTrue(view(page, "IRich WorldWide") != null);
        assertTrue(view(page, "ORD-1001 · delivered · cod_due") != null);
        // With the server stopped, the second workspace's sync fails, so it must show the offline
        // message and its Retry button.
        server.close();
        View offline = workspace().getWindow().getDecorView();
        assertTrue(view(offline, "The mall server can't be reached") != null);
        assertTrue(view(offline, "Retry") != null);
    }

    @Test public void updatesOpenFromTheButtonAndCloseWithTheWorkspace() throws Exception {
        ActivityController<MallActivity> controller = Robolectric.buildActivity(MallActivity.class).setup();
        controller.get().getWindow().getDecorView().findViewWithTag("floating-app-updates").performClick();
        // Runs the work the click posted, so the dialog is open before dialog() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        MallDialog updates = dialog();
        assertTrue(view(content(updates), "Installed version") != null);
        // Taking the activity through to destroy must also dismiss the dialog it opened.
        controller.pause().stop().destroy();
        assertFalse(updates.isShowing());
    }

    @Test public void orderNoticesShowUnreadUntilTapped() throws Exception {
        View page = workspace().getWindow().getDecorView();
        assertTrue(view(page, "No order updates yet.") != null);
        changeOnServer(page, "ORD-1005", "packed");
        // The notice starts with the unread marker and the order id and ends with the text for the
        // packed status.
        assertTrue(view(page, "● New · ORD-1005").getText().toString().endsWith("The package is ready for an eligible local rider."));
        click(page, "● New · ORD-1005");
        // Tapping the notice opens that order, shown here by its id line and its address.
        assertTrue(view(page, "ORD-1005 ·") != null);
        assertTrue(view(page, "Talisay, Cebu 6045") != null);
        changeOnServer(page, "ORD-1004", "packed");
        click(page, "Mark all read");
        assertNull(view(page, "● New"));
        // ORD-1004 changed later, and its item must sit above the one for ORD-1005.
        assertTrue(view(page, "ORD-1004 · ").getTop() < view(page, "ORD-1005 · ").getTop());
    }

    @Test public void deviceNotificationOpensTheAlerts() throws Exception {
        MallActivity activity = workspace();
        View page = activity.getWindow().getDecorView();
        ((Switch) view(page, "Device notifications")).setChecked(true);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        changeOnServer(page, "ORD-1002", "dispatched");
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(27);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("showAlerts", false));
        // Starting a new activity with the notification's saved intent plays the part of the user
        // tapping it.
        MallActivity opened = Robolectric.buildActivity(MallActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView scroll = (ScrollView) view(opened.getWindow().getDecorView(), "Order alerts").getParent().getParent().getParent();
        // The alerts heading sits three parents below the ScrollView, and a scroll offset above
        // zero shows the activity scrolled down to it.
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test public void mapOpensOnTheSessionsLocation() throws Exception {
        MallActivity activity = workspace();
        click(activity.getWindow().getDecorView(), "Local service map");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The location id and name must come from the session in the server's data.
        assertEquals("loc-cebu", map.getStringExtra("locationId"));
        assertEquals("Cebu City Hub", map.getStringExtra("locationName"));
    }

    static JSONObject synced(String user, Object... orders) throws Exception {
        JSONArray list = new JSONArray();
        // Orders come as alternating id and status, so synced("ana", "A", "packed") gives one
        // order A that is packed; an odd count throws at orders[i + 1].
        for (int i = 0; i < orders.length; i += 2) list.put(Ui.obj("id", orders[i], "status", orders[i + 1]));
        // lastSyncedAt set and an empty connectionError mark the snapshot as a good sync.
        return Ui.obj("session", Ui.obj("username", user), "orders", list, "lastSyncedAt", 1L, "connectionError", "");
    }

    @Test public void inboxRules() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences("inbox-test", Context.MODE_PRIVATE);
        LiveUpdateInbox inbox = new LiveUpdateInbox(app, "http://mall", "shopping", preferences);
        // The first snapshot only records what the user has, so it leaves no notice.
        inbox.observe(synced("ana", "A", "placed"));
        assertEquals(0, inbox.visible(synced("ana", "A", "placed"), "").length());
        // A snapshot that carries a connectionError adds no notice, even with a changed status.
        inbox.observe(synced("ana", "A", "packed").put("connectionError", "offline"));
        assertEquals(0, inbox.visible(synced("ana", "A", "packed"), "").length());
        inbox.observe(synced("ana", "A", "packed"));
        inbox.observe(synced("ana", "A", "placed"));
        inbox.observe(synced("ana", "A", "packed"));
        assertEquals(2, inbox.visible(synced("ana", "A", "packed"), "").length());
        // Notices belong to the username, so another user sees none of ana's.
        assertEquals(0, inbox.visible(synced("ben", "A", "packed"), "").length());
        // After 120 more status changes, visible gives back 100 notices for ana.
        for (int i = 0; i < 120; i++) inbox.observe(synced("ana", "A", "step" + i));
        assertEquals(100, inbox.visible(synced("ana", "A", "x"), "").length());
    }
}
