/*
 * Keeps each activity's theme, Ui's shared palette and the system bar colours in step with the
 * system's night mode. An activity calls applyBeforeCreate before super.onCreate, so the theme is
 * set before the window is built, and calls applySystemBars once the window exists. The weak map
 * records the mode each activity was built in, and needsRecreate compares that record with the
 * current configuration.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import java.util.Map;
import java.util.WeakHashMap;

/** Follows the system's dark mode: the theme, Ui's palette and the system bars. */
final class AppAppearance {
    /** Whether each live activity was built dark. */
    private static final Map<Activity, Boolean> built = new WeakHashMap<>();

    private AppAppearance() {}

    static Context wrapBaseContext(Context base) {
        return base;
    }

    static boolean isDark(Context context) {
        // Masks uiMode down to its night bits, so both UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED count as light.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    static void applyBeforeCreate(Activity activity) {
        boolean dark = isDark(activity);
        activity.setTheme(dark ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
        Ui.applyPalette(dark);
        // The map's weak keys let a destroyed activity drop out without being removed by hand.
        built.put(activity, dark);
    }

    static void applySystemBars(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Ui.BG);
        window.setNavigationBarColor(Ui.BG);
        window.getDecorView().setSystemUiVisibility(isDark(activity)
                ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    static boolean needsRecreate(Activity activity) {
        Boolean dark = built.get(activity);
        // An activity that never went through applyBeforeCreate has no entry and gets false.
        return dark != null && dark != isDark(activity);
    }
}
