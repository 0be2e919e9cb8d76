/*
 * Runs offline speech recognition for a Capacitor web layer. JavaScript calls isAvailable,
 * prepare, probe, start, stop and abort, and results come back as speechState, finalResult,
 * recognitionError and recognitionEnd events. Heavy work runs on one daemon worker thread: it
 * copies bundled model assets into app storage, checks them against a bundle SHA-256, caches a
 * native recognizer per model and language, then runs the microphone capture loop. Session fields
 * are shared between the call thread and the worker and are touched only under stateLock. Each
 * start bumps a session number, so stale loops and late emits are ignored, and recognitionEnd
 * fires at most once per session.
 */
package com.quarenex.she;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the plugin under the JavaScript name and maps the microphone alias to RECORD_AUDIO;
 * the alias must equal MICROPHONE_PERMISSION because getPermissionState and
 * requestPermissionForAlias look the permission up by that string.
 */
@CapacitorPlugin(name = "MobileSpeechRecognition", permissions = @Permission(alias = MobileSpeechRecognitionPlugin.MICROPHONE_PERMISSION, strings = { android.Manifest.permission.RECORD_AUDIO }))
public class MobileSpeechRecognitionPlugin extends Plugin {
    // Used by prepare and probe, and as the starting value of currentSpec before any model has
    // been loaded.
    private static final AsrModelConfig DEFAULT_SPEC = AsrModelConfig.defaultConfig();
    private static final String TAG = "MobileSpeechRecognition";
    static final String MICROPHONE_PERMISSION = "microphone";
    private static final String ENGINE = "sherpa-onnx-offline";
    private static final String MODEL_NAME = "sherpa-onnx-sense-voice-funasr-nano-int8-2025-12-17";
    private static final String ASR_ASSET_DIR = "sherpa-asr/sherpa-onnx-sense-voice-funasr-nano-int8-2025-12-17";
    // Shared by the AudioRecord format, the utterance cap and the probe's silence length; the
    // pre-speech trim in captureLoop also uses it as one second of samples.
    private static final int SAMPLE_RATE = 16_000;
    private static final int PRE_SPEECH_BUFFER_SECONDS = 1;
    // Multiplied by SAMPLE_RATE in captureLoop: 16000 × 20 = 320000 samples forces a decode even
    // without a speech-end event.
    private static final int MAX_UTTERANCE_SECONDS = 20;
    // Sent as the numeric code field of recognitionError events, next to the text message.
    private static final int ERROR_AUDIO_CAPTURE = 1;
    private static final int ERROR_ABORTED = 2;

    // Guards every session field below; recognizers is not guarded because every shown access to
    // it happens on the worker thread.
    private final Object stateLock = new Object();
    // Keyed by "name|language", so the same model name with another language gets its own native
    // recognizer.
    private final Map<String, SheSpeechCoreHandle> recognizers = new HashMap<>();
    // Single thread, so prepare, probe and a new start queue behind a running capture loop until
    // that session ends.
    private ExecutorService worker;
    // Reassigned by ensureModelDir for each model loaded, so it always points at the most recently
    // prepared model's directory.
    private File modelDir;
    private AudioRecord audioRecord;
    // Must be set before verifyModelBundle runs, because that method reads its file list and hash
    // from here rather than from a parameter.
    private AsrModelConfig currentSpec = DEFAULT_SPEC;
    // Incremented on every accepted start; workers compare their captured number against it to
    // detect that a newer session has replaced them.
    private int activeSession;
    private boolean starting;
    private boolean listening;
    // Starts true so canEmit and finishSession do nothing until the first session clears it.
    private boolean endSent = true;
    private StopMode stopMode = StopMode.NONE;

