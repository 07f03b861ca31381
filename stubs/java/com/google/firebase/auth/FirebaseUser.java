package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's user (not served here).
 */
public abstract class FirebaseUser {
    public abstract String getDisplayName();
}
