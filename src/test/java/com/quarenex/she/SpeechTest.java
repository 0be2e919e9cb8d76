/*
 * Robolectric tests that drive the MobileSpeechRecognition plugin through AppHarness and check its
 * resolved data, rejection codes and the stream of events it emits. Each test builds a fresh
 * harness and destroys it afterwards, also clearing the fake microphone. The microphone helper
 * feeds synthetic 16 kHz audio to every AudioRecord the plugin opens, and waitForEnd blocks until
 * recognitionEnd arrives, then cuts the events to short names for list comparison. Other tests
 * inspect the model files that prepare leaves in the app's files dir, and one swaps in a
 * SheSpeechCore shadow whose d() returns 0.
 */
package com.quarenex.she;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.ShadowSheSpeechCore;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  /**
   * Directory name of the bundled model: the model start reports for zh-CN, and the folder prepare
   * fills under sherpa-asr in the files dir.
   */
  private static final String DEFAULT = "sherpa-onnx-sense-voice-funasr-nano-int8-2025-12-17";
  private AppHarness app;

  @Before
  public void start() throws Exception {
    app = new AppHarness(false);
  }

  @After
  public void stop() {
    app.destroy();
    // The source provider is set through a static call, so without this a later test's AudioRecord
    // would still read this test's fake audio.
    ShadowAudioRecord.clearSource();
  }

  private JSObject speech(String method, String json) throws Exception {
    return app.resolve("MobileSpeechRecognition", method, json);
  }

  /**
   * The microphone at its real 16 kHz rate: 0.3 s of silence, then a 440 Hz tone for toneSamples (forever when negative),
   * then silence; failAt makes reads from that sample on fail.
   */
  private static void microphone(int toneSamples, int failAt) {
    // One source per AudioRecord, so each record keeps its own sample position and a newly opened
    // one starts again at the leading silence.
    Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
    ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
      int position;

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        try {
          // Sleeping size/16 ms paces reads at 16 samples per millisecond, so a 1,600-sample read
          // takes 100 ms, as live audio would.
          Thread.sleep(size / 16);
        } catch (InterruptedException e) {
          return 0;
        }
        // The check runs before filling, so a read that starts below failAt is delivered whole;
        // with failAt 3,200 the first read from 0.2 s on fails, before the tone begins at 4,800.
        if (failAt >= 0 && position >= failAt) return AudioRecord.ERROR_INVALID_OPERATION;
        for (int n = 0; n < size; n++, position++) {
          // The tone covers positions 4,800 up to 4,800 + toneSamples, starting at 0.3 s;
          // toneSamples 16,000 gives exactly 1.0 s, the length the finalResult text is expected to
          // report.
          boolean tone = position >= 4_800 && (toneSamples < 0 || position < 4_800 + toneSamples);
          data[offset + n] = tone ? (short) (9_000 * Math.sin(2 * Math.PI * 440 * position / 16_000.0)) : 0;
        }
        return size;
      }
    }));
  }

  private List<String> waitForEnd() throws Exception {
    assertTrue(AppHarness.waitFor(() -> app.events.stream().anyMatch(e -> e.contains("recognitionEnd")), 20_000));
    List<String> names = new ArrayList<>();
    // Keeps the event name, plus the value when the JSON starts with a state, reason or error key:
    // a speechState event whose data begins with state listening becomes
    // "MobileSpeechRecognition.speechState listening"; any other payload, or such a key that is
    // not first, is dropped.
    for (String event : app.events) names.add(event.replaceAll(" \\{\"(state|reason|error)\":\"([^\"]*)\".*", " $2").replaceAll(" \\{.*", ""));
    return names;
  }

  private void grant() {
    shadowOf(app.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  @Test
  public void availabilityAndMicrophonePermission() throws Exception {
    JSObject result = speech("isAvailable", "{}");
    assertTrue(result.getBoolean("available"));
    // Nothing has been requested yet, so Plugin.getPermissionState reports prompt for the
    // ungranted permission.
    assertEquals("prompt", result.getString("permission"));
    grant();
    assertEquals("granted", speech("isAvailable", "{}").getString("permission"));
  }

  @Test
  public void prepareCopiesVerifiesAndLoadsTheBundledModel() throws Exception {
    assertTrue(speech("prepare", "{}").getBoolean("ready"));
    File dir = new File(app.app.getFilesDir(), "sherpa-asr/" + DEFAULT);
    assertTrue(new File(dir, "model.int8.onnx").isFile());
    assertTrue(new File(dir, ".sherpa-1.13.1-" + AsrModelConfig.defaultConfig().bundleSha256 + "-ready").isFile());
  }

  @Test
  public void probeDecodesSilenceAndWritesTheProbeFile() throws Exception {
    JSObject result = speech("probe", "{}");
    assertEquals(1, result.getInt("cases"));
    JSONObject probe = new JSONObject(Files.readString(new File(result.getString("path")).toPath()));
    JSONObject silence = probe.getJSONArray("cases").getJSONObject(0);
    assertTrue(silence.getBoolean("ok"));
    assertEquals("", silence.getString("text"));
  }

  @Test
  public void recognitionHearsOneUtteranceAndEnds() throws Exception {
    grant();
    microphone(16_000, -1);
    JSObject started = speech("start", "{\"language\":\"zh-CN\"}");
    assertTrue(started.getBoolean("listening"));
    assertEquals(DEFAULT, started.getString("model"));
    // A second start while the first session is listening is rejected with this code.
    assertEquals("SPEECH_RECOGNITION_BUSY", app.call("MobileSpeechRecognition", "start", "{}").code);
    assertEquals(List.of("MobileSpeechRecognition.speechState listening", "MobileSpeechRecognition.speechState speech_start",
        "MobileSpeechRecognition.speechState speech_end", "MobileSpeechRecognition.finalResult",
        "MobileSpeechRecognition.recognitionEnd result"), waitForEnd());
    assertTrue(app.events.get(3), app.events.get(3).contains("[auto] voiced audio, 1.0 s at about 4"));
    assertFalse(speech("stop", "{}").getBoolean("listening"));
  }

  @Test
  public void startChecksLanguageAndPermissionAndPicksTheModel() throws Exception {
    assertEquals("ASR_LANGUAGE_UNSUPPORTED", app.call("MobileSpeechRecognition", "start", "{\"language\":\"CRS-sc\"}").code);
    shadowOf(app.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("MICROPHONE_PERMISSION_DENIED", app.call("MobileSpeechRecognition", "start", "{}").code);
    // Denied, not prompt: Plugin.getPermissionState reports denied only for an alias already
    // requested, which the refused start did.
    assertEquals("denied", speech("isAvailable", "{}").getString("permission"));
    grant();
    microphone(16_000, -1);
    assertEquals("sherpa-onnx-whisper-tiny", speech("start", "{\"language\":\"fr\"}").getString("model"));
    waitForEnd();
    assertTrue(app.events.toString(), app.events.toString().contains("[fr] voiced audio"));
  }

  private List<String> endDuringSpeech(String method) throws Exception {
    app.events.clear();
    // toneSamples -1 keeps the tone going forever, so the session is still in speech when stop or
    // abort arrives.
    microphone(-1, -1);
    speech("start", "{}");
    assertTrue(AppHarness.waitFor(() -> app.events.toString().contains("speech_start"), 10_000));
    speech(method, "{}");
    return waitForEnd();
  }

  @Test
  public void captureEndsOnStopAbortAndReadFailure() throws Exception {
    grant();
    List<String> stopped = endDuringSpeech("stop");
    assertEquals("MobileSpeechRecognition.finalResult", stopped.get(3));
    assertEquals("MobileSpeechRecognition.recognitionEnd result", stopped.get(4));
    List<String> aborted = endDuringSpeech("abort");
    assertEquals(List.of("MobileSpeechRecognition.speechState speech_end", "MobileSpeechRecognition.recognitionError aborted",
        "MobileSpeechRecognition.recognitionEnd aborted"), aborted.subList(2, 5));

    app.events.clear();
    // Reads fail from sample 3,200, inside the leading silence, so no speech events come before
    // the audio-capture error.
    microphone(-1, 3_200);
    speech("start", "{}");
    assertEquals(List.of("MobileSpeechRecognition.speechState listening", "MobileSpeechRecognition.recognitionError audio-capture",
        "MobileSpeechRecognition.recognitionEnd error"), waitForEnd());
  }

  /** The native core failing to allocate its VAD state. */
  @Implements(SheSpeechCore.class)
  public static class ShadowNoVad extends ShadowSheSpeechCore {
    @Implementation
    protected static long d() {
      return 0;
    }
  }

  @Test
  @Config(shadows = ShadowNoVad.class)
  public void aFailedVadAllocationEndsTheSessionWithAnErrorAndKeepsTheWorker() throws Exception {
    grant();
    microphone(16_000, -1);
    speech("start", "{}");
    assertEquals(List.of("MobileSpeechRecognition.recognitionError audio-capture", "MobileSpeechRecognition.recognitionEnd error"), waitForEnd());
    // prepare still answers after the failed session, so that failure did not take the worker
    // down.
    assertTrue(speech("prepare", "{}").getBoolean("ready"));
  }

  @Test
  public void alteredStoredModelIsRecopiedAtTheNextLaunch() throws Exception {
    speech("prepare", "{}");
    File tokens = new File(app.app.getFilesDir(), "sherpa-asr/" + DEFAULT + "/tokens.txt");
    String original = Files.readString(tokens.toPath());
    Files.writeString(tokens.toPath(), "tampered");
    app.destroy();
    // The new harness stands for the next launch; its prepare must copy the original tokens.txt
    // back even though the ready marker from the first prepare is still there.
    app = new AppHarness(false);
    assertTrue(speech("prepare", "{}").getBoolean("ready"));
    assertEquals(original, Files.readString(tokens.toPath()));
  }
}
