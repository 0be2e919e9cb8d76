package com.quarenex.she;

import android.view.View;

public final class PanelScrollTask implements Runnable {
  public final FloatingChatWindow window;
  public final int code;

  public PanelScrollTask(FloatingChatWindow window, int code) {
    this.window = window;
    this.code = code;
  }

  @Override
  public final void run() {
    // Code 0 scrolls the message list to its end; any other value re-runs the attachment and the
    // panel layout.
    if (code == 0) {
      window.messageScroll.fullScroll(View.FOCUS_DOWN);
    } else {
      window.updateAttachment();
      window.updatePanelLayout();
    }
  }
}
