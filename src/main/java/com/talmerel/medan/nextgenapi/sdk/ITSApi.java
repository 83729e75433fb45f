package com.talmerel.medan.nextgenapi.sdk;

import android.content.Context;

import com.talmerel.medan.nextgenapi.interfaces.ITSApiResponseListener;
import com.talmerel.medan.nextgenapi.methods.BaseApiMethod;
import com.talmerel.medan.nextgenapi.methods.MuminProfileInfoMethod;
import com.talmerel.medan.nextgenapi.model.Mumin;

/**
 * Base object for making API calls.
 */

public class ITSApi {

    private final ITSAuth mAuth;
    private Context mContext;

    /**
     * Goes through ITSAuth, so tokens are refreshed first if needed, and an unauthorized call
     * fails through the method's callback instead of throwing.
     */
    public void getMuminProfileInfo(ITSApiResponseListener<Mumin> listener) {
        MuminProfileInfoMethod method = new MuminProfileInfoMethod(mContext, listener);
        mAuth.makeAuthenticatedRequest(method);
    }

    /**
     * Make an API call with the given parameters
     *
     * @param apiMethod the API method to call
     */
    public void makeApiRequest(BaseApiMethod apiMethod) {
        mAuth.makeAuthenticatedRequest(apiMethod);
    }

    public ITSApi(Context context, ITSAuth itsAuth) {
        mAuth = itsAuth;
        mContext = context;
    }
}
