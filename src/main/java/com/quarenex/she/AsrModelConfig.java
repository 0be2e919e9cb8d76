/*
 * Holds the description of one offline speech model: its name, language setting, engine, the file
 * names of its encoder, tokens and optional adaptor, the full list of bundle files, and the
 * bundle's SHA-256. The constructor stores each value as given, and defaultConfig always returns
 * the same shared instance.
 */
package com.quarenex.she;

/** One bundled offline speech model: its files under sherpa-asr/<name>/ and the hash of the bundle. */
public final class AsrModelConfig {
    private static final AsrModelConfig DEFAULT = new AsrModelConfig(
        "sherpa-onnx-sense-voice-funasr-nano-int8-2025-12-17",
        "auto",
        "sense_voice",
        "model.int8.onnx",
        "tokens.txt",
        null,
        new String[] {"model.int8.onnx", "tokens.txt"},
        "1f4e3962dfe38f5fbe395896d5c380154980fe3bfbd54342fcdb7ce4e7cdfa11"
    );

    public final String name;
    public final String language;
    public final String engine;
    public final String encoderFile;
    public final String tokensFile;
    /**
     * Null in the default config, where the bundle has no adaptor file.
     */
    public final String adaptorFile;
    /**
     * The array is stored as passed, not copied.
     */
    public final String[] files;
    public final String bundleSha256;

    public AsrModelConfig(
        String name,
        String language,
        String engine,
        String encoderFile,
        String tokensFile,
        String adaptorFile,
        String[] files,
        String bundleSha256
    ) {
        this.name = name;
        this.language = language;
        this.engine = engine;
        this.encoderFile = encoderFile;
        this.tokensFile = tokensFile;
        this.adaptorFile = adaptorFile;
        this.files = files;
        this.bundleSha256 = bundleSha256;
    }

    /** The bundled default model, which covers Chinese, English, Japanese, Korean and Cantonese. */
    public static AsrModelConfig defaultConfig() {
        return DEFAULT;
    }
}
