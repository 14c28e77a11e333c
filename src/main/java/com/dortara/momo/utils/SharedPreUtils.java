/*
 * Wraps the private preferences file momo in a singleton that init must create before getInstance
 * returns it.
 */
package com.dortara.momo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreUtils {

    private static SharedPreUtils instance;
    private SharedPreferences preferences;

    private SharedPreUtils(Context context) {
        preferences = context.getSharedPreferences("momo", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Each call replaces the instance; getInstance returns null before the first call.
        instance = new SharedPreUtils(context);
    }

    public static SharedPreUtils getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putBoolean(key, value).apply();
    }
}
