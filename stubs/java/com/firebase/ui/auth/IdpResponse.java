package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI Auth's sign-in result (not served here): read from the result intent's
 * "extra_idp_response" extra, which only a test puts there.
 */
public class IdpResponse {
    public static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final String providerType;

    private IdpResponse(String providerType) {
        this.providerType = providerType;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_IDP_RESPONSE)) {
            return null;
        }
        // Reads a string, where FirebaseUI reads a parcelable.
        return new IdpResponse(data.getStringExtra(EXTRA_IDP_RESPONSE));
    }

    @Override
    public String toString() {
        return "IdpResponse{providerType=" + providerType + "}";
    }
}
