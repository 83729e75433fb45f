package com.talmerel.medan.nextgenapi.util;

import android.util.Base64;

import java.security.SecureRandom;

public class ApiUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The Authorization header value that carries an access token.
     */
    public static String makeAccessTokenHeader(String accessToken) {
        return "Bearer " + accessToken;
    }

    /**
     * A fresh random value for each authorization request, safe to put in a URL.
     */
    public static String createNonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
