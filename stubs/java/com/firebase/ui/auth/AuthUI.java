/*
 * Unlike FirebaseUI, whose built intent opens its own sign-in screen, build() here gives an intent
 * carrying only an action and a providers list, and signOut returns an already completed task.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseUI Auth, which is not served here. The sign-in intent names no screen, so
 * nothing answers it and sign-in never succeeds; sign-out completes at once.
 */
public class AuthUI {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    public static final String EXTRA_PROVIDERS = "providers";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig("phone");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> configs) {
            for (IdpConfig config : configs) {
                providers.add(config.providerId);
            }
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_PROVIDERS, providers);
        }
    }
}
