package com.quarenex.she;

/** JNI binding of the bundled speech core (offline recognizer, streams and voice activity detection). */
public final class SheSpeechCore {
    static {
        System.loadLibrary("she_speech_core");
    }

    private SheSpeechCore() {}

    /** Feeds float samples in [-1, 1] at 16 kHz to a stream. */
    public static native void a(long stream, float[] samples);

    /** Creates a recognizer from the model files; 0 when they cannot be loaded. */
    public static native long b(String encoder, String tokens, String language, int threads, String engine, String adaptor);

    /** Creates a stream for a recognizer; 0 on failure. */
    public static native long c(long recognizer);

    /** Creates the voice activity detector state; 0 on failure. */
    public static native long d();

    /** Decodes everything fed to the stream. */
    public static native void e(long recognizer, long stream);

    /** Frees a recognizer. */
    public static native void f(long recognizer);

    /** Frees a stream. */
    public static native void g(long stream);

    /** Frees the voice activity detector. */
    public static native void h(long vad);

    /** Feeds a chunk to the detector: 0 nothing new, 1 speech started, 2 speech ended. */
    public static native int i(long vad, float[] chunk);

    /** The stream's transcript after decoding. */
    public static native String j(long stream);

    /** The level (RMS) of the last chunk given to the detector. */
    public static native float k(long vad);

    /** Converts the first count PCM16 samples to floats in [-1, 1]. */
    public static native float[] l(short[] pcm, int count);
}
