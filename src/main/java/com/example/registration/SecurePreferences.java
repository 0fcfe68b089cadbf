/*
 * Wraps one private SharedPreferences file for reading and writing strings and for wiping it. Each
 * getInstance call builds a new wrapper over the application context, but every wrapper opens the
 * same file, so a value put through one can be read through any other.
 */
package com.example.registration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in agent's data, kept in the app's private SharedPreferences.
 */
public class SecurePreferences {
    private static final String PREFS_NAME = "registration_prefs";

    private final SharedPreferences preferences;

    private SecurePreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SecurePreferences getInstance(Context context) {
        return new SecurePreferences(context.getApplicationContext());
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
