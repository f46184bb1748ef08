/*
 * Reads string settings from the app's private "settings" preferences through the context Utility
 * holds, and falls back to the caller's default when no context has been set or the key is absent;
 * the integer form parses the stored string.
 */
package com.belnovio.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovio.android.util.Utility;

/**
 * The app's settings, kept as strings in one SharedPreferences file that the host writes.
 */
public final class BaseSetting {
    public static final String PREFERENCES_NAME = "settings";

    private BaseSetting() {
    }

    public static String getConfig(String name) {
        return getConfig(name, null);
    }

    public static String getConfig(String name, String defaultValue) {
        Context context = Utility.getContext();
        // Before Utility.setContext has run there is no context, so every lookup answers its
        // default.
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(name, defaultValue);
    }

    /**
     * Looks up with a null default, so a missing key makes parseInt throw and the default comes
     * back; a stored "0" gives 0, while "abc" gives defaultValue.
     */
    public static int getConfigInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(getConfig(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
