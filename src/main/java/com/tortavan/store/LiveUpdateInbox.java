/*
 * Keeps a per-account inbox of order changes in SharedPreferences and posts one device
 * notification when new changes arrive. observe() hashes each order's relevant fields, compares
 * them with the hashes saved at the previous sync and appends a notice for each difference;
 * visible() and markRead() read and rewrite the same stored state. State is keyed by a digest of
 * endpoint, role and username, and moving to a different key cancels the posted notification. The
 * first successful observation for a key only records hashes, so orders that already exist raise
 * no notices.
 */
package com.tortavan.store;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveUpdateInbox {
  /**
   * Channel id created in the constructor and required by every notification that post() builds.
   */
  private static final String CHANNEL = "irich-orders";
  private final SharedPreferences preferences;
  private final Context context;
  private final String endpoint;
  private final String role;
  private String currentScope = "";
  /**
   * Volatile so warning(), which is not synchronized, sees text written inside the synchronized
   * methods.
   */
  private volatile String warning = "";

  LiveUpdateInbox(Context context, String endpoint) {
    // Defaults to the "shopping" role and a private preferences file.
    this(context, endpoint, "shopping", context.getSharedPreferences("mall-live-updates-027", Context.MODE_PRIVATE));
  }

  LiveUpdateInbox(
      Context context, String endpoint, String role, SharedPreferences preferences) {
    this.context = context.getApplicationContext();
    this.endpoint = endpoint;
    this.role = role;
    this.preferences = preferences;
    // Channel creation failure is caught; the inbox keeps working and only the warning is set.
    try {
      manager().createNotificationChannel(new NotificationChannel(
        CHANNEL, "Order and business updates", NotificationManager.IMPORTANCE_DEFAULT));
    } catch (RuntimeException error) {
      warning = "Device notifications are unavailable. Order updates remain in the app.";
    }
  }

  String warning() {
    return warning;
  }

  /**
   * Empty means no usable account: no session, no username, or a non-shopping role whose access is
   * not "approved". Otherwise the SHA-256 of endpoint, role and username joined by newlines, so
   * one username under another endpoint or role gets separate state.
   */
  private String scope(JSONObject data) {
    JSONObject session = data.optJSONObject("session");
    if (session == null || session.optString("username").isEmpty()
      || (!role.equals("shopping") && !session.optString("accessStatus").equals("approved"))) {
      return "";
    }
    return digest(endpoint + "\n" + role + "\n" + session.optString("username"));
  }

  synchronized void observe(JSONObject data) {
    String scope = scope(data);
    // Any change of account, including to the empty scope, cancels the shown notification before
    // anything else.
    if (!scope.equals(currentScope)) {
      cancelNotifications();
      currentScope = scope;
    }
    // Nothing is compared when there is no account, no completed sync (lastSyncedAt 0) or a
    // connection error.
    if (scope.isEmpty() || data.optLong("lastSyncedAt") == 0 || !data.optString("connectionError").isEmpty()) {
      return;
    }
    try {
      JSONObject state = load(scope);
      JSONObject previous = state.optJSONObject("seen");
      boolean initialized = state.optBoolean("initialized");
      if (previous == null) {
        previous = new JSONObject();
      }
      JSONArray inbox = state.optJSONArray("inbox");
      if (inbox == null) {
        inbox = new JSONArray();
      }
      JSONArray orders = data.optJSONArray("orders");
      JSONArray created = new JSONArray();
      // Without an orders array the method returns before saving, so the stored state, including
      // initialized, stays as it was.
      if (orders == null) {
        return;
      }
      JSONObject current = new JSONObject();
      // Only the last 1000 orders are examined; with 1200 orders, indices 200 to 1199.
      for (int i = Math.max(0, orders.length() - 1000); i < orders.length(); i++) {
        JSONObject order = orders.optJSONObject(i);
        if (order == null || order.optString("id").isEmpty()) {
          continue;
        }
        String id = order.optString("id");
        String print = fingerprint(order);
        current.put(id, print);
        // Before initialization orders are only recorded; afterwards an order absent from the
        // previous map compares against "" and so also raises a notice.
        if (initialized && !print.equals(previous.optString(id))) {
          // The notice id depends on scope, order id and fingerprint, so an order returning to a
          // state whose notice is still in the inbox adds nothing.
          String noticeId = digest(scope + "\n" + id + "\n" + print);
          boolean duplicate = false;
          for (int index = 0; index < inbox.length(); index++) {
            if (noticeId.equals(inbox.optJSONObject(index).optString("id"))) {
              duplicate = true;
              break;
            }
          }
          if (duplicate) {
            continue;
          }
          JSONObject notice = new JSONObject()
            .put("id", noticeId)
            .put("orderId", id)
            .put("locationId", order.optString("locationId"))
            .put("title", id)
            .put("body", description(order))
            .put("read", false)
            .put("at", System.currentTimeMillis());
          inbox.put(notice);
          created.put(notice);
        }
      }
      // Keeps the newest 100 notices; with 130 stored, entries 30 to 129 remain.
      JSONArray capped = new JSONArray();
      for (int i = Math.max(0, inbox.length() - 100); i < inbox.length(); i++) {
        capped.put(inbox.opt(i));
      }
      // "seen" is replaced wholesale, so orders missing from this sync are forgotten.
      JSONObject nextState = new JSONObject()
        .put("initialized", true)
        .put("seen", current)
        .put("inbox", capped);
      // commit() writes synchronously and reports success; on failure none of the new notices is
      // posted.
      if (!preferences.edit().putString("account:" + scope, nextState.toString()).commit()) {
        warning = "Your order data is current, but its local update notice could not be saved. Check device storage.";
        return;
      }
      warning = "";
      if (created.length() > 0) {
        // Only the last new notice is posted, as one notification.
        post(created.optJSONObject(created.length() - 1));
      }
    } catch (Exception error) {
      warning = "The local update inbox is unavailable. Refresh your orders to see current records.";
    }
  }

  /**
   * A shopper's fingerprint covers status alone; other roles also include COD, payout and
   * per-seller statuses, so those changes raise notices only for them.
   */
  private String fingerprint(JSONObject order) {
    StringBuilder state = new StringBuilder(order.optString("status"));
    if (!role.equals("shopping")) {
      state
        .append('|').append(order.optString("codStatus"))
        .append('|').append(order.optString("payoutStatus"));
      JSONArray payouts = order.optJSONArray("sellerTotals");
      if (payouts != null) {
        for (int index = 0; index < payouts.length(); index++) {
          JSONObject payout = payouts.optJSONObject(index);
          if (payout != null) {
            state.append('|').append(payout.optString("sellerId"))
              .append(':').append(payout.optString("status"))
              .append(':').append(payout.optString("payoutStatus"));
          }
        }
      }
    }
    return digest(state.toString());
  }

  /**
   * Checks run in priority order: cancelled first, then for non-shopping roles a paid payout and
   * the two COD stages, then the plain status text.
   */
  private String description(JSONObject order) {
    String status = order.optString("status");
    if (status.equals("cancelled")) {
      return "Order cancelled. Open the order to review its recorded history.";
    }
    if (!role.equals("shopping") && order.optString("payoutStatus").equals("paid")) {
      return "Seller payout recorded. Review the payment reference and order history.";
    }
    if (!role.equals("shopping") && order.optString("codStatus").equals("company")) {
      return "Company has acknowledged this order's COD collection.";
    }
    if (!role.equals("shopping") && order.optString("codStatus").equals("sorting")) {
      return "Sorting has acknowledged the rider's COD handover.";
    }
    switch (status) {
      case "placed":
        return "Order is with the sellers. Review preparation progress and the next step.";
      case "ready":
        return "Seller preparation is complete. Sorting can check the arriving items.";
      case "received":
        return "Sorting has received the order and is preparing the package.";
      case "packed":
        return "The package is ready for an eligible local rider.";
      case "dispatched":
        return "The order has been dispatched to its assigned delivery rider.";
      case "delivered":
        return "Delivery has been recorded. Open the order to review the confirmation.";
      default:
        return "The order record changed. Open it to review the next step.";
    }
  }

  /**
   * Returns stored notices last-added first, limited to orders present in the current data and,
   * when branchScope is non-empty, to that locationId.
   */
  synchronized JSONArray visible(JSONObject data, String branchScope) {
    JSONArray result = new JSONArray();
    String scope = scope(data);
    if (!scope.equals(currentScope)) {
      cancelNotifications();
      currentScope = scope;
    }
    if (scope.isEmpty()) {
      return result;
    }
    Set<String> available = new HashSet<>();
    JSONArray orders = data.optJSONArray("orders");
    if (orders != null) {
      for (int index = 0; index < orders.length(); index++) {
        JSONObject order = orders.optJSONObject(index);
        if (order != null && (branchScope.isEmpty() || branchScope.equals(order.optString("locationId")))) {
          available.add(order.optString("id"));
        }
      }
    }
    JSONArray inbox = load(scope).optJSONArray("inbox");
    if (inbox == null) {
      return result;
    }
    for (int index = inbox.length() - 1; index >= 0; index--) {
      JSONObject notice = inbox.optJSONObject(index);
      if (notice != null && available.contains(notice.optString("orderId"))) {
        result.put(notice);
      }
    }
    return result;
  }

  /**
   * "*" marks every notice read. Returns true when there is no inbox yet, false with no account or
   * when loading or saving fails.
   */
  synchronized boolean markRead(JSONObject data, String noticeId) {
    String scope = scope(data);
    if (scope.isEmpty()) {
      return false;
    }
    try {
      JSONObject state = load(scope);
      JSONArray inbox = state.optJSONArray("inbox");
      if (inbox == null) {
        return true;
      }
      for (int index = 0; index < inbox.length(); index++) {
        JSONObject notice = inbox.optJSONObject(index);
        if (notice != null && ("*".equals(noticeId) || noticeId.equals(notice.optString("id")))) {
          notice.put("read", true);
        }
      }
      boolean saved = preferences.edit().putString("account:" + scope, state.toString()).commit();
      if (!saved) {
        warning = "The update could not be marked read. Check device storage.";
      }
      return saved;
    } catch (Exception error) {
      return false;
    }
  }

  static String time(JSONObject notice) {
    // Month abbreviation, day and 12-hour time with no year, in the device's default time zone.
    return new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(new Date(notice.optLong("at")));
  }

  private JSONObject load(String scope) {
    try {
      // Corrupt stored text yields an empty state instead of an exception.
      return new JSONObject(preferences.getString("account:" + scope, "{}"));
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  boolean enabled() {
    try {
      // Needs both the stored switch (off by default) and the system allowing notifications; a
      // failure from the system counts as off.
      return preferences.getBoolean("enabled", false) && manager().areNotificationsEnabled();
    } catch (RuntimeException error) {
      return false;
    }
  }

  boolean setEnabled(boolean value) {
    boolean saved = preferences.edit().putBoolean("enabled", value).commit();
    if (!saved) {
      warning = "Notification preferences could not be saved.";
    }
    // Turning notifications off removes the shown one even when saving the switch failed.
    if (!value) {
      cancelNotifications();
    }
    return saved;
  }

  private NotificationManager manager() {
    return context.getSystemService(NotificationManager.class);
  }

  private void cancelNotifications() {
    try {
      // Uses the same id as post(), so this removes the single notification this class shows.
      manager().cancel(27);
    } catch (RuntimeException ignored) {}
  }

  private void post(JSONObject notice) {
    // Does nothing when disabled or, on API 33 and later, without POST_NOTIFICATIONS permission.
    if (!enabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
      return;
    }
    try {
      // CLEAR_TOP with SINGLE_TOP brings an existing activity forward instead of stacking a new
      // one; showAlerts marks the launch.
      Intent intent = new Intent(context, MallActivity.class)
        .putExtra("showAlerts", true)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pending = PendingIntent.getActivity(
        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Title and text are fixed and carry no order data; private visibility hides content on a
      // secure lock screen.
      Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("IRich WorldWide · Order update")
        .setContentText("Open your app to review the latest authorized order update.")
        .setContentIntent(pending)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .build();
      manager().notify(27, notification);
    } catch (RuntimeException error) {
      warning = "Device notification unavailable. The update is saved in your app inbox.";
    }
  }

  /**
   * Lowercase hex of SHA-256, 64 characters; masking with 255 makes negative bytes print as two
   * digits.
   */
  private static String digest(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
      return hex.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }
}
