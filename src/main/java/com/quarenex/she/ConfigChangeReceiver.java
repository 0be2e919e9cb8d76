/*
 * Reacts to a configuration broadcast by keeping the floating window's bubble in bounds and
 * re-laying out its panel. It does nothing when the service has no window.
 */
package com.quarenex.she;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** On a configuration change the floating window re-clamps the bubble and re-lays out the panel. */
public final class ConfigChangeReceiver extends BroadcastReceiver {
  private final PhoneControlService service;

  public ConfigChangeReceiver(PhoneControlService service) {
    this.service = service;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    FloatingChatWindow window = service.floatingWindow;
    if (window == null) {
      return;
    }
    window.clampBubblePosition();
    // Only an attached bubble is updated in the window manager. If that update throws, the view is
    // detached instead of the receiver failing.
    if (window.attachedView == window.bubble) {
      try {
        window.windowManager.updateViewLayout(window.bubble, window.bubbleParams);
      } catch (RuntimeException error) {
        window.detachView();
      }
    }
    window.updatePanelLayout();
  }
}
