/*
 * Checks ITSApi against the server ItsHost starts. The profile call fails before sign-in, and
 * after it returns the signed-in user's id, name and gender from its.properties. A custom
 * BaseApiMethod passed to makeApiRequest gets its parsed model back, which the userinfo endpoint
 * only allows when the access token was sent.
 */
package com.talmerel.medan.nextgenapi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.android.volley.Request;
import com.talmerel.medan.nextgenapi.R;
import com.talmerel.medan.nextgenapi.interfaces.ITSApiResponseListener;
import com.talmerel.medan.nextgenapi.methods.BaseApiMethod;
import com.talmerel.medan.nextgenapi.model.Mumin;

import org.json.JSONObject;
import org.junit.Test;

public class ITSApiTest extends SdkTestBase {

    @Test
    public void profileIsTheLoggedInUsers() throws Exception {
        // No tokens have been retrieved yet, so the call must end in onError.
        assertFalse(profile(itsAuth).succeeded());
        signIn();
        Mumin mumin = profile(itsAuth).response;
        // Indexes follow the "password,name,gender" order of the user's entry.
        assertEquals(USER_PASSWORD_NAME_GENDER[1], mumin.getName());
        assertEquals(USER, mumin.getId());
        assertEquals(USER_PASSWORD_NAME_GENDER[2], mumin.getGender());
    }

    /** An app's own call: the user's name, from the userinfo endpoint. */
    private static class NameMethod extends BaseApiMethod<String> {
        NameMethod(Context context, ITSApiResponseListener<String> listener) {
            super(context, listener, context.getString(R.string.userEndpoint), Request.Method.GET);
        }

        @Override
        protected JSONObject getJsonRequest() {
            return null;
        }

        @Override
        protected String getModelFromJson(JSONObject json) {
            // optString gives an empty string rather than throwing when "name" is absent.
            return json.optString("name");
        }
    }

    @Test
    public void appsOwnCallSendsTheTokenAndParsesTheModel() throws Exception {
        signIn();
        Outcome<String> outcome = new Outcome<>();
        new ITSApi(activity, itsAuth).makeApiRequest(new NameMethod(activity, outcome));
        assertEquals(USER_PASSWORD_NAME_GENDER[1], outcome.await().response);
    }
}