    @Override
    public void load() {
        // The daemon flag keeps this thread from holding the process open on exit.
        worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "she-sherpa-asr");
            thread.setDaemon(true);
            return thread;
        });
        // Initial value for the default bundle; ensureModelDir replaces it with the chosen model's
        // directory.
        modelDir = new File(getContext().getFilesDir(), ASR_ASSET_DIR);
        Log.i(
            TAG,
            "Sherpa-ONNX mobile ASR ready for lazy initialization (default bundle f1d6517a1ba89293831747af41f7849bab06497c85721ad96b0d2e339c29a073)"
        );
    }

    // Reports availability only when the default model assets exist and every Whisper tiny file
    // can be opened; opening and closing each stream proves it is readable, and any IOException
    // gives false.
    private boolean assetsAvailable() {
        AssetManager assets = getContext().getAssets();
        if (!SpeechSupport.hasAssetModel(assets, AsrModelConfig.defaultConfig())) {
            return false;
        }
        // Every bundled Whisper tiny file must also be readable.
        for (String name : SpeechSupport.WHISPER_TINY_FILES) {
            try {
                InputStream stream = assets.open(
                    "sherpa-asr/sherpa-onnx-whisper-tiny/" + name,
                    AssetManager.ACCESS_STREAMING
                );
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException exception) {
                return false;
            }
        }
        return true;
    }

    // Per-model check used by start, which can pick a model other than the default.
    private boolean assetsAvailable(AsrModelConfig model) {
        return SpeechSupport.hasAssetModel(getContext().getAssets(), model);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("available", assetsAvailable());
        result.put("engine", ENGINE);
        result.put("model", MODEL_NAME);
        // Reports the microphone permission as its enum name so the web side can decide whether
        // start will prompt.
        result.put("permission", getPermissionState(MICROPHONE_PERMISSION).toString());
        call.resolve(result);
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // Cheap asset check on the calling thread, so a missing bundle is rejected without queuing
        // work.
        if (!assetsAvailable()) {
            call.reject(
                "Bundled Sherpa-ONNX ASR assets are unavailable",
                "SPEECH_RECOGNITION_UNAVAILABLE"
            );
            return;
        }
        // Loading may copy and hash the whole bundle, so it runs on the worker; the call resolves
        // only after the recognizer exists.
        worker.execute(() -> {
            try {
                ensureRecognizer(DEFAULT_SPEC);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("ready", true);
                result.put("engine", ENGINE);
                result.put("model", MODEL_NAME);
                call.resolve(result);
            } catch (Exception exception) {
                Log.e(TAG, "Unable to prepare Sherpa-ONNX ASR", exception);
                call.reject(
                    "Unable to prepare on-device speech recognition",
                    "SPEECH_RECOGNITION_PREPARE_FAILED",
                    exception
                );
            }
        });
    }

    @PluginMethod
    public void probe(PluginCall call) {
        // runProbeCase turns its own inference failures into result entries, so a rejection here
        // comes from loading the recognizer, building JSON or writing the probe file.
        worker.execute(() -> {
            JSONArray results = new JSONArray();
            try {
                SheSpeechCoreHandle recognizer = ensureRecognizer(DEFAULT_SPEC);
                // Each entry of SpeechProbeCases.cases adds one result object, and the resolved
                // cases count is that array's length.
                for (EmptyMarker probe : SpeechProbeCases.cases) {
                    results.put(runProbeCase(recognizer, probe));
                }
                File file = SpeechSupport.writeSpeechProbe(getContext(), results);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("path", file.getAbsolutePath());
                result.put("cases", results.length());
                call.resolve(result);
            } catch (Exception exception) {
                Log.e(TAG, "Unable to capture ASR speech probe", exception);
                call.reject(
                    "Unable to capture ASR speech probe",
                    "ASR_PROBE_FAILED",
                    exception
                );
            }
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        String language = call.getString("language", null);
        if (language != null) {
            // Lowercasing with Locale.ROOT keeps the match the same under every device locale, so
            // "CEB-PH" is rejected like "ceb-ph", before any asset or permission check.
            switch (language.toLowerCase(Locale.ROOT)) {
                case "ceb-ph", "crs-sc" -> {
                    call.reject(
                        "Offline speech recognition is unavailable for this language",
                        "ASR_LANGUAGE_UNSUPPORTED"
                    );
                    return;
                }
            }
        }
        // The chosen model decides which assets are checked, which recognizer cache key is used
        // and which model name is reported back.
        AsrModelConfig model = SpeechSupport.findWhisperModel(language);
        String modelName = model.name;
        Log.i(
            TAG,
            "Recognition start requested; language=" + language +
                ", model=" + modelName +
                ", microphone permission=" + getPermissionState(MICROPHONE_PERMISSION)
        );
        if (!assetsAvailable(model)) {
            Log.e(TAG, "Bundled ASR assets are unavailable for " + modelName);
            call.reject(
                "Bundled Sherpa-ONNX ASR assets are unavailable",
                "SPEECH_RECOGNITION_UNAVAILABLE"
            );
            return;
        }
        // Without the grant the call is parked and resumed in microphonePermissionCallback, which
        // derives the model again from the call's language option.
        if (getPermissionState(MICROPHONE_PERMISSION) != PermissionState.GRANTED) {
            requestPermissionForAlias(MICROPHONE_PERMISSION, call, "microphonePermissionCallback");
            return;
        }
        startRecognition(call, model);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Resolves with whether a session was starting or listening when the stop arrived; the
        // capture loop still decodes any speech in progress before ending.
        boolean active = requestStop(StopMode.STOP);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("listening", active);
        call.resolve(result);
    }

    @PluginMethod
    public void abort(PluginCall call) {
        // Always reports listening false, whether or not a session was active.
        requestStop(StopMode.ABORT);
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("listening", false);
        call.resolve(result);
    }

    @PermissionCallback
    public void microphonePermissionCallback(PluginCall call) {
        // A denied prompt rejects the original start call rather than leaving it pending.
        if (getPermissionState(MICROPHONE_PERMISSION) != PermissionState.GRANTED) {
            call.reject(
                "Microphone permission was denied",
                "MICROPHONE_PERMISSION_DENIED"
            );
            return;
        }
        startRecognition(
            call,
            SpeechSupport.findWhisperModel(call.getString("language", null))
        );
    }

    // Claims the session under the lock, then hands model loading, recorder setup and the capture
    // loop to the worker; a second start while one is starting or listening is rejected as busy.
    private void startRecognition(PluginCall call, AsrModelConfig model) {
        int session;
        synchronized (stateLock) {
            if (starting || listening) {
                call.reject(
                    "Speech recognition is already active",
                    "SPEECH_RECOGNITION_BUSY"
                );
                return;
            }
            // The new number makes any older worker's shouldCapture, canEmit and finishSession
            // checks fail from here on.
            session = ++activeSession;
            starting = true;
            listening = false;
            // Re-enables events for this session; clearFailedStart or finishSession sets it back
            // to true.
            endSent = false;
            stopMode = StopMode.NONE;
        }

        worker.execute(() -> {
            AudioRecord record = null;
            try {
                SheSpeechCoreHandle recognizer = ensureRecognizer(model);
                record = createAudioRecord();
                record.startRecording();
                // The recording state is checked here, and a recorder that did not start is
                // treated as a failed start.
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("Android AudioRecord did not enter the recording state");
                }
                // Model loading can take long, so a stop, an abort or a newer session that arrived
                // meanwhile cancels this start instead of publishing the recorder.
                synchronized (stateLock) {
                    if (session != activeSession || stopMode != StopMode.NONE) {
                        throw new PhoneControlException();
                    }
                    audioRecord = record;
                    starting = false;
                    listening = true;
                }
                // The capture loop now owns the recorder and releases it itself.
                record = null;
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("listening", true);
                result.put("engine", ENGINE);
                result.put("model", model.name);
                // The call resolves before the loop because captureLoop blocks the worker until
                // the session ends.
                call.resolve(result);
                Log.i(TAG, "Microphone capture started for session " + session);
                captureLoop(session, recognizer);
            } catch (PhoneControlException exception) {
                // record is non-null here only when the failure came before the hand-off, so the
                // loop never double-releases a recorder.
                releaseAudioRecord(record);
                // Resets the flags and sets endSent, so a failed start ends with the rejection
                // alone and never with a recognitionEnd event.
                clearFailedStart(session);
                call.reject(
                    "Speech recognition was cancelled",
                    "SPEECH_RECOGNITION_ABORTED"
                );
            } catch (Exception exception) {
                Log.e(TAG, "Unable to start Sherpa-ONNX ASR", exception);
                releaseAudioRecord(record);
                clearFailedStart(session);
                call.reject(
                    "Unable to start on-device speech recognition",
                    "SPEECH_RECOGNITION_START_FAILED",
                    exception
                );
            }
        });
    }

    // Reads microphone chunks for one session, keeps about a second of pre-speech audio, and
    // decodes the collected segment on a speech-end event or at the 20-second cap. After a decode
    // it marks the session stopped, so one start yields at most one endpoint transcript; the
    // finally block then emits the outcome and ends the session.
    private void captureLoop(int session, SheSpeechCoreHandle recognizer) {
        AudioRecord record;
        synchronized (stateLock) {
            // Returns quietly if the session was replaced or the recorder cleared between the
            // hand-off and this point.
            if (session != activeSession || audioRecord == null) {
                return;
            }
            record = audioRecord;
        }

        int maxSamples = SAMPLE_RATE * MAX_UTTERANCE_SECONDS;
        // At least 1600 frames, which is 100 ms at 16 kHz, even when the recorder reports a
        // smaller buffer.
        int bufferFrames = Math.max(SAMPLE_RATE / 10, record.getBufferSizeInFrames());
        short[] buffer = new short[bufferFrames];
        List<float[]> utterance = new ArrayList<>();
        int utteranceSamples = 0;
        boolean speaking = false;
        String transcript = "";
        String error = null;
        // Stays "result" on a normal end even when no transcript was produced; only errors and
        // aborts change it.
        String endReason = "result";

        try {
            // The returned value must be nonzero and is passed to SheSpeechCore.h in the finally
            // block, so it is released even when the loop throws.
            long vad = SheSpeechCore.d();
            if (vad == 0) {
                throw new IllegalStateException("Unable to allocate speech VAD state");
            }
            try {
                emitSpeechState(session, "listening", 0f);
                while (shouldCapture(session)) {
                    int read = record.read(buffer, 0, buffer.length);
                    // Checked again after the blocking read, because requestStop calls
                    // record.stop, which can end the read with data that should be discarded.
                    if (!shouldCapture(session)) {
                        break;
                    }
                    // A zero or negative count ends the session as an error, and the count is put
                    // in the message.
                    if (read <= 0) {
                        error = "Android microphone read failed: " + read;
                        endReason = "error";
                        break;
                    }

                    float[] chunk = SheSpeechCore.l(buffer, read);
                    // The chunk is added before the event is checked, so the audio that triggered
                    // speech start is part of the segment.
                    utterance.add(chunk);
                    utteranceSamples += chunk.length;
                    int vadEvent = SheSpeechCore.i(vad, chunk);
                    float volumeLevel = SheSpeechCore.k(vad);
                    // VAD events: 1 = speech started, 2 = speech ended.
                    if (vadEvent == 1) {
                        if (!speaking) {
                            speaking = true;
                            emitSpeechState(session, "speech_start", volumeLevel);
                        }
                    } else if (vadEvent == 2) {
                        // After decoding, markStopAfterEndpoint ends listening, and continue skips
                        // the trim and cap checks so the next shouldCapture exits the loop.
                        speaking = false;
                        emitSpeechState(session, "speech_end", volumeLevel);
                        transcript = decodeSegment(utterance, utteranceSamples, recognizer);
                        utterance.clear();
                        utteranceSamples = 0;
                        markStopAfterEndpoint(session);
                        continue;
                    }

                    // Outside speech, the oldest chunks are dropped while more than one second is
                    // held; with 1600-sample chunks, 11 chunks (17600) lose one to reach 16000 and
                    // trimming stops, leaving a one-second pre-roll.
                    if (!speaking) {
                        while (utteranceSamples > SAMPLE_RATE && !utterance.isEmpty()) {
                            utteranceSamples -= utterance.remove(0).length;
                        }
                        continue;
                    }

                    // Speech longer than 320000 samples is decoded without waiting for an end
                    // event, and then the session is stopped like a normal endpoint.
                    if (utteranceSamples >= maxSamples) {
                        transcript = decodeSegment(utterance, utteranceSamples, recognizer);
                        utterance.clear();
                        utteranceSamples = 0;
                        if (speaking) {
                            speaking = false;
                            emitSpeechState(session, "speech_end", volumeLevel);
                        }
                        markStopAfterEndpoint(session);
                    }
                }
                // A manual stop in the middle of speech still decodes what was collected; an
                // abort, or a transcript that was already decoded, skips this step.
                if (
                    getStopMode(session) == StopMode.STOP &&
                    transcript.isEmpty() &&
                    speaking &&
                    utteranceSamples > 0
                ) {
                    transcript = decodeSegment(utterance, utteranceSamples, recognizer);
                }
            } finally {
                SheSpeechCore.h(vad);
            }
        } catch (Exception exception) {
            // Exceptions after a stop or abort are expected side effects of stopping the recorder
            // and are not reported as errors.
            if (getStopMode(session) == StopMode.NONE) {
                error = exception.getMessage();
                if (error == null || error.isEmpty()) {
                    error = exception.toString();
                }
                endReason = "error";
                Log.e(TAG, "Sherpa-ONNX ASR capture failed", exception);
            }
        } finally {
            if (speaking) {
                emitSpeechState(session, "speech_end", 0f);
            }
            // An abort wins over an error, and an error wins over a transcript; a replaced session
            // counts as aborted, but canEmit then blocks all of these events.
            if (getStopMode(session) == StopMode.ABORT) {
                emitError(session, ERROR_ABORTED, "aborted");
                endReason = "aborted";
            } else if (error != null) {
                emitError(session, ERROR_AUDIO_CAPTURE, "audio-capture");
            } else if (!transcript.isEmpty()) {
                emitTranscript(session, "finalResult", transcript);
            }
            // Released before finishSession, so the recorder is free by the time the web side
            // receives recognitionEnd.
            releaseCapture(session, record);
            finishSession(session, endReason);
        }
    }

    // Joins the chunks into one array of at most samples values and runs a fresh native stream
    // over it, freeing the stream in finally. Returns "" for no samples or a null recognizer, and
    // rethrows decode failures after logging them.
    private String decodeSegment(
        List<float[]> chunks,
        int samples,
        SheSpeechCoreHandle recognizer
    ) {
        if (samples <= 0 || recognizer == null) {
            return "";
        }
        float[] audio = new float[samples];
        int offset = 0;
        for (float[] chunk : chunks) {
            // Clamps each copy to the space left, so a samples total smaller than the chunk
            // lengths truncates the last chunk instead of overflowing.
            int count = Math.min(chunk.length, samples - offset);
            if (count <= 0) {
                break;
            }
            System.arraycopy(chunk, 0, audio, offset, count);
            offset += count;
        }
        if (offset == 0) {
            return "";
        }
        try {
            // The handle is checked before creating the stream and again before decoding, and a
            // zero value is reported as a closed recognizer.
            if (recognizer.handle == 0) {
                throw new IllegalStateException("Offline ASR recognizer is closed");
            }
            long stream = SheSpeechCore.c(recognizer.handle);
            if (stream == 0) {
                throw new IllegalStateException("Unable to initialize offline ASR stream");
            }
            try {
                SheSpeechCore.a(stream, audio);
                if (recognizer.handle == 0) {
                    throw new IllegalStateException("Offline ASR recognizer is closed");
                }
                SheSpeechCore.e(recognizer.handle, stream);
                return normalizeText(SheSpeechCore.j(stream));
            } finally {
                SheSpeechCore.g(stream);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Offline ASR decode failed", exception);
            throw exception;
        }
    }

    // Feeds one second of silence (16000 zero samples) through the recognizer; ok is true only
    // when the trimmed text is empty, and any failure becomes an ASR_INFERENCE_FAILED entry
    // instead of an exception.
    private JSONObject runProbeCase(SheSpeechCoreHandle recognizer, EmptyMarker probe) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("id", "asr-silence");
        result.put("kind", "asr");
        result.put("sampleRate", SAMPLE_RATE);
        try {
            if (recognizer.handle == 0) {
                throw new IllegalStateException("Offline ASR recognizer is closed");
            }
            long stream = SheSpeechCore.c(recognizer.handle);
            if (stream == 0) {
                throw new IllegalStateException("Unable to initialize offline ASR stream");
            }
            try {
                // One second of silence must decode to an empty transcript.
                float[] silence = new float[SAMPLE_RATE];
                SheSpeechCore.a(stream, silence);
                if (recognizer.handle == 0) {
                    throw new IllegalStateException("Offline ASR recognizer is closed");
                }
                SheSpeechCore.e(recognizer.handle, stream);
                String text = normalizeText(SheSpeechCore.j(stream));
                boolean empty = "".equals(text);
                result.put("ok", empty);
                result.put("code", empty ? JSONObject.NULL : "ASR_UNEXPECTED_TRANSCRIPT");
                result.put("text", text);
            } finally {
                SheSpeechCore.g(stream);
            }
            return result;
        } catch (Exception exception) {
            result.put("ok", false);
            result.put("code", "ASR_INFERENCE_FAILED");
            result.put("text", "");
            return result;
        }
    }

    // Turns an endpoint into a normal stop, but only when no stop mode is set yet, so an abort
    // that came earlier is kept.
    private void markStopAfterEndpoint(int session) {
        synchronized (stateLock) {
            if (session == activeSession && stopMode == StopMode.NONE) {
                stopMode = StopMode.STOP;
                listening = false;
            }
        }
    }

    // Clears the shared field only if it still holds this recorder for this session, so a newer
    // session's recorder is never cleared.
    private void releaseCapture(int session, AudioRecord record) {
        releaseAudioRecord(record);
        synchronized (stateLock) {
            if (session == activeSession) {
                if (audioRecord == record) {
                    audioRecord = null;
                }
            }
        }
    }

    private void finishSession(int session, String reason) {
        synchronized (stateLock) {
            // The endSent check makes this a one-time step per session, even though several exit
            // paths call it.
            if (session != activeSession || endSent) {
                return;
            }
            endSent = true;
            starting = false;
            listening = false;
            stopMode = StopMode.NONE;
        }
        JSObject payload = new JSObject();
        payload.put("reason", reason);
        notifyListeners("recognitionEnd", payload);
        Log.i(TAG, "recognitionEnd [session " + session + "]: " + reason);
    }

    // Sets the mode and clears listening under the lock, then stops the recorder outside it so the
    // blocked read in captureLoop can return. While a start is still loading there is no recorder
    // yet, and the check after loading sees the mode and cancels.
    private boolean requestStop(StopMode mode) {
        AudioRecord record;
        synchronized (stateLock) {
            if (!starting && !listening) {
                return false;
            }
            stopMode = mode;
            listening = false;
            record = audioRecord;
        }
        if (record != null) {
            try {
                record.stop();
            } catch (Exception ignored) {}
        }
        return true;
    }

    private boolean shouldCapture(int session) {
        synchronized (stateLock) {
            return session == activeSession && listening && stopMode == StopMode.NONE;
        }
    }

    // A replaced session is reported as ABORT, so its loop skips the final decode and error
    // reporting.
    private StopMode getStopMode(int session) {
        synchronized (stateLock) {
            return session == activeSession ? stopMode : StopMode.ABORT;
        }
    }

    private boolean canEmit(int session) {
        synchronized (stateLock) {
            return session == activeSession && !endSent;
        }
    }

    // Clears the flags only for the current session, so a late failure of an older start cannot
    // reset a newer one.
    private void clearFailedStart(int session) {
        synchronized (stateLock) {
            if (session == activeSession) {
                starting = false;
                listening = false;
                endSent = true;
                stopMode = StopMode.NONE;
                audioRecord = null;
            }
        }
    }

    private void emitSpeechState(int session, String state, float volumeLevel) {
        if (!canEmit(session)) {
            return;
        }
        Log.i(TAG, "speechState [session " + session + "]: " + state + " rms=" + volumeLevel);
        JSObject payload = new JSObject();
        payload.put("state", state);
        // Scales the raw level so 0.08 maps to full volume: 0.04 gives 0.5, and anything from 0.08
        // up is capped at 1.
        payload.put("volume", Math.min(1f, volumeLevel / 0.08f));
        notifyListeners("speechState", payload);
    }

    private void emitTranscript(int session, String eventName, String transcript) {
        // Empty transcripts are never sent as events.
        if (!canEmit(session) || transcript.isEmpty()) {
            return;
        }
        Log.i(TAG, eventName + " [session " + session + "]: " + transcript);
        JSObject result = new JSObject();
        result.put("text", transcript);
        notifyListeners(eventName, result);
    }

    private void emitError(int session, int code, String message) {
        if (!canEmit(session)) {
            return;
        }
        Log.w(TAG, "recognitionError [session " + session + "]: " + message + " (" + code + ")");
        JSObject result = new JSObject();
        result.put("error", message);
        result.put("code", code);
        notifyListeners("recognitionError", result);
    }

    private String normalizeText(String value) {
        return value == null ? "" : value.trim();
    }

    // Builds a 16 kHz mono 16-bit recorder from the voice-recognition source. The buffer is twice
    // the reported minimum but at least 8000 bytes, which is 250 ms: a 1280-byte minimum gives
    // 8000, and a 6000-byte minimum gives 12000.
    private AudioRecord createAudioRecord() throws IOException {
        int minimumBufferBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        );
        if (minimumBufferBytes <= 0) {
            throw new IOException("Android reported an invalid microphone buffer size");
        }
        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build();
        AudioRecord record = new AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(format)
            .setBufferSizeInBytes(Math.max(minimumBufferBytes * 2, 8000))
            .build();
        // A recorder that failed to initialize is released before the exception, so no native
        // recorder is left behind.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("Android could not initialize the microphone");
        }
        return record;
    }

    private void releaseAudioRecord(AudioRecord record) {
        if (record == null) {
            return;
        }
        try {
            // Stops only a recorder that is still recording and ignores stop errors, so release
            // always runs.
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
        } catch (Exception ignored) {}
        record.release();
    }

    // Returns the cached recognizer for this model and language, or prepares the files and creates
    // a native one. It is cached only after a nonzero handle, so a failed load is retried on the
    // next call.
    private SheSpeechCoreHandle ensureRecognizer(AsrModelConfig model) throws IOException {
        String key = model.name + "|" + model.language;
        SheSpeechCoreHandle recognizer = recognizers.get(key);
        if (recognizer != null) {
            return recognizer;
        }
        ensureModelDir(model);
        String tokens = new File(modelDir, model.tokensFile).getAbsolutePath();
        String encoder = new File(modelDir, model.encoderFile).getAbsolutePath();
        // Clamps the thread count to 1–4: 8 cores give 4, and a single-core device gives 1.
        int threadCount = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        // The adaptor path is passed as null when the model has no adaptor file.
        String adaptor = model.adaptorFile == null ? null : new File(modelDir, model.adaptorFile).getAbsolutePath();
        Log.i("AndroidSherpaBackend", "Initializing offline ASR model: " + model.name + " (engine=" + model.engine + ", language=" + model.language + ")");
        SheSpeechCoreHandle nativeRecognizer = new SheSpeechCoreHandle();
        nativeRecognizer.handle = SheSpeechCore.b(encoder, tokens, model.language, threadCount, model.engine, adaptor);
        if (nativeRecognizer.handle == 0) {
            throw new IllegalStateException("Unable to initialize offline Speech Core ASR");
        }
        recognizers.put(key, nativeRecognizer);
        Log.i(TAG, "Sherpa-ONNX offline ASR initialized: " + model.name + " (language=" + model.language + ")");
        return nativeRecognizer;
    }

    // Makes modelDir hold a verified copy of the model. A ready marker named after the bundle
    // hash, together with all listed files, allows the fast path, but the hashes are still checked
    // each time. Otherwise, or on mismatch, the directory is deleted and copied again from assets.
    private void ensureModelDir(AsrModelConfig model) throws IOException {
        currentSpec = model;
        modelDir = new File(getContext().getFilesDir(), "sherpa-asr/" + model.name);
        String version = "1.13.1-" + model.bundleSha256;
        File markerFile = new File(modelDir, ".sherpa-" + version + "-ready");
        boolean complete = true;
        for (String file : model.files) {
            if (!new File(modelDir, file).isFile()) {
                complete = false;
                break;
            }
        }
        if (markerFile.isFile() && complete) {
            try {
                verifyModelBundle();
                return;
            } catch (IOException exception) {
                Log.w(TAG, "Stored ASR model failed verification; recopying bundled assets", exception);
                deleteRecursively(modelDir);
            }
        }
        deleteRecursively(modelDir);
        // The default model is copied from ASR_ASSET_DIR; every other model is copied from
        // sherpa-asr/ plus its name.
        if (model.name.equals(MODEL_NAME)) {
            copyAssetTree(ASR_ASSET_DIR, modelDir);
        } else {
            copyAssetTree("sherpa-asr/" + model.name, modelDir);
        }
        verifyModelBundle();
        // The marker is written only after verification passes, so an interrupted copy leaves no
        // marker and is redone next time.
        try (FileOutputStream output = new FileOutputStream(markerFile, false)) {
            output.write(version.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void verifyModelBundle() throws IOException {
        TreeMap<String, File> files = new TreeMap<>();
        for (String name : currentSpec.files) {
            files.put("models/asr/" + currentSpec.name + "/" + name, new File(modelDir, name));
        }
        try {
            SpeechSupport.verifyBundleSha256(currentSpec.bundleSha256, files);
        } catch (IOException exception) {
            deleteRecursively(modelDir);
            throw exception;
        }
    }

    private void copyAssetTree(String assetPath, File target) throws IOException {
        AssetManager assets = getContext().getAssets();
        String[] children = assets.list(assetPath);
        // An asset path with no children is copied as a single file, creating its parent
        // directories first; otherwise it is treated as a directory and its children are copied
        // recursively.
        if (children == null || children.length == 0) {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (
                InputStream input = assets.open(assetPath);
                FileOutputStream output = new FileOutputStream(target, false)
            ) {
                byte[] buffer = new byte[65_536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (count > 0) {
                        output.write(buffer, 0, count);
                    }
                }
            }
            return;
        }
        target.mkdirs();
        for (String child : children) {
            copyAssetTree(assetPath + "/" + child, new File(target, child));
        }
    }

    // Deletes children first, because a directory must be empty before it can be deleted, and
    // fails only when an entry could not be deleted and still exists.
    private void deleteRecursively(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to replace stale speech model asset " + file);
        }
    }

    @Override
    public void handleOnDestroy() {
        // The abort comes first so the capture loop leaves the worker; the close task then runs
        // after it, and shutdown still lets queued tasks finish while refusing new ones.
        requestStop(StopMode.ABORT);
        if (worker != null) {
            worker.execute(() -> {
                for (SheSpeechCoreHandle model : recognizers.values()) {
                    try {
                        model.close();
                    } catch (Throwable ignored) {}
                }
                recognizers.clear();
            });
            worker.shutdown();
        }
        super.handleOnDestroy();
    }
}
