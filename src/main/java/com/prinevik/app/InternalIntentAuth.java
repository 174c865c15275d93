package com.prinevik.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Marks the app's own intents with a per-install secret, so a receiver can tell them from
 * intents that another app sent to the same action.
 */
final class InternalIntentAuth {
    private static final String PREFS_NAME = "prinevik_internal";
    private static final String KEY_SECRET = "intent_secret";
    private static final String EXTRA_TOKEN = "com.prinevik.app.extra.INTERNAL_TOKEN";

    private InternalIntentAuth() {}

    static void put(Context context, Intent intent) {
        intent.putExtra(EXTRA_TOKEN, secret(context));
    }

    static boolean isValid(Context context, Intent intent) {
        String token = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
        return token != null && token.equals(secret(context));
    }

    private static synchronized String secret(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String secret = prefs.getString(KEY_SECRET, null);
        if (secret == null) {
            secret = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_SECRET, secret).commit();
        }
        return secret;
    }
}
