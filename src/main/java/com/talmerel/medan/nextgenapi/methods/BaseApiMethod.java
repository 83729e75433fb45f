/*
 * Runs one authorized JSON request against an endpoint and hands the parsed result to a listener.
 * An AuthState invokes execute with a fresh access token, and execute adds an Authorization
 * header. It then builds a CustomJsonObjectRequest with this object as both the success and the
 * error listener, and enqueues it on the shared Volley queue. Volley then calls onResponse, which
 * converts the JSON through the subclass's getModelFromJson, or it calls onErrorResponse.
 * Subclasses supply the request body and the parsing.
 */
package com.talmerel.medan.nextgenapi.methods;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talmerel.medan.nextgenapi.exception.ITSApiException;
import com.talmerel.medan.nextgenapi.interfaces.ITSApiResponseListener;
import com.talmerel.medan.nextgenapi.request.CustomJsonObjectRequest;
import com.talmerel.medan.nextgenapi.request.RequestQueueSingleton;
import com.talmerel.medan.nextgenapi.util.ApiUtil;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import org.json.JSONObject;

public abstract class BaseApiMethod<T> implements AuthState.AuthStateAction, Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private Context mContext;
    private final int mRequestMethod;
    private ITSApiResponseListener<T> mResponseListener;
    private final String mUrl;

    /**
     * Body sent with the request; returning null sends no body, as a GET does.
     */
    protected abstract JSONObject getJsonRequest();

    protected abstract T getModelFromJson(JSONObject json);

    @Override
    public void execute(String accessToken, String idToken, AuthorizationException ex) {
        // A token failure ends here, so no request is sent and the listener gets the
        // AuthorizationException as the cause.
        if (ex != null) {
            this.mResponseListener.onError(new ITSApiException("Unable to retrieve access token", ex));
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, ApiUtil.makeAccessTokenHeader(accessToken));
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(this.mRequestMethod, this.mUrl, getJsonRequest(), this, this, headers);
        RequestQueueSingleton.getInstance(this.mContext).addToQueue(request);
    }

    @Override
    public void onResponse(JSONObject response) {
        T model = getModelFromJson(response);
        this.mResponseListener.onResponse(model);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.mResponseListener.onError(new ITSApiException("Error reaching ITS endpoint", error));
    }

    public BaseApiMethod(Context context, ITSApiResponseListener<T> listener, int urlResId, int requestMethod) {
        this.mContext = context;
        this.mResponseListener = listener;
        this.mRequestMethod = requestMethod;
        // The URL is resolved once from a string resource at construction.
        this.mUrl = context.getString(urlResId);
    }

    public BaseApiMethod(Context context, ITSApiResponseListener<T> listener, String url, int requestMethod) {
        this.mContext = context;
        this.mResponseListener = listener;
        this.mRequestMethod = requestMethod;
        this.mUrl = url;
    }
}
