package com.quarenex.she;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ChatClickListener implements View.OnClickListener {
  /** How long a send may wait for its result before its delivery is marked unknown. */
  static final long SEND_TIMEOUT_MS = 20_000L;
  public final FloatingChatWindow window;
  public final int code;

  public ChatClickListener(FloatingChatWindow window, int code) {
    this.window = window;
    this.code = code;
  }

  @Override
  public final void onClick(View view) {
    FloatingChatWindow owner = window;
    // Code 0 is send, 1 retry, 2 expand, 3 collapse; any other value is the bubble tap.
    switch (code) {
      case 0:
        send(owner);
        break;
      case 1:
        // Only the pending send is cleared; the draft stays in the input to be sent again by hand.
        owner.clearPendingSend();
        owner.updateBadge();
        owner.renderPanel();
        break;
      case 2:
        // Hiding the keyboard gives the panel its full height back through the insets.
        InputMethodManager inputManager =
            (InputMethodManager) owner.service.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
          inputManager.hideSoftInputFromWindow(owner.inputField.getWindowToken(), 0);
        }
        break;
      case 3:
        owner.collapsePanel();
        break;
      default:
        owner.expanded = true;
        owner.renderPanel();
        owner.updateAttachment();
        break;
    }
  }

  private static void send(FloatingChatWindow owner) {
    String text = owner.inputField.getText().toString().trim();
    // Nothing is sent for an empty input, while another send is pending, or without a host.
    if (text.isEmpty() || !owner.sendingText.isEmpty() || owner.host == null) {
      return;
    }
    owner.draftText = owner.inputField.getText().toString();
    owner.errorText = "";
    // The text is the send id; a timeout with no result counts as an uncertain failure. It is no
    // result from the web UI, so unlike one it also applies while paused.
    owner.sendingText = text;
    Runnable timeout = () -> {
      if (text.equals(owner.sendingText)) {
        owner.markDeliveryUnknown();
      }
    };
    owner.sendTimeout = timeout;
    owner.mainHandler.postDelayed(timeout, SEND_TIMEOUT_MS);
    owner.host.send(text, text);
    owner.updateBadge();
    owner.renderPanel();
  }
}
