/*
 * Builds and drives two in-app update surfaces: a banner card placed into a caller's layout, and a
 * modal dialog. Both are painted from one JSON state snapshot that comes from Callbacks. User
 * actions such as check, download, the automatic toggle, snooze and install go out through
 * Callbacks and are followed by refresh(), which reads the snapshot again. The public constructor
 * also subscribes refresh to AppUpdater, so state changes repaint whatever is visible. The status
 * string in the snapshot picks every title, message, button label and progress display through
 * small static helpers, and usable() stops all drawing and sending after release() or once the
 * activity is finishing or destroyed.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdateUi {
    private final Activity activity;
    private AppUpdater updater;
    private final Callbacks callbacks;
    /**
     * Kept in a field so that release() can pass removeListener the same Runnable instance that
     * the constructor registered; a fresh method reference need not compare equal to it.
     */
    private final Runnable listener = this::refresh;
    private LinearLayout banner;
    private TextView bannerTitle, bannerMessage, bannerProgress;
    /**
     * Set while the latest dialog is being built or shown, and cleared by its dismiss listener or
     * by release(); show() uses it to reuse a dialog that is already on screen.
     */
    private MallDialog dialog;
    /**
     * These views are created only by show(), and refresh() touches them only after confirming
     * that the dialog is showing.
     */
    private TextView latestVersion, statusTitle, statusMessage, downloadProgress, lastChecked;
    private Switch automatic;
    private Button check;
    private ProgressBar progress;
    private ProgressBar bannerBar;
    /**
     * Raised around the programmatic setChecked in refresh(), so the switch listener does not echo
     * the value it just read back into callbacks.automatic.
     */
    private boolean changingControls;
    /**
     * Set by release() and never reset, so usable() stays false for good.
     */
    private boolean released;

    /**
     * snapshot() supplies the state read by every render; the other methods carry user actions out
     * of the views.
     */
    interface Callbacks {
        JSONObject snapshot();

        void check();

        void download();

        void automatic(boolean value);

        void later();

        void install();
    }

    /**
     * Leaves updater null, so this instance repaints only when refresh() is called, and release()
     * has nothing to unregister.
     */
    AppUpdateUi(Activity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    /**
     * Subscribes refresh to the AppUpdater returned by AppUpdater.get; release() or onDestroy()
     * removes that subscription.
     */
    public AppUpdateUi(Activity activity, Runnable requestInstall) {
        this(activity, callbacks(activity, requestInstall));
        updater = AppUpdater.get(activity);
        updater.addListener(listener);
    }

    /** Bridges the update UI to the shared AppUpdater. */
    private static Callbacks callbacks(Activity activity, Runnable requestInstall) {
        // download maps to manualDownload, while install bypasses AppUpdater and runs the caller's
        // requestInstall.
        AppUpdater core = AppUpdater.get(activity);
        return new Callbacks() {
            @Override public JSONObject snapshot() { return core.snapshot(); }
            @Override public void check() { core.check(); }
            @Override public void download() { core.manualDownload(); }
            @Override public void automatic(boolean value) { core.setEnabled(value); }
            @Override public void later() { core.snooze(); }
            @Override public void install() { requestInstall.run(); }
        };
    }

    /**
     * Guards every entry point so that views are not created or changed for a dead activity or
     * after release().
     */
    private boolean usable() { return !released && !activity.isFinishing() && !activity.isDestroyed(); }
    private String appName() { return activity.getString(R.string.app_name); }

    /**
     * Keeps references to the banner views; the closing updateBanner call sets the initial
     * visibility, which is GONE unless there is an update or an error to show.
     */
    public void renderBanner(LinearLayout content) {
        if (!usable()) return;
        banner = Ui.card(content);
        bannerTitle = Ui.text(banner, "", 17, Ui.ACCENT, true);
        Ui.gap(banner, 7);
        bannerMessage = Ui.text(banner, "", 14, Ui.MUTED, false);
        bannerBar = bar(banner);
        bannerProgress = Ui.text(banner, "", 12, Ui.MUTED, false);
        Ui.button(banner, "View app update", false, this::show);
        updateBanner(callbacks.snapshot());
    }

    /** Opens the update dialog, or refreshes it when it is already showing. */
    public MallDialog show() {
        // Returns null when the activity can no longer host a dialog; a second call while the
        // dialog is open only repaints it.
        if (!usable()) return null;
        if (dialog != null && dialog.isShowing()) { refresh(); return dialog; }
        LinearLayout panel = OpsForm.body(activity);
        Ui.text(panel, appName(), 20, Ui.ACCENT, true);
        Ui.gap(panel, 12);
        // The installed version is read once, when the dialog is built, and falls back to the
        // compiled version name; refresh() never rewrites this line.
        Ui.line(panel, "Installed version", callbacks.snapshot().optString("currentVersionName", BuildConfig.VERSION_NAME));
        latestVersion = Ui.text(panel, "", 14, Ui.MUTED, false);
        Ui.gap(panel, 16);
        statusTitle = Ui.text(panel, "", 18, Ui.INK, true);
        Ui.gap(panel, 8);
        statusMessage = Ui.text(panel, "", 14, Ui.MUTED, false);
        // A polite live region lets accessibility services announce status text that refresh()
        // changes, without interrupting current speech.
        statusMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progress = bar(panel);
        downloadProgress = Ui.text(panel, "", 13, Ui.MUTED, false);
        Ui.gap(panel, 18);
        automatic = new Switch(activity);
        automatic.setText("Automatic Wi-Fi downloads");
        Ui.type(automatic, 15, Ui.INK, true);
        automatic.setMinHeight(Ui.dp(activity, 56));
        automatic.setSwitchPadding(Ui.dp(activity, 14));
        panel.addView(automatic, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Ui.text(panel, "When enabled, this app checks for newer releases and downloads them on an unmetered connection. Opening this screen does not install anything.", 13, Ui.MUTED, false);
        // Programmatic changes flagged by changingControls are ignored; a user toggle forwards the
        // new value and then repaints from the resulting snapshot.
        automatic.setOnCheckedChangeListener((ignored, checked) -> {
            if (!usable() || changingControls) return;
            callbacks.automatic(checked);
            refresh();
        });
        check = Ui.button(panel, "Check for updates", false, () -> { if (usable()) { callbacks.check(); refresh(); } });
        lastChecked = Ui.text(panel, "", 12, Ui.MUTED, false);
        Ui.gap(panel, 16);
        Ui.text(panel, "Updates come from www.updates.example for " + appName() + " only. A manual download can use mobile data. Android asks you to confirm installation and may ask you to allow installs from this app. Finish your current business form before installing.", 13, Ui.MUTED, false);
        // Both buttons start with null listeners; the real handlers are attached through getButton
        // in the show listener.
        MallDialog next = new MallDialog.Builder(activity)
                .setTitle("App updates")
                .setView(panel)
                .setCanceledOnTouchOutside(false)
                .setNegativeButton("Later", null)
                .setPositiveButton("Check for updates", null)
                .create();
        // Assigned before show(), so the refresh inside the show listener finds this dialog as the
        // current one.
        dialog = next;
        next.setOnShowListener(ignored -> {
            next.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignore -> performPrimary());
            next.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(ignore -> {
                if (!usable()) return;
                // Snoozes only when an update is pending; with nothing pending the button reads
                // Close and simply dismisses the dialog.
                if (hasUpdate(callbacks.snapshot())) callbacks.later();
                next.dismiss();
                // Once the dialog is dismissed, refresh repaints only the banner, which
                // updateBanner hides while snoozedUntil lies in the future.
                refresh();
            });
            // The first paint of the dialog controls happens here, because the buttons exist only
            // after the dialog is shown.
            refresh();
        });
        // Clears the field only if it still points at this dialog, so a late dismiss of an older
        // dialog cannot drop a newer one.
        next.setOnDismissListener(ignored -> { if (dialog == next) dialog = null; });
        next.show();
        return next;
    }

    private void performPrimary() {
        if (!usable()) return;
        JSONObject state = callbacks.snapshot();
        // These guards match the enabled rules in refresh(), so a click that lands between a state
        // change and the next refresh still does nothing while unsupported, busy or ready without
        // a file to install.
        if (!state.optBoolean("supported") || state.optBoolean("busy") || busyPhase(state)
                || ("ready".equals(state.optString("status")) && !ready(state))) return;
        // Order matters: an installable ready state installs, available or waiting_wifi downloads
        // (so waiting_wifi starts on mobile data, as its label says), and any other status, such
        // as idle or error, checks again.
        if (ready(state)) { callbacks.install(); return; }
        if (downloadable(state)) callbacks.download();
        else callbacks.check();
        refresh();
    }

    /** Applies one state snapshot to the visible banner and dialog. */
    public void refresh() {
        // The banner is updated even when the dialog is closed; the dialog controls are filled
        // only while it is showing.
        if (!usable()) return;
        JSONObject state = callbacks.snapshot();
        updateBanner(state);
        if (dialog == null || !dialog.isShowing()) return;
        String version = state.optString("latestVersionName");
        // A missing latestVersionName reads as empty through optString, which picks the fallback
        // sentence.
        latestVersion.setText(version.isEmpty()
                ? "Latest version: check www.updates.example for updates."
                : "Latest version: " + version);
        statusTitle.setText(title(state));
        statusMessage.setText(message(state));
        statusMessage.setTextColor("error".equals(state.optString("status")) ? Ui.ERROR : Ui.MUTED);
        updateProgress(progress, downloadProgress, state);
        // The flag stays raised across setChecked, so the listener fired by a changed value
        // returns early.
        changingControls = true;
        automatic.setChecked(state.optBoolean("enabled"));
        automatic.setEnabled(state.optBoolean("supported"));
        changingControls = false;
        // busy combines the snapshot's own busy flag with a checking, downloading or verifying
        // status.
        boolean busy = state.optBoolean("busy") || busyPhase(state);
        // The extra check button appears only when an update is known and the status is not error;
        // in the other states the primary button already falls back to checking.
        check.setVisibility(hasUpdate(state) && !"error".equals(state.optString("status"))
                ? View.VISIBLE : View.GONE);
        check.setEnabled(state.optBoolean("supported") && !busy);
        Button primary = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (primary != null) {
            primary.setText(primaryLabel(state));
            // Disabled while unsupported, while busy, or while the status is ready but canInstall
            // is false.
            boolean available = state.optBoolean("supported") && !busy
                    && !("ready".equals(state.optString("status")) && !ready(state));
            primary.setEnabled(available);
        }
        Button later = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (later != null) later.setText(hasUpdate(state) ? "Later" : "Close");
        // A zero or missing lastCheckedAt means that no check has finished; otherwise the time is
        // formatted in English with the device's default time zone.
        long checkedAt = state.optLong("lastCheckedAt");
        lastChecked.setText(checkedAt > 0L
                ? "Last checked " + new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(new Date(checkedAt))
                : "No completed update check yet.");
    }

    private void updateBanner(JSONObject state) {
        // Does nothing until renderBanner has run, or after release() clears banner.
        if (banner == null) return;
        // A missing snoozedUntil reads as 0, which is never in the future, so it never hides the
        // banner.
        boolean visible = state.optBoolean("supported")
                && state.optLong("snoozedUntil") <= System.currentTimeMillis()
                && (hasUpdate(state) || "error".equals(state.optString("status")));
        banner.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        bannerTitle.setText(appName() + " · " + title(state));
        // In the installable ready state the banner shows its own install wording instead of
        // message(state).
        bannerMessage.setText(ready(state)
                ? "Install when you have finished your current work. Your app stays available until you choose to install."
                : message(state));
        updateProgress(bannerBar, bannerProgress, state);
    }

    /**
     * Creates a horizontal bar on a 0 to 100 scale, 8dp tall with vertical margins, and appends it
     * to parent.
     */
    private static ProgressBar bar(LinearLayout parent) {
        ProgressBar value = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        value.setMax(100);
        value.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(parent.getContext(), 8));
        layout.topMargin = Ui.dp(parent.getContext(), 12); layout.bottomMargin = Ui.dp(parent.getContext(), 8);
        parent.addView(value, layout); return value;
    }
    private static void updateProgress(ProgressBar value, TextView label, JSONObject state) {
        // The bar and label appear only during checking, downloading or verifying.
        String status = state.optString("status"); boolean active = busyPhase(state);
        value.setVisibility(active ? View.VISIBLE : View.GONE); label.setVisibility(active ? View.VISIBLE : View.GONE);
        long total = state.optLong("totalBytes"), done = Math.max(0, state.optLong("bytesDownloaded"));
        // The bar is determinate only while downloading with a positive totalBytes; checking and
        // verifying always spin.
        value.setIndeterminate(!"downloading".equals(status) || total <= 0);
        // The percent comes from progressPercent clamped to 0 to 100; it is not computed from the
        // byte counts.
        int percent = Math.max(0, Math.min(100, state.optInt("progressPercent"))); value.setProgress(percent);
        // For example, downloading at progressPercent 40 with 2097152 of 5242880 bytes gives "40%
        // · 2.0 MB of 5.0 MB"; without a total the label reads "Preparing the download…".
        String text = "checking".equals(status) ? "Checking www.updates.example…"
                : "verifying".equals(status) ? "Checking the downloaded app before installation…"
                : total > 0 ? percent + "% · " + bytes(done) + " of " + bytes(total) : "Preparing the download…";
        label.setText(text); value.setContentDescription(text);
    }
    /**
     * Values below 1048576 are divided by 1024 and printed as whole KB, so 1536 gives "2 KB" after
     * %.0f rounds 1.5 half-up; larger values print one decimal of MB, so 1572864 gives "1.5 MB".
     */
    static String bytes(long value) {
        double size = value / (value >= 1048576 ? 1024.0 * 1024.0 : 1024.0);
        return String.format(Locale.ENGLISH, value >= 1048576 ? "%.1f MB" : "%.0f KB", size);
    }
    /**
     * A ready status without canInstall is treated everywhere as still checking the download.
     */
    private static boolean ready(JSONObject state) { return "ready".equals(state.optString("status")) && state.optBoolean("canInstall"); }
    private static boolean downloadable(JSONObject state) { String status = state.optString("status"); return "available".equals(status) || "waiting_wifi".equals(status); }
    private static boolean busyPhase(JSONObject state) { String s = state.optString("status"); return "checking".equals(s) || "downloading".equals(s) || "verifying".equals(s); }
    /**
     * True for a higher latest version code, or for any status from available through ready, so a
     * pending download counts even when the version codes are missing and read as 0.
     */
    private static boolean hasUpdate(JSONObject state) {
        return state.optLong("latestVersionCode") > state.optLong("currentVersionCode") || downloadable(state)
                || "downloading".equals(state.optString("status")) || "verifying".equals(state.optString("status"))
                || "ready".equals(state.optString("status"));
    }
    private static String primaryLabel(JSONObject state) {
        // Unsupported is tested before status, so it overrides every other label.
        if (!state.optBoolean("supported")) return "Release app required";
        if (ready(state)) return "Install now";
        switch (state.optString("status")) {
            case "downloading": return "Downloading…";
            case "verifying": return "Checking download…";
            // Reached only when the status is ready but canInstall is false, because the
            // installable case returned above.
            case "ready": return "Checking download…";
            case "waiting_wifi": return "Use mobile data now";
            case "available": return "Download · mobile data allowed";
            case "checking": return "Checking…";
            case "error": return "Try checking again";
            default: return "Check for updates";
        }
    }
    private static String title(JSONObject state) {
        if (!state.optBoolean("supported")) return "Use a signed release app";
        switch (state.optString("status")) {
            case "downloading": return "Downloading your update";
            case "verifying": return "Checking your download";
            case "ready": return ready(state) ? "Ready when you are" : "Checking your download";
            case "available": return "A new version is available";
            case "waiting_wifi": return "Ready to download on Wi-Fi";
            case "error": return "The update needs another try";
            case "checking": return "Checking for a newer version";
            // The default covers idle or unknown statuses; lastCheckedAt separates "up to date"
            // from never checked.
            default: return state.optLong("lastCheckedAt") > 0 ? "Your app is up to date" : "Check for your next update";
        }
    }
    private static String message(JSONObject state) {
        if (!state.optBoolean("supported"))
            return "In-app updates are available in the signed apps. Install the matching signed app from www.updates.example to use this feature.";
        // A non-empty message in the snapshot replaces the status wording, except when the build
        // is unsupported.
        String detail = state.optString("message");
        if (!detail.isEmpty()) return detail;
        switch (state.optString("status")) {
            case "downloading": return "You can keep working while this file downloads. Installation starts only when you choose it.";
            case "verifying": return "Wait while the app file is checked. Installation is not available until that check succeeds.";
            case "ready": return "Your download is ready. Choose Install now when your current work is finished, or Later.";
            case "waiting_wifi": return "Connect to an unmetered network, or choose Use mobile data now. Your current app is ready to use.";
            case "error": return "Check your connection and available storage, then try checking again. Your installed app is still available.";
            default: return "Updates are checked for this app only. You decide when to install.";
        }
    }
    /** Stops listening for updates and dismisses the dialog. */
    public void release() {
        // Repeat calls are harmless because updater and dialog are already null; clearing banner
        // also makes updateBanner return at once.
        released = true;
        if (updater != null) {
            updater.removeListener(listener);
            updater = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        banner = null;
    }

    /** Same as release(). */
    public void onDestroy() { release(); }
}
