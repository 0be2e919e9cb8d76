/*
 * Shows either a draggable bubble or an expanded chat panel as overlay windows, and only one is
 * ever added to the WindowManager at a time; attachedView records which. updateAttachment picks
 * the view from paused, shouldShow, sessionKey, pendingCount, cooldownUntil and expanded, while
 * collapsePanel and detachView take views down. renderPanel draws the JSON state into the panel
 * and the send flags into its status line. A pending send is tracked through sendingText,
 * sendTimeout and deliveryUnknown until onSendResult or markDeliveryUnknown settles it, and
 * updateBadge mirrors the same flags on the bubble. Panel bounds come from createPanelParams and
 * are recomputed whenever the panel's insets change.
 */
package com.quarenex.she;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import chat.ChatHost;

/** Native floating bubble plus chat panel. */
public final class FloatingChatWindow {
  /**
   * Bubble edge length in dp; the initial position and clampBubblePosition both derive their
   * limits from it.
   */
  private static final int BUBBLE_SIZE_DP = 54;
  public final PhoneControlService service;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final WindowManager windowManager;
  public final ChatHost host;
  public final boolean isChinese;
  public final FrameLayout bubble;
  public BackKeyLinearLayout chatPanel;
  public LinearLayout messageList;
  public ScrollView messageScroll;
  public TextView titleView;
  public TextView statusView;
  public final TextView badgeView;
  public EditText inputField;
  public Button sendButton;
  public Button retryButton;
  public Button expandButton;
  public LinearLayout header;
  public final WindowManager.LayoutParams bubbleParams;

  public ViewGroup attachedView;
  /**
   * renderPanel reads "title", "items", "status", "typing" and "available" from this snapshot, and
   * updateBadge reads "typing"; the opt getters turn missing keys into defaults.
   */
  public JSONObject state = new JSONObject();
  /**
   * While this is empty, updateAttachment keeps both views detached and renderPanel keeps the send
   * button disabled.
   */
  public String sessionKey = "";
  public String draftText = "";
  /**
   * Non-empty while a send is pending, and it doubles as the send id: onSendResult drops any
   * result whose id does not match it.
   */
  public String sendingText = "";
  public String errorText = "";
  /**
   * Items JSON that was last drawn; renderPanel rebuilds the message list only when the new items
   * string differs.
   */
  public String renderedSignature = "";
  public boolean expanded;
  public boolean shouldShow;
  public boolean paused;
  public boolean compact;
  /**
   * Any positive count makes updateAttachment detach both views.
   */
  public int pendingCount;
  /**
   * Bottom of the visible display frame as last reported to the panel's insets listener; it is 0
   * until then, and createPanelParams ignores it unless it lies below the panel top.
   */
  public int panelBottomLimit;
  /**
   * uptimeMillis deadline; before it passes, updateAttachment keeps everything detached.
   */
  public long cooldownUntil;
  public boolean deliveryUnknown;
  public Runnable sendTimeout;
  /**
   * System window insets from the panel listener; createPanelParams uses them as the safe area
   * only below API 30, where it cannot read WindowMetrics.
   */
  public final Rect insets = new Rect();
  public final PanelScrollTask refreshTask =
      new PanelScrollTask(this, 1);

  public FloatingChatWindow(PhoneControlService service, ChatHost host) {
    this.service = service;
    this.host = host;
    windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    // Only an exact "zh" language code on the first locale selects the Chinese strings; every
    // other locale gets English.
    isChinese = service.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("zh");

    bubble = new FrameLayout(service);
    bubble.setElevation(toPx(8));
    bubble.setBackground(roundedBackground(Color.WHITE, 28));
    bubble.setContentDescription(isChinese
        ? "\u7231\u4f34\u60ac\u6d6e\u804a\u5929\uff0c\u62d6\u52a8\u53ef\u79fb\u52a8"
        : "Quarenex floating chat; drag to move");

    ImageView bubbleLogo = new ImageView(service);
    bubbleLogo.setImageResource(R.mipmap.ic_launcher_round);
    bubbleLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    bubbleLogo.setBackground(roundedBackground(Color.WHITE, 26));
    bubbleLogo.setClipToOutline(true);
    bubbleLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    logoParams.setMargins(toPx(2), toPx(2), toPx(2), toPx(2));
    bubble.addView(bubbleLogo, logoParams);

    badgeView = new TextView(service);
    badgeView.setTextColor(Color.WHITE);
    badgeView.setTextSize(12);
    badgeView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    badgeView.setGravity(Gravity.CENTER);
    badgeView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    badgeView.setVisibility(View.GONE);
    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
        toPx(18), toPx(18), Gravity.TOP | Gravity.RIGHT);
    bubble.addView(badgeView, badgeParams);

