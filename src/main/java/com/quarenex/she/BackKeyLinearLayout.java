/*
 * Intercepts the back key on the chat panel's root so that it collapses the floating window's
 * panel; every other key is dispatched as usual.
 */
package com.quarenex.she;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/** The chat panel's root: the back key collapses the panel instead of reaching the app behind it. */
public final class BackKeyLinearLayout extends LinearLayout {
  private final FloatingChatWindow window;

  public BackKeyLinearLayout(Context context, FloatingChatWindow window) {
    super(context);
    this.window = window;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Collapsed on release, so the down event of the same press is consumed too.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        window.collapsePanel();
      }
      // Both the down and the up event of back return true, so no back event passes further.
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
