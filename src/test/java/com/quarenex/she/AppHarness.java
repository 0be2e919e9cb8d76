/*
 * Boots MainActivity under Robolectric and drives its plugins through the activity's bridge,
 * appending each event the bridge hands its listener to events as "plugin.event data". call gives
 * the bridge a PluginCall whose callback stores the first outcome, then pumps the main looper
 * through waitFor until that outcome appears. resolve wraps call and turns a rejection into a test
 * failure. Tests end with destroy, which runs the rest of the lifecycle.
 */
package com.quarenex.she;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Device;

/** Starts MainActivity as the app does and calls its plugins through the bridge, as the web UI would. */
final class AppHarness {
  /** A call's outcome: resolved data, or a rejection's code and message. */
  static final class Result {
    final boolean resolved;
    final JSObject data;
    final String code;
    final String message;

    Result(boolean resolved, JSObject data, String code, String message) {
      this.resolved = resolved;
      this.data = data;
      this.code = code;
      this.message = message;
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Copy-on-write, so the listener can append from any thread while a test reads the list.
   */
  final List<String> events = new CopyOnWriteArrayList<>();
  final ActivityController<MainActivity> controller;

  /** withGateway installs libmyclaw.so, so plugin load starts the gateway. */
  AppHarness(boolean withGateway) throws Exception {
    // The key store provider and the gateway are put in place before setup(), which creates the
    // activity and loads the plugins.
    stubs.AndroidKeyStoreProvider.install();
    if (withGateway) Device.installGateway(app);
    // With this set, startActivity fails when no activity resolves for its intent, instead of
    // passing silently.
    shadowOf(app).checkActivities(true);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.get().getBridge().setEventListener((plugin, event, data) -> events.add(plugin + "." + event + " " + data));
  }

  Result call(String plugin, String method, String json) throws Exception {
    AtomicReference<Result> outcome = new AtomicReference<>();
    PluginCall call = new PluginCall(plugin, method, new JSObject(json),
        (c, resolved, data, message, code) -> outcome.compareAndSet(null, new Result(resolved, data, code, message)));
    controller.get().getBridge().callPluginMethod(plugin, method, call);
    // 30 s of wall time; about 3,000 steps of 10 ms each.
    if (!waitFor(() -> outcome.get() != null, 30_000)) throw new AssertionError(plugin + "." + method + " gave no result");
    return outcome.get();
  }

  JSObject resolve(String plugin, String method, String json) throws Exception {
    Result result = call(plugin, method, json);
    if (!result.resolved) throw new AssertionError(plugin + "." + method + " rejected " + result.code + ": " + result.message);
    return result.data;
  }

  /** Runs the main looper, its clock and background work until the condition holds or ms pass. */
  static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
    long deadline = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      // The deadline is checked only after the condition fails, so with ms = 0 a condition that
      // already holds still gives true.
      if (System.currentTimeMillis() > deadline) return false;
      step(10);
    }
    return true;
  }

  static void step(long ms) throws InterruptedException {
    // The sleep gives other threads real time, and idleFor then moves the main looper's clock
    // forward by the same amount and runs the tasks that are due.
    Thread.sleep(ms);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  void destroy() {
    // The check lets destroy be called twice without driving an already destroyed activity through
    // the lifecycle again.
    if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
  }
}
