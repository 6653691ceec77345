/*
 * Stores download state in one private SharedPreferences file, under keys built as "<code or
 * name>_<field>". initialize must run before getInstance, which returns null until then. Every
 * setter opens its own editor and writes either at once or in the background.
 */
package com.netease.download.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Saved download state, keyed by a task's hash code (or a name) and a field. */
public class SpUtil {

    /**
     * Null until initialize is called; getInstance does not create it.
     */
    private static SpUtil sInstance;
    private final SharedPreferences mSp;

    private SpUtil(Context pContext) {
        mSp = pContext.getSharedPreferences("netease_download", Context.MODE_PRIVATE);
    }

    public static synchronized void initialize(Context pContext) {
        if (sInstance == null) {
            // The application context is kept, so the singleton holds no Activity.
            sInstance = new SpUtil(pContext.getApplicationContext());
        }
    }

    public static SpUtil getInstance() {
        return sInstance;
    }

    public long getLong(int pCode, String pKey, long pDefault) {
        // Code 42 and key "size" read the entry "42_size".
        return mSp.getLong(pCode + "_" + pKey, pDefault);
    }

    public String getString(int pCode, String pKey, String pDefault) {
        // The int code becomes its decimal text, so getString(42, ...) and getString("42", ...)
        // read the same entry.
        return getString(String.valueOf(pCode), pKey, pDefault);
    }

    public String getString(String pName, String pKey, String pDefault) {
        return mSp.getString(pName + "_" + pKey, pDefault);
    }

    /** pCommit writes now (commit), else in the background (apply). */
    public void setString(int pCode, String pKey, String pValue, boolean pCommit) {
        save(mSp.edit().putString(pCode + "_" + pKey, pValue), pCommit);
    }

    public void setLong(int pCode, String pKey, long pValue, boolean pCommit) {
        save(mSp.edit().putLong(pCode + "_" + pKey, pValue), pCommit);
    }

    /**
     * commit blocks until the write is stored; apply returns at once and writes later.
     */
    private static void save(SharedPreferences.Editor pEditor, boolean pCommit) {
        if (pCommit) {
            pEditor.commit();
        } else {
            pEditor.apply();
        }
    }
}
