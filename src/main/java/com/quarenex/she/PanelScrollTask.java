package com.quarenex.she;

public final class PanelScrollTask implements Runnable {
  public final FloatingChatWindow window;
  public final int code;

  public PanelScrollTask(FloatingChatWindow window, int code) {
    this.window = window;
    this.code = code;
  }

  @Override
  public final void run() {
    // Code 0 scrolls the message list to its end without moving the focus (ScrollView clamps the
    // offset); any other value re-runs the attachment and the panel layout.
    if (code == 0) {
      window.messageScroll.scrollTo(0, window.messageList.getBottom());
    } else {
      window.updateAttachment();
      window.updatePanelLayout();
    }
  }
}
