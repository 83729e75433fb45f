/*
 * Turns the user endpoint's JSON into a Mumin carrying only the name, the sub claim as id, and the
 * gender; the other fields stay null.
 */
package com.talmerel.medan.nextgenapi.methods;

import android.content.Context;

import com.android.volley.Request;
import com.talmerel.medan.nextgenapi.R;
import com.talmerel.medan.nextgenapi.interfaces.ITSApiResponseListener;
import com.talmerel.medan.nextgenapi.model.Mumin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the signed-in user's profile with a bodiless GET.
 */
public class MuminProfileInfoMethod extends BaseApiMethod<Mumin> {
    @Override
    protected JSONObject getJsonRequest() {
        return null;
    }

    @Override
    protected Mumin getModelFromJson(JSONObject jsonObject) {
        // A null object, or any of the three keys missing (getString throws JSONException), yields
        // null, which BaseApiMethod passes on through onResponse rather than onError.
        if (jsonObject != null) {
            try {
                String name = jsonObject.getString("name");
                String id = jsonObject.getString("sub");
                String gender = jsonObject.getString("gender");
                return new Mumin(null, name, null, null, id, gender);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public MuminProfileInfoMethod(Context context, ITSApiResponseListener<Mumin> listener) {
        // The endpoint URL comes from the userEndpoint string resource.
        super(context, listener, R.string.userEndpoint, Request.Method.GET);
    }
}
