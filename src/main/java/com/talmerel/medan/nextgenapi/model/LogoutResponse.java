/*
 * Immutable holder for an ID token, set once in the constructor.
 */
package com.talmerel.medan.nextgenapi.model;

public class LogoutResponse {
    public LogoutResponse(String idToken) {
        this.mIdToken = idToken;
    }

    private final String mIdToken;

    public String getIdToken() {
        return this.mIdToken;
    }
}
