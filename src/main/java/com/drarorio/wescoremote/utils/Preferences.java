package com.drarorio.wescoremote.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String key-value store of the app, kept in its SharedPreferences so values outlive a restart.
 */
public class Preferences {

    private SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        // One private file named after the package, so every Preferences(context) instance reads
        // and writes the same values.
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value, or "" when the key has none.
     */
    public String load(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void save(String key, String value) {
        // apply stores to disk in the background; a load right after already sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }
}
