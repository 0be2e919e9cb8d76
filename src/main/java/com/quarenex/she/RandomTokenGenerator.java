package com.quarenex.she;

import android.util.Base64;

import java.security.SecureRandom;

/** A fresh random URL-safe token: 32 bytes from a secure source, unpadded base64url. */
public final class RandomTokenGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String token;

    public RandomTokenGenerator() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
