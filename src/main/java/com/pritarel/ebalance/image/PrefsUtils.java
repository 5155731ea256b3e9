/*
 * Reads and writes single values in the app's one preferences file, choosing the typed getter or
 * setter by the runtime type of the value given. Strings and any other objects are kept as text,
 * so a value written through putPref must be read back with a default of the matching type.
 */
package com.pritarel.ebalance.image;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's preferences: the default value's type chooses the getter.
 */
public final class PrefsUtils {

    private PrefsUtils() {
    }

    public static Object getPref(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        if (defaultValue instanceof Boolean) {
            // If the stored value has a different type from the default, SharedPreferences throws
            // ClassCastException.
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other default must be a String or null, or the cast throws; a null default returns
        // null when the key is absent.
        return sp.getString(key, (String) defaultValue);
    }

    public static void putPref(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Other objects are saved as their toString text, and a null value removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes to disk before returning.
        editor.commit();
    }
}
