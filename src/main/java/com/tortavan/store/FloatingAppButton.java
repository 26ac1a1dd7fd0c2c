/*
 * Adds a 48dp square image button to the bottom-left corner of a FrameLayout, inset 16dp from the
 * left and 12dp from the bottom, that runs the given callback on each tap.
 */
package com.tortavan.store;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/** Bottom-left launcher for the app updates screen. */
public final class FloatingAppButton {
  /**
   * Private constructor: the class is used only through its static addTo.
   */
  private FloatingAppButton() {}

  public static void addTo(FrameLayout root, Runnable onClick) {
    ImageButton button = new ImageButton(root.getContext());
    button.setTag("floating-app-updates");
    button.setImageResource(R.drawable.ic_app_updates);
    button.setPadding(Ui.dp(root.getContext(), 12), Ui.dp(root.getContext(), 12), Ui.dp(root.getContext(), 12), Ui.dp(root.getContext(), 12));
    // With a null mask the ripple is clipped to the rounded background layer built by Ui.bg.
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44ffffff), Ui.bg(root.getContext(), 0xff86175f, 24), null));
    button.setElevation(Ui.dp(root.getContext(), 4));
    button.setContentDescription("App updates. IRich WorldWide version 0.2.0");
    button.setTooltipText("App updates · v0.2.0");
    button.setOnClickListener(ignored -> onClick.run());
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Ui.dp(root.getContext(), 48), Ui.dp(root.getContext(), 48), Gravity.LEFT | Gravity.BOTTOM);
    params.leftMargin = Ui.dp(root.getContext(), 16);
    params.bottomMargin = Ui.dp(root.getContext(), 12);
    root.addView(button, params);
  }
}
