/*
 * Moves the bubble window with the finger, measuring from the raw screen point and the
 * bubbleParams position recorded on touch-down. A gesture counts as a drag only once it passes the
 * system touch slop; a release before that becomes a click on the view.
 */
package com.quarenex.she;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/** Dragging target for the bubble. */
public final class FloatingDragListener implements View.OnTouchListener {
  public float touchDownX;
  public float touchDownY;
  public int startX;
  public int startY;
  public boolean moved;
  public final FloatingChatWindow window;

  public FloatingDragListener(FloatingChatWindow window) {
    this.window = window;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    WindowManager.LayoutParams params = window.bubbleParams;
    int action = event.getActionMasked();
    // The touch-down point and the window position are recorded, and returning true keeps move and
    // up events coming.
    if (action == MotionEvent.ACTION_DOWN) {
      touchDownX = event.getRawX();
      touchDownY = event.getRawY();
      startX = params.x;
      startY = params.y;
      moved = false;
      return true;
    }
    if (action == MotionEvent.ACTION_MOVE) {
      float dx = event.getRawX() - touchDownX;
      float dy = event.getRawY() - touchDownY;
      // Once the slop is passed, moved stays true for the rest of the gesture.
      if (Math.hypot(dx, dy) > ViewConfiguration.get(window.service).getScaledTouchSlop()) {
        moved = true;
      }
      if (moved) {
        // For example, a start of 900,800 moved by −120,+40 gives 780,840 before clamping.
        params.x = startX + Math.round(dx);
        params.y = startY + Math.round(dy);
        window.clampBubblePosition();
        // If the bubble is detached, only its params change, and they take effect on its next
        // attach.
        if (window.attachedView == window.bubble) {
          try {
            window.windowManager.updateViewLayout(window.bubble, params);
          } catch (RuntimeException error) {
            window.detachView();
          }
        }
      }
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      if (!moved) {
        view.performClick();
      }
      return true;
    }
    if (action == MotionEvent.ACTION_CANCEL) {
      return true;
    }
    return false;
  }
}
