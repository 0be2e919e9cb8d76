// The start: launches MainActivity under Robolectric and plays the file of lines named by
// -Dexample.input (see the README), printing one line per result and per event.
package com.quarenex.she;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
  /**
   * Indexed by the global action number the service records. Back, home, recents and notifications
   * are the platform's actions 1 to 4, and index 0 is unused.
   */
  private static final String[] GLOBAL_ACTIONS = {"", "back", "home", "recents", "notifications"};
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Built in play and used by every command; the activity's bridge is where plugin calls are sent.
   */
  private ActivityController<MainActivity> controller;
  /**
   * Null until a connect command. While it is null, global actions are not printed and the window
   * verbs have no window to act on.
   */
  private PhoneControlService service;
  /**
   * How many of the service's global actions are already printed, so each call prints only the new
   * ones.
   */
  private int globalActionsSeen;
  /**
   * Set by the destroy verb so the finally block doesn't pause, stop and destroy the activity a
   * second time.
   */
  private boolean destroyed;

  @Test
  public void play() throws Exception {
    Device.prepare(app);
    // Starting an activity that no installed app handles fails, as on a phone.
    shadowOf(app).checkActivities(true);
    // setup takes the activity through create, start and resume, so the bridge and its registered
    // plugins exist before the event listener is attached.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.get().getBridge().setEventListener(
        (plugin, event, data) -> print("event " + plugin + "." + event + " " + data));
    try {
      // Each line that isn't blank or a # comment is one JSON command. With a plugin key it is a
      // plugin call; otherwise it names a host verb. Commands run in file order, and each finishes
      // before the next starts.
      for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
        if (line.isBlank() || line.trim().startsWith("#")) continue;
        JSONObject command = new JSONObject(line);
        if (command.has("plugin")) call(command);
        else host(command);
      }
    } finally {
      if (!destroyed) controller.pause().stop().destroy();
    }
  }

  /**
   * Synchronized because plugin events, screen actions and results can print from different
   * threads. Flushing keeps the output complete even if the run stops early.
   */
  private static synchronized void print(String line) {
    System.out.println(line);
    System.out.flush();
  }

  /** Lets the main looper and the background work run for ms milliseconds. */
  private static void step(long ms) throws InterruptedException {
    // The real sleep gives background threads wall-clock time. Idling the main looper by the same
    // span then runs its posted and delayed tasks, such as a send timeout, as if that much time
    // had passed.
    Thread.sleep(ms);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void call(JSONObject command) throws Exception {
    String plugin = command.getString("plugin");
    String method = command.getString("method");
    JSONObject data = command.optJSONObject("data");
    AtomicReference<String> outcome = new AtomicReference<>();
    // compareAndSet keeps only the first resolve or reject, so a call answered twice prints its
    // first answer. A reject prints as reject followed by its code and message.
    PluginCall call = new PluginCall(plugin, method, JSObject.fromJSONObject(data == null ? new JSONObject() : data),
        (c, resolved, result, message, code) ->
            outcome.compareAndSet(null, resolved ? "resolve " + result : "reject " + code + " " + message));
    controller.get().getBridge().callPluginMethod(plugin, method, call);
    // Polls in 10 ms steps for up to 30 s of wall time. Each step also advances the main looper,
    // so plugin replies posted there get to run.
    long deadline = System.currentTimeMillis() + 30_000;
    while (outcome.get() == null && System.currentTimeMillis() < deadline) step(10);
    print(plugin + "." + method + " " + (outcome.get() == null ? "no result within 30 s" : outcome.get()));
    // Only the next activity started since the last check is printed, after the call's result.
    Intent started = shadowOf(controller.get()).getNextStartedActivity();
    if (started != null) {
      print("started " + started.getAction() + " " + started.getData() + " package=" + started.getPackage());
    }
    if (service != null) {
      List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
      // The index carries over between calls. With five recorded actions of which three were
      // printed before, only the fourth and fifth print now.
      for (; globalActionsSeen < actions.size(); globalActionsSeen++) {
        print("screen global action " + GLOBAL_ACTIONS[actions.get(globalActionsSeen)]);
      }
    }
  }

  private void host(JSONObject command) throws Exception {
    String verb = command.getString("host");
    // Null until connect has run and the service has a floating window; the touch, type, press,
    // back and window-dependent verbs need it.
    FloatingChatWindow window = service == null ? null : service.floatingWindow;
    switch (verb) {
      case "pause": controller.pause(); break;
      case "resume": controller.resume(); break;
      case "destroy":
        controller.pause().stop().destroy();
        destroyed = true;
        break;
      case "wait":
        // Runs whole 10 ms steps, so ms rounds up: 25 gives three steps, or 30 ms.
        for (long waited = 0; waited < command.getLong("ms"); waited += 10) step(10);
        break;
      // Installs a package with one activity that answers VIEW intents for the given scheme. With
      // checkActivities on, starting such an intent then succeeds and is recorded instead of
      // failing.
      case "install": {
        String name = command.getString("package");
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName activity = new ComponentName(name, name + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(command.getString("scheme"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        break;
      }
      case "grant": shadowOf(app).grantPermissions(command.getString("permission")); break;
      case "deny": shadowOf(app).denyPermissions(command.getString("permission")); break;
      case "microphone": {
        short[] samples = readWav(Files.readAllBytes(Paths.get(command.getString("wav"))));
        // Robolectric asks the provider on every read, so each recorder keeps its own source.
        Map<AudioRecord, PacedSource> sources = new ConcurrentHashMap<>();
        // Replaces any earlier provider, so after each microphone command every new recorder
        // starts from the WAV's first sample.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new PacedSource(samples)));
        break;
      }
      case "connect":
        // setupService creates the service, and onServiceConnected is then called directly, since
        // nothing binds the accessibility service in this run.
        service = Robolectric.setupService(PhoneControlService.class);
        service.onServiceConnected();
        break;
      // Sets what the service sees as the active window's root; connect must come first.
      case "screen": shadowOf(service).setRootInActiveWindow(screen(command)); break;
      case "touch": {
        // Any action other than down or move is sent as up.
        int action = command.getString("action").equals("down") ? MotionEvent.ACTION_DOWN
            : command.getString("action").equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
        // A single-pointer event with down time 0, the current uptime as its event time and no
        // meta state.
        window.bubble.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
            (float) command.getDouble("x"), (float) command.getDouble("y"), 0));
        break;
      }
      case "type": window.inputField.setText(command.getString("text")); break;
      case "press": {
        String name = command.getString("button");
        // Any name other than send, retry or expand presses the header's child at index 1.
        Button button = name.equals("send") ? window.sendButton : name.equals("retry") ? window.retryButton
            : name.equals("expand") ? window.expandButton : (Button) window.header.getChildAt(1);
        // A person can press only a button that shows and is enabled.
        if (button.isShown() && button.isEnabled()) button.performClick();
        else print("host press " + name + ": not available");
        break;
      }
      case "back":
        // A full press, down then up; the panel collapses on the up event.
        window.chatPanel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.chatPanel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        break;
      case "windows": printWindows(window); break;
      // An unknown verb ends the run with this exception, after the finally block in play has torn
      // down the activity.
      default: throw new IllegalArgumentException("Unknown host verb: " + verb);
    }
  }

  /** The other app's screen: a root with the given nodes; actions on them are printed. */
  private AccessibilityNodeInfo screen(JSONObject command) throws Exception {
    String packageName = command.getString("package");
    AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
    root.setPackageName(packageName);
    root.setClassName("android.widget.FrameLayout");
    JSONArray nodes = command.getJSONArray("nodes");
    for (int n = 0; n < nodes.length(); n++) {
      JSONObject spec = nodes.getJSONObject(n);
      AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
      node.setPackageName(packageName);
      node.setText(spec.optString("text", ""));
      node.setClassName(spec.optString("class", "android.widget.TextView"));
      node.setClickable(spec.optBoolean("clickable"));
      node.setEditable(spec.optBoolean("editable"));
      JSONArray b = spec.optJSONArray("bounds");
      // bounds is given as [left, top, right, bottom] in screen pixels.
      if (b != null) node.setBoundsInScreen(new Rect(b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3)));
      // Captured once, so printed actions name the node by its original text even after a set-text
      // action has changed it.
      String label = spec.optString("text", "");
      // Every action returns true, so the service sees each one succeed. Set-text also updates the
      // node so later reads see the new text; actions other than set-text and click are accepted
      // without printing.
      shadowOf(node).setOnPerformActionListener((action, arguments) -> {
        if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
          node.setText(arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
          print("screen set text on \"" + label + "\": \"" + node.getText() + "\"");
        } else if (action == AccessibilityNodeInfo.ACTION_CLICK) {
          print("screen click on \"" + label + "\"");
        }
        return true;
      });
      // Nodes become direct children of the root in the given order, with no deeper nesting.
      shadowOf(root).addChild(node);
    }
    return root;
  }

  private void printWindows(FloatingChatWindow window) {
    WindowManager manager = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
    // The views the window manager holds now. Views that are neither the bubble nor the chat panel
    // are skipped, and if none match, the line reads windows none.
    List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    List<String> shown = new ArrayList<>();
    for (View view : views) {
      // The badge shows as its quoted text when visible and as none otherwise, and it is appended
      // to both the bubble and the panel.
      String badge = window == null ? "" : " badge="
          + (window.badgeView.getVisibility() == View.VISIBLE ? "\"" + window.badgeView.getText() + "\"" : "none");
      if (window != null && view == window.bubble) {
        shown.add("bubble x=" + window.bubbleParams.x + " y=" + window.bubbleParams.y + badge);
      } else if (window != null && view == window.chatPanel) {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) view.getLayoutParams();
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < window.messageList.getChildCount(); i++) {
          // Every child of the message list is read as a TextView; only the count and the first
          // and last texts are printed.
          messages.add(String.valueOf(((TextView) window.messageList.getChildAt(i)).getText()));
        }
        shown.add("panel x=" + p.x + " y=" + p.y + " w=" + p.width + " h=" + p.height + " compact=" + window.compact
            + " title=\"" + window.titleView.getText() + "\" messages=" + messages.size() + " first=\""
            + (messages.isEmpty() ? "" : messages.get(0)) + "\" last=\"" + (messages.isEmpty() ? "" : messages.get(messages.size() - 1))
            + "\" status=\"" + window.statusView.getText() + "\" input=\"" + window.inputField.getText()
            + "\" inputEnabled=" + window.inputField.isEnabled() + " sendEnabled=" + window.sendButton.isEnabled()
            + " retry=" + (window.retryButton.getVisibility() == View.VISIBLE) + " expand=" + (window.expandButton.getVisibility() == View.VISIBLE) + badge);
      }
    }
    print("windows " + (shown.isEmpty() ? "none" : String.join("; ", shown)));
  }

  /** PCM16 mono samples from a WAV file's data chunk. */
  static short[] readWav(byte[] wav) {
    // WAV fields are little-endian. Position 12 skips the RIFF id, the total size and the WAVE
    // form type, which puts the buffer at the first chunk.
    ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    buffer.position(12);
    // Each chunk is a 4-byte id and a 4-byte size. Chunks before data, the format chunk included,
    // are skipped, so the samples are read as 16-bit mono whatever the header says.
    while (buffer.remaining() >= 8) {
      byte[] id = new byte[4];
      buffer.get(id);
      int size = buffer.getInt();
      if (new String(id, java.nio.charset.StandardCharsets.US_ASCII).equals("data")) {
        // Two bytes make one sample: a 32000-byte data chunk gives 16000 samples, which is one
        // second at the rate PacedSource plays.
        short[] samples = new short[size / 2];
        buffer.asShortBuffer().get(samples);
        return samples;
      }
      // An odd-sized chunk carries one pad byte, so a chunk of size 25 is skipped as 26 bytes.
      buffer.position(buffer.position() + size + (size & 1));
    }
    throw new IllegalArgumentException("WAV file has no data chunk");
  }

  /** The microphone: the WAV's samples at their real 16 kHz rate, then silence. */
  private static final class PacedSource implements ShadowAudioRecord.AudioRecordSource {
    private final short[] samples;
    /**
     * Samples handed out so far, silence included. It sets both the next sample index and the
     * pacing.
     */
    private long delivered;
    /**
     * System.nanoTime of the first read; pacing counts from there.
     */
    private long started;

    PacedSource(short[] samples) {
      this.samples = samples;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
      if (started == 0) started = System.nanoTime();
      // A read is due when every sample through its end would have played at 16000 per second.
      // With 1600 samples delivered and 1600 more asked for, it is due 200 ms after the first
      // read.
      long due = started + (delivered + sizeInShorts) * 1_000_000_000L / 16_000;
      try {
        long wait = due - System.nanoTime();
        // Sleeps only when ahead of schedule. A late read returns at once, so reads catch up after
        // a stall.
        if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // An interrupt ends the read with nothing delivered and restores the flag for the caller.
        return 0;
      }
      for (int n = 0; n < sizeInShorts; n++) {
        long index = delivered + n;
        // Past the end of the WAV the source gives zeros, so the recorder keeps receiving silence.
        audioData[offsetInShorts + n] = index < samples.length ? samples[(int) index] : 0;
      }
      delivered += sizeInShorts;
      return sizeInShorts;
    }
  }
}