    // The bubble uses non-interactive params, so its window never takes focus and touches outside
    // it reach the windows below.
    bubbleParams = createLayoutParams(toPx(BUBBLE_SIZE_DP), toPx(BUBBLE_SIZE_DP), false);
    Rect screen = getScreenBounds();
    // The bubble starts near the right edge: on a 1080 px wide screen at density 3, x = 1080 − 204
    // = 876, never less than 8 dp; y is a third of the height, but at least 72 dp.
    bubbleParams.x = Math.max(toPx(8), screen.width() - toPx(BUBBLE_SIZE_DP + 14));
    bubbleParams.y = Math.max(toPx(72), screen.height() / 3);

    bubble.setOnClickListener(new ChatClickListener(this, 4));
    // A tap that never passes the touch slop makes the drag listener call performClick, which then
    // reaches the click listener set above.
    bubble.setOnTouchListener(new FloatingDragListener(this));
    // The panel is built eagerly, so its view fields are set from construction on even though it
    // is only attached when expanded.
    buildPanel();
  }

  /** Builds the chat panel once: header, message list, status line and input row. */
  private void buildPanel() {
    chatPanel = new BackKeyLinearLayout(service, this);
    chatPanel.setOrientation(LinearLayout.VERTICAL);
    chatPanel.setElevation(toPx(8));
    chatPanel.setBackground(roundedBackground(0xFFF7F3FF, 18));
    chatPanel.setPadding(toPx(12), toPx(8), toPx(12), toPx(8));

    header = new LinearLayout(service);
    header.setGravity(Gravity.CENTER_VERTICAL);
    titleView = createTextView(16, 0xFF30263F);
    titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // The integer selects the ChatClickListener action; this file gives each control its own id
    // from 0 to 4.
    Button collapseButton = createButton(isChinese ? "\u6536\u8d77" : "Close");
    collapseButton.setOnClickListener(new ChatClickListener(this, 3));
    header.addView(collapseButton);
    chatPanel.addView(header);

    messageScroll = new ScrollView(service);
    messageList = new LinearLayout(service);
    messageList.setOrientation(LinearLayout.VERTICAL);
    messageScroll.addView(messageList);
    // A height of 0 with weight 1 gives the message scroll all the height that the header, status
    // line and input row leave free.
    chatPanel.addView(messageScroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    statusView = createTextView(12, 0xFF897D99);
    // The status line stays hidden until renderPanel or updateLayoutForHeight finds non-empty text
    // and a non-compact layout.
    statusView.setVisibility(View.GONE);
    chatPanel.addView(statusView);

    LinearLayout inputRow = new LinearLayout(service);
    inputRow.setGravity(Gravity.CENTER_VERTICAL);
    inputField = new EditText(service);
    inputField.setHint(isChinese ? "\u8f93\u5165\u6d88\u606f" : "Message");
    inputField.setTextSize(14);
    inputField.setMaxLines(3);
    inputRow.addView(inputField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    sendButton = createButton(isChinese ? "\u53d1\u9001" : "Send");
    sendButton.setOnClickListener(new ChatClickListener(this, 0));
    inputRow.addView(sendButton);
    retryButton = createButton(isChinese ? "\u91cd\u8bd5" : "Retry");
    retryButton.setOnClickListener(new ChatClickListener(this, 1));
    // renderPanel shows Retry only while deliveryUnknown is set.
    retryButton.setVisibility(View.GONE);
    inputRow.addView(retryButton);
    expandButton = createButton(isChinese ? "\u5c55\u5f00" : "Expand");
    expandButton.setOnClickListener(new ChatClickListener(this, 2));
    // updateLayoutForHeight shows Expand only in the compact layout.
    expandButton.setVisibility(View.GONE);
    inputRow.addView(expandButton);
    chatPanel.addView(inputRow);

    // The panel's insets keep the safe area for API levels before 30, and its visible frame
    // bounds it above the keyboard.
    chatPanel.setOnApplyWindowInsetsListener((view, windowInsets) -> {
      insets.set(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
          windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
      Rect visible = new Rect();
      view.getWindowVisibleDisplayFrame(visible);
      // The visible frame shrinks when the keyboard opens, so this limit lets createPanelParams
      // keep the panel above it on any API level.
      panelBottomLimit = visible.bottom;
      // updatePanelLayout calls updateViewLayout only when the bounds actually change, so repeated
      // callbacks with the same insets cause no relayout.
      updatePanelLayout();
      return windowInsets;
    });
  }

  /**
   * Rounds to the nearest pixel: 54 dp at density 2.75 is 148.5, which rounds to 149 px.
   */
  public final int toPx(int dp) {
    return Math.round(dp * service.getResources().getDisplayMetrics().density);
  }

  /**
   * On API 30 and later this is the current window bounds; earlier it is the real display size,
   * with its origin at 0,0.
   */
  public final Rect getScreenBounds() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return windowManager.getCurrentWindowMetrics().getBounds();
    }
    DisplayMetrics m = new DisplayMetrics();
    windowManager.getDefaultDisplay().getRealMetrics(m);
    return new Rect(0, 0, m.widthPixels, m.heightPixels);
  }

  /**
   * Interactive windows lay out in screen space and stay focusable so the input field can get the
   * keyboard; non-interactive ones add FLAG_NOT_FOCUSABLE. Both keep FLAG_NOT_TOUCH_MODAL, so
   * touches outside the window pass through.
   */
  public static WindowManager.LayoutParams createLayoutParams(
      int width, int height, boolean interactive) {
    int flags = interactive
        ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        : WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    if (!interactive) {
      flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        flags,
        PixelFormat.TRANSLUCENT);
    // With TOP|LEFT gravity, x and y are absolute pixel offsets from the top-left, which
    // clampBubblePosition and createPanelParams both assume.
    params.gravity = Gravity.TOP | Gravity.LEFT;
    // The keyboard is not shown when the window appears, and the window resizes when the keyboard
    // opens.
    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    // Short-edge cutout mode lets the panel window reach into a cutout area; createPanelParams
    // still keeps its content inside the safe insets.
    if (interactive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    params.setTitle("Quarenex floating chat");
    return params;
  }

  public final void updateLayoutForHeight(int height) {
    // Anything below 240 dp counts as compact: for a 200 dp panel, the header and messages are
    // hidden and only the one-line input row with Expand stays.
    compact = height < toPx(240);
    header.setVisibility(compact ? View.GONE : View.VISIBLE);
    messageScroll.setVisibility(compact ? View.GONE : View.VISIBLE);
    expandButton.setVisibility(compact ? View.VISIBLE : View.GONE);
    // The status line is hidden in compact mode and whenever it has no text.
    statusView.setVisibility(compact || statusView.length() == 0 ? View.GONE : View.VISIBLE);
    int lines = compact ? 1 : 3;
    // Max lines is set only when it changes, which avoids a needless relayout on every call.
    if (inputField.getMaxLines() != lines) {
      inputField.setMaxLines(lines);
    }
  }

  public final GradientDrawable roundedBackground(int color, int radius) {
    GradientDrawable gradient = new GradientDrawable();
    gradient.setColor(color);
    gradient.setCornerRadius(toPx(radius));
    return gradient;
  }

  public final Button createButton(String text) {
    Button button = new Button(service);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(13);
    button.setTextColor(0xFF6846CF);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    return button;
  }

  /**
   * This keeps x between 4 dp and width − 58 dp, and y between 28 dp and height − 82 dp. For
   * example, x = 2000 on a 1080 px screen at density 3 becomes 906. If the screen is narrower than
   * the bubble, the outer max wins and x becomes 4 dp.
   */
  public final void clampBubblePosition() {
    Rect screen = getScreenBounds();
    int margin = toPx(4);
    bubbleParams.x = Math.max(margin, Math.min(
        bubbleParams.x, screen.width() - toPx(BUBBLE_SIZE_DP + 4)));
    bubbleParams.y = Math.max(toPx(28), Math.min(
        bubbleParams.y, screen.height() - toPx(BUBBLE_SIZE_DP + 28)));
  }

  /**
   * Ends the pending send and cancels its timeout, but leaves errorText and the draft as they are.
   */
  public final void clearPendingSend() {
    if (sendTimeout != null) {
      mainHandler.removeCallbacks(sendTimeout);
    }
    sendTimeout = null;
    sendingText = "";
    deliveryUnknown = false;
  }

  /**
   * The typed text is saved to draftText before the keyboard is hidden. Then the panel is
   * detached, and updateAttachment puts the bubble back if the show conditions still hold.
   */
  public final void collapsePanel() {
    if (expanded) {
      if (inputField != null) {
        draftText = inputField.getText().toString();
        InputMethodManager inputManager =
            (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
          inputManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
        inputField.clearFocus();
      }
    }
    expanded = false;
    // The view is detached only if the panel is the one attached; if the bubble is attached,
    // updateAttachment finds it already in place and leaves it.
    if (attachedView == chatPanel) {
      detachView();
    }
    updateAttachment();
  }

  /** Applies the outcome of the send identified by {@code sendId}, if it is still the pending one. */
  public final void onSendResult(String sendId, boolean delivered, boolean uncertain, String error) {
    // A result is ignored while paused, when no send is pending, or when it is for an older send
    // id.
    if (paused || sendingText.isEmpty() || !sendingText.equals(sendId)) {
      return;
    }
    // An uncertain failure keeps sendingText, so input stays disabled, Retry appears, and a later
    // result for the same id is still applied.
    if (!delivered && uncertain) {
      markDeliveryUnknown();
      return;
    }
    // A definite outcome clears all pending state, including any earlier deliveryUnknown flag.
    clearPendingSend();
    if (delivered) {
      // Only a delivered message clears the draft; on failure the draft is kept so it can be sent
      // again.
      draftText = "";
      if (inputField != null) {
        inputField.setText("");
      }
      errorText = "";
    } else {
      // An empty error string falls back to the localized default message.
      errorText = error.isEmpty()
          ? (isChinese
              ? "\u6d88\u606f\u672a\u53d1\u9001\uff0c\u8349\u7a3f\u5df2\u4fdd\u7559\u3002"
              : "Message was not sent. Your draft is saved.")
          : error;
    }
    // The badge is updated even when collapsed; the panel is redrawn only while it is expanded.
    updateBadge();
    if (expanded) {
      renderPanel();
    }
  }

  /**
   * Cancels the timeout but keeps sendingText, so the send remains pending and a late onSendResult
   * can still settle it.
   */
  public final void markDeliveryUnknown() {
    if (sendTimeout != null) {
      mainHandler.removeCallbacks(sendTimeout);
    }
    sendTimeout = null;
    deliveryUnknown = true;
    updateBadge();
    if (expanded) {
      renderPanel();
    }
  }

  /** Computes the panel window bounds inside the safe area and above the keyboard. */
  public final WindowManager.LayoutParams createPanelParams() {
    Rect screen = getScreenBounds();
    // This copy of the listener's insets is the fallback safe area below API 30.
    Rect safeInsets = new Rect(insets);
    int imeBottom;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
      screen = metrics.getBounds();
      WindowInsets windowInsets = metrics.getWindowInsets();
      Insets bars = windowInsets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      safeInsets.set(bars.left, bars.top, bars.right, bars.bottom);
      // The keyboard height is read only on API 30 and later while the keyboard is visible; on
      // older versions panelBottomLimit is what keeps the panel above the keyboard.
      if (windowInsets.isVisible(WindowInsets.Type.ime())) {
        imeBottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
      } else {
        imeBottom = 0;
      }
    } else {
      imeBottom = 0;
    }
    // For example, take a 1080×2400 screen at density 3 with a 90 px top inset, a 60 px bottom
    // inset and no keyboard: left = 36, right = 1044, top = 90 + 24 = 114, bottom = 2400 − 60 − 24
    // = 2316.
    int left = screen.left + safeInsets.left + toPx(12);
    int right = screen.right - safeInsets.right - toPx(12);
    int top = screen.top + Math.max(safeInsets.top, toPx(24)) + toPx(8);
    int bottom = screen.bottom - Math.max(safeInsets.bottom, imeBottom) - toPx(8);
    // The limit applies only when it lies below the top, so its initial 0 cannot squeeze the
    // panel.
    if (panelBottomLimit > top) {
      bottom = Math.min(bottom, panelBottomLimit - toPx(8));
    }
    int availableWidth = right - left;
    // In that example the width is min(1080, 1008) = 1008 and the height is min(1380, 2202) =
    // 1380. The outer max(1, …) keeps both sizes positive even if bottom is above top.
    WindowManager.LayoutParams params = createLayoutParams(
        Math.max(1, Math.min(toPx(360), availableWidth)),
        Math.max(1, Math.min(toPx(460), bottom - top)),
        true);
    // This centers the panel in the free width; in the example the width is the whole 1008 px, so
    // x stays 36.
    params.x = left + Math.max(0, (availableWidth - params.width) / 2);
    params.y = top;
    return params;
  }

  /** Attaches the bubble or the panel, whichever the current state calls for. */
  public final void updateAttachment() {
    // While paused, nothing is attached or detached.
    if (paused) {
      return;
    }
    // Any of these conditions hides both views.
    if (!shouldShow || sessionKey.isEmpty() || pendingCount > 0
        || SystemClock.uptimeMillis() < cooldownUntil) {
      detachView();
      return;
    }
    ViewGroup target;
    if (expanded) {
      target = chatPanel;
    } else {
      target = bubble;
    }
    // Returns early when the right view is already attached, so repeated calls do not re-add it.
    if (target == attachedView) {
      return;
    }
    detachView();
    try {
      WindowManager.LayoutParams params;
      if (expanded) {
        params = createPanelParams();
      } else {
        params = bubbleParams;
      }
      // The bubble is clamped before it is added, because the screen size may have changed since
      // it was last placed; the panel switches to compact mode before it is added.
      if (!expanded) {
        clampBubblePosition();
      } else {
        updateLayoutForHeight(params.height);
      }
      windowManager.addView(target, params);
      attachedView = target;
      if (expanded) {
        // Requesting insets makes the panel listener fill in insets and panelBottomLimit, and then
        // correct the bounds.
        chatPanel.requestApplyInsets();
      }
    } catch (RuntimeException error) {
      // If adding the view fails, the state falls back to collapsed with nothing attached, so the
      // next call will try the bubble.
      attachedView = null;
      expanded = false;
    }
  }

  public final void detachView() {
    if (attachedView == null) {
      return;
    }
    try {
      // removeViewImmediate removes the view before it returns, so updateAttachment can add the
      // other view right afterwards.
      windowManager.removeViewImmediate(attachedView);
    } catch (RuntimeException ignored) {
      // Ignored; the reference is cleared either way.
    }
    attachedView = null;
  }

  public final void renderPanel() {
    titleView.setText(state.optString("title", isChinese ? "\u7231\u4f34\u804a\u5929" : "Quarenex chat"));
    JSONArray items = state.optJSONArray("items");
    // The items array, in string form, serves as the change signature; missing items count as
    // "[]".
    String signature = items == null ? "[]" : items.toString();
    if (!signature.equals(renderedSignature)) {
      // The old list is measured before it is cleared: being within 40 dp of its end counts as
      // being at the bottom.
      int contentHeight = messageList.getHeight();
      int scrollHeight = messageScroll.getHeight();
      int visibleBottom = messageScroll.getScrollY() + scrollHeight;
      // Keep following new messages only when the list was already scrolled to the end.
      boolean atBottom = contentHeight <= visibleBottom + toPx(40);
      messageList.removeAllViews();
      if (items != null) {
        // At most the last 40 items are drawn; with 100 items, indices 60 to 99 are shown.
        for (int index = Math.max(0, items.length() - 40); index < items.length(); index++) {
          JSONObject item = items.optJSONObject(index);
          if (item == null) {
            continue;
          }
          String role = item.optString("role");
          // Items are skipped when they are null, have a role other than sent or received, or have
          // empty text.
          if (!role.equals("sent") && !role.equals("received")) {
            continue;
          }
          String text = item.optString("text", "");
          if (text.isEmpty()) {
            continue;
          }
          // Text longer than 6000 characters is cut to 6000 and followed by an ellipsis.
          if (text.length() > 6000) {
            text = text.substring(0, 6000) + "\u2026";
          }
          boolean sent = role.equals("sent");
          TextView message = createTextView(14, 0xFF30263F);
          message.setText(text);
          message.setTextIsSelectable(true);
          message.setPadding(toPx(10), toPx(8), toPx(10), toPx(8));
          message.setBackground(roundedBackground(sent ? 0xFFE6DCFB : Color.WHITE, 12));
          LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          messageParams.gravity = sent ? Gravity.END : Gravity.START;
          // Sent messages sit at the end with a 24 dp left margin; received ones sit at the start
          // with a 24 dp right margin.
          messageParams.setMargins(sent ? toPx(24) : 0, toPx(4), sent ? 0 : toPx(24), toPx(4));
          messageList.addView(message, messageParams);
        }
      }
      // The placeholder also appears when every item was filtered out.
      if (messageList.getChildCount() == 0) {
        TextView placeholder = createTextView(14, 0xFF897D99);
        placeholder.setText(isChinese
            ? "\u8fd9\u91cc\u4f1a\u7ee7\u7eed\u5f53\u524d\u7231\u4f34\u4f1a\u8bdd\u3002"
            : "Continue your current Quarenex conversation here.");
        placeholder.setPadding(toPx(6), toPx(12), toPx(6), toPx(12));
        messageList.addView(placeholder);
      }
      renderedSignature = signature;
      if (atBottom) {
        // The scroll task is posted so that it runs after the new children have been laid out.
        messageScroll.post(new PanelScrollTask(this, 0));
      }
    }
    String status = state.optString("status", "");
    // Status priority, from highest: unknown delivery, sending, error, typing, then the status
    // from the state.
    if (deliveryUnknown) {
      status = isChinese
          ? "\u9001\u8fbe\u72b6\u6001\u672a\u77e5\uff0c\u8bf7\u5148\u67e5\u770b\u804a\u5929\u8bb0\u5f55\uff1b\u8349\u7a3f\u5df2\u4fdd\u7559\uff0c\u4e0d\u4f1a\u81ea\u52a8\u91cd\u53d1\u3002"
          : "Delivery is unknown. Check the chat before retrying. Your draft is saved; it will not resend automatically.";
    } else if (!sendingText.isEmpty()) {
      status = isChinese ? "\u6b63\u5728\u53d1\u9001\u2026" : "Sending\u2026";
    } else if (!errorText.isEmpty()) {
      status = errorText;
    } else if (state.optBoolean("typing")) {
      status = isChinese ? "\u7231\u4f34\u6b63\u5728\u56de\u590d\u2026" : "Quarenex is replying\u2026";
    }
    statusView.setText(status);
    statusView.setVisibility(!compact && !status.isEmpty() ? View.VISIBLE : View.GONE);
    retryButton.setVisibility(deliveryUnknown ? View.VISIBLE : View.GONE);
    // Input is disabled while a send is pending; sending also needs the "available" flag and a
    // session key.
    inputField.setEnabled(sendingText.isEmpty());
    sendButton.setEnabled(sendingText.isEmpty() && state.optBoolean("available") && !sessionKey.isEmpty());
  }

  public final TextView createTextView(int sizeSp, int color) {
    TextView view = new TextView(service);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    return view;
  }

  /**
   * Attention, meaning unknown delivery or an error, wins over busy: it shows "!" on red, while
   * busy shows "…" on purple. The bubble's accessibility text is extended to match.
   */
  public final void updateBadge() {
    boolean needsAttention = deliveryUnknown || !errorText.isEmpty();
    boolean busy = !sendingText.isEmpty() || state.optBoolean("typing");
    badgeView.setVisibility(needsAttention || busy ? View.VISIBLE : View.GONE);
    badgeView.setText(needsAttention ? "!" : "\u2026");
    badgeView.setBackground(roundedBackground(needsAttention ? 0xFFC43D4B : 0xFF6846CF, 9));
    String description = isChinese
        ? "\u7231\u4f34\u60ac\u6d6e\u804a\u5929\uff0c\u62d6\u52a8\u53ef\u79fb\u52a8"
        : "Quarenex floating chat; drag to move";
    if (needsAttention) {
      description = description.concat(isChinese
          ? "\uff0c\u8bf7\u6253\u5f00\u67e5\u770b\u53d1\u9001\u72b6\u6001"
          : "; open to check delivery status");
    } else if (busy) {
      description = description.concat(isChinese
          ? "\uff0c\u6b63\u5728\u53d1\u9001\u6216\u56de\u590d"
          : "; sending or replying");
    }
    bubble.setContentDescription(description);
  }

  /** Re-applies the panel bounds when they changed while the panel is attached. */
  public final void updatePanelLayout() {
    // Does nothing while paused or unless the panel is the attached view.
    if (paused) {
      return;
    }
    if (attachedView != chatPanel) {
      return;
    }
    WindowManager.LayoutParams current = (WindowManager.LayoutParams) chatPanel.getLayoutParams();
    WindowManager.LayoutParams params = createPanelParams();
    updateLayoutForHeight(params.height);
    // updateViewLayout is called only when the bounds differ; if the update fails, the panel is
    // detached.
    if (current.width != params.width || current.height != params.height
        || current.x != params.x || current.y != params.y) {
      try {
        windowManager.updateViewLayout(chatPanel, params);
      } catch (RuntimeException error) {
        detachView();
      }
    }
  }
}
