/*
 * Names the shared preferences file and the keys under which client settings and the auth state
 * are stored; protected access limits them to subclasses and this package.
 */
package com.talmerel.medan.nextgenapi.config;

public class AuthConfig {
    protected static final String PREFERENCE_CLIENT_ID = "client_id";
    protected static final String PREFERENCE_CLIENT_SECRET = "client_secret";
    protected static final String PREFERENCE_REDIRECT_URL = "redirect_url";
    protected static final String PREFERENCE_LOGOUT_REDIRECT_URL = "logout_redirect";
    protected static final String PREFERENCE_SCOPE = "scope_string";
    protected static final String PREFERENCE_AUTH_STATE = "auth_state";
    protected static final String SHARED_PREFERENCE_FILE = "itsauth";
}
