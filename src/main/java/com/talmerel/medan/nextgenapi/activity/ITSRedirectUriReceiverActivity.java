package com.talmerel.medan.nextgenapi.activity;

import android.content.Intent;
import android.net.Uri;

import net.openid.appauth.RedirectUriReceiverActivity;

public class ITSRedirectUriReceiverActivity extends RedirectUriReceiverActivity {
    // Moves the fragment part of the redirect into the query so it can be parsed
    @Override
    public Intent getIntent() {
        // Only the first '#' becomes '?', so fragment values reach the query parser; a URI without
        // '#' is unchanged.
        String result = super.getIntent().getDataString().replaceFirst("#", "?");
        Uri uri = Uri.parse(result);
        return super.getIntent().setData(uri);
    }
}
