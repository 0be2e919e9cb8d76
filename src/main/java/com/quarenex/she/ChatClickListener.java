/*
 * One click listener type serves the floating window's send, retry, expand and collapse controls
 * and its bubble, and picks its action by the code it was built with. A send stores the draft,
 * marks the text as pending, arms a timeout on the window's main handler and hands the text to the
 * chat host. The window's badge and render methods then show the new state.
 */
package com.quarenex.she;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ChatClickListener implements View.OnClickListener {
  /** How long a send may wait for its result before its delivery is marked unknown. */
  static final long SEND_TIMEOUT_MS = 20_000L;
  public final FloatingChatWindow window;
  /**
   * Selects the action in onClick and stays fixed for the listener's life.
   */
  public final int code;

  public ChatClickListener(FloatingChatWindow window, int code) {
    this.window = window;
    this.code = code;
  }

  @Override
  public final void onClick(View view) {
    // Code 0 is send, 1 retry, 2 expand, 3 collapse; any other value is the bubble tap.
    switch (code) {
      case 0:
        send(window);
        break;
      case 1:
        // Only the pending send is cleared; the draft stays in the input to be sent again by hand.
        window.clearPendingSend();
        window.updateBadge();
        window.renderPanel();
        break;
      case 2:
        // Hiding the keyboard gives the panel its full height back through the insets.
        InputMethodManager inputManager =
            (InputMethodManager) window.service.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
          inputManager.hideSoftInputFromWindow(window.inputField.getWindowToken(), 0);
        }
        break;
      case 3:
        window.collapsePanel();
        break;
      default:
        // Bubble tap: the panel is marked expanded and rendered before updateAttachment decides
        // what the window shows.
        window.expanded = true;
        window.renderPanel();
        window.updateAttachment();
        break;
    }
  }

  private static void send(FloatingChatWindow window) {
    String text = window.inputField.getText().toString().trim();
    // Nothing is sent for an empty input, while another send is pending, or without a host.
    if (text.isEmpty() || !window.sendingText.isEmpty() || window.host == null) {
      return;
    }
    // The draft keeps the untrimmed input, while the pending text and the send id are trimmed.
    window.draftText = window.inputField.getText().toString();
    window.errorText = "";
    // The text is the send id; a timeout with no result counts as an uncertain failure. It is no
    // result from the web UI, so unlike one it also applies while paused.
    window.sendingText = text;
    Runnable timeout = () -> {
      // Acts only if this send is still the pending one after 20 s. A send that was cleared by
      // retry, or replaced by another text, is left alone.
      if (text.equals(window.sendingText)) {
        window.markDeliveryUnknown();
      }
    };
    window.sendTimeout = timeout;
    window.mainHandler.postDelayed(timeout, SEND_TIMEOUT_MS);
    window.host.send(text, text);
    window.updateBadge();
    window.renderPanel();
  }
}
