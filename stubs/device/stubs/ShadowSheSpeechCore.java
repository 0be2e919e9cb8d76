// Stand-in for the bundled native speech core (libshe_speech_core, an offline recognizer), which
// cannot be had here: a Robolectric shadow of SheSpeechCore doing the plain work in Java, the same
// on Arm and x86. Its energy-threshold VAD and its decode, which describes voiced audio instead of
// transcribing it, replace the real models.
package stubs;

import com.quarenex.she.SheSpeechCore;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SheSpeechCore.class)
public class ShadowSheSpeechCore {
    /** A chunk at or above this RMS level counts as voiced. */
    static final float SPEECH_LEVEL = 0.02f;
    /** Half a second of silence at 16 kHz ends speech. */
    static final int END_SILENCE_SAMPLES = 8_000;
    static final int SAMPLE_RATE = 16_000;
    private static final int FRAME = 320;

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, String> recognizers = new ConcurrentHashMap<>();
    private static final Map<Long, Stream> streams = new ConcurrentHashMap<>();
    private static final Map<Long, Vad> vads = new ConcurrentHashMap<>();

    private static final class Stream {
        final String language;
        float[] samples = new float[0];
        String text = "";

        Stream(String language) {
            this.language = language;
        }
    }

    private static final class Vad {
        boolean speaking;
        int silentSamples;
        float level;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded; this shadow is the core.
    }

    @Implementation
    protected static void a(long stream, float[] samples) {
        Stream target = streams.get(stream);
        if (target == null) return;
        float[] joined = Arrays.copyOf(target.samples, target.samples.length + samples.length);
        System.arraycopy(samples, 0, joined, target.samples.length, samples.length);
        target.samples = joined;
    }

    @Implementation
    protected static long b(String encoder, String tokens, String language, int threads, String engine, String adaptor) {
        // A recognizer exists only when its model files do.
        if (!new File(encoder).isFile() || !new File(tokens).isFile() || adaptor != null && !new File(adaptor).isFile()) {
            return 0;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        recognizers.put(handle, language);
        return handle;
    }

    @Implementation
    protected static long c(long recognizer) {
        String language = recognizers.get(recognizer);
        if (language == null) return 0;
        long handle = NEXT_HANDLE.getAndIncrement();
        streams.put(handle, new Stream(language));
        return handle;
    }

    @Implementation
    protected static long d() {
        long handle = NEXT_HANDLE.getAndIncrement();
        vads.put(handle, new Vad());
        return handle;
    }

    @Implementation
    protected static void e(long recognizer, long stream) {
        Stream target = streams.get(stream);
        if (target == null || !recognizers.containsKey(recognizer)) return;
        target.text = describe(target.samples, target.language);
    }

    @Implementation
    protected static void f(long recognizer) {
        recognizers.remove(recognizer);
    }

    @Implementation
    protected static void g(long stream) {
        streams.remove(stream);
    }

    @Implementation
    protected static void h(long vad) {
        vads.remove(vad);
    }

    @Implementation
    protected static int i(long vad, float[] chunk) {
        Vad state = vads.get(vad);
        if (state == null) return 0;
        state.level = rms(chunk, 0, chunk.length);
        if (state.level >= SPEECH_LEVEL) {
            state.silentSamples = 0;
            if (!state.speaking) {
                state.speaking = true;
                return 1;
            }
            return 0;
        }
        if (state.speaking) {
            state.silentSamples += chunk.length;
            if (state.silentSamples >= END_SILENCE_SAMPLES) {
                state.speaking = false;
                state.silentSamples = 0;
                return 2;
            }
        }
        return 0;
    }

    @Implementation
    protected static String j(long stream) {
        Stream target = streams.get(stream);
        return target == null ? "" : target.text;
    }

    @Implementation
    protected static float k(long vad) {
        Vad state = vads.get(vad);
        return state == null ? 0f : state.level;
    }

    @Implementation
    protected static float[] l(short[] pcm, int count) {
        float[] samples = new float[count];
        for (int n = 0; n < count; n++) {
            samples[n] = pcm[n] / 32768f;
        }
        return samples;
    }

    /** Empty for silence; for voiced audio, its voiced length, level and pitch from zero crossings. */
    static String describe(float[] samples, String language) {
        int voiced = 0;
        int crossings = 0;
        double energy = 0;
        for (int start = 0; start + FRAME <= samples.length; start += FRAME) {
            float level = rms(samples, start, FRAME);
            if (level < SPEECH_LEVEL) continue;
            voiced += FRAME;
            energy += level;
            for (int n = start + 1; n < start + FRAME; n++) {
                if ((samples[n - 1] < 0) != (samples[n] < 0)) crossings++;
            }
        }
        if (voiced == 0) return "";
        double seconds = voiced / (double) SAMPLE_RATE;
        return String.format(Locale.ROOT, "[%s] voiced audio, %.1f s at about %d Hz, level %.2f",
            language, seconds, Math.round(crossings / 2.0 / seconds), energy / (voiced / FRAME));
    }

    private static float rms(float[] samples, int start, int count) {
        if (count <= 0) return 0f;
        double sum = 0;
        for (int n = start; n < start + count; n++) {
            sum += samples[n] * samples[n];
        }
        return (float) Math.sqrt(sum / count);
    }
}
