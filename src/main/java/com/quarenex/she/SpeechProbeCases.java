package com.quarenex.she;

/** The probe cases that MobileSpeechRecognitionPlugin.probe runs: one second of silence. */
public final class SpeechProbeCases {
    public static final EmptyMarker[] cases = {new EmptyMarker()};

    private SpeechProbeCases() {}
}
