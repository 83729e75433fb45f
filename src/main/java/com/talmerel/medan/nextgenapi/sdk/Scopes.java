/*
 * Scope names and a validity check, inherited by ITSAuth.Builder to seed and filter the requested
 * scope string.
 */
package com.talmerel.medan.nextgenapi.sdk;

public class Scopes {
    public static final String MIQAAT = "miqaat::full";
    public static final String MUMIN_PROFILE = "profile";
    protected final String OPEN_ID = "openid";
    protected final String OFFLINE_ACCESS = "offline_access";
    /**
     * Space-separated so the builder can append further scopes after it, each preceded by one
     * space.
     */
    protected final String DEFAULT = OPEN_ID + " " + OFFLINE_ACCESS;

    /**
     * Accepts every name, so addScope skips a scope only when its text already appears in the
     * string.
     */
    protected boolean isValidScope(String scopeName) {
        return true;
    }
}
