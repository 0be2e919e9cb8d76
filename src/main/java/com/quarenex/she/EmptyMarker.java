package com.quarenex.she;

/** One speech probe case; the silence probe needs no parameters, so the marker carries none. */
public final class EmptyMarker {}
