/*
 * Builds an ITSAuth in onCreate and starts login at once. When AppAuth's result comes back under
 * the authentication request code, it completes authorization, persists it and asks for API
 * tokens. Once tokens arrive it requests the profile. Every outcome, profile or error, goes
 * through show, which prints it and records it in mShown; ExampleRun waits until that field turns
 * non-null.
 */
package com.talmerel.medan.nextgenapi.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talmerel.medan.nextgenapi.exception.ITSApiException;
import com.talmerel.medan.nextgenapi.exception.ITSAuthException;
import com.talmerel.medan.nextgenapi.interfaces.ITSApiResponseListener;
import com.talmerel.medan.nextgenapi.interfaces.ITSTokenRetrievalListener;
import com.talmerel.medan.nextgenapi.model.Mumin;
import com.talmerel.medan.nextgenapi.sdk.ITSApi;
import com.talmerel.medan.nextgenapi.sdk.ITSAuth;
import com.talmerel.medan.nextgenapi.sdk.Scopes;

/**
 * An app's one screen: signs the user in to ITS and shows the profile.
 */
public class ExampleActivity extends Activity implements ITSTokenRetrievalListener,
        ITSApiResponseListener<Mumin> {
    private ITSAuth mItsAuth;
    /** What the screen shows last, or null before anything came back. */
    volatile String mShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItsAuth = new ITSAuth.Builder()
                .setClientId("its-sample-client")
                .setClientSecret("its-sample-secret")
                .setRedirectUrl("com.talmerel.medan.nextgenapi:/oauth2redirect")
                .setLogoutRedirectUrl("com.talmerel.medan.nextgenapi:/logout")
                .setApplicationContext(getApplicationContext())
                .addScope(Scopes.MUMIN_PROFILE)
                .build();
        // Starts an activity for result; ItsHost.answerLogin takes it from this activity's started
        // activities, so mItsAuth must be built first.
        mItsAuth.login(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are left to super.
        if (requestCode == ITSAuth.AUTHENTICATION_REQUEST_CODE) {
            // Token retrieval needs a completed authorization (the tests expect it to fail before
            // login), so completion comes first; the answer reaches onTokenRetrieved or
            // onTokenRetrievalError.
            mItsAuth.completeAuthorization(data);
            mItsAuth.persist();
            mItsAuth.retrieveApiTokens(this);
        }
    }

    @Override
    public void onTokenRetrieved() {
        // The profile arrives at onResponse, or a failure at onError.
        new ITSApi(this, mItsAuth).getMuminProfileInfo(this);
    }

    @Override
    public void onResponse(Mumin mumin) {
        show("Name: " + mumin.getName() + ", ITS id: " + mumin.getId() + ", gender: "
                + mumin.getGender());
    }

    @Override
    public void onTokenRetrievalError(ITSAuthException exception) {
        show("Error: " + exception.getMessage());
    }

    @Override
    public void onError(ITSApiException error) {
        show("Error: " + error.getMessage());
    }

    /**
     * Single sink for all four callbacks, so mShown holds whichever outcome came last.
     */
    private void show(String text) {
        System.out.println(text);
        mShown = text;
    }
}
