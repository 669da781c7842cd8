/*
 * Holds only getInstance; the real class also logs events.
 */
package com.google.firebase.analytics;

import android.content.Context;

/**
 * Plain stand-in for Google's Firebase Analytics, which the package registries do not serve.
 * It records nothing.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
