/*
 * Holds the app's colours as mutable statics and builds every shared view in code. applyPalette
 * rewrites the colours, and each builder reads them at the moment it is called. Views built before
 * a palette change therefore keep the old colours until they are built again. The builders add
 * each new view to the parent they are given and return it for further changes.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's palette and the small view builders that every screen shares. */
final class Ui {
    /**
     * Non-final ARGB ints so applyPalette can switch them between light and dark.
     */
    static int BG, INK, MUTED, ERROR, ACCENT, IMAGE_SURFACE, LINE, RIPPLE, SOFT_BLUE;

    static {
        // Starts with the light palette, so the colours hold values before any activity applies
        // its mode.
        applyPalette(false);
    }

    private Ui() {}

    /**
     * Light or dark colours. SOFT_BLUE stays light in both, as the map's buttons draw a fixed blue
     * on it; a primary button's text is BG on ACCENT.
     */
    static void applyPalette(boolean dark) {
        BG = dark ? 0xFF141218 : 0xFFFFFBFE;
        INK = dark ? 0xFFECE6F0 : 0xFF1D1B20;
        MUTED = dark ? 0xFFB9B2BF : 0xFF5A5560;
        ERROR = dark ? 0xFFFFB4AB : 0xFFB3261E;
        ACCENT = dark ? 0xFFF0A6D4 : 0xFF86175F;
        IMAGE_SURFACE = dark ? 0xFF2B2930 : 0xFFEFE9F2;
        LINE = dark ? 0xFF625D68 : 0xFFB9B2BF;
        // Alpha 0x33 is 51/255, about 20% of ACCENT.
        RIPPLE = dark ? 0x33F0A6D4 : 0x3386175F;
        SOFT_BLUE = 0xFFEEF4FD;
    }

    static int dp(Context context, float value) {
        // At a density of 2.625, 16dp becomes round(42.0) = 42 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable bg(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    static GradientDrawable inputBackground(Context context) {
        GradientDrawable drawable = bg(context, BG, 12);
        // The outline of a text field or secondary button: BG fill, a 1dp LINE stroke, 12dp
        // corners.
        drawable.setStroke(dp(context, 1), LINE);
        return drawable;
    }

    static void type(TextView view, int sp, int color, boolean bold) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    static TextView text(LinearLayout parent, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        type(view, sp, color, bold);
        parent.addView(view);
        return view;
    }

    static void gap(LinearLayout parent, int dp) {
        // A blank view 1 px wide that only adds height.
        parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(1, dp(parent.getContext(), dp)));
    }

    static LinearLayout card(LinearLayout parent) {
        Context context = parent.getContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        card.setBackground(bg(context, IMAGE_SURFACE, 16));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(context, 12);
        parent.addView(card, layout);
        return card;
    }

    /** A primary button is filled with ACCENT; a disabled one shows its text in MUTED. */
    static Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
        Context context = parent.getContext();
        Button view = new Button(context);
        view.setText(text);
        view.setAllCaps(false);
        type(view, 15, INK, true);
        view.setTextColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, {}}, new int[] {MUTED, primary ? BG : INK}));
        view.setMinHeight(dp(context, 48));
        view.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        // With a null mask, the ripple is bounded by the background drawable.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE),
                primary ? bg(context, ACCENT, 14) : inputBackground(context), null));
        view.setOnClickListener(click -> action.run());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(context, 8);
        parent.addView(view, layout);
        return view;
    }

    static void line(LinearLayout parent, String label, String value) {
        gap(parent, 6);
        text(parent, label, 13, MUTED, false);
        text(parent, value, 15, INK, false);
    }

    static EditText field(LinearLayout parent, String label, String value, int inputType) {
        Context context = parent.getContext();
        gap(parent, 10);
        text(parent, label, 14, MUTED, true);
        EditText field = new EditText(context);
        field.setInputType(inputType);
        field.setText(value);
        field.setContentDescription(label);
        type(field, 16, INK, false);
        field.setBackground(inputBackground(context));
        field.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(context, 6);
        parent.addView(field, layout);
        return field;
    }

    static String val(EditText field) {
        return field.getText().toString().trim();
    }

    /** Pesos as typed ("150.5") to cents (15050). */
    static long cents(String amount) {
        try {
            // "150.5" becomes 150.50 and then 15050. "1.234" becomes 123.4, which longValueExact
            // rejects. Unparseable or empty text throws NumberFormatException. Both cases end in
            // the same message for the user.
            return new BigDecimal(amount).movePointRight(2).longValueExact();
        } catch (ArithmeticException | NumberFormatException error) {
            throw new IllegalArgumentException("Enter an amount in pesos with at most two decimals, such as 150.00.");
        }
    }

    static String money(long cents) {
        // Scale 2 turns 15050 into 150.50, shown as "PHP 150.50", and 12345678 shows as "PHP
        // 123,456.78". Locale.US fixes the comma and the dot.
        return String.format(Locale.US, "PHP %,.2f", BigDecimal.valueOf(cents, 2));
    }

    /** A JSONObject from alternating keys and values. */
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        // A trailing key without a value is dropped: ("a", 1, "b") gives {"a":1}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            value.put((String) pairs[i], pairs[i + 1]);
        }
        return value;
    }

    /** The element whose "id" is id, or an empty object. */
    static JSONObject find(JSONArray items, String id) {
        // A null array yields the empty object without looping.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // optString gives "" for a missing id, so an empty id matches the first item that has
            // no id.
            if (item != null && item.optString("id").equals(id)) {
                return item;
            }
        }
        return new JSONObject();
    }

    static ScrollView scroll(Context context, View content) {
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        return scroll;
    }

    static void alert(Activity activity, String title, String message) {
        // The null listener keeps the default, so OK just closes the dialog.
        MallDialog dialog = new MallDialog.Builder(activity).setTitle(title).setPositiveButton("OK", null).create();
        dialog.setMessage(message);
        dialog.show();
    }
}
