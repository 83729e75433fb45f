/*
 * Tests ITSAuth's lifecycle end to end through ItsHost: the authorization request that login
 * builds, the redirect receiver, completing login with right and wrong passwords, token retrieval
 * and its errors, refresh, persistence and single sign-out. Each test starts from SdkTestBase's
 * fresh activity and an ITSAuth with only the MIQAAT scope.
 */
package com.talmerel.medan.nextgenapi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import com.talmerel.medan.nextgenapi.ItsHost;
import com.talmerel.medan.nextgenapi.R;
import com.talmerel.medan.nextgenapi.activity.ITSRedirectUriReceiverActivity;
import com.talmerel.medan.nextgenapi.exception.ITSAuthException;

import net.openid.appauth.AuthorizationRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ITSAuthTest extends SdkTestBase {

    @Test
    public void loginStartsAppAuthWithTheHybridRequest() throws Exception {
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment before login(fragment) runs.
        activity.getFragmentManager().beginTransaction().add(fragment, "login").commitNow();
        itsAuth.login(activity);
        itsAuth.login(fragment);
        Set<String> nonces = new HashSet<>();
        // Both requests are read from the activity's started activities, so the fragment's start
        // is expected to land there too, after the activity's own.
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult started = shadowOf(activity)
                    .getNextStartedActivityForResult();
            assertEquals(ITSAuth.AUTHENTICATION_REQUEST_CODE, started.requestCode);
            AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(
                    started.intent.getStringExtra("authRequest"));
            assertEquals(activity.getString(R.string.authEndpoint),
                    request.configuration.authorizationEndpoint.toString());
            assertEquals("code id_token", request.responseType);
            // Only Scopes.MIQAAT was added; openid and offline_access are expected on top of it.
            assertEquals("openid offline_access miqaat::full", request.scope);
            assertEquals(CLIENT_ID, request.clientId);
            assertEquals(REDIRECT_URL, request.redirectUri.toString());
            nonces.add(request.additionalParameters.get("nonce"));
        }
        // Each login must draw its own nonce; a repeated one would leave the set at 1.
        assertEquals(2, nonces.size());
    }

    @Test
    public void redirectReceiverHandsTheFragmentToAppAuthAsQuery() {
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse(REDIRECT_URL + "#code=c1&state=s1"));
        assertEquals(ITSRedirectUriReceiverActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(redirect, 0).activityInfo.name);
        ITSRedirectUriReceiverActivity receiver = Robolectric
                .buildActivity(ITSRedirectUriReceiverActivity.class, redirect).create().get();
        Uri handed = shadowOf(receiver).getNextStartedActivity().getData();
        assertEquals("c1", handed.getQueryParameter("code"));
        assertEquals("s1", handed.getQueryParameter("state"));
    }

    @Test
    public void completingLoginAuthorizesOnlyTheRightPassword() throws Exception {
        // The server redirects with error=access_denied, so completeAuthorization returns false.
        assertFalse(logIn(itsAuth, "wrong"));
        assertFalse(itsAuth.isAuthorized());
        ITSAuth second = build(CLIENT_SECRET);
        assertTrue(logIn(second, USER_PASSWORD_NAME_GENDER[0]));
        assertTrue(second.isAuthorized());
    }

    @Test
    public void retrievedTokensCarryTheGrantedScope() throws Exception {
        signIn();
        assertNotNull(itsAuth.getAccessToken());
        assertNotNull(itsAuth.getIdToken());
        assertTrue(itsAuth.accessTokenContainsScope(Scopes.MIQAAT));
        // The profile still succeeds below without MUMIN_PROFILE, since userinfo checks only the
        // access token.
        assertFalse(itsAuth.accessTokenContainsScope(Scopes.MUMIN_PROFILE));
        assertTrue(profile(itsAuth).succeeded());
    }

    @Test
    public void tokenErrorsReachTheListener() throws Exception {
        // Before any login there is nothing to exchange.
        assertFalse(retrieveTokens(itsAuth).succeeded());
        ITSAuth wrongSecret = build("wrong");
        // Login passes because authorize checks only client_id; the token endpoint then rejects
        // the secret with invalid_client.
        assertTrue(logIn(wrongSecret, USER_PASSWORD_NAME_GENDER[0]));
        assertFalse(retrieveTokens(wrongSecret).succeeded());
        signIn();
        itsAuth.logout();
        assertFalse(itsAuth.isAuthorized());
        assertFalse(retrieveTokens(itsAuth).succeeded());
    }

    @Test
    public void refreshGivesANewAccessToken() throws Exception {
        signIn();
        // Just retrieved, with expires_in of 3600 seconds from the server.
        assertFalse(itsAuth.needsTokenRefresh());
        String first = itsAuth.getAccessToken();
        Outcome<Void> refreshed = new Outcome<>();
        itsAuth.refreshToken(refreshed);
        assertTrue(refreshed.await().succeeded());
        // The server issues a fresh random access token on each refresh.
        assertNotEquals(first, itsAuth.getAccessToken());
        assertTrue(profile(itsAuth).succeeded());
    }

    @Test
    public void persistedAuthIsRestoredUntilLogout() throws Exception {
        // Nothing has been persisted yet.
        assertThrows(ITSAuthException.class, () -> ITSAuth.getPersistedITSAuth(activity));
        signIn();
        itsAuth.persist();
        ITSAuth restored = ITSAuth.getPersistedITSAuth(activity);
        assertTrue(restored.isAuthorized());
        assertEquals(USER, profile(restored).response.getId());
        itsAuth.logout();
        // Logout is expected to clear the persisted state as well.
        assertThrows(ITSAuthException.class, () -> ITSAuth.getPersistedITSAuth(activity));
    }

    @Test
    public void singleSignOutEndsTheSessionAtIts() throws Exception {
        signIn();
        itsAuth.singleSignOut(activity);
        // Opens the browser registered by ItsHost.prepare.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.browser", tab.getPackage());
        Uri logout = tab.getData();
        assertEquals(activity.getString(R.string.logoutEndpoint),
                logout.buildUpon().clearQuery().build().toString());
        assertEquals(itsAuth.getIdToken(), logout.getQueryParameter("id_token_hint"));
        assertEquals(LOGOUT_REDIRECT_URL, logout.getQueryParameter("post_logout_redirect_uri"));
        String state = logout.getQueryParameter("state");
        // Following the logout page ends every code and token of the user at the server, which
        // echoes state back in its redirect.
        assertEquals(LOGOUT_REDIRECT_URL + "?state=" + state, ItsHost.follow(logout, null));
        // itsAuth still holds its access token, but the server no longer knows it.
        assertFalse(profile(itsAuth).succeeded());
        itsAuth.logout();
        itsAuth.singleSignOut(activity);
        // After a local logout there is no ID token left to send as hint.
        assertNull(shadowOf(activity).getNextStartedActivity().getData()
                .getQueryParameter("id_token_hint"));
    }
}
