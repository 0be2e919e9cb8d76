package com.quarenex.she;

/** Why a recognition session is ending: not at all, a stop that keeps the transcript, or an abort. */
public enum StopMode {
    NONE,
    STOP,
    ABORT
}
