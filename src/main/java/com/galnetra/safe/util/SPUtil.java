package com.galnetra.safe.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the "userInfo" preferences file. Missing strings read as "" and
 * missing ints as 0 unless a default is given.
 */
public class SPUtil {

    private static SharedPreferences sp(Context context) {
        // Every key lives in one "userInfo" file, so clear() wipes all of them.
        return context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates memory at once and writes to disk later, so a read right after sees the
        // new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    /**
     * A stored 0 and a missing key both read as 0.
     */
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void clear(Context context) {
        // Also removes the token and user_type, so later requests go without a token.
        sp(context).edit().clear().apply();
    }
}
