package com.talmerel.medan.nextgenapi.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.google.common.collect.ImmutableMap;
import com.talmerel.medan.nextgenapi.R;
import com.talmerel.medan.nextgenapi.config.AuthConfig;
import com.talmerel.medan.nextgenapi.exception.ITSAuthException;
import com.talmerel.medan.nextgenapi.interfaces.ITSTokenRetrievalListener;
import com.talmerel.medan.nextgenapi.methods.BaseApiMethod;
import com.talmerel.medan.nextgenapi.model.LogoutRequest;
import com.talmerel.medan.nextgenapi.util.ApiUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;
import net.openid.appauth.browser.CustomTabManager;

import org.json.JSONException;

/**
 * Use this class to authenticate an ITS account. Use the provided {@link Builder} to construct one:
 * <pre><code>
 * ITSAuth itsAuth = new ITSAuth.Builder()
 *      .setClientId("my_client_id")
 *      .setClientSecret("secret")
 *      .setRedirectUrl("https://example.com/login")
 *      .setApplicationContext(getApplicationContext())
 *      .addScope(Scopes.MIQAAT)
 *      .build();
 * </code></pre>
 * <p>
 * Users need to initiate the login process to authorize the application by calling
 * {@link ITSAuth#login(Activity)}. When the result is received to your activity,
 * {@link ITSAuth#completeAuthorization(Intent)} should be called to verify that the application is
 * authorized.
 * <p>
 * When a user is authorized (after calling {@link ITSAuth#completeAuthorization(Intent)}),
 * call {@link ITSAuth#retrieveApiTokens(ITSTokenRetrievalListener)} to retrieve the token grants.
 */
