/*
 * Wraps the detector's private SharedPreferences file. Every put commits at once, which blocks the
 * calling thread until the write is stored.
 */
package com.netease.facealndetector;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The detector's own settings: "is_write_completed" (the model files are copied) and
 * "expire_time" (the key check's result, see FaceAlnDetector.detectAln).
 */
class PreferenceStore {
    private static final String NAME = "face_aln_detector";
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static PreferenceStore getInstance(Context context) {
        // A new wrapper each time; Android returns the same SharedPreferences for the same name,
        // so all wrappers see the same values.
        return new PreferenceStore(context);
    }

    long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    void putLong(String key, long value) {
        // commit is synchronous, so a later getLong from any wrapper sees the value.
        preferences.edit().putLong(key, value).commit();
    }

    void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
