/*
 * Builds a logout request URI from an end-session endpoint, adding the ID token hint, the
 * post-logout redirect and a state parameter as query parameters.
 */
package com.talmerel.medan.nextgenapi.model;

import android.net.Uri;

import net.openid.appauth.internal.UriUtil;

public class LogoutRequest {
    private static final String ID_TOKEN_HINT_PARAM = "id_token_hint";
    private static final String LOGOUT_URI_PARAM = "post_logout_redirect_uri";
    private static final String STATE_PARAM = "state";
    private final String mIdTokenHint;
    private final String mLogoutRedirect;
    private final String mLogoutUri;

    public Uri getRequestUri() {
        Uri.Builder uri = Uri.parse(this.mLogoutUri).buildUpon();
        // appendQueryParameterIfNotNull skips null values, so a missing hint or redirect leaves
        // that parameter out rather than adding an empty one.
        UriUtil.appendQueryParameterIfNotNull(uri, ID_TOKEN_HINT_PARAM, this.mIdTokenHint);
        UriUtil.appendQueryParameterIfNotNull(uri, LOGOUT_URI_PARAM, this.mLogoutRedirect);
        UriUtil.appendQueryParameterIfNotNull(uri, STATE_PARAM, "abcd123");
        return uri.build();
    }

    public LogoutRequest(String idTokenHint, String logoutRedirect, String logoutUri) {
        this.mIdTokenHint = idTokenHint;
        this.mLogoutRedirect = logoutRedirect;
        this.mLogoutUri = logoutUri;
    }
}