public class ITSAuth extends AuthConfig implements
        AuthorizationService.TokenResponseCallback {

    /**
     * The activity or fragment gets the login result under this request code; pass that intent to
     * completeAuthorization.
     */
    public static final int AUTHENTICATION_REQUEST_CODE = 786;
    public static final int LOGOUT_REQUEST_CODE = 5253;

    /**
     * The last {@link ITSTokenRetrievalListener} requesting the access token
     */
    private ITSTokenRetrievalListener mTokenRetrievalListener;

    private static final String PARAMETER_SECRET = "client_secret";
    private static final String PARAMETER_NONCE = "nonce";

    /**
     * Hybrid flow response type: returns both an authorization code and an ID token.
     */
    private static final String RESPONSE_TYPE_HYBRID = "code id_token";

    private final String mClientId;
    private final String mSecret;
    private final String mRedirectUrl;
    private final String mScopeString;
    private final String mLogoutRedirectUrl;
    private final Context mApplicationContext;
    private AuthState mAuthState;
    private AuthorizationService mAuthService;

    /**
     * False after logout(), and before completeAuthorization succeeds.
     */
    public boolean isAuthorized() {
        return mAuthState != null && mAuthState.isAuthorized();
    }

    /**
     * Removes every key under "itsauth", so getPersistedITSAuth throws afterwards. Methods that
     * read mAuthState without a null check, such as login or getAccessToken, need init() to run
     * again first.
     */
    public void logout() {
        mApplicationContext.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .edit().clear().apply();
        mAuthState = null;
    }

    /**
     * Ends the session held in the browser by sending the ID token to the logout endpoint. Local
     * state is untouched; call logout() separately.
     */
    public void singleSignOut(Activity activity) {
        // Use a custom tab which will share cookies with the browser
        final BrowserDescriptor browser = BrowserSelector.select(activity,
                AppAuthConfiguration.DEFAULT.getBrowserMatcher());
        Intent intent = new CustomTabManager(activity).createTabBuilder().build().intent;
        // Pinning the package keeps the tab in the browser AppAuth matched, whose cookies hold the
        // login session.
        intent.setPackage(browser.packageName);
        // getIdToken() returns null when not authorized.
        intent.setData(new LogoutRequest(getIdToken(), mLogoutRedirectUrl,
                mApplicationContext.getString(R.string.logoutEndpoint)).getRequestUri());
        intent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE);
        activity.startActivity(intent);
    }

    /**
     * Create an ITSAuth object from the persisted state
     */
    public static ITSAuth getPersistedITSAuth(Context applicationContext) throws ITSAuthException {
        SharedPreferences preferences = applicationContext
                .getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        // Checked first so that a missing auth_state never reaches jsonDeserialize as null. Other
        // keys may still be missing and then become null fields.
        if (!preferences.contains(PREFERENCE_AUTH_STATE)) {
            throw new ITSAuthException("No persisted auth state found");
        }
        String authState = preferences.getString(PREFERENCE_AUTH_STATE, null);
        String clientId = preferences.getString(PREFERENCE_CLIENT_ID, null);
        String secret = preferences.getString(PREFERENCE_CLIENT_SECRET, null);
        String redirectUrl = preferences.getString(PREFERENCE_REDIRECT_URL, null);
        String scopeString = preferences.getString(PREFERENCE_SCOPE, null);
        String logoutRedirect = preferences.getString(PREFERENCE_LOGOUT_REDIRECT_URL, null);
        return new ITSAuth(authState, clientId, secret, redirectUrl, scopeString, logoutRedirect,
                applicationContext);
    }

    /**
     * Persist the current object for the application to use again
     */
    public void persist() {
        // Only authorized states are written, so a restored state was authorized when saved,
        // though its tokens may have expired since. Keys must match those read in
        // getPersistedITSAuth. apply() writes asynchronously.
        if (isAuthorized()) {
            mApplicationContext.getSharedPreferences(SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE)
                    .edit().putString(PREFERENCE_AUTH_STATE, mAuthState.jsonSerializeString())
                    .putString(PREFERENCE_CLIENT_ID, mClientId)
                    .putString(PREFERENCE_CLIENT_SECRET, mSecret)
                    .putString(PREFERENCE_SCOPE, mScopeString)
                    .putString(PREFERENCE_REDIRECT_URL, mRedirectUrl)
                    .putString(PREFERENCE_LOGOUT_REDIRECT_URL, mLogoutRedirectUrl)
                    .apply();
        }
    }

    /**
     * Start the user login process by initiating an auth intent with the provided activity.
     *
     * @param activity the activity to create the logon page on
     */
    public void login(Activity activity) {

        // Needs mAuthState from init() or from the persisted constructor; its configuration
        // supplies the endpoints.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                mAuthState.getAuthorizationServiceConfiguration(), mClientId,
                RESPONSE_TYPE_HYBRID, Uri.parse(mRedirectUrl));
        final Map<String, String> params = new HashMap<>();
        // A fresh nonce for each request; OpenID Connect requires one when the authorization
        // endpoint returns an ID token, as this hybrid flow does.
        params.put(PARAMETER_NONCE, ApiUtil.createNonce());
        authRequestBuilder.setScope(mScopeString);
        authRequestBuilder.setAdditionalParameters(params);

        activity.startActivityForResult(
                mAuthService.getAuthorizationRequestIntent(authRequestBuilder.build()),
                AUTHENTICATION_REQUEST_CODE);
    }

    /**
     * Start the user login process by initiating an auth intent with the provided fragment.
     */
    public void login(Fragment fragment) {
        // Same request as login(Activity); keep the two in step.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                mAuthState.getAuthorizationServiceConfiguration(), mClientId,
                RESPONSE_TYPE_HYBRID, Uri.parse(mRedirectUrl));
        final Map<String, String> params = new HashMap<>();
        params.put(PARAMETER_NONCE, ApiUtil.createNonce());
        authRequestBuilder.setScope(mScopeString);
        authRequestBuilder.setAdditionalParameters(params);

        fragment.startActivityForResult(
                mAuthService.getAuthorizationRequestIntent(authRequestBuilder.build()),
                AUTHENTICATION_REQUEST_CODE);
    }

    /**
     * Complete the authorization handshake with the interactive login. Call this before attempting
     * to retrieve any API grants.
     *
     * @param intent the result intent from AppAuth
     * @return true if the authorization is complete and the user is authorized to make API calls
     */
    public boolean completeAuthorization(Intent intent) {
        AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(intent);
        AuthorizationException authException = AuthorizationException.fromIntent(intent);
        // The intent carries either a response or an error. An error leaves the state
        // unauthorized.
        mAuthState.update(authResponse, authException);
        return mAuthState.isAuthorized();
    }

    /**
     * Retrieve an ID Token if the auth is valid
     */
    public String getIdToken() {
        // Returns null rather than a stale token when not authorized, or after logout().
        if (isAuthorized()) {
            return mAuthState.getIdToken();
        } else {
            return null;
        }
    }

    /**
     * Get an access token if the auth is valid
     */
    public String getAccessToken() {
        if (mAuthState.isAuthorized()) {
            return mAuthState.getAccessToken();
        } else {
            return null;
        }
    }

    /**
     * Determine if a scope is granted for this authorization
     *
     * @param scopeName scope to check for
     * @return true if the access token is valid and the scope is granted
     */
    public boolean accessTokenContainsScope(String scopeName) {
        if (!mAuthState.isAuthorized()) {
            return false;
        }
        // A null scope set counts as not granted.
        Set<String> scopeSet = mAuthState.getScopeSet();
        return scopeSet != null && scopeSet.contains(scopeName);
    }

    /**
     * Determine if the token needs to be refreshed before retrieving a new grant.
     *
     * @return true if {@link ITSAuth#refreshToken(ITSTokenRetrievalListener)} should be called
     */
    public boolean needsTokenRefresh() {
        // An unauthorized state reports true, but refreshToken then does nothing.
        if (mAuthState.isAuthorized()) {
            return mAuthState.getNeedsTokenRefresh();
        }
        return true;
    }

    /**
     * Refresh the access token if (and only if) the application is in an authorized state
     *
     * @param listener the listener to notify when the tokens are refreshed
     */
    public void refreshToken(ITSTokenRetrievalListener listener) {
        // When not authorized, the listener is neither stored nor called.
        if (mAuthState.isAuthorized()) {
            mTokenRetrievalListener = listener;
            // Here the secret goes in the request body as client_secret. The code exchange and
            // makeAuthenticatedRequest send it as HTTP Basic.
            ImmutableMap<String, String> additionalParams = ImmutableMap
                    .of(PARAMETER_SECRET, mSecret);
            TokenRequest tokenRequest = mAuthState.createTokenRefreshRequest(additionalParams);
            mAuthService.performTokenRequest(tokenRequest, this);
        }
    }

    /**
     * Exchange the auth code for an access token. Do this after the user has logged into the ITS
     * page and the auth is valid
     *
     * @param listener the listener to notify when the tokens are fetched
     */
    public void retrieveApiTokens(ITSTokenRetrievalListener listener) {
        // Null only after logout(). The listener is told synchronously.
        if (mAuthState == null) {
            listener.onTokenRetrievalError(new ITSAuthException("Application is not authorized"));
            return;
        }
        // Stored before the request because onTokenRequestCompleted reports to whichever listener
        // was set last, so overlapping requests share it.
        mTokenRetrievalListener = listener;
        AuthorizationResponse response = mAuthState.getLastAuthorizationResponse();

        // If the application has been sent back a code, then we can exchange for access/refresh tokens
        if (response != null && mAuthState.isAuthorized()) {
            mAuthService.performTokenRequest(response.createTokenExchangeRequest(),
                    new ClientSecretBasic(mSecret), this);
        } else {
            listener.onTokenRetrievalError(new ITSAuthException("Not authorized"));
        }
    }

    /**
     * Initialize the authorization service. Call this AFTER all the parameters have been set with
     * {@link ITSAuth.Builder}.
     */
    public void init() {
        // Replaces any existing AuthState with a new, unauthorized one built from the endpoint
        // resources. Calling this after login discards the tokens. A previous service is disposed.
        if (mAuthService != null) {
            mAuthService.dispose();
        }
        mAuthService = new AuthorizationService(mApplicationContext);
        String authUri = mApplicationContext.getString(R.string.authEndpoint);
        String tokenUri = mApplicationContext.getString(R.string.tokenEndpoint);
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse(authUri), Uri.parse(tokenUri));
        mAuthState = new AuthState(config);
    }

    @Override
    public void onTokenRequestCompleted(TokenResponse response,
                                        AuthorizationException ex) {
        // The state is updated before the listener runs, so callbacks can read the new tokens.
        // Expects a listener stored by refreshToken or retrieveApiTokens.
        mAuthState.update(response, ex);
        if (ex == null) {
            mTokenRetrievalListener.onTokenRetrieved();
        } else {
            mTokenRetrievalListener
                    .onTokenRetrievalError(new ITSAuthException("Unable to retrieve access token",
                            ex));
        }
    }

    /**
     * Make an authenticated API call. This will throw an authorization exception to the end point
     * if the application has not yet authenticated.
     *
     * @param apiMethod the API method to call
     */
    protected void makeAuthenticatedRequest(BaseApiMethod apiMethod) {
        // Failure reaches apiMethod through the same callback used for success, with null tokens,
        // instead of being thrown.
        if (mAuthState == null) {
            apiMethod.execute(null, null, new AuthorizationException(
                    AuthorizationException.TYPE_GENERAL_ERROR, 0, "Application not authorized",
                    null, null, null));
            return;
        }
        // AppAuth refreshes expired tokens first, sending the secret as HTTP Basic, then calls
        // apiMethod.
        mAuthState.performActionWithFreshTokens(mAuthService, new ClientSecretBasic(mSecret),
                apiMethod);
    }

    /**
     * Create an ITSAuth for a previously persisted auth state
     */
    private ITSAuth(String jsonSerializedAuthState, String clientId, String secret,
                    String redirectUrl, String scopeString, String logoutRedirectUrl,
                    Context applicationContext) throws ITSAuthException {
        try {
            // The endpoint configuration is restored from the JSON, so init() is not needed here.
            mAuthState = AuthState.jsonDeserialize(jsonSerializedAuthState);
        } catch (JSONException e) {
            throw new ITSAuthException("Persisted auth is invalid");
        }
        mClientId = clientId;
        mSecret = secret;
        mRedirectUrl = redirectUrl;
        mScopeString = scopeString;
        mLogoutRedirectUrl = logoutRedirectUrl;
        mApplicationContext = applicationContext;
        mAuthService = new AuthorizationService(mApplicationContext);
        mTokenRetrievalListener = null;
    }

    private ITSAuth(String clientId, String secret, String redirectUrl, String scopeString,
                    String logoutRedirectUrl, Context applicationContext) {
        mClientId = clientId;
        mSecret = secret;
        mRedirectUrl = redirectUrl;
        mScopeString = scopeString;
        mLogoutRedirectUrl = logoutRedirectUrl;
        mTokenRetrievalListener = null;
        mApplicationContext = applicationContext;
    }

    public static class Builder extends Scopes {
        private String clientId;
        private String clientSecret;
        private String redirectUrl;
        private String logoutRedirectUrl;
        private Context applicationContext;
        /**
         * DEFAULT is already set here because the Scopes initializers run before Builder's own.
         */
        private StringBuilder scopeBuilder = new StringBuilder(DEFAULT);

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Builder setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        public Builder setApplicationContext(Context context) {
            this.applicationContext = context;
            return this;
        }

        public Builder setLogoutRedirectUrl(String logoutRedirectUrl) {
            this.logoutRedirectUrl = logoutRedirectUrl;
            return this;
        }

        public Builder addScope(String scope) {
            // Appends only when the text does not already occur in the string, and prefixes each
            // scope with a space. For example, addScope(MIQAAT) gives "openid offline_access
            // miqaat::full".
            if (isValidScope(scope) && !scopeBuilder.toString().contains(scope)) {
                scopeBuilder.append(" ").append(scope);
            }
            return this;
        }

        /**
         * Unset fields are passed on as null, since nothing here checks them. init() runs so that
         * mAuthService and mAuthState exist.
         */
        public ITSAuth build() {
            ITSAuth itsAuth = new ITSAuth(clientId, clientSecret, redirectUrl,
                    scopeBuilder.toString(), logoutRedirectUrl, applicationContext);
            itsAuth.init();
            return itsAuth;
        }
    }
}
