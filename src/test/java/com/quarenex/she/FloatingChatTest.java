/*
 * Robolectric tests of the floating chat window that the phone control service shows while the
 * app's activity is paused. Each test sends a FloatingChat update through the harness, then drives
 * the bubble with touch events and the panel with clicks and key events. The tests read the
 * window's fields to check where it sits, what it shows and how a send moves through its states. A
 * send goes out as a FloatingChat.send event and is settled either by a sendResult call or by the
 * send timeout. Every test depends on the setup order: create and connect the service, then pause
 * the activity, then take the window the service built.
 */
package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingChatTest {
  /**
   * Harness created with false; per the gateway logs test, starting MyClaw then fails because the
   * bundled runtime is missing, so no gateway runs here.
   */
  private AppHarness app;
  private ServiceController<PhoneControlService> service;
  private FloatingChatWindow window;

  @Before
  public void start() throws Exception {
    app = new AppHarness(false);
    service = Robolectric.buildService(PhoneControlService.class).create();
    // The window is only built once the service is connected, so this must come before the window
    // is read.
    service.get().onServiceConnected();
    // Pausing the activity is what lets the window attach; the first test shows that resuming
    // detaches it and pausing again reattaches it.
    app.controller.pause();
    window = service.get().floatingWindow;
  }

  @After
  public void stop() {
    service.destroy();
    app.destroy();
  }

  /**
   * Builds a JSON array of count messages whose roles alternate, starting with received. For count
   * 2 the result is message 1 received, then message 2 sent.
   */
  private static String items(int count) throws Exception {
    JSONArray items = new JSONArray();
    for (int n = 1; n <= count; n++) items.put(new JSONObject().put("role", n % 2 == 0 ? "sent" : "received").put("text", "message " + n));
    return items.toString();
  }

  private void update(String items) throws Exception {
    // Always sends a visible state for session s1 with available true, so only the message list
    // changes between calls.
    app.resolve("FloatingChat", "update", "{\"visible\":true,\"sessionKey\":\"s1\",\"state\":{\"title\":\"Chat\",\"items\":"
        + items + ",\"available\":true}}");
  }

  private void touch(int action, float x, float y) {
    // Down time and event time are not kept in step, so these taps and drags depend only on
    // distance moved, never on how long a press lasts.
    window.bubble.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
  }

  private void tap() {
    // The point is inside the bubble at its starting x of 252, so down and up with no movement
    // count as a tap.
    touch(MotionEvent.ACTION_DOWN, 290, 170);
    touch(MotionEvent.ACTION_UP, 290, 170);
  }

  private void sendText(String text) throws InterruptedException {
    window.inputField.setText(text);
    window.sendButton.performClick();
    // Lets the click's posted work run, so the FloatingChat.send event and the status change are
    // visible to the asserts that follow.
    AppHarness.step(10);
  }

  private String message(int index) {
    // Every child of the message list is cast to TextView, so message rows are expected to be
    // plain text views.
    return ((TextView) window.messageList.getChildAt(index)).getText().toString();
  }

  @Test
  public void bubbleOpensThePanelAndSendsToTheWebUi() throws Exception {
    // Before the first update nothing is attached, even though the activity is paused.
    assertNull(window.attachedView);
    update(items(2));
    WindowManager manager = (WindowManager) app.app.getSystemService(Context.WINDOW_SERVICE);
    assertTrue(((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews().contains(window.bubble));
    // 252 is the bubble's starting x on the default screen.
    assertEquals(252, window.bubbleParams.x);
    tap();
    assertSame(window.chatPanel, window.attachedView);
    assertEquals("Chat", window.titleView.getText().toString());
    // Index 1 is the newer message, so the list shows messages oldest first.
    assertEquals("message 2", message(1));
    sendText(" hello ");
    // The sendId equals the trimmed text, so " hello " goes out as sendId and text hello.
    assertTrue(app.events.contains("FloatingChat.send {\"sendId\":\"hello\",\"text\":\"hello\"}"));
    assertEquals("Sending\u2026", window.statusView.getText().toString());
    // Input stays disabled while a send is pending, which blocks a second send until this one is
    // settled.
    assertFalse(window.inputField.isEnabled());
    app.resolve("FloatingChat", "sendResult", "{\"sendId\":\"hello\",\"delivered\":true}");
    // A delivered result for the matching sendId clears the field and enables it again.
    assertEquals("", window.inputField.getText().toString());
    assertTrue(window.inputField.isEnabled());
    app.controller.resume();
    // When the activity is back in front the window is fully detached, and the panel comes back on
    // pause because the expanded state is kept.
    assertNull(window.attachedView);
    app.controller.pause();
    assertSame(window.chatPanel, window.attachedView);
  }

  @Test
  public void dragMovesTheBubbleWithinTheScreenAndSlopStillTaps() throws Exception {
    update(items(1));
    touch(MotionEvent.ACTION_DOWN, 280, 170);
    touch(MotionEvent.ACTION_MOVE, 180, 170);
    touch(MotionEvent.ACTION_MOVE, 80, 170);
    // The bubble follows the finger: a 200-pixel move left takes x from 252 to 52.
    assertEquals(52, window.bubbleParams.x);
    // Drifting back inside the slop still drags, and the release is no tap.
    touch(MotionEvent.ACTION_MOVE, 281, 171);
    touch(MotionEvent.ACTION_UP, 281, 171);
    // The bubble is now 1 pixel right of its start, 253, because the drag measures from where it
    // began and not from the last move.
    assertEquals(253, window.bubbleParams.x);
    assertFalse(window.expanded);
    touch(MotionEvent.ACTION_DOWN, 80, 170);
    touch(MotionEvent.ACTION_MOVE, -900, 2000);
    touch(MotionEvent.ACTION_UP, -900, 2000);
    // The drag far past the edges is clamped: x to the left margin of 4 and y to the screen height
    // of 470 less 82.
    assertEquals(4, window.bubbleParams.x);
    assertEquals(470 - 82, window.bubbleParams.y);
    touch(MotionEvent.ACTION_DOWN, 10, 400);
    // A move of 2 pixels each way stays within the touch slop, so the press still counts as a tap
    // and opens the panel.
    touch(MotionEvent.ACTION_MOVE, 12, 402);
    touch(MotionEvent.ACTION_UP, 12, 402);
    assertTrue(window.expanded);
  }

  @Test
  public void configurationChangeReclampsTheBubble() throws Exception {
    update(items(1));
    RuntimeEnvironment.setQualifiers("w200dp-h200dp");
    // A configuration broadcast is what makes the window clamp its bubble again; changing the
    // qualifiers alone does not move it.
    app.app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
    AppHarness.step(10);
    // On a 200 by 200 screen the bubble may go no further right than width less 58 and no lower
    // than height less 82.
    assertEquals(200 - 58, window.bubbleParams.x);
    assertEquals(200 - 82, window.bubbleParams.y);
  }

  @Test
  public void panelBoundsAndCompactLayout() throws Exception {
    update(items(1));
    tap();
    WindowManager.LayoutParams params = window.createPanelParams();
    // On the default screen the panel sits at x 12, y 32 with width 296 and height 430.
    assertEquals(12, params.x);
    assertEquals(32, params.y);
    assertEquals(296, params.width);
    assertEquals(430, params.height);
    window.panelBottomLimit = 200;
    // A bottom limit of 200 shrinks the height to 160.
    assertEquals(160, window.createPanelParams().height);
    window.panelBottomLimit = 32;
    // A limit of 32, no lower than the panel's top, is not applied, and the full 430 comes back.
    assertEquals(430, window.createPanelParams().height);
    window.updateLayoutForHeight(239);
    // Below 240 pixels the panel goes compact: the header is hidden, an expand button appears and
    // input is limited to one line; 240 itself is not compact.
    assertTrue(window.compact);
    assertEquals(View.GONE, window.header.getVisibility());
    assertEquals(View.VISIBLE, window.expandButton.getVisibility());
    assertEquals(1, window.inputField.getMaxLines());
    window.updateLayoutForHeight(240);
    assertFalse(window.compact);
    assertEquals(View.GONE, window.expandButton.getVisibility());
    RuntimeEnvironment.setQualifiers("w1000dp-h600dp");
    params = window.createPanelParams();
    assertEquals(360, params.width);
    // Width is capped at 360 and the panel is centred in the width left inside 12-pixel margins:
    // 12 + (976 - 360) / 2 = 320.
    assertEquals(12 + (976 - 360) / 2, params.x);
  }

  @Test
  public void renderShowsTheLastFortyNonEmptyMessagesCutToSixThousandCharacters() throws Exception {
    update(items(45));
    tap();
    assertEquals(40, window.messageList.getChildCount());
    // Of 45 messages only the last 40 are shown, so the oldest visible one is message 6.
    assertEquals("message 6", message(0));
    // The system role, the empty text and the bare number 7 are all dropped, which leaves only the
    // long received message.
    update("[{\"role\":\"system\",\"text\":\"x\"},{\"role\":\"sent\",\"text\":\"\"},7,{\"role\":\"received\",\"text\":\"" + "y".repeat(6001) + "\"}]");
    assertEquals(1, window.messageList.getChildCount());
    // A 6001-character text is cut to 6000 characters and ends with an ellipsis.
    assertEquals("y".repeat(6000) + "\u2026", message(0));
    update("[{\"role\":\"system\",\"text\":\"x\"}]");
    // When nothing is left to show, one placeholder line appears instead of an empty list.
    assertEquals("Continue your current Quarenex conversation here.", message(0));
  }

  @Test
  public void statusPriorityAndBadge() throws Exception {
    app.resolve("FloatingChat", "update", "{\"visible\":true,\"sessionKey\":\"s1\",\"state\":{\"status\":\"Online\",\"typing\":true,\"available\":true}}");
    tap();
    // Typing outranks the plain status text, and the badge shows an ellipsis while a reply is
    // coming.
    assertEquals("Quarenex is replying\u2026", window.statusView.getText().toString());
    assertEquals("\u2026", window.badgeView.getText().toString());
    window.errorText = "Failed";
    window.renderPanel();
    window.updateBadge();
    // An error outranks typing in the status line and turns the badge into an exclamation mark.
    assertEquals("Failed", window.statusView.getText().toString());
    assertEquals("!", window.badgeView.getText().toString());
    window.sendingText = "x";
    window.renderPanel();
    // A pending send outranks the error, and delivery unknown outranks both, so the full order
    // from highest is unknown, sending, error, typing, status.
    assertEquals("Sending\u2026", window.statusView.getText().toString());
    window.deliveryUnknown = true;
    window.renderPanel();
    assertTrue(window.statusView.getText().toString().startsWith("Delivery is unknown."));
    window.sendingText = "";
    window.deliveryUnknown = false;
    window.errorText = "";
    window.state = new JSONObject().put("status", "Online");
    window.renderPanel();
    window.updateBadge();
    assertEquals("Online", window.statusView.getText().toString());
    // With no error, send or typing left, the plain status is shown and the badge is hidden.
    assertEquals(View.GONE, window.badgeView.getVisibility());
  }

  @Test
  public void sendResultBranches() throws Exception {
    update(items(1));
    tap();
    sendText("   ");
    // A blank draft never reaches the web page as an event.
    assertTrue(app.events.isEmpty());
    sendText("one");
    // A result for a different sendId is ignored, so the pending send stays as it was.
    window.onSendResult("other", true, false, "");
    assertEquals("one", window.sendingText);
    // A result that arrives while paused is set is also ignored.
    window.paused = true;
    window.onSendResult("one", true, false, "");
    window.paused = false;
    assertEquals("one", window.sendingText);
    // The third argument marks delivery as unknown; the send stays pending and a retry button
    // appears.
    window.onSendResult("one", false, true, "");
    assertTrue(window.deliveryUnknown);
    assertEquals("one", window.sendingText);
    assertEquals(View.VISIBLE, window.retryButton.getVisibility());
    // Retry drops the pending send and puts its text back in the input for the user to send again.
    window.retryButton.performClick();
    assertEquals("", window.sendingText);
    assertEquals("one", window.inputField.getText().toString());
    sendText("one");
    window.onSendResult("one", false, false, "");
    // A failure with no message uses the default text and sets the badge to an exclamation mark; a
    // failure with a message shows that message instead.
    assertEquals("Message was not sent. Your draft is saved.", window.statusView.getText().toString());
    assertEquals("!", window.badgeView.getText().toString());
    sendText("one");
    window.onSendResult("one", false, false, "Quota reached");
    assertEquals("Quota reached", window.statusView.getText().toString());
  }

  @Test
  public void unansweredSendBecomesDeliveryUnknown() throws Exception {
    update(items(1));
    tap();
    sendText("hi");
    // Up to 100 ms before the timeout the send is still just pending.
    ShadowLooper.idleMainLooper(ChatClickListener.SEND_TIMEOUT_MS - 100, TimeUnit.MILLISECONDS);
    assertFalse(window.deliveryUnknown);
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    assertTrue(window.deliveryUnknown);
    assertEquals(View.VISIBLE, window.retryButton.getVisibility());
    // After the timeout delivery is unknown and the input stays disabled until retry is pressed.
    assertFalse(window.inputField.isEnabled());
  }

  @Test
  public void aTimeoutWhileTheAppIsInFrontStillMarksTheDeliveryUnknown() throws Exception {
    update(items(1));
    tap();
    sendText("call mom at six");
    app.controller.resume();
    // This delivered result arrives while the activity is in front, and the test expects it not to
    // settle the send.
    app.resolve("FloatingChat", "sendResult", "{\"sendId\":\"call mom at six\",\"delivered\":true}");
    // Running past the timeout then marks the send unknown, which shows once the window is back on
    // pause.
    ShadowLooper.idleMainLooper(ChatClickListener.SEND_TIMEOUT_MS + 100, TimeUnit.MILLISECONDS);
    app.controller.pause();
    assertTrue(window.statusView.getText().toString().startsWith("Delivery is unknown."));
    window.retryButton.performClick();
    // After retry the next send goes out as its own event with a new sendId.
    sendText("and dad");
    assertTrue(app.events.contains("FloatingChat.send {\"sendId\":\"and dad\",\"text\":\"and dad\"}"));
  }

  @Test
  public void aNewMessageLeavesTheFocusInTheInput() throws Exception {
    update(items(1));
    tap();
    window.inputField.requestFocus();
    update(items(2));
    AppHarness.step(10);
    assertEquals("message 2", message(1));
    // A new update rebuilds the message list but leaves keyboard focus in the input.
    assertTrue(window.inputField.hasFocus());
  }

  @Test
  public void backCollapsesThePanelAndKeepsTheDraft() throws Exception {
    update(items(1));
    tap();
    window.inputField.setText("draft");
    // Back on key down alone does nothing; the panel collapses only on key up.
    window.chatPanel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(window.expanded);
    window.chatPanel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertSame(window.bubble, window.attachedView);
    // Collapsing saves the input text as the draft, and the next tap restores it into the field.
    assertEquals("draft", window.draftText);
    tap();
    assertEquals("draft", window.inputField.getText().toString());
  }

  @Test
  public void phoneToolHidesTheWindowUntilTheCooldownEnds() throws Exception {
    update(items(1));
    // A phone tool call hides the whole window, so it cannot appear in what the tool sees or
    // touches.
    PhoneControlService.callTool(app.app, "phone_global_action", new JSONObject().put("action", "home"));
    assertNull(window.attachedView);
    AppHarness.step(PhoneControlService.TOOL_COOLDOWN_MS - 100);
    assertNull(window.attachedView);
    AppHarness.step(200);
    // The bubble returns only once TOOL_COOLDOWN_MS has passed, not 100 ms before.
    assertSame(window.bubble, window.attachedView);
  }
}
