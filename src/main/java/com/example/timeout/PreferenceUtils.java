/*
 * Stores and reads app settings in one private SharedPreferences file through static wrappers.
 * initialize caches the preferences instance once from the application context, and every other
 * method reads or writes that cached instance, so calling any of them before initialize throws a
 * NullPointerException. Writes use commit, which writes synchronously and reports success. The
 * version-code and close-status methods are typed shortcuts over the generic string and boolean
 * calls.
 */
package com.example.timeout;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceUtils {
    /**
     * Key for the version code; getVersionCode returns null until setVersionCode has stored a
     * value.
     */
    private static final String VERSION_KEY = "version_code";

    public static void setVersionCode(String code) {
        putString(VERSION_KEY, code);
    }

    public static String getVersionCode() {
        return getString(VERSION_KEY, null);
    }

    private static final String CLOSE_STATUS_KEY = "close_status";
    public static void setCloseStatus(boolean status) {
        putBoolean(CLOSE_STATUS_KEY, status);
    }

    public static boolean getCloseStatus() {
        // Returns false when no close status has ever been saved.
        return getBoolean(CLOSE_STATUS_KEY, false);
    }

    private static final int MODE = Context.MODE_PRIVATE;
    private static final String FILE_NAME = "live_loop_smoke";
    private static SharedPreferences mSharedPreferences;

    /**
     * 初始化，必须首先调用
     *
     * @param context
     *            上下文环境
     */
    public static void initialize(final Context context) {
        // Only the first call creates the instance; later calls keep it, even when given a
        // different context.
        if (mSharedPreferences == null) {
            mSharedPreferences = context
                    .getApplicationContext()
                    .getSharedPreferences(FILE_NAME, MODE);
        }
    }

    public static boolean putString(final String key, final String value) {
        // commit writes on the calling thread and returns false if the write fails. Each put opens
        // its own editor, so several puts are separate writes.
        return mSharedPreferences.edit().putString(key, value).commit();
    }

    public static boolean putBoolean(final String key, final boolean value) {
        return mSharedPreferences.edit().putBoolean(key, value).commit();
    }

    public static boolean putInt(final String key, final int value) {
        return mSharedPreferences.edit().putInt(key, value).commit();
    }

    public static boolean putLong(final String key, final long lvalue){
        return mSharedPreferences.edit().putLong(key, lvalue).commit();
    }
    /**
     * The int default is widened to long, so 5 becomes 5L.
     */
    public static long getLong(final String key, final int defValue){
        return mSharedPreferences.getLong(key, defValue);
    }

    public static String getString(final String key, final String defValue) {
        return mSharedPreferences.getString(key, defValue);
    }

    public static boolean getBoolean(final String key, final boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public static int getInt(final String key, final int defValue) {
        return mSharedPreferences.getInt(key, defValue);
    }

    public static void removeKey(final String key) {
        // Here and in the methods below, commit's result is discarded, so callers cannot detect a
        // failed write.
        mSharedPreferences.edit().remove(key).commit();
    }

    public static void clear() {
        mSharedPreferences.edit().clear().commit();
    }

    public static void putSet(String key, Set<String> value) {
        mSharedPreferences.edit().putStringSet(key, value).commit();
    }

    /**
     * Returns def when the key is absent.
     */
    public static Set<String> getSet(String key, Set<String> def) {
        return mSharedPreferences.getStringSet(key, def);
    }
}
