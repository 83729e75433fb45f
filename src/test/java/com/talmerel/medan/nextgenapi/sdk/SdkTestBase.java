/*
 * Gives each test a fresh Activity, starts the server and browser through ItsHost.prepare, and
 * builds itsAuth with the client from its.properties and the MIQAAT scope. Helpers chain: logIn
 * starts login and completes it with AppAuth's result from answerLogin; retrieveTokens and profile
 * hand an Outcome to the SDK and wait for it on the main looper; signIn asserts both steps.
 */
package com.talmerel.medan.nextgenapi.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talmerel.medan.nextgenapi.exception.ITSApiException;
import com.talmerel.medan.nextgenapi.exception.ITSAuthException;
import com.talmerel.medan.nextgenapi.interfaces.ITSApiResponseListener;
import com.talmerel.medan.nextgenapi.interfaces.ITSTokenRetrievalListener;
import com.talmerel.medan.nextgenapi.model.Mumin;
import com.talmerel.medan.nextgenapi.ItsHost;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An app's activity and an ITSAuth built as an app builds it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String CLIENT_ID = ItsHost.STAND_IN.getProperty("client.id");
    protected static final String CLIENT_SECRET = ItsHost.STAND_IN.getProperty("client.secret");
    protected static final String REDIRECT_URL = "com.talmerel.medan.nextgenapi:/oauth2redirect";
    protected static final String LOGOUT_REDIRECT_URL = "com.talmerel.medan.nextgenapi:/logout";
    protected static final String USER = "30303030";
    protected static final String[] USER_PASSWORD_NAME_GENDER =
            ItsHost.STAND_IN.getProperty("user." + USER).split(",");

    protected Activity activity;
    protected ITSAuth itsAuth;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // Must run before build, since AppAuth picks its browser when the ITSAuth is built.
        ItsHost.prepare(activity);
        itsAuth = build(CLIENT_SECRET);
    }

    /**
     * The secret is a parameter so a test can build a client whose token requests are rejected.
     */
    protected ITSAuth build(String secret) {
        return new ITSAuth.Builder().setClientId(CLIENT_ID).setClientSecret(secret)
                .setRedirectUrl(REDIRECT_URL).setLogoutRedirectUrl(LOGOUT_REDIRECT_URL)
                .setApplicationContext(activity.getApplicationContext())
                .addScope(Scopes.MIQAAT).build();
    }

    protected boolean logIn(ITSAuth auth, String password) throws Exception {
        auth.login(activity);
        // The returned boolean tells whether login succeeded, as the tests assert it.
        return auth.completeAuthorization(ItsHost.answerLogin(activity, USER, password));
    }

    /** Logs in with the right password and gets the tokens. */
    protected void signIn() throws Exception {
        assertTrue(logIn(itsAuth, USER_PASSWORD_NAME_GENDER[0]));
        assertTrue(retrieveTokens(itsAuth).succeeded());
    }

    protected Outcome<Void> retrieveTokens(ITSAuth auth) throws InterruptedException {
        Outcome<Void> outcome = new Outcome<>();
        auth.retrieveApiTokens(outcome);
        return outcome.await();
    }

    protected Outcome<Mumin> profile(ITSAuth auth) throws InterruptedException {
        Outcome<Mumin> outcome = new Outcome<>();
        new ITSApi(activity, auth).getMuminProfileInfo(outcome);
        return outcome.await();
    }

    /** What a listener was told. */
    protected static class Outcome<T> implements ITSTokenRetrievalListener,
            ITSApiResponseListener<T> {
        /**
         * ItsHost.await polls this through await; each callback sets the result fields before it.
         */
        private volatile boolean done;
        T response;
        Exception error;

        @Override
        public void onTokenRetrieved() {
            done = true;
        }

        @Override
        public void onTokenRetrievalError(ITSAuthException exception) {
            error = exception;
            done = true;
        }

        @Override
        public void onResponse(T response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onError(ITSApiException exception) {
            error = exception;
            done = true;
        }

        /**
         * Only error is checked: token callbacks leave response null, hence Outcome<Void> for
         * them.
         */
        boolean succeeded() {
            return error == null;
        }

        /**
         * Returns this so a call can be followed by its result; fails with an AssertionError after
         * 20 s without a callback.
         */
        Outcome<T> await() throws InterruptedException {
            ItsHost.await(() -> done);
            return this;
        }
    }
}
