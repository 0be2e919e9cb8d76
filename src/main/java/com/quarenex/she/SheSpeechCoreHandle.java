package com.quarenex.she;

/** A native offline recognizer; 0 means none or already freed. */
public final class SheSpeechCoreHandle {
    public long handle;

    public void close() {
        if (handle != 0) {
            SheSpeechCore.f(handle);
            handle = 0;
        }
    }
}
