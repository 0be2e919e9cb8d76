package com.quarenex.she;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Model choice, bundle checks and small JSON helpers for the offline speech plugin. */
public final class SpeechSupport {
    public static final String[] WHISPER_TINY_FILES = {
        "tiny-encoder.int8.onnx",
        "tiny-decoder.int8.onnx",
        "tiny-tokens.txt"
    };
    private static final String WHISPER_TINY_NAME = "sherpa-onnx-whisper-tiny";
    private static final String WHISPER_TINY_SHA256 = "19d985d1523bd9a0197d3a6e1b6b2a76f61a5628a76a020297cd59335628044e";
    private static final List<String> DEFAULT_LANGUAGES = Arrays.asList("zh", "en", "ja", "ko", "yue");

    private SpeechSupport() {}

    /** True when every file of the model opens under sherpa-asr/<name>/ in the assets. */
    public static boolean hasAssetModel(AssetManager assets, AsrModelConfig model) {
        for (String name : model.files) {
            try (InputStream stream = assets.open("sherpa-asr/" + model.name + "/" + name, AssetManager.ACCESS_STREAMING)) {
                // Opening is the check.
            } catch (IOException exception) {
                return false;
            }
        }
        return true;
    }

    /**
     * No language, or one the default model covers (compared by its primary subtag, so "zh-CN" is
     * "zh"), gives the default model; any other gives the Whisper tiny model for that language.
     */
    public static AsrModelConfig findWhisperModel(String language) {
        String code = language == null ? "" : language.trim().toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
        if (code.isEmpty() || DEFAULT_LANGUAGES.contains(code)) {
            return AsrModelConfig.defaultConfig();
        }
        return new AsrModelConfig(
            WHISPER_TINY_NAME,
            code,
            "whisper",
            WHISPER_TINY_FILES[0],
            WHISPER_TINY_FILES[2],
            WHISPER_TINY_FILES[1],
            WHISPER_TINY_FILES,
            WHISPER_TINY_SHA256
        );
    }

    /**
     * One SHA-256 over the entries in the map's order (the caller sorts them by logical path): for
     * each, the path, a newline, the content length in decimal, a newline and the content.
     */
    public static void verifyBundleSha256(String expected, Map<String, File> files) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
        byte[] buffer = new byte[65_536];
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            digest.update((entry.getKey() + "\n" + file.length() + "\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream input = new FileInputStream(file)) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            }
        }
        StringBuilder actual = new StringBuilder();
        for (byte value : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        if (!actual.toString().equals(expected)) {
            throw new IOException("Speech model bundle hash mismatch: expected " + expected + ", got " + actual);
        }
    }

    /** Writes the probe results to files/speech-probe.json and returns that file. */
    public static File writeSpeechProbe(Context context, JSONArray results) throws IOException, JSONException {
        File file = new File(context.getFilesDir(), "speech-probe.json");
        JSONObject probe = new JSONObject()
            .put("createdAt", System.currentTimeMillis())
            .put("cases", results);
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(probe.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The trimmed string under key, or "" when it is missing or null. */
    public static String optTrimmedString(String key, JSONObject json) {
        return json.isNull(key) ? "" : json.optString(key, "").trim();
    }
}
